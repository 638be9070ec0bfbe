/*
 * Asks the backend whether distribution is enabled for an app token and whether an auto-update
 * download is offered, and reports the answer to a listener. getDistributionStatus checks its
 * arguments, then sends the app and agent details through the RestClient. When the request fails,
 * the listener gets a default status (disabled, no download URL); when it succeeds, it gets one
 * filled from the JSON response.
 */
package com.lanviza.modules.distribution;

import android.text.TextUtils;
import android.util.Log;

import com.lanviza.Config;
import com.lanviza.DistributionStatus;
import com.lanviza.DistributionStatusListener;
import com.lanviza.appState.AppStateProvider;
import com.lanviza.library.http.AsyncHttpResponseHandler;
import com.lanviza.library.http.RequestParams;
import com.lanviza.library.net.RestClient;
import com.lanviza.utils.Strings;

import org.json.JSONObject;

public class DistributionModule {
    private final AppStateProvider stateProvider;
    private final RestClient client;

    public DistributionModule(AppStateProvider stateProvider, RestClient client) {
        this.stateProvider = stateProvider;
        this.client = client;
    }

    public void getDistributionStatus(final String appToken, final DistributionStatusListener listener) {
        // Invalid arguments are logged and the method returns without calling the listener, so the
        // caller gets no response at all.
        if (TextUtils.isEmpty(appToken)) {
            Log.e(Config.TAG, "App token cannot be null or empty.");
            return;
        }

        if (null == listener) {
            Log.e(Config.TAG, "Listener cannot be null.");
            return;
        }

        RequestParams params = new RequestParams();
        params.put(Strings.TOKEN, appToken);
        params.put(Strings.AGENT_VERSION, "20190715-49e061b-1.9.10");
        params.put(Strings.VERSION, String.valueOf(2));
        params.put("platform", stateProvider.getPlatform());
        params.put("bundleVersion", stateProvider.getBundleVersion());
        params.put("bundleShortVersion", stateProvider.getBundleShortVersion());
        params.put("bundleIdentifier", stateProvider.getBundleIdentifier());

        client.getDistributionStatus(params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(Throwable throwable, String content) {
                // A failed request reports the constructor's values: disabled, with no download
                // URL.
                listener.onResponse(new DefaultDistributionStatus());
            }

            @Override
            public void onSuccess(String response) {
                DefaultDistributionStatus status = new DefaultDistributionStatus();
                try {
                    // For example, {"status":"enabled"} with no URL key gives enabled true and a
                    // null URL, because isNull is also true for absent keys.
                    JSONObject json = new JSONObject(response);
                    // Any status other than the text "enabled" counts as disabled; a missing
                    // "status" key throws and leaves the defaults.
                    status.setEnabled("enabled".equals(json.getString("status")));
                    // A JSON null means no URL, not the text "null".
                    status.setAutoUpdateDownloadUrl(json.isNull("autoUpdateDownloadUrl") ? null : json.optString("autoUpdateDownloadUrl"));
                } catch (Throwable t) {
                    // Parse errors are logged and swallowed; fields set before the error keep
                    // their values, and the listener is still called.
                    Log.e(Config.TAG, "Throwable", t);
                }

                listener.onResponse(status);
            }
        });
    }

    /**
     * Holds the parsed answer; auto-update counts as available only when the URL is non-empty.
     */
    private static final class DefaultDistributionStatus implements DistributionStatus {
        private boolean isEnabled;
        private String autoUpdateDownloadUrl;

        public DefaultDistributionStatus() {
            isEnabled = false;
            autoUpdateDownloadUrl = null;
        }

        @Override
        public String getAutoUpdateDownloadUrl() {
            return autoUpdateDownloadUrl;
        }

        @Override
        public boolean isAutoUpdateAvailable() {
            return !TextUtils.isEmpty(autoUpdateDownloadUrl);
        }

        @Override
        public boolean isEnabled() {
            return isEnabled;
        }

        void setAutoUpdateDownloadUrl(String autoUpdateDownloadUrl) {
            this.autoUpdateDownloadUrl = autoUpdateDownloadUrl;
        }

        void setEnabled(boolean enabled) {
            isEnabled = enabled;
        }
    }
}
