/*
 * Runs a started service that keeps one window over other apps: either an SOS button or a task
 * card with a minute countdown, chosen by the intent action. Each show path builds its view and
 * passes it to showOverlay. showOverlay first removes the current window and its countdown, then
 * adds the new view through WindowManager if drawing over apps is allowed. overlayView and
 * countdown hold the shown window and its pending timer, and removeOverlay clears both. All of
 * this runs on the main thread.
 */
package com.syrotix.tdha.overlay

import android.app.Service
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import com.syrotix.tdha.StuckRescueActivity

/**
 * Shows one floating overlay at a time over other apps: the SOS bubble, which opens
 * StuckRescueActivity, or the Barkley card with its task and countdown. FloatingOverlayPlugin sends
 * the actions and extras handled here.
 */
class FloatingOverlayService : Service() {

    companion object {
        const val ACTION_SHOW_SOS = "com.syrotix.tdha.action.SHOW_SOS_OVERLAY"
        const val ACTION_SHOW_BARKLEY = "com.syrotix.tdha.action.SHOW_BARKLEY_OVERLAY"
        const val ACTION_HIDE = "com.syrotix.tdha.action.HIDE_OVERLAY"
    }

    private val handler = Handler(Looper.getMainLooper())
    private val windowManager by lazy { getSystemService(WINDOW_SERVICE) as WindowManager }
    private var overlayView: View? = null
    private var countdown: Runnable? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or any other action changes nothing.
        when (intent?.action) {
            ACTION_SHOW_SOS -> showSos()
            // Missing extras fall back to the "Foco Ativo" title and 20 minutes.
            ACTION_SHOW_BARKLEY -> showBarkley(
                intent.getStringExtra("extra_task_title") ?: "Foco Ativo",
                intent.getIntExtra("extra_time_minutes", 20)
            )
            ACTION_HIDE -> {
                removeOverlay()
                // Hiding also stops the service, while showing leaves it running until HIDE
                // arrives or it is destroyed.
                stopSelf()
            }
        }
        return START_NOT_STICKY
    }

    private fun showSos() {
        val bubble = TextView(this).apply {
            text = "SOS"
            textSize = 18f
            setTextColor(Color.parseColor("#0D1117"))
            setBackgroundColor(Color.parseColor("#FF5252"))
            gravity = Gravity.CENTER
            setPadding(36, 36, 36, 36)
            // NEW_TASK is needed because the activity is started from a service context rather
            // than from an activity.
            setOnClickListener {
                startActivity(
                    Intent(this@FloatingOverlayService, StuckRescueActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
                // The bubble goes away once the rescue screen is opened.
                removeOverlay()
            }
        }
        showOverlay(bubble)
    }

    private fun showBarkley(task: String, minutes: Int) {
        val timer = TextView(this).apply {
            textSize = 28f
            setTextColor(Color.parseColor("#00E5FF"))
            gravity = Gravity.CENTER
        }
        val card = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.parseColor("#0D1117"))
            setPadding(36, 24, 36, 24)
            addView(TextView(this@FloatingOverlayService).apply {
                text = task
                textSize = 16f
                setTextColor(Color.parseColor("#E6EDF3"))
                gravity = Gravity.CENTER
            })
            addView(timer)
            // Tapping the card dismisses it and cancels its countdown.
            setOnClickListener { removeOverlay() }
        }
        // Without the permission nothing is shown and no countdown is scheduled.
        if (!showOverlay(card)) return

        // Captured and decremented by the runnable; 20 minutes start at 1200 seconds.
        var remainingSeconds = minutes * 60
        val step = object : Runnable {
            override fun run() {
                // Shows the value before decrementing: 1200 reads "20:00", and the run at 0 shows
                // "00:00" and posts nothing more.
                timer.text = String.format("%02d:%02d", remainingSeconds / 60, remainingSeconds % 60)
                if (remainingSeconds > 0) {
                    remainingSeconds--
                    handler.postDelayed(this, 1000)
                }
            }
        }
        // Kept so removeOverlay can cancel the pending step.
        countdown = step
        // Runs the first step at once so the timer shows the full time before the first second
        // passes.
        step.run()
    }

    /** Replaces whatever is shown with view. Without the draw-over-apps permission it adds nothing. */
    private fun showOverlay(view: View): Boolean {
        // Runs even when permission is missing, so a refused show still clears the previous
        // overlay.
        removeOverlay()
        if (!Settings.canDrawOverlays(this)) return false
        // TYPE_APPLICATION_OVERLAY is the window type for overlays over other apps from API 26;
        // older releases use TYPE_PHONE.
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        } else {
            @Suppress("DEPRECATION")
            WindowManager.LayoutParams.TYPE_PHONE
        }
        // The window is not focusable, so keyboard input stays with the app underneath; it sits in
        // the top end corner at its content size.
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            type,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        ).apply { gravity = Gravity.TOP or Gravity.END }
        windowManager.addView(view, params)
        overlayView = view
        return true
    }

    private fun removeOverlay() {
        // The countdown is cancelled before the view is removed, so no later step updates a
        // detached timer.
        countdown?.let { handler.removeCallbacks(it) }
        countdown = null
        overlayView?.let { windowManager.removeView(it) }
        overlayView = null
    }

    override fun onDestroy() {
        removeOverlay()
        super.onDestroy()
    }
}
