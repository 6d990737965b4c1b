/*
 * Bridges JavaScript calls to a Bluetooth digital-pen library. execute routes each action name to
 * connecting, disconnecting, checking the connection or opening a drawing screen. Connecting
 * rebuilds the wanted-device table from the passed ids, initialises the library once, scans on the
 * UI thread and connects to a scanned device whose name suffix matches. Replies are JSON objects
 * with a numeric status and a msg, sent through whichever CallbackContext the latest execute call
 * stored. The drawing screen's outcome comes back through onActivityResult and is matched by the
 * request code.
 */
package com.milera.plugins.digitalpen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.ArrayMap;
import android.widget.Toast;

import com.minobex.blepenlib.data.BleDevice;
import com.minobex.mydigitalpen.ConnectListener;
import com.minobex.mydigitalpen.DigitalpenUtil;
import com.minobex.mydigitalpen.DrawActivity;
import com.minobex.mydigitalpen.ScanListener;

import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DigitalpenPlugin extends CordovaPlugin {

    private Activity activity;
    /**
     * Latches to true after the first successful library initialisation, so later connects skip
     * initDigitalpen; a failed initialisation is retried on the next connect.
     */
    private boolean isInit = false;

    /**
     * Reset to null before each scan, so that onFinishList can use null to tell that no wanted
     * device turned up.
     */
    private BleDevice mBleDevice;
    /**
     * Set by the connect listener's success and discon callbacks, and read by checkConnect and
     * disConnectPen.
     */
    private boolean isConnect = false;
    /**
     * Holds the normalised five-character id suffixes from the last connectPen call; only its keys
     * are consulted.
     */
    private Map<String, String> devices = new ArrayMap<>();

    /**
     * Maps the host app's package name to the key passed to initDigitalpen; connectDevice will not
     * start when the package is absent.
     */
    private static Map<String, byte[]> keyMap = new ArrayMap<>();
    static {
        keyMap.put("com.minobex.blependemo", new byte[]{});
        keyMap.put("", new byte[]{});
        keyMap.put("", new byte[]{});
        keyMap.put("", new byte[]{});
    }


    /**
     * Passed to startActivityForResult and checked in onActivityResult, so results from other
     * activities are ignored.
     */
    public static final int REQUEST_CODE = 195543258;//标记请求代码

    /**
     * Overwritten on every execute, so asynchronous scan and connect replies go to the most recent
     * caller.
     */
    public CallbackContext callbackContext;

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) {
        this.callbackContext = callbackContext;
        activity = cordova.getActivity();
        if (action.equals("connectPen")) {
            try {
                // Expects the first argument to be an object holding a devices array; when it is
                // missing, the reply is the plain string "no param" rather than a status object.
                JSONObject param = data.getJSONObject(0);
                connectPen(param);
            } catch (JSONException e) {
                e.printStackTrace();
                this.callbackContext.error("no param");
            }
            return true;
        }else if (action.equals("")) {
            disConnectPen();
            return true;
        }else if (action.equals("checkConnect")){
            checkConnect();
            return true;
        }else if (action.equals("openBoard")){
            toBoard();
            return true;
        }
        // Unknown actions return false, which makes Cordova report an invalid action.
        return false;
    }

    private void checkConnect(){
        // Status 0 means connected and 1 means not connected.
        sendSuccess(isConnect ? 0 : 1, "", null);
    }

    private void connectPen(JSONObject param){
        try {
            JSONArray ids = param.getJSONArray("devices");
            // An empty list replies -3 without scanning, and a missing devices key reaches the
            // catch with the same reply.
            if (ids.length() == 0){
                sendError(-3, "未发现指定设备");
            }else{
                devices.clear();
                String id;
                for (int i = 0 ; i < ids.length() ; i++){
                    // Drops the hyphens and keeps the last five characters, so "AB-CD-12345"
                    // becomes "12345"; each id needs at least five characters left or substring
                    // throws.
                    id = ids.getString(i).replace("-", "");
                    id = id.substring(id.length() - 5);
                    devices.put(id, id);
                }
                connectDevice();
            }
        } catch (JSONException e) {
            sendError(-3, "未发现指定设备");
        }
    }

    private void connectDevice(){
        String key ;
        // Status -1 covers both an unregistered package name and a failed initialisation.
        if (!keyMap.containsKey(key = activity.getPackageName())) {
            sendError(-1, "");
            return;
        }
        if (!isInit) {
            isInit = DigitalpenUtil.initDigitalpen(activity, keyMap.get(key));
        }
        if (!isInit)
        {
            sendError(-1, "");
            return;
        }
        mBleDevice = null;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DigitalpenUtil.scan(activity, new ScanListener() {
                    @Override
                    public void onScanList(BleDevice device) {
                        // Scanned names are normalised the same way as the requested ids, so the
                        // suffixes compare directly.
                        String name = device.getName().replace("-", "");
                        name = name.substring(name.length() -5);
                        if (devices.containsKey(name)){
                            mBleDevice = device;
                            connect();
                        }
                    }

                    @Override
                    public void onFinishList(List<BleDevice> devices) {
                        // Runs when the scan ends and replies -3 only if no scanned name matched.
                        if (mBleDevice == null){
                            sendError(-3, "未发现指定设备");
                        }
                    }

                    @Override
                    public void onError(String description) {
                        // Scan errors reply -4 and the description is not forwarded.
                        sendError(-4,"");
                    }
                });
            }
        });
    }

    private void connect(){
        DigitalpenUtil.connectPen(mBleDevice, new ConnectListener() {
            @Override
            public void success() {
                sendSuccess(0,"连接设备成功", null);
                isConnect = true;
            }

            @Override
            public void fail() {
                // A failed connection replies -2, while success replies status 0 on the current
                // callback.
                sendError(-2,"");
            }

            @Override
            public void discon() {
                isConnect = false;
                Toast.makeText(activity, "设备已断开连接", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void disConnectPen(){
        // Disconnect is only requested while connected, but status 0 is replied either way.
        if (isConnect){
            DigitalpenUtil.disconnect(this.mBleDevice);
        }
        sendSuccess(0, "", null);
    }

    /**
     * Differs from sendError in using the success callback and in adding data only when it is
     * non-null.
     */
    private void sendSuccess(int code, String msg, Object data){
        JSONObject object = new JSONObject();
        try {
            object.put("status",code);
            object.put("msg",msg);
            if (data != null){
                object.put("data",data);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.callbackContext.success(object);
    }

    private void sendError(int code, String msg){
        JSONObject object = new JSONObject();
        try {
            object.put("status",code);
            object.put("msg", msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.callbackContext.error(object);
    }

    public static final String INTENT_ACTION = "com.milera.editNoteBorad";

    private void toBoard() {
        Context context = this.cordova.getContext();
        // Passing this plugin to startActivityForResult routes the drawing screen's outcome back
        // to onActivityResult.
        Intent intent = new Intent(context, DrawActivity.class);
        intent.putExtra("DEVICE_DATA", this.mBleDevice);
        intent.putExtra("DEVICE_MODE", 0);
        intent.putExtra("MIN_WIDTH", 150);
        intent.putExtra("MIN_HEIGHT", 100);
        this.cordova.startActivityForResult(this, intent, REQUEST_CODE);
        DigitalpenUtil.setTranslate(this.cordova.getActivity());
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        //还需要通过判断这是哪一个功能的返回,在确定跳转到这个类
        if (requestCode == REQUEST_CODE) {
//            获取返回的值并根据resultCode进行判断
            JSONObject result = new JSONObject();
            // RES_ENTER returns the saved image path from the "imgaddress" extra with status 0;
            // any other result code gives status 1 without reading the intent.
            if(resultCode==DrawActivity.RES_ENTER)
            { //正常的退出保存路径
                String image_Save_Path =intent.getStringExtra("imgaddress");
                System.out.println("image_Save_Path:"+image_Save_Path);
                try {
                    result.put("path",image_Save_Path);
                    result.put("status",0);
                }
                catch (Exception e)
                {

                }
            }
            else//其他退出
            {
                try {
                    result.put("status",1);
                }
                catch (Exception e)
                {

                }
            }
            // Both outcomes are sent as success, so callers must check status to tell a saved
            // drawing from any other exit.
            this.callbackContext.success(result);
        }
    }
}
