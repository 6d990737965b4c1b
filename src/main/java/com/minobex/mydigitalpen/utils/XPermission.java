/*
 * Offers an activity a chained request, new
 * XPermission(activity).permissions(...).request(listener), that ends with Bluetooth enabled. The
 * constructor attaches one view-less PermissionFragment per activity under a fixed tag. request
 * gives that fragment the still-denied permissions and a FragmentListener that forwards its
 * outcome to the caller's PermissionListener. permissions must be called before request, because
 * request reads mPermissions.
 */
package com.minobex.mydigitalpen.utils;

import android.app.Activity;
import android.app.FragmentManager;

import com.minobex.mydigitalpen.fragment.PermissionFragment;
import com.minobex.mydigitalpen.listener.FragmentListener;
import com.minobex.mydigitalpen.listener.PermissionListener;

import java.util.List;

public class XPermission {
    private static final String TAG = "XPermission";
    /**
     * The listener field is static, so it is shared by every XPermission instance. A later request
     * replaces the listener that onBlueSuccess reports to.
     */
    private Activity mActivity;
    private PermissionFragment mPermissionFragment;
    private String[] mPermissions;
    private static PermissionListener mpermissionListener;

    public XPermission(Activity activity){
        mActivity = activity;
        mPermissionFragment = getPermissionFragment(activity);
    }


    /**
     * 寻找该TAG下是否已经加入了该fragment
     */
    private PermissionFragment findPermissionFragment(Activity activity) {
        // Reuses a fragment the activity already holds, such as a retained one after recreation,
        // instead of adding a second one.
        return (PermissionFragment) activity.getFragmentManager().findFragmentByTag(TAG);
    }

    // 如果已有fragment就返回，没有就新建一个
    private PermissionFragment getPermissionFragment(Activity activity) {
        PermissionFragment permissionFragment = findPermissionFragment(activity);
        if (permissionFragment == null){
            permissionFragment = new PermissionFragment();
            FragmentManager fragmentManager = activity.getFragmentManager();
            fragmentManager.beginTransaction().add(permissionFragment,TAG).commitAllowingStateLoss();
            // Running the pending transactions attaches the new fragment right away, so request
            // can use it immediately. commitAllowingStateLoss lets the add go through even after
            // the activity has saved its state.
            fragmentManager.executePendingTransactions();
        }
        return permissionFragment;
    }

    public XPermission permissions(String... permission){
        mPermissions = permission;
        return this;
    }

    public void request(PermissionListener permissionListener){
        mpermissionListener = permissionListener;
        List<String> deniedList = PermissionUtils.getDeniedList(mActivity,mPermissions);
        mPermissionFragment.setListener(mActivity, deniedList, new FragmentListener() {

            @Override
            public void onBlueSuccess() {
                // Failure, by contrast, goes to the permissionListener captured by this call, so
                // with overlapping requests the two callbacks can reach different listeners.
                mpermissionListener.onSucceed();
            }

            @Override
            public void onFail(String text) {
                permissionListener.onFailed(text);
            }

        });
    }
}
