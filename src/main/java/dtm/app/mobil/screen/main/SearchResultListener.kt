/*
 * Turns online search responses into list rows: the JSON is parsed to EsResponse, its scroll id is
 * kept on the fragment, and each hit's source becomes a UnitEntity added to unitList before the
 * adapter refreshes.
 */
package dtm.app.mobil.screen.main

import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import dtm.app.mobil.AppLogger
import dtm.app.mobil.data.db.UnitEntity
import dtm.app.mobil.data.model.elastic.EsResponse
import org.json.JSONObject

class SearchResultListener(private val fragment: MainOnlineFragment) : JSONObjectRequestListener {

    override fun onResponse(response: JSONObject) {
        val tempData = mutableListOf<UnitEntity>()
        val esResponse = this.fragment.getGson().fromJson(response.toString(), EsResponse::class.java)

        fragment.scrollId = esResponse.scrollId

        // Null hits add nothing, but the adapter still refreshes.
        esResponse.hits?.hits?.forEach { hit ->
            tempData.add(
                UnitEntity(
                    hit.source.nopol,
                    hit.source.mobil,
                    hit.source.lesing,
                    hit.source.overdue,
                    hit.source.saldo,
                    hit.source.cabang,
                    hit.source.nama,
                    hit.source.noka,
                    hit.source.nosin
                )
            )
        }
        // Appends rather than replaces, so rows from successive responses accumulate.
        this.fragment.unitList.addAll(tempData)
        this.fragment.adapter?.refresh()
    }

    override fun onError(error: ANError) {
        // Cancelled requests are ignored; other errors are only logged.
        if (error.errorDetail.contains("CancelledError")) return

        AppLogger.getInstance().log("ANE ERROR: ${error.errorBody}${error.errorDetail}${error.errorCode}")
    }
}
