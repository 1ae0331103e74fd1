package com.sybebex.jjgame;

import android.app.AlertDialog;
import android.os.Bundle;

import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.sun.net.httpserver.HttpServer;
import com.sybebex.jjgame.Fragment.MainFragment;
import com.sybebex.jjgame.center.common.bridge.BridgeViewHandler;
import com.sybebex.jjgame.center.common.exception.BusinessException;
import com.sybebex.jjgame.center.thirdparty.wechat.WeChatApi;
import com.sybebex.jjgame.wxapi.WXEntryActivity;
import com.sybebex.jjgame.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import wechatapi.WeChatApiServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WeChatTest extends AppTest {

    @Before
    public void weChat() {
        installWeChat();
    }

    private SendAuth.Resp login(String state) throws Exception {
        call(portal, "wechatLogin", "{\"appSecret\":\"s3cret\"}");
        Bundle sent = sentToWeChat();
        assertEquals("snsapi_userinfo", sent.getString("_wxapi_sendauth_req_scope"));
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "c0de";
        resp.state = state == null ? sent.getString("_wxapi_sendauth_req_state") : state;
        return resp;
    }

    @Test
    public void loginAnswersThePortalOnlyForTheReplyToItsOwnRequestAndNullWhenRefused() throws Exception {
        WeChatApiServer server = new WeChatApiServer();
        try {
            reply(WXEntryActivity.class, login("forged"));
            Thread.sleep(1000);
            idle();
            assertFalse(last(portal).startsWith("javascript:getWechatMessage("));

            SendAuth.Resp refused = login(null);
            refused.code = "";
            reply(WXEntryActivity.class, refused);
            waitFor(() -> "javascript:getWechatMessage(null)".equals(last(portal)));

            reply(WXEntryActivity.class, login(null));
            waitFor(() -> last(portal).startsWith("javascript:getWechatMessage({"));
            assertEquals("javascript:getWechatMessage({\"openid\":\"o_c0de\",\"nickname\":\"user_c0de\"})", last(portal));
        } finally {
            server.stop();
        }
    }

    @Test
    public void paymentAnswersThePortalOnceOnlyWhenWeChatSaysItWentThrough() throws Exception {
        List<String> answers = new ArrayList<>();
        MainFragment page = ReflectionHelpers.getField(activity, "mainFragment");
        page.bridgeViewHandler = new BridgeViewHandler((BridgeWebView) portal) {
            @Override
            public void paySuccess(String data) {
                answers.add(data);
                super.paySuccess(data);
            }
        };
        // The app has been in the background before, and is there (in WeChat) when the replies come.
        controller.pause().stop().restart().resume();
        call(portal, "rmbBuy", "{\"appid\":\"YOUR_WECHAT_APP_ID\",\"partnerid\":\"p1\",\"prepayid\":\"wx42\","
                + "\"packageValue\":\"Sign=WXPay\",\"noncestr\":\"n1\",\"timestamp\":\"1700000000\",\"sign\":\"s1\"}");
        assertEquals("wx42", sentToWeChat().getString("_wxapi_payreq_prepayid"));
        controller.pause().stop();
        String before = last(portal);
        PayResp resp = new PayResp();
        resp.prepayId = "wx42";
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        reply(WXPayEntryActivity.class, resp);
        assertEquals(before, last(portal));

        resp.errCode = BaseResp.ErrCode.ERR_OK;
        reply(WXPayEntryActivity.class, resp);
        assertTrue(last(portal), last(portal).matches("javascript:rmbBuyCallBack\\(\\{.*\"prepayId\":\"wx42\".*\\}\\)"));
        assertEquals(1, answers.size());
    }

    @Test
    public void shareToMomentsSendsTheWebPageAndAnswersItsOutcome() throws Exception {
        final byte[] thumb = {(byte) 0x89, 'P', 'N', 'G'};
        HttpServer thumbs = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        thumbs.createContext("/thumb.png", exchange -> {
            exchange.sendResponseHeaders(200, thumb.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(thumb);
            }
        });
        thumbs.start();
        try {
            call(portal, "gotoShare", "{\"shareType\":3,\"goToUrl\":\"http://game.example:8012/s\",\"title\":\"t\","
                    + "\"introduction\":\"i\",\"imgUrl\":\"http://127.0.0.1:" + thumbs.getAddress().getPort() + "/thumb.png\"}");
            AlertDialog board = ShadowAlertDialog.getLatestAlertDialog();
            shadowOf(board).clickOnItem(1);
            Bundle sent = sentToWeChat();
            assertEquals(SendMessageToWX.Req.WXSceneTimeline, sent.getInt("_wxapi_sendmessagetowx_req_scene"));
            assertEquals("http://game.example:8012/s", sent.getString("_wxwebpageobject_webpageUrl"));
            assertArrayEquals(thumb, sent.getByteArray("_wxobject_thumbdata"));
        } finally {
            thumbs.stop(0);
        }
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        reply(WXEntryActivity.class, resp);
        assertTrue(last(portal), last(portal).startsWith("javascript:getShareReceive({"));

        assertThrows(BusinessException.class, () -> WeChatApi.getInstance().share(null));
    }

    @Test
    public void errorRepliesAreLoggedAndTheEntryFinishes() {
        String before = last(portal);
        for (int code : new int[]{BaseResp.ErrCode.ERR_USER_CANCEL, BaseResp.ErrCode.ERR_AUTH_DENIED,
                BaseResp.ErrCode.ERR_UNSUPPORT, BaseResp.ErrCode.ERR_COMM}) {
            SendAuth.Resp resp = new SendAuth.Resp();
            resp.errCode = code;
            assertTrue(reply(WXEntryActivity.class, resp).isFinishing());
        }
        assertEquals(before, last(portal));
    }
}
