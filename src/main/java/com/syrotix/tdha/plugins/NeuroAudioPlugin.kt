package com.syrotix.tdha.plugins

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build
import android.os.IBinder
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.syrotix.tdha.audio.NeuroAudioService

@CapacitorPlugin(name = "NeuroAudio")
class NeuroAudioPlugin : Plugin() {

    private var audioService: NeuroAudioService? = null
    private var isBound = false
    // Calls made while the service is not connected, kept in order for when it is.
    private val pending = ArrayList<(NeuroAudioService) -> Unit>()

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // The cast assumes the service returns its own LocalBinder from onBind, so this only
            // works for an in-process bind. Any other binder throws ClassCastException here.
            val binder = service as NeuroAudioService.LocalBinder
            // The service is handed to the plugin thread, where the calls run, and takes the
            // calls kept for it there.
            bridge.execute {
                audioService = binder.getService()
                pending.forEach { it(binder.getService()) }
                pending.clear()
            }
            isBound = true
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            bridge.execute { audioService = null }
            isBound = false
        }
    }

    /**
     * Binds as soon as the plugin loads, with BIND_AUTO_CREATE, so the service is created even
     * before any track is started.
     */
    override fun load() {
        super.load()
        // Conecta ao serviço de áudio nativo
        val intent = Intent(context, NeuroAudioService::class.java)
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
    }

    @PluginMethod
    fun startSoundTrack(call: PluginCall) {
        val type = call.getString("type", "brown") ?: "brown"
        val volume = call.getDouble("volume", 0.8)?.toFloat() ?: 0.8f
        val carrierFreq = call.getDouble("carrierFreq", 200.0) ?: 200.0
        val binauralFreq = call.getDouble("binauralFreq", 40.0) ?: 40.0

        // Reading the parameters never fails: a missing or null value falls back to brown, 0.8,
        // 200.0 and 40.0.
        val context = context ?: return call.reject("Contexto Android indisponível.")
        
        // Inicia o serviço em foreground
        val serviceIntent = Intent(context, NeuroAudioService::class.java)
        // From API 26 (O) a service started from the background must use startForegroundService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent)
        } else {
            context.startService(serviceIntent)
        }

        // Until onServiceConnected has run, the start waits for the service and is played then.
        withService { it.startAudio(type, volume, carrierFreq, binauralFreq) }

        val response = JSObject()
        response.put("playing", true)
        response.put("type", type)
        response.put("volume", volume)
        call.resolve(response)
    }

    @PluginMethod
    fun stopSoundTrack(call: PluginCall) {
        withService { it.stopAudio() }
        val response = JSObject()
        response.put("playing", false)
        call.resolve(response)
    }

    @PluginMethod
    fun setVolume(call: PluginCall) {
        val volume = call.getDouble("volume", 0.8)?.toFloat() ?: 0.8f
        withService { it.setVolume(volume) }

        val response = JSObject()
        response.put("volume", volume)
        call.resolve(response)
    }

    /** Runs action on the service now, or keeps it until the service is connected. */
    private fun withService(action: (NeuroAudioService) -> Unit) {
        audioService?.let(action) ?: pending.add(action)
    }

    override fun handleOnDestroy() {
        // unbindService is only called when isBound is set, and the flag is cleared so a second
        // destroy does not unbind twice.
        if (isBound) {
            context.unbindService(serviceConnection)
            isBound = false
        }
        super.handleOnDestroy()
    }
}
