/*
 * Runs an Android VPN service that drives the Libclash core. Start, stop and restart requests
 * arrive as service intents or broadcasts and run one at a time on an IO coroutine. Starting ends
 * in startService, which reads a JSON service config, sets up Libclash and starts it with a
 * PlatformInterfaceWrapper built on a VpnService.Builder. Stopping goes through stopService, which
 * stops the core, closes the wrapper and releases the optional wake lock. The config path,
 * wrapper, notification and wake lock live in the companion object, so every instance in the
 * process shares them. The path is also saved to a file, so a later start without a path can
 * recover it, and results go back to the app as package-scoped broadcasts.
 */
package io.nebula.vpn_service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.Build
import android.os.PowerManager

import io.clash.libclash.Libclash
import io.clash.libclash.SetupOptions
import io.clash.libclash.StartOptions

import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Also acts as the NotificationCallback, whose getConnections and getTraffic pass straight through
 * to Libclash.
 */
class ClashVpnServiceImpl : VpnService(), NotificationCallback {

    companion object {
        /**
         * These actions are used both as onStartCommand intents and as broadcasts. START_RESULT
         * carries an "err" extra that is empty on success.
         */
        const val ACTION_LOG = "vpn.service.log"
        const val ACTION_RESTART = "vpn.service.RESTART"
        const val ACTION_START = "vpn.service.START"
        const val ACTION_START_RESULT = "vpn.service.START_RESULT"
        const val ACTION_STATE = "vpn.service.STATE"
        const val ACTION_STOP = "vpn.service.STOP"
        const val ACTION_STOPED = "vpn.service.STOPED"

        const val service_file_name = "service.json"
        /**
         * This file under filesDir holds the last config path given with ACTION_START. It holds a
         * path, not the config itself.
         */
        const val profile_file_name = "vpn_profile.txt"

        const val wakeLockTAG = "vpn_service:vpn"
        /**
         * Only startWakeLock and stopWakeLock write this field.
         */
        private var wakeLock: PowerManager.WakeLock? = null
        private var notification: VpnNotification? = null
        private var platformInterface: PlatformInterfaceWrapper? = null
        /**
         * Path to the JSON service config. It is filled from the ACTION_START extra, or from the
         * profile file when it is null or empty.
         */
        private var configFilePath: String? = null
    }

    // 协程域
    // One job at a time, so starts, stops and restarts take the core and wrapper in turn.
    val jobScope: CoroutineScope = CoroutineScope(Dispatchers.IO.limitedParallelism(1))
    /**
     * Installed in onCreate and uninstalled in onDestroy.
     */
    private var networkObserveModule: NetworkObserveModule? = NetworkObserveModule(this)
    /**
     * Pairs registerReceiver with unregisterReceiver, so the receiver is only unregistered if it
     * was registered.
     */
    private var receiverRegistered = false

    private fun profileFile(): File {
        return File(this.filesDir, profile_file_name)
    }

    private fun profileGet(): String {
        // File.readText throws if no path was ever saved. start and startService catch this,
        // report it as the start result and stop the service.
        return profileFile().readText()
    }

    private fun profileSet(v: String) {
        profileFile().writeText(v)
    }

    // 重启服务
    internal fun restartService(reason: String): Boolean {
        // If stopService returns an error string (a joined stack trace), that string is sent as
        // the start result and nothing is started. Otherwise the result is that of startService.
        // Unlike start, this path does not check for a blank config path.
        this.writeLog("restartService[$reason]")
        val err = this.stopService(reason)
        if (err.isBlank()) {
            return this.startService(reason)
        } else {
            this.sendStartResultBroadcast(err)
            return false
        }
    }

    /**
     * The broadcast is limited to this app's package. An empty err means the start succeeded.
     */
    private fun sendStartResultBroadcast(err: String) {
        val startResultIntent = Intent(ACTION_START_RESULT)
        startResultIntent.putExtra("err", err)
        startResultIntent.setPackage(this.packageName)
        this.sendBroadcast(startResultIntent)
    }

    private fun sendStoped() {
        val intent = Intent(ACTION_STOPED)
        intent.setPackage(this.packageName)
        this.sendBroadcast(intent)
    }

    // 开启服务
    internal fun start(reason: String): Boolean {
        // Any running core is stopped first, and its error string is ignored. If the profile file
        // holds only whitespace, the blank path is reported and the service stops before
        // startService is reached.
        this.writeLog("start[$reason]")
        this.stopService(reason)
        try {
            if (configFilePath.isNullOrEmpty()) {
                configFilePath = profileGet()
            }
            val path = configFilePath ?: return false
            // 检查配置文件路径
            if (path.isBlank()) {
                this.writeLog("start[${reason}]: config path empty")
                this.sendStartResultBroadcast("vpn start[${reason}]: config path empty")
                this.stop(reason, true)
                return false
            }
            return this.startService(reason)

        } catch (e: Exception) {
            this.writeLog("start[${reason}]: exception: $e \n${e.stackTrace.joinToString()}")
            this.sendStartResultBroadcast("start[${reason}]: exception: $e \n${e.stackTrace.joinToString()}")
            this.stop(reason, true)
            return false
        }
    }


    // 开启服务
    private fun startService(reason: String): Boolean {
        // The config must be a JSON object with the string keys log_path, err_path, base_dir,
        // core_path, core_path_patch and core_path_patch_final, plus a boolean prepare. wake_lock
        // is optional and defaults to false. If a required key is missing, JSONObject throws, and
        // the outer catch reports the error and stops the service.
        try {
            if (configFilePath.isNullOrEmpty()) {
                configFilePath = profileGet()
            }
            val config = File(configFilePath!!).readText()

            if (config.isBlank()) {
                this.writeLog("startService[${reason}]: config[$configFilePath] file content is empty")
                this.sendStartResultBroadcast("vpn startService[${reason}]: config[$configFilePath] file content is empty")
                this.stop(reason, true)
                return false
            }

            val obj = JSONObject(config)
            val logPath = obj.getString("log_path")
            val errPath = obj.getString("err_path")
            val baseDir = obj.getString("base_dir")
            val corePath = obj.getString("core_path")
            val corePathPatch = obj.getString("core_path_patch")
            val corePathPatchFinal = obj.getString("core_path_patch_final")
            val wake_lock = obj.optBoolean("wake_lock", false)

            val prepare = obj.getBoolean("prepare")
            // VpnService.prepare returns a non-null Intent when user consent is still needed or
            // has been revoked. The service cannot ask for consent itself, so it gives up. When
            // prepare is false this check is skipped.
            if (prepare && prepare(this) != null) {
                this.writeLog("startService[${reason}]: not prepared or revoked")
                this.sendStartResultBroadcast("vpn startService[${reason}]: not prepared or revoked")
                this.stop(reason, true)
                return false
            }
            val setupOptions = SetupOptions()
            setupOptions.setHomeDir(baseDir)
            setupOptions.setLogFile(logPath)
            setupOptions.setErrorFile(errPath)
            // Setup runs on every start, before Libclash.start, so the home, log and error files
            // follow the current config.
            Libclash.setup(setupOptions)

            try {
                // The wrapper is reused if it still exists. A successful stopService closes and
                // clears it, so after a normal stop a fresh Builder is made here.
                if (platformInterface == null) {
                    val builder = Builder()
                    platformInterface = PlatformInterfaceWrapper(this, builder, this.packageName)
                }
                val startOptions = StartOptions()
                startOptions.setConfigFile(corePath);
                startOptions.setConfigFilePatch(corePathPatch);
                startOptions.setConfigFilePatchFinal(corePathPatchFinal);
                Libclash.start(startOptions, platformInterface)
            } catch (e: Exception) {
                this.writeLog("startService[${reason}]: start exception:$e")
                this.sendStartResultBroadcast("vpn startService[${reason}]: start exception: $e")
                this.stop(reason, true)
                return false
            }

            // The notification is updated and an empty result is sent only after the core has
            // started. The wake lock is taken last.
            notification?.startNotify()
            this.sendStartResultBroadcast("")

            if (wake_lock) {
                this.startWakeLock()
            }

            return true

        } catch (e: Exception) {
            this.writeLog("startService[${reason}]: exception: $e \n${e.stackTrace.joinToString()}")
            this.sendStartResultBroadcast("vpn startService[${reason}]: exception: $e \n${e.stackTrace.joinToString()}")
            this.stop(reason, true)
            return false
        }
    }

    private fun startWakeLock() {
        // A lock already stored in the companion is kept, so repeated starts acquire at most one
        // partial wake lock. That lock keeps the CPU awake with the screen off until stopWakeLock
        // runs.
        if (wakeLock != null) {
            return
        }

        val mgr = this.getSystemService(POWER_SERVICE) as PowerManager
        val wl = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, wakeLockTAG)
        wl.acquire()
        wakeLock = wl
    }

    // 关闭服务
    internal fun stop(reason: String, exitProcess: Boolean) {
        // Each of the two phases has its own try, so a failure while tearing down the core or
        // notification still lets stopSelf run.
        this.writeLog("stop[$reason]")
        try {
            this.stopService(reason)
            notification?.stop()

        } catch (e: Exception) {
            this.writeLog("stop[$reason] exception: $e \n${e.stackTrace.joinToString()}")
        }

        try {
            this.writeLog("stop[$reason] stopSelf")
            stopSelf()

        } catch (e: Exception) {
            this.writeLog("stop[$reason] exception: $e \n${e.stackTrace.joinToString()}")
        }
        this.writeLog("stop[$reason] done")
    }

    private fun stopService(reason: String): String {
        // Returns an empty string on success, or the joined stack trace of the failure;
        // restartService uses this to decide whether to start again. The wake lock is released
        // before the try, so it is freed even if Libclash.stop throws. In that case the wrapper is
        // neither closed nor cleared.
        this.stopWakeLock()
        try {
            Libclash.stop()
            platformInterface?.close()
            platformInterface = null
            notification?.stopNotify()
        } catch (e: Exception) {
            this.writeLog("stopService[$reason]: exception: $e \n${e.stackTrace.joinToString()}")
            return e.stackTrace.joinToString()
        }
        this.writeLog("stopService[$reason]: done")
        return ""
    }

    private fun stopWakeLock() {
        val wl = wakeLock
        if (wl != null) {
            // The isHeld check matters because releasing a WakeLock that is no longer held throws.
            if (wl.isHeld) {
                wl.release()
            }
            wakeLock = null
        }
    }

    private fun writeLog(s: String) {
        // Does nothing unless IsDebug returns true. Otherwise the line is printed and broadcast
        // with the time, process name and thread id, for example "vpn-VpnServiceImpl 12:03:04.567
        // name-42 writeLog: start[x]".
        if (!this.IsDebug()) {
            return
        }
        val time = DateTimeFormatter.ofPattern("HH:mm:ss.SSS").format(LocalDateTime.now())
        print("vpn-VpnServiceImpl $time ${this.getProcessName()}-${getCurrentThreadId()} writeLog: $s\n")
        val intent = Intent(ACTION_LOG)
        intent.putExtra(
            "log",
            "vpn-VpnServiceImpl $time ${this.getProcessName()}-${getCurrentThreadId()} writeLog: $s\n"
        )
        intent.setPackage(this.packageName)
        this.sendBroadcast(intent)
    }

    // 获取连接
    override fun getConnections(): String {
        return Libclash.getConnections(false)
    }

    // 获取流量
    override fun getTraffic(): String {
        return Libclash.getTraffic()
    }

    override fun onCreate() {
        // The receiver is registered once per instance for device-idle and screen events and this
        // app's start, stop and restart broadcasts, and unregistered in onDestroy. From API 33 on
        // it is not exported, so other apps cannot deliver those broadcasts to it.
        writeLog("onCreate\n")
        networkObserveModule?.install()
        if (!receiverRegistered) {
            val intentFilter = IntentFilter()
            intentFilter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED)
            intentFilter.addAction(Intent.ACTION_SCREEN_ON)
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF)
            intentFilter.addAction(Intent.ACTION_USER_PRESENT)
            intentFilter.addAction(ACTION_START)
            intentFilter.addAction(ACTION_STOP)
            intentFilter.addAction(ACTION_RESTART)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                this.registerReceiver(receiver, intentFilter, RECEIVER_NOT_EXPORTED)
            } else {
                this.registerReceiver(receiver, intentFilter)
            }
            receiverRegistered = true
        }
        // Each service creation replaces the shared notification with a new one.
        notification = VpnNotification(this, this, this, 999)
        notification?.create()
        super.onCreate()
    }

    override fun onDestroy() {
        this.writeLog("onDestroy")
        networkObserveModule?.uninstall()
        if (receiverRegistered) {
            receiverRegistered = false
            unregisterReceiver(receiver)
        }
        // STOPED is sent to the app whenever the service is destroyed, whatever caused the stop.
        this.sendStoped()
        notification?.stop()
    }

    override fun onRevoke() {
        // The system calls this when VPN permission is revoked; the core and the service are then
        // stopped.
        this.writeLog("onRevoke")
        this.stop("onRevoke", true)
    }

    override fun onStart(intent: Intent?, startId: Int) {
        this.writeLog("onStart")
        super.onStart(intent, startId)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        this.writeLog("onStartCommand:${intent?.action}\n")
        // Known actions do their work on the IO scope, and all of them except stop show the
        // notification first. START_NOT_STICKY stops the system from recreating the service after
        // it is killed. SERVICE_INTERFACE is the action used when the system itself starts the VPN
        // service.
        when (intent?.action) {

            VpnService.SERVICE_INTERFACE -> {
                notification?.start()
                jobScope.launch {
                    start(VpnService.SERVICE_INTERFACE)
                }
                return START_NOT_STICKY
            }

            ACTION_STOP -> {
                val exitProcess = intent?.getBooleanExtra("exitProcess", false)
                jobScope.launch {
                    stop(ACTION_STOP, exitProcess == true)
                }
                return START_NOT_STICKY
            }

            ACTION_START -> {
                notification?.start()
                val configFilePath = intent?.getStringExtra("configFilePath")
                // A non-empty extra becomes the shared path and is saved to the profile file, so
                // later starts without the extra, including system starts, reuse it.
                if (!configFilePath.isNullOrEmpty()) {
                    ClashVpnServiceImpl.configFilePath = configFilePath
                    profileSet(configFilePath)
                }
                jobScope.launch {
                    start(ACTION_START)
                }
                return START_NOT_STICKY
            }

            ACTION_RESTART -> {
                notification?.start()
                jobScope.launch {
                    restartService(ACTION_RESTART)
                }
                return START_NOT_STICKY
            }
        }

        // A null or unknown action starts the service on the IO scope too, with an empty reason.
        notification?.start()
        jobScope.launch {
            start("")
        }
        return START_NOT_STICKY
    }

    /**
     * Start, stop and restart broadcasts go to the same IO scope as intents, with reasons prefixed
     * "receiver.".
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            writeLog("onReceive ${intent.action}\n")
            when (intent.action) {
                ACTION_STOP -> {
                    val exitProcess = intent.getBooleanExtra("exitProcess", false)
                    jobScope.launch {
                        this@ClashVpnServiceImpl.stop(
                            "receiver." + intent.action,
                            exitProcess
                        )
                    }
                }

                ACTION_START -> {
                    jobScope.launch {
                        this@ClashVpnServiceImpl.start("receiver." + intent.action)
                    }
                }

                ACTION_RESTART -> {
                    jobScope.launch {
                        this@ClashVpnServiceImpl.restartService("receiver." + intent.action)
                    }
                }

                PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED -> {
                    // 待机模式变化
                    val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
                    pm.isDeviceIdleMode
                }
            }
        }
    }

    override fun onTrimMemory(level: Int) {
        // The core is asked to collect garbage at every trim level the system reports.
        super.onTrimMemory(level)
        Libclash.gc()
    }

}
