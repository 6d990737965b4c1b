package com.milera.plugins.photoview;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opens PhotoViewActivity and answers JS with {"status":"0"} when it closes or {"status":"1"} when
 * delete is tapped.
 */
public class PhotoViewPlugin extends CordovaPlugin
{
    /**
     * Only results carrying this code are handled. A result code other than 0 or 1 gets no reply.
     */
    public static final int REQUEST_CODE = 195543262;

    public CallbackContext callbackContext;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        this.callbackContext = callbackContext;
        if(action.equals("show")){
            String path = null;
            String title = null;
            boolean showDel = false;
            // Each arg is parsed on its own, so a missing one falls back to null or false without
            // discarding the others.
            try {
                path = args.getString(0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                title = args.getString(1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                showDel = args.getBoolean(2);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            show(path,title,showDel);
            return true;
        }
        return false;
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == REQUEST_CODE){
            if(resultCode == 0) {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("status", "0");
                } catch (JSONException e) {
                }
                this.callbackContext.success(ret);
            }else if(resultCode == PhotoViewActivity.RESULT_DELETE) {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("status", "1");
                } catch (JSONException e) {
                }
                this.callbackContext.success(ret);
            }
        }
    }
    @Override
    public void onRestoreStateForActivityResult(Bundle state, CallbackContext callbackContext) {
        // After the process is recreated, Cordova supplies the callback again. Storing it lets
        // onActivityResult reply.
        this.callbackContext = callbackContext;
        super.onRestoreStateForActivityResult(state, callbackContext);
    }

    public void show(String path,String title,boolean showDel){
        Context context = cordova.getActivity();
        Intent intent = new Intent(context,PhotoViewActivity.class);
        intent.putExtra("path",path);
        intent.putExtra("title",title);
        intent.putExtra("showDelete",showDel);
        // Passing this sends the result to this plugin's onActivityResult.
        cordova.startActivityForResult(this, intent, REQUEST_CODE);
    }
}
