// Stand-in for the Flutter engine's BinaryMessenger (the engine is a host, served by no registry):
// channels register their handlers here and the host delivers calls and listeners to them. Messages
// pass as plain objects, with no codec. As in the engine, replies and events are taken on the main
// thread only.
package io.flutter.plugin.common

import android.os.Looper

class BinaryMessenger {
    private val handlers = HashMap<String, Any>()

    fun setMessageHandler(channel: String, handler: Any?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** The host's side: a method call from Dart; notImplemented when the channel has no handler. */
    fun invokeMethod(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) {
        val handler = handlers[channel] as MethodChannel.MethodCallHandler? ?: return result.notImplemented()
        val reply = result
        handler.onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) {
                checkMainThread()
                reply.success(result)
            }

            override fun notImplemented() {
                checkMainThread()
                reply.notImplemented()
            }
        })
    }

    /** The host's side: Dart listens on an event channel. */
    fun listen(channel: String, arguments: Any?, events: EventChannel.EventSink) {
        (handlers[channel] as EventChannel.StreamHandler).onListen(arguments, object : EventChannel.EventSink {
            override fun success(event: Any?) {
                checkMainThread()
                events.success(event)
            }
        })
    }

    private fun checkMainThread() {
        check(Looper.getMainLooper().isCurrentThread) { "the engine takes replies and events on the main thread, not on ${Thread.currentThread().name}" }
    }
}
