/*
 * Tests the app's "share" and "saf" channels under Robolectric by calling them through a Host and
 * checking the activities started and the text of each reply. Each test launches the host first,
 * then sends a channel, a method and an argument map. Started activities come back as strings and
 * are filtered by an "activity" prefix. A save stays pending until host.pick answers it, so its
 * reply is read only after the pick.
 */
package com.renvevia

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ShareAndSafTest {
    private val host = Host()

    /**
     * Each call sees only what was recorded since the previous take. The empty list expected after
     * the second share depends on this.
     */
    private fun activities() = host.take().filter { it.startsWith("activity") }

    @Test
    fun shareOpensAChooserWithTheFileThroughTheFileProvider() {
        host.launch()
        val file = host.file("secret.bin", "data")
        host.call("share", "shareFile", mapOf("filePath" to file.path, "fileName" to "s.bin", "text" to "hi"))
        val chooser = activities().single()
        assertTrue(chooser, chooser.startsWith("activity android.intent.action.CHOOSER"))
        assertTrue(chooser, "android.intent.extra.STREAM=content://com.renvevia.fileprovider/files/secret.bin" in chooser)
        assertTrue(chooser, "android.intent.extra.SUBJECT=RenveVia file: s.bin, android.intent.extra.TEXT=hi" in chooser)

        // A path with no file behind it must start no activity at all.
        host.call("share", "shareFile", mapOf("filePath" to file.path + ".missing"))
        assertEquals(emptyList<String>(), activities())
    }

    @Test
    fun openFolderOpensDownloadsAsDocumentsAndOtherFilesThroughTheFileProvider() {
        host.launch()
        // A path under Downloads opens its parent folder, RenveVia, as a documents-provider
        // directory rather than the file itself.
        host.call("share", "openFolder", mapOf("filePath" to File(host.downloads, "RenveVia/a.bin").path))
        assertEquals(
            listOf("activity android.intent.action.VIEW data=content://com.android.externalstorage.documents/document/primary%3ADownload%2FRenveVia type=vnd.android.document/directory"),
            activities()
        )
        // A file outside Downloads opens through the file provider as itself, typed as
        // octet-stream.
        host.call("share", "openFolder", mapOf("filePath" to host.file("a.bin", "data").path))
        assertEquals(
            listOf("activity android.intent.action.VIEW data=content://com.renvevia.fileprovider/files/a.bin type=application/octet-stream"),
            activities()
        )
    }

    @Test
    fun saveCopiesIntoThePickedDocumentAndImportCopiesToTemp() {
        host.launch()
        val source = host.file("report.bin", "payload")
        val target = File(host.app.cacheDir, "picked.bin")
        val save = mapOf("sourcePath" to source.path, "suggestedName" to "report.bin")
        val reply = host.call("saf", "saveFileFromPath", save)
        // While the first save waits for a pick, a second save is refused with busy.
        assertEquals("error busy Another SAF operation is already in progress", host.call("saf", "saveFileFromPath", save).text)
        host.pick(target.path)
        assertTrue(reply.text, reply.text.startsWith("success content://"))
        assertEquals("payload", target.readText())

        // The reply is "success " followed by the temp copy's path, which is stripped below to
        // read it.
        val copied = host.call("saf", "copyToTempFromUri", mapOf("uri" to "content://com.renvevia.fileprovider/files/report.bin")).text
        assertEquals("payload", File(copied.removePrefix("success ")).readText())
    }

    @Test
    fun safAnswersBadArgumentsCancelledPicksAndMissingSources() {
        host.launch()
        assertEquals(
            "error invalid_args sourcePath and suggestedName are required",
            host.call("saf", "saveFileFromPath", mapOf("sourcePath" to "/a")).text
        )
        val cancelled = host.call("saf", "saveFileFromPath", mapOf("sourcePath" to "/a", "suggestedName" to "a"))
        // A null pick means the user cancelled. It answers success with null, not an error.
        host.pick(null)
        assertEquals("success null", cancelled.text)
        val missing = host.call("saf", "saveFileFromPath", mapOf("sourcePath" to "/missing", "suggestedName" to "a"))
        // The missing-source error is read only after a target has been picked.
        host.pick(File(host.app.cacheDir, "out").path)
        assertEquals("error source_missing Source file not found: /missing", missing.text)
        assertEquals("error invalid_args uri is required", host.call("saf", "copyToTempFromUri", emptyMap<String, Any>()).text)
    }
}
