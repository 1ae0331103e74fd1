/*
 * Failure codes with Chinese messages; BusinessException puts the name first, so AUTH_TOKEN_NULL
 * reads "AUTH_TOKEN_NULL: 未获取到微信access_token".
 */
package com.sybebex.jjgame.center.common.exception;

/**
 * 业务异常码
 */
public enum ExceptionCode {
    SHARE_PARAMS_NULL("分享参数为空"),
    ERROR_ADD_USER("微信注册失败：没有Activity"),
    AUTH_RESQ_NULL("微信授权回复为空或与请求不符"),
    AUTH_TOKEN_NULL("未获取到微信access_token"),
    WECHAT_APPSECRET_NULL("未设置微信AppSecret"),
    IFLYTEK_INIT_ERROR("语音识别初始化失败");

    private final String message;

    ExceptionCode(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
