/*
 * Email and password pair whose toString gives the JSON that AuthHelper stores.
 */
package dtm.app.mobil.data.db

import com.google.gson.Gson

data class LastAuth(
    var email : String? = null,
    var password : String? = null
){
    override fun toString(): String {
        val gson = Gson()
        return gson.toJson(this)
    }
}
