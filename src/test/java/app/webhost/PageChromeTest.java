/*
 * Exercises the Chrome client and activity behaviour around the portal page: the file chooser
 * round trip, fullscreen video, rotation and recreation, permission requests and saving the login
 * statics. Most tests share one portal activity opened in a field initializer. They call the
 * client's callbacks directly and read the outcome through Robolectric shadows. Those outcomes are
 * the started intents, the view tree, the requested orientation, the window flags and the last
 * evaluated JavaScript. The rotation and saved-state tests build their own activity controllers,
 * because they need configurationChange, recreate and saveInstanceState.
 */
package app.webhost;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

import com.htcangelfund.hconnect.R;
import com.ixdetix.incubator.skeleton.web.WebHostActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import host.HostTest;

/** J15: file chooser, fullscreen video, rotation, back key after recreation, page permissions and saved login state. */
public class PageChromeTest extends HostTest {
    /**
     * JUnit makes a new instance for every test method, so each test gets its own freshly opened
     * portal activity and fragment.
     */
    private final WebHostActivity activity = PortalPageTest.open(null);
    private final WebHostFragment fragment = activity.webFragment;

    @Test
    public void fileChooserAnswersThePickedUriOrNull() {
        // A one-element array, so the callback lambda can write the answer back.
        Uri[][] answer = new Uri[1][];
        Uri picked = Uri.parse("content://media/images/5");
        // Minimal params whose createIntent returns null; the assertion below expects the chooser
        // to start an ACTION_PICK intent of its own.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[0]; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
        fragment.chromeClient.onShowFileChooser(fragment.webView, uris -> answer[0] = uris, params);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, answer[0]);
        // After one answer the stored callback is cleared.
        assertNull(fragment.chromeClient.fileChooserCallback);

        fragment.chromeClient.onShowFileChooser(fragment.webView, uris -> answer[0] = uris, params);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        // A cancelled pick answers null, not an empty array.
        assertNull(answer[0]);

        // Pre-set to an empty array, so the assertion below shows the callback was really called
        // with null rather than left untouched.
        answer[0] = new Uri[0];
        fragment.chromeClient.onShowFileChooser(fragment.webView, uris -> answer[0] = uris, params);
        // Request code 121 delivered straight to the fragment answers null, even with RESULT_OK
        // and a picked URI.
        fragment.onActivityResult(121, Activity.RESULT_OK, new Intent().setData(picked));
        assertNull(answer[0]);
    }

    @Test
    public void fullscreenVideoSwapsViewsAndOrientation() {
        View page = fragment.getView();
        ViewGroup container = (ViewGroup) page.getParent();
        View video = new View(activity);
        // Showing a custom view puts it at index 0 of the page's container, detaches the page and
        // asks for landscape.
        fragment.chromeClient.onShowCustomView(video, null);
        assertSame(video, container.getChildAt(0));
        assertNull(page.getParent());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        // The device is switched to landscape before hiding, so that requesting portrait
        // afterwards is a real change.
        RuntimeEnvironment.setQualifiers("+land");
        fragment.chromeClient.onHideCustomView();
        assertSame(page, container.getChildAt(0));
        assertNull(video.getParent());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    /**
     * Masks the window flags down to the two fullscreen bits; when only FLAG_FULLSCREEN is set the
     * result is exactly that constant, and the same goes for FLAG_FORCE_NOT_FULLSCREEN.
     */
    private static int fullscreenFlags(WebHostActivity shown) {
        return shown.getWindow().getAttributes().flags
                & (WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    }

    @Test
    public void rotationKeepsTheActivityAndARecreatedOneServesTheShownPage() {
        ActivityController<WebHostActivity> controller = Robolectric.buildActivity(WebHostActivity.class).setup();
        WebHostActivity first = controller.get();
        RuntimeEnvironment.setQualifiers("+land");
        // configurationChange returning the same instance shows the activity handles rotation
        // itself instead of being recreated. Landscape must set only FLAG_FULLSCREEN, and portrait
        // only FLAG_FORCE_NOT_FULLSCREEN.
        assertSame(first, controller.configurationChange().get());
        assertEquals(WindowManager.LayoutParams.FLAG_FULLSCREEN, fullscreenFlags(first));
        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange();
        assertEquals(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, fullscreenFlags(first));

        // The shown fragment is looked up by its container id in the recreated activity's fragment
        // manager, so the test works on the web view that is actually displayed.
        WebHostActivity recreated = controller.recreate().get();
        ShadowWebView shown = shadowOf(((WebHostFragment) recreated.getSupportFragmentManager()
                .findFragmentById(R.id.container)).webView);
        // Back goes to the page's JavaScript handler and does not finish the activity; the bridge
        // registered as "native" still evaluates into the same web view.
        recreated.onBackPressed();
        assertEquals("returnBtnHandlerForAndroid()", shown.getLastEvaluatedJavascript());
        assertFalse(recreated.isFinishing());
        ((JsBridge) shown.getJavascriptInterface("native")).getAppVersion();
        assertEquals("getAppVersionResultHandler('{\"version\":\"1.4.1\",\"platform\":\"android\"}')",
                shown.getLastEvaluatedJavascript());
    }

    @Test
    public void onlyThePortalsPermissionRequestsAreGranted() {
        String[] wanted = {PermissionRequest.RESOURCE_VIDEO_CAPTURE};
        // The first origin is the portal and must be granted exactly the requested resources. The
        // second must be denied, and nothing granted to it.
        for (String origin : new String[]{"https://portal.demo-vendor.example", "https://other.example"}) {
            String[][] granted = new String[1][];
            boolean[] denied = {false};
            fragment.chromeClient.onPermissionRequest(new PermissionRequest() {
                public Uri getOrigin() { return Uri.parse(origin); }
                public String[] getResources() { return wanted; }
                public void grant(String[] resources) { granted[0] = resources; }
                public void deny() { denied[0] = true; }
            });
            assertArrayEquals(denied[0] ? null : wanted, granted[0]);
            assertEquals(origin.contains("other"), denied[0]);
        }
    }

    @Test
    public void loginStaticsSurviveInstanceState() {
        ActivityController<WebHostActivity> controller = Robolectric.buildActivity(WebHostActivity.class).setup();
        WebHostFragment.userId = "u9";
        WebHostFragment.expiredAt = "e9";
        WebHostFragment.jwt = "j9";
        Bundle state = new Bundle();
        // The statics are wiped before a new activity is built from the saved Bundle, so the
        // values seen afterwards can only come from instance state.
        controller.saveInstanceState(state);
        WebHostFragment.userId = WebHostFragment.expiredAt = WebHostFragment.jwt = "";
        Robolectric.buildActivity(WebHostActivity.class).setup(state);
        assertEquals("u9", WebHostFragment.userId);
        assertEquals("e9", WebHostFragment.expiredAt);
        assertEquals("j9", WebHostFragment.jwt);
    }
}
