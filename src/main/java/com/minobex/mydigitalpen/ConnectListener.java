/*
 * Plain callback interface with one method for each connection outcome, including a later
 * disconnect.
 */
package com.minobex.mydigitalpen;

/** Hears how a connection to the pen went (DigitalpenUtil.connectPen). */
public interface ConnectListener {

    void success();

    void fail();

    void discon();
}
