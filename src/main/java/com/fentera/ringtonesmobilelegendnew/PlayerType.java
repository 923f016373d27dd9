package com.fentera.ringtonesmobilelegendnew;

/**
 * How the screens' player plays tracks: streamed by the audio service.
 */
public enum PlayerType {
    /**
     * The only value, so every PlayerType in use is STREAM.
     */
    STREAM
}
