/*
 * Stand-in for the cloud speech SDK, which no registry here serves and whose recognizer is a
 * cloud service that cannot be had: a plain stand-in written from the app's calls. See
 * SpeechRecognizer.
 */
package com.iflytek.cloud;

public class SpeechError extends Exception {

    private final int errorCode;

    public SpeechError(int errorCode, String description) {
        super(description);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getPlainDescription(boolean withCode) {
        return withCode ? getMessage() + " (" + errorCode + ")" : getMessage();
    }
}
