/*
 * Names the two audio sources that SpeechTranscriber can take input from.
 */
package audio;

/**
 * Where SpeechTranscriber takes its audio from: the default microphone or a push stream fed by
 * sendAudioData.
 */
public enum InputMode {
    MICROPHONE,
    PUSH_STREAM
}
