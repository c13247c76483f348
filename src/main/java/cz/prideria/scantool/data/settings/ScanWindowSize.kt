package cz.prideria.scantool.data.settings

/** Preset (or user-defined) size of the on-screen scan window. */
enum class ScanWindowSize {
    SMALL,
    MEDIUM,
    LARGE,
    /**
     * CUSTOM stands for a user-defined size, not a preset.
     */
    CUSTOM
}
