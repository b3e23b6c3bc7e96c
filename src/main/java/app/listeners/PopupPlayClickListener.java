/*
 * Opens the popup player's current item for editing by its media id when the view is clicked, and
 * logs any exception instead of passing it on.
 */
package app.listeners;

import android.view.View;

import app.media.file.MediaUtils;
import mp.video.videocutter.act.PopupPlayer;

public class PopupPlayClickListener implements View.OnClickListener {
   public final PopupPlayer player;

   public PopupPlayClickListener(PopupPlayer player) {
      this.player = player;
   }

   @Override
   public void onClick(View view) {
      try {
         PopupPlayer player = this.player;
         long mediaId = player.mediaId;
         // Ids below 1 mean there is no item, so nothing is opened.
         if (mediaId >= 1L) {
            MediaUtils.editAudioById(player, mediaId);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }
}
