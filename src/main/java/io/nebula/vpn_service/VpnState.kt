package io.nebula.vpn_service

/**
 * The connection state; Dart receives its ordinal, so the entries keep this order.
 */
enum class VpnState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
}
