/*
 * Stand-in for the cloud speech SDK, which no registry here serves and whose recognizer is a
 * cloud service that cannot be had: a plain stand-in written from the app's calls. See
 * SpeechRecognizer.
 */
package com.iflytek.cloud;

/**
 * The recognizer's parameter names.
 */
public class SpeechConstant {

    public static final String PARAMS = "params";
    public static final String ENGINE_TYPE = "engine_type";
    public static final String RESULT_TYPE = "result_type";
    public static final String LANGUAGE = "language";
    public static final String ACCENT = "accent";
    public static final String ORI_LANG = "ori_lang";
    public static final String TRANS_LANG = "trans_lang";
    public static final String VAD_BOS = "vad_bos";
    public static final String VAD_EOS = "vad_eos";
    public static final String ASR_PTT = "asr_ptt";
    /** "-2": the audio comes from the file named by ASR_SOURCE_PATH */
    public static final String AUDIO_SOURCE = "audio_source";
    public static final String AUDIO_FORMAT = "audio_format";
    public static final String ASR_SOURCE_PATH = "asr_source_path";
}
