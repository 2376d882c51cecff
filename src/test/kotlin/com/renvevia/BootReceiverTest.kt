/*
 * Checks that boot and package-update broadcasts start beacon monitoring only while the saved
 * preference is on.
 */
package com.renvevia

import android.content.Context
import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BootReceiverTest {
    private val host = Host()
    private val started = "service started BeaconBackgroundService"

    /**
     * Keeps only service starts and stops, so a notification posted by the started service does
     * not disturb the comparisons.
     */
    private fun broadcast(intent: Intent): List<String> {
        host.broadcast(intent)
        return host.take().filter { it.startsWith("service") }
    }

    @Test
    fun bootAndUpdateRestartMonitoringOnlyWhenItIsEnabled() {
        // With no preference saved, monitoring counts as off, so boot starts nothing.
        assertEquals(emptyList<String>(), broadcast(Intent(Intent.ACTION_BOOT_COMPLETED)))

        host.app.getSharedPreferences("renvevia_prefs", Context.MODE_PRIVATE).edit()
            .putBoolean("beacon_monitoring_enabled", true).commit()
        assertEquals(listOf(started), broadcast(Intent(Intent.ACTION_BOOT_COMPLETED)))
        // An update of this app, addressed by package, restarts the monitor just as boot does.
        assertEquals(listOf(started), broadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(host.app.packageName)))
        // Robolectric matches manifest receivers by action alone, and so none for an intent with
        // data: PACKAGE_REPLACED is addressed to BootReceiver.
        fun replaced(packageName: String) = Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:$packageName"))
            .setClass(host.app, BootReceiver::class.java)
        assertEquals(listOf(started), broadcast(replaced("com.renvevia")))
        // A replaced package other than this app must not start the monitor.
        assertEquals(emptyList<String>(), broadcast(replaced("com.other")))
    }
}
