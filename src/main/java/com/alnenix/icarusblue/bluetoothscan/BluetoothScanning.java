/*
 * Passes the start and stop calls on to a BluetoothLEScanAdapter, which is created only when the
 * device runs API 21 (Lollipop) or later.
 */
package com.alnenix.icarusblue.bluetoothscan;

import android.os.Build;

public class BluetoothScanning implements ScanningAdapter{
    private ScanningAdapter mScanningAdapter;

    public BluetoothScanning() {

        if (isNewerAPI()) {
            mScanningAdapter = new BluetoothLEScanAdapter();
        }
    }

    @Override
    public void startScanning(String[] serviceUuids) {
        mScanningAdapter.startScanning(serviceUuids);
    }

    @Override
    public void stopScanning() {
        mScanningAdapter.stopScanning();
    }

    private boolean isNewerAPI() { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;}
}
