/*
 * Tests MainActivity through Host. It checks the channels set up at launch and that the monitor
 * starts from the saved preference. Files from other apps, opened with VIEW or SEND, must reach
 * Dart as capsule or beacon events, or be kept for getInitialIntent. It also covers the size and
 * position limits of the beacon rule, the copying of shared content into a temp folder that
 * onDestroy empties, and the beacon and security channels.
 */
package com.renvevia

import android.content.Context
import android.net.Uri
import android.provider.Settings
import com.renvevia.Host.Companion.BEACON
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.BaseCursor
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val host = Host()
    private val prefs = host.app.getSharedPreferences("renvevia_prefs", Context.MODE_PRIVATE)
    /**
     * Uses the class name as the key under which Host tracks started services.
     */
    private val monitor = BeaconBackgroundService::class.java.name

    @Test
    fun launchConfiguresTheSixChannelsAndMonitorsBySavedPreference() {
        host.launch()
        val channels = listOf("beacon", "share", "integrity", "saf", "capsule_notifications", "security")
        assertEquals(channels.map { "com.renvevia/$it" }.toSet(), host.messenger.channels)
        // With the preference unset, launching does not start the monitor.
        assertFalse(monitor in host.services)
        // Destroys the activity, so the second launch starts fresh and reads the saved preference.
        host.finish()

        prefs.edit().putBoolean("beacon_monitoring_enabled", true).commit()
        host.launch()
        assertTrue(monitor in host.services)
    }

    @Test
    fun filesFromOtherAppsReachDartOrAreKeptUntilItIsReady() {
        // The upper-case extension is still treated as a capsule below.
        val capsule = host.file("trip.CFCAPS", "capsule")
        val beacon = host.file("beacon.bin", BEACON)
        // Handled in onCreate, before the engine is configured: kept for getInitialIntent.
        host.launch(host.fileIntent(true, beacon.path))
        assertEquals(
            "success {filePath=${beacon.path}, action=beacon_detected, source=initial_intent}",
            host.call("beacon", "getInitialIntent").text
        )
        host.take()

        // Sharing two files yields two Dart calls, in the order the files were shared.
        host.newIntent(host.fileIntent(false, capsule.path, beacon.path))
        val events = host.take()
        assertEquals("dart capsuleReceived {filePath=${capsule.path}, action=capsule_received, source=android_intent}", events[0])
        assertTrue(events[1], events[1].startsWith("dart beaconDetected {filePath=${beacon.path}, action=beacon_detected"))
        assertEquals(2, events.size)
    }

    @Test
    fun aBeaconNeedsBothMarkersInTheFirst2048BytesOfAtLeast100() {
        host.launch()
        // oneMarker is 215 bytes but has one marker; small has both markers but only 43 bytes;
        // late puts its markers at byte 2048, past the window.
        val oneMarker = host.file("one", "RENVEVIA_BEACON" + "x".repeat(200))
        val small = host.file("small", "RENVEVIA_BEACON===ENCRYPTED_BEACON_START===")
        val late = host.file("late", "x".repeat(2048) + BEACON)
        host.take()
        host.newIntent(host.fileIntent(false, oneMarker.path, small.path, late.path))
        // None of the three files matches, so nothing reaches Dart.
        assertEquals(emptyList<String>(), host.take())
    }

    @Test
    fun sharedContentIsCopiedToTheTempFolderThatOnDestroyEmpties() {
        host.launch()
        host.file("shared.bin", BEACON)
        host.take()
        // A content URI from the app's own provider is copied under a name that ends in
        // "_shared.bin".
        host.newIntent(host.fileIntent(false, "content://com.renvevia.fileprovider/files/shared.bin"))
        val tempDir = File(host.app.cacheDir, "beacon_temp")
        val copy = tempDir.listFiles()!!.single()
        assertTrue(copy.name, copy.name.endsWith("_shared.bin"))
        assertTrue(host.take().single().startsWith("dart beaconDetected {filePath=${copy.path}"))

        // A provider whose data column names a file this app can't read is copied too.
        val other = Uri.parse("content://org.other.files/7")
        // The fake cursor answers only for the _data column, naming a file this app cannot read.
        shadowOf(host.app.contentResolver).setCursor(other, object : BaseCursor() {
            override fun moveToFirst() = true
            override fun getColumnIndex(columnName: String) = if (columnName == "_data") 0 else -1
            override fun getString(columnIndex: Int) = "/storage/emulated/0/Download/beacon.bin"
            override fun close() {}
        })
        shadowOf(host.app.contentResolver).registerInputStream(other, BEACON.byteInputStream())
        host.newIntent(host.fileIntent(false, other.toString()))
        // This copy is named with a temp_ prefix instead.
        assertTrue(host.take().single().startsWith("dart beaconDetected {filePath=${tempDir.path}/temp_"))

        host.finish()
        // Destroying the activity leaves the temp folder empty.
        assertEquals(0, tempDir.listFiles()!!.size)
    }

    @Test
    fun beaconChannelRunsTheMonitorAndSavesItsSetting() {
        host.launch()
        // A launcher start leaves no pending intent, so the reply is null.
        assertEquals("success null", host.call("beacon", "getInitialIntent").text)
        assertEquals("success true", host.call("beacon", "registerFileHandler", mapOf("extensions" to listOf("cfcaps"))).text)
        host.call("beacon", "startBackgroundService")
        assertTrue(monitor in host.services)
        host.call("beacon", "stopBackgroundService")
        assertFalse(monitor in host.services)

        // Enabling saves the preference as well as starting the service.
        host.call("beacon", "setBackgroundMonitoringEnabled", mapOf("enabled" to true))
        assertTrue(prefs.getBoolean("beacon_monitoring_enabled", false))
        assertTrue(monitor in host.services)
        // A missing "enabled" counts as false.
        assertEquals("success true", host.call("beacon", "setBackgroundMonitoringEnabled", emptyMap<String, Any>()).text)
        assertFalse(prefs.getBoolean("beacon_monitoring_enabled", true))
        assertFalse(monitor in host.services)
        // An unknown method gets notImplemented.
        assertEquals("notImplemented", host.call("beacon", "unknown").text)
    }

    @Test
    fun securityReadsTheAutomaticTimeSetting() {
        host.launch()
        Settings.Global.putInt(host.app.contentResolver, Settings.Global.AUTO_TIME, 0)
        // An AUTO_TIME of 0 reads as false and 1 reads as true.
        assertEquals("success false", host.call("security", "isAutoTimeEnabled").text)
        Settings.Global.putInt(host.app.contentResolver, Settings.Global.AUTO_TIME, 1)
        assertEquals("success true", host.call("security", "isAutoTimeEnabled").text)
    }
}
