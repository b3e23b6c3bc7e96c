package app.listeners;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.io.File;

import a.e.d.t.g_2;
import app.video.cutter.output.OutputFiles;
import mp.video.videocutter.R;
import mp.video.videocutter.act.MainActivityJVC;

import org.json.JSONObject;

public class RemoteConfigLoadListener implements OnCompleteListener<Boolean> {
   public final MainActivityJVC activity;
   public final g_2 remoteConfig;

   public RemoteConfigLoadListener(MainActivityJVC activity, g_2 remoteConfig) {
      this.activity = activity;
      this.remoteConfig = remoteConfig;
   }

   @Override
   public void onComplete(@NonNull Task<Boolean> task) {
      if (task.k()) {
         (new AsyncTask<Void, Object, Object>() {
            @Override
            public Object doInBackground(Void... params) {
               SharedPreferences.Editor editor = RemoteConfigLoadListener.this.activity.preferences.edit();

               try {
                  g_2 config = RemoteConfigLoadListener.this.remoteConfig;
                  File trimmedFile = OutputFiles.trimmedFile;
                  editor.putLong("min_rate", config.b("min_rate"));
                  editor.putLong("min_rate_day", RemoteConfigLoadListener.this.remoteConfig.b("min_rate_day"));
                  String promoJson = RemoteConfigLoadListener.this.remoteConfig.c("promojson");
                  JSONObject promo = new JSONObject(promoJson);
                  String promoPkg = promo.getString("promo_pkg");
                  String intentPkg = promo.getString("intent_pkg");
                  JSONObject langs = promo.getJSONObject("langs");
                  editor.putString("intent_t", langs.getJSONObject(RemoteConfigLoadListener.this.activity.getString(R.string.key_locale)).getString("intent_t"));
                  editor.putString("promo_pkg", promoPkg);
                  editor.putString("intent_pkg", intentPkg);
               } catch (Exception e) {
                  e.printStackTrace();
               }

               editor.apply();
               return null;
            }
         }).execute(new Void[0]);
      }

   }
}
