// Stand-in for androidx.core's FileProvider (androidx.core is not served here): getUriForFile and
// the provider that serves the file behind the URI, for the paths that its
// "android.support.FILE_PROVIDER_PATHS" meta-data names (cache-path only, the one the app uses).
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

/**
 * Turns cache files into content URIs whose first segment is the root's name, and opens them
 * again, re-reading the paths meta-data on every call.
 */
public class FileProvider extends ContentProvider {
    private static Map<String, File> roots(Context context, String authority) {
        try {
            ProviderInfo info = context.getPackageManager()
                .resolveContentProvider(authority, PackageManager.GET_META_DATA);
            Map<String, File> roots = new HashMap<>();
            XmlResourceParser xml = context.getResources()
                .getXml(info.metaData.getInt("android.support.FILE_PROVIDER_PATHS"));
            for (int event = xml.next(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
                if (event != XmlPullParser.START_TAG || xml.getName().equals("paths")) continue;
                if (!xml.getName().equals("cache-path"))
                    throw new IllegalArgumentException("Unsupported path: " + xml.getName());
                File root = new File(context.getCacheDir(), xml.getAttributeValue(null, "path"));
                roots.put(xml.getAttributeValue(null, "name"), root.getCanonicalFile());
            }
            return roots;
        } catch (Exception error) {
            throw new IllegalArgumentException("No file paths for " + authority, error);
        }
    }

    public static Uri getUriForFile(Context context, String authority, File file) {
        try {
            String path = file.getCanonicalPath();
            for (Map.Entry<String, File> root : roots(context, authority).entrySet())
                if (path.startsWith(root.getValue().getPath() + "/"))
                    return new Uri.Builder().scheme("content").authority(authority)
                        .encodedPath(Uri.encode(root.getKey()) + "/"
                            + Uri.encode(path.substring(root.getValue().getPath().length() + 1), "/"))
                        .build();
        } catch (IOException ignored) {
        }
        throw new IllegalArgumentException("Failed to find configured root that contains " + file);
    }

    /**
     * Always opens read-only and ignores the mode, unlike androidx, which honours write and
     * truncate modes.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = uri.getEncodedPath().substring(1);
        File root = roots(getContext(), uri.getAuthority()).get(Uri.decode(path.substring(0, path.indexOf('/'))));
        try {
            File file = new File(root, Uri.decode(path.substring(path.indexOf('/') + 1))).getCanonicalFile();
            if (!file.getPath().startsWith(root.getPath() + "/")) throw new SecurityException("Outside " + root);
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (IOException error) {
            throw new FileNotFoundException(uri.toString());
        }
    }

    @Override public boolean onCreate() { return true; }
    /**
     * Gives null in this stub, unlike androidx, which gives the MIME type from the file's
     * extension.
     */
    @Override public String getType(Uri uri) { return null; }
    /**
     * Gives null in this stub, unlike androidx, which gives a cursor with the display name and
     * size.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
}
