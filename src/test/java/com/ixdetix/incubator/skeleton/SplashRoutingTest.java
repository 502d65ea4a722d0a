/*
 * Checks where SplashActivity sends the user once the EULA is accepted. A deep link's targetUrl
 * parameter holds the target URL in URL-safe Base64. The splash decodes it and passes it on as the
 * data of the WebHostActivity intent, or drops it with a toast when it cannot read it or when its
 * host is not allowed. launch asserts every time that the splash went to WebHostActivity and
 * finished itself. The first test then follows the target into the page, where it loads only after
 * the page has finished loading once.
 */
package com.ixdetix.incubator.skeleton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import com.ixdetix.incubator.skeleton.web.WebHostActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.webhost.PortalPageTest;
import app.webhost.WebHostFragment;
import host.HostTest;
import prefs.PrefsUtil;

/** J3: routing from the splash after acceptance, with and without a deep link. */
public class SplashRoutingTest extends HostTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void acceptEula() {
        // commit writes synchronously, so the flag is in place before the splash reads it.
        PrefsUtil.INSTANCE.getPreferences(app).edit().putBoolean("IsEULAAccepted", true).commit();
    }

    private Intent launch(String link) {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_VIEW, link == null ? null : Uri.parse(link))).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(WebHostActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        return next;
    }

    /**
     * Wraps a target URL in the open link's targetUrl parameter, as URL-safe Base64 with no line
     * breaks.
     */
    private static String link(String target) {
        return "https://app.demo-vendor.example/open?targetUrl="
                + Base64.encodeToString(target.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
    }

    @Test
    public void deepLinkOpensInThePageAfterItsNextFinish() {
        WebHostFragment.jwt = "j";
        String target = "https://portal.demo-vendor.example/staff/news/7";
        Intent next = launch(link(target));
        assertEquals(target, next.getData().toString());
        WebHostFragment page = Robolectric.buildActivity(WebHostActivity.class, next).setup().get().webFragment;
        // The first finish is the start page itself and loads nothing new. The pending target
        // loads on the next finish, after which pendingUrl is cleared and no toast is shown.
        page.webViewClient.onPageFinished(page.webView, PortalPageTest.START);
        assertEquals(PortalPageTest.START, shadowOf(page.webView).getLastLoadedUrl());
        page.webViewClient.onPageFinished(page.webView, "https://portal.demo-vendor.example/staff/home");
        assertEquals(target, shadowOf(page.webView).getLastLoadedUrl());
        assertNull(page.webViewClient.pendingUrl);
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void hostRuleAcceptsOnlyReadableLinksToTheDomainAndItsSubdomains() {
        assertEquals("https://demo-vendor.example/a", launch(link("https://demo-vendor.example/a")).getData().toString());
        // A host that only ends with the domain name, a host that only begins with it, and a
        // targetUrl that is not readable Base64 all lose their data and show the error toast.
        for (String bad : new String[]{link("https://evildemo-vendor.example/a"), link("https://demo-vendor.example.evil/a"),
                "https://app.demo-vendor.example/open?targetUrl=abcde"}) {
            ShadowToast.reset();
            assertNull(launch(bad).getData());
            assertEquals("URL incorrect.", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void linkWithoutTargetOrFromAnotherOriginIsIgnored() {
        assertNull(launch("https://app.demo-vendor.example/open").getData());
        // A link from another origin is ignored silently, even though its target would be
        // readable.
        assertNull(launch("https://other.example/open?targetUrl="
                + Base64.encodeToString("https://demo-vendor.example/".getBytes(), Base64.NO_WRAP)).getData());
        assertNull(launch(null).getData());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void unreadableStoredTokenCountsAsNone() {
        // A stored token that cannot be decrypted leaves userId empty and does not stop the
        // launch.
        app.getSharedPreferences("MF_SEC_PREFERENCES", 0).edit().putString("refreshedToken", "not-encrypted").commit();
        launch(null);
        assertEquals("", WebHostFragment.userId);
    }
}
