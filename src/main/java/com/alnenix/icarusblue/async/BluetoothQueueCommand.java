/*
 * One queued send: its bytes, an optional completion callback, and its ID.
 */
package com.alnenix.icarusblue.async;

import com.alnenix.icarusblue.interfaces.BluetoothSendTask;

public class BluetoothQueueCommand {
    public byte[] send_data;
    public BluetoothSendTask bluetoothSendTask;
    public int sendID = 0;
}
