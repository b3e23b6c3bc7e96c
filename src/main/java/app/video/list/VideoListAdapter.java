/*
 * Backs a RecyclerView list of videos in which each row shows a title, file size, a "new" badge,
 * duration, resolution, a cover thumbnail and a popup menu of actions. Duration and resolution are
 * read from metadataCache, which is keyed by the hash of the file path. setMediaList fills that
 * cache with one MediaStore query; a row with no cache entry starts a MetadataLoadTask, which
 * reads the file in the background, stores the result in the same cache and writes the row's text
 * views. Covers come from the ImageLoader disk cache when present, otherwise from a
 * ThumbnailManager task bound to the row's ImageView.
 */
package app.video.list;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.admob.ads.FFmpegMeta;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import app.media.scan.AudioFileScanner;
import app.model2.FileEntry;
import app.thumb.ThumbnailManager;
import app.video.media.util.MediaFileUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import mp.video.videocutter.R;
import mp.video.videocutter.video.obj.MediaWrapperJVC;

/**
 * Serves three roles besides the adapter: it is the click listener of every row's menu button, the
 * listener of the popup menu that button opens, and the source of the fast-scroll bubble text.
 */
public class VideoListAdapter extends RecyclerView.Adapter implements PopupMenu.OnMenuItemClickListener, View.OnClickListener, FastScrollRecyclerView.SectionedAdapter {

    /**
     * Keys are adapter positions. It is read when binding and in getSelectedItems, and emptied by
     * clearSelection.
     */
    public final SparseBooleanArray selectedItems;
    public final Context context;
    /**
     * Computed once here, so the cut-off stays fixed for the adapter's whole life instead of
     * moving as time passes.
     */
    public final long newThreshold;
    public ArrayList<MediaWrapperJVC> mediaList;
    /**
     * Written by onClick from the tapped menu button's tag and read by onMenuItemClick, so it must
     * be set before any menu item can act.
     */
    public int selectedPosition = 0;
    public int itemFlag;
    /**
     * Synchronized because MetadataLoadTask writes to it from a background thread while
     * onBindViewHolder reads it on the main thread. Keys are String.hashCode of the path, so two
     * paths with equal hashes share one entry.
     */
    public Map<Integer, FileEntry> metadataCache = Collections.synchronizedMap(new HashMap());

    public VideoListAdapter(Context context, ArrayList<MediaWrapperJVC> mediaList) {
        // The list passed in is not stored here; until setMediaList is called, getItemCount
        // returns 0.
        this.mediaList = null;
        // Videos newer than three days get the "new" badge.
        this.newThreshold = MediaFileUtils.daysAgoMillis(3);
        this.context = context;
        this.selectedItems = new SparseBooleanArray();
        this.context.getSharedPreferences("localpref", 0);
    }

    @Override
    public String getSectionName(int position) {
        try {
            if (this.mediaList != null && this.mediaList.get(position) != null) {
                String name = this.mediaList.get(position).title;
                if (name != null && name.length() > 0) {
                    return String.valueOf(name.charAt(0)).toUpperCase();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Each selected position is notified before the keys are cleared, because the keys cannot be
     * read afterwards; the posted rebinds then run on an empty selection and draw the rows
     * unselected.
     */
    public void clearSelection() {
        if (this.selectedItems != null) {
            for (int i = 0; i < this.selectedItems.size(); i++) {
                this.notifyItemChanged(this.selectedItems.keyAt(i));
            }
        }
        this.selectedItems.clear();
    }

    /**
     * Items come out in ascending position order, since SparseBooleanArray keeps its keys sorted.
     * If a position is out of range, the exception is caught and the items gathered so far are
     * returned.
     */
    public ArrayList<MediaWrapperJVC> getSelectedItems() {
        ArrayList<MediaWrapperJVC> selected = new ArrayList<>();
        try {
            if (this.mediaList != null && this.selectedItems != null) {
                for (int i = 0; i < this.selectedItems.size(); i++) {
                    int pos = this.selectedItems.keyAt(i);
                    selected.add(this.mediaList.get(pos));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return selected;
    }

    /**
     * Replaces the list, warms metadataCache from MediaStore, then redraws. Any exception in the
     * query is caught, so the cache may be only partly filled, but the redraw still happens.
     */
    public void setMediaList(ArrayList<MediaWrapperJVC> mediaList) {
        this.mediaList = mediaList;

        if (mediaList != null) {
            try {
                int size = mediaList.size();
                String[] mediaLinks = new String[size];
                for (int i = 0; i < size; i++) {
                    mediaLinks[i] = mediaList.get(i).path;
                }
                if (size >= 1) {
                    // Fetch duration and resolution of all listed videos in one MediaStore query.
                    StringBuilder where = new StringBuilder();
                    String ins = "?";
                    where.append(MediaStore.MediaColumns.DATA + " IN (" + TextUtils.join(",", Collections.nCopies(size, ins)) + ")");
                    String[] projection = {MediaStore.MediaColumns.DATA, MediaStore.Video.Media.DURATION, MediaStore.Video.Media.WIDTH, MediaStore.Video.Media.HEIGHT};
                    String selection = where.toString();
                    Cursor cursor = this.context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, selection, mediaLinks, null);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {

                            // Walks the rows by count with moveToNext rather than testing
                            // moveToNext's result.
                            for (int row = 0; row < cursor.getCount(); row++) {
                                // Uses the same path hash as onBindViewHolder, so a row found here
                                // is a cache hit when it is bound.
                                int key = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA)).hashCode();
                                String duration = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DURATION));
                                String height = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.HEIGHT));
                                String width = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.WIDTH));
                                // A row missing any of the three values is not cached, so its list
                                // row falls back to MetadataLoadTask.
                                if ((this.metadataCache != null) && (duration != null) && (height != null) && (width != null)) {
                                    this.metadataCache.put(key, new FileEntry(duration, width, height));
                                }

                                cursor.moveToNext();
                            }
                        }

                        // Closed only on the path where no exception is thrown.
                        cursor.close();
                    }

                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }

        // Runs even when the list is null or the query failed, so the view always reflects the new
        // list.
        this.notifyDataSetChanged();

    }

    /**
     * Delegates to the shared ThumbnailManager and cancels every thumbnail task it holds, not just
     * this adapter's.
     */
    public void cancelPendingThumbnails() {
        ThumbnailManager.getInstance().cancelAll();
    }

    @Override
    public int getItemCount() {
        if (this.mediaList != null) {
            return this.mediaList.size();
        } else {
            return 0;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Context context = this.context;
        VideoViewHolder vh = (VideoViewHolder) holder;
        MediaWrapperJVC file = this.mediaList.get(position);
        vh.itemView.setOnClickListener(new VideoClickListener(this, file));
        vh.titleView.setText(file.title);
        if (this.selectedItems != null) {
            // The selected state comes from the row's position, not from the item, so it stays
            // with that position if the list changes.
            vh.itemView.setSelected(this.selectedItems.get(position));
        }

        try {
            int key = file.path.hashCode();
            FileEntry entry = this.metadataCache.get(key);
            if (entry != null) {
                // The cached duration is parsed as milliseconds for formatTime. A null or
                // non-numeric value throws, and the catch below leaves both text views as they
                // were.
                long duration = Long.parseLong(entry.duration);
                vh.durationTextView.setText(AudioFileScanner.formatTime(duration));
                String height = entry.height;
                // An absent height adds nothing after the width prefix.
                String resolution = entry.widthPrefix() + (height == null ? "" : height);
                vh.resolutionView.setText(resolution);
            } else {
                // A placeholder shown until the task below writes the real value.
                vh.durationTextView.setText("0:00");
                MetadataLoadTask metadataTask = new MetadataLoadTask(vh.durationTextView, vh.resolutionView);
                metadataTask.execute(new String[]{file.path});
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        ImageLoader loader = ImageLoader.getInstance();
        // The disk cache is keyed by the item's URI string; a cached file is shown through
        // ImageLoader instead of decoding a new frame.
        File imagePath = loader.getDiskCache().get(file.uri.toString());
        if (imagePath != null && imagePath.exists()) {
            ImageLoader.getInstance().displayImage(file.uri.toString(), vh.coverView);
        } else {
            ThumbnailManager instance = ThumbnailManager.getInstance();

            String path = file.path;
            ImageView iv = vh.coverView;

            // A running task for the same path is kept; any other one is cancelled and replaced.
            boolean cancelPrevious = true;
            ThumbnailManager.ThumbnailTask oldTask = instance.getTask(iv);
            if (oldTask != null) {
                if (oldTask.path != null && oldTask.path == path) {
                    cancelPrevious = false;
                } else {
                    // The task is removed from the manager's list before it is cancelled, so the
                    // list holds only live tasks.
                    instance.tasks.remove(oldTask);
                    oldTask.cancel(true);
                }
            }

            if (cancelPrevious) {
                // The new task is added to the manager's list and wrapped in a ThumbnailDrawable
                // on the view before it starts.
                ThumbnailManager.ThumbnailTask task = instance.new ThumbnailTask(iv, context);
                instance.tasks.add(task);
                ThumbnailManager.ThumbnailDrawable thumb = instance.new ThumbnailDrawable(context.getResources(), task);
                iv.setImageDrawable(thumb);
                task.execute(new String[]{path});
            }
        }

        vh.sizeView.setText(AudioFileScanner.formatFileSize(file.getSize().longValue()));
        // The badge shows only when the last-modified time is strictly later than newThreshold.
        vh.newBadge.setVisibility(file.getLastModified().longValue() <= newThreshold ? View.GONE : View.VISIBLE);
        vh.menuButton.setOnClickListener(this);
        // The position is stored at bind time, and onClick reads it back as an Integer.
        vh.menuButton.setTag(position);
    }

    @Override
    public void onClick(View v1) {
        if (v1.getId() == R.id.img_menu) {
            this.selectedPosition = (int) v1.getTag();
            PopupMenu menu = new PopupMenu(this.context, v1, R.style.PopupMenu);
            menu.setOnMenuItemClickListener(this);
            menu.inflate(R.menu.jvc_video_context_list);
            menu.show();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        android.content.Context context = parent.getContext();
        // attachToRoot is false because RecyclerView attaches the row itself; parent is passed
        // only so the layout params resolve.
        View v = LayoutInflater.from(context).inflate(R.layout.jvc_row_video_list, parent, false);
        return new VideoViewHolder(v);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        try {
            ArrayList<String> videoLinks = new ArrayList<>();
            videoLinks.add(this.mediaList.get(this.selectedPosition).path);
            switch (item.getItemId()) {
                case R.id.menu_delete:
                    AudioFileScanner.deleteFiles(this.context, videoLinks);
                    return false;
                case R.id.menu_info:
                    File path = new File(this.mediaList.get(this.selectedPosition).path);
                    MediaFileUtils.showFileInfo(this.context, path);
                    return false;
                case R.id.menu_play:
                    MediaFileUtils.playMediaList(this.context, videoLinks, 0);
                    return false;
                case R.id.menu_rename:
                    AudioFileScanner.renameFile(this.context, this.mediaList.get(this.selectedPosition).path);
                    return false;
                case R.id.menu_share:
                    ArrayList<MediaWrapperJVC> videos = new ArrayList<>();
                    videos.add(this.mediaList.get(this.selectedPosition));
                    MediaFileUtils.shareVideos(this.context, videos);
                    break;
                case R.id.menu_vidcut:
                    MediaFileUtils.openCutterActivity(this.context, this.mediaList.get(this.selectedPosition).path);
                    break;
                case R.id.menu_vidtomp3:
                    MediaFileUtils.openMp3Activity(this.context, this.mediaList.get(this.selectedPosition).path);
                    break;
                case R.id.menu_videocompress:
                    MediaFileUtils.openCompressActivity(this.context, this.mediaList.get(this.selectedPosition).path);
                    break;
                case R.id.menu_videocrop:
                    MediaFileUtils.openCropActivity(this.context, this.mediaList.get(this.selectedPosition).path);
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * Looks up the row's child views once per inflated row, so binding does no findViewById calls.
     */
    public static class VideoViewHolder extends RecyclerView.ViewHolder {
        public final TextView titleView;
        public final TextView sizeView;
        public final TextView durationTextView;
        public final TextView resolutionView;
        public final ImageView coverView;
        public final ImageView menuButton;
        public final ImageView newBadge;

        public VideoViewHolder(View root) {
            super(root);
            this.titleView = root.findViewById(R.id.txt_title);
            this.sizeView = root.findViewById(R.id.txt_size);
            this.durationTextView = root.findViewById(R.id.txt_duration);
            this.resolutionView = root.findViewById(R.id.txt_resolution);
            this.coverView = root.findViewById(R.id.img_cover);
            this.menuButton = root.findViewById(R.id.img_menu);
            this.newBadge = root.findViewById(R.id.img_new);
        }

    }


    /**
     * Declared as an inner class so it can reach metadataCache and getKey. The weak references let
     * a recycled or destroyed row's views be collected while the task runs.
     */
    public class MetadataLoadTask extends AsyncTask {
        public final WeakReference<TextView> durationView;
        public final WeakReference<TextView> infoView;

        public MetadataLoadTask(TextView durationView, TextView infoView) {
            this.durationView = new WeakReference<>(durationView);
            this.infoView = new WeakReference<>(infoView);
        }

        @Override
        public Object doInBackground(Object[] objectArr) {
            // The task expects a String array whose first element is the file path.
            String path = ((String[]) objectArr)[0];
            int key = VideoListAdapter.this.getKey(path);
            String duration = null;
            String width = null;
            String height = null;

            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    // Released in finally, so the retriever is freed even when setDataSource
                    // throws.
                    retriever.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Fall back to FFmpeg when the platform retriever gives no duration.
            if (duration == null || duration.equals("0")) {
                FFmpegMeta ffmpegMeta = new FFmpegMeta();
                try {
                    ffmpegMeta.setDataSource(path);
                    duration = ffmpegMeta.extractMeta("duration");
                    height = ffmpegMeta.extractMeta("video_height");
                    width = ffmpegMeta.extractMeta("video_width");
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    ffmpegMeta.release();
                }
            }

            // The entry is cached even when every field is null, so later binds of this path read
            // the cache and start no new task.
            FileEntry info = new FileEntry(duration, width, height);
            if (VideoListAdapter.this.metadataCache != null) {
                VideoListAdapter.this.metadataCache.put(key, info);
            }

            return info;
        }

        @Override
        public void onPostExecute(Object output) {
            FileEntry info = (FileEntry) output;
            try {
                if (!isCancelled() && info != null) {
                    if (this.durationView != null) {
                        TextView duration = this.durationView.get();
                        if (duration != null) {
                            duration.setText(AudioFileScanner.formatTime(Long.parseLong(info.duration)));
                        }

                    }

                    if (this.infoView != null) {
                        TextView resolution = this.infoView.get();
                        if (resolution != null) {
                            String height = info.height;
                            String resolutionStr = info.widthPrefix() + (height == null ? "" : height);
                            resolution.setText(resolutionStr);
                        }

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Gives the same String.hashCode key used elsewhere. A null path makes hashCode throw, which
     * is caught, and -1 is returned.
     */
    private int getKey(String objectKey) {
        int key = -1;
        try {
            key = objectKey.hashCode();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return key;
    }

}
