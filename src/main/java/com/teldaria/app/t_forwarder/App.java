/*
 * Owns the Telegram client helper and acts as its single listener, copying every callback to
 * whichever screens have registered. It also talks to the app's backend over HTTP on one
 * background thread: each call sends the Telegram user id, and the answer either sets the premium
 * flag or replaces the daily message counters. Counter and premium changes go back out through the
 * listener sets, premium ones posted to the main thread. onCreate must run first, since Hawk, the
 * notification channel and the helper are all set up there.
 */
package com.teldaria.app.t_forwarder;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.orhanobut.hawk.Hawk;
import com.teldaria.app.t_forwarder.activity.InAppActivityActivity;
import com.teldaria.app.t_forwarder.extension.ContextExtKt;
import com.teldaria.app.t_forwarder.utils.Constants;
import com.teldaria.app.t_forwarder.utils.ReadableThrowable;

import org.drinkless.td.libcore.telegram.TdApi;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds the one TDHelper, fans its callbacks out to the registered listeners and keeps the daily
 * counters and the subscription state that the app's backend reports.
 */
public class App extends Application implements TDHelper.TDHelperListener {

    /**
     * Set in onCreate; null before the Application is created.
     */
    public static App instance;

    public static App getInstance() {
        return instance;
    }

    public interface ErrorCallback {
        void onError(Throwable throwable);
    }

    /**
     * Sent as the sku field with every purchase check.
     */
    private static final String SKU = "com.teldaria.app.t_forwarder.1_month";

    private TDHelper tdHelper;
    /**
     * Volatile because the backend thread writes these while the main thread reads them.
     */
    private volatile boolean isDemo = false;
    private volatile boolean isPremium = false;
    // -1 means the backend has not answered yet
    private volatile int messageCountToday = -1;
    private volatile int messageLimit = -1;
    private volatile int messageLeft = -1;
    private String checkedPurchaseToken;

    /**
     * Copy-on-write sets: a listener is stored once, and notifying iterates a snapshot, so a
     * listener may add or remove itself from inside a callback.
     */
    private final Set<TDHelper.TDHelperListener> tdHelperListeners = new CopyOnWriteArraySet<>();
    private final Set<TDService.TDServiceListener> tdServiceListeners = new CopyOnWriteArraySet<>();
    private final Set<InAppActivityActivity.PremiumListener> premiumListeners = new CopyOnWriteArraySet<>();
    /**
     * One thread, so backend calls run one at a time in the order they were queued.
     */
    private final ExecutorService backend = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Hawk is initialised first, ahead of the TDHelper created below.
        Hawk.init(this).build();
        // Notification channels exist only from API 26; below it the call is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(getString(R.string.channel_id),
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        tdHelper = new TDHelper(this, this);
    }

    public TDHelper getTdHelper() {
        return tdHelper;
    }

    public boolean isDemo() {
        return isDemo;
    }

    public void setDemo(boolean demo) {
        isDemo = demo;
    }

    public boolean isPremium() {
        return isPremium;
    }

    public int getMessageCountToday() {
        return messageCountToday;
    }

    public int getMessageLimit() {
        return messageLimit;
    }

    public int getMessageLeft() {
        return messageLeft;
    }

    /**
     * Either counter still at -1 means no backend answer has been applied yet.
     */
    public boolean isHasNoDataFromOurServer() {
        return messageCountToday == -1 || messageLeft == -1;
    }

    public boolean isHasLimit() {
        // For a non-premium user with left = 0 this is true; with left = -1 (no answer yet) it is
        // false, so the user is not blocked before the backend replies.
        return !isPremium && !isHasNoDataFromOurServer() && messageLeft <= 0;
    }

    // Backend

    public void refreshMessageCount() {
        refreshMessageCount(null, null);
    }

    /**
     * The answer goes through request, which applies the counters or the premium flag before
     * posting onSuccess to the main thread.
     */
    public void refreshMessageCount(Runnable onSuccess, ErrorCallback onError) {
        request("GET", "messages", null, onSuccess, onError);
    }

    public void increaseMessageCount() {
        // The counters change locally first, and listeners hear at once; e.g. today 4, left 6
        // becomes 5 and 5. The POST answer then overwrites them with the server's numbers.
        messageCountToday++;
        if (!isPremium) {
            messageLeft--;
        }
        notifyMessageCounts();
        request("POST", "messages", null, null, null);
    }

    public void checkPurchaseOnBE(String purchaseToken) {
        synchronized (this) {
            // Every count change re-reads the purchases; a token once checked is not posted again
            if (purchaseToken.equals(checkedPurchaseToken)) {
                return;
            }
            checkedPurchaseToken = purchaseToken;
        }
        // Only the token is URL-encoded; the package name and SKU go into the form as they are.
        String form = "package_name=" + getPackageName() + "&sku=" + SKU + "&purchase_token=" + encode(purchaseToken);
        request("POST", "purchases", form, null, null);
    }

    public void disablePremium() {
        synchronized (this) {
            // Forgetting the token lets the same purchase be posted again later.
            checkedPurchaseToken = null;
        }
        setPremium(false);
    }

    private void setPremium(boolean premium) {
        // Unchanged values return early, so listeners are not told again and no extra count
        // refresh is queued.
        if (isPremium == premium) {
            return;
        }
        isPremium = premium;
        mainHandler.post(() -> {
            for (InAppActivityActivity.PremiumListener listener : premiumListeners) {
                listener.onPremiumChanged(premium);
            }
        });
        // Every real change also queues a counter refresh.
        refreshMessageCount();
    }

    /**
     * The user is known to the backend by the Telegram id that the profile stores under user_id;
     * when it is not stored yet, it is asked from TDLib first, and signed out the backend is not called.
     */
    private void request(String method, String path, String form, Runnable onSuccess, ErrorCallback onError) {
        Runnable call = () -> {
            try {
                // Built when the call runs, so it uses the user_id stored by the getMe branch
                // below. Extra form fields follow after an ampersand, e.g.
                // user_id=42&package_name=...
                String body = "user_id=" + Hawk.get("user_id", 0L) + (form == null ? "" : "&" + form);
                JSONObject answer = send(method, path, body);
                // An answer with active sets the premium flag; any other answer must carry limit,
                // left and sent_today, or getInt throws and the error path runs.
                if (answer.has("active")) {
                    setPremium(answer.getBoolean("active"));
                } else {
                    messageLimit = answer.getInt("limit");
                    messageLeft = answer.getInt("left");
                    messageCountToday = answer.getInt("sent_today");
                    notifyMessageCounts();
                }
                if (onSuccess != null) {
                    mainHandler.post(onSuccess);
                }
            } catch (Throwable e) {
                // Failures are reported on the main thread: to the caller's callback if given,
                // otherwise as a ReadableThrowable's message, otherwise as the generic server
                // error, the last two sent to the TDHelper listeners through onError.
                mainHandler.post(() -> {
                    if (onError != null) {
                        onError.onError(e);
                    } else if (e instanceof ReadableThrowable) {
                        onError(e.getMessage());
                    } else {
                        onError(getString(R.string.server_error));
                    }
                });
            }
        };
        if (Hawk.contains("user_id")) {
            backend.execute(call);
        } else {
            // If the result is not a User, the call is dropped, and neither onSuccess nor onError
            // runs.
            tdHelper.getMe(result -> {
                if (result instanceof TdApi.User) {
                    Hawk.put("user_id", ((TdApi.User) result).id);
                    backend.execute(call);
                }
            });
        }
    }

    private JSONObject send(String method, String path, String body) throws Throwable {
        // The root defaults to the API path constant but can be overridden in Hawk under api_path;
        // it is concatenated with path as is.
        String root = Hawk.get("api_path", Constants.Companion.getAPI_PATH());
        // GET carries the form in the query string, e.g. root + "messages?user_id=42"; other
        // methods send it as a form-encoded body.
        URL url = new URL(root + path + ("GET".equals(method) ? "?" + body : ""));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        if (!"GET".equals(method)) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
        }
        int status = connection.getResponseCode();
        // Status 400 and above reads the error stream, which can be null; the loop then reads
        // nothing, and parsing the empty text throws, so the failure reaches the caller as a
        // non-readable error.
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; in != null && (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        connection.disconnect();
        JSONObject answer = new JSONObject(bytes.toString("UTF-8"));
        // A JSON error body becomes a ReadableThrowable with its message, possibly null, and its
        // code, 0 when absent.
        if (status >= 400) {
            throw new ReadableThrowable(answer.optString("message", null), answer.optInt("code"));
        }
        return answer;
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (Exception e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    private void notifyMessageCounts() {
        // Listeners are called on the current thread, which for backend answers is the executor
        // thread, not the main thread.
        onMessageCountsHasChanged(messageCountToday, messageLeft, messageLimit);
    }

    // Listener registries

    public void addTDHelperListener(TDHelper.TDHelperListener listener) {
        tdHelperListeners.add(listener);
    }

    public void removeTDHelperListener(TDHelper.TDHelperListener listener) {
        tdHelperListeners.remove(listener);
    }

    public void addTDServiceListener(TDService.TDServiceListener listener) {
        tdServiceListeners.add(listener);
    }

    public void removeTDServiceListener(TDService.TDServiceListener listener) {
        tdServiceListeners.remove(listener);
    }

    public void addPremiumListener(InAppActivityActivity.PremiumListener listener) {
        premiumListeners.add(listener);
    }

    public void removePremiumListener(InAppActivityActivity.PremiumListener listener) {
        premiumListeners.remove(listener);
    }

    public void notifyServiceStart() {
        for (TDService.TDServiceListener listener : tdServiceListeners) {
            listener.onTDServiceStart();
        }
    }

    public void notifyServiceDestroy() {
        for (TDService.TDServiceListener listener : tdServiceListeners) {
            listener.onTDServiceDestroy();
        }
    }

    // TDHelperListener, fanned out

    @Override
    public void onNeedToAuthorization() {
        for (TDHelper.TDHelperListener listener : tdHelperListeners) {
            listener.onNeedToAuthorization();
        }
    }

    @Override
    public void onGotAuthorization() {
        // Auto-run: forwarding starts by itself once signed in, when chats were chosen before
        if (Hawk.get("auto_run", false) && Hawk.contains("source_chat_ids") && Hawk.contains("destination_chat_ids")
                && !ContextExtKt.isTDServiceRunning(this)) {
            ContextExtKt.startTDService(this);
        }
        for (TDHelper.TDHelperListener listener : tdHelperListeners) {
            listener.onGotAuthorization();
        }
    }

    @Override
    public void onNeedToEnterSMSCode() {
        for (TDHelper.TDHelperListener listener : tdHelperListeners) {
            listener.onNeedToEnterSMSCode();
        }
    }

    @Override
    public void onNeedToEnterPassword() {
        for (TDHelper.TDHelperListener listener : tdHelperListeners) {
            listener.onNeedToEnterPassword();
        }
    }

    @Override
    public void onError(String message) {
        for (TDHelper.TDHelperListener listener : tdHelperListeners) {
            listener.onError(message);
        }
    }

    @Override
    public void onGotNewMessage(TdApi.UpdateChatLastMessage chat) {
        for (TDHelper.TDHelperListener listener : tdHelperListeners) {
            listener.onGotNewMessage(chat);
        }
    }

    @Override
    public void onMessageCountsHasChanged(int sentTodayMessageCount, int messageLeftCount, int messageLimit) {
        for (TDHelper.TDHelperListener listener : tdHelperListeners) {
            listener.onMessageCountsHasChanged(sentTodayMessageCount, messageLeftCount, messageLimit);
        }
    }
}
