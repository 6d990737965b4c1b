/*
 * Checks ImgProcess.scanColorZone on a 20 x 20 BitMatrix holding one 5 x 5 block of set pixels.
 * The Rect passed in is grown in place, so after the call the tests read both the returned pixel
 * list and the mutated zone. Growth stops when a side hits an empty strip or the zone reaches the
 * given finder width and height. A left edge at column 0 ends growth without listing a pixel
 * twice.
 */
package com.google.zxing.qrcode.detector;

import static org.junit.Assert.assertEquals;

import com.google.zxing.common.BitMatrix;

import org.junit.Test;
import org.opencv.core.Point;
import org.opencv.core.Rect;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ImgProcessTest {

    @Test
    public void scanColorZoneGrowsUntilTheMarkIsInsideOrTheFinderSizeIsReached() {
        BitMatrix img = new BitMatrix(20, 20);
        // setRegion takes left, top, width and height, so x and y 5 to 9 are set: 25 pixels.
        img.setRegion(5, 5, 5, 5);
        Set<Point> mark = new HashSet<>();
        for (int y = 5; y < 10; y++) {
            for (int x = 5; x < 10; x++) {
                mark.add(new Point(x, y));
            }
        }

        // Starting inside the mark, every side touches set pixels, so the zone grows strip by strip
        // until each side ends on an empty strip just beyond the mark.
        Rect zone = new Rect(6, 6, 2, 2);
        // With a 10 x 10 finder size the cap is never reached, because the mark plus its empty
        // border is only 7 wide.
        List<Point> pixels = ImgProcess.scanColorZone(img, zone, 10, 10, 1);
        assertEquals(25, pixels.size());
        assertEquals(mark, new HashSet<>(pixels));
        // Rect(4, 4, 7, 7) covers columns and rows 4 to 10: the mark's 5 to 9 plus one empty strip
        // on each side.
        assertEquals(new Rect(4, 4, 7, 7), zone);

        // A zone already at the finder size does not grow: only its own pixels come back.
        zone = new Rect(6, 6, 2, 2);
        // With a finder size of 2 x 2 the 2 x 2 zone is already at the cap, so the 4 returned
        // points are just its own pixels.
        pixels = ImgProcess.scanColorZone(img, zone, 2, 2, 1);
        assertEquals(4, pixels.size());
        assertEquals(new Rect(6, 6, 2, 2), zone);
    }

    @Test
    public void leftGrowthStopsAtColumnZeroWithoutRescanningTheZone() {
        BitMatrix img = new BitMatrix(20, 20);
        // The block now touches the left edge: x 0 to 4, y 5 to 9.
        img.setRegion(0, 5, 5, 5);

        Rect zone = new Rect(2, 6, 2, 2);
        List<Point> pixels = ImgProcess.scanColorZone(img, zone, 10, 10, 5);
        // A set size of 25 equal to a list size of 25 means no pixel appears twice, so the zone's
        // columns are not scanned again when left growth halts at 0.
        assertEquals(25, new HashSet<>(pixels).size());
        assertEquals(25, pixels.size());
        assertEquals(0, zone.x);
    }
}
