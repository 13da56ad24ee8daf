/*
 * Plain holder for one receiver's name, address and unsafe-accepted flag, filled and read by
 * Receivers and the XML store.
 */
package com.alnenix.icarusblue.receivers;

public class Receiver {


    private String deviceName;
    private String deviceAddress;
    /**
     * Defaults to false; when reading the file, it is set true only if the stored text is exactly
     * "true".
     */
    private boolean deviceUnsafeAccepted;

    private final String TAG = "Receivers";



    public String getDeviceAddress() { return deviceAddress; }

    public String getDeviceName() { return deviceName; }

    public boolean getDeviceUnsafeAccepted() {
        return  deviceUnsafeAccepted;
    }



    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    public void setDeviceName(String deviceName) { this.deviceName = deviceName;
    }

    public void setDeviceUnsafeAccepted(boolean deviceUnsafeAccepted) {
        this.deviceUnsafeAccepted = deviceUnsafeAccepted;
    }
}
