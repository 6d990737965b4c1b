/*
 * Drives Robolectric's Bluetooth shadows so the library sees a pen. The constructor registers a
 * named remote device whose GATT connections go to accept, which builds the pen's service, keeps
 * the library's GATT callback and puts Wire in front of it. Every write the library makes then
 * passes through Wire, which records it, may fail or hold it, and after acknowledging it calls
 * answer, which replies through send. The static helpers reset or preset the library's singletons
 * by reflection, and crc8 lets tests build or break frame checksums.
 */
package com.minobex.blepenlib;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Test-side stand-in for the BLE pen, played through Robolectric's Bluetooth shadows: a named
 * device that advertises, accepts the GATT connection with service fff0 (notify fff2, write fff3),
 * records and answers the commands written to it, and sends frames (0x02 type n payload CRC-8).
 */
public final class StandInPen {
    static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    static final UUID NOTIFY = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    static final UUID WRITE = UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb");
    /**
     * The client characteristic configuration descriptor, which a BLE client writes to turn
     * notifications on.
     */
    static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** Seconds since 2018-01-01 that the pen's clock answers with. */
    public static final int CLOCK_SECONDS = 86400;
    public static final String SERIAL = "PEN0000000012345";

    /**
     * The shadow device the library scans for and connects to.
     */
    public final BluetoothDevice device;
    /** Every command written to the pen, as upper-case hex. */
    public final List<String> written = new ArrayList<>();
    /** While set, the pen acknowledges a write only when releaseWrite() is called. */
    public boolean holdWrites;
    /** The next this many writes reach the pen but are answered with a GATT failure. */
    public int failWrites;
    /**
     * Acknowledgements kept while holdWrites is set, released oldest first, one per releaseWrite.
     */
    private final ArrayDeque<Runnable> heldWrites = new ArrayDeque<>();
    private final BluetoothAdapter adapter;
    /**
     * gatt, app and notifyCharacteristic are set by accept for the latest connection; send and
     * sendRaw need them, so frames can be sent only after the library has connected.
     */
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notifyCharacteristic;

    public StandInPen(String name, String mac) {
        // The adapter is switched on in its shadow, since a scan needs an enabled adapter.
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        // Robolectric calls accept when the library opens a GATT connection to this device.
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /**
     * The library's state after BlePenManager.init accepted a licence (tests begin behind the
     * licence check): fresh singletons that hold the application context.
     */
    public static void libraryBehindLicenceCheck(Context context) throws ReflectiveOperationException {
        set(BlePenStreamManager.class, null, "mBlePenStreamManager", null);
        set(BlePenManager.class, null, "instance", null);
        set(BlePenManager.class, BlePenManager.getInstance(), "mContext", context.getApplicationContext());
    }

    /** Drops the library opened behind the licence check, so no later test in this sandbox starts there. */
    public static void closeLibrary() throws ReflectiveOperationException {
        set(BlePenStreamManager.class, null, "mBlePenStreamManager", null);
        set(BlePenManager.class, null, "instance", null);
    }

    private static void set(Class<?> type, Object target, String name, Object value) throws ReflectiveOperationException {
        // Static fields are set with a null target; setAccessible reaches private fields.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    public void advertise() {
        // RSSI -50 and no scan record; the name the scan reports comes from the device named in
        // the constructor.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0));
    }

    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // The notify characteristic carries the pen's frames and carries the configuration
        // descriptor, so enabling notifications can succeed.
        notifyCharacteristic = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notifyCharacteristic.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notifyCharacteristic);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        // Registered so that service discovery finds fff0 with both characteristics.
        shadow.addDiscoverableService(service);
        // Lets the shadow accept the library's request to enable notifications on fff2.
        shadow.allowCharacteristicNotification(notifyCharacteristic);
        // The callback the library gave connectGatt is swapped for Wire, so every event and write
        // passes through the pen first.
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Wire());
        // Posted rather than run here, so the connection is reported on the main looper after
        // accept has returned.
        new Handler(Looper.getMainLooper()).post(() -> shadow.notifyConnection(device.getAddress()));
    }

    public void releaseWrite() {
        // Acknowledges the oldest held write and runs its answer; throws NoSuchElementException if
        // none is held.
        heldWrites.remove().run();
    }

    /** Sends one notification frame whose CRC is made here. */
    public void send(int type, int... payload) {
        // The header, type, length and CRC bytes add four to the payload, so send(0x90, 0) makes
        // five bytes: 02, 90, 01, 00 and the CRC.
        byte[] frame = new byte[payload.length + 4];
        frame[0] = 0x02;
        frame[1] = (byte) type;
        frame[2] = (byte) payload.length;
        for (int i = 0; i < payload.length; i++) {
            frame[i + 3] = (byte) payload[i];
        }
        // The CRC covers every byte before it, the header included.
        frame[frame.length - 1] = (byte) crc8(frame, frame.length - 1);
        sendRaw(frame);
    }

    public void sendRaw(byte[] frame) {
        notifyCharacteristic.setValue(frame);
        // Delivered straight to the library's callback on the calling thread, not posted.
        app.onCharacteristicChanged(gatt, notifyCharacteristic, frame);
    }

    /** CRC-8/ITU (poly 0x07, init 0, xorout 0x55) over the first length bytes. */
    public static int crc8(byte[] data, int length) {
        // For the single byte 0x00 the register stays 0 through every shift, so the result is
        // 0x55.
        int crc = 0;
        for (int i = 0; i < length; i++) {
            crc ^= data[i] & 0xff;
            for (int bit = 0; bit < 8; bit++) {
                // Shift left, and when the top bit was set XOR in the polynomial; the mask keeps
                // crc within one byte.
                crc = (crc & 0x80) != 0 ? ((crc << 1) ^ 0x07) & 0xff : (crc << 1) & 0xff;
            }
        }
        return crc ^ 0x55;
    }

    private void answer(byte[] command) {
        // Switches on the type byte; each reply's type is the command's with the high bit set
        // (0x14 gives 0x94), and other commands get no reply.
        switch (command[1]) {
            case 0x14: // serial number
                // The serial goes as one byte per character, 16 bytes.
                int[] serial = new int[SERIAL.length()];
                for (int i = 0; i < serial.length; i++) {
                    serial[i] = SERIAL.charAt(i);
                }
                send(0x94, serial);
                break;
            case 0x18: // pen info: battery 87, memory 12, no offline data, software 2.1.3, hardware 1.0.2
                send(0x98, 87, 12, 0, 0, 0, 0, 0x13, 2, 0x02, 1);
                break;
            case 0x15: // clock
                // Four bytes, lowest first: 86400 = 0x15180 goes as 0x80, 0x51, 0x01, 0x00.
                send(0x95, CLOCK_SECONDS & 0xff, (CLOCK_SECONDS >> 8) & 0xff, (CLOCK_SECONDS >> 16) & 0xff, CLOCK_SECONDS >>> 24);
                break;
            case 0x10: // hover mode
                send(0x90, 0);
                break;
            case 0x12: // standard mode
                send(0x92, 0);
                break;
            case 0x08: // location: in the boot area, ready for firmware
                send(0x88, 0x01);
                break;
            default:
                break;
        }
    }

    /** Passes the GATT events on to the library, keeping and answering what it writes. */
    private final class Wire extends BluetoothGattCallback {
        /**
         * Connection, discovery, descriptor and MTU events go to the library unchanged.
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            app.onMtuChanged(g, mtu, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            // Copied so the command recorded and answered is the one that was written, even if the
            // characteristic's value changes while the acknowledgement is held.
            byte[] command = characteristic.getValue().clone();
            StringBuilder hex = new StringBuilder();
            for (byte b : command) {
                hex.append(String.format(Locale.ROOT, "%02X", b & 0xff));
            }
            written.add(hex.toString());
            // A failed write is recorded but gets neither a success acknowledgement nor an answer.
            if (failWrites > 0) {
                failWrites--;
                app.onCharacteristicWrite(g, characteristic, BluetoothGatt.GATT_FAILURE);
                return;
            }
            // The acknowledgement goes first and the answer after it, so the library sees its
            // write finished before the reply arrives.
            Runnable ack = () -> {
                app.onCharacteristicWrite(g, characteristic, status);
                answer(command);
            };
            if (holdWrites) {
                heldWrites.add(ack);
            } else {
                ack.run();
            }
        }
    }
}
