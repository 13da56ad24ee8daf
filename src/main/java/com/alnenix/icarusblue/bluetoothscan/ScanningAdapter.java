/*
 * Starts a scan filtered by service UUID strings, and stops it.
 */
package com.alnenix.icarusblue.bluetoothscan;

public interface ScanningAdapter {

    void startScanning(String[] serviceUuids);

    void stopScanning();
}
