/*
 * Posts every input-data entry, each value turned into a string, as form fields to the "deleted"
 * endpoint. The call runs synchronously on the worker's thread. The work succeeds only when the
 * response parses and reports success; otherwise it asks WorkManager to retry.
 */
package dtm.app.mobil.worker

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.androidnetworking.AndroidNetworking
import com.google.gson.reflect.TypeToken
import dtm.app.mobil.ApiConfig

/** Sends the data of a row the user deleted to the backend. */
class UploadDeletedWorker(c: Context, params: WorkerParameters) : Worker(c, params) {
    override fun doWork(): Result {
        val params = inputData.keyValueMap.mapValues { it.value.toString() }
        val response = AndroidNetworking.post(ApiConfig.baseUrl + "deleted")
            .addBodyParameter(params)
            .build()
            .executeForParsed(object : TypeToken<Response>() {})
        return if (response.isSuccess && response.result.success) Result.success() else Result.retry()
    }
}
