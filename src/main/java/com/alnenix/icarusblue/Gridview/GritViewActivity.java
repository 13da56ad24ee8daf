/*
 * Lets the user choose a new icon for one of eight buttons from a grid, then builds a 20-byte
 * packet of mostly ASCII characters with that button's current settings and the new icon, and
 * queues it for Bluetooth sending. onCreate reads the button number from the "buttonNr" string
 * extra, fills the grid with one bitmap per entry of MainActivity.ImageIDs and registers the click
 * handler. An in-range click calls SendToButtonManager. That method reads the button's function,
 * on/off, timer, interlock and or-function values from static fields of ButtonManagerFragment,
 * writes the new icon back there and queues the packet. A confirmation dialog follows, and its
 * button closes the activity, as does the home/logo action.
 */
package com.alnenix.icarusblue.Gridview;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;

import com.alnenix.icarusblue.AlertBuilder;
import com.alnenix.icarusblue.ButtonManagerFragment;
import com.alnenix.icarusblue.Functions;
import com.alnenix.icarusblue.ImageItem;
import com.alnenix.icarusblue.MainActivity;
import com.alnenix.icarusblue.R;

import java.util.ArrayList;

public class GritViewActivity extends Activity  {
    /**
     * Static, so one value is shared by every instance; onCreate sets it from getActionBar and
     * onDestroy sets it back to null.
     */
    public static ActionBar actionBar = null;

    private GridView gridView;
    private GridViewAdapter gridAdapter;
    /**
     * Parsed from Buttonnumber on each send and used to pick the switch case; only 1 to 8 fill the
     * button-specific bytes.
     */
    byte ButtonNr = 0;
    /**
     * One-based icon number: grid position 0 gives icon 1. Only its low byte reaches the packet,
     * as two hex characters.
     */
    short IconNr = 0;
    /**
     * Selector values for ConvertToAscii: MSB (1) picks the high nibble, LSB (0) the low one.
     */
    byte MSB = 0x01;
    byte LSB = 0;
    String TAG = "GritViewActivity";

    /**
     * Filled in onCreate from the "buttonNr" extra; Byte.parseByte in SendToButtonManager throws
     * NumberFormatException if it is null, not a number, or outside -128 to 127.
     */
    String Buttonnumber = "";
    /**
     * Reused for every send; SendToButtonManager resets and rewrites indices 0 to 17, while 18 and
     * 19 are never written in this class and keep the zero from allocation.
     */
    byte[] ButtonConfigSendArray = new byte[20];
    /**
     * -1 until the first click, afterwards the last clicked grid position.
     */
    int OnItemClickPosition = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState)  {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gridview);
        // Set up custom actionbar
        actionBar = getActionBar();
        if (actionBar != null) {
            Drawable d = getResources().getDrawable(R.mipmap.ic_menu);
            getResources().getDrawable(R.mipmap.ic_arrow_back).setColorFilter(getResources().getColor(R.color.Actionbar_iconcolor), PorterDuff.Mode.SRC_IN);
            d.setColorFilter(getResources().getColor(R.color.Actionbar_iconcolor), PorterDuff.Mode.SRC_IN);
            // Enabling the home button lets a tap on the logo reach onOptionsItemSelected as
            // android.R.id.home, which finishes the activity.
            actionBar.setHomeButtonEnabled(true);
            actionBar.setLogo(R.mipmap.ic_arrow_back);
            actionBar.setTitle(Html.fromHtml("<font color=" + getResources().getColor(R.color.Actionbar_TextColor) + ">" + getResources().getString(R.string.Menu_IconPicker) + "</font>"));
            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.Actionbar_Color)));
        }

        // Sets the static MainActivity.GritActivity flag; nothing in this class sets it back to
        // false.
        MainActivity.GritActivity = true;
        Buttonnumber = getIntent().getStringExtra("buttonNr");  // get the number of the Button (string)
        gridView = findViewById(R.id.gridView);
        // getData decodes every icon up front in ImageIDs order, so grid position i shows
        // MainActivity.ImageIDs[i], which is what lets a click position map straight to an icon
        // number.
        gridAdapter = new GridViewAdapter(this, R.layout.grid_item_layout, getData());
        gridView.setAdapter(gridAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                OnItemClickPosition = position;
                Log.d(TAG, "                           onItemClick = " + String.valueOf(OnItemClickPosition) + "  " + String.valueOf(MainActivity.ImageIDs.length));
                // Only an in-range position builds a packet and opens the dialog; anything else
                // does nothing beyond the log line.
                if ((OnItemClickPosition >= 0) && ((OnItemClickPosition) < MainActivity.ImageIDs.length)) {
                    SendToButtonManager(OnItemClickPosition);                     // send the new icon to the buttonmanager after a user has clicked on it

                    // inform the user that the new icon has been written inside the buttonmanager

                    AlertDialog.Builder builder = new AlertBuilder(GritViewActivity.this);
                    builder.setMessage(R.string.IconManagerActivity_SettingsWritten_Message);
                    builder.setTitle(R.string.IconManagerActivity_SettingsWritten_Title);
                    // Cancelable, so back closes only the dialog and leaves the grid open; the
                    // packet has already been queued by then.
                    builder.setCancelable(true);


                    builder.setPositiveButton(R.string.IconManagerActivity_SettingsWritten_PosBtn, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                            dialog.cancel();

                            // Finishing after the packet is queued returns to the previous screen;
                            // onDestroy then empties the adapter.
                            GritViewActivity.this.finish();
                        }
                    });

                    builder.show();

                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                }
            }
        });
        Log.d(TAG, "          onCreate");
    }

    /**
     * Empties the adapter and drops the view and action bar references before super.onDestroy.
     * The gc calls only ask the runtime to collect.
     */
    @Override
    public void onDestroy() {
        // The adapter calls below assume onCreate reached the adapter setup; otherwise gridAdapter
        // is null and they throw.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        Log.d(TAG, "          onDestroy");
        gridAdapter.ClearList();
        gridAdapter.clear();

        gridView = null;
        gridAdapter = null;
        // Because actionBar is static, this also clears it for any other live instance.
        actionBar = null;

        Runtime.getRuntime().gc();
        System.gc();

        super.onDestroy();
    }

    /**
     * Packet layout: bytes 0-1 address the button, 2 holds the function, 3-4 the icon as two hex
     * characters, 5 on/off, 6 timer type, 7-14 the timer as eight hex characters, 15 the
     * interlock, 16-17 the or-function; bytes 0-17 then get bit 5 set.
     */
    public void SendToButtonManager(int Position) {

        short ButtonFunction1 = 0;
        // These defaults remain when ButtonNr matches no case: on/off and timer type stay -1
        // (0xFF) and the timer 0.
        byte ButtonOnOff1 = -1;
        byte ButtonTypeTimer1 = -1;
        int ButtonTimer1 = 0;
        byte ConfigByte = -1;

        ButtonNr = Byte.parseByte(Buttonnumber);


        // Resets bytes 0 to 17 to '0', so any field a case does not write, and every field in the
        // default case, goes out as '0'.
        ClearSendArray(ButtonConfigSendArray);

        IconNr = (short) (Position + 1);

        switch (ButtonNr) {

            case 1:

                // For buttons 1 to 4 the number becomes its hex character, so 1 gives '1' (49),
                // followed by 'c'.
                ButtonConfigSendArray[0] = ConvertToAscii(ButtonNr, LSB);        // ButtonNr as ascii

                ButtonConfigSendArray[1] = 0x63;  // c
                // The cast below keeps only the low byte of the function value.
                ButtonFunction1 = (ButtonManagerFragment.Button_1Function);
                ButtonConfigSendArray[2] = (byte) ButtonFunction1;        //   function orange


                ButtonConfigSendArray[5] = (ButtonManagerFragment.Button_1OnOff);  // 0: button off 1: button on
                ButtonOnOff1 = (ButtonManagerFragment.Button_1OnOff);
                ButtonTypeTimer1 = (ButtonManagerFragment.Button_1TypeTimer);
                ButtonTimer1 = (ButtonManagerFragment.Timer__1_Value);

                // Stores the new icon in ButtonManagerFragment's static state before the packet is
                // queued.
                ButtonManagerFragment.Button_1Icon = IconNr;   // store the new icon number

                // Interlock
                ConfigByte = (byte) (0x0f   & ButtonManagerFragment.Button_1Interlock);
                // Keeps the low nibble and adds 0x30, giving 0x30 to 0x3F; interlock 5 gives '5'
                // (0x35).
                ButtonConfigSendArray[15]  = (byte) (0x30   | ConfigByte);

                // Or-function
                ConfigByte = (byte) (0x4f   & ButtonManagerFragment.Button_1Orfunction);
                // Mask 0x4f keeps bits 0 to 3 and bit 6: an or-function of 0x43 gives 0x43 | 0x30
                // = 0x73.
                ButtonConfigSendArray[16]  = (byte) (0x30   | ConfigByte);

                // Same mask on the or-function value shifted down by 8, so its second byte goes in
                // byte 17.
                ConfigByte = (byte) (0x4f   & (ButtonManagerFragment.Button_1Orfunction >> 8));
                ButtonConfigSendArray[17]  = (byte) (0x30   | ConfigByte);
                break;

            // Same layout as button 1, reading the Button_2 fields.
            case 2:

                ButtonConfigSendArray[0] = ConvertToAscii(ButtonNr, LSB);     // ButtonNr as ascii

                ButtonConfigSendArray[1] = 0x63;  // c

                ButtonFunction1 = ButtonManagerFragment.Button_2Function;  // button orange

                ButtonConfigSendArray[2] = (byte) ButtonFunction1;

                ButtonConfigSendArray[5] = (ButtonManagerFragment.Button_2OnOff);   // 0: button off 1: button on
                ButtonOnOff1 = (ButtonManagerFragment.Button_2OnOff);
                ButtonTypeTimer1 = (ButtonManagerFragment.Button_2TypeTimer);
                ButtonTimer1 = (ButtonManagerFragment.Timer__2_Value);

                ButtonManagerFragment.Button_2Icon = IconNr;   // store the new icon number

                // Interlock
                ConfigByte = (byte) (0x0f   & ButtonManagerFragment.Button_2Interlock);
                ButtonConfigSendArray[15]  = (byte) (0x30   | ConfigByte);

                // Or-function
                ConfigByte = (byte) (0x4f   & ButtonManagerFragment.Button_2Orfunction);
                ButtonConfigSendArray[16]  = (byte) (0x30   | ConfigByte);

                ConfigByte = (byte) (0x4f   & (ButtonManagerFragment.Button_2Orfunction >> 8));
                ButtonConfigSendArray[17]  = (byte) (0x30   | ConfigByte);
                break;

            case 3:

                ButtonConfigSendArray[0] = ConvertToAscii(ButtonNr, LSB);    // ButtonNr as ascii

                ButtonConfigSendArray[1] = 0x63;             // c
                ButtonFunction1 = ButtonManagerFragment.Button_3Function;  // button 3
                ButtonConfigSendArray[2] = (byte) ButtonFunction1;

                ButtonConfigSendArray[5] = (ButtonManagerFragment.Button_3OnOff);  // 0: button off 1: button on
                ButtonOnOff1 = (ButtonManagerFragment.Button_3OnOff);
                ButtonTypeTimer1 = (ButtonManagerFragment.Button_3TypeTimer);
                ButtonTimer1 = (ButtonManagerFragment.Timer__3_Value);

                ButtonManagerFragment.Button_3Icon = IconNr;    // store the new icon number

                // Interlock
                ConfigByte = (byte) (0x0f   & ButtonManagerFragment.Button_3Interlock);
                ButtonConfigSendArray[15]  = (byte) (0x30   | ConfigByte);

                // Or-function
                ConfigByte = (byte) (0x4f   & ButtonManagerFragment.Button_3Orfunction);
                ButtonConfigSendArray[16]  = (byte) (0x30   | ConfigByte);

                ConfigByte = (byte) (0x4f   & (ButtonManagerFragment.Button_3Orfunction >> 8));
                ButtonConfigSendArray[17]  = (byte) (0x30   | ConfigByte);
                break;

            case 4:
                ButtonConfigSendArray[0] = ConvertToAscii(ButtonNr, LSB);    // ButtonNr as ascii

                ButtonConfigSendArray[1] = 0x63;             // c

                ButtonFunction1 = ButtonManagerFragment.Button_4Function;    // button orange

                ButtonConfigSendArray[2] = (byte) ButtonFunction1;

                ButtonConfigSendArray[5] = (ButtonManagerFragment.Button_4OnOff);  // 0: button off 1: button on
                ButtonOnOff1 = (ButtonManagerFragment.Button_4OnOff);
                ButtonTypeTimer1 = (ButtonManagerFragment.Button_4TypeTimer);
                ButtonTimer1 = (ButtonManagerFragment.Timer__4_Value);

                ButtonManagerFragment.Button_4Icon = IconNr;    // store the new icon number
                // Interlock
                ConfigByte = (byte) (0x0f   & ButtonManagerFragment.Button_4Interlock);
                ButtonConfigSendArray[15]  = (byte) (0x30   | ConfigByte);

                // Or-function
                ConfigByte = (byte) (0x4f   & ButtonManagerFragment.Button_4Orfunction);
                ButtonConfigSendArray[16]  = (byte) (0x30   | ConfigByte);

                ConfigByte = (byte) (0x4f   & (ButtonManagerFragment.Button_4Orfunction >> 8));
                ButtonConfigSendArray[17]  = (byte) (0x30   | ConfigByte);
                break;

            case 5:

                // Buttons 5 to 8 use 'm' and a second byte from 0x22 to 0x25 instead of the
                // digit-and-'c' prefix; these bytes already have bit 5 set, so the final loop
                // leaves them unchanged.
                ButtonConfigSendArray[0] = 0x6D;  // 'm' for buttons 5 to 8

                ButtonConfigSendArray[1] = 0x22;

                ButtonFunction1 = ButtonManagerFragment.Button_5Function;    // button orange

                ButtonConfigSendArray[2] = (byte) ButtonFunction1;


                ButtonConfigSendArray[5] = (ButtonManagerFragment.Button_5OnOff);  // 0: button off 1: button on
                ButtonOnOff1 = (ButtonManagerFragment.Button_5OnOff);
                ButtonTypeTimer1 = (ButtonManagerFragment.Button_5TypeTimer);
                ButtonTimer1 = (ButtonManagerFragment.Timer__5_Value);

                ButtonManagerFragment.Button_5Icon = IconNr;    // store the new icon number
                // Interlock
                ConfigByte = (byte) (0x0f   & ButtonManagerFragment.Button_5Interlock);
                ButtonConfigSendArray[15]  = (byte) (0x30   | ConfigByte);

                // Or-function
                ConfigByte = (byte) (0x4f   & ButtonManagerFragment.Button_5Orfunction);
                ButtonConfigSendArray[16]  = (byte) (0x30   | ConfigByte);

                ConfigByte = (byte) (0x4f   & (ButtonManagerFragment.Button_5Orfunction >> 8));
                ButtonConfigSendArray[17]  = (byte) (0x30   | ConfigByte);
                break;

            case 6:

                ButtonConfigSendArray[0] = 0x6D;  // 'm' for buttons 5 to 8

                ButtonConfigSendArray[1] = 0x23;

                ButtonFunction1 = ButtonManagerFragment.Button_6Function;    // button orange
                ButtonConfigSendArray[2] = (byte) ButtonFunction1;

                ButtonConfigSendArray[5] = (ButtonManagerFragment.Button_6OnOff);  // 0: button off 1: button on
                ButtonOnOff1 = (ButtonManagerFragment.Button_6OnOff);
                ButtonTypeTimer1 = (ButtonManagerFragment.Button_6TypeTimer);
                ButtonTimer1 = (ButtonManagerFragment.Timer__6_Value);

                ButtonManagerFragment.Button_6Icon = IconNr;    // store the new icon number
                // Interlock
                ConfigByte = (byte) (0x0f   & ButtonManagerFragment.Button_6Interlock);
                ButtonConfigSendArray[15]  = (byte) (0x30   | ConfigByte);

                // Or-function
                ConfigByte = (byte) (0x4f   & ButtonManagerFragment.Button_6Orfunction);
                ButtonConfigSendArray[16]  = (byte) (0x30   | ConfigByte);

                ConfigByte = (byte) (0x4f   & (ButtonManagerFragment.Button_6Orfunction >> 8));
                ButtonConfigSendArray[17]  = (byte) (0x30   | ConfigByte);
                break;

            case 7:

                ButtonConfigSendArray[0] = 0x6D;  // 'm' for buttons 5 to 8

                ButtonConfigSendArray[1] = 0x24;

                ButtonFunction1 = ButtonManagerFragment.Button_7Function;    // button orange

                ButtonConfigSendArray[2] = (byte) ButtonFunction1;

                ButtonConfigSendArray[5] = (ButtonManagerFragment.Button_7OnOff);  // 0: button off 1: button on
                ButtonOnOff1 = (ButtonManagerFragment.Button_7OnOff);
                ButtonTypeTimer1 = (ButtonManagerFragment.Button_7TypeTimer);
                ButtonTimer1 = (ButtonManagerFragment.Timer__7_Value);

                ButtonManagerFragment.Button_7Icon = IconNr;    // store the new icon number
                // Interlock
                ConfigByte = (byte) (0x0f   & ButtonManagerFragment.Button_7Interlock);
                ButtonConfigSendArray[15]  = (byte) (0x30   | ConfigByte);

                // Or-function
                ConfigByte = (byte) (0x4f   & ButtonManagerFragment.Button_7Orfunction);
                ButtonConfigSendArray[16]  = (byte) (0x30   | ConfigByte);

                ConfigByte = (byte) (0x4f   & (ButtonManagerFragment.Button_7Orfunction >> 8));
                ButtonConfigSendArray[17]  = (byte) (0x30   | ConfigByte);
                break;

            case 8:

                ButtonConfigSendArray[0] = 0x6D;  // 'm' for buttons 5 to 8

                ButtonConfigSendArray[1] = 0x25;

                ButtonFunction1 = ButtonManagerFragment.Button_8Function;    // button orange
                ButtonConfigSendArray[2] = (byte) ButtonFunction1;

                ButtonConfigSendArray[5] = (ButtonManagerFragment.Button_8OnOff);  // 0: button off 1: button on
                ButtonOnOff1 = (ButtonManagerFragment.Button_8OnOff);
                ButtonTypeTimer1 = (ButtonManagerFragment.Button_8TypeTimer);
                ButtonTimer1 = (ButtonManagerFragment.Timer__8_Value);

                ButtonManagerFragment.Button_8Icon = IconNr;    // store the new icon number
                // Interlock
                ConfigByte = (byte) (0x0f   & ButtonManagerFragment.Button_8Interlock);
                ButtonConfigSendArray[15]  = (byte) (0x30   | ConfigByte);

                // Or-function
                ConfigByte = (byte) (0x4f   & ButtonManagerFragment.Button_8Orfunction);
                ButtonConfigSendArray[16]  = (byte) (0x30   | ConfigByte);

                ConfigByte = (byte) (0x4f   & (ButtonManagerFragment.Button_8Orfunction >> 8));
                ButtonConfigSendArray[17]  = (byte) (0x30   | ConfigByte);
                break;
            // Any other number leaves the button bytes at '0', on/off and timer type at -1 and
            // stores no icon, yet the packet is still built and queued below.
            default:
                break;
        }

        // create icon number (2 byte) two ascii characters
        byte[] IconNumber = new byte[2];
        Functions.NumberToArray(IconNumber, IconNr, 2, 0);
        // The cast keeps only the low 8 bits of IconNr, sent high nibble first as lowercase hex:
        // icon 27 (0x1B) gives '1', 'b'.
        ButtonConfigSendArray[3] = ConvertToAscii((byte) IconNr, MSB);    // icon number
        ButtonConfigSendArray[4] = ConvertToAscii((byte) IconNr, LSB);


        byte Bt1  = 0;
        byte Bt2  = 0;
        byte Bt3  = 0;
        byte Bt4  = 0;

        // a switched off button ('0') sends timer type '0' and no timer value
        if (ButtonOnOff1 == 0x30) {
            ButtonTypeTimer1 = 0x30;
            ButtonTimer1 = 0;
        }

        // Splits the timer big-endian: Bt1 holds bits 24 to 31, Bt4 bits 0 to 7.
        Bt4  = (byte) (255 & ButtonTimer1);
        Bt3   = (byte) (255 & (ButtonTimer1 >> 8));
        Bt2    = (byte) (255 & (ButtonTimer1 >> 16));
        Bt1   = (byte) (255 & (ButtonTimer1 >> 24));

        // The timer type goes out as stored; the final loop then sets bit 5.
        ButtonConfigSendArray[6] = ButtonTypeTimer1;

        // Eight hex characters, most significant first: a timer of 300 (0x0000012C) gives
        // '0000012c' in bytes 7 to 14.
        ButtonConfigSendArray[7] = ConvertToAscii(Bt1, MSB);     //
        ButtonConfigSendArray[8] = ConvertToAscii(Bt1, LSB);    // timer
        ButtonConfigSendArray[9] = ConvertToAscii(Bt2, MSB);     //
        ButtonConfigSendArray[10] = ConvertToAscii(Bt2, LSB);    // timer
        ButtonConfigSendArray[11] = ConvertToAscii(Bt3, MSB);     //
        ButtonConfigSendArray[12] = ConvertToAscii(Bt3, LSB);    // timer
        ButtonConfigSendArray[13] = ConvertToAscii(Bt4, MSB);     //
        ButtonConfigSendArray[14] = ConvertToAscii(Bt4, LSB);    // timer


        Log.d(TAG, "send icon number  IconNr = " + String.valueOf(IconNr) + "  ButtonNr = " + String.valueOf(ButtonNr));

        // Sets bit 5 on bytes 0 to 17: digits, 'a' to 'f', 'c' and 'm' are unchanged, while a raw
        // value such as function 0x05 becomes 0x25, and -1 stays 0xFF.
        for (int i=0; i < 18; i++) {
            ButtonConfigSendArray[i] = (byte)(ButtonConfigSendArray[i] | 0x20);
        }

        // Hands the field array to MainActivity's static send task with MainActivity.asyncContext;
        // if the task is null when an icon is clicked, this throws.
        MainActivity.asyncBluetoothSendTask.addToQueue(ButtonConfigSendArray, MainActivity.asyncContext);
    }

    // Load all icons for the gridview
    private ArrayList<ImageItem> getData() {
        final ArrayList<ImageItem> imageItems = new ArrayList<>();
        for (int i = 0; i < MainActivity.ImageIDs.length; i++) {
            // Each bitmap is decoded in full from its resource when the activity is created; its
            // title is the index as a string, for example "0".
            Bitmap b = BitmapFactory.decodeResource(getResources(), MainActivity.ImageIDs[i]);
            imageItems.add(new ImageItem(b, "" + i));
        }
        return imageItems;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(TAG, "onOptionsItemSelected");
        switch (item.getItemId()) {

            // Reached by tapping the action bar logo, which onCreate enables as the home button.
            case android.R.id.home:
                Log.d(TAG, "onOptionsItemSelected   Finish");
                this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Bitwise CRC over Data[start_index] to Data[start_index + length - 1], least significant bit
     * first, starting at 0: when the low bit of data XOR crc is 1, the right-shifted crc is XORed
     * with 0x8C. A length of 0 or less returns 0; the single byte 0x01 gives 0x5E. A range past
     * the array end throws.
     */
    public short CRC8_Calculation(byte[] Data, int start_index, int length) {
        short tmpCRC = 0;
        for (int i = 0; i <= (length - 1); i++) {
            // Masking makes negative bytes count as 0 to 255, so the right shifts bring in zeros.
            short DataByte = (short) (0xFF & Data[start_index + i]);
            for (short j = 0; j <= 7; j = (short) (j + 1)) {
                short DataXor = (short) ((DataByte ^ tmpCRC) & 0x01);
                tmpCRC = (short) (tmpCRC >> 1);
                if (DataXor != 0) {
                    // The 0xFF mask keeps the result within 0 to 255.
                    tmpCRC = (short) ((tmpCRC ^ 0x8C) & 0xFF);
                }
                DataByte = (short) (DataByte >> 1);
            }
        }
        return (tmpCRC);
    }

    /**
     * The array needs at least 18 entries; indices 18 and up are left as they are.
     */
    public void ClearSendArray(byte[] SendArray) {
        for (byte i = 0; i <= 17; i++) {
            SendArray[i] = 0x30; // Clear all function bytes
        }
    }

    /**
     * Returns the lowercase hex character of one nibble of Value: selector 1 takes bits 4 to 7,
     * any other selector bits 0 to 3. 0x3A gives '3' (51) with 1 and 'a' (97) with 0. The
     * parameter MSB hides the field of the same name.
     */
    public byte ConvertToAscii(byte Value, byte MSB) {
        byte AsciiValue = 0;
        if (MSB == 1) {
            // The signed shift copies the sign bit in, but the mask below drops it: 0xC8 shifts to
            // 0xFC and masks to 12, giving 'c'.
            Value = (byte) (Value >> 4);  // MSB
        }
        Value = (byte) (Value & 0x0F);
        // After the mask every value is 0 to 15 and hits a case, so the initial 0 is never
        // returned.
        switch (Value) {
            case 0:  AsciiValue = 48;break;
            case 1:  AsciiValue = 49; break;
            case 2:  AsciiValue = 50; break;
            case 3:  AsciiValue = 51; break;
            case 4:  AsciiValue = 52; break;
            case 5:  AsciiValue = 53; break;
            case 6:  AsciiValue = 54; break;
            case 7:  AsciiValue = 55; break;
            case 8:  AsciiValue = 56; break;
            case 9:  AsciiValue = 57; break;
            case 10: AsciiValue = 97; break;
            case 11: AsciiValue = 98; break;
            case 12: AsciiValue = 99; break;
            case 13: AsciiValue = 100;break;
            case 14: AsciiValue = 101;break;
            case 15: AsciiValue = 102;break;
        }

        return AsciiValue;
    }

}
