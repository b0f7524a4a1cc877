/*
 * Closes the track info progress dialog on the Radio87635 instance and shows a long toast saying
 * the info couldn't be obtained.
 */
package com.mivorio.dev137436.app256721;

import android.widget.Toast;

final class Radio87635TrackInfoUnavailable implements Runnable {
	final Radio87635 outer;

	Radio87635TrackInfoUnavailable(Radio87635 radio) {
		this.outer = radio;
	}

	@Override
	public final void run() {
		outer.removeDialog(Radio87635.GETTING_TRACK_INFO_DIALOG);
		
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
