// Stand-in for io.nekohasekai.libbox, the sing-box engine library, which no reachable registry
// serves and whose native engine could not run here. It checks a config's structure and tags,
// and runs a "service" that reads the config's tun inbound and opens the TUN through the
// platform. It sends no traffic and contacts no address that the config names.
package io.nekohasekai.libbox

import android.os.ParcelFileDescriptor
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class SetupOptions {
    var basePath: String = ""
    var workingPath: String = ""
    var tempPath: String = ""
    var fixAndroidStack: Boolean = false
}

object Libbox {
    fun setup(options: SetupOptions) {
        listOf(options.basePath, options.workingPath, options.tempPath).forEach { File(it).mkdirs() }
    }

    /** Throws, with the reason, when the config is not one the engine can run. */
    fun checkConfig(config: String) {
        // Checks only that the JSON parses, that every outbound has a type and tag, and that
        // referenced DNS and outbound tags exist; the real libbox checkConfig parses the whole
        // config into sing-box options, so unknown fields or bad values pass here but fail there.
        val root = try { JSONObject(config) } catch (e: Exception) { throw Exception("config is not a JSON object: ${e.message}") }
        val outbounds = objects(root.optJSONArray("outbounds"))
        outbounds.forEach { if (it.optString("type").isEmpty() || it.optString("tag").isEmpty()) throw Exception("outbound without type or tag: $it") }
        val outboundTags = outbounds.map { it.getString("tag") }.toSet()
        val dns = root.optJSONObject("dns") ?: JSONObject()
        val dnsServers = objects(dns.optJSONArray("servers"))
        val dnsTags = dnsServers.map { it.optString("tag") }.toSet()
        dnsServers.forEach { requireTag(it.optString("detour"), outboundTags, "dns server detour") }
        objects(dns.optJSONArray("rules")).forEach { requireTag(it.optString("server"), dnsTags, "dns rule server") }
        requireTag(dns.optString("final"), dnsTags, "dns.final")
        val route = root.optJSONObject("route") ?: JSONObject()
        requireTag(route.optString("final"), outboundTags, "route.final")
        requireTag(route.optString("default_domain_resolver"), dnsTags, "route.default_domain_resolver")
        objects(route.optJSONArray("rules")).forEach { requireTag(it.optString("outbound"), outboundTags, "route rule outbound") }
    }

    fun newCommandServer(handler: CommandServerHandler, platform: PlatformInterface): CommandServer =
        CommandServer(handler, platform)

    internal fun objects(array: JSONArray?): List<JSONObject> =
        (0 until (array?.length() ?: 0)).map { array!!.getJSONObject(it) }

    private fun requireTag(tag: String, known: Set<String>, where: String) {
        if (tag.isNotEmpty() && tag !in known) throw Exception("$where: tag \"$tag\" not found")
    }
}

class CommandServer internal constructor(
    private val handler: CommandServerHandler,
    private val platform: PlatformInterface
) {
    private var started = false
    private var tunFd: Int? = null

    fun start() {
        // Only sets a flag, whereas the real command server starts listening for client commands
        // here.
        started = true
    }

    /** Starts the service that the config describes, replacing one that runs. */
    fun startOrReloadService(config: String, options: OverrideOptions?) {
        check(started) { "command server not started" }
        Libbox.checkConfig(config)
        closeService()
        val tun = Libbox.objects(JSONObject(config).optJSONArray("inbounds"))
            .firstOrNull { it.optString("type") == "tun" } ?: return
        val (address6, address4) = prefixes(tun.optJSONArray("address")).partition { ':' in it.address() }
        val (route6, route4) = prefixes(tun.optJSONArray("route_address")).partition { ':' in it.address() }
        val fd = platform.openTun(TunOptions(tun.optInt("mtu", 0), address4, address6, route4, route6))
        tunFd = fd
        handler.writeDebugMessage("tun opened: fd $fd")
    }

    fun closeService() {
        tunFd?.let { ParcelFileDescriptor.adoptFd(it).close() }
        tunFd = null
    }

    fun close() {
        closeService()
        started = false
    }

    private fun prefixes(array: JSONArray?): List<RoutePrefix> = (0 until (array?.length() ?: 0)).map {
        val text = array!!.getString(it)
        val address = text.substringBefore("/")
        RoutePrefix(address, text.substringAfter("/", if (':' in address) "128" else "32").toInt())
    }
}

class RoutePrefix(private val address: String, private val prefix: Int) {
    fun address(): String = address
    fun prefix(): Int = prefix
}

class RoutePrefixIterator(items: List<RoutePrefix>) {
    private val iterator = items.iterator()
    fun hasNext(): Boolean = iterator.hasNext()
    fun next(): RoutePrefix = iterator.next()
}

/** What the engine asks of the TUN: read from the config's tun inbound. */
class TunOptions(
    private val mtu: Int,
    private val inet4Address: List<RoutePrefix>,
    private val inet6Address: List<RoutePrefix>,
    private val inet4RouteAddress: List<RoutePrefix>,
    private val inet6RouteAddress: List<RoutePrefix>
) {
    fun getMTU(): Int = mtu
    fun getInet4Address() = RoutePrefixIterator(inet4Address)
    fun getInet6Address() = RoutePrefixIterator(inet6Address)
    fun getInet4RouteAddress() = RoutePrefixIterator(inet4RouteAddress)
    fun getInet6RouteAddress() = RoutePrefixIterator(inet6RouteAddress)
    /** The engine answers DNS itself, inside the TUN: it names no server, the host picks one. */
    fun getDNSServerAddress(): StringIterator = object : StringIterator {
        override fun hasNext() = false
        override fun next(): String = throw NoSuchElementException()
    }
}
