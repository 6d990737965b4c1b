/*
 * Helpers for Robolectric tests that launch MainActivity and call its Cordova plug-ins directly,
 * the way the JavaScript bridge would. startApp builds and resumes the activity, then pageLoaded
 * stops the web view's load so no load timeout fires later. webView reaches the activity's private
 * web view by reflection, and pluginManager goes through that web view. exec looks up a plug-in by
 * service name, runs one action with a RecordingCallback and drains the main looper, so results
 * posted there are already recorded. RecordingCallback.last drains the looper again before
 * returning the newest result.
 */
package com.milera.wmketang3;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Starts the app as the launcher does and reaches its plug-ins as the JavaScript bridge does. */
public final class CordovaTestSupport {
    private CordovaTestSupport() {}

    /** A callback that keeps every result the plug-in sends. */
    public static class RecordingCallback extends CallbackContext {
        /**
         * Results in the order the plug-in sent them; none is forwarded to the web view.
         */
        public final List<PluginResult> results = new ArrayList<>();

        public RecordingCallback(CordovaWebView webView) {
            // The id is a fixed label, because results are kept here rather than routed to the web
            // view by id.
            super("test-callback", webView);
        }

        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            results.add(pluginResult);
        }

        public PluginResult last() {
            // Runs the tasks queued on the main looper first, so a result the plug-in posts there
            // instead of sending at once is already in the list; returns null when nothing
            // arrived.
            ShadowLooper.idleMainLooper();
            return results.isEmpty() ? null : results.get(results.size() - 1);
        }
    }

    public static ActivityController<MainActivity> startApp() {
        // setup() takes the activity through create, start, resume and visible, so the web view
        // exists before pageLoaded reaches it.
        return pageLoaded(Robolectric.buildActivity(MainActivity.class).setup());
    }

    /**
     * Robolectric's WebView loads no page, so the load timer is cleared as a loaded page clears it;
     * else its 20 s timeout shows Cordova's error dialog in whatever test runs then.
     */
    public static ActivityController<MainActivity> pageLoaded(ActivityController<MainActivity> app) {
        webView(app.get()).stopLoading();
        return app;
    }

    public static CordovaWebView webView(CordovaActivity activity) {
        try {
            // appView is a non-public field of CordovaActivity, so it is read by reflection; a
            // renamed or missing field becomes an AssertionError, failing the test at this call.
            Field field = CordovaActivity.class.getDeclaredField("appView");
            field.setAccessible(true);
            return (CordovaWebView) field.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static PluginManager pluginManager(CordovaActivity activity) {
        return webView(activity).getPluginManager();
    }

    /** Runs one action on a plug-in of the started app and returns the callback that records its answers. */
    public static RecordingCallback exec(CordovaActivity activity, String service, String action, JSONArray args) throws Exception {
        // An unregistered service name gives null here, and execute then throws
        // NullPointerException.
        CordovaPlugin plugin = pluginManager(activity).getPlugin(service);
        RecordingCallback callback = new RecordingCallback(webView(activity));
        // Args go as their JSON text, the form the bridge passes; the boolean that tells whether
        // the action is known is dropped.
        plugin.execute(action, args.toString(), callback);
        // Drains the main looper so results posted during execute are recorded before the callback
        // is returned.
        ShadowLooper.idleMainLooper();
        return callback;
    }
}
