/*
 * The share board uses only share, and calls it off the main thread.
 */
package com.sybebex.jjgame.center.thirdparty.base;

/**
 * 三方平台：登录、用户信息、分享
 */
public interface ThirdPlatform {

    String getName();

    void authorize();

    void getUserInfo();

    boolean isAuthorize();

    boolean isHaveClient();

    void removeAuthorize();

    void share(ShareParams shareParams);
}
