/*
 * A JSBridge web view that sets up its own clients and settings on construction and can run one
 * queued JavaScript string after the next page load. Every constructor calls init. It installs the
 * bridge's default handler, a page client and a chrome client, then turns on JavaScript, DOM
 * storage, zoom and wide-viewport layout, and cache-first loading on newer APIs. setScript stores
 * a string. The client's onPageFinished injects that string as a javascript: URL once the bridge
 * has handled the load, then clears it, so each queued script runs at most once.
 */
package com.sybebex.jjgame.view;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.BridgeWebViewClient;
import com.github.lzyzsd.jsbridge.DefaultHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainWebView extends BridgeWebView{
    private static Logger logger = LoggerFactory.getLogger(MainWebView.class);

    private MyWebViewClient webViewClient;

    /**
     * Called from every constructor, so each way of building the view ends up with the same
     * clients and settings.
     */
    public void init() {
        logger.info("mainWebView 3");
        // The default handler receives bridge messages from the page that name no registered
        // handler.
        setDefaultHandler(new DefaultHandler());
        webViewClient = new MyWebViewClient(this);
        setWebViewClient(webViewClient);
        setWebChromeClient(new MyWebChromeClient());
        WebSettings webSettings = getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setLoadWithOverviewMode(true);
        this.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        // Autoplay without a user gesture and the file-URL access limits are applied only from API
        // 17 upward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webSettings.setMediaPlaybackRequiresUserGesture(false);

            webSettings.setAllowFileAccessFromFileURLs(false);
            webSettings.setAllowUniversalAccessFromFileURLs(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            // In this mode a cached copy is used whenever one exists, even if it has expired, and
            // the network is used only on a miss.
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
    }
    public MainWebView(Context context) {
        super(context);
        init();
        logger.info("mainWebView 1");
    }

    public MainWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        logger.info("mainWebView 2");
        init();

    }

    public MainWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        logger.info("mainWebView 3");
        init();
    }


    /**
     * Extends the bridge's client so the queued script runs after the page has loaded.
     */
    class MyWebViewClient extends BridgeWebViewClient{

        public MyWebViewClient(BridgeWebView webView) {
            super(webView);
        }
        @Override
        public void onPageFinished(android.webkit.WebView view, String url) {
            System.out.println("-------------------------------------------onPageFinished------------------------------");
            // The bridge's own page-finished handling runs first, before the queued script is
            // injected.
            super.onPageFinished(view, url);

            logger.info("this script is "+script);
            logger.info("this url is "+url);
            // Run the pending script once, then clear it
            if(script!=null&&!script.isEmpty()){
                view.loadUrl("javascript:"+script);
                // Clearing it keeps a later navigation or reload from running the same script
                // again.
                script = null;
            }
        }
    }
    /**
     * Alerts are passed straight to the default handling.
     */
    class MyWebChromeClient extends WebChromeClient{
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            return super.onJsAlert(view, url, message, result);
        }
    }

    /**
     * Script set by setScript and consumed by the next onPageFinished; null or empty means
     * nothing runs.
     */
    private String script;

    public void setScript(String script) {
        this.script = script;
    }
}
