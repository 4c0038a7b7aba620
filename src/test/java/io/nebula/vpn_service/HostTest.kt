package io.nebula.vpn_service

import io.nebula.vpn_service.device.ShadowVpnDevice
import io.nebula.vpn_service.device.ShadowVpnServiceBuilder
import io.nebula.vpn_service.example.Host
import java.io.File
import java.util.Collections
import org.json.JSONObject
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService

/** The plugin and its service as the example host runs them, with consent held. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnServiceBuilder::class, ShadowVpnDevice::class])
abstract class HostTest {
    @get:Rule
    val dir = TemporaryFolder()
    val out: MutableList<String> = Collections.synchronizedList(ArrayList())
    lateinit var host: Host

    @Before
    fun freshProcess() {
        // The sandbox keeps the companions' statics from test to test; a process starts without.
        while (VpnServicePlugin.resultChannel.tryReceive().isSuccess) Unit
        VpnServicePlugin.state = VpnState.DISCONNECTED
        restartProcess()
        ShadowVpnServiceBuilder.reset()
        ShadowVpnService.setPrepareResult(null)
        host = Host { out.add(it) }
    }

    /** A new process: the service's companion holds no config path, tunnel or wake lock. */
    fun restartProcess() {
        for (name in listOf("configFilePath", "platformInterface", "wakeLock")) {
            ClashVpnServiceImpl::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
    }

    /** A service config with its core config; [change] edits its keys. */
    fun serviceJson(change: JSONObject.() -> Unit = {}): String {
        val core = File(dir.root, "config.yaml").apply { writeText("mode: rule\n") }
        val json = JSONObject()
            .put("log_path", File(dir.root, "core.log").path)
            .put("err_path", File(dir.root, "core.err").path)
            .put("base_dir", File(dir.root, "home").path)
            .put("core_path", core.path)
            .put("core_path_patch", File(dir.root, "patch.yaml").path)
            .put("core_path_patch_final", File(dir.root, "final.yaml").path)
            .put("prepare", true)
            .put("wake_lock", true)
        json.change()
        return File(dir.root, "service.json").apply { writeText(json.toString()) }.path
    }

    fun start(path: String = serviceJson(), timeout: Int = 5): Any? {
        return host.call("start", mapOf("prepare" to true, "configFilePath" to path, "timeoutInSeconds" to timeout))
    }

    fun coreLog(): String = File(dir.root, "core.log").readText()

    /** Stops the service through the plugin; false when it still runs. */
    fun stop(): Boolean {
        host.call("stop", mapOf("exitProcess" to true))
        return stopped()
    }

    /** Plays the system until the service is gone; false when it still runs. */
    fun stopped(): Boolean {
        host.play(5) { host.service == null }
        return host.service == null
    }
}
