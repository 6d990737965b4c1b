/*
 * Two-way outcome interface: Bluetooth ready, or a failure with a reason text.
 */
package com.minobex.mydigitalpen.listener;

/** Hears PermissionFragment's outcome: Bluetooth on, or why it failed. */
public interface FragmentListener {

    void onBlueSuccess();

    void onFail(String text);
}
