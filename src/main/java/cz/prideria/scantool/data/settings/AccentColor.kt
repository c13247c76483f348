package cz.prideria.scantool.data.settings

/** Primary colour of the app theme. */
enum class AccentColor {
    GREEN,
    BLUE,
    ORANGE
}
