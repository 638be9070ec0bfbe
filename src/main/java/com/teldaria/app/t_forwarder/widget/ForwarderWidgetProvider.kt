/*
 * Builds the widget's RemoteViews from two values: the Hawk flag "work_in_progress" and
 * App.instance.messageCountToday. It also sets a tap that opens MainActivity, then pushes the
 * result to every given widget id. The system reaches this code through onUpdate, and other code
 * can call the companion update directly to redraw after either value changes.
 */
package com.teldaria.app.t_forwarder.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import com.orhanobut.hawk.Hawk
import com.teldaria.app.t_forwarder.App
import com.teldaria.app.t_forwarder.R
import com.teldaria.app.t_forwarder.activity.MainActivity

/**
 * Home-screen widget: whether forwarding runs and how many messages went out today. A tap opens
 * the app.
 */
class ForwarderWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        update(context, appWidgetManager, appWidgetIds)
    }

    companion object {
        fun update(context: Context, manager: AppWidgetManager, ids: IntArray) {
            // A missing flag reads as false, so the widget shows the stopped text until the flag
            // is stored.
            val working = Hawk.get("work_in_progress", false)
            val count = App.instance.messageCountToday
            val views = RemoteViews(context.packageName, R.layout.widget_forwarder)
            views.setTextViewText(
                R.id.tvWidgetStatus,
                context.getString(if (working) R.string.repeater_is_working else R.string.repeater_has_stopped)
            )
            // A count of -1 is shown as 0.
            views.setTextViewText(R.id.tvWidgetToday, context.getString(R.string.today) + " " + (if (count == -1) 0 else count))
            val intent = Intent(context, MainActivity::class.java)
            views.setOnClickPendingIntent(R.id.widgetRoot, PendingIntent.getActivity(context, 0, intent, 0))
            // The same views go to every id, so all placed widgets show the same content.
            manager.updateAppWidget(ids, views)
        }
    }
}
