package com.mivorio.dev137436.app256721;

import android.widget.Toast;

final class Radio87637Closure18 implements Runnable {
   final Radio87637 radio;
   
   Radio87637Closure18(final Radio87637 radio) {
      super();
      this.radio = radio;
   }
   
   @Override
   public void run() {
      this.radio.removeDialog(3);
      Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
   }
}
