/*
 * Runs the permission-then-Bluetooth flow for XPermission as a fragment with no view of its own.
 * setListener either asks for the permissions that are still denied or goes straight to the
 * Bluetooth enable prompt. The permission result is checked again through PermissionUtils, and a
 * failure can send the user to the app's settings screen and back. Each success path ends at the
 * Bluetooth prompt. The caller hears only through FragmentListener: onBlueSuccess once Bluetooth
 * is enabled, or onFail with a message.
 */
package com.minobex.mydigitalpen.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.minobex.mydigitalpen.listener.FragmentListener;
import com.minobex.mydigitalpen.utils.PermissionUtils;

import java.util.List;

public class PermissionFragment extends Fragment {


    private Activity mActivity;
    public FragmentListener listener;
    /**
     * Request codes: 66 for the system permission dialog and 55 for the settings screen; the
     * Bluetooth prompt uses 300 written inline.
     */
    private static final int REQUESTCODE = 66;
    private static final int REQUEST_PERMISSION_SETTING = 55;
    /**
     * Permissions still denied at the last failure; when the user comes back from settings,
     * exactly these are checked again.
     */
    private String[] mPermissions;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //设置该fragment可以保存下来，当activity销毁后重建时也只会加载一个fragment
        setRetainInstance(true);
    }

    @SuppressLint("NewApi")
    public void setListener(Activity activity, List<String> list, FragmentListener listener) {
        mActivity = activity;
        this.listener = listener;
        // An empty list means everything is already granted, so no system dialog is shown and the
        // flow goes straight to Bluetooth.
        if (list.size() > 0) {
            //有拒绝授权过才重新请求
            requestPermissions(list.toArray(new String[list.size()]), REQUESTCODE);
        } else {
            startBlue();
        }
    }

    public void startBlue(){
        // 蓝牙打开逻辑
        Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableBTIntent, 300);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUESTCODE) {
            // The grant state is read back from the activity instead of from grantResults.
            List<String> deniedList = PermissionUtils.getDeniedList(mActivity,permissions);
            if (deniedList.size() > 0) {
                //有一个权限不同意都会跳到引导列表
                onFailed(deniedList.toArray(new String[deniedList.size()]));
            } else {
                //全部权限都同意了
                onSucceed();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(300 == requestCode){
            // 蓝牙设置页面
            if (resultCode == Activity.RESULT_CANCELED) {
                listener.onFail("蓝牙连接失败");
            } else {
                listener.onBlueSuccess();
            }
        } else if (requestCode == REQUEST_PERMISSION_SETTING) {
            // 权限设置页面：返回后重新检查被拒绝的权限
            if (PermissionUtils.getDeniedList(mActivity, mPermissions).size() > 0) {
                listener.onFail("权限被拒绝");
            } else {
                onSucceed();
            }
        }
    }

    @SuppressLint("NewApi")
    private void onFailed(String[] permissions) {
        mPermissions = permissions;
        //如果未授权,权限被拒绝后又勾选了不再询问弹出引导授权
        for (int i = 0; i < permissions.length; i++) {
            // This check is false once the user chose not to be asked again. The first such
            // permission opens one dialog and returns. So the onFail at the end runs only when
            // every denied permission can still be asked for normally.
            if (!shouldShowRequestPermissionRationale(permissions[i])) {
                new AlertDialog.Builder(mActivity)
                        .setTitle("权限被拒绝")
                        .setMessage("权限管理-->打开拒绝的权限")
                        .setPositiveButton("去打开", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                openSetting();
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Cancelling has to report the failure here, because the return
                                // above skips the onFail below the loop.
                                listener.onFail("权限被拒绝");
                            }
                        })
                        .show();
                return;
            }
        }
        listener.onFail("权限被拒绝");
    }

    private void openSetting() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", mActivity.getPackageName(), null));
        // The settings screen is started for a result so that coming back arrives in
        // onActivityResult, which checks mPermissions again.
        startActivityForResult(intent, REQUEST_PERMISSION_SETTING);
    }

    private void onSucceed() {
        // A null listener means setListener never ran; the Bluetooth prompt is then skipped and no
        // callback fires.
        if (listener != null) {
            // 请求打开蓝牙
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 300);
        }
    }

    @Override
    public void onDestroy() {
        mActivity = null;
        super.onDestroy();
    }

}
