/*
 * Base for screens that react to the app's TD helper and service events and to network changes.
 * The helper and service listeners are added in onStart and removed in onStop, so events reach the
 * activity only while it is visible. Outside demo mode, onStart also asks the helper to re-check
 * the authorization state. A connectivity receiver lives between onResume and onPause, and each
 * change that finds the device online refreshes the app's message count. Every listener callback
 * here is an empty default, so subclasses override only the ones they need.
 */
package com.teldaria.app.t_forwarder.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.teldaria.app.t_forwarder.App
import com.teldaria.app.t_forwarder.TDHelper
import com.teldaria.app.t_forwarder.TDService
import com.teldaria.app.t_forwarder.extension.isOnline
import org.drinkless.td.libcore.telegram.TdApi

abstract class BaseActivity : AppCompatActivity(), TDHelper.TDHelperListener, TDService.TDServiceListener {
    /**
     * Shared helper owned by App, exposed so subclasses need not reach through App.instance.
     */
    protected val tdl = App.instance.tdHelper

    override fun onStart() {
        super.onStart()
        App.instance.addTDHelperListener(this)
        App.instance.addTDServiceListener(this)
        if (!App.instance.isDemo) {
            App.instance.tdHelper.invalidateAuthorizationState()
        }
    }

    override fun onStop() {
        super.onStop()
        App.instance.removeTDHelperListener(this)
        App.instance.removeTDServiceListener(this)
    }

    protected fun onConnected() {
        App.instance.refreshMessageCount()
    }

    override fun onResume() {
        super.onResume()

        val filter = IntentFilter()
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        // Registered here and removed in onPause, so the receiver only runs while the activity is
        // in the foreground; the two calls must stay paired, because unregistering a receiver that
        // is not registered throws.
        registerReceiver(networkChangeReceiver, filter)
    }

    override fun onPause() {
        super.onPause()

        unregisterReceiver(networkChangeReceiver)
    }

    private val networkChangeReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Log.d("app", "Network connectivity change")
            // A change that leaves the device offline is only logged.
            if (this@BaseActivity.isOnline()) {
                onConnected()
            }
        }
    }

    // TDServiceListener
    override fun onTDServiceStart() {}

    override fun onTDServiceDestroy() {}

    // TDHelperListener
    override fun onNeedToAuthorization() {}

    override fun onGotAuthorization() {}

    override fun onNeedToEnterSMSCode() {}

    override fun onNeedToEnterPassword() {}

    override fun onGotNewMessage(chat: TdApi.UpdateChatLastMessage) {}

    override fun onMessageCountsHasChanged(sentTodayMessageCount: Int, messageLeftCount: Int, messageLimit: Int) {
    }
}
