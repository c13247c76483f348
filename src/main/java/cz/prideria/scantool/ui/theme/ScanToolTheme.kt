/*
 * Turns the user's AppSettings into the Material 3 theme that wraps all app content. It first
 * settles on dark or light, then uses that to pick the primary colour and the matching colour
 * scheme. Text size is applied by swapping in a Density whose fontScale is multiplied, so text set
 * in sp grows or shrinks while layout set in dp stays the same.
 */
package cz.prideria.scantool.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import cz.prideria.scantool.data.settings.AccentColor
import cz.prideria.scantool.data.settings.AppSettings
import cz.prideria.scantool.data.settings.TextSize
import cz.prideria.scantool.data.settings.ThemeMode

/** Dark or light by themeMode (SYSTEM follows the device), primary from accentColor, type scaled by textSize. */
@Composable
fun ScanToolTheme(settings: AppSettings, content: @Composable () -> Unit) {
    // Resolved first because both the accent shade and the scheme builder below depend on it;
    // SYSTEM reads the current configuration on each composition.
    val dark = when (settings.themeMode) {
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
    }
    // Each accent has one colour for the dark scheme and a different one for the light scheme.
    val primary = when (settings.accentColor) {
        AccentColor.GREEN -> if (dark) Color(0xFF7BD88F) else Color(0xFF1B6D34)
        AccentColor.BLUE -> if (dark) Color(0xFF9DC3FF) else Color(0xFF1F5FAF)
        AccentColor.ORANGE -> if (dark) Color(0xFFFFB77C) else Color(0xFF9A4A00)
    }
    // onPrimary depends only on dark or light, never on the accent.
    val onPrimary = if (dark) Color.Black else Color.White
    // Only primary and onPrimary are overridden, so every other colour role keeps the Material 3
    // default for that scheme.
    val colors = if (dark) darkColorScheme(primary = primary, onPrimary = onPrimary)
    else lightColorScheme(primary = primary, onPrimary = onPrimary)
    val scale = when (settings.textSize) {
        TextSize.SMALL -> 0.88f
        TextSize.NORMAL -> 1f
        TextSize.LARGE -> 1.2f
    }
    val density = LocalDensity.current
    // The inherited fontScale is multiplied, not replaced, so the device's own font setting still
    // counts: a system fontScale of 1.1 with LARGE gives 1.1 × 1.2 = 1.32, and NORMAL leaves it at
    // 1.1.
    CompositionLocalProvider(LocalDensity provides Density(density.density, density.fontScale * scale)) {
        MaterialTheme(colorScheme = colors, content = content)
    }
}
