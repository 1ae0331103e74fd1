/*
 * Records the microphone into one PCM file on a background thread and plays that file back.
 * startRecord opens the recorder and starts a thread that copies buffers into the file while the
 * volatile recording flag is true. stopRecord clears the flag and joins the thread, so the file is
 * closed before its size gives the length in seconds. play loads the whole file into a static
 * AudioTrack, replacing any earlier track.
 */
package com.sybebex.jjgame.center.media;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 录音：16kHz单声道16位PCM，写入外部存储的 defaultRecorder.pcm（讯飞识别读取的同一个文件）
 */
public class AudioRecorder {
    private static final Logger logger = LoggerFactory.getLogger(AudioRecorder.class);
    private static final int SAMPLE_RATE = 16000;
    /**
     * Mono 16-bit samples take 2 bytes each, so 16000 samples make 32000 bytes a second.
     */
    private static final int BYTES_PER_SECOND = SAMPLE_RATE * 2;

    public static AudioRecorder instance;

    private volatile boolean recording;
    private Thread recordThread;
    private long longTime;
    private AudioTrack audioTrack;

    public static AudioRecorder getInstance() {
        if (instance == null) {
            instance = new AudioRecorder();
        }
        return instance;
    }

    private File getFile() {
        return new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/defaultRecorder.pcm");
    }

    public void startRecord() {
        if (recording) {
            return;
        }
        final int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        final AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        recording = true;
        recordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[bufferSize];
                // Opening the file truncates it, so it only holds the latest recording.
                try (OutputStream out = new FileOutputStream(getFile())) {
                    audioRecord.startRecording();
                    while (recording) {
                        int read = audioRecord.read(buffer, 0, buffer.length);
                        if (read > 0) {
                            out.write(buffer, 0, read);
                        }
                    }
                } catch (IOException e) {
                    logger.error("recording failed", e);
                } finally {
                    // Runs even when the file can't be opened, so the microphone is stopped and
                    // released on that path too.
                    audioRecord.stop();
                    audioRecord.release();
                }
            }
        });
        recordThread.start();
    }

    /**
     * Stops the recording and waits until the file is complete.
     */
    public void stopRecord() {
        // With no thread running, as after an earlier stop, nothing happens and longTime keeps its
        // old value.
        if (recordThread == null) {
            return;
        }
        recording = false;
        try {
            recordThread.join();
        } catch (InterruptedException e) {
            // When interrupted, it stops waiting and restores the interrupt flag; the thread may
            // still be writing, so the length below can fall short.
            Thread.currentThread().interrupt();
        }
        recordThread = null;
        // For example, 80000 bytes / 32000 = 2.5, which Math.round turns into 3 seconds.
        longTime = Math.round((double) getFile().length() / BYTES_PER_SECOND);
    }

    /**
     * Length of the last recording, in seconds.
     */
    public long getLongTime() {
        return longTime;
    }

    /**
     * Plays the last recording.
     */
    public void play() {
        // A missing file has length 0; opening it then throws, and play just logs and returns.
        byte[] pcm = new byte[(int) getFile().length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(getFile()))) {
            in.readFully(pcm);
        } catch (IOException e) {
            logger.error("no recording to play", e);
            return;
        }
        if (audioTrack != null) {
            audioTrack.release();
        }
        // MODE_STATIC needs a buffer that holds the whole clip; the floor of 2 bytes keeps an
        // empty file's buffer size above zero.
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(pcm.length, 2), AudioTrack.MODE_STATIC);
        audioTrack.write(pcm, 0, pcm.length);
        audioTrack.play();
    }
}
