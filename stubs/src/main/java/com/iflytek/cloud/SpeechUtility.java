/* Stand-in for the iFlytek speech SDK's service access: the speech engine here is Android's own
   text-to-speech service. */
package com.iflytek.cloud;

import android.content.Context;
import android.content.Intent;
import android.speech.tts.TextToSpeech;

public class SpeechUtility {

    private static SpeechUtility utility;

    private final Context context;

    private SpeechUtility(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * The params, where the iFlytek SDK takes its app id, are ignored here.
     */
    public static SpeechUtility createUtility(Context context, String params) {
        utility = new SpeechUtility(context);
        return utility;
    }

    /** The one createUtility made, or null before that. */
    public static SpeechUtility getUtility() {
        return utility;
    }

    /** Whether a text-to-speech engine is installed. */
    public boolean checkServiceInstalled() {
        Intent intent = new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE);
        return !context.getPackageManager().queryIntentServices(intent, 0).isEmpty();
    }

    /** There is no engine package to download: the system's engine is used. */
    public String getComponentUrl() {
        return null;
    }

    /** Opens the system's text-to-speech settings. */
    public boolean openEngineSettings(String type) {
        Intent intent = new Intent("com.android.settings.TTS_SETTINGS");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return true;
    }
}
