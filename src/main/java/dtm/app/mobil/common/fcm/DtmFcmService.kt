/*
 * Handles Firebase Cloud Messaging events. When a new registration token arrives, it saves the
 * token in UserSession and subscribes the device to a fixed topic. When a message carries data, it
 * may post a plain text notification and then acts on the numeric "code" field. Depending on the
 * code, it starts a sqlite data sync, replaces the stored user and recomputes remaining days,
 * deletes matching local DataEntity rows, or posts a tappable notification. In that last case it
 * also saves a Berita as JSON in default shared preferences and sends a local "berita" broadcast.
 */
package dtm.app.mobil.common.fcm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.preference.PreferenceManager
import androidx.core.app.NotificationCompat
import com.crashlytics.android.Crashlytics
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import dtm.app.mobil.PrefsHelper
import dtm.app.mobil.BackgroundRunner
import dtm.app.mobil.R
import dtm.app.mobil.countDaysLeft
import dtm.app.mobil.data.db.SqliteHelper
import dtm.app.mobil.data.model.Berita
import dtm.app.mobil.data.model.BeritaApiResponse
import dtm.app.mobil.data.model.UserModel
import dtm.app.mobil.data.session.UserSession
import dtm.app.mobil.screen.main.MainActivity
import dtm.app.mobil.worker.DataSyncWorkerSqlite
import timber.log.Timber

class DtmFcmService : FirebaseMessagingService() {
    /**
     * Both notification paths post on this channel id. On Android O and later the channel is
     * created before each post, and creating one with an existing id does not make a second
     * channel.
     */
    private val channelId : String = "xlab_channel"
    private val channelName : String = "xlab_notification"

    /**
     * The token can be null. In that case nothing is logged or stored, but the topic subscription
     * below still runs.
     */
    override fun onNewToken(token: String?) {
        token?.let {
            // The stack walk runs only when a Timber tree is planted, so with no tree there is no
            // logging cost.
            if (Timber.treeCount() > 0) {
                // Tag the log line with the first Kotlin frame of the current stack
                val stack = Thread.currentThread().stackTrace.first { it.fileName.endsWith(".kt") }
                Timber.tag("DevLog :" + stack.fileName.removeSuffix(".kt") + "::" + stack.methodName + ":" + stack.lineNumber)
                    .i(null as Throwable?, "new fcm token : $it")
            }
            UserSession(applicationContext).fcmToken = it
        }
        // This runs on every token callback, so the device subscribes to the same topic again each
        // time.
        FirebaseMessaging.getInstance().subscribeToTopic("dtm_app_mobil")
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // A message with an empty data map does nothing here, so both the plain notification and
        // the code dispatch need data.
        if( remoteMessage.data.isNotEmpty()){
            val payload = remoteMessage.data
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                val importance = NotificationManager.IMPORTANCE_HIGH
                val notificationChannel = NotificationChannel(channelId, channelName, importance)
                notificationManager.createNotificationChannel(notificationChannel)
            }

            // The builder stays null unless "type" is "default", and then no notification is
            // posted from this block. The code dispatch below runs whatever the type is.
            var notificationBuilder: NotificationCompat.Builder? = null
            val message = payload["message"]

            if (payload["type"] == "default"){
                notificationBuilder = NotificationCompat.Builder(this, channelId)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentText(message)
                    .clearActions()
            }

            notificationBuilder?.also {
                // A title is set only on API 21 and below, and it uses the app name.
                if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    val title = resources.getString(R.string.app_name)
                    it.setContentTitle(title)
                }
                // Notification id 0 is also used by code 5, so a newer post replaces an older one
                // that is still showing.
                notificationManager.notify(0, it.build())
            }

            if (payload.containsKey("code")){
                // Codes other than 1 to 5 match no branch and do nothing.
                when (payload["code"]?.toInt()){
                    1 -> {
                        DataSyncWorkerSqlite.start()
                    }
                    2 -> {
                        //no op
                    }
                    3->{
                        val userJson = payload["user"] as String
                        val ses = UserSession(this)
                        // The user is replaced only when one is already stored, so this message
                        // never creates a session on a device with no user.
                        if (ses.user != null){
                            val user: UserModel? = Gson().fromJson(userJson, UserModel::class.java)
                            ses.user = user
                            // A missing or non-numeric aktifSampai gives 0, and that value goes
                            // through countDaysLeft before it is stored under "remainingDay".
                            val lastDate = user?.aktifSampai?.toLongOrNull() ?: 0L
                            PrefsHelper.put("remainingDay", lastDate.countDaysLeft())
                        }
                    }
                    4->{
                        BackgroundRunner.run {
                            val search = payload["nopol"]
                            if (!search.isNullOrEmpty()) {
                                // LIKE with % on both sides deletes every row whose column a
                                // contains the nopol anywhere, so "123" matches both "B123X" and
                                // "1234". A null or empty nopol skips the delete, which would
                                // otherwise match all rows.
                                SqliteHelper.getDataBase().delete(
                                    "DataEntity",
                                    "a LIKE ?",
                                    arrayOf("%$search%")
                                )
                            }else{
                                Crashlytics.log("Nopol Null, Canceling Delete")
                            }
                        }
                    }
                    5->{
                        val title = payload["title"] ?: "DTM"
                        val body = payload["body"] ?: "berita baru"

                        // Assigning flags replaces any earlier flags, and adding NEW_TASK makes
                        // CLEAR_TASK take effect, so MainActivity opens in a fresh task with the
                        // "berita" extra set.
                        val intent = Intent(this, MainActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        intent.putExtra("berita", true)
                        // FLAG_ONE_SHOT lets this pending intent be sent only once.
                        val contentIntent = PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_ONE_SHOT)

                        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                        val notificationBuilder = NotificationCompat.Builder(this, channelId)
                            .setContentIntent(contentIntent)
                            .setSound(defaultSoundUri)
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setContentTitle(title)
                            .setContentText(body)
                            .clearActions()

                        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                            val channel = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH)
                            notificationManager.createNotificationChannel(channel)
                        }

                        notificationManager.notify(0, notificationBuilder.build())

                        val berita = Berita().apply {
                            // A missing id becomes -1 and a missing timestamp becomes 0.
                            this.id = payload["id"]?.toInt() ?: -1
                            this.timestamp = payload["timestamp"]?.toLong() ?: 0
                            // A missing title or body gets the notification's fallback.
                            this.title = title
                            this.body = body
                        }

                        val beritaResponse = BeritaApiResponse().also {
                            it.data = berita
                        }

                        // commit() writes synchronously, so the JSON is saved before the broadcast
                        // below is sent.
                        PreferenceManager.getDefaultSharedPreferences(this)
                            .edit()
                            .putString("berita", Gson().toJson(beritaResponse))
                            .commit()

                        // The broadcast carries no extras, so receivers must read the "berita"
                        // preference to get the data.
                        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("berita"))
                    }
                }
            }
        }
    }
}
