// Part of the stand-in for the device's external-storage documents provider under Robolectric
// (see LocalDocumentsProvider). Robolectric's ContentResolver hands query calls to the provider's
// pre-Android-O query form, which DocumentsProvider refuses; this passes them on to the form that
// DocumentsProvider serves, as the platform's resolver does.
package ir.evrario.stubs;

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
    private DocumentsProvider provider;

    @Implementation
    protected Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        return provider.query(uri, projection,
                ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder), null);
    }
}
