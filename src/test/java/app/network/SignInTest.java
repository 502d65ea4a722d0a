/*
 * Runs each sign-in path end to end against a SignOnServer that knows one test user. Tokens go
 * through SecureKit under refreshedToken. Results are read back from WebHostFragment's static
 * fields, the decrypted token, the activity's next started intent, toasts and the last script the
 * page evaluated. The work finishes on other threads, so the tests poll with waitUntil instead of
 * asserting right away. The server is closed after every test, and startSignInFailuresToastAndStay
 * also closes it midway to cause a connection failure.
 */
package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.google.zxing.client.android.Intents;
import com.htcangelfund.hconnect.R;
import com.ixdetix.incubator.skeleton.SplashActivity;
import com.ixdetix.incubator.skeleton.qrcode.QRCodeModel;
import com.ixdetix.incubator.skeleton.qrcode.QRCodeScanActivity;
import com.ixdetix.incubator.skeleton.web.WebHostActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.net.URI;

import app.device.DeviceId;
import app.security.SecureKit;
import app.webhost.JsBridge;
import app.webhost.PortalPageTest;
import app.webhost.WebHostFragment;
import host.HostTest;
import prefs.PrefsUtil;
import standin.SignOnServer;

/** J4, J8 to J11: sign-in at start, by password, by QR scan, add-QR scan and re-auth, against the stand-in. */
public class SignInTest extends HostTest {
    private SignOnServer server;
    private String deviceId;

    @Before
    public void startSignOn() throws Exception {
        // The server listens on the port taken from the signon.url system property.
        server = new SignOnServer(URI.create(System.getProperty("signon.url")).getPort()).addUser("alice", "secret");
        // DeviceId keeps one id in default preferences, so tokenOf is asked about the same id that
        // sign-in sends.
        deviceId = new DeviceId().getDeviceId();
        // commit writes synchronously, so the flag is in place before any activity starts.
        PrefsUtil.INSTANCE.getPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("IsEULAAccepted", true).commit();
    }

    @After
    public void stopSignOn() {
        // Frees the port for the next test's server.
        server.close();
    }

    private SplashActivity splashWithToken(String token) {
        // Stored under the same key that decrypt reads.
        SecureKit.Companion.encryptAndStore("refreshedToken", token);
        // setup() drives the activity through create, start and resume before the test starts
        // polling.
        return Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.demo-vendor.example/?targetUrl=aHR0cHM6Ly9kZW1vLXZlbmRvci5leGFtcGxlLw=="))).setup().get();
    }

    private static String decrypt() {
        // true selects the same mode encryptAndStore uses when no mode is given, as the round
        // trips in SecureStorageTest show.
        return SecureKit.Companion.decrypt("refreshedToken", true, "");
    }

    @Test
    public void storedTokenSignsInAtStart() throws Exception {
        // A real login yields a token the server accepts for this device.
        String old = new org.json.JSONObject(server.login("alice", "secret", deviceId)).getString("refreshedToken");
        SplashActivity splash = splashWithToken(old);
        // Sign-in runs off the test thread; the splash finishing marks the end of it.
        waitUntil(splash::isFinishing);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(WebHostActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://demo-vendor.example/", next.getData().toString());
        assertEquals("alice", WebHostFragment.userId);
        assertTrue(WebHostFragment.jwt.startsWith("jwt."));
        assertFalse(WebHostFragment.expiredAt.isEmpty());
        assertFalse(WebHostFragment.isQrLogin);
        // The stored token is replaced: it differs from the one used and matches the server's
        // latest token for this device.
        assertNotEquals(old, decrypt());
        assertEquals(server.tokenOf(deviceId), decrypt());
    }

    @Test
    public void startSignInFailuresToastAndStay() throws Exception {
        SplashActivity splash = splashWithToken("unknown");
        // An unknown token is refused with 401, which is shown as a toast.
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Request failed: 401", ShadowToast.getTextOfLatestToast());
        server.close();
        // Cleared so that the next wait sees only the new toast.
        ShadowToast.reset();
        splash = splashWithToken("unknown");
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        // With the server closed, the connection itself fails.
        assertEquals("Connection Failed", ShadowToast.getTextOfLatestToast());
        // On failure the splash stays open and no user is set.
        assertFalse(splash.isFinishing());
        assertEquals("", WebHostFragment.userId);
    }

    private static JsBridge bridge(WebHostActivity activity) {
        // The bridge is the object registered on the page under the name native.
        return (JsBridge) PortalPageTest.page(activity).getJavascriptInterface("native");
    }

    private static String lastScript(WebHostActivity activity) {
        // String.valueOf turns a missing script into the text null, so the startsWith checks never
        // throw.
        return String.valueOf(PortalPageTest.page(activity).getLastEvaluatedJavascript());
    }

    @Test
    public void passwordPromptSignsIn() throws Exception {
        WebHostActivity activity = PortalPageTest.open(null);
        // The prompt text carries the user name and password; the result's receiver does nothing.
        activity.webFragment.chromeClient.onJsPrompt(activity.webFragment.webView, "", "apple:login:token:alice:secret", "",
                new android.webkit.JsPromptResult(r -> { }));
        // getNativeDecodedInfo is the script the page receives once sign-in completes.
        waitUntil(() -> lastScript(activity).startsWith("getNativeDecodedInfo("));
        assertTrue(lastScript(activity).contains("\"userId\":\"alice\""));
        assertEquals("alice", WebHostFragment.userId);
        // The password path also leaves isQrLogin set.
        assertTrue(WebHostFragment.isQrLogin);
        assertEquals(server.tokenOf(deviceId), decrypt());
        // The new jwt is sent as a header with the page's last load.
        assertEquals(WebHostFragment.jwt, PortalPageTest.page(activity).getLastAdditionalHttpHeaders().get("jwt"));
    }

    private ShadowActivity.IntentForResult scan(WebHostActivity activity, boolean addQr) {
        // Granting the permission first lets ensurePermissions go straight to the scanner action.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        if (addQr) {
            bridge(activity).addQRCode();
        } else {
            bridge(activity).scanQRCode();
        }
        // The scanner is started for a result, which scanned() delivers afterwards.
        ShadowActivity.IntentForResult scanner = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(QRCodeScanActivity.class.getName(), scanner.intent.getComponent().getClassName());
        return scanner;
    }

    private static void scanned(WebHostActivity activity, ShadowActivity.IntentForResult scanner, String text) {
        // Delivers a successful scan as the scanner would: the text under Intents.Scan.RESULT and
        // the QR_CODE format.
        shadowOf(activity).receiveResult(scanner.intent, Activity.RESULT_OK,
                new Intent().putExtra(Intents.Scan.RESULT, text).putExtra(Intents.Scan.RESULT_FORMAT, "QR_CODE"));
    }

    @Test
    public void qrScanSignsIn() throws Exception {
        WebHostActivity activity = PortalPageTest.open(null);
        // The scanned text names the test user.
        scanned(activity, scan(activity, false), "signin:alice");
        waitUntil(() -> lastScript(activity).startsWith("getNativeDecodedInfo("));
        assertEquals("alice", WebHostFragment.userId);
        assertEquals(server.tokenOf(deviceId), decrypt());
        // The loading indicator is hidden once sign-in has finished.
        waitUntil(() -> activity.findViewById(R.id.logon_loading_indicator).getVisibility() == View.GONE);
    }

    @Test
    public void failedQrScanTellsThePage() throws Exception {
        WebHostActivity activity = PortalPageTest.open(null);
        // A user the server does not know.
        scanned(activity, scan(activity, false), "signin:mallory");
        waitUntil(() -> lastScript(activity).contains("loginCallbackHandler"));
        // The message reaches loginCallbackHandler inside try/catch, so a page without that
        // handler only logs the error.
        assertEquals("try{ loginCallbackHandler(\"Login failed [Request failed: 401]\"); } catch(e) { console.log(e); }",
                lastScript(activity));
        assertEquals("Request failed: 401", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addQrScanReachesThePageAndCancelDoesNothing() {
        WebHostActivity activity = PortalPageTest.open(null);
        // A cancelled scan evaluates no script at all.
        shadowOf(activity).receiveResult(scan(activity, true).intent, Activity.RESULT_CANCELED, null);
        assertNull(PortalPageTest.page(activity).getLastEvaluatedJavascript());
        scanned(activity, scan(activity, true), "room 7");
        // The JSON is passed as a string literal, so its inner quotes are escaped with
        // backslashes.
        assertEquals("getAddQRCodeData(\"{\\\"scanData\\\":\\\"room 7\\\"}\")", lastScript(activity));
    }

    @Test
    public void reAuthRefreshesOrReportsFailure() throws Exception {
        WebHostActivity activity = PortalPageTest.open(null);
        // This device has no valid token yet, so the refresh is refused with 401.
        bridge(activity).reAuthToken();
        waitUntil(() -> lastScript(activity).startsWith("reAuthTokenResultHandler("));
        assertEquals("reAuthTokenResultHandler('{\"success\":false, \"message\":\"Request failed: 401\"}')", lastScript(activity));

        // A fresh login gives this device a valid token on the server.
        server.login("alice", "secret", deviceId);
        bridge(activity).reAuthToken();
        waitUntil(() -> lastScript(activity).startsWith("getNativeDecodedInfo("));
        // The refreshed token is stored and matches the server's.
        assertEquals(server.tokenOf(deviceId), decrypt());
    }

    @Test
    public void blankUserIdKeepsTheStoredToken() throws Exception {
        SecureKit.Companion.encryptAndStore("refreshedToken", "kept");
        WebHostFragment.userId = "alice";
        // A model with a blank user id leaves the stored token and the user id as they were, and
        // leaves expiredAt empty.
        PortalPageTest.open(null).webFragment.applyQrCodeModel(new QRCodeModel(" ", null, "new", null, null));
        assertEquals("kept", decrypt());
        assertEquals("alice", WebHostFragment.userId);
        assertEquals("", WebHostFragment.expiredAt);
    }
}
