package com.milera.plugins.hdkt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;

import java.util.ArrayList;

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

/**
 * Cordova plugin that opens the native screens and relays their EventBus events back to the page.
 * Every reply goes through ctx, the callback of the most recent open call.
 */
public class HdktPlugin extends CordovaPlugin {

    /**
     * Identifies the screen-capture consent result in onActivityResult. Any other request code is
     * ignored there.
     */
    private static final int REQUEST_CODE = 100;

    /**
     * 这个用于返回内容给页面
     */
    public CallbackContext ctx = null;


    /**
     * 打开远程拍照
     *
     * @param callbackContext
     */
    private void openCameraCase(CallbackContext callbackContext) {
        // Each open call replaces ctx, so later event messages go only to the latest caller.
        ctx = callbackContext;

        // Nothing is sent to the page here. The reply comes from onActivityResult, and only if the
        // user grants capture.
        startProjection();
        // 打开拍照的操作在用户允许拍照允许后开始
    }

    /**
     * 开启远程控制
     *
     * @param callbackContext
     */
    private void openCameraPhoto(CallbackContext callbackContext, JSONArray data) {
        ctx = callbackContext;

        try {

            ArrayList<PhotoEntity> imgList = new ArrayList<PhotoEntity>();
            // The first argument must be an array of objects, each with string fields "type" and
            // "val". A missing field throws, the exception is caught, and no activity starts.
            JSONArray photos = data.getJSONArray(0);
            for (int i = 0; i < photos.length(); i++) {
                photos.getJSONObject(i).getString("val");
                imgList.add(new PhotoEntity(photos.getJSONObject(i).getString("type"), photos.getJSONObject(i).getString("val")));
            }


            Intent intent = new Intent(this.cordova.getContext(), CameraPhotoActivity.class);
            // The list travels as a Serializable extra under "list", so PhotoEntity has to be
            // serializable.
            intent.putExtra("list", imgList);
            this.cordova.getContext().startActivity(intent);

        } catch (JSONException e) {
            e.printStackTrace();
        }


    }


    /**
     * 打开双屏模式
     *
     * @param callbackContext
     */
    private void openVisualPresenter(CallbackContext callbackContext, JSONArray data) {

        try {
            ctx = callbackContext;

            JSONObject msg = new JSONObject();
            try {
                msg.put("action", "COMMAND_OPEN_VISUAL_PRESENTER");
            } catch (JSONException e) {
            }
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, msg);
            // Keeping the callback lets the same ctx also receive the later event messages from
            // onEvent.
            pluginResult.setKeepCallback(true);
            // The page is told before the activity is launched.
            ctx.sendPluginResult(pluginResult);

            Intent intent = new Intent(cordova.getContext(), CallActivity.class);
            cordova.getContext().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    private void startProjection() {
        // The consent dialog opens from this intent, and its outcome returns to onActivityResult
        // with REQUEST_CODE.
        MediaProjectionManager projectionManager = (MediaProjectionManager) cordova.getContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        cordova.startActivityForResult(this, projectionManager.createScreenCaptureIntent(), REQUEST_CODE);
    }


    /**
     * Returning true tells Cordova the action was handled. Only the actions listed here are
     * dispatched.
     */
    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
        if (action.equals("openCameraCase")) {
            this.openCameraCase(callbackContext);
            return true;
        } else if (action.equals("openCameraPhoto")) {
            this.openCameraPhoto(callbackContext, data);
            return true;
        } else if (action.equals("transportPhoto")) {
            // 通知用户远程响应
            EventBus.getDefault().post(new PhotoEvent("", "COMMAND_PHONE_CASE_IMG"));
            return true;
        } else if (action.equals("closeCameraCase")) {
            EventBus.getDefault().post(new CaseEvent("", "COMMAND_CLOSE_CAMERA_CASE"));
            return true;
        } else if (action.equals("notifCameraPhotoStartSend")) {
            EventBus.getDefault().post(new UploadEvent());
            return true;
        } else if (action.equals("openVisualPresenter")) {
            openVisualPresenter(callbackContext, data);
            return true;
        } else if (action.equals("sendData")) {
            // Expects an object with "webrtcType". For "message" it also needs a "content" object
            // with a "type".
            JSONObject jsonObject = data.getJSONObject(0);

            // 收到webrtc发来的数据

            if ("joined".equals(jsonObject.getString("webrtcType"))) {
                EventBus.getDefault().post(new WebRtcEvent.JoinedEvent("11111"));
            } else if ("otherjoin".equals(jsonObject.getString("webrtcType"))) {
                EventBus.getDefault().post(new WebRtcEvent.OtherjoinEvent("11111", "user002"));
            } else if ("full".equals(jsonObject.getString("webrtcType"))) {
                EventBus.getDefault().post(new WebRtcEvent.FullEvent("11111", "user002"));
            } else if ("leaved".equals(jsonObject.getString("webrtcType"))) {
                EventBus.getDefault().post(new WebRtcEvent.LeavedEvent("11111", "user002"));
            } else if ("bye".equals(jsonObject.getString("webrtcType"))) {
                EventBus.getDefault().post(new WebRtcEvent.ByeEvent("11111", "user002"));
            } else if ("message".equals(jsonObject.getString("webrtcType"))) {
                JSONObject messageObj = jsonObject.getJSONObject("content");


                String messageType = messageObj.getString("type");
                // An unknown message type posts nothing, but execute still returns true.
                if ("offer".equals(messageType)) {
                    EventBus.getDefault().post(new WebRtcEvent.OfferEvent(messageObj));
                } else if ("answer".equals(messageType)) {
                    EventBus.getDefault().post(new WebRtcEvent.AnswerEvent(messageObj));
                } else if ("candidate".equals(messageType)) {
                    EventBus.getDefault().post(new WebRtcEvent.CandidateEvent(messageObj));
                }
            }
        } else {
            return false;
        }
        return true;
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // Registration is needed for both @Subscribe methods below. It is paired with the
        // unregister in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == REQUEST_CODE) {
            // If the user declines, nothing is sent and nothing is started.
            if (resultCode != Activity.RESULT_OK) {
                return;
            }

            JSONObject msg = new JSONObject();
            try {
                msg.put("action", "COMMAND_OPEN_PHONE_CASE");
            } catch (JSONException e) {
            }
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, msg);
            pluginResult.setKeepCallback(true);
            // The page hears COMMAND_OPEN_PHONE_CASE before the capture service and camera screen
            // start.
            ctx.sendPluginResult(pluginResult);


            // The resultCode and data intent are the capture grant, handed on to
            // ScreenCaptureService.
            this.cordova.getActivity().startService(ScreenCaptureService.getStartIntent(this.cordova.getActivity(), resultCode, intent));
            // 打开拍照界面
            this.cordova.getContext().startActivity(new Intent(this.cordova.getContext(), CameraCaseActivity.class));
        }


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops EventBus from delivering to this plugin after it is destroyed.
        EventBus.getDefault().unregister(this);
    }


    /**
     * Forwards a ScreenEvent to the page. Only COMMAND_SEND_PHOTO carries the extra as "url".
     */
    @Subscribe
    public void onEvent(ScreenEvent event) {
        JSONObject msg = new JSONObject();
        try {
            msg.put("value", event.getValue());
            msg.put("action", event.getAction());
            if (event.getAction().equals("COMMAND_SEND_PHOTO")) {
                msg.put("url", event.getExtra());
            }

        } catch (JSONException e) {
        }
        // 执行回调通知页面发出通知的内容
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, msg);
        pluginResult.setKeepCallback(true);
        // Assumes an open call has already set ctx.
        ctx.sendPluginResult(pluginResult);
    }


    /**
     * Forwards visualValue and visualType to the page through the same kept callback.
     */
    @Subscribe
    public void onEvent(WebRtcEvent.PluginEvent event) {
        JSONObject msg = new JSONObject();
        try {
            msg.put("visualValue", event.getVisualValue());
            msg.put("visualType", event.getVisualType());
        } catch (JSONException e) {
        }
        // 执行回调通知页面发出通知的内容
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, msg);
        pluginResult.setKeepCallback(true);
        ctx.sendPluginResult(pluginResult);
    }
}
