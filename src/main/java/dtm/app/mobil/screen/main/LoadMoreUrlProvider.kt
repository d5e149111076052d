package dtm.app.mobil.screen.main

import dtm.app.mobil.getPreferences

/**
 * Returns the load-more endpoint stored under "endpoint_loadmore_pencarian_online". It is reread
 * from preferences on every invoke.
 */
object LoadMoreUrlProvider : () -> String {
    override fun invoke(): String {
        val preferences = getPreferences()
        // Reads the preference by the requested type; only the String branch matches here
        return when (String::class) {
            // An unset key yields the literal "EMPTY", so callers get a fixed sentinel and not
            // null.
            String::class -> preferences.getString("endpoint_loadmore_pencarian_online", "EMPTY") as String
            Int::class -> preferences.getInt("endpoint_loadmore_pencarian_online", -1) as String
            Boolean::class -> preferences.getBoolean("endpoint_loadmore_pencarian_online", false) as String
            Float::class -> preferences.getFloat("endpoint_loadmore_pencarian_online", -1.0f) as String
            Long::class -> preferences.getLong("endpoint_loadmore_pencarian_online", -1L) as String
            else -> throw UnsupportedOperationException("Not yet implemented")
        }
    }
}
