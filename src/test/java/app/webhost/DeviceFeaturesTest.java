/*
 * Drives the biometric and calendar features the way the page does, through JavaScript prompts
 * handled by the fragment's chrome client. JUnit builds a new instance for every test, so each
 * test gets a freshly opened portal page from the field initializers. Biometric outcomes are set
 * through Robolectric's BiometricManager and BiometricPrompt shadows, and the main looper is idled
 * so that posted work runs before the assertions. The calendar tests register a content provider
 * under the com.android.calendar authority and answer the permission request by calling
 * onRequestPermissionsResult directly.
 */
package app.webhost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.biometrics.BiometricManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.JsPromptResult;

import com.ixdetix.incubator.skeleton.web.WebHostActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowJsResult;
import org.robolectric.shadows.ShadowToast;

import app.biometric.BiometricResultHandler;
import app.security.SecureKit;
import host.HostTest;
import standin.CalendarProviderStandIn;

/** J13 and J14: biometrics and calendar events, started by the page's prompts. */
public class DeviceFeaturesTest extends HostTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final WebHostActivity activity = PortalPageTest.open(null);
    private final WebHostFragment fragment = activity.webFragment;

    private String answer(String message) {
        // Returns the string result of the prompt that DevicePromptTest.prompt sends.
        return DevicePromptTest.prompt(fragment, message, true).getStringResult();
    }

    private void sensor(int status) {
        ShadowBiometricManager shadow = Shadow.extract(app.getSystemService(BiometricManager.class));
        // Sets what the shadowed BiometricManager reports for the sensor.
        shadow.setAuthenticatorType(status);
    }

    private String enable() {
        // The prompt is answered true at once; the real outcome reaches the page later through
        // enableBiometricResultHandler.
        assertEquals("true", answer("enableBiometricResult:isEnabled"));
        // Runs the posted work that shows the biometric prompt.
        shadowOf(Looper.getMainLooper()).idle();
        return PortalPageTest.page(activity).getLastEvaluatedJavascript();
    }

    @Test
    public void biometricPromptsFollowTheSensor() {
        assertEquals("false", answer("getEnableBiometricResult:isEnabledBiometric"));
        // With the default sensor state, the type is touchId and the error is empty.
        assertEquals("{\"biometrictype\":\"touchId\", \"error\":\"\"}", answer("getBiometricTypeResult:biometricType"));
        enable();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        shadowOf(Looper.getMainLooper()).idle();
        // A successful authentication reports true to the page and turns the setting on.
        assertEquals("enableBiometricResultHandler(true)", PortalPageTest.page(activity).getLastEvaluatedJavascript());
        assertEquals("true", answer("getEnableBiometricResult:isEnabledBiometric"));

        assertEquals("true", answer("disableBiometricResult:isDisabledBiometric"));
        // Disabling stores false under isEnabledBiometric in default preferences.
        assertFalse(SecureKit.Companion.getDefaultBoolean("isEnabledBiometric", true));
        enable();
        ShadowBiometricPrompt.failCurrentSessionOnce();
        shadowOf(Looper.getMainLooper()).idle();
        // A failed attempt reports false.
        assertEquals("enableBiometricResultHandler(false)", PortalPageTest.page(activity).getLastEvaluatedJavascript());
    }

    @Test
    public void sensorStatesChangeTheAnswers() {
        sensor(BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE);
        // Unavailable hardware reports the type null together with this error text.
        assertEquals("{\"biometrictype\":\"null\", \"error\":\"NotAvailalbe\"}", answer("getBiometricTypeResult:biometricType"));
        sensor(BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED);
        // With nothing enrolled, the type stays touchId but the error says so.
        assertEquals("{\"biometrictype\":\"touchId\", \"error\":\"NotEnrolled\"}", answer("getBiometricTypeResult:biometricType"));
        assertEquals("false", answer("getEnableBiometricResult:isEnabledBiometric"));
        enable();
        // Enabling without enrolment opens the system enrolment screen instead of a prompt.
        assertEquals(Settings.ACTION_BIOMETRIC_ENROLL, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void errorCodesMapToFalseAndToastOnlyLockoutAndUpdate() {
        Boolean[] result = new Boolean[1];
        BiometricResultHandler handler = new BiometricResultHandler(ok -> result[0] = ok, fragment);
        // Each code is paired by index with whether a toast is expected.
        int[] codes = {5, 7, 9, 10, 13, 15, 1};
        boolean[] toasts = {false, true, true, false, false, true, false};
        for (int i = 0; i < codes.length; i++) {
            ShadowToast.reset();
            // Reset to null so that the next assertFalse throws on unboxing if the handler never
            // reports.
            result[0] = null;
            handler.onAuthenticationError(codes[i], "e" + codes[i]);
            assertFalse(result[0]);
            // Codes 7, 9 and 15 show a toast with the error text; the others only report false.
            assertEquals(toasts[i] ? "Authentication error: e" + codes[i] : null, ShadowToast.getTextOfLatestToast());
        }
        handler.onAuthenticationFailed();
        // A failed match also reports false.
        assertFalse(result[0]);
    }

    private JsPromptResult addEvent(boolean[] answered) {
        // answered records whether the prompt was confirmed or cancelled.
        JsPromptResult result = new JsPromptResult(r -> answered[0] = true);
        // The fields are separated by || and hold the title, the description and the start time in
        // milliseconds, as the asserted end time shows.
        fragment.chromeClient.onJsPrompt(fragment.webView, "", "addCalendarEvent||Review||Room 4||1800000000000", "", result);
        return result;
    }

    private void permissionAnswer(int grant) {
        // Calls the activity's permission callback directly with request code 0x6F and both
        // calendar permissions.
        activity.onRequestPermissionsResult(0x6F, new String[]{Manifest.permission.READ_CALENDAR,
                Manifest.permission.WRITE_CALENDAR}, new int[]{grant, grant});
    }

    @Test
    public void calendarEventGoesIntoTheAppCalendar() {
        Robolectric.setupContentProvider(CalendarProviderStandIn.class, "com.android.calendar");
        boolean[] answered = {false};
        JsPromptResult result = addEvent(answered);
        // Without the permissions, the prompt waits for the permission answer.
        assertFalse(answered[0]);
        permissionAnswer(PackageManager.PERMISSION_GRANTED);
        assertEquals("true", result.getStringResult());
        // Answering the prompt clears the pending event.
        assertNull(activity.getPendingCalendarEvent());

        Cursor calendars = app.getContentResolver().query(Uri.parse("content://com.android.calendar/calendars"),
                new String[]{"_id", "account_type"}, null, null, null);
        assertTrue(calendars.moveToFirst());
        assertEquals("com.ixdetix.incubator", calendars.getString(1));
        // Exactly one calendar exists after the first event.
        assertEquals(1, calendars.getCount());
        Cursor events = app.getContentResolver().query(Uri.parse("content://com.android.calendar/events"),
                new String[]{"_id", "title", "description", "calendar_id", "dtstart", "dtend"}, null, null, null);
        assertTrue(events.moveToFirst());
        assertEquals("Review", events.getString(1));
        assertEquals("Room 4", events.getString(2));
        // The event belongs to that calendar.
        assertEquals(calendars.getLong(0), events.getLong(3));
        // The end is 600000 ms, that is ten minutes, after the start.
        assertEquals(1800000000000L + 600000L, events.getLong(5));
        Cursor reminders = app.getContentResolver().query(Uri.parse("content://com.android.calendar/reminders"),
                new String[]{"event_id"}, null, null, null);
        assertTrue(reminders.moveToFirst());
        // A reminder is attached to the new event.
        assertEquals(events.getLong(0), reminders.getLong(0));

        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        // With the permissions already granted, the prompt is answered at once.
        assertEquals("true", addEvent(answered).getStringResult());
        // The second event reuses the existing calendar instead of creating another one.
        assertEquals(1, app.getContentResolver().query(Uri.parse("content://com.android.calendar/calendars"),
                null, null, null, null).getCount());
    }

    @Test
    public void calendarFailuresAnswerFalseOrCancel() {
        // A permission answer with no results, and with nothing pending, still shows the toast.
        activity.onRequestPermissionsResult(0x6F, new String[0], new int[0]);
        assertEquals("Please grant permission!", ShadowToast.getTextOfLatestToast());
        boolean[] answered = {false};
        JsPromptResult result = addEvent(answered);
        permissionAnswer(PackageManager.PERMISSION_DENIED);
        // A denial cancels the pending prompt rather than answering false.
        assertTrue(((ShadowJsResult) Shadow.extract(result)).wasCancelled());
        assertEquals("Please grant permission!", ShadowToast.getTextOfLatestToast());
        assertNull(activity.getPendingCalendarEvent());

        // Swaps in a provider that refuses everything.
        Robolectric.setupContentProvider(RefusingCalendar.class, "com.android.calendar");
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        // With the permissions granted but inserts refused, the prompt is answered false.
        assertEquals("false", addEvent(answered).getStringResult());
    }

    /** A calendar provider that lists nothing and refuses every insert. */
    public static class RefusingCalendar extends android.content.ContentProvider {
        public boolean onCreate() { return true; }
        /**
         * A null cursor makes CalendarHelper.findCalendarId return -1.
         */
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public Uri insert(Uri u, android.content.ContentValues v) { return null; }
        public int update(Uri u, android.content.ContentValues v, String s, String[] a) { return 0; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public String getType(Uri u) { return null; }
    }
}
