/*
 * Share board bean: initActivity and destroyActivity hold the current MainActivity, and
 * showBroadView parses the page's JSON into ShareParams, shows a two-item dialog on that activity
 * and hands the params to the picked platform on a new thread. Both platforms come from the bean
 * factory by name, so they are the registered instances.
 */
package com.sybebex.jjgame.center.thirdparty;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sybebex.jjgame.MainActivity;
import com.sybebex.jjgame.center.common.GenericActivityInitWare;
import com.sybebex.jjgame.center.factory.BeanFactoryUtils;
import com.sybebex.jjgame.center.thirdparty.base.ShareParams;
import com.sybebex.jjgame.center.thirdparty.base.ThirdPlatform;
import com.sybebex.jjgame.center.thirdparty.wechat.WeChatApi;
import com.sybebex.jjgame.center.thirdparty.wechat.WeChatMoments;

/**
 * 分享面板：微信好友或朋友圈
 */
public class ThirdPartShareBoard implements GenericActivityInitWare {

    private MainActivity activity;

    /**
     * The weChatApi bean, the instance whose initActivity ran.
     */
    public WeChatApi getWeChatApi() {
        return BeanFactoryUtils.getBeanFactory().getBean("weChatApi", WeChatApi.class);
    }

    /**
     * Shows the board on the current activity; the pick shares the page's params.
     */
    public void showBroadView(JsonObject json) {
        // Parsed before the dialog opens; fields missing from the JSON stay 0 or null.
        final ShareParams shareParams = new Gson().fromJson(json, ShareParams.class);
        new AlertDialog.Builder(activity)
                .setItems(new String[]{"微信好友", "微信朋友圈"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the item index: 0, friends, goes to weChatApi, and 1, moments,
                        // goes to weChatMoments.
                        final ThirdPlatform platform = which == 0 ? getWeChatApi()
                                : BeanFactoryUtils.getBeanFactory().getBean("weChatMoments", WeChatMoments.class);
                        // The thumbnail is fetched over the network, so not on the main thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                platform.share(shareParams);
                            }
                        }).start();
                    }
                })
                .show();
    }

    @Override
    public void initActivity(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void destroyActivity() {
        // This bean lives in the static factory, so dropping the reference lets the destroyed
        // activity be collected.
        this.activity = null;
    }
}
