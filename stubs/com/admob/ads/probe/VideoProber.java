// Stand-in for the bundled ffprobe wrapper (not served): asks Debian's ffprobe for the file's duration (see FFprobe).
package com.admob.ads.probe;

import com.admob.ads.FFprobe;

public class VideoProber {

    public static class ProbeResult {
        public long mDurationMilliSec;
    }

    public ProbeResult probeVideoDuration(String path) {
        ProbeResult result = new ProbeResult();
        result.mDurationMilliSec = FFprobe.durationMs(FFprobe.probe(path));
        return result;
    }
}
