// Stand-in for Fast Android Networking's AndroidNetworking entry point (the library is not served):
// request builders for GET, POST (form body) and downloads, run by one shared OkHttp client.
package com.androidnetworking

import com.androidnetworking.common.ANRequest
import okhttp3.OkHttpClient

object AndroidNetworking {
    internal val client = OkHttpClient()

    @JvmStatic fun get(url: String) = ANRequest.Builder(url, ANRequest.GET)
    @JvmStatic fun post(url: String) = ANRequest.Builder(url, ANRequest.POST)
    @JvmStatic fun download(url: String, dirPath: String, fileName: String) =
        ANRequest.Builder(url, ANRequest.DOWNLOAD, dirPath, fileName)

    /** Cancels queued and running calls tagged [tag]; they end with errorDetail "requestCancelledError". */
    @JvmStatic fun cancel(tag: Any) {
        val dispatcher = client.dispatcher
        (dispatcher.queuedCalls() + dispatcher.runningCalls()).filter { it.request().tag() == tag }.forEach { it.cancel() }
    }
}
