/*
 * A WeChat SDK callback activity. On creation it reads weChatAppID from the application meta-data,
 * builds the SDK API object and hands it the launching intent; onNewIntent does the same for later
 * intents. The SDK reports results through onResp. On success, sign-in replies go to a lazily
 * fetched WeChatApi bean, and share and pay replies are sent as local broadcasts carrying a key
 * and the reply as JSON. Each reply's error code is then mapped to a string resource and printed,
 * and the activity finishes. Incoming requests are ignored.
 */
package com.sybebex.jjgame.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.sybebex.jjgame.R;
import com.sybebex.jjgame.center.factory.BeanFactoryUtils;
import com.sybebex.jjgame.center.thirdparty.wechat.WeChatApi;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	private IWXAPI api;
	private WeChatApi weChatApi;

	/**
	 * Looks up the bean named weChatApi on first use and caches it in the field for later replies.
	 */
	private WeChatApi getWeChatApi() {
		if(weChatApi==null){
			weChatApi = BeanFactoryUtils.getBeanFactory().getBean("weChatApi",WeChatApi.class);
		}
		return weChatApi;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			PackageManager pm = getPackageManager();
			// GET_META_DATA is needed for metaData to be filled. If this lookup or the app ID read
			// throws, the error is printed and api stays unset.
			ApplicationInfo appInfo = pm.getApplicationInfo(getApplication().getPackageName(), PackageManager.GET_META_DATA);
			api = WXAPIFactory.createWXAPI(this, appInfo.metaData.getString("weChatAppID"), false);
			api.handleIntent(getIntent(), this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent keeps getIntent in step with the latest launch.
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
		switch (req.getType()) {
		case ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX:
			break;
		case ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX:
			break;
		default:
			break;
		}
	}

	@Override
	public void onResp(BaseResp resp) {
		int result;
		
		switch (resp.errCode) {//确保错误码是返回0，应答才是有效的。
		case BaseResp.ErrCode.ERR_OK:
			switch(resp.getType()){
				case ConstantsAPI.COMMAND_SENDAUTH://授权
					// The cast holds only for sign-in responses.
					getWeChatApi().getUserInfo((SendAuth.Resp) resp);
					break;
				case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX://分享
					System.out.println("-------------------------分享成功");
					broadcast("shareComplete", resp);
					break;
				case ConstantsAPI.COMMAND_PAY_BY_WX://支付
					broadcast("paySuccess", resp);
					break;
			}
			// Success maps to the same resource for every reply type, including types the inner
			// switch does not list.
			result = R.string.wechat_err_ok;
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			result = R.string.wechat_err_user_cancel;
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			result = R.string.wechat_err_auth_denied;
			break;
		case BaseResp.ErrCode.ERR_UNSUPPORT:
			result = R.string.wechat_err_unsupport;
			break;
		default:
			result = R.string.wechat_errcode_unknown;
			break;
		}
		System.out.println("WeChat result is "+result);
		// The activity closes after every reply, whether it succeeded or not.
		finish();
	}

	/**
	 * Hands the reply, as JSON, to MainFragment's "thirdpart" receiver.
	 */
	private void broadcast(String key, BaseResp resp) {
		Intent intent = new Intent("thirdpart");
		intent.putExtra("KEY", key);
		// Gson serialises the reply from its runtime class, so fields of the specific reply
		// subclass are included.
		intent.putExtra("DATA", new Gson().toJson(resp));
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

}
