/*
 * Connects web calls to FloatingOverlayService. The permission methods check the system overlay
 * permission or open its settings screen. The show and hide methods send the service an Intent
 * whose action string selects what to display, and the Barkley card also carries the task title
 * and minutes as extras. Each of these calls resolves at once with the state it requested, without
 * waiting for the service to confirm anything. The action and extra names must match the ones the
 * service reads.
 */
package com.syrotix.tdha.plugins

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.syrotix.tdha.overlay.FloatingOverlayService

@CapacitorPlugin(name = "FloatingOverlay")
class FloatingOverlayPlugin : Plugin() {

    // Verifica se a permissão de exibição sobre outros apps foi concedida
    @PluginMethod
    fun checkPermission(call: PluginCall) {
        val canDraw = Settings.canDrawOverlays(context)
        val result = JSObject().apply {
            put("granted", canDraw)
        }
        call.resolve(result)
    }

    // Solicita a permissão abrindo a tela de configurações do Android
    @PluginMethod
    fun requestPermission(call: PluginCall) {
        val ctx = context
        // The settings screen opens only when a context exists and the permission is not yet
        // granted. The call always resolves with requested true, so the caller learns the outcome
        // only by calling checkPermission afterwards.
        if (ctx != null && !Settings.canDrawOverlays(ctx)) {
            val intent = Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + ctx.packageName)
            )
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            ctx.startActivity(intent)
        }
        val result = JSObject().apply {
            put("requested", true)
        }
        call.resolve(result)
    }

    // SOS - Exibe o overlay flutuante de crise (travado)
    @PluginMethod
    fun showSosStuck(call: PluginCall) {
        val ctx = context ?: run {
            call.reject("Contexto indisponível")
            return
        }
        val intent = Intent(ctx, FloatingOverlayService::class.java).apply {
            action = "com.syrotix.tdha.action.SHOW_SOS_OVERLAY"
        }
        // Resolves visible true as soon as the Intent is sent.
        ctx.startService(intent)
        val result = JSObject().apply {
            put("visible", true)
            put("mode", "sos_stuck")
        }
        call.resolve(result)
    }

    // Cartão Barkley - Exibe o cartão flutuante com a tarefa e o tempo
    @PluginMethod
    fun showBarkleyCard(call: PluginCall) {
        val ctx = context ?: run {
            call.reject("Contexto indisponível")
            return
        }
        // Both values have defaults for missing arguments, and the elvis operators cover null
        // values. A call with no arguments sends "Foco Ativo" and 20 minutes.
        val title = call.getString("task", "Foco Ativo") ?: "Foco Ativo"
        val minutes = call.getInt("minutes", 20) ?: 20

        val intent = Intent(ctx, FloatingOverlayService::class.java).apply {
            action = "com.syrotix.tdha.action.SHOW_BARKLEY_OVERLAY"
            putExtra("extra_task_title", title)
            putExtra("extra_time_minutes", minutes)
        }
        ctx.startService(intent)
        val result = JSObject().apply {
            put("visible", true)
            put("mode", "barkley_card")
            put("task", title)
            put("minutes", minutes)
        }
        call.resolve(result)
    }

    // Oculta qualquer interface flutuante
    @PluginMethod
    fun hideOverlay(call: PluginCall) {
        // Without a context no Intent is sent, but the call still resolves with visible false.
        val ctx = context
        if (ctx != null) {
            val intent = Intent(ctx, FloatingOverlayService::class.java).apply {
                action = "com.syrotix.tdha.action.HIDE_OVERLAY"
            }
            ctx.startService(intent)
        }
        val result = JSObject().apply {
            put("visible", false)
        }
        call.resolve(result)
    }
}
