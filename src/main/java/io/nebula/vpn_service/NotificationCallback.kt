package io.nebula.vpn_service

/**
 * Gives VpnNotification the core's figures: connections JSON with uploadTotal and downloadTotal,
 * traffic JSON with up and down.
 */
interface NotificationCallback {
    fun getConnections(): String

    fun getTraffic(): String
}
