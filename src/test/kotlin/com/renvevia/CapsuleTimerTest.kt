/*
 * Tests capsule timer notifications. Scheduling over the capsule_notifications channel sets up to
 * two alarms per capsule, one for availability and one for expiry, and skips times already past.
 * Firing the alarms posts notifications, and a tap on one is kept for Dart's getInitialIntent. The
 * receiver picks its title and text from its extras and the default locale.
 */
package com.renvevia

import android.app.AlarmManager
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class CapsuleTimerTest {
    private val host = Host()
    /**
     * One hour ahead, so alarms at this time or just after it count as future; the 1000 ms time
     * used below is long past.
     */
    private val future = System.currentTimeMillis() + 3_600_000
    /**
     * A getter, so each read sees the alarms scheduled at that moment.
     */
    private val alarms get() = shadowOf(host.app.getSystemService(AlarmManager::class.java)).scheduledAlarms

    /**
     * Returns the reply text, such as "success {scheduled=2}".
     */
    private fun schedule(arguments: Map<String, Any>) =
        host.call("capsule_notifications", "scheduleCapsuleNotifications", arguments).text

    @Test
    fun aDueAlarmPostsItsNotificationWhoseTapReachesGetInitialIntent() {
        host.launch()
        val arguments = mapOf("capsuleId" to "c1", "capsuleTitle" to "Trip", "filePath" to "/data/trip.cfcaps")
        // Expiry is one millisecond after availability, and both lie in the future, so two alarms
        // are set.
        assertEquals("success {scheduled=2}", schedule(arguments + mapOf("availableAtMs" to future, "expiresAtMs" to future + 1)))
        // Drops the reply event, so only the posted notifications are compared.
        host.take()
        host.fire()
        // Compared as a set, since the order in which the two alarms fire is not pinned.
        assertEquals(
            setOf(
                "notification Capsule is available: \"Trip\" can be opened now.",
                "notification Capsule window closed: \"Trip\" access window has ended."
            ),
            host.take().toSet()
        )
        host.tap()
        assertEquals(
            "success {filePath=/data/trip.cfcaps, action=capsule_timer_notification, source=initial_intent}",
            host.call("beacon", "getInitialIntent").text
        )
    }

    @Test
    fun schedulingSkipsPastTimesClearsStaleAlarmsAndNeedsAnId() {
        host.launch()
        // A blank id is rejected before any alarm is set.
        assertEquals("error invalid_args capsuleId is required", schedule(mapOf("capsuleId" to " ", "availableAtMs" to future)))
        assertEquals(0, alarms.size)
        assertEquals("success {scheduled=0}", schedule(mapOf("capsuleId" to "c1", "availableAtMs" to 1000L)))
        // An expiry equal to availability is still future, so both alarms are set.
        assertEquals("success {scheduled=2}", schedule(mapOf("capsuleId" to "c1", "availableAtMs" to future, "expiresAtMs" to future)))
        // The expiry is now past: its alarm from the last call is cleared.
        assertEquals("success {scheduled=1}", schedule(mapOf("capsuleId" to "c1", "availableAtMs" to future, "expiresAtMs" to 1L)))
        // Only the availability alarm remains.
        assertEquals(1, alarms.size)

        val cancel = "cancelCapsuleNotifications"
        assertEquals("error invalid_args capsuleId is required", host.call("capsule_notifications", cancel, emptyMap<String, Any>()).text)
        assertEquals("success true", host.call("capsule_notifications", cancel, mapOf("capsuleId" to "c1")).text)
        // Cancelling by id clears the alarm that was left.
        assertEquals(0, alarms.size)
    }

    @Test
    fun theReceiverPicksItsTextByEventTitleAndLocale() {
        fun deliver(vararg extras: Pair<String, String>): List<String> {
            val intent = Intent(host.app, CapsuleTimerNotificationReceiver::class.java)
                .setAction(CapsuleTimerNotificationReceiver.ACTION_CAPSULE_TIMER)
            extras.forEach { (key, value) -> intent.putExtra(key, value) }
            host.broadcast(intent)
            return host.take()
        }
        // Without capsule_id, the receiver posts nothing.
        assertEquals(emptyList<String>(), deliver("capsule_title" to "Trip"))
        // A blank title falls back to "Capsule", and an unknown event_type gets the availability
        // text.
        assertEquals(
            listOf("notification Capsule is available: \"Capsule\" can be opened now."),
            deliver("capsule_id" to "c1", "capsule_title" to " ", "event_type" to "unknown")
        )
        assertEquals(
            listOf("notification Capsule window closed: \"Trip\" access window has ended."),
            deliver("capsule_id" to "c1", "capsule_title" to "Trip", "event_type" to "expired")
        )
        val locale = Locale.getDefault()
        try {
            // Under a Russian default locale, with no event_type, the Russian availability text is
            // chosen.
            Locale.setDefault(Locale("ru", "RU"))
            assertEquals(
                listOf("notification Капсула доступна: \"Trip\" теперь можно открыть."),
                deliver("capsule_id" to "c2", "capsule_title" to "Trip")
            )
        } finally {
            // Restores the locale, so later tests are not affected by the switch.
            Locale.setDefault(locale)
        }
    }
}
