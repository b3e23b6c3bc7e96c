package app.listeners;

import mp.video.videocutter.act.ActivityFileAccess;

import f.a.a.c_2;

public class FinishActivityTask implements Runnable {
   public final ActivityFileAccess activity;

   public FinishActivityTask(ActivityFileAccess activity) {
      this.activity = activity;
   }

   @Override
   public void run() {
      if (!this.activity.isFinishing()) {
         try {
            c_2.b().f("fileren");
         } catch (Throwable e) {
            e.printStackTrace();
         }

         this.activity.finish();
      }

   }
}
