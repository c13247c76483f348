/*
 * Runs the barcode scanner: each camera frame goes from the CameraX analyzer through ML Kit, is
 * filtered to codes lying wholly inside the centred scan window, and is handed to ScannerEngine.
 * The engine's result drives the list of codes on screen and any automatic commit. A commit stores
 * the code in history, gives the chosen feedback, and may open a dialog or a link, or pause
 * scanning until Scan next is pressed. Settings are read live, and one scale sizes both the
 * detection window and the drawn overlay.
 */
package cz.prideria.scantool.ui.screens

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Rect
import android.media.AudioManager
import android.media.ToneGenerator
import android.net.Uri
import android.widget.Toast
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import cz.prideria.scantool.R
import cz.prideria.scantool.camera.CameraMode
import cz.prideria.scantool.camera.ScannerCode
import cz.prideria.scantool.camera.ScannerEngine
import cz.prideria.scantool.camera.ScannerFrame
import cz.prideria.scantool.camera.rememberCameraCore
import cz.prideria.scantool.data.history.HistoryViewModel
import cz.prideria.scantool.data.settings.AppSettings
import cz.prideria.scantool.data.settings.ScanWindowSize
import cz.prideria.scantool.data.settings.SettingsViewModel
import cz.prideria.scantool.ui.components.CameraPermissionPrompt
import cz.prideria.scantool.ui.components.ScanToolHeader
import cz.prideria.scantool.ui.components.rememberCameraPermission
import cz.prideria.scantool.ui.copyPlainText
import cz.prideria.scantool.ui.performScanVibration
import cz.prideria.scantool.ui.sharePlainText

/** The barcode format names that settings can enable, with ML Kit's format for each. */
internal val BarcodeFormats = mapOf(
    "EAN_13" to Barcode.FORMAT_EAN_13, "EAN_8" to Barcode.FORMAT_EAN_8, "UPC_A" to Barcode.FORMAT_UPC_A,
    "UPC_E" to Barcode.FORMAT_UPC_E, "QR_CODE" to Barcode.FORMAT_QR_CODE, "CODE_128" to Barcode.FORMAT_CODE_128,
    "CODE_39" to Barcode.FORMAT_CODE_39, "CODE_93" to Barcode.FORMAT_CODE_93, "CODABAR" to Barcode.FORMAT_CODABAR,
    "ITF" to Barcode.FORMAT_ITF, "DATA_MATRIX" to Barcode.FORMAT_DATA_MATRIX, "PDF417" to Barcode.FORMAT_PDF417,
    "AZTEC" to Barcode.FORMAT_AZTEC,
)

/**
 * Zoom and torch state are keyed to the camera core, so a new core starts again at zero zoom and
 * the stored torch choice.
 */
@Composable
fun ScannerScreen(settingsViewModel: SettingsViewModel, historyViewModel: HistoryViewModel) {
    val context = LocalContext.current
    val settings by settingsViewModel.settings.collectAsStateWithLifecycle()
    val permission = rememberCameraPermission()
    val initialTorch = settings.rememberTorch && settings.lastTorch
    val core = rememberCameraCore(CameraMode.Scanner, enabled = permission.value, initialTorch = initialTorch)
    val engine = remember { ScannerEngine() }
    var torchOn by remember(core) { mutableStateOf(initialTorch) }
    var frame by remember { mutableStateOf<ScannerFrame?>(null) }
    var selectedValue by remember { mutableStateOf<String?>(null) }
    var paused by remember { mutableStateOf(false) }
    var result by remember { mutableStateOf<ScanResultUi?>(null) }
    var detail by remember { mutableStateOf<ScanResultUi?>(null) }
    var zoom by remember(core) { mutableFloatStateOf(0f) }
    // Names that BarcodeFormats does not know are dropped here.
    val formats = settings.enabledFormats.mapNotNull { BarcodeFormats[it] }
    // An empty set of formats scans nothing.
    val scanner = remember(formats) {
        // ML Kit takes the first format apart from the rest, which are passed as varargs. Because
        // remember is keyed on the list, a new client is built whenever the enabled formats
        // change.
        formats.firstOrNull()?.let {
            BarcodeScanning.getClient(BarcodeScannerOptions.Builder().setBarcodeFormats(it, *formats.drop(1).toIntArray()).build())
        }
    }
    DisposableEffect(scanner) { scanner?.let { BarcodeScannerClose(it) } ?: onDispose { } }
    DisposableEffect(core, engine) { ScannerDispose(core.controller, engine) }
    // The volume is 80 on ToneGenerator's 0 to 100 scale, and the generator is released when the
    // screen leaves composition.
    val tone = remember { ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80) }
    DisposableEffect(tone) { onDispose { tone.release() } }

    // This is reached only through an automatic commit from the engine. The engine is told first,
    // so the value is marked committed before any other state changes.
    fun commit(code: ScannerCode) {
        engine.markCommitted(code.value)
        // The name comes from a reverse lookup, so FORMAT_QR_CODE gives QR_CODE; a format missing
        // from the map falls back to its number as text.
        val scan = ScanResultUi(code.value, BarcodeFormats.entries.firstOrNull { it.value == code.format }?.key ?: code.format.toString())
        result = scan
        historyViewModel.add(scan.value, scan.formatName, settings.historyLimit, settings.autoTrimHistory)
        if (settings.vibration) performScanVibration(context)
        if (settings.sound) tone.startTone(ToneGenerator.TONE_PROP_BEEP, 120)
        if (settings.autoOpenDetail) detail = scan
        if (settings.autoOpenQrUrl && Regex("^https?://\\S+$", RegexOption.IGNORE_CASE).matches(scan.value)) {
            try {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(scan.value)))
            } catch (_: ActivityNotFoundException) {
                // With no app able to show the link, a toast appears instead.
                Toast.makeText(context, R.string.qr_no_app, Toast.LENGTH_SHORT).show()
            }
        }
        // The paused flag goes to the engine with every later frame until Scan next clears it and
        // rearms the engine.
        if (!settings.continuousScanning) paused = true
        // Unless zoom is locked, a commit returns zoom to 0, including any steps that auto-zoom
        // added.
        if (!settings.lockZoom && zoom > 0f) {
            zoom = 0f
            core.setLinearZoom(zoom)
        }
    }

    // The analyzer is set only when the core, scanner or permission changes. rememberUpdatedState
    // makes it call this newest lambda, which sees the current settings, selection and pause
    // state.
    val onBarcodes by rememberUpdatedState { barcodes: List<Barcode>, width: Int, height: Int ->
        val window = scanWindow(settings, width, height)
        val codes = barcodes.mapNotNull { barcode ->
            val value = barcode.rawValue
            val box = barcode.boundingBox
            // Rect.contains(Rect) needs the whole box inside the window, so a code crossing the
            // window edge is ignored, as is a code with no raw value or no box.
            if (value == null || box == null || !window.contains(box)) null else ScannerCode(value, barcode.format, box)
        }
        val current = engine.processFrame(codes, selectedValue, paused)
        frame = current
        current.automaticCommit?.let(::commit)
        val preferred = current.preferredCode
        // A code narrower than a fifth of the frame is brought closer, a step at a time.
        if (settings.autoZoom && preferred != null && preferred.bounds.width() < width / 5 && zoom < 0.6f) {
            // For example, in a frame 1080 wide, a code under 216 pixels wide adds 0.1 zoom per
            // analysed frame until zoom is no longer below 0.6.
            zoom += 0.1f
            core.setLinearZoom(zoom)
        }
    }
    // The analyzer runs on the main executor, so a plain flag drops frames while one is being read.
    val busy = remember { booleanArrayOf(false) }
    DisposableEffect(core, scanner, permission.value) {
        // The analyzer is registered again whenever the core, client or permission changes, so it
        // always captures the current client.
        core.controller.setImageAnalysisAnalyzer(ContextCompat.getMainExecutor(context)) { proxy ->
            if (scanner != null && !busy[0]) {
                busy[0] = true
                val rotation = proxy.imageInfo.rotationDegrees
                val bitmap = proxy.toBitmap()
                // The sides swap at 90 or 270 degrees: a 640 by 480 bitmap at rotation 90 gives
                // width 480 and height 640, which matches the upright image ML Kit is given.
                val (width, height) = if (rotation % 180 == 0) bitmap.width to bitmap.height else bitmap.height to bitmap.width
                // The complete listener clears busy after both success and failure, so a failed
                // detection does not stop later frames.
                scanner.process(InputImage.fromBitmap(bitmap, rotation))
                    .addOnSuccessListener { onBarcodes(it, width, height) }
                    .addOnCompleteListener { busy[0] = false }
            }
            // The frame is closed on every path, including skipped frames, because CameraX gives
            // the analyzer no new frame until this one is closed.
            proxy.close()
        }
        onDispose { }
    }

    Column(Modifier.fillMaxSize()) {
        ScanToolHeader(stringResource(R.string.scanner_title), stringResource(R.string.scanner_subtitle))
        if (!permission.value) {
            CameraPermissionPrompt(permission)
            // Without permission only the prompt is shown, and the preview is never composed.
            return@Column
        }
        Box(Modifier.weight(1f).fillMaxWidth()) {
            AndroidView(factory = { PreviewView(it) }, Modifier.fillMaxSize(), update = { it.controller = core.controller })
            Canvas(Modifier.fillMaxSize()) {
                // This uses the same scale as scanWindow, but over the view's size rather than the
                // frame's: at 0.65 on a view 1000 wide, the box is 650 wide and starts at 175.
                val scale = windowScale(settings)
                val windowSize = Size(size.width * scale, size.height * scale)
                drawRect(Color.White, Offset((size.width - windowSize.width) / 2, (size.height - windowSize.height) / 2), windowSize, style = Stroke(3.dp.toPx()))
            }
        }
        Column(Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            val codes = frame?.codes.orEmpty()
            Text(frame?.preferredCode?.value ?: stringResource(R.string.waiting_for_scan), fontWeight = FontWeight.SemiBold)
            // Chips show only when several codes are in view. Tapping one sets the selection the
            // engine gets on the next frame, and the engine's preferred code shows as selected.
            if (codes.size > 1) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    codes.forEach { code ->
                        FilterChip(code.value == frame?.preferredCode?.value, { selectedValue = code.value }, { Text(code.value) })
                    }
                }
            }
            result?.let { scan ->
                Text(stringResource(R.string.scanned_label), color = MaterialTheme.colorScheme.primary)
                Text(scan.value, style = MaterialTheme.typography.titleLarge)
                Text(scan.formatName, style = MaterialTheme.typography.bodySmall)
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // When remembering is on, the new torch state is saved and becomes initialTorch
                // the next time the camera starts.
                FilledTonalButton(onClick = {
                    torchOn = !torchOn
                    core.enableTorch(torchOn)
                    if (settings.rememberTorch) settingsViewModel.update { it.copy(lastTorch = torchOn) }
                }) { Text(stringResource(R.string.action_light)) }
                result?.let { scan ->
                    FilledTonalButton(onClick = { copyPlainText(context, R.string.clipboard_scan_label, scan.value) }) { Text(stringResource(R.string.action_copy)) }
                    FilledTonalButton(onClick = { sharePlainText(context, scan.value) }) { Text(stringResource(R.string.action_share)) }
                }
                if (paused) {
                    FilledTonalButton(onClick = {
                        paused = false
                        engine.rearm()
                    }) { Text(stringResource(R.string.action_scan_next)) }
                }
            }
        }
    }
    // This is set only by a commit with auto-open detail turned on, and both ways of dismissing
    // the dialog clear it.
    detail?.let { scan ->
        AlertDialog(
            onDismissRequest = { detail = null },
            confirmButton = { TextButton(onClick = { detail = null }) { Text(stringResource(R.string.history_close)) } },
            title = { Text(stringResource(R.string.scanned_label)) },
            text = { Text("${scan.value}\n${scan.formatName}") },
        )
    }
}


/**
 * One scan result: decoded value plus the name of its format.
 */
private data class ScanResultUi(
    val value: String,
    val formatName: String,
)

/**
 * Returns the share of each frame side that the scan window covers. CUSTOM uses the stored scale,
 * which the settings slider keeps between 0.3 and 0.95.
 */
private fun windowScale(settings: AppSettings): Float = when (settings.scanWindowSize) {
    ScanWindowSize.SMALL -> 0.45f
    ScanWindowSize.MEDIUM -> 0.65f
    ScanWindowSize.LARGE -> 0.85f
    ScanWindowSize.CUSTOM -> settings.customScanWindowScale
}

/** The centred scan window, as a share of a frame of [width] by [height]. */
private fun scanWindow(settings: AppSettings, width: Int, height: Int): Rect {
    val scale = windowScale(settings)
    // Each margin is half of the uncovered share, truncated: a 1000 by 800 frame at 0.65 gives
    // Rect(175, 140, 825, 660).
    val left = (width * (1 - scale) / 2).toInt()
    val top = (height * (1 - scale) / 2).toInt()
    return Rect(left, top, width - left, height - top)
}
