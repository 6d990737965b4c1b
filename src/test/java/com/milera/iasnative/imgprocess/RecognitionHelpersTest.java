/*
 * Tests the card reader's image helpers on small pixel arrays drawn by hand, indexed [x][y] with 0
 * black and 255 white. The tests cover finding a rectangular box outline, placing answer-block
 * centers from a row of reference points, and filling in the missing score boxes of a mark. The
 * private static checkMarkRect of DistillNumber is reached through reflection.
 */
package com.milera.iasnative.imgprocess;

import static org.junit.Assert.assertEquals;

import com.milera.iasnative.entity.Mark;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Size;

/**
 * The card reader's helpers on small drawn pixel arrays ([x][y], 0 black, 255 white). They need no
 * OpenCV natives, which the Robolectric tests load in their own class loader.
 */
public class RecognitionHelpersTest {
    private static int[][] white(int width, int height) {
        // Indexed [x][y], so each inner array is one column.
        int[][] pixels = new int[width][height];
        for (int[] column : pixels) {
            Arrays.fill(column, 255);
        }
        return pixels;
    }

    /** Blacks the pixels from (x0, y0) to (x1, y1), both inclusive. */
    private static void black(int[][] pixels, int x0, int y0, int x1, int y1) {
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                pixels[x][y] = 0;
            }
        }
    }

    @Test
    public void aBoxTallerThanWideIsFound() {
        // Outline of a 10 x 30 score box at (5, 5).
        int[][] pixels = white(40, 60);
        // Four one-pixel lines from (5, 5) to (15, 35); the box is reported at its top-left corner
        // with the size asked for.
        black(pixels, 5, 5, 15, 5);
        black(pixels, 5, 35, 15, 35);
        black(pixels, 5, 5, 5, 35);
        black(pixels, 15, 5, 15, 35);
        assertEquals("[{5, 5, 10x30}]", new DetectReact().detectRect(pixels, new Size(10, 30), 1, 1).toString());
    }

    private static List<Point> reference(double... xs) {
        List<Point> points = new ArrayList<>();
        for (double x : xs) {
            // Every reference point sits at y 30, the middle of the block rows drawn below.
            points.add(new Point(x, 30));
        }
        return points;
    }

    @Test
    public void aLastBlockTooCloseToItsNeighbourIsPlacedByTheReferenceSpacing() {
        // 20 x 12 blocks 40 apart, the last found 8 px short of its place.
        int[][] pixels = white(200, 60);
        for (int x : new int[] {20, 60, 100, 132}) {
            // Each block spans x - 10 to x + 9 and y 24 to 35, 20 x 12; the last is drawn at 132,
            // 8 px short of the reference 140.
            black(pixels, x - 10, 24, x + 9, 35);
        }
        List<Point> centers = new ChoiceRecognizer().getBlockPiecesCenter(pixels, new Rect(0, 0, 200, 60), 20, 12, 4, reference(20, 60, 100, 140));
        // Within half a pixel of 140, the reference spacing of 40 after 100.
        assertEquals(140, centers.get(3).x, 0.5);
    }

    @Test
    public void noBlockNearTheReferenceRowGivesNoCenters() {
        // No black pixels at all, so no centers, not a list of guesses.
        List<Point> centers = new ChoiceRecognizer().getBlockPiecesCenter(white(200, 60), new Rect(0, 0, 200, 60), 20, 12, 4, reference(20, 60, 100, 140));
        assertEquals(0, centers.size());
    }

    @Test
    public void aLoneMiddleScoreBoxOfThreeGetsTheLastBoxAfterTheGap() throws Exception {
        // Three 30 px slots at x 15, 45 and 87: the last sits 12 px further out.
        Mark mark = new Mark();
        mark.total = 3;
        mark.width = 30;
        mark.height = 40;
        // checkMarkRect is private and static, so it is opened by reflection and invoked with a
        // null receiver.
        Method checkMarkRect = DistillNumber.class.getDeclaredMethod("checkMarkRect", List.class, Mark.class);
        checkMarkRect.setAccessible(true);
        // The lone box at 45 is the middle one: the first comes 30 earlier at 15, and the last 30
        // later plus the 12 px gap at 87.
        List<?> boxes = (List<?>) checkMarkRect.invoke(null, new ArrayList<>(Arrays.asList(new Rect(45, 12, 30, 40))), mark);
        assertEquals("[{15, 12, 30x40}, {45, 12, 30x40}, {87, 12, 30x40}]", boxes.toString());
    }
}
