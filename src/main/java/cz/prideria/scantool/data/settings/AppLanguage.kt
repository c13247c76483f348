package cz.prideria.scantool.data.settings

/** App language choice; SYSTEM keeps the device locale. */
enum class AppLanguage {
    SYSTEM,
    CZECH,
    SLOVAK,
    POLISH,
    GERMAN,
    ENGLISH,
    SPANISH,
    FRENCH
}
