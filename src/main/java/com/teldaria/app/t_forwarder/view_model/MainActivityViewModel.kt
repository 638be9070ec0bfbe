/*
 * Backs the main screen of a chat-forwarding app by loading the signed-in user and the chat lists
 * through TDHelper, showing those chats in two checkable adapters (source and destination), and
 * exposing observable fields that data binding reads. The chosen chat-id maps are stored in Hawk.
 * They are restored after each chat load and saved again only when a start request passes
 * validation. Starting or stopping sets inWorking, and its callback locks or unlocks both adapters
 * and posts onWorkStatusEvent. Load failures and validation problems reach the view as text
 * through onErrorEvent.
 */
package com.teldaria.app.t_forwarder.view_model

import android.annotation.SuppressLint
import android.content.Intent
import android.text.Spanned
import android.widget.CompoundButton
import androidx.databinding.Observable
import androidx.databinding.ObservableBoolean
import androidx.databinding.ObservableField
import androidx.databinding.ObservableInt
import androidx.lifecycle.MutableLiveData
import com.teldaria.app.t_forwarder.App
import com.teldaria.app.t_forwarder.R
import com.teldaria.app.t_forwarder.TDHelper
import com.teldaria.app.t_forwarder.TDService
import com.teldaria.app.t_forwarder.adapters.CheckedItemAdapter
import com.teldaria.app.t_forwarder.extension.fromHtml
import com.teldaria.app.t_forwarder.extension.isTDServiceRunning
import com.teldaria.app.t_forwarder.extension.startTDService
import com.teldaria.app.t_forwarder.statistic.StatisticSender
import com.orhanobut.hawk.Hawk
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.drinkless.td.libcore.telegram.Client
import org.drinkless.td.libcore.telegram.TdApi

@SuppressLint("CheckResult", "StaticFieldLeak")
class MainActivityViewModel : BaseViewModel() {

    /**
     * Obtained from the application instance; every TDLib request made here (profile and chats)
     * goes through it.
     */
    private val tdl : TDHelper =
        App.instance.getTdHelper()

    /**
     * The two chat-id keys are written by onStartClick and read back by loadChats; the flag key is
     * read in init and written by onTraditionalForwardingChecked.
     */
    companion object {
        private const val KEY_SOURCE_CHAT_IDS = "source_chat_ids"
        private const val KEY_DESTINATION_CHAT_IDS = "destination_chat_ids"
        private const val KEY_IS_TRADITIONAL_FORWARDING = "is_traditional_forwarding"
    }

    /**
     * These lists are handed by reference to the adapters in init, so loadChats refills them in
     * place with clear/addAll; assigning a new list here would leave the adapters showing the old
     * one.
     */
    var chats = ArrayList<TdApi.Chat>()
    var chatsDestination = ArrayList<TdApi.Chat>()

    val selectedTab = ObservableInt(0)

    val isLoading = ObservableBoolean(true)
    val isPremium = ObservableBoolean(false)

    val inWorking = ObservableBoolean(false)
    val hasChats = ObservableBoolean(false)

    val chatSourceText = ObservableField<String>()
    val chatDestinationText = ObservableField<String>()

    val hasSelectedSourceChats = ObservableBoolean(false)
    val hasSelectedDestinationChats = ObservableBoolean(false)

    val statisticText = ObservableField<Spanned>()
    /**
     * Seeded from Hawk once in init; the checkbox handler only writes Hawk and does not update
     * this field.
     */
    val isTraditionalForwarding : ObservableBoolean

    val messagesLeftText = ObservableField<Spanned>()
    val messagesLimitText = ObservableField<Spanned>()
    val unlockBtnText = ObservableField<String>()

    /**
     * Placeholder text for the chat lists, switched between the loading and no-chats strings by
     * the isLoading callback.
     */
    val rvHolderText : ObservableField<String>
    val rvAdapterSource : CheckedItemAdapter
    val rvAdapterDestination : CheckedItemAdapter

    val onWorkStatusEvent = MutableLiveData<Boolean>()
    val onErrorEvent = MutableLiveData<String>()
    val onGotProfileEvent = MutableLiveData<TdApi.User>()

    /**
     * Posted with a null value by unlockClick, so observers react to the emission itself, not its
     * payload.
     */
    val unlockAppEvent = MutableLiveData<Any>()

    init {
        isTraditionalForwarding = ObservableBoolean(Hawk.get(KEY_IS_TRADITIONAL_FORWARDING, false))

        rvHolderText = ObservableField(getString(R.string.loading_please_wait))

        // Each adapter starts with an empty selection map, and it reports the selected count back
        // through this lambda, which updates the label and the has-selection flag.
        rvAdapterSource = CheckedItemAdapter(chats, hashMapOf()) {
            setSourceChatCount(it)
        }

        rvAdapterDestination = CheckedItemAdapter(chatsDestination, hashMapOf()) {
            setDestinationChatCount(it)
        }

        // Any change of inWorking disables both lists while work runs, re-enables them when it
        // stops, and forwards the new state to onWorkStatusEvent.
        inWorking.addOnPropertyChangedCallback(object : Observable.OnPropertyChangedCallback() {
            override fun onPropertyChanged(sender: Observable?, propertyId: Int) {
                rvAdapterSource.setEnabled(!inWorking.get())
                rvAdapterDestination.setEnabled(!inWorking.get())

                onWorkStatusEvent.value = inWorking.get()
            }
        })

        isLoading.addOnPropertyChangedCallback(object : Observable.OnPropertyChangedCallback() {
            override fun onPropertyChanged(sender: Observable?, propertyId: Int) {
                if (isLoading.get()) {
                    rvHolderText.set(getString(R.string.loading_please_wait))
                } else {
                    rvHolderText.set(getString(R.string.you_have_no_chats))
                }
            }
        })

        // Fills the quota texts from the counts App holds at construction; the empty price selects
        // the unlock label without a price.
        setSentMessageCount(App.instance.getMessageCountToday())
        setMessageLimit(App.instance.getMessageLimit())
        setMessageLeft(App.instance.getMessageLeft())
        setPrice("")
    }

    /**
     * The user id is stored under "user_id" only when it is nonzero; errors are reported only when
     * the throwable is non-null.
     */
    fun loadProfile() {
        loadProfileRx()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                if(it.id != 0L){
                    Hawk.put("user_id",it.id)
                }
                onGotProfileEvent.value = it
            }, {
                it?.let {
                    onErrorEvent.value = it.message
                }
            })
    }

    private fun loadProfileRx(): io.reactivex.Observable<TdApi.User> {
        // Emits only when getMe answers with a User; any other result emits nothing, and the
        // stream never completes or errors.
        return io.reactivex.Observable.unsafeCreate { obs ->
            tdl.getMe{
                if(it is TdApi.User){
                    obs.onNext(it)
                }
            }
        }
    }

    @SuppressLint("CheckResult")
    fun loadChats() {
        // The source list alone decides hasChats. For each adapter the steps are to notify, then
        // replace selectedIds from Hawk if a saved map exists, recheck the count, sort, and notify
        // again. isLoading is cleared last, which switches the placeholder to the no-chats text.
        loadChatsRx()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                val chatsSourceFresh = it.first
                val chatsDestinationFresh = it.second

                hasChats.set(chatsSourceFresh.isNotEmpty())

                chats.clear()
                chats.addAll(chatsSourceFresh)

                chatsDestination.clear()
                chatsDestination.addAll(chatsDestinationFresh)

                rvAdapterDestination.notifyDataSetChanged()
                if(Hawk.contains(KEY_DESTINATION_CHAT_IDS)) {
                    rvAdapterDestination.selectedIds = Hawk.get(KEY_DESTINATION_CHAT_IDS, hashMapOf())
                    rvAdapterDestination.checkAndNotifyChatCount()
                }
                rvAdapterDestination.sort()
                rvAdapterDestination.notifyDataSetChanged()

                rvAdapterSource.notifyDataSetChanged()
                if(Hawk.contains(KEY_SOURCE_CHAT_IDS)) {
                    rvAdapterSource.selectedIds = Hawk.get(KEY_SOURCE_CHAT_IDS, hashMapOf())
                    rvAdapterSource.checkAndNotifyChatCount()
                }
                rvAdapterSource.sort()
                rvAdapterSource.notifyDataSetChanged()

                isLoading.set(false)
            }, {
                it?.let {
                    onErrorEvent.value = it.message
                }
            })
    }

    // For Chats
    private fun loadChatsRx(): io.reactivex.Observable<Pair<ArrayList<TdApi.Chat>, ArrayList<TdApi.Chat>>> {
        // getChats returns both lists in one callback, so they arrive together as a Pair; its
        // exception handler sends the error into the stream.
        return io.reactivex.Observable.unsafeCreate {
            tdl.getChats({ chatsSourceFresh: ArrayList<TdApi.Chat>, chatsDestinationFresh: ArrayList<TdApi.Chat> ->
                it.onNext(Pair(chatsSourceFresh, chatsDestinationFresh))
            },object : Client.ExceptionHandler{
                override fun onException(e: Throwable) {
                    it.onError(e)
                }
            })
        }
    }

    /**
     * Empties the adapter's current map in place, then rechecks the count so the label drops back
     * to the plain text.
     */
    fun onClearClick() {
        rvAdapterSource.selectedIds.clear()
        rvAdapterSource.checkAndNotifyChatCount()
        rvAdapterSource.notifyDataSetChanged()
    }


    fun onClearDestinationClick() {
        rvAdapterDestination.selectedIds.clear()
        rvAdapterDestination.checkAndNotifyChatCount()
        rvAdapterDestination.notifyDataSetChanged()
    }

    fun unlockClick() {
        unlockAppEvent.value = null
    }

    /**
     * The branch depends on whether the service is actually running, not on inWorking.
     */
    fun onStartClick() {
        // stop work
        if (isTDServiceRunning(App.instance)) {
            StatisticSender.stopButtonPressed()

            stopWork()
        }
        // start work
        else {
            // Only entries whose value is true count as chosen, so a map like {5:true, 7:false}
            // holds one source chat.
            if(rvAdapterSource.selectedIds.entries.filter { it.value }.isEmpty()) {
                onErrorEvent.value = getString(R.string.error_message_no_source_chats)
                return
            }

            if(rvAdapterDestination.selectedIds.entries.filter { it.value }.isEmpty()) {
                onErrorEvent.value = getString(R.string.error_message_select_destination_chat)
                return
            }

            val selectedSourceIds = rvAdapterSource.selectedIds
            val selectedDestinationIds = rvAdapterDestination.selectedIds

            // Entries are compared by both key and value, and both sides are filtered to true, so
            // a match means the same chat is checked in both lists. For example, source {5:true}
            // against destination {5:true, 9:true} finds 5 and stops with an error.
            for (sourceId in selectedSourceIds.entries.filter { it.value }.iterator()) {
                if (selectedDestinationIds.entries.filter { it.value }.contains(sourceId)) {
                    onErrorEvent.value =
                        getString(R.string.error_message_chat_sourse_is_not_destination)
                    return
                }
            }

            // This point is reached only after all three checks pass. The whole maps are saved,
            // false entries included, so the next loadChats restores this selection.
            Hawk.put(KEY_SOURCE_CHAT_IDS, selectedSourceIds)
            Hawk.put(KEY_DESTINATION_CHAT_IDS, selectedDestinationIds)

            startWork()
        }
    }

    /**
     * inWorking is set before the service starts, so both lists are locked first; the statistic
     * receives the number of true source entries.
     */
    private fun startWork() {
        inWorking.set(true)

        StatisticSender.startButtonPressed(rvAdapterSource.selectedIds.entries.filter { it.value }.size)

        startTDService(App.instance)
    }

    /**
     * Public so callers outside the click handler can end work; clearing inWorking re-enables both
     * lists through its callback.
     */
    fun stopWork() {
        inWorking.set(false)

        App.instance.stopService(Intent(App.instance, TDService::class.java))
    }

    /**
     * A count of 0 shows the plain label and clears the flag; a count of 3 shows the label
     * followed by " (3)".
     */
    private fun setSourceChatCount(count: Int) {
        if (count == 0) {
            hasSelectedSourceChats.set(false)
            chatSourceText.set(getString(R.string.select_a_chat_source))
            return
        }
        hasSelectedSourceChats.set(true)
        chatSourceText.set(getString(R.string.select_a_chat_source) + " (${count})")
    }

    private fun setDestinationChatCount(count: Int) {
        if (count == 0) {
            hasSelectedDestinationChats.set(false)
            chatDestinationText.set(getString(R.string.select_a_chat_destination))
            return
        }
        hasSelectedDestinationChats.set(true)
        chatDestinationText.set(getString(R.string.select_a_chat_destination) + " (${count})")
    }

    fun setSentMessageCount(count: Int) {
    }

    /**
     * A count of -1 shows the unknown string. Otherwise the number, for example 50, is wrapped in
     * a green font tag, inserted into the format string and parsed as HTML.
     */
    fun setMessageLimit(count: Int) {
        val messageLimitString =
            if (count == -1) getString(R.string.unknown) else count.toString()
        val greenTaggedMessageLimit = "<font color='green'>$messageLimitString</font>"

        messagesLimitText.set(
            fromHtml(
                String.format(
                    getString(R.string.free_version_limitation_description),
                    greenTaggedMessageLimit
                )
            )
        )
    }

    /**
     * Same scheme as setMessageLimit but in red, and the one Spanned is set on both
     * messagesLeftText and statisticText.
     */
    fun setMessageLeft(count: Int) {
        val messageLeftString =
            if (count == -1) getString(R.string.unknown) else count.toString()
        val redTaggedMessageLeft = "<font color='red'>$messageLeftString</font>"

        val messageText = fromHtml(
            String.format(
                getString(R.string.today_messages_left),
                redTaggedMessageLeft
            )
        )
        messagesLeftText.set(messageText)
        statisticText.set(messageText)
    }

    /**
     * An empty price selects the blank unlock label; any other value is inserted into the priced
     * label's format string.
     */
    private fun setPrice(price: String) {
        if (price.isEmpty()) {
            unlockBtnText.set(getString(R.string.remove_the_limitation_blank))
            return
        }

        unlockBtnText.set(String.format(getString(R.string.remove_the_limitation), price))
    }

    /**
     * Only persists the choice to Hawk; the value is read back into isTraditionalForwarding the
     * next time this view model is constructed.
     */
    fun onTraditionalForwardingChecked(checkBox: CompoundButton, isChecked: Boolean){
        Hawk.put(KEY_IS_TRADITIONAL_FORWARDING, isChecked)
    }
}
