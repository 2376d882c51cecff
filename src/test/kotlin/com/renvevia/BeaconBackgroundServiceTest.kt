/*
 * Drives beacon monitoring from end to end through Host. Dart enables it over the beacon channel,
 * which starts the service and its ongoing notification. Only a download that carries the beacon
 * markers gets a "Beacon detected" notification, and tapping it sends beaconDetected to Dart.
 * Disabling monitoring stops the service, so later downloads go unnoticed.
 */
package com.renvevia

import com.renvevia.Host.Companion.BEACON
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BeaconBackgroundServiceTest {
    private val host = Host()

    @Test
    fun aBeaconLandingInDownloadsIsNotifiedAndItsTapTellsDart() {
        host.launch()
        host.call("beacon", "setBackgroundMonitoringEnabled", mapOf("enabled" to true))
        assertEquals(
            listOf(
                "reply success true",
                "service started BeaconBackgroundService",
                "notification Beacon monitoring is on: Watching Downloads for beacon files"
            ),
            host.take()
        )

        // Two hundred bytes are enough in size but lack both markers, so nothing is posted.
        host.download(host.file("plain.txt", "x".repeat(200)).path)
        assertEquals(emptyList<String>(), host.take())
        host.download(host.file("beacon.txt", BEACON).path)
        // One copy can raise several observer events, each re-posting the notification under the
        // same id, so repeats are folded with distinct.
        assertEquals(listOf("notification Beacon detected: beacon.txt"), host.take().distinct())

        host.tap()
        val downloaded = File(host.downloads, "beacon.txt").path
        // The path is the copy inside Downloads, not the source in the files folder; only the
        // start is checked because more map entries follow the comma.
        assertTrue(host.take().any { it.startsWith("dart beaconDetected {filePath=$downloaded,") })

        host.call("beacon", "setBackgroundMonitoringEnabled", mapOf("enabled" to false))
        assertEquals(listOf("reply success true", "service stopped BeaconBackgroundService"), host.take())
        host.download(host.file("later.txt", BEACON).path)
        assertEquals(emptyList<String>(), host.take())
    }
}
