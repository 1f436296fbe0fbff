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

    /**
     * This is the only URI served. Its authority is the package name plus ".updates".
     */
    static Uri uri(Context c) { return new Uri.Builder().scheme("content").authority(c.getPackageName() + ".updates").appendPath(NAME).build(); }
    static File directory(Context c) { return new File(c.getCacheDir(), "updates"); }
    static File verifiedFile(Context c) { return new File(directory(c), NAME); }
    public boolean onCreate() { return true; }
    /**
     * A null type marks any other URI, and openFile and query use it to refuse them.
     */
    public String getType(Uri u) { return u.equals(uri(getContext())) ? MIME : null; }
    /**
     * Only plain read mode is accepted, and the file is opened read-only.
     */
    public ParcelFileDescriptor openFile(Uri u,String m) throws FileNotFoundException { if(!"r".equals(m)||getType(u)==null) throw new FileNotFoundException(); return ParcelFileDescriptor.open(verifiedFile(getContext()), ParcelFileDescriptor.MODE_READ_ONLY); }
    /**
     * With no projection, the display name and size are returned. Unknown columns get null. SIZE
     * is read from the file on each query.
     */
    public Cursor query(Uri u,String[] p,String s,String[] a,String o) { if(getType(u)==null) throw new IllegalArgumentException("Invalid update URI"); if(p==null) p=new String[]{OpenableColumns.DISPLAY_NAME,OpenableColumns.SIZE}; MatrixCursor c=new MatrixCursor(p,1); MatrixCursor.RowBuilder r=c.newRow(); for(String column:p) { if(OpenableColumns.DISPLAY_NAME.equals(column)) r.add(NAME); else if(OpenableColumns.SIZE.equals(column)) r.add(verifiedFile(getContext()).length()); else r.add(null); } return c; }
    public Uri insert(Uri u,ContentValues v){ throw new UnsupportedOperationException(); } public int delete(Uri u,String s,String[] a){ throw new UnsupportedOperationException(); } public int update(Uri u,ContentValues v,String s,String[] a){ throw new UnsupportedOperationException(); }
}
