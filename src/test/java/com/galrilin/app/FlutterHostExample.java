/*
 * Walks both plugins through a full session in one run, so the printed transcript shows each
 * answer and event in order. The Azure session first calls startRecognizing before initialize to
 * show the error answer, then pushes audio ahead of starting. The Volcengine session feeds two
 * result messages straight into the plugin's listener, because nothing else produces them here.
 * Events posted to the main looper reach the host only when await idles it, which is why the final
 * await comes after dispose.
 */
package com.galrilin.app;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: does the Flutter engine's part. Attaches both plugins, listens on their event
 * channels, sends each method call with made-up input, prints every answer and event, and detaches.
 * Run it with: mvn -B test -Dtest=FlutterHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class FlutterHostExample {

    @Test
    public void run() throws Exception {
        FlutterHost host = new FlutterHost();
        AzureSpeechPlugin azure = new AzureSpeechPlugin();
        VolcengineSpeechPlugin volcengine = new VolcengineSpeechPlugin();
        host.attach(azure, "speech_channel");
        host.attach(volcengine, "volcengine_speech_channel");

        Map<String, Object> azureConfig = new HashMap<>();
        azureConfig.put("identity", Map.of("subscription_key", "made-up-key"));
        azureConfig.put("asr_config", Map.of("region", "westus", "language", "en-US", "input_mode", "push_stream"));
        // Before initialize, this call answers INITIALIZATION_ERROR.
        host.call("speech_channel", "startRecognizing", null);
        host.call("speech_channel", "initialize", azureConfig);
        // In push-stream mode audio is accepted even before recognition starts.
        host.call("speech_channel", "sendAudioData", Map.of("audioData", new byte[3200]));
        host.call("speech_channel", "startRecognizing", null);
        // Waits up to 20 s for the cancellation message to arrive on the error channel.
        host.await("speech_channel/error", 20000);
        host.call("speech_channel", "stopRecognizing", null);
        host.call("speech_channel", "dispose", null);
        host.call("speech_channel", "translate", null);

        Map<String, Object> volcengineConfig = new HashMap<>();
        volcengineConfig.put("identity", Map.of("app_id", "made-up-app", "app_token", "made-up-token", "resource_id", "volc.bigasr.sauc.duration"));
        // The end_window_size of 600 in big_model_params ends up in the request JSON, as
        // VolcengineSpeechPluginTest checks.
        volcengineConfig.put("asr_config", Map.of("isbigmodel", true, "big_model_params", Map.of("end_window_size", 600)));
        host.call("volcengine_speech_channel", "initialize", volcengineConfig);
        host.call("volcengine_speech_channel", "startRecognizing", null);
        host.call("volcengine_speech_channel", "sendAudioData", Map.of("audioData", new byte[3200]));
        String partial = "{\"result\":{\"text\":\"你好\",\"utterances\":[{\"definite\":false}]},\"req_id\":\"r1\"}";
        // Type 1201 with definite false is an interim result, so it goes to the recognizing
        // channel with its text and req_id.
        volcengine.speechEngine.onSpeechMessage(1201, partial.getBytes("UTF-8"), partial.getBytes("UTF-8").length);
        String last = "{\"result\":[{\"text\":\"你好世界\"}],\"req_id\":\"r1\"}";
        // Type 1204 carries a list of results; the first text and the req_id go to the recognized
        // channel.
        volcengine.speechEngine.onSpeechMessage(1204, last.getBytes("UTF-8"), last.getBytes("UTF-8").length);
        host.call("volcengine_speech_channel", "stopRecognizing", null);
        host.call("volcengine_speech_channel", "dispose", null);
        // Delivers the events posted above, which only now reach the host's lists and printout.
        host.await("volcengine_speech_channel/recognized", 1000);

        // Detaching both plugins unregisters their method handlers.
        azure.onDetachedFromEngine(host.binding);
        volcengine.onDetachedFromEngine(host.binding);
    }
}
