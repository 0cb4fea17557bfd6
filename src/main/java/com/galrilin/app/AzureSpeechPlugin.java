/*
 * Bridges a Flutter app to a SpeechTranscriber. Calls on "speech_channel" configure the engine,
 * feed it audio, start and stop recognition, and release it. Three event channels carry interim
 * results, final results and error messages back to Dart. onAttachedToEngine must run first,
 * because it creates the channels, installs the stream handlers and builds the engine that every
 * method handler checks for null. Engine callbacks are posted to the main looper and reach Dart
 * only through sinks that are currently listening. Every method replies true on success or a coded
 * error through handleError.
 */
package com.galrilin.app;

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

public final class AzureSpeechPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {

  /**
   * These stay null until onAttachedToEngine, so registerEventChannels and onDetachedFromEngine
   * rely on attach having run first.
   */
  public MethodChannel methodChannel;
  public EventChannel recognizingChannel;
  public EventChannel recognizedChannel;
  public EventChannel errorChannel;

  /**
   * Created on attach and set to null on detach; while it is null, every handler skips the engine
   * call but still answers true.
   */
  public @Nullable SpeechTranscriber speechEngine;

  /**
   * Each sink is set in its channel's onListen and cleared in onCancel, so any event raised while
   * Dart has no listener is dropped.
   */
  @Nullable
  public EventChannel.EventSink recognizingSink;
  @Nullable
  public EventChannel.EventSink recognizedSink;
  @Nullable
  public EventChannel.EventSink errorSink;

  @Override
  public void onMethodCall(@NotNull MethodCall call, @NotNull MethodChannel.Result result) {
    // A null method name is answered here, because a Java switch on a null String would throw
    // NullPointerException.
    if (call.method == null) {
      result.notImplemented();
      return;
    }
    // Names must match exactly the strings the Dart side sends; any other name gets
    // notImplemented.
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
   * Whatever thread the engine invokes this on, the map is posted to the main looper before it is
   * sent. The sink is read inside the posted task, so a cancel that lands before the task runs
   * simply drops the event.
   */
  private final class RecognizingCallback implements Function1<Map<String, ? extends Object>, Unit> {
    @Override
    public Unit invoke(Map<String, ? extends Object> resultMap) {
      System.out.println("[Kotlin] 发送 recognizing 事件: " + resultMap);
      new Handler(Looper.getMainLooper()).post(() -> {
        if (recognizingSink != null) {
          recognizingSink.success(resultMap);
        }
      });
      return Unit.INSTANCE;
    }
  }

  /**
   * Follows the same route as RecognizingCallback, but for final results on the recognized
   * channel.
   */
  private final class RecognizedCallback implements Function1<Map<String, ? extends Object>, Unit> {
    @Override
    public Unit invoke(Map<String, ? extends Object> resultMap) {
      System.out.println("[Kotlin] 发送 recognized 事件: " + resultMap);
      new Handler(Looper.getMainLooper()).post(() -> {
        if (recognizedSink != null) {
          recognizedSink.success(resultMap);
        }
      });
      return Unit.INSTANCE;
    }
  }

  /**
   * Only the error's message string reaches Dart, not the error object, and it goes through the
   * main looper like the other events.
   */
  private final class ErrorCallback implements Function1<SpeechError, Unit> {
    @Override
    public Unit invoke(SpeechError error) {
      System.out.println("[Kotlin] 发送 error 事件: " + error.getMessage());
      new Handler(Looper.getMainLooper()).post(() -> {
        if (errorSink != null) {
          errorSink.success(error.getMessage());
        }
      });
      return Unit.INSTANCE;
    }
  }

  /**
   * A Map argument goes whole to configureFromMap with no key check here. Any other argument is
   * read key by key; with null arguments every read yields null, so the required-key check answers
   * INVALID_ARGUMENT. An exception from either path skips handler installation and success.
   */
  public void initialize(MethodCall call, MethodChannel.Result result) {
    try {
      Object configObj = call.arguments;
      if (configObj instanceof Map) {
        @SuppressWarnings("unchecked")
        Map<String, Object> config = (Map<String, Object>) configObj;
        if (speechEngine != null) {
          speechEngine.configureFromMap(config);
        }
      } else {
        // Optional values are read as strings and passed through unchanged, null included. If Dart
        // sends a timeout as a number, this assignment throws ClassCastException, which
        // handleError reports as UNKNOWN_ERROR.
        String subscriptionKey = call.argument("subscription_key");
        String serviceRegion = call.argument("service_region");
        String speechRecognitionLanguage = call.argument("speech_recognition_language");
        String inputMode = call.argument("input_mode");
        String initialSilenceTimeoutMs = call.argument("initial_silence_timeout_ms");
        String endSilenceTimeoutMs = call.argument("end_silence_timeout_ms");
        String segmentationSilenceTimeoutMs = call.argument("segmentation_silence_timeout_ms");
        String segmentationMaximumTimeMs = call.argument("segmentation_maximum_time_ms");

        if (subscriptionKey == null || serviceRegion == null || speechRecognitionLanguage == null) {
          throw new SpeechError.InvalidArgumentError("Invalid arguments provided");
        }

        if (speechEngine != null) {
          speechEngine.initialize(
                  subscriptionKey,
                  serviceRegion,
                  speechRecognitionLanguage,
                  inputMode,
                  initialSilenceTimeoutMs,
                  endSilenceTimeoutMs,
                  segmentationSilenceTimeoutMs,
                  segmentationMaximumTimeMs
          );
        }
      }
      // Runs only after configuration has succeeded, and each initialize passes the engine a fresh
      // set of callback objects.
      if (speechEngine != null) {
        speechEngine.setEventHandlers(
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
   * Dart must send audioData as a Uint8List so that it arrives as byte[]; a missing key answers
   * INVALID_ARGUMENT.
   */
  public void sendAudioData(MethodCall call, MethodChannel.Result result) {
    try {
      byte[] audioData = call.argument("audioData");
      if (audioData == null) {
        throw new SpeechError.InvalidArgumentError("Invalid arguments provided");
      }
      if (speechEngine != null) {
        speechEngine.writeAudio(audioData);
      }
      result.success(true);
    } catch (Exception e) {
      handleError(result, e);
    }
  }

  /**
   * Only forwards to the engine; any exception the engine throws is logged and then mapped through
   * handleError.
   */
  public void startRecognizing(MethodChannel.Result result) {
    try {
      if (speechEngine != null) {
        speechEngine.startRecognizing();
      }
      result.success(true);
    } catch (Exception e) {
      System.out.println("[Kotlin] 开始识别失败: " + e.getMessage());
      handleError(result, e);
    }
  }

  public void stopRecognizing(MethodChannel.Result result) {
    try {
      if (speechEngine != null) {
        speechEngine.stopRecognizing();
      }
      result.success(true);
    } catch (Exception e) {
      System.out.println("[Kotlin] 停止识别失败: " + e.getMessage());
      handleError(result, e);
    }
  }

  /**
   * Releases the engine but keeps the reference, unlike onDetachedFromEngine, which also sets
   * speechEngine to null.
   */
  public void dispose(MethodChannel.Result result) {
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
   * Checks the SpeechError subtypes in a fixed order and maps each one to a code for Dart. Any
   * other exception becomes UNKNOWN_ERROR, and the message is passed on as-is, even when it is
   * null.
   */
  public void handleError(MethodChannel.Result result, Exception e) {
    System.out.println("[Kotlin] handleError: " + e.getMessage());
    if (e instanceof SpeechError.InitializationError) {
      result.error("INITIALIZATION_ERROR", e.getMessage(), null);
    } else if (e instanceof SpeechError.InvalidArgumentError) {
      result.error("INVALID_ARGUMENT", e.getMessage(), null);
    } else if(e instanceof SpeechError.RecognitionError) {
      result.error("RECOGNITION_ERROR", e.getMessage(), null);
    } else if(e instanceof SpeechError.ResourceError) {
      result.error("RESOURCE_ERROR", e.getMessage(), null);
    } else {
      result.error("UNKNOWN_ERROR", e.getMessage(), null);
    }
  }

  @Override
  public void onAttachedToEngine(@NotNull FlutterPlugin.FlutterPluginBinding binding) {
    System.out.println("[Kotlin] onAttachedToEngine");

    // These channel names are the contract with the Dart side; each event channel uses the method
    // channel's name as a prefix.
    methodChannel = new MethodChannel(binding.getBinaryMessenger(), "speech_channel");
    methodChannel.setMethodCallHandler(this);

    recognizingChannel = new EventChannel(binding.getBinaryMessenger(), "speech_channel/recognizing");
    recognizedChannel = new EventChannel(binding.getBinaryMessenger(), "speech_channel/recognized");
    errorChannel = new EventChannel(binding.getBinaryMessenger(), "speech_channel/error");

    // Stream handlers exist before the engine does, so Dart can subscribe early. The sinks are
    // only written to after initialize installs the callbacks.
    registerEventChannels();

    speechEngine = new SpeechTranscriber();
  }

  /**
   * All three handlers follow one pattern: onListen stores the sink and onCancel clears it. The
   * callbacks read these fields later, on the main looper.
   */
  public void registerEventChannels() {
    recognizingChannel.setStreamHandler(new EventChannel.StreamHandler() {
      @Override
      public void onListen(Object arguments, EventChannel.EventSink events) {
        System.out.println("[Kotlin] recognizingChannel - onListen");
        recognizingSink = events;
      }

      @Override
      public void onCancel(Object arguments) {
        System.out.println("[Kotlin] recognizingChannel - onCancel");
        recognizingSink = null;
      }
    });

    recognizedChannel.setStreamHandler(new EventChannel.StreamHandler() {
      @Override
      public void onListen(Object arguments, EventChannel.EventSink events) {
        System.out.println("[Kotlin] recognizedChannel - onListen");
        recognizedSink = events;
      }

      @Override
      public void onCancel(Object arguments) {
        System.out.println("[Kotlin] recognizedChannel - onCancel");
        recognizedSink = null;
      }
    });

    errorChannel.setStreamHandler(new EventChannel.StreamHandler() {
      @Override
      public void onListen(Object arguments, EventChannel.EventSink events) {
        System.out.println("[Kotlin] errorChannel - onListen");
        errorSink = events;
      }

      @Override
      public void onCancel(Object arguments) {
        System.out.println("[Kotlin] errorChannel - onCancel");
        errorSink = null;
      }
    });
  }

  @Override
  public void onDetachedFromEngine(@NotNull FlutterPlugin.FlutterPluginBinding binding) {
    // Unregisters only the method handler; the event channels keep their stream handlers. The
    // engine is then released and dropped.
    methodChannel.setMethodCallHandler(null);

    if (speechEngine != null) {
      speechEngine.release();
    }
    speechEngine = null;
  }
}
