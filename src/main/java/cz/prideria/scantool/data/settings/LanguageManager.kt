package cz.prideria.scantool.data.settings

import android.content.Context
import android.content.res.Configuration

import java.util.Locale

/**
 * Owns the app-language concern, kept out of [SettingsRepository].
 *
 * The chosen language is stored as one small key in a regular SharedPreferences
 * file, so [wrap] can read it synchronously while wrapping a [Context].
 */
object LanguageManager {

    private const val PREFS = "scantool_locale"
    private const val KEY = "language"

    /**
     * Wraps [base] so resources resolve with the user's chosen locale. Returns
     * [base] unchanged when the user kept the system default.
     */
    fun wrap(base: Context): Context {
        val stored = base.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY, AppLanguage.SYSTEM.name)
        // A missing or unrecognised stored name falls back to SYSTEM instead of throwing.
        val language = runCatching { AppLanguage.valueOf(stored ?: "") }
            .getOrDefault(AppLanguage.SYSTEM)
        // SYSTEM has no locale, so base is returned with no configuration change.
        val locale = language.locale ?: return base

        // The JVM default locale is set alongside the Context override.
        Locale.setDefault(locale)
        // Copies the base configuration so only locale and layout direction differ.
        val config = Configuration(base.resources.configuration)
        config.setLocale(locale)
        config.setLayoutDirection(locale)
        return base.createConfigurationContext(config)
    }

    /** Saves [language] to the locale preferences file. */
    fun persist(context: Context, language: AppLanguage) {
        // apply() writes in the background; wrap picks the value up the next time it runs.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY, language.name)
            .apply()
    }
}

internal val AppLanguage.locale: Locale?
    get() = when (this) {
        // Null tells wrap to leave the Context on the system locale.
        AppLanguage.SYSTEM -> null
        AppLanguage.CZECH -> Locale("cs", "CZ")
        AppLanguage.SLOVAK -> Locale("sk", "SK")
        AppLanguage.POLISH -> Locale("pl", "PL")
        // These three carry a language only, with no country.
        AppLanguage.GERMAN -> Locale.GERMAN
        AppLanguage.ENGLISH -> Locale.ENGLISH
        AppLanguage.SPANISH -> Locale("es", "ES")
        AppLanguage.FRENCH -> Locale.FRENCH
    }
