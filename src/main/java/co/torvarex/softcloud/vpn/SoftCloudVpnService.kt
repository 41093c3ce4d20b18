/*
 * Runs an Android VPN service that drives the sing-box engine through libbox. A connect intent
 * carries a node description and a routing mode; on an IO coroutine these are turned into a
 * sing-box JSON config, checked, and handed to a CommandServer. The engine calls back into the
 * service through PlatformInterface, chiefly openTun, which builds the tunnel with
 * VpnService.Builder, and autoDetectInterfaceControl, which protects the engine's sockets. Node
 * input may be an anytls or vless share URI or a JSON object, and every parser yields one outbound
 * tagged "proxy" that the DNS and route sections name. A start counter lets a later connect or
 * disconnect void a start still in flight, and the connected state is exposed through companion
 * fields and a foreground notification whose action sends a disconnect back to onStartCommand.
 */
package co.torvarex.softcloud.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Base64
import android.util.Log

import androidx.core.app.NotificationCompat

import io.nekohasekai.libbox.BridgeOptions
import io.nekohasekai.libbox.BridgeSession
import io.nekohasekai.libbox.CommandServer
import io.nekohasekai.libbox.CommandServerHandler
import io.nekohasekai.libbox.ConnectionOwner
import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.LocalDNSTransport
import io.nekohasekai.libbox.NeighborUpdateListener
import io.nekohasekai.libbox.NetworkInterface
import io.nekohasekai.libbox.NetworkInterfaceIterator
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.PlatformUser
import io.nekohasekai.libbox.SetupOptions
import io.nekohasekai.libbox.ShellSession
import io.nekohasekai.libbox.StringIterator
import io.nekohasekai.libbox.SystemProxyStatus
import io.nekohasekai.libbox.TunOptions
import io.nekohasekai.libbox.WIFIState

import java.net.URLDecoder

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

class SoftCloudVpnService : VpnService(), PlatformInterface, CommandServerHandler {

    companion object {
        const val TAG = "SoftCloudVpnService"
        const val CHANNEL_ID = "soft_cloud_vpn_channel"
        const val NOTIF_ID = 1001

        const val ACTION_CONNECT = "co.torvarex.softcloud.vpn.ACTION_CONNECT"
        const val ACTION_DISCONNECT = "co.torvarex.softcloud.vpn.ACTION_DISCONNECT"

        const val EXTRA_NODE_JSON = "extra_node_json"
        const val EXTRA_NODE_NAME = "extra_node_name"
        const val EXTRA_ROUTING_MODE = "extra_routing_mode"

        /**
         * Process-wide flag with a private setter, so only this class changes it. It becomes true
         * only when a start is adopted and false on every stopVpn call.
         */
        var isConnected: Boolean = false
            private set
        /**
         * Receives true once a start is adopted, on the main dispatcher, and false when a stop
         * ends a connected session. A stop of a service that never connected does not call it.
         */
        var onStateChanged: ((Boolean) -> Unit)? = null

        // 常用国内域名后缀列表，用于智能分流
        private val DOMESTIC_DOMAIN_SUFFIXES = listOf(
            ".cn",
            "baidu.com", "bdstatic.com",
            "qq.com", "tencent.com", "gtimg.cn", "qpic.cn", "weixin.com", "wechat.com",
            "alipay.com", "alipayobjects.com", "taobao.com", "alicdn.com", "alibaba.com", "aliyun.com", "aliyuncs.com", "tmall.com",
            "bilibili.com", "hdslb.com",
            "zhihu.com", "zhimg.com",
            "jd.com", "360buyimg.com",
            "bytedance.com", "douyin.com", "douyinpic.com", "amemv.com", "byteimg.com",
            "weibo.com", "weibo.cn", "sina.com.cn", "sinaimg.cn",
            "netease.com", "163.com", "126.com", "126.net",
            "sohu.com", "csdn.net", "xiaomi.com", "mi.com", "mi-img.com",
            "huawei.com", "vmall.com", "oppo.com", "vivo.com",
            "meituan.com", "dianping.com",
            "kuaishou.com", "yximgs.com",
            "iqiyi.com", "youku.com",
            "apple.com", "icloud.com", "microsoft.com"
        )
    }

    /**
     * Per-instance flag that is true only after a start has been adopted. startVpn uses it to
     * decide whether a running engine must be torn down first.
     */
    private var isRunning = false
    /**
     * Holds the descriptor built by openTun so stopVpn can close it. It stays null until the
     * engine asks for a tunnel.
     */
    private var vpnInterface: ParcelFileDescriptor? = null
    /**
     * Holds only the server of an adopted start. A server that is still starting lives in the
     * coroutine's local variable until it is adopted or closed.
     */
    private var commandServer: CommandServer? = null
    // Counts starts and stops, so that a start overtaken by a later connect or disconnect gives up its engine.
    private var startCount = 0

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
    }

    /**
     * A null intent or any other action falls through and does nothing. START_NOT_STICKY means the
     * system does not recreate the service after killing it, so the tunnel comes back only with a
     * new connect.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_CONNECT -> {
                // Missing extras fall back to an empty JSON object, a fixed display name and the
                // "smart" mode. An empty object ends up in parseOutbound's default branch.
                val nodeJson = intent.getStringExtra(EXTRA_NODE_JSON) ?: "{}"
                val nodeName = intent.getStringExtra(EXTRA_NODE_NAME) ?: "智能优选线路"
                val routingMode = intent.getStringExtra(EXTRA_ROUTING_MODE) ?: "smart"
                startVpn(nodeName, nodeJson, routingMode)
            }
            ACTION_DISCONNECT -> {
                stopVpn()
            }
        }
        return START_NOT_STICKY
    }

    private fun startVpn(nodeName: String, nodeJson: String, routingMode: String) {
        // Tears down a running engine but keeps the service started, because stopSelf is skipped.
        // Its startCount bump also voids older starts. A start still in flight has not set
        // isRunning, so it is voided by the increment on the next line instead.
        if (isRunning) stopVpn(keepService = true)
        // Worked example: startCount is 0 and connect A takes start = 1. Connect B arrives before
        // A finishes and takes start = 2. A reaches the main thread, sees 1 != 2 and closes its
        // own server, while B sees 2 == 2 and is adopted. A disconnect in between would raise the
        // count to 3 and void B too.
        val start = ++startCount

        // Config building, libbox setup and engine start all block, so they run on the IO
        // dispatcher. The shared fields are written only inside withContext(Main).
        CoroutineScope(Dispatchers.IO).launch {
            var server: CommandServer? = null
            try {
                val config = buildSingBoxConfig(nodeJson, routingMode)
                Log.d(TAG, "Sing-box config generated successfully")

                // 初始化 libbox
                val setupOptions = SetupOptions()
                // Base and working paths both point to the app's files directory, and temporary
                // files go to the cache directory. Setup is repeated on every start.
                setupOptions.basePath = filesDir.absolutePath
                setupOptions.workingPath = filesDir.absolutePath
                setupOptions.tempPath = cacheDir.absolutePath
                setupOptions.fixAndroidStack = true
                Libbox.setup(setupOptions)

                // Validates the generated JSON before any server exists. A bad config throws into
                // the catch below while server is still null, so nothing needs closing.
                Libbox.checkConfig(config)

                // The service is passed twice because it implements both CommandServerHandler and
                // PlatformInterface. Anything thrown after this line leaves server set, so the
                // catch can close it.
                server = Libbox.newCommandServer(this@SoftCloudVpnService, this@SoftCloudVpnService)
                server.start()
                // Starts the engine with the config and a null second argument. From here on the
                // engine can call openTun and the other PlatformInterface overrides below.
                server.startOrReloadService(config, null)

                withContext(Dispatchers.Main) {
                    // A mismatch means stopVpn or another startVpn ran after this start took its
                    // number. The engine it started is closed and no shared state is touched.
                    if (start != startCount) {
                        server.closeService()
                        server.close()
                        return@withContext
                    }
                    commandServer = server
                    isRunning = true
                    isConnected = true
                    // The notification is posted only once the engine is running, and it names the
                    // chosen node.
                    startForeground(NOTIF_ID, buildNotification(nodeName))
                    onStateChanged?.invoke(true)
                    Log.i(TAG, "Soft Cloud VPN engine connected with node: $nodeName")
                }
            } catch (e: Throwable) {
                Log.e(TAG, "Failed to start Sing-box VPN engine", e)
                withContext(Dispatchers.Main) {
                    // Only the newest start stops the service; stopVpn closes the server that it made, if it got that far.
                    if (start == startCount) {
                        commandServer = server
                        stopVpn()
                    } else {
                        server?.closeService()
                        server?.close()
                    }
                }
            }
        }
    }

    fun stopVpn(keepService: Boolean = false) {
        // Captured before the flags are cleared, so onStateChanged(false) fires only when a
        // connected session really ends. A stop of an idle or still-starting service stays silent.
        val wasRunning = isConnected
        // Voids any start still in flight: its check against startCount on the main thread fails,
        // and it closes its own server.
        startCount++
        isRunning = false
        isConnected = false
        // Each close is wrapped separately, so a failure in one still lets the others run, and the
        // fields always end up null.
        try {
            commandServer?.closeService()
        } catch (e: Throwable) {
            Log.w(TAG, "Error closing command server service: ${e.message}")
        }
        try {
            commandServer?.close()
        } catch (e: Throwable) {
            Log.w(TAG, "Error closing command server: ${e.message}")
        }
        commandServer = null
        try {
            vpnInterface?.close()
        } catch (e: Throwable) {
            Log.w(TAG, "Error closing vpnInterface: ${e.message}")
        }
        vpnInterface = null
        
        // Removes the notification in every case. With keepService true the service stays started
        // for the connection startVpn is about to make.
        stopForeground(STOP_FOREGROUND_REMOVE)
        if (!keepService) stopSelf()
        if (wasRunning) {
            onStateChanged?.invoke(false)
        }
        Log.i(TAG, "Soft Cloud VPN engine stopped")
    }

    override fun onDestroy() {
        stopVpn()
        super.onDestroy()
    }

    /**
     * 动态生成原生的 Sing-box JSON 配置文件字符串
     */
    private fun buildSingBoxConfig(nodeJsonStr: String, routingMode: String): String {
        // Input that is not valid JSON becomes an empty object. That object has no "uri" and no
        // "type", so it reaches parseOutbound's default branch.
        val nodeObj = try { JSONObject(nodeJsonStr) } catch (e: Exception) { JSONObject() }
        val rawUri = nodeObj.optString("uri", "")
        
        // Every branch of parseOutbound tags its result "proxy", the name used by the remote DNS
        // detour and by the route's final rule.
        val outbound = parseOutbound(nodeObj, rawUri)
        // Only the exact, case-sensitive value "smart" adds the domestic DNS and route rules. Any
        // other mode resolves every name remotely and sends all non-private traffic to the proxy.
        val isSmart = routingMode == "smart"

        val root = JSONObject()

        // 1. Log 日志配置
        val log = JSONObject()
        log.put("level", "warn")
        log.put("timestamp", true)
        root.put("log", log)

        // 2. DNS 解析分流配置
        val dns = JSONObject()
        val dnsServers = JSONArray()
        
        // 远端 DNS：通过代理节点解析
        dnsServers.put(JSONObject().apply {
            put("type", "tls")
            put("tag", "remote-dns")
            put("server", "8.8.8.8")
            put("server_port", 853)
            put("detour", "proxy")
            put("tls", JSONObject().apply {
                put("enabled", true)
                put("server_name", "dns.google")
            })
        })

        // 本地 DNS：直连解析
        dnsServers.put(JSONObject().apply {
            put("type", "udp")
            put("tag", "local-dns")
            put("server", "223.5.5.5")
            put("server_port", 53)
            put("detour", "direct")
        })
        dns.put("servers", dnsServers)

        val dnsRules = JSONArray()
        if (isSmart) {
            // 规则：国内域名后缀走 local-dns 直连解析
            val localDomains = JSONArray()
            DOMESTIC_DOMAIN_SUFFIXES.forEach { localDomains.put(it) }
            dnsRules.put(JSONObject().apply {
                put("domain_suffix", localDomains)
                put("server", "local-dns")
            })
        }
        dns.put("rules", dnsRules)
        dns.put("final", "remote-dns") // 其余一律交给远端 DNS 解析
        dns.put("strategy", "prefer_ipv4")
        root.put("dns", dns)

        // 3. 入站设置 (TUN 虚拟网卡)
        val inbounds = JSONArray()
        val tun = JSONObject()
        tun.put("type", "tun")
        tun.put("tag", "tun-in")
        tun.put("address", JSONArray().put("172.19.0.1/30"))
        tun.put("mtu", 1500)
        tun.put("auto_route", true)
        tun.put("strict_route", false)
        tun.put("stack", "mixed")
        // Sniffing reads the domain from the connection itself, so the domain_suffix route rule
        // can match traffic the app addressed by IP.
        tun.put("sniff", true)
        inbounds.put(tun)
        root.put("inbounds", inbounds)

        // 4. 出站设置
        val outbounds = JSONArray()
        outbounds.put(outbound) // tag 为 "proxy"

        // The "direct" tag is named by the local DNS detour and by the private-address and
        // domestic route rules, so it must stay in sync with them.
        val direct = JSONObject()
        direct.put("type", "direct")
        direct.put("tag", "direct")
        outbounds.put(direct)

        val block = JSONObject()
        block.put("type", "block")
        block.put("tag", "block")
        outbounds.put(block)

        root.put("outbounds", outbounds)

        // 5. 路由规则
        val route = JSONObject()
        route.put("default_domain_resolver", "local-dns") // 用本地 DNS 解析策略域名
        val routeRules = JSONArray()

        // 规则 A: DNS 流量劫持
        routeRules.put(JSONObject().apply {
            put("port", 53)
            put("action", "hijack-dns")
        })

        // 规则 B: 局域网/保留地址直连
        routeRules.put(JSONObject().apply {
            put("ip_is_private", true)
            put("outbound", "direct")
        })

        // 规则 C: 智能分流模式下的国内域名直连
        if (isSmart) {
            val localDomains = JSONArray()
            DOMESTIC_DOMAIN_SUFFIXES.forEach { localDomains.put(it) }
            routeRules.put(JSONObject().apply {
                put("domain_suffix", localDomains)
                put("outbound", "direct")
            })
        }

        route.put("rules", routeRules)
        route.put("final", "proxy") // 其他流量均走代理通道
        root.put("route", route)

        return root.toString()
    }

    /**
     * 解析用户的 VPN 节点配置，自动转换成或兼容 Sing-box 的出站对象配置
     */
    private fun parseOutbound(nodeObj: JSONObject, rawUri: String): JSONObject {
        // Spaces around a pasted link are ignored. URI schemes are checked before the JSON type,
        // so a node with both a known "uri" and a "type" is parsed from its URI.
        val uri = rawUri.trim()

        // A. 处理原始分享链接格式 (anytls://...)
        if (uri.startsWith("anytls://", ignoreCase = true)) {
            return parseAnyTlsUri(uri)
        }

        // B. 处理 VLESS Reality 连接 (vless://...)
        if (uri.startsWith("vless://", ignoreCase = true)) {
            return parseVlessUri(uri)
        }

        // C. 处理纯 JSON 节点对象
        if (nodeObj.optString("type", "").equals("anytls", ignoreCase = true)) {
            return JSONObject().apply {
                put("type", "anytls")
                put("tag", "proxy")
                put("server", nodeObj.optString("server", nodeObj.optString("host", "")))
                // Alternate key names are accepted: server falls back to host, serverPort to port
                // and then 443, and serverName to sni. A missing password gives an empty string.
                put("server_port", nodeObj.optInt("serverPort", nodeObj.optInt("port", 443)))
                put("password", nodeObj.optString("password", ""))
                put("tls", JSONObject().apply {
                    put("enabled", true)
                    put("server_name", nodeObj.optString("serverName", nodeObj.optString("sni", "")))
                    put("insecure", nodeObj.optBoolean("insecure", false))
                })
            }
        }

        // D. 默认兜底配置
        return JSONObject().apply {
            put("type", "anytls")
            put("tag", "proxy")
            put("server", nodeObj.optString("host", "node.example"))
            put("server_port", nodeObj.optInt("port", 20612))
            put("password", "YOUR_ANYTLS_PASSWORD")
            put("tls", JSONObject().apply {
                put("enabled", true)
                put("server_name", "pic1.to8to.com")
                put("insecure", true)
            })
        }
    }

    // anytls://password@server:port/?sni=domain#name
    private fun parseAnyTlsUri(uri: String): JSONObject {
        val withoutScheme = uri.substring("anytls://".length)
        val fragmentSepIndex = withoutScheme.indexOf("#")
        val base = if (fragmentSepIndex >= 0) withoutScheme.substring(0, fragmentSepIndex) else withoutScheme
        val querySepIndex = base.indexOf("?")
        val authority = (if (querySepIndex >= 0) base.substring(0, querySepIndex) else base).trimEnd('/')
        val queryStr = if (querySepIndex >= 0) base.substring(querySepIndex + 1) else ""

        var password = ""
        var serverAddressPort = authority
        // lastIndexOf keeps a password that itself contains '@' in one piece. A leading '@' at
        // index 0 gives an empty password but is still stripped from the host, and no '@' leaves
        // the whole authority as host:port. The password is not URL-decoded.
        val atIndex = authority.lastIndexOf("@")
        if (atIndex > 0) {
            password = authority.substring(0, atIndex)
        }
        if (atIndex >= 0) {
            serverAddressPort = authority.substring(atIndex + 1)
        }

        var server = serverAddressPort
        var port = 443
        // The port is whatever follows the last colon, and a non-numeric port or no colon leaves
        // 443. A host containing colons, such as a bracketed IPv6 address, keeps everything before
        // the last colon, brackets included.
        val colonIndex = serverAddressPort.lastIndexOf(":")
        if (colonIndex > 0) {
            server = serverAddressPort.substring(0, colonIndex)
            port = serverAddressPort.substring(colonIndex + 1).toIntOrNull() ?: 443
        }

        val params = parseQueryParams(queryStr)
        // The TLS name falls back to the server host when neither sni nor peer is given. An empty
        // "sni=" is kept as an empty string rather than falling back.
        val sni = params["sni"] ?: params["peer"] ?: server
        // Only the literal "1" turns insecure on; a value such as "true" leaves it off.
        val insecure = params["insecure"] == "1" || params["allowInsecure"] == "1"

        return JSONObject().apply {
            put("type", "anytls")
            put("tag", "proxy")
            put("server", server)
            put("server_port", port)
            put("password", password)
            put("tls", JSONObject().apply {
                put("enabled", true)
                put("server_name", sni)
                put("insecure", insecure)
            })
        }
    }

    // vless://uuid@server:port/?type=tcp&security=reality&pbk=publicKey&sid=shortId&sni=domain#name
    // OR Base64 variants: vless://eyJ...
    private fun parseVlessUri(uri: String): JSONObject {
        val rawContent = uri.substring("vless://".length)
        
        var uuid = ""
        var server = ""
        var port = 443
        var sni = ""
        var publicKey = ""
        var shortId = ""
        var flow: String? = null

        // 去掉 # 片段后分割 ? 查询字符
        val base = rawContent.substringBefore("#")
        var authority = base.substringBefore("?").trimEnd('/')
        val queryStr = if (base.contains("?")) base.substringAfter("?") else ""

        // 不含 @ 时按 Base64 内嵌格式尝试解码
        if (!authority.contains("@")) {
            try {
                val decodedBytes = Base64.decode(authority, Base64.URL_SAFE or Base64.NO_WRAP)
                val decodedAuthority = String(decodedBytes)
                if (decodedAuthority.contains("@")) {
                    authority = decodedAuthority
                }
            } catch (e: Exception) {
                // 解码失败时保留原内容
            }
        }

        // Same split as parseAnyTlsUri: the last '@' separates the uuid and the last ':' the port.
        // The port is 443 when it is missing or not a number.
        val atIndex = authority.lastIndexOf("@")
        if (atIndex > 0) {
            uuid = authority.substring(0, atIndex)
        }
        if (atIndex >= 0) {
            authority = authority.substring(atIndex + 1)
        }

        val colonIndex = authority.lastIndexOf(":")
        if (colonIndex > 0) {
            server = authority.substring(0, colonIndex)
            port = authority.substring(colonIndex + 1).toIntOrNull() ?: 443
        } else {
            server = authority
        }

        val params = parseQueryParams(queryStr)
        // Reality keys accept both short and long parameter names, and missing ones become empty
        // strings. The utls and reality blocks are written either way, and the network is always
        // tcp.
        sni = params["sni"] ?: params["peer"] ?: server
        publicKey = params["pbk"] ?: params["publicKey"] ?: ""
        shortId = params["sid"] ?: params["shortId"] ?: ""
        flow = params["flow"]
        // "udp=1" adds xudp packet encoding. flow is written only when present and not blank.
        val udp = params["udp"] == "1"

        return JSONObject().apply {
            put("type", "vless")
            put("tag", "proxy")
            put("server", server)
            put("server_port", port)
            put("uuid", uuid)
            put("network", "tcp")
            put("tls", JSONObject().apply {
                put("enabled", true)
                put("server_name", sni)
                put("utls", JSONObject().apply {
                    put("enabled", true)
                    put("fingerprint", "chrome")
                })
                put("reality", JSONObject().apply {
                    put("enabled", true)
                    put("public_key", publicKey)
                    put("short_id", shortId)
                })
            })
            if (!flow.isNullOrBlank()) {
                put("flow", flow)
            }
            if (udp) {
                put("packet_encoding", "xudp")
            }
        }
    }

    /**
     * Worked example: "sni=a%2Eb&flag&=x&sni=c" yields {sni=c}. "flag" has no '=' and "=x" has an
     * empty key, so both are skipped, and the second sni overwrites the first. URLDecoder turns
     * '+' into a space and throws on a malformed % escape, which reaches startVpn's catch.
     */
    private fun parseQueryParams(query: String): Map<String, String> {
        val map = mutableMapOf<String, String>()
        if (query.isBlank()) return map
        query.split("&").forEach { pair ->
            val idx = pair.indexOf("=")
            if (idx > 0) {
                val key = URLDecoder.decode(pair.substring(0, idx), "UTF-8")
                val value = URLDecoder.decode(pair.substring(idx + 1), "UTF-8")
                map[key] = value
            }
        }
        return map
    }

    // --- Libbox PlatformInterface 回调实现 ---

    override fun autoDetectInterfaceControl(fd: Int) {
        // The engine passes socket descriptors here. protect makes each socket bypass the tunnel,
        // so the engine's own outbound traffic does not loop back into it.
        protect(fd) // 保护 Socket 不被路由劫持，放通原生网络流
    }

    override fun openTun(options: TunOptions): Int {
        val builder = Builder()
            .setSession("Soft Cloud VPN")

        // 1. MTU 配置
        val mtu = if (options.getMTU() > 0) options.getMTU() else 1500
        builder.setMtu(mtu)

        // 2. 本机 IPv4 地址
        var inet4AddressAdded = false
        val inet4Addr = options.getInet4Address()
        while (inet4Addr.hasNext()) {
            val p = inet4Addr.next()
            builder.addAddress(p.address(), p.prefix())
            inet4AddressAdded = true
        }
        if (!inet4AddressAdded) {
            builder.addAddress("172.19.0.1", 30)
        }

        // 3. 本机 IPv6 地址
        val inet6Addr = options.getInet6Address()
        while (inet6Addr.hasNext()) {
            val p = inet6Addr.next()
            builder.addAddress(p.address(), p.prefix())
        }

        // 4. IPv4 路由（未配置时全局劫持）
        var inet4RouteAdded = false
        val inet4Routes = options.getInet4RouteAddress()
        while (inet4Routes.hasNext()) {
            val r = inet4Routes.next()
            builder.addRoute(r.address(), r.prefix())
            inet4RouteAdded = true
        }
        if (!inet4RouteAdded) {
            builder.addRoute("0.0.0.0", 0)
        }

        // 5. IPv6 路由
        val inet6Routes = options.getInet6RouteAddress()
        while (inet6Routes.hasNext()) {
            val r = inet6Routes.next()
            builder.addRoute(r.address(), r.prefix())
        }

        // 6. DNS 服务器分配
        var dnsAdded = false
        val dnsAddrs = options.getDNSServerAddress()
        while (dnsAddrs.hasNext()) {
            builder.addDnsServer(dnsAddrs.next())
            dnsAdded = true
        }
        if (!dnsAdded) {
            builder.addDnsServer("172.19.0.1") // 虚拟 DNS 接管
        }

        // 7. 将本 App 设置为 Disallowed Application，使其流量不经过 VPN
        try {
            // Keeps this app's own traffic outside the tunnel. If the package is not found, the
            // error is only logged and the tunnel is built without the exclusion.
            builder.addDisallowedApplication(packageName)
        } catch (e: Exception) {
            Log.w(TAG, "Disallow application warning: ${e.message}")
        }

        // Android 29+ 标记为非计费网络
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // setMetered exists only from API 29; on older versions the system default applies.
            builder.setMetered(false)
        }

        // establish returns null when the app lacks VPN permission or it was revoked, and the
        // exception then goes back to the engine's call. The descriptor is kept for stopVpn.
        // detachFd hands the raw descriptor number to the engine, which owns it from then on.
        val fd = builder.establish() ?: throw IllegalStateException("Cannot establish VPN TUN interface")
        vpnInterface = fd
        Log.i(TAG, "VPN TUN interface established successfully, fd: ${fd.fd}")
        
        // 返回已经脱离 Java 流控制但保持打开的底层 FD 给 Sing-box 内核
        return fd.detachFd()
    }

    /**
     * Yields nothing, so getInterfaces reports no network interfaces to the engine.
     */
    private class EmptyNetworkInterfaceIterator : NetworkInterfaceIterator {
        override fun hasNext(): Boolean = false
        override fun next(): NetworkInterface? = null
    }

    override fun getInterfaces(): NetworkInterfaceIterator {
        return EmptyNetworkInterfaceIterator()
    }

    /**
     * Reports the system proxy as neither available nor enabled.
     */
    override fun getSystemProxyStatus(): SystemProxyStatus {
        val status = SystemProxyStatus()
        status.setAvailable(false)
        status.setEnabled(false)
        return status
    }

    // 内核请求停止服务时触发回调
    override fun serviceStop() {
        // A stop requested by the engine goes through the same full teardown as a user disconnect,
        // stopSelf included.
        stopVpn()
    }

    override fun writeDebugMessage(message: String?) {
        Log.d("SingBoxCore", message ?: "")
    }

    // --- 其余 PlatformInterface 方法的占位实现 ---
    override fun cancelNotification(identifier: String?, typeID: Int) {}
    /**
     * These overrides answer the engine with no-ops, null, -1 or false, so none of those platform
     * features are offered.
     */
    override fun checkPlatformShell() {}
    override fun clearDNSCache() {}
    override fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener?) {}
    override fun closeNeighborMonitor(listener: NeighborUpdateListener?) {}
    override fun connectSSHAgent(): Int = -1
    override fun createBridge(options: BridgeOptions?): BridgeSession? = null
    override fun findConnectionOwner(ipProtocol: Int, sourceAddress: String?, sourcePort: Int, destinationAddress: String?, destinationPort: Int): ConnectionOwner? = null
    override fun includeAllNetworks(): Boolean = false
    override fun localDNSTransport(): LocalDNSTransport? = null
    override fun lookupSFTPServer(): String? = null
    override fun lookupUser(name: String?): PlatformUser? = null
    override fun openShellSession(
        user: PlatformUser?,
        cmd: String?,
        args: StringIterator?,
        workingDirectory: String?,
        uid: Int,
        gid: Int
    ): ShellSession? = null
    override fun readSystemSSHHostKey(): String? = null
    override fun readWIFIState(): WIFIState? = null
    override fun registerMyInterface(name: String?) {}
    override fun sendNotification(notification: io.nekohasekai.libbox.Notification?) {}
    override fun serviceReload() {}
    override fun setSystemProxyEnabled(isEnabled: Boolean) {}
    override fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener?) {}
    override fun startNeighborMonitor(listener: NeighborUpdateListener?) {}
    override fun tailscaleHostname(): String? = null
    override fun triggerNativeCrash() {}
    override fun underNetworkExtension(): Boolean = false
    /**
     * The one override that answers true, which routes socket protection through
     * autoDetectInterfaceControl.
     */
    override fun usePlatformAutoDetectInterfaceControl(): Boolean = true
    override fun usePlatformBridge(): Boolean = false
    override fun usePlatformShell(): Boolean = false
    override fun useProcFS(): Boolean = false

    // --- 前台通知控制 ---
    private fun createNotificationChannel() {
        // Called from onCreate so the channel exists before buildNotification posts to CHANNEL_ID.
        // Low importance keeps it silent, and the badge is off.
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Soft Cloud VPN 状态通知",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "展示 VPN 连接状态与断开快捷控制"
            setShowBadge(false)
        }
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(channel)
    }

    private fun buildNotification(nodeName: String): Notification {
        // Tapping the notification opens MainActivity. Request codes 0 and 1 keep the two
        // PendingIntents apart, and FLAG_IMMUTABLE is required for PendingIntents on newer Android
        // releases.
        val openIntent = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // The action starts this service with ACTION_DISCONNECT, which onStartCommand routes to
        // stopVpn.
        val disconnectIntent = PendingIntent.getService(
            this, 1,
            Intent(this, SoftCloudVpnService::class.java).apply { action = ACTION_DISCONNECT },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // The notification is ongoing, so it cannot be swiped away while connected. Its disconnect
        // action has no icon (0).
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Soft Cloud VPN 已连接")
            .setContentText("正在通过【$nodeName】提供高速隐私专线")
            .setContentIntent(openIntent)
            .setOngoing(true)
            .addAction(0, "断开连接", disconnectIntent)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }
}
