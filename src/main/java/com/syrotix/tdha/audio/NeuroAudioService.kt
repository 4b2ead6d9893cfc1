/*
 * Generates sound on a worker thread and plays it through a streaming AudioTrack while the service
 * runs in the foreground. onStartCommand promotes the service with a media-playback notification.
 * startAudio, setVolume and stopAudio are called on the instance returned through LocalBinder.
 * startAudio builds a fresh track and a thread that, in a loop, fills one block of float samples
 * from BioacousticDspCore and writes it with a blocking call. stopStream ends that loop, waits for
 * the thread, then frees the track and resets the generator. The volatile playing and gain fields
 * are the state the caller and the worker share.
 */
package com.syrotix.tdha.audio

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Binder
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Streams the sound tracks that BioacousticDspCore generates into an AudioTrack, in the
 * foreground. NeuroAudioPlugin binds to it in-process through LocalBinder.
 */
class NeuroAudioService : Service() {

    companion object {
        const val CHANNEL_ID = "neuro_audio_playback"
        private const val NOTIFICATION_ID = 5001
        /**
         * At 44100 frames per second, one write of FRAMES_PER_WRITE frames covers about 23.2 ms of
         * sound.
         */
        private const val SAMPLE_RATE = 44100
        // Interleaved stereo: 1024 frames are 2048 floats per write.
        private const val FRAMES_PER_WRITE = 1024
    }

    inner class LocalBinder : Binder() {
        /**
         * Hands out the service object itself, which works only for callers in the same process.
         */
        fun getService(): NeuroAudioService = this@NeuroAudioService
    }

    private val binder = LocalBinder()
    private val dsp = BioacousticDspCore(SAMPLE_RATE)
    private var audioTrack: AudioTrack? = null
    private var streamThread: Thread? = null
    /**
     * Written by stopStream on the calling thread and read by the worker loop; volatile so the
     * loop sees false and exits.
     */
    @Volatile private var playing = false
    /**
     * Read once per block, so setVolume takes effect on the next fill; no range is enforced here.
     */
    @Volatile private var gain = 0.8f

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist from API 26; creating one again with the same id does not add a
            // second channel.
            notificationManager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "NeuroAudio", NotificationManager.IMPORTANCE_LOW)
            )
        }
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("NeuroAudio")
            .setContentText("Trilha sonora em reprodução")
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setOngoing(true)
            .build()
        // The ongoing notification stays until stopAudio removes it.
        ServiceCompat.startForeground(
            this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
        )
        // If the system kills the service it is not recreated; sound returns only when startAudio
        // is called again.
        return START_NOT_STICKY
    }

    fun startAudio(type: String, volume: Float, carrierFreq: Double, binauralFreq: Double) {
        // The plugin has just asked for the foreground again, so only the stream stops here.
        stopStream()
        gain = volume
        val format = AudioFormat.Builder()
            .setSampleRate(SAMPLE_RATE)
            .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
            .setEncoding(AudioFormat.ENCODING_PCM_FLOAT)
            .build()
        // Holds 2048 floats, left and right interleaved, and is reused for every block by the one
        // worker thread.
        val samples = FloatArray(FRAMES_PER_WRITE * 2)
        // Float PCM goes out in the platform's byte order, as the ByteBuffer write expects.
        val bytes = ByteBuffer.allocateDirect(samples.size * 4).order(ByteOrder.nativeOrder())
        // With 8192 bytes per write, the track buffer is 32768 bytes, which is 4096 stereo float
        // frames, about 93 ms at 44100 Hz.
        val track = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            )
            .setAudioFormat(format)
            // Room for four writes.
            .setBufferSizeInBytes(bytes.capacity() * 4)
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
        audioTrack = track
        // Set before the thread starts so its first loop check sees true.
        playing = true
        track.play()
        streamThread = Thread {
            while (playing) {
                // type is fixed for the life of this thread, and anything other than the two named
                // types plays brown noise; with gain 0.8, brown_gamma mixes its parts at 0.52 and
                // 0.28.
                when (type) {
                    "binaural" -> dsp.fillBinauralBeats(samples, 0, samples.size, carrierFreq, binauralFreq, gain)
                    // The volume scales both parts of the default mix.
                    "brown_gamma" -> dsp.fillBrownPlusGamma(
                        samples, 0, samples.size, carrierFreq, binauralFreq, 0.65f * gain, 0.35f * gain
                    )
                    else -> dsp.fillBrownNoise(samples, 0, samples.size, gain)
                }
                // Resets the position to 0 so the float view below starts at byte 0 and the write
                // reads the whole block.
                bytes.clear()
                // The float view shares the byte buffer's memory, so putting 2048 floats fills all
                // 8192 bytes.
                bytes.asFloatBuffer().put(samples)
                // WRITE_BLOCKING waits for room in the track, which paces the loop to playback
                // speed instead of spinning.
                track.write(bytes, bytes.capacity(), AudioTrack.WRITE_BLOCKING)
            }
        }.apply { start() }
    }

    fun setVolume(volume: Float) {
        gain = volume
    }

    fun stopAudio() {
        stopStream()
        // Removes the notification and leaves the foreground state; the service itself is not
        // stopped here.
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
    }

    private fun stopStream() {
        // The worker sees this after its current blocking write returns, so the join below
        // normally waits about one block.
        playing = false
        // The thread must be gone before stop and release so it never writes to a released track,
        // and before dsp.reset so a reset never runs during a fill.
        streamThread?.join()
        streamThread = null
        audioTrack?.let {
            it.stop()
            it.release()
        }
        audioTrack = null
        dsp.reset()
    }

    override fun onDestroy() {
        // Ends the stream and the foreground state if the service is destroyed while still
        // playing.
        stopAudio()
        super.onDestroy()
    }
}
