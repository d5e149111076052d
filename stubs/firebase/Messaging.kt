// Stand-in for Firebase Cloud Messaging (the library is not served): the service base class turns
// the intents the FCM host would send into onNewToken/onMessageReceived; topic subscriptions are
// only recorded.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

abstract class FirebaseMessagingService : Service() {
    open fun onNewToken(token: String?) {}
    open fun onMessageReceived(remoteMessage: RemoteMessage) {}

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            "com.google.firebase.messaging.NEW_TOKEN" -> onNewToken(intent.getStringExtra("token"))
            "com.google.firebase.MESSAGING_EVENT" -> onMessageReceived(RemoteMessage(intent.extras ?: Bundle()))
        }
        stopSelf(startId)
        return START_NOT_STICKY
    }
}

class RemoteMessage(bundle: Bundle) {
    /** Every string extra except keys starting with "google." or "from". */
    @Suppress("DEPRECATION")
    val data: Map<String, String> = bundle.keySet()
        .filterNot { it.startsWith("google.") || it.startsWith("from") }
        .mapNotNull { key -> (bundle.get(key) as? String)?.let { key to it } }
        .toMap()
    val from: String? = bundle.getString("from")
    val messageId: String? = bundle.getString("google.message_id")
}

class FirebaseMessaging private constructor() {
    private val subscribed = LinkedHashSet<String>()

    /** Topics subscribed so far (a snapshot). */
    val topics: Set<String> get() = synchronized(subscribed) { subscribed.toSet() }

    fun subscribeToTopic(topic: String): Task<Void> {
        synchronized(subscribed) { subscribed += topic }
        return Tasks.forResult(null)
    }

    companion object {
        private val theInstance by lazy { FirebaseMessaging() }
        @JvmStatic fun getInstance(): FirebaseMessaging = theInstance
    }
}
