package cz.prideria.scantool.data.settings

/** Relative text-size choice. */
enum class TextSize {
    /**
     * Sizes are relative to NORMAL, not absolute values.
     */
    SMALL,
    NORMAL,
    LARGE
}
