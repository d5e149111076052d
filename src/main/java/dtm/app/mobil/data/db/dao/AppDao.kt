/*
 * Room data access for tb_app: suspend calls read, insert, update and delete AppEntity rows, while
 * getApp observes one row by id as LiveData.
 */
package dtm.app.mobil.data.db.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import dtm.app.mobil.data.db.entity.AppEntity

@Dao
interface AppDao {

    @Query("SELECT * FROM tb_app")
    suspend fun allApps(): List<AppEntity>

    @Query("SELECT * FROM tb_app WHERE id = :id")
    fun getApp(id: Long): LiveData<AppEntity>

    /**
     * A row with the same id is replaced, and Room returns the new row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertApp(obj: AppEntity): Long

    @Delete
    suspend fun deleteApp(obj: AppEntity)

    @Update
    suspend fun updateApp(obj: AppEntity)
}
