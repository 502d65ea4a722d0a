/*
 * Checks how the web page's prompt calls for device data are answered, by calling the fragment's
 * Chrome client onJsPrompt directly with messages of the form "command:key". Each test opens the
 * portal page once through PortalPageTest.open. The prompt helper builds a fresh JsPromptResult,
 * asserts whether onJsPrompt claims the message, and returns the result so its string answer can
 * be read. Values are seeded first into the default preferences, the encrypted SecureKit store and
 * the fragment's login statics; HostTest resets those statics after each test.
 */
package app.webhost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.webkit.JsPromptResult;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import app.security.SecureKit;
import host.HostTest;

/** J7: the page's prompts for device data, answered from the app's stores to the portal's pages only. */
public class DevicePromptTest extends HostTest {
    private WebHostFragment fragment;

    @Before
    public void openPage() {
        fragment = PortalPageTest.open(null).webFragment;
    }

    /**
     * Passes PortalPageTest.START as the page URL, so the origin check passes; handled is the
     * return value onJsPrompt must give for this message.
     */
    static JsPromptResult prompt(WebHostFragment fragment, String message, boolean handled) {
        JsPromptResult result = new JsPromptResult(r -> { });
        assertEquals(handled, fragment.chromeClient.onJsPrompt(fragment.webView, PortalPageTest.START, message, "", result));
        return result;
    }

    private String answer(String message) {
        return prompt(fragment, message, true).getStringResult();
    }

    @Test
    public void promptsAnswerFromTheAppStores() {
        SecureKit.Companion.putDefaultString("lang", "en");
        SecureKit.Companion.encryptAndStore("pin", "4321");
        WebHostFragment.userId = "u1";
        WebHostFragment.expiredAt = "2027-01-01";
        WebHostFragment.jwt = "jwt1";
        assertEquals("en", answer("loadFromDevice:lang"));
        // A key with nothing stored answers the text "null", not an empty string, for both the
        // plain and the encrypted store.
        assertEquals("null", answer("loadFromDevice:none"));
        assertEquals("4321", answer("loadFromDeviceSecure:pin"));
        assertEquals("null", answer("loadFromDeviceSecure:none"));
        assertEquals("u1", answer("getQRCodeResult:userId"));
        assertEquals("2027-01-01", answer("getQRCodeResult:expired"));
        assertEquals("jwt1", answer("getQRCodeResult:jwt"));
        // The same messages from another origin answer "null" even though the values exist, so the
        // origin decides before any store is read.
        for (String message : new String[]{"loadFromDevice:lang", "loadFromDeviceSecure:pin"}) {
            JsPromptResult result = new JsPromptResult(r -> { });
            fragment.chromeClient.onJsPrompt(fragment.webView, "https://other.example/", message, "", result);
            assertEquals("null", result.getStringResult());
        }

        // Clearing answers "true", and afterwards both preference stores must be empty and jwt
        // reset to the empty string.
        assertEquals("true", answer("removeAllDataFromDeviceResult:result"));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getAll().isEmpty());
        assertTrue(SecureKit.instance.getPreferences().getAll().isEmpty());
        assertEquals("", WebHostFragment.jwt);
    }

    @Test
    public void otherPromptsFallThroughToTheDefault() {
        prompt(fragment, "getQRCodeResult:other", false);
        prompt(fragment, "somethingElse", false);
        // A null message with a null result still returns false instead of throwing.
        assertFalse(fragment.chromeClient.onJsPrompt(fragment.webView, PortalPageTest.START, null, "", null));
    }
}
