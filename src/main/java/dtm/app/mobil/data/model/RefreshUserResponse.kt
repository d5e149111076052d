/*
 * Maps a response envelope carrying a code, a message, a success flag and a UserModel under the
 * data key.
 */
package dtm.app.mobil.data.model

import com.google.gson.annotations.SerializedName

data class RefreshUserResponse(
    @SerializedName("code")
    val code: Int,
    @SerializedName("data")
    val data: UserModel,
    @SerializedName("message")
    val message: String,
    @SerializedName("success")
    val success: Boolean
)
