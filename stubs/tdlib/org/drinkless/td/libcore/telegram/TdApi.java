// Stand-in for TDLib (Telegram Database Library): its native library cannot be had here. Only the types and members the app uses (plus a few a test reads).
package org.drinkless.td.libcore.telegram;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;

/**
 * Plain data classes that copy the names of TDLib's request, result and update types, with no
 * native client behind them. Each concrete class holds a CONSTRUCTOR number, and the base Object
 * reads that number back by reflection and prints all public fields for debugging.
 */
public class TdApi {
    public abstract static class Object {
        /** The CONSTRUCTOR constant of the concrete class. */
        public int getConstructor() {
            // TDLib overrides getConstructor in every class, but this stub reads the public static
            // CONSTRUCTOR field by reflection and returns 0 for a class without one. The numbers
            // here are small sequential values, not TDLib's TL identifiers, so code should compare
            // against the constants and never against literal numbers taken from TDLib.
            try { return getClass().getField("CONSTRUCTOR").getInt(null); } catch (ReflectiveOperationException e) { return 0; }
        }

        @Override public String toString() {
            StringBuilder b = new StringBuilder(getClass().getSimpleName()).append(" {");
            for (Field f : getClass().getFields()) {
                if (Modifier.isStatic(f.getModifiers())) continue;
                java.lang.Object v;
                try { v = f.get(this); } catch (IllegalAccessException e) { v = "?"; }
                if (v instanceof long[]) v = Arrays.toString((long[]) v);
                if (v instanceof java.lang.Object[]) v = Arrays.toString((java.lang.Object[]) v);
                b.append(' ').append(f.getName()).append('=').append(v);
            }
            return b.append(" }").toString();
        }
    }
    public abstract static class Function extends Object {}

    public abstract static class AuthorizationState extends Object {}
    public static class AuthorizationStateWaitTdlibParameters extends AuthorizationState { public static final int CONSTRUCTOR = 1; }
    public static class AuthorizationStateWaitEncryptionKey extends AuthorizationState { public static final int CONSTRUCTOR = 2; }
    public static class AuthorizationStateWaitPhoneNumber extends AuthorizationState { public static final int CONSTRUCTOR = 3; }
    public static class AuthorizationStateWaitCode extends AuthorizationState { public static final int CONSTRUCTOR = 4; }
    public static class AuthorizationStateWaitPassword extends AuthorizationState { public static final int CONSTRUCTOR = 5; }
    public static class AuthorizationStateWaitRegistration extends AuthorizationState { public static final int CONSTRUCTOR = 6; }
    public static class AuthorizationStateReady extends AuthorizationState { public static final int CONSTRUCTOR = 7; }
    public static class AuthorizationStateLoggingOut extends AuthorizationState { public static final int CONSTRUCTOR = 8; }
    public static class AuthorizationStateClosing extends AuthorizationState { public static final int CONSTRUCTOR = 9; }
    public static class AuthorizationStateClosed extends AuthorizationState { public static final int CONSTRUCTOR = 10; }

    // Requests
    public static class TdlibParameters extends Object {
        public static final int CONSTRUCTOR = 11;
        public String databaseDirectory, apiHash, systemLanguageCode, deviceModel, systemVersion, applicationVersion;
        public boolean useMessageDatabase, useSecretChats, enableStorageOptimizer;
        public int apiId;
    }
    public static class SetTdlibParameters extends Function {
        public static final int CONSTRUCTOR = 12;
        public TdlibParameters parameters;
        public SetTdlibParameters(TdlibParameters parameters) { this.parameters = parameters; }
    }
    /**
     * TDLib's request of this name carries an encryptionKey byte array, but this stub has no
     * fields, so no key can be passed.
     */
    public static class CheckDatabaseEncryptionKey extends Function { public static final int CONSTRUCTOR = 13; }
    /**
     * Has none of TDLib's option fields for phone-number sign-in, so any settings object sent with
     * SetAuthenticationPhoneNumber is empty.
     */
    public static class PhoneNumberAuthenticationSettings extends Object { public static final int CONSTRUCTOR = 14; }
    public static class SetAuthenticationPhoneNumber extends Function {
        public static final int CONSTRUCTOR = 15;
        public String phoneNumber;
        public PhoneNumberAuthenticationSettings settings;
        public SetAuthenticationPhoneNumber(String phoneNumber, PhoneNumberAuthenticationSettings settings) { this.phoneNumber = phoneNumber; this.settings = settings; }
    }
    public static class CheckAuthenticationCode extends Function {
        public static final int CONSTRUCTOR = 16;
        public String code;
        public CheckAuthenticationCode(String code) { this.code = code; }
    }
    public static class CheckAuthenticationPassword extends Function {
        public static final int CONSTRUCTOR = 17;
        public String password;
        public CheckAuthenticationPassword(String password) { this.password = password; }
    }
    public static class RegisterUser extends Function {
        public static final int CONSTRUCTOR = 18;
        public String firstName, lastName;
        public RegisterUser(String firstName, String lastName) { this.firstName = firstName; this.lastName = lastName; }
    }
    public static class LogOut extends Function { public static final int CONSTRUCTOR = 19; }
    public static class GetMe extends Function { public static final int CONSTRUCTOR = 20; }
    public abstract static class ChatList extends Object {}
    public static class ChatListMain extends ChatList { public static final int CONSTRUCTOR = 21; }
    public static class GetChats extends Function {
        public static final int CONSTRUCTOR = 22;
        public ChatList chatList;
        public int limit;
        public GetChats(ChatList chatList, int limit) { this.chatList = chatList; this.limit = limit; }
    }
    public static class GetChat extends Function {
        public static final int CONSTRUCTOR = 23;
        public long chatId;
        public GetChat(long chatId) { this.chatId = chatId; }
    }
    public static class GetSupergroup extends Function {
        public static final int CONSTRUCTOR = 24;
        public long supergroupId;
        public GetSupergroup(long supergroupId) { this.supergroupId = supergroupId; }
    }
    public static class MessageSendOptions extends Object {
        public static final int CONSTRUCTOR = 25;
        public boolean disableNotification, fromBackground;
    }
    public static class ForwardMessages extends Function {
        public static final int CONSTRUCTOR = 26;
        public long chatId, fromChatId;
        public long[] messageIds;
        public MessageSendOptions options;
        public boolean sendCopy, removeCaption, onlyPreview;
        public ForwardMessages(long chatId, long fromChatId, long[] messageIds, MessageSendOptions options, boolean sendCopy, boolean removeCaption, boolean onlyPreview) {
            this.chatId = chatId; this.fromChatId = fromChatId; this.messageIds = messageIds; this.options = options;
            this.sendCopy = sendCopy; this.removeCaption = removeCaption; this.onlyPreview = onlyPreview;
        }
    }
    public abstract static class FileType extends Object {}
    public static class GetRemoteFile extends Function {
        public static final int CONSTRUCTOR = 27;
        public String remoteFileId;
        public FileType fileType;
        /**
         * This stub defines no concrete FileType subclass, unlike TDLib, which has types such as
         * FileTypePhoto. A GetRemoteFile built here can therefore only receive null or a type from
         * elsewhere.
         */
        public GetRemoteFile(String remoteFileId, FileType fileType) { this.remoteFileId = remoteFileId; this.fileType = fileType; }
    }
    public static class DownloadFile extends Function {
        public static final int CONSTRUCTOR = 28;
        public int fileId, priority;
        public long offset, limit;
        public boolean synchronous;
        public DownloadFile(int fileId, int priority, long offset, long limit, boolean synchronous) {
            this.fileId = fileId; this.priority = priority; this.offset = offset; this.limit = limit; this.synchronous = synchronous;
        }
    }

    // Results
    public static class Ok extends Object { public static final int CONSTRUCTOR = 29; }
    public static class Error extends Object {
        public static final int CONSTRUCTOR = 30;
        public int code;
        public String message;
        public Error(int code, String message) { this.code = code; this.message = message; }
    }
    public static class LocalFile extends Object {
        public static final int CONSTRUCTOR = 31;
        public String path;
        public boolean isDownloadingCompleted;
        public LocalFile(String path, boolean isDownloadingCompleted) { this.path = path; this.isDownloadingCompleted = isDownloadingCompleted; }
    }
    public static class RemoteFile extends Object {
        public static final int CONSTRUCTOR = 32;
        public String id;
        public RemoteFile(String id) { this.id = id; }
    }
    public static class File extends Object {
        public static final int CONSTRUCTOR = 33;
        public int id;
        public LocalFile local;
        public RemoteFile remote;
        public File(int id, LocalFile local, RemoteFile remote) { this.id = id; this.local = local; this.remote = remote; }
    }
    public static class ChatPhotoInfo extends Object {
        public static final int CONSTRUCTOR = 34;
        public File small;
        public ChatPhotoInfo(File small) { this.small = small; }
    }
    public static class ProfilePhoto extends Object {
        public static final int CONSTRUCTOR = 35;
        public File small;
        public ProfilePhoto(File small) { this.small = small; }
    }
    /**
     * No UserStatus subclass exists in this stub, unlike TDLib, which has online, offline and
     * similar states. User.status and UpdateUserStatus.status can therefore only hold null or a
     * type from elsewhere.
     */
    public abstract static class UserStatus extends Object {}
    public static class User extends Object {
        public static final int CONSTRUCTOR = 36;
        public long id;
        public String firstName, lastName, username, phoneNumber;
        public UserStatus status;
        public ProfilePhoto profilePhoto;
        public User(long id, String firstName, String lastName, String username, String phoneNumber, ProfilePhoto profilePhoto) {
            this.id = id; this.firstName = firstName; this.lastName = lastName; this.username = username; this.phoneNumber = phoneNumber; this.profilePhoto = profilePhoto;
        }
    }
    public abstract static class ChatType extends Object {}
    public static class ChatTypePrivate extends ChatType {
        public static final int CONSTRUCTOR = 37;
        public long userId;
        public ChatTypePrivate(long userId) { this.userId = userId; }
    }
    public static class ChatTypeBasicGroup extends ChatType {
        public static final int CONSTRUCTOR = 38;
        public long basicGroupId;
        public ChatTypeBasicGroup(long basicGroupId) { this.basicGroupId = basicGroupId; }
    }
    public static class ChatTypeSupergroup extends ChatType {
        public static final int CONSTRUCTOR = 39;
        public long supergroupId;
        public boolean isChannel;
        public ChatTypeSupergroup(long supergroupId, boolean isChannel) { this.supergroupId = supergroupId; this.isChannel = isChannel; }
    }
    public static class Chat extends Object {
        public static final int CONSTRUCTOR = 40;
        public long id;
        public ChatType type;
        public String title;
        public ChatPhotoInfo photo;
        /** Not TDLib's: the app's row-checked flag (CheckedItemAdapter reads and writes it). */
        public boolean isSelected;
        public Chat(long id, ChatType type, String title, ChatPhotoInfo photo) { this.id = id; this.type = type; this.title = title; this.photo = photo; }
    }
    public static class Chats extends Object {
        public static final int CONSTRUCTOR = 41;
        public int totalCount;
        public long[] chatIds;
        public Chats(int totalCount, long[] chatIds) { this.totalCount = totalCount; this.chatIds = chatIds; }
    }
    public static class ChatPosition extends Object {
        public static final int CONSTRUCTOR = 42;
        public long order;
    }
    public abstract static class ChatMemberStatus extends Object {}
    public static class ChatMemberStatusCreator extends ChatMemberStatus { public static final int CONSTRUCTOR = 43; }
    public static class ChatMemberStatusAdministrator extends ChatMemberStatus { public static final int CONSTRUCTOR = 44; }
    public static class ChatMemberStatusMember extends ChatMemberStatus { public static final int CONSTRUCTOR = 45; }
    public static class BasicGroup extends Object {
        public static final int CONSTRUCTOR = 46;
        public long id;
        public BasicGroup(long id) { this.id = id; }
    }
    public static class Supergroup extends Object {
        public static final int CONSTRUCTOR = 47;
        public long id;
        public ChatMemberStatus status;
        public boolean isChannel;
        public Supergroup(long id, ChatMemberStatus status, boolean isChannel) { this.id = id; this.status = status; this.isChannel = isChannel; }
    }
    public static class SecretChat extends Object { public static final int CONSTRUCTOR = 48; public int id; }
    public static class UserFullInfo extends Object { public static final int CONSTRUCTOR = 49; }
    public static class BasicGroupFullInfo extends Object { public static final int CONSTRUCTOR = 50; }
    public static class SupergroupFullInfo extends Object { public static final int CONSTRUCTOR = 51; }
    public abstract static class MessageContent extends Object {}
    public static class FormattedText extends Object {
        public static final int CONSTRUCTOR = 52;
        public String text;
        public FormattedText(String text) { this.text = text; }
    }
    public static class MessageText extends MessageContent {
        public static final int CONSTRUCTOR = 53;
        public FormattedText text;
        public MessageText(FormattedText text) { this.text = text; }
    }
    /** Where a forwarded message comes from (read by tests, not by the app). */
    public static class MessageForwardInfo extends Object {
        public static final int CONSTRUCTOR = 54;
        public long fromChatId, fromMessageId;
        public MessageForwardInfo(long fromChatId, long fromMessageId) { this.fromChatId = fromChatId; this.fromMessageId = fromMessageId; }
    }
    public static class Message extends Object {
        public static final int CONSTRUCTOR = 55;
        public long id, chatId;
        public MessageForwardInfo forwardInfo;
        public MessageContent content;
        public Message(long id, long chatId, MessageForwardInfo forwardInfo, MessageContent content) {
            this.id = id; this.chatId = chatId; this.forwardInfo = forwardInfo; this.content = content;
        }
    }
    public static class Messages extends Object {
        public static final int CONSTRUCTOR = 56;
        public int totalCount;
        public Message[] messages;
        public Messages(int totalCount, Message[] messages) { this.totalCount = totalCount; this.messages = messages; }
    }

    // Updates
    public static class UpdateAuthorizationState extends Object {
        public static final int CONSTRUCTOR = 57;
        public AuthorizationState authorizationState;
        public UpdateAuthorizationState(AuthorizationState authorizationState) { this.authorizationState = authorizationState; }
    }
    public static class UpdateChatLastMessage extends Object {
        public static final int CONSTRUCTOR = 58;
        public long chatId;
        public Message lastMessage;
        public UpdateChatLastMessage(long chatId, Message lastMessage) { this.chatId = chatId; this.lastMessage = lastMessage; }
    }
    public static class UpdateUser extends Object {
        public static final int CONSTRUCTOR = 59;
        public User user;
        public UpdateUser(User user) { this.user = user; }
    }
    public static class UpdateUserStatus extends Object { public static final int CONSTRUCTOR = 60; public long userId; public UserStatus status; }
    public static class UpdateBasicGroup extends Object {
        public static final int CONSTRUCTOR = 61;
        public BasicGroup basicGroup;
        public UpdateBasicGroup(BasicGroup basicGroup) { this.basicGroup = basicGroup; }
    }
    public static class UpdateSupergroup extends Object {
        public static final int CONSTRUCTOR = 62;
        public Supergroup supergroup;
        public UpdateSupergroup(Supergroup supergroup) { this.supergroup = supergroup; }
    }
    public static class UpdateSecretChat extends Object { public static final int CONSTRUCTOR = 63; public SecretChat secretChat; }
    public static class UpdateUserFullInfo extends Object { public static final int CONSTRUCTOR = 64; public long userId; public UserFullInfo userFullInfo; }
    public static class UpdateBasicGroupFullInfo extends Object { public static final int CONSTRUCTOR = 65; public long basicGroupId; public BasicGroupFullInfo basicGroupFullInfo; }
    public static class UpdateSupergroupFullInfo extends Object { public static final int CONSTRUCTOR = 66; public long supergroupId; public SupergroupFullInfo supergroupFullInfo; }
    /**
     * TDLib's update of this name carries the new connection state, but this stub has no state
     * field, so a handler can only learn that the state changed.
     */
    public static class UpdateConnectionState extends Object { public static final int CONSTRUCTOR = 67; }
}
