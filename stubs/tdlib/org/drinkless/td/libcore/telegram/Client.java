// Stand-in for TDLib (Telegram Database Library): its native library cannot be had here. An in-memory Telegram account read from /tdlib-world.json.
package org.drinkless.td.libcore.telegram;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One session with the account. Answers and updates go out, in order, on the client's own thread.
 * The account and its chats (the "server side") are shared by all clients of the process; the sign-in
 * state is kept in a file under the parameters' databaseDirectory, so a new client resumes it.
 */
public final class Client {
    public interface ResultHandler { void onResult(TdApi.Object object); }
    public interface ExceptionHandler { void onException(Throwable e); }

    private static final List<Client> live = new CopyOnWriteArrayList<>();
    private static JSONObject world;                // account and chats, as read
    private static final Map<Long, List<TdApi.Message>> messages = new HashMap<>();
    private static long lastMessage;

    private final ThreadPoolExecutor thread = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), r -> {
        Thread t = new Thread(r, "tdlib-client");
        t.setDaemon(true);
        return t;
    });
    private final ResultHandler updateHandler;
    private final ExceptionHandler updateExceptionHandler, defaultExceptionHandler;
    private String state = "WaitTdlibParameters";   // the AuthorizationState class name suffix
    private File dir;

    private Client(ResultHandler u, ExceptionHandler ue, ExceptionHandler de) {
        updateHandler = u; updateExceptionHandler = ue; defaultExceptionHandler = de;
        thread.allowCoreThreadTimeOut(true);
    }

    public static Client create(ResultHandler updateHandler, ExceptionHandler updateExceptionHandler, ExceptionHandler defaultExceptionHandler) {
        Client c = new Client(updateHandler, updateExceptionHandler, defaultExceptionHandler);
        CountDownLatch created = new CountDownLatch(1);
        // The first update waits until create() has returned, and a moment more (the caller stores the client
        // before its handler may use it), as TDLib takes a moment to open.
        c.thread.execute(() -> {
            try { created.await(); Thread.sleep(50); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        });
        live.add(c);
        c.enter("WaitTdlibParameters");
        created.countDown();
        return c;
    }

    /**
     * Does nothing here, so calls change no logging; in TDLib this sets the verbosity of its
     * internal log.
     */
    public static void setLogVerbosityLevel(int level) {}

    public void send(TdApi.Function query, ResultHandler handler) { send(query, handler, null); }

    public void send(TdApi.Function query, ResultHandler handler, ExceptionHandler exceptionHandler) {
        thread.execute(() -> {
            TdApi.Object answer;
            try {
                synchronized (Client.class) { answer = answer(query); }
            } catch (RuntimeException | IOException e) {  // a fault of the stand-in or its disk
                answer = new TdApi.Error(500, String.valueOf(e));
            }
            if (handler == null) return;
            try {
                handler.onResult(answer);
            } catch (Throwable t) {
                ExceptionHandler h = exceptionHandler != null ? exceptionHandler : defaultExceptionHandler;
                if (h != null) h.onException(t);
            }
        });
    }

    /** Closes the session without logging out: Closing, then Closed; a new client resumes it. */
    public void close() {
        thread.execute(() -> { if (!is("Closing", "Closed")) { enter("Closing"); enter("Closed"); } });
    }

    /** The outside world: a contact posts a text into the chat; every signed-in client gets UpdateChatLastMessage. */
    public static TdApi.Message postIncomingMessage(long chatId, String text) {
        TdApi.Message m;
        synchronized (Client.class) {
            if (chat(chatId) == null) throw new IllegalArgumentException("no chat " + chatId);
            m = add(chatId, null, new TdApi.MessageText(new TdApi.FormattedText(text)));
        }
        announce(m);
        return m;
    }

    /** As if the process ended (for tests, between runs): every client stops without a word; the world is read afresh. */
    public static synchronized void reset() {
        for (Client c : live) c.thread.execute(() -> c.state = "Closed");
        live.clear();
        world = null;
    }

    /** Every message in the chat, oldest first. */
    public static synchronized List<TdApi.Message> messagesOf(long chatId) {
        world();
        return new ArrayList<>(messages.getOrDefault(chatId, Collections.emptyList()));
    }

    // The session: authorization, then the account's data.

    private TdApi.Object answer(TdApi.Function f) throws IOException {
        JSONObject me = world().optJSONObject("account");
        if (is("Closed")) return new TdApi.Error(500, "Request aborted");
        if (f instanceof TdApi.SetTdlibParameters) {
            if (!is("WaitTdlibParameters")) return unexpected(f);
            // Only databaseDirectory is read from the parameters, and no other value is checked.
            // TDLib also checks the others, such as the API id, and rejects invalid ones.
            File d = new File(((TdApi.SetTdlibParameters) f).parameters.databaseDirectory);
            if (!d.isDirectory() && !d.mkdirs()) return new TdApi.Error(400, "Can't create " + d);
            dir = d;
            return enter("WaitEncryptionKey");
        }
        if (f instanceof TdApi.CheckDatabaseEncryptionKey) {
            if (!is("WaitEncryptionKey")) return unexpected(f);
            // The key carried by the query is never looked at, so any key is accepted. TDLib uses
            // it to open its encrypted database.
            File saved = new File(dir, "auth.state");
            String s = saved.isFile() ? new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8).trim() : "";
            return enter(s.matches("WaitCode|WaitPassword|Ready") ? s : "WaitPhoneNumber");
        }
        if (f instanceof TdApi.SetAuthenticationPhoneNumber) {
            if (!is("WaitPhoneNumber", "WaitCode", "WaitPassword")) return unexpected(f);
            String phone = String.valueOf(((TdApi.SetAuthenticationPhoneNumber) f).phoneNumber).replaceAll("\\D", "");
            if (phone.isEmpty() || !phone.equals(me.optString("phone").replaceAll("\\D", ""))) return new TdApi.Error(400, "PHONE_NUMBER_INVALID");
            return enter("WaitCode");
        }
        if (f instanceof TdApi.CheckAuthenticationCode) {
            if (!is("WaitCode")) return unexpected(f);
            if (!me.optString("code").equals(((TdApi.CheckAuthenticationCode) f).code)) return new TdApi.Error(400, "PHONE_CODE_INVALID");
            return enter(me.has("password") ? "WaitPassword" : "Ready");
        }
        if (f instanceof TdApi.CheckAuthenticationPassword) {
            if (!is("WaitPassword")) return unexpected(f);
            if (!me.optString("password").equals(((TdApi.CheckAuthenticationPassword) f).password)) return new TdApi.Error(400, "PASSWORD_HASH_INVALID");
            return enter("Ready");
        }
        if (f instanceof TdApi.RegisterUser) return unexpected(f);   // the account exists: never WaitRegistration
        if (f instanceof TdApi.LogOut) {
            if (dir == null || is("LoggingOut", "Closing")) return unexpected(f);
            save("WaitPhoneNumber");                // the next client asks for the phone number
            enter("LoggingOut"); enter("Closing"); enter("Closed");
            return new TdApi.Ok();
        }
        // Only these functions are answered. Every other function, such as sending a message, gets
        // error 400 here, whereas TDLib executes it.
        if (!(f instanceof TdApi.GetMe || f instanceof TdApi.GetChats || f instanceof TdApi.GetChat || f instanceof TdApi.GetSupergroup
                || f instanceof TdApi.GetRemoteFile || f instanceof TdApi.DownloadFile || f instanceof TdApi.ForwardMessages)) {
            return new TdApi.Error(400, f.getClass().getSimpleName() + " is not supported");
        }
        if (!is("Ready")) return new TdApi.Error(401, "Unauthorized");
        if (f instanceof TdApi.GetMe) return me();
        if (f instanceof TdApi.GetChats) {
            int limit = ((TdApi.GetChats) f).limit;
            if (limit <= 0) return new TdApi.Error(400, "Parameter limit must be positive");
            List<Long> ids = new ArrayList<>();
            for (JSONObject c : chats()) ids.add(c.optLong("id"));
            ids.sort(Comparator.comparingLong(id -> -lastId(id)));   // newest activity first; stable otherwise
            long[] out = new long[Math.min(limit, ids.size())];
            for (int i = 0; i < out.length; i++) out[i] = ids.get(i);
            return new TdApi.Chats(ids.size(), out);
        }
        if (f instanceof TdApi.GetChat) {
            JSONObject c = chat(((TdApi.GetChat) f).chatId);
            if (c == null) return new TdApi.Error(400, "Chat not found");
            String type = c.optString("type");
            TdApi.ChatType t = type.equals("private") ? new TdApi.ChatTypePrivate(c.optLong("userId"))
                    : type.equals("basicGroup") ? new TdApi.ChatTypeBasicGroup(c.optLong("basicGroupId"))
                    : new TdApi.ChatTypeSupergroup(c.optLong("supergroupId"), type.equals("channel"));
            TdApi.File photo = file(c);
            return new TdApi.Chat(c.optLong("id"), t, c.optString("title"), photo == null ? null : new TdApi.ChatPhotoInfo(photo));
        }
        if (f instanceof TdApi.GetSupergroup) {
            for (JSONObject c : chats()) if (c.optLong("supergroupId") == ((TdApi.GetSupergroup) f).supergroupId) return supergroup(c);
            return new TdApi.Error(400, "Supergroup not found");
        }
        if (f instanceof TdApi.GetRemoteFile) {
            for (JSONObject c : owners()) if (("photo" + c.optLong("id")).equals(((TdApi.GetRemoteFile) f).remoteFileId)) return file(c);
            return new TdApi.Error(400, "Wrong remote file identifier specified");
        }
        if (f instanceof TdApi.DownloadFile) {
            for (JSONObject c : owners()) {
                TdApi.File file = file(c);
                if (file == null || file.id != ((TdApi.DownloadFile) f).fileId) continue;
                File local = local(file.id);
                // The file is written at once as a generated single-colour PNG, not a downloaded
                // picture, and comes back already completed without any UpdateFile. TDLib
                // downloads from the server and reports progress through file updates.
                if (!local.isFile()) {
                    local.getParentFile().mkdirs();
                    Files.write(local.toPath(), png(Integer.parseInt(c.optString("photo"), 16)));
                }
                return file(c);
            }
            return new TdApi.Error(400, "Invalid file identifier");
        }
        return forward((TdApi.ForwardMessages) f);
    }

    private TdApi.Object forward(TdApi.ForwardMessages f) {
        JSONObject to = chat(f.chatId);
        if (to == null || chat(f.fromChatId) == null) return new TdApi.Error(400, "Chat not found");
        if (to.optString("type").equals("channel") && !to.optString("status").matches("creator|administrator")) {
            return new TdApi.Error(400, "Have no rights to send a message");
        }
        TdApi.Message[] out = new TdApi.Message[f.messageIds.length];
        for (int i = 0; i < out.length; i++) {
            for (TdApi.Message m : messages.getOrDefault(f.fromChatId, Collections.emptyList())) {
                if (m.id != f.messageIds[i]) continue;
                TdApi.MessageForwardInfo origin = f.sendCopy ? null : m.forwardInfo != null ? m.forwardInfo : new TdApi.MessageForwardInfo(f.fromChatId, m.id);
                out[i] = f.onlyPreview ? new TdApi.Message(0, f.chatId, origin, m.content) : add(f.chatId, origin, m.content);
                if (!f.onlyPreview) announce(out[i]);
                break;
            }
        }
        return new TdApi.Messages(out.length, out);
    }

    /** Moves to the authorization state now; its update (and, on Ready, the account's data) goes out after the current answer. */
    private TdApi.Ok enter(String s) {
        state = s;
        if (s.matches("WaitPhoneNumber|WaitCode|WaitPassword|Ready")) save(s);
        if (s.equals("Closed")) live.remove(this);
        List<TdApi.Object> updates = new ArrayList<>();
        if (s.equals("Ready")) {
            synchronized (Client.class) {
                updates.add(new TdApi.UpdateUser(me()));
                for (JSONObject c : chats()) {
                    if (c.optString("type").equals("basicGroup")) updates.add(new TdApi.UpdateBasicGroup(new TdApi.BasicGroup(c.optLong("basicGroupId"))));
                    if (c.has("supergroupId")) updates.add(new TdApi.UpdateSupergroup(supergroup(c)));
                }
            }
        }
        try {
            updates.add(new TdApi.UpdateAuthorizationState((TdApi.AuthorizationState) Class.forName(TdApi.class.getName() + "$AuthorizationState" + s).getConstructor().newInstance()));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        for (TdApi.Object u : updates) thread.execute(() -> update(u));
        return new TdApi.Ok();
    }

    private void save(String s) {
        try {
            if (dir != null) Files.write(new File(dir, "auth.state").toPath(), s.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void update(TdApi.Object u) {
        try {
            updateHandler.onResult(u);
        } catch (Throwable t) {
            if (updateExceptionHandler != null) updateExceptionHandler.onException(t);
        }
    }

    private boolean is(String... states) { return Arrays.asList(states).contains(state); }

    private TdApi.Error unexpected(TdApi.Function f) {
        return new TdApi.Error(400, f.getClass().getSimpleName() + " is unexpected in state " + state);
    }

    private TdApi.User me() {
        JSONObject a = world().optJSONObject("account");
        TdApi.File photo = file(a);
        return new TdApi.User(a.optLong("id"), a.optString("firstName"), a.optString("lastName"), a.optString("username"),
                a.optString("phone").replaceAll("\\D", ""), photo == null ? null : new TdApi.ProfilePhoto(photo));
    }

    private static TdApi.Supergroup supergroup(JSONObject c) {
        String s = c.optString("status");
        TdApi.ChatMemberStatus status = s.equals("creator") ? new TdApi.ChatMemberStatusCreator()
                : s.equals("administrator") ? new TdApi.ChatMemberStatusAdministrator() : new TdApi.ChatMemberStatusMember();
        return new TdApi.Supergroup(c.optLong("supergroupId"), status, c.optString("type").equals("channel"));
    }

    /** The photo of a chat or of the account; file ids follow the order of the data file (account first). */
    private TdApi.File file(JSONObject owner) {
        if (!owner.has("photo")) return null;
        int id = owners().indexOf(owner) + 1;
        File local = local(id);
        boolean done = local.isFile();
        return new TdApi.File(id, new TdApi.LocalFile(done ? local.getPath() : "", done), new TdApi.RemoteFile("photo" + owner.optLong("id")));
    }

    private File local(int fileId) { return new File(dir, "files/photo_" + fileId + ".png"); }

    // The shared world: account, chats and their messages.

    private static synchronized JSONObject world() {
        if (world != null) return world;
        try (InputStream in = Client.class.getResourceAsStream("/tdlib-world.json")) {
            if (in == null) throw new IllegalStateException("resource /tdlib-world.json not on the class path");
            world = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            messages.clear();
            for (JSONObject c : chats()) {
                JSONArray texts = c.optJSONArray("messages");
                for (int i = 0; texts != null && i < texts.length(); i++) add(c.optLong("id"), null, new TdApi.MessageText(new TdApi.FormattedText(texts.optString(i))));
            }
            return world;
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("can't read the TDLib stand-in's world", e);
        }
    }

    private static List<JSONObject> chats() {
        List<JSONObject> out = new ArrayList<>();
        JSONArray a = world().optJSONArray("chats");
        for (int i = 0; i < a.length(); i++) out.add(a.optJSONObject(i));
        return out;
    }

    private static List<JSONObject> owners() {
        List<JSONObject> out = chats();
        out.add(0, world().optJSONObject("account"));
        return out;
    }

    private static JSONObject chat(long id) {
        for (JSONObject c : chats()) if (c.optLong("id") == id) return c;
        return null;
    }

    private static long lastId(long chatId) {
        List<TdApi.Message> l = messages.get(chatId);
        return l == null || l.isEmpty() ? 0 : l.get(l.size() - 1).id;
    }

    private static TdApi.Message add(long chatId, TdApi.MessageForwardInfo origin, TdApi.MessageContent content) {
        TdApi.Message m = new TdApi.Message(++lastMessage << 20, chatId, origin, content);
        messages.computeIfAbsent(chatId, k -> new ArrayList<>()).add(m);
        return m;
    }

    private static void announce(TdApi.Message m) {
        // Signed-in clients get only UpdateChatLastMessage for the new message. TDLib also sends
        // UpdateNewMessage, which this stub never does.
        for (Client c : live) c.thread.execute(() -> { if (c.is("Ready")) c.update(new TdApi.UpdateChatLastMessage(m.chatId, m)); });
    }

    /** A solid square PNG in the colour 0xRRGGBB. */
    private static byte[] png(int rgb) throws IOException {
        int n = 64;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < n; y++) {
            raw.write(0);
            for (int x = 0; x < n; x++) { raw.write(rgb >> 16); raw.write(rgb >> 8); raw.write(rgb); }
        }
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        try (DeflaterOutputStream d = new DeflaterOutputStream(z)) { raw.writeTo(d); }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.write(new byte[] {(byte) 137, 'P', 'N', 'G', 13, 10, 26, 10});
        chunk(d, "IHDR", ByteBuffer.allocate(13).putInt(n).putInt(n).put(new byte[] {8, 2, 0, 0, 0}).array());
        chunk(d, "IDAT", z.toByteArray());
        chunk(d, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(DataOutputStream d, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt(data.length);
        d.write(t);
        d.write(data);
        d.writeInt((int) crc.getValue());
    }
}
