/*
 * Base class for every test here. It runs them with HostRunner, and after each test it nulls the
 * security and device singletons and resets the login statics to empty strings and false.
 * waitUntil lets a test run the main looper until results posted from background threads have
 * arrived.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.runner.RunWith;

import app.device.DeviceId;
import app.security.KeyStoreManager;
import app.security.SecureKit;
import app.webhost.WebHostFragment;

import java.util.function.BooleanSupplier;

/**
 * Each test gets the process state a fresh start has: the singletons the Application makes and
 * the login statics are dropped after every test.
 */
@RunWith(HostRunner.class)
public abstract class HostTest {
    @After
    public void resetProcessState() {
        SecureKit.instance = null;
        KeyStoreManager.instance = null;
        DeviceId.instance = null;
        WebHostFragment.userId = "";
        WebHostFragment.jwt = "";
        WebHostFragment.expiredAt = "";
        WebHostFragment.isQrLogin = false;
    }

    /** Runs the main looper until the condition holds, for work that comes back from other threads. */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms and fails with an AssertionError after 10 seconds; each turn idles the
        // main looper, so callbacks posted there run.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
