/*
 * Runs the tests under Robolectric, with AndroidKeyStoreProvider.install() done once when this
 * runner class is loaded.
 */
package host;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

import standin.AndroidKeyStoreProvider;

/**
 * The app's host here: Robolectric, with the device's keystore stand-in registered before any
 * Application is created.
 */
public class HostRunner extends RobolectricTestRunner {
    static {
        AndroidKeyStoreProvider.install();
    }

    public HostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }
}
