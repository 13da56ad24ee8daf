/*
 * Receives scan results: a newly found device with a short name, or a device to remove.
 */
package com.alnenix.icarusblue.bluetoothscan;

import android.bluetooth.BluetoothDevice;

public interface BluetoothScanItemFound {

    void itemAddedToList(BluetoothDevice bluetoothDevice, String deviceNameShort);
    void removeItemFromList(BluetoothDevice bluetoothDevice);

}
