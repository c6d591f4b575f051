// Stand-in for the phone's media store (Robolectric has none): a ContentProvider for the authority "media" that
// serves the photos, videos and music found in a folder (recursively) as the MediaStore tables
// .../images/media, .../video/media, .../audio/media and .../file, plus empty thumbnail tables. The folder is
// set with MediaStoreProvider.setFolder(File) or the system property connect.media; none = an empty store.
// Register it with Robolectric.setupContentProvider(MediaStoreProvider.class, "media"). Queries understand
// null/empty selections and "column = ?" with one argument (other selections are not applied), projections
// of columns and "sum(column)", and a "column [ASC|DESC]" sort order. Deleting an item deletes its file.
// Not Android's MediaProvider.
package com.valtalix.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaStoreProvider extends ContentProvider {
    public static final String FOLDER_PROPERTY = "connect.media";

    private static final String[] IMAGES = { "jpg", "jpeg", "png", "gif", "bmp", "webp" };
    private static final String[] VIDEOS = { "mp4", "3gp", "mkv", "webm", "m4v" };
    private static final String[] AUDIO = { "mp3", "m4a", "aac", "ogg", "wav", "flac" };
    private static final String[] MEDIA_COLUMNS = { "_id", "_data", "_display_name", "_size", "date_added",
            "date_modified", "datetaken", "mime_type", "title", "media_type", "bucket_id", "bucket_display_name",
            "orientation", "duration", "artist", "album", "album_id" };
    private static final Pattern EQUALS = Pattern.compile("\\s*(\\w+)\\s*=\\s*\\?\\s*");
    private static final Pattern SUM = Pattern.compile("(?i)\\s*sum\\(\\s*(\\w+)\\s*\\)\\s*");

    private static volatile File folder;
    /** Row ids by file path, so a file keeps its id from one query to the next. */
    private static final Map<String, Long> IDS = new HashMap<>();

    /** The folder that holds the phone's media; null = the system property, or nothing. */
    public static void setFolder(File mediaFolder) {
        folder = mediaFolder;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = table(uri);
        if (table == null || table.equals("thumbnails")) {
            return new MatrixCursor(projection != null ? projection
                    : new String[] { "_id", "_data", "image_id", "video_id", "kind" });
        }
        List<Map<String, Object>> rows = rows(table);
        String id = itemId(uri);
        if (id != null) {
            rows = filter(rows, "_id", id);
        }
        Matcher equals = selection == null ? null : EQUALS.matcher(selection);
        if (equals != null && equals.matches() && selectionArgs != null && selectionArgs.length == 1) {
            rows = filter(rows, equals.group(1).toLowerCase(Locale.US), selectionArgs[0]);
        }
        sort(rows, sortOrder);
        String[] columns = projection != null ? projection : MEDIA_COLUMNS;
        MatrixCursor cursor = new MatrixCursor(columns);
        Matcher sum = columns.length == 1 ? SUM.matcher(columns[0]) : null;
        if (sum != null && sum.matches()) {
            long total = 0;
            for (Map<String, Object> row : rows) {
                Object value = row.get(sum.group(1).toLowerCase(Locale.US));
                total += value instanceof Number ? ((Number) value).longValue() : 0;
            }
            cursor.addRow(new Object[] { total });
            return cursor;
        }
        for (Map<String, Object> row : rows) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = row.get(columns[i].toLowerCase(Locale.US));
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        String table = table(uri);
        String id = itemId(uri);
        if (table == null || id == null) {
            // Directory URIs give null here, while Android's media store returns a directory type
            // such as vnd.android.cursor.dir/image.
            return null;
        }
        List<Map<String, Object>> rows = filter(rows(table), "_id", id);
        return rows.isEmpty() ? null : (String) rows.get(0).get("mime_type");
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = fileOf(uri);
        if (file == null) {
            throw new FileNotFoundException(uri.toString());
        }
        // The mode is ignored and the file always opens read-only; Android's media store honours
        // write modes such as "w" and "rw".
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /** The store is read from the folder: rows are not inserted or changed. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Always 0, and no values are stored; Android's media store updates the columns of the
        // matched rows.
        return 0;
    }

    /** Deleting one item (…/media/<id> or …/file/<id>) deletes its file. */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        File file = fileOf(uri);
        return file != null && file.delete() ? 1 : 0;
    }

    private File fileOf(Uri uri) {
        String table = table(uri);
        String id = itemId(uri);
        if (table == null || id == null) {
            return null;
        }
        List<Map<String, Object>> rows = filter(rows(table), "_id", id);
        return rows.isEmpty() ? null : new File((String) rows.get(0).get("_data"));
    }

    /** "images", "video", "audio", "file" or "thumbnails" from content://media/<volume>/<kind>/media[/<id>]. */
    private static String table(Uri uri) {
        // The volume segment is never checked, so the internal and external volumes list the same
        // folder; Android keeps them as separate stores.
        List<String> segments = uri.getPathSegments();
        if (segments.size() >= 2 && segments.get(1).equals("file")) {
            return "file";
        }
        if (segments.size() >= 3 && segments.get(2).equals("thumbnails")) {
            return "thumbnails";
        }
        if (segments.size() >= 3 && segments.get(2).equals("media")
                && (segments.get(1).equals("images") || segments.get(1).equals("video") || segments.get(1).equals("audio"))) {
            return segments.get(1);
        }
        return null;
    }

    private static String itemId(Uri uri) {
        List<String> segments = uri.getPathSegments();
        int at = "file".equals(table(uri)) ? 2 : 3;
        return segments.size() > at ? segments.get(at) : null;
    }

    private static List<Map<String, Object>> rows(String table) {
        List<Map<String, Object>> rows = new ArrayList<>();
        File root = folder;
        if (root == null && System.getProperty(FOLDER_PROPERTY) != null) {
            root = new File(System.getProperty(FOLDER_PROPERTY));
        }
        if (root != null) {
            collect(root, table, rows);
        }
        return rows;
    }

    private static void collect(File dir, String table, List<Map<String, Object>> rows) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        Arrays.sort(children);
        for (File child : children) {
            // Only names starting with a dot are skipped; a .nomedia file does not hide its folder
            // here, unlike Android's media scanner.
            if (child.getName().startsWith(".")) {
                continue;
            }
            if (child.isDirectory()) {
                collect(child, table, rows);
                continue;
            }
            String kind = kindOf(child.getName());
            if (table.equals("file") || table.equals(kind)) {
                rows.add(row(child, kind));
            }
        }
    }

    private static Map<String, Object> row(File file, String kind) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String extension = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
        String bucket = file.getParentFile().getName();
        Map<String, Object> row = new HashMap<>();
        row.put("_id", idOf(file));
        row.put("_data", file.getAbsolutePath());
        row.put("_display_name", name);
        row.put("_size", file.length());
        // The file's modification time stands in for both dates, and for datetaken; Android
        // records when the file was added and reads the capture date from the file's metadata.
        row.put("date_added", file.lastModified() / 1000);
        row.put("date_modified", file.lastModified() / 1000);
        row.put("datetaken", file.lastModified());
        row.put("title", dot < 0 ? name : name.substring(0, dot));
        row.put("bucket_id", (long) file.getParent().hashCode());
        row.put("bucket_display_name", bucket);
        row.put("media_type", kind == null ? 0 : kind.equals("images") ? 1 : kind.equals("audio") ? 2 : 3);
        if ("images".equals(kind)) {
            row.put("mime_type", "image/" + (extension.equals("jpg") ? "jpeg" : extension));
            // Always 0 here; Android's media store reads the rotation from the image's EXIF data.
            row.put("orientation", 0);
        } else if ("video".equals(kind)) {
            // Duration is never set for video or audio, so that column reads null; Android's media
            // store fills it from the file's metadata.
            row.put("mime_type", extension.equals("3gp") ? "video/3gpp" : extension.equals("mkv") ? "video/x-matroska"
                    : "video/" + (extension.equals("m4v") ? "mp4" : extension));
        } else if ("audio".equals(kind)) {
            row.put("mime_type", extension.equals("mp3") ? "audio/mpeg" : extension.equals("m4a") ? "audio/mp4"
                    : "audio/" + extension);
            // Without tags, Android's media store lists "<unknown>" as the artist and the folder as the album.
            row.put("artist", "<unknown>");
            row.put("album", bucket);
            row.put("album_id", (long) file.getParent().hashCode());
        }
        return row;
    }

    private static String kindOf(String name) {
        String lower = name.toLowerCase(Locale.US);
        if (endsWithAny(lower, IMAGES)) return "images";
        if (endsWithAny(lower, VIDEOS)) return "video";
        if (endsWithAny(lower, AUDIO)) return "audio";
        return null;
    }

    private static boolean endsWithAny(String name, String[] extensions) {
        for (String extension : extensions) {
            if (name.endsWith("." + extension)) return true;
        }
        return false;
    }

    private static long idOf(File file) {
        synchronized (IDS) {
            Long id = IDS.get(file.getAbsolutePath());
            if (id == null) {
                id = (long) IDS.size() + 1;
                IDS.put(file.getAbsolutePath(), id);
            }
            return id;
        }
    }

    private static List<Map<String, Object>> filter(List<Map<String, Object>> rows, String column, String value) {
        List<Map<String, Object>> kept = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            if (row.get(column) != null && String.valueOf(row.get(column)).equals(value)) {
                kept.add(row);
            }
        }
        return kept;
    }

    private static void sort(List<Map<String, Object>> rows, String sortOrder) {
        if (sortOrder == null || sortOrder.trim().isEmpty()) {
            return;
        }
        String[] parts = sortOrder.trim().split("\\s+");
        final String column = parts[0].toLowerCase(Locale.US);
        Comparator<Map<String, Object>> order = new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> a, Map<String, Object> b) {
                Object x = a.get(column);
                Object y = b.get(column);
                if (x == null || y == null) {
                    return x == null ? (y == null ? 0 : -1) : 1;
                }
                if (x instanceof Number && y instanceof Number) {
                    return Long.compare(((Number) x).longValue(), ((Number) y).longValue());
                }
                return String.valueOf(x).compareTo(String.valueOf(y));
            }
        };
        Collections.sort(rows, parts.length > 1 && parts[1].equalsIgnoreCase("DESC") ? Collections.reverseOrder(order) : order);
    }
}
