/*
 * Checks the app's uncaught-exception handler. It is expected to write LOG.IBtxt into the branded
 * folder on external storage and then pass the exception to the handler installed before it. Each
 * test installs a recording handler before host.start(), so the app's handler is expected to chain
 * to it. passedOn[0] captures what reaches that recording handler.
 */
package com.alnenix.icarusblue;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.alnenix.icarusblue.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/**
 * Job 10, crash log.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashLogTest {
    @Test
    public void uncaughtExceptionWritesLogAndReachesPreviousHandler() throws Exception {
        Throwable[] passedOn = new Throwable[1];
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn[0] = e);
        Host host = new Host();
        host.start();
        File folder = new File(Environment.getExternalStorageDirectory(), host.app.getString(R.string.BrandedXML_filePath));
        // The folder must exist before the crash; mkdirs returns false when it is already there,
        // which also passes.
        assertTrue(folder.mkdirs() || folder.isDirectory());

        RuntimeException crash = new RuntimeException("test crash");
        // Calls the handler directly instead of throwing, so the test thread keeps running and can
        // read the log.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

        String log = new String(Files.readAllBytes(new File(folder, "LOG.IBtxt").toPath()));
        assertTrue(log, log.contains("Line Message = test crash"));
        assertTrue(log.contains("Version = 21.801.086"));
        assertTrue(log.contains("StartupActivity"));
        // The very same exception object must reach the previous handler.
        assertSame(crash, passedOn[0]);
        host.stop();
    }

    @Test
    public void failedLogWriteOnWorkerThreadStillReachesPreviousHandler() throws Exception {
        Throwable[] passedOn = new Throwable[1];
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn[0] = e);
        Host host = new Host();
        host.start();

        RuntimeException crash = new RuntimeException("worker crash");
        // This test creates no log folder and calls the handler from another thread. The failed
        // write must show a toast and still pass the exception on.
        Thread worker = new Thread(() -> Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash));
        worker.start();
        // Joined so the handler has finished before the assertions run.
        worker.join();

        assertSame(crash, passedOn[0]);
        assertTrue(ShadowToast.showedToast("Writing logfile failed"));
        host.stop();
    }
}
