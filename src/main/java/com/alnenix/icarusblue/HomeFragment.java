package com.alnenix.icarusblue;

import android.app.Fragment;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alnenix.icarusblue.interfaces.IOnFocusListenable;

import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements IOnFocusListenable through onWindowFocusChanged. Most configuration fields are
 * static, so their values outlive a fragment instance and are overwritten only by a later
 * onCreateView that finds a matching record; instance fields hold the views, the press state and
 * the tick counters.
 */
public class HomeFragment extends Fragment implements IOnFocusListenable {

	public static boolean saveMode_Echo = false;

	/**
	 * Masks for interlock partners 1 to 4, tested against byte 15 of a button's own configuration
	 * record.
	 */
	private static final byte Interlock_Button1 = 1;
	private static final byte Interlock_Button2 = 2;
	private static final byte Interlock_Button3 = 4;
	private static final byte Interlock_Button4 = 8;
	/**
	 * Masks for partners 5 to 8 reuse the values 1, 2, 4 and 8 because they are tested against a
	 * different byte, MemReceive[8][N + 1] for button N, not against byte 15.
	 */
	private static final byte Interlock_Button5 = 1;
	private static final byte Interlock_Button6 = 2;
	private static final byte Interlock_Button7 = 4;
	private static final byte Interlock_Button8 = 8;
	/**
	 * Button_A_B_Interlock set means a touch-down on button A is refused while button B is held in
	 * this app or MainActivity reports output B on. No flag pairs a button with itself, so a
	 * button never blocks itself. Each flag is written only inside the matching record block of
	 * onCreateView; a record that fails its header check leaves the earlier value.
	 */
	private static boolean Button_1_2_Interlock, Button_1_3_Interlock, Button_1_4_Interlock, Button_1_5_Interlock, Button_1_6_Interlock, Button_1_7_Interlock, Button_1_8_Interlock;
	private static boolean Button_2_1_Interlock,                         Button_2_3_Interlock, Button_2_4_Interlock, Button_2_5_Interlock, Button_2_6_Interlock, Button_2_7_Interlock, Button_2_8_Interlock;
	private static boolean Button_3_1_Interlock, Button_3_2_Interlock,                         Button_3_4_Interlock, Button_3_5_Interlock, Button_3_6_Interlock, Button_3_7_Interlock, Button_3_8_Interlock;
	private static boolean Button_4_1_Interlock, Button_4_2_Interlock, Button_4_3_Interlock,                         Button_4_5_Interlock, Button_4_6_Interlock, Button_4_7_Interlock, Button_4_8_Interlock;
	private static boolean Button_5_1_Interlock, Button_5_2_Interlock, Button_5_3_Interlock, Button_5_4_Interlock,                         Button_5_6_Interlock, Button_5_7_Interlock, Button_5_8_Interlock;
	private static boolean Button_6_1_Interlock, Button_6_2_Interlock, Button_6_3_Interlock, Button_6_4_Interlock, Button_6_5_Interlock,                         Button_6_7_Interlock, Button_6_8_Interlock;
	private static boolean Button_7_1_Interlock, Button_7_2_Interlock, Button_7_3_Interlock, Button_7_4_Interlock, Button_7_5_Interlock, Button_7_6_Interlock,                         Button_7_8_Interlock;
	private static boolean Button_8_1_Interlock, Button_8_2_Interlock, Button_8_3_Interlock, Button_8_4_Interlock, Button_8_5_Interlock, Button_8_6_Interlock, Button_8_7_Interlock;

	/**
	 * Masks for the outputs a button drives: bits 1, 2, 4 and 8 of configuration byte 16 select
	 * outputs 1 to 4.
	 */
	private static final byte ButtonOrfunction_Button1 = 1;
	private static final byte ButtonOrfunction_Button2 = 2;
	private static final byte ButtonOrfunction_Button3 = 4;
	private static final byte ButtonOrfunction_Button4 = 8;
	/**
	 * The same four values select outputs 5 to 8, but tested against byte 17.
	 */
	private static final byte ButtonOrfunction_Button5 = 1;
	private static final byte ButtonOrfunction_Button6 = 2;
	private static final byte ButtonOrfunction_Button7 = 4;
	private static final byte ButtonOrfunction_Button8 = 8;
	/**
	 * Bit 64 of byte 16 keeps a button shown when it drives other outputs; when clear,
	 * onCreateView hides it. The bit is only looked at when bytes 16 and 17 are not both the
	 * character '0'.
	 */
	private static final byte ButtonOrfunction_ButtonVisible = 64;

	/**
	 * OutputN_btnM set means holding button N turns output M on. HandleTimerTask ORs these per
	 * output across all eight buttons. A record whose bytes 16 and 17 are both '0' sets only the
	 * flag with N equal to M, so that button drives just its own output.
	 */
	private static boolean Output1Orred_btn1, Output1Orred_btn2, Output1Orred_btn3, Output1Orred_btn4, Output1Orred_btn5, Output1Orred_btn6, Output1Orred_btn7, Output1Orred_btn8;
	private static boolean Output2Orred_btn1, Output2Orred_btn2, Output2Orred_btn3, Output2Orred_btn4, Output2Orred_btn5, Output2Orred_btn6, Output2Orred_btn7, Output2Orred_btn8;
	private static boolean Output3Orred_btn1, Output3Orred_btn2, Output3Orred_btn3, Output3Orred_btn4, Output3Orred_btn5, Output3Orred_btn6, Output3Orred_btn7, Output3Orred_btn8;
	private static boolean Output4Orred_btn1, Output4Orred_btn2, Output4Orred_btn3, Output4Orred_btn4, Output4Orred_btn5, Output4Orred_btn6, Output4Orred_btn7, Output4Orred_btn8;
	private static boolean Output5Orred_btn1, Output5Orred_btn2, Output5Orred_btn3, Output5Orred_btn4, Output5Orred_btn5, Output5Orred_btn6, Output5Orred_btn7, Output5Orred_btn8;
	private static boolean Output6Orred_btn1, Output6Orred_btn2, Output6Orred_btn3, Output6Orred_btn4, Output6Orred_btn5, Output6Orred_btn6, Output6Orred_btn7, Output6Orred_btn8;
	private static boolean Output7Orred_btn1, Output7Orred_btn2, Output7Orred_btn3, Output7Orred_btn4, Output7Orred_btn5, Output7Orred_btn6, Output7Orred_btn7, Output7Orred_btn8;
	private static boolean Output8Orred_btn1, Output8Orred_btn2, Output8Orred_btn3, Output8Orred_btn4, Output8Orred_btn5, Output8Orred_btn6, Output8Orred_btn7, Output8Orred_btn8;

	/**
	 * Bit 0x01 of configuration byte 2 sets IsUnsafe and bit 0x02 sets IsSwitch. During blocked
	 * under-voltage, buttons without IsUnsafe are forced released each tick, and the pair of bits
	 * decides whether a button keeps its normal colours or shows the under-voltage border.
	 */
	private static boolean Output1_IsSwitch, Output1_IsUnsafe;
	private static boolean Output2_IsSwitch, Output2_IsUnsafe;
	private static boolean Output3_IsSwitch, Output3_IsUnsafe;
	private static boolean Output4_IsSwitch, Output4_IsUnsafe;
	private static boolean Output5_IsSwitch, Output5_IsUnsafe;
	private static boolean Output6_IsSwitch, Output6_IsUnsafe;
	private static boolean Output7_IsSwitch, Output7_IsUnsafe;
	private static boolean Output8_IsSwitch, Output8_IsUnsafe;

	/**
	 * True when MemReceive[0][6] is '1'; together with UnderVoltage_flg it makes HandleTimerTask
	 * release buttons, disconnect data and recolour the buttons.
	 */
	private static boolean cfg_UnderVoltage_Blocked;
	/**
	 * Values of cfg_UnderVoltage_Function compared in updateMenuTitles: with 1 the voltage item
	 * shows only while UnderVoltage_flg is set, with 2 it shows on every tick. Any other nonzero
	 * value still lets updateMenuTitles run, which counts the hysteresis and blinks the icon but
	 * keeps the voltage item hidden.
	 */
	private static final byte UnderVoltage_Function_AlleenOnderspanning = 1;
	private static final byte UnderVoltage_Function_Altijdzichtbaar     = 2;
	/**
	 * Low nibble of MemReceive[0][2]; for a digit character that is the digit itself, e.g. '2'
	 * (0x32) gives 2. Zero stops HandleTimerTask from calling updateMenuTitles at all.
	 */
	private static byte cfg_UnderVoltage_Function;
	/**
	 * Threshold in volts built in onCreateView from three digit characters; under-voltage clears
	 * only above this value plus 0.5 V.
	 */
	private static double cfg_UnderVoltage;
	/**
	 * Set by the tick that first sees blocked under-voltage, right after it calls
	 * ConnectData(false); while set, onResume and onWindowFocusChanged don't reconnect. The first
	 * tick after blocking ends calls ConnectData(true) and clears it. Being static, it survives
	 * into a new fragment instance.
	 */
	private static boolean UV_Clear_outputs_flg;

	/**
	 * The options menu kept by onCreateOptionsMenu; updateMenuTitles does nothing while it is
	 * null.
	 */
	private Menu menu;

	/**
	 * Read on the Timer thread before posting and again inside the posted Runnable; startTimer
	 * sets it and stoptimertask clears it.
	 */
	boolean TimerRunning_flg = false;
	/**
	 * Press state for each button: set and cleared by its touch listener on the UI thread, forced
	 * false during blocked under-voltage for buttons without IsUnsafe, and read by every tick to
	 * build the packet and the colours.
	 */
	public boolean Button1_Pressed_flg = false;
	public boolean Button2_Pressed_flg = false;
	public boolean Button3_Pressed_flg = false;
	public boolean Button4_Pressed_flg = false;
	public boolean Button5_Pressed_flg = false;
	public boolean Button6_Pressed_flg = false;
	public boolean Button7_Pressed_flg = false;
	public boolean Button8_Pressed_flg = false;
	/**
	 * Bounds of a button in its parent's coordinates, captured at an accepted touch-down and used
	 * by ACTION_MOVE to release the press once the finger leaves them.
	 */
	private Rect Button1_rect, Button2_rect, Button3_rect, Button4_rect, Button5_rect, Button6_rect, Button7_rect, Button8_rect;
	/**
	 * Colour state worked out each tick: 1 released with output off, 2 held with output off, 3
	 * released with output on, 4 held with output on, where output on means
	 * MainActivity.OutputN_flg is set.
	 */
	int Button_1_Status = 0;
	int Button_2_Status = 0;
	int Button_3_Status = 0;
	int Button_4_Status = 0;
	int Button_5_Status = 0;
	int Button_6_Status = 0;
	int Button_7_Status = 0;
	int Button_8_Status = 0;
	/**
	 * Last status drawn for each button, so setBackgroundResource runs only when the status
	 * changes. Storing 0, a value the status never has after a tick, forces a redraw on the next
	 * tick; the initial 0 makes the first tick draw every button.
	 */
	int OldButton_1_Status = 0;
	int OldButton_2_Status = 0;
	int OldButton_3_Status = 0;
	int OldButton_4_Status = 0;
	int OldButton_5_Status = 0;
	int OldButton_6_Status = 0;
	int OldButton_7_Status = 0;
	int OldButton_8_Status = 0;
	/**
	 * Created on demand by startTimer, cancelled and dropped by stoptimertask; a cancelled
	 * java.util.Timer can't accept new tasks, so it must be nulled before the next start.
	 */
	Timer MainTimer;
	/**
	 * Shown while the device is disconnected and hidden again by the first connected tick after
	 * OldDeviceConn_flg was cleared.
	 */
	TextView ConnectionLost_lbl;
	ImageButton Button_1;
	ImageButton Button_2;
	ImageButton Button_3;
	ImageButton Button_4;
	ImageButton Button_5;
	ImageButton Button_6;
	ImageButton Button_7;
	ImageButton Button_8;
	/**
	 * Found only in the PLUS layout and null otherwise; every use sits inside a PLUS check or
	 * inside the button 5 to 8 blocks, which are already within one.
	 */
	View ViewButton12;
	View ViewButton34;
	View ViewButton56;
	View ViewButton78;

	/**
	 * Cleared by the tick that finds the device disconnected, set again, with the label hidden, by
	 * the first tick that finds it connected.
	 */
	boolean OldDeviceConn_flg = false;

	private String TAG = "HomeFragment";

	/**
	 * NaZendTimer counts ticks since every button was released, stopping at 255, and decides how
	 * long each tick keeps sending; heartbeattimer counts idle ticks between the sparser packets
	 * sent after that.
	 */
	short NaZendTimer = 0, heartbeattimer = 0;

	/**
	 * Under-voltage state with hysteresis: UnderVoltage_tmr moves one step per qualifying tick
	 * between 0 and 20, and UnderVoltage_flg flips when the counter has reached an end.
	 */
	boolean UnderVoltage_flg = false;
	int UnderVoltage_tmr = 0;
	/**
	 * Blink phase for the battery icon, advanced only while UnderVoltage_flg is set. From its
	 * start value 250 the first such tick matches neither 0 nor 10, increments to 251 and wraps to
	 * 0, so the icon first appears on the second tick.
	 */
	int AccuBlink_tmr = 250;

	/**
	 * Forwards focus gain or loss to MainActivity.ConnectData while connected, except during
	 * blocked under-voltage, so a focus change doesn't undo the ConnectData(false) issued by the
	 * tick.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		if (MainActivity.DeviceConnected_flg) {
			if (!UV_Clear_outputs_flg) {
				Log.d(TAG, "ConnectData() " + "onWindowFocusChanged()");
				MainActivity.ConnectData(hasFocus, TAG);
			}
		}
	}

	/**
	 * Builds the button page, decodes the button configuration from MainActivity's receive arrays,
	 * then reads the under-voltage settings. It runs before onResume starts the timer, so the
	 * first tick already sees the flags filled here.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView;
		// The PLUS layout carries buttons 5 to 8 and the pair views; the other has only buttons 1
		// to 4, so Button_5 to Button_8 stay null there and each access to them is guarded by the
		// same flag.
		if (MainActivity.IcarusBluePLUS_Connected_flg)
			rootView = inflater.inflate(R.layout.fragment_home_blue_plus, container, false);
		else
			rootView = inflater.inflate(R.layout.fragment_home_blue, container, false);
		ConnectionLost_lbl = rootView.findViewById(R.id.Home_ConnectionLost);
		// Starts out as connected with the label hidden; the disconnected branch below shows the
		// label, and the tick clears the flag on its own.
		OldDeviceConn_flg = true;
		ConnectionLost_lbl.setVisibility(View.GONE);
		Button_1 = rootView.findViewById(R.id.homebutton1);
		Button_2 = rootView.findViewById(R.id.homebutton2);
		Button_3 = rootView.findViewById(R.id.homebutton3);
		Button_4 = rootView.findViewById(R.id.homebutton4);
		// These lookups run only for the PLUS layout, the only one that holds these ids.
		if (MainActivity.IcarusBluePLUS_Connected_flg) {
			Button_5 = rootView.findViewById(R.id.homebutton5);
			Button_6 = rootView.findViewById(R.id.homebutton6);
			Button_7 = rootView.findViewById(R.id.homebutton7);
			Button_8 = rootView.findViewById(R.id.homebutton8);
			ViewButton12 = rootView.findViewById(R.id.Button12_View);
			ViewButton34 = rootView.findViewById(R.id.Button34_View);
			ViewButton56 = rootView.findViewById(R.id.Button56_View);
			ViewButton78 = rootView.findViewById(R.id.Button78_View);
		}

		// Each listener only flips its own ButtonN_Pressed_flg; the packet is built from those
		// flags on a later tick.
		Button_1.setOnTouchListener(button1Listener);
		Button_2.setOnTouchListener(button2Listener);
		Button_3.setOnTouchListener(button3Listener);
		Button_4.setOnTouchListener(button4Listener);
		if (MainActivity.IcarusBluePLUS_Connected_flg) {
			Button_5.setOnTouchListener(button5Listener);
			Button_6.setOnTouchListener(button6Listener);
			Button_7.setOnTouchListener(button7Listener);
			Button_8.setOnTouchListener(button8Listener);
		}

		// Without a connection every button is disabled, blanked and given the disabled border,
		// and the label is shown; no record is decoded, so the static flags keep whatever an
		// earlier decode left.
		if (!MainActivity.DeviceConnected_flg) {
			Log.d(TAG, "         !DeviceConnected_flg()   ");
			// bij het opstarten van de app en bij het verbroken van verbinding
			Button_1.setBackgroundResource(R.drawable.icon_border_disabled);
			Button_1.setEnabled(false);
			Button_1.setImageResource(android.R.color.transparent);
			Button_2.setBackgroundResource(R.drawable.icon_border_disabled);
			Button_2.setEnabled(false);
			Button_2.setImageResource(android.R.color.transparent);
			Button_3.setBackgroundResource(R.drawable.icon_border_disabled);
			Button_3.setEnabled(false);
			Button_3.setImageResource(android.R.color.transparent);
			Button_4.setBackgroundResource(R.drawable.icon_border_disabled);
			Button_4.setEnabled(false);
			Button_4.setImageResource(android.R.color.transparent);
			if (MainActivity.IcarusBluePLUS_Connected_flg) {
				Button_5.setBackgroundResource(R.drawable.icon_border_disabled);
				Button_5.setEnabled(false);
				Button_5.setImageResource(android.R.color.transparent);
				Button_6.setBackgroundResource(R.drawable.icon_border_disabled);
				Button_6.setEnabled(false);
				Button_6.setImageResource(android.R.color.transparent);
				Button_7.setBackgroundResource(R.drawable.icon_border_disabled);
				Button_7.setEnabled(false);
				Button_7.setImageResource(android.R.color.transparent);
				Button_8.setBackgroundResource(R.drawable.icon_border_disabled);
				Button_8.setEnabled(false);
				Button_8.setImageResource(android.R.color.transparent);
			}
			// The timer's first tick, also disconnected, redoes these steps and stops itself.
			ConnectionLost_lbl.setVisibility(View.VISIBLE);
		} else {
        	/*
         	*                           ********************************
         	*                           **           AA1CF            **
         	*                           ********************************
         	*/
			if ((MainActivity.Button1ConfigReceive[0] == '1') && (MainActivity.Button1ConfigReceive[1] == 'C')) {
				// Record for button 1, accepted only when it starts with '1','C'. Byte 2 holds the
				// flag bits, bytes 3 and 4 the icon number combined by Functions.ConvertToHex,
				// byte 5 '1' for enabled, byte 15 interlocks with buttons 2 to 4, bytes 16 and 17
				// the output masks. A record that fails the header check leaves the button as laid
				// out and all its static flags unchanged.
				short IconNr = Functions.ConvertToHex(MainActivity.Button1ConfigReceive[3], MainActivity.Button1ConfigReceive[4]);
				// Byte 2 is tested by bit, not compared with a character: '3' (0x33) sets both
				// IsUnsafe and IsSwitch, '1' (0x31) only IsUnsafe, '2' (0x32) only IsSwitch.
				Output1_IsUnsafe = (MainActivity.Button1ConfigReceive[2] & 0x01) > 0;
				Output1_IsSwitch = (MainActivity.Button1ConfigReceive[2] & 0x02) > 0;
				MainActivity.ChangeIconButton(Button_1, IconNr, true, TAG);
				// Any byte 5 other than '1' disables the button and makes it INVISIBLE, keeping
				// its space, unlike the GONE used below for hidden OR buttons on the PLUS layout.
				if (MainActivity.Button1ConfigReceive[5] == '1') {
					Button_1.setEnabled(true);
					Button_1.setVisibility(View.VISIBLE);

				} else {
					Button_1.setEnabled(false);
					Button_1.setVisibility(View.INVISIBLE);
				}

				//Interlock
				byte data = MainActivity.Button1ConfigReceive[15];
				// Byte 15 supplies partners 2 to 4; bit 1 would be button 1 itself and is not
				// read.
				Button_1_2_Interlock = (data & Interlock_Button2) > 0;
				Button_1_3_Interlock = (data & Interlock_Button3) > 0;
				Button_1_4_Interlock = (data & Interlock_Button4) > 0;
				// Partners 5 to 8 come from MemReceive[8], column N + 1 for button N, so button 1
				// reads column 2 and button 8 column 9; this row is read even on the four-button
				// layout.
				data = MainActivity.MemReceive[8][2];
				Button_1_5_Interlock = (data & Interlock_Button5) > 0;
				Button_1_6_Interlock = (data & Interlock_Button6) > 0;
				Button_1_7_Interlock = (data & Interlock_Button7) > 0;
				Button_1_8_Interlock = (data & Interlock_Button8) > 0;
				data = MainActivity.Button1ConfigReceive[16];
				byte data2 = MainActivity.Button1ConfigReceive[17];
				// Both masks equal to the character '0' mean the button drives only its own
				// output. '0' is 0x30, whose bits 16 and 32 match none of the masks and whose bit
				// 64 is clear, so without this case a '0','0' record would drive nothing and be
				// hidden.
				if ((data == '0') && (data2 == '0')) {
					//OR alleen met zichzelf
					Output1Orred_btn1 = true;
					Output1Orred_btn2 = false;
					Output1Orred_btn3 = false;
					Output1Orred_btn4 = false;
					Output1Orred_btn5 = false;
					Output1Orred_btn6 = false;
					Output1Orred_btn7 = false;
					Output1Orred_btn8 = false;
				} else {
					//OR met andere knoppen
					if ((data & ButtonOrfunction_ButtonVisible) == 0) {
						//Deze knop niet laten zien
						Button_1.setVisibility(View.INVISIBLE);
						// On the PLUS layout a hidden OR button and the view found under
						// Button12_View both become GONE; on the four-button layout the button
						// only turns INVISIBLE.
						if (MainActivity.IcarusBluePLUS_Connected_flg) {
							Button_1.setVisibility(View.GONE);
							ViewButton12.setVisibility(View.GONE);
						} else {
							Button_1.setVisibility(View.INVISIBLE);
						}
					}

					// Example: byte 16 = 0x43 (64 + 2 + 1) with byte 17 = '0' keeps button 1
					// visible and makes it drive outputs 1 and 2; byte 16 = '0' with byte 17 =
					// 0x01 hides it and makes it drive output 5 only.
					Output1Orred_btn1 = (data & ButtonOrfunction_Button1) > 0;
					Output1Orred_btn2 = (data & ButtonOrfunction_Button2) > 0;
					Output1Orred_btn3 = (data & ButtonOrfunction_Button3) > 0;
					Output1Orred_btn4 = (data & ButtonOrfunction_Button4) > 0;
					Output1Orred_btn5 = (data2 & ButtonOrfunction_Button5) > 0;
					Output1Orred_btn6 = (data2 & ButtonOrfunction_Button6) > 0;
					Output1Orred_btn7 = (data2 & ButtonOrfunction_Button7) > 0;
					Output1Orred_btn8 = (data2 & ButtonOrfunction_Button8) > 0;
				}
			}
        	/*
         	*                           ********************************
         	*                           **           AA2CF            **
         	*                           ********************************
         	*/
			if ((MainActivity.Button2ConfigReceive[0] == '2') && (MainActivity.Button2ConfigReceive[1] == 'C')) {
				// Same record layout as button 1 with header '2','C'; byte 15 supplies partners 1,
				// 3 and 4.
				short IconNr = Functions.ConvertToHex(MainActivity.Button2ConfigReceive[3], MainActivity.Button2ConfigReceive[4]);
				Output2_IsUnsafe = (MainActivity.Button2ConfigReceive[2] & 0x01) > 0;
				Output2_IsSwitch = (MainActivity.Button2ConfigReceive[2] & 0x02) > 0;
				MainActivity.ChangeIconButton(Button_2, IconNr, true, TAG);
				if (MainActivity.Button2ConfigReceive[5] == '1') {
					Button_2.setEnabled(true);
					Button_2.setVisibility(View.VISIBLE);

				} else {
					Button_2.setEnabled(false);
					Button_2.setVisibility(View.INVISIBLE);
				}

				//Interlock
				byte data = MainActivity.Button2ConfigReceive[15];
				// Bit 2 would be button 2 itself, so byte 15 is tested only with masks 1, 4 and 8
				// here.
				Button_2_1_Interlock = (data & Interlock_Button1) > 0;
				Button_2_3_Interlock = (data & Interlock_Button3) > 0;
				Button_2_4_Interlock = (data & Interlock_Button4) > 0;
				// Partners 5 to 8 for button 2 come from column 3 of MemReceive[8].
				data = MainActivity.MemReceive[8][3];
				Button_2_5_Interlock = (data & Interlock_Button5) > 0;
				Button_2_6_Interlock = (data & Interlock_Button6) > 0;
				Button_2_7_Interlock = (data & Interlock_Button7) > 0;
				Button_2_8_Interlock = (data & Interlock_Button8) > 0;

				data = MainActivity.Button2ConfigReceive[16];
				byte data2 = MainActivity.Button2ConfigReceive[17];
				// Self-only record: output 2 is the one flag set for button 2.
				if ((data == '0') && (data2 == '0')) {
					//OR alleen met zichzelf
					Output2Orred_btn1 = false;
					Output2Orred_btn2 = true;
					Output2Orred_btn3 = false;
					Output2Orred_btn4 = false;
					Output2Orred_btn5 = false;
					Output2Orred_btn6 = false;
					Output2Orred_btn7 = false;
					Output2Orred_btn8 = false;
				} else {
					//OR met andere knoppen
					if ((data & ButtonOrfunction_ButtonVisible) == 0) {
						//Deze knop niet laten zien
						if (MainActivity.IcarusBluePLUS_Connected_flg) {
							// A hidden OR button 2 also takes the view under Button12_View to
							// GONE, the same view a hidden button 1 removes.
							Button_2.setVisibility(View.GONE);
							ViewButton12.setVisibility(View.GONE);
						} else {
							Button_2.setVisibility(View.INVISIBLE);
						}
					}

					Output2Orred_btn1 = (data & ButtonOrfunction_Button1) > 0;
					Output2Orred_btn2 = (data & ButtonOrfunction_Button2) > 0;
					Output2Orred_btn3 = (data & ButtonOrfunction_Button3) > 0;
					Output2Orred_btn4 = (data & ButtonOrfunction_Button4) > 0;
					Output2Orred_btn5 = (data2 & ButtonOrfunction_Button5) > 0;
					Output2Orred_btn6 = (data2 & ButtonOrfunction_Button6) > 0;
					Output2Orred_btn7 = (data2 & ButtonOrfunction_Button7) > 0;
					Output2Orred_btn8 = (data2 & ButtonOrfunction_Button8) > 0;
				}
			}
        	/*
         	*                           ********************************
         	*                           **           AA3CF            **
         	*                           ********************************
         	*/
			if ((MainActivity.Button3ConfigReceive[0] == '3') && (MainActivity.Button3ConfigReceive[1] == 'C')) {
				// Header '3','C'; partners 1, 2 and 4 come from byte 15 and partners 5 to 8 from
				// MemReceive[8][4].
				short IconNr = Functions.ConvertToHex(MainActivity.Button3ConfigReceive[3], MainActivity.Button3ConfigReceive[4]);
				Output3_IsUnsafe = (MainActivity.Button3ConfigReceive[2] & 0x01) > 0;
				Output3_IsSwitch = (MainActivity.Button3ConfigReceive[2] & 0x02) > 0;
				MainActivity.ChangeIconButton(Button_3, IconNr, true, TAG);
				if (MainActivity.Button3ConfigReceive[5] == '1') {
					Button_3.setEnabled(true);
					Button_3.setVisibility(View.VISIBLE);

				} else {
					Button_3.setEnabled(false);
					Button_3.setVisibility(View.INVISIBLE);
				}

				//Interlock
				byte data = MainActivity.Button3ConfigReceive[15];
				Button_3_1_Interlock = (data & Interlock_Button1) > 0;
				Button_3_2_Interlock = (data & Interlock_Button2) > 0;
				Button_3_4_Interlock = (data & Interlock_Button4) > 0;
				data = MainActivity.MemReceive[8][4];
				Button_3_5_Interlock = (data & Interlock_Button5) > 0;
				Button_3_6_Interlock = (data & Interlock_Button6) > 0;
				Button_3_7_Interlock = (data & Interlock_Button7) > 0;
				Button_3_8_Interlock = (data & Interlock_Button8) > 0;

				data = MainActivity.Button3ConfigReceive[16];
				byte data2 = MainActivity.Button3ConfigReceive[17];
				if ((data == '0') && (data2 == '0')) {
					//OR alleen met zichzelf
					Output3Orred_btn1 = false;
					Output3Orred_btn2 = false;
					// Self-only record: only output 3 is driven by button 3.
					Output3Orred_btn3 = true;
					Output3Orred_btn4 = false;
					Output3Orred_btn5 = false;
					Output3Orred_btn6 = false;
					Output3Orred_btn7 = false;
					Output3Orred_btn8 = false;
				} else {
					//OR met andere knoppen
					if ((data & ButtonOrfunction_ButtonVisible) == 0) {
						//Deze knop niet laten zien
						if (MainActivity.IcarusBluePLUS_Connected_flg) {
							// Buttons 3 and 4 share the view found under Button34_View, so hiding
							// either one as an OR button removes it.
							Button_3.setVisibility(View.GONE);
							ViewButton34.setVisibility(View.GONE);
						} else {
							Button_3.setVisibility(View.INVISIBLE);
						}
					}

					Output3Orred_btn1 = (data & ButtonOrfunction_Button1) > 0;
					Output3Orred_btn2 = (data & ButtonOrfunction_Button2) > 0;
					Output3Orred_btn3 = (data & ButtonOrfunction_Button3) > 0;
					Output3Orred_btn4 = (data & ButtonOrfunction_Button4) > 0;
					Output3Orred_btn5 = (data2 & ButtonOrfunction_Button5) > 0;
					Output3Orred_btn6 = (data2 & ButtonOrfunction_Button6) > 0;
					Output3Orred_btn7 = (data2 & ButtonOrfunction_Button7) > 0;
					Output3Orred_btn8 = (data2 & ButtonOrfunction_Button8) > 0;
				}
			}
				/*
				 *                           ********************************
				 *                           **           AA4CF            **
				 *                           ********************************
				 */
			if ((MainActivity.Button4ConfigReceive[0] == '4') && (MainActivity.Button4ConfigReceive[1] == 'C')) {
				// Header '4','C'; byte 15 gives partners 1 to 3 and MemReceive[8][5] gives
				// partners 5 to 8.
				short IconNr = Functions.ConvertToHex(MainActivity.Button4ConfigReceive[3], MainActivity.Button4ConfigReceive[4]);
				Output4_IsUnsafe = (MainActivity.Button4ConfigReceive[2] & 0x01) > 0;
				Output4_IsSwitch = (MainActivity.Button4ConfigReceive[2] & 0x02) > 0;
				MainActivity.ChangeIconButton(Button_4, IconNr, true, TAG);
				if (MainActivity.Button4ConfigReceive[5] == '1') {
					Button_4.setEnabled(true);
					Button_4.setVisibility(View.VISIBLE);
				} else {
					Button_4.setEnabled(false);
					Button_4.setVisibility(View.INVISIBLE);
				}

				//Interlock
				byte data = MainActivity.Button4ConfigReceive[15];
				Button_4_1_Interlock = (data & Interlock_Button1) > 0;
				Button_4_2_Interlock = (data & Interlock_Button2) > 0;
				Button_4_3_Interlock = (data & Interlock_Button3) > 0;
				data = MainActivity.MemReceive[8][5];
				Button_4_5_Interlock = (data & Interlock_Button5) > 0;
				Button_4_6_Interlock = (data & Interlock_Button6) > 0;
				Button_4_7_Interlock = (data & Interlock_Button7) > 0;
				Button_4_8_Interlock = (data & Interlock_Button8) > 0;

				data = MainActivity.Button4ConfigReceive[16];
				byte data2 = MainActivity.Button4ConfigReceive[17];
				if ((data == '0') && (data2 == '0')) {
					//OR alleen met zichzelf
					Output4Orred_btn1 = false;
					Output4Orred_btn2 = false;
					Output4Orred_btn3 = false;
					// Self-only record: only output 4 is driven by button 4.
					Output4Orred_btn4 = true;
					Output4Orred_btn5 = false;
					Output4Orred_btn6 = false;
					Output4Orred_btn7 = false;
					Output4Orred_btn8 = false;
				} else {
					//OR met andere knoppen
					if ((data & ButtonOrfunction_ButtonVisible) == 0) {
						//Deze knop niet laten zien
						if (MainActivity.IcarusBluePLUS_Connected_flg) {
							// A hidden button 4 takes the view under Button34_View with it, the
							// same view button 3 hides.
							Button_4.setVisibility(View.GONE);
							ViewButton34.setVisibility(View.GONE);
						} else {
							Button_4.setVisibility(View.INVISIBLE);
						}
					}

					Output4Orred_btn1 = (data & ButtonOrfunction_Button1) > 0;
					Output4Orred_btn2 = (data & ButtonOrfunction_Button2) > 0;
					Output4Orred_btn3 = (data & ButtonOrfunction_Button3) > 0;
					Output4Orred_btn4 = (data & ButtonOrfunction_Button4) > 0;
					Output4Orred_btn5 = (data2 & ButtonOrfunction_Button5) > 0;
					Output4Orred_btn6 = (data2 & ButtonOrfunction_Button6) > 0;
					Output4Orred_btn7 = (data2 & ButtonOrfunction_Button7) > 0;
					Output4Orred_btn8 = (data2 & ButtonOrfunction_Button8) > 0;
				}
			}
        	/*
         	*                           ********************************
         	*                           **           AA5CF            **
         	*                           ********************************
         	*/
			if (MainActivity.IcarusBluePLUS_Connected_flg) {
				// Buttons 5 to 8 take their records from MemReceive rows 2 to 5, each starting
				// with 'M' and a per-row second byte: '"', '#', '$' and the number 37, consecutive
				// codes 34 to 37. The fields sit at the same offsets as in the button 1 to 4
				// records.
				if ((MainActivity.MemReceive[2][0] == 'M') && (MainActivity.MemReceive[2][1] == '"')) {
					short IconNr = Functions.ConvertToHex(MainActivity.MemReceive[2][3], MainActivity.MemReceive[2][4]);
					Output5_IsUnsafe = (MainActivity.MemReceive[2][2] & 0x01) > 0;
					Output5_IsSwitch = (MainActivity.MemReceive[2][2] & 0x02) > 0;
					MainActivity.ChangeIconButton(Button_5, IconNr, true, TAG);
					if (MainActivity.MemReceive[2][5] == '1') {
						Button_5.setEnabled(true);
						Button_5.setVisibility(View.VISIBLE);

					} else {
						Button_5.setEnabled(false);
						Button_5.setVisibility(View.INVISIBLE);
					}

					//Interlock
					byte data = MainActivity.MemReceive[2][15];
					// For buttons 5 to 8, byte 15 covers partners 1 to 4 in full, and
					// MemReceive[8] supplies the partners among 5 to 8.
					Button_5_1_Interlock = (data & Interlock_Button1) > 0;
					Button_5_2_Interlock = (data & Interlock_Button2) > 0;
					Button_5_3_Interlock = (data & Interlock_Button3) > 0;
					Button_5_4_Interlock = (data & Interlock_Button4) > 0;
					// Button 5 reads column 6; there is no flag pairing button 5 with itself, so
					// bit 1 of that byte is not read.
					data = MainActivity.MemReceive[8][6];
					Button_5_6_Interlock = (data & Interlock_Button6) > 0;
					Button_5_7_Interlock = (data & Interlock_Button7) > 0;
					Button_5_8_Interlock = (data & Interlock_Button8) > 0;
					data = MainActivity.MemReceive[2][16];
					byte data2 = MainActivity.MemReceive[2][17];
					if ((data == '0') && (data2 == '0')) {
						//OR alleen met zichzelf
						Output5Orred_btn1 = false;
						Output5Orred_btn2 = false;
						Output5Orred_btn3 = false;
						Output5Orred_btn4 = false;
						// Self-only record: output 5, which the packet carries in byte 7, is the
						// only one button 5 drives.
						Output5Orred_btn5 = true;
						Output5Orred_btn6 = false;
						Output5Orred_btn7 = false;
						Output5Orred_btn8 = false;
					} else {
						//OR met andere knoppen
						if ((data & ButtonOrfunction_ButtonVisible) == 0) {
							// On this layout a hidden OR button is always GONE, together with the
							// view under Button56_View shared with button 6.
							Button_5.setVisibility(View.GONE);
							ViewButton56.setVisibility(View.GONE);
						}

						Output5Orred_btn1 = (data & ButtonOrfunction_Button1) > 0;
						Output5Orred_btn2 = (data & ButtonOrfunction_Button2) > 0;
						Output5Orred_btn3 = (data & ButtonOrfunction_Button3) > 0;
						Output5Orred_btn4 = (data & ButtonOrfunction_Button4) > 0;
						Output5Orred_btn5 = (data2 & ButtonOrfunction_Button5) > 0;
						Output5Orred_btn6 = (data2 & ButtonOrfunction_Button6) > 0;
						Output5Orred_btn7 = (data2 & ButtonOrfunction_Button7) > 0;
						Output5Orred_btn8 = (data2 & ButtonOrfunction_Button8) > 0;
					}
				}
        	/*
         	*                           ********************************
         	*                           **           AA6CF            **
         	*                           ********************************
         	*/
				if ((MainActivity.MemReceive[3][0] == 'M') && (MainActivity.MemReceive[3][1] == '#')) {
					// Row 3 with second byte '#' holds button 6; MemReceive[8][7] gives partners
					// 5, 7 and 8.
					short IconNr = Functions.ConvertToHex(MainActivity.MemReceive[3][3], MainActivity.MemReceive[3][4]);
					Output6_IsUnsafe = (MainActivity.MemReceive[3][2] & 0x01) > 0;
					Output6_IsSwitch = (MainActivity.MemReceive[3][2] & 0x02) > 0;
					MainActivity.ChangeIconButton(Button_6, IconNr, true, TAG);
					if (MainActivity.MemReceive[3][5] == '1') {
						Button_6.setEnabled(true);
						Button_6.setVisibility(View.VISIBLE);

					} else {
						Button_6.setEnabled(false);
						Button_6.setVisibility(View.INVISIBLE);
					}

					//Interlock
					byte data = MainActivity.MemReceive[3][15];
					Button_6_1_Interlock = (data & Interlock_Button1) > 0;
					Button_6_2_Interlock = (data & Interlock_Button2) > 0;
					Button_6_3_Interlock = (data & Interlock_Button3) > 0;
					Button_6_4_Interlock = (data & Interlock_Button4) > 0;
					data = MainActivity.MemReceive[8][7];
					Button_6_5_Interlock = (data & Interlock_Button5) > 0;
					Button_6_7_Interlock = (data & Interlock_Button7) > 0;
					Button_6_8_Interlock = (data & Interlock_Button8) > 0;
					data = MainActivity.MemReceive[3][16];
					byte data2 = MainActivity.MemReceive[3][17];
					if ((data == '0') && (data2 == '0')) {
						//OR alleen met zichzelf
						Output6Orred_btn1 = false;
						Output6Orred_btn2 = false;
						Output6Orred_btn3 = false;
						Output6Orred_btn4 = false;
						Output6Orred_btn5 = false;
						Output6Orred_btn6 = true;
						Output6Orred_btn7 = false;
						Output6Orred_btn8 = false;
					} else {
						//OR met andere knoppen
						if ((data & ButtonOrfunction_ButtonVisible) == 0) {
							// A hidden button 6 removes the view under Button56_View, the same one
							// a hidden button 5 removes.
							Button_6.setVisibility(View.GONE);
							ViewButton56.setVisibility(View.GONE);
						}

						Output6Orred_btn1 = (data & ButtonOrfunction_Button1) > 0;
						Output6Orred_btn2 = (data & ButtonOrfunction_Button2) > 0;
						Output6Orred_btn3 = (data & ButtonOrfunction_Button3) > 0;
						Output6Orred_btn4 = (data & ButtonOrfunction_Button4) > 0;
						Output6Orred_btn5 = (data2 & ButtonOrfunction_Button5) > 0;
						Output6Orred_btn6 = (data2 & ButtonOrfunction_Button6) > 0;
						Output6Orred_btn7 = (data2 & ButtonOrfunction_Button7) > 0;
						Output6Orred_btn8 = (data2 & ButtonOrfunction_Button8) > 0;
					}
				}
        	/*
         	*                           ********************************
         	*                           **           AA7CF            **
         	*                           ********************************
         	*/
				if ((MainActivity.MemReceive[4][0] == 'M') && (MainActivity.MemReceive[4][1] == '$')) {
					// Row 4 with second byte '$' holds button 7; MemReceive[8][8] gives partners
					// 5, 6 and 8.
					short IconNr = Functions.ConvertToHex(MainActivity.MemReceive[4][3], MainActivity.MemReceive[4][4]);
					Output7_IsUnsafe = (MainActivity.MemReceive[4][2] & 0x01) > 0;
					Output7_IsSwitch = (MainActivity.MemReceive[4][2] & 0x02) > 0;
					MainActivity.ChangeIconButton(Button_7, IconNr, true, TAG);
					if (MainActivity.MemReceive[4][5] == '1') {
						Button_7.setEnabled(true);
						Button_7.setVisibility(View.VISIBLE);

					} else {
						Button_7.setEnabled(false);
						Button_7.setVisibility(View.INVISIBLE);
					}

					//Interlock
					byte data = MainActivity.MemReceive[4][15];
					Button_7_1_Interlock = (data & Interlock_Button1) > 0;
					Button_7_2_Interlock = (data & Interlock_Button2) > 0;
					Button_7_3_Interlock = (data & Interlock_Button3) > 0;
					Button_7_4_Interlock = (data & Interlock_Button4) > 0;
					data = MainActivity.MemReceive[8][8];
					Button_7_5_Interlock = (data & Interlock_Button5) > 0;
					Button_7_6_Interlock = (data & Interlock_Button6) > 0;
					Button_7_8_Interlock = (data & Interlock_Button8) > 0;
					data = MainActivity.MemReceive[4][16];
					byte data2 = MainActivity.MemReceive[4][17];
					if ((data == '0') && (data2 == '0')) {
						//OR alleen met zichzelf
						Output7Orred_btn1 = false;
						Output7Orred_btn2 = false;
						Output7Orred_btn3 = false;
						Output7Orred_btn4 = false;
						Output7Orred_btn5 = false;
						Output7Orred_btn6 = false;
						Output7Orred_btn7 = true;
						Output7Orred_btn8 = false;
					} else {
						//OR met andere knoppen
						if ((data & ButtonOrfunction_ButtonVisible) == 0) {
							// A hidden button 7 takes the view under Button78_View with it, shared
							// with button 8.
							Button_7.setVisibility(View.GONE);
							ViewButton78.setVisibility(View.GONE);
						}

						Output7Orred_btn1 = (data & ButtonOrfunction_Button1) > 0;
						Output7Orred_btn2 = (data & ButtonOrfunction_Button2) > 0;
						Output7Orred_btn3 = (data & ButtonOrfunction_Button3) > 0;
						Output7Orred_btn4 = (data & ButtonOrfunction_Button4) > 0;
						Output7Orred_btn5 = (data2 & ButtonOrfunction_Button5) > 0;
						Output7Orred_btn6 = (data2 & ButtonOrfunction_Button6) > 0;
						Output7Orred_btn7 = (data2 & ButtonOrfunction_Button7) > 0;
						Output7Orred_btn8 = (data2 & ButtonOrfunction_Button8) > 0;
					}
				}
        	/*
         	*                           ********************************
         	*                           **           AA8CF            **
         	*                           ********************************
         	*/
				if ((MainActivity.MemReceive[5][0] == 'M') && (MainActivity.MemReceive[5][1] == 37)) {
					// Row 5, whose second byte is compared with the number 37, holds button 8;
					// MemReceive[8][9] gives partners 5 to 7.
					short IconNr = Functions.ConvertToHex(MainActivity.MemReceive[5][3], MainActivity.MemReceive[5][4]);
					Output8_IsUnsafe = (MainActivity.MemReceive[5][2] & 0x01) > 0;
					Output8_IsSwitch = (MainActivity.MemReceive[5][2] & 0x02) > 0;
					MainActivity.ChangeIconButton(Button_8, IconNr, true, TAG);
					if (MainActivity.MemReceive[5][5] == '1') {
						Button_8.setEnabled(true);
						Button_8.setVisibility(View.VISIBLE);

					} else {
						Button_8.setEnabled(false);
						Button_8.setVisibility(View.INVISIBLE);
					}

					//Interlock
					byte data = MainActivity.MemReceive[5][15];
					Button_8_1_Interlock = (data & Interlock_Button1) > 0;
					Button_8_2_Interlock = (data & Interlock_Button2) > 0;
					Button_8_3_Interlock = (data & Interlock_Button3) > 0;
					Button_8_4_Interlock = (data & Interlock_Button4) > 0;
					data = MainActivity.MemReceive[8][9];
					Button_8_5_Interlock = (data & Interlock_Button5) > 0;
					Button_8_6_Interlock = (data & Interlock_Button6) > 0;
					Button_8_7_Interlock = (data & Interlock_Button7) > 0;
					data = MainActivity.MemReceive[5][16];
					byte data2 = MainActivity.MemReceive[5][17];
					if ((data == '0') && (data2 == '0')) {
						//OR alleen met zichzelf
						Output8Orred_btn1 = false;
						Output8Orred_btn2 = false;
						Output8Orred_btn3 = false;
						Output8Orred_btn4 = false;
						Output8Orred_btn5 = false;
						Output8Orred_btn6 = false;
						Output8Orred_btn7 = false;
						Output8Orred_btn8 = true;
					} else {
						// As for the other buttons, only a non-'0','0' record with bit 64 clear
						// hides button 8 and the view under Button78_View.
						if ((data & ButtonOrfunction_ButtonVisible) == 0) {
							//Deze knop niet laten zien
							Button_8.setVisibility(View.GONE);
							ViewButton78.setVisibility(View.GONE);
						}

						Output8Orred_btn1 = (data & ButtonOrfunction_Button1) > 0;
						Output8Orred_btn2 = (data & ButtonOrfunction_Button2) > 0;
						Output8Orred_btn3 = (data & ButtonOrfunction_Button3) > 0;
						Output8Orred_btn4 = (data & ButtonOrfunction_Button4) > 0;
						Output8Orred_btn5 = (data2 & ButtonOrfunction_Button5) > 0;
						Output8Orred_btn6 = (data2 & ButtonOrfunction_Button6) > 0;
						Output8Orred_btn7 = (data2 & ButtonOrfunction_Button7) > 0;
						Output8Orred_btn8 = (data2 & ButtonOrfunction_Button8) > 0;
					}
				}
			}

			//					**               after config is filled, set background color to default
			Button_1.setBackgroundResource(R.drawable.button_border_notpressed_notreceived);
			// These defaults are drawn whether or not a record matched; the first tick then
			// redraws each button from its status, because OldButton_N_Status still holds 0 in a
			// new instance.
			Button_2.setBackgroundResource(R.drawable.button_border_notpressed_notreceived);
			Button_3.setBackgroundResource(R.drawable.button_border_notpressed_notreceived);
			Button_4.setBackgroundResource(R.drawable.button_border_notpressed_notreceived);
			if (MainActivity.IcarusBluePLUS_Connected_flg) {
				Button_5.setBackgroundResource(R.drawable.button_border_notpressed_notreceived);
				Button_6.setBackgroundResource(R.drawable.button_border_notpressed_notreceived);
				Button_7.setBackgroundResource(R.drawable.button_border_notpressed_notreceived);
				Button_8.setBackgroundResource(R.drawable.button_border_notpressed_notreceived);
			}
		}
		Log.d(TAG, "         onCreateView()   ");

        /*
         *                           ********************************
         *                           **        Under voltage       **
         *                           ********************************
         */
		byte data_hi = (byte) (MainActivity.MemReceive[0][3] - 0x30);
		// Under-voltage settings live in MemReceive[0]: bytes 3, 4 and 5 are digit characters for
		// tens, units and tenths, made numeric by subtracting 0x30.
		byte data_lo = (byte) (MainActivity.MemReceive[0][4] - 0x30);
		byte data_decimal = (byte) (MainActivity.MemReceive[0][5] - 0x30);
		cfg_UnderVoltage_Function = (byte) (0x0F & MainActivity.MemReceive[0][2]);
		// Example: bytes '1','1','5' give 1, 1 and 5, so 1 * 10 + 1 + 5 / 10.0 = 11.5 V; the cast
		// to double keeps the tenths from being lost to integer division.
		cfg_UnderVoltage = ((data_hi * 10) + data_lo + ((double) data_decimal / 10));
		// Only the exact character '1' blocks; any other byte leaves under-voltage as a
		// display-only state.
		cfg_UnderVoltage_Blocked = MainActivity.MemReceive[0][6] == '1';
		// If the supply is already below the threshold when the view is built, the flag is set at
		// once without the 21-tick count that updateMenuTitles needs; this check runs even when no
		// device is connected.
		if ((MainActivity.Voltage_Value < cfg_UnderVoltage) && !UnderVoltage_flg)
			UnderVoltage_flg = true;
		Log.d(TAG, "         UV = " + String.valueOf(cfg_UnderVoltage) + "V   function: " + String.valueOf(cfg_UnderVoltage_Function) + "   Blocked = " + String.valueOf(cfg_UnderVoltage_Blocked));

		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d(TAG, "         onCreate()   ");

		// Without this the system would not call onCreateOptionsMenu for this fragment, menu would
		// stay null and updateMenuTitles would return without doing anything.
		setHasOptionsMenu(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reconnects data when the page comes back unless blocked under-voltage switched it off;
		// the timer starts in either case, and this is the only call to startTimer in this class.
		if (MainActivity.DeviceConnected_flg)
			if (!UV_Clear_outputs_flg) {
				Log.d(TAG, "ConnectData() " + "onResume()");
				MainActivity.ConnectData(true, TAG);
			}
		// Start timer
		startTimer();
		Log.d(TAG, "         onResume()   ");
	}

	@Override
	public void onPause() {
		super.onPause();
		// Unlike onResume, this disconnects without checking UV_Clear_outputs_flg, then stops the
		// timer so no ticks run or post while paused.
		if (MainActivity.DeviceConnected_flg) {
			Log.d(TAG, "ConnectData() " + "onPause()");
			MainActivity.ConnectData(false, TAG);
		}
		stoptimertask();
		Log.d(TAG, "         onPause()   ");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "         onDestroy()   ");
	}

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Starting from an empty menu leaves only the items inflated from R.menu.actionbar.
        menu.clear();

		inflater.inflate(R.menu.actionbar, menu);
		// On a non-PLUS device with software number below 10 both items are simply hidden;
		// otherwise their action views are also removed and their titles blanked. In both cases
		// they start hidden and only updateMenuTitles shows them.
		if (MainActivity.Connected_APP_SoftwareNr < 10 && !MainActivity.IcarusBluePLUS_Connected_flg) {
			menu.findItem(R.id.menu_stop).setVisible(false);
			menu.findItem(R.id.menu_search).setVisible(false);
		}
		else {
			menu.findItem(R.id.menu_stop).setVisible(false);
			menu.findItem(R.id.menu_stop).setActionView(null);
        	menu.findItem(R.id.menu_stop).setTitle(" ");
        	menu.findItem(R.id.menu_search).setVisible(false);
			menu.findItem(R.id.menu_search).setActionView(null);
        	menu.findItem(R.id.menu_search).setTitle(" ");
        }
        // Kept for updateMenuTitles, which runs on later ticks.
        this.menu = menu;
    }

    /**
     * Called every tick when an undervoltage display mode is set. Voltage is the measured
     * voltage shown in menu_stop; menu_search shows the blinking battery icon.
     */
    private void updateMenuTitles(double Voltage, boolean ButtonPressed_flg) {

    	// Ticks before onCreateOptionsMenu has run skip everything here, including the
    	// under-voltage counting.
    	if (menu != null) {

    		// Looked up on each call from the stored menu, so the items inflated by the latest
    		// onCreateOptionsMenu are the ones changed.
    		MenuItem menuStop = this.menu.findItem(R.id.menu_stop);
    		MenuItem menuSearch = this.menu.findItem(R.id.menu_search);

    		// The hysteresis counter moves only while no button is held, so a voltage read during
    		// a press neither sets nor clears UnderVoltage_flg.
    		if (!ButtonPressed_flg) {
                // Below the threshold the counter climbs one step per tick up to 20 and the next
                // tick sets the flag: from 0 that is 21 ticks, about 1.05 s at 50 ms. The counter
                // isn't reset between dips, so several short dips add up.
                if (Voltage < cfg_UnderVoltage) {
                    if (!UnderVoltage_flg) {
                        if (UnderVoltage_tmr < 20)
                            UnderVoltage_tmr++;
                        else
                            UnderVoltage_flg = true;
                    }
                }
                // Clearing needs the voltage above threshold plus 0.5 V, e.g. above 12.0 V for an
                // 11.5 V threshold, and counts down from where the counter stands to 0 before the
                // flag drops. Between 11.5 and 12.0 V nothing changes.
                if (Voltage > (cfg_UnderVoltage + 0.5)) {
                    if (UnderVoltage_flg)
                        if (UnderVoltage_tmr > 0)
                            UnderVoltage_tmr--;
                        else
                            UnderVoltage_flg = false;
                }
            }

            // The voltage item shows when function 1 is set and under-voltage is active, or
            // whenever function 2 is set; otherwise it is hidden on each tick.
            if (((cfg_UnderVoltage_Function == UnderVoltage_Function_AlleenOnderspanning) && UnderVoltage_flg) || (cfg_UnderVoltage_Function == UnderVoltage_Function_Altijdzichtbaar)) {
                try {
                    menuStop.setVisible(true);

					// One optional decimal: 11.46 shows as 11.5 V and 12.04 as 12 V.
					DecimalFormat df = new DecimalFormat("#.#");
					String MenuTitle = df.format(Voltage) + " V";
					// The title is styled with an HTML font tag whose colour is the integer from
					// R.color.Actionbar_TextColor; getResources throws when the fragment is not
					// attached, which the catch below turns into a log line.
					menuStop.setTitle(Html.fromHtml("<font color=" + getResources().getColor(R.color.Actionbar_TextColor) + ">" + MenuTitle + "</font>"));
                } catch (Exception e) {
                    Log.e(TAG, "Line: " + Thread.currentThread().getStackTrace()[2].getLineNumber() + "    info: " + e.getMessage());
                }
            }
            else{
            	// Clearing the icon as well leaves nothing of the item once it is hidden.
            	menuStop.setVisible(false);
				menuStop.setIcon(null);
            }

			// The icon blinks on a 20-tick cycle: shown at phase 0, cleared at phase 10, wrapped
			// at 20, so about 0.5 s on and 0.5 s off at 50 ms per tick.
			if (UnderVoltage_flg) {
				if (AccuBlink_tmr == 0) {
                    menuSearch.setVisible(true);
                    menuSearch.setIcon(getResources().getDrawable(R.mipmap.ic_empty_accu));
                }
                if (AccuBlink_tmr == 10) {
					menuSearch.setIcon(null);
				}
                AccuBlink_tmr++;
                if (AccuBlink_tmr >= 20)
                    AccuBlink_tmr = 0;
			}else{
                // Leaving under-voltage resets the phase to 0, so the next under-voltage shows the
                // icon on its first tick.
                AccuBlink_tmr = 0;
                menuSearch.setVisible(false);
                menuSearch.setIcon(null);
            }
        }
    }

	/**
	 * Schedules HandleTimerTask with a 200 ms initial delay and a 50 ms period on the existing
	 * Timer or a new one; Timer.schedule with a period is fixed-delay, so a slow tick pushes later
	 * ones back. Each call adds another task, and stoptimertask cancels them all with the Timer.
	 */
	public void startTimer() {
		//set a new Timer
		if (MainTimer == null) {
			MainTimer = new Timer();
			Log.d(TAG, "startTimer()");
		}

		//schedule the timer, after the first 200ms the TimerTask will run every 50ms
		MainTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				HandleTimerTask();
			}
		}, 200, 50);
		// Set after scheduling; the first run comes 200 ms later, so it already sees the flag.
		TimerRunning_flg = true;
	}

	public void stoptimertask() {
		//stop the timer, if it's not already null
		TimerRunning_flg = false;
		// The flag is cleared before this, so ticks that already posted a Runnable return without
		// touching views; cancel stops further runs, and nulling lets startTimer build a fresh
		// Timer.
		if (MainTimer != null) {
			MainTimer.cancel();
			MainTimer = null;
			Log.d(TAG, "stoptimertask()");
		}
	}

	/**
	 * HandleTimerTask() sends the output state and updates the buttons on every timer tick
	 */
	public void HandleTimerTask() {

		// TimerTask.run executes on the Timer's own thread, so all view work is posted to the UI
		// thread. Ticks that fire after stoptimertask see the flag cleared and post nothing, and
		// one posted just before it does nothing.
		if (TimerRunning_flg) {
			// Running on the UI thread also serialises this work with the touch listeners, which
			// write the pressed flags on that thread.
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!TimerRunning_flg)
						return;
					// Disconnected: every button is disabled and blanked, the label is shown, and
					// the tick stops the timer itself; ticks resume only through startTimer, that
					// is on the next onResume.
					if (!MainActivity.DeviceConnected_flg) {
						Log.d(TAG, "         !DeviceConnected_flg()   ");
						// bij het verbroken van verbinding
						Button_1.setBackgroundResource(R.drawable.icon_border_disabled);
						Button_1.setEnabled(false);
						Button_1.setImageResource(android.R.color.transparent);
						Button_2.setBackgroundResource(R.drawable.icon_border_disabled);
						Button_2.setEnabled(false);
						Button_2.setImageResource(android.R.color.transparent);
						Button_3.setBackgroundResource(R.drawable.icon_border_disabled);
						Button_3.setEnabled(false);
						Button_3.setImageResource(android.R.color.transparent);
						Button_4.setBackgroundResource(R.drawable.icon_border_disabled);
						Button_4.setEnabled(false);
						Button_4.setImageResource(android.R.color.transparent);
						if (MainActivity.IcarusBluePLUS_Connected_flg) {
							Button_5.setBackgroundResource(R.drawable.icon_border_disabled);
							Button_5.setEnabled(false);
							Button_5.setImageResource(android.R.color.transparent);
							Button_6.setBackgroundResource(R.drawable.icon_border_disabled);
							Button_6.setEnabled(false);
							Button_6.setImageResource(android.R.color.transparent);
							Button_7.setBackgroundResource(R.drawable.icon_border_disabled);
							Button_7.setEnabled(false);
							Button_7.setImageResource(android.R.color.transparent);
							Button_8.setBackgroundResource(R.drawable.icon_border_disabled);
							Button_8.setEnabled(false);
							Button_8.setImageResource(android.R.color.transparent);
						}
						ConnectionLost_lbl.setVisibility(View.VISIBLE);
						// Cleared so the first connected tick after a restart hides the label
						// again.
						OldDeviceConn_flg = false;
						stoptimertask();
					} else {
						// Packet layout: bytes 0 and 1 'A','D', outputs 1 to 4 in bytes 2 to 5 and
						// outputs 5 to 8 in bytes 7 to 10, each set to '1' when on; byte 6 and
						// every other byte keep what MainActivity.ClearSendArray left. A new array
						// is made every tick, so no output stays on from an earlier tick.
						byte[] buffer = new byte[20];
						MainActivity.ClearSendArray(buffer);
						buffer[0] = 'A';
						buffer[1] = 'D';
						// Applied before the packet is built and repeated every tick, so a button
						// without IsUnsafe can't keep its outputs on while blocked under-voltage
						// lasts, even if the finger stays down.
						if (cfg_UnderVoltage_Blocked && UnderVoltage_flg) {
							if (!Output1_IsUnsafe) Button1_Pressed_flg = false;
							if (!Output2_IsUnsafe) Button2_Pressed_flg = false;
							if (!Output3_IsUnsafe) Button3_Pressed_flg = false;
							if (!Output4_IsUnsafe) Button4_Pressed_flg = false;
							if (!Output5_IsUnsafe) Button5_Pressed_flg = false;
							if (!Output6_IsUnsafe) Button6_Pressed_flg = false;
							if (!Output7_IsUnsafe) Button7_Pressed_flg = false;
							if (!Output8_IsUnsafe) Button8_Pressed_flg = false;
						}
                	/*
                     *                           ********************************
                     *                           **      Set output byte       **
                     *                           ********************************
                     */
						if ((Output1Orred_btn1 && Button1_Pressed_flg) || (Output2Orred_btn1 && Button2_Pressed_flg) || (Output3Orred_btn1 && Button3_Pressed_flg) || (Output4Orred_btn1 && Button4_Pressed_flg)
								|| (Output5Orred_btn1 && Button5_Pressed_flg) || (Output6Orred_btn1 && Button6_Pressed_flg) || (Output7Orred_btn1 && Button7_Pressed_flg) || (Output8Orred_btn1 && Button8_Pressed_flg))
							buffer[2] = '1';
						// Each output is the OR over all buttons of "drives this output" and "is
						// held". Example: button 1 configured with byte 16 = 0x43 and held sets
						// bytes 2 and 3; once it is released, neither is set unless another held
						// button also drives it.
						if ((Output1Orred_btn2 && Button1_Pressed_flg) || (Output2Orred_btn2 && Button2_Pressed_flg) || (Output3Orred_btn2 && Button3_Pressed_flg) || (Output4Orred_btn2 && Button4_Pressed_flg)
								|| (Output5Orred_btn2 && Button5_Pressed_flg) || (Output6Orred_btn2 && Button6_Pressed_flg) || (Output7Orred_btn2 && Button7_Pressed_flg) || (Output8Orred_btn2 && Button8_Pressed_flg))
							buffer[3] = '1';
						if ((Output1Orred_btn3 && Button1_Pressed_flg) || (Output2Orred_btn3 && Button2_Pressed_flg) || (Output3Orred_btn3 && Button3_Pressed_flg) || (Output4Orred_btn3 && Button4_Pressed_flg)
								|| (Output5Orred_btn3 && Button5_Pressed_flg) || (Output6Orred_btn3 && Button6_Pressed_flg) || (Output7Orred_btn3 && Button7_Pressed_flg) || (Output8Orred_btn3 && Button8_Pressed_flg))
							buffer[4] = '1';
						if ((Output1Orred_btn4 && Button1_Pressed_flg) || (Output2Orred_btn4 && Button2_Pressed_flg) || (Output3Orred_btn4 && Button3_Pressed_flg) || (Output4Orred_btn4 && Button4_Pressed_flg)
								|| (Output5Orred_btn4 && Button5_Pressed_flg) || (Output6Orred_btn4 && Button6_Pressed_flg) || (Output7Orred_btn4 && Button7_Pressed_flg) || (Output8Orred_btn4 && Button8_Pressed_flg))
							buffer[5] = '1';
						// Output 5 goes to byte 7, not 6; byte 6 is skipped between the two groups
						// of four.
						if ((Output1Orred_btn5 && Button1_Pressed_flg) || (Output2Orred_btn5 && Button2_Pressed_flg) || (Output3Orred_btn5 && Button3_Pressed_flg) || (Output4Orred_btn5 && Button4_Pressed_flg)
								|| (Output5Orred_btn5 && Button5_Pressed_flg) || (Output6Orred_btn5 && Button6_Pressed_flg) || (Output7Orred_btn5 && Button7_Pressed_flg) || (Output8Orred_btn5 && Button8_Pressed_flg))
							buffer[7] = '1';
						if ((Output1Orred_btn6 && Button1_Pressed_flg) || (Output2Orred_btn6 && Button2_Pressed_flg) || (Output3Orred_btn6 && Button3_Pressed_flg) || (Output4Orred_btn6 && Button4_Pressed_flg)
								|| (Output5Orred_btn6 && Button5_Pressed_flg) || (Output6Orred_btn6 && Button6_Pressed_flg) || (Output7Orred_btn6 && Button7_Pressed_flg) || (Output8Orred_btn6 && Button8_Pressed_flg))
							buffer[8] = '1';
						if ((Output1Orred_btn7 && Button1_Pressed_flg) || (Output2Orred_btn7 && Button2_Pressed_flg) || (Output3Orred_btn7 && Button3_Pressed_flg) || (Output4Orred_btn7 && Button4_Pressed_flg)
								|| (Output5Orred_btn7 && Button5_Pressed_flg) || (Output6Orred_btn7 && Button6_Pressed_flg) || (Output7Orred_btn7 && Button7_Pressed_flg) || (Output8Orred_btn7 && Button8_Pressed_flg))
							buffer[9] = '1';
						if ((Output1Orred_btn8 && Button1_Pressed_flg) || (Output2Orred_btn8 && Button2_Pressed_flg) || (Output3Orred_btn8 && Button3_Pressed_flg) || (Output4Orred_btn8 && Button4_Pressed_flg)
								|| (Output5Orred_btn8 && Button5_Pressed_flg) || (Output6Orred_btn8 && Button6_Pressed_flg) || (Output7Orred_btn8 && Button7_Pressed_flg) || (Output8Orred_btn8 && Button8_Pressed_flg))
							buffer[10] = '1';
                	/*
                     *                           ********************************
                     *                           **    Update button text      **
                     *                           ********************************
                     */
                    if (cfg_UnderVoltage_Function > 0){
                         // The pressed argument is the OR of all eight flags, so holding any
                         // button freezes the under-voltage counters.
                         updateMenuTitles(MainActivity.Voltage_Value, (Button1_Pressed_flg | Button2_Pressed_flg | Button3_Pressed_flg | Button4_Pressed_flg | Button5_Pressed_flg | Button6_Pressed_flg | Button7_Pressed_flg | Button8_Pressed_flg));
                    }

					// Packets are queued only when Send_Package_cnt equals Receive_Package_cnt, or
					// without that check for a non-PLUS device with software number below 12. When
					// the counts differ on other devices nothing is sent this tick, but the
					// colours are still updated.
					if ((MainActivity.Send_Package_cnt == MainActivity.Receive_Package_cnt) || ((MainActivity.Connected_APP_SoftwareNr < 12) && !MainActivity.IcarusBluePLUS_Connected_flg)) {
						// While any button is held every tick sends and the idle count restarts.
						// After all are released, ticks keep sending until 10 idle ticks have
						// passed and no MainActivity.ButtonN_Echo_flg is set; after that one tick
						// in five sends. Example with heartbeattimer at 0: release at tick 0 gives
						// sends on ticks 1 to 9, then 14, 19 and so on, 250 ms apart. A press
						// doesn't reset heartbeattimer, so the first idle send may come sooner.
						if (!Button1_Pressed_flg && !Button2_Pressed_flg && !Button3_Pressed_flg && !Button4_Pressed_flg && !Button5_Pressed_flg && !Button6_Pressed_flg && !Button7_Pressed_flg && !Button8_Pressed_flg) {    // no button pressed
                            // Capped at 255 so the short counter can't wrap back below 10 during a
                            // long idle spell.
                            if (NaZendTimer < 255) NaZendTimer++;
                            if (!MainActivity.Button1_Echo_flg && !MainActivity.Button2_Echo_flg && !MainActivity.Button3_Echo_flg && !MainActivity.Button4_Echo_flg && !MainActivity.Button5_Echo_flg && !MainActivity.Button6_Echo_flg && !MainActivity.Button7_Echo_flg && !MainActivity.Button8_Echo_flg && (NaZendTimer >= 10)) {
                            	if (heartbeattimer < 255) {
									heartbeattimer++;
									if (heartbeattimer >= 5) {
										//send the heartbeat every 5 ticks
										MainActivity.asyncBluetoothSendTask.addToQueue(buffer, MainActivity.asyncContext);
                               			heartbeattimer = 0;
                               		}
								}
                            } else {
                            	MainActivity.asyncBluetoothSendTask.addToQueue(buffer, MainActivity.asyncContext);
                            }
                        } else {
                            NaZendTimer = 0;
							MainActivity.asyncBluetoothSendTask.addToQueue(buffer, MainActivity.asyncContext);
                        }
					}
                	/*
                     *                           ********************************
                     *                           **   Set Buttons color        **
                     *                           ********************************
                     */
						if (!Button1_Pressed_flg && !MainActivity.Output1_flg) Button_1_Status = 1;
						else if (Button1_Pressed_flg && !MainActivity.Output1_flg) Button_1_Status = 2;
						else if (!Button1_Pressed_flg) Button_1_Status = 3;
						else Button_1_Status = 4;

						// The same four-way status for each button; for buttons 5 to 8 on the
						// four-button layout it is computed but never drawn.
						if (!Button2_Pressed_flg && !MainActivity.Output2_flg) Button_2_Status = 1;
						else if (Button2_Pressed_flg && !MainActivity.Output2_flg) Button_2_Status = 2;
						else if (!Button2_Pressed_flg) Button_2_Status = 3;
						else Button_2_Status = 4;

						if (!Button3_Pressed_flg && !MainActivity.Output3_flg) Button_3_Status = 1;
						else if (Button3_Pressed_flg && !MainActivity.Output3_flg) Button_3_Status = 2;
						else if (!Button3_Pressed_flg) Button_3_Status = 3;
						else Button_3_Status = 4;

						if (!Button4_Pressed_flg && !MainActivity.Output4_flg) Button_4_Status = 1;
						else if (Button4_Pressed_flg && !MainActivity.Output4_flg) Button_4_Status = 2;
						else if (!Button4_Pressed_flg) Button_4_Status = 3;
						else Button_4_Status = 4;

						if (!Button5_Pressed_flg && !MainActivity.Output5_flg) Button_5_Status = 1;
						else if (Button5_Pressed_flg && !MainActivity.Output5_flg) Button_5_Status = 2;
						else if (!Button5_Pressed_flg) Button_5_Status = 3;
						else Button_5_Status = 4;

						if (!Button6_Pressed_flg && !MainActivity.Output6_flg) Button_6_Status = 1;
						else if (Button6_Pressed_flg && !MainActivity.Output6_flg) Button_6_Status = 2;
						else if (!Button6_Pressed_flg) Button_6_Status = 3;
						else Button_6_Status = 4;

						if (!Button7_Pressed_flg && !MainActivity.Output7_flg) Button_7_Status = 1;
						else if (Button7_Pressed_flg && !MainActivity.Output7_flg) Button_7_Status = 2;
						else if (!Button7_Pressed_flg) Button_7_Status = 3;
						else Button_7_Status = 4;

						if (!Button8_Pressed_flg && !MainActivity.Output8_flg) Button_8_Status = 1;
						else if (Button8_Pressed_flg && !MainActivity.Output8_flg) Button_8_Status = 2;
						else if (!Button8_Pressed_flg) Button_8_Status = 3;
						else Button_8_Status = 4;

                        // Blocked under-voltage: the first such tick calls ConnectData(false)
                        // once, and UV_Clear_outputs_flg then keeps onResume and focus changes
                        // from reconnecting.
                        if (UnderVoltage_flg && cfg_UnderVoltage_Blocked) {
                        	if (!UV_Clear_outputs_flg) {
								Log.d(TAG, "ConnectData() " + "!UV_Clear_outputs_flg ");
								MainActivity.ConnectData(false, TAG);
							}
                            UV_Clear_outputs_flg = true;
                            //**Button 1*****************************************************************************************************************************
                            if (((MainActivity.Connected_APP_SoftwareNr < 12 && !MainActivity.IcarusBluePLUS_Connected_flg) || MainActivity.IcarusBluePLUS_Connected_flg) && !Output1_IsSwitch) {
                                // Buttons 1 to 4 show the under-voltage border every tick when the
                                // device is PLUS, or non-PLUS with software number below 12, and
                                // the output lacks the IsSwitch bit; otherwise only an IsUnsafe
                                // button keeps its normal colours. Example: on a non-PLUS device
                                // with software 12 or later, byte 2 = '1' keeps normal colours and
                                // '2' shows the border; on a PLUS device '1' shows the border
                                // because IsSwitch is clear.
                                OldButton_1_Status = 0;    //to enforce an update
                                Button_1.setBackgroundResource(R.drawable.button_border_undervoltage);
                            } else {
                                if (Output1_IsUnsafe) {
                                    // Only a change of status redraws, the same rule as outside
                                    // under-voltage.
                                    if (OldButton_1_Status != Button_1_Status) {
                                        OldButton_1_Status = Button_1_Status;
                                        switch (Button_1_Status) {
                                            case 1:
                                                Button_1.setBackgroundResource(R.drawable.button_border_notpressed_notreceived);
                                                break;
                                            case 2:
                                                Button_1.setBackgroundResource(R.drawable.button_border_pressed_notreceived);
                                                break;
                                            case 3:
                                                Button_1.setBackgroundResource(R.drawable.button_border_notpressed_received);
                                                break;
                                            case 4:
                                                Button_1.setBackgroundResource(R.drawable.button_border_pressed_received);
                                                break;
                                        }
                                    }
                                } else {    // if Button is not unsafe
                                    // Resetting the old status to 0 makes the normal branch redraw
                                    // this button once blocking has ended.
                                    OldButton_1_Status = 0;
                                    Button_1.setBackgroundResource(R.drawable.button_border_undervoltage);
                                }
                            }
                            //**Button 2*****************************************************************************************************************************
                            if (((MainActivity.Connected_APP_SoftwareNr < 12 && !MainActivity.IcarusBluePLUS_Connected_flg) || MainActivity.IcarusBluePLUS_Connected_flg) && !Output2_IsSwitch) {
                                OldButton_2_Status = 0;    //to enforce an update
                                Button_2.setBackgroundResource(R.drawable.button_border_undervoltage);
                            } else {
                                // The same switch-then-unsafe test as button 1, applied to button
                                // 2.
                                if (Output2_IsUnsafe) {
                                    if (OldButton_2_Status != Button_2_Status) {
                                        OldButton_2_Status = Button_2_Status;
                                        switch (Button_2_Status) {
                                            case 1:
                                                Button_2.setBackgroundResource(R.drawable.button_border_notpressed_notreceived);
                                                break;
                                            case 2:
                                                Button_2.setBackgroundResource(R.drawable.button_border_pressed_notreceived);
                                                break;
                                            case 3:
                                                Button_2.setBackgroundResource(R.drawable.button_border_notpressed_received);
                                                break;
                                            case 4:
                                                Button_2.setBackgroundResource(R.drawable.button_border_pressed_received);
                                                break;
                                        }
                                    }
                                } else {    // if Button is not unsafe
                                    OldButton_2_Status = 0;    //to enforce an update
                                    Button_2.setBackgroundResource(R.drawable.button_border_undervoltage);
                                }
                            }
                            //**Button 3*****************************************************************************************************************************
                            if (((MainActivity.Connected_APP_SoftwareNr < 12 && !MainActivity.IcarusBluePLUS_Connected_flg) || MainActivity.IcarusBluePLUS_Connected_flg) && !Output3_IsSwitch) {
                                OldButton_3_Status = 0;    //to enforce an update
                                Button_3.setBackgroundResource(R.drawable.button_border_undervoltage);
                            } else {
                                if (Output3_IsUnsafe) {
                                    if (OldButton_3_Status != Button_3_Status) {
                                        OldButton_3_Status = Button_3_Status;
                                        switch (Button_3_Status) {
                                            case 1:
                                                Button_3.setBackgroundResource(R.drawable.button_border_notpressed_notreceived);
                                                break;
                                            case 2:
                                                Button_3.setBackgroundResource(R.drawable.button_border_pressed_notreceived);
                                                break;
                                            case 3:
                                                Button_3.setBackgroundResource(R.drawable.button_border_notpressed_received);
                                                break;
                                            case 4:
                                                Button_3.setBackgroundResource(R.drawable.button_border_pressed_received);
                                                break;
                                        }
                                    }
                                } else {    // if Button is not unsafe
                                    OldButton_3_Status = 0;    //to enforce an update
                                    Button_3.setBackgroundResource(R.drawable.button_border_undervoltage);
                                }
                            }
                            //**Button 4*****************************************************************************************************************************
                            if (((MainActivity.Connected_APP_SoftwareNr < 12 && !MainActivity.IcarusBluePLUS_Connected_flg) || MainActivity.IcarusBluePLUS_Connected_flg) && !Output4_IsSwitch) {
                                OldButton_4_Status = 0;    //to enforce an update
                                Button_4.setBackgroundResource(R.drawable.button_border_undervoltage);
                            } else {
                                if (Output4_IsUnsafe) {
                                    if (OldButton_4_Status != Button_4_Status) {
                                        OldButton_4_Status = Button_4_Status;
                                        switch (Button_4_Status) {
                                            case 1:
                                                Button_4.setBackgroundResource(R.drawable.button_border_notpressed_notreceived);
                                                break;
                                            case 2:
                                                Button_4.setBackgroundResource(R.drawable.button_border_pressed_notreceived);
                                                break;
                                            case 3:
                                                Button_4.setBackgroundResource(R.drawable.button_border_notpressed_received);
                                                break;
                                            case 4:
                                                Button_4.setBackgroundResource(R.drawable.button_border_pressed_received);
                                                break;
                                        }
                                    }
                                } else {    // if Button is not unsafe
                                    OldButton_4_Status = 0;    //to enforce an update
                                    Button_4.setBackgroundResource(R.drawable.button_border_undervoltage);
                                }
                            }
                            if (MainActivity.IcarusBluePLUS_Connected_flg) {
                                //**Button 5**************************************************************************************************************************
                                if (!Output5_IsSwitch) {
                                    // Buttons 5 to 8 exist only on the PLUS layout, where the
                                    // software-number part of the button 1 to 4 test is always
                                    // true, so only IsSwitch is tested.
                                    OldButton_5_Status = 0;    //to enforce an update
                                    Button_5.setBackgroundResource(R.drawable.button_border_undervoltage);
                                } else {
                                    if (Output5_IsUnsafe) {
                                        if (OldButton_5_Status != Button_5_Status) {
                                            OldButton_5_Status = Button_5_Status;
                                            switch (Button_5_Status) {
                                                case 1:
                                                    Button_5.setBackgroundResource(R.drawable.button_border_notpressed_notreceived);
                                                    break;
                                                case 2:
                                                    Button_5.setBackgroundResource(R.drawable.button_border_pressed_notreceived);
                                                    break;
                                                case 3:
                                                    Button_5.setBackgroundResource(R.drawable.button_border_notpressed_received);
                                                    break;
                                                case 4:
                                                    Button_5.setBackgroundResource(R.drawable.button_border_pressed_received);
                                                    break;
                                            }
                                        }
                                    } else {    // if Button is not unsafe
                                        OldButton_5_Status = 0;    //to enforce an update
                                        Button_5.setBackgroundResource(R.drawable.button_border_undervoltage);
                                    }
                                }
                                //**Button 6*****************************************************************************************************************************
                                if (!Output6_IsSwitch) {
                                    OldButton_6_Status = 0;    //to enforce an update
                                    Button_6.setBackgroundResource(R.drawable.button_border_undervoltage);
                                } else {
                                    if (Output6_IsUnsafe) {
                                        if (OldButton_6_Status != Button_6_Status) {
                                            OldButton_6_Status = Button_6_Status;
                                            switch (Button_6_Status) {
                                                case 1:
                                                    Button_6.setBackgroundResource(R.drawable.button_border_notpressed_notreceived);
                                                    break;
                                                case 2:
                                                    Button_6.setBackgroundResource(R.drawable.button_border_pressed_notreceived);
                                                    break;
                                                case 3:
                                                    Button_6.setBackgroundResource(R.drawable.button_border_notpressed_received);
                                                    break;
                                                case 4:
                                                    Button_6.setBackgroundResource(R.drawable.button_border_pressed_received);
                                                    break;
                                            }
                                        }
                                    } else {    // if Button is not unsafe
                                        OldButton_6_Status = 0;    //to enforce an update
                                        Button_6.setBackgroundResource(R.drawable.button_border_undervoltage);
                                    }
                                }
                                //**Button 7*****************************************************************************************************************************
                                if (!Output7_IsSwitch) {
                                    OldButton_7_Status = 0;    //to enforce an update
                                    Button_7.setBackgroundResource(R.drawable.button_border_undervoltage);
                                } else {
                                    if (Output7_IsUnsafe) {
                                        if (OldButton_7_Status != Button_7_Status) {
                                            OldButton_7_Status = Button_7_Status;
                                            switch (Button_7_Status) {
                                                case 1:
                                                    Button_7.setBackgroundResource(R.drawable.button_border_notpressed_notreceived);
                                                    break;
                                                case 2:
                                                    Button_7.setBackgroundResource(R.drawable.button_border_pressed_notreceived);
                                                    break;
                                                case 3:
                                                    Button_7.setBackgroundResource(R.drawable.button_border_notpressed_received);
                                                    break;
                                                case 4:
                                                    Button_7.setBackgroundResource(R.drawable.button_border_pressed_received);
                                                    break;
                                            }
                                        }
                                    } else {    // if Button is not unsafe
                                        OldButton_7_Status = 0;    //to enforce an update
                                        Button_7.setBackgroundResource(R.drawable.button_border_undervoltage);
                                    }
                                }
                                //**Button 8**************************************************************************************************************************
                                if (!Output8_IsSwitch) {
                                    OldButton_8_Status = 0;    //to enforce an update
                                    Button_8.setBackgroundResource(R.drawable.button_border_undervoltage);
                                } else {
                                    if (Output8_IsUnsafe) {
                                        if (OldButton_8_Status != Button_8_Status) {
                                            OldButton_8_Status = Button_8_Status;
                                            switch (Button_8_Status) {
                                                case 1:
                                                    Button_8.setBackgroundResource(R.drawable.button_border_notpressed_notreceived);
                                                    break;
                                                case 2:
                                                    Button_8.setBackgroundResource(R.drawable.button_border_pressed_notreceived);
                                                    break;
                                                case 3:
                                                    Button_8.setBackgroundResource(R.drawable.button_border_notpressed_received);
                                                    break;
                                                case 4:
                                                    Button_8.setBackgroundResource(R.drawable.button_border_pressed_received);
                                                    break;
                                            }
                                        }
                                    } else {    // if Button is not unsafe
                                        OldButton_8_Status = 0;    //to enforce an update
                                        Button_8.setBackgroundResource(R.drawable.button_border_undervoltage);
                                    }
                                }
                            }
						} else {
							//If the UV_Clear_outputs_flg is set then reconnect
							if (UV_Clear_outputs_flg) {
								// The first tick after blocking ends only reconnects and clears
								// the flag; drawing resumes on the next tick, where the OldButton
								// statuses zeroed during blocking force those buttons to be
								// redrawn.
								Log.d(TAG, "ConnectData() " + "UV_Clear_outputs_flg");
								MainActivity.ConnectData(true, TAG);
								UV_Clear_outputs_flg = false;
							} else {
								//**Button 1*****************************************************************************************************************************
								if (OldButton_1_Status != Button_1_Status) {
									// Normal drawing: the background follows the status and
									// changes only when the status differs from the last one
									// drawn.
									OldButton_1_Status = Button_1_Status;
									switch (Button_1_Status) {
										case 1:
											Button_1.setBackgroundResource(R.drawable.button_border_notpressed_notreceived);
											break;
										case 2:
											Button_1.setBackgroundResource(R.drawable.button_border_pressed_notreceived);
											break;
										case 3:
											Button_1.setBackgroundResource(R.drawable.button_border_notpressed_received);
											break;
										case 4:
											Button_1.setBackgroundResource(R.drawable.button_border_pressed_received);
											break;
									}
								}
								//**Button 2*****************************************************************************************************************************
								if (OldButton_2_Status != Button_2_Status) {
									OldButton_2_Status = Button_2_Status;
									switch (Button_2_Status) {
										case 1:
											Button_2.setBackgroundResource(R.drawable.button_border_notpressed_notreceived);
											break;
										case 2:
											Button_2.setBackgroundResource(R.drawable.button_border_pressed_notreceived);
											break;
										case 3:
											Button_2.setBackgroundResource(R.drawable.button_border_notpressed_received);
											break;
										case 4:
											Button_2.setBackgroundResource(R.drawable.button_border_pressed_received);
											break;
									}
								}
								//**Button 3*****************************************************************************************************************************
								if (OldButton_3_Status != Button_3_Status) {
									OldButton_3_Status = Button_3_Status;
									switch (Button_3_Status) {
										case 1:
											Button_3.setBackgroundResource(R.drawable.button_border_notpressed_notreceived);
											break;
										case 2:
											Button_3.setBackgroundResource(R.drawable.button_border_pressed_notreceived);
											break;
										case 3:
											Button_3.setBackgroundResource(R.drawable.button_border_notpressed_received);
											break;
										case 4:
											Button_3.setBackgroundResource(R.drawable.button_border_pressed_received);
											break;
									}
								}
								//**Button 4*****************************************************************************************************************************
								if (OldButton_4_Status != Button_4_Status) {
									OldButton_4_Status = Button_4_Status;
									switch (Button_4_Status) {
										case 1:
											Button_4.setBackgroundResource(R.drawable.button_border_notpressed_notreceived);
											break;
										case 2:
											Button_4.setBackgroundResource(R.drawable.button_border_pressed_notreceived);
											break;
										case 3:
											Button_4.setBackgroundResource(R.drawable.button_border_notpressed_received);
											break;
										case 4:
											Button_4.setBackgroundResource(R.drawable.button_border_pressed_received);
											break;
									}
								}
								// Buttons 5 to 8 are drawn only when the PLUS layout created their
								// views.
								if (MainActivity.IcarusBluePLUS_Connected_flg) {
									//**Button 5*****************************************************************************************************************************
									if (OldButton_5_Status != Button_5_Status) {
										OldButton_5_Status = Button_5_Status;
										switch (Button_5_Status) {
											case 1:
												Button_5.setBackgroundResource(R.drawable.button_border_notpressed_notreceived);
												break;
											case 2:
												Button_5.setBackgroundResource(R.drawable.button_border_pressed_notreceived);
												break;
											case 3:
												Button_5.setBackgroundResource(R.drawable.button_border_notpressed_received);
												break;
											case 4:
												Button_5.setBackgroundResource(R.drawable.button_border_pressed_received);
												break;
										}
									}
									//**Button 6*****************************************************************************************************************************
									if (OldButton_6_Status != Button_6_Status) {
										OldButton_6_Status = Button_6_Status;
										switch (Button_6_Status) {
											case 1:
												Button_6.setBackgroundResource(R.drawable.button_border_notpressed_notreceived);
												break;
											case 2:
												Button_6.setBackgroundResource(R.drawable.button_border_pressed_notreceived);
												break;
											case 3:
												Button_6.setBackgroundResource(R.drawable.button_border_notpressed_received);
												break;
											case 4:
												Button_6.setBackgroundResource(R.drawable.button_border_pressed_received);
												break;
										}
									}
									//**Button 7*****************************************************************************************************************************
									if (OldButton_7_Status != Button_7_Status) {
										OldButton_7_Status = Button_7_Status;
										switch (Button_7_Status) {
											case 1:
												Button_7.setBackgroundResource(R.drawable.button_border_notpressed_notreceived);
												break;
											case 2:
												Button_7.setBackgroundResource(R.drawable.button_border_pressed_notreceived);
												break;
											case 3:
												Button_7.setBackgroundResource(R.drawable.button_border_notpressed_received);
												break;
											case 4:
												Button_7.setBackgroundResource(R.drawable.button_border_pressed_received);
												break;
										}
									}
									//**Button 8*****************************************************************************************************************************
									if (OldButton_8_Status != Button_8_Status) {
										OldButton_8_Status = Button_8_Status;
										switch (Button_8_Status) {
											case 1:
												Button_8.setBackgroundResource(R.drawable.button_border_notpressed_notreceived);
												break;
											case 2:
												Button_8.setBackgroundResource(R.drawable.button_border_pressed_notreceived);
												break;
											case 3:
												Button_8.setBackgroundResource(R.drawable.button_border_notpressed_received);
												break;
											case 4:
												Button_8.setBackgroundResource(R.drawable.button_border_pressed_received);
												break;
										}
									}
								}
							}
						}
						// Reached only on a connected tick; after a disconnect the timer is
						// stopped, so this hides the label on the first tick after startTimer runs
						// again.
						if (!OldDeviceConn_flg) {
							OldDeviceConn_flg = true;
							ConnectionLost_lbl.setVisibility(View.GONE);
						}
					}
				}
			});
		}
	}

	/**
	 * Turns touches on button 1 into Button1_Pressed_flg; it sends nothing itself, and a later
	 * tick puts the change into the packet. Returning false leaves the event to the ImageButton's
	 * own handling.
	 */
	View.OnTouchListener button1Listener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// getAction is compared without masking, so only the plain action codes match the
			// cases below; any other code passes through the switch with no change.
			int action = event.getAction();
			try {
				Log.d(TAG, "              button1Listener   action = " + String.valueOf(action));
				switch (action) {
					case MotionEvent.ACTION_DOWN:
						// A touch-down is refused when any interlocked partner is held here or
						// MainActivity reports its output on. Example: with Button_1_2_Interlock
						// set and button 2 held, Button1_Pressed_flg stays false, and the press
						// stays refused even if button 2 is released before the finger lifts,
						// since only a new touch-down checks again.
						if (
								(Button_1_2_Interlock && (MainActivity.Output2_flg || Button2_Pressed_flg)) ||
										(Button_1_3_Interlock && (MainActivity.Output3_flg || Button3_Pressed_flg)) ||
										(Button_1_4_Interlock && (MainActivity.Output4_flg || Button4_Pressed_flg)) ||
										(Button_1_5_Interlock && (MainActivity.Output5_flg || Button5_Pressed_flg)) ||
										(Button_1_6_Interlock && (MainActivity.Output6_flg || Button6_Pressed_flg)) ||
										(Button_1_7_Interlock && (MainActivity.Output7_flg || Button7_Pressed_flg)) ||
										(Button_1_8_Interlock && (MainActivity.Output8_flg || Button8_Pressed_flg))
								)
						{
							Log.d(TAG, "              button1Listener   Interlock!!!!");
							Button1_Pressed_flg = false;
						}
						else {
							Button1_Pressed_flg = true;
							// Bounds come from getLeft, getTop, getRight and getBottom, so they
							// are in the parent's coordinates at the moment of the accepted press.
							Button1_rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
						}
						break;
					case MotionEvent.ACTION_UP:
						Button1_Pressed_flg = false;
						// performClick after the release keeps the view's click handling,
						// including its accessibility event, tied to the touch.
						v.performClick();
						break;
					// Event coordinates are relative to the view, so adding getLeft and getTop
					// moves them into the parent's coordinates of Button1_rect. Leaving the
					// rectangle releases the press for good; sliding back in doesn't restore it.
					case MotionEvent.ACTION_MOVE:
						//check whether the move event stays in the same drawing rectangle area as the down event
						if (!Button1_rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY()))
							Button1_Pressed_flg = false;
						break;
					// A cancelled gesture releases like a lift, but without performClick.
					case MotionEvent.ACTION_CANCEL:
						Button1_Pressed_flg = false;
						break;
				}
			} catch (Exception e) {
				// Any exception inside the switch is logged and the event is still passed on
				// through the false return.
				Log.e(TAG, "Line: " + Thread.currentThread().getStackTrace()[2].getLineNumber() + "    info: " + e.getMessage());
			}
			return false;
		}
	};

	/**
	 * Same handling for button 2, refusing a press while any of buttons 1 and 3 to 8 that it is
	 * interlocked with is held or reported on.
	 */
	View.OnTouchListener button2Listener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int action = event.getAction();
			try {
				Log.d(TAG, "              button2Listener   action = " + String.valueOf(action));
				switch (action) {
					case MotionEvent.ACTION_DOWN:
						if (
								(Button_2_1_Interlock && (MainActivity.Output1_flg || Button1_Pressed_flg)) ||
										(Button_2_3_Interlock && (MainActivity.Output3_flg || Button3_Pressed_flg)) ||
										(Button_2_4_Interlock && (MainActivity.Output4_flg || Button4_Pressed_flg)) ||
										(Button_2_5_Interlock && (MainActivity.Output5_flg || Button5_Pressed_flg)) ||
										(Button_2_6_Interlock && (MainActivity.Output6_flg || Button6_Pressed_flg)) ||
										(Button_2_7_Interlock && (MainActivity.Output7_flg || Button7_Pressed_flg)) ||
										(Button_2_8_Interlock && (MainActivity.Output8_flg || Button8_Pressed_flg))
								)
						{
							Log.d(TAG, "              button1Listener   Interlock!!!!");
							Button2_Pressed_flg = false;
						}
						else {
							Button2_Pressed_flg = true;
							// Saved for the MOVE check; a refused press leaves the previous
							// rectangle in place, which does no harm because the flag is already
							// false.
							Button2_rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
						}
						break;
					case MotionEvent.ACTION_UP:
						Button2_Pressed_flg = false;
						v.performClick();
						break;
					case MotionEvent.ACTION_MOVE:
						//check whether the move event stays in the same drawing rectangle area as the down event
						if (!Button2_rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY()))
							Button2_Pressed_flg = false;
						break;
					case MotionEvent.ACTION_CANCEL:
						Button2_Pressed_flg = false;
						break;
				}
			} catch (Exception e) {
				Log.e(TAG, "Line: " + Thread.currentThread().getStackTrace()[2].getLineNumber() + "    info: " + e.getMessage());
			}
			return false;
		}
	};

	/**
	 * Same handling for button 3, with partners 1, 2 and 4 to 8.
	 */
	View.OnTouchListener button3Listener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int action = event.getAction();
			try {
				Log.d(TAG, "              button3Listener   action = " + String.valueOf(action));
				switch (action) {
					case MotionEvent.ACTION_DOWN:
						if (
								(Button_3_1_Interlock && (MainActivity.Output1_flg || Button1_Pressed_flg)) ||
										(Button_3_2_Interlock && (MainActivity.Output2_flg || Button2_Pressed_flg)) ||
										(Button_3_4_Interlock && (MainActivity.Output4_flg || Button4_Pressed_flg)) ||
										(Button_3_5_Interlock && (MainActivity.Output5_flg || Button5_Pressed_flg)) ||
										(Button_3_6_Interlock && (MainActivity.Output6_flg || Button6_Pressed_flg)) ||
										(Button_3_7_Interlock && (MainActivity.Output7_flg || Button7_Pressed_flg)) ||
										(Button_3_8_Interlock && (MainActivity.Output8_flg || Button8_Pressed_flg))
								)
						{
							Log.d(TAG, "              button3Listener   Interlock!!!!");
							Button3_Pressed_flg = false;
						}
						else {
							Button3_Pressed_flg = true;
							// Captured only on an accepted press, as for the other buttons.
							Button3_rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
						}
						break;
					case MotionEvent.ACTION_UP:
						Button3_Pressed_flg = false;
						v.performClick();
						break;
					case MotionEvent.ACTION_MOVE:
						//check whether the move event stays in the same drawing rectangle area as the down event
						if (!Button3_rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY()))
							Button3_Pressed_flg = false;
						break;
					case MotionEvent.ACTION_CANCEL:
						Button3_Pressed_flg = false;
						break;
				}
			} catch (Exception e) {
				Log.e(TAG, "Line: " + Thread.currentThread().getStackTrace()[2].getLineNumber() + "    info: " + e.getMessage());
			}
			return false;
		}
	};

	/**
	 * Same handling for button 4, with partners 1 to 3 and 5 to 8.
	 */
	View.OnTouchListener button4Listener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int action = event.getAction();
			try {
				Log.d(TAG, "              button4Listener   action = " + String.valueOf(action));
				switch (action) {
					case MotionEvent.ACTION_DOWN:
						if (
								(Button_4_1_Interlock && (MainActivity.Output1_flg || Button1_Pressed_flg)) ||
										(Button_4_2_Interlock && (MainActivity.Output2_flg || Button2_Pressed_flg)) ||
										(Button_4_3_Interlock && (MainActivity.Output3_flg || Button3_Pressed_flg)) ||
										(Button_4_5_Interlock && (MainActivity.Output5_flg || Button5_Pressed_flg)) ||
										(Button_4_6_Interlock && (MainActivity.Output6_flg || Button6_Pressed_flg)) ||
										(Button_4_7_Interlock && (MainActivity.Output7_flg || Button7_Pressed_flg)) ||
										(Button_4_8_Interlock && (MainActivity.Output8_flg || Button8_Pressed_flg))
								)
						{
							Log.d(TAG, "              button4Listener   Interlock!!!!");
							Button4_Pressed_flg = false;
						}
						else {
							Button4_Pressed_flg = true;
							Button4_rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
						}
						break;
					case MotionEvent.ACTION_UP:
						Button4_Pressed_flg = false;
						v.performClick();
						break;
					case MotionEvent.ACTION_MOVE:
						//check whether the move event stays in the same drawing rectangle area as the down event
						if (!Button4_rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY()))
							Button4_Pressed_flg = false;
						break;
					case MotionEvent.ACTION_CANCEL:
						Button4_Pressed_flg = false;
						break;
				}
			} catch (Exception e) {
				Log.e(TAG, "Line: " + Thread.currentThread().getStackTrace()[2].getLineNumber() + "    info: " + e.getMessage());
			}
			return false;
		}
	};

	/**
	 * Same handling for button 5, attached only on the PLUS layout; partners are 1 to 4 and 6 to
	 * 8.
	 */
	View.OnTouchListener button5Listener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int action = event.getAction();
			try {
				Log.d(TAG, "              button5Listener   action = " + String.valueOf(action));
				switch (action) {
					case MotionEvent.ACTION_DOWN:
						if (
								(Button_5_1_Interlock && (MainActivity.Output1_flg || Button1_Pressed_flg)) ||
										(Button_5_2_Interlock && (MainActivity.Output2_flg || Button2_Pressed_flg)) ||
										(Button_5_3_Interlock && (MainActivity.Output3_flg || Button3_Pressed_flg)) ||
										(Button_5_4_Interlock && (MainActivity.Output4_flg || Button4_Pressed_flg)) ||
										(Button_5_6_Interlock && (MainActivity.Output6_flg || Button6_Pressed_flg)) ||
										(Button_5_7_Interlock && (MainActivity.Output7_flg || Button7_Pressed_flg)) ||
										(Button_5_8_Interlock && (MainActivity.Output8_flg || Button8_Pressed_flg))
								)
						{
							Log.d(TAG, "              button5Listener   Interlock!!!!");
							Button5_Pressed_flg = false;
						}
						else{
							Button5_Pressed_flg = true;
							// Captured only on an accepted press, so MOVE compares against this
							// button's latest accepted bounds.
							Button5_rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
						}
						break;
					case MotionEvent.ACTION_UP:
						Button5_Pressed_flg = false;
						v.performClick();
						break;
					case MotionEvent.ACTION_MOVE:
						//check whether the move event stays in the same drawing rectangle area as the down event
						if (!Button5_rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY()))
							Button5_Pressed_flg = false;
						break;
					case MotionEvent.ACTION_CANCEL:
						Button5_Pressed_flg = false;
						break;
				}
			} catch (Exception e) {
				Log.e(TAG, "Line: " + Thread.currentThread().getStackTrace()[2].getLineNumber() + "    info: " + e.getMessage());
			}
			return false;
		}
	};

	/**
	 * Same handling for button 6, attached only on the PLUS layout; partners are 1 to 5, 7 and 8.
	 */
	View.OnTouchListener button6Listener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int action = event.getAction();
			try {
				Log.d(TAG, "              Button6Listener   action = " + String.valueOf(action));
				switch (action) {
					case MotionEvent.ACTION_DOWN:
						if (
								(Button_6_1_Interlock && (MainActivity.Output1_flg || Button1_Pressed_flg)) ||
										(Button_6_2_Interlock && (MainActivity.Output2_flg || Button2_Pressed_flg)) ||
										(Button_6_3_Interlock && (MainActivity.Output3_flg || Button3_Pressed_flg)) ||
										(Button_6_4_Interlock && (MainActivity.Output4_flg || Button4_Pressed_flg)) ||
										(Button_6_5_Interlock && (MainActivity.Output5_flg || Button5_Pressed_flg)) ||
										(Button_6_7_Interlock && (MainActivity.Output7_flg || Button7_Pressed_flg)) ||
										(Button_6_8_Interlock && (MainActivity.Output8_flg || Button8_Pressed_flg))
								)
						{
							Log.d(TAG, "              Button6Listener   Interlock!!!!");
							Button6_Pressed_flg = false;
						}
						else {
							Button6_Pressed_flg = true;
							Button6_rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
						}
						break;
					case MotionEvent.ACTION_UP:
						Button6_Pressed_flg = false;
						v.performClick();
						break;
					case MotionEvent.ACTION_MOVE:
						//check whether the move event stays in the same drawing rectangle area as the down event
						if (!Button6_rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY()))
							Button6_Pressed_flg = false;
						break;
					case MotionEvent.ACTION_CANCEL:
						Button6_Pressed_flg = false;
						break;
				}
			} catch (Exception e) {
				Log.e(TAG, "Line: " + Thread.currentThread().getStackTrace()[2].getLineNumber() + "    info: " + e.getMessage());
			}
			return false;
		}
	};

	/**
	 * Same handling for button 7, attached only on the PLUS layout; partners are 1 to 6 and 8.
	 */
	View.OnTouchListener button7Listener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int action = event.getAction();
			try {
				Log.d(TAG, "              Button7Listener   action = " + String.valueOf(action));
				switch (action) {
					case MotionEvent.ACTION_DOWN:
						if (
								(Button_7_1_Interlock && (MainActivity.Output1_flg || Button1_Pressed_flg)) ||
										(Button_7_2_Interlock && (MainActivity.Output2_flg || Button2_Pressed_flg)) ||
										(Button_7_3_Interlock && (MainActivity.Output3_flg || Button3_Pressed_flg)) ||
										(Button_7_4_Interlock && (MainActivity.Output4_flg || Button4_Pressed_flg)) ||
										(Button_7_5_Interlock && (MainActivity.Output5_flg || Button5_Pressed_flg)) ||
										(Button_7_6_Interlock && (MainActivity.Output6_flg || Button6_Pressed_flg)) ||
										(Button_7_8_Interlock && (MainActivity.Output8_flg || Button8_Pressed_flg))
								)
						{
							Log.d(TAG, "              Button7Listener   Interlock!!!!");
							Button7_Pressed_flg = false;
						}
						else {
							Button7_Pressed_flg = true;
							Button7_rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
						}
						break;
					case MotionEvent.ACTION_UP:
						Button7_Pressed_flg = false;
						v.performClick();
						break;
					case MotionEvent.ACTION_MOVE:
						//check whether the move event stays in the same drawing rectangle area as the down event
						if (!Button7_rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY()))
							Button7_Pressed_flg = false;
						break;
					case MotionEvent.ACTION_CANCEL:
						Button7_Pressed_flg = false;
						break;
				}
			} catch (Exception e) {
				Log.e(TAG, "Line: " + Thread.currentThread().getStackTrace()[2].getLineNumber() + "    info: " + e.getMessage());
			}
			return false;
		}
	};

	/**
	 * Same handling for button 8, attached only on the PLUS layout; partners are 1 to 7.
	 */
	View.OnTouchListener button8Listener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int action = event.getAction();
			try {
				Log.d(TAG, "              Button8Listener   action = " + String.valueOf(action));
				switch (action) {
					case MotionEvent.ACTION_DOWN:
						if (
								(Button_8_1_Interlock && (MainActivity.Output1_flg || Button1_Pressed_flg)) ||
										(Button_8_2_Interlock && (MainActivity.Output2_flg || Button2_Pressed_flg)) ||
										(Button_8_3_Interlock && (MainActivity.Output3_flg || Button3_Pressed_flg)) ||
										(Button_8_4_Interlock && (MainActivity.Output4_flg || Button4_Pressed_flg)) ||
										(Button_8_5_Interlock && (MainActivity.Output5_flg || Button5_Pressed_flg)) ||
										(Button_8_6_Interlock && (MainActivity.Output6_flg || Button6_Pressed_flg)) ||
										(Button_8_7_Interlock && (MainActivity.Output7_flg || Button7_Pressed_flg))
								)
						{
							Log.d(TAG, "              Button8Listener   Interlock!!!!");
							Button8_Pressed_flg = false;
						}
						else {
							Button8_Pressed_flg = true;
							Button8_rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
						}
						break;
					case MotionEvent.ACTION_UP:
						Button8_Pressed_flg = false;
						// As for the other buttons, the flag is cleared before performClick, so
						// the next tick already leaves button 8's outputs out of the packet.
						v.performClick();
						break;
					case MotionEvent.ACTION_MOVE:
						//check whether the move event stays in the same drawing rectangle area as the down event
						if (!Button8_rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY()))
							Button8_Pressed_flg = false;
						break;
					case MotionEvent.ACTION_CANCEL:
						Button8_Pressed_flg = false;
						break;
				}
			} catch (Exception e) {
				Log.e(TAG, "Line: " + Thread.currentThread().getStackTrace()[2].getLineNumber() + "    info: " + e.getMessage());
			}
			return false;
		}
	};
}
