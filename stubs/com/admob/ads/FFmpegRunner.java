// Stand-in for the bundled ffmpeg command library that CmdService drove (not served): runs Debian's /usr/bin/ffmpeg
// as a process and reports progress from the "time=HH:MM:SS.xx" of its status lines. Plain Java.
package com.admob.ads;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FFmpegRunner {
    private static final Pattern TIME = Pattern.compile("time=(-?)(\\d+):(\\d{2}):(\\d{2}(?:\\.\\d+)?)");

    public interface ProgressListener {
        void onProgress(int percent);
    }

    private final List<String> command;
    private final long durationMs;
    private Process process;
    private volatile boolean killed;
    private String lastLine = "";

    /** ffmpeg -nostdin -y -i input... args... output; args are split on whitespace, empty tokens dropped. */
    public FFmpegRunner(List<String> inputs, String outputPath, String args, int durationSec) {
        this.command = buildCommand(inputs, outputPath, args);
        this.durationMs = durationSec * 1000L;
    }

    static List<String> buildCommand(List<String> inputs, String outputPath, String args) {
        List<String> cmd = new ArrayList<>();
        cmd.add(FFprobe.FFMPEG);
        cmd.add("-nostdin");
        cmd.add("-y");
        for (String input : inputs) {
            cmd.add("-i");
            cmd.add(input);
        }
        for (String token : args.trim().split("\\s+")) {
            if (!token.isEmpty()) cmd.add(token);
        }
        cmd.add(outputPath);
        return cmd;
    }

    /** "... time=00:01:02.50 ..." -> 62500; -1 when the line has no time. */
    static long parseTimeMs(String line) {
        Matcher m = TIME.matcher(line);
        if (!m.find() || !m.group(1).isEmpty()) return -1;
        return (Long.parseLong(m.group(2)) * 3600 + Long.parseLong(m.group(3)) * 60) * 1000
                + Math.round(Double.parseDouble(m.group(4)) * 1000);
    }

    /** Runs ffmpeg to its end and returns its exit code; the listener gets each new percent (0-100). */
    public int run(ProgressListener listener) throws IOException, InterruptedException {
        synchronized (this) {
            if (killed) return -1;
            process = new ProcessBuilder(command).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        }
        int lastPercent = -1;
        StringBuilder line = new StringBuilder();
        try (Reader err = new InputStreamReader(process.getErrorStream(), StandardCharsets.UTF_8)) {
            int c;
            while ((c = err.read()) != -1) {
                if (c != '\r' && c != '\n') {
                    line.append((char) c);
                    continue;
                }
                if (line.length() == 0) continue;
                lastLine = line.toString();
                line.setLength(0);
                long timeMs = parseTimeMs(lastLine);
                if (timeMs >= 0 && durationMs > 0 && listener != null) {
                    int percent = (int) Math.min(100, timeMs * 100 / durationMs);
                    if (percent != lastPercent) listener.onProgress(lastPercent = percent);
                }
            }
        }
        return process.waitFor();
    }

    /** Stops a running ffmpeg (the run then returns a non-zero code). */
    public synchronized void kill() {
        killed = true;
        if (process != null) process.destroy();
    }

    public boolean isKilled() {
        return killed;
    }

    /** ffmpeg's last stderr line (its error message when it failed). */
    public String getLastLine() {
        return lastLine;
    }

    public List<String> getCommand() {
        return command;
    }
}
