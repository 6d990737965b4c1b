/*
 * Plain holder for one pen event as the stream reports it, with every field public and set once by
 * the constructor.
 */
package com.minobex.blepenlib.data;

/**
 * One pen event. state: -26 pen down, -114 move, -25 pen up, -24 code series; pageAddress is the
 * page the coordinates lie on; the offline fields tell how much of the pen's stored data has come.
 */
public class CoordinateInfo {

    public int state;
    public String pageAddress;
    public int coordX;
    public int coordY;
    public int coordForce;
    public int strokeNum;
    public long timeLong;
    public boolean isOFFLine;
    public int offLineDataAllSize;
    public int offLineDateCurrentSize;

    /**
     * Nothing is checked here: state is stored as given even when it is none of the four listed
     * codes, and pageAddress may be any text or null.
     */
    public CoordinateInfo(int state, String pageAddress, int coordX, int coordY, int coordForce, int strokeNum,
                          long timeLong, boolean isOFFLine, int offLineDataAllSize, int offLineDateCurrentSize) {
        this.state = state;
        this.pageAddress = pageAddress;
        this.coordX = coordX;
        this.coordY = coordY;
        this.coordForce = coordForce;
        this.strokeNum = strokeNum;
        this.timeLong = timeLong;
        this.isOFFLine = isOFFLine;
        this.offLineDataAllSize = offLineDataAllSize;
        this.offLineDateCurrentSize = offLineDateCurrentSize;
    }
}
