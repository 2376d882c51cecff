/*
 * Hosts the Flutter UI and connects six method channels to Android features: beacon file checks
 * and a background monitoring service, capsule timer alarms, Storage Access Framework saves,
 * sharing and opening files, and an auto-time check. Files arriving through VIEW or SEND intents
 * are turned into a readable local path, copying them into the cache when needed. Names ending in
 * .cfcaps go to capsule handling and all other files go to the beacon check. Either result is
 * pushed to Flutter over the beacon channel, or kept in pendingFileIntent for getInitialIntent
 * while that channel is still null. A SAF save spans the channel call and onActivityResult, which
 * share state through pendingSafResult and pendingSafSourcePath.
 */
package com.renvevia

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import androidx.core.content.FileProvider
import com.renvevia.CapsuleTimerNotificationReceiver.Companion.ACTION_CAPSULE_TIMER
import com.renvevia.CapsuleTimerNotificationReceiver.Companion.EVENT_AVAILABLE
import com.renvevia.CapsuleTimerNotificationReceiver.Companion.EVENT_EXPIRED
import com.renvevia.CapsuleTimerNotificationReceiver.Companion.EXTRA_CAPSULE_ID
import com.renvevia.CapsuleTimerNotificationReceiver.Companion.EXTRA_CAPSULE_TITLE
import com.renvevia.CapsuleTimerNotificationReceiver.Companion.EXTRA_EVENT_TYPE
import com.renvevia.CapsuleTimerNotificationReceiver.Companion.EXTRA_FILE_PATH
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.io.File

class MainActivity : FlutterFragmentActivity() {
    /**
     * Each channel name has to match the name the Dart side opens, or calls on that channel never
     * reach these handlers.
     */
    private val BEACON_CHANNEL = "com.renvevia/beacon"
    private val SHARE_CHANNEL = "com.renvevia/share"
    private val INTEGRITY_CHANNEL = "com.renvevia/integrity"
    private val SAF_CHANNEL = "com.renvevia/saf"
    private val CAPSULE_NOTIFICATIONS_CHANNEL = "com.renvevia/capsule_notifications"
    private val SECURITY_CHANNEL = "com.renvevia/security"
    /**
     * The same tag is used for every log line in this class, including share, folder and temp-file
     * messages.
     */
    private val TAG = "BeaconDetector"
    private val PREFS_NAME = "renvevia_prefs"
    /**
     * Read with a default of false, so monitoring stays off until Flutter enables it through
     * setBackgroundMonitoringEnabled.
     */
    private val PREF_BEACON_MONITORING = "beacon_monitoring_enabled"
    /**
     * onActivityResult ignores any result that does not carry this request code, so only the
     * create-document picker reaches the SAF write path.
     */
    private val REQ_CREATE_DOCUMENT = 9101

    /**
     * Assigned in configureFlutterEngine and then used only as the handler for the integrity
     * channel.
     */
    private lateinit var integrityService: IntegrityService

    /**
     * Stays null until configureFlutterEngine runs. The notify functions check it to decide
     * whether to send an event now or park it in pendingFileIntent.
     */
    private var methodChannel: MethodChannel? = null
    /**
     * A single slot read by getInitialIntentData. Any later assignment replaces the earlier one.
     */
    private var pendingFileIntent: Intent? = null

    /**
     * Non-null while a create-document picker is open. It also acts as the busy flag that rejects
     * a second saveFileFromPath call.
     */
    private var pendingSafResult: MethodChannel.Result? = null
    private var pendingSafSourcePath: String? = null

    /**
     * Builds every channel on the engine's messenger and installs its handler. Only the beacon
     * channel is stored in a field, because the notify functions also use it to send events to
     * Flutter.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        methodChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, BEACON_CHANNEL)

        val shareChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, SHARE_CHANNEL)
        val integrityChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, INTEGRITY_CHANNEL)
        val safChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, SAF_CHANNEL)
        val securityChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, SECURITY_CHANNEL)
        val capsuleNotificationChannel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            CAPSULE_NOTIFICATIONS_CHANNEL
        )
        // The service receives this activity and answers integrity-channel calls itself.
        integrityService = IntegrityService(this)
        integrityChannel.setMethodCallHandler(integrityService)

        methodChannel!!.setMethodCallHandler { call, result ->
            when (call.method) {
                "getInitialIntent" -> result.success(getInitialIntentData())
                "registerFileHandler" -> {
                    // registerFileHandler only logs the request, so this call always reports
                    // success.
                    registerFileHandler(
                        extensions = call.argument<List<String>>("extensions"),
                        mimeType = call.argument<String>("mimeType")
                    )
                    result.success(true)
                }
                "startBackgroundService" -> {
                    startBeaconBackgroundService()
                    result.success(true)
                }
                "stopBackgroundService" -> {
                    stopBeaconBackgroundService()
                    result.success(true)
                }
                "setBackgroundMonitoringEnabled" -> {
                    // A missing "enabled" argument counts as false, so the service is stopped.
                    val enabled = call.argument<Boolean>("enabled") ?: false
                    // The flag is saved before the service is started or stopped, so onCreate
                    // restores the same state on the next launch.
                    setBeaconMonitoringEnabled(enabled)
                    if (enabled) {
                        startBeaconBackgroundService()
                    } else {
                        stopBeaconBackgroundService()
                    }
                    result.success(true)
                }
                else -> result.notImplemented()
            }
        }

        capsuleNotificationChannel.setMethodCallHandler { call, result ->
            when (call.method) {
                "scheduleCapsuleNotifications" -> {
                    val capsuleId = call.argument<String>("capsuleId")
                    val capsuleTitle = call.argument<String>("capsuleTitle") ?: "Capsule"
                    val filePath = call.argument<String>("filePath")
                    // The standard codec delivers Dart ints as Integer or Long depending on their
                    // size. Reading them as Number and calling toLong accepts both, and
                    // millisecond timestamps arrive as Long.
                    val availableAtMs = call.argument<Number>("availableAtMs")?.toLong()
                    val expiresAtMs = call.argument<Number>("expiresAtMs")?.toLong()

                    // A blank id is rejected before any alarm is touched, because the id is what
                    // identifies both of the capsule's alarms.
                    if (capsuleId.isNullOrBlank()) {
                        result.error("invalid_args", "capsuleId is required", null)
                        return@setMethodCallHandler
                    }

                    try {
                        // Existing alarms are cleared first, so a reschedule replaces them. For
                        // example, a new call that carries only expiresAtMs also removes an
                        // earlier "available" alarm.
                        cancelCapsuleAlarms(capsuleId)
                        var scheduled = 0
                        // Times at or before now are skipped rather than scheduled. With
                        // availableAtMs in the past and expiresAtMs in the future, only the expiry
                        // alarm is set and scheduled is 1.
                        if (availableAtMs != null && availableAtMs > System.currentTimeMillis()) {
                            scheduleCapsuleAlarm(capsuleId, EVENT_AVAILABLE, availableAtMs, capsuleTitle, filePath)
                            scheduled += 1
                        }
                        if (expiresAtMs != null && expiresAtMs > System.currentTimeMillis()) {
                            scheduleCapsuleAlarm(capsuleId, EVENT_EXPIRED, expiresAtMs, capsuleTitle, filePath)
                            scheduled += 1
                        }
                        // The count of alarms actually set runs from 0 to 2. Zero means both times
                        // were missing or already past.
                        result.success(mapOf("scheduled" to scheduled))
                    } catch (e: Exception) {
                        result.error("schedule_failed", e.message, null)
                    }
                }
                "cancelCapsuleNotifications" -> {
                    val capsuleId = call.argument<String>("capsuleId")
                    if (capsuleId.isNullOrBlank()) {
                        result.error("invalid_args", "capsuleId is required", null)
                        return@setMethodCallHandler
                    }

                    try {
                        cancelCapsuleAlarms(capsuleId)
                        result.success(true)
                    } catch (e: Exception) {
                        result.error("cancel_failed", e.message, null)
                    }
                }
                else -> result.notImplemented()
            }
        }

        securityChannel.setMethodCallHandler { call, result ->
            when (call.method) {
                "isAutoTimeEnabled" -> {
                    result.success(isAutoTimeEnabled())
                }
                else -> result.notImplemented()
            }
        }

        // shareFile and openFolder catch and log their own errors, so both calls report true even
        // when nothing was opened.
        shareChannel.setMethodCallHandler { call, result ->
            when (call.method) {
                "shareFile" -> {
                    shareFile(
                        filePath = call.argument<String>("filePath"),
                        fileName = call.argument<String>("fileName"),
                        text = call.argument<String>("text")
                    )
                    result.success(true)
                }
                "openFolder" -> {
                    openFolder(call.argument<String>("filePath"))
                    result.success(true)
                }
                else -> result.notImplemented()
            }
        }

        safChannel.setMethodCallHandler { call, result ->
            when (call.method) {
                "saveFileFromPath" -> {
                    val sourcePath = call.argument<String>("sourcePath")
                    val suggestedName = call.argument<String>("suggestedName")
                    val mimeType = call.argument<String>("mimeType") ?: "*/*"

                    if (sourcePath.isNullOrBlank() || suggestedName.isNullOrBlank()) {
                        result.error("invalid_args", "sourcePath and suggestedName are required", null)
                        return@setMethodCallHandler
                    }

                    // Only one picker result can be held at a time, so an overlapping save fails
                    // at once with "busy".
                    if (pendingSafResult != null) {
                        result.error("busy", "Another SAF operation is already in progress", null)
                        return@setMethodCallHandler
                    }

                    val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
                    intent.addCategory(Intent.CATEGORY_OPENABLE)
                    intent.type = mimeType.ifBlank { "*/*" }
                    intent.putExtra(Intent.EXTRA_TITLE, suggestedName)

                    // Both values are stored before launching, because onActivityResult needs them
                    // to finish this call.
                    pendingSafResult = result
                    pendingSafSourcePath = sourcePath

                    try {
                        startActivityForResult(intent, REQ_CREATE_DOCUMENT)
                    } catch (e: Exception) {
                        // Both fields are cleared when the launch fails, so later saves are not
                        // rejected as busy.
                        pendingSafResult = null
                        pendingSafSourcePath = null
                        result.error("saf_launch_failed", e.message, null)
                    }
                }
                "copyToTempFromUri" -> {
                    val uriString = call.argument<String>("uri")
                    if (uriString.isNullOrBlank()) {
                        result.error("invalid_args", "uri is required", null)
                    } else {
                        try {
                            val uri = Uri.parse(uriString)
                            // The returned path points into the beacon_temp cache directory, which
                            // onDestroy empties.
                            val path = copyUriToTempFile(uri)
                            if (path.isNullOrBlank()) {
                                result.error("copy_failed", "Unable to copy uri to temp file", null)
                            } else {
                                result.success(path)
                            }
                        } catch (e: Exception) {
                            result.error("copy_failed", e.message, null)
                        }
                    }
                }
                else -> result.notImplemented()
            }
        }
    }

    /**
     * Sets a single wake-up alarm for one capsule event. When it fires, the broadcast goes to
     * CapsuleTimerNotificationReceiver.
     */
    private fun scheduleCapsuleAlarm(
        capsuleId: String,
        eventType: String,
        triggerAtMs: Long,
        capsuleTitle: String,
        filePath: String?
    ) {
        val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // FLAG_UPDATE_CURRENT reuses a matching PendingIntent but replaces its extras, so a
        // changed title or path is delivered by the rescheduled alarm.
        val pendingIntent = buildCapsuleAlarmPendingIntent(
            capsuleId = capsuleId,
            eventType = eventType,
            capsuleTitle = capsuleTitle,
            filePath = filePath,
            flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        ) ?: return

        // An RTC_WAKEUP alarm uses wall-clock time and may fire during device idle. This call is
        // not exact, so delivery can come somewhat after triggerAtMs.
        alarmManager.setAndAllowWhileIdle(
            AlarmManager.RTC_WAKEUP,
            triggerAtMs,
            pendingIntent
        )
    }

    /**
     * Cancels both possible alarms of a capsule. A capsule with no alarms is a no-op.
     */
    private fun cancelCapsuleAlarms(capsuleId: String) {
        val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // FLAG_NO_CREATE makes the lookup return null when no matching PendingIntent exists, so
        // nothing is created just to be cancelled.
        val flags = PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE

        // The title and path are left empty because extras take no part in PendingIntent matching.
        // The request code, action and component are enough to find the scheduled one.
        buildCapsuleAlarmPendingIntent(capsuleId, EVENT_AVAILABLE, "", null, flags)?.let { pendingIntent ->
            alarmManager.cancel(pendingIntent)
            // Cancelling the PendingIntent itself, and not just the alarm, means later NO_CREATE
            // lookups for this id return null.
            pendingIntent.cancel()
        }

        buildCapsuleAlarmPendingIntent(capsuleId, EVENT_EXPIRED, "", null, flags)?.let { pendingIntent ->
            alarmManager.cancel(pendingIntent)
            pendingIntent.cancel()
        }
    }

    /**
     * Builds the broadcast that a capsule alarm fires. Scheduling and cancelling share it, so both
     * derive the same identity for a given capsule and event.
     */
    private fun buildCapsuleAlarmPendingIntent(
        capsuleId: String,
        eventType: String,
        capsuleTitle: String,
        filePath: String?,
        flags: Int
    ): PendingIntent? {
        // Action and component are the same for every capsule, so the identity of each alarm rests
        // on this request code derived from capsuleId and eventType.
        val requestCode = CapsuleTimerNotificationReceiver.requestCode(capsuleId, eventType)
        val alarmIntent = Intent(this, CapsuleTimerNotificationReceiver::class.java).apply {
            action = ACTION_CAPSULE_TIMER
            putExtra(EXTRA_CAPSULE_ID, capsuleId)
            putExtra(EXTRA_EVENT_TYPE, eventType)
            putExtra(EXTRA_CAPSULE_TITLE, capsuleTitle)
            // The path extra is left out entirely when blank, so the receiver sees it as absent
            // and not as an empty string.
            if (!filePath.isNullOrBlank()) {
                putExtra(EXTRA_FILE_PATH, filePath)
            }
        }
        return PendingIntent.getBroadcast(this, requestCode, alarmIntent, flags)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Запускаем фоновую службу только если пользователь включил мониторинг.
        if (isBeaconMonitoringEnabled()) {
            // The service is also started or stopped here on every creation, so it follows the
            // saved preference even before Flutter asks.
            startBeaconBackgroundService()
        } else {
            stopBeaconBackgroundService()
        }
        
        // Handles the intent that launched the activity. Later intents arrive through onNewIntent.
        handleIncomingIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes later getIntent calls return the newest one and not
        // the launch intent.
        setIntent(intent)
        handleIncomingIntent(intent)
    }

    /**
     * Finishes a saveFileFromPath call by copying the source file into the document the user
     * picked, then answers the stored result.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQ_CREATE_DOCUMENT) return

        // The state is taken and cleared before any checks, so every exit below leaves the channel
        // free for the next save, even after an error.
        val pendingResult = pendingSafResult
        val sourcePath = pendingSafSourcePath
        pendingSafResult = null
        pendingSafSourcePath = null

        // This can be null if the result reaches a new activity instance, whose fields start out
        // null. There is then no one left to answer.
        if (pendingResult == null) return

        // Cancelling the picker answers success with null rather than an error, so Dart can tell a
        // cancelled save from a failed one.
        if (resultCode != Activity.RESULT_OK || data?.data == null) {
            pendingResult.success(null)
            return
        }

        val targetUri = data.data!!
        try {
            // Only the read and write grant bits of the returned intent are kept, because those
            // are the flags takePersistableUriPermission accepts.
            val flags =
                (data.flags and (Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION))
            try {
                contentResolver.takePersistableUriPermission(targetUri, flags)
            } catch (_: Exception) {
                // Persistable permission is optional; ignore failure.
            }

            if (sourcePath.isNullOrBlank()) {
                pendingResult.error("invalid_state", "Missing sourcePath", null)
                return
            }

            val sourceFile = File(sourcePath)
            if (!sourceFile.exists()) {
                pendingResult.error("source_missing", "Source file not found: $sourcePath", null)
                return
            }

            val outputStream = contentResolver.openOutputStream(targetUri, "w")
                ?: run {
                    pendingResult.error("open_failed", "Unable to open output stream for uri", null)
                    return
                }

            // The use blocks close both streams even if copyTo throws. That exception then reaches
            // the outer catch as saf_write_failed.
            outputStream.use { out ->
                sourceFile.inputStream().use { input ->
                    input.copyTo(out)
                }
            }

            // Flutter receives the content URI string, not a file path.
            pendingResult.success(targetUri.toString())
        } catch (e: Exception) {
            pendingResult.error("saf_write_failed", e.message, null)
        }
    }
    
    private fun handleIncomingIntent(intent: Intent?) {
        if (intent == null) return
        
        Log.d(TAG, "Обработка Intent: ${intent.action}")
        Log.d(TAG, "URI: ${intent.data}")
        Log.d(TAG, "Type: ${intent.type}")
        
        // Any other action is ignored. ACTION_VIEW and ACTION_SEND share one handler because each
        // carries at most one file.
        when (intent.action) {
            Intent.ACTION_VIEW,
            Intent.ACTION_SEND -> handleFileIntent(intent)
            
            Intent.ACTION_SEND_MULTIPLE -> handleMultipleFilesIntent(intent)
        }
    }
    
    /**
     * Resolves the single URI of an intent to a local path and sends it to capsule or beacon
     * handling. An intent without a URI ends here after the capsule-timer check.
     */
    private fun handleFileIntent(intent: Intent) {
        // A capsule timer notification's tap carries its file path as extras and no URI, so it is
        // kept for getInitialIntent.
        if (intent.getStringExtra("action") == "capsule_timer_notification") pendingFileIntent = intent
        // ACTION_VIEW carries the file as its data, while ACTION_SEND carries it in EXTRA_STREAM,
        // so both places are tried.
        val uri = intent.data ?: intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
        
        uri?.let { 
            val filePath = getFilePathFromUri(it)
            filePath?.let { path ->
                val pathLower = path.lowercase()
                // The path is lowercased before the check, so "Trip.CFCAPS" also counts as a
                // capsule.
                if (pathLower.endsWith(".cfcaps")) {
                    Log.d(TAG, "Капсула получена: $path")
                    notifyFlutterAboutCapsule(path)
                } else {
                    Log.d(TAG, "Проверка файла на маячок: $path")
                    checkFileForBeacon(path)
                }
            }
        }
    }
    
    /**
     * Each URI is handled on its own, so one intent can raise several events. If Flutter is not
     * ready, only the last of them survives in pendingFileIntent.
     */
    private fun handleMultipleFilesIntent(intent: Intent) {
        val uris = intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)
        uris?.forEach { uri ->
            val filePath = getFilePathFromUri(uri)
            filePath?.let { path ->
                val pathLower = path.lowercase()
                if (pathLower.endsWith(".cfcaps")) {
                    Log.d(TAG, "Капсула получена: $path")
                    notifyFlutterAboutCapsule(path)
                } else {
                    Log.d(TAG, "Проверка файла на маячок: $path")
                    checkFileForBeacon(path)
                }
            }
        }
    }
    
    /**
     * Errors are logged and swallowed, so one unreadable file does not stop the other files of a
     * multi-file intent.
     */
    private fun checkFileForBeacon(filePath: String) {
        try {
            // The rule itself is BeaconBackgroundService.isBeaconFile, which the background
            // monitor applies too.
            if (BeaconBackgroundService.isBeaconFile(File(filePath))) {
                Log.i(TAG, "🎯 МАЯЧОК ОБНАРУЖЕН! Файл: $filePath")
                notifyFlutterAboutBeacon(filePath)
            } else {
                Log.d(TAG, "Маячок не найден в файле: $filePath")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Ошибка проверки файла $filePath: ${e.message}")
        }
    }
    
    /**
     * Sends the beacon event with a timestamp, or stores filePath and action for getInitialIntent
     * when the channel is still null.
     */
    private fun notifyFlutterAboutBeacon(filePath: String) {
        val channel = methodChannel
        if (channel != null) {
            val intentData = mapOf(
                "filePath" to filePath,
                "action" to "beacon_detected",
                "timestamp" to System.currentTimeMillis(),
                "source" to "android_intent"
            )
            
            channel.invokeMethod("beaconDetected", intentData)
            Log.i(TAG, "✅ Flutter уведомлен о маячке: $filePath")
        } else {
            // Flutter еще не инициализирован - сохраняем Intent
            // Only one pending event is kept, so a later beacon or capsule overwrites one Flutter
            // has not yet fetched.
            pendingFileIntent = Intent().apply {
                putExtra("filePath", filePath)
                putExtra("action", "beacon_detected")
            }
            Log.w(TAG, "Flutter не готов, Intent сохранен для последующей обработки")
        }
    }

    /**
     * Works like notifyFlutterAboutBeacon under a different method name and action, and sends no
     * timestamp.
     */
    private fun notifyFlutterAboutCapsule(filePath: String) {
        val channel = methodChannel
        if (channel != null) {
            val intentData = mapOf(
                "filePath" to filePath,
                "action" to "capsule_received",
                "source" to "android_intent"
            )
            channel.invokeMethod("capsuleReceived", intentData)
            Log.i(TAG, "✅ Flutter уведомлен о капсуле: $filePath")
        } else {
            pendingFileIntent = Intent().apply {
                putExtra("filePath", filePath)
                putExtra("action", "capsule_received")
            }
            Log.w(TAG, "Flutter не готов, капсула сохранена для последующей обработки")
        }
    }
    
    /**
     * Only file and content URIs yield a path. A file URI gives its path directly. A content URI
     * gives its DATA column when that file is readable, and otherwise a cache copy.
     */
    private fun getFilePathFromUri(uri: Uri): String? {
        return when (uri.scheme) {
            "file" -> uri.path
            "content" -> {
                try {
                    // Пытаемся получить путь через запрос к ContentResolver
                    val cursor = contentResolver.query(uri, null, null, null, null)
                    if (cursor != null) {
                        cursor.use { c ->
                            if (c.moveToFirst()) {
                                // getColumnIndex returns -1 when the provider has no DATA column,
                                // which the next check treats as no direct path.
                                val index = c.getColumnIndex(android.provider.MediaStore.Files.FileColumns.DATA)
                                if (index >= 0) {
                                    // This return exits getFilePathFromUri itself and skips the
                                    // temp copy when the data column names a readable file.
                                    c.getString(index)?.takeIf { File(it).canRead() }?.let { return it }
                                }
                            }
                        }
                    }
                    // Если не нашли путь, копируем файл во временную папку
                    copyUriToTempFile(uri)
                } catch (e: Exception) {
                    // A failing query or copy yields null, and the calling intent handler then
                    // drops that URI.
                    Log.e(TAG, "Ошибка получения пути из URI: ${e.message}")
                    null
                }
            }
            else -> {
                Log.w(TAG, "Неподдерживаемая схема URI: ${uri.scheme}")
                null
            }
        }
    }
    
    /**
     * Copies the URI's content into beacon_temp under a unique name and returns the absolute path,
     * or null on any exception.
     */
    private fun copyUriToTempFile(uri: Uri): String? {
        return try {
            val inputStream = contentResolver.openInputStream(uri)
            val tempDir = File(cacheDir, "beacon_temp")
            if (!tempDir.exists()) {
                // The directory is created lazily, because onDestroy empties it but keeps it.
                tempDir.mkdirs()
            }
            
            val displayName = getDisplayName(uri)
            // Characters that are illegal in file names become underscores, for example
            // "a/b:c.pdf" becomes "a_b_c.pdf".
            val safeName = displayName?.replace(Regex("[\\\\/:*?\"<>|]"), "_")
            // The millisecond prefix keeps repeated copies of one name apart, as in
            // "temp_<millis>_report.pdf". Without a usable display name the file is just
            // "temp_<millis>".
            val tempFileName = if (safeName.isNullOrBlank()) {
                "temp_${System.currentTimeMillis()}"
            } else {
                "temp_${System.currentTimeMillis()}_$safeName"
            }
            val tempFile = File(tempDir, tempFileName)
            
            inputStream?.use { input ->
                tempFile.outputStream().use { output ->
                    input.copyTo(output)
                }
            }
            
            Log.d(TAG, "Файл скопирован во временную папку: ${tempFile.absolutePath}")
            tempFile.absolutePath
        } catch (e: Exception) {
            Log.e(TAG, "Ошибка копирования файла: ${e.message}")
            null
        }
    }
    
    /**
     * Reads OpenableColumns.DISPLAY_NAME for the URI. Any failure, an empty cursor or a missing
     * column gives null.
     */
    private fun getDisplayName(uri: Uri): String? {
        return try {
            contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val index = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                    if (index >= 0) {
                        cursor.getString(index)
                    } else {
                        null
                    }
                } else {
                    null
                }
            }
        } catch (e: Exception) {
            null
        }
    }
    
    /**
     * Returns null when nothing is pending. Otherwise missing extras become empty strings and
     * "source" is always "initial_intent".
     */
    private fun getInitialIntentData(): Map<String, Any>? {
        return pendingFileIntent?.let { intent ->
            mapOf(
                "filePath" to (intent.getStringExtra("filePath") ?: ""),
                "action" to (intent.getStringExtra("action") ?: ""),
                "source" to "initial_intent"
            )
        }
    }
    
    private fun registerFileHandler(extensions: List<String>?, mimeType: String?) {
        // Только записывает запрос в лог
        Log.d(TAG, "Регистрация обработчика файлов: $extensions, MIME: $mimeType")
    }
    
    /**
     * From Android O the service is started with startForegroundService, which requires the
     * service to promote itself to the foreground soon after starting. Failures are only logged.
     */
    private fun startBeaconBackgroundService() {
        try {
            val serviceIntent = Intent(this, BeaconBackgroundService::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent)
                Log.i(TAG, "✅ Фоновая служба маячков запущена (Foreground)")
            } else {
                startService(serviceIntent)
                Log.i(TAG, "✅ Фоновая служба маячков запущена")
            }
        } catch (e: Exception) {
            Log.e(TAG, "❌ Ошибка запуска фоновой службы: ${e.message}")
        }
    }
    
    private fun stopBeaconBackgroundService() {
        try {
            val serviceIntent = Intent(this, BeaconBackgroundService::class.java)
            stopService(serviceIntent)
            Log.i(TAG, "⏹️ Фоновая служба маячков остановлена")
        } catch (e: Exception) {
            Log.e(TAG, "❌ Ошибка остановки фоновой службы: ${e.message}")
        }
    }

    private fun isBeaconMonitoringEnabled(): Boolean {
        val prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getBoolean(PREF_BEACON_MONITORING, false)
    }

    private fun setBeaconMonitoringEnabled(enabled: Boolean) {
        val prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().putBoolean(PREF_BEACON_MONITORING, enabled).apply()
    }

    /**
     * A missing AUTO_TIME setting defaults to 1 and any error counts as enabled, so this only
     * reports false when the setting is readable and not 1.
     */
    private fun isAutoTimeEnabled(): Boolean {
        return try {
            Settings.Global.getInt(contentResolver, Settings.Global.AUTO_TIME, 1) == 1
        } catch (e: Exception) {
            true
        }
    }
    
    /**
     * Deletes the files directly inside beacon_temp, so paths earlier returned by
     * copyUriToTempFile stop being valid once the activity is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        // Очищаем временные файлы
        try {
            val tempDir = File(cacheDir, "beacon_temp")
            if (tempDir.exists()) {
                tempDir.listFiles()?.forEach { it.delete() }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Ошибка очистки временных файлов: ${e.message}")
        }
    }
    
    /**
     * Opens the parent folder of filePath in the system documents UI when that folder lies under
     * the public Downloads directory. Any other location goes through FileProvider.
     */
    private fun openFolder(filePath: String?) {
        try {
            if (filePath.isNullOrBlank()) return
            val file = File(filePath)
            val folder = file.parentFile ?: return
            val downloads = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS)
            val docId = when {
                // Only folders under the public Downloads directory map to an external-storage
                // document id: ".../Download/RenveVia" becomes "primary:Download/RenveVia", and
                // Downloads itself "primary:Download".
                folder.path.startsWith(downloads.path) -> {
                    val rel = folder.path.removePrefix(downloads.path).trimStart('/', '\\')
                    if (rel.isEmpty()) "Download" else "Download/$rel"
                }
                else -> null
            }
            if (docId != null) {
                // The id is resolved by the external-storage documents provider against its
                // primary volume, and shown with the directory MIME type.
                val uri = android.provider.DocumentsContract.buildDocumentUri(
                    "com.android.externalstorage.documents",
                    "primary:$docId"
                )
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(uri, android.provider.DocumentsContract.Document.MIME_TYPE_DIR)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                startActivity(intent)
            } else {
                // Outside Downloads, the file itself is offered through the app's FileProvider as
                // generic binary data, with a read grant for the receiving app.
                val uri = FileProvider.getUriForFile(this, applicationContext.packageName + ".fileprovider", file)
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(uri, "application/octet-stream")
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                startActivity(intent)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error opening folder: ${e.message}")
        }
    }
    
    /**
     * Opens a chooser to send one existing file through the app's FileProvider. A null path or
     * missing file is logged and nothing is opened.
     */
    private fun shareFile(filePath: String?, fileName: String?, text: String?) {
        try {
            if (filePath == null) {
                Log.e(TAG, "FilePath is null")
                return
            }
            
            val file = File(filePath)
            if (!file.exists()) {
                Log.e(TAG, "File does not exist: $filePath")
                return
            }
            
            // Создаем URI через FileProvider
            val fileUri = FileProvider.getUriForFile(
                this,
                "${applicationContext.packageName}.fileprovider",
                file
            )
            
            // Создаем Intent для отправки файла
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                // A generic binary type is used whatever the file is, so the chooser lists apps
                // that accept any file.
                type = "application/octet-stream"
                putExtra(Intent.EXTRA_STREAM, fileUri)
                // Добавляем текст сообщения, если передан
                if (!text.isNullOrBlank()) {
                    putExtra(Intent.EXTRA_TEXT, text)
                }
                // The subject and the clip label fall back to the file's own name when fileName is
                // null.
                putExtra(Intent.EXTRA_SUBJECT, "RenveVia file: ${fileName ?: file.name}")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // Setting clipData lets the read grant cover the URI when the intent passes
                // through the chooser.
                clipData = ClipData.newUri(contentResolver, fileName ?: file.name, fileUri)
            }
            
            // Открываем диалог с приложениями
            startActivity(Intent.createChooser(shareIntent, "🔒 Отправить зашифрованный файл"))
            
            Log.i(TAG, "✅ Share dialog opened for file: $fileName")
            
        } catch (e: Exception) {
            Log.e(TAG, "❌ Error sharing file: ${e.message}")
        }
    }

    private fun isNotificationListenerEnabled(): Boolean {
        return false // Feature disabled
    }

    private fun requestNotificationListenerPermission() {
        // Feature disabled
    }
    
}
