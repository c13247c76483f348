/*
 * Feeds the UI a history list that follows query, and launches add, import, edit, delete and clear
 * calls on viewModelScope; each of these calls returns its Job.
 */
package cz.prideria.scantool.data.history

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class HistoryViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = HistoryRepository(ScanToolDatabase.get(application).historyDao())
    val query = MutableStateFlow("")

    /**
     * flatMapLatest drops the old query's flow on each change: a blank query lists every row,
     * otherwise the trimmed text is searched. The upstream stays alive for 5 s after the last
     * collector leaves, and the list is empty until the first result arrives.
     */
    val items: StateFlow<List<ScanHistoryEntity>> = query
        .flatMapLatest { value ->
            if (value.isBlank()) repository.observeAll() else repository.search(value.trim())
        }
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5_000),
            initialValue = emptyList(),
        )

    fun add(value: String, format: String, limit: Int = 0, autoTrim: Boolean = false) = viewModelScope.launch {
        repository.add(value, format, limit, autoTrim)
    }

    fun importCsv(text: String) = viewModelScope.launch {
        // Skip the header line; rows with fewer than four columns are ignored. Commas inside quotes
        // belong to the value.
        val rows = text.lineSequence().drop(1).mapNotNull { line ->
            val parts = line.split(Regex(""",(?=(?:[^"]*"[^"]*")*[^"]*$)"""))
            if (parts.size < 4) null
            else ScanHistoryEntity(
                value = parts[1].trim('"'),
                format = parts[2].trim('"'),
                scannedAt = parts[3].toLongOrNull() ?: System.currentTimeMillis(),
            )
        }.toList()
        repository.import(rows)
    }

    fun delete(item: ScanHistoryEntity) = viewModelScope.launch { repository.delete(item) }
    fun update(item: ScanHistoryEntity) = viewModelScope.launch { repository.update(item) }
    fun clear() = viewModelScope.launch { repository.clear() }
}
