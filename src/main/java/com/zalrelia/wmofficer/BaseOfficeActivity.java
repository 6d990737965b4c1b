/*
 * Activity base that runs a callback once runtime permissions are held. performCodeWithPermission
 * stores one pending callback and runs it at once before API 23 or when every permission is
 * granted; otherwise it requests them. onRequestPermissionsResult then calls hasPermission or
 * noPermission and clears the callback. Only one callback is held, so a second request before the
 * result replaces the first.
 */
package com.zalrelia.wmofficer;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import android.widget.Toast;

public class BaseOfficeActivity extends Activity {
    public interface PermissionCallback{
        void hasPermission();
        void noPermission();
    }


    /**
     * Cleared after each call so a callback fires at most once per request.
     */
    private PermissionCallback permissionRunnable;
    /**
     * Results under any other request code go to the superclass.
     */
    private int permissionRequestCode = 88;


    public void performCodeWithPermission(PermissionCallback runnable, @NonNull String... permission) {
        // A null or empty list returns without calling either method and leaves any pending
        // callback in place.
        if (permission == null || permission.length == 0) {
            return;
        } else {
            permissionRunnable = runnable;
        }

        // Below API 23 permissions are granted at install, so the callback runs directly.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M|| checkPermissionGranted(permission)) {
            if (permissionRunnable != null) {
                permissionRunnable.hasPermission();
                permissionRunnable = null;
            }
        } else {
            requestPermission(permissionRequestCode, permission);
        }
    }

    private boolean checkPermissionGranted(String[] permission) {
        boolean flag = true;
        // Stops at the first missing permission, e.g. READ granted and WRITE denied gives false.
        for(String p : permission) {
            if(ActivityCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) {
                flag = false;
                break;
            }
        }
        return flag;
    }

    private void requestPermission(int requestCode, String[] permission) {
        ActivityCompat.requestPermissions(this, permission, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == permissionRequestCode) {
            if (verifyPermissions(grantResults)) {
                if(permissionRunnable != null) {
                    permissionRunnable.hasPermission();
                    permissionRunnable = null;
                }
            } else{
                // The toast shows before noPermission runs.
                Toast.makeText(this, "暂无权限执行相关操作！", Toast.LENGTH_SHORT).show();
                if(permissionRunnable!=null) {
                    permissionRunnable.noPermission();
                    permissionRunnable=null;
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public boolean verifyPermissions(int[] grantResults) {
        // Empty grantResults, as when the request is interrupted, counts as denial.
        if (grantResults.length < 1){
            return false;
        }

        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
