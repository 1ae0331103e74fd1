/*
 * Connects the app to WeChat through its open SDK to register the app, log in by OAuth, fetch the
 * user's profile, share a web page into a chat and start a payment. initActivity must run first:
 * it stores the activity, gets the local broadcast manager and the package meta-data, then calls
 * init so that api exists for every later sendReq. weChatLogin stores a random state, and
 * getUserInfo checks the SDK's response against that state. getUserInfo then trades the code for a
 * token and the token for user info on a background thread, and sends the result back as a local
 * broadcast.
 */
package com.sybebex.jjgame.center.thirdparty.wechat;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.sybebex.jjgame.MainActivity;
import com.sybebex.jjgame.center.common.GenericActivityInitWare;
import com.sybebex.jjgame.center.common.exception.BusinessException;
import com.sybebex.jjgame.center.common.exception.ExceptionCode;
import com.sybebex.jjgame.center.thirdparty.base.ShareParams;
import com.sybebex.jjgame.center.thirdparty.base.ThirdPlatform;
import com.sybebex.jjgame.center.utils.HttpClientUtils;
import com.sybebex.jjgame.center.utils.Util;

import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WeChatApi implements ThirdPlatform, GenericActivityInitWare {

	public static final Logger logger = LoggerFactory.getLogger(WeChatApi.class);

	/**
	 * Class name returned by getName as this platform's identifier.
	 */
	public static final String Name = WeChatApi.class.getName();

	/**
	 * Set by initActivity and cleared by destroyActivity; regWeChat throws while it is null.
	 */
	private MainActivity activity;

	/**
	 * Delivers the login result only to receivers inside this app; set in initActivity, so
	 * getUserInfo needs that call to have run.
	 */
	private LocalBroadcastManager mLocalBroadcastManager;

	/**
	 * Package info with meta-data, read for the weChatAppID key when the SDK handle is created.
	 */
	private ApplicationInfo info;

	/**
	 * Used only in the token request; getCodeRequest throws if setWX_APP_SECRET was never called.
	 */
	private String wxAppSecret;

	private static final SecureRandom stateRandom = new SecureRandom();

	/**
	 * Static, so it is shared by WeChatApi and WeChatMoments objects, and a second weChatLogin
	 * replaces it, so only the latest login's reply passes the check.
	 */
	private static String loginState;

	/**
	 * Template whose upper-case markers APPID, SECRET and CODE are swapped by getCodeRequest; the
	 * lower-case parameter names are left alone because replace is case-sensitive.
	 */
	private String codeRequestUrl = "https://api.weixin.qq.com/sns/oauth2/access_token?"
			+ "appid=APPID" + "&secret=SECRET" + "&code=CODE" + "&grant_type=authorization_code";

	private String userInfoUrl = "https://api.weixin.qq.com/sns/userinfo?" + "access_token=ACCESS_TOKEN"
			+ "&openid=OPENID";

	/**
	 * Creates the shared object on the first call and returns that same object afterwards.
	 */
	public static WeChatApi getInstance() {

		if (instance == null) {
			instance = new WeChatApi();
		}
		return instance;
	}

	public void setWX_APP_SECRET(String wxAppSecret) {
		this.wxAppSecret = wxAppSecret;
	}

	/**
	 * Separate from WeChatMoments.instance, which is its own static field with the same name.
	 */
	public static WeChatApi instance = null;

	/**
	 * SDK handle created by regWeChat; each sendReq in this class needs init to have run first.
	 */
	public IWXAPI api;

	public void init() {
		logger.info("wechat init ");
		regWeChat();
	}

	private void regWeChat() {
		if (activity == null) {
			throw new BusinessException(ExceptionCode.ERROR_ADD_USER);
		}
		api = WXAPIFactory.createWXAPI(activity, info.metaData.getString("weChatAppID"), true);
		api.registerApp(WeChatConstants.APP_ID);
	}

	public void weChatLogin() {
		final SendAuth.Req req = new SendAuth.Req();
		req.scope = WeChatConstants.SNSAPI_USERINFO;
		// 130 random bits written in base 32 give a string of up to 26 characters, which WeChat
		// echoes back in the auth response.
		loginState = new BigInteger(130, stateRandom).toString(32);
		req.state = loginState;
		api.sendReq(req);

	}

	public void getUserInfo(SendAuth.Resp sendAuthResp) {

		if (sendAuthResp == null) {
			throw new BusinessException(ExceptionCode.AUTH_RESQ_NULL);
		}

		// The stored state is cleared before the comparison, so a reply can match only once; a
		// repeated or unrequested reply finds null and is rejected.
		String expectedState = loginState;
		loginState = null;
		if (expectedState == null || !expectedState.equals(sendAuthResp.state)) {
			throw new BusinessException(ExceptionCode.AUTH_RESQ_NULL);
		}

		// Built on the calling thread, so a missing app secret throws here before any thread
		// starts.
		final String tokenUrl = getCodeRequest(sendAuthResp.code);

		HashMap<String, String> params = new HashMap<>();

		// Runs the two HTTP calls off the calling thread. A failed call is answered to the page with
		// null, as a user info call with no answer is.
		new Thread(new Runnable() {

			@Override
            public void run() {
				JsonObject userInfoResponse = null;
				try {
					JsonObject tokenResponse = HttpClientUtils.doGet(tokenUrl);
					if (tokenResponse == null) {
						throw new BusinessException(ExceptionCode.AUTH_TOKEN_NULL);
					}

					// The token reply must hold access_token and openid; an error reply lacks them.
					userInfoResponse = HttpClientUtils.doGet(getUserInfoUrl(tokenResponse
							.get("access_token").getAsString(), tokenResponse.get("openid").getAsString()));
				} catch (RuntimeException e) {
					logger.error("wechat login failed", e);
				}
				// A new Intent for each login, so overlapping logins do not share one.
				Intent intent = new Intent();
				// Receivers filter on this action and read KEY to recognise the userInfo result;
				// DATA holds the user info JSON, or the text null when a step failed.
				intent.setAction("thirdpart");
				intent.putExtra("KEY", "userInfo");
				intent.putExtra("DATA", new Gson().toJson(userInfoResponse));

				mLocalBroadcastManager.sendBroadcast(intent);

			}
		}).start();
	}

	/**
	 * Each value is URL-encoded before insertion; for example a code of abc ends the URL with
	 * code=abc&grant_type=authorization_code.
	 */
	private String getCodeRequest(String code) {
		if (wxAppSecret == null) {
			throw new BusinessException(ExceptionCode.WECHAT_APPSECRET_NULL);
		}
		String result = codeRequestUrl.replace("APPID", urlEncodeUTF8(WeChatConstants.APP_ID));
		result = result.replace("SECRET", urlEncodeUTF8(wxAppSecret));
		result = result.replace("CODE", urlEncodeUTF8(code));
		return result;
	}

	/**
	 * Unlike getCodeRequest, the token and openid are inserted without URL encoding.
	 */
	private String getUserInfoUrl(String access_token, String openid) {
		String result = userInfoUrl.replace("ACCESS_TOKEN", access_token);
		result = result.replace("OPENID", openid);
		return result;

	}

	@Override
	public String getName() {
		return Name;
	}

	@Override
	public void authorize() {

	}

	@Override
	public void getUserInfo() {

	}

	@Override
	public boolean isAuthorize() {
		return false;
	}

	@Override
	public boolean isHaveClient() {
		return false;
	}

	@Override
	public void removeAuthorize() {

	}

	/**
	 * Chat-session scene for shareWebPage; WeChatMoments posts to the timeline instead.
	 */
	private int mTargetScene = SendMessageToWX.Req.WXSceneSession;

	@Override
	public void share(ShareParams shareParams) {
		if (shareParams == null) {
			throw new BusinessException(ExceptionCode.SHARE_PARAMS_NULL);
		}

		// share type 3 is a web page
		if (shareParams.getShareType() == 3) {
			// Any other share type returns without sending anything or raising an error.
			shareWebPage(shareParams);
		}
	}

	private void shareWebPage(ShareParams shareParams) {

		WXWebpageObject webPage = new WXWebpageObject();
		webPage.webpageUrl = shareParams.getGoToUrl();
		WXMediaMessage msg = new WXMediaMessage(webPage);
		msg.title = shareParams.getTitle();
		msg.description = shareParams.getIntroduction();
		// Thumbnail bytes come from Util.getHtmlByteArray, which is given the image URL.
		msg.thumbData = Util.getHtmlByteArray(shareParams.getImgUrl());

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("webpage");
		req.message = msg;
		req.scene = mTargetScene;

		api.sendReq(req);
	}

	/**
	 * Appends the current time in milliseconds to the type, giving webpage followed by digits, so
	 * each request carries its own tag; a null type yields the time alone.
	 */
	public String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type
				+ System.currentTimeMillis();
	}

	@Override
    public void initActivity(MainActivity activity) {
		// The broadcast manager and meta-data are set before init because regWeChat reads info; if
		// the package lookup fails, init is skipped and api stays unset.
		this.activity = activity;
		try {
			mLocalBroadcastManager = LocalBroadcastManager.getInstance(this.activity);
			info = this.activity
					.getPackageManager()
					.getApplicationInfo(this.activity.getApplication().getPackageName(),
							PackageManager.GET_META_DATA);
			init();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
    public void destroyActivity() {
		// Only the activity is cleared; api, info and the broadcast manager keep their values.
		this.activity = null;
	}

	private String urlEncodeUTF8(String str) {

		try {
			// If encoding fails, the input string is returned unchanged.
			str = URLEncoder.encode(str, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return str;

	}

	/**
	 * Expects the server's signed payment fields as JSON; a missing key makes get return null, so
	 * getAsString throws before anything is sent.
	 */
	public void weChatPay(JsonObject resultFromPay) {
		PayReq req = new PayReq();
		req.appId = resultFromPay.get("appid").getAsString();
		req.partnerId = resultFromPay.get("partnerid").getAsString();// 商户号
		req.prepayId = resultFromPay.get("prepayid").getAsString(); // 预支付交易会话ID
		req.packageValue = resultFromPay.get("packageValue").getAsString();
		req.nonceStr = resultFromPay.get("noncestr").getAsString();// 随机字符串
		req.timeStamp = resultFromPay.get("timestamp").getAsString();// 时间戳
		req.sign = resultFromPay.get("sign").getAsString();

		api.sendReq(req);
	}

}
