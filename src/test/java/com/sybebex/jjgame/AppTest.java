package com.sybebex.jjgame;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.sybebex.jjgame.center.base.AndroidBug5497Workaround;
import com.sybebex.jjgame.center.common.bridge.BridgeViewHandler;
import com.sybebex.jjgame.center.common.bridge.BridgeWebViewHandler;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app from the manifest's launcher and plays its two pages: a page calls a handler
 * through the bridge's JavaScript object, and the app's answers are the javascript: URLs it loads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application app;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected WebView portal;
    protected WebView game;

    @Before
    public void launch() {
        fresh();
        controller = start();
        controller.resume().visible();
        idle();
    }

    protected static void fresh() {
        // Each test's app is new: the bridge handlers (dropped only when MainActivity is destroyed)
        // and the keyboard workaround's orientation flag are statics.
        BridgeViewHandler.instance = null;
        BridgeWebViewHandler.instance = null;
        ReflectionHelpers.setStaticField(AndroidBug5497Workaround.class, "activityOrientation", 0);
    }

    /** The launcher starting MainActivity, in this process. */
    protected ActivityController<MainActivity> start() {
        app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> started = Robolectric.buildActivity(MainActivity.class, launcher).create().start();
        activity = started.get();
        ViewGroup container = (ViewGroup) activity.findViewById(R.id.container);
        portal = (WebView) container.getChildAt(0);
        game = (WebView) container.getChildAt(1);
        return started;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page's script calling a handler, with no callback. */
    protected static void call(WebView page, String handler, String data) {
        ((BridgeWebView.Page) shadowOf(page).getJavascriptInterface(BridgeWebView.JS_OBJECT)).callHandler(handler, data, null);
        idle();
    }

    protected static String last(WebView page) {
        return shadowOf(page).getLastLoadedUrl();
    }

    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
            if (condition.call()) {
                return;
            }
        }
        fail("timed out");
    }

    /** WeChat's app, as the SDK checks it: its package, signature and pay entry. */
    protected void installWeChat() {
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.signatures = new Signature[]{new Signature((String) ReflectionHelpers.getStaticField(
                ReflectionHelpers.loadClass(getClass().getClassLoader(), "com.tencent.mm.opensdk.openapi.WXApiImplComm"),
                "WX_APP_SIGNATURE"))};
        weChat.applicationInfo = new ApplicationInfo();
        weChat.applicationInfo.packageName = weChat.packageName;
        weChat.applicationInfo.metaData = new Bundle();
        weChat.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.Pay");
        shadowOf(app.getPackageManager()).installPackage(weChat);
    }

    /** The request the app last sent to WeChat. */
    protected Bundle sentToWeChat() throws Exception {
        final Intent[] sent = new Intent[1];
        waitFor(() -> (sent[0] = shadowOf(app).getNextStartedActivity()) != null);
        return sent[0].getExtras();
    }

    /** WeChat's reply, delivered to an entry activity as WeChat delivers it. */
    protected static <A extends Activity> A reply(Class<A> entry, BaseResp resp) {
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        String content = "weixin://sendresp";
        int sdkVersion = 638058496;
        Intent intent = new Intent().putExtras(extras)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", sdkVersion)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, sdkVersion, "com.tencent.mm"));
        A activity = Robolectric.buildActivity(entry, intent).setup().get();
        idle();
        return activity;
    }
}
