/*
 * Drives the FloatingOverlay plugin through WebLayer and checks the overlay windows that
 * FloatingOverlayService adds under Robolectric. Android does not run started services here, so
 * overlay() passes each intent the plugin started to one shared service controller and then reads
 * the window manager's views. That service must live across calls, because a later command such as
 * hideOverlay has to reach the same instance that showed the bubble. The last test checks
 * StuckRescueActivity on its own, by clicking its buttons by position.
 */
package com.syrotix.tdha

import android.content.Intent
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import com.syrotix.tdha.overlay.FloatingOverlayService
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class FloatingOverlayTest {
    /**
     * A new instance is made for each test, so each test launches its own MainActivity on first
     * use.
     */
    private val web by lazy { WebLayer().launch() }
    /**
     * This is created at the first started intent and then reused. Each later command therefore
     * reaches the service instance that already holds the shown views.
     */
    private var service: ServiceController<FloatingOverlayService>? = null

    /** Calls the plugin, delivers the intents it started to the service, as Android does, and returns the overlays shown. */
    private fun overlay(method: String, options: JSONObject = JSONObject()): List<View> {
        web.call("FloatingOverlay", method, options)
        val app = shadowOf(web.activity.application)
        // nextStartedService removes each intent it returns. The loop passes every pending intent
        // in order and stops at null.
        while (true) {
            val intent = app.nextStartedService ?: break
            val controller = service ?: Robolectric.buildService(FloatingOverlayService::class.java).create()
            // Every command is sent with flags 0 and startId 1.
            service = controller.withIntent(intent).startCommand(0, 1)
        }
        // Only TYPE_APPLICATION_OVERLAY windows count, so the activity's own windows never show up
        // in the result.
        return Shadow.extract<ShadowWindowManagerImpl>(web.activity.getSystemService(WindowManager::class.java)).views
            .filter { (it.layoutParams as WindowManager.LayoutParams).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY }
    }

    /**
     * Walks the tree depth first, in child order. A Button is a TextView, so its label is
     * included, giving for example ["Relatório", "02:00"] for the card.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun checksAndRequestsTheDrawOverAppsPermission() {
        ShadowSettings.setCanDrawOverlays(false)
        assertFalse(web.call("FloatingOverlay", "checkPermission").getJSONObject("data").getBoolean("granted"))
        web.call("FloatingOverlay", "requestPermission")
        // Without the permission, the request opens the system screen where the user grants
        // drawing over other apps.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(web.activity).nextStartedActivity.action)

        ShadowSettings.setCanDrawOverlays(true)
        assertTrue(web.call("FloatingOverlay", "checkPermission").getJSONObject("data").getBoolean("granted"))
        web.call("FloatingOverlay", "requestPermission")
        // The first nextStartedActivity call took that screen's intent, so null here means the
        // request started nothing once the permission was granted.
        assertNull(shadowOf(web.activity).nextStartedActivity)
    }

    @Test
    fun sosBubbleOpensTheRescueScreen() {
        ShadowSettings.setCanDrawOverlays(true)
        val views = overlay("showSosStuck")
        assertEquals(listOf("SOS"), texts(views.single()))
        views.single().performClick()
        val started = shadowOf(web.activity.application).nextStartedActivity
        assertEquals(StuckRescueActivity::class.java.name, started.component!!.className)
        // The start comes from the application rather than an activity, so the intent needs
        // NEW_TASK.
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        // checkPermission starts no command; it is used only to read the overlays. An empty list
        // means the bubble removed itself after the click.
        assertTrue(overlay("checkPermission").isEmpty())
    }

    @Test
    fun barkleyCardCountsDownReplacesTheBubbleAndHides() {
        ShadowSettings.setCanDrawOverlays(true)
        overlay("showSosStuck")
        val views = overlay("showBarkleyCard", JSONObject().put("task", "Relatório").put("minutes", 2))
        // single() also proves the card replaced the SOS bubble. The 2 minutes show as "02:00".
        assertEquals(listOf("Relatório", "02:00"), texts(views.single()))
        web.wait(1000)
        // One second of looper time takes the countdown to "01:59", so the countdown runs on main
        // looper tasks.
        assertEquals(listOf("Relatório", "01:59"), texts(views.single()))
        assertTrue(overlay("hideOverlay").isEmpty())
    }

    @Test
    fun withoutPermissionNothingIsShown() {
        ShadowSettings.setCanDrawOverlays(false)
        assertTrue(overlay("showSosStuck").isEmpty())
        assertTrue(overlay("showBarkleyCard").isEmpty())
    }

    @Test
    fun rescueScreenOpensThePlatformOrIsDismissed() {
        // Each button finishes its screen, so each case needs its own activity.
        val (open, dismiss) = List(2) { Robolectric.buildActivity(StuckRescueActivity::class.java).setup().get() }
        fun button(screen: StuckRescueActivity, index: Int) =
            (screen.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(index) as Button

        button(open, 2).performClick()
        val started = shadowOf(open).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        // assertEquals requires exactly NEW_TASK and CLEAR_TOP, with no other flags.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP, started.flags)
        assertTrue(open.isFinishing)

        button(dismiss, 3).performClick()
        assertTrue(dismiss.isFinishing)
        assertNull(shadowOf(dismiss).nextStartedActivity)
    }
}
