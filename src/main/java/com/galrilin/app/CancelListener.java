/*
 * Adapts an error callback to the transcriber's cancellation event: each cancel becomes a
 * RecognitionError whose message carries the event's error details, and invoke always returns Unit
 * so the object fits the Function2 shape that the transcriber's listener fields expect.
 */
package com.galrilin.app;

import com.microsoft.cognitiveservices.speech.transcription.ConversationTranscriptionCanceledEventArgs;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import org.jetbrains.annotations.NotNull;

/**
 * The cancel handler stored in canceledListener, kept and invoked as a Function2.
 */
public final class CancelListener implements Function2<Object, ConversationTranscriptionCanceledEventArgs, Unit> {

    public final Function1<SpeechError, Unit> onError;

    @SuppressWarnings("unchecked")
    public CancelListener(Function1<? super SpeechError, Unit> onError) {
        // The cast only narrows a consumer type. The callback is only ever given SpeechError
        // values, so treating it as accepting exactly SpeechError loses nothing.
        this.onError = (Function1<SpeechError, Unit>) onError;
    }

    @Override
    public Unit invoke(Object sender, ConversationTranscriptionCanceledEventArgs eventArgs) {
        handleCanceled(sender, eventArgs);
        return Unit.INSTANCE;
    }

    public final void handleCanceled(@NotNull Object sender, @NotNull ConversationTranscriptionCanceledEventArgs eventArgs) {
        this.onError.invoke(new SpeechError.RecognitionError("Recognition was cancelled: " + eventArgs.getErrorDetails()));
    }
}
