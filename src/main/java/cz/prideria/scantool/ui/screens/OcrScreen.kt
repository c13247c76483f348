package cz.prideria.scantool.ui.screens

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.speech.tts.TextToSpeech
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import cz.prideria.scantool.R
import cz.prideria.scantool.camera.CameraMode
import cz.prideria.scantool.camera.OcrBlock
import cz.prideria.scantool.camera.OcrEngine
import cz.prideria.scantool.camera.rememberCameraCore
import cz.prideria.scantool.data.history.HistoryViewModel
import cz.prideria.scantool.data.settings.SettingsViewModel
import cz.prideria.scantool.ocr.SmartParser
import cz.prideria.scantool.ocr.SmartValue
import cz.prideria.scantool.ocr.SmartValueType
import cz.prideria.scantool.ui.components.CameraPermissionPrompt
import cz.prideria.scantool.ui.components.ScanToolHeader
import cz.prideria.scantool.ui.components.rememberCameraPermission
import cz.prideria.scantool.ui.copyPlainText
import cz.prideria.scantool.ui.sharePlainText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

@Composable
fun OcrScreen(settingsViewModel: SettingsViewModel, historyViewModel: HistoryViewModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val settings by settingsViewModel.settings.collectAsStateWithLifecycle()
    val permission = rememberCameraPermission()
    val galleryBitmap = remember { mutableStateOf<Bitmap?>(null) }
    val galleryLoading = remember { mutableStateOf(false) }
    val scanPaused = remember { mutableStateOf(false) }
    val recognizedText = remember { mutableStateOf("") }
    val blocks = remember { mutableStateOf<List<OcrBlock>>(emptyList()) }
    var selectedBlock by remember { mutableStateOf<OcrBlock?>(null) }
    var editedText by remember { mutableStateOf<String?>(null) }
    var editing by remember { mutableStateOf(false) }
    // The analyzer runs on the main executor, so this one state both gates frames and shows the status.
    var processing by remember { mutableStateOf(false) }
    val engine = remember { OcrEngine() }
    val recognizer = remember { TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS) }
    DisposableEffect(recognizer) { RecognizerClose(recognizer) }
    val cameraEnabled = permission.value && galleryBitmap.value == null
    val core = rememberCameraCore(CameraMode.Ocr, enabled = cameraEnabled)
    DisposableEffect(core) { CameraAnalyzerRelease(core) }
    val tts = remember { mutableStateOf<TextToSpeech?>(null) }
    DisposableEffect(context) {
        val disposed = Ref.BooleanRef()
        val ttsEngine = Ref.ObjectRef<TextToSpeech?>()
        ttsEngine.element = TextToSpeech(context) { status ->
            if (!disposed.element && status == TextToSpeech.SUCCESS) tts.value = ttsEngine.element
        }
        TextToSpeechDispose(disposed, tts, ttsEngine)
    }
    val continuous by rememberUpdatedState(settings.ocrContinuousScanning)
    DisposableEffect(core, cameraEnabled) {
        core.controller.setImageAnalysisAnalyzer(ContextCompat.getMainExecutor(context)) { proxy ->
            if (!scanPaused.value && !processing) {
                processing = true
                recognizer.process(InputImage.fromBitmap(proxy.toBitmap(), proxy.imageInfo.rotationDegrees))
                    .addOnSuccessListener { result ->
                        if (scanPaused.value) return@addOnSuccessListener
                        val frame = engine.process(result)
                        recognizedText.value = frame.text
                        blocks.value = frame.blocks
                        selectedBlock = null
                        editedText = null
                        if (!continuous && frame.text.isNotBlank()) scanPaused.value = true
                    }
                    .addOnCompleteListener { processing = false }
            }
            proxy.close()
        }
        onDispose { }
    }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            galleryLoading.value = true
            scanPaused.value = true
            selectedBlock = null
            editedText = null
            scope.launch {
                recognizeGalleryImage(context, uri, recognizer, galleryLoading, galleryBitmap, scanPaused, engine, recognizedText, blocks)
            }
        }
    }
    val shownText = editedText ?: selectedBlock?.text ?: recognizedText.value

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        ScanToolHeader(stringResource(R.string.ocr_title), stringResource(R.string.ocr_subtitle))
        val image = galleryBitmap.value
        when {
            image != null -> Image(
                image.asImageBitmap(), stringResource(R.string.ocr_gallery_image),
                Modifier.fillMaxWidth().heightIn(max = 320.dp), contentScale = ContentScale.Fit,
            )
            permission.value -> Box(Modifier.fillMaxWidth().heightIn(min = 280.dp, max = 280.dp)) {
                AndroidView(factory = { PreviewView(it) }, Modifier.fillMaxSize(), update = { it.controller = core.controller })
            }
            else -> CameraPermissionPrompt(permission, R.string.ocr_camera_permission_text)
        }
        Column(Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            val status = when {
                galleryLoading.value -> R.string.ocr_gallery_processing
                image != null -> R.string.ocr_status_gallery
                scanPaused.value -> R.string.ocr_status_paused
                processing -> R.string.ocr_status_processing
                else -> R.string.ocr_status_live
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(stringResource(status), color = MaterialTheme.colorScheme.primary)
                if (editedText != null) Text(stringResource(R.string.ocr_status_edited), color = MaterialTheme.colorScheme.primary)
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (image == null && permission.value) {
                    FilterChip(scanPaused.value, { scanPaused.value = !scanPaused.value }, { Text(stringResource(R.string.ocr_status_paused)) })
                }
                FilledTonalButton(onClick = { picker.launch("image/*") }) {
                    Text(stringResource(if (image == null) R.string.ocr_gallery_choose else R.string.ocr_gallery_choose_another))
                }
                if (image != null) {
                    FilledTonalButton(onClick = {
                        galleryBitmap.value = null
                        recognizedText.value = ""
                        blocks.value = emptyList()
                        selectedBlock = null
                        editedText = null
                        scanPaused.value = false
                    }) { Text(stringResource(R.string.ocr_gallery_back_camera)) }
                }
            }
            if (blocks.value.size > 1) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    blocks.value.forEach { block ->
                        FilterChip(block == selectedBlock, { selectedBlock = block; editedText = null; scanPaused.value = true }, { Text(block.text.lineSequence().first(), maxLines = 1) })
                    }
                }
            }
            if (selectedBlock != null) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(stringResource(R.string.ocr_selected_block), color = MaterialTheme.colorScheme.primary)
                    TextButton(onClick = { selectedBlock = null; editedText = null }) { Text(stringResource(R.string.ocr_show_all_text)) }
                }
            }
            if (shownText.isBlank()) {
                Text(stringResource(R.string.ocr_waiting), color = MaterialTheme.colorScheme.onSurfaceVariant)
            } else {
                Text(shownText, style = MaterialTheme.typography.bodyLarge)
                Text(
                    stringResource(R.string.ocr_text_stats, shownText.length, shownText.lineSequence().count()),
                    color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall,
                )
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    FilledTonalButton(onClick = {
                        copyPlainText(context, R.string.ocr_clipboard_label, shownText)
                        Toast.makeText(context, R.string.ocr_copied, Toast.LENGTH_SHORT).show()
                    }) { Text(stringResource(R.string.action_copy)) }
                    FilledTonalButton(onClick = { sharePlainText(context, shownText) }) { Text(stringResource(R.string.action_share)) }
                    FilledTonalButton(onClick = { tts.value?.let { speak(it, shownText, settings.speechRate, settings.digitPauseMs) } }) {
                        Text(stringResource(R.string.action_speak))
                    }
                    FilledTonalButton(onClick = {
                        // Live frames would replace the text being edited.
                        scanPaused.value = true
                        editing = true
                    }) { Text(stringResource(R.string.ocr_edit)) }
                    FilledTonalButton(onClick = {
                        historyViewModel.add(shownText, "OCR", settings.historyLimit, settings.autoTrimHistory)
                        Toast.makeText(context, R.string.ocr_saved, Toast.LENGTH_SHORT).show()
                    }) { Text(stringResource(R.string.ocr_save_history)) }
                }
                if (settings.smartParserEnabled) SmartValues(SmartParser.parse(shownText))
            }
        }
    }
    if (editing) {
        var draft by remember(shownText) { mutableStateOf(shownText) }
        AlertDialog(
            onDismissRequest = { editing = false },
            confirmButton = { TextButton(onClick = { editedText = draft; editing = false }) { Text(stringResource(R.string.ocr_editor_save)) } },
            dismissButton = {
                Row {
                    TextButton(onClick = { draft = selectedBlock?.text ?: recognizedText.value }) { Text(stringResource(R.string.ocr_editor_restore)) }
                    TextButton(onClick = { editing = false }) { Text(stringResource(R.string.ocr_editor_cancel)) }
                }
            },
            title = { Text(stringResource(R.string.ocr_editor_title)) },
            text = { OutlinedTextField(draft, { draft = it }, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.ocr_editor_field)) }) },
        )
    }
}

@Composable
private fun SmartValues(values: List<SmartValue>) {
    if (values.isEmpty()) return
    val context = LocalContext.current
    Text(stringResource(R.string.smart_parser_title), style = MaterialTheme.typography.titleMedium)
    values.forEach { smart ->
        val label = when (smart.type) {
            SmartValueType.EMAIL -> R.string.smart_parser_email
            SmartValueType.PHONE -> R.string.smart_parser_phone
            SmartValueType.WEB -> R.string.smart_parser_web
            SmartValueType.SERIAL -> R.string.smart_parser_serial
            SmartValueType.VIN -> R.string.smart_parser_vin
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Column(Modifier.weight(1f)) {
                Text(stringResource(label), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
                Text(smart.value)
            }
            TextButton(onClick = { openSmartValue(context, smart) }) {
                Text(stringResource(if (smart.type == SmartValueType.SERIAL || smart.type == SmartValueType.VIN) R.string.action_copy else R.string.smart_parser_open))
            }
        }
    }
}

/** E-mail opens mailto:, a phone number the dialer, a web address the browser; serials and VINs are copied. */
private fun openSmartValue(context: Context, smart: SmartValue) {
    val uri = when (smart.type) {
        SmartValueType.EMAIL -> "mailto:${smart.value}"
        SmartValueType.PHONE -> "tel:${smart.value.filter { it.isDigit() || it == '+' }}"
        SmartValueType.WEB -> if (smart.value.contains("://")) smart.value else "https://${smart.value}"
        SmartValueType.SERIAL, SmartValueType.VIN -> {
            copyPlainText(context, R.string.ocr_clipboard_label, smart.value)
            Toast.makeText(context, R.string.ocr_copied, Toast.LENGTH_SHORT).show()
            return
        }
    }
    val action = when (smart.type) {
        SmartValueType.EMAIL -> Intent.ACTION_SENDTO
        SmartValueType.PHONE -> Intent.ACTION_DIAL
        else -> Intent.ACTION_VIEW
    }
    try {
        context.startActivity(Intent(action, Uri.parse(uri)))
    } catch (_: ActivityNotFoundException) {
        Toast.makeText(context, R.string.qr_no_app, Toast.LENGTH_SHORT).show()
    }
}

/** Speaks [text] at [rate], with [digitPauseMs] of silence between two spoken digits. */
private fun speak(tts: TextToSpeech, text: String, rate: Float, digitPauseMs: Int) {
    tts.setSpeechRate(rate)
    var queueMode = TextToSpeech.QUEUE_FLUSH
    var lastWasDigit = false
    Regex("\\d|\\D+").findAll(text).forEachIndexed { index, part ->
        val digit = part.value[0].isDigit()
        if (digit && lastWasDigit) tts.playSilentUtterance(digitPauseMs.toLong(), TextToSpeech.QUEUE_ADD, null)
        tts.speak(part.value, queueMode, null, "ocr-$index")
        queueMode = TextToSpeech.QUEUE_ADD
        lastWasDigit = digit
    }
}

private suspend fun decodeGalleryBitmap(context: Context, uri: Uri): Bitmap? = withContext(Dispatchers.IO) {
    runCatching { context.contentResolver.openInputStream(uri)?.use(BitmapFactory::decodeStream) }.getOrNull()
}

private suspend fun recognizeGalleryImage(
    context: Context,
    uri: Uri,
    recognizer: TextRecognizer,
    galleryLoading: MutableState<Boolean>,
    galleryBitmap: MutableState<Bitmap?>,
    scanPaused: MutableState<Boolean>,
    engine: OcrEngine,
    recognizedText: MutableState<String>,
    blocks: MutableState<List<OcrBlock>>,
) {
    // Decode first; a null bitmap means the image could not be loaded.
    val bitmap = decodeGalleryBitmap(context, uri)
    if (bitmap == null) {
        galleryLoading.value = false
        // Stay paused only if a previously loaded gallery image is still shown.
        scanPaused.value = galleryBitmap.value != null
        Toast.makeText(context, R.string.ocr_gallery_load_failed, Toast.LENGTH_SHORT).show()
        return
    }

    // Publish the bitmap before recognition so it shows while text is read.
    galleryBitmap.value = bitmap
    // Rotation 0: the decoded bitmap is taken as already upright.
    recognizer
        .process(InputImage.fromBitmap(bitmap, 0))
        .addOnSuccessListener { result ->
            val frame = engine.process(result)
            recognizedText.value = frame.text
            blocks.value = frame.blocks
            galleryLoading.value = false
            if (frame.text.isBlank()) {
                Toast.makeText(context, R.string.ocr_gallery_no_text, Toast.LENGTH_SHORT).show()
            }
        }.addOnFailureListener {
            recognizedText.value = ""
            blocks.value = emptyList()
            galleryLoading.value = false
            Toast.makeText(context, R.string.ocr_gallery_recognition_failed, Toast.LENGTH_SHORT).show()
        }
}
