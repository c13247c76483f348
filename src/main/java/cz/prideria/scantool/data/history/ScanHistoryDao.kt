/*
 * Room queries over scan_history: two flows, newest first, that re-emit when the table changes,
 * plus suspend writes. Conflicts on the unique value and format pair are ignored rather than
 * raised.
 */
package cz.prideria.scantool.data.history

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface ScanHistoryDao {
    @Query("SELECT * FROM scan_history ORDER BY scannedAt DESC")
    fun observeAll(): Flow<List<ScanHistoryEntity>>

    @Query("SELECT * FROM scan_history WHERE value LIKE :query OR format LIKE :query ORDER BY scannedAt DESC")
    fun search(query: String): Flow<List<ScanHistoryEntity>>

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(item: ScanHistoryEntity)

    /**
     * An update that would collide with another row's value and format is skipped silently.
     */
    @Update(onConflict = OnConflictStrategy.IGNORE)
    suspend fun update(item: ScanHistoryEntity)

    @Delete
    suspend fun delete(item: ScanHistoryEntity)

    @Query("DELETE FROM scan_history")
    suspend fun clear()

    @Query("SELECT COUNT(*) FROM scan_history")
    suspend fun count(): Int

    /**
     * Removes the amount rows with the smallest scannedAt; an amount of zero removes none.
     */
    @Query("DELETE FROM scan_history WHERE id IN (SELECT id FROM scan_history ORDER BY scannedAt ASC LIMIT :amount)")
    suspend fun deleteOldest(amount: Int)
}
