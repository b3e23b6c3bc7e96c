package app.video.cutter.files.args;

import androidx.annotation.NonNull;

import java.io.File;

import app.fileops.FileOperation;

/** Arguments of a rename or move: {@code file} is the target, {@code source} the file that is renamed. */
public class RenameArgs extends FileOperation.FileArgs {
    public final File source;

    public RenameArgs(@NonNull File source, @NonNull File target) {
        super(target);
        this.source = source;
    }
}
