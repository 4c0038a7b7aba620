/*
 * Tests ClashVpnServiceImpl as the example Host drives it, through plugin calls, host lines,
 * broadcasts and direct startService intents. Each test begins from HostTest's fresh process with
 * consent held, then reads what the service leaves behind: the core's log, the app's broadcasts,
 * the notification, the wake lock, the underlying networks and the tunnel. The number of core
 * starts is counted from the core log, so a test can wait for a given count before it asserts.
 */
package io.nebula.vpn_service

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.ConnectivityManager
import android.net.VpnService
import io.nebula.vpn_service.device.ShadowVpnDevice
import io.nebula.vpn_service.device.ShadowVpnServiceBuilder
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowVpnService

class ClashVpnServiceImplTest : HostTest() {
    /**
     * Each core start writes one "start: config" line to core.log, so the count of matches is the
     * number of core starts since the test began.
     */
    private fun starts() = Regex("start: config").findAll(coreLog()).count()

    /**
     * A failed start stops the service, so this first waits for it to go, then reads "err" from
     * the last start-result broadcast; last throws when no such broadcast exists.
     */
    private fun lastStartResult(): String? {
        host.play(5) { host.service == null }
        return shadowOf(host.app).broadcastIntents.last { it.action == ClashVpnServiceImpl.ACTION_START_RESULT }.getStringExtra("err")
    }

    @Test
    fun systemAndNoActionStartsReuseTheSavedPath() {
        start()
        assertTrue(stop())
        restartProcess()
        host.line("system-start")
        host.play(5) { starts() == 2 }
        assertTrue(stop())
        restartProcess()
        host.app.startService(Intent(host.app, ClashVpnServiceImpl::class.java))
        host.play(5) { starts() == 3 }
        assertEquals(3, starts())
    }

    @Test
    fun revokeStopsAndTellsTheApp() {
        start()
        host.line("revoke")
        assertTrue(stopped())
        assertTrue(shadowOf(host.app).broadcastIntents.any { it.action == ClashVpnServiceImpl.ACTION_STOPED })
    }

    @Test
    fun broadcastsReachTheService() {
        start()
        host.line("broadcast vpn.service.RESTART")
        host.line("broadcast vpn.service.START")
        host.play(5) { starts() == 3 }
        assertEquals(3, shadowOf(host.app).broadcastIntents.count { it.action == ClashVpnServiceImpl.ACTION_START_RESULT })
        host.line("broadcast vpn.service.STOP")
        assertTrue(stopped())
    }

    @Test
    fun requestsTakeTheCoreInTurn() {
        start()
        // A restart still reading its config when a stop comes: the stop waits for it.
        val config = File(serviceJson())
        val text = config.readText()
        config.delete()
        ProcessBuilder("mkfifo", config.path).start().waitFor()
        host.line("broadcast vpn.service.RESTART")
        host.line("broadcast vpn.service.STOP")
        thread(isDaemon = true) { config.writeText(text) }
        host.play(5) { starts() == 2 }
        assertTrue(stopped())
        assertFalse(ShadowVpnServiceBuilder.established!!.tun!!.fileDescriptor.valid())
    }

    @Test
    fun notificationShowsTheCoreFigures() {
        val manager = host.app.getSystemService(NotificationManager::class.java)!!
        start()
        assertEquals("VPN Service", manager.getNotificationChannel("VPN Service").name)
        val text = { shadowOf(manager).allNotifications.firstOrNull()?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString() }
        host.play(5) { text() == "↑ 0 B/s ↓ 0 B/s↑ 0 B ↓ 0 B" }
        assertEquals("↑ 0 B/s ↓ 0 B/s↑ 0 B ↓ 0 B", text())
        assertTrue(stop())
        assertTrue(shadowOf(manager).allNotifications.isEmpty())
    }

    @Test
    fun wakeLockIsHeldOnceWhileRunning() {
        start()
        host.play(5) { ShadowPowerManager.getLatestWakeLock()?.isHeld == true }
        val first = ShadowPowerManager.getLatestWakeLock()!!
        assertTrue(first.isHeld)
        host.line("broadcast vpn.service.RESTART")
        host.play(5) { ShadowPowerManager.getLatestWakeLock() !== first }
        assertFalse(first.isHeld)
        assertTrue(ShadowPowerManager.getLatestWakeLock()!!.isHeld)
        assertTrue(stop())
        assertFalse(ShadowPowerManager.getLatestWakeLock()!!.isHeld)
        ShadowPowerManager.reset()
        start(serviceJson { remove("wake_lock") })
        assertNull(ShadowPowerManager.getLatestWakeLock())
    }

    @Test
    fun underlyingNetworkFollowsTheDefaultNetwork() {
        start()
        val cm = host.app.getSystemService(ConnectivityManager::class.java)!!
        host.line("network")
        val device = Shadow.extract<ShadowVpnDevice>(host.service)
        assertEquals(listOf(cm.activeNetwork), device.underlyingNetworks)
        shadowOf(cm).networkCallbacks.forEach { it.onLost(cm.activeNetwork!!) }
        assertNull(device.underlyingNetworks)
        assertTrue(stop())
        assertTrue(shadowOf(cm).networkCallbacks.isEmpty())
    }

    @Test
    fun trimMemoryCollectsTheCoresGarbage() {
        start()
        host.line("trim")
        assertTrue(coreLog().contains("gc"))
    }

    @Test
    fun debugBuildsLogEachStep() {
        val stdout = ByteArrayOutputStream()
        val console = System.out
        System.setOut(PrintStream(stdout, true))
        try {
            start(" ")
            assertEquals("", stdout.toString())
            host.app.applicationInfo.flags = host.app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
            start()
        } finally {
            System.setOut(console)
        }
        assertTrue(stdout.toString().contains(Regex("vpn-VpnServicePlugin \\d\\d:\\d\\d:\\d\\d\\.\\d{3} \\S+-\\d+ writeLog: start\n")))
        assertTrue(stdout.toString().contains("writeLog: start[vpn.service.START]"))
        assertTrue(shadowOf(host.app).broadcastIntents.any { it.action == ClashVpnServiceImpl.ACTION_LOG })
    }

    @Test
    fun configErrorsAreReportedAndStopTheService() {
        val cases = mapOf(
            { File(serviceJson()).writeText(" ") } to "file content is empty",
            { serviceJson { remove("log_path") } } to "exception: org.json.JSONException: No value for log_path",
            { serviceJson().also { File(dir.root, "config.yaml").writeText("") } } to
                "start exception: java.lang.IllegalArgumentException: config file missing or empty",
            { serviceJson().also { ShadowVpnService.setPrepareResult(Intent()) } } to "not prepared or revoked",
        )
        for ((config, error) in cases) {
            config()
            val reply = host.call("start", mapOf("prepare" to false, "configFilePath" to File(dir.root, "service.json").path, "timeoutInSeconds" to 5))
            assertTrue("$reply", (reply as String).contains(error))
            assertTrue(error, stopped())
        }
        // Prepare is held again and the saved profile is deleted, so a system start, which has no
        // path of its own, reports FileNotFoundException; a blank profile is then reported as
        // "config path empty".
        ShadowVpnService.setPrepareResult(null)
        restartProcess()
        File(host.app.filesDir, ClashVpnServiceImpl.profile_file_name).delete()
        host.line("system-start")
        assertTrue(lastStartResult()!!.startsWith("start[${VpnService.SERVICE_INTERFACE}]: exception: java.io.FileNotFoundException"))
        assertTrue(stopped())
        File(host.app.filesDir, ClashVpnServiceImpl.profile_file_name).writeText(" ")
        host.line("system-start")
        assertEquals("vpn start[${VpnService.SERVICE_INTERFACE}]: config path empty", lastStartResult())
        assertTrue(stopped())
    }
}
