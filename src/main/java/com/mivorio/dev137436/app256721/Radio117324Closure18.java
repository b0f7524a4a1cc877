package com.mivorio.dev137436.app256721;

import android.widget.Toast;

final class Radio117324Closure18
        implements Runnable
{
    final Radio117324 radio;

    Radio117324Closure18(Radio117324 radio)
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
