package com.galrilin.app;

import com.microsoft.cognitiveservices.speech.transcription.ConversationTranscriptionCanceledEventArgs;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

import org.jetbrains.annotations.NotNull;

/**
 * The cancel handler stored in canceledListener. Extending Lambda with arity 2 lets it be kept and
 * invoked as a Function2.
 */
public final class CancelListener extends Lambda implements Function2 {

    public final Function1<SpeechError, Unit> onError;

    @SuppressWarnings("unchecked")
    public CancelListener(Function1<? super SpeechError, Unit> function1) {
        super(2);
        this.onError = (Function1<SpeechError, Unit>) function1;
    }

    @Override
    public Object invoke(Object sender, Object args) {
        // The cast assumes only canceled-event args are passed in.
        handleCanceled(sender, (ConversationTranscriptionCanceledEventArgs) args);
        return Unit.INSTANCE;
    }

    public final void handleCanceled(@NotNull Object obj, @NotNull ConversationTranscriptionCanceledEventArgs conversationTranscriptionCanceledEventArgs) {
        // Every cancellation, whatever its reason, reaches onError as RecognitionError carrying
        // the SDK's error details.
        this.onError.invoke(new SpeechError.RecognitionError("Recognition was cancelled: " + conversationTranscriptionCanceledEventArgs.getErrorDetails()));
    }
}
