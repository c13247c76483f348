/*
 * Holds the scanner app's user-adjustable settings as one immutable value, with a default for
 * every field, so AppSettings() yields the starting configuration. As a data class it offers
 * copy(), so changing one setting builds a new instance that keeps the other fields.
 */
package cz.prideria.scantool.data.settings

/**
 * Generated equality compares every field, so two instances built from the same values are equal;
 * enabledFormats is a Set of format-name strings, so its order and duplicates play no part.
 */
data class AppSettings(
    val language: AppLanguage = AppLanguage.SYSTEM,
    val scanWindowSize: ScanWindowSize = ScanWindowSize.MEDIUM,
    val customScanWindowScale: Float = 0.72f,
    val autoZoom: Boolean = true,
    val lockZoom: Boolean = true,
    val rememberTorch: Boolean = true,
    val autoOpenDetail: Boolean = true,
    val continuousScanning: Boolean = true,
    val ocrContinuousScanning: Boolean = true,
    val smartParserEnabled: Boolean = true,
    val autoOpenQrUrl: Boolean = false,
    val vibration: Boolean = true,
    val sound: Boolean = true,
    val speechRate: Float = 0.72f,
    val digitPauseMs: Int = 130,
    val enabledFormats: Set<String> = setOf(
        "EAN_13", "EAN_8", "UPC_A", "UPC_E", "QR_CODE", "CODE_128", "CODE_39", "DATA_MATRIX"
    ),
    val defaultMagnifierZoom: Float = 0f,
    val magnifierContrast: Float = 1f,
    val magnifierSharpness: Float = 0f,
    val magnifierBrightness: Float = 0f,
    val magnifierFilter: MagnifierFilter = MagnifierFilter.NORMAL,
    val savePhotos: Boolean = true,
    val photoQuality: Int = 92,
    val historyLimit: Int = 500,
    val autoTrimHistory: Boolean = true,
    val themeMode: ThemeMode = ThemeMode.SYSTEM,
    val accentColor: AccentColor = AccentColor.GREEN,
    val textSize: TextSize = TextSize.NORMAL,
    val lastTorch: Boolean = false
)
