/*
 * Forwards both older query forms to the Bundle form, where the real DocumentsProvider throws
 * UnsupportedOperationException for them.
 */
package com.android.externalstorage;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.provider.DocumentsProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Robolectric shadow, named in robolectric.properties: hands the old query forms, which
 * DocumentsProvider refuses, on to the Bundle form.
 */
@Implements(DocumentsProvider.class)
public class ShadowDocumentsProvider {
    @RealObject
    DocumentsProvider real;

    @Implementation
    protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return query(uri,projection,selection,selectionArgs,sortOrder,null);
    }

    @Implementation
    protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, CancellationSignal signal) {
        return real.query(uri,projection,ContentResolver.createSqlQueryBundle(selection,selectionArgs,sortOrder),signal);
    }
}
