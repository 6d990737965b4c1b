/*
 * Describes one answer-card design twice from the same constants: as the layout JSON the card
 * service hands out, and as an OpenCV picture of that card filled in. Keeping both derived from
 * these numbers is what lets the recognizer's reading be checked against known answers. Card
 * numbers choose variants: FAINT_ROW_CARD switches to a row-style student ID with faint location
 * blocks, and OTHER_ITEM_CARD and MIXED_CARD put a box-less item ahead of the choices. The card
 * number also goes into the drawn QR code, which is how recognition finds the layout.
 */
package com.milera.iasnative;

import org.json.JSONArray;
import org.json.JSONObject;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

/**
 * One answer card design, drawn and described from the same numbers: the layout JSON that the
 * card service serves (card, codeRect, studentID, topic[]) and pictures of the card filled in.
 * All coordinates are on the 800 x 1200 card.
 */
final class FilledCard {
    /**
     * The layout's eid is EID + cardNum, so card 5 has eid 46.
     */
    static final int CARD_NUM = 5;
    static final int EID = 41;

    // Block and bubble size, shared by the choice block and the student ID block.
    static final int W = 24, H = 14;

    // Choice block (type 1, orderType 1): a row of 8 location blocks, under each a column of
    // options; items 1-2 stack under columns 0-3, items 3-4 under columns 4-7.
    static final Rect CHOICE = new Rect(60, 400, 680, 200);
    /**
     * The 8 location blocks make 2 groups of OPTIONS columns. ITEMS_PER_COLUMN items stack under
     * each group.
     */
    static final int CHOICE_COLUMNS = 8, OPTIONS = 4, ITEMS = 4, ITEMS_PER_COLUMN = 2;
    static final int H_SPACE = 12, V_SPACE = 16, BLOCK_OPTION_SPACE = 16;
    static final int FIRST_X = 40, BLOCK_Y = 20;

    // Student ID block (type 0, total 4): a column of 10 location blocks (digits 0-9) at the right, the
    // digit columns to its left.
    static final Rect STUDENT = new Rect(540, 40, 220, 290);
    static final int DIGITS = 4, ID_BLOCK_X = 190, ID_FIRST_Y = 20, ID_STEP_Y = 26, ID_H_SPACE = 10, ID_BLOCK_SPACE = 10;

    // Written question (type 2) with a two-digit score box: boxes of MARK_W x MARK_H, 12 apart.
    static final Rect ANSWER_AREA = new Rect(60, 660, 680, 300);
    static final Rect MARK = new Rect(600, 680, 110, 64);
    static final int MARK_W = 30, MARK_H = 40, MARK_X = 15, MARK_Y = 12, MARK_GAP = 12;

    // The other student ID design (type 0, total 3): a row of 10 location blocks (digits 0-9) at
    // the bottom, the three digit rows above it. FAINT_ROW_CARD prints those blocks faintly.
    static final int FAINT_ROW_CARD = 6;
    static final Rect ROW_STUDENT = new Rect(420, 40, 360, 125);
    static final int ROW_FIRST_X = 30, ROW_BLOCK_Y = 100, ROW_STEP_X = 34, ROW_DIGITS = 3, FAINT = 238;

    // The same choice block whose exercise starts with an item of another type (8, num "0", no
    // boxes): OTHER_ITEM_CARD in the vertical order, MIXED_CARD in the mixed order (orderType 2,
    // each item placed by its col and row).
    static final int OTHER_ITEM_CARD = 7, MIXED_CARD = 8;

    private FilledCard() {}

    /**
     * For example, item 3 option 0 gives 1030. IDs stay unique while option is below 10.
     */
    static int optionId(int item, int option) {
        return 1000 + item * 10 + option;
    }

    static JSONObject layout(int cardNum) throws Exception {
        JSONObject layout = new JSONObject();
        // belong 1 is the platform CardReadTest's refusal case checks against a caller using from
        // 2.
        layout.put("card", new JSONObject().put("eid", EID + cardNum).put("width", 800).put("height", 1200).put("belong", 1));
        layout.put("codeRect", rect(new Rect(100, 40, 160, 160)));
        if (cardNum == FAINT_ROW_CARD) {
            // The location row's rectangle is 30 high, centred on ROW_BLOCK_Y, so y runs 85 to
            // 115. The horizontal space is 34 - 24 = 10 between bubbles.
            layout.put("studentID", new JSONObject().put("type", 0).put("rect", rect(ROW_STUDENT))
                    .put("blockPiecesRect", rect(new Rect(0, ROW_BLOCK_Y - 15, ROW_STUDENT.width, 30)))
                    .put("total", ROW_DIGITS).put("optionWidth", W).put("optionHeight", H)
                    .put("optionHSpace", ROW_STEP_X - W).put("optionVSpace", 12).put("blockPieceOptionSpace", 10));
        } else {
            // The location column's rectangle is 40 wide, centred on ID_BLOCK_X, so x runs 170 to
            // 210. The vertical space is 26 - 14 = 12.
            layout.put("studentID", new JSONObject().put("type", 0).put("rect", rect(STUDENT))
                    .put("blockPiecesRect", rect(new Rect(ID_BLOCK_X - 20, 0, 40, STUDENT.height)))
                    .put("total", DIGITS).put("optionWidth", W).put("optionHeight", H)
                    .put("optionHSpace", ID_H_SPACE).put("optionVSpace", ID_STEP_Y - H).put("blockPieceOptionSpace", ID_BLOCK_SPACE));
        }
        JSONArray items = new JSONArray();
        if (cardNum == OTHER_ITEM_CARD || cardNum == MIXED_CARD) {
            // This item comes first in the item array, so the choice items' answers must not shift
            // onto it.
            items.put(new JSONObject().put("id", 100).put("type", 8).put("num", "0").put("optionsnum", 2)
                    .put("optionsIDs", new JSONArray().put(optionId(0, 0)).put(optionId(0, 1))));
        }
        for (int item = 1; item <= ITEMS; item++) {
            JSONArray ids = new JSONArray();
            for (int option = 0; option < OPTIONS; option++) {
                ids.put(optionId(item, option));
            }
            // col and row follow the drawing: item 2 gives col 1, row 2, and item 3 gives col 5,
            // row 1. Only the mixed order (orderType 2) uses them.
            items.put(new JSONObject().put("id", 100 + item).put("type", 1).put("num", String.valueOf(item))
                    .put("optionsnum", OPTIONS).put("optionsIDs", ids)
                    .put("col", (item - 1) / ITEMS_PER_COLUMN * OPTIONS + 1).put("row", (item - 1) % ITEMS_PER_COLUMN + 1));
        }
        // itemCount is 4, or 5 when the extra item was added.
        JSONObject exercise = new JSONObject().put("id", 11).put("type", 1).put("num", "1").put("itemCount", items.length()).put("item", items);
        JSONObject choice = new JSONObject().put("type", 1).put("rect", rect(CHOICE))
                .put("blockPiecesRect", rect(new Rect(0, 0, CHOICE.width, BLOCK_Y + H / 2 + 10)))
                .put("optionCount", CHOICE_COLUMNS).put("itemCount", CHOICE_COLUMNS / OPTIONS).put("total", ITEMS)
                .put("orderType", cardNum == MIXED_CARD ? 2 : 1).put("optionWidth", W).put("optionHeight", H).put("optionHSpace", H_SPACE)
                .put("optionVSpace", V_SPACE).put("blockPieceOptionSpace", BLOCK_OPTION_SPACE)
                .put("groupItemCount", ITEMS_PER_COLUMN).put("groupVSpace", V_SPACE)
                .put("exercise", new JSONArray().put(exercise));
        // The mark rectangle holds total 2 boxes of MARK_W x MARK_H, which draw fills with the
        // score digits.
        JSONObject written = new JSONObject().put("id", 201).put("type", 2).put("num", "1").put("score", 10)
                .put("rects", new JSONArray().put(rect(ANSWER_AREA))).put("subjectives", new JSONArray().put(301))
                .put("mark", new JSONObject().put("rect", rect(MARK)).put("total", 2).put("width", MARK_W).put("height", MARK_H));
        JSONObject topic = new JSONObject().put("type", 2).put("optionWidth", W).put("optionHeight", H)
                .put("exercise", new JSONArray().put(new JSONObject().put("id", 21).put("type", 2).put("num", "2")
                        .put("itemCount", 1).put("item", new JSONArray().put(written))));
        layout.put("topic", new JSONArray().put(choice).put(topic));
        return layout;
    }

    /**
     * The card with answers[i] (0-3, or -1 for none) filled for item i+1, the student ID's digits
     * filled, and the score (two digits) written in red into the score boxes.
     */
    static Mat draw(int cardNum, int[] answers, String studentId, String score) throws Exception {
        // The QR text "[cardNum,1]", for example "[5,1]", carries the card number.
        Mat card = CardImages.card("[" + cardNum + ",1]");
        // Written question: its answer area, and the score boxes with the teacher's red digits.
        Imgproc.rectangle(card, ANSWER_AREA.tl(), ANSWER_AREA.br(), new Scalar(150, 150, 150), 1);
        Imgproc.putText(card, "x = 42", new Point(ANSWER_AREA.x + 60, ANSWER_AREA.y + 120), Imgproc.FONT_HERSHEY_SIMPLEX, 1.2, CardImages.BLACK, 2);
        for (int digit = 0; digit < 2; digit++) {
            // Box left edges are 600 + 15 + digit x 42 = 615 and 657, at top 692. The second box
            // ends at 686, inside MARK's 600 to 709.
            int x = MARK.x + MARK_X + digit * (MARK_W + MARK_GAP);
            int y = MARK.y + MARK_Y;
            Imgproc.rectangle(card, new Point(x, y), new Point(x + MARK_W - 1, y + MARK_H - 1), CardImages.BLACK, 2);
            // In BGR, (40, 40, 230) is red. The digit is the score character at this box's
            // position.
            Imgproc.putText(card, score.substring(digit, digit + 1), new Point(x + 6, y + 32), Imgproc.FONT_HERSHEY_SIMPLEX, 0.9, new Scalar(40, 40, 230), 3);
        }
        // Choice block.
        for (int column = 0; column < CHOICE_COLUMNS; column++) {
            // Location block centres run from 100 to 352 in steps of 36.
            int x = CHOICE.x + FIRST_X + column * (W + H_SPACE);
            box(card, x, CHOICE.y + BLOCK_Y, true);
        }
        for (int item = 0; item < ITEMS; item++) {
            int firstColumn = item / ITEMS_PER_COLUMN * OPTIONS;
            // Items in a group sit at y 450 and 480: 420 + 14 + 16, plus 30 per row.
            int y = CHOICE.y + BLOCK_Y + H + BLOCK_OPTION_SPACE + item % ITEMS_PER_COLUMN * (H + V_SPACE);
            for (int option = 0; option < OPTIONS; option++) {
                int x = CHOICE.x + FIRST_X + (firstColumn + option) * (W + H_SPACE);
                // An answer of -1 matches no option, so the item is left blank.
                box(card, x, y, answers[item] == option);
                Imgproc.putText(card, String.valueOf((char) ('A' + option)), new Point(x - 4, y + 4), Imgproc.FONT_HERSHEY_PLAIN, 0.7, new Scalar(120, 120, 120), 1);
            }
        }
        if (cardNum == FAINT_ROW_CARD) {
            for (int digit = 0; digit < 10; digit++) {
                // Location centres run from x 450 to 756 in steps of 34, at y 140.
                int x = ROW_STUDENT.x + ROW_FIRST_X + digit * ROW_STEP_X;
                int y = ROW_STUDENT.y + ROW_BLOCK_Y;
                // A fill value of 238 is nearly white, the faint print that the first search is
                // meant to miss.
                Imgproc.rectangle(card, new Point(x - W / 2, y - H / 2), new Point(x + W / 2 - 1, y + H / 2 - 1), new Scalar(FAINT, FAINT, FAINT), -1);
                for (int row = 0; row < ROW_DIGITS; row++) {
                    // Rows sit at y 116, 90 and 64. Row 0, the nearest the blocks, takes the last
                    // character of studentId.
                    int by = y - (H + 10) - row * (H + 12);
                    box(card, x, by, studentId.charAt(ROW_DIGITS - 1 - row) - '0' == digit);
                    Imgproc.putText(card, String.valueOf(digit), new Point(x - 4, by + 4), Imgproc.FONT_HERSHEY_PLAIN, 0.7, new Scalar(120, 120, 120), 1);
                }
            }
            // The row design replaces the column-style ID block, so nothing below is drawn.
            return card;
        }
        // Student ID block.
        for (int digit = 0; digit < 10; digit++) {
            // Rows run from y 60 to 294 in steps of 26, one per digit 0 to 9.
            int y = STUDENT.y + ID_FIRST_Y + digit * ID_STEP_Y;
            box(card, STUDENT.x + ID_BLOCK_X, y, true);
            for (int column = 0; column < DIGITS; column++) {
                // Columns sit at x 696, 662, 628 and 594. Column 0, beside the blocks, takes the
                // last character of studentId.
                int x = STUDENT.x + ID_BLOCK_X - (column + 1) * (W + ID_BLOCK_SPACE);
                boolean filled = studentId.charAt(DIGITS - 1 - column) - '0' == digit;
                box(card, x, y, filled);
                Imgproc.putText(card, String.valueOf(digit), new Point(x - 4, y + 4), Imgproc.FONT_HERSHEY_PLAIN, 0.7, new Scalar(120, 120, 120), 1);
            }
        }
        return card;
    }

    /** A W x H box centred on (x, y): solid when filled, else a thin grey outline. */
    private static void box(Mat card, int x, int y, boolean filled) {
        // With integer halves of 12 and 7, the box spans x - 12 to x + 11 and y - 7 to y + 6:
        // exactly 24 x 14 pixels.
        Point tl = new Point(x - W / 2, y - H / 2);
        Point br = new Point(x + W / 2 - 1, y + H / 2 - 1);
        if (filled) {
            Imgproc.rectangle(card, tl, br, CardImages.BLACK, -1);
        } else {
            Imgproc.rectangle(card, tl, br, new Scalar(150, 150, 150), 1);
        }
    }

    private static JSONObject rect(Rect r) throws Exception {
        // Gives x, y, width and height, the key names the layout uses for every rectangle.
        return new JSONObject().put("x", r.x).put("y", r.y).put("width", r.width).put("height", r.height);
    }
}
