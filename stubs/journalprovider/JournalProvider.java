/*
 * STAND-IN for the CAIOS host's journal store, the content provider that DeviceJournal reaches
 * under the authority jp.co.dradania.caios.framework.database.journalprovider. It is not the real
 * store: it keeps each journal as a file in one folder (the app's files/journal, or the folder in
 * the system property journal.dir).
 *   insert  content://<authority>/<file>, column "data"   appends the bytes to the file
 *   openInputStream of content://<authority>/<file>       reads the file
 *   query   content://<authority>/FILELIST                 one row per file, column FILENAME
 *   delete  content://<authority>/FILE/<file>              removes the file (1, or 0 if absent)
 * Register it in the host: Robolectric.setupContentProvider(JournalProvider.class, AUTHORITY).
 */
package journalprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class JournalProvider extends ContentProvider {

    public static final String AUTHORITY = "jp.co.dradania.caios.framework.database.journalprovider";

    private File folder() {
        String dir = System.getProperty("journal.dir");
        File folder = dir != null ? new File(dir) : new File(getContext().getFilesDir(), "journal");
        folder.mkdirs();
        return folder;
    }

    /** The file a uri names; null for a name that would leave the folder. */
    private File file(String name) {
        return name == null || name.isEmpty() || name.contains("/") || name.startsWith(".")
                ? null : new File(folder(), name);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        File file = file(uri.getLastPathSegment());
        byte[] data = values == null ? null : values.getAsByteArray("data");
        if (file == null || data == null) {
            throw new IllegalArgumentException("no journal data for " + uri);
        }
        try (FileOutputStream out = new FileOutputStream(file, true)) {
            out.write(data);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        return uri;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = file(uri.getLastPathSegment());
        if (file == null || !file.isFile()) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (!"/FILELIST".equals(uri.getPath())) {
            return null;
        }
        MatrixCursor cursor = new MatrixCursor(new String[] {"FILENAME"});
        String[] names = folder().list();
        if (names != null) {
            Arrays.sort(names);
            for (String name : names) {
                cursor.addRow(new Object[] {name});
            }
        }
        return cursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> segments = uri.getPathSegments();
        File file = segments.size() == 2 && "FILE".equals(segments.get(0)) ? file(segments.get(1)) : null;
        return file != null && file.delete() ? 1 : 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
