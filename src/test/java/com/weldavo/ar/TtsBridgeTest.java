/*
 * Drives TtsBridge against Robolectric's TextToSpeech shadow. Each test takes the engine created
 * by setUp's init, answers its init listener by hand, and then checks what speak passes to the
 * engine and that shutdown both stops it and shuts it down.
 */
package com.weldavo.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NativeActivity;
import android.speech.tts.TextToSpeech;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class TtsBridgeTest {
    private NativeActivity activity;

    @Before public void setUp() {
        activity = Robolectric.buildActivity(NativeActivity.class).get();
        TtsBridge.init(activity);
    }

    /**
     * Every test ends with shutdown.
     */
    @After public void tearDown() { TtsBridge.shutdown(); }

    @Test public void speaksOnceTheEngineIsReadyAndShutsDown() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // A second init after success must reuse the engine, not build a new one.
        TtsBridge.init(activity);
        assertSame("a second init keeps the engine", tts, ShadowTextToSpeech.getLastTextToSpeechInstance());

        TtsBridge.speak("Weld seam detected");
        assertEquals("Weld seam detected", shadowOf(tts).getLastSpokenText());
        // QUEUE_FLUSH means a new phrase replaces anything still queued.
        assertEquals(TextToSpeech.QUEUE_FLUSH, shadowOf(tts).getQueueMode());

        TtsBridge.shutdown();
        assertTrue(shadowOf(tts).isStopped());
        assertTrue(shadowOf(tts).isShutdown());
    }

    @Test public void staysSilentWhenTheEngineFailsOrTheTextIsEmpty() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Text spoken before onInit and text spoken after ERROR both stay away from the engine.
        TtsBridge.speak("before the engine answers");
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.ERROR);
        TtsBridge.speak("after it failed");
        assertNull(shadowOf(tts).getLastSpokenText());

        // Even once the engine reports SUCCESS, empty and null text are not passed on.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        TtsBridge.speak("");
        TtsBridge.speak(null);
        assertNull(shadowOf(tts).getLastSpokenText());
    }
}
