/*
 * Runs a background loop that sends queued byte commands to the connected module one at a time,
 * paced by MainActivity's shared lastMessageReceived flag. addToQueue appends a command, returns
 * its ID and releases a semaphore to wake the worker. The worker sends the head command, passes
 * its ID to the caller's callback and then removes it. stopAsyncTask cancels the task and releases
 * the semaphore so that a waiting worker can leave the loop. When the device is reported as not
 * connected, queued commands are dropped without being sent or reported.
 */
package com.alnenix.icarusblue.async;

import android.os.AsyncTask;
import android.util.Log;

import com.alnenix.icarusblue.Functions;
import com.alnenix.icarusblue.MainActivity;
import com.alnenix.icarusblue.interfaces.BluetoothSendTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;

public class AsyncBluetoothSendTask extends AsyncTask<String, Integer, Integer> {
    private final String TAG = "AsyncBluetoothSendTask";

    // Filled on the UI thread and drained on the worker thread.
    public List<BluetoothQueueCommand> commandList = Collections.synchronizedList(new ArrayList<BluetoothQueueCommand>());
    /**
     * The semaphore starts with one permit, so the worker's first acquire passes at once, and each
     * addToQueue adds one more permit.
     */
    private final Semaphore lock = new Semaphore(1);


    /**
     * Holds the last ID handed out, starting from 1; for example, the call that returns 100000
     * resets the counter to 0, so the next call returns 1.
     */
    private int sendID = 0;

    public int addToQueue(byte[] data, BluetoothSendTask bluetoothSendTask) {
        BluetoothQueueCommand item = new BluetoothQueueCommand();
        item.send_data = data;
        item.bluetoothSendTask = bluetoothSendTask;
        commandList.add(item);
        item.sendID = ++this.sendID;

        Log.d(TAG, "addToQueue()    sendID: " + item.sendID);

        // The release comes after the add, so the new item is already in the list when the worker
        // wakes.
        lock.release();
        if (this.sendID > 99999) {
            this.sendID = 0;
        }
        return item.sendID;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        Log.d(TAG, "onCancelled()");
    }

    public void stopAsyncTask(){
        cancel(true);
        // cancel alone does not wake a worker blocked in acquire; the extra permit lets it reach
        // the isCancelled check and exit.
        lock.release();
    }

    @Override
    protected Integer doInBackground(String... params) {

        try {
            do {
                lock.acquire();
                // The queue is drained until it is empty or the task is cancelled, and then the
                // worker goes back to waiting on the semaphore.
                while (commandList.size() > 0 && !isCancelled()) {
                    // While connected, the loop spins until lastMessageReceived is set or the task
                    // is cancelled, so at most one command is in flight.
                    if(MainActivity.DeviceConnected_flg){
                        if(MainActivity.lastMessageReceived){
                            // send command
                            MainActivity.lastMessageReceived = false;
                            // The head command is read, sent and reported before it is removed, so
                            // addToQueue can append at the tail while a send is in progress.
                            BluetoothQueueCommand item = commandList.get(0);
                            Functions.SendToModuleArray(item.send_data);
                            // inform caller, that task is finished
                            if (item.bluetoothSendTask != null) {
                                item.bluetoothSendTask.onSendTaskFinished(item.sendID);
                            }
                            Log.d(TAG, "sending task finished    sendID: " + item.sendID+" Send_Package_cnt: "+MainActivity.Send_Package_cnt+" Receive_Package_cnt: "+MainActivity.Receive_Package_cnt);
                            commandList.remove(0);
                        }
                    }else{
                        // Everything queued is dropped, including items added in the meantime, and
                        // no callback runs for them.
                        commandList.clear();
                    }
                }
                if (isCancelled()){
                    Log.d(TAG, "isCancelled()");
                    break;
                }
            } while (true);
        } catch (Throwable err) {
            Log.e(TAG, err.toString());
        }
        Log.d(TAG, "doInBackground");
        return 0;
    }
}
