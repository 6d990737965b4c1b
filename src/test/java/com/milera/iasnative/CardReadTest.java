/*
 * Drives full card recognition through the running Cordova app. Before each test, a layout JSON
 * for each of four card designs is written to a temp folder that a CardService serves, and digit
 * uploads are pointed at that service. Each read draws a card with FilledCard, frames it with
 * CardImages.photo, saves it, and passes the path to IasPluginTest.recognize. The tests then check
 * the JSON answer: option IDs per choice item, student ID digits, score digits, platform refusal,
 * and one direct ChoiceResult case.
 */
package com.milera.iasnative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import cardservice.CardService;

import com.milera.iasnative.entity.ChoiceResult;
import com.milera.iasnative.entity.Option;
import com.milera.wmketang3.CordovaTestSupport;
import com.milera.wmketang3.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CardReadTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private MainActivity activity;
    private CardService service;

    @Before
    public void startAppAndCardService() throws Exception {
        // The app must start and expose the plug-in before any recognize call can be routed to it.
        activity = CordovaTestSupport.startApp().get();
        assertNotNull(CordovaTestSupport.pluginManager(activity).getPlugin("IasPlugin"));
        File layouts = temp.newFolder("layouts");
        // Each layout is saved as <card>.json, one file per card number read in these tests.
        for (int card : new int[] {FilledCard.CARD_NUM, FilledCard.FAINT_ROW_CARD, FilledCard.OTHER_ITEM_CARD, FilledCard.MIXED_CARD}) {
            Files.write(new File(layouts, card + ".json").toPath(), FilledCard.layout(card).toString().getBytes("UTF-8"));
        }
        service = new CardService(layouts, 0);
        // Config.NUM_UPLOAD_HOST is static, so the score-box digits posted during recognition
        // reach this test's service.
        Config.NUM_UPLOAD_HOST = service.digitHost();
    }

    @After
    public void stopCardService() {
        service.stop();
    }

    /**
     * System.nanoTime keeps file names distinct within one temp folder. Every card is drawn with
     * score "75".
     */
    private JSONObject read(int card, int[] answers, String studentId, int from, PluginResult.Status expected) throws Exception {
        String image = CardImages.save(CardImages.photo(FilledCard.draw(card, answers, studentId, "75")),
                temp.getRoot(), "card-" + System.nanoTime() + ".png");
        return IasPluginTest.recognize(activity, image, "ssk1", service.host(), from, expected);
    }

    private JSONObject read(int[] answers, String studentId) throws Exception {
        return read(FilledCard.CARD_NUM, answers, studentId);
    }

    /**
     * Calls from platform 1, which the layouts' belong 1 accepts, and requires both an OK plugin
     * status and status 0 in the JSON.
     */
    private JSONObject read(int card, int[] answers, String studentId) throws Exception {
        JSONObject answer = read(card, answers, studentId, 1, PluginResult.Status.OK);
        assertEquals(answer.toString(), 0, answer.getInt("status"));
        return answer;
    }

    /** The exercise of the answer with the given ID, as Exam serialises it. */
    private static JSONObject exercise(JSONObject answer, int id) throws Exception {
        JSONArray exercises = answer.getJSONObject("exam").getJSONArray("exercises");
        for (int i = 0; i < exercises.length(); i++) {
            if (exercises.getJSONObject(i).getInt("exerciseID") == id) {
                return exercises.getJSONObject(i);
            }
        }
        // The failure message carries the whole answer, to show which exercises did come back.
        throw new AssertionError("no exercise " + id + " in " + answer);
    }

    /** The option IDs filled per item of the choice exercise. */
    private static String chosen(JSONObject answer) throws Exception {
        // 11 is the ID FilledCard.layout gives the choice exercise.
        JSONArray items = exercise(answer, 11).getJSONArray("items");
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < items.length(); i++) {
            // Each item becomes "num:[ids]"; for example item 2 with option D filled gives
            // "2:[1023]".
            out.append(items.getJSONObject(i).getString("num")).append(':').append(items.getJSONObject(i).getJSONArray("option")).append(' ');
        }
        return out.toString().trim();
    }

    @Test
    public void filledChoicesAreRead() throws Exception {
        // Answers {1, 3, 0, 2} give optionId(1,1) = 1011, optionId(2,3) = 1023, 1030 and 1042. The
        // second line moves every answer to check that positions are not fixed.
        assertEquals("1:[1011] 2:[1023] 3:[1030] 4:[1042]", chosen(read(new int[] {1, 3, 0, 2}, "0000")));
        assertEquals("1:[1012] 2:[1020] 3:[1031] 4:[1043]", chosen(read(new int[] {2, 0, 1, 3}, "0000")));
    }

    @Test
    public void anItemOfAnotherTypeBeforeTheChoicesLeavesTheirAnswersInPlace() throws Exception {
        for (int card : new int[] {FilledCard.OTHER_ITEM_CARD, FilledCard.MIXED_CARD}) {
            // The type-8 item "0" has no boxes and reads as an empty list, while items 1 to 4
            // still get their own options in both the vertical and the mixed order.
            assertEquals("0:[] 1:[1011] 2:[1023] 3:[1030] 4:[1042]", chosen(read(card, new int[] {1, 3, 0, 2}, "0000")));
        }
    }

    @Test
    public void aCardIsReadWhereTheDefaultLocaleWritesADecimalComma() throws Exception {
        // The photo is shrunk for the border search; the scale is formatted and parsed back.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals("1:[1011] 2:[1023] 3:[1030] 4:[1042]", chosen(read(new int[] {1, 3, 0, 2}, "0000")));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void studentIdBubblesAreRead() throws Exception {
        // Choices are left at 0 here; only the four ID columns vary.
        assertEquals("3071", read(new int[] {0, 0, 0, 0}, "3071").getString("studentID"));
    }

    @Test
    public void aStudentIdRowWithFaintBlocksIsReadOnTheRetry() throws Exception {
        // The faint blocks fail the first search; the retry strengthens the black and searches the row again.
        assertEquals("307", read(FilledCard.FAINT_ROW_CARD, new int[] {0, 0, 0, 0}, "307").getString("studentID"));
    }

    @Test
    public void scoreBoxDigitsGoToTheDigitServiceAndComeBack() throws Exception {
        JSONObject answer = read(new int[] {0, 0, 0, 0}, "0000");
        // The stand-in read the two red digits posted to it; recognize hands its answers on.
        JSONArray images = answer.getJSONArray("imageList");
        // One entry per score box, in box order, each tagged with position 1 or 2.
        assertEquals(2, images.length());
        for (int position = 1; position <= 2; position++) {
            JSONObject image = images.getJSONObject(position - 1);
            assertEquals(position, image.getInt("position"));
            assertEquals("2", image.getString("enum"));
            assertEquals("1", image.getString("subenum"));
            // "75".charAt(0) - '0' is 7 for position 1, and 5 for position 2.
            assertEquals("75".charAt(position - 1) - '0', image.getInt("num"));
        }
        // Exercise 21 is the written question, and its one item collects the digits in box order.
        assertEquals("[7,5]", exercise(answer, 21).getJSONArray("items").getJSONObject(0).getJSONArray("numList").toString());
    }

    @Test
    public void aCardOfAnotherPlatformIsRefused() throws Exception {
        // The layout says belong 1 (classroom); the caller is the study platform (from 2).
        JSONObject answer = read(FilledCard.CARD_NUM, new int[] {0, 0, 0, 0}, "0000", 2, PluginResult.Status.ERROR);
        // The plugin status is ERROR, and status 11 in the JSON identifies the refusal.
        assertEquals(11, answer.getInt("status"));
        assertEquals("无法识别课堂答题卡", answer.getString("msg"));
    }

    @Test
    public void aTwoOptionQuestionWithItsFirstOptionBlankReadsTheSecond() throws Exception {
        // W x H is 24 x 14 = 336 pixels per option.
        ChoiceResult question = new ChoiceResult(FilledCard.W, FilledCard.H);
        // A has no dark pixels; B has 300 of its 336.
        question.options = new Option[] {new Option(0, new Rect(0, 0, 24, 14), new Point(12, 7)), new Option(300, new Rect(36, 0, 24, 14), new Point(48, 7))};
        // Index 1 is the second option, B.
        assertEquals(Arrays.asList(1), question.getSingleChoiceResult2());
    }
}
