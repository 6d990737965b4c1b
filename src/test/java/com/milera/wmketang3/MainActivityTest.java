/*
 * Robolectric tests that launch the app through CordovaTestSupport. They check the start page, the
 * bundled web assets, the plug-in classes the plug-in manager hands out, and the answers of the
 * CordovaPreferences plug-in to its get and all actions and to an unknown action.
 */
package com.milera.wmketang3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.apache.cordova.PluginResult;
import org.brisatec.cordova.preferences.CordovaPreferences;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void appStartsAndReachesPluginsThroughThePluginManager() throws Exception {
        MainActivity activity = CordovaTestSupport.startApp().get();
        // The web view reports the configured start page even though Robolectric loads no page,
        // because it keeps the URL it was asked to load.
        assertEquals("https://localhost/index.html", CordovaTestSupport.webView(activity).getUrl());
        // open throws IOException when the asset is missing, so each of these lines asserts that
        // the file is packaged; the stream is closed at once.
        activity.getAssets().open("www/index.html").close();
        activity.getAssets().open("www/cordova.js").close();
        assertTrue(CordovaTestSupport.pluginManager(activity).getPlugin("CordovaPreferences") instanceof CordovaPreferences);
        // Each plug-in name must map to a class with the same simple name; a name with no plug-in
        // fails with NullPointerException at getClass.
        for (String name : new String[] {"IasPlugin", "PhotoViewPlugin", "DigitalpenPlugin", "NoticePlugin",
                "HdktPlugin", "CropPlugin", "OfficePlugin", "UtilsPlugin"}) {
            assertEquals(name, CordovaTestSupport.pluginManager(activity).getPlugin(name).getClass().getSimpleName());
        }
    }

    @Test
    public void cordovaPreferencesAnswersOneAndAll() throws Exception {
        MainActivity activity = CordovaTestSupport.startApp().get();
        CordovaTestSupport.RecordingCallback one = CordovaTestSupport.exec(activity, "CordovaPreferences", "get",
                new JSONArray().put("applicationId"));
        // getStatus returns an int, so the expected status is compared by its ordinal.
        assertEquals(PluginResult.Status.OK.ordinal(), one.last().getStatus());
        // The message is the JSON encoding of the value, hence the quotes around the package name.
        assertEquals("\"com.milera.wmketang3\"", one.last().getMessage());

        CordovaTestSupport.RecordingCallback missing = CordovaTestSupport.exec(activity, "CordovaPreferences", "get",
                new JSONArray().put("noSuchPreference"));
        // An unknown key is answered with an empty string rather than an error.
        assertEquals("\"\"", missing.last().getMessage());

        CordovaTestSupport.RecordingCallback all = CordovaTestSupport.exec(activity, "CordovaPreferences", "all", new JSONArray());
        JSONObject prefs = new JSONObject(all.last().getMessage());
        // The all answer is a JSON object whose keys are lower-case, so applicationId appears as
        // applicationid.
        assertEquals("com.milera.wmketang3", prefs.getString("applicationid"));

        // execute returns false for an action the plug-in does not handle; only that return value
        // is checked, not the callback.
        assertFalse(CordovaTestSupport.pluginManager(activity).getPlugin("CordovaPreferences")
                .execute("unknown", new JSONArray().toString(), new CordovaTestSupport.RecordingCallback(CordovaTestSupport.webView(activity))));
    }
}
