/*
 * Stand-in for the JS bridge library, which no registry here serves: a small working
 * replacement written from the app's calls. See BridgeWebView.
 */
package com.github.lzyzsd.jsbridge;

/**
 * Answers one named call from the page.
 */
public interface BridgeHandler {

    void handler(String data, CallBackFunction function);
}
