/* Stand-in for the Baidu TTS SDK's synthesizer: hands the text on to Android's TextToSpeech
   (through the iFlytek stand-in's synthesizer, which does that work) and reports through the
   app's SpeechSynthesizerListener; progress is the position in the text reached. No model files
   are needed; speed is 0..9 (5 is normal); Android's voices carry no speaker gender, so the
   speaker setting is kept to the system voice. */
package com.baidu.tts.client;

import android.content.Context;
import android.os.Bundle;

import com.iflytek.cloud.SynthesizerListener;

public class SpeechSynthesizer {

    public static final String PARAM_TTS_TEXT_MODEL_FILE = "text_model_file";
    public static final String PARAM_TTS_SPEECH_MODEL_FILE = "speech_model_file";
    public static final String PARAM_MIX_MODE = "mix_mode";
    public static final String MIX_MODE_DEFAULT = "MIX_MODE_DEFAULT";
    public static final String PARAM_SPEAKER = "speaker";
    public static final String PARAM_SPEED = "speed";

    private static final SpeechSynthesizer instance = new SpeechSynthesizer();

    private Context context;
    private com.iflytek.cloud.SpeechSynthesizer engine;
    private SpeechSynthesizerListener listener;
    private int speed = 5;
    private int utterances;

    public static SpeechSynthesizer getInstance() {
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * The app id and keys are dropped here, while the Baidu SDK needs them to authorise its
     * synthesis.
     */
    public void setAppId(String appId) {
    }

    public void setApiKey(String apiKey, String secretKey) {
    }

    /**
     * Only speed is used here, and 0 is returned for every key; the speaker and every other
     * setting are ignored.
     */
    public int setParam(String key, String value) {
        if (PARAM_SPEED.equals(key)) {
            speed = Integer.parseInt(value);
        }
        return 0;
    }

    public int initTts(TtsMode mode) {
        engine = com.iflytek.cloud.SpeechSynthesizer.createSynthesizer(context, null);
        return 0;
    }

    public int loadModel(String textModel, String speechModel) {
        return 0;
    }

    public int loadEnglishModel(String textModel, String speechModel) {
        return 0;
    }

    public void setSpeechSynthesizerListener(SpeechSynthesizerListener listener) {
        this.listener = listener;
    }

    public int speak(String text) {
        if (engine == null) {
            // another reader released the shared engine: it is made again
            initTts(TtsMode.MIX);
        }
        engine.setParameter("speed", Integer.toString(25 + 5 * speed));
        return engine.startSpeaking(text, new Utterance(Integer.toString(++utterances), listener));
    }

    public int pause() {
        if (engine != null) {
            engine.pauseSpeaking();
        }
        return 0;
    }

    public int resume() {
        if (engine != null) {
            engine.resumeSpeaking();
        }
        return 0;
    }

    public int stop() {
        if (engine != null) {
            engine.stopSpeaking();
        }
        return 0;
    }

    /** Releasing a released engine does nothing. */
    public void release() {
        if (engine != null) {
            engine.destroy();
            engine = null;
        }
    }

    /**
     * Only speech start, progress, finish and error are passed on. onSynthesizeStart,
     * onSynthesizeDataArrived and onSynthesizeFinish are never called here, unlike the Baidu SDK,
     * which reports synthesis apart from playback.
     */
    private static class Utterance implements SynthesizerListener {
        private final String id;
        private final SpeechSynthesizerListener listener;

        Utterance(String id, SpeechSynthesizerListener listener) {
            this.id = id;
            this.listener = listener;
        }

        public void onSpeakBegin() {
            listener.onSpeechStart(id);
        }

        public void onSpeakProgress(int percent, int beginPos, int endPos) {
            listener.onSpeechProgressChanged(id, beginPos);
        }

        public void onCompleted(com.iflytek.cloud.SpeechError error) {
            if (error == null) {
                listener.onSpeechFinish(id);
            } else {
                listener.onError(id, new SpeechError(error.getErrorCode()));
            }
        }

        public void onBufferProgress(int percent, int beginPos, int endPos, String info) {
        }

        public void onSpeakPaused() {
        }

        public void onSpeakResumed() {
        }

        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
        }
    }
}
