// Stand-in for the TUN device, which Robolectric (the Android host here) lacks: shadows of
// VpnService.Builder, VpnService.protect and the descriptor's detachFd/adoptFd. The builder
// records what the app asks of the interface, and establish() returns a real open file in place
// of the device, or null, as Android does, while the app holds no VPN consent.
package co.torvarex.softcloud.vpn.tun

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowParcelFileDescriptor
import org.robolectric.shadows.ShadowVpnService

@Implements(VpnService.Builder::class)
class ShadowTunBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder

    var session: String? = null
    var mtu = 0
    var metered: Boolean? = null
    val addresses = mutableListOf<String>()
    val routes = mutableListOf<String>()
    val dnsServers = mutableListOf<String>()
    val disallowedApplications = mutableListOf<String>()
    /** The interface that establish() opened. */
    var device: ParcelFileDescriptor? = null

    @Implementation
    fun setSession(session: String): VpnService.Builder = builder.also { this.session = session }

    @Implementation
    fun setMtu(mtu: Int): VpnService.Builder = builder.also { this.mtu = mtu }

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = builder.also { addresses += "$address/$prefixLength" }

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = builder.also { routes += "$address/$prefixLength" }

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = builder.also { dnsServers += address }

    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder = builder.also { disallowedApplications += packageName }

    @Implementation
    fun setMetered(isMetered: Boolean): VpnService.Builder = builder.also { metered = isMetered }

    @Implementation
    fun establish(): ParcelFileDescriptor? {
        last = this
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) return null
        val file = File.createTempFile("tun", null).apply { deleteOnExit() }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE).also { device = it }
    }

    companion object {
        /** The builder that was last asked to establish the interface. */
        var last: ShadowTunBuilder? = null
    }
}

@Implements(VpnService::class)
class ShadowTunVpnService : ShadowVpnService() {
    val protectedSockets = mutableListOf<Int>()

    /**
     * Records the number and always returns true, as adding to a list does; Android instead
     * exempts the socket from the VPN and returns false when that fails.
     */
    @Implementation
    fun protect(socket: Int): Boolean = protectedSockets.add(socket)
}

/** A detached descriptor stays open, owned by whoever holds its number, until adoptFd takes it back. */
@Implements(ParcelFileDescriptor::class)
class ShadowTunFile : ShadowParcelFileDescriptor() {
    @RealObject
    private lateinit var descriptor: ParcelFileDescriptor
    private var detached = false

    @Implementation
    fun detachFd(): Int = getFd().also {
        detached = true
        detachedFiles[it] = descriptor
    }

    @Implementation
    override fun close() {
        if (!detached) super.close()
    }

    companion object {
        private val detachedFiles = mutableMapOf<Int, ParcelFileDescriptor>()

        @JvmStatic
        @Implementation
        fun adoptFd(fd: Int): ParcelFileDescriptor {
            // Only numbers handed out by detachFd here can be adopted, and any other throws,
            // whereas Android wraps whatever descriptor number it is given.
            val file = detachedFiles.remove(fd) ?: throw IllegalArgumentException("fd $fd is not open")
            Shadow.extract<ShadowTunFile>(file).detached = false
            return file
        }
    }
}
