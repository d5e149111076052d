package dtm.app.mobil.screen.main

import dtm.app.mobil.getPreferences

/**
 * Returns the endpoint stored under "endpoint_pencarian_online". Preferences are read on each
 * invoke, not cached.
 */
object UrlOnlineProvider : () -> String {
    override fun invoke(): String {
        val preferences = getPreferences()
        // Reads the preference by the requested type; only the String branch matches here
        return when (String::class) {
            // An unset key yields "EMPTY", the same sentinel the load-more endpoint uses.
            String::class -> preferences.getString("endpoint_pencarian_online", "EMPTY") as String
            Int::class -> preferences.getInt("endpoint_pencarian_online", -1) as String
            Boolean::class -> preferences.getBoolean("endpoint_pencarian_online", false) as String
            Float::class -> preferences.getFloat("endpoint_pencarian_online", -1.0f) as String
            Long::class -> preferences.getLong("endpoint_pencarian_online", -1L) as String
            else -> throw UnsupportedOperationException("Not yet implemented")
        }
    }
}
