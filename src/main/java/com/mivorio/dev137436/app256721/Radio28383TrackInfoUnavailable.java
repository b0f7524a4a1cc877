/*
 * A Runnable for the Radio28383 screen that removes its DIALOG_METADATA dialog and then shows a
 * long toast saying the track info could not be got.
 */
package com.mivorio.dev137436.app256721;

import android.widget.Toast;

final class Radio28383TrackInfoUnavailable
        implements Runnable
{
    final Radio28383 radio;

    Radio28383TrackInfoUnavailable(Radio28383 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(Radio28383.DIALOG_METADATA);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
