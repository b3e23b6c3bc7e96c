// Host stand-in for the device's media store (authority "media"), which Robolectric lacks. It is not part of the app:
// tests and the start register it with Robolectric.setupContentProvider(host.MediaStoreProvider.class, "media").
// It answers the app's MediaStore queries (video, audio, images, files) from the files under external storage, scanned on
// every query into an in-memory SQLite table that runs the query, with media facts from ffprobe; ids are stable per path.
// Inserted rows (ScreenshotTask's images) are kept in memory.
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;

import com.admob.ads.FFprobe;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class MediaStoreProvider extends ContentProvider {

    static final String COLUMNS = "_id INTEGER, _data TEXT, title TEXT, _display_name TEXT, size INTEGER, date_added INTEGER,"
            + " date_modified INTEGER, mime_type TEXT, duration INTEGER, width INTEGER, height INTEGER, artist TEXT, album TEXT,"
            + " album_id INTEGER, is_music INTEGER, media_type INTEGER";
    /** Columns filled from ffprobe, only when a query names them (or asks for all columns). */
    static final Pattern PROBED = Pattern.compile("(?i)\\b(duration|width|height|title|artist|album|album_id)\\b");
    static final Set<String> NAMES = new HashSet<>(Arrays.asList(COLUMNS.replaceAll(" (INTEGER|TEXT)", "").split(", ")));
    static final Map<String, String> MIME_TYPES = new HashMap<>();
    static final Map<String, Long> IDS = new HashMap<>();
    static final Map<String, Long> ALBUM_IDS = new HashMap<>();
    /** ffprobe facts {duration ms, width, height, title, artist, album} by path:mtime:size. */
    static final Map<String, String[]> PROBES = new HashMap<>();
    static long lastId;

    static {
        String[] pairs = ("mp4 video/mp4 m4v video/x-m4v mkv video/x-matroska webm video/webm 3gp video/3gpp 3g2 video/3gpp2"
                + " avi video/avi mov video/quicktime flv video/x-flv ts video/mp2ts wmv video/x-ms-wmv mpg video/mpeg mpeg video/mpeg"
                + " mp3 audio/mpeg m4a audio/mp4 aac audio/aac wav audio/x-wav ogg audio/ogg oga audio/ogg opus audio/ogg"
                + " flac audio/flac amr audio/amr wma audio/x-ms-wma mka audio/x-matroska jpg image/jpeg jpeg image/jpeg"
                + " png image/png gif image/gif webp image/webp bmp image/x-ms-bmp").split(" ");
        for (int i = 0; i < pairs.length; i += 2) {
            MIME_TYPES.put(pairs[i], pairs[i + 1]);
        }
    }

    /** Inserted rows by id, with their media_type. */
    private final Map<Long, ContentValues> inserted = new LinkedHashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        boolean probe = projection == null || PROBED.matcher(Arrays.toString(projection) + " " + selection + " " + sortOrder).find();
        String id = idOf(uri);
        SQLiteDatabase db = table(kindOf(uri), probe);
        Cursor cursor = db.query("media", projection,
                id == null ? selection : DatabaseUtils.concatenateWhere("_id=" + id, selection), selectionArgs, null, null, sortOrder);
        cursor.getCount(); // runs the query and fills the cursor's window, so the database can be closed
        db.close();
        return cursor;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        String kind = kindOf(uri);
        if (kind == null || kind.isEmpty()) {
            return null;
        }
        ContentValues row = new ContentValues(values);
        row.keySet().retainAll(NAMES);
        long id = idFor(row.getAsString("_data"));
        row.put("_id", id);
        row.put("media_type", mediaType(kind));
        inserted.put(id, row);
        return ContentUris.withAppendedId(uri, id);
    }

    /** Like the media store: removes the matching rows, deleting the files of scanned ones. */
    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = 0;
        try (Cursor c = query(uri, new String[]{"_id", "_data"}, selection, selectionArgs, null)) {
            while (c.moveToNext()) {
                if (inserted.remove(c.getLong(0)) != null || new File(c.getString(1)).delete()) {
                    count++;
                }
            }
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        String kind = kindOf(uri);
        String type = idOf(uri) != null ? "vnd.android.cursor.item/" : "vnd.android.cursor.dir/";
        return kind == null ? null : type + (kind.isEmpty() ? "files" : kind);
    }

    /** A fresh table "media": the inserted rows of the kind ("" = all), then its other files under external storage. */
    SQLiteDatabase table(String kind, boolean probe) {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE media (" + COLUMNS + ")");
        if (kind == null) {
            return db;
        }
        for (ContentValues row : inserted.values()) {
            if (kind.isEmpty() || row.getAsInteger("media_type") == mediaType(kind)) {
                db.insert("media", null, row);
            }
        }
        List<File> files = new ArrayList<>();
        collect(Environment.getExternalStorageDirectory(), files);
        Collections.sort(files);
        for (File file : files) {
            String path = file.getAbsolutePath(), name = file.getName();
            String mime = MIME_TYPES.get(extension(name));
            if (!mime.startsWith(kind) || inserted.containsKey(idFor(path))) {
                continue;
            }
            ContentValues v = new ContentValues();
            v.put("_id", idFor(path));
            v.put("_data", path);
            v.put("_display_name", name);
            v.put("size", file.length());
            v.put("date_added", file.lastModified() / 1000);
            v.put("date_modified", file.lastModified() / 1000);
            v.put("mime_type", mime);
            v.put("media_type", mediaType(mime));
            boolean audio = mime.startsWith("audio");
            String base = name.substring(0, name.lastIndexOf('.'));
            v.put(audio ? "is_music" : "title", audio ? "1" : base);
            if (probe) {
                String[] facts = probe(file);
                if (!mime.startsWith("image")) {
                    v.put("duration", facts[0]);
                }
                if (!audio) {
                    v.put("width", facts[1]);
                    v.put("height", facts[2]);
                } else {
                    String album = facts[5] != null ? facts[5] : file.getParentFile().getName();
                    v.put("title", facts[3] != null ? facts[3] : base);
                    v.put("artist", facts[4] != null ? facts[4] : "<unknown>");
                    v.put("album", album);
                    v.put("album_id", ALBUM_IDS.computeIfAbsent(album, a -> (long) ALBUM_IDS.size() + 1));
                }
            }
            db.insert("media", null, v);
        }
        return db;
    }

    /** Media files (known extensions) under dir, skipping hidden entries and folders holding .nomedia. */
    static void collect(File dir, List<File> out) {
        File[] children = dir == null ? null : dir.listFiles();
        if (children == null || new File(dir, ".nomedia").exists()) {
            return;
        }
        for (File child : children) {
            if (child.getName().startsWith(".")) {
                continue;
            }
            if (child.isDirectory()) {
                collect(child, out);
            } else if (MIME_TYPES.containsKey(extension(child.getName()))) {
                out.add(child);
            }
        }
    }

    /** A stable id per path (a new one for null). */
    static synchronized long idFor(String path) {
        return path == null ? ++lastId : IDS.computeIfAbsent(path, p -> ++lastId);
    }

    /** MediaStore.Files' media_type of a mime type or kind: image 1, audio 2, video 3. */
    static int mediaType(String mime) {
        return mime.startsWith("image") ? 1 : mime.startsWith("audio") ? 2 : 3;
    }

    /** {duration ms, width, height, title, artist, album} from ffprobe (tags null when absent or empty), cached per path,
     *  mtime and size. */
    static synchronized String[] probe(File file) {
        String key = file.getAbsolutePath() + ":" + file.lastModified() + ":" + file.length();
        if (!PROBES.containsKey(key)) {
            Map<String, String> probe = FFprobe.probe(file.getAbsolutePath());
            Map<String, String> video = FFprobe.firstStream(probe, "video");
            PROBES.put(key, new String[]{String.valueOf(FFprobe.durationMs(probe)),
                    video == null ? "0" : video.getOrDefault("width", "0"), video == null ? "0" : video.getOrDefault("height", "0"),
                    tag(probe, "title"), tag(probe, "artist"), tag(probe, "album")});
        }
        return PROBES.get(key);
    }

    /** A tag of the container, else of the first stream that has it; null when absent or empty. */
    static String tag(Map<String, String> probe, String name) {
        String found = null;
        for (Map.Entry<String, String> e : probe.entrySet()) {
            String key = e.getKey().toLowerCase(Locale.ROOT);
            if (key.endsWith(".tags." + name) && !e.getValue().isEmpty() && !e.getValue().equals("N/A")) {
                if (key.startsWith("format.")) {
                    return e.getValue();
                }
                if (found == null) {
                    found = e.getValue();
                }
            }
        }
        return found;
    }

    /** "video", "audio", "image" (mime prefixes), "" for files (all), or null for other Uris. */
    static String kindOf(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() < 2 || !segments.get(0).startsWith("external")) {
            return null;
        }
        int i = Arrays.asList("video", "audio", "images", "file").indexOf(segments.get(1));
        return i < 0 ? null : new String[]{"video", "audio", "image", ""}[i];
    }

    /** The id a Uri ends with, or null. */
    static String idOf(Uri uri) {
        List<String> segments = uri.getPathSegments();
        String last = segments.isEmpty() ? "" : segments.get(segments.size() - 1);
        return segments.size() >= 3 && last.matches("\\d+") ? last : null;
    }

    static String extension(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }
}
