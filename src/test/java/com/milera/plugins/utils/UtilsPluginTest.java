/*
 * Covers UtilsPlugin's actions in a Robolectric-started app: launching other apps by component,
 * action or URI; package, intent, brand and SIM checks; launch extras; broadcasts, the shortcut
 * and settings intents; the manager app's content provider; the manager auth flow; the in-app
 * browser; and cache, finish and exit. Installed apps are faked in ShadowPackageManager by
 * installLauncherApp, and the manager app's data is a DataProvider registered under its authority
 * with one row written by manager. exec and ok run an action and take its last result, while
 * getShowApp answers from a background pool and so goes through UtilsPluginPatchTest.await.
 * RecordingProvider can hold provider queries open, to check that other calls are not blocked and
 * that cursors get closed.
 */
package com.milera.plugins.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import com.milera.manager.DataProvider;
import com.milera.wmketang3.CordovaTestSupport;
import com.milera.wmketang3.MainActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowProcess;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class UtilsPluginTest {
    /** Every day of the week, all day. */
    private static final String ALL_WEEK = "[" + String.join(",", java.util.Collections.nCopies(7, "{weekID:%d, time:['00:00-24:00']}"))
            .formatted(0, 1, 2, 3, 4, 5, 6) + "]";
    private MainActivity activity;
    /**
     * Shadow of the package manager, used to install fake apps, activities and intent filters.
     */
    private ShadowPackageManager packages;

    @Before
    public void startApp() {
        activity = CordovaTestSupport.startApp().get();
        packages = shadowOf(activity.getPackageManager());
    }

    @Test
    public void startActivityAndStartAppLaunchInstalledAppsOnly() throws Exception {
        installLauncherApp("com.example.reader");
        // startActivity sets the explicit component, turns newTask and clearTask into exactly
        // those two flags, and copies data into the "data" extra.
        assertEquals(0, ok("startActivity", "[{packageName:'com.example.reader', className:'com.example.reader.Show', data:'d1', newTask:true, clearTask:true}]").getInt("status"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName("com.example.reader", "com.example.reader.Show"), started.getComponent());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, started.getFlags());
        assertEquals("d1", started.getStringExtra("data"));

        // startApp gets no class name; it ends at the package's launcher activity, which
        // installLauncherApp registered as <package>.Main.
        assertEquals(0, ok("startApp", "[{packageName:'com.example.reader', data:'d2'}]").getInt("status"));
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName("com.example.reader", "com.example.reader.Main"), started.getComponent());
        assertTrue(started.hasCategory(Intent.CATEGORY_LAUNCHER));
        assertEquals("d2", started.getStringExtra("data"));

        for (String action : new String[]{"startActivity", "startApp"}) {
            // For a package that is not installed, both actions answer ERROR, and the JSON carries
            // status 1 and the not-installed message.
            PluginResult missing = exec(action, "[{packageName:'com.example.missing', className:'x.Y', data:''}]");
            assertEquals(PluginResult.Status.ERROR.ordinal(), missing.getStatus());
            JSONObject answer = new JSONObject(missing.getMessage());
            assertEquals(1, answer.getInt("status"));
            assertEquals("未安装此应用", answer.getString("msg"));
        }
    }

    @Test
    public void startActivityByActionAndByUriCarryFlagsAndExtras() throws Exception {
        // Values in extra keep their JSON types and arrive as int, String and double extras, while
        // categoryDefault adds CATEGORY_DEFAULT.
        assertEquals(0, ok("startActivityByAction", "[{action:'com.example.OPEN', categoryDefault:true, newTask:true, data:'d3', extra:{n:3, s:'x', d:1.5}}]").getInt("status"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.OPEN", started.getAction());
        assertTrue(started.hasCategory(Intent.CATEGORY_DEFAULT));
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
        assertEquals("d3", started.getStringExtra("data"));
        assertEquals(3, started.getIntExtra("n", 0));
        assertEquals("x", started.getStringExtra("s"));
        assertEquals(1.5, started.getDoubleExtra("d", 0), 0);

        // startActivityByUri uses ACTION_VIEW on the parsed URI, and clearTop alone gives
        // FLAG_ACTIVITY_CLEAR_TOP.
        assertEquals(0, ok("startActivityByUri", "[{uri:'https://example.com/a', clearTop:true, data:'d4'}]").getInt("status"));
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("https://example.com/a"), started.getData());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, started.getFlags());
        assertEquals("d4", started.getStringExtra("data"));
    }

    @Test
    public void checksAnswerFromPackagesIntentsBuildAndSim() throws Exception {
        installLauncherApp("com.example.reader");
        // With true the name must match in full, so "reader" answers status 1; with false a
        // partial name is accepted, and msg carries the full matched package name.
        assertEquals("com.example.reader", ok("checkAppInstall", "['com.example.reader', true]").getString("msg"));
        assertEquals(1, ok("checkAppInstall", "['reader', true]").getInt("status"));
        assertEquals("com.example.reader", ok("checkAppInstall", "['reader', false]").getString("msg"));

        ComponentName opener = new ComponentName("com.example.reader", "com.example.reader.Open");
        // Registers an activity that handles only the OPEN action; CLOSE has no handler and
        // answers status 1.
        packages.addActivityIfNotPresent(opener);
        IntentFilter filter = new IntentFilter("com.example.OPEN");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(opener, filter);
        assertEquals(0, ok("checkIntentAvailable", "['com.example.OPEN']").getInt("status"));
        assertEquals(1, ok("checkIntentAvailable", "['com.example.CLOSE']").getInt("status"));

        ShadowBuild.setBrand("testbrand");
        // The brand comes back as a bare JSON string, hence the quotes.
        assertEquals("\"testbrand\"", exec("getBrand", "[]").getMessage());

        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // SIM absent answers status 1 and ready answers 0, both with OK at the Cordova level.
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        assertEquals(1, ok("checkSim", "[]").getInt("status"));
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        assertEquals(0, ok("checkSim", "[]").getInt("status"));
    }

    @Test
    public void getExtraAnswersTheLaunchingIntentsExtrasByStringAndNumberKeys() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).putExtra("token", "t1").putExtra("7", "seven");
        // Replaces the default activity with one launched from this intent, so getExtra reads
        // these extras.
        activity = CordovaTestSupport.pageLoaded(Robolectric.buildActivity(MainActivity.class, launch).setup()).get();
        // The number key 7 is looked up as "7", and a key missing from the intent is left out, so
        // exactly two entries remain.
        JSONObject extras = ok("getExtra", "['token', 7, 'absent']");
        assertEquals("t1", extras.getString("token"));
        assertEquals("seven", extras.getString("7"));
        assertEquals(2, extras.length());
    }

    @Test
    public void broadcastsAndSettingsCarryTheirExtras() throws Exception {
        // The second argument true adds FLAG_INCLUDE_STOPPED_PACKAGES, and the object's values
        // become typed extras, booleans included.
        exec("sendBroadcast", "['com.example.PING', true, {n:3, s:'x', d:1.5, b:true}]");
        Intent ping = last(shadowOf(activity.getApplication()).getBroadcastIntents());
        assertEquals("com.example.PING", ping.getAction());
        assertEquals(Intent.FLAG_INCLUDE_STOPPED_PACKAGES, ping.getFlags());
        assertEquals(3, ping.getIntExtra("n", 0));
        assertEquals("x", ping.getStringExtra("s"));
        assertEquals(1.5, ping.getDoubleExtra("d", 0), 0);
        assertTrue(ping.getBooleanExtra("b", false));

        exec("addShortcut", "[]");
        // The shortcut is sent as a broadcast carrying the app name, the icon resource and an
        // intent that opens MainActivity.
        Intent shortcut = last(shadowOf(activity.getApplication()).getBroadcastIntents());
        assertEquals(UtilsPlugin.ACTION_ADD_SHORTCUT, shortcut.getAction());
        assertEquals("wmketang3", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent.ShortcutIconResource icon = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
        assertEquals("com.milera.wmketang3:drawable/icon", icon.resourceName);
        Intent target = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(MainActivity.class.getName(), target.getComponent().getClassName());

        exec("openSetting", "[]");
        // openSetting opens this package's application details screen.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:com.milera.wmketang3"), settings.getData());
    }

    @Test
    public void managerInfoAndAppDataComeFromTheManagerProvider() throws Exception {
        // With no manager provider registered, getManagerInfo answers ERROR with status -1, and
        // getAppData answers an empty array.
        PluginResult none = exec("getManagerInfo", "[]");
        assertEquals(PluginResult.Status.ERROR.ordinal(), none.getStatus());
        assertEquals(-1, new JSONObject(none.getMessage()).getInt("status"));
        assertEquals("[]", exec("getAppData", "[]").getMessage());

        // One row: user name stu, a single app, school time covering the whole week, and
        // manageStatus 1.
        manager("{apps:[{packageName:'com.example.reader', type:1, visibleType:1}], timePlan:{inSchool:ALL, outSchool:[]}}", 1);
        JSONObject info = new JSONObject(exec("getManagerInfo", "[]").getMessage());
        assertEquals("stu", info.getJSONObject("user").getString("name"));
        assertEquals("com.example.reader", info.getJSONObject("tactics").getJSONArray("apps").getJSONObject(0).getString("packageName"));
        assertEquals(1, info.getInt("manageStatus"));
        // schoolStatus 1 follows from the in-school plan covering every hour of every day, so any
        // run time counts as school time.
        assertEquals(1, info.getInt("schoolStatus"));
        JSONArray apps = new JSONArray(exec("getAppData", "[]").getMessage());
        assertEquals("com.example.reader", apps.getJSONObject(0).getString("packageName"));
    }

    @Test
    public void showAppFollowsTheInSchoolAndOutOfSchoolRules() throws Exception {
        // Six launcher apps, among them a com.milera.store package and a com.android system app,
        // which the rules treat differently.
        for (String app : new String[]{"com.example.a", "com.example.b", "com.example.c", "com.example.d", "com.milera.store.shop", "com.android.deskclock"}) {
            installLauncherApp(app);
        }
        // Policy entries: a has visibleType 1, b has visibleType 2, c appears twice with different
        // types and visibilities, and d has no entry.
        String apps = "apps:[{packageName:'com.example.a', type:1, visibleType:1}, {packageName:'com.example.b', type:1, visibleType:2},"
                + " {packageName:'com.example.c', type:3, visibleType:3}, {packageName:'com.example.c', type:1, visibleType:2}]";
        manager("{" + apps + ", timePlan:{inSchool:ALL, outSchool:[]}}", 1);
        // In school only a shows, plus the store app; b, c and d are hidden, and the com.android
        // app never shows.
        assertEquals(Set.of("com.example.a", "com.milera.store.shop"), showApp());

        manager("{" + apps + ", timePlan:{inSchool:[], outSchool:ALL}}", 1);
        // Out of school b, c and d show and a is hidden; the store app shows in both periods.
        assertEquals(Set.of("com.example.b", "com.example.c", "com.example.d", "com.milera.store.shop"), showApp());
    }

    @Test
    public void showAppWithoutAPolicyOrItsAppsHidesTheSystemAppsAndClosesItsCursors() throws Exception {
        installLauncherApp("com.example.a");
        installLauncherApp("com.android.deskclock");
        // An empty RecordingProvider under the manager's authority: the plug-in still queries it,
        // so its cursors can be checked.
        RecordingProvider provider = Robolectric.setupContentProvider(RecordingProvider.class, "com.milera.manager.DataProvider");
        assertEquals(Set.of("com.example.a"), showApp());
        // One getShowApp call made two queries here, and both cursors must be closed afterwards.
        assertEquals(2, provider.cursors.size());
        for (Cursor cursor : provider.cursors) {
            assertTrue(cursor.isClosed());
        }
        PluginResult none = exec("getManagerInfo", "[]");
        assertEquals(PluginResult.Status.ERROR.ordinal(), none.getStatus());
        assertEquals(-1, new JSONObject(none.getMessage()).getInt("status"));
        assertEquals("[]", exec("getAppData", "[]").getMessage());

        // A policy with a time plan but no apps list still shows only the non-system app.
        manager("{timePlan:{inSchool:[], outSchool:ALL}}", 1);
        assertEquals(Set.of("com.example.a"), showApp());
    }

    @Test
    public void showAppAndManagerTokenAnswerTheirOwnCallsWhileAnotherCallComesIn() throws Exception {
        RecordingProvider provider = Robolectric.setupContentProvider(RecordingProvider.class, "com.milera.manager.DataProvider");
        // A zero-count latch would pass queries straight through; this count of 1 keeps the
        // provider query, and so getShowApp, pending until it is released.
        provider.hold = new CountDownLatch(1);
        BlockingQueue<PluginResult> shown = new LinkedBlockingQueue<>();
        CordovaTestSupport.pluginManager(activity).getPlugin("UtilsPlugin").execute("getShowApp", "[]",
                new CallbackContext("show", CordovaTestSupport.webView(activity)) {
                    @Override
                    public void sendPluginResult(PluginResult result) {
                        shown.add(result);
                    }
                });
        // getBrand, sent while getShowApp is held, must already have its answer once exec returns.
        CordovaTestSupport.RecordingCallback brand = CordovaTestSupport.exec(activity, "UtilsPlugin", "getBrand", new JSONArray());
        provider.hold.countDown();
        // After the hold opens, the pending getShowApp answer still reaches its own callback with
        // status 0.
        PluginResult apps = shown.poll(30, TimeUnit.SECONDS);
        assertEquals(0, new JSONObject(apps.getMessage()).getInt("status"));
        assertEquals(1, brand.results.size());

        CordovaTestSupport.RecordingCallback token = CordovaTestSupport.exec(activity, "UtilsPlugin", "getManagerToken", new JSONArray());
        ShadowActivity.IntentForResult auth = shadowOf(activity).getNextStartedActivityForResult();
        // Another call made while the auth screen is open answers on its own callback, and the
        // token below still goes to the getManagerToken callback.
        brand = CordovaTestSupport.exec(activity, "UtilsPlugin", "getBrand", new JSONArray());
        shadowOf(activity).receiveResult(auth.intent, Activity.RESULT_OK, new Intent().putExtra("token", "tk1"));
        assertEquals("tk1", new JSONObject(token.last().getMessage()).getJSONObject("data").getString("token"));
        assertEquals(1, brand.results.size());
    }

    @Test
    public void managerTokenAnswersTheAuthScreensResult() throws Exception {
        CordovaTestSupport.RecordingCallback token = CordovaTestSupport.exec(activity, "UtilsPlugin", "getManagerToken", new JSONArray());
        ShadowActivity.IntentForResult auth = shadowOf(activity).getNextStartedActivityForResult();
        // The auth screen is requested by its action and is told the calling package.
        assertEquals("com.milera.manager.auth", auth.intent.getAction());
        assertEquals("com.milera.wmketang3", auth.intent.getStringExtra("packageName"));
        shadowOf(activity).receiveResult(auth.intent, Activity.RESULT_OK, new Intent().putExtra("token", "tk1"));
        JSONObject answer = new JSONObject(token.last().getMessage());
        assertEquals(0, answer.getInt("status"));
        assertEquals("tk1", answer.getJSONObject("data").getString("token"));

        CordovaTestSupport.RecordingCallback cancelled = CordovaTestSupport.exec(activity, "UtilsPlugin", "getManagerToken", new JSONArray());
        auth = shadowOf(activity).getNextStartedActivityForResult();
        // A cancelled auth screen returns no intent, and the call answers status 1.
        shadowOf(activity).receiveResult(auth.intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, new JSONObject(cancelled.last().getMessage()).getInt("status"));
    }

    @Test
    public void openUrlOpensAppBrowserWithoutSplashScreen() throws Exception {
        exec("openUrl", "['https://localhost/other.html']");
        Intent open = shadowOf(activity).getNextStartedActivity();
        // openUrl opens the plug-in's AppBrowser activity, which loads the given URL.
        assertEquals(AppBrowser.class.getName(), open.getComponent().getClassName());
        AppBrowser browser = Robolectric.buildActivity(AppBrowser.class, open).setup().get();
        assertEquals("https://localhost/other.html", CordovaTestSupport.webView(browser).getUrl());
        // The browser's SplashScreenDelay preference is -1, not the default 3000 passed here, so
        // no splash screen is shown.
        assertEquals(-1, CordovaTestSupport.webView(browser).getPreferences().getInteger("SplashScreenDelay", 3000));
    }

    @Test
    public void clearCacheFinishAndExitProcessActOnTheWebViewAndActivity() throws Exception {
        exec("clearCache", "[]");
        WebView view = (WebView) CordovaTestSupport.webView(activity).getView();
        // clearCache clears both the WebView's cache and its history.
        assertTrue(shadowOf(view).wasClearCacheCalled());
        assertTrue(shadowOf(view).wasClearHistoryCalled());

        exec("finish", "[]");
        assertTrue(activity.isFinishing());

        // A fresh app is started because finish has already ended the first activity.
        activity = CordovaTestSupport.startApp().get();
        exec("exitProcess", "[]");
        assertTrue(activity.isFinishing());
        // exitProcess both finishes the activity and kills the current process, as the shadow
        // records it.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    /**
     * Registers a package whose activity <package>.Main answers MAIN with the LAUNCHER category,
     * the form in which these tests expect apps to be found and launched.
     */
    private void installLauncherApp(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        packages.installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        packages.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, filter);
    }

    /** The manager app's provider, keeping the cursors it hands out and holding each query until hold opens. */
    public static class RecordingProvider extends DataProvider {
        /**
         * Copy-on-write, because queries add cursors from plug-in threads while the test thread
         * reads the list.
         */
        final List<Cursor> cursors = new CopyOnWriteArrayList<>();
        /**
         * Volatile so that a latch swapped in by the test is seen by query threads; the default
         * count of 0 lets queries pass at once.
         */
        volatile CountDownLatch hold = new CountDownLatch(0);

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            try {
                // Waits at most ten seconds, so a latch that is never released delays a query but
                // cannot hang it.
                hold.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // An interrupt is turned into a test failure instead of letting the query go on
                // unheld.
                throw new AssertionError(e);
            }
            Cursor cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
            cursors.add(cursor);
            return cursor;
        }
    }

    /** Installs the manager app's provider (where that app would be) with one row. */
    private void manager(String tactics, int manageStatus) {
        // Registers a real DataProvider under the manager's authority, then inserts the row
        // through the app's ContentResolver.
        Robolectric.setupContentProvider(DataProvider.class, "com.milera.manager.DataProvider");
        ContentValues row = new ContentValues();
        row.put("user", "{\"name\":\"stu\"}");
        // The ALL placeholder becomes the full-week plan, so tactics can be written compactly.
        row.put("tactics", tactics.replace("ALL", ALL_WEEK));
        row.put("manageStatus", manageStatus);
        activity.getContentResolver().insert(Uri.parse("content://com.milera.manager.DataProvider/dataInfo"), row);
    }

    private Set<String> showApp() throws Exception {
        // getShowApp answers from a background pool, so it goes through the waiting await helper
        // instead of exec.
        PluginResult result = UtilsPluginPatchTest.await(activity, "getShowApp", new JSONArray());
        JSONArray apps = new JSONObject(result.getMessage()).getJSONArray("data");
        // A sorted set, so comparisons ignore order and a package listed twice, such as c, counts
        // once.
        Set<String> names = new TreeSet<>();
        for (int i = 0; i < apps.length(); i++) {
            names.add(apps.getJSONObject(i).getString("packageName"));
        }
        return names;
    }

    private PluginResult exec(String action, String args) throws Exception {
        // Takes the most recent result recorded for the call; this is null if nothing was answered
        // yet.
        return CordovaTestSupport.exec(activity, "UtilsPlugin", action, new JSONArray(args)).last();
    }

    /**
     * Requires OK at the Cordova level and returns the JSON body, whose status field tests check
     * separately.
     */
    private JSONObject ok(String action, String args) throws Exception {
        PluginResult result = exec(action, args);
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        return new JSONObject(result.getMessage());
    }

    private static Intent last(java.util.List<Intent> intents) {
        // Returns the most recent broadcast; an empty list throws here and fails the test.
        return intents.get(intents.size() - 1);
    }
}
