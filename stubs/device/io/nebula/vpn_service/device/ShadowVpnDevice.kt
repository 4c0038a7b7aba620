// Stand-in for the VPN device, which Robolectric lacks: a shadow of VpnService.Builder that records
// what the builder is given and establishes the tunnel on a file in the app's cache dir, and a
// shadow of VpnService that records the underlying networks set. Used by the example and the tests
// through @Config(shadows = [ShadowVpnServiceBuilder::class, ShadowVpnDevice::class]).
package io.nebula.vpn_service.device

import android.net.Network
import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.annotation.Resetter
import org.robolectric.shadows.ShadowVpnService

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder

    @JvmField
    var session: String? = null
    @JvmField
    var mtu = 0
    val addresses = ArrayList<String>()
    val routes = ArrayList<String>()
    val dnsServers = ArrayList<String>()
    val disallowedApplications = ArrayList<String>()
    var tun: ParcelFileDescriptor? = null

    @Implementation
    fun setSession(session: String): VpnService.Builder {
        this.session = session
        return builder
    }

    @Implementation
    fun setMtu(mtu: Int): VpnService.Builder {
        this.mtu = mtu
        return builder
    }

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder {
        addresses.add("$address/$prefixLength")
        return builder
    }

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder {
        routes.add("$address/$prefixLength")
        return builder
    }

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder {
        dnsServers.add(address)
        return builder
    }

    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder {
        disallowedApplications.add(packageName)
        return builder
    }

    @Implementation
    fun establish(): ParcelFileDescriptor {
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "tun")
        val fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE or ParcelFileDescriptor.MODE_CREATE)
        tun = fd
        established = this
        return fd
    }

    companion object {
        /** The builder that established a tunnel last. */
        @JvmStatic
        var established: ShadowVpnServiceBuilder? = null

        @Resetter
        @JvmStatic
        fun reset() {
            established = null
        }
    }
}

@Implements(VpnService::class)
class ShadowVpnDevice : ShadowVpnService() {
    var underlyingNetworks: List<Network>? = null

    @Implementation
    fun setUnderlyingNetworks(networks: Array<Network>?): Boolean {
        underlyingNetworks = networks?.toList()
        return true
    }
}
