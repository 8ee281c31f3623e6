/*
 * Serves documents straight from two folders: the external storage directory and whatever folder
 * is put in card. The system provider takes its roots from mounted volumes and also reports title,
 * flags and free space, while queryRoots here fills only the root id.
 */
package com.android.externalstorage;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Stand-in for the phone's external-storage documents provider, over real folders. Document ids
 * are "root:path below it": "primary" is Environment.getExternalStorageDirectory(), CARD is the
 * SD card, a folder the caller puts in {@link #card}.
 */
public class ExternalStorageProvider extends DocumentsProvider {
    public static final String AUTHORITY="com.android.externalstorage.documents";
    public static final String CARD="0000-0000";
    public static File card;
    static final String[] COLUMNS={Document.COLUMN_DOCUMENT_ID,Document.COLUMN_DISPLAY_NAME,Document.COLUMN_MIME_TYPE};

    @Override
    public boolean onCreate() {
        return true;
    }

    static File file(String documentId) {
        String[] parts=documentId.split(":",2);
        return new File(parts[0].equals("primary")?Environment.getExternalStorageDirectory():card,parts[1]);
    }

    static String id(File f) {
        boolean primary=f.toPath().startsWith(Environment.getExternalStorageDirectory().toPath());
        File root=primary?Environment.getExternalStorageDirectory():card;
        return (primary?"primary":CARD)+":"+root.toPath().relativize(f.toPath());
    }

    static MatrixCursor add(MatrixCursor cursor,File f) {
        cursor.newRow().add(Document.COLUMN_DOCUMENT_ID,id(f)).add(Document.COLUMN_DISPLAY_NAME,f.getName())
                .add(Document.COLUMN_MIME_TYPE,f.isDirectory()?Document.MIME_TYPE_DIR:"application/octet-stream");
        return cursor;
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        MatrixCursor cursor=new MatrixCursor(projection!=null?projection:new String[]{Root.COLUMN_ROOT_ID});
        cursor.newRow().add(Root.COLUMN_ROOT_ID,"primary");
        cursor.newRow().add(Root.COLUMN_ROOT_ID,CARD);
        return cursor;
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) {
        MatrixCursor cursor=new MatrixCursor(projection!=null?projection:COLUMNS);
        File f=file(documentId);
        return f.exists()?add(cursor,f):cursor;
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) {
        MatrixCursor cursor=new MatrixCursor(projection!=null?projection:COLUMNS);
        File[] children=file(parentDocumentId).listFiles();
        for(File f:children!=null?children:new File[0]){
            add(cursor,f);
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(documentId),ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String createDocument(String parentDocumentId, String mimeType, String displayName) throws FileNotFoundException {
        File f=new File(file(parentDocumentId),displayName);
        try {
            // An existing name is reused here, while the system provider makes a new unique name,
            // for example by adding a number.
            if(!(Document.MIME_TYPE_DIR.equals(mimeType)?f.mkdir():f.createNewFile())&&!f.exists()){
                throw new FileNotFoundException(f.getPath());
            }
        } catch(IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        return id(f);
    }

    @Override
    public void deleteDocument(String documentId) throws FileNotFoundException {
        delete(file(documentId));
    }

    static void delete(File f) {
        File[] children=f.listFiles();
        for(File child:children!=null?children:new File[0]){
            delete(child);
        }
        f.delete();
    }

    @Override
    public boolean isChildDocument(String parentDocumentId, String documentId) {
        return file(documentId).toPath().startsWith(file(parentDocumentId).toPath());
    }
}
