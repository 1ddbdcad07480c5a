/* Stand-in for the iFlytek speech synthesizer: hands the text on to Android's TextToSpeech and
   reports through the app's SynthesizerListener on the main thread. Parameters: "speed" and
   "pitch" 0..100 (50 is normal), "volume" 0..100, "voice_name" a name from "local_speakers"
   ("name:label;name:label", the system's voices). Android's engine cannot pause, so pause stops
   and resume speaks on from the last word reached. */
package com.iflytek.cloud;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SpeechSynthesizer {

    private final TextToSpeech tts;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, String> params = new HashMap<String, String>();
    private SynthesizerListener listener;
    private String text;
    /** Where in text the current utterance starts, and the start of the last word reached. */
    private int offset, reached;
    private String utteranceId;
    private int utterances;
    private boolean paused;

    private SpeechSynthesizer(Context context, final InitListener initListener) {
        tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (initListener != null) {
                    initListener.onInit(status == TextToSpeech.SUCCESS ? ErrorCode.SUCCESS : status);
                }
            }
        });
        tts.setOnUtteranceProgressListener(new Progress());
    }

    public static SpeechSynthesizer createSynthesizer(Context context, InitListener listener) {
        return new SpeechSynthesizer(context, listener);
    }

    public boolean setParameter(String key, String value) {
        if (SpeechConstant.PARAMS.equals(key)) {
            params.clear();
            return true;
        }
        params.put(key, value);
        if ("speed".equals(key)) {
            // Rate and pitch are the value divided by 50: 50 gives 1.0, 100 gives 2.0 and 25 gives
            // 0.5.
            tts.setSpeechRate(Integer.parseInt(value) / 50f);
        } else if ("pitch".equals(key)) {
            tts.setPitch(Integer.parseInt(value) / 50f);
        } else if ("voice_name".equals(key)) {
            Voice voice = findVoice(value);
            if (voice != null) {
                tts.setVoice(voice);
            }
        }
        return true;
    }

    public String getParameter(String key) {
        if (!"local_speakers".equals(key)) {
            return params.get(key);
        }
        StringBuilder speakers = new StringBuilder();
        Set<Voice> voices = tts.getVoices();
        if (voices != null) {
            for (Voice voice : voices) {
                if (speakers.length() > 0) {
                    speakers.append(';');
                }
                speakers.append(voice.getName()).append(':').append(voice.getLocale().getDisplayName());
            }
        }
        return speakers.toString();
    }

    private Voice findVoice(String name) {
        Set<Voice> voices = tts.getVoices();
        if (voices != null) {
            for (Voice voice : voices) {
                if (voice.getName().equals(name)) {
                    return voice;
                }
            }
        }
        return null;
    }

    public int startSpeaking(String text, SynthesizerListener listener) {
        this.text = text;
        this.listener = listener;
        paused = false;
        reached = 0;
        return speakFrom(0);
    }

    private int speakFrom(int start) {
        offset = start;
        utteranceId = "utterance" + (++utterances);
        Bundle bundle = new Bundle();
        if (params.containsKey("volume")) {
            bundle.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, Integer.parseInt(params.get("volume")) / 100f);
        }
        int result = tts.speak(text.substring(start), TextToSpeech.QUEUE_FLUSH, bundle, utteranceId);
        if (result != TextToSpeech.SUCCESS) {
            report(utteranceId, new Runnable() {
                @Override
                public void run() {
                    listener.onCompleted(new SpeechError(TextToSpeech.ERROR));
                }
            });
        }
        return result;
    }

    public void pauseSpeaking() {
        if (utteranceId != null && !paused) {
            paused = true;
            utteranceId = null;
            tts.stop();
            listener.onSpeakPaused();
        }
    }

    public void resumeSpeaking() {
        if (paused) {
            paused = false;
            listener.onSpeakResumed();
            // Speaking restarts at the start of the last word reached, so that word is heard again
            // after a resume.
            speakFrom(reached);
        }
    }

    public void stopSpeaking() {
        utteranceId = null;
        paused = false;
        tts.stop();
    }

    public boolean destroy() {
        stopSpeaking();
        tts.shutdown();
        return true;
    }

    /** Runs on the main thread what an utterance reports, unless it was stopped since. */
    private void report(final String id, final Runnable call) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (id.equals(utteranceId)) {
                    call.run();
                }
            }
        });
    }

    /**
     * Nothing here calls onBufferProgress or onEvent, whereas the iFlytek synthesizer reports its
     * buffering through onBufferProgress.
     */
    private class Progress extends UtteranceProgressListener {
        @Override
        public void onStart(String id) {
            report(id, new Runnable() {
                @Override
                public void run() {
                    // A resumed remainder starts at a nonzero offset, so onSpeakBegin comes only
                    // once per startSpeaking.
                    if (offset == 0) {
                        listener.onSpeakBegin();
                    }
                }
            });
        }

        @Override
        public void onRangeStart(final String id, final int start, final int end, int frame) {
            report(id, new Runnable() {
                @Override
                public void run() {
                    // Android counts positions in the spoken remainder, and adding offset maps
                    // them back to the whole text. At offset 10, a word at 3..7 is reported as
                    // 13..17, and for a 34-character text the percent is 17*100/34 = 50.
                    reached = offset + start;
                    listener.onSpeakProgress((offset + end) * 100 / text.length(), offset + start, offset + end);
                }
            });
        }

        @Override
        public void onDone(final String id) {
            report(id, new Runnable() {
                @Override
                public void run() {
                    utteranceId = null;
                    listener.onCompleted(null);
                }
            });
        }

        @Override
        public void onError(String id) {
            onError(id, TextToSpeech.ERROR);
        }

        @Override
        public void onError(final String id, final int code) {
            report(id, new Runnable() {
                @Override
                public void run() {
                    utteranceId = null;
                    listener.onCompleted(new SpeechError(code));
                }
            });
        }
    }
}
