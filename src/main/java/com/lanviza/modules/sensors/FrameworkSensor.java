/*
 * Reports which known cross-platform frameworks are bundled in the app by trying to load one
 * marker class for each. The result list is built on the first call and then cached.
 */
package com.lanviza.modules.sensors;

import java.util.ArrayList;
import java.util.List;

/**
 * Detects the cross-platform frameworks an app is built with by looking up one class of each.
 */
public class FrameworkSensor {
    /**
     * Each pair is a reported name and its marker class; the order here is the order of the result
     * list.
     */
    private static final String[][] FRAMEWORK_CLASSES = {
            {"Unity", "com.unity3d.player.UnityPlayer"},
            {"ReactNative", "com.facebook.react.ReactRootView"},
            {"Cordova", "org.apache.cordova.CordovaActivity"},
            {"Xamarin", "mono.android.Runtime"},
            {"Flutter", "io.flutter.view.FlutterMain"},
            {"AdobeAIR", "com.adobe.air.AndroidActivityWrapper"},
            {"Corona", "com.ansca.corona.CoronaActivity"},
            {"NativeScript", "com.tns.Runtime"},
            {"Cocos2dx", "org.cocos2dx.lib.Cocos2dxActivity"}
    };

    private List<String> frameworks;

    /**
     * Looked up once; the classes are not initialized, only found.
     */
    public synchronized List<String> getFrameworks() {
        if (frameworks == null) {
            frameworks = new ArrayList<>();
            for (String[] framework : FRAMEWORK_CLASSES) {
                try {
                    // Any Throwable, e.g. a linkage error, counts as the framework being absent,
                    // not just ClassNotFoundException.
                    Class.forName(framework[1], false, FrameworkSensor.class.getClassLoader());
                    frameworks.add(framework[0]);
                } catch (Throwable ignored) {
                    // not part of this app
                }
            }
        }
        // Every call returns the same cached list, so callers share it and must not modify it.
        return frameworks;
    }
}
