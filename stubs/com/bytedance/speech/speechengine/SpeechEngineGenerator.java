// Stand-in for the Volcengine speech SDK's engine factory, which no registry serves: it hands out
// the stand-in engine in SpeechEngine.java.
package com.bytedance.speech.speechengine;

import android.app.Application;
import android.content.Context;

public final class SpeechEngineGenerator {

    private SpeechEngineGenerator() {
    }

    /** The real SDK loads its native parts here; the stand-in has none to load. */
    public static void PrepareEnvironment(Context context, Application application) {
    }

    public static SpeechEngine getInstance() {
        return new SpeechEngine();
    }
}
