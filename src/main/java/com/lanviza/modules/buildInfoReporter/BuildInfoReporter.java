package com.lanviza.modules.buildInfoReporter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.lanviza.appState.AppStateProvider;
import com.lanviza.appState.LifecycleCallbacks;
import com.lanviza.library.http.AsyncHttpResponseHandler;
import com.lanviza.library.http.RequestParams;
import com.lanviza.utils.PackageUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * On session start, uploads activity and permission lists and/or the app icon when the server
 * config asks for them.
 */
public class BuildInfoReporter extends LifecycleCallbacks {

    private final AppStateProvider stateProvider;

    public BuildInfoReporter(AppStateProvider stateProvider) {
        this.stateProvider = stateProvider;
    }

    /**
     * Renders the launcher icon into a bitmap at its intrinsic size and returns PNG bytes, or null
     * when there is no icon or any step throws.
     */
    private byte[] getAppIconByteArray(Context context) {
        byte[] iconData = null;
        try {
            Drawable appIcon = PackageUtils.getAppIconDrawable(context);
            if (appIcon != null) {
                Bitmap bitmap = Bitmap.createBitmap(appIcon.getIntrinsicWidth(), appIcon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                appIcon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                appIcon.draw(canvas);
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 80, outputStream);
                iconData = outputStream.toByteArray();
            }
        } catch (Throwable ignored) {
        }
        return iconData;
    }

    private void sendBuildInfoAndIcon(Context context, boolean includeBuildInfo, boolean includeAppIcon) {
        RequestParams params = new RequestParams();
        // Assumes a session already exists; this runs from onSessionStarted.
        params.put("sessionToken", stateProvider.session().getToken());
        if (includeBuildInfo) {
            List<String> activities = PackageUtils.getAllActivities(context);
            List<String> permissions = PackageUtils.getAppPermissions(context);
            params.put("activities", new JSONArray(activities).toString());
            params.put("permissions", new JSONArray(permissions).toString());
        }
        if (includeAppIcon) {
            byte[] iconByteArray = getAppIconByteArray(context);
            if (iconByteArray != null) {
                params.put("icon", new ByteArrayInputStream(iconByteArray), "icon.jpeg", "image/png");
            }
        }
        stateProvider.getAppClient().addBuildInfo(params, new AsyncHttpResponseHandler());
    }

    @Override
    public void onSessionStarted(Context context, JSONObject config) {
        // Only the presence of each key matters, not its value.
        if (config.has("requestBuildInfo") || config.has("requestAppIcon")) {
            sendBuildInfoAndIcon(context, config.has("requestBuildInfo"), config.has("requestAppIcon"));
        }
    }

}
