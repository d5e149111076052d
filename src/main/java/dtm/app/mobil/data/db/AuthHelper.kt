/*
 * Keeps the last signed-in email and password in the default shared preferences under one key.
 * insertOrUpdateLastAuth writes them as Base64 of LastAuth's JSON wrapped in a fixed prefix and
 * suffix, getLastAuth strips those and parses the JSON back, and deleteLastAuth removes the key.
 * init must run before any other call, because each method reads the lateinit application.
 */
package dtm.app.mobil.data.db

import android.app.Application
import android.preference.PreferenceManager
import com.google.gson.Gson
import java.nio.charset.Charset
import timber.log.Timber

object AuthHelper {
    private lateinit var app : Application

    @JvmStatic
    fun init(app: Application){
        AuthHelper.app = app
    }

    @JvmStatic
    fun<T> insertOrUpdateLastAuth(item : T){
        // Only a LastAuth argument is stored; any other type is silently ignored.
        when(item){
            is LastAuth ->{
                val sp = PreferenceManager.getDefaultSharedPreferences(app)
                val ed = sp.edit()
                val encodeValue = "6s"+ android.util.Base64.encodeToString(item.toString().toByteArray(Charset.defaultCharset()),0)+"gg"
                if (Timber.treeCount() > 0) {
                    // Tag the log with the first Kotlin frame on the call stack
                    val stack = Thread.currentThread().stackTrace.first { it.fileName.endsWith(".kt") }
                    Timber.tag("DevLog :" + stack.fileName.removeSuffix(".kt") + "::" + stack.methodName + ":" + stack.lineNumber)
                        .i(null as Throwable?, "LastAuth_Backup")
                }
                ed.putString("uu",encodeValue)
                ed.apply()
            }
        }
    }

    @JvmStatic
    fun deleteLastAuth(){
        val sp = PreferenceManager.getDefaultSharedPreferences(app)
        val ed = sp.edit()
        ed.remove("uu")
        ed.apply()
    }

    @JvmStatic
    fun getLastAuth() : LastAuth{
        val sp = PreferenceManager.getDefaultSharedPreferences(app)
        val decodeValue = sp.getString("uu","")
        if(!decodeValue.isNullOrEmpty()){
            val jsonStringBytes = android.util.Base64.decode(decodeValue.removePrefix("6s").removeSuffix("gg"),0)
            val gson = Gson()
            return gson.fromJson(String(jsonStringBytes),LastAuth::class.java)
        }else{
            // When nothing is stored, an empty LastAuth with null email and password is returned.
            return LastAuth()
        }
    }
}
