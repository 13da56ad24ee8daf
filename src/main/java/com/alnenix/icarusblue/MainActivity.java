/*
 * Hosts the drawer screens and runs the link to one receiver. onCreate starts the send queue,
 * binds UartService and picks the first screen from the launching intent's extras.
 * RestartConnect_tmr drives a 100 ms state machine that connects, queues the version, config and
 * memory requests, and shows the saved screen once the queue is empty and the last reply is in.
 * UartService calls onLinkUp, onLinkLost and onFrameReceived, which fill the public static fields
 * the fragments read. A firmware update chains itself: each accepted part queues the next, and the
 * last one queues the stop.
 */
package com.alnenix.icarusblue;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.alnenix.icarusblue.adapter.NavDrawerItem;
import com.alnenix.icarusblue.adapter.NavDrawerListAdapter;
import com.alnenix.icarusblue.async.AsyncBluetoothSendTask;
import com.alnenix.icarusblue.bluetoothscan.BluetoothScanItemFound;
import com.alnenix.icarusblue.interfaces.BluetoothSendTask;
import com.alnenix.icarusblue.interfaces.IOnFocusListenable;
import com.alnenix.icarusblue.receivers.Receivers;
import com.alnenix.icarusblue.receivers.XMLDOMParserInternal;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Main screen: a drawer with the app's screens, the link to the connected receiver and the state
 * the fragments share. Frames to the receiver go through asyncBluetoothSendTask, one at a time,
 * each after the reply to the previous one; every reply sets lastMessageReceived.
 *
 * Requests and the receiver's replies (ASCII unless said):
 * "V" -> "V,model,softwareNr,bootloader,software,firmware", model "P" for PLUS, else "4";
 * "1C".."4C" -> "1C".."4C" + 16 bytes, the button's config record; "1c".."4c" + 16 bytes writes
 * it (every byte with bit 0x20 set), answered with the record as stored;
 * 'M', 0x20 + row -> 'M', 0x20 + row + 16 bytes, memory row 0..8; 'm', 0x20 + row + 16 writes it;
 * "D1" / "D0" opens / closes the output stream, answered alike;
 * 'A','D', outputs 1-4, '0', outputs 5-8, ..., package counter at 19 -> 'A','S', outputs 1-4, '0',
 * outputs 5-8, voltage in tenths as three digits, the package counter, 0x30 | echo bits of buttons
 * 1-4, 0x30 | echo bits of buttons 5-8;
 * "OB" bootloader, "OS" start programming, "OE" stop programming -> answered alike;
 * "OP" + part as four hex digits + its Intel HEX record -> "OA" + part (taken) or "ON" + part.
 */
public class MainActivity extends Activity implements BluetoothSendTask {
    private static final String TAG = "MainActivity";

    public static Receivers receivers = new Receivers();
    public static XMLDOMParserInternal xmlParser;
    public static BluetoothScanItemFound bluetoothScanItemFound;
    /**
     * Null until the binding in onCreate completes and again after the service disconnects.
     * Connect step 0 waits while it is null.
     */
    public static UartService mService;
    public static AsyncBluetoothSendTask asyncBluetoothSendTask;
    /**
     * Always this activity once onCreate has run; every queued frame reports to its
     * onSendTaskFinished.
     */
    public static BluetoothSendTask asyncContext;
    /**
     * Lets the static timer and service callbacks reach the live activity. It is null while none
     * exists, and the ticks and a link loss then do nothing.
     */
    private static MainActivity instance;

    public static String deviceAddress = "";
    public static String deviceName = "";
    public static String ConnectedDeviceAddress = "";
    public static String ConnectedDeviceName = "";
    /**
     * These flags are volatile so that a write made on one thread is seen at once on the others.
     */
    public static volatile boolean DeviceConnected_flg = false;
    public static volatile boolean DeviceDisconnected = false;
    /**
     * While true, a link loss does not restart the connect sequence. Step 0 sets it and only a
     * successful step 2 clears it.
     */
    public static volatile boolean Wanted_Disconnect = false;
    /**
     * Set on every received frame; connect step 2 waits for it together with an empty queue.
     */
    public static volatile boolean lastMessageReceived = true;
    /**
     * Both counters are bytes and wrap. Receive_Package_cnt holds the counter the receiver echoed
     * back in its last 'A','S' reply.
     */
    public static byte Send_Package_cnt = 0;
    public static byte Receive_Package_cnt = 0;
    public static boolean Output1_flg, Output2_flg, Output3_flg, Output4_flg, Output5_flg, Output6_flg, Output7_flg, Output8_flg;
    public static boolean Button1_Echo_flg, Button2_Echo_flg, Button3_Echo_flg, Button4_Echo_flg, Button5_Echo_flg, Button6_Echo_flg, Button7_Echo_flg, Button8_Echo_flg;
    /**
     * Volts, from the three-digit tenths field: "126" gives 12.6.
     */
    public static double Voltage_Value = 0;
    /**
     * Each holds a whole 18-byte reply, header included. ClearConfigs fills them with spaces
     * (0x20).
     */
    public static byte[] Button1ConfigReceive = new byte[18];
    public static byte[] Button2ConfigReceive = new byte[18];
    public static byte[] Button3ConfigReceive = new byte[18];
    public static byte[] Button4ConfigReceive = new byte[18];
    public static byte[] Button1NameReceive = new byte[18];
    public static byte[] Button2NameReceive = new byte[18];
    public static byte[] Button3NameReceive = new byte[18];
    public static byte[] Button4NameReceive = new byte[18];
    public static byte[] ReceivePassword_Array = new byte[18];
    /**
     * Rows 0 to 8, indexed by the second byte of the 'M' reply minus 0x20.
     */
    public static byte[][] MemReceive = new byte[9][18];
    public static boolean IcarusBluePLUS_Connected_flg = false;
    public static int Connected_APP_SoftwareNr = 0;
    public static String BootloaderSW = "";
    public static String IcarusBlueSW = "";
    public static String IcarusBlueFrmwr = "";
    /**
     * The drawer position of the shown screen; 100 is Home, 6 the teach sequence.
     */
    public static int LastDisplayView = 100;
    /**
     * Step of the connect sequence: 0 connect, 1 wait for the link, 2 wait for the records, 200
     * failed, 202 failed and handed to the device manager, which then scans.
     */
    public static int Connect_tmr_Step = 0;
    /**
     * Ticks since the current step began. 100 ticks at 100 ms are about 10 seconds.
     */
    private static int Connect_tmr_value = 0;
    /**
     * Null when no sequence runs; RestartConnect_tmr only creates a timer when there is none.
     */
    private static Timer Connect_tmr;
    public static int DeviceCounter = 0;
    public static boolean DeviceManager_SearchCompletedFromStartupActivity = false;
    public static boolean GoToDeviceLearnManager_flg = false;
    public static boolean GritActivity = false;
    public static int TryToGetConnectDataReply = 0;
    /**
     * Icon number n shows ImageIDs[n - 1], so 1 to 24 are valid.
     */
    public static int[] ImageIDs = {
            R.drawable.icon_01, R.drawable.icon_02, R.drawable.icon_03, R.drawable.icon_04, R.drawable.icon_05, R.drawable.icon_06,
            R.drawable.icon_07, R.drawable.icon_08, R.drawable.icon_09, R.drawable.icon_10, R.drawable.icon_11, R.drawable.icon_12,
            R.drawable.icon_13, R.drawable.icon_14, R.drawable.icon_15, R.drawable.icon_16, R.drawable.icon_17, R.drawable.icon_18,
            R.drawable.icon_19, R.drawable.icon_20, R.drawable.icon_21, R.drawable.icon_22, R.drawable.icon_23, R.drawable.icon_24};

    public static boolean OTAP_ModuleInBootloader_Received = false;
    public static boolean OTAP_ModuleStartProgramming_Received = false;
    public static boolean OTAP_ModuleStopProgramming_Send = false;
    /**
     * The part whose acceptance is awaited. onFrameReceived moves it on and stops once it reaches
     * OTAP_TotalHexPartCounter.
     */
    public static int OTAP_HexPartSendCounter = 0;
    public static int OTAP_TotalHexPartCounter = 0;

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private String[] navMenuTitles;

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // The binder is cast to UartService.LocalBinder, so the bound service must be
            // UartService itself.
            mService = ((UartService.LocalBinder) rawBinder).getService();
            Log.d(TAG, "onServiceConnected() mService= " + mService);
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            mService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        instance = this;
        asyncContext = this;

        navMenuTitles = new String[]{getString(R.string.nav_home), getString(R.string.nav_device_manager),
                getString(R.string.nav_teach), getString(R.string.nav_rx_update), getString(R.string.nav_about)};
        ArrayList<NavDrawerItem> navDrawerItems = new ArrayList<>();
        for (String title : navMenuTitles) {
            navDrawerItems.add(new NavDrawerItem(title, R.mipmap.ic_menu));
        }
        mDrawerLayout = findViewById(R.id.drawer_layout);
        mDrawerList = findViewById(R.id.list_slidermenu);
        mDrawerList.setAdapter(new NavDrawerListAdapter(getApplicationContext(), navDrawerItems));
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Drawer row 0 is Home, which displayView knows as 100.
                displayView(position == 0 ? 100 : position);
            }
        });
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setLogo(R.mipmap.ic_menu);
        }

        asyncBluetoothSendTask = new AsyncBluetoothSendTask();
        // The thread pool is used so that this task, which runs until stopAsyncTask in onDestroy,
        // does not hold up other AsyncTasks on the default serial executor.
        asyncBluetoothSendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // Binding completes later, so connect step 0 may tick several times with mService still
        // null.
        bindService(new Intent(this, UartService.class), mServiceConnection, BIND_AUTO_CREATE);

        Bundle extras = getIntent().getExtras();
        // The extras are checked in this order: the learn manager first, then the device manager,
        // then a device to connect to. With none of them, Home is shown.
        if (extras != null && extras.getBoolean("GoToDeviceLearnManager")) {
            displayView(2);
        } else if (extras != null && extras.getBoolean("GoToDeviceManager_flg")) {
            DeviceManager_SearchCompletedFromStartupActivity = extras.getBoolean("DeviceManager_SearchCompletedFromStartupActivity");
            DeviceCounter = extras.getInt("DeviceCounter");
            displayView(1);
        } else if (extras != null && extras.getString("deviceAddress") != null) {
            deviceAddress = extras.getString("deviceAddress");
            deviceName = extras.getString("deviceName");
            // Home is the screen shown once the connect sequence has fetched the records.
            LastDisplayView = 100;
            RestartConnect_tmr(0);
        } else {
            displayView(100);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from the icon picker: Home is built again to show the new icon.
        if (GritActivity) {
            // The flag is cleared first, so a later onResume does not rebuild the screen again.
            GritActivity = false;
            displayView(LastDisplayView);
        }
    }

    @Override
    protected void onDestroy() {
        // The timer is stopped first so no tick runs against a destroyed activity.
        // Wanted_Disconnect is then set before disconnect so onLinkLost does not start a new
        // sequence.
        stopConnect_tmr();
        asyncBluetoothSendTask.stopAsyncTask();
        if (mService != null) {
            Wanted_Disconnect = true;
            mService.disconnect();
        }
        unbindService(mServiceConnection);
        // A newer activity may already have replaced instance; only our own reference is cleared.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Fragment fragment = getFragmentManager().findFragmentById(R.id.frame_container);
        // Only fragments that implement IOnFocusListenable receive focus changes.
        if (fragment instanceof IOnFocusListenable) {
            ((IOnFocusListenable) fragment).onWindowFocusChanged(hasFocus);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's home icon toggles the drawer instead of navigating up.
        if (item.getItemId() == android.R.id.home) {
            if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                mDrawerLayout.closeDrawer(GravityCompat.START);
            } else {
                mDrawerLayout.openDrawer(GravityCompat.START);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSendTaskFinished(int sendID) {
        // Finished sends are only logged here; connect progress is tracked through
        // lastMessageReceived and the queue instead.
        Log.d(TAG, "onSendTaskFinished() sendID: " + sendID);
    }

    /**
     * Shows the screen of a drawer position (100 is Home, 6 the teach sequence).
     */
    public void displayView(int position) {
        Fragment fragment;
        switch (position) {
            case 1: fragment = new DeviceManagerFragment(); break;
            case 2: fragment = new DeviceLearnManagerFragment(); break;
            case 3: fragment = new RxUpdate_Fragment(); break;
            case 4: fragment = new AboutFragment(); break;
            case 6: fragment = new AanleerFragment(); break;
            // Any other position, including 0 and 5, shows Home and is stored as 100.
            default: fragment = new HomeFragment(); position = 100; break;
        }
        LastDisplayView = position;
        // The shown screen is removed before the next one is added, so that its onPause runs
        // before the next one's onResume: the screens hand the scan listener on in these.
        Fragment shown = getFragmentManager().findFragmentById(R.id.frame_container);
        if (shown != null) {
            // commitNow removes the old screen synchronously, before the add below is committed.
            getFragmentManager().beginTransaction().remove(shown).commitNow();
        }
        getFragmentManager().beginTransaction().add(R.id.frame_container, fragment).commit();
        int drawerPosition = position == 100 ? 0 : position;
        // There are five titles, so position 6, the teach sequence, keeps the current title and
        // checked row.
        if (drawerPosition < navMenuTitles.length) {
            mDrawerList.setItemChecked(drawerPosition, true);
            setTitle(navMenuTitles[drawerPosition]);
        }
        mDrawerLayout.closeDrawer(mDrawerList);
    }

    /**
     * (Re)starts the connect sequence at step for deviceAddress, ticking every 100 ms.
     */
    public static void RestartConnect_tmr(int step) {
        Connect_tmr_Step = step;
        Connect_tmr_value = 0;
        if (Connect_tmr == null) {
            Connect_tmr = new Timer();
            Connect_tmr.schedule(new TimerTask() {
                @Override
                public void run() {
                    MainActivity activity = instance;
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                HandleConnect_tmr();
                            }
                        });
                    }
                }
            }, 500, 100);
        }
    }

    private static void stopConnect_tmr() {
        if (Connect_tmr != null) {
            Connect_tmr.cancel();
            Connect_tmr = null;
        }
    }

    private static void HandleConnect_tmr() {
        // A tick already posted to the UI thread may run after stopConnect_tmr, so it checks the
        // timer again.
        if (Connect_tmr == null || instance == null) {
            return;
        }
        Connect_tmr_value++;
        switch (Connect_tmr_Step) {
            case 0:
                // A pending request for the learn manager takes precedence and ends the sequence
                // without connecting.
                if (GoToDeviceLearnManager_flg) {
                    GoToDeviceLearnManager_flg = false;
                    stopConnect_tmr();
                    instance.displayView(2);
                    break;
                }
                // Set so that closing an old link, or a failed attempt, does not restart the
                // sequence through onLinkLost.
                Wanted_Disconnect = true;
                if (mService == null) {
                    break;
                }
                // An earlier link is closed first; its loss is seen before connecting again.
                if (DeviceConnected_flg) {
                    // Later ticks stay in step 0 and connect once onLinkLost has cleared
                    // DeviceConnected_flg.
                    mService.disconnect();
                    break;
                }
                // Clears the old receiver's records so no screen shows them for the new one.
                ClearConfigs(true);
                DeviceDisconnected = false;
                mService.connect(deviceAddress);
                Connect_tmr_Step = 1;
                Connect_tmr_value = 0;
                break;
            case 1:
                if (DeviceConnected_flg) {
                    lastMessageReceived = true;
                    // The second byte of each 'M' request is 0x20 plus the row. ' ', '"', '#',
                    // '$', '%' and '(' ask for rows 0, 2, 3, 4, 5 and 8, and rows 2 to 5 carry
                    // buttons 5 to 8.
                    String[] requests = {"V", "1C", "2C", "3C", "4C", "M ", "M\"", "M#", "M$", "M%", "M("};
                    for (String request : requests) {
                        asyncBluetoothSendTask.addToQueue(request.getBytes(StandardCharsets.US_ASCII), asyncContext);
                    }
                    Connect_tmr_Step = 2;
                    Connect_tmr_value = 0;
                } else if (Connect_tmr_value > 100) {
                    ConnectFailed();
                }
                break;
            case 2:
                // Fails on a lost link, or if the replies take more than about 10 seconds.
                if (!DeviceConnected_flg || Connect_tmr_value > 100) {
                    ConnectFailed();
                } else if (asyncBluetoothSendTask.commandList.isEmpty() && lastMessageReceived) {
                    stopConnect_tmr();
                    // From here on, a link the app did not close restarts the sequence.
                    Wanted_Disconnect = false;
                    instance.displayView(LastDisplayView);
                }
                break;
        }
    }

    /**
     * Step 200 holds until the user confirms; the button then sets 202 and opens the device
     * manager. The dialog cannot be cancelled, so the button is the only way out.
     */
    private static void ConnectFailed() {
        stopConnect_tmr();
        Connect_tmr_Step = 200;
        if (DeviceConnected_flg) {
            // Wanted_Disconnect is still true from step 0, so this close does not start a new
            // sequence.
            mService.disconnect();
        }
        AlertDialog.Builder builder = new AlertBuilder(instance);
        builder.setTitle(R.string.MainActivity_ConnectionFail_Title);
        builder.setMessage(R.string.MainActivity_ConnectionFail_Message);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.MainActivity_ConnectionFail_Posbtn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Connect_tmr_Step = 202;
                instance.displayView(1);
            }
        });
        builder.show();
    }

    /**
     * UartService: notifications of the receiver are enabled, frames can flow.
     */
    static void onLinkUp() {
        Log.d(TAG, "onLinkUp() " + deviceAddress);
        // The target becomes the connected device. Connect step 1 sees DeviceConnected_flg on its
        // next tick.
        ConnectedDeviceAddress = deviceAddress;
        ConnectedDeviceName = deviceName;
        DeviceDisconnected = false;
        lastMessageReceived = true;
        DeviceConnected_flg = true;
    }

    /**
     * UartService: the link is down, or a connection could not be made. A loss the app did not
     * ask for starts the connect sequence again.
     */
    static void onLinkLost() {
        Log.d(TAG, "onLinkLost() Wanted_Disconnect: " + Wanted_Disconnect);
        DeviceConnected_flg = false;
        DeviceDisconnected = true;
        ConnectedDeviceAddress = "";
        // Outputs are cleared so no screen shows a stale on state.
        Output1_flg = Output2_flg = Output3_flg = Output4_flg = Output5_flg = Output6_flg = Output7_flg = Output8_flg = false;
        // With no activity alive there is nothing to reconnect for.
        if (!Wanted_Disconnect && instance != null) {
            RestartConnect_tmr(0);
        }
    }

    /**
     * UartService: one frame from the receiver.
     */
    static void onFrameReceived(byte[] frame) {
        // Set before the length check, so even a short frame counts as the reply the queue waits
        // for.
        lastMessageReceived = true;
        if (frame == null || frame.length < 2) {
            return;
        }
        // The copy is cut or zero-padded to exactly 18 bytes, so the fixed offsets below stay in
        // range.
        byte[] record = Arrays.copyOf(frame, 18);
        if (frame[1] == 'C' && frame[0] >= '1' && frame[0] <= '4') {
            byte[][] configs = {Button1ConfigReceive, Button2ConfigReceive, Button3ConfigReceive, Button4ConfigReceive};
            // '1' to '4' pick index 0 to 3; setButtonConfig gets the button number 1 to 4.
            System.arraycopy(record, 0, configs[frame[0] - '1'], 0, 18);
            ButtonManagerFragment.setButtonConfig(frame[0] - '0', record);
        } else if (frame[0] == 'M' && frame[1] >= 0x20 && frame[1] <= 0x28) {
            int row = frame[1] - 0x20;
            System.arraycopy(record, 0, MemReceive[row], 0, 18);
            // Row 2 is button 5, up to row 5 for button 8.
            if (row >= 2 && row <= 5) {
                ButtonManagerFragment.setButtonConfig(row + 3, record);
            }
        } else if (frame[0] == 'A' && frame[1] == 'S') {
            // Bytes 2 to 5 are outputs 1 to 4, byte 6 is the '0' separator, and bytes 7 to 10 are
            // outputs 5 to 8.
            Output1_flg = record[2] == '1';
            Output2_flg = record[3] == '1';
            Output3_flg = record[4] == '1';
            Output4_flg = record[5] == '1';
            Output5_flg = record[7] == '1';
            Output6_flg = record[8] == '1';
            Output7_flg = record[9] == '1';
            Output8_flg = record[10] == '1';
            // Three ASCII digits in tenths: "126" gives 12.6.
            Voltage_Value = Integer.parseInt(new String(record, 11, 3, StandardCharsets.US_ASCII)) / 10.0;
            Receive_Package_cnt = record[14];
            // Only the low four bits are read, so the 0x30 base of each echo byte is ignored.
            Button1_Echo_flg = (record[15] & 0x01) > 0;
            Button2_Echo_flg = (record[15] & 0x02) > 0;
            Button3_Echo_flg = (record[15] & 0x04) > 0;
            Button4_Echo_flg = (record[15] & 0x08) > 0;
            Button5_Echo_flg = (record[16] & 0x01) > 0;
            Button6_Echo_flg = (record[16] & 0x02) > 0;
            Button7_Echo_flg = (record[16] & 0x04) > 0;
            Button8_Echo_flg = (record[16] & 0x08) > 0;
        } else if (frame[0] == 'V') {
            // For example, "V,P,12,..." marks a PLUS model with software number 12.
            String[] versions = new String(frame, StandardCharsets.US_ASCII).split(",");
            IcarusBluePLUS_Connected_flg = versions[1].equals("P");
            Connected_APP_SoftwareNr = Integer.parseInt(versions[2]);
            BootloaderSW = versions[3];
            IcarusBlueSW = versions[4];
            IcarusBlueFrmwr = versions[5];
        } else if (frame[0] == 'O') {
            if (frame[1] == 'B') {
                OTAP_ModuleInBootloader_Received = true;
            } else if (frame[1] == 'S') {
                OTAP_ModuleStartProgramming_Received = true;
            } else if (frame[1] == 'A' && Integer.parseInt(new String(frame, 2, 4, StandardCharsets.US_ASCII), 16) == OTAP_HexPartSendCounter) {
                // A taken part moves the update on: the next part, or after the last the stop.
                OTAP_HexPartSendCounter++;
                // Only the awaited part number moves the update on; repeated or other numbers, and
                // "ON" replies, change nothing here.
                if (OTAP_HexPartSendCounter < OTAP_TotalHexPartCounter) {
                    OTAP_ProgrammingHex(OTAP_HexPartSendCounter);
                } else if (!OTAP_ModuleStopProgramming_Send) {
                    asyncBluetoothSendTask.addToQueue("OE".getBytes(StandardCharsets.US_ASCII), asyncContext);
                    OTAP_ModuleStopProgramming_Send = true;
                }
            }
        }
    }

    /**
     * Opens or closes the receiver's output stream; tag names the caller for the log.
     */
    public static void ConnectData(boolean open, String tag) {
        Log.d(TAG, "ConnectData(" + open + ") from " + tag);
        // Nothing is queued while no receiver is connected.
        if (DeviceConnected_flg) {
            asyncBluetoothSendTask.addToQueue((open ? "D1" : "D0").getBytes(StandardCharsets.US_ASCII), asyncContext);
        }
    }

    public static void ClearSendArray(byte[] SendArray) {
        // Every byte becomes ASCII '0' (0x30), the idle value of each field.
        Arrays.fill(SendArray, (byte) 0x30);
    }

    /**
     * Forgets the received config and memory records and outputs; with clearVersions also the
     * receiver's versions and model.
     */
    public static void ClearConfigs(boolean clearVersions) {
        for (byte[] record : new byte[][]{Button1ConfigReceive, Button2ConfigReceive, Button3ConfigReceive, Button4ConfigReceive}) {
            Arrays.fill(record, (byte) 0x20);
        }
        for (byte[] row : MemReceive) {
            Arrays.fill(row, (byte) 0x20);
        }
        Output1_flg = Output2_flg = Output3_flg = Output4_flg = Output5_flg = Output6_flg = Output7_flg = Output8_flg = false;
        if (clearVersions) {
            IcarusBluePLUS_Connected_flg = false;
            Connected_APP_SoftwareNr = 0;
            BootloaderSW = IcarusBlueSW = IcarusBlueFrmwr = "";
        }
    }

    /**
     * Shows icon IconNr (1 = ImageIDs[0]) on the button, or no icon for a number outside the list
     * or when show is false.
     */
    public static void ChangeIconButton(ImageButton button, short IconNr, boolean show, String tag) {
        Log.d(TAG, "ChangeIconButton(" + IconNr + ") from " + tag);
        // Icon 0, a negative number or anything above 24 shows a transparent image.
        if (show && IconNr >= 1 && IconNr <= ImageIDs.length) {
            button.setImageResource(ImageIDs[IconNr - 1]);
        } else {
            button.setImageResource(android.R.color.transparent);
        }
    }

    public static void OTAP_GoToBootloader() {
        asyncBluetoothSendTask.addToQueue("OB".getBytes(StandardCharsets.US_ASCII), asyncContext);
    }

    public static void OTAP_StartProgramming() {
        asyncBluetoothSendTask.addToQueue("OS".getBytes(StandardCharsets.US_ASCII), asyncContext);
    }

    /**
     * Sends part number part of the image for the connected model.
     */
    public static void OTAP_ProgrammingHex(int part) {
        // The image follows the model reported in the "V" reply, so that reply must have arrived
        // before an update starts.
        String[] image = IcarusBluePLUS_Connected_flg ? HexFileData.HexFileDataPLUS : HexFileData.HexFileData;
        if (part < image.length) {
            // The part number is four upper-case hex digits: part 26 gives "OP001A" followed by
            // its record. A part past the end of the image sends nothing.
            String frame = String.format("OP%04X%s", part, image[part]);
            asyncBluetoothSendTask.addToQueue(frame.getBytes(StandardCharsets.US_ASCII), asyncContext);
        }
    }
}
