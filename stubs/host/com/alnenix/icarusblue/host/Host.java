/*
 * Robolectric as the app's host: what Android itself does for the app here (permissions granted,
 * Bluetooth on, UartService bound, each started activity launched over the one below, which
 * pauses, and the finished one ended, the one below it resumed),
 * real time and the main looper run together, and a plain-text print of the screen.
 */
package com.alnenix.icarusblue.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alnenix.icarusblue.R;
import com.alnenix.icarusblue.StartupActivity;
import com.alnenix.icarusblue.UartService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

public class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    public final List<ActivityController<? extends Activity>> activities = new ArrayList<>();

    public Host() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        UartService service = Robolectric.setupService(UartService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UartService.class), service.onBind(null));
    }

    /** Starts the app from its launcher activity. */
    public Activity start() {
        return launch(Robolectric.buildActivity(StartupActivity.class));
    }

    /**
     * Pauses and stops the activity below before the new one is set up, whereas Android stops it
     * only after the new one has resumed; an activity that is already finishing is only paused
     * here.
     */
    public Activity launch(ActivityController<? extends Activity> controller) {
        if (!activities.isEmpty()) {
            activities.get(activities.size() - 1).pause();
            if (!top().isFinishing()) {
                activities.get(activities.size() - 1).stop();
            }
        }
        activities.add(controller);
        return controller.setup().get();
    }

    /** The activity on top. */
    public Activity top() {
        return activities.get(activities.size() - 1).get();
    }

    /** Runs the app for ms milliseconds of real time, the main looper's clock kept in step. */
    public void run(long ms) {
        runUntil(() -> false, ms);
    }

    /** Runs the app until done holds, for timeoutMs at most; answers done. */
    public boolean runUntil(BooleanSupplier done, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            // The looper's clock advances 10 ms per step however long the sleep really took, so
            // posted delays run by step count, unlike Android, where they follow the device's
            // uptime.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            follow();
        }
        return true;
    }

    /** Does what Android does with startActivity and finish. */
    private void follow() {
        for (int i = 0; i < activities.size(); i++) {
            Activity activity = activities.get(i).get();
            Intent next = shadowOf(activity).getNextStartedActivity();
            // Only intents naming a component in this app are followed; implicit intents and other
            // apps' activities are dropped, where Android would resolve and start them.
            if (next != null && next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                try {
                    Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                    launch(Robolectric.buildActivity(type, next));
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (activities.get(i).get().isFinishing() && !activities.get(i).get().isDestroyed()) {
                boolean wasTop = i == activities.size() - 1;
                ActivityController<? extends Activity> finished = activities.remove(i);
                (wasTop ? finished.pause() : finished).stop().destroy();
                if (wasTop && !activities.isEmpty()) {
                    activities.get(activities.size() - 1).restart().resume();
                }
            }
        }
    }

    /** Ends every activity still running. */
    public void stop() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = activities.remove(i);
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The dialog on top, or null. */
    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The visible texts of the top activity's screen, in layout order. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        collect(top().getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** What the screen shows, as text. */
    public String screen() {
        Activity activity = top();
        StringBuilder out = new StringBuilder("Activity: " + activity.getClass().getSimpleName() + "\n");
        android.app.Fragment fragment = activity.getFragmentManager().findFragmentById(R.id.frame_container);
        if (fragment != null) {
            out.append("Screen: ").append(fragment.getClass().getSimpleName()).append("\n");
        }
        out.append("Texts: ").append(texts()).append("\n");
        Dialog dialog = dialog();
        if (dialog instanceof AlertDialog) {
            List<String> dialogTexts = new ArrayList<>();
            collect(dialog.getWindow().getDecorView(), dialogTexts);
            out.append("Dialog: ").append(dialogTexts).append("\n");
        }
        return out.toString();
    }
}
