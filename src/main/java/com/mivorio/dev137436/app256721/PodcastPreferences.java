package com.mivorio.dev137436.app256721;

import android.content.Context;
import android.preference.PreferenceManager;

public final class PodcastPreferences {

    /** The player type stored in the app's preferences, STREAM when none is stored. */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
