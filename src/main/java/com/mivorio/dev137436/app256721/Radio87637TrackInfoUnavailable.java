/*
 * A Runnable that removes dialog 3 from the Radio87637 screen, then shows a long toast saying the
 * track info could not be got.
 */
package com.mivorio.dev137436.app256721;

import android.widget.Toast;

final class Radio87637TrackInfoUnavailable implements Runnable {
   final Radio87637 radio;
   
   Radio87637TrackInfoUnavailable(final Radio87637 radio) {
      this.radio = radio;
   }
   
   @Override
   public void run() {
      this.radio.removeDialog(3);
      Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
