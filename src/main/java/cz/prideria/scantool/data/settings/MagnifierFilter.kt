package cz.prideria.scantool.data.settings

/** Colour/contrast filter applied to the magnifier preview. */
enum class MagnifierFilter {
    /**
     * NORMAL leaves the preview colours unchanged.
     */
    NORMAL,
    GRAYSCALE,
    NEGATIVE,
    HIGH_CONTRAST
}
