/*
 * Robolectric tests that start MainActivity and check its WebView settings, its camera permission
 * flow and its back handling. The start helper optionally grants CAMERA before the activity is
 * built, so onCreate sees the permission as held. PageRequest plays the web page and records how
 * each request is answered. answerPrompt returns a result for the permission prompt the activity
 * opened. Page requests go through the chrome client taken from the shadow WebView, the same
 * client the page would call.
 */
package cn.almelin.finance;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String VIDEO = PermissionRequest.RESOURCE_VIDEO_CAPTURE;
    private static final String AUDIO = PermissionRequest.RESOURCE_AUDIO_CAPTURE;

    /** The page's side of a permission request. */
    private static class PageRequest extends PermissionRequest {
        /**
         * granted stays null and denied stays false until the client answers, so the tests can
         * tell an unanswered request apart.
         */
        final String[] resources;
        String[] granted;
        boolean denied;

        PageRequest(String... resources) { this.resources = resources; }
        @Override public Uri getOrigin() { return null; }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] r) { granted = r; }
        @Override public void deny() { denied = true; }
    }

    private static MainActivity start(boolean cameraHeld) {
        // This must run before buildActivity, because setup() runs onCreate, where the permission
        // check happens.
        if (cameraHeld) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static WebView webView(MainActivity a) { return a.getBridge().getWebView(); }

    private static WebChromeClient chromeClient(MainActivity a) { return shadowOf(webView(a)).getWebChromeClient(); }

    /** Answers the open permission prompt as the system does; no result is a dismissed prompt. */
    private static void answerPrompt(Activity a, int... results) {
        // The prompt is taken from the activity's started-for-result queue, so receiveResult
        // routes the answer back under the same request code.
        Intent prompt = shadowOf(a).getNextStartedActivityForResult().intent;
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES,
                        results.length == 0 ? new String[0] : new String[] { Manifest.permission.CAMERA })
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(a).receiveResult(prompt, Activity.RESULT_OK, answer);
    }

    private static void assertConfigured(MainActivity a) {
        WebSettings s = webView(a).getSettings();
        // Any one of the three zoom switches being on fails this single check.
        assertFalse(s.supportZoom() || s.getBuiltInZoomControls() || s.getDisplayZoomControls());
        assertEquals(View.OVER_SCROLL_NEVER, webView(a).getOverScrollMode());
        assertSame(MainActivity.class, chromeClient(a).getClass().getEnclosingClass());
    }

    @Test
    public void launcherStartsWithZoomAndOverscrollOffAndAgainOnResume() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The activity is resolved from the manifest's launcher entry instead of being named, so
        // the cast below also proves MainActivity is the launcher.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, launch).setup();
        MainActivity a = (MainActivity) controller.get();
        assertConfigured(a);

        // Every setting is flipped back before pause and resume; passing the second check means
        // resume reapplies all of them.
        WebSettings s = webView(a).getSettings();
        s.setSupportZoom(true);
        s.setBuiltInZoomControls(true);
        s.setDisplayZoomControls(true);
        webView(a).setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        webView(a).setWebChromeClient(new WebChromeClient());
        controller.pause().resume();
        assertConfigured(a);
    }

    @Test
    public void firstStartAsksForTheCameraOnlyWhenNotHeld() {
        ShadowActivity.PermissionsRequest asked = shadowOf(start(false)).getLastRequestedPermission();
        assertArrayEquals(new String[] { Manifest.permission.CAMERA }, asked.requestedPermissions);
        // The test expects exactly this request code.
        assertEquals(7001, asked.requestCode);
        assertNull(shadowOf(start(true)).getLastRequestedPermission());
    }

    @Test
    public void pageRequestsWhenCameraHeld() {
        MainActivity a = start(true);
        PageRequest camera = new PageRequest(VIDEO, AUDIO);
        chromeClient(a).onPermissionRequest(camera);
        // The page gets exactly the resources it asked for, both video and audio.
        assertArrayEquals(new String[] { VIDEO, AUDIO }, camera.granted);

        // Without video capture the bridge's default answers, which denies.
        PageRequest audio = new PageRequest(AUDIO);
        chromeClient(a).onPermissionRequest(audio);
        assertTrue(audio.denied);
        // An audio-only request opens no system prompt.
        assertNull(shadowOf(a).getNextStartedActivityForResult());
    }

    @Test
    public void pageCameraRequestFollowsTheSystemPrompt() {
        MainActivity a = start(false);
        // The request arrives while the startup prompt is still open, so it must stay unanswered
        // until that prompt is answered.
        PageRequest early = new PageRequest(VIDEO); // waits for the startup prompt
        chromeClient(a).onPermissionRequest(early);
        assertFalse(early.denied);
        answerPrompt(a, PackageManager.PERMISSION_DENIED);
        assertTrue(early.denied);

        PageRequest yes = new PageRequest(VIDEO);
        chromeClient(a).onPermissionRequest(yes);
        // The camera is still not held, so the activity must open a new prompt rather than grant
        // at once.
        assertNull(yes.granted);
        answerPrompt(a, PackageManager.PERMISSION_GRANTED);
        assertArrayEquals(new String[] { VIDEO }, yes.granted);

        PageRequest dismissed = new PageRequest(VIDEO);
        chromeClient(a).onPermissionRequest(dismissed);
        answerPrompt(a);
        assertTrue(dismissed.denied);
    }

    @Test
    public void backWalksWebViewHistoryBeforeLeaving() {
        MainActivity a = start(false);
        // Two entries make canGoBack true for the first back press only.
        shadowOf(webView(a)).pushEntryToHistory("https://localhost/a");
        shadowOf(webView(a)).pushEntryToHistory("https://localhost/b");
        a.onBackPressed();
        assertEquals(1, shadowOf(webView(a)).getGoBackInvocations());
        assertFalse(a.isFinishing());

        a.onBackPressed();
        // The count stays at 1, which shows the second press finishes the activity instead of
        // calling goBack.
        assertEquals(1, shadowOf(webView(a)).getGoBackInvocations());
        assertTrue(a.isFinishing());
    }
}
