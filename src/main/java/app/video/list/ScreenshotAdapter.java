/*
 * RecyclerView adapter that shows one row per screenshot file, with its image, name and size. Row
 * views come from jvc_row_screenshot. The adapter reads the public files array on every bind, so
 * replacing the array needs an adapter notify for the list to catch up.
 */
package app.video.list;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;

import app.media.scan.AudioFileScanner;
import com.nostra13.universalimageloader.core.ImageLoader;
import mp.video.videocutter.R;

// Screenshot files (image, name, size); the lists handle row clicks through ItemClickSupport.
public class ScreenshotAdapter extends RecyclerView.Adapter<ScreenshotAdapter.ShotHolder> {
    public final Context context;
    public File[] files;

    public ScreenshotAdapter(Context context, File[] files) {
        this.context = context;
        this.files = files;
    }

    @Override
    public int getItemCount() {
        // A null array counts as an empty list, so the adapter can be built before any files are
        // known.
        return files == null ? 0 : files.length;
    }

    @Override
    public ShotHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.jvc_row_screenshot, parent, false);
        return new ShotHolder(v);
    }

    @Override
    public void onBindViewHolder(ShotHolder holder, int position) {
        // The position indexes the current array directly and has no bounds check.
        File file = files[position];
        holder.titleView.setText(file.getName());
        // file.length() gives 0 for a missing file, which is then shown as a zero size.
        holder.sizeView.setText(AudioFileScanner.formatFileSize(file.length()));
        ImageLoader.getInstance().displayImage(Uri.fromFile(file).toString(), holder.imageView);
    }

    public static class ShotHolder extends RecyclerView.ViewHolder {
        public final ImageView imageView;
        public final TextView titleView;
        public final TextView sizeView;

        /**
         * The three child views are looked up once per holder, so binding does no findViewById
         * calls.
         */
        public ShotHolder(View root) {
            super(root);
            imageView = root.findViewById(R.id.img_cover);
            titleView = root.findViewById(R.id.txt_title);
            sizeView = root.findViewById(R.id.txt_size);
        }
    }
}
