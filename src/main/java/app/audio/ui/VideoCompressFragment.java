package app.audio.ui;

// The "Video Compress" results tab: the output folder's videos, same arguments as MediaListFragment.
public class VideoCompressFragment extends MediaListFragment {
}
