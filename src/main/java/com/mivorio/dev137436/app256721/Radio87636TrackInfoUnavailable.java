/*
 * A Runnable that removes the Radio87636 screen's DLG_GETTING_TRACK dialog and shows a long toast
 * telling the user the track info is unavailable.
 */
package com.mivorio.dev137436.app256721;

import android.widget.Toast;

final class Radio87636TrackInfoUnavailable implements Runnable {
    final Radio87636 radio;

    Radio87636TrackInfoUnavailable(Radio87636 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(Radio87636.DLG_GETTING_TRACK);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
