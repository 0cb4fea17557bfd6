/*
 * Drives VolcengineSpeechPlugin through FlutterHost and inspects its VolcengineSpeechEngine
 * through reflection. The tests read the engine's options map, which getOptions returns per engine
 * id. They swap in a Mockito spy to check the order of directives. They call onSpeechMessage
 * directly to feed engine messages. Answers are success values or error codes, and messages reach
 * channels only after host.await runs the main looper.
 */
package com.galrilin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.spy;

import com.bytedance.speech.speechengine.SpeechEngine;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.InOrder;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VolcengineSpeechPluginTest {
    private static final String CHANNEL = "volcengine_speech_channel";

    private final FlutterHost host = new FlutterHost();
    private final VolcengineSpeechPlugin plugin = new VolcengineSpeechPlugin();

    @Before
    public void attach() {
        host.attach(plugin, CHANNEL);
    }

    private Object initialize(Map<String, Object> asrConfig) {
        Map<String, Object> config = new HashMap<>();
        config.put("identity", Map.of("app_id", "app", "app_token", "token", "resource_id", "resource"));
        config.put("asr_config", asrConfig);
        return host.call(CHANNEL, "initialize", config);
    }

    /**
     * Reads a private field of the current VolcengineSpeechEngine. The field names must match that
     * class, or getDeclaredField throws.
     */
    private Object engineField(String name) throws Exception {
        Field field = VolcengineSpeechEngine.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(plugin.speechEngine);
    }

    private Map<String, Object> options() throws Exception {
        // Returns the options set on the live engine id; the result is null once that id has been
        // destroyed.
        return ((SpeechEngine) engineField("engine")).getOptions((Long) engineField("engineId"));
    }

    /** Puts a spy in place of the engine, to see the directives sent to it. */
    private SpeechEngine spyEngine() throws Exception {
        Field field = VolcengineSpeechEngine.class.getDeclaredField("engine");
        field.setAccessible(true);
        // The spy keeps the engine's behaviour but records every sendDirective call, so the test
        // can check order.
        SpeechEngine engine = spy((SpeechEngine) field.get(plugin.speechEngine));
        field.set(plugin.speechEngine, engine);
        // Points the spy's listener at the plugin's engine, so replies to start and stop reach it.
        engine.setListener(plugin.speechEngine);
        return engine;
    }

    /**
     * Bytes are UTF-8 and the length passed is the byte count, not the character count.
     */
    private void message(int type, String json) {
        byte[] data = json.getBytes(StandardCharsets.UTF_8);
        plugin.speechEngine.onSpeechMessage(type, data, data.length);
    }

    @Test
    public void attachMakesEngineWithApplicationContextAndDetachRemovesHandler() throws Exception {
        assertTrue(host.handlers.keySet().containsAll(List.of(CHANNEL, CHANNEL + "/recognizing",
                CHANNEL + "/recognized", CHANNEL + "/error")));
        // The engine holds the application context taken from the binding.
        assertSame(RuntimeEnvironment.getApplication(), engineField("context"));

        plugin.onDetachedFromEngine(host.binding);

        assertFalse(host.handlers.containsKey(CHANNEL));
        assertNull(plugin.speechEngine);
    }

    @Test
    public void configMapMergesBigModelParamsIntoRequestJson() throws Exception {
        // The top-level end_window_size of 800 is overridden by big_model_params' 600, while the
        // top-level vad_segment_duration of 200 is carried into the same JSON.
        assertEquals(true, initialize(Map.of("isbigmodel", true, "vad_segment_duration", 200, "end_window_size", 800,
                "big_model_params", Map.of("end_window_size", 600, "enable_nonstream", true))));

        Map<String, Object> options = options();
        assertEquals("/api/v3/sauc/bigmodel", options.get("asr_uri"));
        assertEquals("default_user", options.get("uid"));
        JSONObject request = new JSONObject((String) options.get("asr_req_params"));
        assertEquals(600, request.getInt("end_window_size"));
        assertEquals(200, request.getInt("vad_segment_duration"));
        // A result_type of "single" and a uid of "default_user" are defaults. In big-model mode
        // result_type lives only in the request JSON, never as the asr_result_type option.
        assertEquals("single", request.getString("result_type"));
        assertTrue(request.getBoolean("enable_nonstream"));
        assertFalse(options.containsKey("asr_result_type"));
    }

    @Test
    public void configMapForSmallModelSetsResultTypeOption() throws Exception {
        // Without isbigmodel, result_type becomes its own option and big_model_params is ignored,
        // so no request JSON is set.
        assertEquals(true, initialize(Map.of("result_type", "full", "big_model_params", Map.of("end_window_size", 600))));

        Map<String, Object> options = options();
        assertEquals("/api/v2/asr", options.get("asr_uri"));
        assertEquals("full", options.get("asr_result_type"));
        assertFalse(options.containsKey("asr_req_params"));
    }

    @Test
    public void namedArgumentsInitializeAnEngineThatStarts() throws Exception {
        // This is the flat named-argument form, where uid is read as well; without app_token it is
        // refused.
        JSONObject arguments = new JSONObject(Map.of("app_id", "app", "app_token", "token", "resource_id", "resource",
                "uid", "user-1"));
        assertEquals(true, host.call(CHANNEL, "initialize", arguments));
        assertEquals("user-1", options().get("uid"));
        assertEquals(true, host.call(CHANNEL, "startRecognizing", null));

        arguments.remove("app_token");
        assertEquals("INVALID_ARGUMENT", host.call(CHANNEL, "initialize", arguments));
    }

    @Test
    public void recognitionLifecycleSendsDirectives() throws Exception {
        // Starting before initialize is refused; after dispose it is refused again.
        assertEquals("INITIALIZATION_ERROR", host.call(CHANNEL, "startRecognizing", null));
        initialize(Map.of());
        SpeechEngine engine = spyEngine();
        long engineId = (Long) engineField("engineId");

        // Starting sends a sync stop and then a start, and the start reply marks the plugin
        // running, so audio is accepted until stopRecognizing sends a stop.
        assertEquals(true, host.call(CHANNEL, "startRecognizing", null));
        assertEquals(true, host.call(CHANNEL, "sendAudioData", Map.of("audioData", new byte[320])));
        assertEquals("INVALID_ARGUMENT", host.call(CHANNEL, "sendAudioData", Map.of()));
        assertEquals(true, host.call(CHANNEL, "stopRecognizing", null));
        InOrder directives = inOrder(engine);
        directives.verify(engine).sendDirective(engineId, 2001, "");
        directives.verify(engine).sendDirective(engineId, 1000, "");
        directives.verify(engine).sendDirective(engineId, 1001, "");

        assertEquals(true, host.call(CHANNEL, "dispose", null));
        assertEquals("INITIALIZATION_ERROR", host.call(CHANNEL, "startRecognizing", null));
        assertEquals("notImplemented", host.call(CHANNEL, "translate", null));
    }

    @Test
    public void initializingAgainOrDisposingDestroysTheEngine() throws Exception {
        initialize(Map.of());
        SpeechEngine first = (SpeechEngine) engineField("engine");
        long firstId = (Long) engineField("engineId");
        assertEquals(true, initialize(Map.of()));
        // A null result means initializing again destroyed the first engine id; dispose does the
        // same for the second.
        assertNull(first.getOptions(firstId));

        SpeechEngine second = (SpeechEngine) engineField("engine");
        long secondId = (Long) engineField("engineId");
        assertEquals(true, host.call(CHANNEL, "dispose", null));
        assertNull(second.getOptions(secondId));
    }

    @Test
    public void audioIsIgnoredWhileNotRunning() {
        initialize(Map.of());
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            // Audio sent before start and audio sent after the 1002 stop message are both dropped,
            // so the drop message is printed twice and the data-size line never appears.
            host.call(CHANNEL, "sendAudioData", Map.of("audioData", new byte[320]));
            host.call(CHANNEL, "startRecognizing", null);
            message(1002, "{}");
            host.call(CHANNEL, "sendAudioData", Map.of("audioData", new byte[320]));
        } finally {
            System.setOut(out);
        }
        String log = printed.toString(StandardCharsets.UTF_8);
        assertEquals(2, log.split("忽略音频数据", -1).length - 1);
        assertFalse(log.contains("数据大小"));
    }

    @Test
    public void engineMessagesReachTheirChannels() throws Exception {
        initialize(Map.of());
        host.call(CHANNEL, "startRecognizing", null);
        // With definite false the result is interim and goes to recognizing with its req_id. The
        // next message has definite true, so it goes to recognized, and its map has only text
        // because it has no req_id.
        message(1201, "{\"result\":{\"text\":\"你\",\"utterances\":[{\"definite\":false}]},\"req_id\":\"r1\"}");
        message(1201, "{\"result\":{\"text\":\"你好\",\"utterances\":[{\"definite\":true}]}}");
        message(1204, "{\"result\":[{\"text\":\"你好。\"}],\"req_id\":\"r1\"}");
        // Text that is not JSON still produces a recognized event, holding an "error" entry rather
        // than text.
        message(1204, "not json");
        // Type 1003 goes to the error channel as a prefix followed by the raw JSON.
        message(1003, "{\"err_code\":45000001}");

        assertEquals(List.of(Map.of("text", "你", "reqId", "r1")), host.await(CHANNEL + "/recognizing", 1000));
        // The single await above has already drained the looper, so these lists can be read
        // directly.
        List<Object> recognized = host.events.get(CHANNEL + "/recognized");
        assertEquals(Map.of("text", "你好"), recognized.get(0));
        assertEquals(Map.of("text", "你好。", "reqId", "r1"), recognized.get(1));
        assertTrue(((Map<?, ?>) recognized.get(2)).get("error").toString().startsWith("解析识别结果失败"));
        assertEquals(List.of("引擎错误: {\"err_code\":45000001}"), host.events.get(CHANNEL + "/error"));
    }

    @Test
    public void clearSessionAndHotwordsSendTheirDirectives() throws Exception {
        initialize(Map.of());
        SpeechEngine engine = spyEngine();
        long engineId = (Long) engineField("engineId");

        // clearSession sends directive 1100 with empty data, and updateHotwords passes its JSON
        // through unchanged as the data of 1610.
        plugin.speechEngine.clearSession();
        plugin.speechEngine.updateHotwords("{\"hotwords\":[{\"word\":\"火山\"}]}");

        InOrder directives = inOrder(engine);
        directives.verify(engine).sendDirective(engineId, 1100, "");
        directives.verify(engine).sendDirective(engineId, 1610, "{\"hotwords\":[{\"word\":\"火山\"}]}");
    }
}
