package com.renvevia

import android.content.Intent
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The start: `mvn -q test -Dtest=RunApp -Dscript=FILE`. Robolectric, as Android, launches
 * MainActivity; each line of FILE plays the Dart side or an Android event, and after each line
 * what the app handed to its hosts is printed.
 */
@RunWith(RobolectricTestRunner::class)
class RunApp {
    @Test
    fun run() {
        val script = File(checkNotNull(System.getProperty("script")) { "name a script: -Dscript=FILE" })
        val host = Host()
        val lines = script.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
        lines.forEachIndexed { index, scriptLine ->
            // $DOWNLOADS stands for the device's Downloads folder.
            val line = scriptLine.replace("\$DOWNLOADS", host.downloads.path)
            println("> $line")
            val words = line.split(Regex("\\s+"), limit = 3)
            val rest = words.drop(1)
            val fileIntent = when (words[0]) {
                "view" -> host.fileIntent(true, rest[0])
                "send" -> host.fileIntent(false, *line.split(Regex("\\s+")).drop(1).toTypedArray())
                else -> null
            }
            when {
                // The first line's file intent launches the activity; later ones arrive as new intents.
                index == 0 && fileIntent != null -> host.launch(fileIntent)
                index == 0 -> host.launch()
            }
            when (words[0]) {
                "view", "send" -> if (index > 0) host.newIntent(fileIntent!!)
                "pick" -> host.pick(rest.firstOrNull())
                "fire" -> host.fire()
                "boot" -> host.broadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
                "update" -> host.broadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(host.app.packageName))
                "download" -> host.download(rest[0])
                "tap" -> host.tap()
                "signed" -> host.sign(File(rest[0]).readBytes())
                "install" -> host.install(rest[0])
                else -> host.call(words[0], rest[0], rest.getOrNull(1)?.let { fromJson(JSONObject(it)) })
            }
            host.take().forEach { println("  $it") }
        }
        host.finish()
        host.take().forEach { println("  $it") }
    }

    private fun fromJson(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { fromJson(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }
}
