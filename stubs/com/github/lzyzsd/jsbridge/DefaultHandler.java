/*
 * Stand-in for the JS bridge library, which no registry here serves: a small working
 * replacement written from the app's calls. See BridgeWebView.
 */
package com.github.lzyzsd.jsbridge;

/**
 * Takes the page's calls that name no handler: it hands their data back to the page's callback.
 */
public class DefaultHandler implements BridgeHandler {

    @Override
    public void handler(String data, CallBackFunction function) {
        function.onCallBack(data);
    }
}
