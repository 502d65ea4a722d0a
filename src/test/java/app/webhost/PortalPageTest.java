/*
 * Opens WebHostActivity the way an intent would and checks the portal page it loads: the start
 * URL, the extra HTTP headers sent with it, and the "native" JavaScript bridge. It also checks
 * which deep links the page accepts. open and page are public static helpers that the other web
 * host tests use as their fixture. open builds an ACTION_VIEW intent, with or without data, and
 * runs the activity through setup; page returns the shadow of that activity's web view.
 */
package app.webhost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.ixdetix.incubator.skeleton.web.WebHostActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;

import host.HostTest;

/** J6 and J12: the portal page as WebHostActivity opens it, its bridge and the deep link rule (a link from the splash: SplashRoutingTest). */
public class PortalPageTest extends HostTest {
    /**
     * The start URL with an explicit port 443; loaded URLs are compared with this exact string.
     */
    public static final String START = "https://portal.demo-vendor.example:443/staff/connectOtherSys/login";

    /**
     * A null link gives an ACTION_VIEW intent with no data, which is a plain launch.
     */
    public static WebHostActivity open(String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, link == null ? null : Uri.parse(link));
        return Robolectric.buildActivity(WebHostActivity.class, intent).setup().get();
    }

    public static ShadowWebView page(WebHostActivity activity) {
        return shadowOf(activity.webFragment.webView);
    }

    @Test
    public void startPageLoadsWithHeadersAndBridge() {
        ShadowWebView page = page(open(null));
        assertEquals(START, page.getLastLoadedUrl());
        Map<String, String> headers = page.getLastAdditionalHttpHeaders();
        // Signed out, the login headers are empty strings and MaskID holds a fixed value; in the
        // signed-in test MaskID carries the user id instead.
        assertEquals("", headers.get("userId"));
        assertEquals("123456", headers.get("MaskID"));
        assertEquals("", headers.get("expired"));
        assertEquals("", headers.get("jwt"));
        assertEquals("00112233", headers.get("token"));
        assertEquals("false", headers.get("existBioinformation"));
        assertEquals("false", headers.get("isQRLogin"));
        assertTrue(page.getJavascriptInterface("native") instanceof JsBridge);
    }

    @Test
    public void signedInStartSendsUserIdAsMaskId() {
        WebHostFragment.userId = "u7";
        WebHostFragment.jwt = "j";
        Map<String, String> headers = page(open(null)).getLastAdditionalHttpHeaders();
        assertEquals("u7", headers.get("MaskID"));
        assertEquals("j", headers.get("jwt"));
    }

    @Test
    public void deepLinkOutsideThePortalOriginIsDropped() {
        // Each link differs from the portal origin in one part: scheme, port, host, or a suffix
        // after the host. With a jwt present, a later page finish must still leave the start page
        // as the last loaded URL.
        for (String link : new String[]{"http://portal.demo-vendor.example/a", "https://portal.demo-vendor.example:8443/a",
                "https://news.demo-vendor.example/a", "https://portal.demo-vendor.example.evil/a"}) {
            WebHostFragment.jwt = "j";
            WebHostActivity activity = open(link);
            activity.webFragment.webViewClient.onPageFinished(activity.webFragment.webView, "https://portal.demo-vendor.example/x");
            assertEquals(START, page(activity).getLastLoadedUrl());
        }
        // Without a jwt, even a valid portal link is not queued as pendingUrl; it is only kept as
        // the fragment's deepLinkUrl.
        WebHostFragment.jwt = "";
        WebHostActivity withoutJwt = open("https://portal.demo-vendor.example/a");
        assertNull(withoutJwt.webFragment.webViewClient.pendingUrl);
        assertEquals("https://portal.demo-vendor.example/a", withoutJwt.webFragment.deepLinkUrl);
    }

    @Test
    public void bridgeGivesTheAppVersion() {
        WebHostActivity activity = open(null);
        ((JsBridge) page(activity).getJavascriptInterface("native")).getAppVersion();
        assertEquals("getAppVersionResultHandler('{\"version\":\"1.4.1\",\"platform\":\"android\"}')",
                page(activity).getLastEvaluatedJavascript());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void escapeForJsStringKeepsASingleQuotedLiteralWhole() {
        // The quote, the backslash, the newline, the carriage return and U+2028/U+2029 are all
        // escaped, since each would end or break a single-quoted JavaScript literal; the tab is
        // left as it is.
        assertEquals("it\\'s \\\\ a\\nb\\r\\u2028\\u2029\t", WebHostFragment.escapeForJsString("it's \\ a\nb\r\u2028\u2029\t"));
    }
}
