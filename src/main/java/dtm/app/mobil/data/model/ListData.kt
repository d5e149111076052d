/*
 * Holds a Gson-mapped record with one utama entry and a list of tambahan entries, each a DataModel
 * whose JSON keys are fixed by SerializedName.
 */
package dtm.app.mobil.data.model

import com.google.gson.annotations.SerializedName

data class ListData(

    @SerializedName("utama")
    var utama: DataModel? = DataModel(),

    @SerializedName("tambahan")
    var tambahan: List<DataModel> = emptyList()

) {
    /**
     * Each field defaults to an empty string, and only keterangan is typed as nullable.
     */
    data class DataModel(

        @SerializedName("id")
        var id: String = "",

        @SerializedName("timestamp")
        var timestamp: String = "",

        @SerializedName("size")
        var size: String = "",

        @SerializedName("keterangan")
        var keterangan: String? = "",

        @SerializedName("md5_file")
        var md5File: String = "",

        @SerializedName("md5_zip")
        var md5Zip: String = ""

    )

}
