package dtm.app.mobil.data.model.elastic

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import dtm.app.mobil.data.remote.response.NewSearchResponse

/** One hit of a search answer; its `_source` holds the unit's fields. */
data class EsHit(
    @Expose
    @SerializedName("_source")
    var source: NewSearchResponse.Hits.Hit.Source = NewSearchResponse.Hits.Hit.Source()
)

data class EsShards(
    @Expose var total: Int = 0,
    @Expose var successful: Int = 0,
    @Expose var skipped: Int = 0,
    @Expose var failed: Int = 0
)
