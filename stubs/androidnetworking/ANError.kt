// Stand-in for Fast Android Networking's ANError (the library is not served): the failure of a
// request, with HTTP code (0 without a response), error body and an errorDetail kind.
package com.androidnetworking.error

class ANError(
    val errorDetail: String,
    val errorCode: Int = 0,
    val errorBody: String? = "",
    cause: Throwable? = null,
    detailMessage: String? = null
) : Exception(detailMessage ?: cause?.message ?: errorDetail, cause) {
    override val message: String get() = super.message ?: errorDetail

    companion object {
        const val CONNECTION_ERROR = "connectionError"
        const val RESPONSE_FROM_SERVER_ERROR = "responseFromServerError"
        const val PARSE_ERROR = "parseError"
        const val REQUEST_CANCELLED_ERROR = "requestCancelledError"
    }
}
