// The start: plays the Flutter engine's and the Android system's part for the plugin and its VPN
// service, under Robolectric with the VPN device shadow of stubs/. Lines come from standard input;
// README.md lists them.
package io.nebula.vpn_service.example

import android.app.Activity
import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentCallbacks2
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.net.ConnectivityManager
import android.net.VpnService
import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import io.nebula.vpn_service.ClashVpnServiceImpl
import io.nebula.vpn_service.VpnServicePlugin
import io.nebula.vpn_service.device.ShadowVpnDevice
import io.nebula.vpn_service.device.ShadowVpnServiceBuilder
import java.time.Duration
import java.util.concurrent.CompletableFuture
import kotlin.system.exitProcess
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAppTask
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowVpnService

/**
 * send completes its future with this text when the plugin answers notImplemented, so tests can
 * compare a reply against it.
 */
const val NOT_IMPLEMENTED = "notImplemented"
/**
 * call returns this when the plugin has not answered within the time it plays; unanswered in the
 * tests uses it as the getNow default.
 */
const val NO_REPLY = "(no reply)"

/** The engine and the system around one plugin, as a Flutter app on Android has them. */
class Host(private val out: (String) -> Unit) {
    val app = RuntimeEnvironment.getApplication()!!
    private val messenger = BinaryMessenger()
    /**
     * The activity is fully set up so that the plugin's consent request starts from a live
     * activity, and step can read that request back.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val binding = ActivityPluginBinding(activity)
    /**
     * Holds the app tasks the plugin's recents call works on, and the running-services list that
     * setRunning fills.
     */
    private val activityManager = shadowOf(app.getSystemService(ActivityManager::class.java))
    /**
     * Null while no service runs. step creates it on the first service start and clears it once
     * the service has stopped itself.
     */
    private var controller: ServiceController<ClashVpnServiceImpl>? = null
    /**
     * Increases with each startCommand, so each delivery gets its own id, starting from 1.
     */
    private var startId = 0

    /** Whether the user grants the VPN consent screen. */
    var consent = true
    val service: ClashVpnServiceImpl? get() = controller?.get()

    init {
        // One task, so that setExcludeFromRecents has a task to act on; a test empties this list
        // to make that call fail.
        activityManager.setAppTasks(listOf(ShadowAppTask.newInstance()))
        // The app's launcher activity, which a Flutter app has.
        val launcher = ComponentName(app, Activity::class.java)
        shadowOf(app.packageManager).addActivityIfNotPresent(launcher)
        shadowOf(app.packageManager).addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        // The plugin is attached to the engine first, then to the activity; step delivers the
        // consent result through that activity binding.
        VpnServicePlugin().apply {
            onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(app, messenger))
            onAttachedToActivity(binding)
        }
        // The plugin sends the current state as soon as a listener is set, so the first "state ->"
        // line appears here, before any call is made.
        messenger.listen("vpn_service_plugin_states", null, object : EventChannel.EventSink {
            override fun success(event: Any?) = out("state -> $event")
        })
    }

    /** A method call on "vpn_service_plugin", answered when the plugin replies. */
    fun send(method: String, arguments: Map<String, Any?>?): CompletableFuture<Any?> {
        // Completed from the plugin's Result, possibly only later, while play runs the looper.
        val reply = CompletableFuture<Any?>()
        messenger.invokeMethod("vpn_service_plugin", method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) {
                reply.complete(result)
            }

            override fun notImplemented() {
                reply.complete(NOT_IMPLEMENTED)
            }
        })
        return reply
    }

    /** A method call on "vpn_service_plugin"; the system plays until it is answered. */
    fun call(method: String, arguments: Map<String, Any?>? = null): Any? {
        val reply = send(method, arguments)
        // Plays for timeoutInSeconds plus 2 seconds, so the plugin's own timeout can fire first.
        // For example, timeoutInSeconds 5 gives up to 7 s, and no timeout gives 2 s.
        play((arguments?.get("timeoutInSeconds") as? Int ?: 0) + 2) { reply.isDone }
        return if (reply.isDone) reply.get() else NO_REPLY
    }

    /** Plays the system for up to [seconds], or until [done]. */
    fun play(seconds: Int, done: () -> Boolean = { false }) {
        // Wall-clock deadline; multiplying by 1000L keeps the product in Long.
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!done() && System.currentTimeMillis() < end) {
            step()
            // Each step advances the main looper by 10 ms, and the real sleep gives work on other
            // threads time to move on.
            Thread.sleep(10)
        }
    }

    private fun step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        // The consent screen that install opened.
        shadowOf(activity).nextStartedActivityForResult?.let {
            // Granting makes later prepare calls find the app already prepared, as Android does
            // after consent.
            if (consent) ShadowVpnService.setPrepareResult(null)
            binding.onActivityResult(it.requestCode, if (consent) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
        }
        controller?.let {
            // A service that stopped itself is destroyed here, as the system would do, and is
            // removed from the running list.
            if (shadowOf(it.get()).isStoppedBySelf) {
                it.destroy()
                controller = null
                setRunning(false)
            }
        }
        // Drains every service start queued since the last step. The first creates the service
        // with its intent; later ones reuse the running instance, as repeated startService calls
        // do.
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val started = controller ?: Robolectric.buildService(ClashVpnServiceImpl::class.java, intent).create()
            controller = started
            setRunning(true)
            started.withIntent(intent).startCommand(0, ++startId)
        }
    }

    private fun setRunning(running: Boolean) {
        // Reports one started service while running and an empty list otherwise; status prints
        // this list.
        val info = ActivityManager.RunningServiceInfo()
        info.service = ComponentName(app, ClashVpnServiceImpl::class.java)
        info.started = true
        activityManager.setServices(if (running) listOf(info) else emptyList())
    }

    /** One line of the example: a host line or a method call. */
    fun line(line: String) {
        // Splits at the first run of spaces only, so JSON that contains spaces stays whole: `start
        // {"a": 1}` gives "start" and `{"a": 1}`. An empty line gives "" and returns before
        // play(1).
        val words = line.trim().split(Regex("\\s+"), limit = 2)
        val rest = words.getOrElse(1) { "" }
        when (words[0]) {
            "" -> return
            "consent" -> consent = rest == "yes"
            "status" -> status()
            "wait" -> play(rest.toInt())
            "system-start" -> app.startService(Intent(VpnService.SERVICE_INTERFACE).setClass(app, ClashVpnServiceImpl::class.java))
            "broadcast" -> app.sendBroadcast(Intent(rest).setPackage(app.packageName))
            "revoke" -> service?.onRevoke()
            "trim" -> service?.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW)
            "network" -> {
                val cm = app.getSystemService(ConnectivityManager::class.java)!!
                shadowOf(cm).networkCallbacks.forEach { it.onAvailable(cm.activeNetwork!!) }
            }
            else -> {
                // Values are kept as JSONObject gives them, so a JSON integer such as
                // timeoutInSeconds arrives as Int, which call reads.
                val arguments = if (rest.isBlank()) null else JSONObject(rest).let { o -> o.keys().asSequence().associateWith { o.get(it) } }
                out("${words[0]} -> ${call(words[0], arguments)}")
            }
        }
        // The system goes on for a while, as it does between the app's calls.
        play(1)
    }

    private fun status() {
        // Runs one step first, so a stop or start that is still pending shows up in the report.
        step()
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.firstOrNull()
        out("notification: " + (notification?.extras?.let { "${it.getCharSequence(Notification.EXTRA_TITLE)} | ${it.getCharSequence(Notification.EXTRA_TEXT)}" } ?: "none"))
        out("wake lock held: ${ShadowPowerManager.getLatestWakeLock()?.isHeld == true}")
        out("running services: ${app.getSystemService(ActivityManager::class.java)!!.getRunningServices(Int.MAX_VALUE).map { it.service.className }}")
        val tun = ShadowVpnServiceBuilder.established
        // Reports the last established tunnel even after a stop, with its descriptor marked open
        // or closed.
        out("tunnel: " + (tun?.let { "${it.session} ${it.addresses} routes ${it.routes} dns ${it.dnsServers} mtu ${it.mtu} disallowed ${it.disallowedApplications} " + if (it.tun!!.fileDescriptor.valid()) "open" else "closed" } ?: "none"))
        out("underlying networks: ${service?.let { Shadow.extract<ShadowVpnDevice>(it).underlyingNetworks }}")
    }
}

/**
 * Runs as a JUnit test so that Robolectric loads the sandbox and the two shadows before any
 * Android class is used.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnServiceBuilder::class, ShadowVpnDevice::class])
class Example {
    @Test
    fun run() {
        // FLAG_DEBUGGABLE is what IsDebug checks, so --debug makes the plugin's debug log lines
        // print.
        if (System.getProperty("example.debug") == "true") {
            val info = RuntimeEnvironment.getApplication().applicationInfo
            info.flags = info.flags or ApplicationInfo.FLAG_DEBUGGABLE
        }
        val host = Host(::println)
        // Each line from standard input goes to the host, until end of input.
        System.`in`.bufferedReader().forEachLine { host.line(it) }
    }
}

fun main(args: Array<String>) {
    // JUnitCore runs the test class without arguments, so the flag is passed in as a system
    // property.
    System.setProperty("example.debug", ("--debug" in args).toString())
    val result = JUnitCore().run(Example::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    // exitProcess ends the JVM even while other threads still run, and its status reports whether
    // the run failed.
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
