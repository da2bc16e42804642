/*
 * Tracks the phone's call state from system broadcasts and keeps the last seen state in the
 * "calls" preferences, so each transition is handled only once. A RINGING to OFFHOOK sequence
 * marks an incoming call, while OFFHOOK straight from IDLE marks an outgoing one. The OFFHOOK time
 * is saved so the return to IDLE can work out a duration. On hangup the call is saved as the last
 * call, queued through CallRewards.record, and notifyRating posts a notification asking the user
 * to rate it.
 */
package com.daldemex.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.TelephonyManager
import kotlin.random.Random

class CallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != TelephonyManager.ACTION_PHONE_STATE_CHANGED) return
        if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) return

        val state = intent.getStringExtra(TelephonyManager.EXTRA_STATE) ?: return
        val prefs = context.getSharedPreferences("calls", Context.MODE_PRIVATE)
        // The stored state defaults to IDLE, so an IDLE broadcast before any call is ignored, as
        // are repeated broadcasts of the state already stored.
        val previous = prefs.getString("state", TelephonyManager.EXTRA_STATE_IDLE)
        if (previous == state) return

        val now = System.currentTimeMillis()
        when (state) {
            TelephonyManager.EXTRA_STATE_RINGING -> {
                // Ringing saves no start time; a call that rings and is never answered goes back
                // to IDLE from RINGING, so wasInCall is false and no reward or notification
                // follows.
                prefs.edit().putString("state", state).putString("direction", "entrante").apply()
            }
            TelephonyManager.EXTRA_STATE_OFFHOOK -> {
                // OFFHOOK right after RINGING is an answered incoming call; OFFHOOK from IDLE is
                // taken as an outgoing call.
                val ringing = previous == TelephonyManager.EXTRA_STATE_RINGING
                prefs.edit()
                    .putString("state", state)
                    .putLong("started", now)
                    .putString("direction", if (ringing) "entrante" else "saliente")
                    .apply()
            }
            TelephonyManager.EXTRA_STATE_IDLE -> {
                val wasInCall = previous == TelephonyManager.EXTRA_STATE_OFFHOOK
                val started = prefs.getLong("started", 0L)
                // Example: started 10000 and now 75500 give 65 seconds. A missing start (0) or a
                // clock that moved backwards gives -1, meaning unknown.
                val seconds = if (wasInCall && started > 0L && now >= started) (now - started) / 1000L else -1L
                val direction = prefs.getString("direction", "llamada") ?: "llamada"
                // Removing the start time stops a later call from reusing it.
                prefs.edit().putString("state", state).remove("started").apply()
                if (wasInCall) {
                    prefs.edit()
                        .putLong("last_duration", seconds)
                        .putLong("last_time", now)
                        .putString("last_direction", direction)
                        .apply()
                    // record drops durations below one second, so a -1 or 0 call is not queued,
                    // but the notification is still shown.
                    CallRewards.record(context, now, seconds, direction)
                    notifyRating(context, seconds, direction)
                }
            }
        }
    }

    companion object {
        /**
         * The defaults let it be called without call data; -1 shows the no-duration text.
         */
        fun notifyRating(context: Context, seconds: Long = -1L, direction: String = "reciente") {
            val prefs = context.getSharedPreferences("callme_preferences", Context.MODE_PRIVATE)
            // Notifications are on unless the user turned them off, and from API 33 the runtime
            // notification permission is also required.
            if (!prefs.getBoolean("notifications", true)) return
            if (Build.VERSION.SDK_INT >= 33 &&
                context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
            ) return

            val manager = context.getSystemService(NotificationManager::class.java)
            val openIntent = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra("open_rating", true)
            }
            // A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes
            // its extras.
            val pendingIntent = PendingIntent.getActivity(
                context,
                1,
                openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val titles = listOf(
                "📞 ¡Una llamada, mil emociones!",
                "✨ Tu llamada merece estrellas",
                "💬 ¿Qué tal estuvo la charla?",
                "🌟 ¡Que no se quede sin nota!"
            )
            val title = titles[Random.nextInt(titles.size)]
            // Example: 125 seconds becomes 125/60 = 2 and 125%60 = 5 padded to "05", giving
            // "2:05".
            val duration = when {
                seconds < 0 -> "sin duración disponible"
                else -> "${seconds / 60}:${(seconds % 60).toString().padStart(2, '0')}"
            }
            val message = "Llamada $direction · $duration. ¿Risas, emoción o drama? ¡Ponle estrellas!"
            val builder = Notification.Builder(context, "ratings")
                .setSmallIcon(R.drawable.ic_callme_notify)
                .setContentTitle(title)
                .setContentText(message)
                .setLargeIcon(RatingArtwork.notificationBadge(context))
                .setColor(GraphicStyle.selected(context).accent)
                .setSubText("CALL·ME · CADA LLAMADA CUENTA")
                .setCategory(Notification.CATEGORY_REMINDER)
                .setContentIntent(pendingIntent)
                .addAction(Notification.Action.Builder(android.R.drawable.ic_menu_edit, "⭐ Valorar ahora", pendingIntent).build())
                .setAutoCancel(true)

            // The enhanced banner style is the default; turning it off falls back to plain
            // expanded text.
            if (prefs.getBoolean("enhanced", true)) {
                builder.setStyle(
                    Notification.BigPictureStyle()
                        .bigPicture(RatingArtwork.notificationBanner(context))
                        .setSummaryText(message)
                )
            } else {
                builder.setStyle(Notification.BigTextStyle().bigText(message))
            }

            // The fixed id 42 replaces any earlier rating notification instead of adding another.
            manager.notify(42, builder.build())
        }
    }
}
