/* Stand-in for the iFlytek speech SDK's error; the code is the one Android's speech service
   reported. */
package com.iflytek.cloud;

public class SpeechError {
    private final int errorCode;

    public SpeechError(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
