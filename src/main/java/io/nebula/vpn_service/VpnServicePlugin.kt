/*
 * Bridges a Flutter method channel to an Android VPN service. Calls on "vpn_service_plugin" are
 * dispatched in onMethodCall to helpers that ask for VPN consent or send START, RESTART and STOP
 * intents to ClashVpnServiceImpl. Start and restart reply later: a coroutine waits, up to the
 * caller's timeout, on resultChannel, which the broadcast receiver fills when the service
 * broadcasts START_RESULT. Context, activity binding, reload flag and connection state live in the
 * companion object, so every plugin instance shares them. onAttachedToEngine must run first,
 * because it sets the context that every helper passes to the platform.
 */
package io.nebula.vpn_service

import android.app.Activity
import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.Build
import io.clash.libclash.Libclash
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Arrays
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel

/**
 * Acts as method-call handler, broadcast-receiver owner and activity listener at once. Every
 * reply, including failures, goes through result.success: null means success and a string carries
 * the error text.
 */
class VpnServicePlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
    companion object {
        private const val TAG = "VpnServicePlugin"

        /**
         * Application context set in onAttachedToEngine and null until then; start checks it
         * explicitly and replies with an error.
         */
        private var context: Context? = null

        /**
         * True while a restart waits for the service's reply. Any restart or reload arriving
         * meanwhile is answered with null at once and sends no intent.
         */
        private var reloading = false

        /**
         * Set on attach and reattach and cleared on both kinds of detach; while this is null,
         * install answers with the exception that reaching the activity throws.
         */
        private var activityBinding: ActivityPluginBinding? = null

        private var channel: MethodChannel? = null

        private var eventChannel: EventChannel? = null

        /**
         * Sent to Dart as its ordinal by getCurrentState, and each change on the states stream, so
         * the order of VpnState's entries is part of the channel contract.
         */
        internal var state: VpnState = VpnState.DISCONNECTED
            set(value) {
                val changed = field != value
                field = value
                if (changed) VpnServiceStateHandler.onStateChanged(value)
            }

        // Carries the error text of a service start; a blank value means success.
        val resultChannel: Channel<String?> = Channel<String?>()
    }

    /**
     * Replies null when consent is already held or the user grants it, otherwise an error text;
     * the replied flag ensures the result is answered at most once across the direct path, the
     * listener and the catch.
     */
    private suspend fun install(call: Map<*, *>, result: MethodChannel.Result) {
        var replied = false
        try {
            // Returns null when the app already holds VPN permission, otherwise the Intent for the
            // system consent screen.
            val intent = VpnService.prepare(context)
            if (intent == null) {
                if (!replied) {
                    replied = true
                    result.success(null)
                }
                return
            }
            // Request code 0 matches the startActivityForResult below. Any other code or result
            // counts as a failure. The listener removes itself after its first call and returns
            // true to mark the result as consumed.
            val listener = object : PluginRegistry.ActivityResultListener {
                override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
                    if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
                        if (!replied) {
                            replied = true
                            result.success(null)
                        }
                    } else {
                        if (!replied) {
                            replied = true
                            result.success("Install failed. Please allow the app to install VPN configuration to the system. (If other VPNs have the 'always-on' feature enabled, please disable them and try again.)")
                        }
                        writeLog("install failed $resultCode")
                    }
                    activityBinding?.removeActivityResultListener(this)
                    return true
                }
            }
            // Registered before the activity is launched, so the consent result cannot arrive
            // before anything is listening for it.
            activityBinding?.addActivityResultListener(listener)
            activityBinding!!.activity.startActivityForResult(intent, 0)
        } catch (e: Exception) {
            if (!replied) {
                replied = true
                result.success("install exception:$e")
            }
            writeLog("install exception: $e")
        }
    }

    /**
     * Answers true only when prepare returns null, meaning consent is already given; any exception
     * answers false.
     */
    private fun isInstall(result: MethodChannel.Result) {
        try {
            val intent = VpnService.prepare(context)
            result.success(intent == null)
        } catch (e: Exception) {
            result.success(false)
            writeLog("isInstall exception: $e")
        }
    }

    private fun isRuning(): Boolean {
        return isServiceRuning(ClashVpnServiceImpl::class.java.name)
    }

    /**
     * Scans this app's running services for the given class name and returns that entry's started
     * flag, so a service that is only bound counts as not running. Exceptions are logged and yield
     * false.
     */
    private fun isServiceRuning(service: String): Boolean {
        try {
            val packageName = context?.packageName
            val myManager =
                context?.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val runningService: List<ActivityManager.RunningServiceInfo> =
                myManager.getRunningServices(Int.MAX_VALUE)
            for (i in runningService.indices) {
                if (runningService[i].service.packageName == packageName && runningService[i].service.className == service) {
                    return runningService[i].started
                }
            }
            return false
        } catch (e: Exception) {
            val stackStr = e.stackTrace.joinToString()
            writeLog("isServiceRuning: Exception :$e \n$stackStr")
        }
        return false

    }

    /**
     * Serves both "restart" and "reload". In order: a restart already in flight gets null; missing
     * consent when prepare is true gets an error; a service that isn't running gets null with
     * state DISCONNECTED; a blank config path gets an error. Only after all of these is the
     * RESTART intent sent and the reply deferred.
     */
    private suspend fun restart(call: Map<*, *>, result: MethodChannel.Result) {
        if (reloading) {
            result.success(null)
            return
        }
        try {
            // Arguments are cast directly, so a missing key or wrong type throws into the outer
            // catch, which clears reloading and replies with the exception text.
            val prepare = call["prepare"] as Boolean
            if (prepare && VpnService.prepare(context) != null) {
                state = VpnState.DISCONNECTED
                result.success("restart: prepare failed")
                writeLog("restart: prepare failed")
                return
            }
            if (!isRuning()) {
                state = VpnState.DISCONNECTED
                result.success(null)
                return
            }
            val configFilePath = call["configFilePath"] as String
            val timeoutInSeconds = call["timeoutInSeconds"] as Int
            if (configFilePath.isBlank()) {
                result.success("start: config file invalid :$configFilePath $timeoutInSeconds")
                writeLog("start: config file invalid :$configFilePath $timeoutInSeconds")
                return
            }
            writeLog("restart")
            state = VpnState.CONNECTING
            // Set before the intent goes out so overlapping calls return early; the coroutine
            // clears it after every outcome.
            reloading = true
            val intent = Intent(context, ClashVpnServiceImpl::class.java)
            intent.action = "vpn.service.RESTART"
            context?.startService(intent)
            // Launching rather than awaiting lets the runBlocking in onMethodCall return at once;
            // the result is answered later from this coroutine, on the main thread as Flutter
            // requires.
            GlobalScope.launch(Dispatchers.Main) {
                try {
                    // Example: timeoutInSeconds 10 becomes a 10-second Duration; if no
                    // START_RESULT arrives within it, withTimeoutOrNull returns null and the reply
                    // is the timeout text.
                    val msg = withTimeoutOrNull(timeoutInSeconds.toDuration(DurationUnit.SECONDS)) {
                        resultChannel.receive()
                    }
                    // A null here also results when the service's broadcast has no "err" extra,
                    // because getStringExtra then yields null.
                    if (msg == null) {
                        state = VpnState.DISCONNECTED
                        result.success("restart: startService timeout")
                        writeLog("restart: startService timeout")
                    } else {
                        // A blank text, for example "", means the service started without error.
                        if (msg.isBlank()) {
                            writeLog("restart: ok")
                            state = VpnState.CONNECTED
                            result.success(null)
                        } else {
                            state = VpnState.DISCONNECTED
                            result.success("restart: startService failed:\n $msg")
                            writeLog("restart: startService failed:\n $msg")
                        }
                    }
                } catch (e: Exception) {
                    val stackStr = e.stackTrace.joinToString()
                    state = VpnState.DISCONNECTED
                    result.success("restart: exception:$e \n$stackStr")
                    writeLog("restart: exception: $e \n$stackStr")
                }
                reloading = false
            }
            return
        } catch (e: Exception) {
            reloading = false
            val stackStr = e.stackTrace.joinToString()
            result.success("start: exception:$e \n$stackStr")
            writeLog("restart: Exception :$e \n$stackStr")
        }
    }

    /**
     * Unlike restart, this does not check whether the service is already running. It puts the
     * config path on the intent and starts the service in the foreground. It then defers the reply
     * exactly as restart does.
     */
    private suspend fun start(call: Map<*, *>, result: MethodChannel.Result) {
        writeLog("start")
        try {
            if (context == null) {
                state = VpnState.DISCONNECTED
                result.success("start: context is null")
                writeLog("start: context is null")
                return
            }
            val prepare = call["prepare"] as Boolean
            if (prepare && VpnService.prepare(context) != null) {
                state = VpnState.DISCONNECTED
                result.success("start: not prepared or revoked")
                writeLog("start: not prepared or revoked")
                return
            }
            val configFilePath = call["configFilePath"] as String
            val timeoutInSeconds = call["timeoutInSeconds"] as Int
            if (configFilePath.isBlank()) {
                result.success("start: config file invalid :$configFilePath $timeoutInSeconds")
                writeLog("start: config file invalid :$configFilePath $timeoutInSeconds")
                return
            }
            state = VpnState.CONNECTING
            val intent = Intent(context, ClashVpnServiceImpl::class.java)
            intent.action = "vpn.service.START"
            intent.putExtra("configFilePath", configFilePath)
            // startForegroundService returns the started component, or null when no such service
            // exists; null is answered at once as a failure.
            val tempComponent = context?.startForegroundService(intent)
            if (tempComponent == null) {
                state = VpnState.DISCONNECTED
                result.success("start: startService failed")
                writeLog("start: startService failed")
                return
            }
            // Same wait as in restart: the timeout, a blank text and a non-blank text map to
            // DISCONNECTED, CONNECTED and DISCONNECTED.
            GlobalScope.launch(Dispatchers.Main) {
                try {
                    val msg = withTimeoutOrNull(timeoutInSeconds.toDuration(DurationUnit.SECONDS)) {
                        resultChannel.receive()
                    }
                    if (msg == null) {
                        state = VpnState.DISCONNECTED
                        result.success("start: startService timeout")
                        writeLog("start: startService timeout")
                    } else {
                        if (msg.isBlank()) {
                            writeLog("start: ok")
                            state = VpnState.CONNECTED
                            result.success(null)
                        } else {
                            state = VpnState.DISCONNECTED
                            result.success("start: startService failed:\n $msg")
                            writeLog("start: startService failed:\n $msg")
                        }
                    }
                } catch (e: Exception) {
                    val stackStr = e.stackTrace.joinToString()
                    state = VpnState.DISCONNECTED
                    result.success("start: exception:$e \n$stackStr")
                    writeLog("start: exception: $e \n$stackStr")
                }
            }
        } catch (e: Exception) {
            val stackStr = e.stackTrace.joinToString()
            state = VpnState.DISCONNECTED
            result.success("start: exception:$e \n$stackStr")
            writeLog("start: exception: $e \n$stackStr")
        }
    }

    /**
     * The result is nullable so that a stop can be issued without a reply. When the service isn't
     * running, state becomes DISCONNECTED and the reply is sent before returning. Otherwise a STOP
     * intent carrying exitProcess is sent, and the reply is null without waiting for the service
     * to stop.
     */
    private suspend fun stop(exitProcess: Boolean, result: MethodChannel.Result?) {
        try {
            if (!isRuning()) {
                state = VpnState.DISCONNECTED
                result?.success(null)
                return
            }
            writeLog("stop")
            val intent = Intent(context, ClashVpnServiceImpl::class.java)
            intent.action = "vpn.service.STOP"
            intent.putExtra("exitProcess", exitProcess)
            context?.startService(intent)
        } catch (e: Exception) {
            val stackStr = e.stackTrace.joinToString()
            writeLog("stop: Exception :$e \n$stackStr")
            result?.success("stop: exception:$e \n$stackStr")
            return
        }
        // Reached after the intent is sent; state is left unchanged, and getCurrentState
        // recomputes it from the running check.
        result?.success(null)
    }


    /**
     * Hands a START_RESULT's "err" extra to the start or restart waiting on resultChannel; with
     * none waiting, as after its timeout, trySend drops it, so no later call gets it. Log
     * broadcasts are only echoed.
     */
    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "vpn.service.START_RESULT" -> {
                    val exception = intent.getStringExtra("err")
                    writeLog("onReceive ${intent.action} ${exception}")
                    GlobalScope.launch {
                        try {
                            resultChannel.trySend(exception)
                        } catch (e: Exception) {
                            writeLog("onReceive exception:${intent.action} ${e}")
                        }
                    }
                }

                "vpn.service.log" -> {
                    val message = intent.getStringExtra("log")
                    writeLog("onReceive ${intent.action} -> ${message}")
                }

                else -> writeLog("onReceive ${intent.action}")
            }
        }
    }

    /**
     * Prints only when IsDebug(context) is true. Each line is prefixed with the tag, the time as
     * HH:mm:ss.SSS, getProcessName and getCurrentThreadId, and it goes to standard output.
     */
    internal fun writeLog(content: String) {
        if (!IsDebug(context)) {
            return
        }
        val current = LocalDateTime.now()
        val formatter = DateTimeFormatter.ofPattern("HH:mm:ss.SSS")
        val info = "vpn-${TAG} ${current.format(formatter)} ${getProcessName(context)}-${getCurrentThreadId()} writeLog: ${content}\n"
        print(info)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activityBinding = binding
    }

    /**
     * The context is stored before the handler is set, because every helper uses it. The receiver
     * is registered on the application context; on API 33 and above it uses RECEIVER_NOT_EXPORTED,
     * so other apps cannot deliver broadcasts to it.
     */
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        context = flutterPluginBinding.applicationContext
        val ch = MethodChannel(flutterPluginBinding.binaryMessenger, "vpn_service_plugin")
        channel = ch
        ch.setMethodCallHandler(this)
        val eventCh =
            EventChannel(flutterPluginBinding.binaryMessenger, "vpn_service_plugin_states")
        eventChannel = eventCh
        eventCh.setStreamHandler(VpnServiceStateHandler)
        val intentFilter = IntentFilter()
        intentFilter.addAction("vpn.service.START_RESULT")
        intentFilter.addAction("vpn.service.log")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            flutterPluginBinding.applicationContext.registerReceiver(
                receiver,
                intentFilter,
                Context.RECEIVER_NOT_EXPORTED
            )
        } else {
            flutterPluginBinding.applicationContext.registerReceiver(receiver, intentFilter)
        }


    }

    override fun onDetachedFromActivity() {
        activityBinding = null
    }

    override fun onDetachedFromActivityForConfigChanges() {
        activityBinding = null
    }

    /**
     * Unregisters from the same application context used for registration in onAttachedToEngine.
     */
    override fun onDetachedFromEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
        eventChannel?.setStreamHandler(null)
        flutterPluginBinding.applicationContext.unregisterReceiver(receiver)
    }

    /**
     * Dispatches by method name. The suspend helpers run inside runBlocking, which returns as soon
     * as the helper does, and start and restart return right after launching their waiting
     * coroutine. Unknown names get notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "getABIs" -> {
                // Arrays.toString yields a bracketed list such as "[arm64-v8a, armeabi-v7a]".
                result.success(Arrays.toString(Build.SUPPORTED_ABIS))

            }

            "getSystemVersion" -> {
                result.success(Build.VERSION.SDK_INT.toString())
            }

            "stop" -> {
                // The arguments must be a map holding a Boolean "exitProcess"; otherwise the cast
                // throws out of onMethodCall.
                val exitProcess = (call.arguments as Map<String, Any>)["exitProcess"] as Boolean
                runBlocking {
                    stop(exitProcess, result)
                }
            }

            "start" -> {
                runBlocking {
                    start(call.arguments as Map<String, Any>, result)
                }
            }

            "restart" -> {
                runBlocking {
                    restart(call.arguments as Map<String, Any>, result)
                }
            }

            "reload" -> {
                runBlocking {
                    restart(call.arguments as Map<String, Any>, result)
                }
            }

            "uninstall" -> {
                // Does nothing and always reports success.
                result.success(null)
            }

            "install" -> {
                runBlocking {
                    install(call.arguments as Map<String, Any>, result)
                }
            }

            "isInstall" -> {
                isInstall(result)
            }

            "setExcludeFromRecents" -> {
                val exclude = (call.arguments as Map<String, Any>)["exclude"] as Boolean
                try {
                    val am =
                        context?.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                    // Acts on the first of this app's tasks; any exception, such as an empty task
                    // list, is returned as the reply text.
                    am.appTasks[0].setExcludeFromRecents(exclude)
                } catch (e: Exception) {
                    result.success(e.toString())
                    return
                }
                result.success(null)
            }

            "getCurrentState" -> {
                // Only settled states are checked against the running service, so CONNECTING is
                // reported as is. Example: a stored CONNECTED while the service has stopped
                // becomes DISCONNECTED before its ordinal is sent.
                if (state == VpnState.DISCONNECTED || state == VpnState.CONNECTED) {
                    state = if (isRuning()) VpnState.CONNECTED else VpnState.DISCONNECTED
                }
                result.success(state.ordinal)
            }

            "clashiApiConnections" -> {
                // The non-null assertion throws if the call carries no arguments.
                val includeConnections = call.arguments<Map<String, Any>>()!!["includeConnections"] as Boolean

                // The Libclash results are passed to Dart unchanged.
                result.success(Libclash.getConnections(includeConnections))
            }

            "clashiApiTraffic" -> {
                result.success(Libclash.getTraffic())
            }

            else -> {
                result.notImplemented()
            }
        }
    }

    /**
     * Restores the binding after a configuration change so that install can reach the activity
     * again.
     */
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activityBinding = binding
    }
}
