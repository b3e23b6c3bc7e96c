/*
 * Finishes the given activity after posting the "fileren" string on the default EventBus, unless
 * the activity is already finishing.
 */
package app.listeners;

import mp.video.videocutter.act.ActivityFileAccess;

import org.greenrobot.eventbus.EventBus;

public class FinishActivityTask implements Runnable {
   public final ActivityFileAccess activity;

   public FinishActivityTask(ActivityFileAccess activity) {
      this.activity = activity;
   }

   @Override
   public void run() {
      if (!this.activity.isFinishing()) {
         // A failed post is logged and does not stop the finish.
         try {
            EventBus.getDefault().post("fileren");
         } catch (Throwable e) {
            e.printStackTrace();
         }

         this.activity.finish();
      }

   }
}
