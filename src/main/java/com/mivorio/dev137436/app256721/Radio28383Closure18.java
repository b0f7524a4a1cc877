package com.mivorio.dev137436.app256721;

import android.widget.Toast;

final class Radio28383Closure18
        implements Runnable
{
    final Radio28383 radio;

    Radio28383Closure18(Radio28383 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
