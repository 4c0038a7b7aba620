// Stand-in for the VPN core's PlatformInterface (see Libclash.kt): the app's side, which the core
// calls to open its tunnel.
package io.clash.libclash

interface PlatformInterface {
    /** Opens the tunnel with the core's address, DNS server and MTU and returns its descriptor. */
    fun openTun(address: String, prefixLength: Int, dnsServer: String, mtu: Int): Int
}
