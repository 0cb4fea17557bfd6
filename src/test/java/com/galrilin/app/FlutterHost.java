/*
 * Stands in for the engine side of the plugin channels. setMessageHandler collects whatever each
 * channel registers, keyed by channel name. attach must run first, since listen and call cast
 * those stored handlers to StreamHandler and MethodCallHandler and would fail on a channel with
 * none. Events are appended to per-channel lists. await must run the main looper before posted
 * events show up in those lists.
 */
package com.galrilin.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.robolectric.RuntimeEnvironment;

/**
 * Does the Flutter engine's part for the tests and the example: keeps the handlers the channels
 * register, sends method calls, and prints and collects every answer and event.
 */
final class FlutterHost implements BinaryMessenger {
    /**
     * Holds a MethodCallHandler for the method channel and a StreamHandler for each event channel.
     * A null registration removes the entry, which is what the detach checks look for.
     */
    final Map<String, Object> handlers = new HashMap<>();
    /**
     * Lists are created on first listen or await and never replaced, so a list handed out earlier
     * keeps receiving later events.
     */
    final Map<String, List<Object>> events = new HashMap<>();
    /**
     * Plugins get both the application context and this messenger from this binding.
     */
    final FlutterPlugin.FlutterPluginBinding binding =
            new FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), this);

    @Override
    public void setMessageHandler(String channel, Object handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /** Attaches the plugin as the engine does and listens on its three event channels. */
    void attach(FlutterPlugin plugin, String channel) {
        // The event channels' StreamHandlers exist only after the plugin has registered them, so
        // attaching comes before listening.
        plugin.onAttachedToEngine(binding);
        listen(channel + "/recognizing");
        listen(channel + "/recognized");
        listen(channel + "/error");
    }

    private void listen(String channel) {
        List<Object> received = events.computeIfAbsent(channel, key -> new ArrayList<>());
        ((EventChannel.StreamHandler) handlers.get(channel)).onListen(null, event -> {
            System.out.println("[host] " + channel + " <- " + event);
            received.add(event);
        });
    }

    /** Sends one call; the answer is the success value, the error code, or "notImplemented". */
    Object call(String channel, String method, Object arguments) {
        // A one-slot array lets the anonymous Result write the answer. The answer is read as soon
        // as onMethodCall returns, so a handler that answers later leaves it null.
        Object[] answer = new Object[1];
        ((MethodChannel.MethodCallHandler) handlers.get(channel)).onMethodCall(new MethodCall(method, arguments),
                new MethodChannel.Result() {
                    @Override
                    public void success(Object result) {
                        answer[0] = result;
                    }

                    @Override
                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        answer[0] = errorCode;
                        System.out.println("[host] " + errorCode + ": " + errorMessage);
                    }

                    @Override
                    public void notImplemented() {
                        answer[0] = "notImplemented";
                    }
                });
        System.out.println("[host] " + channel + "." + method + " -> " + answer[0]);
        return answer[0];
    }

    /** Runs the main looper until the channel has an event or the time is up, and gives its events. */
    List<Object> await(String channel, long timeoutMs) throws InterruptedException {
        // For a timeout of 1000 ms the loop runs at most about 20 rounds of idle plus 50 ms of
        // sleep.
        long end = System.currentTimeMillis() + timeoutMs;
        List<Object> received = events.computeIfAbsent(channel, key -> new ArrayList<>());
        // The do-while idles at least once, so even a zero timeout delivers events already posted.
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (received.isEmpty() && System.currentTimeMillis() < end && sleep());
        return received;
    }

    private static boolean sleep() throws InterruptedException {
        Thread.sleep(50);
        return true;
    }
}
