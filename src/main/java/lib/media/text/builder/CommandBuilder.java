package lib.media.text.builder;

/** Small string helpers the editors use to put ffmpeg arguments and file names together. */
public class CommandBuilder {

    public static String buildCommand(StringBuilder sb, String first, String second) {
        return sb.append(first).append(second).toString();
    }

    public static String withExtension(String baseName, String extension) {
        return baseName + extension;
    }

    public static StringBuilder startArgs(String first, String second) {
        return new StringBuilder().append(first).append(second);
    }
}
