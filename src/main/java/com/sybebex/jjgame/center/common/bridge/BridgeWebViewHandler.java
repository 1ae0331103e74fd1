/*
 * Game-view counterpart of BridgeViewHandler: it registers a smaller set of bridge handlers on the
 * game's BridgeWebView and overrides the callback methods so they call the game page's functions.
 * It keeps its own private copies of the web view, recorder, activity and bean fields and its own
 * static instance, separate from those in BridgeViewHandler. Settlement data crosses between the
 * two views: the game's gameSettlement request is reshaped and handed to BridgeViewHandler's
 * singleton, and the other page's answer comes back through gameSettlementCallBackFromVue wrapped
 * as a string property.
 */
package com.sybebex.jjgame.center.common.bridge;

import android.app.Activity;

import com.github.lzyzsd.jsbridge.BridgeHandler;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sybebex.jjgame.MainActivity;
import com.sybebex.jjgame.center.common.Iflytek.AsrHandler;
import com.sybebex.jjgame.center.common.localstorage.UserLocalStorage;
import com.sybebex.jjgame.center.factory.BeanFactoryUtils;
import com.sybebex.jjgame.center.media.AudioRecorder;
import com.sybebex.jjgame.center.media.DefaultRecorder;
import com.sybebex.jjgame.center.thirdparty.ThirdPartShareBoard;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 类描述：webview复合handler处理
 */
public class BridgeWebViewHandler extends BridgeViewHandler {

    public static Logger logger = LoggerFactory.getLogger(BridgeWebViewHandler.class);

    /**
     * Separate from the parent's private webView; every method here uses this one, which only the
     * webView constructor sets.
     */
    private BridgeWebView webView;
    private DefaultRecorder defaultRecorder;
    private AudioRecorder audioRecorder;
    private Activity activity;
    private UserLocalStorage userLocalStorage;
    private ThirdPartShareBoard thirdPartShareBoard;
    private AsrHandler asrHandler;

    /**
     * Separate from BridgeViewHandler.instance, so the two singletons can exist at the same time,
     * one per web view.
     */
    public static BridgeWebViewHandler instance;

    private UserLocalStorage getUserLocalStorage() {
        if (userLocalStorage == null) {
            userLocalStorage = BeanFactoryUtils.getBeanFactory().getBean("userLocalStorage", UserLocalStorage.class);
        }
        return userLocalStorage;
    }
    /**
     * Sets only this class's activity field; the parent's private copy is not touched.
     */
    @Override
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    private AsrHandler getAsrHandler() {
        if (asrHandler == null) {
            asrHandler = BeanFactoryUtils.getBeanFactory().getBean("asrHandler", AsrHandler.class);
        }
        return asrHandler;
    }
    private ThirdPartShareBoard getThirdPartShareBoard() {
        if (thirdPartShareBoard == null) {
            thirdPartShareBoard = BeanFactoryUtils.getBeanFactory().getBean("thirdPartShareBoard", ThirdPartShareBoard.class);
        }
        return thirdPartShareBoard;
    }


    public BridgeWebViewHandler() {
    }

    /**
     * Same conversion as the parent's private copy: null gives null, blank text passes through,
     * JSON text is re-serialized and other text is Gson-quoted.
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

    public BridgeWebViewHandler(BridgeWebView webView) {
        this.webView = webView;
        defaultRecorder = DefaultRecorder.getInstance();
        audioRecorder = AudioRecorder.getInstance();
    }

    /**
     * Lazy singleton: the first webView wins, and gameSettlementCallBack in the parent reaches the
     * game view through this method.
     */
    public static BridgeWebViewHandler getInstance(BridgeWebView webView) {
        if (instance == null) {
            instance = new BridgeWebViewHandler(webView);
        }
        return instance;
    }

    /**
     * Registers only the game page's handlers; wechatLogin, gotoGame, payment, user-info and
     * orientation are not attached to this view by this method.
     */
    @Override
    public BridgeWebViewHandler registerHandlers() {
        startRecording();//开始录音
        voiceOver();//录音结束
        recordingPlay();//播放录音
        getSoundEffect();//获取音效设置
        setUserInfo();//设置信息
        gotoShare();//调用三放平台分享
        shareMyScore();//c分享给朋友
        gameSettlementFromGame();//游戏原生结算
        getCommonBuyGoods();//获取三方商品
        getCommonBuyGoodsBack();//获取三方商品支付结果
        gameGoBack();//游戏页面返回
        startPlayGameMusic();//游戏页面准备好播放音乐
        return this;

    }








    /**
     * description：安卓获取登陆数据返回
     */
    private void weChatLogin() {
        webView.registerHandler("wechatLogin", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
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
    @Override
    public void getWechatMessage(Object text) {
        webView.loadUrl("javascript:getWechatMessage(" + toScriptArgument(String.valueOf(text)) + ")");

    }



    /**
     * description：录音结束
     */
    private void voiceOver() {
        webView.registerHandler("voiceOver", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                audioRecorder.stopRecord();
                // Same flow as the parent's voiceOver, but passes this handler with 1.
                getAsrHandler().executeStream(BridgeWebViewHandler.this, 1);
            }
        });
    }

    /**
     * description：文本回调给浏览器
     */
    @Override
    public void testBack(int num, String text) {
        logger.info("-------------------------游戏原生");
        logger.info("-------------------------游戏状态码--------" + num);
        logger.info("-------------------------游戏文本--------" + text);
        //拼接回调数据
        text = text==null?"":text;
        // Same literal format as the parent, e.g. {text:"hi",time:5,num:"2"}, sent to the game
        // page's testBack.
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
     * description：恢复方法
     */
    @Override
    public void PlayMic() {
        // Same SOUND_EFFECT check as the parent, but a permitted resume calls playGameMusic on the
        // game page.
        int num = 1;
        String storage = getUserLocalStorage().getString("SOUND_EFFECT", "");
        //非空判断
        if (storage != null && !storage.equals("")) {
            //获取当前音效设置
            JsonObject soundEffect = new JsonParser().parse(storage).getAsJsonObject();
            String mic = soundEffect.get("showBackMumic").getAsString();
            System.out.println("---------------------" + mic);
            if ("false".equals(mic)) {
                num = 0;  //设置不可播放
            }

        }
        //若可播放
        if (num != 0) {
            webView.loadUrl("javascript:playGameMusic()");
        }
    }



    /**
     * description：通知游戏浏览器处于后台 停止游戏播放
     */
    @Override
    public void noPlay() {
        // Going to the background stops the game page's music through stopGameMusic.
        webView.loadUrl("javascript:stopGameMusic()");
    }



    /**
     * description：返回主页面
     */
    private void gameGoBack() {
        webView.registerHandler("gameGoBack", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                if (activity != null) {
                    ((MainActivity)activity).showMainFragment();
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

                System.out.println("--------------------------------------gameplay music");
                if (activity != null) {
                    // Music starts only while MainActivity.isShowing is true; the data is echoed
                    // to the page callback whether or not music started.
                    if (((MainActivity)activity).isShowing) {
                        webView.loadUrl("javascript:playGameMusic()");
                    }
                }
                function.onCallBack(data);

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
                JsonObject jsonObject = new JsonParser().parse(data).getAsJsonObject();
                // Expects {key, value} as JSON primitives and stores the value string under key.
                getUserLocalStorage().putString(jsonObject.get("key").getAsString(),jsonObject.get("value").getAsString());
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
                // Reads defaultSound instead of SOUND_EFFECT; when nothing is stored, the fallback
                // literal {SOUND_EFFECT:""} goes through toScriptArgument to setSound.
                String valueStr = getUserLocalStorage().getString("defaultSound", "{SOUND_EFFECT:" + "\"" + "\"" + "}");
                webView.loadUrl("javascript:setSound(" + toScriptArgument(valueStr) + ")");

            }
        });
    }

    /**
     * description：游戏内结算
     */
    private void gameSettlementFromGame() {
        webView.registerHandler("gameSettlement", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                // Expects {key, value}, where value may be any JSON element and is kept as is.
                // Example: {"key":"score","value":{"win":1}} becomes {"score":{"win":1}} for the
                // main view's gamesSettlement.
                JsonObject jsonObject = new JsonParser().parse(data).getAsJsonObject();
                JsonObject settlement = new JsonObject();
                settlement.add(jsonObject.get("key").getAsString(),jsonObject.get("value"));
                // Uses BridgeViewHandler's own singleton rather than this class's, so the result
                // reaches the other web view.
                BridgeViewHandler.getInstance(webView).gameSettlementFromGame(settlement);

            }
        });
    }

    /**
     * description：游戏结算-vue回调数据返回给游戏
     */
    public void gameSettlementCallBackFromVue(String data) {
        logger.info("this ------------------------------------回调到游戏------------------------------");
        logger.info("this ------------------------------------回调数据------------------------------"+data);
        // data is added as a string property, so JSON text arrives escaped rather than as an
        // object. Example: data {"ok":1} becomes {"settlement":"{\"ok\":1}"}.
        JsonObject settlement = new JsonObject();
        settlement.addProperty("settlement",data);
        webView.loadUrl("javascript:gameSettlementCallBack(" + settlement + ")");
    }


    /**
     * description：调三方平台分享
     */
    private void gotoShare() {
        webView.registerHandler("gotoShare", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                JsonObject jsonObject = new JsonParser().parse(data).getAsJsonObject();
                // Expects a JSON object describing the share and passes it to the share board.
                getThirdPartShareBoard().showBroadView(jsonObject);

            }
        });
    }

    /**
     * description：返回游戏分享状态
     */
    @Override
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
                // Echoes the data back to the game page's shareMyScoreCallBack.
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
     * description：游戏开始设置用户信息以及音效
     */
    public void setGameUserInfo(){
        // Both stored strings are Gson-quoted, so the page receives them as strings, and an empty
        // store gives {USER_INFO:"",SOUND_EFFECT:""}. The object literal uses unquoted keys.
        String userInfoStorage = getUserLocalStorage().getString("USER_INFO", "");
        String soundInfo = getUserLocalStorage().getString("SOUND_EFFECT", "");
        logger.info("user info is " + new Gson().toJson(userInfoStorage));
        webView.loadUrl("javascript:reviceUserInfo(" + "{USER_INFO:" + new Gson().toJson(userInfoStorage) + ",SOUND_EFFECT:" + new Gson().toJson(soundInfo) + "}" + ")");

    }






}
