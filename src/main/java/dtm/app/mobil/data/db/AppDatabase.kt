/*
 * Provides one process-wide Room database holding the units and app tables, built lazily from the
 * application context and reused by every caller of getDatabase.
 */
package dtm.app.mobil.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import dtm.app.mobil.data.db.dao.AppDao
import dtm.app.mobil.data.db.entity.AppEntity

@Database(
    entities = [UnitEntity::class,
    AppEntity::class], version = 14, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun appDao(): AppDao

    companion object {
        @Volatile
        private var INSTANCE: AppDatabase? = null

        fun getDatabase(context: Context): AppDatabase {
            INSTANCE?.let { return it }
            synchronized(this) {
                // This is the second check, inside the lock, so a thread that waited while another
                // built the database returns that one instead of building a second.
                INSTANCE?.let { return it }
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "app_database"
                ).build()

                INSTANCE = instance

                return instance
            }
        }
    }
}
