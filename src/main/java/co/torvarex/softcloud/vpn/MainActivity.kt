/*
 * Hosts a full-screen WebView that loads the bundled page and exposes a VpnBridge to its scripts
 * as window.AndroidVPN. The bridge calls requestVpnPermission, which either runs the given action
 * at once or holds it in pendingConnectAction until the system consent screen returns through
 * vpnPermissionLauncher. Page-load completion and refused consent both push state back to the page
 * through the bridge. The back key goes to the page first, and the task moves to the background
 * only if the page does not claim it.
 */
package co.torvarex.softcloud.vpn

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.net.VpnService
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat

class MainActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    private lateinit var bridge: VpnBridge
    
    // VPN 授权通过后待执行的连接操作
    private var pendingConnectAction: (() -> Unit)? = null

    /**
     * Registered as a field initializer so it exists before the activity starts, which the result
     * API requires. On approval the callback runs the held action; any other result code reports a
     * disconnected state with isInitialSync false.
     */
    private val vpnPermissionLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            pendingConnectAction?.invoke()
            // Cleared after running so a later approval cannot replay an old connect.
            pendingConnectAction = null
        } else {
            Toast.makeText(this, "需要授予 VPN 权限以建立安全网络连接", Toast.LENGTH_SHORT).show()
            bridge.notifyJsVpnState("disconnected", "用户取消了 VPN 授权", isInitialSync = false)
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 1. 沉浸式全屏，透明状态栏/导航栏
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        val windowInsetsController = WindowInsetsControllerCompat(window, window.decorView)
        windowInsetsController.isAppearanceLightStatusBars = false // 状态栏图标固定为白色 (匹配深色背景)
        windowInsetsController.isAppearanceLightNavigationBars = false // 导航栏图标亦调整为白色

        // 2. 配置并初始化 WebView
        webView = WebView(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            setBackgroundColor(Color.parseColor("#07090E"))
            
            // 启用硬件加速层
            setLayerType(View.LAYER_TYPE_HARDWARE, null)
        }

        setContentView(webView)
        // The page-finished callback set here reads bridge, which works only because bridge is
        // assigned before loadUrl starts the first load.
        configureWebView()

        // 3. 挂载 VpnBridge
        bridge = VpnBridge(this, webView)
        webView.addJavascriptInterface(bridge, "AndroidVPN")

        // 4. 加载应用静态资产首页
        webView.loadUrl("file:///android_asset/www/index.html")
    }

    private fun configureWebView() {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            allowFileAccess = true
            allowContentAccess = true
            cacheMode = WebSettings.LOAD_DEFAULT
            useWideViewPort = true
            loadWithOverviewMode = true
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                return super.onConsoleMessage(consoleMessage)
            }
        }

        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // 通知 JS 首页加载完成，同步连接状态
                bridge.syncCurrentStatus()
            }
        }
    }

    /**
     * 申请 VPN 权限，已授权或授权通过后执行 onGranted
     */
    fun requestVpnPermission(onGranted: () -> Unit) {
        // prepare returns null when this app already holds VPN consent, so the action runs at
        // once; otherwise it returns the Intent for the consent screen.
        val vpnIntent = VpnService.prepare(this)
        if (vpnIntent != null) {
            // Only one action is held, so a second request made before the result arrives replaces
            // the first.
            pendingConnectAction = onGranted
            vpnPermissionLauncher.launch(vpnIntent)
        } else {
            onGranted()
        }
    }

    /**
     * The callback receives the result as JSON text, so only a handler that returns boolean true
     * keeps the app in front. A missing handler yields "false" and an undefined return yields
     * "null", and both move the task to the background. super is never called, so the activity is
     * not finished here.
     */
    override fun onBackPressed() {
        // 返回键交由页面 JavaScript 处理
        webView.evaluateJavascript(
            "if (typeof window.onAndroidBackPressed === 'function') { window.onAndroidBackPressed(); } else { false; }"
        ) { result ->
            // 页面未处理返回时，将应用退入后台而非销毁
            if (result != "true") {
                moveTaskToBack(true)
            }
        }
    }
}
