/*
 * Scans for nearby Bluetooth LE devices that are not yet saved as receivers, lists them, and lets
 * the user pick and name one before handing over to AanleerFragment. While resumed, the fragment
 * sets itself as MainActivity.bluetoothScanItemFound and starts a scan with a 100 ms timer. Each
 * accepted device goes through itemAddedToList, which stores its address in the static
 * XMLdeviceAanleerAddressArray and adds a row to the list adapter at the same index. The timer
 * ticks refresh the header and footer text and end the scan after 70 ticks. A row click stops
 * scanning, asks for a name, saves the receiver and swaps in AanleerFragment.
 */
package com.alnenix.icarusblue;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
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
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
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

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DeviceLearnManagerFragment extends ListFragment implements IOnFocusListenable, BluetoothScanItemFound {
    private final String TAG = DeviceLearnManagerFragment.class.getSimpleName();
    /**
     * Request code sent with the system "enable Bluetooth" intent, which the search menu item
     * starts when the adapter is off.
     */
    private static final int REQUEST_ENABLE_BT = 1;

    /**
     * Request code for the location permission; onRequestPermissionsResult matches it by its
     * literal value 1 and follows up with the GPS check.
     */
    static final Integer LOCATION = 0x1;
    static final Integer WRITE_EXST = 0x3;
    /**
     * Request code for the location-settings resolution dialog that askForGPS starts.
     */
    static final Integer GPS_SETTINGS = 0x7;
    /**
     * Static, so every instance of this fragment shares it. Slot k holds the address of the device
     * shown in list row k+1, because the header view takes row 0. startScanTimer fills every slot
     * with " " at the start of each scan.
     */
    static String XMLdeviceAanleerAddressArray[] = new String[100];

    /**
     * Filled from the clicked row in onListItemClick, then saved with the new receiver and copied
     * to MainActivity.deviceAddress.
     */
    protected String mDeviceAddress = "";
    protected String mDeviceName = "";

    private LeDeviceListAdapter mLeDeviceListAdapter = null;
    /**
     * Read by onCreateOptionsMenu to choose between the progress spinner with a stop item and the
     * plain search item.
     */
    private boolean Scanning_Active_flg = false;
    /**
     * Set once a delayed disconnect has been scheduled from the naming dialog, so a second confirm
     * in the same dialog does not schedule another. Each row click resets it.
     */
    private boolean teachBtnClicked = false;

    TextView FooterText, HeaderText;
    Timer Scantimer;
    final Handler handler = new Handler();
    TimerTask ScantimerTask;
    /**
     * Next free index in both XMLdeviceAanleerAddressArray and the adapter's row list. It also
     * serves as the count shown in the footer while a scan runs. Reset to 0 when a scan starts.
     */
    private int Aanleerdevices_cnt = 0;
    View mFooterView;
    View mHeaderView;
    LocationManager lm;
    private Fragment fragment = null;
    private AlertDialog alertDialog;
    private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Cached GPS provider state. It stays false if the LocationManager lookup fails, so a failed
     * lookup leads to the GPS prompt.
     */
    boolean gps_enabled = false;

    GoogleApiClient client;
    LocationRequest mLocationRequest;
    PendingResult<LocationSettingsResult> result;
    /**
     * True only between startScanTimer and stopScanTimer. Timer ticks that are already queued
     * check it and do nothing once a scan has stopped.
     */
    boolean ScanTimerRunning_flg = false;
    int ScanTimerValue = 0;
    /**
     * Devices accepted in the current scan. scanLeDevice(true) resets it, and the stop menu item
     * uses it to build its footer text.
     */
    private int TotalDevicesFound_cnt;

    private ScanningAdapter mScanningAdapter;

    /**
     * Only Lollipop and later get a ScanningAdapter. On older releases mScanningAdapter stays
     * null, and scanLeDevice uses the legacy BluetoothAdapter LE scan instead.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate()");
        setHasOptionsMenu(true);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
            mScanningAdapter = new BluetoothLEScanAdapter();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mFooterView = getActivity().getLayoutInflater().inflate(R.layout.listview_footer, null, false);
        mHeaderView = getActivity().getLayoutInflater().inflate(R.layout.listview_header, null, false);
        ListView listView = getListView();
        listView.setDividerHeight(0);
        // Passing false as isSelectable makes the header and footer non-clickable. Because of the
        // header, every device row sits one position below its array index.
        listView.addHeaderView(mHeaderView, null, false);
        listView.addFooterView(mFooterView, null, false);
        listView.setHeaderDividersEnabled(false);
        listView.setFooterDividersEnabled(false);

        mLeDeviceListAdapter = new LeDeviceListAdapter(getActivity().getLayoutInflater());
        setListAdapter(mLeDeviceListAdapter);
        // Clears both the adapter and the row list it holds, and notifies the list.
        mLeDeviceListAdapter.clear();

        listView.setPadding(
                (int) getResources().getDimension(R.dimen.ListItem_PaddingSize),
                (int) getResources().getDimension(R.dimen.ListItem_PaddingSize),
                (int) getResources().getDimension(R.dimen.ListItem_PaddingSize),
                (int) getResources().getDimension(R.dimen.ListItem_PaddingSize));

        FooterText = mFooterView.findViewById(R.id.listviewfooter);
        HeaderText = mHeaderView.findViewById(R.id.listviewheader);

        // On Marshmallow and later, the location client is built here and the prerequisites are
        // checked in a fixed order. Only the first missing item is requested in this pass:
        // location permission, then storage permission, then GPS.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {    /* Below code must check permission before starting scanning...*/
            client = new GoogleApiClient.Builder(getActivity()).addApi(AppIndex.API).addApi(LocationServices.API).build();
            lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            if(lm != null){
                try{
                    gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
                }catch (Exception ex)
                {
                    // A failed provider query is logged with a stack-trace line number and the
                    // exception message, then ignored.
                    Log.e(TAG, "Line: "+Thread.currentThread().getStackTrace()[2].getLineNumber() + "    info: "+ex.getMessage());
                }
            }

            // Each branch runs only if the ones before it passed. For example, with location
            // granted, storage granted and GPS off, only askForGPS runs.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                askForPermission(Manifest.permission.ACCESS_FINE_LOCATION, LOCATION);
            }else if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                askForPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, WRITE_EXST);
            }else if(!gps_enabled){
                askForGPS();
            }
        }
    }

    /**
     * The fragment registers itself as the static scan listener before scanning starts, so devices
     * found from the first moment can reach itemAddedToList.
     */
    public void onResume() {
        super.onResume();
        MainActivity.bluetoothScanItemFound = this;

        startScanTimer();
        Log.d(TAG, "onResume()  timerstarted, XML readed, scanning...");
    }

    /**
     * Stops the timer and the scan only if a scan is running, then unregisters the listener. After
     * that, results from this fragment's scan no longer reach it through MainActivity.
     */
    public void onPause() {
        Log.d(TAG, "                            onPause()");
        super.onPause();
        mLeDeviceListAdapter.clear();
        if (ScanTimerRunning_flg) stopScanTimer();
        MainActivity.bluetoothScanItemFound = null;
    }

    public void onStop() {
        Log.d(TAG, "                            onStop()");
        super.onStop();
        mLeDeviceListAdapter.clear();
        // client is built only on Marshmallow and later, so connect and disconnect use the same
        // version guard to avoid touching a null field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) client.disconnect();
    }

    public void onStart() {
        super.onStart();
        Log.d(TAG, "              onStart()");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) client.connect();
    }

    public void onDestroy() {
        Log.d(TAG, "                            onDestroy()");
        super.onDestroy();
    }

    /**
     * Rebuilt whenever scanLeDevice calls invalidateOptionsMenu. While a scan runs, the search
     * item shows an indeterminate progress view and the stop item is visible; otherwise the stop
     * item is hidden.
     */
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.actionbar, menu);
        Log.d(TAG, "                            onCreateOptionsMenu()  Scanning_Active_flg = " + Scanning_Active_flg);

        if (Scanning_Active_flg) {
            menu.findItem(R.id.menu_stop).setVisible(true);
            menu.findItem(R.id.menu_search).setActionView(R.layout.actionbar_indeterminate_progress);
            menu.findItem(R.id.menu_stop).setTitle(R.string.DeviceManagerFragment_OptionsMenu_STOP);

        } else {
            menu.findItem(R.id.menu_stop).setVisible(false);
            menu.findItem(R.id.menu_search).setActionView(null);
            menu.findItem(R.id.menu_search).setTitle(R.string.DeviceManagerFragment_OptionsMenu_SCAN);
        }
    }

    public boolean onOptionsItemSelected(MenuItem optionItem) {
        Log.d(TAG, "                           OptionsMenu() onOptionsItemSelected()");
        switch (optionItem.getItemId()) {
            // Stop writes a final footer from TotalDevicesFound_cnt before ending the scan. For
            // example, with 3 devices the footer becomes the "front" string, " 3 ", the "back"
            // string, and then the description.
            case R.id.menu_stop:
                Log.d(TAG, "Dmenu_add_Device Stop   TotalDevicesFound_cnt: "+TotalDevicesFound_cnt);

                String footerStr="";
                if(TotalDevicesFound_cnt == 0) {
                    HeaderText.setText("");
                    footerStr = getResources().getString(R.string.DeviceManagerFragment_FooterAanleerStopped0);
                } else if(TotalDevicesFound_cnt == 1){
                    HeaderText.setText(getResources().getString(R.string.DeviceManagerFragment_HeaderAanleer));
                    footerStr = getResources().getString(R.string.DeviceManagerFragment_FooterAanleerStopped1);
                    footerStr += getResources().getString(R.string.DeviceManagerFragment_FooterAanleerStopped_Description);
                } else {
                    HeaderText.setText(getResources().getString(R.string.DeviceManagerFragment_HeaderAanleer));
                    footerStr = getResources().getString(R.string.DeviceManagerFragment_FooterAanleerStoppedMorethan1_front)+" "+TotalDevicesFound_cnt+" "+getResources().getString(R.string.DeviceManagerFragment_FooterAanleerStoppedMorethan1_back);
                    footerStr += getResources().getString(R.string.DeviceManagerFragment_FooterAanleerStopped_Description);
                }
                FooterText.setText(footerStr);
                stopScanTimer();
                break;
            case R.id.menu_search:
                // With Bluetooth off, only the system enable prompt is shown. The confirmation
                // dialog is skipped and no scan starts from this selection.
                if (!bluetoothAdapter.isEnabled()) {
                   startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
                } else {
                    // The permission and GPS checks only launch their prompts. The confirmation
                    // dialog below is shown in the same pass whatever their outcome.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {    /* Below code must check permission before starting scanning...*/
                        try{
                        if(lm!=null) gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
                        }catch (Exception ex)
                        {
                            Log.e(TAG, "Line: "+Thread.currentThread().getStackTrace()[2].getLineNumber() + "    info: "+ex.getMessage());
                        }

                        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            askForPermission(Manifest.permission.ACCESS_FINE_LOCATION, LOCATION);
                        }else if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            askForPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, WRITE_EXST);
                        }else if (!gps_enabled) {
                            askForGPS();
                        }
                    }
                    // Confirming clears the list and starts a fresh timed scan. Cancelling leaves
                    // the current state unchanged.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                            .setMessage(R.string.DeviceManagerFragment_AlertAddDevice_Message)
                            .setTitle(R.string.DeviceManagerFragment_AlertAddDevice_Title)
                            .setCancelable(true);

                    builder.setPositiveButton(R.string.DeviceManagerFragment_AlertAddDevice_Posbtn,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    mLeDeviceListAdapter.clear();
                                    startScanTimer();
                                    Log.d(TAG, "                            menu_add_Device start aanleer scanning...");
                                }
                            });

                    builder.setNegativeButton(R.string.DeviceManagerFragment_AlertAddDevice_Negbtn,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });

                    alertDialog = builder.create();
                    alertDialog.show();

                    // The window exists only after show(). The framework's title divider and title
                    // views are looked up by resource identifier so they can be recoloured with
                    // the app's popup colours.
                    Window window = alertDialog.getWindow();
                    if (window != null) {
                        View divider = window.findViewById(window.getContext().getResources().getIdentifier("android:id/titleDivider",
                                null,
                                null));
                        divider.setBackgroundColor(getResources().getColor(R.color.PopupDeviderColor));
                        TextView title = window.findViewById(getResources().getIdentifier("alertTitle",
                                "id",
                                "android"));
                        title.setTextColor(getResources().getColor(R.color.PopupTextColor));
                    }
                }
                break;
            default:
                return super.onOptionsItemSelected(optionItem);
        }
        return true;
    }

    /**
     * Sets the menu state and forces the menu to rebuild for both start and stop. Starting resets
     * TotalDevicesFound_cnt. On Lollipop and later it scans only for devices that advertise
     * UartService.MELODY_SERVICE_UUID; older releases use the unfiltered legacy callback. The
     * timer is not touched here; startScanTimer and stopScanTimer call this method.
     */
    private void scanLeDevice(final boolean enable) {
        Scanning_Active_flg = enable;
        getActivity().invalidateOptionsMenu();
        Log.d(TAG, "scanLeDevice() ="+enable);
        if (enable) {
            TotalDevicesFound_cnt = 0;
            Log.d(TAG, "TotalDevicesFound_cnt 1 = "+TotalDevicesFound_cnt);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                String[] uuids = new String[] {UartService.MELODY_SERVICE_UUID.toString()};         /* Only scan for MELODY devices */
                mScanningAdapter.startScanning(uuids);
            }
            else bluetoothAdapter.startLeScan(BluetoothLEScanOld.mLeScanCallback);
            Scanning_Active_flg = true;
        } else {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) mScanningAdapter.stopScanning();
            else bluetoothAdapter.stopLeScan(BluetoothLEScanOld.mLeScanCallback);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {       // select a device from the list
        Log.d(TAG, "                            onListItemClick  id = " + id + " View = " + v + " position = " + position + " id = " + id);
        // Header and footer positions report an item id of -1 through the header-wrapping adapter
        // ListView installs, so only device rows pass this check.
        if (id != -1) {    // dont react on clicks behind bottom
            teachBtnClicked = false;

            // The ViewHolder tag set in getView gives the displayed name. The address comes from
            // the parallel array, because rows do not store it.
            LeDeviceListAdapter.ViewHolder holder = (LeDeviceListAdapter.ViewHolder) v.getTag();
            // Subtracting 1 removes the header offset. For example, the first device row has
            // position 1 and reads slot 0.
            mDeviceAddress = XMLdeviceAanleerAddressArray[position - 1];
            mDeviceName = holder.deviceName.getText().toString();
            Log.d(TAG, "                            onListItemClick  mScanning = " + Scanning_Active_flg);
            // Scanning stops before any dialog opens. It restarts only from the memory-full
            // dialog's button or from a new search.
            stopScanTimer();

            Log.d(TAG, "                            Aanleren()  AanleerDeviceAddress = " + mDeviceAddress);
            // Reaching 24 saved receivers blocks adding another. The only button restarts the
            // scan.
            if (MainActivity.receivers.getReceiverCount() == 24) {
                alertDialog = new AlertBuilder(getActivity())
                        .setMessage(R.string.DeviceManagerFragment_AanleerMemFullMessage)
                        .setTitle(R.string.DeviceManagerFragment_AanleerMemFullTitle)
                        .setCancelable(true)
                        .setPositiveButton(R.string.DeviceManagerFragment_AanleerMemFull_Posbtn,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        Log.d(TAG, "                            BluetoothAanleerScan Memory full, go back");
                                        startScanTimer();
                                    }
                                }).show();

                Window window = alertDialog.getWindow();
                if (window != null) {
                    View divider = window.findViewById(window.getContext().getResources().getIdentifier("android:id/titleDivider", null, null));
                    divider.setBackgroundColor(getResources().getColor(R.color.PopupDeviderColor));
                    TextView title = window.findViewById(getResources().getIdentifier("alertTitle", "id", "android"));
                    title.setTextColor(getResources().getColor(R.color.PopupTextColor));
                }
            } else {	//new device, name it
                // Dialog with a text field for naming the new device. The confirm handler saves
                // the receiver under the typed text, even if it is empty.
                LayoutInflater li = LayoutInflater.from(getActivity());
                View promptsView = li.inflate(R.layout.messagedialog_inputdialog, null, false);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setView(promptsView);

                final EditText edittext = promptsView.findViewById(R.id.edittext);
                builder.setCancelable(true)
                        .setMessage(R.string.DeviceManagerFragment_AanleerMessage)
                        .setTitle(R.string.DeviceManagerFragment_AanleerTitle)
                        .setPositiveButton(R.string.DeviceManagerFragment_Aanleer_Posbtn,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        String value = edittext.getText().toString();
                                        Boolean unsafeAccepted = false;
                                        // The new receiver is always added with its unsafe flag
                                        // set to false.
                                        MainActivity.receivers.addReceiver(value, mDeviceAddress, unsafeAccepted, getActivity());

                                        try {
                                            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                                        }catch (Exception ex) {
                                            Log.e(TAG, "Line: "+Thread.currentThread().getStackTrace()[2].getLineNumber() + "    info: "+ex.getMessage());
                                        }
                                        // If a device is still connected, Wanted_Disconnect is set
                                        // and a runnable checks every 20 ms. It disconnects only
                                        // once the send task's commandList is empty, so queued
                                        // commands are not cut off. It then clears
                                        // ConnectedDeviceAddress.
                                        if (MainActivity.DeviceConnected_flg) {
                                            if (!teachBtnClicked) {

                                                MainActivity.Wanted_Disconnect = true;
                                                teachBtnClicked = true;

                                                final Handler handler = new Handler();       // pas disconnect zodra de commandlist leeg is
                                                handler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (MainActivity.asyncBluetoothSendTask.commandList.size() == 0) {
                                                            MainActivity.mService.disconnect();
                                                            MainActivity.ConnectedDeviceAddress = "";
                                                            // This branch does not re-post itself, so the
                                                            // polling ends here. Removing callbacks also drops
                                                            // any copy still queued.
                                                            handler.removeCallbacks(this);
                                                        } else {
                                                            handler.postDelayed(this, 20);
                                                        }
                                                    }
                                                }, 20);
                                            }
                                        }
                                        // Each receive buffer gets the same first element, 0x20,
                                        // before AanleerFragment takes over.
                                        MainActivity.Button1NameReceive[0] = 0x20;
                                        MainActivity.Button1ConfigReceive[0] = 0x20;
                                        MainActivity.Button2NameReceive[0] = 0x20;
                                        MainActivity.Button2ConfigReceive[0] = 0x20;
                                        MainActivity.Button3NameReceive[0] = 0x20;
                                        MainActivity.Button3ConfigReceive[0] = 0x20;
                                        MainActivity.Button4NameReceive[0] = 0x20;
                                        MainActivity.Button4ConfigReceive[0] = 0x20;
                                        MainActivity.ReceivePassword_Array[0] = 0x20;

                                        Log.d(TAG, "initializeTimerTask WaitActivity start AanleerFragment");
                                        MainActivity.LastDisplayView = 100;

                                        MainActivity.deviceAddress = mDeviceAddress;
                                        // The edit text is read again here. It is not taken from
                                        // value, though both hold the same text at this point.
                                        MainActivity.deviceName = edittext.getText().toString();

                                        // 6 is the value LastDisplayView holds when
                                        // AanleerFragment replaces this fragment. The earlier 100
                                        // is overwritten within the same call.
                                        MainActivity.LastDisplayView = 6;
                                        fragment = new AanleerFragment();
                                        FragmentManager fragmentManager = getFragmentManager();
                                        // Replacing the fragment in frame_container pauses and
                                        // stops this one. Those lifecycle calls clear the list and
                                        // unregister the scan listener.
                                        fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit();
                                    }
                                }).setNegativeButton(R.string.DeviceManagerFragment_Aanleer_Negbtn,
                        new DialogInterface.OnClickListener() {
                            // Cancelling only hides the keyboard and closes the dialog. Scanning,
                            // stopped by the row click, stays stopped until the user searches
                            // again.
                            public void onClick(DialogInterface dialog, int id) {
                                try{
                                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                                }catch (Exception ex) {

                                    Log.e(TAG, "Line: "+Thread.currentThread().getStackTrace()[2].getLineNumber() + "    info: "+ex.getMessage());
                                }
                                dialog.cancel();
                            }
                        });

                AlertDialog alertD = builder.create();
                alertD.show();

                Window window = alertD.getWindow();
                if (window != null) {
                    View divider = window.findViewById(window.getContext().getResources().getIdentifier("android:id/titleDivider", null, null));
                    divider.setBackgroundColor(getResources().getColor(R.color.PopupDeviderColor));
                    TextView title = window.findViewById(getResources().getIdentifier("alertTitle", "id", "android"));
                    title.setTextColor(getResources().getColor(R.color.PopupTextColor));
                }
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    }

    /**
     * Devices with no advertised name are ignored. Only reports whose SearchString equals the
     * NEWdeviceSearchString resource are handled. A device is rejected if its address matches a
     * saved receiver or one already listed in this scan. An accepted device goes into array slot
     * and row Aanleerdevices_cnt together, under the generic new-device label rather than its own
     * name. For example, a second report of the same address matches slot 0 and is dropped.
     */
    public void itemAddedToList(BluetoothDevice device, String SearchString) {
        if(device.getName() != null) {
            Log.d(TAG, "Found device:  " + SearchString+ " "+SearchString);

            if (SearchString.equals(getResources().getString(R.string.NEWdeviceSearchString))) {
                String deviceName = getResources().getString(R.string.DeviceManagerFragment_NewDevice);
                String deviceAddress = device.getAddress();
                Integer textColor = getResources().getColor(R.color.NewDeviceColor);
                Boolean dublicate = false;
                for(int i=0;i<MainActivity.receivers.getReceiverCount();i++) {
                    if (deviceAddress.equals(MainActivity.receivers.getReceiver(i).getDeviceAddress()))     dublicate = true;
                }
                // The array is searched only once at least one device has been added. On a match,
                // i is set to the array length so the loop ends early.
                if(Aanleerdevices_cnt > 0)  for (int i = 0; i < XMLdeviceAanleerAddressArray.length; i++) if (deviceAddress.equals(XMLdeviceAanleerAddressArray[i])) {dublicate = true;i = XMLdeviceAanleerAddressArray.length;}
                if (!dublicate) {
                    XMLdeviceAanleerAddressArray[Aanleerdevices_cnt] = deviceAddress;
                    // The row is inserted at the same index as its address, which keeps adapter
                    // position and array slot aligned for onListItemClick.
                    mLeDeviceListAdapter.mDevicesResults.add(Aanleerdevices_cnt,  new FinalResult(deviceName,"",textColor));
                    Aanleerdevices_cnt++;
                    TotalDevicesFound_cnt++;

                    mLeDeviceListAdapter.notifyDataSetChanged();
                    Log.d(TAG, "                            Found device " + device.getAddress());
                }
            }
        }
    }

    /**
     * Removal reports are ignored. Rows stay listed until the next clear.
     */
    public void removeItemFromList(BluetoothDevice device) {}

    /**
     * Holds the device rows as FinalResult entries in insertion order. The item id equals the
     * position.
     */
    private static class LeDeviceListAdapter extends BaseAdapter {
        private View.OnTouchListener listener = null;
        private final ArrayList<FinalResult> mDevicesResults;
        private final LayoutInflater mInflater;

        static class ViewHolder {
            TextView deviceName;
            TextView connectionState;
        }

        LeDeviceListAdapter(LayoutInflater inflater) {
            super();
            mDevicesResults = new ArrayList<>();
            mInflater = inflater;
        }

        /**
         * Empties the rows and notifies the list in one step. onPause, onStop and startScanTimer
         * all use it.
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

        @Override
        public long getItemId(int i) {
            return i;
        }


        /**
         * Reuses a recycled row view through its ViewHolder tag; onListItemClick later reads the
         * name back from that tag. An empty or null name falls back to the unknown-device string.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;

            if (view == null) {
                view = mInflater.inflate(R.layout.listitem_device_manager, viewGroup, false);
                viewHolder = new ViewHolder();
                viewHolder.deviceName = view.findViewById(R.id.device_name);
                viewHolder.connectionState = view.findViewById(R.id.scan_record);
                view.setTag(viewHolder);
            } else viewHolder = (ViewHolder) view.getTag();

            if (listener != null) view.setOnTouchListener(listener);

            String deviceName = mDevicesResults.get(i).deviceName;
            String connectionState = mDevicesResults.get(i).connectionState;
            Integer textColor = mDevicesResults.get(i).TextColor;
            viewHolder.deviceName.setTextColor(textColor);

            if (deviceName != null && deviceName.length() > 0) {
                viewHolder.deviceName.setText(deviceName);
            } else {
                viewHolder.deviceName.setText(R.string.DeviceManagerFragment_UnknownDevice);
            }

            viewHolder.connectionState.setText(connectionState);
            return view;
        }
    }

    /**
     * Plain record for one list row: the label, the second-line text (always "" from
     * itemAddedToList) and the label colour.
     */
    private static class FinalResult {
        FinalResult(String deviceName,String connectionState, Integer textColor) {
            this.deviceName = deviceName;
            this.connectionState = connectionState;
            this.TextColor = textColor;
        }
        String deviceName;
        String connectionState;
        Integer TextColor;
    }

    /**
     * Starts a scan session in a fixed order. It creates a Timer if there is none, resets the
     * address array and the rows, and reloads the saved receivers so duplicate checks use current
     * data. It then starts the scan, builds a fresh task and zeroes the counters. The task ticks
     * every 100 ms after a 100 ms delay.
     */
    private void startScanTimer() {
        Scanning_Active_flg = true;

        if (Scantimer == null) {
            Scantimer = new Timer();
            Log.d(TAG, "                            DeviceManagerFragment NewTimer()");
        }

        for (int j = 0; j < XMLdeviceAanleerAddressArray.length; j++){
            XMLdeviceAanleerAddressArray[j] = " ";
        }

        mLeDeviceListAdapter.mDevicesResults.clear();
        mLeDeviceListAdapter.clear();
        MainActivity.receivers.getAllReceivers(getActivity());

        scanLeDevice(true);                 //Scan for devices
        // A TimerTask can be scheduled only once, so every start needs a new task from
        // initializeTimerTask.
        initializeTimerTask();

        ScanTimerValue = 0;
        ScanTimerRunning_flg = true;

        Aanleerdevices_cnt = 0;
        Scantimer.schedule(ScantimerTask, 100, 100);
        Log.d(TAG, "                            DeviceLearnManagerFragment Timer running()");
    }

    public void stopScanTimer() {
        // A cancelled Timer cannot be reused, so it is nulled, and startScanTimer then builds a
        // new one. It can be called with no timer; it still stops the scan and rebuilds the menu.
        if (Scantimer != null) {
            Scantimer.cancel();
            Scantimer = null;
        }

        scanLeDevice(false);
        ScanTimerRunning_flg = false;
        Log.d(TAG, "                            DeviceManagerFragment Timer stopped()");
    }

    /**
     * The timer thread posts each tick to handler, so the header and footer are updated on the
     * thread whose looper created the handler. The tick shows live counts: nothing found, one
     * found, or "front N back". It then counts up to the end of the scan.
     */
    public void initializeTimerTask() {
        ScantimerTask = new TimerTask() {
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        String footerStr="";
                        if (ScanTimerRunning_flg) {
                            Log.d(TAG, "                            DeviceManagerFragment ScanTimerValue = " + ScanTimerValue);
                            if(Aanleerdevices_cnt == 0) {
                                HeaderText.setText("");
                                FooterText.setText(R.string.DeviceManagerFragment_FooterAanleerBusy0);
                            } else if(Aanleerdevices_cnt == 1) {
                                HeaderText.setText(getResources().getString(R.string.DeviceManagerFragment_HeaderAanleer));
                                FooterText.setText(R.string.DeviceManagerFragment_FooterAanleerBusy1);
                            } else {
                                HeaderText.setText(getResources().getString(R.string.DeviceManagerFragment_HeaderAanleer));
                                footerStr = getResources().getString(R.string.DeviceManagerFragment_FooterAanleerBusyMorethan1_front)+" "+Aanleerdevices_cnt+" "+getResources().getString(R.string.DeviceManagerFragment_FooterAanleerBusyMorethan1_back);
                                FooterText.setText(footerStr);
                            }

                            // The tick that sees 70 is the 71st, about 7.1 s after start, since
                            // value n runs at roughly 100×(n+1) ms. It writes the final "done"
                            // text and stops the scan.
                            if (ScanTimerValue == 70) {
                                if(Aanleerdevices_cnt == 0) {
                                    HeaderText.setText("");
                                    footerStr = getResources().getString(R.string.DeviceManagerFragment_FooterAanleerDone0);
                                } else if(Aanleerdevices_cnt == 1){
                                    HeaderText.setText(getResources().getString(R.string.DeviceManagerFragment_HeaderAanleer));
                                    footerStr = getResources().getString(R.string.DeviceManagerFragment_FooterAanleerDone1);
                                } else {
                                    HeaderText.setText(getResources().getString(R.string.DeviceManagerFragment_HeaderAanleer));
                                    footerStr = getResources().getString(R.string.DeviceManagerFragment_FooterAanleerDoneMorethan1_front)+ " " + String.valueOf(Aanleerdevices_cnt)+ " " +getResources().getString(R.string.DeviceManagerFragment_FooterAanleerDoneMorethan1_back);
                                }
                                footerStr += getResources().getString(R.string.DeviceManagerFragment_FooterAanleerDone_Description);
                                FooterText.setText(footerStr);
                                stopScanTimer();
                            }
                            ScanTimerValue++;
                        }
                    }
                });
            }
        };
    }

    /**
     * Returns the text of the first element named str under item, or "" if there is no such
     * element or it has no text child.
     */
    public String getValue(Element item, String str) {               // read XML functions
        NodeList n = item.getElementsByTagName(str);
        return this.getTextNodeValue(n.item(0));
    }

    private String getTextNodeValue(Node node) {
        Node child;
        String RetStr="";
        if( node != null ) {
            if(node.hasChildNodes()) {
                child = node.getFirstChild();
                while( child != null ) {
                    // Only the first text child is returned. Element or comment children before it
                    // are skipped.
                    if(child.getNodeType() == Node.TEXT_NODE)    return child.getNodeValue();
                    child = child.getNextSibling();
                }
            }
        }
        return RetStr;
    }

    /**
     * Requests the permission the same way whether or not a rationale is suggested. If it is
     * already granted, only a toast naming the permission appears.
     */
    private void askForPermission(String permission, Integer requestCode) {
        if (ContextCompat.checkSelfPermission(getActivity(),permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission)) 			/* Should we show an explanation? */
                ActivityCompat.requestPermissions(getActivity(), new String[]{permission},requestCode);
             else ActivityCompat.requestPermissions(getActivity(), new String[]{permission},requestCode);          /* No explanation needed, we can request the permission. */
        } else    Toast.makeText(getActivity(), permission + " is already granted.", Toast.LENGTH_SHORT).show();
    }
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first permission in the result is rechecked. Only the location request code
        // leads to the GPS check; the storage result is not followed up.
        if (permissions.length > 0 && ActivityCompat.checkSelfPermission(getActivity(), permissions[0]) == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 1:																								//LOCATION
                    askForGPS();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Asks the location settings API whether high-accuracy location is possible, using the client
     * built in onActivityCreated. setAlwaysShow keeps the system dialog from offering a "never"
     * choice. Only RESOLUTION_REQUIRED is acted on, by showing that dialog with GPS_SETTINGS;
     * other status codes pass silently.
     */
    private void askForGPS() {

        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);
        builder.setAlwaysShow(true);
        result = LocationServices.SettingsApi.checkLocationSettings(client, builder.build());

        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(@NonNull LocationSettingsResult result) {
                final Status status = result.getStatus();
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        try {
                            // Show the dialog by calling startResolutionForResult()
                            status.startResolutionForResult(getActivity(), GPS_SETTINGS);
                        } catch (IntentSender.SendIntentException e) {
                    	/* Ignore the error. */
                        }
                        break;
                }
            }
        });
    }
}
