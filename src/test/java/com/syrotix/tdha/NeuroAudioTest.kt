/*
 * Checks NeuroAudio's playback by listening to what Robolectric's AudioTrack shadow reports as
 * written. The audio is written on another thread. The listener records the track, the latest
 * buffer and a count of writes, and nextWrite polls that count, so both take the same lock.
 */
package com.syrotix.tdha

import android.content.ComponentName
import android.media.AudioTrack
import com.syrotix.tdha.audio.NeuroAudioService
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class NeuroAudioTest {
    private val web by lazy { WebLayer().launch() }
    private var writes = 0
    private var lastWrite = FloatArray(0)
    private var track: AudioTrack? = null
    /**
     * In a Kotlin lambda, `this` is the test instance, so the listener and nextWrite lock the same
     * object.
     */
    private val listener = ShadowAudioTrack.OnAudioDataWrittenListener { audioTrack, bytes, _ ->
        val samples = FloatArray(bytes.size / 4)
        ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder()).asFloatBuffer().get(samples)
        synchronized(this) {
            track = audioTrack
            lastWrite = samples
            writes++
        }
    }

    @Before
    fun listen() = ShadowAudioTrack.addAudioDataListener(listener)

    @After
    fun stop() {
        web.call("NeuroAudio", "stopSoundTrack")
        ShadowAudioTrack.removeAudioDataListener(listener)
    }

    /** Waits for two more writes and returns the last one. */
    private fun nextWrite(): FloatArray {
        // Waiting for two writes rather than one means at least one of them began after this call,
        // so it reflects any change just made.
        val target = synchronized(this) { writes } + 2
        // Polls every 5 ms for up to about 5 s, then fails.
        repeat(1000) {
            synchronized(this) { if (writes >= target) return lastWrite }
            Thread.sleep(5)
        }
        throw AssertionError("no audio written")
    }

    private fun play(type: String, volume: Double = 0.8) = web.call(
        "NeuroAudio", "startSoundTrack",
        JSONObject().put("type", type).put("volume", volume).put("carrierFreq", 200.0).put("binauralFreq", 40.0)
    )

    private fun peak(samples: FloatArray) = samples.maxOf { abs(it) }

    /** Sign changes of one channel of interleaved stereo samples. */
    private fun crossings(samples: FloatArray, channel: Int) =
        (channel + 2 until samples.size step 2).count { (samples[it] >= 0) != (samples[it - 2] >= 0) }

    @Test
    fun playsEachTrackThenStopsAndReleases() {
        // Each track is started without stopping the previous one, and each must produce sound
        // above 0.01.
        for (type in listOf("brown", "binaural", "brown_gamma")) {
            assertTrue(play(type).getBoolean("success"))
            assertTrue(type, peak(nextWrite()) > 0.01f)
        }

        play("binaural")
        val samples = nextWrite()
        // 1024 frames at 44100 Hz: 200 Hz on the left crosses zero about 9.3 times, 240 Hz on the right 11.1.
        assertEquals(9.3, crossings(samples, 0).toDouble(), 1.0)
        assertEquals(11.1, crossings(samples, 1).toDouble(), 1.0)

        web.call("NeuroAudio", "stopSoundTrack")
        val stoppedAt = synchronized(this) { writes }
        Thread.sleep(50)
        // No write in the 50 ms after stopping shows that the writing thread has ended.
        assertEquals(stoppedAt, synchronized(this) { writes })
        // STATE_UNINITIALIZED shows that the track was released, not only stopped.
        assertEquals(AudioTrack.STATE_UNINITIALIZED, track!!.state)
    }

    @Test
    fun setVolumeChangesTheLevelOfWhatIsPlaying() {
        play("binaural", 0.8)
        // The binaural peak follows the volume: 0.8 gives about 0.8, and after setVolume, 0.2
        // gives about 0.2, within 0.01.
        assertEquals(0.8f, peak(nextWrite()), 0.01f)
        web.call("NeuroAudio", "setVolume", JSONObject().put("volume", 0.2))
        assertEquals(0.2f, peak(nextWrite()), 0.01f)
    }

    @Test
    fun aTrackStartedWhileTheServiceIsDisconnectedPlaysOnceItConnects() {
        // pump lets the activity's bind reach its connection. There must be exactly one
        // connection.
        web.pump()
        val app = RuntimeEnvironment.getApplication()
        val connection = shadowOf(app).boundServiceConnections.single()
        val name = ComponentName(app, NeuroAudioService::class.java)
        connection.onServiceDisconnected(name)
        play("brown")
        // The connection is restored with a new service's binder. The track that was started while
        // disconnected must then play.
        connection.onServiceConnected(name, Robolectric.buildService(NeuroAudioService::class.java).create().get().onBind(null))
        web.pump()
        assertTrue(peak(nextWrite()) > 0.01f)
    }
}
