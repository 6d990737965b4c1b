/*
 * Finds which of a set of runtime permissions the app does not currently hold, using ContextCompat
 * for the check. isVersionCodeM returns a fixed flag.
 */
package com.minobex.mydigitalpen.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtils {

    /**
     * 新建一个list并放入被拒绝的权限
     */
    public static List<String> getDeniedList(Context context,String... permissions){
        List<String> deniedList = new ArrayList<>();

        // An empty call returns an empty, modifiable list. A null array is not checked and throws
        // on length.
        if (permissions.length == 0){
            return deniedList;
        }

        // 如果其中一个权限没有被授予就添加到list中
        // PackageManager.PERMISSION_DENIED表示-1代表没有授予
        // 使用该方法检查是否被授予
        for (String permission : permissions){
            // The list follows the input order, and a permission passed twice is added twice if it
            // is denied.
            if (ContextCompat.checkSelfPermission(context, permission)
                    == PackageManager.PERMISSION_DENIED){
                deniedList.add(permission);
            }
        }
        return deniedList;
    }

    /**
     * 始终返回true，即总是进入权限判断
     */

    public static boolean isVersionCodeM(){
        StringBuilder builder = new StringBuilder();
        builder.append(Build.VERSION.SDK_INT).append("______").append(Build.VERSION_CODES.M);
        return true;
    }


}
