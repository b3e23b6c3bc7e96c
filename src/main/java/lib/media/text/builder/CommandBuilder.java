package lib.media.text.builder;

/** Small string helpers the editors use to put ffmpeg arguments and file names together. */
public class CommandBuilder {

    public static String buildCommand(StringBuilder sb, String a, String b) {
        return sb.append(a).append(b).toString();
    }

    public static String withExtension(String a, String b) {
        return a + b;
    }

    public static StringBuilder startArgs(String a, String b) {
        return new StringBuilder().append(a).append(b);
    }
}
