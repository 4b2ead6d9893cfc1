/*
 * Records 16 kHz mono 16-bit microphone audio on a background thread and hands the samples to a
 * native whisper model for transcription. The model loads at construction from a file in filesDir,
 * but only if that file exists, and its native handle is kept in contextPtr. Callers use
 * startCapture, then stopCaptureAndTranscribe, and finally destroy to release the recorder and
 * model. The recording thread and the caller share pcmBuffer, and every access to it synchronizes
 * on the list. Transcription returns "" when there is no audio, no model or a native error.
 */
package com.syrotix.tdha.ai

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

class WhisperBridge(private val context: Context) {

    companion object {
        /**
         * A load failure is swallowed here; the external calls then throw, and the Throwable
         * catches in init and transcription absorb that.
         */
        init {
            try {
                System.loadLibrary("whisper")
            } catch (e: UnsatisfiedLinkError) {}
        }
    }

    private external fun initModel(modelPath: String): Long
    private external fun transcribeBuffer(ctx: Long, pcmData: FloatArray, sampleRate: Int): String
    private external fun freeModel(ctx: Long)

    /**
     * 0 means no model is loaded; a nonzero value is the native handle from initModel, released by
     * destroy.
     */
    private var contextPtr: Long = 0L
    private var audioRecord: AudioRecord? = null
    private val isRecording = AtomicBoolean(false)
    private var recordingThread: Thread? = null
    private val sampleRate = 16000

    /**
     * The list grows for as long as capture runs, adding 16000 boxed floats per second of audio.
     */
    private val pcmBuffer = ArrayList<Float>()
    private val isJniLoaded = AtomicBoolean(false)

    init {
        try {
            val modelPath = File(context.filesDir, "whisper_tiny_q8_0.bin").absolutePath
            if (File(modelPath).exists()) {
                contextPtr = initModel(modelPath)
                // Marked loaded only when initModel returned a nonzero handle.
                isJniLoaded.set(contextPtr != 0L)
            }
        } catch (e: Throwable) {}
    }

    fun startCapture() {
        // A second start while recording is ignored, so the running capture and its buffer are
        // kept.
        if (isRecording.get()) return
        synchronized(pcmBuffer) { pcmBuffer.clear() }
        
        val minBufSize = AudioRecord.getMinBufferSize(
            sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT
        ) * 2
        
        audioRecord = AudioRecord(
            MediaRecorder.AudioSource.VOICE_RECOGNITION,
            sampleRate,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            minBufSize
        ).apply { startRecording() }
        
        // The flag is set before the thread starts, so the loop's first check already sees true.
        isRecording.set(true)
        
        recordingThread = Thread {
            val shortBuffer = ShortArray(1024)
            while (isRecording.get()) {
                val readCount = audioRecord?.read(shortBuffer, 0, shortBuffer.size) ?: 0
                if (readCount > 0) {
                    synchronized(pcmBuffer) {
                        for (i in 0 until readCount) {
                            // Scales 16-bit samples to floats: 16384 becomes 0.5, -32768 becomes
                            // -1.0, and 32767 becomes just under 1.0.
                            pcmBuffer.add(shortBuffer[i] / 32768f)
                        }
                    }
                }
            }
        }.apply {
            priority = Thread.MAX_PRIORITY
            start()
        }
    }

    fun stopCaptureAndTranscribe(): String {
        isRecording.set(false)
        try {
            // Waits at most 500 ms for the loop to see the cleared flag and exit.
            recordingThread?.join(500)
        } catch (_: Exception) {}
        
        recordingThread = null
        audioRecord?.stop()
        audioRecord?.release()
        audioRecord = null
        
        // The samples are copied and cleared under the same lock, so the next capture starts from
        // an empty buffer.
        val floatArray = synchronized(pcmBuffer) {
            val array = FloatArray(pcmBuffer.size) { pcmBuffer[it] }
            pcmBuffer.clear()
            array
        }
        
        if (floatArray.isEmpty()) return ""
        
        // Reads the handle into a local once, so the check and the native call use the same value.
        val ctx = contextPtr
        if (isJniLoaded.get() && ctx != 0L) {
            return try {
                transcribeBuffer(ctx, floatArray, sampleRate)
            } catch (e: Throwable) {
                ""
            }
        }
        return ""
    }

    /**
     * A capture still running is stopped and its recorder released. Zeroing the pointer after
     * freeing makes repeated calls no-ops. Later transcriptions return "".
     */
    fun destroy() {
        isRecording.set(false)
        try { recordingThread?.join(500) } catch (_: Exception) {}
        recordingThread = null
        audioRecord?.stop()
        audioRecord?.release()
        audioRecord = null
        val ctx = contextPtr
        if (ctx != 0L) {
            try { 
                freeModel(ctx) 
            } catch(e: Throwable) {} 
            contextPtr = 0L
        }
    }
}
