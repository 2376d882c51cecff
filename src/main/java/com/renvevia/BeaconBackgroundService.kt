package com.renvevia

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.FileObserver
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import java.io.File
import java.util.Locale

/**
 * Foreground service that watches the public Downloads folder while beacon monitoring is on and
 * posts a notification for each beacon file that lands there; its tap opens MainActivity with the
 * file, which then tells Flutter.
 */
class BeaconBackgroundService : Service() {
    private var observer: FileObserver? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        // MODIFY is watched besides CLOSE_WRITE and MOVED_TO, since some file observers (such as
        // Robolectric's) report only CREATE and MODIFY.
        @Suppress("DEPRECATION")
        observer = object : FileObserver(downloads.path, CLOSE_WRITE or MOVED_TO or MODIFY) {
            override fun onEvent(event: Int, path: String?) {
                if (path != null) checkFile(File(downloads, path))
            }
        }.apply { startWatching() }
        Log.i(TAG, "Мониторинг папки ${downloads.path}")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Every startForegroundService must be answered by startForeground promptly, or the system
        // stops the service.
        val russian = isRussianLocale()
        startForeground(
            MONITOR_NOTIFICATION_ID,
            buildNotification(
                title = if (russian) "Мониторинг маячков включён" else "Beacon monitoring is on",
                text = if (russian) "Проверяем загрузки на маячки" else "Watching Downloads for beacon files",
                contentIntent = null
            )
        )
        return START_STICKY
    }

    override fun onDestroy() {
        observer?.stopWatching()
        observer = null
        Log.i(TAG, "Мониторинг остановлен")
        super.onDestroy()
    }

    private fun checkFile(file: File) {
        try {
            if (!isBeaconFile(file)) return
            Log.i(TAG, "🎯 Маячок в загрузках: ${file.path}")
            // One id per file, so a repeat for the same file replaces its notification.
            val id = file.path.hashCode() and 0x7fffffff
            val openIntent = Intent(this, MainActivity::class.java).apply {
                action = Intent.ACTION_VIEW
                data = Uri.fromFile(file)
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            val pendingIntent = PendingIntent.getActivity(
                this,
                id,
                openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val title = if (isRussianLocale()) "Обнаружен маячок" else "Beacon detected"
            getSystemService(NotificationManager::class.java)
                .notify(id, buildNotification(title, file.name, pendingIntent))
        } catch (e: Exception) {
            Log.e(TAG, "Ошибка проверки файла ${file.path}: ${e.message}")
        }
    }

    private fun buildNotification(title: String, text: String, contentIntent: PendingIntent?): Notification {
        ensureChannel()
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentTitle(title)
            .setContentText(text)
            .setOngoing(contentIntent == null)
            .setContentIntent(contentIntent)
            .setAutoCancel(contentIntent != null)
            .build()
    }

    private fun ensureChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = getSystemService(NotificationManager::class.java)
        // Created once, as the capsule timer channel is.
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT)
        )
    }

    private fun isRussianLocale() = Locale.getDefault().language.lowercase(Locale.ROOT).startsWith("ru")

    companion object {
        private const val TAG = "BeaconBackgroundService"
        const val CHANNEL_ID = "beacon_monitor_channel"
        private const val CHANNEL_NAME = "Beacon monitoring"
        const val MONITOR_NOTIFICATION_ID = 1

        /**
         * The beacon rule, applied both to files opened in MainActivity and to downloads seen by
         * this service: at least 100 bytes, with both markers in the first 2048 bytes.
         */
        fun isBeaconFile(file: File): Boolean {
            // Files under 100 bytes are skipped without being read.
            if (!file.exists() || file.length() < 100) {
                Log.d(TAG, "Файл слишком мал или не существует: ${file.path}")
                return false
            }

            // Читаем начало файла
            val buffer = ByteArray(minOf(2048, file.length().toInt()))
            // At most the first 2048 bytes are read, so both markers must sit near the start; a
            // 1500-byte file gets a 1500-byte buffer, while a 10 MB file gives only its first 2048
            // bytes.
            file.inputStream().use { it.read(buffer) }

            // Invalid UTF-8 becomes replacement characters, so binary content does not stop the
            // search for the ASCII markers.
            val fileContent = String(buffer, Charsets.UTF_8)

            // Both markers must be present; either one alone is not a match.
            return fileContent.contains("RENVEVIA_BEACON") &&
                fileContent.contains("===ENCRYPTED_BEACON_START===")
        }
    }
}
