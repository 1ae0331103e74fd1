/*
 * Has only getters, so an instance's values come from Gson filling the fields; shareType stays 0
 * when the JSON omits it.
 */
package com.sybebex.jjgame.center.thirdparty.base;

/**
 * 分享参数，由页面 gotoShare 的 JSON 按字段名填充
 */
public class ShareParams {

    /**
     * 3 is a web page
     */
    private int shareType;
    private String goToUrl;
    private String title;
    private String introduction;
    private String imgUrl;

    public int getShareType() {
        return shareType;
    }

    public String getGoToUrl() {
        return goToUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getIntroduction() {
        return introduction;
    }

    public String getImgUrl() {
        return imgUrl;
    }
}
