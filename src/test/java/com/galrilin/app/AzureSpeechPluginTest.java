/*
 * Drives AzureSpeechPlugin the way the Flutter engine would, through FlutterHost. Each test starts
 * attached, and answers come back as success values, error codes or "notImplemented".
 * Configuration tests read the resulting SpeechConfig to see which source each value came from.
 * Event tests fire the transcriber's event sources directly with Mockito-built arguments, then run
 * the main looper through host.await so the posted events reach their channel lists.
 */
package com.galrilin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.microsoft.cognitiveservices.speech.PropertyCollection;
import com.microsoft.cognitiveservices.speech.PropertyId;
import com.microsoft.cognitiveservices.speech.ResultReason;
import com.microsoft.cognitiveservices.speech.SpeechConfig;
import com.microsoft.cognitiveservices.speech.transcription.ConversationTranscriptionEventArgs;
import com.microsoft.cognitiveservices.speech.transcription.ConversationTranscriptionResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.MethodChannel;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AzureSpeechPluginTest {
    private static final String CHANNEL = "speech_channel";

    private final FlutterHost host = new FlutterHost();
    private final AzureSpeechPlugin plugin = new AzureSpeechPlugin();

    @Before
    public void attach() {
        host.attach(plugin, CHANNEL);
    }

    /**
     * Tests that detach the plugin themselves have already removed the method-channel handler, so
     * a second detach is skipped.
     */
    @After
    public void detach() {
        if (host.handlers.containsKey(CHANNEL)) {
            plugin.onDetachedFromEngine(host.binding);
        }
    }

    /**
     * Wraps only the ASR part: every call through this helper has the identity subscription_key
     * "key", and the given map becomes asr_config.
     */
    private Object initialize(Map<String, Object> asrConfig) {
        Map<String, Object> config = new HashMap<>();
        config.put("identity", Map.of("subscription_key", "key"));
        config.put("asr_config", asrConfig);
        return host.call(CHANNEL, "initialize", config);
    }

    @Test
    public void attachRegistersChannelsAndDetachRemovesHandler() {
        assertTrue(host.handlers.keySet().containsAll(List.of(CHANNEL, CHANNEL + "/recognizing",
                CHANNEL + "/recognized", CHANNEL + "/error")));
        assertNotNull(plugin.speechEngine);

        plugin.onDetachedFromEngine(host.binding);

        assertFalse(host.handlers.containsKey(CHANNEL));
        assertNull(plugin.speechEngine);
    }

    @Test
    public void initializeWithConfigMap() {
        // The string "push_stream" is accepted for input_mode, and the integer 3000 is stored as
        // the SDK property string "3000".
        assertEquals(true, initialize(Map.of("region", "westus", "language", "en-US", "input_mode", "push_stream",
                "initial_silence_timeout_ms", 3000)));
        SpeechConfig speechConfig = plugin.speechEngine.getSpeechConfig();
        assertEquals("en-US", speechConfig.getSpeechRecognitionLanguage());
        assertEquals("3000", speechConfig.getProperty(PropertyId.SpeechServiceConnection_InitialSilenceTimeoutMs));
    }

    @Test
    public void configMapFallsBackToTopLevelThenDefaults() {
        Map<String, Object> config = new HashMap<>();
        // The identity key is the number 42 rather than a string, so it is passed over and the
        // top-level "key" is used instead.
        config.put("identity", Map.of("subscription_key", 42));
        config.put("subscription_key", "key");
        // The string "7000" inside asr_config is not taken as a number, so the expected value
        // below is the top-level 6000.
        config.put("asr_config", Map.of("end_silence_timeout_ms", "7000"));
        config.put("region", "westus");
        config.put("end_silence_timeout_ms", 6000);
        assertEquals(true, host.call(CHANNEL, "initialize", config));

        SpeechConfig speechConfig = plugin.speechEngine.getSpeechConfig();
        // Nothing supplies these four values, so the assertions read the plugin's defaults:
        // language zh-CN, initial silence 8000, segmentation silence 1200 and segmentation maximum
        // 30000.
        assertEquals("zh-CN", speechConfig.getSpeechRecognitionLanguage());
        assertEquals("8000", speechConfig.getProperty(PropertyId.SpeechServiceConnection_InitialSilenceTimeoutMs));
        assertEquals("6000", speechConfig.getProperty(PropertyId.SpeechServiceConnection_EndSilenceTimeoutMs));
        assertEquals("1200", speechConfig.getProperty(PropertyId.Speech_SegmentationSilenceTimeoutMs));
        assertEquals("30000", speechConfig.getProperty(PropertyId.Speech_SegmentationMaximumTimeMs));
    }

    @Test
    public void configMapErrors() {
        // Without an identity, or with an asr_config that has no region, the call is rejected
        // before anything is built; an unknown input_mode fails later, as an initialization error.
        assertEquals("INVALID_ARGUMENT", host.call(CHANNEL, "initialize", Map.of("region", "westus")));
        assertEquals("INVALID_ARGUMENT", initialize(Map.of()));
        assertEquals("INITIALIZATION_ERROR", initialize(Map.of("region", "westus", "input_mode", "bluetooth")));
    }

    @Test
    public void initializeWithNamedArguments() throws Exception {
        JSONObject arguments = new JSONObject(Map.of("subscription_key", "key", "service_region", "westus",
                "speech_recognition_language", "en-US"));
        assertEquals(true, host.call(CHANNEL, "initialize", arguments));

        arguments.remove("speech_recognition_language");
        // This is the flat named-argument form; when speech_recognition_language is missing the
        // call is refused as an invalid argument.
        assertEquals("INVALID_ARGUMENT", host.call(CHANNEL, "initialize", arguments));

        arguments.put("speech_recognition_language", "en-US").put("end_silence_timeout_ms", 5000);
        // The answer is UNKNOWN_ERROR, which handleError gives to any exception that is not a
        // SpeechError, as the last test shows.
        assertEquals("UNKNOWN_ERROR", host.call(CHANNEL, "initialize", arguments));
    }

    @Test
    public void sendAudioData() {
        initialize(Map.of("region", "westus"));
        // With no input_mode the default is the push stream, so audio is accepted; a call without
        // audioData is refused.
        assertEquals(true, host.call(CHANNEL, "sendAudioData", Map.of("audioData", new byte[320])));
        assertEquals("INVALID_ARGUMENT", host.call(CHANNEL, "sendAudioData", Map.of()));

        // Upper-case "MICROPHONE" is accepted, and initializing again replaces the engine, after
        // which pushing audio is a resource error.
        assertEquals(true, initialize(Map.of("region", "westus", "input_mode", "MICROPHONE")));
        assertEquals("RESOURCE_ERROR", host.call(CHANNEL, "sendAudioData", Map.of("audioData", new byte[320])));
    }

    @Test
    public void recognitionLifecycleEndsInCancellationOnErrorChannel() throws InterruptedException {
        // Calling before initialize gives INITIALIZATION_ERROR rather than starting anything.
        assertEquals("INITIALIZATION_ERROR", host.call(CHANNEL, "startRecognizing", null));
        initialize(Map.of("region", "westus"));

        assertEquals(true, host.call(CHANNEL, "startRecognizing", null));
        // Waits up to 20 s, polling every 50 ms, for the error channel. Exactly one cancellation
        // message must arrive.
        List<Object> errors = host.await(CHANNEL + "/error", 20000);
        assertEquals(1, errors.size());
        assertTrue(((String) errors.get(0)).startsWith("Recognition was cancelled: "));

        assertEquals("notImplemented", host.call(CHANNEL, "translate", null));
        assertEquals(true, host.call(CHANNEL, "stopRecognizing", null));
        assertEquals(true, host.call(CHANNEL, "dispose", null));
        // Detaching here removes the method handler, so the @After step does nothing for this
        // test.
        plugin.onDetachedFromEngine(host.binding);
    }

    /**
     * Builds transcription event arguments whose result has the text "hello" and the given reason
     * and speaker.
     */
    private static ConversationTranscriptionEventArgs event(ResultReason reason, String speakerId) {
        ConversationTranscriptionResult result = mock(ConversationTranscriptionResult.class);
        when(result.getReason()).thenReturn(reason);
        when(result.getText()).thenReturn("hello");
        when(result.getSpeakerId()).thenReturn(speakerId);
        // The property collection is an unstubbed mock, so its lookups return null, and the plugin
        // reports that as an empty jsonResult.
        PropertyCollection properties = mock(PropertyCollection.class);
        when(result.getProperties()).thenReturn(properties);
        ConversationTranscriptionEventArgs args = mock(ConversationTranscriptionEventArgs.class);
        when(args.getResult()).thenReturn(result);
        return args;
    }

    @Test
    public void transcriptionEventsReachTheirChannels() throws InterruptedException {
        initialize(Map.of("region", "westus"));
        // Fires the transcriber's own event sources, which reaches the plugin's handlers without
        // any audio or service.
        plugin.speechEngine.transcriber.transcribing.fireEvent(this, event(ResultReason.RecognizingSpeech, null));
        plugin.speechEngine.transcriber.transcribed.fireEvent(this, event(ResultReason.RecognizedSpeech, "Guest-1"));

        Map<?, ?> interim = (Map<?, ?>) host.await(CHANNEL + "/recognizing", 1000).get(0);
        assertEquals("hello", interim.get("text"));
        // A null speaker id is sent as "unknown", and an interim result always has finishFlag
        // false.
        assertEquals("unknown", interim.get("speakerId"));
        assertEquals("", interim.get("jsonResult"));
        assertEquals(false, interim.get("finishFlag"));
        Map<?, ?> recognized = (Map<?, ?>) host.await(CHANNEL + "/recognized", 1000).get(0);
        assertEquals("Guest-1", recognized.get("speakerId"));
        assertEquals("RecognizedSpeech", recognized.get("reason"));
        assertEquals(true, recognized.get("finishFlag"));
    }

    @Test
    public void settingEventHandlersAgainReplacesTheEarlierOnes() throws InterruptedException {
        initialize(Map.of("region", "westus"));
        List<Object> recognized = new ArrayList<>();
        Function1<Map<String, ?>, Unit> collect = map -> {
            recognized.add(map);
            return Unit.INSTANCE;
        };
        // Registering twice with the same collector must leave one subscription, so a single
        // transcribed event adds exactly one map.
        plugin.speechEngine.setEventHandlers(collect, collect, error -> Unit.INSTANCE);
        plugin.speechEngine.setEventHandlers(collect, collect, error -> Unit.INSTANCE);
        plugin.speechEngine.transcriber.transcribed.fireEvent(this, event(ResultReason.RecognizedSpeech, "Guest-1"));

        assertEquals(1, recognized.size());
        // A timeout of 0 still idles the looper once, so the list being empty shows that the
        // plugin's own channel handler was replaced too.
        assertTrue(host.await(CHANNEL + "/recognized", 0).isEmpty());
    }

    @Test
    public void transcribedWithoutSpeechGoesToErrorChannel() throws InterruptedException {
        initialize(Map.of("region", "westus"));
        plugin.speechEngine.transcriber.transcribed.fireEvent(this, event(ResultReason.NoMatch, null));
        plugin.speechEngine.transcriber.transcribed.fireEvent(this, event(ResultReason.Canceled, null));

        // One await drains every event posted to the looper, so both messages are in the list in
        // firing order.
        host.await(CHANNEL + "/error", 1000);
        assertEquals(List.of("Could not recognize speech", "Recognition operation failed: Canceled"),
                host.events.get(CHANNEL + "/error"));
        assertTrue(host.events.get(CHANNEL + "/recognized").isEmpty());
    }

    @Test
    public void handleErrorMapsEachErrorToItsCode() {
        List<String> codes = new ArrayList<>();
        MethodChannel.Result result = new MethodChannel.Result() {
            @Override
            public void success(Object value) {
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                codes.add(errorCode);
            }

            @Override
            public void notImplemented() {
            }
        };
        // Each SpeechError subtype gets its own code, and any other throwable falls through to
        // UNKNOWN_ERROR.
        plugin.handleError(result, new SpeechError.InitializationError("a"));
        plugin.handleError(result, new SpeechError.InvalidArgumentError("b"));
        plugin.handleError(result, new SpeechError.RecognitionError("c"));
        plugin.handleError(result, new SpeechError.ResourceError("d"));
        plugin.handleError(result, new IllegalStateException("e"));
        assertEquals(List.of("INITIALIZATION_ERROR", "INVALID_ARGUMENT", "RECOGNITION_ERROR", "RESOURCE_ERROR",
                "UNKNOWN_ERROR"), codes);
    }
}
