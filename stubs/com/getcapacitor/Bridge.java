// Stand-in for Capacitor's runtime, which this build can't have: only the members the app calls.
package com.getcapacitor;

import android.content.Context;
import android.webkit.WebView;

public class Bridge {
    private final WebView webView;

    Bridge(Context context) {
        webView = new WebView(context);
        // Capacitor serves the bundled web app at this address.
        webView.loadUrl("https://localhost/");
    }

    public WebView getWebView() { return webView; }
}
