/*
 * Stores list display preferences as three hex color strings and a bold flag. Each field is marked
 * Expose, so Gson instances that exclude fields without Expose still serialize it.
 */
package dtm.app.mobil.data.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class ListItemPrefs(
    @Expose
    @SerializedName("color_txt_lesing")
    var colorTxtLesing: String = "#c0392b",

    @Expose
    @SerializedName("color_txt_mobil")
    var colorTxtMobil: String = "#43A047",

    @Expose
    @SerializedName("color_txt_nopol")
    var colorTxtNopol: String = "#c0392b",

    @Expose
    @SerializedName("nopol_bold")
    var nopolBold: Boolean = false
)
