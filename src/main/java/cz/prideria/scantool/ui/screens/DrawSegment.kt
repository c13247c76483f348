package cz.prideria.scantool.ui.screens

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color

/**
 * One straight line piece; colour and width are stored per segment.
 */
private data class DrawSegment(
    val start: Offset,
    val end: Offset,
    val color: Color,
    val strokeWidth: Float,
)
