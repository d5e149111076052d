/*
 * Gathers small app-wide helpers: default-preference writes, a network check, a single background
 * thread, mapping of DataEntity rows into UnitEntity, date and device helpers, an admin contact,
 * process exit and restart, and size-choice dialogs. The preference helpers funnel into putValue,
 * which commits synchronously. getPreferences reads App.instance, so these helpers need
 * App.onCreate to have run.
 */
package dtm.app.mobil

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.preference.PreferenceManager
import android.view.View
import android.widget.Toast
import androidx.appcompat.content.res.AppCompatResources
import androidx.work.ListenableWorker
import dtm.app.mobil.data.db.UnitEntity
import org.koin.core.context.GlobalContext
import timber.log.Timber
import java.io.File
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.Future

/** Marks a worker that takes part in backing up or restoring the data. */
interface BackupTask

class ConnectivityChecker(private val context: Context) {
    @Suppress("DEPRECATION")
    fun isConnected(): Boolean {
        // A missing service and no active network both read as offline.
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        return cm?.activeNetworkInfo?.isConnected == true
    }
}

class AppLogger private constructor() {
    fun log(message: String) = Timber.i(message)

    companion object {
        private val logger = AppLogger()
        fun getInstance() = logger
    }
}

object BackgroundRunner {
    /**
     * There is one thread, so blocks passed to run execute one at a time in the order they were
     * submitted.
     */
    private val executor = Executors.newSingleThreadExecutor()
    fun run(block: () -> Unit): Future<*> = executor.submit(block)
}

object PrefsHelper {
    fun put(key: String, value: Int) = putValue(getPreferences(), key, value)
    fun putLong(key: String, value: Long) = putValue(getPreferences(), key, value)
}

/** A row of DataEntity: column a is the nopol, column b the rest of the CSV row. */
object UnitEntityMapper {
    fun map(cursor: android.database.Cursor): UnitEntity? {
        // A null nopol yields null for the whole row.
        val nopol = cursor.getString(cursor.getColumnIndexOrThrow("a")) ?: return null
        // Missing trailing fields become empty strings through at. A row holding only two values
        // fills the first two fields after the nopol and leaves the other six empty.
        val f = (cursor.getString(cursor.getColumnIndexOrThrow("b")) ?: "").split(",")
        fun at(i: Int) = f.getOrElse(i) { "" }
        return UnitEntity(nopol, at(0), at(1), at(2), at(3), at(4), at(5), at(6), at(7))
    }

    fun map(data: String): String = normalize(data)

    /** The eight fields after the nopol, trimmed; "" when all are empty. */
    fun normalize(data: String): String {
        // Keeps at most eight fields. For example, " a , b " is padded to "a,b,,,,,,", while " , "
        // is all empty and gives "".
        val fields = data.split(",").map { it.trim() }.take(8)
        return if (fields.all { it.isEmpty() }) "" else (fields + List(8 - fields.size) { "" }).joinToString(",")
    }
}

fun getPreferences(): SharedPreferences = PreferenceManager.getDefaultSharedPreferences(App.instance)

@get:JvmName("getPreferencesValue")
val preferences: SharedPreferences get() = getPreferences()

fun putValue(prefs: SharedPreferences, key: String, value: Any) {
    val editor = prefs.edit()
    // Any type not listed, including String and Double, is stored through toString as a string.
    when (value) {
        is Int -> editor.putInt(key, value)
        is Long -> editor.putLong(key, value)
        is Float -> editor.putFloat(key, value)
        is Boolean -> editor.putBoolean(key, value)
        else -> editor.putString(key, value.toString())
    }
    // commit blocks the calling thread until the write is done.
    editor.commit()
}

fun putBoolean(prefs: SharedPreferences, key: String, value: Boolean) = putValue(prefs, key, value)

fun SharedPreferences.putInt(key: String, value: Int) = putValue(this, key, value)

fun Context.clearPreferences() {
    PreferenceManager.getDefaultSharedPreferences(this).edit().clear().commit()
    // Also clears a second private preference file, named by this fixed string.
    getSharedPreferences("uvsbsyrrb", Context.MODE_PRIVATE).edit().clear().commit()
}

/**
 * The value is resolved on first access through Koin's global context, so Koin must be started
 * before a worker reads it.
 */
inline fun <reified T : Any> ListenableWorker.inject(): Lazy<T> = lazy { GlobalContext.get().get<T>() }

/**
 * Reads the whole file into memory. Each digest byte becomes two lowercase hex digits, giving 32
 * characters.
 */
fun File.md5(): String =
    MessageDigest.getInstance("MD5").digest(readBytes()).joinToString("") { "%02x".format(it) }

/** Whole days from now until this epoch-millisecond moment; 0 or less once it has passed. */
fun Long.countDaysLeft(): Int {
    val left = this - System.currentTimeMillis()
    // Rounds up by adding 86,399,999 before dividing by 86,400,000 ms per day. So 1 ms left gives
    // 1, exactly one day gives 1, and one day plus 1 ms gives 2.
    return if (left <= 0) 0 else ((left + 86_399_999) / 86_400_000).toInt()
}

fun removeNewLines(s: String) = s.replace("\r", " ").replace("\n", " ")

/**
 * Avoids repeating the maker when the model name already starts with it.
 */
fun getDeviceName(): String =
    if (Build.MODEL.startsWith(Build.MANUFACTURER)) Build.MODEL else "${Build.MANUFACTURER} ${Build.MODEL}"

fun buildSupportMessage(parts: List<String>) =
    "Halo Admin,\n" + parts.filter { it.isNotBlank() }.joinToString("\n") { it.trim() } + "\n\nPerangkat: ${getDeviceName()}"

/** Opens a WhatsApp chat with the admin, the text filled in. */
fun Activity.contactAdmin(text: String) {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(
            "https://api.whatsapp.com/send?phone=+620000000000&text=" + URLEncoder.encode(text, "UTF-8")))
    // The intent is limited to the WhatsApp package. When that app is missing, startActivity
    // throws and the toast is shown instead.
    intent.setPackage("com.whatsapp")
    try {
        startActivity(intent)
    } catch (e: Exception) {
        Toast.makeText(this, "WhatsApp belum di Install", Toast.LENGTH_SHORT).show()
    }
}

fun Activity.killApp() {
    // Closes the task's activities first, then ends the process.
    finishAffinity()
    android.os.Process.killProcess(android.os.Process.myPid())
}

fun Activity.restartApplication() {
    // Returns without restarting when the package has no launch intent.
    val intent = packageManager.getLaunchIntentForPackage(packageName) ?: return
    // CLEAR_TASK together with NEW_TASK starts the launch activity in a fresh task with the old
    // activities removed.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
    startActivity(intent)
    // A new process runs App.onCreate again, which writes the cleared settings anew
    android.os.Process.killProcess(android.os.Process.myPid())
}

private fun Activity.showSizeDialog(title: String, key: String, sizes: Array<Float>, default: Float, onChanged: (Float) -> Unit) {
    // The current value is read with the same key and default that the choice writes. A stored
    // size that is not in sizes gives index -1, and no item is checked.
    val current = getPreferences().getFloat(key, default)
    AlertDialog.Builder(this)
        .setTitle(title)
        .setSingleChoiceItems(sizes.map { it.toInt().toString() }.toTypedArray(), sizes.indexOf(current)) { dialog, which ->
            putValue(getPreferences(), key, sizes[which])
            dialog.dismiss()
            onChanged(sizes[which])
        }
        .show()
}

fun Activity.showFontSizeDialog(onChanged: (Float) -> Unit) =
    showSizeDialog("Ukuran Font", "fontSize", arrayOf(12f, 14f, 16f, 18f, 22f, 26f), 16f, onChanged)

fun Activity.showKbFontSizeDialog(onChanged: () -> Unit) =
    showSizeDialog("Ukuran Keyboard", "kbFontSize", arrayOf(30f, 40f, 50f, 60f, 70f), 50f) { onChanged() }

fun Context.getVectorDrawable(id: Int): Drawable? = AppCompatResources.getDrawable(this, id)

fun View.hide() { visibility = View.GONE }
fun View.show() { visibility = View.VISIBLE }
fun View.invisible() { visibility = View.INVISIBLE }
