package com.sybebex.jjgame;

import android.webkit.WebView;

import com.iflytek.cloud.SpeechRecognizer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;

public class VoiceTest extends AppTest {

    /** One second of a 440 Hz tone at the amplitude given, from the microphone, between the page's start and end. */
    private void record(WebView page, final int amplitude) throws Exception {
        final AtomicInteger left = new AtomicInteger(32000);
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audio, int offset, int size, boolean blocking) {
                int n = Math.min(size, left.get()) & ~1;
                for (int i = 0; i < n; i += 2) {
                    int sample = 32000 - left.get() + i;
                    short value = (short) (amplitude * Math.sin(sample / 2 * 2 * Math.PI * 440 / 16000));
                    audio[offset + i] = (byte) value;
                    audio[offset + i + 1] = (byte) (value >> 8);
                }
                left.addAndGet(-n);
                return n;
            }
        });
        call(page, "startRecording", "");
        waitFor(() -> left.get() == 0);
        call(page, "voiceOver", "");
    }

    @Test
    public void voiceMessageComesBackAsTextAndPlays() throws Exception {
        SpeechRecognizer.setCloudAnswer("你好");
        record(portal, 8000);
        assertEquals("javascript:testBack({text:\"你好\",time:1,num:\"1\"})", last(portal));

        AtomicInteger played = new AtomicInteger();
        ShadowAudioTrack.addAudioDataListener((track, audio, format) -> played.addAndGet(audio.length));
        call(portal, "recordingPlay", "");
        assertEquals(32000, played.get());
    }

    @Test
    public void silenceOnTheGamePageSaysNothingWasSaid() throws Exception {
        SpeechRecognizer.setCloudAnswer("你好");
        record(game, 0);
        assertEquals("javascript:testBack({text:\"您好像没有说话哦\",time:1,num:\"0\"})", last(game));
    }
}
