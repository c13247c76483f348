/*
 * Each row is one scanned code; value and format are unique together, and an id of 0 lets Room
 * assign the key on insert.
 */
package cz.prideria.scantool.data.history

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "scan_history",
    indices = [
        Index(value = ["value", "format"], unique = true)
    ]
)
data class ScanHistoryEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val value: String,
    val format: String,
    val scannedAt: Long = System.currentTimeMillis(),
)
