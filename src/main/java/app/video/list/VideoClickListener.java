package app.video.list;

import android.content.Context;
import android.view.View;

import app.video.media.util.MediaFileUtils;
import mp.video.videocutter.video.obj.MediaWrapperJVC;

// Row click of the video lists: during a selection it toggles the row, otherwise it opens the editor of the
// adapter's mode (1 cut, 2 to-MP3, 3 crop, 7 compress, 8 screenshot); in the other lists (results) it plays the list.
public class VideoClickListener implements View.OnClickListener {
    public final VideoListAdapter adapter;
    public final MediaWrapperJVC item;

    public VideoClickListener(VideoListAdapter adapter, MediaWrapperJVC item) {
        this.adapter = adapter;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        int position = adapter.mediaList.indexOf(item);
        if (adapter.selectedItems.size() > 0) {
            if (adapter.selectedItems.get(position)) {
                adapter.selectedItems.delete(position);
            } else {
                adapter.selectedItems.put(position, true);
            }
            adapter.notifyItemChanged(position);
            return;
        }
        Context context = v.getContext();
        switch (adapter.itemFlag) {
            case 1:
                MediaFileUtils.openCutterActivity(context, item.path);
                break;
            case 2:
                MediaFileUtils.openMp3Activity(context, item.path);
                break;
            case 3:
                MediaFileUtils.openCropActivity(context, item.path);
                break;
            case 7:
                MediaFileUtils.openCompressActivity(context, item.path);
                break;
            case 8:
                MediaFileUtils.openScreenshotActivity(context, item.path);
                break;
            default:
                MediaFileUtils.playMediaList(context, MediaFileUtils.extractPaths(adapter.mediaList), position);
                break;
        }
    }
}
