package cz.prideria.scantool.data.settings

/** Appearance theme for the app. */
enum class ThemeMode {
    /**
     * SYSTEM follows the device setting instead of forcing light or dark.
     */
    SYSTEM,
    LIGHT,
    DARK
}
