/*
 * Hosts a Capacitor bridge WebView with zoom and overscroll turned off, and routes page camera
 * requests through the Android CAMERA runtime permission. A custom chrome client grants web
 * video-capture requests at once when CAMERA is already held. Otherwise it parks the request in
 * pendingCameraRequest and asks the system, and onRequestPermissionsResult later grants or denies
 * that parked request. The cameraPromptOpen flag is shared by startup, the client and the result
 * callback so the client does not open a second prompt while one is pending. Back presses walk the
 * WebView history before leaving the activity.
 */
package cn.almelin.finance;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;

public class MainActivity extends BridgeActivity {
    /**
     * The startup prompt and the chrome client share this request code, so
     * onRequestPermissionsResult answers both the same way and ignores other codes.
     */
    private static final int REQ_CAMERA = 7001;
    /**
     * Only the latest waiting web request is kept, and a newer camera request overwrites it.
     */
    private PermissionRequest pendingCameraRequest;
    /**
     * Stays true from a successful requestPermissions call until the REQ_CAMERA result arrives.
     */
    private boolean cameraPromptOpen;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configureWebView();
        installCameraBridge();
        // A page camera request made while this startup prompt is open waits for its result.
        if (!hasCameraPermission()) {
            try {
                requestPermissions(new String[] { Manifest.permission.CAMERA }, REQ_CAMERA);
                // Set only after the call returns, so a throwing request leaves the flag false.
                cameraPromptOpen = true;
            } catch (Exception ignored) {}
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-apply the WebView settings and the camera-aware chrome client on every resume.
        configureWebView();
        installCameraBridge();
    }

    private void configureWebView() {
        try {
            WebView wv = getBridge().getWebView();
            if (wv == null) return;
            WebSettings s = wv.getSettings();
            s.setBuiltInZoomControls(false);
            s.setDisplayZoomControls(false);
            s.setSupportZoom(false);
            // OVER_SCROLL_NEVER disables the bounce/glow that makes the WebView
            // feel draggable past the edge.
            wv.setOverScrollMode(View.OVER_SCROLL_NEVER);
        } catch (Exception ignored) {}
    }

    private void installCameraBridge() {
        try {
            Bridge bridge = getBridge();
            if (bridge == null) return;
            WebView wv = bridge.getWebView();
            if (wv == null) return;
            // Replaces the bridge's chrome client with one that adds camera handling and passes
            // every other permission request to the base class.
            wv.setWebChromeClient(new CamChromeClient(bridge));
        } catch (Exception ignored) {}
    }

    private boolean hasCameraPermission() {
        return checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQ_CAMERA) return;
        cameraPromptOpen = false;
        // Only the first result is read because only CAMERA is requested, and an empty array
        // counts as denied.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        PermissionRequest pending = pendingCameraRequest;
        // The field is cleared before answering so a later result cannot answer the same request
        // twice.
        pendingCameraRequest = null;
        if (pending == null) return;
        try {
            if (granted) pending.grant(pending.getResources());
            else pending.deny();
        } catch (Exception ignored) {}
    }

    @Override
    public void onBackPressed() {
        try {
            WebView wv = getBridge().getWebView();
            // Page history is used first, and the activity's default back handling runs only when
            // there is none.
            if (wv != null && wv.canGoBack()) {
                wv.goBack();
                return;
            }
        } catch (Exception ignored) {}
        super.onBackPressed();
    }

    private class CamChromeClient extends BridgeWebChromeClient {
        CamChromeClient(Bridge bridge) { super(bridge); }

        @Override
        public void onPermissionRequest(PermissionRequest request) {
            boolean camera = false;
            try {
                // Example: a request for VIDEO_CAPTURE and AUDIO_CAPTURE takes the camera path,
                // and a grant then covers both resources.
                for (String r : request.getResources()) {
                    if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r)) { camera = true; break; }
                }
            } catch (Exception ignored) {}
            if (!camera) { super.onPermissionRequest(request); return; }
            if (hasCameraPermission()) {
                try {
                    request.grant(request.getResources());
                } catch (Exception ignored) {}
                return;
            }
            pendingCameraRequest = request;
            // While a prompt is open, the request waits for that prompt's result.
            if (cameraPromptOpen) return;
            try {
                MainActivity.this.requestPermissions(new String[] { Manifest.permission.CAMERA }, REQ_CAMERA);
                cameraPromptOpen = true;
            } catch (Exception e) {
                // On failure the flag stays false, and the parked request is cleared and denied so
                // the page is not left waiting.
                pendingCameraRequest = null;
                try { request.deny(); } catch (Exception ignored) {}
            }
        }
    }
}
