// Stand-in for the interfaces of io.nekohasekai.libbox (the sing-box engine library, which no
// reachable registry serves): what the engine asks of its Android host, as SoftCloudVpnService
// implements it. Types that stand only in signatures are empty.
package io.nekohasekai.libbox

/**
 * Declares the callbacks an engine expects from its host, with no behaviour: the host implements
 * PlatformInterface and CommandServerHandler, walks interfaces and strings through hasNext/next
 * iterators, and answers getSystemProxyStatus with a SystemProxyStatus filled through its setters,
 * whose two flags this stub stores but never exposes.
 */
interface CommandServerHandler {
    fun getSystemProxyStatus(): SystemProxyStatus
    fun serviceReload()
    fun serviceStop()
    fun setSystemProxyEnabled(isEnabled: Boolean)
    fun writeDebugMessage(message: String?)
}

interface PlatformInterface {
    fun autoDetectInterfaceControl(fd: Int)
    fun cancelNotification(identifier: String?, typeID: Int)
    fun checkPlatformShell()
    fun clearDNSCache()
    fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener?)
    fun closeNeighborMonitor(listener: NeighborUpdateListener?)
    fun connectSSHAgent(): Int
    fun createBridge(options: BridgeOptions?): BridgeSession?
    fun findConnectionOwner(ipProtocol: Int, sourceAddress: String?, sourcePort: Int, destinationAddress: String?, destinationPort: Int): ConnectionOwner?
    fun getInterfaces(): NetworkInterfaceIterator
    fun includeAllNetworks(): Boolean
    fun localDNSTransport(): LocalDNSTransport?
    fun lookupSFTPServer(): String?
    fun lookupUser(name: String?): PlatformUser?
    fun openShellSession(user: PlatformUser?, cmd: String?, args: StringIterator?, workingDirectory: String?, uid: Int, gid: Int): ShellSession?
    fun openTun(options: TunOptions): Int
    fun readSystemSSHHostKey(): String?
    fun readWIFIState(): WIFIState?
    fun registerMyInterface(name: String?)
    fun sendNotification(notification: Notification?)
    fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener?)
    fun startNeighborMonitor(listener: NeighborUpdateListener?)
    fun tailscaleHostname(): String?
    fun triggerNativeCrash()
    fun underNetworkExtension(): Boolean
    fun usePlatformAutoDetectInterfaceControl(): Boolean
    fun usePlatformBridge(): Boolean
    fun usePlatformShell(): Boolean
    fun useProcFS(): Boolean
}

interface StringIterator {
    fun hasNext(): Boolean
    fun next(): String
}

interface NetworkInterfaceIterator {
    fun hasNext(): Boolean
    fun next(): NetworkInterface?
}

class NetworkInterface

class SystemProxyStatus {
    private var available = false
    private var enabled = false

    fun setAvailable(available: Boolean) { this.available = available }
    fun setEnabled(enabled: Boolean) { this.enabled = enabled }
}

interface BridgeOptions
interface BridgeSession
interface ConnectionOwner
interface InterfaceUpdateListener
interface LocalDNSTransport
interface NeighborUpdateListener
interface Notification
interface OverrideOptions
interface PlatformUser
interface ShellSession
interface WIFIState
