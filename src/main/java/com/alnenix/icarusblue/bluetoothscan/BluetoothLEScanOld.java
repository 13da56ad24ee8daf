/*
 * Holds one shared legacy LE scan callback that reports each device once, by address, to
 * MainActivity's BluetoothScanItemFound listener. Each result starts a low-priority thread whose
 * only job is to post the work to a Handler. The duplicate check, the list update and the listener
 * call therefore all run one at a time on the Handler's looper thread. A short name is taken from
 * the raw advertisement bytes when three bytes at one of two fixed offsets match.
 */
package com.alnenix.icarusblue.bluetoothscan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.util.Log;

import com.alnenix.icarusblue.MainActivity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class BluetoothLEScanOld {

    public static final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        final String TAG = "BluetoothLEScanOld";
        // The no-argument Handler constructor binds to the looper of the thread that first loads
        // this class, so that thread must have a looper, such as the main thread.
        private Handler mUiHandler = new Handler();
        // This list is touched only inside posted runnables, so it is read and written on the
        // handler's thread alone.
        private List<BluetoothDevice> bluetoothScanResultList = new ArrayList<>();

        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    mUiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (isAlreadyAdded(device)) {
                                return;
                            }
                            // The device is added even when no listener is set; the list is never
                            // cleared here, so each address is reported at most once per process.
                            bluetoothScanResultList.add(device);
                            if(MainActivity.bluetoothScanItemFound != null) {

                                StringBuilder buffer = new StringBuilder();
                                // Each byte is logged as two hex digits followed by " | "; for
                                // example, bytes 2 and 1 give "02 | 01 | ".
                                for(int i = 0; i< scanRecord.length; i++){
                                    buffer.append(String.format("%02X",scanRecord[i])+" | ");
                                }
                                Log.d(TAG, "scanRecord: "+buffer);

                                String deviceName = "";
                                // When bytes 5 to 7 match, seven bytes from offset 5 become the
                                // name. The check at offset 23 runs afterwards, so a match there
                                // wins, and with no match the name stays empty.
                                if(scanRecord[5] == 0x49 && scanRecord[6] == 0x63 && scanRecord[7] == 0x61){
                                    deviceName = new String(scanRecord, 5, 7, StandardCharsets.UTF_8);
                                }

                                if(scanRecord[23] == 0x49 && scanRecord[24] == 0x63 && scanRecord[25] == 0x61){
                                    deviceName = new String(scanRecord, 23, 7, StandardCharsets.UTF_8);
                                }

                                Log.d(TAG, "deviceName: "+deviceName);

                                MainActivity.bluetoothScanItemFound.itemAddedToList(device, deviceName);
                                Log.d(TAG, "itemAddedToList: " + device);
                            }
                        }
                    });
                }
            });
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
        }

        private boolean isAlreadyAdded(BluetoothDevice newDevice) {
            for (BluetoothDevice bluetoothDevice : bluetoothScanResultList) {
                if(bluetoothDevice.getAddress().equals(newDevice.getAddress()) ){
                    return true;
                }
            }
            return false;
        }
    };
}
