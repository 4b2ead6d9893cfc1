/*
 * Checks the WhisperAi plugin. Recording runs against a scripted microphone fed through
 * ShadowAudioRecord, and deconstructCognitive is checked separately. record() installs the
 * microphone and launches the app. It then starts recording and waits until the whole second has
 * been read before stopping. The transcript depends only on whether the model file exists in
 * filesDir.
 */
package com.syrotix.tdha

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAudioRecord
import java.io.File

@RunWith(RobolectricTestRunner::class)
class WhisperAiTest {
    /**
     * 16000 samples are one second at 16 kHz.
     */
    private var samplesLeft = 16000

    /** The microphone: one second at 16 kHz at half of full scale, then silence. */
    private val microphone = object : ShadowAudioRecord.AudioRecordSource {
        override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
            // Inside an object expression, `this` is the microphone object itself, so this lock is
            // the one record() takes with synchronized(microphone).
            synchronized(this) {
                val count = minOf(sizeInShorts, samplesLeft)
                // 16384 is half of the 16-bit full scale of 32768.
                audioData.fill(16384, offsetInShorts, offsetInShorts + count)
                samplesLeft -= count
                return count
            }
        }
    }

    @After
    fun clearMicrophone() = ShadowAudioRecord.clearSource()

    private fun record(): JSONObject {
        ShadowAudioRecord.setSource(microphone)
        val web = WebLayer().launch()
        assertEquals("whisper_jni", web.call("WhisperAi", "startRecording").getJSONObject("data").getString("engine"))
        // Polls every 5 ms, for at most about 5 s, until all samples have been read.
        repeat(1000) { if (synchronized(microphone) { samplesLeft } > 0) Thread.sleep(5) }
        return web.call("WhisperAi", "stopRecording").getJSONObject("data")
    }

    @Test
    fun recordingGivesTheEnginesTranscript() {
        // The model file is in place, as a download leaves it.
        File(RuntimeEnvironment.getApplication().filesDir, "whisper_tiny_q8_0.bin").writeBytes(ByteArray(16))
        // 16000 samples at 16000 Hz give 1.00 s, and 16384 / 32768 gives a peak of 0.50.
        assertEquals("[1.00 s de áudio, pico 0.50]", record().getString("text"))
    }

    @Test
    fun withoutAModelTheTranscriptIsEmpty() {
        // Without the model file, the recording still succeeds but the text is empty.
        assertEquals("", record().getString("text"))
    }

    @Test
    fun deconstructsTheVentByTheFirstMatchingRootAndFriction() {
        val web = WebLayer().launch()
        fun deconstruct(vent: String) =
            web.call("WhisperAi", "deconstructCognitive", JSONObject().put("ventText", vent)).getJSONObject("data")
        // Keeps only the first word of rootSentiment and the part of frictionPoint before the
        // colon.
        fun rootAndFriction(vent: String) = deconstruct(vent).let {
            it.getString("rootSentiment").substringBefore(" ") + "/" + it.getString("frictionPoint").substringBefore(":")
        }
        // The upper-case "MEDO" still matches.
        assertEquals("Paralisia/Fricção de Iniciação", rootAndFriction("MEDO de começar tudo"))
        assertEquals("Esgotamento/Fricção de Seleção", rootAndFriction("sem energia para escolher"))
        assertEquals("Sobrecarga/Fricção de Transição", rootAndFriction("caos"))
        // An empty vent falls through to Bloqueio with Transição.
        assertEquals("Bloqueio/Fricção de Transição", rootAndFriction(""))

        val steps = deconstruct("qualquer coisa").getJSONArray("microSteps")
        // Any vent gives three micro steps of 45, 60 and 75 seconds.
        assertEquals(listOf(45, 60, 75), (0 until steps.length()).map { steps.getJSONObject(it).getInt("durationSeconds") })
    }
}
