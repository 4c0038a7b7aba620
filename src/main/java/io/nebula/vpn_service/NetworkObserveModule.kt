package io.nebula.vpn_service

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.VpnService

/**
 * Follows the default network and sets it as the VPN's underlying network. Built in a field
 * initializer, so the service is only touched in install and uninstall.
 */
class NetworkObserveModule(private val service: VpnService) {
    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            service.setUnderlyingNetworks(arrayOf(network))
        }

        override fun onLost(network: Network) {
            service.setUnderlyingNetworks(null)
        }
    }

    private fun connectivityManager(): ConnectivityManager {
        return service.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    fun install() {
        connectivityManager().registerDefaultNetworkCallback(callback)
    }

    fun uninstall() {
        connectivityManager().unregisterNetworkCallback(callback)
    }
}
