@file:JvmName("SettingsRepositoryKt")

package cz.prideria.scantool.data.settings

import android.content.Context

import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate keeps one DataStore per process for this file name.
 */
internal val Context.settingsDataStore by preferencesDataStore(name = "scantool_settings")
