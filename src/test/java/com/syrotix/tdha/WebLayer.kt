package com.syrotix.tdha

import android.content.ComponentName
import android.content.pm.PackageInfo
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.webkit.WebView
import com.getcapacitor.Bridge
import com.getcapacitor.MessageHandler
import com.syrotix.tdha.audio.NeuroAudioService
import com.syrotix.tdha.stubs.AndroidKeyStoreProvider
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowWebView
import java.io.File
import java.security.Security
import java.time.Duration

/**
 * The start example: plays the web layer's part for MainActivity under Robolectric. Each line of the
 * JSON-lines file named by -Dcalls is a call {"pluginId", "methodName", "options"} (or {"waitMs"},
 * which lets that much looper time pass); it is posted to the bridge's "androidBridge" interface as
 * the web layer posts it, and each reply and event that comes back is printed. The tests drive the
 * bridge through this class too.
 *
 *   mvn -B -q test -Dtest=WebLayer -Dcalls=examples/calls.jsonl
 */
@RunWith(RobolectricTestRunner::class)
class WebLayer {

    lateinit var activity: MainActivity
    private lateinit var webView: WebView
    private var callbackCount = 0
    private var lastScript: String? = null
    private val mainLooper get() = shadowOf(Looper.getMainLooper())
    private val pluginLooper by lazy {
        val pluginThread = Bridge::class.java.getDeclaredField("handlerThread").apply { isAccessible = true }
        shadowOf((pluginThread.get(activity.bridge) as HandlerThread).looper)
    }

    /** Every reply and event so far, in the order they reached the web view. */
    val replies = mutableListOf<JSONObject>()

    @Test
    fun start() {
        launch()
        File(System.getProperty("calls")).forEachLine { line ->
            if (line.isBlank()) return@forEachLine
            val call = JSONObject(line)
            val received = if (call.has("waitMs")) {
                wait(call.getLong("waitMs"))
            } else {
                post(call.getString("pluginId"), call.getString("methodName"), call.optJSONObject("options") ?: JSONObject())
                pump()
            }
            received.forEach(::println)
        }
    }

    /** Starts MainActivity with the parts a device gives: its key store, WebView and bound audio service. */
    fun launch(): WebLayer {
        Security.removeProvider("AndroidKeyStore")
        Security.addProvider(AndroidKeyStoreProvider())
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
            packageName = "com.google.android.webview"
            versionName = "120.0.6099.230"
        })
        val app = RuntimeEnvironment.getApplication()
        val audioService = Robolectric.buildService(NeuroAudioService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, NeuroAudioService::class.java), audioService.onBind(null)
        )
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        webView = activity.bridge.webView
        pump()
        return this
    }

    /** Posts a call as the web layer does and returns its callback id. */
    fun post(pluginId: String, methodName: String, options: JSONObject = JSONObject()): String {
        val callbackId = (++callbackCount).toString()
        val message = JSONObject()
            .put("callbackId", callbackId)
            .put("pluginId", pluginId)
            .put("methodName", methodName)
            .put("options", options)
        (shadowOf(webView).getJavascriptInterface("androidBridge") as MessageHandler).postMessage(message.toString())
        return callbackId
    }

    /** Posts a call, runs it through, and returns its reply. */
    fun call(pluginId: String, methodName: String, options: JSONObject = JSONObject()): JSONObject {
        val callbackId = post(pluginId, methodName, options)
        return pump().first { it.getString("callbackId") == callbackId }
    }

    /** The events that have reached the listener added by the call callbackId. */
    fun events(callbackId: String) = replies.filter { it.getString("callbackId") == callbackId }.map { it.getJSONObject("data") }

    /** Runs the "CapacitorPlugins" looper and the main looper until both are idle; returns what reached the web view. */
    fun pump(): List<JSONObject> {
        val received = mutableListOf<JSONObject>()
        do {
            pluginLooper.idle()
            while (!mainLooper.isIdle) {
                mainLooper.runOneTask()
                val script = shadowOf(webView).lastEvaluatedJavascript
                if (script !== lastScript && script.startsWith("window.Capacitor.fromNative(")) {
                    received += JSONObject(script.removePrefix("window.Capacitor.fromNative(").removeSuffix(")"))
                }
                lastScript = script
            }
        } while (!pluginLooper.isIdle || !mainLooper.isIdle)
        replies += received
        return received
    }

    /** Lets ms of looper time pass, running each task when it falls due. */
    fun wait(ms: Long): List<JSONObject> {
        val end = SystemClock.uptimeMillis() + ms
        val received = pump().toMutableList()
        while (true) {
            val next = mainLooper.nextScheduledTaskTime.toMillis()
            if (next == 0L || next > end) break
            ShadowSystemClock.advanceBy(Duration.ofMillis(next - SystemClock.uptimeMillis()))
            received += pump()
        }
        ShadowSystemClock.advanceBy(Duration.ofMillis(end - SystemClock.uptimeMillis()))
        return received + pump()
    }
}
