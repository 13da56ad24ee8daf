/*
 * Runs a Bluetooth LE scan through the platform BluetoothLeScanner, limited to devices that
 * advertise any of the given service UUIDs, and passes each newly seen device to MainActivity's
 * shared BluetoothScanItemFound listener. A list of devices, cleared at each start, keeps a device
 * from being reported again when it advertises with the same address and name. Both starting and
 * stopping do nothing unless StartupActivity's shared adapter exists and is enabled and a scanner
 * is available. Reported names are cut to their first seven characters, or left empty.
 */
package com.alnenix.icarusblue.bluetoothscan;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Build;
import android.os.ParcelUuid;
import android.util.Log;

import com.alnenix.icarusblue.MainActivity;
import com.alnenix.icarusblue.StartupActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class BluetoothLEScanAdapter implements ScanningAdapter {
    private final String TAG = "BluetoothLEScanAdapter";

    private ScanCallback mCallback;
    private List<BluetoothDevice> bluetoothScanResultList;

    /**
     * getBluetoothLeScanner returns null while Bluetooth is off, which is why startScanning looks
     * the scanner up again when this field is null.
     */
    private BluetoothLeScanner bluetoothLeScanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();

    public BluetoothLEScanAdapter() {
        mCallback = new ScanCallback();
        bluetoothScanResultList = new ArrayList<>();
    }

    @Override
    public void startScanning(String[] serviceUuids) {
        // A null or empty UUID array returns early, so this class never starts an unfiltered scan.
        if (serviceUuids == null || serviceUuids.length == 0) {
            return;
        }
        if (bluetoothLeScanner == null) {
            bluetoothLeScanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        }
        if (StartupActivity.mBluetoothAdapter != null && StartupActivity.mBluetoothAdapter.isEnabled() && bluetoothLeScanner != null) {
            Log.d(TAG, "startScanning()  mLeScanCallback: " + mCallback);
            // Clearing the list makes devices found in an earlier scan reportable again.
            bluetoothScanResultList.clear();

            List<ScanFilter> filters = createScanFilterList(serviceUuids);
            ScanSettings settings = createScanSettings();
            // The callback is passed as a field so that stopScanning can stop this scan with the
            // same object.
            bluetoothLeScanner.startScan(filters,settings, mCallback);
        }
    }

    private List<ScanFilter> createScanFilterList(String[] uuids) {
        List<ScanFilter> filterList = new ArrayList<>();

        for (String uuid : uuids) {
            // ParcelUuid.fromString throws IllegalArgumentException for a malformed UUID string,
            // which aborts startScanning before any scan begins.
            filterList.add(new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(uuid)).build());
        }
        return filterList;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private ScanSettings createScanSettings() {

        // From API 23, every match is delivered at once with no batching, and aggressive matching
        // on one advertisement reports a device after a single, weaker sighting. Older versions
        // set only the scan mode, because the other setters need API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                    .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                    .setNumOfMatches(ScanSettings.MATCH_NUM_ONE_ADVERTISEMENT)
                    .setReportDelay(0)
                    .build();

        else
            return new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();
    }

    @Override
    public void stopScanning() {
        // Uses the same guard as startScanning, so stopping is skipped while Bluetooth is off.
        if (StartupActivity.mBluetoothAdapter != null && StartupActivity.mBluetoothAdapter.isEnabled() && bluetoothLeScanner != null) {
            bluetoothLeScanner.stopScan(mCallback);
            Log.d(TAG, "stopScanning()  mCallback: " + mCallback);
        }
    }

    public class ScanCallback extends android.bluetooth.le.ScanCallback {

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            Log.e(TAG, "onScanFailed() errorCode: " + errorCode);
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            if(result==null){
                return;
            }

            // A result is dropped only when both the address and the name match an earlier one;
            // for example, a device first seen with a null name and later with a name is reported
            // and stored a second time.
            if (isAlreadyAdded(result.getDevice())) {
                return;
            }
            bluetoothScanResultList.add(result.getDevice());
            if(isAlreadyRemoved(result.getDevice()) && callbackType == ScanSettings.CALLBACK_TYPE_MATCH_LOST){
                Log.d(TAG, "isAlreadyRemoved");
                return;
            }
            String deviceName = "";
            // advertisements may carry no scan record or no local name
            if (result.getScanRecord() != null && result.getScanRecord().getDeviceName() != null
                    && result.getScanRecord().getDeviceName().length()>=7) {
                // For example, a 10-character name yields its first 7 characters, and a name of 6
                // characters or fewer leaves the name empty.
                deviceName = result.getScanRecord().getDeviceName().substring(0, 7);
            }

            // The listener is a static field that may be unset, and the device then stays in the
            // list without ever being reported.
            if(MainActivity.bluetoothScanItemFound != null) {
                MainActivity.bluetoothScanItemFound.itemAddedToList(result.getDevice(), deviceName);
            }
        }

        /**
         * Returns true only when no device in the list has the same address.
         */
        private boolean isAlreadyRemoved(BluetoothDevice newDevice) {
            for (BluetoothDevice bluetoothDevice : bluetoothScanResultList) {
                if(bluetoothDevice.getAddress().equals(newDevice.getAddress()) ){
                    return false;
                }
            }
            return true;
        }

        /**
         * The names are compared with Objects.equals, so two null names count as equal.
         */
        private boolean isAlreadyAdded(BluetoothDevice newDevice) {
            for (BluetoothDevice bluetoothDevice : bluetoothScanResultList) {
                String oldAddress = bluetoothDevice.getAddress();
                String old_name = bluetoothDevice.getName();
                String newAddress = newDevice.getAddress();
                String new_name = newDevice.getName();

                if(oldAddress.equals(newAddress) && Objects.equals(old_name, new_name)){
                    return true;
                }
            }
            return false;
        }
    }
}
