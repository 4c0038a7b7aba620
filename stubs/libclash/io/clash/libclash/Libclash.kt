// Stand-in for the VPN core io.clash.libclash, a native library that no registry serves. It checks
// and reads its config files, opens the tunnel through the PlatformInterface, logs each call to its
// log file and reports its own counters; no packets flow through it, so those stay 0.
package io.clash.libclash

import java.io.File
import java.time.LocalDateTime

object Libclash {
    // The tunnel the stand-in asks for.
    private const val TUN_ADDRESS = "172.19.0.1"
    private const val TUN_PREFIX = 30
    private const val TUN_DNS = "172.19.0.2"
    private const val TUN_MTU = 9000

    private const val uploadTotal = 0L
    private const val downloadTotal = 0L
    private const val up = 0L
    private const val down = 0L

    private var logFile: File? = null
    private var errorFile: File? = null
    // The tunnel's file descriptor while started, else -1.
    private var tunFd = -1

    @Synchronized
    fun setup(options: SetupOptions) {
        File(options.homeDir).mkdirs()
        logFile = File(options.logFile).apply { parentFile?.mkdirs() }
        errorFile = File(options.errorFile)
        log("setup: home ${options.homeDir}")
    }

    @Synchronized
    fun start(options: StartOptions, platform: PlatformInterface?) {
        try {
            val config = File(options.configFile)
            if (!config.isFile || config.readText().isBlank()) {
                throw IllegalArgumentException("config file missing or empty: ${options.configFile}")
            }
            val patches = listOf(options.configFilePatch, options.configFilePatchFinal)
                .filter { File(it).isFile }
                .map { "$it (${File(it).readText().length} chars)" }
            checkNotNull(platform) { "no platform interface" }
            tunFd = platform.openTun(TUN_ADDRESS, TUN_PREFIX, TUN_DNS, TUN_MTU)
            log("start: config ${options.configFile}, patches $patches, tun fd $tunFd")
        } catch (e: Exception) {
            log("start: $e")
            errorFile?.appendText("$e\n")
            throw e
        }
    }

    @Synchronized
    fun stop() {
        if (tunFd != -1) {
            log("stop: tun fd $tunFd")
            tunFd = -1
        }
    }

    fun getConnections(includeConnections: Boolean): String {
        val connections = if (includeConnections) ",\"connections\":[]" else ""
        return "{\"uploadTotal\":$uploadTotal,\"downloadTotal\":$downloadTotal$connections}"
    }

    fun getTraffic(): String {
        return "{\"up\":$up,\"down\":$down}"
    }

    fun gc() {
        log("gc")
    }

    private fun log(message: String) {
        logFile?.appendText("${LocalDateTime.now()} $message\n")
    }
}
