/*
 * Gson maps a JSON response of success, message, code and a data list into these classes; since
 * every parameter has a default, Kotlin generates a no-argument constructor, so keys absent from
 * the JSON keep their defaults.
 */
package dtm.app.mobil.data.model

import com.google.gson.annotations.SerializedName

data class KontakSkResponse (

        @SerializedName("success")
        var success: Boolean = false,

        @SerializedName("message")
        var message: String = "",

        @SerializedName("code")
        var code: Int = 0,

        @SerializedName("data")
        var data: List<KontakSk> = emptyList()
) {
        /**
         * One entry of the data list; every field, timestamp included, is read as a string and
         * defaults to empty.
         */
        data class KontakSk(
                @SerializedName("id")
                var id: String = "",

                @SerializedName("nama")
                var nama: String = "",

                @SerializedName("hp")
                var hp: String = "",

                @SerializedName("keterangan")
                var keterangan: String = "",

                @SerializedName("area")
                var area: String = "",

                @SerializedName("finance")
                var finance: String = "",

                @SerializedName("timestamp")
                var timestamp: String = ""
        )
}
