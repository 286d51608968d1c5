package com.welvaren.lagurepvblikoffline;

/**
 * How the player gets its audio: this app streams each track from its source.
 */
public enum PlayerType {
    STREAM
}
