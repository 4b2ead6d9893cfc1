/*
 * Drives BatemanAlarmPlugin through WebLayer and checks the alarms through Robolectric's
 * AlarmManager shadow. Scheduling twice must still leave exactly the peak and crash alarms, and
 * cancelling must clear them. Bad arguments must reject. Firing the saved intents into
 * BatemanAlarmReceiver must post the expected notifications.
 */
package com.syrotix.tdha

import android.app.AlarmManager
import android.app.NotificationManager
import com.syrotix.tdha.alarms.BatemanAlarmReceiver
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BatemanAlarmTest {
    private val web by lazy { WebLayer().launch() }
    private val alarms by lazy { shadowOf(web.activity.getSystemService(AlarmManager::class.java)) }
    /**
     * Peak is one hour ahead and crash is three hours after peak, so sorting by trigger time puts
     * peak first.
     */
    private val peakAt = System.currentTimeMillis() + 3_600_000
    private val crashAt = peakAt + 10_800_000

    private fun schedule() = web.call(
        "BatemanAlarm", "scheduleAlarms",
        JSONObject().put("drugName", "Metilfenidato").put("doseMg", 37.5).put("peakAt", peakAt).put("crashAt", crashAt)
    )

    @Test
    fun schedulesPeakAndCrashAlarmsAndCancelsThem() {
        assertTrue(schedule().getBoolean("success"))
        // A second call must replace the first pair rather than add to it, as the next assertion
        // checks.
        schedule()
        val scheduled = alarms.scheduledAlarms.sortedBy { it.triggerAtMs }
        assertEquals(listOf(peakAt, crashAt), scheduled.map { it.triggerAtMs })
        val intents = scheduled.map { shadowOf(it.operation).savedIntent }
        assertEquals(listOf("peak", "crash"), intents.map { it.getStringExtra(BatemanAlarmReceiver.EXTRA_EVENT_TYPE) })
        assertEquals("Metilfenidato", intents[0].getStringExtra(BatemanAlarmReceiver.EXTRA_DRUG_NAME))
        assertEquals(37.5, intents[0].getDoubleExtra(BatemanAlarmReceiver.EXTRA_DOSE_MG, 0.0), 0.0)

        web.call("BatemanAlarm", "cancelAlarms")
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun rejectsWithoutDrugOrTimes() {
        // One call lacks drugName and the other lacks both times.
        assertFalse(web.call("BatemanAlarm", "scheduleAlarms", JSONObject().put("peakAt", peakAt)).getBoolean("success"))
        assertFalse(web.call("BatemanAlarm", "scheduleAlarms", JSONObject().put("drugName", "X")).getBoolean("success"))
    }

    @Test
    fun firedAlarmsPostPeakAndCrashNotificationsThatOpenTheApp() {
        schedule()
        for (alarm in alarms.scheduledAlarms) {
            // Delivers each alarm's saved intent directly instead of waiting for its trigger time.
            BatemanAlarmReceiver().onReceive(web.activity, shadowOf(alarm.operation).savedIntent)
        }
        val notifications = shadowOf(web.activity.getSystemService(NotificationManager::class.java))
        // 4001 and 4002 are the ids the receiver is expected to use for peak and crash.
        val peak = notifications.getNotification(4001)
        val crash = notifications.getNotification(4002)
        // The expected title shows the 37.5 mg dose as 37mg.
        assertEquals("⚡ Pico Terapêutico: Metilfenidato 37mg", shadowOf(peak).contentTitle)
        assertEquals("⚠️ Início de Crash Farmacocinético: Metilfenidato", shadowOf(crash).contentTitle)
        assertEquals(BatemanAlarmReceiver.CHANNEL_ID, peak.channelId)
        // Tapping the peak notification must open MainActivity with navigate_to set to bateman_pk.
        val open = shadowOf(peak.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        assertEquals("bateman_pk", open.getStringExtra("navigate_to"))
    }
}
