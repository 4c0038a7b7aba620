package io.nebula.vpn_service

import android.app.ActivityManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Process

// Helpers for the writeLog lines.

/**
 * True when the app is debuggable, as a debug build is.
 */
fun IsDebug(context: Context?): Boolean {
    return context != null && (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
}

@JvmName("isDebugContext")
fun Context.IsDebug(): Boolean = IsDebug(this)

/**
 * The name of this process, or "" when it isn't known.
 */
fun getProcessName(context: Context?): String {
    val am = context?.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager? ?: return ""
    return am.runningAppProcesses?.firstOrNull { it.pid == Process.myPid() }?.processName ?: ""
}

@JvmName("getProcessNameOfContext")
fun Context.getProcessName(): String = getProcessName(this)

fun getCurrentThreadId(): Long = Thread.currentThread().id
