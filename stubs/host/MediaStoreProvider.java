// Host stand-in for the device's media store (authority "media"), which Robolectric lacks. It is not part of the app:
// tests and the start register it with Robolectric.setupContentProvider(host.MediaStoreProvider.class, "media").
// It answers the app's MediaStore queries (video, audio, images, files) from the files under external storage, scanned on
// every query, with media facts from ffprobe; ids are stable per path. Inserted rows (ScreenshotTask's images) are kept in memory.
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public class MediaStoreProvider extends ContentProvider {

    enum Kind { VIDEO, AUDIO, IMAGES, FILES }

    static final String[] COMMON_COLUMNS = {"_id", "_data", "title", "_display_name", "size", "date_added", "date_modified", "mime_type"};
    static final String[] VIDEO_COLUMNS = concat(COMMON_COLUMNS, "duration", "width", "height");
    static final String[] AUDIO_COLUMNS = concat(COMMON_COLUMNS, "duration", "artist", "album", "album_id", "is_music");
    static final String[] IMAGE_COLUMNS = concat(COMMON_COLUMNS, "width", "height");
    static final String[] FILE_COLUMNS = concat(COMMON_COLUMNS, "media_type");

    static final Map<String, String> MIME_TYPES = new HashMap<>();
    static final Map<String, Kind> KINDS = new HashMap<>();

    static {
        mime(Kind.VIDEO, "mp4", "video/mp4", "m4v", "video/x-m4v", "mkv", "video/x-matroska", "webm", "video/webm",
                "3gp", "video/3gpp", "3g2", "video/3gpp2", "avi", "video/avi", "mov", "video/quicktime", "flv", "video/x-flv",
                "ts", "video/mp2ts", "wmv", "video/x-ms-wmv", "mpg", "video/mpeg", "mpeg", "video/mpeg");
        mime(Kind.AUDIO, "mp3", "audio/mpeg", "m4a", "audio/mp4", "aac", "audio/aac", "wav", "audio/x-wav", "ogg", "audio/ogg",
                "oga", "audio/ogg", "opus", "audio/ogg", "flac", "audio/flac", "amr", "audio/amr", "wma", "audio/x-ms-wma",
                "mka", "audio/x-matroska");
        mime(Kind.IMAGES, "jpg", "image/jpeg", "jpeg", "image/jpeg", "png", "image/png", "gif", "image/gif",
                "webp", "image/webp", "bmp", "image/x-ms-bmp");
    }

    private final Map<String, Long> ids = new HashMap<>();
    private final Map<String, Long> albumIds = new HashMap<>();
    private final List<Row> inserted = new ArrayList<>();
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Kind kind = kindOf(uri);
        String[] columns = projection != null ? projection : columnsOf(kind);
        MatrixCursor cursor = new MatrixCursor(columns);
        if (kind == null) {
            return cursor;
        }
        List<Row> rows = select(kind, uri, selection, selectionArgs);
        int limit = -1;
        if (sortOrder != null) {
            String order = sortOrder.trim();
            java.util.regex.Matcher m = Pattern.compile("(?i)^(.*?)\\s*\\bLIMIT\\s+(\\d+)\\s*$").matcher(order);
            if (m.matches()) {
                order = m.group(1);
                limit = Integer.parseInt(m.group(2));
            }
            if (!order.isEmpty()) {
                Collections.sort(rows, comparator(order));
            }
        }
        for (Row row : rows) {
            if (limit >= 0 && cursor.getCount() >= limit) {
                break;
            }
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = row.get(columns[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        Kind kind = kindOf(uri);
        if (kind == null || kind == Kind.FILES) {
            return null;
        }
        Row row = new Row(kind, null);
        if (values != null) {
            for (String key : values.keySet()) {
                row.values.put(key, values.get(key));
            }
        }
        Object data = row.values.get("_data");
        long id = data != null ? idFor(data.toString()) : nextId++;
        row.values.put("_id", id);
        row.probed = true;
        inserted.add(row);
        return ContentUris.withAppendedId(baseUri(uri), id);
    }

    /** Like the media store: removes the matching rows, deleting the files of scanned ones. */
    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        Kind kind = kindOf(uri);
        if (kind == null) {
            return 0;
        }
        int count = 0;
        for (Row row : select(kind, uri, selection, selectionArgs)) {
            if (inserted.remove(row) || (row.file != null && row.file.delete())) {
                count++;
            }
        }
        return count;
    }

    /** Updates inserted rows only. */
    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Kind kind = kindOf(uri);
        if (kind == null || values == null) {
            return 0;
        }
        int count = 0;
        for (Row row : select(kind, uri, selection, selectionArgs)) {
            if (inserted.contains(row)) {
                for (String key : values.keySet()) {
                    row.values.put(key, values.get(key));
                }
                count++;
            }
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        Kind kind = kindOf(uri);
        if (kind == null) {
            return null;
        }
        String name = kind == Kind.IMAGES ? "image" : kind.name().toLowerCase(Locale.ROOT);
        return (idOf(uri) >= 0 ? "vnd.android.cursor.item/" : "vnd.android.cursor.dir/") + name;
    }

    // ---------------------------------------------------------------------------------------------------------------
    // Rows

    final class Row {
        final Kind kind;
        final File file;
        final Map<String, Object> values = new HashMap<>();
        boolean probed;

        Row(Kind kind, File file) {
            this.kind = kind;
            this.file = file;
        }

        Object get(String column) {
            String col = column.toLowerCase(Locale.ROOT);
            if (!values.containsKey(col) && !probed && isProbeColumn(col)) {
                probe(this);
            }
            Object value = values.get(col);
            if (value == null && !values.containsKey(col)) {
                value = values.get(column);
            }
            return value;
        }
    }

    static boolean isProbeColumn(String col) {
        return col.equals("duration") || col.equals("width") || col.equals("height") || col.equals("title")
                || col.equals("artist") || col.equals("album") || col.equals("album_id");
    }

    List<Row> select(Kind kind, Uri uri, String selection, String[] selectionArgs) {
        List<Row> rows = rows(kind);
        long id = idOf(uri);
        Expr where = selection == null || selection.trim().isEmpty() ? null : new Parser(selection, selectionArgs).parse();
        List<Row> out = new ArrayList<>();
        for (Row row : rows) {
            if (id >= 0 && !Long.valueOf(id).equals(row.get("_id"))) {
                continue;
            }
            if (where != null && !truthy(where.eval(row))) {
                continue;
            }
            out.add(row);
        }
        return out;
    }

    List<Row> rows(Kind kind) {
        List<Row> rows = new ArrayList<>();
        if (kind == Kind.FILES) {
            rows.addAll(rows(Kind.VIDEO));
            rows.addAll(rows(Kind.AUDIO));
            rows.addAll(rows(Kind.IMAGES));
            return rows;
        }
        Set<String> insertedPaths = new HashSet<>();
        for (Row row : inserted) {
            if (row.kind == kind) {
                rows.add(row);
                Object data = row.values.get("_data");
                if (data != null) {
                    insertedPaths.add(data.toString());
                }
            }
        }
        List<File> files = new ArrayList<>();
        collect(Environment.getExternalStorageDirectory(), kind, files);
        Collections.sort(files);
        for (File file : files) {
            String path = file.getAbsolutePath();
            if (insertedPaths.contains(path)) {
                continue;
            }
            Row row = new Row(kind, file);
            String name = file.getName();
            String ext = extension(name);
            row.values.put("_id", idFor(path));
            row.values.put("_data", path);
            row.values.put("_display_name", name);
            row.values.put("size", file.length());
            row.values.put("date_added", file.lastModified() / 1000);
            row.values.put("date_modified", file.lastModified() / 1000);
            row.values.put("mime_type", MIME_TYPES.get(ext));
            row.values.put("media_type", kind == Kind.IMAGES ? 1 : kind == Kind.AUDIO ? 2 : 3);
            if (kind == Kind.AUDIO) {
                row.values.put("is_music", 1);
            } else {
                row.values.put("title", baseName(name));
            }
            rows.add(row);
        }
        return rows;
    }

    static void collect(File dir, Kind kind, List<File> out) {
        File[] children = dir == null ? null : dir.listFiles();
        if (children == null || new File(dir, ".nomedia").exists()) {
            return;
        }
        for (File child : children) {
            if (child.getName().startsWith(".")) {
                continue;
            }
            if (child.isDirectory()) {
                collect(child, kind, out);
            } else if (KINDS.get(extension(child.getName())) == kind) {
                out.add(child);
            }
        }
    }

    long idFor(String path) {
        Long id = ids.get(path);
        if (id == null) {
            id = nextId++;
            ids.put(path, id);
        }
        return id;
    }

    /** Fills duration, width, height and the title/artist/album tags from ffprobe. */
    void probe(Row row) {
        row.probed = true;
        String path = row.file.getAbsolutePath();
        String base = baseName(row.file.getName());
        long duration = 0;
        int width = 0;
        int height = 0;
        Map<String, String> tags = new HashMap<>();
        try {
            JSONObject info = ffprobe(path);
            JSONObject format = info.optJSONObject("format");
            if (format != null) {
                duration = Math.round(format.optDouble("duration", 0) * 1000);
                readTags(format.optJSONObject("tags"), tags);
            }
            JSONArray streams = info.optJSONArray("streams");
            for (int i = 0; streams != null && i < streams.length(); i++) {
                JSONObject s = streams.getJSONObject(i);
                if (width == 0 && "video".equals(s.optString("codec_type"))) {
                    width = s.optInt("width");
                    height = s.optInt("height");
                }
                if (duration == 0) {
                    duration = Math.round(s.optDouble("duration", 0) * 1000);
                }
                readTags(s.optJSONObject("tags"), tags);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (row.kind == Kind.VIDEO || row.kind == Kind.AUDIO) {
            row.values.put("duration", duration);
        }
        if (row.kind == Kind.VIDEO || row.kind == Kind.IMAGES) {
            row.values.put("width", width);
            row.values.put("height", height);
        }
        if (row.kind == Kind.AUDIO) {
            String title = tags.get("title");
            String artist = tags.get("artist");
            String album = tags.get("album");
            if (album == null) {
                File parent = row.file.getParentFile();
                album = parent != null ? parent.getName() : "<unknown>";
            }
            Long albumId = albumIds.get(album);
            if (albumId == null) {
                albumId = (long) albumIds.size() + 1;
                albumIds.put(album, albumId);
            }
            row.values.put("title", title != null && !title.isEmpty() ? title : base);
            row.values.put("artist", artist != null && !artist.isEmpty() ? artist : "<unknown>");
            row.values.put("album", album);
            row.values.put("album_id", albumId);
        }
    }

    static void readTags(JSONObject json, Map<String, String> tags) {
        if (json == null) {
            return;
        }
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            String key = it.next();
            String k = key.toLowerCase(Locale.ROOT);
            if (!tags.containsKey(k)) {
                tags.put(k, json.optString(key));
            }
        }
    }

    static JSONObject ffprobe(String path) throws Exception {
        Process process = new ProcessBuilder("ffprobe", "-v", "quiet", "-print_format", "json", "-show_format", "-show_streams", path)
                .redirectErrorStream(false)
                .start();
        process.getOutputStream().close();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = process.getInputStream()) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
        if (!process.waitFor(30, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
        String text = new String(out.toByteArray(), StandardCharsets.UTF_8).trim();
        return text.isEmpty() ? new JSONObject() : new JSONObject(text);
    }

    // ---------------------------------------------------------------------------------------------------------------
    // Uris

    static Kind kindOf(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() < 2) {
            return null;
        }
        String volume = segments.get(0);
        if (!volume.startsWith("external")) {
            return null;
        }
        switch (segments.get(1)) {
            case "video":
                return Kind.VIDEO;
            case "audio":
                return Kind.AUDIO;
            case "images":
                return Kind.IMAGES;
            case "file":
                return Kind.FILES;
            default:
                return null;
        }
    }

    static long idOf(Uri uri) {
        List<String> segments = uri.getPathSegments();
        String last = segments.isEmpty() ? "" : segments.get(segments.size() - 1);
        if (segments.size() >= 3 && last.matches("\\d+")) {
            return Long.parseLong(last);
        }
        return -1;
    }

    static Uri baseUri(Uri uri) {
        if (idOf(uri) < 0) {
            return uri;
        }
        List<String> segments = uri.getPathSegments();
        Uri.Builder b = uri.buildUpon().path(null);
        for (String s : segments.subList(0, segments.size() - 1)) {
            b.appendPath(s);
        }
        return b.build();
    }

    static String[] columnsOf(Kind kind) {
        if (kind == null) {
            return COMMON_COLUMNS;
        }
        switch (kind) {
            case VIDEO:
                return VIDEO_COLUMNS;
            case AUDIO:
                return AUDIO_COLUMNS;
            case IMAGES:
                return IMAGE_COLUMNS;
            default:
                return FILE_COLUMNS;
        }
    }

    // ---------------------------------------------------------------------------------------------------------------
    // Sort order: "col [COLLATE x] [ASC|DESC], ..."

    static Comparator<Row> comparator(String order) {
        Comparator<Row> result = null;
        for (String term : order.split(",")) {
            String[] words = term.trim().split("\\s+");
            if (words.length == 0 || words[0].isEmpty()) {
                continue;
            }
            final String column = words[0];
            String lower = term.toLowerCase(Locale.ROOT);
            final boolean desc = lower.matches(".*\\bdesc\\s*$");
            final boolean noCase = lower.contains(" collate ");
            Comparator<Row> c = (a, b) -> {
                int r = compareValues(a.get(column), b.get(column), noCase);
                return desc ? -r : r;
            };
            result = result == null ? c : result.thenComparing(c);
        }
        return result == null ? (a, b) -> 0 : result;
    }

    /** SQLite-like ordering: null first, numbers before text, text compared binary (or ignoring case). */
    static int compareValues(Object a, Object b, boolean noCase) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        Double x = number(a);
        Double y = number(b);
        if (x != null && y != null) {
            return Double.compare(x, y);
        }
        if (x != null || y != null) {
            return x != null ? -1 : 1;
        }
        return noCase ? a.toString().compareToIgnoreCase(b.toString()) : a.toString().compareTo(b.toString());
    }

    static Double number(Object v) {
        if (v instanceof Number) {
            return ((Number) v).doubleValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1.0 : 0.0;
        }
        if (v instanceof String) {
            String s = ((String) v).trim();
            if (s.matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?")) {
                return Double.parseDouble(s);
            }
        }
        return null;
    }

    static boolean truthy(Object v) {
        Double d = number(v);
        return d != null && d != 0;
    }

    // ---------------------------------------------------------------------------------------------------------------
    // Selection: comparisons (= == != <> < <= > >=), [NOT] LIKE, [NOT] IN (...), IS [NOT] NULL, AND, OR, NOT, parentheses;
    // operands are columns, numbers, 'strings' and ? (bound in order).

    interface Expr {
        Object eval(Row row);
    }

    static final class Parser {
        final List<String> tokens = new ArrayList<>();
        final String[] args;
        int pos;
        int arg;

        Parser(String selection, String[] args) {
            this.args = args == null ? new String[0] : args;
            java.util.regex.Matcher m = Pattern.compile(
                    "\\s*('(?:[^']|'')*'|\"(?:[^\"])*\"|[A-Za-z_][A-Za-z0-9_.]*|\\d+(?:\\.\\d+)?|<>|<=|>=|!=|==|[=<>(),?])")
                    .matcher(selection);
            int end = 0;
            while (m.lookingAt()) {
                tokens.add(m.group(1));
                end = m.end();
                m.region(end, selection.length());
            }
            if (!selection.substring(end).trim().isEmpty()) {
                throw new IllegalArgumentException("Unsupported selection: " + selection);
            }
        }

        Expr parse() {
            Expr e = or();
            if (pos != tokens.size()) {
                throw new IllegalArgumentException("Unsupported selection near: " + tokens.subList(pos, tokens.size()));
            }
            return e;
        }

        String peek() {
            return pos < tokens.size() ? tokens.get(pos) : "";
        }

        boolean accept(String word) {
            if (peek().equalsIgnoreCase(word)) {
                pos++;
                return true;
            }
            return false;
        }

        void expect(String word) {
            if (!accept(word)) {
                throw new IllegalArgumentException("Expected " + word + " at " + peek());
            }
        }

        Expr or() {
            Expr left = and();
            while (accept("OR")) {
                final Expr l = left;
                final Expr r = and();
                left = row -> truthy(l.eval(row)) || truthy(r.eval(row)) ? 1L : 0L;
            }
            return left;
        }

        Expr and() {
            Expr left = not();
            while (accept("AND")) {
                final Expr l = left;
                final Expr r = not();
                left = row -> truthy(l.eval(row)) && truthy(r.eval(row)) ? 1L : 0L;
            }
            return left;
        }

        Expr not() {
            if (accept("NOT")) {
                final Expr e = not();
                return row -> truthy(e.eval(row)) ? 0L : 1L;
            }
            return comparison();
        }

        Expr comparison() {
            final Expr left = operand();
            String op = peek().toUpperCase(Locale.ROOT);
            boolean negate = false;
            if (op.equals("NOT")) {
                pos++;
                negate = true;
                op = peek().toUpperCase(Locale.ROOT);
            }
            final boolean neg = negate;
            switch (op) {
                case "=": case "==": case "!=": case "<>": case "<": case "<=": case ">": case ">=": {
                    pos++;
                    final String o = op;
                    final Expr right = operand();
                    return row -> {
                        Object a = left.eval(row);
                        Object b = right.eval(row);
                        if (a == null || b == null) {
                            return 0L;
                        }
                        int c = compareValues(a, b, false);
                        boolean r;
                        switch (o) {
                            case "=": case "==": r = c == 0; break;
                            case "!=": case "<>": r = c != 0; break;
                            case "<": r = c < 0; break;
                            case "<=": r = c <= 0; break;
                            case ">": r = c > 0; break;
                            default: r = c >= 0; break;
                        }
                        return r ? 1L : 0L;
                    };
                }
                case "LIKE": {
                    pos++;
                    final Expr right = operand();
                    return row -> {
                        Object a = left.eval(row);
                        Object b = right.eval(row);
                        if (a == null || b == null) {
                            return 0L;
                        }
                        return like(a.toString(), b.toString()) != neg ? 1L : 0L;
                    };
                }
                case "IN": {
                    pos++;
                    expect("(");
                    final List<Expr> items = new ArrayList<>();
                    if (!peek().equals(")")) {
                        do {
                            items.add(operand());
                        } while (accept(","));
                    }
                    expect(")");
                    return row -> {
                        Object a = left.eval(row);
                        if (a == null) {
                            return 0L;
                        }
                        boolean found = false;
                        for (Expr item : items) {
                            Object b = item.eval(row);
                            if (b != null && compareValues(a, b, false) == 0) {
                                found = true;
                                break;
                            }
                        }
                        return found != neg ? 1L : 0L;
                    };
                }
                case "IS": {
                    pos++;
                    final boolean isNot = accept("NOT");
                    expect("NULL");
                    return row -> (left.eval(row) == null) != isNot ? 1L : 0L;
                }
                default:
                    if (neg) {
                        throw new IllegalArgumentException("Unsupported selection near NOT " + op);
                    }
                    return left;
            }
        }

        Expr operand() {
            String t = peek();
            if (t.isEmpty()) {
                throw new IllegalArgumentException("Unexpected end of selection");
            }
            pos++;
            if (t.equals("(")) {
                Expr e = or();
                expect(")");
                return e;
            }
            if (t.equals("?")) {
                if (arg >= args.length) {
                    throw new IllegalArgumentException("Too few selection arguments");
                }
                final String value = args[arg++];
                return row -> value;
            }
            if (t.startsWith("'")) {
                final String value = t.substring(1, t.length() - 1).replace("''", "'");
                return row -> value;
            }
            if (Character.isDigit(t.charAt(0))) {
                final Double value = Double.parseDouble(t);
                return row -> value;
            }
            if (t.equalsIgnoreCase("NULL")) {
                return row -> null;
            }
            final String column = t.startsWith("\"") ? t.substring(1, t.length() - 1) : t;
            return row -> row.get(column);
        }
    }

    /** SQL LIKE: % any run, _ any one character, ASCII case-insensitive. */
    static boolean like(String value, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(value).matches();
    }

    // ---------------------------------------------------------------------------------------------------------------

    static void mime(Kind kind, String... pairs) {
        for (int i = 0; i < pairs.length; i += 2) {
            MIME_TYPES.put(pairs[i], pairs[i + 1]);
            KINDS.put(pairs[i], kind);
        }
    }

    static String extension(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    static String baseName(String name) {
        int dot = name.lastIndexOf('.');
        return dot <= 0 ? name : name.substring(0, dot);
    }

    static String[] concat(String[] a, String... b) {
        List<String> all = new ArrayList<>(Arrays.asList(a));
        all.addAll(Arrays.asList(b));
        return all.toArray(new String[0]);
    }
}
