/*
 * Shows a wait text and a progress bar while it reconnects to the device at
 * MainActivity.deviceAddress, disconnects it again, then scans until that device is seen. onResume
 * registers the fragment as the scan listener and starts a Timer. Every 100 ms the Timer posts one
 * step of a state machine onto the UI thread, and onPause stops the timer and the scan and clears
 * the listener. The steps talk to the device through MainActivity.mService and read MainActivity's
 * static flags. itemAddedToList ends the scan, and the step machine takes that as success.
 * Timeouts show a failure dialog instead.
 */
package com.alnenix.icarusblue;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.alnenix.icarusblue.bluetoothscan.BluetoothLEScanAdapter;
import com.alnenix.icarusblue.bluetoothscan.BluetoothLEScanOld;
import com.alnenix.icarusblue.bluetoothscan.BluetoothScanItemFound;
import com.alnenix.icarusblue.bluetoothscan.ScanningAdapter;

import java.util.Timer;
import java.util.TimerTask;

public class AanleerFragment extends Fragment implements BluetoothScanItemFound {

private final String TAG = "AanleerFragment";


    private TextView WaitText;
    private DrawerLayout mDrawerLayout;

    private ProgressBar ProgressBar;

    /**
     * Only assigned on Lollipop and later; older SDKs scan through bluetoothAdapter's startLeScan
     * instead.
     */
    private ScanningAdapter mScanningAdapter;
    int TotalDevicesFound_cnt;
    private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();;

    /**
     * Ticks spent in the current step. It is incremented once per tick after the switch, so 10
     * means about 1 s, and a step resets it to 0 whenever it changes step.
     */
    private int AanleerTimerValue = 0;
    /**
     * Counts reconnect attempts that ended in a reported disconnect; at 6 the failure dialog is
     * shown.
     */
    private int AanleerTryToConnect_cnt = 0;
    private Timer AanleerTimer;
    /**
     * Progress-bar tick count. It is changed only by the per-tick increment and the jump to 140 in
     * step 5, not by startAanleerTimer.
     */
    private int ProgressbarTimerValue = 0;

    /**
     * Checked on every tick, so ticks that fire after stopAanleerTimertask post nothing to the UI
     * thread.
     */
    private boolean AanleerTimerRunning = false;

    /**
     * Besides the constants below, the steps also store 1000 here, which matches no case. The
     * counters still advance while the failure dialog waits, but nothing else happens.
     */
    int AanleerConnectStep = AanleerConnectStep_MakeConnection;

    /**
     * Normal order is 0, 1, 3, 4, 5, 6. Step 1 falls back to 0 on a disconnect, and steps 1 and 5
     * go to 1000 on timeout.
     */
    public static final int AanleerConnectStep_MakeConnection = 0;
    public static final int AanleerConnectStep_WaitConnected  = 1;
    public static final int AanleerConnectStep_Disconnect     = 3;
    public static final int AanleerConnectStep_WaitForScan    = 4;
    public static final int AanleerConnectStep_WaitForReceiverfound= 5;
    public static final int AanleerConnectStep_MakeConnectionInMainActivity=6;

    /**
     * Mirrors the last scanLeDevice argument; step 5 reads false as the device having been found.
     */
    private boolean Scanning_Active_flg = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_aanleer, container, false);

        mDrawerLayout = getActivity().findViewById(R.id.drawer_layout);
        WaitText = rootView.findViewById(R.id.Activity_Wait_Text);

        ProgressBar = rootView.findViewById(R.id.AanleerProgress);
        // Max is 150 * 100 = 15000, so the animated bar moves in fine steps between 100 ms ticks.
        setProgressMax(ProgressBar, ProgressbarTime_Total);

        // Keeps the drawer closed and unopenable until onDestroy unlocks it.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        // Below Lollipop mScanningAdapter stays null; scanLeDevice never uses it on that path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mScanningAdapter = new BluetoothLEScanAdapter();
        }
       

        Log.d(TAG, "onCreateView()");
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate()");
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
           Log.d(TAG, "onDestroy()");
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

    }//onDestroy()

    @Override
    public void onPause() {
        Log.d(TAG, "onPause()");
        // The timer is stopped before the scan, so no tick can start a new scan after it is
        // stopped here.
        stopAanleerTimertask();
        scanLeDevice(false);

        // Clearing the listener means scan results arriving after the pause no longer reach this
        // fragment.
        MainActivity.bluetoothScanItemFound = null;
        super.onPause();
    } //onPause()

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume()   DeviceConnected_flg = "+MainActivity.DeviceConnected_flg);
        MainActivity.bluetoothScanItemFound = this;


              // Every resume restarts the whole sequence from step 0 with fresh counters.
              startAanleerTimer();


    }

    /**
     * Creates a Timer only when the field is null; stopAanleerTimertask nulls it after cancel
     * because a cancelled Timer cannot schedule again. The step, tick and attempt counters are
     * reset before the first tick.
     */
    private void startAanleerTimer(){
        /////initialize the timer
        if(AanleerTimer == null){
            AanleerTimer = new Timer();
            Log.d(TAG, " AanleerFragment AanleerTimer()");
        }

        AanleerTimerRunning = true;

        AanleerTimerValue = 0;
        AanleerConnectStep = AanleerConnectStep_MakeConnection;
        AanleerTryToConnect_cnt = 0;
       /////schedule the timer for 100ms
        AanleerTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                HandleAanleerTimerTask();
            }
        }, 500, 100);
    }

    /**
     * Cancels and drops the Timer and clears the running flag; calling it again only clears the
     * flag again.
     */
    public void stopAanleerTimertask() {

        Log.d(TAG, "                   stopAanleerTimertask");
        if (AanleerTimer != null) {
            AanleerTimer.cancel();
            AanleerTimer = null;
        }

        AanleerTimerRunning = false;
    }

    /**
     * Runs on the Timer thread and hands the step to the UI thread, because the steps touch views
     * and show dialogs.
     */
    public void HandleAanleerTimerTask() {
        if (AanleerTimerRunning) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Each case reads flags and the tick counter, and may change step and reset
                    // the counter. The increment comes after the switch, so a step's first tick
                    // always sees 0.
                    switch (AanleerConnectStep) {

                        case AanleerConnectStep_MakeConnection:   ////connecting
                        Log.d(TAG, "                   AanleerFragment WaitAanleerTimer case 0 Value = "+AanleerTimerValue);
                        try{
                            // Any exception from fetching or setting the text is ignored so the
                            // rest of the tick still runs.
                            WaitText.setText(getResources().getString(R.string.DeviceManagerFragment_ReceiverConnect));
                        }catch(Exception e) {};



                            // While connected the counter is held at 0. Once disconnected, the
                            // reconnect fires on the tick where the counter reads 6, the seventh
                            // tick, about 0.7 s.
                            if(MainActivity.DeviceConnected_flg){
                                AanleerTimerValue = 0;
                                }else if(AanleerTimerValue > 5){     ///connect again
                                    try{
                                        Log.d(TAG, "                   AanleerFragment DeviceConnect to : "+MainActivity.deviceAddress);
                                        // Clearing DeviceDisconnected first means step 1 only
                                        // reacts to a disconnect reported after this attempt.
                                        MainActivity.DeviceDisconnected = false;
                                        MainActivity.Wanted_Disconnect = true;
                                        MainActivity.mService.connect(MainActivity.deviceAddress);                   ///////connect again
                                    }catch(Exception e) {
                                        Log.d(TAG, "                   AanleerFragment connect Exception "+MainActivity.deviceAddress);
                                    };
                                    // The step advances even when connect threw, so a failed call
                                    // is handled by step 1's timeout or attempt limit.
                                    AanleerConnectStep = AanleerConnectStep_WaitConnected;
                                    AanleerTimerValue = 0;
                                }
                        break;

                        case AanleerConnectStep_WaitConnected:           ///wait connected
                            Log.d(TAG, "                   AanleerFragment WaitAanleerTimer case 1 Value = "+AanleerTimerValue +" DeviceConnected = "+MainActivity.DeviceConnected_flg);
                            try{
                                WaitText.setText(getResources().getString(R.string.DeviceManagerFragment_ReceiverRestart));
                            }catch(Exception e) {
                                Log.d(TAG, "                   AanleerFragment connect Exception "+MainActivity.deviceAddress);
                            };

                            // If both flags are set in the same tick, the disconnect check runs
                            // later and wins, sending the machine back to step 0.
                            if(MainActivity.DeviceConnected_flg){
                                    Log.d(TAG, "                   AanleerFragment DeviceConnected + StopAanleermodus");
                                    AanleerTimerValue = 0;
                                    AanleerConnectStep = AanleerConnectStep_Disconnect;
                            }
                          if(MainActivity.DeviceDisconnected){
                                AanleerTimerValue = 0;
                                AanleerTryToConnect_cnt++;    ////for connect loop
                                AanleerConnectStep = AanleerConnectStep_MakeConnection;   ///disconnect --> try again
                            }

                          // The equality fires once, after 300 ticks (30 s) in this step, or once
                          // attempts reach 6. Example: the sixth disconnect raises the count to 6
                          // and sets step 0, but the same tick then overwrites the step with 1000.
                          // Setting 1000 first keeps later ticks from opening a second dialog.
                          if((AanleerTimerValue == 300) || (AanleerTryToConnect_cnt >= 6)){    ////30sec
                                AanleerConnectStep = 1000;
                                AanleerTryToConnect_cnt = 0;
                                AlertDialog.Builder builder;
                                    builder = new AlertBuilder(getActivity());
                                builder.setTitle(R.string.MainActivity_ConnectionFail_Title);
                                builder.setMessage(R.string.MainActivity_ConnectionFail_Message);
                                builder.setCancelable(false);

                                // The only button sets GoToDeviceLearnManager_flg, deletes the
                                // last receiver and moves to step 6. About 1 s later, step 6 stops
                                // the timer and calls MainActivity.RestartConnect_tmr.
                                builder.setPositiveButton(R.string.MainActivity_ConnectionFail_Posbtn,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                MainActivity.GoToDeviceLearnManager_flg = true;
                                                AanleerConnectStep = AanleerConnectStep_MakeConnectionInMainActivity;
                                                MainActivity.receivers.deleteLastReceiver(getActivity());
                                            }
                                        });

                                AlertDialog failDialog = builder.create();
                                failDialog.show();


                                // Looks up the framework's title divider and title views by
                                // resource name to recolour them.
                                Window window = failDialog.getWindow();
                                   if (window != null) {
                                         View divider = window.findViewById(window.getContext().getResources().getIdentifier("android:id/titleDivider", null, null));
                                             divider.setBackgroundColor(getResources().getColor(R.color.PopupDeviderColor));
                                         TextView title = window.findViewById(
                                                 getResources().getIdentifier("alertTitle", "id", "android"));
                                                 title.setTextColor(getResources().getColor(R.color.PopupTextColor));
                                     }



                            }
                        break;

                        case AanleerConnectStep_Disconnect:
                            Log.d(TAG, "                   AanleerFragment WaitAanleerTimer case 3 Value = "+AanleerTimerValue +" DeviceConnected = "+MainActivity.DeviceConnected_flg);
                            // Waits exactly 10 ticks (1 s) after the connection was seen, then
                            // disconnects and moves to step 4.
                            if(AanleerTimerValue == 10) {                                                           //////1sec ---->Disconnect
                                MainActivity.Wanted_Disconnect = true;                                                //////remove aanleer modus
                                MainActivity.mService.disconnect();
                                AanleerTimerValue = 0;
                                AanleerConnectStep = AanleerConnectStep_WaitForScan;
                            }
                        break;

                        case AanleerConnectStep_WaitForScan:
                            // The counter is held at 0 while still connected, so the 40-tick (4 s)
                            // wait counts only time spent disconnected. After that wait the scan
                            // is started and the machine moves to step 5.
                            if(MainActivity.DeviceConnected_flg) {
                                AanleerTimerValue = 0;
                            }else {
                                if (AanleerTimerValue >= 40) {                                                                  ////4 sec
                                    scanLeDevice(true);
                                    AanleerTimerValue = 0;
                                    AanleerConnectStep = AanleerConnectStep_WaitForReceiverfound;
                                }
                            }
                        break;

                        case AanleerConnectStep_WaitForReceiverfound:
                            Log.d(TAG, "                   AanleerFragment WaitAanleerTimer case 5 Value = "+AanleerTimerValue +" DeviceConnected = "+MainActivity.DeviceConnected_flg);
                            try{
                                WaitText.setText(getResources().getString(R.string.DeviceManagerFragment_ReceiverRestart));
                            }catch(Exception e) {
                               Log.d(TAG, "                   AanleerFragment connect Exception "+MainActivity.deviceAddress);
                            };



                                // The flag turns false when itemAddedToList stops the scan on a
                                // match. The bar then jumps to 140 of 150 and step 6 follows. This
                                // check runs before the timeout in the same tick.
                                if(Scanning_Active_flg == false) {
                                       Log.d(TAG, "                   AanleerFragment WaitAanleerTimerDone start WaitActivity");
                                       AanleerTimerValue = 0;
                                       AanleerConnectStep = AanleerConnectStep_MakeConnectionInMainActivity;
                                       ProgressbarTimerValue = 140;
                                }

                                // After more than 600 ticks (60 s) without a match, the scan is
                                // stopped. That clears the flag, but the step is already 1000, so
                                // the found-branch above never runs.
                                if(AanleerTimerValue > 600){                                  //////600 = 60 sec
                                    AanleerConnectStep = 1000;
                                    scanLeDevice(false);
                                    AlertDialog.Builder builder;
                                    builder = new AlertBuilder(getActivity());
                                    builder.setTitle(R.string.MainActivity_ConnectionFail_Title);
                                    builder.setMessage(R.string.MainActivity_ConnectionFail_Message);
                                    builder.setCancelable(false);

                                    builder.setPositiveButton(R.string.MainActivity_ConnectionFail_Posbtn,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    MainActivity.GoToDeviceLearnManager_flg = true;   ////GoTo DevicelearnManager
                                                    AanleerConnectStep = AanleerConnectStep_MakeConnectionInMainActivity;
                                                    MainActivity.receivers.deleteLastReceiver(getActivity());
                                                }
                                            });

                                    AlertDialog failDialog = builder.create();
                                    failDialog.show();


                                    Window window = failDialog.getWindow();
                                    if (window != null) {
                                        View divider = window.findViewById(window.getContext().getResources().getIdentifier("android:id/titleDivider", null, null));
                                            divider.setBackgroundColor(getResources().getColor(R.color.PopupDeviderColor));
                                        TextView title = window.findViewById(
                                                getResources().getIdentifier("alertTitle", "id", "android"));
                                            title.setTextColor(getResources().getColor(R.color.PopupTextColor));
                                    }


                                }
                        break;

                        case AanleerConnectStep_MakeConnectionInMainActivity:
                            Log.d(TAG, "                   AanleerFragment WaitAanleerTimer case 6 Value = "+AanleerTimerValue +" DeviceConnected = "+MainActivity.DeviceConnected_flg);
                                WaitText.setText(getResources().getString(R.string.DeviceManagerFragment_ReceiverRestart));

                            // After 10 ticks the timer is stopped first, so no further tick runs.
                            // Then LastDisplayView is set to 100 and MainActivity's reconnect
                            // timer is restarted with 0.
                            if(AanleerTimerValue >= 10) {  ////1 sec
                                Log.d(TAG, "                   AanleerFragment WaitAanleerTimerDone start WaitActivity");
                                stopAanleerTimertask();                                                    ///go to WaitActivity
                                MainActivity.LastDisplayView = 100;
                                MainActivity.RestartConnect_tmr(0);
                            }
                        break;

                    }
                    // Caps both counters at 100000 so they cannot overflow while the machine sits
                    // in step 1000, which never resets them.
                    if (AanleerTimerValue < 100000) {                   ///cap counter
                        AanleerTimerValue ++;
                    }

                    if (ProgressbarTimerValue < 100000) {                   ///cap counter
                        ProgressbarTimerValue ++;
                    }

                    // Animates only while below 150 ticks. For example, tick 20 animates from the
                    // current progress to 2000 of 15000.
                    if (ProgressbarTimerValue < ProgressbarTime_Total) {
                        setProgressAnimate(ProgressBar, ProgressbarTimerValue);
                    }

                }
            });
        }

    }

    private void setProgressMax(ProgressBar pb, int max) {
        pb.setMax(max * 100);
    }

    /**
     * ObjectAnimator drives the view's "progress" property from its current value to the target
     * over 500 ms, slowing near the end.
     */
    private void setProgressAnimate(ProgressBar pb, int progressTo)
    {
        ObjectAnimator animation = ObjectAnimator.ofInt (pb, "progress", pb.getProgress(), progressTo * 100);
        animation.setDuration (500);
        animation.setInterpolator (new DecelerateInterpolator());
        animation.start ();
    }


    /**
     * 150 ticks of 100 ms is about 15 s for a full bar.
     */
    static final int ProgressbarTime_Total = 150;                    ////150 ticks of 100 ms
    /**
     * Called by the scanner for each found device. It acts only when the name is non-null and the
     * address equals MainActivity.deviceAddress; stopping the scan clears Scanning_Active_flg,
     * which step 5 reads on its next tick.
     */
    @Override
    public void itemAddedToList(final BluetoothDevice device, final String name) {

        String DevAddress;
        DevAddress = device.getAddress();

        if(name != null) {
            if (MainActivity.deviceAddress.equals(DevAddress)) {                                        /////////we found receiver
                scanLeDevice(false);
                  }
        }

    }

    /**
     * Devices that drop out of the scan are ignored here.
     */
    @Override
    public void removeItemFromList(BluetoothDevice device) {

    }

    /**
     * The flag is set before the try, so it follows enable even when starting or stopping the scan
     * throws. Such exceptions are only logged.
     */
    private synchronized void scanLeDevice(final boolean enable) {
        Scanning_Active_flg = enable;
        try{
        Log.d(TAG, "                           scanLeDevice() invalidateOptionsMenu() ="+enable);

        if(enable) {
            // Registered again here: the teach list this screen replaces clears the listener in
            // its onPause, which runs after this screen's onResume.
            MainActivity.bluetoothScanItemFound = this;
            // Reset at each scan start.
            TotalDevicesFound_cnt = 0;
            Log.d(TAG, "                          TotalDevicesFound_cnt 1 = " + TotalDevicesFound_cnt);


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                // On Lollipop and later the service UUID is passed as the single entry of the scan
                // filter list; the older path passes no UUIDs and uses a shared static callback.
                String [] uuids = new String[1];
                uuids[0] = UartService.MELODY_SERVICE_UUID.toString();
                mScanningAdapter.startScanning(uuids);
            } else {
                bluetoothAdapter.startLeScan(BluetoothLEScanOld.mLeScanCallback);
            }

        }
        else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mScanningAdapter.stopScanning();
            } else {
                bluetoothAdapter.stopLeScan(BluetoothLEScanOld.mLeScanCallback);
            }
        }
        Log.d(TAG, "                           scanLeDevice() start / stop LeScan() = "+enable);
        }catch(Exception e){
            Log.d(TAG,   "                           scanLeDevice() exeption() = "+ e.toString());
        }
    }


} //main
