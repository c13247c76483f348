package cz.prideria.scantool.ui.screens

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.ColorMatrixColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.provider.MediaStore
import android.view.View
import android.widget.Toast
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import cz.prideria.scantool.R
import cz.prideria.scantool.camera.CameraMode
import cz.prideria.scantool.camera.rememberCameraCore
import cz.prideria.scantool.camera.rememberMagnifierEngine
import cz.prideria.scantool.data.settings.AppSettings
import cz.prideria.scantool.data.settings.MagnifierFilter
import cz.prideria.scantool.data.settings.SettingsViewModel
import cz.prideria.scantool.ui.components.CameraPermissionPrompt
import cz.prideria.scantool.ui.components.ScanToolHeader
import cz.prideria.scantool.ui.components.rememberCameraPermission
import java.io.File
import kotlin.math.roundToInt

@Composable
fun MagnifierScreen(settingsViewModel: SettingsViewModel) {
    val context = LocalContext.current
    val settings by settingsViewModel.settings.collectAsStateWithLifecycle()
    val permission = rememberCameraPermission()
    val drawSegments = remember { mutableStateListOf<DrawSegment>() }
    val frozenBitmap = remember { mutableStateOf<ImageBitmap?>(null) }
    val previewView = remember { mutableStateOf<PreviewView?>(null) }
    val frozenScale = remember { mutableFloatStateOf(1f) }
    val frozenPan = remember { mutableStateOf(Offset.Zero) }
    val drawingEnabled = remember { mutableStateOf(false) }
    val annotationCanvasSize = remember { mutableStateOf(IntSize.Zero) }
    var tool by remember { mutableStateOf(AnnotationTool.Draw) }
    var drawColor by remember { mutableStateOf(Color.Red) }
    var strokeWidth by remember { mutableFloatStateOf(6f) }
    val core = rememberCameraCore(
        CameraMode.Magnifier,
        enabled = permission.value && frozenBitmap.value == null,
        initialZoom = settings.defaultMagnifierZoom,
        initialTorch = settings.rememberTorch && settings.lastTorch,
    )
    val engine = rememberMagnifierEngine(core)
    DisposableEffect(engine) { MagnifierReleaseOnDispose(engine) }
    var zoom by remember(core) { mutableFloatStateOf(settings.defaultMagnifierZoom) }
    val matrix = colorMatrix(settings)
    val frozen = frozenBitmap.value
    // Sharpening works on the frozen pixels; the live preview can't be sharpened.
    val shownFrozen = remember(frozen, settings.magnifierSharpness) { frozen?.let { sharpen(it.asAndroidBitmap(), settings.magnifierSharpness).asImageBitmap() } }

    Column(Modifier.fillMaxSize()) {
        ScanToolHeader(stringResource(R.string.magnifier_title), stringResource(R.string.magnifier_subtitle))
        if (!permission.value) {
            CameraPermissionPrompt(permission)
            return@Column
        }
        Box(
            Modifier.weight(1f).fillMaxWidth().onSizeChanged { annotationCanvasSize.value = it }.pointerInput(Unit) {
                awaitEachGesture {
                    var last: Offset? = null
                    do {
                        val event = awaitPointerEvent()
                        val pressed = event.changes.filter { it.pressed }
                        if (frozenBitmap.value != null && pressed.size >= 2) {
                            frozenScale.floatValue = (frozenScale.floatValue * event.calculateZoom()).coerceIn(1f, 8f)
                            frozenPan.value += event.calculatePan()
                            last = null
                        } else if (pressed.size == 1 && drawingEnabled.value) {
                            // Touches are mapped back through the pan and zoom into the canvas's own coordinates.
                            val center = Offset(size.width / 2f, size.height / 2f)
                            val point = (pressed[0].position - center - frozenPan.value) / frozenScale.floatValue + center
                            if (tool == AnnotationTool.Draw) {
                                last?.let { drawSegments += DrawSegment(it, point, drawColor, strokeWidth) }
                            } else {
                                val radius = if (tool == AnnotationTool.EraserSmall) 24f else 72f
                                drawSegments.removeAll { (it.start - point).getDistance() <= radius || (it.end - point).getDistance() <= radius }
                            }
                            last = point
                        }
                        event.changes.forEach { it.consume() }
                    } while (event.changes.any { it.pressed })
                }
            },
        ) {
            val layer = Modifier.fillMaxSize().graphicsLayer {
                scaleX = frozenScale.floatValue
                scaleY = frozenScale.floatValue
                translationX = frozenPan.value.x
                translationY = frozenPan.value.y
            }
            if (shownFrozen != null) {
                Image(shownFrozen, null, layer, contentScale = ContentScale.FillBounds, colorFilter = ColorFilter.colorMatrix(ColorMatrix(matrix)))
            } else {
                AndroidView(
                    factory = { PreviewView(it).apply { implementationMode = PreviewView.ImplementationMode.COMPATIBLE } },
                    modifier = Modifier.fillMaxSize(),
                    update = { view ->
                        view.controller = core.controller
                        view.setLayerType(View.LAYER_TYPE_HARDWARE, Paint().apply { colorFilter = ColorMatrixColorFilter(matrix) })
                        previewView.value = view
                    },
                )
            }
            Canvas(layer) {
                drawSegments.forEach { drawLine(it.color, it.start, it.end, it.strokeWidth, StrokeCap.Round) }
            }
            if (shownFrozen != null) {
                Text(stringResource(R.string.magnifier_frozen_gesture_hint), Modifier.padding(8.dp), color = Color.White)
            }
        }
        Column(Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Slider(value = zoom, onValueChange = { zoom = engine.setZoom(it) }, modifier = Modifier.weight(1f))
                FilledTonalButton(onClick = { zoom = engine.setZoom(engine.nextPreset(zoom), force = true) }) {
                    Text("${(zoom * 100).roundToInt()} %")
                }
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilledTonalButton(onClick = {
                    val on = engine.toggleTorch()
                    if (settings.rememberTorch) settingsViewModel.update { it.copy(lastTorch = on) }
                }) { Text(stringResource(R.string.action_light)) }
                if (settings.savePhotos) {
                    FilledTonalButton(onClick = { takePhoto(context, core.controller, settings.photoQuality) }) {
                        Text(stringResource(R.string.action_photo))
                    }
                }
                FilledTonalButton(onClick = freezeOrResumeAction(drawSegments, frozenBitmap, previewView, frozenScale, frozenPan, drawingEnabled)) {
                    Text(stringResource(R.string.action_freeze))
                }
                FilledTonalButton(onClick = shareImageAction(drawSegments, context, frozenBitmap, annotationCanvasSize, previewView)) {
                    Text(stringResource(R.string.action_share))
                }
            }
            if (drawingEnabled.value) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    listOf(
                        R.string.annotation_eraser_small to AnnotationTool.EraserSmall,
                        R.string.annotation_eraser_large to AnnotationTool.EraserLarge,
                    ).forEach { (label, value) ->
                        FilterChip(tool == value, { tool = if (tool == value) AnnotationTool.Draw else value }, { Text(stringResource(label)) })
                    }
                    listOf(R.string.annotation_color_red to Color.Red, R.string.annotation_color_green to Color.Green).forEach { (label, value) ->
                        FilterChip(tool == AnnotationTool.Draw && drawColor == value, { tool = AnnotationTool.Draw; drawColor = value }, { Text(stringResource(label)) })
                    }
                    listOf(
                        R.string.annotation_width_normal to 6f,
                        R.string.annotation_width_thick to 12f,
                        R.string.annotation_width_extra_thick to 20f,
                    ).forEach { (label, value) ->
                        FilterChip(strokeWidth == value, { strokeWidth = value }, { Text(stringResource(label)) })
                    }
                }
            }
        }
    }
}

/**
 * One straight line piece; colour and width are stored per segment.
 */
private data class DrawSegment(
    val start: Offset,
    val end: Offset,
    val color: Color,
    val strokeWidth: Float,
)

/**
 * Whether touches draw strokes or erase with a small or large eraser.
 */
private enum class AnnotationTool { Draw, EraserSmall, EraserLarge }

/**
 * Wraps freezeOrResume in a callback that takes the state holders, not their values, so each tap
 * acts on the current state.
 */
private fun freezeOrResumeAction(
    drawSegments: SnapshotStateList<DrawSegment>,
    frozenBitmap: MutableState<ImageBitmap?>,
    previewView: MutableState<PreviewView?>,
    frozenScale: MutableFloatState,
    frozenPan: MutableState<Offset>,
    drawingEnabled: MutableState<Boolean>,
): () -> Unit =
    { freezeOrResume(drawSegments, frozenBitmap, previewView, frozenScale, frozenPan, drawingEnabled) }

/**
 * Share callback; the holders are passed rather than values, so the share uses whatever is current
 * when tapped.
 */
private fun shareImageAction(
    drawSegments: SnapshotStateList<DrawSegment>,
    context: Context,
    frozenBitmap: MutableState<ImageBitmap?>,
    annotationCanvasSize: MutableState<IntSize>,
    previewView: MutableState<PreviewView?>,
): () -> Unit = { shareImage(drawSegments, context, frozenBitmap, annotationCanvasSize, previewView) }

private fun freezeOrResume(
    drawSegments: SnapshotStateList<DrawSegment>,
    frozenBitmap: MutableState<ImageBitmap?>,
    previewView: MutableState<PreviewView?>,
    frozenScale: MutableFloatState,
    frozenPan: MutableState<Offset>,
    drawingEnabled: MutableState<Boolean>,
) {
    val bitmap = if (frozenBitmap.value == null) previewView.value?.bitmap else null
    if (frozenBitmap.value == null && bitmap == null) {
        previewView.value?.let { Toast.makeText(it.context, R.string.preview_not_ready, Toast.LENGTH_SHORT).show() }
        return
    }
    // Freezing and resuming both start from a clean drawing at the original scale.
    drawSegments.clear()
    frozenScale.floatValue = 1f
    frozenPan.value = Offset.Zero
    frozenBitmap.value = bitmap?.asImageBitmap()
    drawingEnabled.value = bitmap != null
}

private fun shareImage(
    drawSegments: SnapshotStateList<DrawSegment>,
    context: Context,
    frozenBitmap: MutableState<ImageBitmap?>,
    annotationCanvasSize: MutableState<IntSize>,
    previewView: MutableState<PreviewView?>,
) {
    val source = frozenBitmap.value?.asAndroidBitmap() ?: previewView.value?.bitmap
    if (source == null) {
        Toast.makeText(context, R.string.preview_not_ready, Toast.LENGTH_SHORT).show()
        return
    }
    try {
        val image = source.copy(Bitmap.Config.ARGB_8888, true)
        val canvas = android.graphics.Canvas(image)
        val size = annotationCanvasSize.value
        val scaleX = if (size.width > 0) image.width / size.width.toFloat() else 1f
        val scaleY = if (size.height > 0) image.height / size.height.toFloat() else 1f
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND }
        drawSegments.forEach {
            paint.color = it.color.toArgb()
            paint.strokeWidth = it.strokeWidth * scaleX
            canvas.drawLine(it.start.x * scaleX, it.start.y * scaleY, it.end.x * scaleX, it.end.y * scaleY, paint)
        }
        val file = File(context.cacheDir, "shared/magnifier.png").apply { parentFile!!.mkdirs() }
        file.outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "image/png"
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(send, context.getString(R.string.action_share)))
    } catch (_: Exception) {
        Toast.makeText(context, R.string.share_failed, Toast.LENGTH_SHORT).show()
    }
}

/** Filter, then contrast around mid-grey and brightness, as one 4x5 colour matrix. */
private fun colorMatrix(settings: AppSettings): FloatArray {
    val contrast = settings.magnifierContrast * if (settings.magnifierFilter == MagnifierFilter.HIGH_CONTRAST) 2f else 1f
    val offset = 128f * (1f - contrast) + settings.magnifierBrightness * 255f
    val base = when (settings.magnifierFilter) {
        MagnifierFilter.NORMAL -> android.graphics.ColorMatrix()
        MagnifierFilter.NEGATIVE -> android.graphics.ColorMatrix(floatArrayOf(-1f, 0f, 0f, 0f, 255f, 0f, -1f, 0f, 0f, 255f, 0f, 0f, -1f, 0f, 255f, 0f, 0f, 0f, 1f, 0f))
        MagnifierFilter.GRAYSCALE, MagnifierFilter.HIGH_CONTRAST -> android.graphics.ColorMatrix().apply { setSaturation(0f) }
    }
    base.postConcat(android.graphics.ColorMatrix(floatArrayOf(contrast, 0f, 0f, 0f, offset, 0f, contrast, 0f, 0f, offset, 0f, 0f, contrast, 0f, offset, 0f, 0f, 0f, 1f, 0f)))
    return base.array
}

/** Unsharp mask with a 3x3 neighbourhood; [amount] 0 leaves the image as it is. */
private fun sharpen(source: Bitmap, amount: Float): Bitmap {
    if (amount <= 0f) return source
    val w = source.width
    val h = source.height
    val pixels = IntArray(w * h).also { source.getPixels(it, 0, w, 0, 0, w, h) }
    val out = pixels.copyOf()
    for (y in 1 until h - 1) for (x in 1 until w - 1) {
        val i = y * w + x
        var argb = pixels[i] and -0x1000000
        for (shift in intArrayOf(16, 8, 0)) {
            val c = pixels[i] shr shift and 0xFF
            val around = (pixels[i - 1] shr shift and 0xFF) + (pixels[i + 1] shr shift and 0xFF) +
                (pixels[i - w] shr shift and 0xFF) + (pixels[i + w] shr shift and 0xFF)
            argb = argb or ((c + amount * (4 * c - around)).roundToInt().coerceIn(0, 255) shl shift)
        }
        out[i] = argb
    }
    return Bitmap.createBitmap(out, w, h, Bitmap.Config.ARGB_8888)
}

/** Takes a picture and saves it to the gallery as a JPEG at [quality]. */
private fun takePhoto(context: Context, controller: androidx.camera.view.CameraController, quality: Int) {
    fun done(saved: Boolean) =
        Toast.makeText(context, if (saved) R.string.photo_saved else R.string.photo_save_failed, Toast.LENGTH_SHORT).show()
    controller.takePicture(ContextCompat.getMainExecutor(context), object : ImageCapture.OnImageCapturedCallback() {
        override fun onCaptureSuccess(image: ImageProxy) {
            val saved = runCatching {
                val matrix = Matrix().apply { postRotate(image.imageInfo.rotationDegrees.toFloat()) }
                val bitmap = image.toBitmap().let { Bitmap.createBitmap(it, 0, 0, it.width, it.height, matrix, true) }
                val values = ContentValues().apply {
                    put(MediaStore.Images.Media.DISPLAY_NAME, "ScanTool_${System.currentTimeMillis()}.jpg")
                    put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                }
                val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)!!
                context.contentResolver.openOutputStream(uri)!!.use { bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it) }
            }.isSuccess
            image.close()
            done(saved)
        }

        override fun onError(exception: ImageCaptureException) = done(false)
    })
}
