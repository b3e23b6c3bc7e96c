package app.audio.ui;

// The "Video Crop" results tab: the output folder's videos, same arguments as MediaListFragment.
public class VideoCropFragment extends MediaListFragment {
}
