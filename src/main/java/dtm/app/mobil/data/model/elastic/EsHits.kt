/*
 * Gson-mapped hit count and hit list, defaulting to zero and an empty list.
 */
package dtm.app.mobil.data.model.elastic

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class EsHits(
    @Expose
    @SerializedName("total")
    var total: Int = 0,
    @Expose
    @SerializedName("hits")
    var hits: List<EsHit> = listOf()
)
