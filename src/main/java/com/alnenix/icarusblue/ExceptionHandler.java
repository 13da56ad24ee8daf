/*
 * An uncaught-exception handler. It shows a shutdown toast, dumps the current logcat buffer plus
 * details of the throwable into a file on external storage, and then passes the crash on to the
 * handler that was the default when it was built. If writing the file fails, a second toast
 * reports it. The constructor captures that previous handler, the version name and the folder name
 * from a string resource.
 */
package com.alnenix.icarusblue;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.alnenix.navigationdrawer.BuildConfig;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

class ExceptionHandler implements Thread.UncaughtExceptionHandler {

    private Activity app;
    private Thread.UncaughtExceptionHandler defaultUEH;
    /**
     * Static, so each new instance overwrites these for all instances.
     */
    private static String appVersion;
    private static String SavePath;

    ExceptionHandler(Activity app) {
        Log.d("ExceptionHandler", "                            ExceptionHandler");
        // Captured at construction. If this handler were already the default when another instance
        // was built, that instance would end by calling a handler of this type.
        this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        this.app = app;
        appVersion = BuildConfig.VERSION_NAME;
        SavePath =  app.getResources().getString(R.string.BrandedXML_filePath);
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        Log.d("ExceptionHandler", "                            uncaughtException");

        Process process = null;
        StringBuilder log = new StringBuilder();
        BufferedReader bufferedReader = null;
        BufferedWriter buffwr_exp = null;

            // The toast runs on its own thread with its own Looper, because the crashing thread
            // may be the UI thread, which will not return to its loop. Looper.loop does not
            // return, so this thread lives until the process ends.
            new Thread() {
                @Override
                public void run() {
                    Looper.prepare();
                    Toast toast = Toast.makeText(app, "Unhandled exception.\n\n App will shut down....", Toast.LENGTH_LONG);
                    toast.setGravity( Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 50);
                    toast.show();
                    Looper.loop();
                }
            }.start();

        try {
            // "logcat -d" dumps the current buffer and exits, so the read loop reaches end of
            // stream.
            process = Runtime.getRuntime().exec("logcat -d");

            bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));

            String line;
            while ((line = bufferedReader.readLine()) != null) {
                log.append(line + "\n\n");
            }

                   // Writes to external storage root, then SavePath, then LOG.IBtxt. FileWriter
                   // without the append flag replaces any earlier log.
                   FileWriter fw_exp = new FileWriter(Environment.getExternalStorageDirectory().getAbsolutePath() + "/"+SavePath+"/LOG.IBtxt");
                    buffwr_exp = new BufferedWriter(fw_exp);

            buffwr_exp.append(log.toString());

            buffwr_exp.append("Line Message = ").append(e.getMessage()).append("\n\n");

            buffwr_exp.append(e.toString()).append("\n\n");
            // Any exception in this block, an empty stack trace included, skips the rest of the
            // report and leads to the toast below; what was written is still closed into the file.
            buffwr_exp.append("ClassName = ").append(e.getStackTrace()[0].getClassName()).append("\n\n");
            buffwr_exp.append("MethodName = " + e.getStackTrace()[0].getMethodName() + "\n\n");
            buffwr_exp.append("Line number = " + e.getStackTrace()[0].getLineNumber() + "\n\n");
            buffwr_exp.append("exception Cause = " + e.getCause() + "\n\n");
            buffwr_exp.append("Version = " + appVersion + "\n\n");
            buffwr_exp.append(
                    "=============================================================================================================================\n\n");

            buffwr_exp.close();
        } catch (Exception writeError) {
            // A crashing worker thread may have no Looper, which a toast needs.
            if (Looper.myLooper() == null)
                Looper.prepare();
            Toast toast = Toast.makeText(app, "Writing logfile failed", Toast.LENGTH_LONG);
            toast.setGravity( Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 50);
            toast.show();
          } finally {
            try {
                if (buffwr_exp != null)
                    buffwr_exp.close();
            } catch (IOException ignored) {
            }
          }

        // Runs after both success and failure of the logging, so the previous default handler
        // always gets the crash.
        defaultUEH.uncaughtException(t, e);

        Log.d("ExceptionHandler", "                            Done");

    }
}
