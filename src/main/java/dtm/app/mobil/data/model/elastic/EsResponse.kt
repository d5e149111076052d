/*
 * Gson-mapped search response carrying a scroll id, shard details and hits; shards and hits
 * default to null and the scroll id to an empty string.
 */
package dtm.app.mobil.data.model.elastic

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class EsResponse(
    @Expose
    @SerializedName("_scroll_id")
    var scrollId: String? = "",
    @Expose
    @SerializedName("_shards")
    var shards: EsShards? = null,
    @Expose
    @SerializedName("hits")
    var hits: EsHits? = null
)
