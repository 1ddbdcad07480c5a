/* Stand-in for the Baidu TTS SDK's error; the code is the one Android's speech service
   reported. */
package com.baidu.tts.client;

public class SpeechError {
    public int code;

    public SpeechError(int code) {
        this.code = code;
    }
}
