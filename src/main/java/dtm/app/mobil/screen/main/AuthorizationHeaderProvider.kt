/*
 * Reads the authorization header from preferences on each call, falling back to a fixed default.
 */
package dtm.app.mobil.screen.main

import dtm.app.mobil.getPreferences

object AuthorizationHeaderProvider : () -> String {

    override fun invoke(): String {
        val preferences = getPreferences()
        return preferences.getString("authorization_header", "YOUR_AUTHORIZATION_HEADER") as String
    }
}
