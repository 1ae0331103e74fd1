/*
 * Shares web pages to the WeChat timeline instead of a chat session. It reuses WeChatApi's SDK
 * handle, initialisation and transaction tags, but keeps its own singleton and name. share accepts
 * only share type 3 and builds the same web page message as the parent class.
 */
package com.sybebex.jjgame.center.thirdparty.wechat;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.sybebex.jjgame.center.common.exception.BusinessException;
import com.sybebex.jjgame.center.common.exception.ExceptionCode;
import com.sybebex.jjgame.center.thirdparty.base.ShareParams;
import com.sybebex.jjgame.center.utils.Util;

public class WeChatMoments extends WeChatApi {
    public static WeChatMoments getInstance() {

        // Checks this class's own instance field, so this object is distinct from WeChatApi's
        // singleton and needs its own initActivity before sharing.
        if (instance == null) {
            instance = new WeChatMoments();
        }
        return instance;
    }

    public static final String Name = WeChatMoments.class.getName();

    @Override
    public String getName() {
        return Name;
    }

    public static WeChatMoments instance = null;

    @Override
    public void share(ShareParams shareParams) {
        if (shareParams == null) {
            throw new BusinessException(ExceptionCode.SHARE_PARAMS_NULL);
        }

        // share type 3 is a web page
        if (shareParams.getShareType() == 3) {
            shareWeChatMoments(shareParams);
        }

    }

    private void shareWeChatMoments(ShareParams shareParams) {

        WXWebpageObject webPage = new WXWebpageObject();
        webPage.webpageUrl = shareParams.getGoToUrl();
        WXMediaMessage msg = new WXMediaMessage(webPage);
        msg.title = shareParams.getTitle();
        msg.description = shareParams.getIntroduction();
        msg.thumbData = Util.getHtmlByteArray(shareParams.getImgUrl());

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = super.buildTransaction("webpage");
        req.message = msg;
        // This timeline scene is the only change from WeChatApi.shareWebPage, which posts to a
        // chat session.
        req.scene = SendMessageToWX.Req.WXSceneTimeline;

        // Uses the inherited api of this object, which is null unless initActivity has run on it.
        api.sendReq(req);
    }


}
