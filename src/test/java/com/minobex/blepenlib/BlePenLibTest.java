/*
 * Robolectric tests of the pen library, each played against a StandInPen: the licence check,
 * scanning, connecting, stream decoding, the command queue, lost-packet recovery and firmware
 * upload. openStream puts the library behind the licence check, lets the pen advertise, scans,
 * connects on the first result and opens the pen stream. Along the way it records callbacks as
 * strings in events and decoded points in coords. Tests then push frames with pen.send or
 * pen.sendRaw and read pen.written for the commands the library sent; idle advances the main
 * looper so posted work runs. The @After hook clears the library's singletons so no test inherits
 * another's state.
 */
package com.minobex.blepenlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Looper;

import com.minobex.blepenlib.callback.BleGattCallback;
import com.minobex.blepenlib.callback.BlePenStreamCallback;
import com.minobex.blepenlib.callback.BleScanCallback;
import com.minobex.blepenlib.callback.BleUpdateCallback;
import com.minobex.blepenlib.data.BleDevice;
import com.minobex.blepenlib.data.CoordinateInfo;
import com.minobex.blepenlib.exception.BleException;
import com.minobex.blepenlib.security.VerifyUtil;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class BlePenLibTest {
    /**
     * The address given to the pen; the scan and connect events are expected to report it.
     */
    private static final String MAC = "00:11:22:33:44:55";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Callback events rendered as strings in arrival order, for exact-list assertions.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Every point delivered to onCoordDraw.
     */
    private final List<CoordinateInfo> coords = new ArrayList<>();
    private StandInPen pen;

    @Before
    public void pen() {
        // A fresh pen for each test, so written is empty and holdWrites and failWrites start off.
        pen = new StandInPen("TD-602-12345", MAC);
    }

    @After
    public void closeLibrary() throws Exception {
        // Clears the singletons that openStream presets, so no later test runs with the manager
        // this test set up.
        StandInPen.closeLibrary();
    }

    private static void idle(int millis) {
        // Moves the main looper's clock forward by millis and runs every task due by then; posted
        // answers, timeouts and retries all happen this way in these tests.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void initRefusesTheShippedKeyAndForeignLicencesWhileVerifyChecksSignatures() throws Exception {
        // An empty licence is refused.
        assertFalse(BlePenManager.getInstance().init(context, new byte[0]));

        // Licence text without its closing tag: the signed form adds only the tag, and the sent
        // form adds the signature element before the tag.
        String fields = "<license>\n    <bundleId>" + context.getPackageName() + "</bundleId>\n    <authId>1</authId>\n"
                + "    <secret>s</secret>\n    <expiredDate>20991231</expiredDate>";
        String signed = fields + "\n</license>";
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair keys = generator.generateKeyPair();
        Signature signature = Signature.getInstance("SHA1WithRSA");
        signature.initSign(keys.getPrivate());
        // The signature covers the licence as it reads without its signature element, which is
        // what subStringSign has to return for verify to pass.
        signature.update(signed.getBytes());
        String sign = VerifyUtil.bytesToHex(signature.sign());
        String licence = fields + "\n    <signature value=\"" + sign + "\"/>\n</license>";
        // The public key is passed as hex of its encoded form, the same form verify is given here.
        String publicKey = VerifyUtil.bytesToHex(keys.getPublic().getEncoded());

        assertTrue(VerifyUtil.verify(VerifyUtil.subStringSign(licence), publicKey, sign));
        // Changing one field value after signing makes the same signature fail.
        assertFalse(VerifyUtil.verify(VerifyUtil.subStringSign(licence.replace("20991231", "21001231")), publicKey, sign));
        // Signed, but not by the SDK's licence key: refused, and the library stays closed.
        assertFalse(BlePenManager.getInstance().init(context, licence.getBytes(StandardCharsets.UTF_8)));
        // A refused init leaves the manager without a context.
        assertNull(BlePenManager.getInstance().getmContext());
        // Scanning while the library is closed reports a failed start and nothing else.
        BlePenManager.getInstance().scan(new ScanRecorder());
        assertEquals(Arrays.asList("scanStarted false"), events);
    }

    @Test
    public void streamScansConnectsReportsPenInfoAndTurnsFramesIntoStrokes() throws Exception {
        // openStream has already run the open sequence, so the connection and the pen's first
        // answers are already in events.
        BleDevice device = openStream();
        assertTrue(BlePenStreamManager.getInstance().isConnected(device));
        // The version, serial and battery lines are the replies from StandInPen.answer as the
        // library reports them.
        assertEquals(Arrays.asList("scanStarted true", "scanning TD-602-12345 " + MAC, "connectSuccess " + MAC,
                "version 1.0.2 2.1.3 " + StandInPen.SERIAL, "battery 87 12 0", "open true"), events);
        // The first two commands written are frames of types 0x14 and 0x18, the serial-number and
        // pen-info requests that answer() replies to.
        assertEquals(Arrays.asList("02140080", "0218007C"), pen.written.subList(0, 2));

        // page address 2.1.0.5, pen down (stroke 1), absolute point (300, 400), two offsets, pen up
        int[] strokes = {0x03, 0x05, 0x00, 0x00, 0x01, 0x00, 0x02, 0x00,
                0x09, 1, 0, 0, 0, 0, 0, 0,
                0x0C, 100, 0x04, 300 & 0xff, 300 >> 8, 400 & 0xff, 400 >> 8,
                0x16, 90, 0x04, 5, -3, 80, 0x04, -2, 7,
                0x0F, 0, 0, 0, 0, 0};
        // send wraps the payload in a frame with a valid CRC, and idle lets the decoded points
        // reach onCoordDraw.
        pen.send(0x9F, strokes);
        idle(50);
        // Each entry is state, page address, x and y; each offset is added to the previous point,
        // so (300, 400) plus (5, -3) gives (305, 397), and adding (-2, 7) gives (303, 404).
        assertEquals("-26 2.1.0.5 0 0|-114 2.1.0.5 300 400|-114 2.1.0.5 305 397|-114 2.1.0.5 303 404|-25 2.1.0.5 0 0",
                strokes());

        coords.clear();
        strokes[0] = 0x0B; // the next packet, with its CRC broken: dropped
        // The frame is built by hand, as send does, so its checksum can be spoiled before it goes
        // out.
        byte[] frame = new byte[strokes.length + 4];
        frame[0] = 0x02;
        frame[1] = (byte) 0x9F;
        frame[2] = (byte) strokes.length;
        for (int i = 0; i < strokes.length; i++) {
            frame[i + 3] = (byte) strokes[i];
        }
        // crc8 over every byte but the last, with the low bit flipped so the checksum no longer
        // matches.
        frame[frame.length - 1] = (byte) (StandInPen.crc8(frame, frame.length - 1) ^ 0x01);
        pen.sendRaw(frame);
        idle(50);
        // A frame whose checksum fails yields no points.
        assertEquals("", strokes());
        // Flipping the bit back makes the same frame valid again; its five entries (pen down,
        // three points, pen up) are drawn.
        frame[frame.length - 1] ^= 0x01;
        pen.sendRaw(frame);
        idle(50);
        assertEquals(5, coords.size());
    }

    @Test
    public void modeMemoryAndClockCommandsGoOutAsDocumentedFramesOneAtATime() throws Exception {
        openStream();
        // Drops the open sequence's commands so only the ones below are checked.
        pen.written.clear();
        // From here the pen holds each acknowledgement until releaseWrite is called, which exposes
        // the library sending one command at a time.
        pen.holdWrites = true;
        BlePenStreamManager manager = BlePenStreamManager.getInstance();
        // Reference time, parsed in the default time zone; the clock commands are checked relative
        // to it.
        long base = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS").parse("2018-01-01 00:00:00 000").getTime();
        manager.setHoverMode();
        manager.setStandMode();
        manager.clearMemoryCache();
        manager.getPenRTC();
        // 1000 * 1000 ms puts the requested time 1000 s after base.
        manager.setPenRTC(base + 1000 * 1000L);
        idle(100);
        // Five commands are queued, but while the first write is unacknowledged only that one has
        // gone out.
        assertEquals(Arrays.asList("021000D4"), pen.written);
        for (int i = 0; i < 4; i++) {
            // Each acknowledgement lets the next queued command out, so after release i the list
            // holds i + 2 commands.
            pen.releaseWrite();
            idle(100);
            assertEquals(i + 2, pen.written.size());
        }
        // Acknowledges the last command, so no write stays held.
        pen.releaseWrite();
        idle(100);
        // The leading bytes of the set-clock frame, so that crc8 supplies its CRC instead of the
        // expected string hard-coding it.
        byte[] setClock = {0x02, 0x16, 0x04, (byte) 0xE9, 0x03, 0x00, 0x00};
        assertEquals(Arrays.asList("021000D4", "021200FE", "021700BF", "02150095",
                String.format("021604E9030000%02X", StandInPen.crc8(setClock, setClock.length))), pen.written);
        // The clock reply follows the acknowledgement of the get-clock write; the library reports
        // base plus the pen's seconds in milliseconds, so 86400 s gives base + 86 400 000.
        assertTrue(events.contains("time " + (base + StandInPen.CLOCK_SECONDS * 1000L)));
    }

    @Test
    public void aFailedWriteIsWrittenAgainAheadOfTheCommandsQueuedBehindIt() throws Exception {
        openStream();
        pen.written.clear();
        // Only the first write is answered with a failure; it still shows up in written.
        pen.failWrites = 1;
        BlePenStreamManager manager = BlePenStreamManager.getInstance();
        manager.setHoverMode();
        manager.setStandMode();
        manager.getPenRTC();
        idle(100);
        // The hover-mode frame appears twice: the failed write is sent again before the stand-mode
        // and clock commands queued behind it go out.
        assertEquals(Arrays.asList("021000D4", "021000D4", "021200FE", "02150095"), pen.written);
    }

    @Test
    public void packagesLostAcrossTheWrapFrom31To0AreAskedForAndDrawnInOrder() throws Exception {
        openStream();
        pen.written.clear();
        // Package numbers run from 0 to 31, so after 30 come 31 and 0; sending 1 first leaves a
        // gap across the wrap.
        point(0x9F, 30, 300);
        point(0xDF, 1, 301); // 31 and 0 lost: the answer asks for both
        // The two missing packets then arrive as ordinary 0x9F packets.
        point(0x9F, 31, 302);
        point(0x9F, 0, 303);
        // The expected request frame without its CRC, which crc8 supplies.
        byte[] ask = {0x02, 0x1F, 0x03, 0x02, 0x1F, 0x00};
        // A single request is written for the whole gap.
        assertEquals(Arrays.asList(String.format("021F03021F00%02X", StandInPen.crc8(ask, ask.length))), pen.written);
        List<Integer> xs = new ArrayList<>();
        for (CoordinateInfo c : coords) {
            xs.add(c.coordX);
        }
        // The points come out in package order across the wrap (30, 31, 0, then 1), so x runs 300,
        // 302, 303, 301 rather than in arrival order.
        assertEquals(Arrays.asList(300, 302, 303, 301), xs);
    }

    @Test
    public void aFirmwareBootBlockThatTheBootAreaDoesNotAnswerIsWrittenAgain() throws Exception {
        openStream();
        // A firmware archive built in memory, with one entry holding one hex line.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("1.txt"));
            out.write("024201003C\n".getBytes(StandardCharsets.US_ASCII));
        }
        // Serves the archive on a loopback address; port 0 lets the system pick a free port, which
        // is read back when building the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Every request gets the same archive with its exact length.
            exchange.sendResponseHeaders(200, zip.size());
            exchange.getResponseBody().write(zip.toByteArray());
            exchange.close();
        });
        server.start();
        try {
            pen.written.clear();
            // The callback ignores progress; the upload is judged only by what reaches
            // pen.written.
            BlePenStreamManager.getInstance().updata("http://127.0.0.1:" + server.getAddress().getPort() + "/firmware.zip",
                    new BleUpdateCallback() {
                        @Override
                        public void onUpdateStart() {
                        }

                        @Override
                        public void onUpdating(int step, String message, int progress) {
                        }

                        @Override
                        public void onUpdateFinished(int result, String message) {
                        }
                    });
            // The download needs real time, so each turn sleeps 10 ms and idles the looper 10 ms,
            // for at most 500 turns, until the block has been written.
            for (int i = 0; i < 500 && !pen.written.contains("024201003C"); i++) {
                Thread.sleep(10);
                idle(10);
            }
            idle(250); // the pen leaves the block unanswered for 200 ms
            // First comes the location command, which the pen answers with the boot area, then the
            // block twice: answer() has no reply for it, so the library writes it again.
            assertEquals(Arrays.asList("0208002B", "024201003C", "024201003C"), pen.written);
        } finally {
            // Stops the server even when an assertion fails.
            server.stop(0);
        }
    }

    /** One packet of the given number and type holding one absolute point (x, 100). */
    private void point(int type, int packageNum, int x) {
        // The package number goes in the upper bits with 4 below it, so package 30 gives 30 << 3 |
        // 4 = 244; x goes as low byte then high byte (300 as 44 and 1), and y is fixed at 100.
        pen.send(type, packageNum << 3 | 4, 100, 0x04, x & 0xff, x >> 8, 100, 0);
        idle(50);
    }

    private BleDevice openStream() throws Exception {
        // Skips the licence check by presetting the library's singletons.
        StandInPen.libraryBehindLicenceCheck(context);
        // Puts the pen's scan result into the shadow scanner so the scan below finds it.
        pen.advertise();
        BlePenStreamManager manager = BlePenStreamManager.getInstance();
        // A one-element array lets the anonymous callback hand back the device it found; it stays
        // null if no result arrives.
        BleDevice[] found = new BleDevice[1];
        manager.scan(new ScanRecorder() {
            @Override
            public void onScanning(BleDevice bleDevice) {
                super.onScanning(bleDevice);
                found[0] = bleDevice;
                // Stops scanning at the first device reported, then connects to it.
                manager.cancelScan();
                manager.connect(bleDevice, new BleGattCallback() {
                    @Override
                    public void onStartConnect() {
                    }

                    @Override
                    public void onConnectFail(BleDevice bleDevice, BleException exception) {
                        events.add("connectFail " + exception);
                    }

                    @Override
                    public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                        events.add("connectSuccess " + bleDevice.getMac());
                    }

                    @Override
                    public void onDisConnected(boolean active, BleDevice device, BluetoothGatt gatt, int status) {
                        events.add("disconnected " + active);
                    }
                });
            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
            }
        });
        // Runs the scan and the posted connection steps before the stream is opened.
        idle(100);
        // Depends on the connection made above; if the scan found nothing, found[0] is null here.
        manager.openPenStream(found[0], new BlePenStreamCallback() {
            @Override
            public void onOpenPenStreamStatus(boolean isOpen, String message) {
                events.add("open " + isOpen);
            }

            @Override
            public void onCoordDraw(CoordinateInfo info) {
                coords.add(info);
            }

            @Override
            public void onVersionAndserialNumber(String hardVersion, String softVersion, String serialNumber) {
                events.add("version " + hardVersion + " " + softVersion + " " + serialNumber);
            }

            @Override
            public void onRemainBatteryAndMemory(int battery, int memory, int offLine) {
                events.add("battery " + battery + " " + memory + " " + offLine);
            }

            @Override
            public void onWarnActiveReport(int warn) {
                events.add("warn " + warn);
            }

            @Override
            public void onCurrentTime(long currentTime) {
                events.add("time " + currentTime);
            }
        });
        // Two seconds of looper time for the open sequence, whose events the stream test then
        // checks.
        idle(2000);
        return found[0];
    }

    private String strokes() {
        StringBuilder sb = new StringBuilder();
        for (CoordinateInfo c : coords) {
            // Each point as state, page, x and y, with | between points; with no points the result
            // is an empty string.
            sb.append(sb.length() > 0 ? "|" : "").append(c.state).append(' ').append(c.pageAddress)
                    .append(' ').append(c.coordX).append(' ').append(c.coordY);
        }
        return sb.toString();
    }

    /**
     * Records scan callbacks into events; openStream subclasses it to connect as well.
     */
    private class ScanRecorder extends BleScanCallback {
        @Override
        public void onScanStarted(boolean success) {
            events.add("scanStarted " + success);
        }

        @Override
        public void onScanning(BleDevice bleDevice) {
            events.add("scanning " + bleDevice.getName() + " " + bleDevice.getMac());
        }

        @Override
        public void onScanFinished(List<BleDevice> scanResultList) {
            events.add("scanFinished " + scanResultList.size());
        }
    }
}
