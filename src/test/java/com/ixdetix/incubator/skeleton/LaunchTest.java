/*
 * Starts the app the way the system does, from the manifest's launcher entry. It checks that the
 * Application made the security singletons and created the keystore alias. The launcher is then
 * built, and so is the activity it starts first.
 */
package com.ixdetix.incubator.skeleton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.security.KeyStoreManager;
import app.security.SecureKit;
import host.HostTest;

/** J1: the manifest's application and launcher activity start, as the README's start command shows. */
public class LaunchTest extends HostTest {
    @Test
    public void launcherOpensTheFirstScreen() throws Exception {
        // Robolectric builds the manifest's Application before the test body runs, so its startup
        // work must already be done here.
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof IncubatorApplication);
        assertNotNull(SecureKit.instance);
        assertTrue(KeyStoreManager.instance.getKeyStore().containsAlias("MF_KEY_ALIAS_RSA"));

        // The launcher is resolved through the package manager, as a real launch would be, and the
        // activity it starts is built in turn.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity splash = Robolectric.buildActivity(launcher, launch).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        Activity opened = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        System.out.println("started " + app.getClass().getSimpleName() + ", launcher "
                + launcher.getSimpleName() + " opened " + opened.getClass().getSimpleName());
        assertEquals(SplashActivity.class, launcher);
        // With no acceptance stored, the splash goes to the EULA screen.
        assertEquals("EULAActivity", opened.getClass().getSimpleName());
    }
}
