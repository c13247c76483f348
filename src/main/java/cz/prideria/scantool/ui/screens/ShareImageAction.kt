package cz.prideria.scantool.ui.screens

import android.content.Context
import androidx.camera.view.PreviewView
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.IntSize

/**
 * Share callback; the holders are passed rather than values, so the share uses whatever is current
 * when tapped.
 */
private fun ShareImageAction(
    drawSegments: SnapshotStateList<DrawSegment>,
    context: Context,
    frozenBitmap: MutableState<ImageBitmap?>,
    annotationCanvasSize: MutableState<IntSize>,
    previewView: MutableState<PreviewView?>,
): () -> Unit = { shareImage(drawSegments, context, frozenBitmap, annotationCanvasSize, previewView) }
