/*
 * Launches the app through WebLayer and calls one method on each of the eight plugins, expecting
 * every reply to report success.
 */
package com.syrotix.tdha

import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test
    fun mainActivityStartsWithAllEightPluginsCallable() {
        val web = WebLayer().launch()
        val calls = mapOf(
            "CryptoStorage" to "getKeyVal",
            "NeuroAudio" to "setVolume",
            "HapticVagal" to "stopVagalPacer",
            "FloatingOverlay" to "checkPermission",
            "BatemanAlarm" to "cancelAlarms",
            "HardwareSensors" to "stopLightSensor",
            "BleHeartRate" to "stopMonitoring",
            "WhisperAi" to "deconstructCognitive"
        )
        for ((plugin, method) in calls) {
            // The same payload with key "k" goes to every method; those that need a key get one,
            // and the rest must accept the extra field.
            val reply = web.call(plugin, method, JSONObject().put("key", "k"))
            assertTrue("$plugin.$method: $reply", reply.getBoolean("success"))
        }
    }
}
