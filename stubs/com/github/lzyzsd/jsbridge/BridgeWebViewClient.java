/*
 * Stand-in for the JS bridge library, which no registry here serves: a small working
 * replacement written from the app's calls. See BridgeWebView.
 */
package com.github.lzyzsd.jsbridge;

import android.webkit.WebViewClient;

/**
 * The client of a BridgeWebView. The page reaches the bridge through the JavaScript interface
 * that BridgeWebView adds to itself, so a page load needs nothing injected.
 */
public class BridgeWebViewClient extends WebViewClient {

    protected final BridgeWebView webView;

    public BridgeWebViewClient(BridgeWebView webView) {
        this.webView = webView;
    }
}
