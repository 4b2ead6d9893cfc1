/*
 * Runs a repeating 10-second breathing cycle. phaseStep fires on the main looper, vibrates a cue,
 * reports the phase to the callback, flips the phase and reposts itself 5 s later. startPacing and
 * stopPacing add and remove that single runnable.
 */
package com.syrotix.tdha.haptics

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

/**
 * Paces breathing at 0.1 Hz: 5 s "inspire" then 5 s "expire", with a haptic cue at the start of
 * each phase. Timing runs on the main looper.
 */
class MeissnerHapticPacer(context: Context) {

    companion object {
        const val PHASE_MS = 5000L
        const val INSPIRE_CUE_MS = 80L
        const val EXPIRE_CUE_MS = 40L
    }

    private val vibrator: Vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
    } else {
        @Suppress("DEPRECATION")
        context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
    }
    private val handler = Handler(Looper.getMainLooper())
    private var onPhase: ((String) -> Unit)? = null
    /**
     * Reset to true by startPacing and flipped after every step.
     */
    private var inspire = true

    private val phaseStep = object : Runnable {
        override fun run() {
            val phase = if (inspire) "inspire" else "expire"
            // Inspire gets the longer 80 ms cue and expire gets 40 ms, so the two phases feel
            // different.
            tick(if (inspire) INSPIRE_CUE_MS else EXPIRE_CUE_MS)
            onPhase?.invoke(phase)
            inspire = !inspire
            handler.postDelayed(this, PHASE_MS)
        }
    }

    fun startPacing(onPhase: (String) -> Unit) {
        // Clears any pending step first, so calling startPacing twice does not leave two
        // interleaved cycles.
        handler.removeCallbacks(phaseStep)
        this.onPhase = onPhase
        inspire = true
        // The first step runs right away with "inspire", and "expire" follows 5 s later.
        handler.post(phaseStep)
    }

    fun stopPacing() {
        handler.removeCallbacks(phaseStep)
        onPhase = null
        // Also stops a cue that is still vibrating.
        vibrator.cancel()
    }

    fun tick(durationMs: Long) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(durationMs, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            @Suppress("DEPRECATION")
            vibrator.vibrate(durationMs)
        }
    }
}
