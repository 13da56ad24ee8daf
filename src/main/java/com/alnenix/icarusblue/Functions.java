/*
 * Holds static helpers with no shared state of their own. Settings are strings in one private
 * preferences file. SendToModuleArray stamps output packages with MainActivity's package counter
 * and hands frames to the bound UartService. The hex helpers turn ASCII digits to numbers and
 * back, and the address pair converts between "AA:BB" form and the reversed, separator-free form.
 */
package com.alnenix.icarusblue;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Shared helpers: stored settings, writing a frame to the receiver, ASCII hex conversions and the
 * receivers file's address encoding.
 */
public class Functions {
    private static final String PREFERENCES_FILE = "IcarusBlue_settings";

    public static String readSharedSetting(Context ctx, String settingName, String defaultValue) {
        SharedPreferences sharedPref = ctx.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        return sharedPref.getString(settingName, defaultValue);
    }

    public static void saveSharedSetting(Context ctx, String settingName, String settingValue) {
        SharedPreferences sharedPref = ctx.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        // apply() stores the value in memory at once and writes it to disk in the background.
        sharedPref.edit().putString(settingName, settingValue).apply();
    }

    /**
     * Writes one frame to the receiver. An output package ('A','D') carries the send package
     * counter in its last byte, which the receiver returns in its status reply.
     */
    public static void SendToModuleArray(byte[] data) {
        // Only a full 20-byte 'A','D' frame is stamped. The counter is raised before it is stored,
        // so the first package after start carries 1, and the byte wraps from 127 to -128.
        if (data.length == 20 && data[0] == 'A' && data[1] == 'D') {
            MainActivity.Send_Package_cnt++;
            data[19] = MainActivity.Send_Package_cnt;
        }
        // With no bound service the frame is dropped and nothing reports it.
        if (MainActivity.mService != null) {
            MainActivity.mService.writeRXCharacteristic(data);
        }
    }

    /**
     * Two ASCII hex digits to their value: '1','b' gives 27. Upper and lower case both count.
     */
    public static short ConvertToHex(byte high, byte low) {
        return (short) ((Character.digit(high, 16) << 4) | Character.digit(low, 16));
    }

    /**
     * Writes number as length ASCII hex digits (lower case, most significant first) into array
     * from offset on.
     */
    public static void NumberToArray(byte[] array, short number, int length, int offset) {
        // Fills the digits from the right, four bits at a time. For example, number 300 with
        // length 4 gives "012c", while length 2 keeps only "2c".
        for (int i = length - 1; i >= 0; i--) {
            array[offset + i] = (byte) Character.forDigit(number & 0x0F, 16);
            number = (short) (number >> 4);
        }
    }

    /**
     * Receivers.xml keeps an address as its six bytes in reverse order without separators:
     * "00:11:22:33:44:55" is stored as "554433221100".
     */
    public static String addressEncryption(String address) {
        String[] parts = address.split(":");
        StringBuilder encoded = new StringBuilder();
        // Walks the parts from last to first.
        for (int i = parts.length - 1; i >= 0; i--) {
            encoded.append(parts[i]);
        }
        return encoded.toString();
    }

    public static String addressDecryption(String encoded) {
        StringBuilder address = new StringBuilder();
        // Takes two characters at a time from the end of the string and puts ':' between pairs.
        // "554433221100" becomes "00:11:22:33:44:55". With an odd length, the first character is
        // left out.
        for (int i = encoded.length(); i >= 2; i -= 2) {
            if (address.length() > 0) {
                address.append(':');
            }
            address.append(encoded, i - 2, i);
        }
        return address.toString();
    }
}
