/*
 * Exposes MeissnerHapticPacer to the web layer. load creates the pacer once a context exists.
 * startVagalPacer starts it and forwards each phase callback as a "vagalPhaseChange" event.
 * stopVagalPacer and handleOnDestroy stop it.
 */
package com.syrotix.tdha.plugins

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.syrotix.tdha.haptics.MeissnerHapticPacer

@CapacitorPlugin(name = "HapticVagal")
class HapticVagalPlugin : Plugin() {

    private var pacer: MeissnerHapticPacer? = null

    override fun load() {
        super.load()
        val ctx = context ?: return
        pacer = MeissnerHapticPacer(ctx)
    }

    @PluginMethod
    fun startVagalPacer(call: PluginCall) {
        val p = pacer ?: run {
            call.reject("Pacer háptico não inicializado")
            return
        }
        // Each phase the pacer reports is sent to JS listeners. frequencyHz is a constant here and
        // is not read from the pacer.
        p.startPacing { phase ->
            val data = JSObject().apply {
                put("phase", phase)
                put("frequencyHz", 0.1)
            }
            notifyListeners("vagalPhaseChange", data)
        }
        val result = JSObject().apply {
            put("running", true)
            put("frequencyHz", 0.1) // 0.1 Hz = 1 ciclo completo a cada 10s
            put("pattern", "5s inspire / 5s expire")
        }
        call.resolve(result)
    }

    @PluginMethod
    fun stopVagalPacer(call: PluginCall) {
        pacer?.stopPacing()
        val result = JSObject().apply {
            put("running", false)
        }
        call.resolve(result)
    }

    @PluginMethod
    fun meissnerTick(call: PluginCall) {
        // durationMs defaults to 20. With no pacer the tick is skipped, but the call still
        // resolves with tick true.
        val durationMs = call.getInt("durationMs", 20) ?: 20
        pacer?.tick(durationMs.toLong())
        val result = JSObject().apply {
            put("tick", true)
            put("durationMs", durationMs.toLong())
        }
        call.resolve(result)
    }

    override fun handleOnDestroy() {
        // Stopping before destruction keeps the pacer from running after the plugin is gone.
        pacer?.stopPacing()
        super.handleOnDestroy()
    }
}
