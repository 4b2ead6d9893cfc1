/*
 * Turns a broadcast carrying a drug name, an event type and a dose into a high-priority alarm
 * notification. Tapping it opens MainActivity with a navigate_to extra of "bateman_pk". The event
 * type selects the title, the message, the pending-intent request code and the notification id. An
 * event type of "peak" counts as peak; any other value counts as crash. The notification channel
 * is created on every receive before the notification is posted.
 */
package com.syrotix.tdha.alarms

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.syrotix.tdha.MainActivity

class BatemanAlarmReceiver : BroadcastReceiver() {

    companion object {
        /**
         * The same id is used to create the channel and to build the notification, so the two must
         * stay equal.
         */
        const val CHANNEL_ID = "bateman_pk_alarms"
        const val EXTRA_DRUG_NAME = "extra_drug_name"
        const val EXTRA_EVENT_TYPE = "extra_event_type"
        const val EXTRA_DOSE_MG = "extra_dose_mg"
    }

    override fun onReceive(context: Context, intent: Intent) {
        // When extras are missing, the defaults are "Fármaco", "peak" and 50.0 mg.
        val drugName = intent.getStringExtra(EXTRA_DRUG_NAME) ?: "Fármaco"
        val eventType = intent.getStringExtra(EXTRA_EVENT_TYPE) ?: "peak"
        val doseMg = intent.getDoubleExtra(EXTRA_DOSE_MG, 50.0)

        createNotificationChannel(context)

        // toInt truncates the dose, so 37.9 is shown as "37mg"; unknown event types fall through
        // to the crash text.
        val title = if (eventType == "peak") {
            "⚡ Pico Terapêutico: ${drugName} ${doseMg.toInt()}mg"
        } else {
            "⚠️ Início de Crash Farmacocinético: ${drugName}"
        }

        val message = if (eventType == "peak") {
            "Concentração plasmática máxima estimada. Melhor janela para tarefas de alta demanda executiva (Cartão 3x5)."
        } else {
            "Queda da curva de Bateman detectada. Evite decisões impulsivas ou reuniões de alta tensão. Hidrate-se e descanse."
        }

        // Intent to open Bateman PK Screen
        val openAppIntent = Intent(context, MainActivity::class.java).apply {
            // With SINGLE_TOP, a MainActivity already on top receives the intent through
            // onNewIntent instead of being created again.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("navigate_to", "bateman_pk")
        }

        // UPDATE_CURRENT replaces the extras of an existing pending intent with the same request
        // code; IMMUTABLE is required when targeting API 31 and later.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        // Distinct request codes 3001 and 3002 keep the peak and crash pending intents from
        // overwriting each other.
        val contentPendingIntent = PendingIntent.getActivity(
            context,
            if (eventType == "peak") 3001 else 3002,
            openAppIntent,
            flags
        )

        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentIntent(contentPendingIntent)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .build()

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Fixed ids 4001 and 4002 mean a new peak replaces the previous peak alert, while a peak
        // alert and a crash alert can be shown together.
        notificationManager.notify(if (eventType == "peak") 4001 else 4002, notification)
    }

    private fun createNotificationChannel(context: Context) {
        // Channels exist only on API 26 and later. Creating one that already exists does not
        // change its importance, so repeating the call on every receive does no harm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = "Alarmes Farmacocinéticos Bateman"
            val descriptionText = "Alertas de pico de foco e prevenção de crash farmacológico"
            val importance = NotificationManager.IMPORTANCE_HIGH
            val channel = NotificationChannel(CHANNEL_ID, name, importance).apply {
                description = descriptionText
                enableVibration(true)
            }
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }
}
