/*
 * Runs a foreground Android service that forwards Telegram messages, through a TDLib helper, from
 * enabled source chats to every enabled destination chat. onGotNewMessage passes each update
 * through chat, duplicate and word filters, then appends one ForwardDataModel per enabled
 * destination to messagesList. A one-second RxJava interval started in onCreate takes the head of
 * that list, calls tdHelper.forwardMessage, updates the counters and the notification, and then
 * removes the entry. onCreate checks the network, the limit, server data and the chat selections
 * before it starts that loop. onDestroy clears state, unregisters the listener and disposes the
 * loop.
 */
package com.teldaria.app.t_forwarder

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.teldaria.app.t_forwarder.activity.LoginActivity
import com.teldaria.app.t_forwarder.activity.MainActivity
import com.teldaria.app.t_forwarder.extension.isOnline
import com.teldaria.app.t_forwarder.extension.startTDService
import com.teldaria.app.t_forwarder.extension.updateWidget
import com.teldaria.app.t_forwarder.models.ForwardDataModel
import com.teldaria.app.t_forwarder.utils.ReadableThrowable
import com.teldaria.app.t_forwarder.R
import com.orhanobut.hawk.Hawk
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject
import org.drinkless.td.libcore.telegram.TdApi
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * The service registers itself as a TDHelper listener only after onCreate passes all its checks.
 */
class TDService : Service(), TDHelper.TDHelperListener {

    companion object {
        /**
         * onStartCommand handles this action, and the notification's Stop button sends it through
         * PendingIntent.getService.
         */
        const val ACTION_STOP_SERVICE = "ACTION_STOP_SERVICE"
    }

    /**
     * A non-null, undisposed subscription means the forwarding loop is running, and onCreate
     * checks for that before it subscribes again.
     */
    private var messageQueueSub: Disposable? = null

    private var sentMessageLastDate: Int = 0
    /**
     * This count starts at zero with each service instance and is shown as the sent figure, while
     * the today figure comes from App.
     */
    private var messageCount: Int = 0 //count of messages sent in this session to show in notification
    // Filled on the client thread and drained on the interval's thread, so both are synchronized.
    private val messagesList = Collections.synchronizedList(ArrayList<ForwardDataModel>())
    private val messageQueue = PublishSubject.create<ArrayList<ForwardDataModel>>()

    override fun onError(message: String) {

    }

    override fun onGotAuthorization() {

    }

    /**
     * Any count change from the helper rebuilds the foreground notification so its numbers stay
     * current.
     */
    override fun onMessageCountsHasChanged(sentTodayMessageCount: Int, messageLeftCount: Int, messageLimit: Int) {
        showNotification()
    }

    //for prevent repeating
    private val sentMessages = ConcurrentHashMap<Pair<Long, Long>, TdApi.Message>()

    /**
     * Updates without a message are ignored. If the limit is reached, the service posts the limit
     * notification and stops instead of queuing anything.
     */
    override fun onGotNewMessage(message: TdApi.UpdateChatLastMessage) {

        if (message.lastMessage == null) {
            return
        }

        if (App.instance.isHasLimit) {

            showLimitNotification()

            stopSelf()
            return
        }

        // This returns early only when both keys are missing. If only one exists, the other map
        // defaults to empty: an empty source map matches nothing, and an empty destination map
        // queues nothing.
        if (!Hawk.contains("source_chat_ids") && !Hawk.contains("destination_chat_ids")) {
            return
        }

        val sourceChatIds: HashMap<Long, Boolean> = Hawk.get("source_chat_ids", HashMap())
        val destinationChatIds: HashMap<Long, Boolean> = Hawk.get("destination_chat_ids", HashMap())

        val chatId = message.chatId
        val messageId = message.lastMessage?.id!!

        // The maps link chat ids to enabled flags. Keys are unique, so at most one enabled entry
        // can equal the update's chat, and the forEach body runs zero or one time.
        sourceChatIds
            .filter {
                it.value
            }.filter {
                it.key == chatId
            }.filter {
                // This de-duplicates by source chat and message id. The id is recorded when the
                // message is queued, so a message still waiting in messagesList is not queued again.
                !sentMessages.containsKey(Pair(chatId, messageId))
            }.filter {
                isUserFilterAllowed(message)
            }.forEach {
                sentMessages[Pair(chatId, messageId)] = message.lastMessage!!

                destinationChatIds
                    .filter {
                        it.value
                    }.forEach {

                        val chatIdTo = it.key

                        // Each enabled destination gets its own entry. A source with destinations
                        // A and B yields two entries for the same update, sent on two successive
                        // ticks.
                        messagesList.add(ForwardDataModel(message, chatIdTo))
                    }
            }
    }

    /**
     * Non-text messages always pass, as does everything when filtering is off. In include mode the
     * text must contain a filter word, and in ignore mode any contained word rejects it. Example:
     * with words ["sale"] and text "big sale", include mode returns true and ignore mode returns
     * false. Matching uses case-sensitive contains, and an empty word list rejects all text in
     * include mode.
     */
    private fun isUserFilterAllowed(message : TdApi.UpdateChatLastMessage) : Boolean {
        val filterEnabled = Hawk.get("is_filters_enabled", false)
        val filterIgnoreByWords = Hawk.get("is_ignore_filter_words", false)
        val filterWords = Hawk.get("filterWords", ArrayList<String>())
        if (!filterEnabled) {
            return true
        } else {
            if (message.lastMessage?.content is TdApi.MessageText) {
                val text = (message.lastMessage?.content as TdApi.MessageText).text.text
                val hasWord = filterWords.any{ text.contains(it) }
                if (!filterIgnoreByWords) {
                    return hasWord
                } else if (hasWord) {
                    return false
                }
            }
        }
        return true
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        // A stop request returns before the notification is shown. START_STICKY is returned in
        // both branches.
        if (ACTION_STOP_SERVICE == intent?.action) {
            stopSelf()
            return START_STICKY
        }

        showNotification()

        return START_STICKY
    }

    private fun showLimitNotification() {

        val launchNotificationIntent = Intent(this, MainActivity::class.java)
        launchNotificationIntent.action = Intent.ACTION_MAIN
        launchNotificationIntent.addCategory(Intent.CATEGORY_LAUNCHER)
        launchNotificationIntent.putExtra("show_limitation", true)
        launchNotificationIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        // With request code 0, FLAG_UPDATE_CURRENT writes the new extras into an existing matching
        // PendingIntent, so the show_limitation extra reaches MainActivity.
        val pendingIntent = PendingIntent.getActivity(this, 0, launchNotificationIntent, PendingIntent.FLAG_UPDATE_CURRENT)

        val notification = NotificationCompat.Builder(this, getString(R.string.channel_id))
            .setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher_blue_messages))
            .setSmallIcon(R.drawable.ic_stat_near_me)
            .setContentTitle(getString(R.string.repeater_has_stopped))
            .setContentText(getString(R.string.message_limit_has_reached))
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()

        // Id 125 is separate from foreground id 124, so this alert does not replace the running
        // notification.
        NotificationManagerCompat.from(this).notify(125, notification)
    }

    private fun showNotification() {

        // The widget is refreshed whenever the notification is rebuilt, so both show the same
        // moment.
        updateWidget(baseContext)

        val notification: Notification

        val launchNotificationIntent = Intent(this, MainActivity::class.java)
        launchNotificationIntent.flags = (Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)

        val pendingIntent = PendingIntent.getActivity(this, 0, launchNotificationIntent, 0)

        //Stop action
        val stopIntent = Intent(this, TDService::class.java)
        stopIntent.action = ACTION_STOP_SERVICE
        val stopPendingIntent = PendingIntent.getService(this, 0, stopIntent, PendingIntent.FLAG_CANCEL_CURRENT)

        // A today count of -1 is shown as 0.
        var count = if(App.instance.messageCountToday == -1) 0 else App.instance.messageCountToday
        notification = NotificationCompat.Builder(this, getString(R.string.channel_id))
            .setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher_blue_messages))
            .setSmallIcon(R.drawable.ic_stat_near_me)
            .setContentTitle(getString(R.string.repeater_is_working))
            .setContentText(getString(R.string.message_sent) + " " + messageCount)
            .setContentInfo(getString(R.string.today) + " " + count)
            .setAutoCancel(true)
            .setDefaults(0)
            .setContentIntent(pendingIntent)
            .addAction(R.drawable.stop, getString(R.string.stop), stopPendingIntent)
            .build()

        // Calling startForeground again with the same id 124 updates the existing notification in
        // place.
        startForeground(124, notification)
    }

    override fun onCreate() {
        super.onCreate()

        // The notification is shown before the checks, so it appears even when a check stops the
        // service at once.
        showNotification()

        if (!isOnline(App.instance)) {
            App.instance.onError(getString(R.string.network_is_unavailable))
            stopSelf()
            return
        }

        if (App.instance.isHasLimit) {
            App.instance.onError(getString(R.string.message_limit_has_reached))
            App.instance.refreshMessageCount()
            stopSelf()
            return
        }

        // The service stops here. On success, refreshMessageCount starts it again through
        // startTDService. On failure it reports the error, and systemCode 312 also opens
        // LoginActivity.
        if (App.instance.isHasNoDataFromOurServer) {
            App.instance.refreshMessageCount({
                startTDService(baseContext)
            }, {
                if (it is ReadableThrowable &&
                    it.message != null) {
                    App.instance.onError(it.message!!)
                    if (it.systemCode == 312)
                        startActivity(Intent(this, LoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                } else {
                    App.instance.onError(getString(R.string.server_error))
                }
            })
            stopSelf()
            return
        }

        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service context,
        // which has no task of its own.
        if (!Hawk.contains("source_chat_ids")) {

            App.instance.onError(getString(R.string.select_a_chat_source))
            val mainActivityIntent = Intent(this, MainActivity::class.java)
            mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(mainActivityIntent)

            stopSelf()

            return
        }

        if (!Hawk.contains("destination_chat_ids")) {

            App.instance.onError(getString(R.string.select_a_chat_destination))
            val mainActivityIntent = Intent(this, MainActivity::class.java)
            mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(mainActivityIntent)

            stopSelf()

            return
        }

        // Forwarding is already running, only re-register the listener
        if (messageQueueSub?.isDisposed == false) {
            App.instance.addTDHelperListener(this)

            Hawk.put("work_in_progress", true)
            return
        }

        //Start message forwarding
        messageQueueSub = Observable
            .interval(1, TimeUnit.SECONDS)
            .timeInterval()
            .filter {
                // Ticks with an empty list are dropped, and each other tick emits the head entry,
                // so entries go out in queue order, at most one per second.
                messagesList.isNotEmpty()
            }
            .flatMap {
                // first() only reads the head. The entry stays in the list until the subscriber
                // removes it after forwarding.
                Observable.just(messagesList.first())
            }
            .subscribe({ forwardDataModel ->

                App.instance.increaseMessageCount()
                // Both counters rise when an entry is taken, whatever the result of
                // forwardMessage, whose callback is empty.
                messageCount++

                val chatIdFrom = forwardDataModel.message.chatId
                val messageId = forwardDataModel.message.lastMessage?.id

                val isTraditionalForwarding = Hawk.get("is_traditional_forwarding", false)

                // The setting is read on every tick. The last argument is false when traditional
                // forwarding is on and true when it is off.
                if (isTraditionalForwarding) {
                    App.instance.tdHelper.forwardMessage(chatIdFrom, forwardDataModel.chatIdTo, messageId!!, false) { }
                } else {
                    App.instance.tdHelper.forwardMessage(chatIdFrom, forwardDataModel.chatIdTo, messageId!!, true) { }
                }

                showNotification()

                if (forwardDataModel.message.lastMessage != null)
                    // The pair stays recorded after sending, so later updates for the same message
                    // are dropped until onDestroy clears the map.
                    sentMessages[Pair(chatIdFrom, messageId)] = forwardDataModel.message.lastMessage!!

                // Removing the entry lets the next tick take the following one.
                messagesList.remove(forwardDataModel)

            }, { error ->
                if (error?.message != null) {
                    Log.e("TDService", error.message ?: "unknown")
                } else {
                    Log.e("TDService", "Error, null")
                }
                // The loop has ended, so the service stops rather than show itself as working.
                stopSelf()
            }
        )

        // Registration follows the subscription, so updates that arrive afterwards feed a loop
        // that is already running.
        App.instance.addTDHelperListener(this)

        Hawk.put("work_in_progress", true)

        App.instance.notifyServiceStart()
    }

    /**
     * Disposing the loop ends forwarding. Entries still in messagesList are not sent.
     */
    override fun onDestroy() {
        super.onDestroy()

        Hawk.put("work_in_progress", false)

        //clean
        sentMessages.clear()

        App.instance.removeTDHelperListener(this)

        App.instance.notifyServiceDestroy()

        messageQueueSub?.dispose()

        updateWidget(baseContext)
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    /**
     * When the helper reports that any authorization step is needed, the service stops.
     */
    override fun onNeedToAuthorization() {
        stopSelf()
    }

    override fun onNeedToEnterSMSCode() {
        stopSelf()
    }

    override fun onNeedToEnterPassword() {
        stopSelf()
    }

    /**
     * These are start and destroy callbacks. The service itself reports those events through App's
     * notifyServiceStart and notifyServiceDestroy.
     */
    interface TDServiceListener {
        fun onTDServiceStart()

        fun onTDServiceDestroy()
    }
}
