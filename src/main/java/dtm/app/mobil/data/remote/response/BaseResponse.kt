/*
 * Generic reply wrapper pairing success flag, message and code with a typed payload.
 */
package dtm.app.mobil.data.remote.response

data class BaseResponse<T>(
    val success: Boolean,
    val message: String,
    val code: Int,
    val data: T
)
