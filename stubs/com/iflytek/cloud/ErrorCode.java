/*
 * Stand-in for the cloud speech SDK, which no registry here serves and whose recognizer is a
 * cloud service that cannot be had: a plain stand-in written from the app's calls. See
 * SpeechRecognizer.
 */
package com.iflytek.cloud;

public class ErrorCode {

    public static final int SUCCESS = 0;
}
