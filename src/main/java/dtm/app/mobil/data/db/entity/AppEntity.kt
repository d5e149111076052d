/*
 * Room row of tb_app whose id is set by the caller, never generated.
 */
package dtm.app.mobil.data.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "tb_app")
data class AppEntity(
    @PrimaryKey(autoGenerate = false)
    val id: Long,
    val n: String,
    val p: String,
)
