package host;

import org.junit.After;
import org.junit.runner.RunWith;

import app.device.DeviceId;
import app.security.KeyStoreManager;
import app.security.SecureKit;
import app.webhost.WebHostFragment;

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
}
