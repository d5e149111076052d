/*
 * Holds one user record read from or written to JSON through Gson, with each property bound to its
 * JSON key by @SerializedName.
 */
package dtm.app.mobil.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also generates a no-argument constructor. Gson builds
 * the object with it, so any key missing from the JSON keeps its default: empty text, except
 * level, which stays "0".
 */
data class UserModel(
    @SerializedName("id") var id: String = "",
    @SerializedName("email") var email: String = "",
    @SerializedName("nama") var nama: String = "",
    @SerializedName("device") var device: String = "",
    @SerializedName("device_id") var deviceId: String = "",
    @SerializedName("dibuat") var dibuat: String = "",
    @SerializedName("lastlogin") var lastlogin: String = "",
    @SerializedName("upline_id") var uplineId: String = "",
    @SerializedName("type") var type: String = "",
    @SerializedName("status") var status: String = "",
    @SerializedName("aktif_sampai") var aktifSampai: String = "",
    @SerializedName("keterangan") var keterangan: String = "",
    @SerializedName("level") var level: String = "0",
    @SerializedName("loginkey") var loginkey: String = "",
    @SerializedName("hp") var hp: String = "",
    @SerializedName("alamat") var alamat: String = ""
)
