/*
 * Wraps a TDLib client for an Android app: it creates the client, sends every incoming update
 * through onClientIsUpdate, and reports login progress, errors and chat last-message changes to a
 * TDHelperListener. Authorization runs through the state machine in onAuthorizationStateUpdated.
 * It answers the parameter, encryption-key and registration steps itself and asks the listener for
 * a phone number, code or password, which callers then supply through login, enterCode and
 * enterPassword. Updates about users, groups, supergroups and secret chats are cached in
 * concurrent maps keyed by id. The other public methods send single requests and pass results to
 * handlers the caller supplies, or to an Observable.
 */
package com.teldaria.app.t_forwarder

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.util.Log
import com.teldaria.app.t_forwarder.extension.isOnline
import com.teldaria.app.t_forwarder.utils.API_
import io.reactivex.Observable
import io.reactivex.Observer
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import org.drinkless.td.libcore.telegram.Client
import org.drinkless.td.libcore.telegram.TdApi

class TDHelper(private val context: Context, private val tdHelperListener: TDHelperListener) {
    /**
     * Each authorization callback matches one AuthorizationState branch below, so the listener
     * learns which input to collect next. onError receives both TDLib error messages and the
     * localized offline message.
     */
    interface TDHelperListener {
        fun onNeedToAuthorization()
        fun onGotAuthorization()
        fun onNeedToEnterSMSCode()
        fun onNeedToEnterPassword()
        fun onError(message: String)
        fun onGotNewMessage(chat: TdApi.UpdateChatLastMessage)
        fun onMessageCountsHasChanged(
            sentTodayMessageCount: Int,
            messageLeftCount: Int,
            messageLimit: Int,
        )
    }

    /**
     * Declared var because reconnect replaces it with a new instance, and every later send goes to
     * that new client.
     */
    private var client: Client
    /**
     * Holds the last non-null state received, so invalidateAuthorizationState can replay it
     * without waiting for a new update.
     */
    private var authorizationState: TdApi.AuthorizationState? = null
    /**
     * Set true on the Ready state and false on LoggingOut or Closing. It is volatile so that reads
     * on other threads see the latest value.
     */
    @Volatile
    var haveAuthorization = false
    /**
     * While this is true, a Closed state does not trigger reconnect.
     */
    @Volatile
    private var quiting = false

    /**
     * These caches are written only in onClientIsUpdate, with each update replacing the entry for
     * its id. They are concurrent maps because the writes come from the client's callbacks.
     */
    private val users = ConcurrentHashMap<Long, TdApi.User>()
    private val basicGroups = ConcurrentHashMap<Long, TdApi.BasicGroup>()
    private val supergroups = ConcurrentHashMap<Long, TdApi.Supergroup>()
    private val secretChats = ConcurrentHashMap<Int, TdApi.SecretChat>()

    /**
     * Each full-info update replaces the whole object stored for that id rather than merging
     * fields into it.
     */
    private val usersFullInfo = ConcurrentHashMap<Long, TdApi.UserFullInfo>()
    private val basicGroupsFullInfo = ConcurrentHashMap<Long, TdApi.BasicGroupFullInfo>()
    private val supergroupsFullInfo = ConcurrentHashMap<Long, TdApi.SupergroupFullInfo>()

    init {
        // The three lambdas are the update handler and then two exception handlers. Both exception
        // handlers send the throwable's message to the listener, or an empty string when it has
        // none.
        client = Client.create(
            { update: TdApi.Object -> onClientIsUpdate(update) },
            { throwable: Throwable ->
                tdHelperListener.onError(throwable.message ?: "")
                Log.d("--> throwable", throwable.message ?: "")
            },
            { throwable: Throwable ->
                tdHelperListener.onError(throwable.message ?: "")
                Log.d("--> throwable 2", throwable.message ?: "")
            }
        )

        // This is a static setting, so it applies to every client and is not repeated in
        // reconnect.
        Client.setLogVerbosityLevel(1)
    }


    /**
     * Re-runs the state handler on the stored state, so a newly attached screen can be prompted
     * again, for example for the SMS code. It does nothing if no state has arrived yet.
     */
    fun invalidateAuthorizationState() {
        authorizationState?.let { onAuthorizationStateUpdated(it) }
    }

    /**
     * Builds a new client with the same handlers. Its own authorization updates then drive the
     * whole flow again from the start.
     */
    fun reconnect() {
        client = Client.create(
            { update: TdApi.Object -> onClientIsUpdate(update) },
            { throwable: Throwable ->
                tdHelperListener.onError(throwable.message ?: "")
                Log.d("--> throwable", throwable.message ?: "")
            },
            { throwable: Throwable ->
                tdHelperListener.onError(throwable.message ?: "")
                Log.d("--> throwable 2", throwable.message ?: "")
            }
        )
    }

     /**
      * The Closing and Closed updates that follow are handled below, and Closed leads to reconnect
      * unless quiting is true.
      */
     fun close() {
        client.close()
    }


    private fun onClientIsUpdate(update: TdApi.Object) {
        Log.d("--> onClientIsReady", update.toString())

        // Dispatches on the constructor id; update types with no branch here are ignored. Only a
        // last-message change is passed on to the listener, and the other branches update caches
        // or the authorization flow.
        when (update.constructor) {
            TdApi.UpdateChatLastMessage.CONSTRUCTOR -> {
                tdHelperListener.onGotNewMessage((update as TdApi.UpdateChatLastMessage))
            }
            TdApi.UpdateUserFullInfo.CONSTRUCTOR -> {
                val updateUserFullInfo = update as TdApi.UpdateUserFullInfo
                usersFullInfo[updateUserFullInfo.userId] = updateUserFullInfo.userFullInfo
            }
            TdApi.UpdateBasicGroupFullInfo.CONSTRUCTOR -> {
                val updateBasicGroupFullInfo = update as TdApi.UpdateBasicGroupFullInfo
                basicGroupsFullInfo[updateBasicGroupFullInfo.basicGroupId] =
                    updateBasicGroupFullInfo.basicGroupFullInfo
            }
            TdApi.UpdateSupergroupFullInfo.CONSTRUCTOR -> {
                val updateSupergroupFullInfo = update as TdApi.UpdateSupergroupFullInfo
                supergroupsFullInfo[updateSupergroupFullInfo.supergroupId] =
                    updateSupergroupFullInfo.supergroupFullInfo
            }
            TdApi.UpdateAuthorizationState.CONSTRUCTOR -> {
                onAuthorizationStateUpdated((update as TdApi.UpdateAuthorizationState).authorizationState)
            }
            TdApi.UpdateUser.CONSTRUCTOR -> {

                val updateUser = update as TdApi.UpdateUser
                users[updateUser.user.id] = updateUser.user
            }

            TdApi.UpdateUserStatus.CONSTRUCTOR -> {
                val updateUserStatus = update as TdApi.UpdateUserStatus
                val user = users[updateUserStatus.userId]
                // Changes the status on the cached User object in place, so the map keeps the same
                // instance. Locking on that object guards the write.
                synchronized(user!!) { user.status = updateUserStatus.status }
            }
            TdApi.UpdateBasicGroup.CONSTRUCTOR -> {
                val updateBasicGroup = update as TdApi.UpdateBasicGroup
                basicGroups[updateBasicGroup.basicGroup.id] = updateBasicGroup.basicGroup
            }
            TdApi.UpdateSupergroup.CONSTRUCTOR -> {
                val updateSupergroup = update as TdApi.UpdateSupergroup
                supergroups[updateSupergroup.supergroup.id] = updateSupergroup.supergroup
            }
            TdApi.UpdateSecretChat.CONSTRUCTOR -> {
                val updateSecretChat = update as TdApi.UpdateSecretChat
                secretChats[updateSecretChat.secretChat.id] = updateSecretChat.secretChat
            }
            // Connection-state changes are received but deliberately ignored.
            TdApi.UpdateConnectionState.CONSTRUCTOR -> {
            }
        }
    }


    private fun onAuthorizationStateUpdated(authorizationState: TdApi.AuthorizationState?) {
        // A null argument leaves the stored state as it is, and the when below always reads the
        // stored field.
        if (authorizationState != null) {
            this.authorizationState = authorizationState
        }

        when (this.authorizationState?.constructor) {
            TdApi.AuthorizationStateWaitTdlibParameters.CONSTRUCTOR -> {
                val parameters = TdApi.TdlibParameters()
                // The database lives in the app's private files directory and keeps the same path
                // across reconnects, so the stored session is reused.
                parameters.databaseDirectory = context.filesDir.absolutePath + "/tdlib"
                parameters.useMessageDatabase = true
                parameters.useSecretChats = true
                // The API credentials come from API_ and are not changed here.
                parameters.apiId = API_.ID()
                parameters.apiHash = API_.HASH()
                parameters.systemLanguageCode = Locale.getDefault().language
                // The two values are joined without a separator; for example, DEVICE "abc" and
                // MODEL "X1" give "abcX1".
                parameters.deviceModel = Build.DEVICE + Build.MODEL
                parameters.systemVersion = Build.VERSION.RELEASE
                parameters.applicationVersion = "1.4.24"
                parameters.enableStorageOptimizer = true
                client.send(
                    TdApi.SetTdlibParameters(parameters),
                    AuthorizationRequestHandler(tdHelperListener)
                )
            }
            // Registration uses fixed first and last names instead of asking the listener for
            // them.
            TdApi.AuthorizationStateWaitRegistration.CONSTRUCTOR -> {
                client.send(
                    TdApi.RegisterUser("FirstN", "SecondN"),
                    AuthorizationRequestHandler(tdHelperListener)
                )
            }
            // The encryption-key step is answered at once, without any input from the listener.
            TdApi.AuthorizationStateWaitEncryptionKey.CONSTRUCTOR -> {
                client.send(
                    TdApi.CheckDatabaseEncryptionKey(),
                    AuthorizationRequestHandler(tdHelperListener),
                    AuthorizationExceptionHandler(tdHelperListener)
                )
            }
            TdApi.AuthorizationStateWaitPhoneNumber.CONSTRUCTOR -> {
                tdHelperListener.onNeedToAuthorization()
            }
            // When a code or password is needed, the listener prompts the user, who then replies
            // through enterCode or enterPassword.
            TdApi.AuthorizationStateWaitCode.CONSTRUCTOR -> tdHelperListener.onNeedToEnterSMSCode()
            TdApi.AuthorizationStateWaitPassword.CONSTRUCTOR -> tdHelperListener.onNeedToEnterPassword()
            TdApi.AuthorizationStateReady.CONSTRUCTOR -> {
                haveAuthorization = true
                tdHelperListener.onGotAuthorization()
            }
            TdApi.AuthorizationStateLoggingOut.CONSTRUCTOR -> {
                // Logging out and closing both clear the flag and ask for authorization again, so
                // the UI goes back to the login screen.
                haveAuthorization = false
                tdHelperListener.onNeedToAuthorization()
                print("Logging out")
            }
            TdApi.AuthorizationStateClosing.CONSTRUCTOR -> {
                tdHelperListener.onNeedToAuthorization()
                haveAuthorization = false
                print("Closing")
            }
            TdApi.AuthorizationStateClosed.CONSTRUCTOR -> {
                print("Closed")
                // After a Closed state a new client is created, which restarts authorization,
                // unless quiting is set.
                if (!quiting) {
                    reconnect()
                }
            }
            else -> System.err.println("Unsupported authorization state:\n " + this.authorizationState)
        }
    }

    /**
     * Returns true only for a 401 error, after telling the listener; callers then stop handling
     * the response.
     */
    private fun checkIfNeedAuthorization(response: Any?): Boolean {
        if (response is TdApi.Error && response.code == 401) {
            tdHelperListener.onNeedToAuthorization()
            return true
        }
        return false
    }

    /**
     * Checks connectivity before sending, so an offline attempt reports a localized error and
     * sends nothing. Success does not come through the handler, because Ok is ignored; it arrives
     * as the next authorization-state update.
     */
    fun login(phone: String) {

        if (isOnline(context).not()) {
            val networkError = context.getString(R.string.network_is_unavailable)
            tdHelperListener.onError(networkError)
            return
        }

        client.send(
            TdApi.SetAuthenticationPhoneNumber(phone, null),
            AuthorizationRequestHandler(
                tdHelperListener
            ),
            AuthorizationExceptionHandler(tdHelperListener)
        )
    }


    /**
     * Works like login: the offline check happens first, and the following state, such as
     * WaitPassword or Ready, arrives as an update.
     */
    fun enterCode(code: String) {

        if (isOnline(context).not()) {
            val networkError = context.getString(R.string.network_is_unavailable)
            tdHelperListener.onError(networkError)
            return
        }
        client.send(
            TdApi.CheckAuthenticationCode(code),
            AuthorizationRequestHandler(tdHelperListener),
            AuthorizationExceptionHandler(tdHelperListener)
        )
    }

    /**
     * Sent only after the WaitPassword state; a wrong password reaches onError through the request
     * handler.
     */
    fun enterPassword(password: String) {

        if (isOnline(context).not()) {
            val networkError = context.getString(R.string.network_is_unavailable)
            tdHelperListener.onError(networkError)
            return
        }
        client.send(
            TdApi.CheckAuthenticationPassword(password),
            AuthorizationRequestHandler(tdHelperListener),
            AuthorizationExceptionHandler(tdHelperListener)
        )
    }

    /**
     * Shared result handler for authorization requests. It reports an Error's message to the
     * listener and ignores Ok, because progress comes in as state updates. Any other reply is
     * reported as an error that includes the object's text.
     */
    private class AuthorizationRequestHandler(val tdHelperListener: TDHelperListener) :
        Client.ResultHandler {
        override fun onResult(obj: TdApi.Object) {
            when (obj.constructor) {
                TdApi.Error.CONSTRUCTOR -> {
                    System.err.println("Receive an error:\n" + obj)
                    val message = (obj as TdApi.Error).message
                    tdHelperListener.onError(message)
                }
                TdApi.Ok.CONSTRUCTOR -> {
                }
                else -> {
                    System.err.println("Receive wrong response fromHtml TDLib:\n" + obj)
                    tdHelperListener.onError("Receive wrong response fromHtml TDLib:\n" + obj)
                }
            }
        }
    }


    /**
     * Reports a thrown exception to the listener, and uses "Unknown error" when the throwable or
     * its message is null.
     */
    private class AuthorizationExceptionHandler(val tdHelperListener: TDHelperListener) :
        Client.ExceptionHandler {
        override fun onException(e: Throwable?) {
            val message = e?.message ?: "Unknown error"
            tdHelperListener.onError(message)
            e?.printStackTrace()
        }

    }

    /**
     * Thin wrapper: the reply, whether a User or an Error, goes straight to the caller's handler.
     */
    fun getMe(resultHandler: Client.ResultHandler) {
        client.send(TdApi.GetMe(), resultHandler)
    }

    // Passes all main-list chats, plus the subset without supergroups the user doesn't administer
    fun getChats(chatsCallback: (ArrayList<TdApi.Chat>, ArrayList<TdApi.Chat>) -> Unit, exceptionHandler: Client.ExceptionHandler) {

        // Requests the main chat list with the largest possible limit, so that every chat id comes
        // back in one reply.
        client.send(
            TdApi.GetChats(
                TdApi.ChatListMain(),
                Int.MAX_VALUE
            ),
            Client.ResultHandler { response ->

                if (checkIfNeedAuthorization(response))
                    return@ResultHandler

                // The cast relies on every reply other than a 401 being a Chats object.
                val chatIds = (response as TdApi.Chats).chatIds


                if (chatIds.isEmpty()) {
                    // An empty list is answered at once with two empty lists, because no reply
                    // would otherwise bring the counter down to zero.
                    chatsCallback(ArrayList(),ArrayList())
                    return@ResultHandler
                }
                // Delivery waits for every reply: one GetChat per id plus one GetSupergroup per
                // supergroup, so the filtered list is complete when the callback runs once.
                val pending = AtomicInteger(chatIds.size)
                val mainChatList = ArrayList<TdApi.Chat>()
                val filterChatList = ArrayList<TdApi.Chat>()
                for (chatId in response.chatIds) {
                    getChat(chatId, Client.ResultHandler { result ->
                        val chat = result as TdApi.Chat
                        // Both lists fill in the order the replies arrive, not in the order of
                        // chatIds.
                        mainChatList.add(chat)
                        filterChatList.add(chat)

                        // Supergroups start in the filtered list and are removed after the
                        // GetSupergroup reply.
                        if (chat.type is TdApi.ChatTypeSupergroup) {
                            // Incrementing before this chat's own decrement below keeps the
                            // counter above zero while the supergroup request is still pending.
                            // For example, with ids A, B (a supergroup) and C the counter starts
                            // at 3: A brings it to 2, B raises it to 3 and lowers it to 2, C
                            // brings it to 1, and B's supergroup reply brings it to 0 and runs the
                            // callback.
                            pending.incrementAndGet()
                            getSuperGroup(
                                (chat.type as TdApi.ChatTypeSupergroup).supergroupId,
                                Client.ResultHandler { result ->
                                    val supergroup = result as TdApi.Supergroup

                                    // A supergroup is kept only when the user is its administrator
                                    // or creator.
                                    if (!((supergroup.status is TdApi.ChatMemberStatusAdministrator) ||
                                                (supergroup.status is TdApi.ChatMemberStatusCreator && !(supergroup.isChannel && supergroup.status is TdApi.ChatMemberStatusMember)))
                                    ) {
                                        filterChatList.remove(chat)
                                    }
                                    if (pending.decrementAndGet() == 0)
                                        // This is one of two places that can reach zero, and only
                                        // the call that does so delivers the lists.
                                        chatsCallback(mainChatList, filterChatList)
                                })
                        }
                        if (pending.decrementAndGet() == 0) {
                            chatsCallback(mainChatList, filterChatList)
                        }
                    })
                }
            },
            Client.ExceptionHandler { throwable ->
                exceptionHandler.onException(throwable)
            })
    }


    private fun getSuperGroup(groupId: Long, resultHandler: Client.ResultHandler) {
        client.send(TdApi.GetSupergroup(groupId), resultHandler)
    }

    private fun getChat(chatId: Long, resultHandler: Client.ResultHandler) {
        client.send(TdApi.GetChat(chatId), resultHandler)
    }

    /**
     * Orders chats by position order from highest to lowest, then by chatId from highest to
     * lowest. For example, orders 5 and 3 put the chat with order 5 first, since compareTo returns
     * -1 for it. Two entries are equal when both chatId and order match.
     */
    private class OrderedChat(val chatId: Long, val position: TdApi.ChatPosition) :
        Comparable<OrderedChat> {

        override fun compareTo(other: OrderedChat): Int {
            if (this.position.order != other.position.order) {
                return if (other.position.order < this.position.order) -1 else 1
            }
            return if (this.chatId != other.chatId) {
                if (other.chatId < this.chatId) -1 else 1
            } else 0
        }

        override fun equals(other: Any?): Boolean {
            other as OrderedChat
            return this.chatId == other.chatId && this.position.order == other.position.order
        }

        override fun hashCode(): Int {
            return position.hashCode() * 31 + this.chatId.hashCode()
        }
    }

    /**
     * Note the argument order: TDLib's ForwardMessages takes the destination chat first. The
     * message is sent from the background with notifications on, and sendCopy chooses between a
     * copy and a forward.
     */
    fun forwardMessage(
        fromChatId: Long,
        toChatId: Long,
        messageId: Long,
        sendCopy: Boolean, resultHandler: Client.ResultHandler
    ) {
        val messageSendOptions = TdApi.MessageSendOptions()
        messageSendOptions.disableNotification = false
        messageSendOptions.fromBackground = true
        client.send(
            TdApi.ForwardMessages(
                toChatId,
                fromChatId,
                longArrayOf(messageId),
                messageSendOptions,
                sendCopy,
                false,
                false
            ),
            resultHandler
        )
    }


    /**
     * Converts a remote file id string into a File object. The file type is passed as null.
     */
    fun getRemoteFile(fileId: String, resultHandler: Client.ResultHandler) {
        client.send(TdApi.GetRemoteFile(fileId, null), resultHandler)
    }

    fun getPhotoFile(fileId: Int, resultHandler: Client.ResultHandler) {
        // Priority 1, offset 0, limit 0 and synchronous true ask for the whole file, with the
        // reply arriving once the download is finished.
        client.send(TdApi.DownloadFile(fileId, 1, 0, 0, true), resultHandler)
    }

    fun getPhotoFile(fileId: Int): Observable<Bitmap> {
        // Each subscription sends its own download request. A TDLib error becomes onError, and if
        // the returned File's id differs from the one requested, the stream completes without
        // emitting.
        return Observable.unsafeCreate { observer: Observer<in Bitmap> ->
            client.send(
                TdApi.DownloadFile(fileId, 1, 0, 0, true),
                Client.ResultHandler
                { obj: TdApi.Object? ->

                    if (obj is TdApi.Error) {
                        observer.onError(Throwable(obj.message))
                        return@ResultHandler
                    }
                    val file = obj as TdApi.File
                    if (fileId == file.id) observer.onNext(
                        BitmapFactory.decodeFile(
                            file.local?.path
                        )
                    )
                    observer.onComplete()
                }
            )
        }
    }

    fun logout(resultHandler:Client.ResultHandler) {

        // Failures are only logged. The logout itself plays out as LoggingOut, Closing and Closed
        // updates, which lead to reconnect.
        client.send(TdApi.LogOut(), resultHandler , Client.ExceptionHandler { e ->
            e.message?.apply { Log.e("error",this) }

            e.printStackTrace()
        })

    }

}
