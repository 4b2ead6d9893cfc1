/*
 * Exposes two plugin methods that set or clear up to two AlarmManager alarms for a dose.
 * scheduleAlarms checks its arguments and cancels any earlier pair. Then, for each given time, it
 * builds a broadcast intent with drug, dose and event type and sets a wake-up alarm. The resolved
 * object echoes the drug, the dose and the times actually set. alarmIntent ties each event type to
 * a fixed request code, which is what lets cancelAll find the same PendingIntents again.
 */
package com.syrotix.tdha.plugins

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.syrotix.tdha.alarms.BatemanAlarmReceiver

/**
 * Schedules the peak and crash alarms of a dose at the times the web layer's Bateman curve gives
 * (epoch milliseconds). Each alarm broadcasts to BatemanAlarmReceiver.
 */
@CapacitorPlugin(name = "BatemanAlarm")
class BatemanAlarmPlugin : Plugin() {

    // Distinct request codes keep the peak and crash alarms apart; scheduling again reuses them.
    private val PEAK_REQUEST_CODE = 2001
    private val CRASH_REQUEST_CODE = 2002

    @PluginMethod
    fun scheduleAlarms(call: PluginCall) {
        // A missing drugName rejects before anything is scheduled or cancelled.
        val drugName = call.getString("drugName") ?: run {
            call.reject("Parâmetro 'drugName' é obrigatório.")
            return
        }
        // The dose defaults to 50.0 mg when absent.
        val doseMg = call.getDouble("doseMg", 50.0) ?: 50.0
        val peakAt = call.getLong("peakAt")
        val crashAt = call.getLong("crashAt")
        // At least one time is required; with only peakAt, just the peak alarm is set and the
        // result has no crashAt.
        if (peakAt == null && crashAt == null) {
            call.reject("Informe 'peakAt' ou 'crashAt'.")
            return
        }

        val ctx = context
        val alarmManager = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // The new pair replaces the earlier one.
        cancelAll(alarmManager)
        val result = JSObject().apply {
            put("drugName", drugName)
            put("doseMg", doseMg)
        }
        // Pairs each event type with its time, and null times are skipped.
        for ((eventType, at) in listOf("peak" to peakAt, "crash" to crashAt)) {
            if (at == null) continue
            val intent = Intent(ctx, BatemanAlarmReceiver::class.java).apply {
                putExtra(BatemanAlarmReceiver.EXTRA_DRUG_NAME, drugName)
                putExtra(BatemanAlarmReceiver.EXTRA_DOSE_MG, doseMg)
                putExtra(BatemanAlarmReceiver.EXTRA_EVENT_TYPE, eventType)
            }
            val pendingIntent = alarmIntent(eventType, intent)
            // Exact alarms need the user's permission from API 31; without it the alarm is inexact.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms()) {
                // RTC_WAKEUP takes wall-clock epoch time and wakes the device; the AllowWhileIdle
                // variant lets the alarm fire in Doze.
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pendingIntent)
            } else {
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pendingIntent)
            }
            // The keys come out as peakAt and crashAt.
            result.put(eventType + "At", at)
        }
        call.resolve(result)
    }

    @PluginMethod
    fun cancelAlarms(call: PluginCall) {
        cancelAll(context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        call.resolve(JSObject().apply { put("cancelled", true) })
    }

    private fun cancelAll(alarmManager: AlarmManager) {
        for (eventType in listOf("peak", "crash")) {
            // A bare intent matches the scheduled one because PendingIntent matching ignores
            // extras, so the same request code and receiver are enough.
            val pendingIntent = alarmIntent(eventType, Intent(context, BatemanAlarmReceiver::class.java))
            alarmManager.cancel(pendingIntent)
            // Cancels the PendingIntent itself too, not only the alarm.
            pendingIntent.cancel()
        }
    }

    /**
     * FLAG_UPDATE_CURRENT puts the newest extras on a matching PendingIntent, and a mutability
     * flag such as FLAG_IMMUTABLE is required from API 31.
     */
    private fun alarmIntent(eventType: String, intent: Intent): PendingIntent = PendingIntent.getBroadcast(
        context,
        if (eventType == "peak") PEAK_REQUEST_CODE else CRASH_REQUEST_CODE,
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
}
