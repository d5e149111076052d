/*
 * Keeps the user as Gson JSON and the push token as plain text in the private "user_session"
 * preferences. Each read decodes the stored text again, and each write commits at once. A null
 * user means signed out.
 */
package dtm.app.mobil.data.session

import android.content.Context
import com.google.gson.Gson
import dtm.app.mobil.data.model.UserModel

/** The signed-in user and the push token, kept in the app's private preferences. */
class UserSession(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("user_session", Context.MODE_PRIVATE)

    var user: UserModel?
        get() = prefs.getString("user", null)?.let { Gson().fromJson(it, UserModel::class.java) }
        set(value) {
            // Setting null passes a null string, which the SharedPreferences editor treats as
            // removing the key.
            prefs.edit().putString("user", value?.let { Gson().toJson(it) }).commit()
        }

    var fcmToken: String?
        get() = prefs.getString("fcm_token", null)
        set(value) {
            prefs.edit().putString("fcm_token", value).commit()
        }

    fun isLoggedIn() = user != null

    fun clear() {
        // Only the user is removed; the push token stays.
        prefs.edit().remove("user").commit()
    }
}
