package app.video.media.util;

/**
 * One zoom level of an editor's timeline. The editors build it as (windowStart, windowEnd, windowLength)
 * and read it back on zoom-out as: end = the window's length, start = its start, length = its end.
 */
public class TrimSegment {
    public long start;
    public long end;
    public long length;

    public TrimSegment(long start, long length, long end) {
        this.start = start;
        this.end = end;
        this.length = length;
    }
}
