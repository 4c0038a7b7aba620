/*
 * Tests VpnServicePlugin's method channel through the example Host: the reply each method gives
 * when it succeeds and the failure texts it gives otherwise. Calls reach the plugin the way Dart's
 * would, and Host plays the system, consent screen and service starts included, until each one is
 * answered. Start, restart and reload share the argument map that restartArgs builds.
 */
package io.nebula.vpn_service

import android.app.ActivityManager
import android.content.Intent
import android.os.Looper
import io.nebula.vpn_service.device.ShadowVpnServiceBuilder
import io.nebula.vpn_service.example.NOT_IMPLEMENTED
import io.nebula.vpn_service.example.NO_REPLY
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

class VpnServicePluginTest : HostTest() {
    private fun restartArgs(path: String = serviceJson(), timeout: Int = 5, prepare: Boolean = true) =
        mapOf("prepare" to prepare, "configFilePath" to path, "timeoutInSeconds" to timeout)

    /** A call whose service intent nothing runs: only the main looper plays, past the timeout. */
    private fun unanswered(method: String): Any? {
        // send does not run Host.step, so the service intent is never delivered. Idling only the
        // main looper for 2 s passes the 1 s timeout, and the plugin's own timeout reply arrives;
        // otherwise NO_REPLY comes back.
        val reply = host.send(method, restartArgs(timeout = 1))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        return reply.getNow(NO_REPLY)
    }

    @Test
    fun abisAndSystemVersion() {
        // Both values are what the Robolectric sandbox reports.
        assertEquals("[armeabi-v7a]", host.call("getABIs"))
        assertEquals("35", host.call("getSystemVersion"))
    }

    @Test
    fun installAsksForConsentUnlessHeld() {
        assertEquals(null, host.call("install", mapOf()))
        ShadowVpnService.setPrepareResult(Intent())
        assertEquals(false, host.call("isInstall"))
        host.consent = false
        assertTrue((host.call("install", mapOf()) as String).startsWith("Install failed."))
        host.consent = true
        assertEquals(null, host.call("install", mapOf()))
        assertEquals(true, host.call("isInstall"))
        assertEquals(null, host.call("uninstall"))
    }

    @Test
    fun startRepliesAfterTheServiceStarted() {
        assertNull(start())
        assertEquals(VpnState.CONNECTED.ordinal, host.call("getCurrentState"))
        assertTrue(coreLog().contains("start: config"))
        val tun = ShadowVpnServiceBuilder.established!!
        assertEquals(listOf("172.19.0.1/30"), tun.addresses)
        assertEquals(listOf("io.nebula.vpn_service"), tun.disallowedApplications)
    }

    @Test
    fun restartAndReloadRestartTheCore() {
        start()
        assertNull(host.call("restart", restartArgs()))
        assertNull(host.call("reload", restartArgs()))
        assertEquals(3, Regex("start: config").findAll(coreLog()).count())
        assertEquals(VpnState.CONNECTED, VpnServicePlugin.state)
    }

    @Test
    fun stopEndsTheService() {
        start()
        assertNull(host.call("stop", mapOf("exitProcess" to true)))
        assertTrue(stopped())
        assertTrue(coreLog().contains("stop: tun fd"))
        assertEquals(false, ShadowVpnServiceBuilder.established!!.tun!!.fileDescriptor.valid())
    }

    @Test
    fun currentStateAndTheStatesStream() {
        start()
        stop()
        assertEquals(VpnState.DISCONNECTED.ordinal, host.call("getCurrentState"))
        assertEquals(listOf("state -> 0", "state -> 1", "state -> 2", "state -> 0"), out.filter { it.startsWith("state") })
    }

    @Test
    fun coreFiguresPassThrough() {
        start()
        assertEquals("{\"uploadTotal\":0,\"downloadTotal\":0,\"connections\":[]}", host.call("clashiApiConnections", mapOf("includeConnections" to true)))
        assertEquals("{\"up\":0,\"down\":0}", host.call("clashiApiTraffic"))
    }

    @Test
    fun excludeFromRecentsActsOnTheAppTask() {
        assertNull(host.call("setExcludeFromRecents", mapOf("exclude" to true)))
        shadowOf(host.app.getSystemService(ActivityManager::class.java)).setAppTasks(listOf())
        assertTrue((host.call("setExcludeFromRecents", mapOf("exclude" to true)) as String).contains("IndexOutOfBounds"))
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        assertEquals(NOT_IMPLEMENTED, host.call("connect"))
    }

    @Test
    fun startBranches() {
        // A blank path fails before any intent is sent, and a missing file fails inside the
        // service. The unanswered start times out and leaves the state DISCONNECTED.
        assertEquals("start: config file invalid :  5", start(" "))
        assertTrue((start(dir.root.path + "/none.json") as String).startsWith("start: startService failed:\n vpn startService[vpn.service.START]: exception: java.io.FileNotFoundException"))
        assertEquals("start: startService timeout", unanswered("start"))
        assertEquals(VpnState.DISCONNECTED, VpnServicePlugin.state)
        // The service starts late: its result, with no call waiting, reaches no later call.
        host.play(2)
        assertTrue((start(dir.root.path + "/none.json") as String).startsWith("start: startService failed"))
        ShadowVpnService.setPrepareResult(Intent())
        assertEquals("start: not prepared or revoked", start())
    }

    @Test
    fun restartBranches() {
        assertNull(host.call("restart", restartArgs()))
        assertNull(host.service)
        start()
        assertEquals("start: config file invalid :  5", host.call("restart", restartArgs(" ")))
        // A restart in flight answers a second one at once, which sends no intent.
        val first = host.send("restart", restartArgs())
        assertNull(host.call("reload", restartArgs()))
        host.play(5) { first.isDone }
        assertNull(first.get())
        assertEquals(2, Regex("start: config").findAll(coreLog()).count())
        assertEquals("restart: startService timeout", unanswered("restart"))
        ShadowVpnService.setPrepareResult(Intent())
        assertEquals("restart: prepare failed", host.call("restart", restartArgs()))
    }
}
