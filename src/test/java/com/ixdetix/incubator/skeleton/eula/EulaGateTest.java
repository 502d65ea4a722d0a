/*
 * Walks through the EULA gate. Before acceptance, the splash removes device_id and opens
 * EULAActivity. That screen shows its title, loads eula.html from assets and styles the accept
 * button once the text is scrolled. Accepting stores IsEULAAccepted and returns to the splash.
 * Declining only finishes the screen, with nothing stored and nothing started.
 */
package com.ixdetix.incubator.skeleton.eula;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toolbar;

import com.htcangelfund.hconnect.R;
import com.ixdetix.incubator.skeleton.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import host.HostTest;
import prefs.PrefsUtil;

/** J2: the EULA gate, from the launcher before acceptance. */
public class EulaGateTest extends HostTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void firstStartDropsDeviceIdAndShowsEula() throws Exception {
        // A device_id stored before acceptance must be removed by the splash.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("device_id", "old").commit();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("device_id"));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(EULAActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        EULAActivity eula = Robolectric.buildActivity(EULAActivity.class, next).setup().get();
        assertEquals(app.getString(R.string.eula_title_text),
                ((Toolbar) eula.findViewById(R.id.eula_toolbar)).getTitle().toString());
        WebView web = eula.findViewById(R.id.eula_web);
        assertEquals("file:///android_asset/eula.html", shadowOf(web).getLastLoadedUrl());
        // The first byte read must be positive, which proves the asset exists and is not empty.
        assertTrue(app.getAssets().open("eula.html").read() > 0);

        Button accept = eula.findViewById(R.id.eula_positive);
        // After the text is scrolled, the accept button's background must be the primary colour.
        web.scrollTo(0, 40);
        assertEquals(app.getColor(R.color.colorPrimary), ((ColorDrawable) accept.getBackground()).getColor());

        accept.performClick();
        assertTrue(PrefsUtil.INSTANCE.sharedPrefs(app).getBoolean("IsEULAAccepted", false));
        assertEquals(SplashActivity.class.getName(),
                shadowOf(eula).getNextStartedActivity().getComponent().getClassName());
        assertTrue(eula.isFinishing());
    }

    @Test
    public void declineClosesWithoutAccepting() {
        // Built with no intent, so declining is tested on the screen alone.
        EULAActivity eula = Robolectric.buildActivity(EULAActivity.class).setup().get();
        ((Button) eula.findViewById(R.id.eula_negative)).performClick();
        assertTrue(eula.isFinishing());
        assertNull(shadowOf(eula).getNextStartedActivity());
        assertFalse(PrefsUtil.INSTANCE.sharedPrefs(app).getBoolean("IsEULAAccepted", false));
    }
}
