/*
 * Five navigation entries, each pairing a string resource label with a rounded Material icon;
 * entries and values() return them in declaration order, from Magnifier to Settings.
 */
package cz.prideria.scantool.navigation

import androidx.annotation.StringRes
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.QrCodeScanner
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.TextFields
import androidx.compose.ui.graphics.vector.ImageVector

import cz.prideria.scantool.R

/**
 * Label must be a string resource id, as the annotation requires, so callers resolve it with
 * getString or stringResource.
 */
internal enum class Destination(
    @StringRes val label: Int,
    val icon: ImageVector,
) {
    Magnifier(R.string.nav_magnifier, Icons.Rounded.Search),
    Scanner(R.string.nav_scanner, Icons.Rounded.QrCodeScanner),
    Ocr(R.string.nav_ocr, Icons.Rounded.TextFields),
    History(R.string.nav_history, Icons.Rounded.History),
    Settings(R.string.nav_settings, Icons.Rounded.Settings),
}
