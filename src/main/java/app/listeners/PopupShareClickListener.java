/*
 * Shares the popup player's current media on click by passing its path, as a one-element list, to
 * AudioFileScanner.shareFiles.
 */
package app.listeners;

import android.view.View;

import java.util.ArrayList;

import app.media.scan.AudioFileScanner;
import mp.video.videocutter.act.PopupPlayer;

public class PopupShareClickListener implements View.OnClickListener {
   public final PopupPlayer player;

   public PopupShareClickListener(PopupPlayer player) {
      this.player = player;
   }

   @Override
   public void onClick(View view) {
      try {
         ArrayList paths = new ArrayList();
         paths.add(this.player.mediaSource.getPath());
         AudioFileScanner.shareFiles(this.player, paths);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }
}
