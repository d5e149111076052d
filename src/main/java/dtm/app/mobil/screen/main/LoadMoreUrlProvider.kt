/*
 * Reads the load-more search endpoint from preferences on every call, defaulting to EMPTY.
 */
package dtm.app.mobil.screen.main

import dtm.app.mobil.getPreferences

object LoadMoreUrlProvider : () -> String {
    override fun invoke(): String {
        val preferences = getPreferences()
        return preferences.getString("endpoint_loadmore_pencarian_online", "EMPTY") as String
    }
}
