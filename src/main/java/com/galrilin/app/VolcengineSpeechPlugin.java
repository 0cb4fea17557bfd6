/*
 * Connects a Flutter app to a VolcengineSpeechEngine through the "volcengine_speech_channel"
 * method channel and three event channels for interim results, final results and errors.
 * onAttachedToEngine creates the channels and stream handlers, then builds the engine with the
 * application context. Every method handler checks that engine for null before calling it.
 * initialize configures the engine either from a whole argument map or from individual keys. It
 * then installs callbacks that post each engine event to the main looper and on to whichever sink
 * Dart is listening on. Each method replies true on success or a coded error built by handleError.
 */
package com.galrilin.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class VolcengineSpeechPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {

    /**
     * These are assigned in onAttachedToEngine and used unchecked by registerEventChannels and
     * onDetachedFromEngine, so attach has to come first.
     */
    public MethodChannel methodChannel;
    public EventChannel recognizingChannel;
    public EventChannel recognizedChannel;
    public EventChannel errorChannel;

    /**
     * Set on attach and nulled on detach. While it is null, every handler skips the engine call
     * yet still replies true, so Dart sees success with nothing done.
     */
    @Nullable
    public VolcengineSpeechEngine speechEngine;

    /**
     * Each sink is written by its channel's onListen and cleared by onCancel. A callback that runs
     * while a sink is null drops its event silently.
     */
    @Nullable
    public EventChannel.EventSink recognizingSink;
    @Nullable
    public EventChannel.EventSink recognizedSink;
    @Nullable
    public EventChannel.EventSink errorSink;

    @Override
    public void onAttachedToEngine(@NotNull FlutterPluginBinding binding) {
        System.out.println("[Kotlin] VolcengineSpeechPlugin onAttachedToEngine");

        methodChannel = new MethodChannel(binding.getBinaryMessenger(), "volcengine_speech_channel");
        methodChannel.setMethodCallHandler(this);

        recognizingChannel = new EventChannel(binding.getBinaryMessenger(), "volcengine_speech_channel/recognizing");
        recognizedChannel = new EventChannel(binding.getBinaryMessenger(), "volcengine_speech_channel/recognized");
        errorChannel = new EventChannel(binding.getBinaryMessenger(), "volcengine_speech_channel/error");

        registerEventChannels();

        // The application context lives as long as the app, not as long as any one activity.
        Context context = binding.getApplicationContext();
        speechEngine = new VolcengineSpeechEngine(context);
    }

    @Override
    public void onDetachedFromEngine(@NotNull FlutterPluginBinding binding) {
        // The event channels keep their stream handlers after detach; only the method handler is
        // removed before the engine is released and nulled.
        methodChannel.setMethodCallHandler(null);

        if (speechEngine != null) {
            speechEngine.release();
        }
        speechEngine = null;
    }

    @Override
    public void onMethodCall(@NotNull MethodCall call, @NotNull MethodChannel.Result result) {
        // A null method name is answered here because a switch on a null String throws
        // NullPointerException.
        if (call.method == null) {
            result.notImplemented();
            return;
        }
        // These strings match the Azure plugin's method names, so one Dart interface can drive
        // either channel.
        switch (call.method) {
            case "initialize":
                initialize(call, result);
                break;
            case "sendAudioData":
                sendAudioData(call, result);
                break;
            case "startRecognizing":
                startRecognizing(result);
                break;
            case "stopRecognizing":
                stopRecognizing(result);
                break;
            case "dispose":
                dispose(result);
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    /**
     * When the arguments are a Map, the whole map goes to configure and none of the key checks
     * below apply. Only non-Map arguments are read key by key. In both paths, callbacks are
     * installed only if configuration did not throw.
     */
    private void initialize(MethodCall call, MethodChannel.Result result) {
        try {
            Object configObj = call.arguments;
            if (configObj instanceof Map) {
                @SuppressWarnings("unchecked")
                Map<String, Object> config = (Map<String, Object>) configObj;
                if (speechEngine != null) {
                    speechEngine.configure(config);
                }
            } else {
                // Missing strings stay null, except uid, which becomes "default_user" at the call,
                // and result_type, which becomes "single" here.
                String appId = call.argument("app_id");
                String appToken = call.argument("app_token");
                String resourceId = call.argument("resource_id");
                String uid = call.argument("uid");
                String deviceId = call.argument("device_id");
                String asrLanguage = call.argument("asr_language");
                String resultType = call.argument("result_type");
                if (resultType == null) {
                    resultType = "single";
                }

                // The flags are kept as boxed Booleans, so a missing key reaches initEngine as
                // null instead of false.
                Boolean enableDdc = call.argument("enable_ddc");
                Boolean enableItn = call.argument("enable_itn");
                Boolean enablePunc = call.argument("enable_punc");
                Boolean showUtterances = call.argument("show_utterances");

                // StandardMessageCodec sends a Dart int that fits in 32 bits as Integer; a larger
                // one, such as 3000000000, arrives as Long, and this assignment throws
                // ClassCastException, reported as UNKNOWN_ERROR.
                Integer vadSegmentDuration = call.argument("vad_segment_duration");
                Integer endWindowSize = call.argument("end_window_size");
                Integer forceToSpeechTime = call.argument("force_to_speech_time");

                // Unlike the other flags, this one defaults to false, so initEngine gets a
                // non-null value for it in this branch.
                Boolean isBigModel = call.argument("isbigmodel");
                if (isBigModel == null) {
                    isBigModel = false;
                }

                // The check comes after every read, so a mistyped key fails as UNKNOWN_ERROR
                // before a missing required key can report INVALID_ARGUMENT.
                if (appId == null || appToken == null || resourceId == null) {
                    throw new SpeechError.InvalidArgumentError("appId, appToken, resourceId 是必需的参数");
                }

                if (speechEngine != null) {
                    // vadStartSilence, vadEndSilence, maxSpeechDuration and showVolume are passed
                    // as null, which leaves them unset so the engine keeps its own defaults
                    speechEngine.initEngine(
                            appId,
                            appToken,
                            resourceId,
                            uid != null ? uid : "default_user",
                            deviceId,
                            asrLanguage,
                            resultType,
                            enableDdc,
                            enableItn,
                            enablePunc,
                            showUtterances,
                            null,
                            null,
                            null,
                            vadSegmentDuration,
                            endWindowSize,
                            forceToSpeechTime,
                            isBigModel,
                            null,
                            null
                    );
                }
            }

            // Reached only after configuration succeeds; each initialize passes the engine a new
            // set of callback objects.
            if (speechEngine != null) {
                speechEngine.setCallbacks(
                        new RecognizingCallback(),
                        new RecognizedCallback(),
                        new ErrorCallback()
                );
            }
            result.success(true);
        } catch (Exception e) {
            handleError(result, e);
        }
    }

    /**
     * audioData must arrive as byte[], which means a Uint8List on the Dart side. A missing key
     * answers INVALID_ARGUMENT, and a value of another type throws ClassCastException, which
     * becomes UNKNOWN_ERROR.
     */
    private void sendAudioData(MethodCall call, MethodChannel.Result result) {
        try {
            byte[] audioData = call.argument("audioData");
            if (audioData == null) {
                throw new SpeechError.InvalidArgumentError("audioData 是必需的参数");
            }
            if (speechEngine != null) {
                speechEngine.sendAudio(audioData);
            }
            result.success(true);
        } catch (Exception e) {
            handleError(result, e);
        }
    }

    /**
     * Forwards to the engine and logs any exception before mapping it, so the failure shows in the
     * log as well as in the reply.
     */
    private void startRecognizing(MethodChannel.Result result) {
        try {
            if (speechEngine != null) {
                speechEngine.startRecognition();
            }
            result.success(true);
        } catch (Exception e) {
            System.out.println("[Kotlin] 开始火山引擎识别失败: " + e.getMessage());
            handleError(result, e);
        }
    }

    /**
     * Same shape as startRecognizing: forward, then log and map any exception.
     */
    private void stopRecognizing(MethodChannel.Result result) {
        try {
            if (speechEngine != null) {
                speechEngine.stopRecognition();
            }
            result.success(true);
        } catch (Exception e) {
            System.out.println("[Kotlin] 停止火山引擎识别失败: " + e.getMessage());
            handleError(result, e);
        }
    }

    /**
     * Releases the engine but keeps the reference; only onDetachedFromEngine sets speechEngine to
     * null.
     */
    private void dispose(MethodChannel.Result result) {
        try {
            if (speechEngine != null) {
                speechEngine.release();
            }
            result.success(true);
        } catch (Exception e) {
            handleError(result, e);
        }
    }

    /**
     * Translates SpeechError subtypes into the codes the Dart side sees; anything else,
     * including cast failures, is UNKNOWN_ERROR.
     */
    private void handleError(MethodChannel.Result result, Exception e) {
        System.out.println("[Kotlin] volcengine handleError: " + e.getMessage());
        if (e instanceof SpeechError.InitializationError) {
            result.error("INITIALIZATION_ERROR", e.getMessage(), null);
        } else if (e instanceof SpeechError.InvalidArgumentError) {
            result.error("INVALID_ARGUMENT", e.getMessage(), null);
        } else if (e instanceof SpeechError.RecognitionError) {
            result.error("RECOGNITION_ERROR", e.getMessage(), null);
        } else if (e instanceof SpeechError.ResourceError) {
            result.error("RESOURCE_ERROR", e.getMessage(), null);
        } else {
            result.error("UNKNOWN_ERROR", e.getMessage(), null);
        }
    }

    /**
     * The sinks stored here are the ones the callbacks read later on the main looper. Re-listening
     * on a channel replaces its sink, and cancelling clears it.
     */
    private void registerEventChannels() {
        recognizingChannel.setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object arguments, EventChannel.EventSink events) {
                System.out.println("[Kotlin] volcengine recognizingChannel - onListen");
                recognizingSink = events;
            }

            @Override
            public void onCancel(Object arguments) {
                System.out.println("[Kotlin] volcengine recognizingChannel - onCancel");
                recognizingSink = null;
            }
        });

        recognizedChannel.setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object arguments, EventChannel.EventSink events) {
                System.out.println("[Kotlin] volcengine recognizedChannel - onListen");
                recognizedSink = events;
            }

            @Override
            public void onCancel(Object arguments) {
                System.out.println("[Kotlin] volcengine recognizedChannel - onCancel");
                recognizedSink = null;
            }
        });

        errorChannel.setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object arguments, EventChannel.EventSink events) {
                System.out.println("[Kotlin] volcengine errorChannel - onListen");
                errorSink = events;
            }

            @Override
            public void onCancel(Object arguments) {
                System.out.println("[Kotlin] volcengine errorChannel - onCancel");
                errorSink = null;
            }
        });
    }

    /**
     * The engine's callback thread never touches the sink directly. The map is posted to the main
     * looper, and the sink is read inside the posted task, so a cancel that runs first causes the
     * event to be dropped.
     */
    private final class RecognizingCallback implements Function1<Map<String, ? extends Object>, Unit> {
        @Override
        public Unit invoke(Map<String, ? extends Object> resultMap) {
            System.out.println("[Kotlin] 发送 volcengine recognizing 事件: " + resultMap);
            new Handler(Looper.getMainLooper()).post(() -> {
                if (recognizingSink != null) {
                    recognizingSink.success(resultMap);
                }
            });
            return Unit.INSTANCE;
        }
    }

    /**
     * Takes the same main-looper route as RecognizingCallback, for final results on the recognized
     * channel.
     */
    private final class RecognizedCallback implements Function1<Map<String, ? extends Object>, Unit> {
        @Override
        public Unit invoke(Map<String, ? extends Object> resultMap) {
            System.out.println("[Kotlin] 发送 volcengine recognized 事件: " + resultMap);
            new Handler(Looper.getMainLooper()).post(() -> {
                if (recognizedSink != null) {
                    recognizedSink.success(resultMap);
                }
            });
            return Unit.INSTANCE;
        }
    }

    /**
     * Sends only the error's message string to Dart, after posting to the main looper like the
     * other two callbacks.
     */
    private final class ErrorCallback implements Function1<SpeechError, Unit> {
        @Override
        public Unit invoke(SpeechError error) {
            System.out.println("[Kotlin] 发送 volcengine error 事件: " + error.getMessage());
            new Handler(Looper.getMainLooper()).post(() -> {
                if (errorSink != null) {
                    errorSink.success(error.getMessage());
                }
            });
            return Unit.INSTANCE;
        }
    }
}
