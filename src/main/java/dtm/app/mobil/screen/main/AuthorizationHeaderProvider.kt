package dtm.app.mobil.screen.main

import dtm.app.mobil.getPreferences

/**
 * Reads the stored header afresh on every call, so a changed preference takes effect on the next
 * request.
 */
object AuthorizationHeaderProvider : () -> String {

    override fun invoke(): String {
        val preferences = getPreferences()
        // Reads the preference by the requested type; only the String branch matches here
        return when (String::class) {
            // A missing key returns the placeholder default rather than null.
            String::class -> preferences.getString("authorization_header", "YOUR_AUTHORIZATION_HEADER") as String
            Int::class -> preferences.getInt("authorization_header", -1) as String
            Boolean::class -> preferences.getBoolean("authorization_header", false) as String
            Float::class -> preferences.getFloat("authorization_header", -1.0f) as String
            Long::class -> preferences.getLong("authorization_header", -1L) as String
            else -> throw UnsupportedOperationException("Not yet implemented")
        }
    }
}
