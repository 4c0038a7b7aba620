/*
 * Keeps a service's foreground notification in place and refreshes it with live traffic figures.
 * create registers a low-importance channel named after the app, and the builder uses that same
 * name as its channel id. start posts the first notification and records that the service went
 * foreground.
 * startNotify launches a polling loop that reads connection and traffic JSON from the callback and
 * reposts the notification. stopNotify cancels the loop and reposts with no stats, while stop
 * removes the notification only after start. Every repost mutates the one lazily built builder, so
 * its fields are state shared by the loop and the public calls.
 */
package io.nebula.vpn_service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.PowerManager

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

import org.json.JSONObject

class VpnNotification(
    private val context: Context,
    private val service: Service,
    private val callback: NotificationCallback,
    private val notificationId: Int,
) {
    private val DRAWABLE = "drawable"
    private val defaultIcon = "ic_statusbar"

    /**
     * Set only by start and cleared by stop, so stop calls stopForeground at most once per start;
     * showNotify posts notifications without touching it.
     */
    private var startForegrounded = false
    /**
     * Handle of the polling loop; stopForegroundJob cancels it, waits for it to end and clears it
     * before startForegroundJob stores a new one, so at most one handle is held.
     */
    private var timerJob: Job? = null

    private fun getDrawableResourceId(name: String): Int {
        // getIdentifier returns 0 when no drawable of that name exists in this package, which
        // resolveSmallIcon treats as missing.
        return context.resources.getIdentifier(name, DRAWABLE, context.packageName)
    }

    /**
     * Built on first use by start or showNotify and then reused, so each update changes this
     * single instance instead of starting from a fresh one.
     */
    private val notificationBuilder: Notification.Builder by lazy { createNotificationBuilder() }

    private fun createNotificationBuilder(): Notification.Builder {
        val packageName = context.packageName
        val launchIntent = context.packageManager.getLaunchIntentForPackage(packageName)
        val sdkInt = Build.VERSION.SDK_INT
        // FLAG_IMMUTABLE only exists from API 23, and from API 31 a mutability flag is mandatory,
        // so it is added on every version that has it.
        val pendingIntentFlags = if (sdkInt < Build.VERSION_CODES.M) {
            PendingIntent.FLAG_UPDATE_CURRENT
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        }
        // Request code 0 with FLAG_UPDATE_CURRENT means a later build for the same intent updates
        // the existing PendingIntent instead of creating a second one.
        var contentPendingIntent = PendingIntent.getActivity(
            context,
            0,
            launchIntent,
            pendingIntentFlags,
        )
        val applicationName = getApplicationName()

        // The builder is made on the channel whose id is the application name.
        return Notification.Builder(context, applicationName).apply {
            if (sdkInt >= Build.VERSION_CODES.S) {
                setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
                setSilent(true)
            }
            // Resolved here once at build time and resolved again on every showNotify.
            setSmallIcon(resolveSmallIcon())
            setContentIntent(contentPendingIntent)
            setCategory(Notification.CATEGORY_SERVICE)
            setPriority(Notification.PRIORITY_LOW)
            setOngoing(true)
            setOnlyAlertOnce(true)
            setAutoCancel(false)
            setVisibility(Notification.VISIBILITY_PUBLIC)
        }
    }

    fun start() {
        val notification = notificationBuilder.build()
        startForeground(notification)
        startForegrounded = true
    }

    fun startNotify() {
        startForegroundJob()
    }

    private fun startForegroundJob() {
        stopForegroundJob()
        // Only one loop runs at a time because the previous handle is cleared first. Exceptions
        // from the callback or from showNotify are swallowed so a single bad poll does not end the
        // loop. While the screen is off, the callback is never queried and nothing is reposted.
        timerJob = CoroutineScope(Dispatchers.IO).launch {
            val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            while (true) {
                when (val currentTimerJob = coroutineContext[Job]) {
                    is Job -> if (!currentTimerJob.isActive) return@launch
                    else -> Unit
                }
                if (powerManager.isScreenOn) {
                    try {
                        val connections = callback.getConnections()
                        val traffic = callback.getTraffic()
                        showNotify(connections, traffic)
                    } catch (_: Exception) {
                    }
                    delay(1000)
                } else {
                    delay(500)
                }
            }
        }
    }

    fun stop() {
        if (!startForegrounded) {
            return
        }
        startForegrounded = false
        try {
            // The flag is cleared before this call, so a failing stopForeground still leaves
            // started() false and a later stop does nothing.
            service.stopForeground(Service.STOP_FOREGROUND_REMOVE)
        } catch (e: Exception) {
            val stack = e.stackTrace.joinToString()
            writeLog("stopForeground: exception: $e \n$stack")
        }
    }

    fun stopNotify() {
        stopForegroundJob()
        // The loop is cancelled and has ended first, so it cannot overwrite this update. With empty
        // inputs the stats text ends up "": either the blank check skips parsing, or
        // JSONObject("") throws and the catch leaves it empty.
        showNotify("", "")
    }

    private fun stopForegroundJob() {
        runBlocking { timerJob?.cancelAndJoin() }
        timerJob = null
    }

    fun started(): Boolean {
        return startForegrounded
    }

    private fun showNotify(connections: String, traffic: String) {
        val notificationIcon = resolveSmallIcon()
        var conTraffic = ""
        try {
            // Needs downloadTotal/uploadTotal in the connections JSON and down/up in the traffic
            // JSON; a missing key makes getLong throw, and the notification then shows no stats.
            // Example: up=2048, down=500, uploadTotal=1572864, downloadTotal=0 gives "↑ 2.0 KB/s ↓
            // 500 B/s↑ 1.5 MB ↓ 0 B".
            if (!connections.isBlank() && !traffic.isBlank()) {
                val connectionObj = JSONObject(connections)
                val trafficObj = JSONObject(traffic)
                val downloadTotal = connectionObj.getLong("downloadTotal")
                val uploadTotal = connectionObj.getLong("uploadTotal")
                val down = trafficObj.getLong("down")
                val up = trafficObj.getLong("up")
                conTraffic =
                    "↑ ${formatSize(up).uppercase(Locale.ROOT)}/s ↓ ${formatSize(down).uppercase(Locale.ROOT)}/s↑ ${
                        formatSize(uploadTotal).uppercase(Locale.ROOT)
                    } ↓ ${formatSize(downloadTotal).uppercase(Locale.ROOT)}"
            }
        } catch (e: Exception) {
            val stack = e.stackTrace.joinToString()
            writeLog("showNotify: exception: $e \n$stack")
        }

        notificationBuilder.setSmallIcon(notificationIcon)
        // Both text values are capped at 5120 characters before the notification is built.
        notificationBuilder.setContentTitle("".take(5 * 1024))
        notificationBuilder.setContentText(conTraffic.take(5 * 1024))

        val notification = notificationBuilder.build()
        // Reposting through startForeground with the same notificationId replaces the shown
        // notification rather than adding one.
        startForeground(notification)
    }

    private fun startForeground(notification: Notification) {
        // Below API 29 only the plain call is used. From 29 up, the special-use type is tried
        // first; only a SecurityException there falls through to the system-exempted type, and any
        // exception from that falls through to the plain call, whose own failure is not caught.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            service.startForeground(notificationId, notification)
            return
        }
        try {
            service.startForeground(notificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
            return
        } catch (e: SecurityException) {
            writeLog("startForeground specialUse rejected: $e")
        }
        try {
            service.startForeground(notificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED)
            return
        } catch (e: Exception) {
            writeLog("startForeground systemExempted rejected: $e")
        }
        service.startForeground(notificationId, notification)
    }

    private fun resolveSmallIcon(): Int {
        val resId = getDrawableResourceId(defaultIcon)
        if (resId != 0) {
            return resId
        }
        // Used when the app ships no "ic_statusbar" drawable, so the notification always has a
        // small icon.
        return android.R.drawable.stat_notify_more
    }

    fun getApplicationName(): String {
        val appInfo: ApplicationInfo = context.applicationInfo
        val stringId = appInfo.labelRes
        // labelRes is 0 when the manifest label is a literal string rather than a resource, so the
        // literal is read instead.
        return if (stringId == 0) appInfo.nonLocalizedLabel.toString() else context.getString(stringId)
    }

    fun create() {
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channelId = getApplicationName()
        // The channel is created only if absent, so repeat calls leave an existing channel and its
        // user settings untouched; the id and visible name are both the app name.
        if (notificationManager.getNotificationChannel(channelId) == null) {
            val channel = NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_LOW)
            notificationManager.createNotificationChannel(channel)
        }
    }

    fun formatSize(bytes: Long): String {
        // Values below 1024, including negatives, print as whole bytes, e.g. 1023 → "1023 B".
        // Otherwise the value is divided by 1024 until below 1024 or at PB: 1536 → "1.5 KB", 2^60
        // → "1024.0 PB". The decimal separator follows the default locale.
        if (bytes < 1024) return "$bytes B"
        val units = arrayOf("B", "KB", "MB", "GB", "TB", "PB")
        var size = bytes.toDouble()
        var unitIndex = 0
        while (size >= 1024 && unitIndex < units.size - 1) {
            size /= 1024
            unitIndex++
        }
        return "%.1f %s".format(size, units[unitIndex])
    }

    private fun writeLog(message: String) {
        // Logs nothing unless IsDebug(context) is true. The same line goes to stdout and to a
        // broadcast limited by setPackage to this app's own receivers.
        if (!IsDebug(context))
            return
        val formatter = DateTimeFormatter.ofPattern("HH:mm:ss.SSS")
        val time = LocalDateTime.now().format(formatter)
        System.out.print("vpn-VpnNotification $time ${getProcessName(context)}-${getCurrentThreadId()} writeLog: $message\n")
        val intent = Intent("vpn.service.log")
        intent.putExtra(
            "log",
            "vpn-VpnNotification $time ${getProcessName(context)}-${getCurrentThreadId()} writeLog: $message\n"
        )
        intent.setPackage(context.packageName)
        context.sendBroadcast(intent)
    }
}
