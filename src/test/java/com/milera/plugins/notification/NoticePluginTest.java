/*
 * Checks NoticePlugin through the started app: a download notification with a progress bar, a
 * progress dialog, taps on plain notifications delivered to the deviceReady callback, and calls
 * made from a background thread as the bridge makes them. Layout ids are resolved by name through
 * NoticePlugin.getId. Notification views are rebuilt from their RemoteViews with apply, so the
 * test reads what would be shown. The last test clears the static eventContext and activity fields
 * before sending a tap straight to NotificationReceiver.
 */
package com.milera.plugins.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.milera.wmketang3.CordovaTestSupport;
import com.milera.wmketang3.MainActivity;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NoticePluginTest {

    /**
     * The plugin answers with JSON holding the notification id; the latest result is read.
     */
    private static int id(CordovaTestSupport.RecordingCallback cb) throws Exception {
        return new JSONObject(cb.last().getMessage()).getInt("id");
    }

    private static String text(View root, String name) {
        return ((TextView) root.findViewById(NoticePlugin.getId(root.getContext(), "id", name))).getText().toString();
    }

    private static int progress(View root, String name) {
        return ((ProgressBar) root.findViewById(NoticePlugin.getId(root.getContext(), "id", name))).getProgress();
    }

    @Test
    public void downloadNotificationIsPostedMovedAndCancelled() throws Exception {
        MainActivity main = CordovaTestSupport.startApp().get();
        ShadowNotificationManager nm = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE));
        // The id returned here is the one used for every later progress and cancel call.
        int id = id(CordovaTestSupport.exec(main, "NoticePlugin", "create", new JSONArray().put("课件.pdf")));
        Notification n = nm.getNotification(id);
        // Inflates the RemoteViews into a real view so its text and progress can be read.
        View shown = n.contentView.apply(main, new FrameLayout(main));
        assertEquals("课件.pdf", text(shown, "notice_down_tv"));
        assertEquals(0, progress(shown, "notice_down_pb"));

        // Arguments are percent then id; the notification is fetched again because the update
        // posts a new one.
        CordovaTestSupport.exec(main, "NoticePlugin", "progress", new JSONArray().put(40).put(id));
        shown = nm.getNotification(id).contentView.apply(main, new FrameLayout(main));
        assertEquals(40, progress(shown, "notice_down_pb"));
        assertEquals("课件.pdf", text(shown, "notice_down_tv"));

        CordovaTestSupport.exec(main, "NoticePlugin", "progress", new JSONArray().put(100).put(id));
        shown = nm.getNotification(id).contentView.apply(main, new FrameLayout(main));
        assertEquals(100, progress(shown, "notice_down_pb"));
        // At 100 the file name is expected to give way to the completion text.
        assertEquals("下载完成", text(shown, "notice_down_tv"));

        CordovaTestSupport.exec(main, "NoticePlugin", "cancel", new JSONArray().put(id));
        assertNull(nm.getNotification(id));
        // Nothing else is left posted.
        assertEquals(0, nm.size());
    }

    @Test
    public void progressDialogShowsUpdatesAndHides() throws Exception {
        MainActivity main = CordovaTestSupport.startApp().get();
        // Arguments are percent, title, left text, right text and cancelable; false must make the
        // dialog not cancelable.
        CordovaTestSupport.exec(main, "NoticePlugin", "showProgressDialog",
                new JSONArray().put(30).put("正在上传").put("3/10").put("30%").put(false));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The root is found from one known child so its other views can be looked up.
        View root = dialog.findViewById(NoticePlugin.getId(main, "id", "pb_rate")).getRootView();
        assertEquals(30, progress(root, "pb_rate"));
        assertEquals("正在上传", text(root, "pg_title_tv"));
        assertEquals("3/10", text(root, "pg_bl_tv"));
        assertEquals("30%", text(root, "pg_br_tv"));
        assertFalse(shadowOf(dialog).isCancelable());

        CordovaTestSupport.exec(main, "NoticePlugin", "updateProgressDialog",
                new JSONArray().put(70).put("快好了").put("7/10").put("70%"));
        // The same root is read again, so the update is expected to change the dialog already
        // shown.
        assertEquals(70, progress(root, "pb_rate"));
        assertEquals("快好了", text(root, "pg_title_tv"));
        assertEquals("7/10", text(root, "pg_bl_tv"));
        assertEquals("70%", text(root, "pg_br_tv"));

        CordovaTestSupport.exec(main, "NoticePlugin", "hideProgressDialog", new JSONArray());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void tapOnEachNotificationReachesDeviceReadyWithItsOwnData() throws Exception {
        MainActivity main = CordovaTestSupport.startApp().get();
        ShadowNotificationManager nm = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE));
        // deviceReady keeps its callback open without answering at once.
        CordovaTestSupport.RecordingCallback ready = CordovaTestSupport.exec(main, "NoticePlugin", "deviceReady", new JSONArray());
        assertNull(ready.last());

        int first = id(CordovaTestSupport.exec(main, "NoticePlugin", "showNotification",
                new JSONArray().put("新作业").put("数学").put("{\"hw\":1}")));
        int second = id(CordovaTestSupport.exec(main, "NoticePlugin", "showNotification",
                new JSONArray().put("新通知").put("班级").put("{\"hw\":2}")));
        // Ids are expected to be consecutive.
        assertEquals(first + 1, second);
        // The second argument becomes the notification's title.
        assertEquals("班级", nm.getNotification(second).extras.getString(Notification.EXTRA_TITLE));

        // Each result keeps the callback, so later taps still reach it; the data is the third
        // argument of the tapped notification.
        nm.getNotification(second).contentIntent.send();
        PluginResult r = ready.last();
        assertTrue(r.getKeepCallback());
        JSONObject event = new JSONObject(r.getMessage());
        assertEquals("click", event.getString("event"));
        assertEquals("{\"hw\":2}", event.getString("data"));

        nm.getNotification(first).contentIntent.send();
        assertEquals("{\"hw\":1}", new JSONObject(ready.last().getMessage()).getString("data"));
        // One result per tap and nothing more.
        assertEquals(2, ready.results.size());
    }

    /** Runs one action on a thread of its own, as Cordova's JavaScript bridge does, then lets the UI thread run. */
    private static void fromBridge(MainActivity main, String action, JSONArray args) throws Exception {
        // Carries anything thrown on the bridge thread back to the test thread.
        Throwable[] thrown = new Throwable[1];
        Thread bridge = new Thread(() -> {
            try {
                CordovaTestSupport.pluginManager(main).getPlugin("NoticePlugin")
                        .execute(action, args.toString(), new CordovaTestSupport.RecordingCallback(CordovaTestSupport.webView(main)));
            } catch (Throwable e) {
                thrown[0] = e;
            }
        });
        bridge.start();
        // Joins first so the action has finished before idling; the idle then runs any UI work the
        // action posted.
        bridge.join();
        if (thrown[0] != null) {
            throw new AssertionError(action + " threw on the bridge thread", thrown[0]);
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void progressDialogCalledFromTheBridgeThreadIsShownAndUpdated() throws Exception {
        MainActivity main = CordovaTestSupport.startApp().get();
        fromBridge(main, "showProgressDialog", new JSONArray().put(30).put("正在上传").put("3/10").put("30%").put(false));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        View root = dialog.findViewById(NoticePlugin.getId(main, "id", "pb_rate")).getRootView();
        assertEquals("正在上传", text(root, "pg_title_tv"));

        fromBridge(main, "updateProgressDialog", new JSONArray().put(70).put("快好了").put("7/10").put("70%"));
        assertEquals(70, progress(root, "pb_rate"));
        assertEquals("快好了", text(root, "pg_title_tv"));
    }

    @Test
    public void progressLeavesAPlainNotificationAsItIs() throws Exception {
        MainActivity main = CordovaTestSupport.startApp().get();
        ShadowNotificationManager nm = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE));
        int id = id(CordovaTestSupport.exec(main, "NoticePlugin", "showNotification",
                new JSONArray().put("新作业").put("数学").put("{\"hw\":1}")));
        CordovaTestSupport.exec(main, "NoticePlugin", "progress", new JSONArray().put(40).put(id));
        // A progress call on a plain notification leaves its title and posts nothing new.
        assertEquals("数学", nm.getNotification(id).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(1, nm.size());
    }

    @Test
    public void tapOnANotificationLeftFromAKilledProcessDoesNotCrash() throws Exception {
        MainActivity main = CordovaTestSupport.startApp().get();
        // A new process: deviceReady has not run in it yet.
        NoticePlugin.eventContext = null;
        NoticePlugin.activity = null;
        // Passes only if onReceive returns without throwing while both static fields are null.
        new NotificationReceiver().onReceive(main, new Intent("notification_click").putExtra("data", "{\"hw\":1}"));
    }
}
