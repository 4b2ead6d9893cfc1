package com.syrotix.tdha.audio

import java.util.Random
import kotlin.math.sin
import kotlin.ranges.coerceIn

/**
 * Bioacoustic Digital Signal Processing (DSP) Core.
 * Generates brown noise buffers and stereo binaural carrier phase shifts
 * into interleaved stereo float arrays.
 */
class BioacousticDspCore(val sampleRate: Int = 44100) {

    // Brownian noise random-walk state
    private var brownLeft = 0.0f
    private var brownRight = 0.0f
    
    // DC Offset High-Pass Filter state for Brown Noise
    private var dcBlockerPrevInL = 0.0f
    private var dcBlockerPrevOutL = 0.0f
    private var dcBlockerPrevInR = 0.0f
    private var dcBlockerPrevOutR = 0.0f

    // Parallel Stereo Waveform phase tracking for strict phase continuity
    private var phaseLeft = 0.0
    private var phaseRight = 0.0

    private val random = Random()

    // Pink noise row state, seeded with random values at construction
    private val pinkRows = 16
    private val pinkState = FloatArray(pinkRows)
    private var pinkRunningSum = 0.0f
    private var pinkIndex = 0

    init {
        for (i in 0 until pinkRows) {
            pinkState[i] = (random.nextFloat() * 2f - 1f) / pinkRows
            pinkRunningSum += pinkState[i]
        }
    }

    /**
     * Fills interleaved stereo array [offset, offset+length] with low-frequency Brown Noise.
     * @param buffer Interleaved float array.
     * @param offset Starting index.
     * @param length Length of float array segment to fill.
     * @param gain Linear amplitude scale (0.0 to 1.0).
     */
    fun fillBrownNoise(buffer: FloatArray, offset: Int, length: Int, gain: Float) {
        val end = offset + length
        // Writes come in interleaved L/R pairs, so length should be even and offset + length must
        // not exceed buffer.size. With an odd length, the last pair writes one index past the
        // segment.
        for (i in offset until end step 2) {
            // Brown noise synthesis (-6dB/octave low-pass Brownian random walk)
            val whiteL = (random.nextFloat() * 2f - 1f) * 0.1f
            // This is a leaky integrator with pole 1/1.02 ≈ 0.98. Because white noise stays within
            // ±0.1, the state stays within ±0.1: the fixed point of (b + 0.002) / 1.02 is 0.1.
            brownLeft = (brownLeft + (0.02f * whiteL)) / 1.02f
            // First-order DC offset blocker to center amplitude dynamically
            val outputL = brownLeft - dcBlockerPrevInL + 0.995f * dcBlockerPrevOutL
            dcBlockerPrevInL = brownLeft
            dcBlockerPrevOutL = outputL
            
            val whiteR = (random.nextFloat() * 2f - 1f) * 0.1f
            brownRight = (brownRight + (0.02f * whiteR)) / 1.02f
            val outputR = brownRight - dcBlockerPrevInR + 0.995f * dcBlockerPrevOutR
            dcBlockerPrevInR = brownRight
            dcBlockerPrevOutR = outputR

            // Amplitude scale and clamp to prevent DAC distortion
            buffer[i] = (outputL * gain * 3.5f).coerceIn(-1.0f, 1.0f)
            buffer[i + 1] = (outputR * gain * 3.5f).coerceIn(-1.0f, 1.0f)
        }
    }

    /**
     * Fills interleaved stereo buffer with true pure sine waves:
     * Left channel = carrierFreq
     * Right channel = carrierFreq + binauralBeat
     * @param buffer Interleaved float array.
     * @param offset Starting index.
     * @param length Length of float array segment to fill.
     * @param carrierFreq Base carrier wave frequency (e.g. 200Hz).
     * @param binauralBeat Wave beat target frequency (e.g. 5.0Hz).
     * @param gain Scale target (0.0 to 1.0).
     */
    fun fillBinauralBeats(
        buffer: FloatArray,
        offset: Int,
        length: Int,
        carrierFreq: Double,
        binauralBeat: Double,
        gain: Float
    ) {
        // At 44100 Hz, a 200 Hz carrier advances about 0.0285 rad per frame. A 5 Hz beat puts the
        // right channel at 205 Hz.
        val phaseStepL = 2 * Math.PI * carrierFreq / sampleRate
        val phaseStepR = 2 * Math.PI * (carrierFreq + binauralBeat) / sampleRate
        
        val end = offset + length
        for (i in offset until end step 2) {
            val sampleL = (sin(phaseLeft) * gain).toFloat()
            val sampleR = (sin(phaseRight) * gain).toFloat()
            
            // Gain is not range-checked, so values above 1 clip here.
            buffer[i] = sampleL.coerceIn(-1.0f, 1.0f)
            buffer[i + 1] = sampleR.coerceIn(-1.0f, 1.0f)
            
            // Phase continuity wrapping to eliminate periodic clicking artifacts
            phaseLeft += phaseStepL
            // One subtraction is enough only while the step is below 2π, which means the frequency
            // must stay under sampleRate.
            if (phaseLeft >= 2 * Math.PI) phaseLeft -= 2 * Math.PI
            
            phaseRight += phaseStepR
            if (phaseRight >= 2 * Math.PI) phaseRight -= 2 * Math.PI
        }
    }

    /**
     * Combined binaural tone (40Hz beat by default) mixed with Brown Noise.
     */
    fun fillBrownPlusGamma(
        buffer: FloatArray,
        offset: Int,
        length: Int,
        carrierFreq: Double = 200.0,
        beatFreq: Double = 40.0,
        brownGain: Float = 0.65f,
        gammaGain: Float = 0.35f
    ) {
        val phaseStepL = 2 * Math.PI * carrierFreq / sampleRate
        // The defaults give 200 Hz on the left and 240 Hz on the right, a 40 Hz difference.
        val phaseStepR = 2 * Math.PI * (carrierFreq + beatFreq) / sampleRate
        
        val end = offset + length
        for (i in offset until end step 2) {
            // 1. Brown Noise generation (Left & Right)
            val whiteL = (random.nextFloat() * 2f - 1f) * 0.1f
            brownLeft = (brownLeft + (0.02f * whiteL)) / 1.02f
            val brownL = brownLeft - dcBlockerPrevInL + 0.995f * dcBlockerPrevOutL
            dcBlockerPrevInL = brownLeft
            dcBlockerPrevOutL = brownL
            
            val whiteR = (random.nextFloat() * 2f - 1f) * 0.1f
            brownRight = (brownRight + (0.02f * whiteR)) / 1.02f
            val brownR = brownRight - dcBlockerPrevInR + 0.995f * dcBlockerPrevOutR
            dcBlockerPrevInR = brownRight
            dcBlockerPrevOutR = brownR
            
            // 2. Binaural sine generation
            val gammaL = sin(phaseLeft).toFloat()
            val gammaR = sin(phaseRight).toFloat()
            
            // Phase and noise state are shared with the other fill methods, so switching between
            // them continues each waveform without a jump.
            phaseLeft += phaseStepL
            if (phaseLeft >= 2 * Math.PI) phaseLeft -= 2 * Math.PI
            
            phaseRight += phaseStepR
            if (phaseRight >= 2 * Math.PI) phaseRight -= 2 * Math.PI
            
            // 3. Mix and scale into interleaved buffer
            val mixedL = (brownL * brownGain * 3.5f) + (gammaL * gammaGain)
            val mixedR = (brownR * brownGain * 3.5f) + (gammaR * gammaGain)
            
            buffer[i] = mixedL.coerceIn(-1.0f, 1.0f)
            buffer[i + 1] = mixedR.coerceIn(-1.0f, 1.0f)
        }
    }

    /**
     * This clears the noise, DC blocker and phase state. The pink-noise rows and the Random
     * generator are left as they are.
     */
    fun reset() {
        brownLeft = 0f
        brownRight = 0f
        dcBlockerPrevInL = 0f
        dcBlockerPrevOutL = 0f
        dcBlockerPrevInR = 0f
        dcBlockerPrevOutR = 0f
        phaseLeft = 0.0
        phaseRight = 0.0
    }
}
