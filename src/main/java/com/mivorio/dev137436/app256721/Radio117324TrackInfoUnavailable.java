/*
 * Handles a failed track-info lookup by closing dialog 3 and showing a long toast with the
 * unable-to-get-track-info message.
 */
package com.mivorio.dev137436.app256721;

import android.widget.Toast;

final class Radio117324TrackInfoUnavailable
        implements Runnable
{
    final Radio117324 radio;

    Radio117324TrackInfoUnavailable(Radio117324 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
