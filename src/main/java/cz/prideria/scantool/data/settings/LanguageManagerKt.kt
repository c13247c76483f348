@file:JvmName("LanguageManagerKt")

package cz.prideria.scantool.data.settings

import java.util.Locale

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
