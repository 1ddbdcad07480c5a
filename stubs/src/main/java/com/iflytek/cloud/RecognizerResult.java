/* Stand-in for the iFlytek speech SDK's dictation result: JSON of the form
   {"ws":[{"cw":[{"w":"..."}]}]}, read by JsonParser. */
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
