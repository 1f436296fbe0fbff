/*
 * Serves one cached APK, cache/updates/cyvevel-update.apk, read-only through a content URI whose
 * authority is the package name plus ".updates". getType is the gate: only the exact URI built by
 * uri() gets the package-archive MIME type, and openFile and query reject anything else. query
 * reports the display name and the current file size. insert, delete and update are unsupported.
 */
package app.cyvevel.vpn;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class UpdateApkProvider extends ContentProvider {
    static final String MIME = "application/vnd.android.package-archive";
    private static final String NAME = "cyvevel-update.apk";

    static Uri uri(Context c) { return new Uri.Builder().scheme("content").authority(c.getPackageName() + ".updates").appendPath(NAME).build(); }
    static File directory(Context c) { return new File(c.getCacheDir(), "updates"); }
    static File verifiedFile(Context c) { return new File(directory(c), NAME); }
    public boolean onCreate() { return true; }
    public String getType(Uri uri) { return uri.equals(uri(getContext())) ? MIME : null; }
    /**
     * Only mode "r" is accepted; "w" or "rw" throw FileNotFoundException, as does a missing file
     * when ParcelFileDescriptor.open runs.
     */
    public ParcelFileDescriptor openFile(Uri uri,String mode) throws FileNotFoundException { if(!"r".equals(mode)||getType(uri)==null) throw new FileNotFoundException(); return ParcelFileDescriptor.open(verifiedFile(getContext()), ParcelFileDescriptor.MODE_READ_ONLY); }
    /**
     * A null projection defaults to name and size, and unknown columns get null. The size comes
     * from File.length, which is 0 when the file is absent.
     */
    public Cursor query(Uri uri,String[] projection,String selection,String[] selectionArgs,String sortOrder) { if(getType(uri)==null) throw new IllegalArgumentException("Invalid update URI"); if(projection==null) projection=new String[]{OpenableColumns.DISPLAY_NAME,OpenableColumns.SIZE}; MatrixCursor cursor=new MatrixCursor(projection,1); MatrixCursor.RowBuilder row=cursor.newRow(); for(String column:projection) { if(OpenableColumns.DISPLAY_NAME.equals(column)) row.add(NAME); else if(OpenableColumns.SIZE.equals(column)) row.add(verifiedFile(getContext()).length()); else row.add(null); } return cursor; }
    public Uri insert(Uri uri,ContentValues values){ throw new UnsupportedOperationException(); } public int delete(Uri uri,String selection,String[] selectionArgs){ throw new UnsupportedOperationException(); } public int update(Uri uri,ContentValues values,String selection,String[] selectionArgs){ throw new UnsupportedOperationException(); }
}
