package io.nebula.vpn_service

import android.net.VpnService
import android.os.ParcelFileDescriptor
import io.clash.libclash.PlatformInterface

/**
 * Opens the tunnel for the core: sets up the builder with the core's address, DNS and MTU, keeps
 * this app's own traffic outside the VPN and hands the core the established descriptor.
 */
class PlatformInterfaceWrapper(
    private val service: VpnService,
    private val builder: VpnService.Builder,
    private val packageName: String,
) : PlatformInterface {
    private var tun: ParcelFileDescriptor? = null

    override fun openTun(address: String, prefixLength: Int, dnsServer: String, mtu: Int): Int {
        builder.setSession(service.applicationInfo.loadLabel(service.packageManager).toString())
            .setMtu(mtu)
            .addAddress(address, prefixLength)
            .addRoute("0.0.0.0", 0)
            .addDnsServer(dnsServer)
            .addDisallowedApplication(packageName)
        // establish returns null when the app is not prepared or its consent was revoked.
        val fd = builder.establish() ?: throw IllegalStateException("establish: not prepared or revoked")
        tun = fd
        return fd.fd
    }

    fun close() {
        tun?.close()
        tun = null
    }
}
