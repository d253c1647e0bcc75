// Stand-in for Capacitor's runtime, which this build can't have: only the members the app calls.
// Its permission handling is WebChromeClient's own.
package com.getcapacitor;

import android.webkit.WebChromeClient;

public class BridgeWebChromeClient extends WebChromeClient {
    public BridgeWebChromeClient(Bridge bridge) {}
}
