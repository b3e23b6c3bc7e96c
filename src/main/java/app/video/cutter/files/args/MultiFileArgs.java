package app.video.cutter.files.args;

import androidx.annotation.NonNull;

import java.io.File;
import java.util.List;

import app.fileops.FileOperation;

/** Arguments of an operation on several files; {@code file} is the first one (used for the access check). */
public class MultiFileArgs extends FileOperation.FileArgs {
    public final List<File> files;

    public MultiFileArgs(@NonNull List<File> files) {
        super(files.get(0));
        this.files = files;
    }
}
