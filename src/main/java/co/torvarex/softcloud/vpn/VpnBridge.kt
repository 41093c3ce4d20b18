/*
 * Exposes native VPN controls to the page. connect takes a display name from the node JSON, waits
 * for VPN consent through MainActivity, and then starts SoftCloudVpnService with the node, name
 * and routing mode as extras; disconnect sends the disconnect action. State reaches the page only
 * through notifyJsVpnState, which is fed by the service callback installed in init, by
 * syncCurrentStatus after page load, and by the activity when consent is refused. Every
 * notification is posted to the main thread through one coroutine scope.
 */
package co.torvarex.softcloud.vpn

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject

class VpnBridge(private val activity: MainActivity, private val webView: WebView) {

    /**
     * Uses the Main dispatcher because WebView calls must run on the UI thread, and SupervisorJob
     * keeps one failed launch from cancelling later ones.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    init {
        // 监听底层 VPN 状态改变，主动回调前端状态更新
        SoftCloudVpnService.onStateChanged = { connected ->
            val stateStr = if (connected) "connected" else "disconnected"
            notifyJsVpnState(stateStr, "")
        }
    }

    /**
     * JS -> connect(nodeJson, routingMode, runMode)
     */
    @JavascriptInterface
    fun connect(nodeJson: String, routingMode: String, runMode: String) {
        // Malformed JSON falls back to an empty object, so the name takes the default while the
        // raw nodeJson string is still forwarded to the service.
        val nodeObject = try {
            JSONObject(nodeJson)
        } catch (e: Exception) {
            JSONObject()
        }
        val nodeName = nodeObject.optString("name", "智能优选线路")

        // 调用 Activity 权限判定
        activity.requestVpnPermission {
            // 启动 VPN 前台服务
            val intent = Intent(activity, SoftCloudVpnService::class.java).apply {
                action = SoftCloudVpnService.ACTION_CONNECT
                putExtra(SoftCloudVpnService.EXTRA_NODE_JSON, nodeJson)
                putExtra(SoftCloudVpnService.EXTRA_NODE_NAME, nodeName)
                putExtra(SoftCloudVpnService.EXTRA_ROUTING_MODE, routingMode)
            }
            activity.startForegroundService(intent)
            triggerHaptic("medium")
        }
    }

    /**
     * JS -> disconnect()
     */
    @JavascriptInterface
    fun disconnect() {
        val intent = Intent(activity, SoftCloudVpnService::class.java).apply {
            action = SoftCloudVpnService.ACTION_DISCONNECT
        }
        activity.startService(intent)
        triggerHaptic("light")
    }

    /**
     * JS -> isConnected() - 查询 VPN 服务是否已连接
     */
    @JavascriptInterface
    fun isConnected(): Boolean {
        return SoftCloudVpnService.isConnected
    }

    /**
     * JS -> getAppVersion() - 返回应用版本号
     */
    @JavascriptInterface
    fun getAppVersion(): String {
        return "0.1.9"
    }

    /**
     * JS -> triggerHaptic(type) - 调用底层系统物理触感回馈
     * type: 'light', 'medium', 'success'，其余为默认短振
     */
    @JavascriptInterface
    fun triggerHaptic(type: String) {
        val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val vm = activity.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
            vm.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }

        // The success timings alternate between off and on: 0 ms wait, 30 ms buzz, 40 ms pause, 60
        // ms buzz. A repeat index of -1 means the pattern plays once.
        val effect = when (type) {
            "success" -> VibrationEffect.createWaveform(longArrayOf(0, 30, 40, 60), -1)
            "light" -> VibrationEffect.createOneShot(20, VibrationEffect.DEFAULT_AMPLITUDE)
            "medium" -> VibrationEffect.createOneShot(45, VibrationEffect.DEFAULT_AMPLITUDE)
            else -> VibrationEffect.createOneShot(30, VibrationEffect.DEFAULT_AMPLITUDE)
        }
        vibrator.vibrate(effect)
    }

    /**
     * JS -> testPing(host, port)
     * 测量 TCP 连接耗时（毫秒），失败返回 -1
     */
    @JavascriptInterface
    fun testPing(host: String, port: Int): Int {
        // Timing starts before host resolution, so name lookup counts toward the result; a connect
        // that finishes 85 ms after start returns 85. An unresolved host, a refusal, or no
        // connection within 2000 ms all return -1, and use closes the socket in every case.
        return try {
            val start = System.currentTimeMillis()
            val end = Socket().use { socket ->
                socket.connect(InetSocketAddress(host, port), 2000)
                System.currentTimeMillis()
            }
            (end - start).toInt()
        } catch (e: Exception) {
            -1
        }
    }

    /**
     * WebView onPageFinished 时，主动触发状态同步
     */
    fun syncCurrentStatus() {
        val connected = SoftCloudVpnService.isConnected
        val stateStr = if (connected) "connected" else "disconnected"
        // isInitialSync true lets the page tell this snapshot apart from live transitions, which
        // use the default false.
        notifyJsVpnState(stateStr, "", isInitialSync = true)
    }

    /**
     * 在主线程通过 evaluateJavascript 通知页面 VPN 状态变化
     */
    fun notifyJsVpnState(state: String, message: String, isInitialSync: Boolean = false) {
        scope.launch {
            // JSONObject.quote turns each string into a quoted, escaped JS literal, so "connected"
            // with an empty message becomes onNativeVpnStateChange("connected", "", false).
            // Nothing runs if the page has not defined the handler.
            val js = "if (typeof window.onNativeVpnStateChange === 'function') { window.onNativeVpnStateChange(${JSONObject.quote(state)}, ${JSONObject.quote(message)}, $isInitialSync); }"
            webView.evaluateJavascript(js, null)
        }
    }
}
