/*
 * Wraps the scan-history DAO: reads return flows, and writes are suspend calls passed straight
 * through. Adding an entry can trim the table to a size limit afterward.
 */
package cz.prideria.scantool.data.history

import kotlinx.coroutines.flow.Flow

class HistoryRepository(private val dao: ScanHistoryDao) {
    fun observeAll(): Flow<List<ScanHistoryEntity>> = dao.observeAll()

    fun search(query: String): Flow<List<ScanHistoryEntity>> = dao.search("%$query%")

    suspend fun add(value: String, format: String, limit: Int = 0, autoTrim: Boolean = false) {
        dao.insert(ScanHistoryEntity(value = value, format = format))
        // Trimming runs only when enabled with a positive limit. For example, a count of 105 with
        // a limit of 100 deletes the 5 oldest.
        if (!autoTrim || limit <= 0) return
        val excess = dao.count() - limit
        if (excess > 0) {
            dao.deleteOldest(excess)
        }
    }

    suspend fun import(items: List<ScanHistoryEntity>) {
        items.forEach { dao.insert(it.copy(id = 0)) }
    }

    suspend fun delete(item: ScanHistoryEntity) {
        dao.delete(item)
    }

    suspend fun update(item: ScanHistoryEntity) {
        dao.update(item)
    }

    suspend fun clear() {
        dao.clear()
    }
}
