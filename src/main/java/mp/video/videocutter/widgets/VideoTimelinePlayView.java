package mp.video.videocutter.widgets;

/** Holds the timeline's current drag mode (set by VideoTimelinePlayViewZoom: 0 left handle, 1 right handle, 2 playhead). */
public class VideoTimelinePlayView {
    public static int dragMode;
}
