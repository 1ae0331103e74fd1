package com.sybebex.jjgame.wxapi;

/**
 * Receives WeChat's pay replies, which WeChat hands to this class by name; they are handled as
 * WXEntryActivity handles every reply.
 */
public class WXPayEntryActivity extends WXEntryActivity {
}
