/*
 * Keeps the decoded settings of buttons 1 to 8 in public static fields, so every screen reads and
 * overwrites the same values. setButtonConfig is the only writer shown: it decodes one 18-byte
 * record and stores the result in the fields of the button it names. MainActivity.onFrameReceived
 * calls it with each "1C".."4C" reply for buttons 1 to 4, and with memory rows 2 to 5 for buttons
 * 5 to 8. A later record for the same button replaces all seven of its values at once.
 */
package com.alnenix.icarusblue;

/**
 * Holds each button's settings as the connected receiver's config records give them, so that the
 * icon picker can write a button's record again with only its icon changed.
 */
public class ButtonManagerFragment {
    /**
     * Each button has the same seven fields: function, icon, on/off, timer type, timer, interlock
     * and or-function. They keep their Java defaults of zero until a record for that button
     * arrives.
     */
    public static short Button_1Function, Button_1Icon;
    public static byte Button_1OnOff, Button_1TypeTimer, Button_1Interlock;
    public static int Timer__1_Value, Button_1Orfunction;
    public static short Button_2Function, Button_2Icon;
    public static byte Button_2OnOff, Button_2TypeTimer, Button_2Interlock;
    public static int Timer__2_Value, Button_2Orfunction;
    public static short Button_3Function, Button_3Icon;
    public static byte Button_3OnOff, Button_3TypeTimer, Button_3Interlock;
    public static int Timer__3_Value, Button_3Orfunction;
    public static short Button_4Function, Button_4Icon;
    public static byte Button_4OnOff, Button_4TypeTimer, Button_4Interlock;
    public static int Timer__4_Value, Button_4Orfunction;
    public static short Button_5Function, Button_5Icon;
    public static byte Button_5OnOff, Button_5TypeTimer, Button_5Interlock;
    public static int Timer__5_Value, Button_5Orfunction;
    public static short Button_6Function, Button_6Icon;
    public static byte Button_6OnOff, Button_6TypeTimer, Button_6Interlock;
    public static int Timer__6_Value, Button_6Orfunction;
    public static short Button_7Function, Button_7Icon;
    public static byte Button_7OnOff, Button_7TypeTimer, Button_7Interlock;
    public static int Timer__7_Value, Button_7Orfunction;
    public static short Button_8Function, Button_8Icon;
    public static byte Button_8OnOff, Button_8TypeTimer, Button_8Interlock;
    public static int Timer__8_Value, Button_8Orfunction;

    /**
     * Takes the settings of button nr from its record: 2 function, 3-4 icon as two hex digits,
     * 5 on/off, 6 timer type, 7-14 timer as eight hex digits, 15 interlock, 16-17 or-function.
     */
    public static void setButtonConfig(int nr, byte[] record) {
        // The function is the raw byte, not hex-decoded, so an ASCII '3' is stored as 51.
        short function = record[2];
        // For example, '0','c' gives icon 12.
        short icon = Functions.ConvertToHex(record[3], record[4]);
        byte onOff = record[5];
        byte typeTimer = record[6];
        int timer = 0;
        // Reads four hex pairs at 7, 9, 11 and 13, each shifted in as the next lower byte. For
        // example, "0000012c" gives 0x12c, which is 300.
        for (int i = 7; i < 15; i += 2) {
            timer = (timer << 8) | Functions.ConvertToHex(record[i], record[i + 1]);
        }
        byte interlock = record[15];
        // Two raw bytes, low byte first; the & 0xFF stops a byte of 0x80 or more from
        // sign-extending. For example, 0x31 then 0x30 gives 0x3031, which is 12337.
        int orFunction = (record[16] & 0xFF) | ((record[17] & 0xFF) << 8);
        // A number outside 1 to 8 matches no case, so the decoded values are dropped. The record
        // must hold at least 18 bytes, and onFrameReceived always pads it to that length.
        switch (nr) {
            case 1:
                Button_1Function = function; Button_1OnOff = onOff; Button_1TypeTimer = typeTimer; Timer__1_Value = timer;
                Button_1Icon = icon; Button_1Interlock = interlock; Button_1Orfunction = orFunction;
                break;
            case 2:
                Button_2Function = function; Button_2OnOff = onOff; Button_2TypeTimer = typeTimer; Timer__2_Value = timer;
                Button_2Icon = icon; Button_2Interlock = interlock; Button_2Orfunction = orFunction;
                break;
            case 3:
                Button_3Function = function; Button_3OnOff = onOff; Button_3TypeTimer = typeTimer; Timer__3_Value = timer;
                Button_3Icon = icon; Button_3Interlock = interlock; Button_3Orfunction = orFunction;
                break;
            case 4:
                Button_4Function = function; Button_4OnOff = onOff; Button_4TypeTimer = typeTimer; Timer__4_Value = timer;
                Button_4Icon = icon; Button_4Interlock = interlock; Button_4Orfunction = orFunction;
                break;
            case 5:
                Button_5Function = function; Button_5OnOff = onOff; Button_5TypeTimer = typeTimer; Timer__5_Value = timer;
                Button_5Icon = icon; Button_5Interlock = interlock; Button_5Orfunction = orFunction;
                break;
            case 6:
                Button_6Function = function; Button_6OnOff = onOff; Button_6TypeTimer = typeTimer; Timer__6_Value = timer;
                Button_6Icon = icon; Button_6Interlock = interlock; Button_6Orfunction = orFunction;
                break;
            case 7:
                Button_7Function = function; Button_7OnOff = onOff; Button_7TypeTimer = typeTimer; Timer__7_Value = timer;
                Button_7Icon = icon; Button_7Interlock = interlock; Button_7Orfunction = orFunction;
                break;
            case 8:
                Button_8Function = function; Button_8OnOff = onOff; Button_8TypeTimer = typeTimer; Timer__8_Value = timer;
                Button_8Icon = icon; Button_8Interlock = interlock; Button_8Orfunction = orFunction;
                break;
        }
    }
}
