package cz.prideria.scantool.data.settings

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Settings ViewModel. Holds the current [AppSettings] as a StateFlow and
 * exposes helpers to update, replace and reset them.
 */
class SettingsViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = SettingsRepository(application)

    /**
     * Eagerly starts collecting at construction; until the first load, value is the default
     * AppSettings().
     */
    val settings: StateFlow<AppSettings> = repository.settings
        .stateIn(viewModelScope, SharingStarted.Eagerly, AppSettings())

    private val updateLock = Mutex()

    /** Applies a transform to the current settings and persists the result. */
    fun update(transform: (AppSettings) -> AppSettings) = viewModelScope.launch {
        // One update at a time, each on the stored settings as the one before left them.
        updateLock.withLock { repository.update(transform(repository.settings.first())) }
    }

    /** Replaces the whole settings object. */
    fun replace(settings: AppSettings) = viewModelScope.launch {
        // Writes the given object as is, ignoring the current value.
        repository.update(settings)
    }

    /** Restores all preferences to their defaults. */
    fun reset() = viewModelScope.launch { repository.reset() }
}
