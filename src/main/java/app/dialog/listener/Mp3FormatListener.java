/*
 * Reacts to the audio format radio group by writing the chosen format name into the MP3 activity's
 * outputFormat field and showing or hiding a spinner together with its label.
 */
package app.dialog.listener;

import android.view.View;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import mp.video.videocutter.R;
import mp.video.videocutter.video.activity.ActivityVideoToMP3JVC;

public class Mp3FormatListener implements RadioGroup.OnCheckedChangeListener {
    public final ActivityVideoToMP3JVC activity;
    public final Spinner spinner;
    public final TextView label;

    public Mp3FormatListener(ActivityVideoToMP3JVC activity, Spinner spinner, TextView label) {
        this.activity = activity;
        this.spinner = spinner;
        this.label = label;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Picking MP3 shows the spinner and label; AAC hides them with INVISIBLE, which keeps
        // their layout space. Any other id, such as -1 when the group is cleared, leaves format
        // and views unchanged.
        if (checkedId == R.id.radio_button_mp3) {
            this.activity.outputFormat = "MP3";
            this.spinner.setVisibility(View.VISIBLE);
            this.label.setVisibility(View.VISIBLE);
        } else if (checkedId == R.id.radio_button_aac) {
            this.spinner.setVisibility(View.INVISIBLE);
            this.label.setVisibility(View.INVISIBLE);
            this.activity.outputFormat = "AAC";
        }
    }
}
