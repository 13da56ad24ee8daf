/*
 * Runs a receiver firmware update over Bluetooth LE as a state machine that a Timer ticks every
 * 200 ms, with each tick posted to the main thread through a Handler. The states get the module
 * into its bootloader, start programming, watch the hex part counter for progress or stalls, then
 * disconnect, rescan for the same address and reconnect. All protocol state is shared through
 * static fields and methods of MainActivity; this fragment sets request flags, reads reply flags
 * and counters, and calls the OTAP methods. Scan hits arrive through itemAddedToList only while
 * the fragment is resumed. Any phase that times out opens a dialog that either retries from the
 * scan phase or closes the app.
 */
package com.alnenix.icarusblue;

import android.app.AlertDialog;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.alnenix.icarusblue.bluetoothscan.BluetoothLEScanAdapter;
import com.alnenix.icarusblue.bluetoothscan.BluetoothLEScanOld;
import com.alnenix.icarusblue.bluetoothscan.BluetoothScanItemFound;
import com.alnenix.icarusblue.bluetoothscan.ScanningAdapter;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements BluetoothScanItemFound so that, once set as MainActivity.bluetoothScanItemFound, it
 * receives each scan hit in itemAddedToList.
 */
public class RxUpdate_Fragment extends Fragment implements BluetoothScanItemFound {

    private final String TAG = RxUpdate_Fragment.class.getSimpleName();

    /**
     * Only created on Lollipop and later; on older versions it stays null and scanLeDevice uses
     * bluetoothAdapter instead.
     */
    private ScanningAdapter mScanningAdapter;
    private TextView RxProgramming_info_Text;
    private TextView RxProgrammingPercent_Text;
    private ProgressBar RxProgrammingProgress;
    DrawerLayout mDrawerLayout;
    /**
     * Counts 200 ms ticks since the last state change and is capped at 200 at the end of each
     * tick. For example, the test TimerValue > 30 first passes on the 31st tick, about 6.2 s in.
     */
    private int TimerValue = 0;
    /**
     * States 0 to 3 cover the handshake, sending, restart wait and disconnect; 100 to 103 cover
     * rescanning and reconnecting. States 4 and 200 have no case, so while in them a tick only
     * advances TimerValue.
     */
    private int Programming_State = 0;
    Timer timer;
    TimerTask timerTask;
    /**
     * Holds the address saved before a disconnect, so that the rescan can match the same device
     * and the reconnect can target it. It is empty until state 2 or the retry button saves it.
     */
    private String mDeviceAddress = "";
    private String mDeviceName = "";
    private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Keeps startTimer from scheduling a second Timer, and makes runnables that were already
     * posted do nothing after stopTimer.
     */
    boolean TimerRunning_flg = false;
    /**
     * Counts consecutive ticks in state 1 during which OTAP_HexPartSendCounter did not change.
     */
    int PartsTheSameTmr = 0;
    int Latest_HexPartSendCounter = 0;
    /**
     * Retry budget shared by state 0 (ticks spent on the handshake) and state 1 (part resends). It
     * is reset by startTimer and on entering state 1.
     */
    int TryToRestartCommunication_cnt =0;
    /**
     * Set by itemAddedToList when the saved address is seen; only the dialog's retry button clears
     * it.
     */
    boolean Device_Found_flg = false;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, so
     * the state machine and its view updates run there and not on the Timer thread.
     */
    final Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.mScanningAdapter = new BluetoothLEScanAdapter();
        }
        // The timer starts here, before onCreateView assigns the views; the first tick comes 200
        // ms later.
        startTimer();
        Log.d(TAG,"        onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_rx_update, container, false);
        mDrawerLayout = getActivity().findViewById(R.id.drawer_layout);
        RxProgrammingProgress = rootView.findViewById(R.id.RxProgrammingProgress);
        RxProgrammingPercent_Text = rootView.findViewById(R.id.RxProgrammingPercent_Text);
        RxProgramming_info_Text= rootView.findViewById(R.id.RxProgramming_info_Text);
        RxProgrammingPercent_Text.setText("0 %");
        // Keeps the navigation drawer closed for the whole update; onDestroy unlocks it again.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        Log.d(TAG,"        onCreateView");
        return rootView;
    }

    @Override
    public void onResume() {
        Log.d(TAG,"        onResume");
        super.onResume();
        // Scan callbacks reach this fragment only while it is resumed. onPause clears the
        // registration, so hits that arrive while paused are lost and state 101 can then time out.
        MainActivity.bluetoothScanItemFound = this;
    }

    @Override
    public void onPause() {
        Log.d(TAG,"                            onPause()");
        super.onPause();
        MainActivity.bluetoothScanItemFound = null;
    }

    @Override
    public void onStop(){
        Log.d(TAG,"                            onStop()");
        super.onStop();
    }

    @Override
    public void onDestroy(){
        Log.d(TAG,"                            onDestroy()");

        // The timer is stopped first so that no further ticks can restart scanning. The scan is
        // then stopped even if none was running; scanLeDevice catches any resulting exception.
        if(TimerRunning_flg){stopTimer();}
        scanLeDevice(false);

        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        super.onDestroy();
   }

    /**
     * Resets the handshake flags, the part total and the state to 0. State 103 also calls this
     * after a reconnect: the timer is then already running, so only the reset happens and the
     * update restarts with a fresh bootloader handshake.
     */
    private void startTimer() {

        MainActivity.OTAP_ModuleInBootloader_Received = false;
        MainActivity.OTAP_ModuleStartProgramming_Received = false;
        if(MainActivity.IcarusBluePLUS_Connected_flg){
            // The part total is the length of the hex table for the connected variant. It serves
            // as the progress bar maximum and as the completion target in state 1.
            MainActivity.OTAP_TotalHexPartCounter = HexFileData.HexFileDataPLUS.length;
        }else{
            MainActivity.OTAP_TotalHexPartCounter = HexFileData.HexFileData.length;
        }
        MainActivity.Wanted_Disconnect = true;
        MainActivity.OTAP_ModuleStopProgramming_Send = false;
        MainActivity.TryToGetConnectDataReply = 0;
        Programming_State =0;
        TryToRestartCommunication_cnt = 0;

        if(!TimerRunning_flg) {
            //set a new Timer
            timer = new Timer();
            //initialize the TimerTask's job
            initializeTimerTask();
            //schedule the timer, after the first 200ms the TimerTask will run every 200ms
            timer.schedule(timerTask, 200, 200);
            TimerRunning_flg=true;
        }
        Log.d(TAG,"        startTimer  ");
    }

    public void stopTimer() {
        // Cancelling stops future runs, but runnables already posted to the handler still execute;
        // the TimerRunning_flg check inside them turns those into no-ops.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        TimerRunning_flg = false;
        Log.d(TAG,"        stopTimer  ");
    }

    public void initializeTimerTask() {
        timerTask = new TimerTask() {
            public void run() {
                // use a handler to run the programming state machine on the main thread
                handler.post(new Runnable() {
                    public void run() {
                        if(TimerRunning_flg) {
                            switch (Programming_State) {
                                case 0:
                                    // On every tick, state 0 resends the bootloader request until
                                    // that reply flag is set, then resends the start request until
                                    // that flag is set. Only then does it send part 0 and move to
                                    // state 1.
                                    if (MainActivity.OTAP_ModuleInBootloader_Received) {
                                        if (MainActivity.OTAP_ModuleStartProgramming_Received) {
                                            RxProgrammingProgress.setMax(MainActivity.OTAP_TotalHexPartCounter);
                                            RxProgrammingProgress.setProgress(0);
                                            MainActivity.OTAP_HexPartSendCounter = 0;
                                            MainActivity.OTAP_ProgrammingHex(MainActivity.OTAP_HexPartSendCounter);
                                            Programming_State++;
                                            TimerValue=0;
                                            Latest_HexPartSendCounter = 0;
                                            TryToRestartCommunication_cnt=0;
                                            RxProgramming_info_Text.setText(getResources().getString(R.string.RxUpdateStatus_BusyProgramming));
                                            Log.d(TAG,"        TimerTask    Busy programming Programming_State = 0");
                                        } else {
                                            Log.d(TAG, "        TimerTask    OTAP_StartProgramming Programming_State = 0");
                                            MainActivity.lastMessageReceived = true;
                                            MainActivity.OTAP_StartProgramming();
                                        }
                                    } else {
                                        Log.d(TAG, "        TimerTask    OTAP_GoToBootloader Programming_State = 0");
                                        MainActivity.lastMessageReceived = true;
                                        MainActivity.OTAP_GoToBootloader();
                                    }
                                    // Incremented on every tick, including the one that moves to
                                    // state 1, so state 1 starts with a count of 1. After 51 ticks
                                    // (about 10 s) without both replies, the dialog opens.
                                    TryToRestartCommunication_cnt++;
                                    if (TryToRestartCommunication_cnt > 50) CreateNotRespondingDialog();

                                    break;

                                case 1:
                                    // Stall detection: if the counter stays the same for six ticks
                                    // in a row (about 1.2 s), the current part is sent again. For
                                    // example, if the counter is stuck at 37, PartsTheSameTmr
                                    // rises from 1 to 6, part 37 is resent and the count resets to
                                    // 0.
                                    if (Latest_HexPartSendCounter == MainActivity.OTAP_HexPartSendCounter) {
                                        PartsTheSameTmr++;
                                    } else {
                                        PartsTheSameTmr = 0;
                                        Latest_HexPartSendCounter = MainActivity.OTAP_HexPartSendCounter;
                                    }
                                    if(PartsTheSameTmr>5){
                                        MainActivity.OTAP_ProgrammingHex(MainActivity.OTAP_HexPartSendCounter);
                                        PartsTheSameTmr = 0;
                                        TryToRestartCommunication_cnt++;
                                    }

                                    // Because the count enters state 1 at 1, ten resends are
                                    // allowed; the eleventh stall opens the dialog.
                                    if (TryToRestartCommunication_cnt > 10) CreateNotRespondingDialog();
                                    int Procent_val = 0;
                                    // The guard avoids dividing by zero and leaves the display
                                    // unchanged until the first part is counted. Integer division
                                    // rounds down, so 37 of 150 parts shows 24 %.
                                    if(MainActivity.OTAP_HexPartSendCounter>0&&MainActivity.OTAP_TotalHexPartCounter>0) {
                                        Procent_val =  (MainActivity.OTAP_HexPartSendCounter * 100) / MainActivity.OTAP_TotalHexPartCounter;
                                        RxProgrammingProgress.setProgress(MainActivity.OTAP_HexPartSendCounter);
                                        RxProgrammingPercent_Text.setText(String.format("%s %%", Procent_val));
                                    }
                                    Log.d(TAG, "Programming_State = 1 PartsTheSameTmr = " + PartsTheSameTmr + " HexPartSendCounter = " + MainActivity.OTAP_HexPartSendCounter);

                                    // Completion is either the stop flag or a counter that equals
                                    // the total and has not changed for more than four ticks.
                                    // Because that second test passes at a PartsTheSameTmr of 5,
                                    // before a resend would happen at 6, no part beyond the last
                                    // is ever resent.
                                    if(MainActivity.OTAP_ModuleStopProgramming_Send){
                                        Programming_State++;
                                        TimerValue=0;
                                        RxProgramming_info_Text.setText(getResources().getString(R.string.RxUpdateStatus_BusyRestarting));
                                        Log.d(TAG,"       Programming_State = 1 Procent_val = " + String.valueOf(Procent_val) + " OTAP_ModuleStopProgramming_Send = " + String.valueOf(MainActivity.OTAP_ModuleStopProgramming_Send));
                                    }else if ((Latest_HexPartSendCounter == MainActivity.OTAP_TotalHexPartCounter) && PartsTheSameTmr>4) {
                                        Programming_State++;
                                        TimerValue=0;
                                        RxProgramming_info_Text.setText(getResources().getString(R.string.RxUpdateStatus_BusyRestarting));
                                        Log.d(TAG,"       Programming_State = 1 Procent_val = " + String.valueOf(Procent_val) + " OTAP_ModuleStopProgramming_Send = " + String.valueOf(MainActivity.OTAP_ModuleStopProgramming_Send));
                                    }
                                    break;

                                case 2:
                                    // Waits about 6 s so the module can restart. The address and
                                    // name are copied here because state 3 writes them back into
                                    // MainActivity after the disconnect.
                                    if (TimerValue > 30) {
                                        mDeviceAddress = MainActivity.deviceAddress;
                                        mDeviceName = MainActivity.deviceName;
                                        MainActivity.Wanted_Disconnect = true;
                                        Programming_State++;
                                        TimerValue = 0;
                                        MainActivity.Button1NameReceive[0] = ' ';
                                        MainActivity.Button1ConfigReceive[0] = ' ';
                                        MainActivity.Button2NameReceive[0] = ' ';
                                        MainActivity.Button2ConfigReceive[0] = ' ';
                                        MainActivity.Button3NameReceive[0] = ' ';
                                        MainActivity.Button3ConfigReceive[0] = ' ';
                                        MainActivity.Button4NameReceive[0] = ' ';
                                        MainActivity.Button4ConfigReceive[0] = ' ';
                                        MainActivity.ReceivePassword_Array[0] = ' ';
                                        MainActivity.mService.disconnect();
                                        MainActivity.ConnectedDeviceAddress = "";
                                        Log.d(TAG, "       Programming_State = 2    Disconnect  ");
                                    }
                                    break;

                                case 3:
                                    Log.d(TAG, "       Programming_State = 3    !DeviceConnected_flg   TimerValue = " + String.valueOf(TimerValue));
                                    // After more than five ticks, and only once MainActivity
                                    // reports no connection, this restores the device identity and
                                    // calls RestartConnect_tmr(0). State 4, which follows, has no
                                    // case.
                                    if (TimerValue > 5) {
                                        if (!MainActivity.DeviceConnected_flg) {
                                            MainActivity.LastDisplayView = 100;
                                            MainActivity.deviceAddress = mDeviceAddress;
                                            MainActivity.deviceName = mDeviceName;
                                            MainActivity.RestartConnect_tmr(0);
                                            RxProgramming_info_Text.setText(" ");
                                            Programming_State++;
                                            TimerValue = 0;
                                        }
                                    }
                                    break;

                                case 100:
                                    Log.d(TAG, "       Programming_State = 100   TimerValue = " + String.valueOf(TimerValue));
                                    // Scanning starts only after the link is down; otherwise the
                                    // state waits here tick after tick.
                                    if(!MainActivity.DeviceConnected_flg){
                                        RxProgramming_info_Text.setText(getResources().getString(R.string.RxUpdateStatus_BusySearching));
                                        scanLeDevice(true);
                                        Programming_State++;
                                        TimerValue=0;
                                    }
                                    break;

                                case 101:
                                    Log.d(TAG, "       Programming_State = 101   TimerValue = " + String.valueOf(TimerValue));
                                    // The flag is set asynchronously by itemAddedToList. If it is
                                    // not set within 101 ticks (about 20 s), the dialog opens.
                                    if (Device_Found_flg){
                                        TimerValue=0;
                                        Programming_State++;
                                    }
                                    if (TimerValue > 100) CreateNotRespondingDialog();
                                    break;

                                case 102:
                                    Log.d(TAG, "       Programming_State = 102   TimerValue = " + String.valueOf(TimerValue));
                                    // Waits more than ten ticks (about 2.2 s) after the device is
                                    // found before connecting. DeviceDisconnected is cleared first
                                    // so that state 103 reacts only to a disconnect that happens
                                    // after this connect.
                                    if (TimerValue > 10) {
                                        TimerValue = 0;
                                        MainActivity.DeviceDisconnected = false;
                                        MainActivity.Wanted_Disconnect = true;
                                        MainActivity.mService.connect(mDeviceAddress);
                                        RxProgramming_info_Text.setText(getResources().getString(R.string.RxUpdateStatus_BusyConnecting));
                                        Programming_State++;
                                    }
                                    break;

                                case 103:
                                    Log.d(TAG, "       Programming_State = 103   TimerValue = " + String.valueOf(TimerValue));
                                    // A successful connection restarts the whole update through
                                    // startTimer, which sets the state back to 0.
                                    if (MainActivity.DeviceConnected_flg) {
                                        startTimer();
                                        scanLeDevice(false);
                                    }
                                    // A drop during the reconnect goes back to state 100 with
                                    // scanning restarted, and the search repeats.
                                    if (MainActivity.DeviceDisconnected) {
                                        TimerValue = 0;
                                        Programming_State = 100;
                                        scanLeDevice(true);
                                    }
                                    break;

                                default:
                                    break;
                            }

                            // The cap keeps the counter from growing without limit in states that
                            // never reset it, such as 4 and 200.
                            if(TimerValue<200){ TimerValue++; }
                        }
                    }
                });
            }
        };
    }

    /**
     * Setting state 200 freezes the machine while the dialog is open. The dialog cannot be
     * cancelled, so the user must choose: retry, which disconnects and resumes at state 100, or
     * close, which finishes this activity and every activity below it in the task.
     */
    void CreateNotRespondingDialog() {
        RxProgramming_info_Text.setText(getResources().getString(R.string.RxUpdateStatus_BusyNotresponding));
        RxProgrammingProgress.setProgress(0);
        RxProgrammingPercent_Text.setText("0 %");
        Programming_State=200;
        AlertDialog.Builder builder = null;
        builder = new AlertDialog.Builder(getActivity()).setMessage(getResources().getString(R.string.RxUpdateNotResponding_Message)).setTitle(getResources().getString(R.string.RxUpdateNotResponding_Title)).setCancelable(false);
        builder.setPositiveButton(getResources().getString(R.string.RxUpdateNotResponding_Posbtn), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mDeviceAddress = MainActivity.deviceAddress;
                mDeviceName = MainActivity.deviceName;
                MainActivity.Wanted_Disconnect = true;
                MainActivity.mService.disconnect();
                MainActivity.ConnectedDeviceAddress = "";
                Device_Found_flg=false;
                Programming_State=100;
                TimerValue=0;
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.RxUpdateNotResponding_Negbtn), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getActivity().finish();
                getActivity().finishAffinity();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
        Window win = dialog.getWindow();
        if (win != null) {
            // The title divider is looked up by resource name and may not exist on every platform
            // version, so each lookup result is null-checked before styling.
            View titleDivider = win.findViewById(win.getContext().getResources().getIdentifier("android:id/titleDivider", null, null));
            if (titleDivider != null) {
                titleDivider.setBackgroundColor(getResources().getColor(R.color.PopupDeviderColor));
            }
        }
        if (win != null) {
            // The title text view is looked up by name in the android package; if it is not found,
            // the title keeps its default colour.
            TextView text = win.findViewById(getResources().getIdentifier("alertTitle", "id", "android"));
            if (text != null) {
                text.setTextColor(getResources().getColor(R.color.PopupTextColor));
            }
        }
    }

    /**
     * Method to scan for Bluetooth devices
     *
     * @param enable true to start scanning, false to stop
     */
    private void scanLeDevice(final boolean enable) {
        // Any failure to start or stop scanning is only logged. After a failed start, state 101
        // runs out its timeout and opens the dialog.
        try {
            Log.d(this.TAG, "scanLeDevice() enable: " + enable);
            if (enable) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // On Lollipop and later the scan is filtered to the UART service UUID. The
                    // older path uses the legacy startLeScan with a shared callback and no filter.
                    String[] uuidBuffer = new String[1];
                    uuidBuffer[0] = UartService.MELODY_SERVICE_UUID.toString();
                    this.mScanningAdapter.startScanning(uuidBuffer);
                } else {
                    this.bluetoothAdapter.startLeScan(BluetoothLEScanOld.mLeScanCallback);
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                this.mScanningAdapter.stopScanning();
            } else {
                this.bluetoothAdapter.stopLeScan(BluetoothLEScanOld.mLeScanCallback);
            }
            Log.d(this.TAG, "                           scanLeDevice() start / stop LeScan() = " + enable);
        } catch (Exception Ex) {
            Log.d(this.TAG, "                           scanLeDevice() exeption() = " + Ex.toString());
        }
    }

    @Override
    public void itemAddedToList(BluetoothDevice device, String name) {
        // Hits with an empty name are ignored. Only a match on the saved address counts, and it
        // sets the flag without clearing it.
        if(!name.equals("")) {
            Log.d(TAG,"itemAddedToList:  " + device.getAddress());
            if(device.getAddress().equals(mDeviceAddress)){
                Device_Found_flg=true;
            }
        }
    }

    @Override
    public void removeItemFromList(BluetoothDevice deviceToRemove) {

    }
}
