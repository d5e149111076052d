// Stand-in for Fast Android Networking's listener interfaces (the library is not served).
package com.androidnetworking.interfaces

import com.androidnetworking.error.ANError
import org.json.JSONObject

interface JSONObjectRequestListener {
    fun onResponse(response: JSONObject)
    fun onError(anError: ANError)
}

fun interface DownloadProgressListener {
    fun onProgress(bytesDownloaded: Long, totalBytes: Long)
}
