// Stand-in for the Volcengine speech SDK's engine, which no registry serves. It keeps the options
// set per engine id and answers the lifecycle directives as the SDK does; it has no recognition
// server, so result messages (1201, 1204, 1003) come from whoever calls the listener directly.
package com.bytedance.speech.speechengine;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public class SpeechEngine {
    public static final int DIRECTIVE_START_ENGINE = 1000;
    public static final int DIRECTIVE_STOP_ENGINE = 1001;
    public static final int DIRECTIVE_SYNC_STOP_ENGINE = 2001;
    public static final int MESSAGE_TYPE_ENGINE_START = 1001;
    public static final int MESSAGE_TYPE_ENGINE_STOP = 1002;
    public static final int ERROR_UNKNOWN_ENGINE = -1;

    private static final AtomicLong nextEngineId = new AtomicLong(1);

    private final Map<Long, Map<String, Object>> options = new HashMap<>();
    private final Set<Long> started = new HashSet<>();
    private SpeechListener listener;

    public interface SpeechListener {
        void onSpeechMessage(int type, byte[] data, int len);
    }

    public synchronized long createEngine() {
        long engineId = nextEngineId.getAndIncrement();
        options.put(engineId, new HashMap<>());
        return engineId;
    }

    /** Forgets the engine: later calls with its id answer ERROR_UNKNOWN_ENGINE. */
    public synchronized void destroyEngine(long engineId) {
        options.remove(engineId);
        started.remove(engineId);
    }

    public int setOptionString(long engineId, String key, String value) {
        return setOption(engineId, key, value);
    }

    public int setOptionInt(long engineId, String key, int value) {
        return setOption(engineId, key, value);
    }

    public int setOptionBoolean(long engineId, String key, boolean value) {
        return setOption(engineId, key, value);
    }

    /** The options set so far on an engine, null for an id this engine did not create. */
    public synchronized Map<String, Object> getOptions(long engineId) {
        return options.get(engineId);
    }

    public synchronized int initEngine(long engineId) {
        return options.containsKey(engineId) ? 0 : ERROR_UNKNOWN_ENGINE;
    }

    public synchronized void setListener(SpeechListener listener) {
        this.listener = listener;
    }

    /**
     * Start answers with an engine-start message; stop, or a sync stop while started, answers with
     * an engine-stop message. Other directives are taken as they are.
     */
    public int sendDirective(long engineId, int directive, String data) {
        int message;
        synchronized (this) {
            if (!options.containsKey(engineId)) {
                return ERROR_UNKNOWN_ENGINE;
            }
            if (directive == DIRECTIVE_START_ENGINE) {
                started.add(engineId);
                message = MESSAGE_TYPE_ENGINE_START;
            } else if (directive == DIRECTIVE_STOP_ENGINE
                    || (directive == DIRECTIVE_SYNC_STOP_ENGINE && started.contains(engineId))) {
                started.remove(engineId);
                message = MESSAGE_TYPE_ENGINE_STOP;
            } else {
                return 0;
            }
        }
        SpeechListener current = listener;
        if (current != null) {
            byte[] payload = "{}".getBytes(StandardCharsets.UTF_8);
            current.onSpeechMessage(message, payload, payload.length);
        }
        return 0;
    }

    private synchronized int setOption(long engineId, String key, Object value) {
        Map<String, Object> engineOptions = options.get(engineId);
        if (engineOptions == null) {
            return ERROR_UNKNOWN_ENGINE;
        }
        engineOptions.put(key, value);
        return 0;
    }
}
