/*
 * Copies Firebase Remote Config values into the activity's SharedPreferences once a fetch task
 * succeeds. The copy runs on an AsyncTask background thread. It first writes two numeric rate
 * settings, then fields parsed from the "promojson" JSON string, picking the intent text by the
 * locale key from the app's string resources. All edits go through one editor, which is saved with
 * apply at the end, even after an exception.
 */
package app.listeners;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.io.File;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import app.media.file.MediaUtils;
import mp.video.videocutter.R;
import mp.video.videocutter.act.MainActivityJVC;

import org.json.JSONObject;

public class RemoteConfigLoadListener implements OnCompleteListener<Boolean> {
   public final MainActivityJVC activity;
   public final FirebaseRemoteConfig remoteConfig;

   public RemoteConfigLoadListener(MainActivityJVC activity, FirebaseRemoteConfig remoteConfig) {
      this.activity = activity;
      this.remoteConfig = remoteConfig;
   }

   @Override
   public void onComplete(@NonNull Task<Boolean> task) {
      // A failed task writes nothing.
      if (task.isSuccessful()) {
         (new AsyncTask<Void, Object, Object>() {
            @Override
            public Object doInBackground(Void... params) {
               SharedPreferences.Editor editor = RemoteConfigLoadListener.this.activity.preferences.edit();

               try {
                  FirebaseRemoteConfig config = RemoteConfigLoadListener.this.remoteConfig;
                  File trimmedFile = MediaUtils.trimmedFile;
                  editor.putLong("min_rate", config.getLong("min_rate"));
                  editor.putLong("min_rate_day", RemoteConfigLoadListener.this.remoteConfig.getLong("min_rate_day"));
                  String promoJson = RemoteConfigLoadListener.this.remoteConfig.getString("promojson");
                  // Expected shape, for example
                  // {"promo_pkg":"…","intent_pkg":"…","langs":{"en":{"intent_t":"…"}}}, where "en"
                  // is whatever R.string.key_locale resolves to.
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
