package io.nebula.vpn_service

import io.flutter.plugin.common.EventChannel

/**
 * Streams VpnServicePlugin.state to Dart on "vpn_service_plugin_states" as its ordinal: the
 * current state when Dart listens, then each change.
 */
object VpnServiceStateHandler : EventChannel.StreamHandler {
    private var sink: EventChannel.EventSink? = null

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        sink = events
        events?.success(VpnServicePlugin.state.ordinal)
    }

    override fun onCancel(arguments: Any?) {
        sink = null
    }

    internal fun onStateChanged(state: VpnState) {
        sink?.success(state.ordinal)
    }
}
