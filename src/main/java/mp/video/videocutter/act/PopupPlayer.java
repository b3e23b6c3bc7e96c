/*
 * Plays the file named by the "path" intent extra in a small activity. onCreate looks up the
 * file's MediaStore audio id, wires the seek bar and buttons, and starts asynchronous preparation.
 * onPrepared sizes the seek bar to the duration, starts playback and starts progressUpdater.
 * progressUpdater reposts itself every 200 ms on the main handler only while the player is
 * playing, and togglePlay and onCompletion keep the play icon in step. Seeking and progress reads
 * wait until prepared is true; onStop pauses and onDestroy clears the handler and releases the
 * player.
 */
package mp.video.videocutter.act;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

import app.listeners.PopupFileClickListener;
import app.listeners.PopupPlayClickListener;
import app.listeners.PopupShareClickListener;
import app.media.scan.AudioFileScanner;

import com.android.media.video.player.abMediaPlayer;

import lib.player.media.api.base.core.MediaPlayerControl;

import mp.video.videocutter.R;

// A dialog-like window that plays one audio file (extra "path"), with share, edit and file buttons.
public class PopupPlayer extends AppCompatActivity implements MediaPlayerControl.OnPreparedListener, MediaPlayerControl.OnCompletionListener {
    /**
     * Stays -1 when findMediaId finds no row for mediaPath in MediaStore's external audio table.
     */
    public long mediaId = -1;
    public String mediaPath;
    public File mediaSource;

    public abMediaPlayer player;
    /**
     * Set once in onPrepared and never reset here; togglePlay, updateProgress, onStop and the seek
     * listener check it first, since an unprepared player has no duration or position.
     */
    public boolean prepared;
    public ImageView playButton;
    public TextView positionText;
    public TextView durationText;
    public SeekBar seekBar;

    /**
     * Bound to the main looper so progressUpdater runs on the UI thread, where the views may be
     * touched; onDestroy removes everything posted to it.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Runs once more even after playback stopped so the final position shows, but reposts
            // only while playing, so after a pause or completion the loop ends and must be posted
            // again.
            updateProgress();
            if (player != null && player.isPlaying()) {
                handler.postDelayed(this, 200);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.jvc_a_popup_player);
        mediaPath = getIntent().getStringExtra("path");
        // With no path there is nothing to play; the return is needed because finish() does not
        // stop the rest of onCreate from running.
        if (mediaPath == null) {
            finish();
            return;
        }
        mediaSource = new File(mediaPath);
        mediaId = findMediaId(mediaPath);

        ((TextView) findViewById(R.id.popup_title)).setText(mediaSource.getName());
        positionText = (TextView) findViewById(R.id.popup_position);
        durationText = (TextView) findViewById(R.id.popup_duration);
        seekBar = (SeekBar) findViewById(R.id.popup_seek);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // updateProgress also calls setProgress, which fires this callback; without the
                // fromUser check every 200 ms tick would seek the player to where it already is.
                // Progress is in milliseconds because the max is set to the duration.
                if (fromUser && prepared) {
                    player.seekTo(progress);
                    positionText.setText(AudioFileScanner.formatPosition(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        playButton = (ImageView) findViewById(R.id.popup_play);
        playButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                togglePlay();
            }
        });
        findViewById(R.id.popup_share).setOnClickListener(new PopupShareClickListener(this));
        findViewById(R.id.popup_edit).setOnClickListener(new PopupPlayClickListener(this));
        findViewById(R.id.popup_file).setOnClickListener(new PopupFileClickListener(this));

        player = new abMediaPlayer();
        // Listeners are attached before prepareAsync so the prepared callback cannot be missed.
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        try {
            player.setDataSource(mediaPath);
            // If setDataSource or prepareAsync throws, the error is only logged; prepared stays
            // false, so the play button and seek bar do nothing.
            player.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // The media-store id of the file (for editing), or -1.
    public long findMediaId(String path) {
        // Matches the DATA column exactly against the path; try-with-resources closes the cursor,
        // and a failed query or no matching row falls through to -1.
        try (Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID}, MediaStore.Audio.Media.DATA + "=?", new String[]{path}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public void onPrepared(MediaPlayerControl mp) {
        prepared = true;
        // The duration in ms is cast to int for the SeekBar, so a progress value can go straight
        // to seekTo.
        seekBar.setMax((int) player.getDuration());
        durationText.setText(AudioFileScanner.formatPosition(player.getDuration()));
        player.start();
        updatePlayIcon();
        handler.post(progressUpdater);
    }

    @Override
    public void onCompletion(MediaPlayerControl mp) {
        // Playback has ended, so the icon flips to play and one last updateProgress shows the end
        // position; progressUpdater stops by itself on its next run.
        updatePlayIcon();
        updateProgress();
    }

    public void togglePlay() {
        if (!prepared) return;
        if (player.isPlaying()) {
            player.pause();
        } else {
            player.start();
            // progressUpdater stopped posting itself when playback paused, so it has to be posted
            // again here.
            handler.post(progressUpdater);
        }
        updatePlayIcon();
    }

    public void updatePlayIcon() {
        // The icon follows player.isPlaying() rather than a local flag.
        playButton.setImageResource(player.isPlaying() ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    }

    public void updateProgress() {
        if (!prepared) return;
        long position = player.getCurrentPosition();
        seekBar.setProgress((int) position);
        positionText.setText(AudioFileScanner.formatPosition(position));
    }

    @Override
    public void onStop() {
        super.onStop();
        // Nothing here restarts playback when the activity returns; the user presses play again.
        if (prepared && player.isPlaying()) {
            player.pause();
            updatePlayIcon();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A null token removes every pending progressUpdater run, so none reaches the player after
        // it is released.
        handler.removeCallbacksAndMessages(null);
        if (player != null) {
            player.stop();
            player.release();
            // Clearing the field also makes progressUpdater's null check stop any further
            // reposting.
            player = null;
        }
    }
}
