/*
 * Checks VpnNotification's size formatting and its refresh loop against a service that Robolectric
 * builds. The callback returns whatever the connections and traffic fields currently hold, so
 * assertShows swaps them and polls the service's foreground notification until the loop shows the
 * matching text. The fields are volatile because that loop reads them from another thread.
 */
package io.nebula.vpn_service

import android.app.Notification
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VpnNotificationTest {
    private val service = Robolectric.buildService(ClashVpnServiceImpl::class.java).create().get()
    @Volatile
    private var connections = ""
    @Volatile
    private var traffic = ""
    private val notification = VpnNotification(service, service, object : NotificationCallback {
        override fun getConnections() = connections
        override fun getTraffic() = traffic
    }, 7)

    private fun shown(): String? {
        return shadowOf(service).lastForegroundNotification?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()
    }

    /** Hands the polling loop these figures and waits for the text it shows. */
    private fun assertShows(expected: String, connections: String, traffic: String) {
        this.connections = connections
        this.traffic = traffic
        // Gives the loop three seconds, checking every 20 ms, before the assert reports the last
        // text shown.
        val end = System.currentTimeMillis() + 3000
        while (shown() != expected && System.currentTimeMillis() < end) Thread.sleep(20)
        assertEquals(expected, shown())
    }

    @Test
    fun formatSizeBounds() {
        // 1023 stays in bytes and 1024 becomes 1.0 KB. 1572864 is 1.5 × 1024², so it shows as 1.5
        // MB. 2^60 gives 1024.0 PB, which shows that PB is the largest unit. Negatives stay in
        // bytes.
        assertEquals("1023 B", notification.formatSize(1023))
        assertEquals("-1 B", notification.formatSize(-1))
        assertEquals("1.0 KB", notification.formatSize(1024))
        assertEquals("1.5 MB", notification.formatSize(1572864))
        assertEquals("1024.0 PB", notification.formatSize(1L shl 60))
    }

    @Test
    fun showNotifyRefreshesTheFigures() {
        notification.start()
        notification.startNotify()
        // Unparsable connections JSON, or traffic without "down", leaves the text empty; with
        // valid figures the text is both speeds and then both totals, with no space between the
        // two halves.
        assertShows("", " ", "{\"up\":3,\"down\":4}")
        assertShows("↑ 2.0 KB/s ↓ 500 B/s↑ 1.5 MB ↓ 0 B", "{\"uploadTotal\":1572864,\"downloadTotal\":0}", "{\"up\":2048,\"down\":500}")
        assertShows("", "{\"uploadTotal\":1,\"downloadTotal\":2}", "{\"up\":3}")
        notification.stopNotify()
        notification.stop()
        assertFalse(notification.started())
        assertEquals(true, shadowOf(service).isForegroundStopped)
    }
}
