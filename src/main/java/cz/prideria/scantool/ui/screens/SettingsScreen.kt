/*
 * Shows every app setting as a scrolling column of switches, sliders and chip rows. Each control
 * writes one field into SettingsViewModel through a copy of the current settings, so the screen
 * holds no state of its own. Section, Toggle, Level and Choices are the small composables the rows
 * are built from. Changing the language or resetting also persists the language through
 * LanguageManager and may recreate the activity. A history import reads a picked text file into
 * HistoryViewModel.
 */
package cz.prideria.scantool.ui.screens

import androidx.activity.compose.LocalActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import cz.prideria.scantool.BuildConfig
import cz.prideria.scantool.R
import cz.prideria.scantool.data.history.HistoryViewModel
import cz.prideria.scantool.data.settings.AccentColor
import cz.prideria.scantool.data.settings.AppLanguage
import cz.prideria.scantool.data.settings.AppSettings
import cz.prideria.scantool.data.settings.LanguageManager
import cz.prideria.scantool.data.settings.MagnifierFilter
import cz.prideria.scantool.data.settings.ScanWindowSize
import cz.prideria.scantool.data.settings.SettingsViewModel
import cz.prideria.scantool.data.settings.TextSize
import cz.prideria.scantool.data.settings.ThemeMode
import cz.prideria.scantool.ui.components.ScanToolHeader
import kotlin.math.roundToInt

/**
 * Settings are collected with lifecycle awareness, and each change triggers a recomposition, so
 * every control shows the stored value right after its own write.
 */
@Composable
fun SettingsScreen(settingsViewModel: SettingsViewModel, historyViewModel: HistoryViewModel) {
    val context = LocalContext.current
    val activity = LocalActivity.current
    val settings by settingsViewModel.settings.collectAsStateWithLifecycle()
    // This wraps the view model's update and ends in Unit, so every control's callback has the
    // same shape whatever update returns.
    val update = { transform: (AppSettings) -> AppSettings -> settingsViewModel.update(transform); Unit }
    // A cancelled pick gives a null uri, and a file that cannot be opened or read becomes null
    // inside runCatching. In either case importCsv is not called; otherwise it receives the whole
    // file as one string.
    val importer = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { runCatching { context.contentResolver.openInputStream(it)!!.bufferedReader().use { r -> r.readText() } }.getOrNull() }
            ?.let(historyViewModel::importCsv)
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        ScanToolHeader(stringResource(R.string.settings_title), stringResource(R.string.settings_subtitle))
        Column(Modifier.padding(horizontal = 18.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Section(R.string.settings_language_section)
            // The language row has no heading. A pick is persisted by LanguageManager and stored
            // in settings before the activity is recreated.
            Choices(
                null,
                listOf(
                    AppLanguage.SYSTEM to R.string.language_system, AppLanguage.CZECH to R.string.language_czech,
                    AppLanguage.SLOVAK to R.string.language_slovak, AppLanguage.POLISH to R.string.language_polish,
                    AppLanguage.GERMAN to R.string.language_german, AppLanguage.ENGLISH to R.string.language_english,
                    AppLanguage.SPANISH to R.string.language_spanish, AppLanguage.FRENCH to R.string.language_french,
                ),
                settings.language,
            ) { language ->
                LanguageManager.persist(context, language)
                update { it.copy(language = language) }
                // Recreating runs attachBaseContext again, which applies the language.
                activity?.recreate()
            }

            Section(R.string.settings_appearance_section)
            // Each Choices row copies the current settings with only its own field changed.
            Choices(
                R.string.settings_theme,
                listOf(ThemeMode.SYSTEM to R.string.choice_system, ThemeMode.LIGHT to R.string.choice_light, ThemeMode.DARK to R.string.choice_dark),
                settings.themeMode,
            ) { value -> update { it.copy(themeMode = value) } }
            Choices(
                R.string.settings_accent_color,
                listOf(AccentColor.GREEN to R.string.choice_green, AccentColor.BLUE to R.string.choice_blue, AccentColor.ORANGE to R.string.choice_orange),
                settings.accentColor,
            ) { value -> update { it.copy(accentColor = value) } }
            Choices(
                R.string.settings_text_size,
                listOf(TextSize.SMALL to R.string.choice_small, TextSize.NORMAL to R.string.choice_normal, TextSize.LARGE to R.string.choice_large),
                settings.textSize,
            ) { value -> update { it.copy(textSize = value) } }

            Section(R.string.settings_scanning)
            Choices(
                R.string.settings_scan_window_size,
                listOf(
                    ScanWindowSize.SMALL to R.string.choice_small, ScanWindowSize.MEDIUM to R.string.choice_medium,
                    ScanWindowSize.LARGE to R.string.choice_large, ScanWindowSize.CUSTOM to R.string.choice_custom,
                ),
                settings.scanWindowSize,
            ) { value -> update { it.copy(scanWindowSize = value) } }
            // This slider is shown whatever size is chosen, though ScannerScreen reads this scale
            // only under CUSTOM.
            Level(R.string.settings_custom_window_size, settings.customScanWindowScale, 0.3f..0.95f, "%.2f") { value -> update { it.copy(customScanWindowScale = value) } }
            Toggle(R.string.settings_auto_zoom, settings.autoZoom) { value -> update { it.copy(autoZoom = value) } }
            // With lock zoom on, a commit in ScannerScreen keeps the current zoom instead of
            // returning it to 0.
            Toggle(R.string.settings_lock_zoom, settings.lockZoom) { value -> update { it.copy(lockZoom = value) } }
            // Only with this on does the scanner save the torch state and start with it on.
            Toggle(R.string.settings_remember_torch, settings.rememberTorch) { value -> update { it.copy(rememberTorch = value) } }
            Toggle(R.string.settings_auto_open_detail, settings.autoOpenDetail) { value -> update { it.copy(autoOpenDetail = value) } }
            // When this is off, each commit pauses scanning until Scan next is pressed.
            Toggle(R.string.settings_continuous_scan, settings.continuousScanning) { value -> update { it.copy(continuousScanning = value) } }
            Toggle(R.string.settings_auto_open_qr, settings.autoOpenQrUrl) { value -> update { it.copy(autoOpenQrUrl = value) } }
            Toggle(R.string.settings_vibration, settings.vibration) { value -> update { it.copy(vibration = value) } }
            Toggle(R.string.settings_sound, settings.sound) { value -> update { it.copy(sound = value) } }
            Text(stringResource(R.string.settings_code_types))
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // There is one chip per format that ML Kit can be asked for. Tapping a chip
                // removes its name when it is on and adds it when it is off, and with no names
                // left the scanner detects nothing.
                BarcodeFormats.keys.forEach { format ->
                    val on = format in settings.enabledFormats
                    FilterChip(on, { update { it.copy(enabledFormats = if (on) it.enabledFormats - format else it.enabledFormats + format) } }, { Text(format) })
                }
            }

            Section(R.string.settings_ocr)
            Toggle(R.string.settings_ocr_continuous_scan, settings.ocrContinuousScanning) { value -> update { it.copy(ocrContinuousScanning = value) } }
            Toggle(R.string.settings_smart_parser, settings.smartParserEnabled) { value -> update { it.copy(smartParserEnabled = value) } }
            Level(R.string.settings_speech_rate, settings.speechRate, 0.3f..2f, "%.2f") { value -> update { it.copy(speechRate = value) } }
            // The slider works in floats, so the pause here, and the photo quality below, are
            // rounded to whole numbers when written.
            Level(R.string.settings_digit_pause, settings.digitPauseMs.toFloat(), 0f..600f, "%.0f") { value -> update { it.copy(digitPauseMs = value.roundToInt()) } }

            Section(R.string.settings_magnifier)
            // Each magnifier slider can only produce values inside the range passed to Level.
            Level(R.string.settings_default_zoom, settings.defaultMagnifierZoom, 0f..1f, "%.2f") { value -> update { it.copy(defaultMagnifierZoom = value) } }
            Level(R.string.settings_contrast, settings.magnifierContrast, 0.5f..2f, "%.2f") { value -> update { it.copy(magnifierContrast = value) } }
            Level(R.string.settings_brightness, settings.magnifierBrightness, -0.5f..0.5f, "%.2f") { value -> update { it.copy(magnifierBrightness = value) } }
            Level(R.string.settings_sharpness, settings.magnifierSharpness, 0f..1f, "%.2f") { value -> update { it.copy(magnifierSharpness = value) } }
            Choices(
                R.string.settings_color_filter,
                listOf(
                    MagnifierFilter.NORMAL to R.string.choice_normal, MagnifierFilter.GRAYSCALE to R.string.choice_grayscale,
                    MagnifierFilter.NEGATIVE to R.string.choice_negative, MagnifierFilter.HIGH_CONTRAST to R.string.choice_high_contrast,
                ),
                settings.magnifierFilter,
            ) { value -> update { it.copy(magnifierFilter = value) } }
            Toggle(R.string.settings_save_photos, settings.savePhotos) { value -> update { it.copy(savePhotos = value) } }
            Level(R.string.settings_photo_quality, settings.photoQuality.toFloat(), 50f..100f, "%.0f") { value -> update { it.copy(photoQuality = value.roundToInt()) } }

            Section(R.string.settings_history)
            // With steps set to 19, the range 0 to 2000 has 21 stops, 100 apart. At 0 the
            // unlimited text is passed as the format, and String.format returns it unchanged if it
            // has no format specifiers, so the label then reads as that text instead of 0.
            Level(
                R.string.settings_history_limit, settings.historyLimit.toFloat(), 0f..2000f,
                if (settings.historyLimit == 0) stringResource(R.string.settings_unlimited) else "%.0f", steps = 19,
            ) { value -> update { it.copy(historyLimit = value.roundToInt()) } }
            // The scanner passes this flag, together with the limit, to history on each add.
            Toggle(R.string.settings_auto_trim, settings.autoTrimHistory) { value -> update { it.copy(autoTrimHistory = value) } }
            // Any text MIME type may be picked, and the result goes to the importer above.
            FilledTonalButton(onClick = { importer.launch("text/*") }) { Text(stringResource(R.string.settings_import_history)) }

            // The check reads settings from this composition, taken before the reset, so the
            // activity is recreated only when the language was not already SYSTEM.
            FilledTonalButton(onClick = {
                settingsViewModel.reset()
                LanguageManager.persist(context, AppLanguage.SYSTEM)
                if (settings.language != AppLanguage.SYSTEM) activity?.recreate()
            }) { Text(stringResource(R.string.settings_reset)) }
            Text(
                stringResource(R.string.settings_version, BuildConfig.VERSION_NAME),
                Modifier.padding(vertical = 12.dp), color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

@Composable
private fun Section(@StringRes title: Int) {
    Text(stringResource(title), Modifier.padding(top = 12.dp), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleMedium)
}

/**
 * The whole row is the toggleable with the switch role, and the Switch has no handler of its own,
 * so a tap anywhere on the row flips the value once and accessibility services see a single
 * control.
 */
@Composable
private fun Toggle(@StringRes label: Int, value: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().toggleable(value, role = Role.Switch, onValueChange = onChange), verticalAlignment = Alignment.CenterVertically) {
        Text(stringResource(label), Modifier.weight(1f))
        Switch(value, null)
    }
}

/** A slider with its label and its value shown through [format]. */
@Composable
private fun Level(@StringRes label: Int, value: Float, range: ClosedFloatingPointRange<Float>, format: String, steps: Int = 0, onChange: (Float) -> Unit) {
    val name = stringResource(label)
    Column {
        Row {
            Text(name, Modifier.weight(1f))
            // String.format uses the default locale, so 0.65 with %.2f shows as 0.65, or as 0,65
            // in a Czech locale.
            Text(format.format(value))
        }
        // The label doubles as the slider's content description for accessibility.
        Slider(value, onChange, Modifier.semantics { contentDescription = name }, valueRange = range, steps = steps)
    }
}

/**
 * Choices is generic over the option type: each chip is selected when its value equals selected,
 * and a null label omits the heading.
 */
@Composable
private fun <T> Choices(@StringRes label: Int?, options: List<Pair<T, Int>>, selected: T, onSelect: (T) -> Unit) {
    label?.let { Text(stringResource(it)) }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Option names are string resources resolved for each chip, so the labels follow the
        // current language.
        options.forEach { (value, name) -> FilterChip(value == selected, { onSelect(value) }, { Text(stringResource(name)) }) }
    }
}
