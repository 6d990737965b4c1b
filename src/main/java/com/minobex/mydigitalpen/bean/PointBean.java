/*
 * Mutable holder for an index and a flag telling whether black was found there.
 */
package com.minobex.mydigitalpen.bean;

/** A row or column index in which ImageUtil found a black pixel. */
public class PointBean {

    private int index;
    private boolean hadBlack;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setHadBlack(boolean hadBlack) {
        this.hadBlack = hadBlack;
    }
}
