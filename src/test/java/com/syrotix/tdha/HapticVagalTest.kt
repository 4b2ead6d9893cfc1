/*
 * Checks the HapticVagal plugin against the shadow of the default vibrator and the events sent to
 * a vagalPhaseChange listener. The pacer alternates inspire and expire every 5 seconds of looper
 * time. Inspire vibrates for 80 ms and expire for 40 ms.
 */
package com.syrotix.tdha

import android.os.VibratorManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HapticVagalTest {
    private val web by lazy { WebLayer().launch() }
    private val vibrator by lazy {
        shadowOf(web.activity.getSystemService(VibratorManager::class.java)!!.defaultVibrator)
    }

    @Test
    fun pacesInspireAndExpireWithCuesUntilStopped() {
        val listener = web.post("HapticVagal", "addListener", JSONObject().put("eventName", "vagalPhaseChange"))
        web.call("HapticVagal", "startVagalPacer")
        // Starting again restarts the cycle, with no second timer.
        assertTrue(web.call("HapticVagal", "startVagalPacer").getJSONObject("data").getBoolean("running"))
        // Each start sends inspire at once, which gives two inspires before any time passes.
        val phases = { web.events(listener).map { it.getString("phase") } }
        assertEquals(listOf("inspire", "inspire"), phases())
        assertEquals(80L, vibrator.milliseconds)

        web.wait(5000)
        assertEquals(listOf("inspire", "inspire", "expire"), phases())
        assertEquals(40L, vibrator.milliseconds)
        web.wait(5000)
        assertEquals("inspire", phases().last())

        web.call("HapticVagal", "stopVagalPacer")
        assertTrue(vibrator.isCancelled)
        web.wait(20000)
        // After stopping, 20 s bring no new phase, so the total stays at 4: inspire, inspire,
        // expire, inspire.
        assertEquals(4, phases().size)
    }

    @Test
    fun tickVibratesForTheGivenDuration() {
        web.call("HapticVagal", "meissnerTick", JSONObject().put("durationMs", 35))
        // durationMs is passed through unchanged as the vibration length.
        assertEquals(35L, vibrator.milliseconds)
    }
}
