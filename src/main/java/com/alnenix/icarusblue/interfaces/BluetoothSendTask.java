package com.alnenix.icarusblue.interfaces;

// callback invoked when a Bluetooth send task has finished
public interface BluetoothSendTask {
    /**
     * sendID is passed through as the caller supplies it; no range is checked here.
     */
    void onSendTaskFinished(int sendID);
}
