/*
 * Models a search reply as a shard summary plus a list of hits, each wrapping one source record;
 * SerializedName maps the underscore-prefixed JSON keys.
 */
package dtm.app.mobil.data.remote.response

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so a no-arg constructor exists and absent keys keep these
 * defaults.
 */
data class NewSearchResponse(
    @SerializedName("_shards")
    val shards: Shards = Shards(),
    val hits: Hits = Hits()
) {
    data class Shards(
        val failed: Int = 0,
        val skipped: Int = 0,
        val successful: Int = 0,
        val total: Int = 0
    )
    data class Hits(
        val hits: List<Hit> = listOf(),
        val total: Int = 0
    ){
        data class Hit(
            @SerializedName("_source")
            val source: Source = Source()
        ) {
            /**
             * All record fields, saldo and overdue included, are strings and stay empty when
             * missing.
             */
            data class Source(
                val cabang: String = "",
                val lesing: String = "",
                val mobil: String = "",
                val nama: String = "",
                val noka: String = "",
                val nopol: String = "",
                val nosin: String = "",
                val overdue: String = "",
                val saldo: String = ""
            )
        }
    }



}
