/*
 * Stand-in for the JS bridge library, which no registry here serves: a small working
 * replacement written from the app's calls. See BridgeWebView.
 */
package com.github.lzyzsd.jsbridge;

/**
 * Answers the page's callback for one call.
 */
public interface CallBackFunction {

    void onCallBack(String data);
}
