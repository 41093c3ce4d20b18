/*
 * Drives MainActivity under Robolectric and checks what its WebView page and the AndroidVPN
 * JavaScript bridge do, without running the VPN service itself. Each test gets a fresh activity
 * through the field initialisers and reaches the bridge through the interface registered on the
 * shadow WebView. Effects are read back from shadows: the next started service Intent, the next
 * activity-for-result request, the last evaluated script, the vibrator and the latest toast.
 * Script pushed to the page is queued on the main looper, so pageScript idles it before reading.
 * nextService consumes one Intent per call, so a later call sees only later starts.
 */
package co.torvarex.softcloud.vpn

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Looper
import android.os.VibratorManager
import android.view.ViewGroup
import android.webkit.WebView
import java.net.ServerSocket
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService

/** Jobs 1-10: MainActivity as Robolectric starts it, the bridge as the page finds it. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * Runs the whole create, start and resume lifecycle, so the WebView and bridge exist before
     * the fields below read them; JUnit makes a new instance, hence a new activity, for every
     * test.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * Assumes the WebView is the first child of the content view; a layout that wraps it makes
     * this cast fail.
     */
    private val webView = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
    private val bridge = shadowOf(webView).getJavascriptInterface("AndroidVPN") as VpnBridge
    /**
     * A getter rather than a stored value, so each read returns the shadow's latest recorded
     * vibration.
     */
    private val vibrator get() = shadowOf(activity.getSystemService(VibratorManager::class.java).defaultVibrator)

    private fun pageScript(): String {
        // Script posted to the main looper is only evaluated once the looper runs, so reading
        // lastEvaluatedJavascript without idling would miss it.
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(webView).lastEvaluatedJavascript
    }

    /**
     * Each call takes the next started service Intent from a queue or gives null, so assertNull
     * after a call proves no further start happened.
     */
    private fun nextService() = shadowOf(activity.application).nextStartedService

    @Test
    fun launch() {
        assertEquals("file:///android_asset/www/index.html", shadowOf(webView).lastLoadedUrl)
        // The bundled page must call AndroidVPN.connect, the name under which the bridge is
        // registered on the WebView.
        assertTrue(activity.assets.open("www/index.html").reader().readText().contains("AndroidVPN.connect("))
        assertEquals(Color.TRANSPARENT, activity.window.statusBarColor)
        // Calls onPageFinished by hand with the loaded URL, which makes the activity push its
        // starting state to the page.
        shadowOf(webView).webViewClient.onPageFinished(webView, shadowOf(webView).lastLoadedUrl)
        assertTrue(pageScript().contains("""onNativeVpnStateChange("disconnected", "", true)"""))
    }

    @Test
    fun consentApprovalRunsThePendingConnectOnce() {
        bridge.connect("""{"name":"香港 02"}""", "smart", "tun")
        // No service yet: connect first asks for VPN consent through an activity for result and
        // holds the connect until the answer arrives.
        assertNull(nextService())
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent())
        assertEquals(SoftCloudVpnService.ACTION_CONNECT, nextService().action)
        // Delivering the same approval a second time starts nothing, so the pending connect is
        // cleared once it has run.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent())
        assertNull(nextService())
    }

    @Test
    fun consentRefusalShowsAToastAndTellsThePage() {
        bridge.connect("{}", "smart", "tun")
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, Intent())
        assertEquals("需要授予 VPN 权限以建立安全网络连接", ShadowToast.getTextOfLatestToast())
        // A refusal reports the disconnected state with a message and false as the third argument,
        // where the start-up push used true.
        assertTrue(pageScript().contains("""onNativeVpnStateChange("disconnected", "用户取消了 VPN 授权", false)"""))
        assertNull(nextService())
    }

    @Test
    fun backKeyGoesToThePageFirst() {
        activity.onBackPressed()
        // The back press asks the page through evaluateJavascript and the callback value decides:
        // "true" means the page handled it and the task stays, "false" moves the task to the back.
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue("true")
        assertFalse(shadowOf(activity).isTaskMovedToBack)
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue("false")
        assertTrue(shadowOf(activity).isTaskMovedToBack)
    }

    @Test
    fun connectStartsTheServiceWithTheNode() {
        // A null prepare result means consent is already held, so connect starts the service at
        // once instead of asking.
        ShadowVpnService.setPrepareResult(null)
        val node = """{"name":"东京 01","uri":"anytls://pw@jp.example:8443"}"""
        bridge.connect(node, "global", "tun")
        val intent = nextService()
        assertEquals(SoftCloudVpnService.ACTION_CONNECT, intent.action)
        assertEquals(SoftCloudVpnService::class.java.name, intent.component?.className)
        assertEquals(node, intent.getStringExtra(SoftCloudVpnService.EXTRA_NODE_JSON))
        // The name comes from the node JSON's name field; input that is not JSON gets the fixed
        // fallback name checked below.
        assertEquals("东京 01", intent.getStringExtra(SoftCloudVpnService.EXTRA_NODE_NAME))
        assertEquals("global", intent.getStringExtra(SoftCloudVpnService.EXTRA_ROUTING_MODE))
        // Connect gives a single 45 ms vibration, disconnect 20 ms and a plain tap 30 ms.
        assertEquals(45L, vibrator.milliseconds)
        bridge.connect("not json", "smart", "tun")
        assertEquals("智能优选线路", nextService().getStringExtra(SoftCloudVpnService.EXTRA_NODE_NAME))
    }

    @Test
    fun disconnectSendsTheStopAction() {
        bridge.disconnect()
        assertEquals(SoftCloudVpnService.ACTION_DISCONNECT, nextService().action)
        assertEquals(20L, vibrator.milliseconds)
    }

    @Test
    fun appVersion() {
        assertEquals("0.1.9", bridge.getAppVersion())
    }

    @Test
    fun hapticKinds() {
        bridge.triggerHaptic("success")
        // The success kind plays a waveform whose timings alternate off and on, starting with a 0
        // ms wait.
        assertArrayEquals(longArrayOf(0, 30, 40, 60), vibrator.pattern)
        bridge.triggerHaptic("tap")
        assertEquals(30L, vibrator.milliseconds)
    }

    @Test
    fun pingMeasuresATcpConnect() {
        // A listening loopback socket on an ephemeral port accepts the TCP connect, so testPing
        // returns a non-negative time.
        ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")).use { server ->
            assertTrue(bridge.testPing("127.0.0.1", server.localPort) >= 0)
        }
        // Binds a free port and closes it at once, so the connect is refused and testPing reports
        // -1.
        val closedPort = ServerSocket(0).use { it.localPort }
        assertEquals(-1, bridge.testPing("127.0.0.1", closedPort))
    }

    @Test
    fun serviceStateReachesThePage() {
        // onStateChanged is a static hook on the service; the page update shows the activity has
        // set it, and true reports the service as up.
        SoftCloudVpnService.onStateChanged?.invoke(true)
        assertTrue(pageScript().contains("""onNativeVpnStateChange("connected", "", false)"""))
    }
}
