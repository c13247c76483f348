/*
 * Stores the app's AppSettings in a Jetpack preferences DataStore and exposes them as a Flow. Each
 * read maps every stored key onto one AppSettings field. Keys that are missing get the defaults
 * written in the read mapping, and enum fields are parsed back from their stored names. Each write
 * copies every field back in a single edit transaction, and reset deletes all keys so the flow
 * emits defaults again. All three operations go through the one DataStore owned by the Context
 * extension at the bottom.
 */
package cz.prideria.scantool.data.settings

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Keeps no in-memory copy of the settings. The Context is used only to reach settingsDataStore, so
 * every value comes from the flow.
 */
class SettingsRepository(private val context: Context) {
    /**
     * The string names are the on-disk identity of each value, so renaming one leaves the old
     * value unread. Each key's type must match the type that settings reads and update writes.
     */
    private object PreferenceKeys {
        val language = stringPreferencesKey("language")
        val scanWindow = stringPreferencesKey("scan_window")
        val autoZoom = booleanPreferencesKey("auto_zoom")
        val lockZoom = booleanPreferencesKey("lock_zoom")
        val rememberTorch = booleanPreferencesKey("remember_torch")

        val autoOpenDetail = booleanPreferencesKey("auto_open_detail")
        val customScanWindowScale = floatPreferencesKey("custom_scan_window_scale")
        val continuousScanning = booleanPreferencesKey("continuous_scanning")
        val ocrContinuousScanning = booleanPreferencesKey("ocr_continuous_scanning")
        val smartParserEnabled = booleanPreferencesKey("smart_parser_enabled")
        val autoOpenQrUrl = booleanPreferencesKey("auto_open_qr_url")
        val speechRate = floatPreferencesKey("speech_rate")
        val digitPauseMs = intPreferencesKey("digit_pause_ms")
        val vibration = booleanPreferencesKey("vibration")
        val sound = booleanPreferencesKey("sound")
        /**
         * Stored as a set of strings, so the order of the formats is not kept and duplicates
         * collapse.
         */
        val enabledFormats = stringSetPreferencesKey("enabled_formats")
        /**
         * The Kotlin name and the stored name differ here ("magnifier_zoom"), so the stored string
         * must stay as it is to keep existing values.
         */
        val defaultMagnifierZoom = floatPreferencesKey("magnifier_zoom")
        val magnifierContrast = floatPreferencesKey("magnifier_contrast")
        val magnifierSharpness = floatPreferencesKey("magnifier_sharpness")
        val magnifierBrightness = floatPreferencesKey("magnifier_brightness")
        val magnifierFilter = stringPreferencesKey("magnifier_filter")
        val savePhotos = booleanPreferencesKey("save_photos")
        val photoQuality = intPreferencesKey("photo_quality")
        val historyLimit = intPreferencesKey("history_limit")
        val autoTrimHistory = booleanPreferencesKey("auto_trim_history")
        val themeMode = stringPreferencesKey("theme_mode")
        val accentColor = stringPreferencesKey("accent_color")
        val textSize = stringPreferencesKey("text_size")
        val lastTorch = booleanPreferencesKey("last_torch")
    }

    /**
     * Emits a new AppSettings whenever the DataStore changes. Missing keys take the literal
     * defaults below, except enabledFormats, which is taken from a default-constructed
     * AppSettings. Changing a default in AppSettings therefore does not change the other
     * fallbacks. Enum fields whose stored name matches no constant, such as a removed
     * ScanWindowSize, read as the given default (MEDIUM for the scan window).
     */
    val settings: Flow<AppSettings> = context.settingsDataStore.data.map { p ->
        AppSettings(
            language = enumValueOrDefault(p[PreferenceKeys.language], AppLanguage.SYSTEM),
            scanWindowSize = enumValueOrDefault(p[PreferenceKeys.scanWindow], ScanWindowSize.MEDIUM),
            customScanWindowScale = p[PreferenceKeys.customScanWindowScale] ?: 0.72f,
            autoZoom = p[PreferenceKeys.autoZoom] ?: true,
            lockZoom = p[PreferenceKeys.lockZoom] ?: true,
            rememberTorch = p[PreferenceKeys.rememberTorch] ?: true,
            autoOpenDetail = p[PreferenceKeys.autoOpenDetail] ?: true,
            continuousScanning = p[PreferenceKeys.continuousScanning] ?: true,
            ocrContinuousScanning = p[PreferenceKeys.ocrContinuousScanning] ?: true,
            smartParserEnabled = p[PreferenceKeys.smartParserEnabled] ?: true,
            autoOpenQrUrl = p[PreferenceKeys.autoOpenQrUrl] ?: false,
            vibration = p[PreferenceKeys.vibration] ?: true,
            sound = p[PreferenceKeys.sound] ?: true,
            speechRate = p[PreferenceKeys.speechRate] ?: 0.72f,
            digitPauseMs = p[PreferenceKeys.digitPauseMs] ?: 130,
            enabledFormats = p[PreferenceKeys.enabledFormats] ?: AppSettings().enabledFormats,
            defaultMagnifierZoom = p[PreferenceKeys.defaultMagnifierZoom] ?: 0.0f,
            magnifierContrast = p[PreferenceKeys.magnifierContrast] ?: 1.0f,
            magnifierSharpness = p[PreferenceKeys.magnifierSharpness] ?: 0.0f,
            magnifierBrightness = p[PreferenceKeys.magnifierBrightness] ?: 0.0f,
            magnifierFilter = enumValueOrDefault(p[PreferenceKeys.magnifierFilter], MagnifierFilter.NORMAL),
            savePhotos = p[PreferenceKeys.savePhotos] ?: true,
            photoQuality = p[PreferenceKeys.photoQuality] ?: 92,
            historyLimit = p[PreferenceKeys.historyLimit] ?: 500,
            autoTrimHistory = p[PreferenceKeys.autoTrimHistory] ?: true,
            themeMode = enumValueOrDefault(p[PreferenceKeys.themeMode], ThemeMode.SYSTEM),
            accentColor = enumValueOrDefault(p[PreferenceKeys.accentColor], AccentColor.GREEN),
            textSize = enumValueOrDefault(p[PreferenceKeys.textSize], TextSize.NORMAL),
            lastTorch = p[PreferenceKeys.lastTorch] ?: false
        )
    }

    /**
     * Overwrites every key in one transaction, so a caller changing a single field must pass a
     * full object, typically built with copy from the latest emitted settings. Otherwise the other
     * fields revert to whatever s holds.
     */
    suspend fun update(s: AppSettings) = context.settingsDataStore.edit { p ->
        p[PreferenceKeys.language] = s.language.name
        p[PreferenceKeys.scanWindow] = s.scanWindowSize.name
        p[PreferenceKeys.customScanWindowScale] = s.customScanWindowScale
        p[PreferenceKeys.autoZoom] = s.autoZoom
        p[PreferenceKeys.lockZoom] = s.lockZoom
        p[PreferenceKeys.rememberTorch] = s.rememberTorch
        p[PreferenceKeys.autoOpenDetail] = s.autoOpenDetail
        p[PreferenceKeys.continuousScanning] = s.continuousScanning
        p[PreferenceKeys.ocrContinuousScanning] = s.ocrContinuousScanning
        p[PreferenceKeys.smartParserEnabled] = s.smartParserEnabled
        p[PreferenceKeys.autoOpenQrUrl] = s.autoOpenQrUrl
        p[PreferenceKeys.vibration] = s.vibration
        p[PreferenceKeys.sound] = s.sound
        p[PreferenceKeys.speechRate] = s.speechRate
        p[PreferenceKeys.digitPauseMs] = s.digitPauseMs
        // Replaces the whole stored set, so an empty set is saved as empty and is not replaced by
        // the default on read.
        p[PreferenceKeys.enabledFormats] = s.enabledFormats
        p[PreferenceKeys.defaultMagnifierZoom] = s.defaultMagnifierZoom
        p[PreferenceKeys.magnifierContrast] = s.magnifierContrast
        p[PreferenceKeys.magnifierSharpness] = s.magnifierSharpness
        p[PreferenceKeys.magnifierBrightness] = s.magnifierBrightness
        p[PreferenceKeys.magnifierFilter] = s.magnifierFilter.name
        p[PreferenceKeys.savePhotos] = s.savePhotos
        p[PreferenceKeys.photoQuality] = s.photoQuality
        p[PreferenceKeys.historyLimit] = s.historyLimit
        p[PreferenceKeys.autoTrimHistory] = s.autoTrimHistory
        p[PreferenceKeys.themeMode] = s.themeMode.name
        p[PreferenceKeys.accentColor] = s.accentColor.name
        p[PreferenceKeys.textSize] = s.textSize.name
        // Written like every other field, so the torch state is persisted on each update call.
        p[PreferenceKeys.lastTorch] = s.lastTorch
    }

    /**
     * Removes every key, lastTorch included. The next emission of settings is then built entirely
     * from the fallback defaults.
     */
    suspend fun reset() = context.settingsDataStore.edit { it.clear() }

    // Unknown or missing stored names fall back to the given default.
    private inline fun <reified T : Enum<T>> enumValueOrDefault(value: String?, fallback: T): T =
        runCatching { enumValueOf<T>(value ?: "") }.getOrDefault(fallback)
}

/**
 * The preferencesDataStore delegate keeps one DataStore per process for the file
 * "scantool_settings". Keeping it as a single top-level property avoids opening that same file
 * through a second DataStore instance.
 */
internal val Context.settingsDataStore by preferencesDataStore(name = "scantool_settings")
