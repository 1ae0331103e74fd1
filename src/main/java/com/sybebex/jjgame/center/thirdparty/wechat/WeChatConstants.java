/*
 * Fixed values: the app id used for SDK registration and the login scope.
 */
package com.sybebex.jjgame.center.thirdparty.wechat;

public class WeChatConstants {

	public static final String APP_ID = "YOUR_WECHAT_APP_ID";

	public static final String SNSAPI_USERINFO = "snsapi_userinfo";

}
