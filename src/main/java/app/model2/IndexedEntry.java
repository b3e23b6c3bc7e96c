/*
 * Pairs a track with its list position; the constructor casts the track to MediaTrack, so it must
 * be given a MediaTrack instance.
 */
package app.model2;

import java.util.Locale;

public class IndexedEntry {
    public final int index;
    public final lib.player.media.api.base.core.TrackInfo entry;

    public IndexedEntry(int index, final lib.player.media.api.base.core.TrackInfo entry) {
        this.index = index;
        this.entry = entry;

        String name = ((lib.player.media.api.base.misc.MediaTrack) entry).getInfoInline();
        String.format(Locale.US, "# %d: %s", index, name);
    }
}
