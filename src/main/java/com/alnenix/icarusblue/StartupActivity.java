/*
 * Runs the app's startup sequence. Each onResume checks Bluetooth support and state, then fine
 * location, the Android 12 scan and connect permissions, and GPS, one at a time; only when all
 * pass does it load the stored receivers and start a 100 ms timer. The timer task runs on the UI
 * thread as a step machine: it shows a disclaimer, starts a BLE scan filtered by a service UUID,
 * collects addresses matching stored receivers through itemAddedToList, animates the progress bar,
 * and opens MainActivity with extras based on how many receivers are stored and found.
 * MainActivity's static receivers list, parser and scan-callback field are shared state, set here
 * in onResume and cleared in onPause.
 */
package com.alnenix.icarusblue;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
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
import com.google.android.material.snackbar.Snackbar;
import com.alnenix.icarusblue.bluetoothscan.BluetoothLEScanAdapter;
import com.alnenix.icarusblue.bluetoothscan.BluetoothLEScanOld;
import com.alnenix.icarusblue.bluetoothscan.BluetoothScanItemFound;
import com.alnenix.icarusblue.bluetoothscan.ScanningAdapter;
import com.alnenix.icarusblue.receivers.XMLDOMParserInternal;

import java.util.Timer;
import java.util.TimerTask;

public class StartupActivity extends Activity implements BluetoothScanItemFound {
    private final String TAG = "StartupActivity";

    /**
     * Request codes passed to startActivityForResult and requestPermissions, which
     * onActivityResult and onRequestPermissionsResult switch on. LOCATION below shares the value 1
     * with REQUEST_ENABLE_BT; that works because one is a permission request code and the other an
     * activity result code, and each arrives in a different callback.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    private static final int REQUEST_ACCESS_COARSE_LOCATION = 2;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE = 3;
    private static final int REQUEST_ACCESS_FINE_LOCATION = 4;
    private static final int REQUEST_BLUETOOTH_SCAN_PERMISSION = 5;
    static final Integer COARSE_LOCATION = 2;
    /**
     * Request code for the location-settings resolution started in askForGPS; onActivityResult
     * shows the ManualPermissionChange snackbar when that resolution comes back canceled.
     */
    static final Integer GPS_SETTINGS = 7;
    private static final int LOCATION = 1;
    private static final int REQUEST_PERMISSION_SETTING = 101;
    /**
     * Cached GPS provider state, read in onCreate from API 23 and again on every onResume. While
     * it is false, onResume asks for location settings instead of starting the timer.
     */
    private boolean gps_enabled = false;
    /**
     * True while a permission request or the ManualPermissionChange snackbar is pending. Every
     * permission branch and the start branch of onResume test it, so the resume that follows a
     * system permission dialog neither fires a second request nor starts the timer too early.
     */
    private boolean permissionPresenting = false;

    /**
     * Built only from API 23 in onCreate, so it is null below that. onStart and onStop use the
     * same guard, and askForGPS passes it to the settings check.
     */
    GoogleApiClient client;
    LocationRequest mLocationRequest;
    PendingResult<LocationSettingsResult> result;

    private LocationManager lm;

    /**
     * Default adapter taken when the activity is constructed. onResume tests this one for null and
     * for being enabled, and the pre-Lollipop scan path uses it. The static mBluetoothAdapter is
     * refreshed from BluetoothManager on each resume and is not read in this class.
     */
    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    public static BluetoothAdapter mBluetoothAdapter;
    /**
     * Created only on Lollipop and later; scanLeDevice uses it under the same version check.
     */
    private ScanningAdapter mScanningAdapter;

    private final Integer REQUEST_CONNECT_PERMISSION = 6;

    private TextView StatustextView;

    private AlertDialog.Builder disclaimerDialog;
    AlertDialog DisclaimerDialog;

    private boolean Scanning_Active_flg = false;
    /**
     * TimerRunning_flg keeps startTimer from making a second timer and lets a tick that was
     * already queued when stoptimertask ran do nothing. Timer_value counts 100 ms ticks, and a
     * step resets it when it needs a fresh count. Timer_Step is the current state of the machine
     * in initializeTimerTask.
     */
    boolean TimerRunning_flg = false;
    int Timer_value = 0;
    int Timer_Step = 0;

    private Timer timer;
    private TimerTask timerTask;

    private ProgressBar ProgressBar;
    /**
     * Addresses and names of stored receivers seen in the current scan, filled in order by
     * itemAddedToList at index DeviceCounter. Both arrays and the count go to MainActivity when
     * more than one receiver is stored.
     */
    private String[] mDeviceAddressArray = new String[24];
    private String[] mDeviceNameArray = new String[24];

    /**
     * Progress target in timer ticks. setProgressMax stores it and multiplies the bar's max by 100
     * so the animation has finer steps. Example: 20 gives a bar max of 2000, and tick 10 animates
     * to 1000, half full.
     */
    private int ProgressMaxValue = 0;

    /**
     * Number of stored receivers matched in the current scan; scanLeDevice(true) resets it to 0.
     */
    private int DeviceCounter = 0;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before anything else, so an uncaught exception on any thread without its own
        // handler, including the timer thread, goes to ExceptionHandler.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
        Log.d(TAG, "onCreate");
        setContentView(R.layout.activity_splash);

        StatustextView = findViewById(R.id.StatustextView);
        // The bundled font is loaded from assets and also used for the snackbars further down.
        Typeface mTypeface = Typeface.createFromAsset(getBaseContext().getAssets(),"fonts/MyFont.ttf");
        StatustextView.setTypeface(mTypeface);
        StatustextView.setText("");

        ProgressBar = findViewById(R.id.StartupProgress);


        // Below Lollipop mScanningAdapter stays null, and scanLeDevice calls the adapter's
        // startLeScan directly instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            mScanningAdapter = new BluetoothLEScanAdapter();

        // The Play services client and the GPS reading are set up only from API 23, which matches
        // the runtime-permission and GPS branches in onResume.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            client = new GoogleApiClient.Builder(this)
                    .addApi(AppIndex.API).addApi(LocationServices.API).build();
            lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (lm != null) {
                try {
                    gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
                } catch (Exception ex) {
                    Log.e(TAG, "Line: " + Thread.currentThread().getStackTrace()[2].getLineNumber() + "    info: " + ex.getMessage());
                }
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "                            onActivityResult  requestCode = " + requestCode + " resultCode = " + resultCode);

        // Bluetooth enable dialog. On OK only the status text is cleared, and the following
        // onResume goes on with the permission checks. Any other result, such as the user
        // refusing, closes this activity.
        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == Activity.RESULT_OK) {
                if (MainActivity.receivers.getReceiverCount() > 0) {
                    Log.d(TAG, "              onActivityResult()   startTimer()  XMLAantalDevices = " + MainActivity.receivers.getReceiverCount());
                    StatustextView.setText("");
                }
            }
            else {
                finish();
            }
        }


        // Outcome of the location-settings resolution from askForGPS. A cancel brings up the
        // ManualPermissionChange snackbar so the user can try again from there.
        if (requestCode == GPS_SETTINGS) {
            if (requestCode == Activity.RESULT_OK) {
                ManualPermissionChange();
            }
            if (resultCode == Activity.RESULT_CANCELED) {
                ManualPermissionChange();
            }
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause()");
        // Stops the timer and the scan while the activity is hidden. Because TimerRunning_flg ends
        // up false, the next onResume can start the step machine again from step 0.
        stoptimertask();
        // Cleared together with the scan stop; onResume sets it back to this activity before any
        // new scan can start.
        MainActivity.bluetoothScanItemFound = null;
    }


    @Override
    public void onResume() {
        Log.d(TAG, "              onResume()");
        super.onResume();
        // Read again here because the user may have switched GPS on or off in system settings
        // while away.
        lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        if (lm != null) {
            try {
                gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch (Exception ex) {
                Log.e(TAG, "Line: " + Thread.currentThread().getStackTrace()[2].getLineNumber() + "    info: " + ex.getMessage());
            }
        }


        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null)
            mBluetoothAdapter = bluetoothManager.getAdapter();
        // Registers this activity as the receiver of itemAddedToList calls before the timer can
        // start a scan.
        MainActivity.bluetoothScanItemFound = this;

        // Each resume handles only the first unmet requirement, in this order: Bluetooth present,
        // BLE feature, adapter enabled, fine location, BLUETOOTH_SCAN and BLUETOOTH_CONNECT on API
        // 31+, GPS on, then start. The request it makes covers or pauses the activity, and the
        // resume after it moves down the chain.
        if(bluetoothAdapter == null) {
            Toast.makeText(StartupActivity.this, R.string.ScanActivity_Device_does_not_support_Bluetooth, Toast.LENGTH_LONG).show();
        }
        else {
            // Without BLE the app cannot go on. The dialog cannot be canceled, and its only button
            // finishes this activity and every activity of its affinity.
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                AlertDialog.Builder dialog = new AlertBuilder(StartupActivity.this).setMessage("").setTitle(R.string.ScanActivity_Device_does_not_support_Bluetooth).setCancelable(false)
                        .setPositiveButton("Ok",  new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Log.d(TAG, "                            Bluetooth versie niet OK");

                                finish();
                                finishAffinity();

                            }
                        });
                AlertDialog alert = dialog.create();
                alert.show();

                alert.getWindow();

            } else {
                // When Bluetooth is off, the system enable dialog opens; onActivityResult finishes
                // the activity if the user refuses.
                if (!bluetoothAdapter.isEnabled()) {
                    Intent bluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(bluetoothIntent, REQUEST_ENABLE_BT);
                } else {

                    // A rationale is suggested only after an earlier denial, so the permission is
                    // asked again straight away, under the LOCATION code.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION) && !permissionPresenting) {
                        askForPermission(Manifest.permission.ACCESS_FINE_LOCATION, LOCATION);
                    }
                    else if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !permissionPresenting) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                // When the permission is blocked, only the settings snackbar can
                                // help, since a request would return at once without showing a
                                // dialog.
                                if (PermissionUtils.neverAskAgainSelected(this, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                                    displayNeverAskAgainDialog();
                                } else {
                                    askForPermission(Manifest.permission.ACCESS_FINE_LOCATION, LOCATION);
                                }
                            }
                    }
                    else if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED
                        && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !permissionPresenting) {
                            if (PermissionUtils.neverAskAgainSelected(this, android.Manifest.permission.BLUETOOTH_SCAN)) {
                                displayNeverAskAgainNearbyDevicesDialog();
                            }
                            else {
                                ActivityCompat.requestPermissions(this,
                                    new String[]{Manifest.permission.BLUETOOTH_SCAN},
                                    REQUEST_BLUETOOTH_SCAN_PERMISSION);
                            }
                    }
                    else if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
                            && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !permissionPresenting) {
                        // BLUETOOTH_CONNECT is also API 31+. When blocked it gets the same
                        // settings snackbar used for fine location.
                        if (PermissionUtils.neverAskAgainSelected(this, android.Manifest.permission.BLUETOOTH_CONNECT)) {
                            displayNeverAskAgainDialog();
                        }
                        else {
                            ActivityCompat.requestPermissions(this,
                                    new String[]{Manifest.permission.BLUETOOTH_CONNECT},
                                    REQUEST_CONNECT_PERMISSION);
                        }
                    }

                    else if (!gps_enabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !permissionPresenting) {
                        // Every permission is in place but GPS is off: ask Play services to show
                        // the enable-location dialog.
                        askForGPS();
                    }


                    else {
                        // Every requirement is met: build the parser, reload the stored receivers,
                        // size the progress bar and start the timer.
                        if (!permissionPresenting) {
                            StatustextView.setText(" ");
                            MainActivity.xmlParser = new XMLDOMParserInternal(this);
                            MainActivity.receivers.getAllReceivers(this);
                            // Progress max in ticks: 20 when none or several receivers are stored,
                            // 50 when exactly one is stored. This matches how long steps 2 and 3
                            // can run before moving on. Accepting the disclaimer later changes it
                            // to 30.
                            if (MainActivity.receivers.getReceiverCount() == 0 || MainActivity.receivers.getReceiverCount() > 1) {
                                setProgressMax(ProgressBar, 20);
                            } else {
                                setProgressMax(ProgressBar, 50);
                            }
                            // Does nothing if the timer is already running, so repeated resumes do
                            // not stack timers.
                            startTimer();
                        }
                    }
                }
            }
        }
    }


    /**
     * Shows an indefinite snackbar whose action opens this app's system settings page, where a
     * blocked permission can be granted by hand. The message and button use the bundled font at 16
     * sp and may wrap to ten lines.
     */
    public void displayNeverAskAgainDialog() {
        Log.d(TAG, "displayNeverAskAgainDialog()");
        final Snackbar snackbar = Snackbar
                .make(findViewById(android.R.id.content), getResources().getString(R.string.ScanActivity_Snackbar_Message), Snackbar.LENGTH_INDEFINITE)
                .setAction(getResources().getString(R.string.ScanActivity_Snackbar_ButtonText),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent();
                                intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                startActivity(intent);

                            }
                        });

        // snackbar_text and snackbar_action are the Material snackbar's own view ids, looked up to
        // restyle its built-in views.
        final TextView snackbar_text = snackbar.getView().findViewById(R.id.snackbar_text);
        final Typeface mTypeface = Typeface.createFromAsset(getAssets(),"fonts/MyFont.ttf");
        snackbar_text.setTypeface(mTypeface);
        snackbar_text.setTextSize(16);
        snackbar_text.setMaxLines(10);
        final Button snackbar_button = snackbar.getView().findViewById(R.id.snackbar_action);
        snackbar_button.setTypeface(mTypeface);
        snackbar_button.setTextSize(16);
        snackbar_button.setMaxLines(10);
        snackbar.show();
    }

    /**
     * Dialog for a blocked BLUETOOTH_SCAN permission. The negative button opens app settings and
     * the positive button closes this activity; touching outside does not close it.
     */
    private void displayNeverAskAgainNearbyDevicesDialog() {
        Log.d(TAG, "displayNeverAskAgainDialog()");

        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(getResources().getString(R.string.permission_nearby_device_title));
        alertDialog.setMessage(getResources().getString(R.string.permission_nearby_devices_message));
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.permission_nearby_devices_neg_btn),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.dismiss();
                        Intent intent = new Intent(
                                android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package",
                                        getPackageName(), null));
                        // Opened as a new task so the settings page does not stay stacked on this
                        // activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                });

        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.permission_nearby_devices_pos_btn),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });

        alertDialog.show();
    }

    /**
     * Requests one permission if it is not yet granted. It sets permissionPresenting first, so
     * onResume stays idle until onRequestPermissionsResult clears the flag. If the permission is
     * already granted, it only shows a toast with the permission's name.
     */
    private void askForPermission(String permission, Integer requestCode) {
        Log.d(TAG, "askForPermission() permission: " + permission + " requestCode: " + requestCode);
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            permissionPresenting = true;
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            }
        } else {
            Toast.makeText(this, permission
                    + " is already granted.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d(TAG, "onRequestPermissionsResult() requestCode: " + requestCode);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Cleared before the switch, so the !permissionPresenting tests in the cases below are
        // true at that point and a follow-up request can go out.
        permissionPresenting = false;
        // An interrupted request comes back with empty arrays; the next onResume asks again.
        if (permissions.length == 0)
            return;
        switch (requestCode) {
            // Asks for fine location when a rationale is suggested. Otherwise, if the first
            // permission in the result is granted, it shows the ManualPermissionChange snackbar.
            case REQUEST_ACCESS_COARSE_LOCATION:
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION) && !permissionPresenting) {
                    askForPermission(Manifest.permission.ACCESS_FINE_LOCATION, REQUEST_ACCESS_FINE_LOCATION);
                } else if (ActivityCompat.checkSelfPermission(this, permissions[0]) == PackageManager.PERMISSION_GRANTED) {
                    ManualPermissionChange();
                }
                break;
            // Fine location granted: go straight on to the GPS check. Denied: PermissionUtils
            // stores the status for this permission.
            case LOCATION:
                if (ActivityCompat.checkSelfPermission(this, permissions[0]) == PackageManager.PERMISSION_GRANTED) {
                    askForGPS();
                } else {
                    PermissionUtils.setShouldShowStatus(this, Manifest.permission.ACCESS_FINE_LOCATION);
                }
                break;
            // Denied with a rationale suggested: ask once more straight away. Denied without one:
            // PermissionUtils stores the status. A grant needs nothing here, because the next
            // onResume continues the chain.
            case REQUEST_BLUETOOTH_SCAN_PERMISSION:
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.BLUETOOTH_SCAN) && !permissionPresenting) {
                    askForPermission(Manifest.permission.BLUETOOTH_SCAN, REQUEST_BLUETOOTH_SCAN_PERMISSION);
                }
                else  if (ActivityCompat.checkSelfPermission(this, permissions[0]) != PackageManager.PERMISSION_GRANTED) {
                    PermissionUtils.setShouldShowStatus(this, Manifest.permission.BLUETOOTH_SCAN);
                }
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "              onStart()");
        // Same API 23 guard as in onCreate, where client is built; below that version client is
        // null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            client.connect();
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "              onStop()");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            client.disconnect();
    }

    /**
     * Asks Play services whether high-accuracy location settings are met. If they are not but the
     * user can fix them, the system dialog opens, and its outcome comes back in onActivityResult
     * under GPS_SETTINGS. Other status codes, success included, need nothing here, since the next
     * onResume reads the GPS provider again.
     */
    private void askForGPS() {
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);
        // Shows the dialog even when the user declined a similar prompt before.
        builder.setAlwaysShow(true);
        result = LocationServices.SettingsApi.checkLocationSettings(client, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult locationSettingsResult) {
                final Status status = locationSettingsResult.getStatus();
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        try {
                            status.startResolutionForResult(StartupActivity.this, GPS_SETTINGS);
                        } catch (IntentSender.SendIntentException e) {
                        }
                        break;
                }
            }
        });
    }


    @Override
    public void onDestroy() {
        Log.d(TAG, "              onDestroy()");
        super.onDestroy();
        // Cancels a disclaimer still on screen so its window is not left attached to the destroyed
        // activity.
        if (DisclaimerDialog != null && DisclaimerDialog.isShowing()) {
            DisclaimerDialog.cancel();
        }
    }

    /**
     * Starts or stops the BLE scan. Starting resets DeviceCounter, so each scan counts matching
     * receivers from zero. From Lollipop the scan goes through mScanningAdapter, filtered on the
     * one service UUID; before Lollipop the adapter's legacy LE scan is used with the shared
     * static callback. stoptimertask calls this with false every time, even when no scan is
     * running.
     */
    private void scanLeDevice(final boolean enable) {

        Scanning_Active_flg = enable;

        if (enable) {
            DeviceCounter = 0;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                String[] UUID_array = new String[1];
                UUID_array[0] = UartService.MELODY_SERVICE_UUID.toString();
                mScanningAdapter.startScanning(UUID_array);
            } else {
                bluetoothAdapter.startLeScan(BluetoothLEScanOld.mLeScanCallback);
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mScanningAdapter.stopScanning();
            } else {
                bluetoothAdapter.stopLeScan(BluetoothLEScanOld.mLeScanCallback);
            }

        }
    }

    /**
     * Called for each scan hit. An empty short name is ignored, and with no stored receivers the
     * scan stops at once. For the short name IcaBlue, an address already in mDeviceAddressArray is
     * skipped. Otherwise the stored receivers are searched for the same address, and on a match
     * the address and stored name are appended. Example: receivers A and B are stored and the hits
     * are A, A, C, B; DeviceCounter ends at 2, with A then B.
     */
    @Override
    public void itemAddedToList(BluetoothDevice device, String deviceNameShort) {
        if (!deviceNameShort.equals("")) {
            Log.d(TAG, "Found device " + device.getAddress() + " XMLAantalDevices = " + MainActivity.receivers.getReceiverCount());
            if (MainActivity.receivers.getReceiverCount() == 0) {
                scanLeDevice(false);
            } else {
                boolean DeviceAlreadyinArray_flg = false;
                int A_IcaBlueFind = 0;
                String A_AddressDevice = "";
                if (deviceNameShort.equals("IcaBlue")) {
                    A_AddressDevice = device.getAddress();

                    if (DeviceCounter > 0) {
                        // Linear search over the entries found so far; setting i to DeviceCounter
                        // ends the loop at the first match.
                        for (int i = 0; i < DeviceCounter; i++) {
                            if (mDeviceAddressArray[i].equals(A_AddressDevice)) {
                                DeviceAlreadyinArray_flg = true;
                                i = DeviceCounter;
                            }
                        }
                    }
                    Log.d(TAG, "              Found device " + A_AddressDevice + " DeviceAlreadyinArray_flg = " + DeviceAlreadyinArray_flg);
                    if (!DeviceAlreadyinArray_flg) {
                        // Walks the stored receivers until one has this address. With no match,
                        // A_IcaBlueFind reaches the count and the loop ends without adding
                        // anything.
                        while (A_IcaBlueFind < MainActivity.receivers.getReceiverCount())
                            if (MainActivity.receivers.getReceiver(A_IcaBlueFind).getDeviceAddress().equals(A_AddressDevice)) {
                                mDeviceAddressArray[DeviceCounter] = A_AddressDevice;
                                mDeviceNameArray[DeviceCounter] = MainActivity.receivers.getReceiver(A_IcaBlueFind).getDeviceName();
                                DeviceCounter++;
                                break;
                            }
                            else
                                A_IcaBlueFind++;
                    }
                }
                Log.d(TAG, "              Found device DeviceCounter = " + DeviceCounter);
            }
        }
    }

    /**
     * Devices that drop out are not removed, so a receiver once counted stays in the arrays for
     * the rest of the scan.
     */
    @Override
    public void removeItemFromList(BluetoothDevice device) {
    }

    /**
     * Starts the step machine once. It reloads the stored receivers, builds a fresh task, resets
     * the step and tick count to 0, and schedules the task every 100 ms after a first 100 ms
     * delay.
     */
    private void startTimer() {
        if (!TimerRunning_flg) {
            // A new Timer is needed because a cancelled java.util.Timer cannot schedule any more
            // tasks.
            timer = new Timer();
            MainActivity.receivers.getAllReceivers(this);
            initializeTimerTask();
            TimerRunning_flg = true;
            Timer_value = 0;
            Timer_Step = 0;
            timer.schedule(timerTask, 100, 100);
        }
    }

    /**
     * Cancels and drops the timer and stops any scan. Clearing TimerRunning_flg makes ticks
     * already queued on the UI thread skip their work and lets a later startTimer run again.
     */
    public void stoptimertask() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        scanLeDevice(false);
        TimerRunning_flg = false;
    }

    /**
     * Each tick posts its work to the UI thread, because dialogs, views and the progress animator
     * must be touched there; the Timer thread does nothing else.
     */
    public void initializeTimerTask() {
        timerTask = new TimerTask() {
            public void run() {
                StartupActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        // Checked on the UI thread because a tick posted just before stoptimertask
                        // can still arrive afterwards.
                        if (TimerRunning_flg) {
                            Log.d(TAG, "              StartupActivity: Timer_value = " + Timer_value + " Timer_Step = " + Timer_Step);
                            // Steps: 0 show disclaimer, 1 wait for it, 2 start scanning, 3 scanning, 4 open MainActivity
                            switch (Timer_Step) {
                                // Leaves step 0 on its first tick. If the saved setting says not
                                // to show the disclaimer, it jumps to step 2; otherwise it builds
                                // the disclaimer once and waits in step 1.
                                case 0: {
                                    Timer_Step = 1;
                                    StatustextView.setText(" ");
                                    if (Boolean.parseBoolean(Functions.readSharedSetting(StartupActivity.this, "dont_show_disclaimer", "false"))) {
                                        Timer_Step = 2;
                                    } else {
                                        // A non-null builder means the dialog was built on an
                                        // earlier pass, before a pause. It is not built again, and
                                        // step 1 decides whether to go on.
                                        if (disclaimerDialog == null) {
                                            LayoutInflater inflater = LayoutInflater.from(StartupActivity.this);
                                            final View layout = inflater.inflate(R.layout.alertdialog_disclaimer, null);
                                            disclaimerDialog = new AlertDialog.Builder(StartupActivity.this);
                                            TextView alert_disclaimer_title = layout.findViewById(R.id.alert_disclaimer_title);
                                            TextView alert_disclaimer_message = layout.findViewById(R.id.alert_disclaimer_message);
                                            final CheckBox dontShow_checkbox = layout.findViewById(R.id.checkBox_dont_show);
                                            disclaimerDialog.setView(layout);
                                            alert_disclaimer_title.setText(R.string.ScanActivity_Disclaimer_Title);
                                            alert_disclaimer_message.setText(R.string.ScanActivity_Disclaimer_Message);
                                            // Cannot be canceled, so only its two buttons close
                                            // it.
                                            disclaimerDialog.setCancelable(false);

                                            disclaimerDialog.setPositiveButton(R.string.ScanActivity_Disclaimer_Posbtn,
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            // Accepting sets the progress max to 30 ticks and
                                                            // restarts the tick count at step 2. A checked box
                                                            // is saved so step 0 skips the dialog next time.
                                                            setProgressMax(ProgressBar, 30);
                                                            dialog.cancel();
                                                            dialog.dismiss();
                                                            Timer_Step = 2;
                                                            Timer_value = 0;
                                                            if (dontShow_checkbox.isChecked())
                                                                Functions.saveSharedSetting(StartupActivity.this, "dont_show_disclaimer", "true");
                                                        }
                                                    });
                                            disclaimerDialog.setNegativeButton(R.string.ScanActivity_Disclaimer_Negbtn,
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            // Declining stops the timer and scan before closing
                                                            // this activity and every activity of its affinity.
                                                            stoptimertask();
                                                            finish();
                                                            finishAffinity();
                                                        }
                                                    });
                                            DisclaimerDialog = disclaimerDialog.show();
                                        }
                                    }
                                }
                                break;

                                case 1: {
                                    // Waits while the disclaimer is on screen; its accept button
                                    // sets step 2 itself.
                                    if (disclaimerDialog == null)
                                        Timer_Step = 0;
                                    // Accepted before a pause: go on scanning.
                                    else if (!DisclaimerDialog.isShowing())
                                        Timer_Step = 2;
                                }
                                break;

                                case 2: {
                                    // Progress follows the tick count until every stored receiver
                                    // is found and 20 ticks have passed, then jumps to the max.
                                    // Example: max 20, one stored and none found, tick 5 animates
                                    // to 500 of 2000.
                                    if (MainActivity.receivers.getReceiverCount() != DeviceCounter || Timer_value < 20)
                                        setProgressAnimate(ProgressBar, Timer_value);
                                    else
                                        setProgressAnimate(ProgressBar, ProgressMaxValue);

                                    // With no stored receivers, the first-run dialog appears once
                                    // Timer_value reaches 20 (about 2 s). Its button opens
                                    // MainActivity with GoToDeviceLearnManager. The timer is
                                    // stopped first, so the dialog is shown only once.
                                    if (MainActivity.receivers.getReceiverCount() == 0) {
                                        if (Timer_value >= 20) {
                                            stoptimertask();
                                            Log.d(TAG, "                            First Time melding 1 ");
                                            AlertDialog.Builder builder = new AlertBuilder(StartupActivity.this);
                                            builder.setMessage(R.string.ScanActivity_FirstTimeMessage);
                                            builder.setTitle(R.string.ScanActivity_FirstTimeTitle);
                                            builder.setCancelable(false);

                                            builder.setPositiveButton(R.string.ScanActivity_FirstTimePositiveButton, new DialogInterface.OnClickListener() {
                                               public void onClick(DialogInterface dialog, int id) {
                                                   Log.d(TAG, "                            First Time melding 2 ");
                                                   Intent myIntent = new Intent(getApplicationContext(), MainActivity.class);
                                                   myIntent.putExtra("GoToDeviceLearnManager", true);
                                                   myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                                   startActivity(myIntent);
                                                   overridePendingTransition(0, 0);
                                                   finish();
                                               }
                                            });

                                            AlertDialog dialog = builder.create();
                                            dialog.show();
                                        }
                                    } else {
                                        Log.d(TAG, "           Timer (XMLAantalDevices > 0)   Timer_value = " + Timer_value);

                                        // If starting the scan throws, it is logged and the
                                        // machine still moves to step 3, where the 50-tick limit
                                        // ends the search.
                                        try {
                                            scanLeDevice(true);
                                        } catch (Exception e) {
                                            Log.d(TAG, "                            First Time melding exception ");
                                        }

                                        StatustextView.setText(getResources().getString(R.string.ScanActivity_Searching));

                                        // The tick count restarts so that step 3's limits are
                                        // measured from the start of scanning.
                                        Timer_value = 0;
                                        Timer_Step = 3;
                                    }
                                }
                                break;

                                case 3: {
                                    StatustextView.setText(getResources().getString(R.string.ScanActivity_Searching));

                                    if (MainActivity.receivers.getReceiverCount() != DeviceCounter || Timer_value < 20)
                                        setProgressAnimate(ProgressBar, Timer_value);
                                    else
                                        setProgressAnimate(ProgressBar, ProgressMaxValue);

                                    // Leaves scanning after more than 50 ticks in any case, or
                                    // after more than 20 ticks once every stored receiver is found
                                    // or more than one is stored. Example: one stored, found at
                                    // tick 8, leaves at tick 21; one stored and never found, tick
                                    // 51; three stored, tick 21 whatever is found.
                                    if (Timer_value > 50 || ((MainActivity.receivers.getReceiverCount() == DeviceCounter) || MainActivity.receivers.getReceiverCount() > 1) && Timer_value > 20) {
                                        Timer_value = 0;
                                        Timer_Step = 4;
                                    }
                                }
                                break;

                                case 4: {
                                    // Waits until the fifth tick of step 4, about half a second,
                                    // so the bar can finish animating, then stops the timer and
                                    // scan.
                                    if (Timer_value > 4) {

                                        stoptimertask();
                                        Log.d(TAG, "              StartupActivity: DeviceCounter = " + DeviceCounter);
                                        // None found: open MainActivity with
                                        // GoToDeviceManager_flg. One stored and found: pass its
                                        // address and name. More than one stored: pass both arrays
                                        // and DeviceCounter, so MainActivity reads only the first
                                        // DeviceCounter entries.
                                        if (DeviceCounter == 0) {
                                            Intent myIntent = new Intent(getApplicationContext(), MainActivity.class);
                                            myIntent.putExtra("GoToDeviceManager_flg", true);
                                            myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                            startActivity(myIntent);
                                            overridePendingTransition(0, 0);
                                            finish();
                                        } else {
                                            if (MainActivity.receivers.getReceiverCount() == 1 && DeviceCounter == 1) {
                                                Intent myIntent = new Intent(getApplicationContext(), MainActivity.class);
                                                myIntent.putExtra("deviceAddress", mDeviceAddressArray[0]);
                                                myIntent.putExtra("deviceName", mDeviceNameArray[0]);
                                                myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                                startActivity(myIntent);
                                                overridePendingTransition(0, 0);
                                                finish();
                                            } else {
                                                if (MainActivity.receivers.getReceiverCount() > 1) {
                                                    Intent myIntent = new Intent(getApplicationContext(), MainActivity.class);
                                                    myIntent.putExtra("GoToDeviceManager_flg", true);
                                                    myIntent.putExtra("DeviceManager_SearchCompletedFromStartupActivity", true);
                                                    myIntent.putExtra("deviceAddressArray", mDeviceAddressArray);
                                                    myIntent.putExtra("deviceNameArray", mDeviceNameArray);
                                                    myIntent.putExtra("DeviceCounter", DeviceCounter);
                                                    myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                                    startActivity(myIntent);
                                                    overridePendingTransition(0, 0);
                                                    finish();
                                                }
                                            }
                                        }
                                    }
                                }
                                break;
                            }
                            // Capped so the counter cannot overflow while a step waits with no
                            // end, such as step 1 with the disclaimer open.
                            if (Timer_value < 99999999)
                                Timer_value++;
                        }
                    }
                });
            }
        };
    }


    /**
     * Stores the max in ticks and sets the bar max to 100 times that, the same scale
     * setProgressAnimate uses.
     */
    private void setProgressMax(ProgressBar _ProgressBar, int _ProgressMaxValue) {
        ProgressMaxValue = _ProgressMaxValue;
        _ProgressBar.setMax(_ProgressMaxValue * 100);
    }

    /**
     * Animates from the bar's current progress to progressTo × 100 over 500 ms with deceleration.
     * Ticks come every 100 ms, so a new animation starts before the last ends, each from wherever
     * the bar is at that moment.
     */
    private void setProgressAnimate(ProgressBar _ProgressBar, int progressTo) {
        ObjectAnimator animation = ObjectAnimator.ofInt(_ProgressBar, "progress", _ProgressBar.getProgress(), progressTo * 100);
        animation.setDuration(500);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.start();
    }


    /**
     * Sets permissionPresenting so onResume does nothing while the snackbar is up. Its action
     * clears it, re-reads fine location and GPS state, then asks for the permission, opens
     * settings, or asks for GPS.
     */
    public void ManualPermissionChange() {
        permissionPresenting = true;
        Log.d(TAG, "ManualPermissionChange()");
        final Snackbar snackbar = Snackbar
                .make(findViewById(android.R.id.content), getResources().getString(R.string.ScanActivity_Snackbar_Message), Snackbar.LENGTH_INDEFINITE)
                .setAction(getResources().getString(R.string.ScanActivity_Snackbar_ButtonText),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                permissionPresenting = false;
                                LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                                boolean gpsEnabled = false;
                                if (locationManager != null) {
                                    try {
                                        gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                                    } catch (Exception ex) {
                                        Log.e(TAG, "Line: " + Thread.currentThread().getStackTrace()[2].getLineNumber() + "    info: " + ex.getMessage());
                                    }
                                }
                                if (ContextCompat.checkSelfPermission(StartupActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)
                                        != PackageManager.PERMISSION_GRANTED) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        // Blocked: show the settings snackbar. Rationale
                                        // suggested: request again under
                                        // REQUEST_ACCESS_FINE_LOCATION, a code the switch in
                                        // onRequestPermissionsResult has no case for, so the next
                                        // onResume carries on. Otherwise: open app settings
                                        // directly.
                                        if (PermissionUtils.neverAskAgainSelected(StartupActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                                            displayNeverAskAgainDialog();
                                        } else if (ActivityCompat.shouldShowRequestPermissionRationale(StartupActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) && !permissionPresenting) {
                                            askForPermission(Manifest.permission.ACCESS_FINE_LOCATION, REQUEST_ACCESS_FINE_LOCATION);
                                        } else {
                                            Intent intent = new Intent();
                                            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                                            intent.setData(uri);
                                            startActivity(intent);
                                        }
                                    }
                                } else {
                                    // Permission already granted, so only the GPS setting can
                                    // still be missing.
                                    if (!gpsEnabled)
                                        askForGPS();
                                }
                            }
                        });
        // Same styling as in displayNeverAskAgainDialog: bundled font, 16 sp text, up to ten lines
        // for message and button.
        final TextView snackbar_text = snackbar.getView().findViewById(R.id.snackbar_text);
        final Typeface mTypeface = Typeface.createFromAsset(getAssets(),"fonts/MyFont.ttf");
        snackbar_text.setTypeface(mTypeface);
        snackbar_text.setTextSize(16);
        snackbar_text.setMaxLines(10);
        final Button snackbar_button = snackbar.getView().findViewById(R.id.snackbar_action);
        snackbar_button.setTypeface(mTypeface);
        snackbar_button.setTextSize(16);
        snackbar_button.setMaxLines(10);
        snackbar.show();
    }
}
