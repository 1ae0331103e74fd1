/*
 * Stand-in for the JS bridge library, which no registry here serves: a small working
 * replacement written from the app's calls, not the library's own code.
 *
 * The page calls a handler through the JavaScript object "jsBridge":
 *     jsBridge.callHandler(handlerName, data, callbackId)
 * and a handler's answer comes back as bridgeCallback(callbackId, data) run in the page.
 */
package com.github.lzyzsd.jsbridge;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class BridgeWebView extends WebView {

    public static final String JS_OBJECT = "jsBridge";

    private final Map<String, BridgeHandler> handlers = new HashMap<>();
    private BridgeHandler defaultHandler;

    public BridgeWebView(Context context) {
        super(context);
        addJavascriptInterface(new Page(), JS_OBJECT);
    }

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addJavascriptInterface(new Page(), JS_OBJECT);
    }

    public BridgeWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        addJavascriptInterface(new Page(), JS_OBJECT);
    }

    public void registerHandler(String handlerName, BridgeHandler handler) {
        handlers.put(handlerName, handler);
    }

    public void setDefaultHandler(BridgeHandler handler) {
        defaultHandler = handler;
    }

    /**
     * What the page's script sees as jsBridge. Its calls come on a JavaScript thread, so each
     * handler runs on the web view's own thread.
     */
    public class Page {

        @JavascriptInterface
        public void callHandler(final String handlerName, final String data, final String callbackId) {
            post(new Runnable() {
                @Override
                public void run() {
                    BridgeHandler handler = handlerName == null || handlerName.isEmpty()
                            ? defaultHandler : handlers.get(handlerName);
                    if (handler != null) {
                        handler.handler(data, new CallBackFunction() {
                            @Override
                            public void onCallBack(String answer) {
                                if (callbackId != null && !callbackId.isEmpty()) {
                                    loadUrl("javascript:bridgeCallback(" + JSONObject.quote(callbackId)
                                            + "," + (answer == null ? "null" : JSONObject.quote(answer)) + ")");
                                }
                            }
                        });
                    }
                }
            });
        }
    }
}
