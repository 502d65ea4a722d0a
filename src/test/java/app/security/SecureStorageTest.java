/*
 * Checks SecureKit's encrypted store, read directly through its SharedPreferences, against the
 * companion helpers, and the device id kept in default preferences. Encrypted values are compared
 * both in their stored form and as decrypt returns them. The default-preference helpers are
 * checked separately from the encrypted store, which shows how far clearAll reaches.
 */
package app.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import app.device.DeviceId;
import host.HostTest;

/** J5: secure storage behind the keystore RSA key, the default-pref helpers and the device id. */
public class SecureStorageTest extends HostTest {
    /**
     * The raw encrypted store, read without SecureKit's helpers.
     */
    private final SharedPreferences secure = SecureKit.instance.getPreferences();

    @Test
    public void storedValueComesBackFromDecrypt() {
        SecureKit.Companion.encryptAndStore("refreshedToken", "tok-123");
        // The stored form is not the plain text.
        assertNotEquals("tok-123", secure.getString("refreshedToken", null));
        // The first store also creates MF_EC_ENTRY, the entry the invalid-key test overwrites.
        assertTrue(secure.contains("MF_EC_ENTRY"));
        assertEquals("tok-123", SecureKit.Companion.decrypt("refreshedToken", true, ""));
    }

    @Test
    public void ecbModeRoundTripsAndDiffersFromCbc() {
        SecureKit.Companion.encryptAndStore("a", "same", false, "");
        SecureKit.Companion.encryptAndStore("b", "same");
        // The same plain text stored in the two modes gives different stored forms.
        assertNotEquals(secure.getString("a", null), secure.getString("b", null));
        assertEquals("same", SecureKit.Companion.decrypt("a", false, ""));
    }

    @Test
    public void unknownKeyThrowsAndInvalidWrappedKeyClearsTheStore() {
        // A key that was never stored throws instead of returning the default.
        assertThrows(Exception.class, () -> SecureKit.Companion.decrypt("missing", true, ""));
        SecureKit.Companion.encryptAndStore("k", "v");
        // Replacing MF_EC_ENTRY with a value that does not unwrap makes decrypt fail and wipe the
        // store.
        secure.edit().putString("MF_EC_ENTRY", "AAAA").commit();
        assertThrows(Exception.class, () -> SecureKit.Companion.decrypt("k", true, ""));
        assertFalse(secure.contains("k"));
    }

    @Test
    public void defaultPrefHelpersAndClearAllActOnTheirStores() {
        SecureKit.Companion.putDefaultString("s", "v");
        SecureKit.Companion.putDefaultBoolean("b", true);
        SecureKit.Companion.encryptAndStore("k", "v");
        assertEquals("v", SecureKit.Companion.getDefaultString("s", "none"));
        assertTrue(SecureKit.Companion.getDefaultBoolean("b", false));
        SecureKit.Companion.removeDefault("s");
        assertEquals("none", SecureKit.Companion.getDefaultString("s", "none"));
        SecureKit.Companion.removeEncrypted("k");
        assertFalse(secure.contains("k"));
        SecureKit.Companion.clearAll();
        // clearAll empties the encrypted store but leaves default preferences, so b is still true.
        assertTrue(secure.getAll().isEmpty());
        assertTrue(SecureKit.Companion.getDefaultBoolean("b", false));
    }

    @Test
    public void deviceIdKeepsOneUuidUntilRemoved() {
        DeviceId deviceId = new DeviceId();
        String first = deviceId.getDeviceId();
        // 36 is the length of a UUID in its hyphenated 8-4-4-4-12 form.
        assertEquals(36, first.length());
        assertEquals(first, deviceId.getDeviceId());
        assertEquals(first, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("device_id", null));
        SecureKit.Companion.removeDefault("device_id");
        // Once the stored id is removed, the next call makes and stores a new one.
        assertNotEquals(first, deviceId.getDeviceId());
    }
}
