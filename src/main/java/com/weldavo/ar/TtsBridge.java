package com.weldavo.ar;

import android.app.NativeActivity;
import android.speech.tts.TextToSpeech;
import android.util.Log;

// Thin wrapper around Android TextToSpeech so native code can speak text via JNI.
public class TtsBridge {
    private static final String TAG = "SoldeLio";
    private static TextToSpeech tts = null;
    private static volatile boolean ready = false;

    /** Initialises TextToSpeech asynchronously; speak() is a no-op until the engine
     *  reports success. Does nothing if already initialised. */
    public static void init(final NativeActivity activity) {
        if (activity == null || tts != null) return;
        try {
            tts = new TextToSpeech(activity.getApplicationContext(),
                    new TextToSpeech.OnInitListener() {
                        @Override
                        public void onInit(int status) {
                            ready = (status == TextToSpeech.SUCCESS);
                            if (ready) {
                                try {
                                    // slightly slower and higher-pitched voice
                                    tts.setSpeechRate(0.9f);
                                    tts.setPitch(1.1f);
                                } catch (Throwable ignored) { /* optional */ }
                            }
                            Log.i(TAG, "TTS init status=" + status + " ready=" + ready);
                        }
                    });
        } catch (Throwable t) {
            // TTS not available; continue without a voice.
            Log.w(TAG, "TTS unavailable", t);
            tts = null; ready = false;
        }
    }

    /** Speaks the text, replacing anything currently queued (QUEUE_FLUSH). */
    public static void speak(String text) {
        if (text == null || text.isEmpty()) return;
        if (!ready || tts == null) return;
        try {
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "wonder-utt");
        } catch (Throwable ignored) { }
    }

    /** Stops speech and releases the engine. */
    public static void shutdown() {
        try {
            if (tts != null) { tts.stop(); tts.shutdown(); }
        } catch (Throwable ignored) {}
        tts = null; ready = false;
    }
}
