/*
 * Stand-in for the cloud speech SDK, which no registry here serves and whose recognizer is a
 * cloud service that cannot be had: a plain stand-in written from the app's calls. See
 * SpeechRecognizer.
 */
package com.iflytek.cloud;

public class RecognizerResult {

    private final String resultString;

    public RecognizerResult(String resultString) {
        this.resultString = resultString;
    }

    public String getResultString() {
        return resultString;
    }
}
