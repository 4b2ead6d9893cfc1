/*
 * Checks that HardwareSensors passes light readings to a lightReading listener, each with a status
 * band, and that it stops after stopLightSensor. The test adds a light sensor to the shadow
 * SensorManager and pushes events to the registered listeners. The readings reach the web view
 * only once pump runs the loopers.
 */
package com.syrotix.tdha

import android.hardware.Sensor
import android.hardware.SensorManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class HardwareSensorsTest {
    private val web by lazy { WebLayer().launch() }
    private val sensors by lazy { shadowOf(web.activity.getSystemService(SensorManager::class.java)) }

    @Test
    fun readingsReachTheEventWithTheirStatusUntilStopped() {
        val light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT)
        // Without this sensor, startLightSensor fails, as the last test shows.
        sensors.addSensor(light)
        val listener = web.post("HardwareSensors", "addListener", JSONObject().put("eventName", "lightReading"))
        assertTrue(web.call("HardwareSensors", "startLightSensor").getJSONObject("data").getBoolean("active"))

        // These values sit on both sides of each boundary.
        val luxes = listOf(49.5f, 50f, 299.5f, 300f, 1000f, 1000.5f)
        for (lux in luxes) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, floatArrayOf(lux)).build())
        }
        web.pump()
        val readings = web.events(listener)
        assertEquals(luxes.map { it.toDouble() }, readings.map { it.getDouble("illuminance") })
        // The bands are: below 50 is dark, 50 up to but not including 300 is dim, 300 through 1000
        // is ideal, and above 1000 is bright. For example, 299.5 is dim and 1000.5 is bright.
        assertEquals(listOf("dark", "dim", "dim", "ideal", "ideal", "bright"), readings.map { it.getString("status") })

        web.call("HardwareSensors", "stopLightSensor")
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, floatArrayOf(10f)).build())
        web.pump()
        // The 10 lux reading sent after stopping adds no event.
        assertEquals(luxes.size, web.events(listener).size)
    }

    @Test
    fun withoutALightSensorStartRejects() {
        assertFalse(web.call("HardwareSensors", "startLightSensor").getBoolean("success"))
    }
}
