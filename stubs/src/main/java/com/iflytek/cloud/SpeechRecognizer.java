/* Stand-in for the iFlytek speech recognizer object. The app listens through RecognizerDialog,
   which hands on to Android's SpeechRecognizer; this object only reports whether that one is
   available. Parameters are accepted; Android's recognizer listens with its own settings. */
package com.iflytek.cloud;

import android.content.Context;

public class SpeechRecognizer {

    private SpeechRecognizer() {
    }

    public static SpeechRecognizer createRecognizer(Context context, InitListener listener) {
        listener.onInit(android.speech.SpeechRecognizer.isRecognitionAvailable(context)
                ? ErrorCode.SUCCESS : android.speech.SpeechRecognizer.ERROR_CLIENT);
        return new SpeechRecognizer();
    }

    public boolean setParameter(String key, String value) {
        return true;
    }

    public void cancel() {
    }

    public void destroy() {
    }
}
