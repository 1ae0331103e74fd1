/*
 * Connects a BridgeWebView page to native features. registerHandlers attaches named JS-bridge
 * handlers that the page calls with a JSON string, and the public methods push results back by
 * loading javascript: URLs that call page functions. Incoming data is parsed with Gson and routed
 * to the audio recorder, local storage, the share board's WeChat API, the hosting MainActivity or
 * the game view's BridgeWebViewHandler. Outgoing values pass through toScriptArgument so they land
 * as JS literals. One instance is kept in the static instance field, and setActivity must be
 * called before handlers that touch the activity run.
 */
package com.sybebex.jjgame.center.common.bridge;

import android.app.Activity;
import android.os.Handler;

import com.github.lzyzsd.jsbridge.BridgeHandler;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sybebex.jjgame.ActivityCollector;
import com.sybebex.jjgame.MainActivity;
import com.sybebex.jjgame.center.base.AndroidBug5497Workaround;
import com.sybebex.jjgame.center.common.Iflytek.AsrHandler;
import com.sybebex.jjgame.center.common.localstorage.UserLocalStorage;
import com.sybebex.jjgame.center.factory.BeanFactoryUtils;
import com.sybebex.jjgame.center.media.AudioRecorder;
import com.sybebex.jjgame.center.thirdparty.ThirdPartShareBoard;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

/**
 * 类描述：webview复合handler处理
 */
public class BridgeViewHandler {

    private static Logger logger = LoggerFactory.getLogger(BridgeViewHandler.class);

    /**
     * Page that the handlers are registered on and that every javascript: call is loaded into;
     * only the webView constructor sets it.
     */
    private BridgeWebView webView;
    private AudioRecorder audioRecorder;
    /**
     * Hosting activity, set through setActivity; gotoGame and gameGoBack do nothing while it is
     * null and cast it to MainActivity otherwise.
     */
    private Activity activity;
    private UserLocalStorage userLocalStorage;
    private ThirdPartShareBoard thirdPartShareBoard;
    private AsrHandler asrHandler;
    public static BridgeViewHandler instance;
    private ActivityCollector activityCollector;

    /**
     * Fetches the bean named userLocalStorage on first use and caches it, so the bean factory must
     * be ready before any storage handler or PlayMic runs.
     */
    private UserLocalStorage getUserLocalStorage() {
        if (userLocalStorage == null) {
            userLocalStorage = BeanFactoryUtils.getBeanFactory().getBean("userLocalStorage", UserLocalStorage.class);
        }
        return userLocalStorage;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Same lazy lookup for the share board, whose WeChat API serves login, pay and share requests.
     */
    private ThirdPartShareBoard getThirdPartShareBoard() {
        if (thirdPartShareBoard == null) {
            thirdPartShareBoard = BeanFactoryUtils.getBeanFactory().getBean("thirdPartShareBoard", ThirdPartShareBoard.class);
        }
        return thirdPartShareBoard;
    }

    /**
     * Same lazy lookup for the AsrHandler that voiceOver hands the finished recording to.
     */
    private AsrHandler getAsrHandler() {
        if (asrHandler == null) {
            asrHandler = BeanFactoryUtils.getBeanFactory().getBean("asrHandler", AsrHandler.class);
        }
        return asrHandler;
    }


    /**
     * Leaves webView null, so registerHandlers and every callback method need an instance built by
     * the webView constructor.
     */
    public BridgeViewHandler() {
    }

    /**
     * Turns a native string into text that can sit inside a javascript: call. Null gives the
     * literal null, and blank text is returned as is, so f() gets no argument. Text that parses as
     * JSON is re-serialized compactly, e.g. { "a" : 1 } becomes {"a":1}. Text that fails to parse
     * is quoted by Gson as a JSON string, so its quotes and backslashes are escaped.
     */
    private static String toScriptArgument(String data) {
        if (data == null || data.trim().isEmpty()) {
            return String.valueOf(data);
        }
        try {
            return new JsonParser().parse(data).toString();
        } catch (JsonParseException e) {
            return new Gson().toJson(data);
        }
    }

    public BridgeViewHandler(BridgeWebView webView) {
        this.webView = webView;
        audioRecorder = AudioRecorder.getInstance();
    }

    /**
     * Lazy singleton: the first call's webView is kept, and later calls return the same object and
     * ignore their argument.
     */
    public static BridgeViewHandler getInstance(BridgeWebView webView) {
        if (instance == null) {
            instance = new BridgeViewHandler(webView);
        }
        return instance;
    }

    /**
     * Attaches each bridge handler below to webView and returns this for chaining; the page can
     * reach a handler name only after this has run.
     */
    public BridgeViewHandler registerHandlers() {
        weChatLogin();//微信登陆
        startRecording();//开始录音
        voiceOver();//录音结束
        recordingPlay();//播放录音
        gotoGame();//跳转游戏
        getSoundEffect();//获取音效设置
        setUserInfo();//设置信息
        gotoShare();//调用三放平台分享
        shareMyScore();//c分享给朋友返回分享状态
        gameSettlementCallBack();//游戏结算给vue
        getCommonBuyGoods();//获取三方商品信息
        getCommonBuyGoodsBack();//获取三方商品支付结果
        gameGoBack();//游戏页面返回
        startPlayGameMusic();//游戏页面准备好播放音乐
        rmbBuy();//支付
        getUserInfo();//获取存储信息
        maskPortrait();//竖屏
        maskLandscapeRight();//横屏
        return this;
    }

    /**
     * description：安卓获取登陆数据返回
     */
    private void weChatLogin() {
        webView.registerHandler("wechatLogin", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                // Expects a JSON object with a string appSecret. The secret is set on the WeChat
                // API before the login call, and the raw data is echoed back through the page
                // callback.
                JsonObject jsonObject = new JsonParser().parse(data).getAsJsonObject();
                //微信登陆获取APP_SECRET
                getThirdPartShareBoard().getWeChatApi().setWX_APP_SECRET(jsonObject.get("appSecret").getAsString());
                //微信登陆接口调用
                getThirdPartShareBoard().getWeChatApi().weChatLogin();
                function.onCallBack(data);
            }
        });
    }

    /**
     * description：买单支付
     */
    private void rmbBuy() {
        webView.registerHandler("rmbBuy", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                // The whole parsed object goes to weChatPay; this handler sends no reply, and
                // paySuccess is the method that calls rmbBuyCallBack on the page.
                JsonObject jsonObject = new JsonParser().parse(data).getAsJsonObject();
                logger.info("---------------------- pay" + jsonObject);
                getThirdPartShareBoard().getWeChatApi().weChatPay(jsonObject);
            }
        });
    }

    /**
     * description：返回支付结果
     */
    public void paySuccess(String data) {
        webView.loadUrl("javascript:rmbBuyCallBack(" + toScriptArgument(data) + ")");
    }

    /**
     * description：恢复方法
     */
    public void PlayMic() {
        logger.info("-------------------app--恢复");
        // num starts at 1, meaning play, and drops to 0 only when the stored SOUND_EFFECT JSON has
        // showBackMumic equal to the string false. Example: with no stored setting PlayMic() is
        // called; with {"showBackMumic":"false"} it is not.
        int num = 1;
        String storage = getUserLocalStorage().getString("SOUND_EFFECT", "");
        //非空判断
        if (storage != null && !storage.equals("")) {
            //获取当前音效设置
            JsonObject soundEffect = new JsonParser().parse(storage).getAsJsonObject();
            String mic = soundEffect.get("showBackMumic").getAsString();
            logger.info("---------------------" + mic);
            if ("false".equals(mic)) {
                num = 0;  //设置不可播放
            }

        }
        //若可播放
        if (num != 0) {
            logger.info("-------------------app--恢复嗲用方法");
            webView.loadUrl("javascript:PlayMic()");
        }
    }


    /**
     * description：通知游戏浏览器处于后台 停止游戏播放
     */
    public void noPlay() {
        logger.info("-------------------------app 停止");
        webView.loadUrl("javascript:noPlay()");
    }

    /**
     * description：开始录音
     */
    private void startRecording() {
        webView.registerHandler("startRecording", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                audioRecorder.startRecord();
            }
        });
    }

    /**
     * description：微信文本消息返回
     */
    public void getWechatMessage(Object text) {
        // String.valueOf turns a null text into the string null, which toScriptArgument parses as
        // JSON null.
        webView.loadUrl("javascript:getWechatMessage(" + toScriptArgument(String.valueOf(text)) + ")");

    }


    /**
     * description：录音结束
     */
    private void voiceOver() {
        webView.registerHandler("voiceOver", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                // Recording is stopped before the stream is handed to AsrHandler; this view passes
                // itself with 0, and the game-view subclass passes 1.
                audioRecorder.stopRecord();
                getAsrHandler().executeStream(BridgeViewHandler.this, 0);
            }
        });
    }

    /**
     * description：文本回调给浏览器
     */
    public void testBack(int num, String text) {
        logger.info("-------------------------原生");
        logger.info("-------------------------状态码--------" + num);
        logger.info("-------------------------文本--------" + text);
        //拼接回调数据
        text = text==null?"":text;
        // Builds a JS object literal with unquoted keys, not strict JSON. Example: num 2, text hi
        // and getLongTime() giving 5 produce {text:"hi",time:5,num:"2"}; num is always sent inside
        // quotes.
        String js = "{text:"+new Gson().toJson(text)+",time:"+audioRecorder.getLongTime()+",num:\""+num+"\"}";

        logger.info("-------------------------js--------" + js);
        webView.loadUrl("javascript:testBack(" + js + ")");
    }


    /**
     * description：播放录音
     */
    private void recordingPlay() {
        webView.registerHandler("recordingPlay", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                audioRecorder.play();
            }
        });
    }


    /**
     * description：跳转游戏页面
     */
    private void gotoGame() {
        webView.registerHandler("gotoGame", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                // Without an activity the request is dropped silently.
                if (activity != null) {
                    ((MainActivity) activity).showGameFragment();
                }
            }
        });
    }


    /**
     * description：返回主页面
     */
    private void gameGoBack() {
        webView.registerHandler("gameGoBack", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                if (activity != null) {
                    ((MainActivity) activity).showMainFragment();
                }
            }
        });
    }

    /**
     * description：游戏页面准备好播放音乐
     */
    private void startPlayGameMusic() {
        webView.registerHandler("startPlayGameMusic", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                // Starts music unconditionally, whereas the game-view subclass first checks
                // MainActivity.isShowing.
                webView.loadUrl("javascript:playGameMusic()");
            }
        });
    }


    /**
     * description：设置数据
     */
    private void setUserInfo() {
        webView.registerHandler("setUserInfo", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                // Expects {key, value} with both as JSON primitives; the value is stored as a
                // string under key.
                JsonObject jsonObject = new JsonParser().parse(data).getAsJsonObject();
                logger.info("-------------------------------" + jsonObject.get("value").getAsString());
                getUserLocalStorage().putString(jsonObject.get("key").getAsString(), jsonObject.get("value").getAsString());
            }
        });
    }


    /**
     * description：获取设置
     */
    private void getSoundEffect() {
        webView.registerHandler("getSoundEffect", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                // Reads the raw SOUND_EFFECT string. The else branch Gson-quotes it, so setSound
                // gets {SOUND_EFFECT:"..."} with the stored JSON as a string, not as an object.
                String valueStr = getUserLocalStorage().getString("SOUND_EFFECT", "");
                String str;
                if (valueStr == "") {
                    str = "{SOUND_EFFECT:" + "\"" + valueStr + "\"" + "}";
                } else {
                    str = "{SOUND_EFFECT:" + new Gson().toJson(valueStr) + "}";
                }
                System.out.println("---------------------------" + str);
                webView.loadUrl("javascript:setSound(" + str + ")");

            }
        });
    }


    /**
     * description：游戏结算数据返回给vue
     */
    public void gameSettlementFromGame(JsonObject jsonObject) {
        logger.info("this --------------------------------------------------------原生响应给vue---");
        // Called from the game view's gameSettlement handler with a one-key object, which is
        // written as JSON text straight into the call.
        webView.loadUrl("javascript:gamesSettlement(" + jsonObject.toString() + ")");
    }


    /**
     * description：游戏结算接收vue请求回调的数据
     */
    private void gameSettlementCallBack() {
        webView.registerHandler("gameSettlementCallBack", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                logger.info("this ------------------------------------vue请求回调2------------------------------");
                // Forwards the page's reply to the game view's singleton; getInstance(webView)
                // uses this webView only if that singleton does not exist yet.
                BridgeWebViewHandler.getInstance(webView).gameSettlementCallBackFromVue(data);
            }
        });
    }


    /**
     * description：调三方平台分享
     */
    private void gotoShare() {
        webView.registerHandler("gotoShare", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                // Expects a JSON object describing the share, which the share board receives
                // unchanged.
                JsonObject jsonObject = new JsonParser().parse(data).getAsJsonObject();
                getThirdPartShareBoard().showBroadView(jsonObject);

            }
        });
    }

    /**
     * description：返回游戏分享状态
     */
    public void getShareReceive(String data) {
        webView.loadUrl("javascript:getShareReceive(" + toScriptArgument(data) + ")");
    }

    /**
     * description：游戏内的分享告诉vue
     */
    private void shareMyScore() {
        webView.registerHandler("shareMyScore", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                // Echoes the data back to the same page's shareMyScoreCallBack, with no native
                // step in between.
                webView.loadUrl("javascript:shareMyScoreCallBack(" + toScriptArgument(data) + ")");
            }
        });
    }

    /**
     * description：获取三方商品信息
     */
    private void getCommonBuyGoods() {
        webView.registerHandler("getCommonBuyGoods", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                // Same echo pattern, sending the data to commonBuyGoods.
                webView.loadUrl("javascript:commonBuyGoods(" + toScriptArgument(data) + ")");
            }
        });
    }

    /**
     * description：返回商品信息
     */
    private void getCommonBuyGoodsBack() {
        webView.registerHandler("getCommonBuyGoodsBack", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                // Same echo pattern, sending the data to getCommonBuyGoodsReturn.
                webView.loadUrl("javascript:getCommonBuyGoodsReturn(" + toScriptArgument(data) + ")");
            }
        });
    }


    /**
     * description：获取存储信息
     */
    private void getUserInfo() {
        webView.registerHandler("getUserInfo", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                // Looks up the stored string under the request's key. A missing key yields "",
                // which toScriptArgument leaves blank, so reviceUserInfo is called with no
                // argument.
                JsonObject jsonObject = new JsonParser().parse(data).getAsJsonObject();
                System.out.println("  this   storage info key is" + jsonObject.get("key").getAsString());
                String valueStr = getUserLocalStorage().getString(jsonObject.get("key").getAsString(), "");
                webView.loadUrl("javascript:reviceUserInfo(" + toScriptArgument(valueStr) + ")");

            }
        });
    }

    /**
     * description：取消横屏-竖屏
     */
    private void maskPortrait() {
        webView.registerHandler("maskPortrait", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                // Orientation is requested first, then AndroidBug5497Workaround switches to its
                // portrait mode, and the page is told at once through maskPortraitcallback.
                activity.setRequestedOrientation(SCREEN_ORIENTATION_PORTRAIT);

                logger.info("this activity is portrait");
                AndroidBug5497Workaround.PORTRAIT();
                maskPortraitcallback();

            }
        });
    }
    /**
     * description：竖屏成功返回竖屏
     */
    public void maskPortraitcallback(){
        webView.loadUrl("javascript:maskPortraitcallback()");
    }


    /**
     * description：横屏
     */
    private void maskLandscapeRight() {
        webView.registerHandler("maskLandscapeRight", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                logger.info("this ----- jind ss  landscape");
                activity.setRequestedOrientation(SCREEN_ORIENTATION_LANDSCAPE);
                // Parses data after the orientation request. Its key string is echoed to the page
                // 100 ms later through a Handler on the calling thread's Looper, whereas the
                // portrait path answers immediately.
                JsonObject jsonObject = new JsonParser().parse(data).getAsJsonObject();
                AndroidBug5497Workaround.LANDSCAPE();
                new Handler().postDelayed(new Runnable(){
                    @Override
                    public void run() {
                        maskLandscapeRightcallback(jsonObject.get("key").getAsString());

                    }
                }, 100);


            }
        });
    }

    /**
     * description：设置成功返回当前横屏类型
     */
    public void maskLandscapeRightcallback(String data){
        webView.loadUrl("javascript:maskLandscapeRightcallback("+toScriptArgument(data)+")");
    }




}
