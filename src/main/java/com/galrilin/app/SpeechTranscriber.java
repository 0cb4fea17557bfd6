/*
 * Wraps the Speech SDK conversation transcriber behind map-based configuration and Kotlin-style
 * callbacks. The expected order is configureFromMap or initialize, then setEventHandlers, then
 * startRecognizing, with writeAudio feeding bytes in push-stream mode, and stopRecognizing and
 * release at the end. initialize fills the shared SDK fields that the other methods read.
 * setEventHandlers installs the handlers, and startRecognizing refuses to start unless all three
 * handlers are present. Each result reaches callers as a map built by buildResultMap, and failures
 * leave as SpeechError subtypes rethrown without checked declarations.
 */
package com.galrilin.app;

import com.microsoft.cognitiveservices.speech.PropertyId;
import com.microsoft.cognitiveservices.speech.ResultReason;
import com.microsoft.cognitiveservices.speech.SpeechConfig;
import com.microsoft.cognitiveservices.speech.audio.AudioConfig;
import com.microsoft.cognitiveservices.speech.audio.AudioInputStream;
import com.microsoft.cognitiveservices.speech.audio.PushAudioInputStream;
import com.microsoft.cognitiveservices.speech.transcription.ConversationTranscriber;
import com.microsoft.cognitiveservices.speech.transcription.ConversationTranscriptionCanceledEventArgs;
import com.microsoft.cognitiveservices.speech.transcription.ConversationTranscriptionEventArgs;
import com.microsoft.cognitiveservices.speech.transcription.ConversationTranscriptionResult;
import com.microsoft.cognitiveservices.speech.util.EventHandler;
import com.microsoft.cognitiveservices.speech.util.EventHandlerImpl;

import java.io.PrintStream;
import java.util.Locale;
import java.util.Map;

import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import audio.InputMode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SpeechTranscriber {

    /**
     * Built last by initialize from the config and audio fields below, closed by release, and read
     * by every other method.
     */
    @Nullable
    public ConversationTranscriber transcriber;
    @Nullable
    public SpeechConfig speechConfig;
    @Nullable
    public PushAudioInputStream pushStream;
    @Nullable
    public AudioConfig audioConfig;
    /**
     * Set by setEventHandlers and cleared by removeEventListeners. startRecognizing treats all
     * three listener fields being non-null as proof that handlers were installed.
     */
    @Nullable
    public Function2<Object, ? super ConversationTranscriptionEventArgs, Unit> transcribedListener;
    @Nullable
    public Function2<Object, ? super ConversationTranscriptionEventArgs, Unit> transcribingListener;
    @Nullable
    public Function2<Object, ? super ConversationTranscriptionCanceledEventArgs, Unit> canceledListener;
    // The objects handed to addEventListener. The SDK removes a listener by identity, so
    // removeEventListeners must hand back these same objects.
    @Nullable
    private EventHandler<ConversationTranscriptionEventArgs> transcribingRegistration;
    @Nullable
    private EventHandler<ConversationTranscriptionEventArgs> transcribedRegistration;
    @Nullable
    private EventHandler<ConversationTranscriptionCanceledEventArgs> canceledRegistration;

    /**
     * Copies one result into a map for the callbacks. A missing speaker id becomes "unknown" and a
     * missing JSON result becomes an empty string. finishFlag is true only for RecognizedSpeech,
     * so interim results carry false. talkTime is the wall-clock millisecond time when the map is
     * built, not when the audio was spoken.
     */
    public final Map<String, Object> buildResultMap(ConversationTranscriptionResult conversationTranscriptionResult) {
        try {
            try {
                String speakerId = conversationTranscriptionResult.getSpeakerId();
                String jsonResult = conversationTranscriptionResult.getProperties().getProperty(PropertyId.SpeechServiceResponse_JsonResult);
                return MapsKt.mapOf(
                    TuplesKt.to("resultId", conversationTranscriptionResult.getResultId()),
                    TuplesKt.to("text", conversationTranscriptionResult.getText()),
                    TuplesKt.to("speakerId", speakerId == null ? "unknown" : speakerId),
                    TuplesKt.to("reason", conversationTranscriptionResult.getReason().toString()),
                    TuplesKt.to("offset", conversationTranscriptionResult.getOffset()),
                    TuplesKt.to("duration", conversationTranscriptionResult.getDuration()),
                    TuplesKt.to("jsonResult", jsonResult == null ? "" : jsonResult),
                    TuplesKt.to("finishFlag", conversationTranscriptionResult.getReason() == ResultReason.RecognizedSpeech),
                    TuplesKt.to("talkTime", System.currentTimeMillis()));
            } catch (Exception e) {
                // Any failure while reading the result, such as a null reason, is reported as
                // ResourceError with the original message appended.
                throw new SpeechError.ResourceError("转换结果到map失败: " + e.getMessage());
            }
        } catch (Throwable thrown) {
            // sneakyThrow lets the ResourceError, or anything else, leave a method that has no
            // throws clause; the thrown object itself is unchanged.
            throw sneakyThrow(thrown);
        }
    }

    @Nullable
    public final SpeechConfig getSpeechConfig() {
        return this.speechConfig;
    }

    /**
     * Reads settings from a map that may hold identity and asr_config sections, with values of the
     * wrong type counting as absent. subscription_key and region are required, language defaults
     * to zh-CN, input_mode may stay null, and the four timeouts become strings with defaults 8000,
     * 5000, 1200 and 30000. For example, a map holding subscription_key "k" at the top level and
     * asr_config with region "r" and end_silence_timeout_ms 3000 gives region r, language zh-CN
     * and end silence "3000".
     */
    public final void configureFromMap(@NotNull Map<String, ? extends Object> map) throws SpeechError.InitializationError, SpeechError.InvalidArgumentError {
        Object identityRaw = map.get("identity");
        Map identity;
        // A non-map identity value is treated like a missing one, so every lookup falls through to
        // the top level.
        if (identityRaw instanceof Map) {
            identity = (Map) identityRaw;
        } else {
            identity = null;
        }

        Object asrConfigRaw = map.get("asr_config");
        Map asrConfig;
        if (asrConfigRaw instanceof Map) {
            asrConfig = (Map) asrConfigRaw;
        } else {
            asrConfig = null;
        }

        // Each value is looked up in its nested section first, then at the top level of the map.
        Object rawValue = identity != null ? identity.get("subscription_key") : null;
        String subscriptionKey;
        if (rawValue instanceof String) {
            subscriptionKey = (String) rawValue;
        } else {
            subscriptionKey = null;
        }

        if (subscriptionKey == null) {
            Object fallbackValue = map.get("subscription_key");
            if (fallbackValue instanceof String) {
                subscriptionKey = (String) fallbackValue;
            }

            // A key found at neither level stops here, before initialize runs, so the current SDK
            // objects are not closed or replaced.
            if (subscriptionKey == null) {
                throw new SpeechError.InvalidArgumentError("subscription_Key 必填");
            }
        }

        Object regionRawValue = asrConfig != null ? asrConfig.get("region") : null;
        String region;
        if (regionRawValue instanceof String) {
            region = (String) regionRawValue;
        } else {
            region = null;
        }

        if (region == null) {
            Object fallbackValue = map.get("region");
            if (fallbackValue instanceof String) {
                region = (String) fallbackValue;
            }

            if (region == null) {
                throw new SpeechError.InvalidArgumentError("region 必填");
            }
        }

        Object languageRawValue = asrConfig != null ? asrConfig.get("language") : null;
        String language;
        if (languageRawValue instanceof String) {
            language = (String) languageRawValue;
        } else {
            language = null;
        }

        if (language == null) {
            Object fallbackValue = map.get("language");
            if (fallbackValue instanceof String) {
                language = (String) fallbackValue;
            }

            if (language == null) {
                // Language is optional, unlike key and region; the fallback is applied here rather
                // than in initialize.
                language = "zh-CN";
            }
        }

        Object inputModeRawValue = asrConfig != null ? asrConfig.get("input_mode") : null;
        String inputMode;
        if (inputModeRawValue instanceof String) {
            inputMode = (String) inputModeRawValue;
        } else {
            inputMode = null;
        }

        if (inputMode == null) {
            Object fallbackValue = map.get("input_mode");
            // Unlike the other settings, input mode gets no default here; initialize turns null
            // into push-stream mode.
            inputMode = fallbackValue instanceof String ? (String) fallbackValue : null;
        }

        Object initialSilenceRawValue = asrConfig != null ? asrConfig.get("initial_silence_timeout_ms") : null;
        Number initialSilence;
        // Only Number values are accepted, so a string such as "8000" is ignored and the default
        // applies.
        if (initialSilenceRawValue instanceof Number) {
            initialSilence = (Number) initialSilenceRawValue;
        } else {
            initialSilence = null;
        }

        if (initialSilence == null) {
            Object fallbackValue = map.get("initial_silence_timeout_ms");
            if (fallbackValue instanceof Number) {
                initialSilence = (Number) fallbackValue;
            }
        }

        // toString keeps the number's own form, so a Double 8000.0 from a JSON parser is passed on
        // as "8000.0", not "8000".
        String initialSilenceTimeoutMs = initialSilence != null ? initialSilence.toString() : "8000";

        Object endSilenceRawValue = asrConfig != null ? asrConfig.get("end_silence_timeout_ms") : null;
        Number endSilence;
        if (endSilenceRawValue instanceof Number) {
            endSilence = (Number) endSilenceRawValue;
        } else {
            endSilence = null;
        }

        if (endSilence == null) {
            Object fallbackValue = map.get("end_silence_timeout_ms");
            if (fallbackValue instanceof Number) {
                endSilence = (Number) fallbackValue;
            }
        }

        String endSilenceTimeoutMs = endSilence != null ? endSilence.toString() : "5000";

        Object segmentSilenceRawValue = asrConfig != null ? asrConfig.get("segmentation_silence_timeout_ms") : null;
        Number segmentSilence;
        if (segmentSilenceRawValue instanceof Number) {
            segmentSilence = (Number) segmentSilenceRawValue;
        } else {
            segmentSilence = null;
        }

        if (segmentSilence == null) {
            Object fallbackValue = map.get("segmentation_silence_timeout_ms");
            if (fallbackValue instanceof Number) {
                segmentSilence = (Number) fallbackValue;
            }
        }

        // On this path the default is 1200. initialize's own 1000 default is only reached when
        // initialize is called directly with null, because this method always passes a non-null
        // string.
        String segmentationSilenceTimeoutMs = segmentSilence != null ? segmentSilence.toString() : "1200";

        Object segmentTimeRawValue = asrConfig != null ? asrConfig.get("segmentation_maximum_time_ms") : null;
        Number segmentTime;
        if (segmentTimeRawValue instanceof Number) {
            segmentTime = (Number) segmentTimeRawValue;
        } else {
            segmentTime = null;
        }

        if (segmentTime == null) {
            Object fallbackValue = map.get("segmentation_maximum_time_ms");
            if (fallbackValue instanceof Number) {
                segmentTime = (Number) fallbackValue;
            }
        }

        String segmentationMaximumTimeMs = segmentTime != null ? segmentTime.toString() : "30000";

        // A failure inside initialize, including an invalid input_mode, reaches the caller as
        // InitializationError.
        initialize(subscriptionKey, region, language, inputMode, initialSilenceTimeoutMs, endSilenceTimeoutMs, segmentationSilenceTimeoutMs, segmentationMaximumTimeMs);
    }

    /**
     * Builds the config, the audio input and the transcriber, closing and replacing whatever these
     * fields held. Any exception, including an invalid mode, leaves as InitializationError. Fields
     * set before the failure keep their new values.
     */
    public final void initialize(@NotNull String subscriptionKey, @NotNull String region, @NotNull String speechRecognitionLanguage, @Nullable String inputModeStr,
                                @Nullable String initialSilenceTimeoutMs, @Nullable String endSilenceTimeoutMs,
                                @Nullable String segmentationSilenceTimeoutMs, @Nullable String segmentationMaximumTimeMs) throws SpeechError.InitializationError {
        try {
            System.out.println("[Kotlin] initialize start, inputMode: " + inputModeStr);
            String upperInputModeStr;
            if (inputModeStr != null) {
                // Locale.ROOT keeps the upper-casing independent of the default locale, so
                // "microphone" matches MICROPHONE everywhere.
                upperInputModeStr = inputModeStr.toUpperCase(Locale.ROOT);
            } else {
                upperInputModeStr = null;
            }

            InputMode inputMode = null;
            if ("MICROPHONE".equals(upperInputModeStr)) {
                inputMode = InputMode.MICROPHONE;
            } else if ("PUSH_STREAM".equals(upperInputModeStr)) {
                inputMode = InputMode.PUSH_STREAM;
            } else {
                // Only null selects push-stream mode silently. Any other unknown string, such as
                // "file", is rejected here, before release, so the current SDK objects survive an
                // invalid mode.
                if (upperInputModeStr != null) {
                    throw new SpeechError.InvalidArgumentError("Invalid input mode: " + inputModeStr);
                }
                inputMode = InputMode.PUSH_STREAM;
            }

            // The objects of an earlier initialize are closed before they are replaced.
            release();
            this.speechConfig = SpeechConfig.fromSubscription(subscriptionKey, region);
            System.out.println("[Kotlin] SpeechConfig created");
            SpeechConfig config = this.speechConfig;
            if (config != null) {
                config.setSpeechRecognitionLanguage(speechRecognitionLanguage);
            }

            config = this.speechConfig;
            if (config != null) {
                // These three properties ask for detailed results and continuous language
                // identification. They are fixed and not taken from the caller's settings.
                config.setProperty(PropertyId.SpeechServiceResponse_RequestDetailedResultTrueFalse, "true");
                config.setProperty(PropertyId.SpeechServiceResponse_OutputFormatOption, "detailed");
                config.setProperty(PropertyId.SpeechServiceConnection_LanguageIdMode, "Continuous");
                // Each timeout falls back to its default only when the argument is null. The
                // string is handed to the SDK as given, with no check that it is numeric.
                String propertyValue = "8000";
                if (initialSilenceTimeoutMs != null) {
                    propertyValue = initialSilenceTimeoutMs;
                }
                config.setProperty(PropertyId.SpeechServiceConnection_InitialSilenceTimeoutMs, propertyValue);

                propertyValue = "5000";
                if (endSilenceTimeoutMs != null) {
                    propertyValue = endSilenceTimeoutMs;
                }
                config.setProperty(PropertyId.SpeechServiceConnection_EndSilenceTimeoutMs, propertyValue);

                propertyValue = "1000";
                if (segmentationSilenceTimeoutMs != null) {
                    propertyValue = segmentationSilenceTimeoutMs;
                }
                config.setProperty(PropertyId.Speech_SegmentationSilenceTimeoutMs, propertyValue);

                propertyValue = "30000";
                if (segmentationMaximumTimeMs != null) {
                    propertyValue = segmentationMaximumTimeMs;
                }
                config.setProperty(PropertyId.Speech_SegmentationMaximumTimeMs, propertyValue);
            }

            System.out.println("[Kotlin] Creating audio config for mode: " + inputMode);
            // inputMode cannot be null here, because every branch above either sets it or throws.
            switch (inputMode) {
                case MICROPHONE:
                    System.out.println("[Kotlin] Setting up microphone input");
                    this.audioConfig = AudioConfig.fromDefaultMicrophoneInput();
                    this.pushStream = null;
                    break;
                case PUSH_STREAM:
                    System.out.println("[Kotlin] Setting up push stream");
                    // pushStream is created only in this branch and cleared in the microphone one.
                    // On an instance set up for the microphone, writeAudio therefore finds no stream.
                    this.pushStream = AudioInputStream.createPushStream();
                    this.audioConfig = AudioConfig.fromStreamInput(this.pushStream);
                    break;
                default:
                    break;
            }

            System.out.println("[Kotlin] Audio config created successfully");
            // The transcriber is created last because it takes both the config and the audio
            // config built above.
            this.transcriber = new ConversationTranscriber(this.speechConfig, this.audioConfig);
            System.out.println("[Kotlin] Transcriber created successfully");
        } catch (Exception e) {
            // The message is logged before wrapping; the original exception's type and stack trace
            // are not carried into InitializationError.
            System.out.println("[Kotlin] Error in initialize: " + e.getMessage());
            throw new SpeechError.InitializationError("Initialization failed: " + e.getMessage());
        }
    }

    /**
     * Unregisters the three stored listeners from the transcriber and clears them. Any error is
     * only logged, never thrown, so callers can use this at any point.
     */
    public final void removeEventListeners() {
        try {
            Function2<Object, ? super ConversationTranscriptionEventArgs, Unit> transcribingHandler = this.transcribingListener;
            // The stored listener only decides whether removal is attempted. The SDK is given the
            // matching registration object, because that is the object that was added.
            if (transcribingHandler != null) {
                ConversationTranscriber transcriber = this.transcriber;
                if (transcriber != null) {
                    EventHandlerImpl<ConversationTranscriptionEventArgs> transcribing = transcriber.transcribing;
                    if (transcribing != null) {
                        transcribing.removeEventListener(this.transcribingRegistration);
                    }
                }
            }

            Function2<Object, ? super ConversationTranscriptionEventArgs, Unit> transcribedHandler = this.transcribedListener;
            if (transcribedHandler != null) {
                ConversationTranscriber transcriber = this.transcriber;
                if (transcriber != null) {
                    EventHandlerImpl<ConversationTranscriptionEventArgs> transcribed = transcriber.transcribed;
                    if (transcribed != null) {
                        transcribed.removeEventListener(this.transcribedRegistration);
                    }
                }
            }

            Function2<Object, ? super ConversationTranscriptionCanceledEventArgs, Unit> canceledHandler = this.canceledListener;
            if (canceledHandler != null) {
                ConversationTranscriber transcriber = this.transcriber;
                if (transcriber != null) {
                    EventHandlerImpl<ConversationTranscriptionCanceledEventArgs> canceled = transcriber.canceled;
                    if (canceled != null) {
                        canceled.removeEventListener(this.canceledRegistration);
                    }
                }
            }

            // Only the listener fields are cleared; the registration fields keep their objects
            // until setEventHandlers replaces them.
            this.transcribingListener = null;
            this.transcribedListener = null;
            this.canceledListener = null;
            System.out.println("[Kotlin] All event listeners removed");
        } catch (Exception e) {
            System.out.println("[Kotlin] Error removing event listeners: " + e.getMessage());
        }
    }

    /**
     * createPushStream is called with no format argument, so the bytes written here must match the
     * SDK's default push-stream format.
     */
    public final void writeAudio(@NotNull byte[] audioData) throws SpeechError.ResourceError {
        try {
            PushAudioInputStream stream = this.pushStream;
            if (stream == null) {
                // This ResourceError is caught just below and wrapped again, so callers see its
                // message prefixed with "Failed to write audio data: ".
                throw new SpeechError.ResourceError("Current mode does not support push stream, please initialize with push stream mode");
            } else {
                stream.write(audioData);
            }
        } catch (Exception e) {
            throw new SpeechError.ResourceError("Failed to write audio data: " + e.getMessage());
        }
    }

    /**
     * Replaces any earlier handlers, then registers one handler each for interim results, final
     * results and cancellation. It must follow initialize because it needs the transcriber. Final
     * results with any reason other than RecognizedSpeech go to onError and never reach
     * onRecognized.
     */
    public final void setEventHandlers(@NotNull Function1<? super Map<String, ? extends Object>, Unit> onRecognizing, @NotNull Function1<? super Map<String, ? extends Object>, Unit> onRecognized,
                                     @NotNull Function1<? super SpeechError, Unit> onError) {
        try {
            try {
                // Old registrations are removed first, so a second call does not leave both old
                // and new handlers attached.
                this.removeEventListeners();
                ConversationTranscriber transcriber = this.transcriber;
                if (transcriber == null) {
                    throw new SpeechError.InitializationError("Speech recognizer not initialized");
                } else {
                    Function2<Object, ConversationTranscriptionEventArgs, Unit> transcribingHandler = (sender, event) -> {
                        System.out.println("处理中间结果: " + event.getResult().getText());
                        ConversationTranscriptionResult result = event.getResult();
                        onRecognizing.invoke(buildResultMap(result));
                        return Unit.INSTANCE;
                    };
                    this.transcribingListener = transcribingHandler;
                    // The method reference creates the EventHandler object passed to the SDK. It
                    // is stored because a fresh reference to the same lambda would be a different
                    // object.
                    this.transcribingRegistration = transcribingHandler::invoke;
                    transcriber.transcribing.addEventListener(this.transcribingRegistration);

                    Function2<Object, ConversationTranscriptionEventArgs, Unit> transcribedHandler = (sender, event) -> {
                        PrintStream out = System.out;
                        out.println("============================");
                        out.println("2. 转录结果文本: " + event.getResult().getText());
                        out.println("3. 说话人ID: " + event.getResult().getSpeakerId());
                        out.println("4. JSON结果: " + event.getResult().getProperties()
                                .getProperty(PropertyId.SpeechServiceResponse_JsonResult));
                        ResultReason reason = event.getResult().getReason();
                        // For example, a final event with reason NoMatch yields RecognitionError
                        // "Could not recognize speech", and no result map is built for it.
                        if (reason == ResultReason.RecognizedSpeech) {
                            ConversationTranscriptionResult result = event.getResult();
                            onRecognized.invoke(buildResultMap(result));
                        } else if (reason == ResultReason.NoMatch) {
                            onError.invoke(new SpeechError.RecognitionError("Could not recognize speech"));
                        } else {
                            onError.invoke(new SpeechError.RecognitionError("Recognition operation failed: "
                                    + event.getResult().getReason()));
                        }
                        return Unit.INSTANCE;
                    };
                    this.transcribedListener = transcribedHandler;
                    this.transcribedRegistration = transcribedHandler::invoke;
                    transcriber.transcribed.addEventListener(this.transcribedRegistration);

                    // Cancellation goes through CancelListener, which turns the event's error
                    // details into a RecognitionError for onError.
                    CancelListener canceledHandler = new CancelListener(onError);
                    this.canceledListener = canceledHandler;
                    this.canceledRegistration = canceledHandler::invoke;
                    transcriber.canceled.addEventListener(this.canceledRegistration);
                }
            } catch (Exception e) {
                // SpeechError values, including the not-initialized error above, pass through
                // unchanged; any other exception is wrapped as RecognitionError.
                if (e instanceof SpeechError) {
                    throw e;
                } else {
                    throw new SpeechError.RecognitionError("设置事件处理器失败: " + e.getMessage());
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public final void setSpeechConfig(@Nullable SpeechConfig speechConfig) {
        // Replaces the reference only. The previous config is not closed, and an existing
        // transcriber keeps the config it was built with; release later closes whatever this field
        // holds.
        this.speechConfig = speechConfig;
    }

    /**
     * Checks the audio config, then that all three handlers are set, then starts transcription.
     * The returned future is not awaited, so a failure reported only through that future does not
     * surface here.
     */
    public final void startRecognizing() {
        try {
            try {
                if (this.audioConfig == null) {
                    System.out.println("[Kotlin] startRecognizing - audioConfig 未初始化");
                    throw new SpeechError.InitializationError("audioConfig Speech recognizer not initialized");
                } else {
                    ConversationTranscriber transcriber = this.transcriber;
                    // If the audio config exists but there is no transcriber, the method returns
                    // without starting anything and without an error.
                    if (transcriber != null) {
                        if (this.transcribingListener == null || this.transcribedListener == null || this.canceledListener == null) {
                            System.out.println("[Kotlin] 错误: 事件处理器未完全设置");
                            throw new SpeechError.InitializationError("事件处理器未设置，请先调用 setEventHandler 方法");
                        }

                        transcriber.startTranscribingAsync();
                    }
                }
            } catch (Exception e) {
                System.out.println("[Kotlin] startRecognizing 发生异常: " + e.getMessage());
                // SpeechError values pass through unchanged; any other exception becomes
                // RecognitionError.
                if (e instanceof SpeechError) {
                    throw e;
                } else {
                    throw new SpeechError.RecognitionError("Recognition process failed: " + e.getMessage());
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Waits for the SDK to stop. Never throws, and it is a no-op before initialize. The stored
     * event listeners are left in place.
     */
    public final void stopRecognizing() {
        try {
            ConversationTranscriber transcriber = this.transcriber;
            if (transcriber != null) {
                // The stop is awaited, so release() never closes a transcriber that is still stopping.
                transcriber.stopTranscribingAsync().get();
            }

            System.out.println("[Kotlin] Recognition stopped and listeners removed");
        } catch (Exception e) {
            // get() can throw InterruptedException or ExecutionException; both end here and are
            // only logged.
            System.out.println("[Kotlin] Error in stopRecognizing: " + e.getMessage());
        }
    }

    /**
     * Closes the native SDK objects. Fields still hold the closed instances afterwards, so this
     * instance must not be used again until initialize builds new ones.
     */
    public final void release() {
        ConversationTranscriber transcriber = this.transcriber;
        if (transcriber != null) {
            // The transcriber is closed first, ahead of the config and audio objects it was built
            // from.
            transcriber.close();
        }

        SpeechConfig config = this.speechConfig;
        if (config != null) {
            config.close();
        }

        PushAudioInputStream stream = this.pushStream;
        if (stream != null) {
            // In push mode, the stream is closed before the audio config that wraps it.
            stream.close();
        }

        AudioConfig audio = this.audioConfig;
        if (audio != null) {
            audio.close();
        }

    }

    // Rethrows any throwable, checked ones included, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original throwable is thrown as it is. The
        // RuntimeException return type only lets callers write throw sneakyThrow(...) so the
        // compiler sees the path end.
        throw (T) thrown;
    }
}
