package com.milera.plugins.notification;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;

import java.util.Random;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin that posts download-progress notifications, plain notifications that report taps
 * back to JS, and an in-app progress dialog. Both kinds of notification draw ids from the same
 * lastId sequence and are stored in maps.
 */
public class NoticePlugin extends CordovaPlugin
{
    public CallbackContext callbackContext;

    /**
     * Keeps each posted notification by id so updateProgress can change the same instance and post
     * it again. Entries are removed only by cancel.
     */
    private SparseArray<Notification> maps = new SparseArray<Notification>();
    /**
     * Holds the most recently issued id. progress and cancel also use it as the default target
     * when JS omits an id.
     */
    private int lastId;

    private NotificationManager nm;

    public static final String CHANNEL_ID = "default";
    private static final String CHANNEL_NAME = "Default Channel";

    /**
     * Set by the deviceReady action. sendEvent needs both this and activity, and both stay null
     * until deviceReady runs.
     */
    public static CallbackContext eventContext;

    private Dialog progressDialog;
    private TextView pg_bl_view;
    private TextView pg_br_view;
    private TextView pgTitleView;
    private ProgressBar pb_view;

    public static Activity activity;

    /**
     * Looks up a resource by name at run time. Returns 0 when no resource of that type and name
     * exists.
     */
    public static int getId(Context context,String type,String name){
        return context.getResources().getIdentifier(name,type,context.getPackageName());
    }

    private void hideProgressDialog()
    {
        if(progressDialog!=null&&progressDialog.isShowing()){
            progressDialog.dismiss();
        }
    }

    /**
     * Sends {"event":"click","data":data} to the JS event callback and then raises the app's
     * activity. Does nothing until deviceReady has run.
     */
    static void sendEvent(String data) {
        // A tap on a notification left behind after Android ended the process comes before deviceReady.
        if(eventContext==null) {
            return;
        }
        JSONObject object = new JSONObject();
        try {
            object.put("event", "click");
            object.put("data", data);
        }
        catch (JSONException e) {
        }
        PluginResult pr = new PluginResult(PluginResult.Status.OK, object);
        // Keeping the callback lets every later tap reach the same JS handler.
        pr.setKeepCallback(true);
        eventContext.sendPluginResult(pr);

        // bring the app back to the foreground
        Intent i = new Intent(activity, activity.getClass());
        i.setAction(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        // REORDER_TO_FRONT raises the existing activity instance instead of stacking a new one.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        activity.startActivity(i);

    }

    /**
     * The args are [rate, title, left label, right label, cancelable]. The dialog is built once
     * and reused. All args are read before any view changes, so a missing arg leaves the dialog
     * unchanged and not shown.
     */
    private void showProgressDialog(JSONArray args)
    {
        if(progressDialog==null){
            createProgressDialog();
        }
        try {
            int rate = args.getInt(0);
            String title = args.getString(1);
            String blLabel = args.getString(2);
            String brLabel = args.getString(3);
            boolean cancelable = args.getBoolean(4);
            pb_view.setProgress(rate);
            pgTitleView.setText(title);
            pg_bl_view.setText(blLabel);
            pg_br_view.setText(brLabel);
            progressDialog.setCancelable(cancelable);
            progressDialog.show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the same first four args as showProgressDialog. Updates are ignored while the dialog
     * is hidden or before it has been created.
     */
    private void updateProgressDialog(JSONArray args)
    {
        if(progressDialog!=null&&progressDialog.isShowing()){
            try {
                int rate = args.getInt(0);
                String title = args.getString(1);
                String blLabel = args.getString(2);
                String brLabel = args.getString(3);
                pb_view.setProgress(rate);
                pgTitleView.setText(title);
                pg_bl_view.setText(blLabel);
                pg_br_view.setText(brLabel);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Does nothing before the first notification has been posted, because nm is only set at that
     * point.
     */
    public void cancel(int id)
    {
        if(nm!=null){
            nm.cancel(id);
            maps.remove(id);
        }
    }
    /**
     * Synchronized with showNotification because both advance lastId and write to maps. Sends
     * {"id":n} to the current callback.
     */
    public synchronized void create(String title)
    {
        Context context = cordova.getActivity();
        if(nm==null) {
            nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The first id is random in 1024..101023, and later ids follow it by +1. For example,
            // a draw of 500 gives 1524, then 1525.
            lastId = new Random().nextInt(100000) + 1024;
        }
        else lastId++;

        Notification n = createNotification(title);
        nm.notify(lastId,n);
        maps.put(lastId,n);

        JSONObject data = new JSONObject();
        try {
            data.put("id",lastId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.callbackContext.success(data);
    }

    /**
     * Ignores unknown ids and the ids of showNotification's notifications, which have no progress
     * bar. rate is measured against a maximum of 100.
     */
    public void updateProgress(int id,int rate)
    {
        Notification notification = maps.get(id);
        if(notification!=null&&notification.contentView!=null) {
            int resId = getId(cordova.getActivity(),"id","notice_down_pb");
            notification.contentView.setProgressBar(resId, 100, rate, false);
            // The text switches to the completion label only when rate is exactly 100.
            if(rate==100)
                notification.contentView.setTextViewText(getId(cordova.getActivity(), "id", "notice_down_tv"), "下载完成");
            // Posting again under the same id replaces the visible notification in place.
            nm.notify(id, notification);
        }
    }

    /**
     * Builds a legacy notification around the notice_down layout, with its progress bar at 0/100
     * and the title in notice_down_tv. The icon falls back to ic_launcher when no "icon" drawable
     * exists.
     */
    public Notification createNotification(String title)
    {
        Context context = cordova.getActivity();
        int icon = getId(context, "drawable","icon");
        if(icon==0) icon = getId(context,"drawable","ic_launcher");
        Notification n = new Notification();
        n.icon = icon;
        n.tickerText = "下载中";
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), getId(context, "layout", "notice_down")); // 咱们自定义的布局view
        remoteViews.setProgressBar(getId(context, "id", "notice_down_pb"), 100, 0, false);
        remoteViews.setTextViewText(getId(context, "id", "notice_down_tv"), title);
        n.contentView = remoteViews;
        Intent intent = new Intent(context,context.getClass());
        PendingIntent contentIntent = PendingIntent.getActivity(context,0,intent,0);
        n.contentIntent = contentIntent;
        return n;
    }


    @Override
    public boolean execute(String action,JSONArray args,CallbackContext callback)
    {
        // Every action overwrites the stored callback, so create and showNotification answer
        // whichever call came last.
        this.callbackContext = callback;
        if(action.equals("create")){
            String title = "下载中";
            try {
                title = args.getString(0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            create(title);
            return true;
        }
        else if(action.equals("progress")){
            int rate = 0;
            // rate is parsed before id. If only rate is given, getInt(1) throws and id stays
            // lastId, which is the newest notification.
            int id = lastId;
            try {
                rate = args.getInt(0);
                id = args.getInt(1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            updateProgress(id,rate);
            return true;
        }
        else if(action.equals("cancel")){
            int id = lastId;
            try {
                id = args.getInt(0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            cancel(id);
            return true;
        }
        else if(action.equals("showProgressDialog")) {
            // Cordova calls execute off the UI thread, and the dialog's views belong to the UI thread.
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showProgressDialog(args);
                }
            });
            return  true;
        }
        else if(action.equals("updateProgressDialog")){
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateProgressDialog(args);
                }
            });
            return  true;
        }
        else if(action.equals("hideProgressDialog")){
            hideProgressDialog();
            return true;
        }
        else if(action.equals("showNotification")){
            // Parsing stops at the first missing arg. Values read before it are kept, and the rest
            // stay at these defaults.
            String ticker = "下载中";
            String title = "";
            String data = null;
            try {
                ticker = args.getString(0);
                title = args.getString(1);
                data = args.getString(2);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            this.showNotification(ticker, title, data);
            return true;
        }
        else if(action.equals("deviceReady")) {
            // Registers the long-lived callback used by sendEvent for taps on notifications.
            eventContext = callback;
            activity = this.cordova.getActivity();
            return true;
        }
        // Returning false makes Cordova report the action as invalid.
        return false;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // cancel() removes entries, so walk the keys from the end
        for(int i=maps.size()-1;i>=0;i--){
            int id = maps.keyAt(i);
            cancel(id);
        }
    }

    /**
     * Inflates progress_dialog with the views pb_rate, pg_bl_tv, pg_br_tv and pg_title_tv. Setting
     * max to 100 makes rate a percentage.
     */
    public void createProgressDialog()
    {
        Context context = cordova.getActivity();
        int style = getId(context,"style","progress_dialog_style");
        int layoutId = getId(context,"layout","progress_dialog");
        progressDialog = new Dialog(context, style);
        LayoutInflater inflater = cordova.getActivity().getLayoutInflater();
        View dialog = inflater.inflate(layoutId, null);
        pb_view = dialog.findViewById(getId(context,"id","pb_rate"));
        pg_bl_view = dialog.findViewById(getId(context,"id","pg_bl_tv"));
        pg_br_view = dialog.findViewById(getId(context,"id","pg_br_tv"));
        pgTitleView = dialog.findViewById(getId(context,"id","pg_title_tv"));
        pb_view.setMax(100);
        progressDialog.setContentView(dialog);
    }

    public synchronized void showNotification(String ticker,String title,String data)
    {
        Context context = cordova.getActivity();
        if(nm == null) {
            nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            lastId = new Random().nextInt(100000) + 1024;
        }
        else lastId++;
        Notification n = createNotification(ticker, title, data);
        nm.notify(lastId,n);
        this.maps.put(lastId, n);
        JSONObject msg = new JSONObject();
        try {
            msg.put("id",lastId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.callbackContext.success(msg);
    }

    /**
     * Builds a notification whose tap is broadcast to NotificationReceiver with data as an extra.
     */
    public Notification createNotification(String ticker,String title,String data)
    {
        AppCompatActivity context = cordova.getActivity();
        int icon = getId(context, "drawable","icon");
        if(icon == 0) {
            icon = getId(context, "drawable", "ic_launcher");
        }
        Notification n;
        // From API 26 on, a notification must name an existing channel. Creating a channel that
        // already exists under the same id does not add a second one.
        if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.O) {

            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.enableVibration(true);
            notificationChannel.setVibrationPattern(new long[]{100, 100, 200});
            nm.createNotificationChannel(notificationChannel);

            Notification.Builder builder = new Notification.Builder(context,CHANNEL_ID)
                    .setContentText(ticker)
                    .setTicker(ticker)
                    .setAutoCancel(false)
                    .setOngoing(false)
                    .setSmallIcon(icon)
                    .setContentTitle(title);

            n = builder.build();
        } else {

            // Below API 26 no channel is needed. setDefaults(0) turns off default sound, vibration
            // and lights, and priority 0 is the default priority.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setDefaults(0)
                    .setContentText(ticker)
                    .setTicker(ticker)
                    .setAutoCancel(false)
                    .setOngoing(false)
                    .setSmallIcon(icon)
                    .setContentTitle(title);

            builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
            n = builder.build();
        }

        // Added after build, so a tap still dismisses the notification even though both builders
        // set autoCancel to false.
        n.flags |= Notification.FLAG_AUTO_CANCEL;
        Intent intent = new Intent(context, NotificationReceiver.class);
        intent.setAction("notification_click");
        intent.putExtra("data", data);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, lastId, intent, PendingIntent.FLAG_ONE_SHOT);
        n.contentIntent = pendingIntent;
        return n;
    }

}
