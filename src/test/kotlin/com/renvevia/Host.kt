package com.renvevia

import android.app.Activity
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.util.Log
import androidx.core.content.FileProvider
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers
import java.io.File

/**
 * Plays the hosts' part around the app under Robolectric, for RunApp and the tests: Android (the
 * launch, intents, broadcasts, alarms, the picker, service starts, notification taps) and the Dart
 * side of the channels. [take] gives what the app handed to its hosts.
 */
class Host {
    val app = RuntimeEnvironment.getApplication()
    val downloads: File = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
    private val events = mutableListOf<String>()
    val services = LinkedHashMap<String, ServiceController<out Service>>()
    private lateinit var controller: ActivityController<MainActivity>
    private var picker: Intent? = null
    private var lastNotification: Notification? = null
    private val seenNotifications = HashSet<Notification>()
    private var startId = 0
    private var logsSeen = 0

    val activity: MainActivity get() = controller.get()
    val messenger get() = activity.flutterEngine!!.dartExecutor.binaryMessenger

    init {
        // A device always has its Downloads folder, under its external storage.
        ShadowEnvironment.setExternalStorageDirectory(downloads.parentFile!!.toPath())
        downloads.mkdirs()
        // Each test has its own data folders, while FileProvider keeps the roots it first saw in a
        // static cache that outlives a test.
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
    }

    /** What the app handed to its hosts since the last take. */
    fun take(): List<String> = events.toList().also { events.clear() }

    /** A file in the app's files folder. */
    fun file(name: String, text: String) = File(app.filesDir, name).apply { writeText(text) }

    /** Android launches MainActivity with [intent] (the launcher's, when none is given). */
    fun launch(intent: Intent = Intent(Intent.ACTION_MAIN)) {
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        messenger.dart = { _, method, arguments -> events += "dart $method $arguments" }
        settle()
    }

    /** The Dart side calls [method] on com.renvevia/[channel]; the reply may come later. */
    fun call(channel: String, method: String, arguments: Any? = null): Reply {
        val reply = Reply()
        messenger.send("com.renvevia/$channel", method, arguments, reply)
        settle()
        return reply
    }

    /**
     * Another app opens a file with ACTION_VIEW or shares files with ACTION_SEND(_MULTIPLE); each
     * of [paths] is a file path or a content: URI.
     */
    fun fileIntent(view: Boolean, vararg paths: String): Intent {
        val uris = paths.map { if (it.startsWith("content:")) Uri.parse(it) else Uri.fromFile(File(it).absoluteFile) }
        val type = "application/octet-stream"
        return when {
            view -> Intent(Intent.ACTION_VIEW).setDataAndType(uris[0], type)
            uris.size == 1 -> Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, uris[0])
            else -> Intent(Intent.ACTION_SEND_MULTIPLE).setType(type)
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
        }
    }

    /** An intent that reaches the running activity: singleTop delivers it to onNewIntent. */
    fun newIntent(intent: Intent) {
        controller.newIntent(intent)
        settle()
    }

    fun broadcast(intent: Intent) {
        app.sendBroadcast(intent)
        settle()
    }

    /** The clock reaches every scheduled alarm, and each is delivered. */
    fun fire() {
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        alarms.scheduledAlarms.forEach { alarms.fireAlarm(it) }
        settle()
    }

    /**
     * The user chooses [path] in the open create-document picker, or cancels it with null; the
     * documents provider's URI for it writes to the file.
     */
    fun pick(path: String?) {
        val request = checkNotNull(picker) { "no picker is open" }
        picker = null
        val data = path?.let {
            val uri = Uri.parse("content://com.android.externalstorage.documents/document/" + Uri.encode(it))
            shadowOf(app.contentResolver).registerOutputStreamSupplier(uri) { File(it).outputStream() }
            Intent().setData(uri)
        }
        shadowOf(activity).receiveResult(request, if (data == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, data)
        settle()
    }

    /** The file lands in Downloads; the app's file observer gets a moment to see it. */
    fun download(path: String) {
        File(path).copyTo(File(downloads, File(path).name), overwrite = true)
        Thread.sleep(2000)
        settle()
    }

    /** The user taps the newest notification. */
    fun tap() {
        checkNotNull(lastNotification) { "no notification to tap" }.contentIntent.send()
        settle()
    }

    /** The app is installed signed with [certificate]. */
    fun sign(certificate: ByteArray) {
        val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        info.signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(certificate))) }
    }

    fun install(packageName: String) {
        shadowOf(app.packageManager).installPackage(PackageInfo().also { it.packageName = packageName })
    }

    fun finish() {
        controller.pause().stop().destroy()
        settle()
        events += "activity destroyed"
    }

    /** Runs what is due on the main thread and takes what the app handed to its hosts. */
    fun settle() {
        shadowOf(Looper.getMainLooper()).idle()
        val logs = ShadowLog.getLogs()
        logs.drop(logsSeen).filter { it.type == Log.ERROR }.forEach { events += "error logged ${it.tag}: ${it.msg}" }
        logsSeen = logs.size
        val shadowApp = shadowOf(app)
        generateSequence { shadowApp.nextStartedActivity }.forEach(::activityStarted)
        generateSequence { shadowApp.nextStartedService }.forEach(::startService)
        generateSequence { shadowApp.nextStoppedService }.forEach(::stopService)
        for (notification in shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications) {
            if (!seenNotifications.add(notification)) continue
            lastNotification = notification
            val extras = notification.extras
            events += "notification ${extras.getCharSequence(Notification.EXTRA_TITLE)}: ${extras.getCharSequence(Notification.EXTRA_TEXT)}"
        }
    }

    private fun activityStarted(intent: Intent) {
        events += "activity ${describe(intent)}"
        if (intent.action == Intent.ACTION_CREATE_DOCUMENT) picker = intent
        if (intent.component?.className == MainActivity::class.java.name) newIntent(intent)
    }

    private fun startService(intent: Intent) {
        val name = intent.component!!.className
        val service = services.getOrPut(name) {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
        }
        service.withIntent(intent).startCommand(0, ++startId)
        events += "service started ${name.substringAfterLast('.')}"
    }

    private fun stopService(intent: Intent) {
        val name = intent.component!!.className
        services.remove(name)?.destroy() ?: return
        events += "service stopped ${name.substringAfterLast('.')}"
    }

    private fun describe(intent: Intent): String = buildString {
        append(intent.action)
        intent.data?.let { append(" data=$it") }
        intent.type?.let { append(" type=$it") }
        intent.component?.let { append(" component=${it.shortClassName}") }
        val extras = intent.extras ?: return@buildString
        append(extras.keySet().sorted().joinToString(", ", " extras={", "}") { key ->
            @Suppress("DEPRECATION")
            val value = extras.get(key)
            "$key=${if (value is Intent) "[${describe(value)}]" else value}"
        })
    }

    companion object {
        /** A file's text that the beacon rule matches. */
        val BEACON = "RENVEVIA_BEACON\n===ENCRYPTED_BEACON_START===\n" + "x".repeat(100)
    }

    /** One reply to the Dart side; it is also an event when it comes. */
    inner class Reply : MethodChannel.Result {
        var text = "no reply yet"
            private set

        private fun reply(text: String) {
            this.text = text
            events += "reply $text"
        }

        override fun success(result: Any?) = reply("success $result")
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
            reply("error $errorCode $errorMessage")
        override fun notImplemented() = reply("notImplemented")
        override fun toString() = text
    }
}
