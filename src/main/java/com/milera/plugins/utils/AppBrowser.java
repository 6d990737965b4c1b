/*
 * Opens the web page named by the launching intent's "url" extra in a Cordova web view, with the
 * splash screen switched off first. On a load error it shows a toast if the view can go back, and
 * otherwise a dialog whose button closes the activity.
 */
package com.milera.plugins.utils;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.apache.cordova.CordovaActivity;

public class AppBrowser extends CordovaActivity {

    @SuppressLint("NewApi")
    private void changeTextDirection(AlertDialog.Builder b) {
        // show() builds and displays the dialog, and the message view is only found once it is
        // shown, so the explicit create() adds nothing to the result.
        b.create();
        TextView messageText = b.show().findViewById(android.R.id.message);
        // Lays out the message text in the direction of the device locale rather than guessing it
        // from the characters.
        messageText.setTextDirection(View.TEXT_DIRECTION_LOCALE);
    }

    @SuppressLint("NewApi")
    private AlertDialog.Builder createDialog() {
        return new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String url= intent.getStringExtra("url");

        // These preferences are changed before loadUrl so the page opens without waiting on a
        // splash screen.
        preferences.set("SplashScreen", null);
        preferences.set("SplashScreenDelay", -1);
        loadUrl(url);
    }

    public void onReceivedError(int errorCode, String description, String failingUrl) {
        // When there is history, the user stays on the last page and only a toast is shown; a
        // failure on the first page has nothing to return to.
        if(appView.canGoBack()){//不加载错误html
            Toast.makeText(this, "加载失败,请重试!", Toast.LENGTH_LONG).show();
        }else {
            AlertDialog.Builder b =createDialog();
            b.setMessage("加载失败,请重试!");
            b.setTitle("提示");
            b.setCancelable(true);
            b.setNeutralButton("确定", new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Closing the dialog ends the activity, since no page has loaded.
                    finish();
                }
            });
            changeTextDirection(b);
        }
    }
}
