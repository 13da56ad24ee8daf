/*
 * Shows the saved Bluetooth receivers as a list marked connected, saved or in range, and runs a
 * Bluetooth LE scan to find out which of them are nearby. A scan is started through startTimer,
 * which registers the fragment as MainActivity.bluetoothScanItemFound, starts the radio scan and
 * schedules a 100 ms TimerTask; scan hits come back through itemAddedToList, and the task updates
 * the footer until every saved receiver is found or 100 ticks pass. Tapping or long-pressing a row
 * connects, disconnects, renames or deletes a receiver by changing static fields on MainActivity.
 * On API 23+ the fragment also asks for location and storage permissions and for GPS to be
 * switched on.
 */
package com.alnenix.icarusblue;

import android.app.AlertDialog;
import android.app.ListFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.alnenix.icarusblue.bluetoothscan.BluetoothLEScanAdapter;
import com.alnenix.icarusblue.bluetoothscan.BluetoothLEScanOld;
import com.alnenix.icarusblue.bluetoothscan.BluetoothScanItemFound;
import com.alnenix.icarusblue.bluetoothscan.ScanningAdapter;
import com.alnenix.icarusblue.interfaces.IOnFocusListenable;
import com.alnenix.icarusblue.receivers.Receiver;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The list shows saved receivers only, and scanning can only change a row's state. Callers must
 * pair startTimer with stoptimertask so that the scan, the Timer and the registered callback start
 * and stop together.
 */
public class DeviceManagerFragment extends ListFragment implements IOnFocusListenable, BluetoothScanItemFound {

    /**
     * Built only on API 23+. onStart and onStop connect and disconnect it under the same check,
     * and askForGPS sends its settings request through it.
     */
    GoogleApiClient client;
    /**
     * Request code compared in onRequestPermissionsResult to decide whether the GPS prompt should
     * follow.
     */
    static final Integer LOCATION = 1;
    static final Integer WRITE_EXST = 3;
    /**
     * Request code handed to startResolutionForResult when the location settings dialog is shown.
     */
    static final Integer GPS_SETTINGS = 7;
    PendingResult<LocationSettingsResult> result;
    LocationRequest mLocationRequest;
    /**
     * Set only on API 23+, so it stays null on older devices; the scan menu path checks it for
     * null before reading the GPS provider state.
     */
    LocationManager lm;
    /**
     * Holds the delete-confirmation dialog so onResume can dismiss it if it is still showing.
     */
    private AlertDialog alertDialog;
    /**
     * Holds the long-press action dialog, which onResume also dismisses when the fragment comes
     * back.
     */
    private AlertDialog Dismissable_alertDialog;

    private final String TAG = "DeviceManagerFragment";

    /**
     * Address and name of the row last tapped or long-pressed. The delayed reconnect runnable
     * reads these fields when it runs, not when it is posted.
     */
    protected String mDeviceAddress = "";
    protected String mDeviceName = "";
    private static final int REQUEST_ENABLE_BT = 1;

    /**
     * Null until onActivityCreated. The lifecycle and scan methods dereference it without a check,
     * so they depend on that method having run.
     */
    private LeDeviceListAdapter mLeDeviceListAdapter = null;
    /**
     * Assigned only on API 21+. scanLeDevice uses the legacy BluetoothAdapter calls below that
     * level, so this field is never touched there.
     */
    private ScanningAdapter mScanningAdapter;

    /**
     * Read by onCreateOptionsMenu to choose between the scan and stop menu states; scanLeDevice
     * sets it and then invalidates the menu.
     */
    private boolean mScanning_Active_flg = false;
    /**
     * Footer line below the list, rewritten by onResume, the stop menu action and every timer
     * tick.
     */
    private TextView FooterText;
    View mFooterView;
    /**
     * True once the user has ticked "don't show again" on the scan disclaimer, either earlier in
     * this session or as loaded from the shared setting "dont_show_scan".
     */
    boolean XMLScanDisclaimerAccepted = false;
    /**
     * Created lazily in startTimer and nulled in stoptimertask after cancel, because a cancelled
     * java.util.Timer rejects any further schedule call.
     */
    Timer timer;
    TimerTask timerTask;
    //we are going to use a handler to be able to run in our TimerTask
    final Handler handler = new Handler();
    /**
     * Number of saved receivers seen in range during the current scan. It also serves as the next
     * free slot in BluetoothFound_deviceAddressArray, and scanLeDevice resets it to 0.
     */
    int TotalDevicesFound_cnt;
    /**
     * Addresses already counted in this scan. Only slots 0 to TotalDevicesFound_cnt - 1 hold real
     * entries, the rest hold "0", and the array has room for 24.
     */
    static String[] BluetoothFound_deviceAddressArray = new String[24];
    private BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Refreshed from the LocationManager before the permission chain runs. When false and both
     * permissions are granted, askForGPS is called.
     */
    boolean gps_enabled = false;
    /**
     * Guards the posted timer runnables. Ticks already queued on the handler when the timer stops
     * see false and do nothing.
     */
    boolean TimerRunning_flg = false;
    /**
     * Tick counter reset to 0 by startTimer and raised once per 100 ms tick. The scan ends when it
     * reaches 100.
     */
    int TimerValue = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "                            onCreate() ");
        setHasOptionsMenu(true);
        // Picks the newer scanner only where it exists. Below API 21 the field stays null and
        // scanning goes through BluetoothAdapter.startLeScan.
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            mScanningAdapter = new BluetoothLEScanAdapter();
        }
		
		// Boolean.parseBoolean returns true only for the text "true", ignoring case, so a missing
		// setting keeps the disclaimer on.
		XMLScanDisclaimerAccepted = Boolean.parseBoolean(Functions.readSharedSetting(this.getActivity(),
                "dont_show_scan", "false"));
    }

    /**
     * Sets up the list, its footer and click handling, creates the adapter, and on API 23+ starts
     * the permission and GPS checks.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "                            onActivityCreated()");

        ListView listView = getListView();
        mFooterView = getActivity().getLayoutInflater().inflate(R.layout.listview_footer, null, false);
        //set footer
        listView.setDividerHeight(0);
        // Added with isSelectable false, so the footer cannot be selected. Click handlers receive
        // id -1 for it, which is why they check id before using the row.
        listView.addFooterView(mFooterView, null, false);
        listView.setFooterDividersEnabled(false);
        int ListItemPadding = (int) getResources().getDimension(R.dimen.ListItem_PaddingSize);
		
        listView.setPadding(ListItemPadding, ListItemPadding, ListItemPadding, ListItemPadding);
        listView.setLongClickable(true);
        // Long presses go to onListItemLongClick. Returning true consumes the event so that
        // onListItemClick does not also fire for the same press.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                onListItemLongClick(view, position, id);
                return true;
            }
        });

        // Initializes list view adapter.
        mLeDeviceListAdapter = new LeDeviceListAdapter(getActivity().getLayoutInflater());
        setListAdapter(mLeDeviceListAdapter);
        mLeDeviceListAdapter.clear();
        FooterText = mFooterView.findViewById(R.id.listviewfooter);

        // Asks for at most one thing per pass, in the order location permission, storage
        // permission, GPS. The GPS prompt follows a location grant through
        // onRequestPermissionsResult, and any other missing step is asked again on the next scan.
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            client = new GoogleApiClient.Builder(getActivity()).addApi(AppIndex.API).addApi(LocationServices.API).build();
            lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            // An exception from isProviderEnabled is only logged, and gps_enabled keeps its
            // previous value.
            if (lm != null) {
                try {
                    gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
                } catch (Exception ex) {
                    final int line = Thread.currentThread().getStackTrace()[2].getLineNumber();
                    Log.e(TAG, "Line: " + line + "    info: " + ex.getMessage());
                }
            }

            if (ContextCompat.checkSelfPermission(this.getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                askForPermission(android.Manifest.permission.ACCESS_FINE_LOCATION, LOCATION);
            } else if (ContextCompat.checkSelfPermission(this.getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                askForPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, WRITE_EXST);
            } else if (gps_enabled == false) {
                askForGPS();
            }
        }
    }

    /**
     * Dismisses dialogs left open, rebuilds the list from the saved receivers, and sets the footer
     * from MainActivity.DeviceCounter. It then starts a scan when MainActivity.Connect_tmr_Step is
     * 202 and the startup-search flag is false.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "                            onResume()  timerstarted, XML readed, scanning...");

        if (alertDialog != null) {
            if (alertDialog.isShowing())
                alertDialog.dismiss();
        }

        if (Dismissable_alertDialog != null) {
            if (Dismissable_alertDialog.isShowing())
                Dismissable_alertDialog.dismiss();
        }
        if (MainActivity.receivers.getReceiverCount() != 0) { //When Save list is empty, cannot found any devices
            final List<Receiver> Arealdyfound_receiversList = MainActivity.receivers.getAllReceivers(this.getActivity());
            for (final Receiver findreceiver : Arealdyfound_receiversList) {
                // The one receiver whose address equals MainActivity.ConnectedDeviceAddress is
                // shown as connected in the connected colour. Every other receiver is shown as
                // saved.
                if (findreceiver.getDeviceAddress().equals(MainActivity.ConnectedDeviceAddress) ) {
                    mLeDeviceListAdapter.addFinalResult(new FinalResult(findreceiver.getDeviceName(), findreceiver.getDeviceAddress(), getResources().getString(R.string.DeviceManagerFragment_DeviceState_Connected), getResources().getColor(R.color.DeviceConnectedColor)));
                } else {
                    mLeDeviceListAdapter.addFinalResult(new FinalResult(findreceiver.getDeviceName(), findreceiver.getDeviceAddress(), getResources().getString(R.string.DeviceManagerFragment_DeviceState_Saved), getResources().getColor(R.color.DeviceNOTConnectedColor)));
                }
            }
            String DeviceManagerFragment_FooterTextFoundDevice = "";
            // The footer follows the count: 0 and 1 get their own strings, and larger counts are
            // written as the number plus a suffix, for example 3 gives "3 " followed by the
            // suffix. A blank line and the press-scan hint are always appended.
            if (MainActivity.DeviceCounter == 0) {
                DeviceManagerFragment_FooterTextFoundDevice = getResources().getString(R.string.ListActivity_FooterTextFoundDevice0);

            } else if (MainActivity.DeviceCounter == 1) {
                DeviceManagerFragment_FooterTextFoundDevice = getResources().getString(R.string.ListActivity_FooterTextFoundDevice1);
            } else {
                DeviceManagerFragment_FooterTextFoundDevice = String.valueOf(MainActivity.DeviceCounter) + " " + getResources().getString(R.string.ListActivity_FooterTextFoundDevice_back);
            }
            DeviceManagerFragment_FooterTextFoundDevice += " \n\n" + getResources().getString(R.string.ListActivity_FooterTextScanDone_PressScan);
            FooterText.setText(DeviceManagerFragment_FooterTextFoundDevice);
            // Clearing the flag here means that, with at least one saved receiver, the check below
            // starts a scan whenever Connect_tmr_Step is 202. With no saved receivers, the flag
            // keeps whatever value it had.
            MainActivity.DeviceManager_SearchCompletedFromStartupActivity = false;
        }
        if (MainActivity.Connect_tmr_Step == 202 && !MainActivity.DeviceManager_SearchCompletedFromStartupActivity) {
            startTimer();
        }
    }

    @Override
    public void onPause() {
        // Unregistering the scan callback first stops hits from reaching a paused fragment.
        // stoptimertask then stops the radio scan, but only if a scan was running.
        Log.d(TAG, "                            onPause()");
        super.onPause();
        MainActivity.bluetoothScanItemFound = null;
        mLeDeviceListAdapter.clear();

        if (TimerRunning_flg == true) {
            stoptimertask();
        }
    }

    @Override
    public void onStop() {
        Log.d(TAG, "                            onStop()");
        super.onStop();
        // Rows are cleared on each stop, and onResume rebuilds them from the saved receivers.
        mLeDeviceListAdapter.clear();
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            client.disconnect();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "              onStart()");
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            client.connect();
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "                            onDestroy()");
        // Resetting the flag makes the next fragment instance rebuild its list when its first scan
        // starts.
        MainActivity.DeviceManager_SearchCompletedFromStartupActivity =false;
        super.onDestroy();
    }

    /**
     * Rebuilt each time scanLeDevice calls invalidateOptionsMenu. While scanning, the stop item is
     * visible and the search item shows an indeterminate progress view; otherwise the stop item is
     * hidden and the search item shows its scan title.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.actionbar, menu);
        Log.d(TAG, "                            onCreateOptionsMenu()  Scanning_Active_flg = " + mScanning_Active_flg);
        if (mScanning_Active_flg) {
            menu.findItem(R.id.menu_stop).setVisible(true);
            menu.findItem(R.id.menu_search).setActionView(R.layout.actionbar_indeterminate_progress);
            menu.findItem(R.id.menu_stop).setTitle(R.string.DeviceManagerFragment_OptionsMenu_STOP);
        } else {
            menu.findItem(R.id.menu_stop).setVisible(false);
            menu.findItem(R.id.menu_search).setActionView(null);
            menu.findItem(R.id.menu_search).setTitle(R.string.DeviceManagerFragment_OptionsMenu_SCAN);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(TAG, "                           OptionsMenu() onOptionsItemSelected()");
        switch (item.getItemId()) {
            case R.id.menu_search:
                // With Bluetooth off, the system enable request is started and the method returns
                // without scanning; the user has to press scan again.
                if (!mBluetoothAdapter.isEnabled()) {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                } else {
                    // The permission chain is only started here and is not waited for, so the scan
                    // or the disclaimer below goes ahead even when a permission or GPS is still
                    // missing.
                    if (android.os.Build.VERSION.SDK_INT >= 23) {
                        try {
                            if (lm != null) {
                                gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
                            }
                        } catch (Exception ex) {
                            final int line = Thread.currentThread().getStackTrace()[2].getLineNumber();
                            Log.e(TAG, "Line: " + line + "    info: " + ex.getMessage());
                        }

                        if (ContextCompat.checkSelfPermission(this.getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            askForPermission(android.Manifest.permission.ACCESS_FINE_LOCATION, LOCATION);
                        } else if (ContextCompat.checkSelfPermission(this.getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            askForPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, WRITE_EXST);
                        } else if (gps_enabled == false) {
                            askForGPS();
                        }

                    }
                    if (XMLScanDisclaimerAccepted) {
                        Log.d(TAG, "                            menu_refresh scanning...");
                        startTimer();
                    } else {
                        // Disclaimer dialog with an opt-out checkbox. The positive button starts
                        // the scan and, if the box is ticked, saves "dont_show_scan" as "true" so
                        // later scans skip the dialog. The negative button and cancelling do
                        // nothing.
                        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity()).setMessage(R.string.DeviceManagerFragment_AlertScan_Message).setTitle(R.string.DeviceManagerFragment_AlertScan_Title).setCancelable(true);
                        LayoutInflater inflater = LayoutInflater.from(getActivity());
                        View messagedialog_checkbox_layout = inflater.inflate(R.layout.messagedialog_checkbox_layout, null, false);
                        final CheckBox ScanNotShowAgain = messagedialog_checkbox_layout.findViewById(R.id.UnsafeAccept_Checkbox);
                        ScanNotShowAgain.setEnabled(true);
                        ScanNotShowAgain.setChecked(false);
                        ScanNotShowAgain.setText(R.string.DeviceManagerFragment_AlertScan_Checkbox);
                        builder.setView(messagedialog_checkbox_layout);
                        builder.setPositiveButton(R.string.DeviceManagerFragment_AlertScan_Posbtn, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Log.d(TAG, "                            menu_refresh scanning...");
                                startTimer();
                                if (ScanNotShowAgain.isChecked()) {
                                    XMLScanDisclaimerAccepted = true;
                                    Functions.saveSharedSetting(getActivity(), "dont_show_scan", "true");
                                }
                            }
                        });
                        builder.setNegativeButton(R.string.DeviceManagerFragment_AlertScan_Negbtn,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });
                        AlertDialog dialog = builder.create();
                        dialog.show();

                        // The window exists only after show(). The platform title divider and
                        // title view are looked up by resource name and recoloured, and the same
                        // steps follow every dialog in the class.
                        Window window = dialog.getWindow();
                        if (window != null) {
                            int dividerId = window.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
                            View divider = window.findViewById(dividerId);
                            int color = getResources().getColor(R.color.PopupDeviderColor);
                            divider.setBackgroundColor(color);
                            int titleId = getResources().getIdentifier("alertTitle", "id", "android");
                            TextView dialogTitle = window.findViewById(titleId);
                            dialogTitle.setTextColor(getResources().getColor(R.color.PopupTextColor));
                        }
                    }
                }
                return true;
            case R.id.menu_stop:
                Log.d(TAG, "                            Dmenu_add_Device Stop ");
                String DeviceManagerFragment_FooterText_DeviceOrNot = "";
                // The stop text depends on the number of receivers found so far. Counts above 1
                // are written as prefix, number and suffix, and the stopped description is
                // appended in every case.
                if (TotalDevicesFound_cnt == 0) {
                    DeviceManagerFragment_FooterText_DeviceOrNot = getResources().getString(R.string.DeviceManagerFragment_FooterAanleerStopped0);
                } else if (TotalDevicesFound_cnt == 1) {
                    DeviceManagerFragment_FooterText_DeviceOrNot = getResources().getString(R.string.DeviceManagerFragment_FooterAanleerStopped1);
                } else {
                    DeviceManagerFragment_FooterText_DeviceOrNot = getResources().getString(R.string.DeviceManagerFragment_FooterAanleerStoppedMorethan1_front) + " " + String.valueOf(TotalDevicesFound_cnt) + " " + getResources().getString(R.string.DeviceManagerFragment_FooterAanleerStoppedMorethan1_back);
                }
                FooterText.setText(DeviceManagerFragment_FooterText_DeviceOrNot + getResources().getString(R.string.DeviceManagerFragment_FooterScanStopped_Description));
                // Ends the scan, cancels the timer and clears TimerRunning_flg, so the busy footer
                // is not written over again.
                stoptimertask();
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts or stops the radio scan and keeps the menu in step with it. The found count is reset
     * to 0 in both directions, so startTimer has to rebuild the list after calling this method.
     */
    private void scanLeDevice(final boolean enable) {
        mScanning_Active_flg = enable;
        getActivity().invalidateOptionsMenu();
        TotalDevicesFound_cnt = 0;
        Log.d(TAG, "scanLeDevice() enable: " + enable);

        if (enable) {
            Log.d(TAG, "                          TotalDevicesFound_cnt 1 = " + TotalDevicesFound_cnt);
            if (mLeDeviceListAdapter != null) {
                // Rows are removed without notifyDataSetChanged. The rebuild in startTimer, or the
                // next addFinalResult or itemAddedToList call, refreshes the view.
                mLeDeviceListAdapter.mDevicesResults.clear();
            }
            for (int i = 0; i < BluetoothFound_deviceAddressArray.length; i++) {
                // Filling with "0" means no address left from an earlier scan can match a new hit
                // in the duplicate check of itemAddedToList.
                BluetoothFound_deviceAddressArray[i] = "0";
            }

            if (Build.VERSION.SDK_INT >= 21) {
                // The scan filter is a single service UUID passed as a one-element string array.
                final String MELO_UUID[] = new String[]{UartService.MELODY_SERVICE_UUID.toString()};
                mScanningAdapter.startScanning(MELO_UUID);
            } else {
                mBluetoothAdapter.startLeScan(BluetoothLEScanOld.mLeScanCallback);
            }
        } else {
            if (Build.VERSION.SDK_INT >= 21) {
                mScanningAdapter.stopScanning();
            } else {
                mBluetoothAdapter.stopLeScan(BluetoothLEScanOld.mLeScanCallback);
            }
            mScanning_Active_flg = false;
        }
    }

    /**
     * A short tap only acts on rows shown as in range, which it connects to. Connected and saved
     * rows just show their state in a toast.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Log.d(TAG, "                            onListItemClick  id = " + id + " position = " + position + " id = " + id + "  JustStartup_flg = " + MainActivity.DeviceManager_SearchCompletedFromStartupActivity);
        // The footer arrives with id -1, and data rows have ids of 0 or more because getItemId
        // returns the position.
        if (id != -1) {
            stoptimertask();
            LeDeviceListAdapter.ViewHolder itemListItemHolder = (LeDeviceListAdapter.ViewHolder) v.getTag();
            // The address comes from the saved receiver at the same position, and the name and
            // state come from the row's views, so the list is expected to keep the saved
            // receivers' order.
            mDeviceAddress = MainActivity.receivers.getReceiver(position).getDeviceAddress();
            mDeviceName = itemListItemHolder.deviceName.getText().toString();
            Log.d(TAG, "                            onListItemClick  mScanning = " + mScanning_Active_flg);
            String ConnectionState = itemListItemHolder.connectionState.getText().toString();
            Log.d(TAG, "                           JustStartup_flg == TRUE   Connectable = " + ConnectionState + "   mDeviceAddress = " + mDeviceAddress + "   mDeviceName = " + mDeviceName);
            // The state is recognised by comparing the displayed text with the string resources,
            // so a row's state and its label must always use the same resource.
            if (ConnectionState.equals(getResources().getString(R.string.DeviceManagerFragment_DeviceState_InRange))) {
                Log.d(TAG, "                            DeviceManagerFragment ItemConnect clicked");
                // If another device is connected, it is disconnected and the connected address is
                // cleared first. The new target is set one second later, as the existing comment
                // says.
                if (MainActivity.DeviceConnected_flg) {
                    MainActivity.Wanted_Disconnect = true;
                    MainActivity.ClearConfigs(false);
                    MainActivity.mService.disconnect();
                    MainActivity.ConnectedDeviceAddress = "";
                    new Handler().postDelayed(new Runnable() {// give the disconnect time before reconnecting
                        @Override
                        public void run() {
                            MainActivity.LastDisplayView = 100;
                            MainActivity.deviceAddress = mDeviceAddress;
                            MainActivity.deviceName = mDeviceName;
                            MainActivity.RestartConnect_tmr(0);
                        }
                    }, 1000);
                } else {
                    // Without a current connection, the target address and name are handed to
                    // MainActivity right away and its connect timer is restarted with argument 0.
                    MainActivity.LastDisplayView = 100;
                    MainActivity.deviceAddress = mDeviceAddress;
                    MainActivity.deviceName = mDeviceName;
                    MainActivity.RestartConnect_tmr(0);
                }
            } else if (ConnectionState.equals(getResources().getString(R.string.DeviceManagerFragment_DeviceState_Connected))) {
                Toast.makeText(this.getActivity(), getResources().getString(R.string.DeviceManagerFragment_DeviceState_Connected), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this.getActivity(), getResources().getString(R.string.DeviceManagerFragment_DeviceState_Saved), Toast.LENGTH_LONG).show();
            }
        }
    }

    // Adapter for holding devices found through scanning.
    private static class LeDeviceListAdapter extends BaseAdapter {
        /**
         * The fragment also removes and inserts entries here by position. Those edits bypass
         * addFinalResult, so the caller must call notifyDataSetChanged afterwards.
         */
        private final ArrayList<FinalResult> mDevicesResults;
        private final LayoutInflater mInflater;
        private View.OnTouchListener listener = null;

        LeDeviceListAdapter(LayoutInflater inflater) {
            mDevicesResults = new ArrayList<>();
            mInflater = inflater;
        }


        /**
         * Appends a row unless a row with the same address exists. In that case the existing row
         * keeps its name, state and colour, since only the identical address is written back. For
         * example, adding AA as connected when AA is already listed as saved leaves AA shown as
         * saved.
         */
        private void addFinalResult(FinalResult result) {
            for (FinalResult searchResult : mDevicesResults) {
                if (searchResult.deviceAddress.equals(result.deviceAddress)) {
                    searchResult.deviceAddress = result.deviceAddress;
                    notifyDataSetChanged();
                    return;
                }
            }

            mDevicesResults.add(result);
            notifyDataSetChanged();
        }

        /**
         * Empties the rows and tells the list at once. Only the fragment's lifecycle methods call
         * it.
         */
        void clear() {
            mDevicesResults.clear();
            notifyDataSetChanged();

        }

        @Override
        public int getCount() {
            return mDevicesResults.size();
        }

        @Override
        public Object getItem(int i) {
            return mDevicesResults.get(i);
        }

        /**
         * Using the position as the id keeps data rows at 0 or above, which the click handlers use
         * to tell them apart from the footer's -1.
         */
        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * The row view is inflated only when the list offers no recycled view; otherwise its
         * cached ViewHolder is reused. A null or empty device name is shown with the
         * unknown-device string.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder itemListItemHolder;
            if (view == null) {
                view = mInflater.inflate(R.layout.listitem_device_manager, viewGroup, false);
                itemListItemHolder = new ViewHolder();
                itemListItemHolder.deviceName = view.findViewById(R.id.device_name);
                itemListItemHolder.connectionState = view.findViewById(R.id.scan_record);
                view.setTag(itemListItemHolder);
            } else {
                itemListItemHolder = (ViewHolder) view.getTag();
            }
            if (listener != null) {
                view.setOnTouchListener(listener);
            }

            String itemListItem_deviceName = mDevicesResults.get(i).deviceName;
            String itemListItem_connectionState = mDevicesResults.get(i).connectionState;
            Integer itemListItem_TextColor = mDevicesResults.get(i).TextColor;
            // TextColor is unboxed here, so every FinalResult needs a colour set.
            itemListItemHolder.deviceName.setTextColor(itemListItem_TextColor.intValue());
            if (itemListItem_deviceName != null && itemListItem_deviceName.length() > 0) {
                itemListItemHolder.deviceName.setText(itemListItem_deviceName);
            } else {
                itemListItemHolder.deviceName.setText(R.string.DeviceManagerFragment_UnknownDevice);
            }
            itemListItemHolder.connectionState.setText(itemListItem_connectionState);
            return view;
        }

        /**
         * Stored as each row view's tag. The click handlers read the displayed name and state back
         * through it.
         */
        static class ViewHolder {
            TextView deviceName;
            TextView connectionState;
        }
    }

    /**
     * Scan callback. It handles only advertisements named "IcaBlue" and ignores empty names, and
     * it marks a saved receiver as in range the first time its address is seen during the current
     * scan.
     */
    @Override
    public void itemAddedToList(BluetoothDevice FoundDevice, String ScannedDeviceName) {
        if (!ScannedDeviceName.equals("")) {
            Log.d(TAG, "itemAddedToList: " + FoundDevice.getAddress());
            String FoundDevice_FoundAddessStrng = FoundDevice.getAddress();
            if (ScannedDeviceName.equals("IcaBlue")) {
                int AllreadyFound_flg = 0;
                if (TotalDevicesFound_cnt > 0) {
                    // Linear search of the addresses already counted in this scan. Setting i to
                    // the count ends the loop once a match is found.
                    for (int i = 0; i < TotalDevicesFound_cnt; i++) {
                        if (FoundDevice_FoundAddessStrng.equals(BluetoothFound_deviceAddressArray[i])) {
                            AllreadyFound_flg = 1;
                            i = TotalDevicesFound_cnt;
                        }
                    }
                }
                if (AllreadyFound_flg == 0) {
                    List<Receiver> Arealdyfound_receiversList = MainActivity.receivers.getAllReceivers(this.getActivity());
                    for (final Receiver findreceiver : Arealdyfound_receiversList) {
                        if (findreceiver.getDeviceAddress().equals(FoundDevice.getAddress())) {
                            mLeDeviceListAdapter.mDevicesResults.remove(findreceiver);
                            mLeDeviceListAdapter.addFinalResult(new FinalResult(findreceiver.getDeviceName(), findreceiver.getDeviceAddress(), getResources().getString(R.string.DeviceManagerFragment_DeviceState_InRange), getResources().getColor(R.color.DeviceInRangeColor)));
                        }
                    }
                    // Assumes the adapter rows follow the order of the saved receivers, as
                    // startTimer and onResume build them, so row i is swapped in place for an
                    // in-range entry. For example, with a count of 2, a hit from the receiver at
                    // index 1 replaces row 1, stores its address in slot 2 and raises the count to
                    // 3.
                    for (int i = 0; i < MainActivity.receivers.getReceiverCount(); i++) {
                        Receiver ThisReceiver = MainActivity.receivers.getReceiver(i);
                        String ThisReceiver_ThisDeviceAddress = ThisReceiver.getDeviceAddress();
                        String ThisReceiver_ThisDeviceName = ThisReceiver.getDeviceName();
                        if (FoundDevice_FoundAddessStrng.equals(ThisReceiver_ThisDeviceAddress)) {
                            try {
                                String DeviceState = getResources().getString(R.string.DeviceManagerFragment_DeviceState_InRange);
                                Integer DeviceStateColour = getResources().getColor(R.color.DeviceInRangeColor);
                                // Any exception from the positional swap is logged and the address
                                // is not recorded, so a later advertisement from the same device
                                // tries again.
                                mLeDeviceListAdapter.mDevicesResults.remove(i);
                                mLeDeviceListAdapter.mDevicesResults.add(i, new FinalResult(ThisReceiver_ThisDeviceName, ThisReceiver_ThisDeviceAddress, DeviceState, DeviceStateColour));
                                // Recording the address makes the duplicate check skip any further
                                // advertisements from this device for the rest of the scan.
                                BluetoothFound_deviceAddressArray[TotalDevicesFound_cnt] = FoundDevice_FoundAddessStrng;//add to the list
                                TotalDevicesFound_cnt++;
                                Log.d(TAG, "                          TotalDevicesFound_cnt 3 = " + TotalDevicesFound_cnt);
                            } catch (Exception ex) {
                                Log.e(TAG, "                         AllreadyFound_flg Exception  3 = " + TotalDevicesFound_cnt);
                            }
                            // Ends the loop after the first matching receiver.
                            i = MainActivity.receivers.getReceiverCount();
                        }
                    }
                    // One notification covers the positional edits above, which do not notify by
                    // themselves.
                    mLeDeviceListAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Stops any scan, then offers connect, disconnect, rename and delete for the pressed row.
     * Connect and disconnect are enabled according to the row's displayed state, and rename and
     * delete are always enabled. The positive button acts on the checked option; with none checked
     * it does nothing.
     */
    public void onListItemLongClick(View v, int position, long id) {
        if (id != -1) {
            stoptimertask();
            LeDeviceListAdapter.ViewHolder itemListItemHolder = (LeDeviceListAdapter.ViewHolder) v.getTag();
            String ConnectionState = itemListItemHolder.connectionState.getText().toString();
            mDeviceAddress = MainActivity.receivers.getReceiver(position).getDeviceAddress();
            mDeviceName = itemListItemHolder.deviceName.getText().toString();
            Log.d(TAG, "                            onListItemClick  mScanning = " + mScanning_Active_flg);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(mDeviceName + "\n" + getResources().getString(R.string.DeviceManagerFragment_DeviceMenu_Title));
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View messagedialog_devicemanlayout = inflater.inflate(R.layout.messagedialog_devicemanlayout, null, false);
            Log.d(TAG, "                           onListItemClick() ConnectionState = " + ConnectionState);
            Log.d(TAG, "                           onListItemClick() DeviceManagerFragment_DeviceState_Connected = " + getResources().getString(R.string.DeviceManagerFragment_DeviceState_Connected));
            Log.d(TAG, "                           onListItemClick() DeviceManagerFragment_DeviceState_InRange = " + getResources().getString(R.string.DeviceManagerFragment_DeviceState_InRange));
            Log.d(TAG, "                           onListItemClick() DeviceManagerFragment_DeviceState_Saved = " + getResources().getString(R.string.DeviceManagerFragment_DeviceState_Saved));
            final RadioButton RBconnect = messagedialog_devicemanlayout.findViewById(R.id.RBconnect);
            final RadioButton RBdisconnect = messagedialog_devicemanlayout.findViewById(R.id.RBdisconnect);
            final RadioButton RBdelete = messagedialog_devicemanlayout.findViewById(R.id.RBdelete);
            final RadioButton RBrename = messagedialog_devicemanlayout.findViewById(R.id.RBrename);
            RBrename.setEnabled(true);
            RBdelete.setEnabled(true);
            // Connected rows can only be disconnected and in-range rows can only be connected.
            // Saved rows can do neither, and a state text matching none of the three leaves both
            // buttons as the layout defines them.
            if (ConnectionState.equals(getResources().getString(R.string.DeviceManagerFragment_DeviceState_Connected))) {
                RBconnect.setEnabled(false);
                RBdisconnect.setEnabled(true);
                Log.d(TAG, "                           ConnectionState.equals = connected");
            } else if (ConnectionState.equals(getResources().getString(R.string.DeviceManagerFragment_DeviceState_InRange))) {
                RBconnect.setEnabled(true);
                RBdisconnect.setEnabled(false);
                Log.d(TAG, "                           ConnectionState.equals = in range");
            } else if (ConnectionState.equals(getResources().getString(R.string.DeviceManagerFragment_DeviceState_Saved))) {
                RBconnect.setEnabled(false);
                RBdisconnect.setEnabled(false);
                Log.d(TAG, "                           ConnectionState.equals = saved");
            }
            builder.setView(messagedialog_devicemanlayout);
            builder.setPositiveButton(R.string.DeviceManagerFragment_DeviceMenu_Posbtn, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (RBdelete.isChecked()) {
                        AlertDialog.Builder builderDel = new AlertBuilder(DeviceManagerFragment.this.getActivity()).setMessage(getResources().getString(R.string.DeviceManagerFragment_DeviceMenuDelete_Message_Front) + " " + mDeviceName + " " + getResources().getString(R.string.DeviceManagerFragment_DeviceMenuDelete_Message_Rear)).setTitle(R.string.DeviceManagerFragment_DeviceMenuDelete_Title).setCancelable(true).setPositiveButton(R.string.DeviceManagerFragment_DeviceMenuDelete_Posbtn,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        // The address is read before deleteReceiver runs, because
                                        // afterwards the same position may refer to another
                                        // receiver.
                                        String DeviceAddress_Disconnect = MainActivity.receivers.getReceiver(position).getDeviceAddress();
                                        Log.d(TAG, "                            DeviceManagerFragment ItemDelete clicked");
                                        mLeDeviceListAdapter.mDevicesResults.remove(position);
                                        MainActivity.receivers.deleteReceiver(position, getActivity());
                                        mLeDeviceListAdapter.notifyDataSetChanged();
                                        // If the deleted receiver was the connected one, the
                                        // receive buffers are reset and the link is disconnected
                                        // before the list is rescanned.
                                        if (MainActivity.ConnectedDeviceAddress.equals(DeviceAddress_Disconnect)) { // the deleted receiver was connected, to be disconnected
                                            MainActivity.Wanted_Disconnect = true;
                                            // reset the received data buffers
                                            MainActivity.Button1NameReceive[0] = 0x20;
                                            MainActivity.Button1ConfigReceive[0] = 0x20;
                                            MainActivity.Button2NameReceive[0] = 0x20;
                                            MainActivity.Button2ConfigReceive[0] = 0x20;
                                            MainActivity.Button3NameReceive[0] = 0x20;
                                            MainActivity.Button3ConfigReceive[0] = 0x20;
                                            MainActivity.Button4NameReceive[0] = 0x20;
                                            MainActivity.Button4ConfigReceive[0] = 0x20;
                                            MainActivity.ReceivePassword_Array[0] = 0x20;
                                            MainActivity.mService.disconnect();
                                            MainActivity.ConnectedDeviceAddress = "";
                                            Log.d(TAG, "                           DeviceConnected_flg = " + MainActivity.DeviceConnected_flg);
                                        }
                                        // Restarting the scan rebuilds the rows from the saved
                                        // receivers that remain, so the list matches storage
                                        // again.
                                        startTimer();
                                        dialog.cancel();
                                    }
                                }).setNegativeButton(R.string.DeviceManagerFragment_DeviceMenuDelete_Negbtn,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                        alertDialog = builderDel.show();
                        Window window = alertDialog.getWindow();
                        if (window != null) {
                            int dividerId = window.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
                            View divider = window.findViewById(dividerId);
                            int color = getResources().getColor(R.color.PopupDeviderColor);
                            divider.setBackgroundColor(color);
                            int titleId = getResources().getIdentifier("alertTitle", "id", "android");
                            TextView dialogTitle = window.findViewById(titleId);
                            dialogTitle.setTextColor(getResources().getColor(R.color.PopupTextColor));
                        }
                    } else if (RBconnect.isChecked()) {
                        Log.d(TAG, "                            DeviceManagerFragment ItemConnect clicked");
                        // Same connect sequence as a short tap on an in-range row, including the
                        // one-second pause after disconnecting another device.
                        if (MainActivity.DeviceConnected_flg) {
                            MainActivity.Wanted_Disconnect = true;
                            MainActivity.ClearConfigs(false);
                            MainActivity.mService.disconnect();
                            MainActivity.ConnectedDeviceAddress = "";
                            new Handler().postDelayed(new Runnable() {// give the disconnect time before reconnecting
                                @Override
                                public void run() {
                                    MainActivity.LastDisplayView = 100;
                                    MainActivity.deviceAddress = mDeviceAddress;
                                    MainActivity.deviceName = mDeviceName;
                                    MainActivity.RestartConnect_tmr(0);
                                }
                            }, 1000);
                        } else {
                            MainActivity.LastDisplayView = 100;
                            MainActivity.deviceAddress = mDeviceAddress;
                            MainActivity.deviceName = mDeviceName;
                            MainActivity.RestartConnect_tmr(0);
                        }
                    } else if (RBrename.isChecked()) {
                        String OldName = MainActivity.receivers.getReceiver(position).getDeviceName();
                        LayoutInflater inflater = LayoutInflater.from(getActivity());
                        final View messagedialog_edittextlayout = inflater.inflate(R.layout.messagedialog_inputdialog, null, false);
                        AlertDialog.Builder builderRenamedev = new AlertDialog.Builder(getActivity());
                        builderRenamedev.setView(messagedialog_edittextlayout);
                        final EditText edittext = messagedialog_edittextlayout.findViewById(R.id.edittext);
                        // The field is filled with the stored name so the user edits it rather
                        // than typing it again.
                        edittext.setText(OldName);
                        builderRenamedev.setCancelable(true).setMessage(R.string.DeviceManagerFragment_RenameMessage).setTitle(R.string.DeviceManagerFragment_RenameTitle).setPositiveButton(
                                R.string.DeviceManagerFragment_Rename_Posbtn,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        try {
                                            // Hides the keyboard before the dialog closes. A
                                            // failure, such as having no activity, is only logged
                                            // so the rename still goes ahead.
                                            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                                        } catch (Exception ex) {
                                            final int line = Thread.currentThread().getStackTrace()[2].getLineNumber();
                                            Log.e(TAG, "Line: " + line + "    info: " + ex.getMessage());
                                        }
                                        String Rename_DeviceAddress = MainActivity.receivers.getReceiver(position).getDeviceAddress();
                                        Log.d(TAG, "                            DeviceManagerFragment ItemDelete clicked");
                                        String NewName = edittext.getText().toString();
                                        // The name MainActivity shows for the connection is
                                        // updated only when the renamed receiver is the connected
                                        // one.
                                        if (MainActivity.DeviceConnected_flg && Rename_DeviceAddress.equals(MainActivity.ConnectedDeviceAddress)) {
                                            MainActivity.ConnectedDeviceName = edittext.getText().toString();
                                        }
                                        MainActivity.receivers.updateReceiverName(NewName, position, getActivity());
                                        // The old row is dropped, and startTimer rebuilds the list
                                        // with the new name.
                                        mLeDeviceListAdapter.mDevicesResults.remove(position);
                                        mLeDeviceListAdapter.notifyDataSetChanged();
                                        startTimer();
                                        dialog.cancel();
                                    }
                                }).setNegativeButton(R.string.DeviceManagerFragment_Rename_Negbtn,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        try {
                                            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                                        } catch (Exception ex) {
                                            final int line = Thread.currentThread().getStackTrace()[2].getLineNumber();
                                            Log.e(TAG, "Line: " + line + "    info: " + ex.getMessage());
                                        }
                                        dialog.cancel();
                                    }
                                });
                        AlertDialog renameDialog = builderRenamedev.create();
                        renameDialog.show();
                        Window window = renameDialog.getWindow();
                        if (window != null) {
                            int dividerId = window.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
                            View divider = window.findViewById(dividerId);
                            int color = getResources().getColor(R.color.PopupDeviderColor);
                            divider.setBackgroundColor(color);
                            int titleId = getResources().getIdentifier("alertTitle", "id", "android");
                            TextView dialogTitle = window.findViewById(titleId);
                            dialogTitle.setTextColor(getResources().getColor(R.color.PopupTextColor));
                        }
                    } else if (RBdisconnect.isChecked()) {
                        Log.d(TAG, "                            DeviceManagerFragment ItemDisconnect clicked");
                        // Marks the disconnect as wanted, resets the receive buffers and clears
                        // the connected address before the service is asked to disconnect.
                        MainActivity.Wanted_Disconnect = true;
                        // reset the received data buffers
                        MainActivity.Button1NameReceive[0] = 0x20;
                        MainActivity.Button1ConfigReceive[0] = 0x20;
                        MainActivity.Button2NameReceive[0] = 0x20;
                        MainActivity.Button2ConfigReceive[0] = 0x20;
                        MainActivity.Button3NameReceive[0] = 0x20;
                        MainActivity.Button3ConfigReceive[0] = 0x20;
                        MainActivity.Button4NameReceive[0] = 0x20;
                        MainActivity.Button4ConfigReceive[0] = 0x20;
                        MainActivity.ReceivePassword_Array[0] = 0x20;
                        MainActivity.ConnectedDeviceAddress = "";
                        Log.d(TAG, "                           DeviceConnected_flg = " + MainActivity.DeviceConnected_flg);
                        MainActivity.mService.disconnect();
                        String DeviceName = MainActivity.receivers.getReceiver(position).getDeviceName();
                        String DeviceAddress = MainActivity.receivers.getReceiver(position).getDeviceAddress();
                        String String_DeviceState = getResources().getString(R.string.DeviceManagerFragment_DeviceState_InRange);
                        Integer DeviceStateColour = getResources().getColor(R.color.DeviceInRangeColor);
                        // The device was connected a moment ago, so it is assumed to be nearby and
                        // its row is replaced with an in-range entry before the scan restarts.
                        mLeDeviceListAdapter.mDevicesResults.remove(position);
                        mLeDeviceListAdapter.mDevicesResults.add(position, new FinalResult(DeviceName, DeviceAddress, String_DeviceState, DeviceStateColour));
                        startTimer();
                    }
                }
            });
            builder.setNegativeButton(R.string.DeviceManagerFragment_DeviceMenu_Negbtn,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            // Kept in a field so onResume can dismiss it.
            Dismissable_alertDialog = builder.create();
            Dismissable_alertDialog.show();
            Window window = Dismissable_alertDialog.getWindow();
            if (window != null) {
                int dividerId = window.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
                View divider = window.findViewById(dividerId);
                int color = getResources().getColor(R.color.PopupDeviderColor);
                divider.setBackgroundColor(color);
                int titleId = getResources().getIdentifier("alertTitle", "id", "android");
                TextView dialogTitle = window.findViewById(titleId);
                dialogTitle.setTextColor(getResources().getColor(R.color.PopupTextColor));
            }
        }
    }

    /**
     * Registers the fragment for scan hits and starts the scan, which resets the count to 0.
     * Unless the startup search flag is set, it then rebuilds the rows from the saved receivers
     * and counts the connected one as already found. For example, with 3 saved receivers and one
     * connected, the count is 1 and the scan ends early once the other 2 are seen.
     */
    public void startTimer() {
        // A new Timer is needed after each stoptimertask, because that method cancels the timer
        // and sets the field to null.
        if (this.timer == null) {
            this.timer = new Timer();
            Log.d(TAG, "                            DeviceManagerFragment NewTimer()");
        }
        MainActivity.bluetoothScanItemFound = this;
        scanLeDevice(true);
        if (MainActivity.DeviceManager_SearchCompletedFromStartupActivity == false) {// new search: rebuild the list from the saved receivers
            if (mLeDeviceListAdapter.mDevicesResults != null) {
                mLeDeviceListAdapter.mDevicesResults.clear();
                List<Receiver> AlreadyFound_receiversList = MainActivity.receivers.getAllReceivers(this.getActivity());
                for (final Receiver findreceiver : AlreadyFound_receiversList) {
                    if (findreceiver.getDeviceAddress().equals(MainActivity.ConnectedDeviceAddress)) {
                        Log.d(TAG, "connected receiver added");
                       TotalDevicesFound_cnt++;
                        mLeDeviceListAdapter.addFinalResult(new FinalResult(findreceiver.getDeviceName(), findreceiver.getDeviceAddress(), getResources().getString(R.string.DeviceManagerFragment_DeviceState_Connected), getResources().getColor(R.color.DeviceConnectedColor)));
                    } else {
                        mLeDeviceListAdapter.addFinalResult(new FinalResult(findreceiver.getDeviceName(), findreceiver.getDeviceAddress(), getResources().getString(R.string.DeviceManagerFragment_DeviceState_Saved), getResources().getColor(R.color.DeviceNOTConnectedColor)));
                    }
                }
            }
        }
        //initialize the TimerTask's job
        initializeTimerTask();
        // The tick counter and running flag are reset before the task is scheduled, so the first
        // tick already sees a fresh count.
        TimerValue = 0;
        TimerRunning_flg = true;
        //schedule the timer, the TimerTask will start in 100ms and then repeat every 100ms
        timer.schedule(timerTask, 100, 100);
        Log.d(TAG, "                            DeviceManagerFragment Timer running()");
    }

    /**
     * Stops the radio scan before cancelling the timer. Clearing the flag makes any ticks still
     * queued on the handler do nothing.
     */
    public void stoptimertask() {
        scanLeDevice(false);
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
        TimerRunning_flg = false;
        Log.d(TAG, "                            DeviceManagerFragment Timer stopped()");
    }

    /**
     * Each tick runs on the Timer thread and only posts work to the handler, so footer updates
     * happen on the handler's thread. A new TimerTask is needed for every start, because a
     * TimerTask cannot be scheduled twice.
     */
    public void initializeTimerTask() {
        timerTask = new TimerTask() {
            public void run() {
                // update the footer on the UI thread
                handler.post(new Runnable() {
                    public void run() {
                        if (TimerRunning_flg) {
                            Log.d(TAG, "                            DeviceManagerFragment TimerValue = " + TimerValue);
                            // While busy, the footer shows either that no receivers are saved or
                            // how many have been found so far.
                            if (MainActivity.receivers.getReceiverCount() == 0) {
                                FooterText.setText(R.string.DeviceManagerFragment_FooterScanNoDeviceSaved);
                            } else {
                                if (TotalDevicesFound_cnt == 0) {
                                    FooterText.setText(R.string.DeviceManagerFragment_FooterScanBusy0);

                                } else if (TotalDevicesFound_cnt == 1) {
                                    FooterText.setText(R.string.DeviceManagerFragment_FooterScanBusy1);

                                } else {
                                    String DeviceManagerFragment_FooterText_DeviceOrNot = getResources().getString(R.string.DeviceManagerFragment_FooterScanBusyMorethan1_front) + " " + String.valueOf(TotalDevicesFound_cnt) + " " + getResources().getString(R.string.DeviceManagerFragment_FooterScanBusyMorethan1_back);
                                    FooterText.setText(DeviceManagerFragment_FooterText_DeviceOrNot);
                                }
                            }
                            // Ends the scan on the tick where TimerValue is 100, which is the
                            // 101st tick, about 10.1 s after start (100 ms delay plus 100 ticks of
                            // 100 ms). It also ends early once every saved receiver is found. The
                            // check for a count above 0 stops an empty list, where 0 equals 0,
                            // from ending the scan on the first tick.
                            if (TimerValue == 100 || (TotalDevicesFound_cnt == MainActivity.receivers.getReceiverCount() && MainActivity.receivers.getReceiverCount() > 0)) {
                                String DeviceManagerFragment_FooterText_DeviceOrNot = "";
                                if (MainActivity.receivers.getReceiverCount() == 0) {
                                    DeviceManagerFragment_FooterText_DeviceOrNot = getResources().getString(R.string.DeviceManagerFragment_FooterScanNoDeviceSaved);
                                } else if (TotalDevicesFound_cnt == 0) {
                                    DeviceManagerFragment_FooterText_DeviceOrNot = getResources().getString(R.string.DeviceManagerFragment_FooterScanDone0) + getResources().getString(R.string.DeviceManagerFragment_FooterScanDone_Description);
                                } else if (TotalDevicesFound_cnt == 1) {
                                    DeviceManagerFragment_FooterText_DeviceOrNot = getResources().getString(R.string.DeviceManagerFragment_FooterScanDone1) + getResources().getString(R.string.DeviceManagerFragment_FooterScanDone_Description);
                                } else {
                                    DeviceManagerFragment_FooterText_DeviceOrNot = getResources().getString(R.string.DeviceManagerFragment_FooterScanDoneMorethan1_front) + " " + String.valueOf(TotalDevicesFound_cnt) + " " + getResources().getString(R.string.DeviceManagerFragment_FooterScanDoneMorethan1_back) + getResources().getString(R.string.DeviceManagerFragment_FooterScanDone_Description);
                                }
                                FooterText.setText(DeviceManagerFragment_FooterText_DeviceOrNot);
                                stoptimertask();
                            }
                            // Still runs on the final tick after stoptimertask, which is harmless
                            // because the flag is now false and later ticks are ignored.
                            TimerValue++;
                        }
                    }
                });
            }
        };
    }

    /**
     * Looks up the first descendant element with the given tag and returns its text. If no element
     * matches, item(0) is null and the helper returns "".
     */
    public String getValue(Element item, String str) { // Can be used for easy reading XML
        NodeList n = item.getElementsByTagName(str);
        return getTextNodeValue(n.item(0));
    }

    /**
     * Returns the value of the first direct child of type TEXT_NODE and skips other child types,
     * such as elements or CDATA sections. Returns "" when the node is null or has no such child.
     */
    private String getTextNodeValue(Node node) {
        Node child;
        if (node != null) {
            if (node.hasChildNodes()) {
                child = node.getFirstChild();
                while (child != null) {
                    if (child.getNodeType() == Node.TEXT_NODE) {
                        return child.getNodeValue();
                    }
                    child = child.getNextSibling();
                }
            }
        }
        return "";
    }

    /**
     * Requests the single permission with the given request code whether or not a rationale should
     * be shown. If the permission is already granted, it only shows a short toast.
     */
    private void askForPermission(String permission, Integer requestCode) {
        if (ContextCompat.checkSelfPermission(this.getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this.getActivity(), permission)) {
                ActivityCompat.requestPermissions(this.getActivity(), new String[]{permission}, requestCode);
            } else {
                ActivityCompat.requestPermissions(this.getActivity(), new String[]{permission}, requestCode);
            }
        } else {
            Toast.makeText(this.getActivity(), permission + " is already granted.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // GPS is asked for only after a granted location request.
        if (permissions.length > 0 && ActivityCompat.checkSelfPermission(this.getActivity(), permissions[0]) == PackageManager.PERMISSION_GRANTED && requestCode == LOCATION) {
            askForGPS();
        }
    }

    /**
     * Sends a high-accuracy location settings check through client, so it needs the API 23+ setup
     * from onActivityCreated. setAlwaysShow asks for the settings dialog to be shown. The result
     * arrives asynchronously, only RESOLUTION_REQUIRED opens the system dialog, other status codes
     * are ignored and a failed intent send is dropped.
     */
    private void askForGPS() {
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);
        builder.setAlwaysShow(true);

        result = LocationServices.SettingsApi.checkLocationSettings(client, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult result) {
                final Status status = result.getStatus();
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        try {
                            status.startResolutionForResult(DeviceManagerFragment.this.getActivity(), GPS_SETTINGS);
                        } catch (IntentSender.SendIntentException e) {
                        }
                        break;
                }
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    }

    /**
     * Does nothing, so rows are never removed when a device drops out during a scan; they change
     * only on a rebuild.
     */
    @Override
    public void removeItemFromList(BluetoothDevice device) {
    }

    /**
     * One list row: saved name, address, displayed state text and resolved text colour. Fields
     * stay mutable because addFinalResult writes to an existing entry.
     */
    private static class FinalResult { // for the Arraylist of result

        String deviceName;
        String deviceAddress;
        String connectionState;
        Integer TextColor;

        FinalResult(String Name, String Address, String Status, Integer Color) {
            this.deviceName = Name;
            this.deviceAddress = Address;
            this.connectionState = Status;
            this.TextColor = Color;
        }
    }
}
