package dtm.app.mobil.screen.main

import dtm.app.mobil.getPreferences

/**
 * Returns the endpoint stored under "endpoint_pencarian_online". Preferences are read on each
 * invoke, not cached.
 */
object UrlOnlineProvider : () -> String {
    override fun invoke(): String {
        val preferences = getPreferences()
        // An unset key yields "EMPTY", the same sentinel the load-more endpoint uses.
        return preferences.getString("endpoint_pencarian_online", "EMPTY") as String
    }
}
