/*
 * Runs SoftCloudVpnService under Robolectric with the libbox engine and the VpnService shadows of
 * this test build, checking the path from a bridge connect to an open TUN, a foreground
 * notification and state reported to the page, and back down on disconnect. connect() takes the
 * Intent the bridge started and feeds it to a service controller. Later commands reuse that
 * controller with a new Intent and start id 2. The engine starts off the main thread and reports
 * on the main looper, so tests poll with awaitMain rather than idling once. config() calls the
 * private buildSingBoxConfig reflectively and passes the result through checkConfig, so config
 * tests also prove that every tag resolves.
 */
package co.torvarex.softcloud.vpn

import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import co.torvarex.softcloud.vpn.tun.ShadowTunBuilder
import co.torvarex.softcloud.vpn.tun.ShadowTunVpnService
import io.nekohasekai.libbox.Libbox
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowVpnService

/** Jobs 11-15: the service started from the bridge's Intent, its engine the libbox stand-in. */
@RunWith(RobolectricTestRunner::class)
class ServiceTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val webView = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
    private val bridge = shadowOf(webView).getJavascriptInterface("AndroidVPN") as VpnBridge

    private fun pageScript(): String {
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(webView).lastEvaluatedJavascript
    }

    /** The engine starts on Dispatchers.IO and reports back on the main looper. */
    private fun awaitMain(done: () -> Boolean) {
        // Polls up to 500 times with 10 ms sleeps, about five seconds, idling the main looper each
        // round so that posted callbacks run before done is checked.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        // Reached only when done never returned true within the rounds.
        fail("timed out")
    }

    private fun connect(nodeJson: String, consentRevoked: Boolean = false): ServiceController<SoftCloudVpnService> {
        // Grants consent so that the bridge starts the service directly instead of asking.
        ShadowVpnService.setPrepareResult(null)
        bridge.connect(nodeJson, "smart", "tun")
        val intent = shadowOf(activity.application).nextStartedService
        // Revoking consent after the Intent exists means the service's own establish() sees no
        // consent, and the shadow builder then returns null.
        if (consentRevoked) ShadowVpnService.setPrepareResult(Intent())
        // Creates the service and delivers the Intent with flags 0 and start id 1, as a first
        // start would.
        return Robolectric.buildService(SoftCloudVpnService::class.java, intent).create().startCommand(0, 1)
    }

    private fun config(nodeJson: String, routingMode: String = "smart"): JSONObject {
        // The method is private, so it is looked up by name and parameter types and opened with
        // isAccessible; a rename or signature change breaks this at run time, not at compile time.
        val build = SoftCloudVpnService::class.java.getDeclaredMethod("buildSingBoxConfig", String::class.java, String::class.java)
        build.isAccessible = true
        // Called on a bare instance that never went through onCreate.
        val config = build.invoke(SoftCloudVpnService(), nodeJson, routingMode) as String
        // Throws when a referenced tag does not resolve, failing the test before any field is
        // read.
        Libbox.checkConfig(config)
        return JSONObject(config)
    }

    /**
     * Assumes the proxy outbound is first in the outbounds array.
     */
    private fun proxy(nodeJson: String) = config(nodeJson).getJSONArray("outbounds").getJSONObject(0)

    @Test
    fun connectOpensTheTunAndShowsTheNotification() {
        val controller = connect("""{"name":"东京 01","uri":"anytls://pw@jp.example:8443/?sni=cdn.example"}""")
        val service = shadowOf(controller.get())
        awaitMain { service.lastForegroundNotification != null }

        // The shadow builder that last called establish(), kept in its companion.
        val tun = ShadowTunBuilder.last!!
        // Expects a /30 IPv4 address, a default route for all of IPv4, DNS at the TUN's own
        // address, a 1500 MTU and the app's own package disallowed, so that its own traffic
        // bypasses the TUN.
        assertEquals(listOf("172.19.0.1/30"), tun.addresses)
        assertEquals(listOf("0.0.0.0/0"), tun.routes)
        assertEquals(listOf("172.19.0.1"), tun.dnsServers)
        assertEquals(1500, tun.mtu)
        assertEquals(listOf(activity.packageName), tun.disallowedApplications)
        assertTrue(tun.device!!.fileDescriptor.valid())

        val notification = service.lastForegroundNotification
        assertEquals("Soft Cloud VPN 已连接", notification.extras.getString("android.title"))
        assertTrue(notification.extras.getString("android.text")!!.contains("东京 01"))
        assertEquals("断开连接", notification.actions[0].title)
        // savedIntent is the Intent the PendingIntent was built from; the stop action must go to
        // the service itself, not to the activity.
        val stop = shadowOf(notification.actions[0].actionIntent).savedIntent
        assertEquals(SoftCloudVpnService.ACTION_DISCONNECT, stop.action)
        assertEquals(SoftCloudVpnService::class.java.name, stop.component?.className)
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component?.className)

        assertTrue(bridge.isConnected())
        assertTrue(pageScript().contains("""onNativeVpnStateChange("connected", "", false)"""))
        controller.destroy()
    }

    @Test
    fun notificationActionDisconnects() {
        val controller = connect("""{"name":"东京 01"}""")
        val service = shadowOf(controller.get())
        awaitMain { service.lastForegroundNotification != null }

        // Sends the notification's own stop Intent to the same service as its second command.
        controller.withIntent(shadowOf(service.lastForegroundNotification.actions[0].actionIntent).savedIntent).startCommand(0, 2)
        // The stop closes the TUN descriptor, leaves the foreground state with its notification
        // removed, and stops the service by itself.
        assertFalse(ShadowTunBuilder.last!!.device!!.fileDescriptor.valid())
        assertTrue(service.isForegroundStopped)
        assertTrue(service.notificationShouldRemoved)
        assertTrue(service.isStoppedBySelf)
        assertFalse(bridge.isConnected())
        assertTrue(pageScript().contains("""onNativeVpnStateChange("disconnected", "", false)"""))
    }

    @Test
    fun aSecondConnectSwitchesTheNodeWithoutStoppingTheService() {
        val controller = connect("""{"name":"东京 01"}""")
        val service = shadowOf(controller.get())
        awaitMain { service.lastForegroundNotification != null }
        val first = ShadowTunBuilder.last!!.device!!

        bridge.connect("""{"name":"香港 02"}""", "smart", "tun")
        // A second connect reaches the running service as a new command, not as a new service.
        controller.withIntent(shadowOf(activity.application).nextStartedService).startCommand(0, 2)
        awaitMain { service.lastForegroundNotification?.extras?.getString("android.text")?.contains("香港 02") == true }
        assertFalse(service.isStoppedBySelf)
        // The first TUN descriptor is closed while the service keeps running under the new node.
        assertFalse(first.fileDescriptor.valid())
        assertTrue(bridge.isConnected())
        controller.destroy()
    }

    @Test
    fun aDisconnectDuringTheStartLeavesTheVpnDown() {
        // Cleared so that a builder left over from an earlier test cannot satisfy the wait below.
        ShadowTunBuilder.last = null
        val controller = connect("""{"name":"东京 01"}""")
        bridge.disconnect()
        // The disconnect arrives while the start begun by the first command may still be running
        // on the IO thread.
        controller.withIntent(shadowOf(activity.application).nextStartedService).startCommand(0, 2)
        val service = shadowOf(controller.get())
        // Waits for either outcome, a closed TUN or a shown notification; the assertions below
        // then demand the first.
        awaitMain { ShadowTunBuilder.last?.device?.fileDescriptor?.valid() == false || service.lastForegroundNotification != null }
        // Gives a late engine callback time to post to the main looper before draining it, so a
        // notification posted after the stop would still be caught.
        Thread.sleep(100)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(service.lastForegroundNotification)
        assertFalse(bridge.isConnected())
    }

    @Test
    fun aTunThatCannotBeEstablishedStopsCleanly() {
        // An empty node with consent revoked: establish() returns null and the service must stop
        // itself without ever showing a notification.
        val controller = connect("{}", consentRevoked = true)
        val service = shadowOf(controller.get())
        awaitMain { service.isStoppedBySelf }
        assertNull(service.lastForegroundNotification)
        assertFalse(bridge.isConnected())
    }

    @Test
    fun engineCallbacks() {
        val controller = connect("{}")
        val service = controller.get()
        awaitMain { shadowOf(service).lastForegroundNotification != null }
        // Engine callback: the service hands the socket number to protect, which the shadow
        // records.
        service.autoDetectInterfaceControl(42)
        assertEquals(listOf(42), Shadow.extract<ShadowTunVpnService>(service).protectedSockets)
        // An engine-side stop ends the service and also tells the bridge that the VPN is down.
        service.serviceStop()
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertFalse(bridge.isConnected())
    }

    @Test
    fun nodeFormsBecomeTheProxyOutbound() {
        // The URI's user part becomes the password, and the sni and insecure=1 query parameters
        // fill the tls block.
        val anytls = proxy("""{"uri":"anytls://secret@hk.example:8443/?sni=cdn.example&insecure=1#HK"}""")
        assertEquals("anytls", anytls.getString("type"))
        assertEquals("hk.example", anytls.getString("server"))
        assertEquals(8443, anytls.getInt("server_port"))
        assertEquals("secret", anytls.getString("password"))
        assertEquals("cdn.example", anytls.getJSONObject("tls").getString("server_name"))
        assertTrue(anytls.getJSONObject("tls").getBoolean("insecure"))

        // A vless URI with pbk turns on reality with that public key and sid as short_id, and
        // udp=1 shows up as packet_encoding xudp.
        val vless = proxy("""{"uri":"vless://id-1@sg.example:2053/?pbk=KEY&sid=ab&sni=www.example&flow=xtls-rprx-vision&udp=1#SG"}""")
        assertEquals("id-1", vless.getString("uuid"))
        assertEquals(2053, vless.getInt("server_port"))
        assertEquals("KEY", vless.getJSONObject("tls").getJSONObject("reality").getString("public_key"))
        assertEquals("ab", vless.getJSONObject("tls").getJSONObject("reality").getString("short_id"))
        assertEquals("www.example", vless.getJSONObject("tls").getString("server_name"))
        assertEquals("xtls-rprx-vision", vless.getString("flow"))
        assertEquals("xudp", vless.getString("packet_encoding"))

        // The part before the query may be base64-url text of user@host:port instead of the plain
        // form; it is decoded before parsing.
        val encoded = java.util.Base64.getUrlEncoder().encodeToString("id-2@us.example:8443".toByteArray())
        val vlessBase64 = proxy("""{"uri":"vless://$encoded?pbk=K"}""")
        assertEquals("id-2", vlessBase64.getString("uuid"))
        assertEquals("us.example", vlessBase64.getString("server"))
        assertEquals(8443, vlessBase64.getInt("server_port"))

        // A JSON node without a uri gives its host, port, password and sni fields directly.
        val json = proxy("""{"type":"anytls","host":"de.example","port":993,"password":"p","sni":"s.example","insecure":true}""")
        assertEquals("de.example", json.getString("server"))
        assertEquals(993, json.getInt("server_port"))
        assertEquals("s.example", json.getJSONObject("tls").getString("server_name"))

        // Input that is not JSON still yields an outbound, with node.example as its server.
        assertEquals("node.example", proxy("not json").getString("server"))
        // A port that is not a number falls back to 443.
        assertEquals(443, proxy("""{"uri":"anytls://p@hk.example:port"}""").getInt("server_port"))
    }

    @Test
    fun smartRoutingSendsDomesticDomainsDirect() {
        // Smart mode sends the first DNS rule to local-dns and routes the third route rule direct;
        // global mode has no DNS rules, only two route rules, and sends everything else to proxy.
        val smart = config("{}", "smart")
        assertEquals("local-dns", smart.getJSONObject("dns").getJSONArray("rules").getJSONObject(0).getString("server"))
        assertEquals("direct", smart.getJSONObject("route").getJSONArray("rules").getJSONObject(2).getString("outbound"))
        val global = config("{}", "global")
        assertEquals(0, global.getJSONObject("dns").getJSONArray("rules").length())
        assertEquals(2, global.getJSONObject("route").getJSONArray("rules").length())
        assertEquals("proxy", global.getJSONObject("route").getString("final"))
    }
}
