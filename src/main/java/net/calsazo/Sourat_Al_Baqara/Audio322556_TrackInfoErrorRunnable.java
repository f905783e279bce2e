/*
 * Handles a failed track info lookup on Audio322556. It removes dialog 3 and shows a long toast,
 * and no track info field changes.
 */
package net.calsazo.Sourat_Al_Baqara;

import android.widget.Toast;

final class Audio322556_TrackInfoErrorRunnable implements Runnable {
  final Audio322556 audio;

  Audio322556_TrackInfoErrorRunnable(Audio322556 audio) {
    this.audio = audio;
  }

  @Override
  public final void run() {
    // Dialog 3 is dismissed and a toast replaces any info dialog.
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
