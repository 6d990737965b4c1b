/*
 * Two-way outcome interface: everything granted, or the name of the permission that was not.
 */
package com.minobex.mydigitalpen.listener;

/** Hears whether XPermission got its permissions (and Bluetooth switched on), or the one refused. */
public interface PermissionListener {

    void onSucceed();

    void onFailed(String permission);
}
