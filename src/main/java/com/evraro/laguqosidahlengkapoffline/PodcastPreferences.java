package com.evraro.laguqosidahlengkapoffline;

import android.content.Context;

/** The player's settings. */
public final class PodcastPreferences {

    private PodcastPreferences() {}

    /** The app has one player type, STREAM: the player reads each track from its asset or URL. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
