package com.mivorio.dev137436.app256721;

import android.widget.Toast;

final class Radio87636Closure18 implements Runnable {
    final Radio87636 radio;

    Radio87636Closure18(Radio87636 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
