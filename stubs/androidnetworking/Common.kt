// Stand-in for Fast Android Networking's ANRequest and ANResponse (the library is not served):
// synchronous execute* calls and an asynchronous JSONObject call (answered on the main thread),
// all through OkHttp; failures come back as ANError.
package com.androidnetworking.common

import android.os.Handler
import android.os.Looper
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.DownloadProgressListener
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import okhttp3.CacheControl
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import java.io.File
import java.io.IOException

/**
 * Unlike the library's ANResponse, whose getError() returns null after a successful request, error
 * here throws IllegalStateException on success.
 */
class ANResponse<T>(private val value: T?, private val anError: ANError?) {
    val isSuccess: Boolean get() = anError == null
    /** The parsed body; null (despite T) when the request failed. */
    @Suppress("UNCHECKED_CAST")
    val result: T get() = value as T
    /** The failure; only present when [isSuccess] is false. */
    val error: ANError get() = anError ?: throw IllegalStateException("request succeeded, no error")
}

class ANRequest<T> private constructor(
    private val request: Request, private val dirPath: String?, private val fileName: String?
) {
    companion object {
        const val GET = 0
        const val POST = 1
        const val DOWNLOAD = 2
        private val mainHandler by lazy { Handler(Looper.getMainLooper()) }
    }

    /** One builder for all kinds; methods return the builder for chaining. */
    class Builder internal constructor(
        private val url: String, private val kind: Int, private val dirPath: String? = null, private val fileName: String? = null
    ) {
        private var tag: Any? = null
        private var networkOnly = false
        private val query = mutableListOf<Pair<String, String>>()
        private val headers = mutableListOf<Pair<String, String>>()
        private val body = LinkedHashMap<String, String>()

        fun setTag(tag: Any) = apply { this.tag = tag }
        fun addQueryParameter(key: String, value: String) = apply { query += key to value }
        fun addHeaders(key: String, value: String) = apply { headers += key to value }
        fun addBodyParameter(key: String, value: String) = apply { body[key] = value }
        fun addBodyParameter(map: Map<String, String>) = apply { body.putAll(map) }
        /**
         * Here this sets FORCE_NETWORK, the same as getResponseOnlyFromNetwork. In the library it
         * sets a no-store cache control instead.
         */
        fun doNotCacheResponse() = apply { networkOnly = true }
        fun getResponseOnlyFromNetwork() = apply { networkOnly = true }

        fun build(): ANRequest<*> {
            val httpUrl = url.toHttpUrl().newBuilder().apply { query.forEach { addQueryParameter(it.first, it.second) } }.build()
            val rb = Request.Builder().url(httpUrl).tag(tag)
            headers.forEach { rb.addHeader(it.first, it.second) }
            if (networkOnly) rb.cacheControl(CacheControl.FORCE_NETWORK)
            if (kind == POST) rb.post(FormBody.Builder().apply { body.forEach { (k, v) -> add(k, v) } }.build())
            return ANRequest<Any>(rb.build(), dirPath, fileName)
        }
    }

    private var progressListener: DownloadProgressListener? = null

    fun setDownloadProgressListener(listener: DownloadProgressListener) = apply { progressListener = listener }

    fun <R> executeForParsed(typeToken: TypeToken<R>): ANResponse<R> = execute { r ->
        Gson().fromJson<R>(r.body!!.string(), typeToken.type) ?: throw JsonParseException("empty response body")
    }

    fun executeForJSONObject(): ANResponse<JSONObject> = execute(::toJson)

    /** Writes the body to dirPath/fileName, reporting progress; a partly written file is deleted. */
    fun executeForDownload(): ANResponse<*> = execute { r ->
        val body = r.body!!
        val file = File(dirPath!!, fileName!!)
        file.parentFile?.mkdirs()
        try {
            body.byteStream().use { input ->
                file.outputStream().use { out ->
                    val buf = ByteArray(8192)
                    var done = 0L
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        done += n
                        progressListener?.onProgress(done, body.contentLength())
                    }
                }
            }
        } catch (e: IOException) {
            file.delete()
            throw e
        }
        "success"
    }

    /** Runs asynchronously; [listener] is called on the main thread. */
    fun getAsJSONObject(listener: JSONObjectRequestListener) {
        fun deliver(res: ANResponse<JSONObject>) = mainHandler.post {
            if (res.isSuccess) listener.onResponse(res.result) else listener.onError(res.error)
        }
        AndroidNetworking.client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) { deliver(complete(call, { throw e }, ::toJson)) }
            override fun onResponse(call: Call, response: Response) { deliver(complete(call, { response }, ::toJson)) }
        })
    }

    private fun toJson(r: Response) = JSONObject(r.body!!.string())

    private fun <R> execute(parse: (Response) -> R): ANResponse<R> =
        AndroidNetworking.client.newCall(request).let { call -> complete(call, { call.execute() }, parse) }

    private fun <R> complete(call: Call, response: () -> Response, parse: (Response) -> R): ANResponse<R> = try {
        response().use { r ->
            if (!r.isSuccessful) {
                ANResponse(null, ANError(ANError.RESPONSE_FROM_SERVER_ERROR, r.code, r.body?.string() ?: "", detailMessage = "HTTP ${r.code}"))
            } else try {
                ANResponse(parse(r), null)
            } catch (e: IOException) {
                throw e
            } catch (e: Exception) {
                ANResponse(null, ANError(ANError.PARSE_ERROR, r.code, cause = e))
            }
        }
    } catch (e: IOException) {
        val detail = if (call.isCanceled()) ANError.REQUEST_CANCELLED_ERROR else ANError.CONNECTION_ERROR
        ANResponse(null, ANError(detail, cause = e))
    }
}
