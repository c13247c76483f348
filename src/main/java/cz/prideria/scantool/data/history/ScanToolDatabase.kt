/*
 * Holds one process-wide Room database for the scan history, built lazily by get.
 */
package cz.prideria.scantool.data.history

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [ScanHistoryEntity::class], version = 2, exportSchema = false)
abstract class ScanToolDatabase : RoomDatabase() {
    abstract fun historyDao(): ScanHistoryDao

    companion object {
        @Volatile private var instance: ScanToolDatabase? = null

        /**
         * The second null check inside the lock stops two threads from each building a database,
         * and the application context keeps no Activity alive.
         */
        fun get(context: Context): ScanToolDatabase =
            instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    ScanToolDatabase::class.java,
                    "scantool.db",
                )
                    // Version 1's schema is not kept, so its history is dropped rather than migrated.
                    .fallbackToDestructiveMigrationFrom(dropAllTables = true, 1)
                    .build().also { instance = it }
            }
    }
}
