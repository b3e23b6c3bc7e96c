package app.dialog.listener;

import android.view.View;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import mp.video.videocutter.video.activity.ActivityVideoToMP3JVC;

public class Mp3BitrateConfirmListener implements View.OnClickListener {
    public final ActivityVideoToMP3JVC activity;
    public final AlertDialog dialog;
    public final Spinner spinner;

    public Mp3BitrateConfirmListener(ActivityVideoToMP3JVC activity, AlertDialog dialog, Spinner spinner){
        this.activity = activity;
        this.dialog = dialog;
        this.spinner = spinner;
    }

    @Override
    public void onClick(View v) {

        dialog.dismiss();
        // positions 0-5: constant bitrates, 6-8: variable bitrate quality levels
        switch (spinner.getSelectedItemPosition()) {
            case 0:
                activity.bitrateMode = "CBR";
                activity.bitrate = "320k";
                break;
            case 1:
                activity.bitrateMode = "CBR";
                activity.bitrate = "256k";
                break;
            case 2:
                activity.bitrateMode = "CBR";
                activity.bitrate = "192k";
                break;
            case 3:
                activity.bitrateMode = "CBR";
                activity.bitrate = "128k";
                break;
            case 4:
                activity.bitrateMode = "CBR";
                activity.bitrate = "64k";
                break;
            case 5:
                activity.bitrateMode = "CBR";
                activity.bitrate = "32k";
                break;
            case 6:
                activity.bitrateMode = "VBR";
                activity.qualityLevel = 9;
                break;
            case 7:
                activity.bitrateMode = "VBR";
                activity.qualityLevel = 5;
                break;
            case 8:
                activity.bitrateMode = "VBR";
                activity.qualityLevel = 1;
                break;
        }

        ActivityVideoToMP3JVC activity = this.activity;

        activity.startProcessing();
        try {
            if (!activity.isFinishing()) {
                activity.processor.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
