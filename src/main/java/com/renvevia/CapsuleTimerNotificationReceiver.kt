/*
 * Turns a capsule timer broadcast into a high-priority local notification that opens MainActivity.
 * onReceive reads the capsule id, title, file path and event type extras, creates the channel if
 * needed, picks Russian or English text from the default locale, and posts the notification.
 * requestCode turns the capsule id and event type into one integer, used both as the PendingIntent
 * request code and as the notification id. Each capsule and event pair therefore gets its own
 * slot, and a repeat of the same pair replaces the earlier one. The public companion constants let
 * a sender build matching intents.
 */
package com.renvevia

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import java.util.Locale

/** Receiver that displays local notifications for capsule time-based alerts. */
class CapsuleTimerNotificationReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Without a capsule id nothing is shown, because both the request code and the
        // notification id are derived from it.
        val capsuleId = intent.getStringExtra(EXTRA_CAPSULE_ID) ?: return
        // A missing, empty or whitespace-only title falls back to "Capsule".
        val capsuleTitle = intent.getStringExtra(EXTRA_CAPSULE_TITLE)?.trim().orEmpty().ifEmpty { "Capsule" }
        val filePath = intent.getStringExtra(EXTRA_FILE_PATH)
        // A missing event type counts as available. The check below also treats any value other
        // than "expired" as available.
        val eventType = intent.getStringExtra(EXTRA_EVENT_TYPE) ?: EVENT_AVAILABLE

        ensureChannel(context)

        // A language such as "ru" matches, and every other language gets the English text.
        val isRussianLocale = Locale.getDefault().language.lowercase(Locale.ROOT).startsWith("ru")
        val title: String
        val body: String
        if (eventType == EVENT_EXPIRED) {
            if (isRussianLocale) {
                title = "Окно капсулы закрыто"
                body = "\"$capsuleTitle\": время доступа истекло."
            } else {
                title = "Capsule window closed"
                body = "\"$capsuleTitle\" access window has ended."
            }
        } else {
            if (isRussianLocale) {
                title = "Капсула доступна"
                body = "\"$capsuleTitle\" теперь можно открыть."
            } else {
                title = "Capsule is available"
                body = "\"$capsuleTitle\" can be opened now."
            }
        }

        val launchIntent = Intent(context, MainActivity::class.java).apply {
            action = Intent.ACTION_VIEW
            // The file path and action extras are added only for a non-blank path. Otherwise
            // MainActivity is just opened with ACTION_VIEW.
            if (!filePath.isNullOrBlank()) {
                putExtra("filePath", filePath)
                putExtra("action", "capsule_timer_notification")
            }
            // NEW_TASK is required to start an activity from a receiver's non-activity context.
            // CLEAR_TOP reuses an existing MainActivity instead of stacking another copy.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }

        // FLAG_UPDATE_CURRENT replaces the extras of a pending intent with the same request code.
        // FLAG_IMMUTABLE is mandatory when targeting Android S and later.
        val pendingIntent = PendingIntent.getActivity(
            context,
            requestCode(capsuleId, eventType),
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()

        val manager = context.getSystemService(NotificationManager::class.java)
        manager.notify(requestCode(capsuleId, eventType), notification)
    }

    private fun ensureChannel(context: Context) {
        // Channels exist only from Android O on. On earlier versions the builder's PRIORITY_HIGH
        // governs how the notification is shown.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(NotificationManager::class.java)
        // An existing channel is left as it is, so edits to its importance or description here do
        // not reach devices where it was already created.
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return

        val channel = NotificationChannel(
            CHANNEL_ID,
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Notifications for capsule availability and expiry"
            enableVibration(true)
            setShowBadge(true)
        }
        manager.createNotificationChannel(channel)
    }

    companion object {
        const val ACTION_CAPSULE_TIMER = "com.renvevia.action.CAPSULE_TIMER"
        const val CHANNEL_ID = "capsule_timer_channel"
        private const val CHANNEL_NAME = "Capsule timers"

        const val EXTRA_CAPSULE_ID = "capsule_id"
        const val EXTRA_CAPSULE_TITLE = "capsule_title"
        const val EXTRA_FILE_PATH = "file_path"
        const val EXTRA_EVENT_TYPE = "event_type"

        const val EVENT_AVAILABLE = "available"
        const val EVENT_EXPIRED = "expired"

        fun requestCode(capsuleId: String, eventType: String): Int {
            // Masking with 0x7fffffff clears the sign bit so the code is never negative. For
            // example, a hashCode of -1 becomes 2147483647.
            return "$capsuleId|$eventType".hashCode() and 0x7fffffff
        }
    }
}
