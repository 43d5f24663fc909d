/*
 * Robolectric shadow that goes with FolderDocumentsProvider: Robolectric's ContentResolver calls a
 * provider's 5-argument query, which DocumentsProvider refuses ("Pre-Android-O query format not
 * supported"); on a device the system calls the Bundle form. This forwards one to the other.
 */
package host;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(DocumentsProvider.class)
public class ShadowDocumentsProvider {
    @RealObject
    private DocumentsProvider realProvider;

    @Implementation
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return realProvider.query(uri, projection, ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder), null);
    }
}
