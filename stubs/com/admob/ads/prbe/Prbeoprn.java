// Stand-in for the bundled ffprobe wrapper (not served): asks Debian's ffprobe for the file's duration (see FFprobe).
package com.admob.ads.prbe;

import com.admob.ads.FFprobe;

public class Prbeoprn {

    public static class ProbeResult {
        public long mDurationMilliSec;
    }

    public ProbeResult probeVideoDuration(String path) {
        ProbeResult result = new ProbeResult();
        result.mDurationMilliSec = FFprobe.durationMs(FFprobe.probe(path));
        return result;
    }
}
