/*
 * Registers one light-sensor listener at a time and passes each reading, with its rating, to the
 * callback. startListening returns false when the device has no light sensor or when registration
 * fails.
 */
package com.syrotix.tdha.sensors

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

/**
 * Reads the ambient light sensor and rates each reading: below 50 lx "dark", below 300 lx "dim",
 * up to 1000 lx "ideal", above that "bright".
 */
class HardwareLuxManager(context: Context) {

    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private var listener: SensorEventListener? = null

    fun startListening(onReading: (Float, String) -> Unit): Boolean {
        // Checked before stopListening, so with no sensor an existing listener stays registered.
        val sensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT) ?: return false
        stopListening()
        val newListener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent) {
                val lux = event.values[0]
                val status = when {
                    lux < 50f -> "dark"
                    lux < 300f -> "dim"
                    // At the boundaries, 300 lx is "ideal", 1000 lx is still "ideal" and 1000.5 lx
                    // is "bright".
                    lux <= 1000f -> "ideal"
                    else -> "bright"
                }
                onReading(lux, status)
            }

            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
        }
        // The new listener is stored only once registration succeeds; since stopListening ran
        // above, a failure leaves none active.
        if (!sensorManager.registerListener(newListener, sensor, SensorManager.SENSOR_DELAY_NORMAL)) return false
        listener = newListener
        return true
    }

    fun stopListening() {
        listener?.let { sensorManager.unregisterListener(it) }
        listener = null
    }
}
