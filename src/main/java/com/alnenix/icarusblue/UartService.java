/*
 * Binds in-process and drives one GATT connection to a receiver. connect opens it; the callback
 * then discovers services and writes the TX characteristic's CCCD to turn on notifications. Only a
 * successful descriptor write reports the link up to MainActivity. After that, each TX
 * notification goes to MainActivity as a raw frame, and writeRXCharacteristic sends frames the
 * other way. mBluetoothGatt is the one shared handle: each connect replaces it, and it is cleared
 * when its own connection reports a disconnect.
 */
package com.alnenix.icarusblue;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.UUID;

/**
 * The link to one receiver over its UART service: frames are written to the RX characteristic and
 * arrive as notifications of the TX characteristic. The link counts as up once those
 * notifications are enabled; MainActivity is told of it, of its loss and of every frame.
 */
public class UartService extends Service {
    private final String TAG = "UartService";

    public static final UUID MELODY_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID RX_CHAR_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID TX_CHAR_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * The current connection. It is null before the first connect, after connectGatt returns null,
     * and after this connection's disconnect callback.
     */
    private BluetoothGatt mBluetoothGatt;
    private final IBinder mBinder = new LocalBinder();

    /**
     * Lets a component bound in the same process call connect, disconnect and
     * writeRXCharacteristic directly on this instance.
     */
    public class LocalBinder extends Binder {
        UartService getService() {
            return UartService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.d(TAG, "onConnectionStateChange() status: " + status + " newState: " + newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Services can be read only once the connection is up; the next step runs in
                // onServicesDiscovered.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // The field is cleared only if the closed gatt is still the current one. That way
                // a late disconnect from an older connection does not drop a newer one stored by
                // connect.
                gatt.close();
                if (gatt == mBluetoothGatt) {
                    mBluetoothGatt = null;
                }
                // Called for every disconnect, whichever connection reported it.
                MainActivity.onLinkLost();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(MELODY_SERVICE_UUID);
            BluetoothGattCharacteristic txChar = service == null ? null : service.getCharacteristic(TX_CHAR_UUID);
            // If either the UART service or its TX characteristic is missing, the link is torn
            // down. That disconnect comes back through onConnectionStateChange and so ends in
            // onLinkLost.
            if (txChar == null) {
                Log.e(TAG, "UART service not found");
                gatt.disconnect();
                return;
            }
            // Both steps are needed. setCharacteristicNotification turns on delivery on the phone
            // side, and the CCCD write asks the receiver to send notifications; onDescriptorWrite
            // reports the result.
            gatt.setCharacteristicNotification(txChar, true);
            BluetoothGattDescriptor descriptor = txChar.getDescriptor(CCCD);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // The CCCD is the only descriptor this service writes, so success means notifications
            // are on. A failed write leaves the connection open but never reported up.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                MainActivity.onLinkUp();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications from any other characteristic are ignored.
            if (TX_CHAR_UUID.equals(characteristic.getUuid())) {
                MainActivity.onFrameReceived(characteristic.getValue());
            }
        }
    };

    public boolean connect(String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Returns false without Bluetooth hardware or without an address, and an existing
        // connection is then left as it is.
        if (adapter == null || address == null || address.isEmpty()) {
            return false;
        }
        // Only one connection is kept: an earlier one is closed before the new one replaces it.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
        }
        BluetoothDevice device = adapter.getRemoteDevice(address);
        // With autoConnect false this asks for a direct connection. The outcome arrives later in
        // onConnectionStateChange, so true only means the attempt started.
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        Log.d(TAG, "connect() " + address);
        return mBluetoothGatt != null;
    }

    /**
     * Only asks to disconnect; clearing the handle and onLinkLost follow in the callback.
     */
    public void disconnect() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }
    }

    public void writeRXCharacteristic(byte[] value) {
        // Read once into a local, so the check and the write use the same connection. Before
        // service discovery, getService finds nothing and the frame is dropped with a log line.
        BluetoothGatt gatt = mBluetoothGatt;
        BluetoothGattService service = gatt == null ? null : gatt.getService(MELODY_SERVICE_UUID);
        if (service == null) {
            Log.e(TAG, "writeRXCharacteristic() without a link");
            return;
        }
        BluetoothGattCharacteristic rxChar = service.getCharacteristic(RX_CHAR_UUID);
        rxChar.setValue(value);
        gatt.writeCharacteristic(rxChar);
    }
}
