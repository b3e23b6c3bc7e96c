/*
 * Base activity that creates an AdsHelper for itself in onCreate, so subclasses can use it after
 * calling super.onCreate.
 */
package mp.video.videocutter.act;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.admob.ads.AdsHelper;

public class ActivityAdsJVC extends AppCompatActivity {
    public AdsHelper adsHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adsHelper = new AdsHelper(this);
    }
}
