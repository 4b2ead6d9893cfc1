/*
 * Shows a full-screen rescue screen that can appear over the lock screen and turn the display on.
 * It lists a three-step protocol and offers two buttons. The whole view tree is built in code as
 * one vertical LinearLayout, with no layout resource. One button opens MainActivity and closes
 * this screen; the other only closes it.
 */
package com.syrotix.tdha

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

class StuckRescueActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // API 27 and later use the activity-level setters in place of window flags; only the older
        // branch also adds FLAG_KEEP_SCREEN_ON, so on newer devices the screen may sleep while
        // this is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            )
        }

        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.parseColor("#0D1117"))
            gravity = Gravity.CENTER
            // Padding values here and below are raw pixels, not dp, so their visual size varies
            // with screen density.
            setPadding(48, 48, 48, 48)
        }

        val title = TextView(this).apply {
            text = "SALA DE RESGATE SOS STUCK"
            textSize = 22f
            setTextColor(Color.parseColor("#FF5252"))
            gravity = Gravity.CENTER
            setPadding(0, 0, 0, 24)
        }

        val description = TextView(this).apply {
            text = "Protocolo de Descongelamento do Striatal Gate Jam\n\n" +
                   "1. Choque Trigeminal V1/V2 (30s)\n" +
                   "2. Suspiro Fisiológico Duplo (30s)\n" +
                   "3. Disparo Motor SMA 3-2-1"
            textSize = 15f
            setTextColor(Color.parseColor("#E6EDF3"))
            gravity = Gravity.CENTER
            setPadding(0, 0, 0, 48)
        }

        val launchMainButton = Button(this).apply {
            text = "ABRIR PLATAFORMA COMPLETA"
            setBackgroundColor(Color.parseColor("#00E5FF"))
            setTextColor(Color.parseColor("#000000"))
            setOnClickListener {
                val intent = Intent(this@StuckRescueActivity, MainActivity::class.java).apply {
                    // With CLEAR_TOP, if MainActivity already exists in the task, the activities
                    // above it are closed instead of stacking a second copy; NEW_TASK lets it
                    // start cleanly when this screen was launched over the lock screen.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                }
                startActivity(intent)
                // Finishing keeps this rescue screen out of the back stack, so Back from
                // MainActivity does not return here.
                finish()
            }
        }

        val closeButton = Button(this).apply {
            text = "DISPENSAR"
            setBackgroundColor(Color.parseColor("#21262D"))
            setTextColor(Color.parseColor("#8B949E"))
            // Only the top padding is set; the left, right and bottom padding are zeroed.
            setPadding(0, 24, 0, 0)
            setOnClickListener {
                finish()
            }
        }

        // The order of addView calls fixes the top-to-bottom order on screen.
        layout.addView(title)
        layout.addView(description)
        layout.addView(launchMainButton)
        layout.addView(closeButton)

        setContentView(layout)
    }
}
