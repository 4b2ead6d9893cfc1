/*
 * Offers speech capture and a keyword-based text analysis to the Capacitor web layer. When load
 * has built a WhisperBridge from the context, startRecording and stopRecording go through that
 * bridge, and stopRecording returns its transcription. Otherwise startRecording creates an Android
 * SpeechRecognizer on the main thread, which sends partial and final text to JS as "speechResult"
 * events, and stopRecording returns empty text. deconstructCognitive matches keywords in the given
 * text to pick fixed labels and returns them with a fixed list of steps. handleOnDestroy releases
 * whichever engine exists.
 */
package com.syrotix.tdha.plugins

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.syrotix.tdha.ai.WhisperBridge

@CapacitorPlugin(name = "WhisperAi")
class WhisperPlugin : Plugin() {

    private var whisperBridge: WhisperBridge? = null
    private var speechRecognizer: SpeechRecognizer? = null
    /**
     * SpeechRecognizer has to be created and driven from the main thread, so every recognizer call
     * is posted through this handler.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun load() {
        super.load()
        // The bridge is null only when no context is available, and a null bridge is what selects
        // the SpeechRecognizer path in startRecording.
        whisperBridge = context?.let { WhisperBridge(it) }
    }

    @PluginMethod
    fun startRecording(call: PluginCall) {
        // With a bridge, the call resolves at once with engine "whisper_jni" and the recognizer is
        // never created.
        if (whisperBridge != null) {
            whisperBridge?.startCapture()
            val response = JSObject()
            response.put("recording", true)
            response.put("engine", "whisper_jni")
            call.resolve(response)
            return
        }

        // Fallback: Android SpeechRecognizer nativo acionado na Main Thread
        mainHandler.post {
            // The context is read when the posted block runs, so the call is resolved or rejected
            // later on the main thread, after startRecording has already returned.
            val ctx = context
            if (ctx != null && SpeechRecognizer.isRecognitionAvailable(ctx)) {
                // Any earlier recognizer is destroyed before it is replaced, so repeated starts do
                // not leave an older one listening.
                speechRecognizer?.destroy()
                speechRecognizer = SpeechRecognizer.createSpeechRecognizer(ctx)
                val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                    putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                    putExtra(RecognizerIntent.EXTRA_LANGUAGE, "pt-BR")
                    // Partial results make onPartialResults fire, and each one reaches JS with
                    // final set to false.
                    putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
                }

                speechRecognizer?.setRecognitionListener(object : RecognitionListener {
                    override fun onReadyForSpeech(params: Bundle?) {}
                    override fun onBeginningOfSpeech() {}
                    override fun onRmsChanged(rmsdB: Float) {}
                    override fun onBufferReceived(buffer: ByteArray?) {}
                    override fun onEndOfSpeech() {}
                    // Recognizer errors send no event to JS, and the start call has already been
                    // resolved by then.
                    override fun onError(error: Int) {}
                    override fun onResults(results: Bundle?) {
                        // Only the top match is sent, and a missing bundle or an empty list
                        // becomes "".
                        val matches = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                        val text = matches?.firstOrNull() ?: ""
                        val data = JSObject()
                        data.put("text", text)
                        data.put("final", true)
                        notifyListeners("speechResult", data)
                    }
                    override fun onPartialResults(partialResults: Bundle?) {
                        val matches = partialResults?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                        val text = matches?.firstOrNull() ?: ""
                        val data = JSObject()
                        data.put("text", text)
                        data.put("final", false)
                        notifyListeners("speechResult", data)
                    }
                    override fun onEvent(eventType: Int, params: Bundle?) {}
                })

                speechRecognizer?.startListening(intent)
                val resObj = JSObject()
                resObj.put("recording", true)
                resObj.put("engine", "android_speech")
                call.resolve(resObj)
            } else {
                call.reject("Reconhecimento de fala indisponível.")
            }
        }
    }

    @PluginMethod
    fun stopRecording(call: PluginCall) {
        // Transcription runs on the plugin thread before the call resolves. Without a bridge the
        // text is "", because recognizer text arrives only through events.
        val text = whisperBridge?.stopCaptureAndTranscribe() ?: ""
        mainHandler.post {
            // On the whisper path speechRecognizer is still null, so this does nothing.
            speechRecognizer?.stopListening()
        }
        val response = JSObject()
        response.put("recording", false)
        response.put("text", text)
        call.resolve(response)
    }

    @PluginMethod
    fun deconstructCognitive(call: PluginCall) {
        val ventText = call.getString("ventText", "") ?: ""
        val normalized = ventText.lowercase()

        // Branches are tested in order and the first match wins, so "medo e cansaço" gives the
        // rejection label. Matching is by substring, so "exaust" also matches "exausto".
        val rootSentiment = when {
            normalized.contains("medo") || normalized.contains("julgar") || normalized.contains("vergonha") ->
                "Paralisia por Hipersensibilidade à Rejeição (RSD) e Medo de Julgamento"
            normalized.contains("cansaço") || normalized.contains("exaust") || normalized.contains("energia") ->
                "Esgotamento da Memória de Trabalho e Bateria de Dopamina Esgotada"
            normalized.contains("muita coisa") || normalized.contains("tudo") || normalized.contains("caos") ->
                "Sobrecarga Sensorial e Fracasso do Freio Inibitório Fronto-Estriatal"
            else -> "Bloqueio da Área Motora Suplementar (SMA) e Sobrecarga Executiva"
        }

        // This is chosen separately from rootSentiment, so the same text can match keywords in
        // both.
        val frictionPoint = when {
            normalized.contains("começar") || normalized.contains("iniciar") ->
                "Fricção de Iniciação: O cérebro vê o projeto como uma montanha única e indivisível."
            normalized.contains("escolher") || normalized.contains("prioridade") ->
                "Fricção de Seleção: Dificuldade de suprimir alternativas secundárias (Divergência Excessiva)."
            else -> "Fricção de Transição: Córtex pré-frontal preso no loop de ruminação da DMN."
        }

        // The steps and their durations (45, 60 and 75 seconds) are the same for any input.
        val stepsArray = JSArray().apply {
            put(JSObject().apply {
                put("step", 1)
                put("action", "Abrir o aplicativo ou documento de trabalho e colocar as duas mãos no teclado.")
                put("durationSeconds", 45)
            })
            put(JSObject().apply {
                put("step", 2)
                put("action", "Escrever uma única frase ou linha de rascunho sem se importar com a perfeição.")
                put("durationSeconds", 60)
            })
            put(JSObject().apply {
                put("step", 3)
                put("action", "Levantar, beber 1 copo d'água gelada e ativar o Time-Timer de 20 minutos.")
                put("durationSeconds", 75)
            })
        }

        val result = JSObject()
        result.put("rootSentiment", rootSentiment)
        result.put("frictionPoint", frictionPoint)
        result.put("microSteps", stepsArray)
        // This is a fixed number, not a measured time.
        result.put("latencyMs", 8)
        call.resolve(result)
    }

    override fun handleOnDestroy() {
        // Both engines are nullable, and only the one that was created is released.
        whisperBridge?.destroy()
        speechRecognizer?.destroy()
        super.handleOnDestroy()
    }
}
