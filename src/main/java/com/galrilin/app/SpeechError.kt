/*
 * Defines a closed set of speech failures, each carrying its own message, plus fixed message texts
 * in the companion object.
 */
package com.galrilin.app

/**
 * Being sealed, every subtype is listed here, so a when over SpeechError can be exhaustive without
 * an else branch.
 */
sealed class SpeechError : Exception() {
    /**
     * Overriding message makes it return this field, since the Exception() base receives no
     * message.
     */
    data class InitializationError(override val message: String) : SpeechError()
    data class RecognitionError(override val message: String) : SpeechError()
    data class InvalidArgumentError(override val message: String) : SpeechError()
    data class ResourceError(override val message: String) : SpeechError()

    companion object {
        const val ERROR_NOT_INITIALIZED = "Speech recognizer not initialized"
        const val ERROR_NO_MATCH = "Could not recognize speech"
        const val ERROR_CANCELLED = "Recognition was cancelled"
        const val ERROR_AUDIO_STREAM = "Audio stream operation failed"
        const val ERROR_INITIALIZATION = "Initialization failed"
        const val ERROR_RECOGNITION = "Recognition operation failed"
        const val ERROR_INVALID_ARGUMENTS = "Invalid arguments provided"
        const val ERROR_RESOURCE = "Resource operation failed"
    }
}
