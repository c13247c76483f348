package cz.prideria.scantool.ui.screens

import androidx.camera.view.PreviewView
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap

/**
 * Wraps freezeOrResume in a callback that takes the state holders, not their values, so each tap
 * acts on the current state.
 */
private fun FreezeOrResumeAction(
    drawSegments: SnapshotStateList<DrawSegment>,
    frozenBitmap: MutableState<ImageBitmap?>,
    previewView: MutableState<PreviewView?>,
    frozenScale: MutableFloatState,
    frozenPan: MutableState<Offset>,
    drawingEnabled: MutableState<Boolean>,
): () -> Unit =
    { freezeOrResume(drawSegments, frozenBitmap, previewView, frozenScale, frozenPan, drawingEnabled) }
