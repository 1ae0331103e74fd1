/*
 * Stand-in for the cloud speech SDK, which no registry here serves and whose recognizer is a
 * cloud service that cannot be had: a plain stand-in written from the app's calls.
 *
 * With AUDIO_SOURCE "-2" it reads 16 kHz 16-bit mono PCM from the file named by ASR_SOURCE_PATH
 * and tells the listener, on the main thread as the SDK does, what a recognizer would: begin of
 * speech, the volume of each chunk, end of speech, then the result or, when the file is missing
 * or holds no sound, the no-speech error 10118. It understands no speech: the text it answers is
 * the one its caller, playing the cloud in a test or run, gave to setCloudAnswer.
 */
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class SpeechRecognizer {

    private static final int NO_SPEECH = 10118;
    private static final int UNSUPPORTED_SOURCE = 20012;
    private static final int NO_APP_ID = 21001;
    /** 40 ms of audio */
    private static final int CHUNK_BYTES = 1280;

    private static volatile String cloudAnswer;

    private final Map<String, String> params = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean listening;

    /**
     * The text the cloud answers for the next recordings that hold sound.
     */
    public static void setCloudAnswer(String text) {
        cloudAnswer = text;
    }

    public static SpeechRecognizer createRecognizer(Context context, InitListener listener) {
        SpeechRecognizer recognizer = new SpeechRecognizer();
        listener.onInit(SpeechUtility.hasAppId() ? ErrorCode.SUCCESS : NO_APP_ID);
        return recognizer;
    }

    /**
     * PARAMS with a null value clears every parameter.
     */
    public boolean setParameter(String key, String value) {
        if (SpeechConstant.PARAMS.equals(key) && value == null) {
            params.clear();
        } else {
            params.put(key, value);
        }
        return true;
    }

    public int startListening(final RecognizerListener listener) {
        if (!"-2".equals(params.get(SpeechConstant.AUDIO_SOURCE))) {
            return UNSUPPORTED_SOURCE;
        }
        final File file = new File(String.valueOf(params.get(SpeechConstant.ASR_SOURCE_PATH)));
        listening = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                recognize(file, listener);
            }
        });
        return ErrorCode.SUCCESS;
    }

    public boolean isListening() {
        return listening;
    }

    public void stopListening() {
        listening = false;
    }

    private void recognize(File file, RecognizerListener listener) {
        if (!listening) {
            return;
        }
        byte[] pcm = read(file);
        listener.onBeginOfSpeech();
        boolean sound = false;
        for (int offset = 0; offset < pcm.length; offset += CHUNK_BYTES) {
            byte[] chunk = Arrays.copyOfRange(pcm, offset, Math.min(pcm.length, offset + CHUNK_BYTES));
            int volume = volume(chunk);
            sound |= volume > 0;
            listener.onVolumeChanged(volume, chunk);
        }
        listener.onEndOfSpeech();
        if (sound) {
            listener.onResult(new RecognizerResult(cloudAnswer == null ? "" : cloudAnswer), true);
        } else {
            listener.onError(new SpeechError(NO_SPEECH, "no speech in the audio"));
        }
        listening = false;
    }

    private static byte[] read(File file) {
        byte[] pcm = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(pcm);
            return pcm;
        } catch (IOException e) {
            return new byte[0];
        }
    }

    /**
     * 0 to 30 from the chunk's loudness: 0 up to 30 dB, 30 at full scale.
     */
    private static int volume(byte[] chunk) {
        double sum = 0;
        int samples = chunk.length / 2;
        for (int i = 0; i < samples; i++) {
            int sample = (short) ((chunk[2 * i] & 0xff) | (chunk[2 * i + 1] << 8));
            sum += (double) sample * sample;
        }
        double rms = samples == 0 ? 0 : Math.sqrt(sum / samples);
        return rms < 1 ? 0 : (int) Math.max(0, Math.min(30, (20 * Math.log10(rms) - 30) / 2));
    }
}
