/*
 * Handles a click on a popup player view, acting only when the player's mediaId is at least 1.
 */
package app.listeners;

import android.view.View;

import java.util.ArrayList;

import mp.video.videocutter.act.PopupPlayer;

public class PopupFileClickListener implements View.OnClickListener {
   public final PopupPlayer player;

   public PopupFileClickListener(PopupPlayer player) {
      this.player = player;
   }

   @Override
   public void onClick(View view) {
      if (this.player.mediaId >= 1L) {
         ArrayList paths = new ArrayList();
         paths.add(this.player.mediaPath);
      }
   }
}
