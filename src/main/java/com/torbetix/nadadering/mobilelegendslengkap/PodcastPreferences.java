/*
 * Static access to the stored player type.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player settings, kept in the app's default preferences.
 */
public final class PodcastPreferences {

    /**
     * No instances; the class only has static methods.
     */
    private PodcastPreferences() {
    }

    /**
     * STREAM unless another player type was stored under "player_type".
     */
    public static PlayerType getPlayerType(Context context) {
        // valueOf throws IllegalArgumentException when the stored string is not the name of a
        // PlayerType constant.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
