/*
 * Runs English speech recognition through the iFlytek recognizer and reports the text back to a
 * web bridge. As an ApplicationInitWare it gets the application context and creates the recognizer
 * once. executeStream then resets the session buffer and results, applies the recognizer
 * parameters, starts listening and records which bridge receives the outcome. The listener
 * collects each result chunk and, on the last one, stops listening and sends status 1 with the
 * text; errors and a failed start send status 0 with a message. Sessions share the singleton's
 * fields, so a new session replaces the previous buffer and callback target.
 */
package com.sybebex.jjgame.center.common.Iflytek;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;

import com.google.gson.Gson;
import com.iflytek.cloud.ErrorCode;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechConstant;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.sybebex.jjgame.application.MainApplication;
import com.sybebex.jjgame.center.common.ApplicationInitWare;
import com.sybebex.jjgame.center.common.bridge.BridgeViewHandler;
import com.sybebex.jjgame.center.common.bridge.BridgeWebViewHandler;
import com.sybebex.jjgame.center.common.exception.BusinessException;
import com.sybebex.jjgame.center.common.exception.ExceptionCode;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 科大讯飞对象
 */
public class AsrHandler implements ApplicationInitWare {
    private static final Logger logger = LoggerFactory.getLogger(AsrHandler.class);
    // 用HashMap存储听写结果
    private HashMap<String, String> mIatResults = new LinkedHashMap<>();
    private Context context;
    public static AsrHandler instance;//单例模式

    // 引擎类型
    private String mEngineType = "cloud";
    //语音听写对象
    private SpeechRecognizer mIat;

    private BridgeViewHandler mbridgeViewHandler;
    private BridgeWebViewHandler gameBridgeViewHandler;
    //结果接口：普通平台，游戏平台，存放结果的地方,所有开始和时间
    private int type;
    /**
     * Created fresh by each executeStream call and filled by printResult.
     */
    StringBuffer resultBuffer;
    private long startTime;
    private long resultTime;

    public static AsrHandler getInstance() {
        if (instance == null) {
            instance = new AsrHandler();
        }
        return instance;
    }


    public void setContext(Context context) {
        this.context = context;
    }


    // 函数调用返回值
    int ret = 0;
    private String mCloudGrammar = null;
    // 是否开启翻译
    private boolean mTranslateEnable = false;
    private boolean cyclic = false;//音频流识别是否循环调用

    // 初始化监听器。
    private InitListener mInitListener = new InitListener() {
        @Override
        public void onInit(int code) {
            logger.info("初始化对象 code=" + code);
            if (code != ErrorCode.SUCCESS) {
                // A failed SDK initialisation is raised from the init callback as a
                // BusinessException.
                throw new BusinessException(ExceptionCode.IFLYTEK_INIT_ERROR);
            }
        }
    };

    //初始化识别对象
    private SpeechRecognizer initRecognizer() {
        // Created at most once and needs context, which initApplication sets before calling this.
        if (mIat == null) {
            mIat = SpeechRecognizer.createRecognizer(context, mInitListener);
        }
        return mIat;
    }

    //设置识别对象
    private void setSettings() {
        if (mIat == null) {
            // initRecognizer must have run before any session is configured.
            throw new BusinessException(ExceptionCode.IFLYTEK_INIT_ERROR);
        }
        // Resets the parameter set before this session's values are applied.
        mIat.setParameter(SpeechConstant.PARAMS, null);
        // 设置听写引擎
        mIat.setParameter(SpeechConstant.ENGINE_TYPE, mEngineType);
        // 设置返回结果格式
        mIat.setParameter(SpeechConstant.RESULT_TYPE, "plain");
        // 设置语言
        mIat.setParameter(SpeechConstant.LANGUAGE, "en_us");
        mIat.setParameter(SpeechConstant.ACCENT, "en_us");
        // 设置翻译源语言和目标语言
        mIat.setParameter(SpeechConstant.ORI_LANG, "en");
        mIat.setParameter(SpeechConstant.TRANS_LANG, "cn");
        // 设置语音前端点:静音超时时间，即用户多长时间不说话则当做超时处理
        mIat.setParameter(SpeechConstant.VAD_BOS, "10000");
        // 设置语音后端点:后端点静音检测时间，即用户停止说话多长时间内即认为不再输入， 自动停止录音
        mIat.setParameter(SpeechConstant.VAD_EOS, "10000");
        // 设置标点符号,设置为"0"返回结果无标点,设置为"1"返回结果有标点
        mIat.setParameter(SpeechConstant.ASR_PTT, "0");
        // 设置音频来源、格式及路径
        mIat.setParameter(SpeechConstant.AUDIO_SOURCE, "-2");
        mIat.setParameter(SpeechConstant.AUDIO_FORMAT, "pcm");
        // Input audio path: defaultRecorder.pcm at the root of external storage.
        mIat.setParameter(SpeechConstant.ASR_SOURCE_PATH,
                Environment.getExternalStorageDirectory().getAbsolutePath() + "/defaultRecorder.pcm");

    }


    // 识别结果回调
    private RecognizerListener mRecognizerListener = new RecognizerListener() {

        @Override
        public void onBeginOfSpeech() {
            // 此回调表示：sdk内部录音机已经准备好了，用户可以开始语音输入
            logger.info("开始说话");
        }

        @Override
        public void onError(SpeechError error) {
            // mTranslateEnable is only ever false here, so every error takes the else branch and
            // reports status 0.
            if (mTranslateEnable && error.getErrorCode() == 14002) {
                logger.info(error.getPlainDescription(true) + "\n请确认是否已开通翻译功能");
            } else {
                logger.info(error.getPlainDescription(true));
                // The no-speech reply goes to mbridgeViewHandler whatever the session type,
                // because executeStream sets it for both types.
                mbridgeViewHandler.testBack(0, "您好像没有说话哦");
            }
            // Stops the session only while it is still listening, so a recognizer that has already
            // ended is left alone.
            if (mIat.isListening()) {
                mIat.stopListening();
            }
        }

        @Override
        public void onEndOfSpeech() {
            // 此回调表示：检测到了语音的尾端点，已经进入识别过程，不再接受语音输入
            logger.info("结束说话");
        }

        @Override
        public void onResult(RecognizerResult results, boolean isLast) {

            // resultTime minus startTime is the milliseconds since executeStream started, logged for
            // every chunk.
            resultTime = System.currentTimeMillis();
            logger.info("差：" + (resultTime - startTime));
            // Appends this chunk to resultBuffer before the isLast check, so the final reply holds
            // every chunk.
            printResult(results);
            if (isLast) {
                logger.info("最后识别结果" + resultBuffer.toString());
                if (mIat.isListening()) {
                    mIat.stopListening();
                }
                // A type of 0 answers the ordinary bridge; any other type answers the game bridge
                // set in executeStream.
                if (type == 0) {
                    mbridgeViewHandler.testBack(1, resultBuffer.toString());
                } else {
                    logger.info("科大讯飞调用游戏的原生");
                    gameBridgeViewHandler.testBack(1, resultBuffer.toString());
                }
            }

        }

        @Override
        public void onVolumeChanged(int volume, byte[] data) {
            logger.info("当前正在说话，音量大小：" + volume);
            logger.info("返回音频数据：" + data.length);
        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
        }
    };

    private void printResult(RecognizerResult results) {
        // Each non-null result string is appended directly, and chunks are joined with no
        // separator.
        if (results.getResultString() instanceof String) {
            logger.info("this string result is true");
            resultBuffer.append(results.getResultString());
        } else {
            String text = new Gson().toJson(results.getResultString());
            String sn = null;
            // 读取json结果中的sn字段
            try {
                JSONObject resultJson = new JSONObject(results.getResultString());
                sn = resultJson.optString("sn");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Stores this chunk under its sn, then appends every stored chunk to the buffer in
            // insertion order.
            mIatResults.put(sn, text);
            for (String key : mIatResults.keySet()) {
                resultBuffer.append(mIatResults.get(key));
            }
        }

    }

    @Override
    public void initApplication(MainApplication application) {
        // Keeps the application as context before creating the recognizer, which needs it.
        this.context = application;
        initRecognizer();
    }

    @Override
    public void destoryApp() {
        // Only the context is released; the recognizer stays in mIat.
        this.context = null;

    }

    //开始识别

    public void executeStream(BridgeViewHandler bridgeViewHandler, int type) {
        // 音频流识别
        startTime = System.currentTimeMillis();
        // A new buffer per session, so text from an earlier session is not carried over.
        resultBuffer = new StringBuffer();
        mbridgeViewHandler = bridgeViewHandler;
        this.type = type;
        //判断类型是游戏平台
        if (type == 1) {
            // For type 1 the handler must be a BridgeWebViewHandler, or this cast throws
            // ClassCastException.
            gameBridgeViewHandler = (BridgeWebViewHandler) bridgeViewHandler;
        }

        // Clears stored sn chunks so the JSON path does not append an earlier session's text.
        mIatResults.clear();//清除上次识别结果
        // 设置参数
        setSettings();
        //开始识别
        ret = mIat.startListening(mRecognizerListener);
        // A failed start is logged and answered to the page with status 0.
        if (ret != ErrorCode.SUCCESS) {
            logger.info("-----------------------------------------------------------------------------------------------");
            logger.info("识别失败,错误码：" + ret);
            mbridgeViewHandler.testBack(0, "识别失败,错误码：" + ret);
        }
    }


}
