/*
 * With a single constant, STREAM is the only ordinal, 0.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

/**
 * How the player gets a playlist's tracks. The screens pass its ordinal as the PLAYER_TYPE extra
 * (0 = STREAM).
 */
public enum PlayerType {
    STREAM
}
