/*
 * Stand-in for the IcarusBlue receiver, a Bluetooth LE device with 4 outputs (8 on the PLUS),
 * hooked into Robolectric's Bluetooth shadows. It advertises the UART service with the local name
 * "IcaBlue" while in range, takes GATT connections, sees each frame written to its RX
 * characteristic and answers on its TX characteristic (notifications), posted to the main looper.
 *
 * Frames (ASCII unless said), request -> reply:
 *   "V"                      -> "V,<model P or 4>,<software number>,<bootloader>,<software>,<firmware>"
 *   "1C".."4C"               -> the button's config record: "1C".."4C" + 16 bytes:
 *                               2 function bits (1 unsafe, 2 switch), 3-4 icon (two hex digits),
 *                               5 '1' on, 6 timer type, 7-14 timer (eight hex digits),
 *                               15 '0' | interlock bits, 16-17 '0' | or-function bits (64: visible)
 *   "1c".."4c" + 16 bytes    -> stores the record (bytes as sent, bit 0x20 set), answers it as stored
 *   'M', 0x20 + row          -> memory row 0..8: 'M', 0x20 + row + 16 bytes. Row 0 undervoltage:
 *                               2 display mode, 3-5 volts as tens, units, tenths, 6 '1' blocking;
 *                               rows 2-5 the config records of buttons 5-8; row 8: 2-9 '0' | the
 *                               interlock bits of buttons 1-8 with buttons 5-8
 *   'm', 0x20 + row + 16     -> stores the row, answers it as stored
 *   "D1" / "D0"              -> opens / closes the output stream, answered alike
 *   'A','D', 1-4 outputs, '0', 5-8 outputs, ..., 19 package counter (a byte)
 *                            -> 'A','S', 1-4 outputs, '0', 5-8 outputs, 11-13 voltage in tenths,
 *                               14 the package counter, 15 '0' | buttons 1-4 seen held,
 *                               16 '0' | buttons 5-8 seen held
 *   "OB"                     -> "OB", in the bootloader
 *   "OS"                     -> "OS", programming starts at part 0
 *   "OP" + part (4 hex) + Intel HEX record -> "OA" + part when it is the next part (or the one
 *                               taken last) and its checksum holds, else "ON" + part
 *   "OE"                     -> "OE", programming ends; the image is kept
 */
package com.alnenix.icarusblue.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import com.alnenix.icarusblue.UartService;

import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class ReceiverStandIn {
    public final String address;
    public final boolean plus;
    public final byte[][] config = new byte[4][];
    public final byte[][] memory = new byte[9][];
    public final boolean[] outputs = new boolean[8];
    public final boolean[] held = new boolean[8];
    public double voltage = 12.6;
    public boolean streamOpen = true;
    public boolean inRange = false;
    /** false: frames are taken but not answered, as by a receiver that hangs. */
    public boolean answering = true;
    public boolean inBootloader = false;
    /** The data of the image parts taken since the last "OS". */
    public final ByteArrayOutputStream image = new ByteArrayOutputStream();
    public boolean imageComplete = false;
    public int connections = 0;
    /** A part number to reject once, as a part that arrived damaged. */
    public int rejectPartOnce = -1;
    private int nextPart = 0;
    private boolean programming = false;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final BluetoothDevice device;
    private final BluetoothGattService service;
    private final BluetoothGattCharacteristic tx;
    private BluetoothGatt gatt;
    private BluetoothGattCallback appCallback;

    public ReceiverStandIn(String address, boolean plus) {
        this.address = address;
        this.plus = plus;
        for (int button = 1; button <= 8; button++) {
            byte[] rec = (button <= 4 ? button + "C" : "M" + (char) (0x1D + button)).concat("0" + String.format("%02x", button) + "1000000000000").getBytes(StandardCharsets.US_ASCII);
            if (button <= 4) config[button - 1] = rec; else memory[button - 3] = rec;
        }
        for (int row : new int[]{0, 1, 6, 7, 8}) {
            memory[row] = ("M" + (char) (0x20 + row) + "0000000000000000").getBytes(StandardCharsets.US_ASCII);
        }
        System.arraycopy("1115".getBytes(StandardCharsets.US_ASCII), 0, memory[0], 2, 4);

        service = new BluetoothGattService(UartService.MELODY_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(UartService.RX_CHAR_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        tx = new BluetoothGattCharacteristic(UartService.TX_CHAR_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        tx.addDescriptor(new BluetoothGattDescriptor(UartService.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(tx);

        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName("IcaBlue");
        shadowOf(device).setGattConnectionInterceptor(newGatt -> main.post(() -> accept(newGatt)));
    }

    /** The config record of button 1..8 (buttons 5-8 are memory rows 2-5). */
    public byte[] record(int button) {
        return button <= 4 ? config[button - 1] : memory[button - 3];
    }

    /** Puts the receiver in or out of range; in range it advertises every 250 ms. */
    public void setInRange(boolean inRange) {
        boolean start = inRange && !this.inRange;
        this.inRange = inRange;
        if (start) {
            advertise();
        }
    }

    public boolean isConnected() {
        return gatt != null;
    }

    /** The link breaks, as when the receiver loses power. */
    public void dropLink() {
        if (gatt != null) {
            shadowOf(gatt).notifyDisconnection(address);
        }
    }

    private void advertise() {
        if (!inRange) {
            return;
        }
        byte[] name = "IcaBlue".getBytes(StandardCharsets.US_ASCII);
        ByteBuffer adv = ByteBuffer.allocate(3 + 18 + 2 + name.length).order(ByteOrder.LITTLE_ENDIAN);
        adv.put(new byte[]{2, 0x01, 0x06, 17, 0x07});
        adv.putLong(UartService.MELODY_SERVICE_UUID.getLeastSignificantBits());
        adv.putLong(UartService.MELODY_SERVICE_UUID.getMostSignificantBits());
        adv.put((byte) (name.length + 1)).put((byte) 0x09).put(name);
        // The signal strength is fixed at -50 for every result, whereas a real scan reports the
        // measured value each time.
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(adv.array()), -50, System.nanoTime());
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
            boolean matches = scan.scanFilters().isEmpty();
            for (ScanFilter filter : scan.scanFilters()) {
                matches |= filter.matches(result);
            }
            if (matches && scan.scanCallback() != null) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
        main.postDelayed(this::advertise, 250);
    }

    private void accept(BluetoothGatt newGatt) {
        if (!inRange) {
            // Fails the connection at once, whereas Android reports a failed direct connection to
            // an absent device only after a timeout.
            shadowOf(device).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);
            return;
        }
        gatt = newGatt;
        connections++;
        appCallback = shadowOf(newGatt).getGattCallback();
        shadowOf(newGatt).addDiscoverableService(service);
        shadowOf(newGatt).allowCharacteristicNotification(tx);
        shadowOf(newGatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                if (newState == BluetoothProfile.STATE_DISCONNECTED && g == gatt) {
                    gatt = null;
                    streamOpen = true;
                    Arrays.fill(outputs, false);
                    Arrays.fill(held, false);
                }
                appCallback.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                appCallback.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                appCallback.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                byte[] frame = characteristic.getValue().clone();
                main.post(() -> take(frame));
                appCallback.onCharacteristicWrite(g, characteristic, status);
            }
        });
        shadowOf(newGatt).notifyConnection(address);
    }

    private void reply(byte[] frame) {
        BluetoothGatt link = gatt;
        if (link != null && answering) {
            tx.setValue(frame);
            // Answers reach the app's callback on the main looper, whereas Android delivers GATT
            // callbacks on a binder thread unless a handler was given.
            appCallback.onCharacteristicChanged(link, tx, frame);
        }
    }

    private void reply(String frame) {
        reply(frame.getBytes(StandardCharsets.US_ASCII));
    }

    /** Takes one frame written by the app. */
    void take(byte[] f) {
        String text = new String(f, StandardCharsets.US_ASCII);
        if (f.length == 1 && f[0] == 'V') {
            reply("V," + (plus ? "P" : "4") + ",12,B1.04,IB" + (plus ? "P" : "") + " 2.3,FW 1.7");
        } else if (f.length == 2 && f[1] == 'C' && f[0] >= '1' && f[0] <= '4') {
            reply(config[f[0] - '1']);
        } else if (f.length >= 18 && f[1] == 'c' && f[0] >= '1' && f[0] <= '4') {
            byte[] rec = Arrays.copyOf(f, 18);
            rec[1] = 'C';
            config[f[0] - '1'] = rec;
            reply(rec);
        } else if (f.length == 2 && f[0] == 'M' && f[1] >= 0x20 && f[1] <= 0x28) {
            reply(memory[f[1] - 0x20]);
        } else if (f.length >= 18 && f[0] == 'm' && f[1] >= 0x20 && f[1] <= 0x28) {
            byte[] rec = Arrays.copyOf(f, 18);
            rec[0] = 'M';
            memory[f[1] - 0x20] = rec;
            reply(rec);
        } else if (text.equals("D1") || text.equals("D0")) {
            streamOpen = text.equals("D1");
            reply(text);
        } else if (f.length == 20 && f[0] == 'A' && f[1] == 'D') {
            int[] positions = {2, 3, 4, 5, 7, 8, 9, 10};
            byte[] status = "AS000000000000000".getBytes(StandardCharsets.US_ASCII);
            for (int i = 0; i < 8; i++) {
                held[i] = f[positions[i]] == '1';
                outputs[i] = held[i] && (plus || i < 4);
                status[positions[i]] = (byte) (outputs[i] ? '1' : '0');
                status[15 + i / 4] |= held[i] ? 1 << (i % 4) : 0;
            }
            System.arraycopy(String.format("%03d", Math.round(voltage * 10)).getBytes(StandardCharsets.US_ASCII), 0, status, 11, 3);
            status[14] = f[19];
            reply(status);
        } else if (text.equals("OB")) {
            inBootloader = true;
            reply(text);
        } else if (text.equals("OS") && inBootloader) {
            programming = true;
            nextPart = 0;
            image.reset();
            imageComplete = false;
            reply(text);
        } else if (text.startsWith("OP") && f.length > 7) {
            String part = text.substring(2, 6);
            int number = Integer.parseInt(part, 16);
            byte[] data = programming && number != rejectPartOnce ? hexRecord(text.substring(6)) : null;
            rejectPartOnce = number == rejectPartOnce ? -1 : rejectPartOnce;
            if (data != null && number == nextPart) {
                image.write(data, 0, data.length);
                imageComplete = text.substring(6).equals(":00000001FF");
                nextPart++;
                reply("OA" + part);
            } else {
                reply((data != null && number == nextPart - 1 ? "OA" : "ON") + part);
            }
        } else if (text.equals("OE")) {
            programming = false;
            inBootloader = false;
            reply(text);
        }
    }

    /** The data bytes of an Intel HEX record, or null when its form or checksum is wrong. */
    private static byte[] hexRecord(String record) {
        if (!record.startsWith(":") || record.length() < 11 || record.length() % 2 == 0) {
            return null;
        }
        byte[] bytes = new byte[(record.length() - 1) / 2];
        int sum = 0;
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(record.substring(1 + 2 * i, 3 + 2 * i), 16);
            sum += bytes[i];
        }
        if ((sum & 0xFF) != 0 || (bytes[0] & 0xFF) != bytes.length - 5) {
            return null;
        }
        return Arrays.copyOfRange(bytes, 4, 4 + (bytes[0] & 0xFF));
    }
}
