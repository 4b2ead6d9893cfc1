/*
 * Wraps HardwareLuxManager for the web layer. startLightSensor registers a callback that forwards
 * each reading as a "lightReading" event, carrying illuminance, status and a wall-clock timestamp.
 * It then resolves or rejects according to the Boolean that startListening returns.
 * stopLightSensor and handleOnDestroy both call stopListening.
 */
package com.syrotix.tdha.plugins

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.syrotix.tdha.sensors.HardwareLuxManager

@CapacitorPlugin(name = "HardwareSensors")
class HardwareSensorsPlugin : Plugin() {

    private var luxManager: HardwareLuxManager? = null

    override fun load() {
        super.load()
        val ctx = context ?: return
        luxManager = HardwareLuxManager(ctx)
    }

    @PluginMethod
    fun startLightSensor(call: PluginCall) {
        val manager = luxManager
        // The manager is null only when load ran without a context.
        if (manager == null) {
            call.reject("Sensor de luminosidade indisponível no dispositivo.")
            return
        }

        val hasSensor = manager.startListening { illuminance, status ->
            val data = JSObject().apply {
                // Converted to Double before being put into the event data.
                put("illuminance", illuminance.toDouble())
                put("status", status)
                put("timestamp", System.currentTimeMillis())
            }
            // Propaga para o listener da camada Capacitor WebView
            notifyListeners("lightReading", data)
        }

        // startListening returning false means no sensor started, so the call is rejected and no
        // readings are emitted.
        if (hasSensor) {
            val res = JSObject().apply {
                put("active", true)
            }
            call.resolve(res)
        } else {
            call.reject("Sensor de luz não presente ou falha ao iniciar.")
        }
    }

    @PluginMethod
    fun stopLightSensor(call: PluginCall) {
        luxManager?.stopListening()
        val res = JSObject().apply {
            put("active", false)
        }
        call.resolve(res)
    }

    override fun handleOnDestroy() {
        // Stops listening before destruction so no more events are sent once the plugin is gone.
        luxManager?.stopListening()
        super.handleOnDestroy()
    }
}
