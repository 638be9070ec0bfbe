/*
 * Small Context helpers for the rest of the app: checking connectivity, starting TDService and
 * detecting whether it runs, redrawing the forwarder widget, and opening the app's store page.
 * Each call stands alone and keeps no state. The widget helper looks up the placed widget ids
 * itself and hands them to ForwarderWidgetProvider.update.
 */
package com.teldaria.app.t_forwarder.extension

import android.app.ActivityManager
import android.appwidget.AppWidgetManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import androidx.core.content.ContextCompat
import com.teldaria.app.t_forwarder.TDService
import com.teldaria.app.t_forwarder.widget.ForwarderWidgetProvider

fun isOnline(context: Context): Boolean {
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // When no network is active, activeNetworkInfo is null and the check yields false rather than
    // null.
    return connectivityManager.activeNetworkInfo?.isConnected == true
}

/**
 * Both functions compile to a static isOnline(Context) in the same class, so Java callers see this
 * one under a different name.
 */
@JvmName("isContextOnline")
fun Context.isOnline(): Boolean = isOnline(this)

fun startTDService(context: Context) {
    // On Android 8 and later this calls startForegroundService, which requires the started service
    // to call startForeground soon after it starts.
    ContextCompat.startForegroundService(context, Intent(context, TDService::class.java))
}

@Suppress("DEPRECATION")
fun isTDServiceRunning(context: Context): Boolean {
    val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    // The service is matched by its fully qualified class name, among all services the platform
    // lists for this caller.
    return activityManager.getRunningServices(Int.MAX_VALUE).any { it.service.className == TDService::class.java.name }
}

/**
 * Redraws the home-screen widgets; nothing happens when none is placed.
 */
fun updateWidget(context: Context) {
    val manager = AppWidgetManager.getInstance(context)
    val ids = manager.getAppWidgetIds(ComponentName(context, ForwarderWidgetProvider::class.java))
    if (ids.isNotEmpty()) {
        ForwarderWidgetProvider.update(context, manager, ids)
    }
}

fun openAppStorePage(context: Context) {
    val page = "details?id=" + context.packageName
    try {
        // The market scheme is tried first and the web page only when no app handles it; NEW_TASK
        // lets a non-activity Context start either one.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://$page")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (e: ActivityNotFoundException) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/$page")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
