/*
 * Exposes scanning, image recognition and dialog actions to the Cordova web layer and relays
 * scan-screen events back to it. execute dispatches on the action name and refreshes the save and
 * log directories on every call. recognize runs on Cordova's thread pool, while startScan launches
 * ScanActivity and keeps its callback open. The plugin registers with the default EventBus in
 * initialize and unregisters in onDestroy. Posted Result and ClickEvent objects become JSON
 * messages on the kept scan callback, and a posted Context becomes the owner of later dialogs.
 */
package com.milera.iasnative;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.milera.iasnative.android.AndroidFile;
import com.milera.iasnative.android.AndroidImage;
import com.milera.iasnative.entity.ClickEvent;
import com.milera.iasnative.entity.Result;
import com.milera.iasnative.entity.ScanEvent;
import com.milera.iasnative.imgprocess.CardRecognizer;
import com.milera.iasnative.scan.ScanActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.opencv.android.OpenCVLoader;

public class IasPlugin extends CordovaPlugin{
    /**
     * Overwritten by every execute call, so it holds only the most recent call's callback.
     */
    public CallbackContext callbackContext;
    /**
     * Set only by startScan and reused for many messages because sendScanCallback keeps it open;
     * it must be set before any Result or ClickEvent is posted.
     */
    public CallbackContext scanCallback;
    /**
     * Set when a Context is posted on the EventBus; dialogContext prefers it, so dialogs appear
     * over the scan screen while it is open.
     */
    private Context scanContext;
    static {
        if (!OpenCVLoader.initDebug()) {
            // Handle initialization error
            System.out.println("OpenCVLoader.initDebug() 失败");
        } else {
            System.loadLibrary("opencv_java4");
        }
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // Registration is what delivers posts to the @Subscribe onEvent methods; without it no
        // scan results or clicks reach the web layer.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with initialize so the default bus drops its reference to this plugin.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) {
        this.callbackContext = callbackContext;

        // Both directories are rebuilt before dispatch, so they are created even for an unknown
        // action.
        Config.getSavePath(cordova.getContext());     // 模型及缓存目录
        Config.getLogPath(cordova.getContext());     // 日志目录
        if(action.equals("recognize")){
            // Recognition blocks, so it leaves the calling thread; the callback is passed in
            // explicitly because the field may be overwritten by a later call.
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    recognize(args, callbackContext);
                }
            });
            return true;
        }
        if(action.equals("startScan")){
            // Kept apart from callbackContext so scan-screen messages still reach this caller
            // after other actions run.
            scanCallback = callbackContext;
            startScan(args);
            return true;
        }
        if(action.equals("sendEvent")){
            try {
                // Expects two ints, a string and a long; if any is missing or of the wrong type,
                // nothing is posted and the action still reports handled.
                ScanEvent event = new ScanEvent(args.getInt(0), args.getInt(1), args.getString(2), args.getLong(3));
                EventBus.getDefault().post(event);
            } catch (JSONException e) {

            }
            return true;
        }
        if(action.equals("confirm")){
            try {
                // Arguments are message, title, label array and cancelable flag; on a parse error
                // no dialog is shown and the callback receives nothing.
                confirm(args.getString(0), args.getString(1), args.getJSONArray(2),args.getBoolean(3),callbackContext);
            } catch (JSONException e) {

            }
            return true;
        }
        if(action.equals("showProgressDialog")){
            String message = null;
            try {
                // If the argument is absent, message stays null and a dialog with no text is still
                // shown.
                message = args.getString(0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            showProgressDialog(message);
            return true;
        }
        if(action.equals("hideProgressDialog")){
            hideProgressDialog();
            return true;
        }
        // Returning false lets Cordova report the action as unknown.
        return false;
    }

    /**
     * Only the latest dialog is tracked: after show, show, hide, the first dialog stays on screen
     * because its reference was replaced.
     */
    private ProgressDialog progressDialog;
    private void showProgressDialog(final String message){
        // Shown on the UI thread, as hide is, so a hide right after a show finds it. The dialog is
        // indeterminate and cannot be cancelled by the user.
        this.cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                progressDialog = ProgressDialog.show(dialogContext(), "", message, true, false);
            }
        });
    }

    private void hideProgressDialog(){
        this.cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                if(progressDialog!=null){
                    progressDialog.dismiss();
                }
            }
        });
    }

    /**
     * The scan screen while it is open, else the Cordova activity.
     */
    private Context dialogContext() {
        // The cast requires any posted Context to be an Activity; once the scan screen is
        // finishing, dialogs fall back to the Cordova activity.
        return scanContext != null && !((Activity) scanContext).isFinishing() ? scanContext : cordova.getActivity();
    }
    /**
     * Replies on the given callback with 1, 2 or 3 for the first, second or third label and 0 on
     * cancel; labels beyond the third are ignored. For ["No","Yes"], the negative button sends 1,
     * the neutral button sends 2 and there is no positive button.
     */
    public synchronized void confirm(final String message, final String title, final JSONArray buttonLabels, final boolean cancelable, final CallbackContext callbackContext) {

        final IasPlugin me = this;
        final Runnable runnable = new Runnable() {
            public void run() {
                AlertDialog.Builder dlg = new AlertDialog.Builder(dialogContext(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                dlg.setMessage(message);
                dlg.setTitle(title);
                dlg.setCancelable(cancelable);

                // First button
                if (buttonLabels.length() > 0) {
                    try {
                        dlg.setNegativeButton(buttonLabels.getString(0), new AlertDialog.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, 1));
                            }
                        });
                    } catch (JSONException e) {
                        // Do nothing
                    }
                }

                // Second button
                if (buttonLabels.length() > 1) {
                    try {
                        dlg.setNeutralButton(buttonLabels.getString(1), new AlertDialog.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, 2));
                            }
                        });
                    } catch (JSONException e) {
                        // Do nothing
                    }
                }

                // Third button
                if (buttonLabels.length() > 2) {
                    try {
                        dlg.setPositiveButton(buttonLabels.getString(2), new AlertDialog.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, 3));
                            }
                        });
                    } catch (JSONException e) {
                        // Do nothing
                    }
                }

                // Runs only when the dialog is cancelled, which setCancelable(false) prevents;
                // reply 0 keeps a cancel distinct from any button.
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, 0));
                    }
                });


                // The builder alone shows nothing; the dialog is created and displayed inside
                // changeTextDirection.
                me.changeTextDirection(dlg);

            }
        };


        // The dialog is built on the UI thread, so this method only queues the work and returns at
        // once.
        this.cordova.getActivity().runOnUiThread(runnable);

    }
    @SuppressLint("NewApi")
    private void changeTextDirection(AlertDialog.Builder dlg) {

        // The dialog is shown before the lookup because the message view is created when it is
        // shown; the text direction is then set to follow the locale.
        Dialog d = dlg.create();
        d.show();
        TextView textView = (TextView) d.findViewById(android.R.id.message);
        textView.setTextDirection(android.view.View.TEXT_DIRECTION_LOCALE);
    }

    @Subscribe
    public void onEvent(Result event) {
        // Only status 0 is forwarded; any other Result posts nothing to the web layer.
        if(event.status == 0){
            JSONObject callBackObject = new JSONObject();
            try {
                // Type 1 marks a recognized card and type 2 a click, so the web side can tell the
                // two apart on the one callback.
                callBackObject.put("type", 1);
                callBackObject.put("card", event.resultJson);
            } catch (JSONException e) {

            }
            sendScanCallback(callBackObject,true);
        }
    }

    @Subscribe
    public void onEvent(Context context) {
        this.scanContext = context;
        System.out.println("onEvent context");
    }

    @Subscribe
    public void onEvent(ClickEvent event) {
        JSONObject callBackObject = new JSONObject();
        try {
            callBackObject.put("type", 2);
            callBackObject.put("action", event.action);
        } catch (JSONException e) {

        }
        sendScanCallback(callBackObject,true);
    }

    private void sendScanCallback(JSONObject json,boolean keepCallback){
        PluginResult result = new PluginResult(PluginResult.Status.OK, json);
        // Keeping the callback lets a single startScan call receive many OK messages.
        result.setKeepCallback(keepCallback);
        scanCallback.sendPluginResult(result);
    }

    protected void recognize(JSONArray args, CallbackContext callbackContext) {

        AndroidImage imageInterface = new AndroidImage();

        String imageName = "";
        String ssk = "";
        String host = "";
        int from = 1;

        try {
            imageName = args.getString(0);
            ssk = args.getString(1);
            // Index 3 is optional: for ["a.jpg","k","h"], from stays 1 and host is "h".
            from = args.optInt(3, from);
            host = args.getString(2);
        } catch (JSONException e) {
            e.printStackTrace();
            // Any missing argument falls back to a fixed default host, and earlier reads survive:
            // ["a.jpg"] leaves imageName "a.jpg", ssk "" and from 1.
            host = "http://classroom.example";
        }

        AndroidFile fileInterface = new AndroidFile(cordova.getActivity());
        CardRecognizer cardRecognizer = new CardRecognizer(imageInterface, null, ssk, host, from, fileInterface);
        // Runs synchronously on the pool thread; status 0 selects success and any other status
        // error, each carrying resultJson.
        Result res = cardRecognizer.recognize(imageName);
        if (res.status == 0) {
            callbackContext.success(res.resultJson);
        } else {
            callbackContext.error(res.resultJson);
        }
    }

    protected void startScan(JSONArray args) {
        String ssk = "";
        String host = "";
        int from = 1;       //1:cordova
        try {
            ssk = args.getString(0);
            // Index 2 is optional: for ["k","h"], from stays 1 and host is "h".
            from = args.optInt(2, from);
            host = args.getString(1);
        } catch (JSONException e) {
            e.printStackTrace();
            // Same fallback as recognize: ["k"] keeps ssk "k" and from 1 with the default host.
            host = "http://classroom.example";
        }

        Intent intent = new Intent(cordova.getActivity(), ScanActivity.class);
        intent.putExtra("ssk", ssk);            // 这次扫描的唯一标识，返回结果会带出
        intent.putExtra("host", host);            // 上传url
        intent.putExtra("from", from);            // 平台
        // Scan results reach the web layer through the EventBus subscribers and the kept
        // scanCallback.
        this.cordova.startActivityForResult(this, intent, 109);

    }
}
