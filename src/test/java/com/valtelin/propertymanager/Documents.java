/*
 * A test ContentProvider that keeps every document as a file in a documents folder under the app's
 * files folder, named by the URI's last path segment, and answers type, size, open and delete
 * calls from that file. Tests make inputs with create and read saved output through file.
 */
package com.valtelin.propertymanager;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.file.Files;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the system's document providers: the picker's chosen documents and the files a user
 * picks are files under the app's files folder, typed by their name.
 */
public class Documents extends ContentProvider {
  static final String AUTHORITY = "com.valtelin.propertymanager.test.documents";

  static void install() {
    Robolectric.setupContentProvider(Documents.class, AUTHORITY);
  }

  /**
   * Overwrites any file of the same name; the returned content URI ends in the name, so photo.png
   * is reached as .../photo.png under AUTHORITY.
   */
  static Uri create(String name, byte[] content) throws IOException {
    Files.write(file(name).toPath(), content);
    return Uri.parse("content://" + AUTHORITY + "/" + name);
  }

  static File file(String name) {
    File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "documents");
    folder.mkdirs();
    return new File(folder, name);
  }

  @Override public boolean onCreate() { return true; }

  @Override public String getType(Uri uri) {
    // The type comes from the name's extension, so plan.pdf reads as application/pdf.
    return URLConnection.guessContentTypeFromName(uri.getLastPathSegment());
  }

  @Override public Cursor query(Uri uri, String[] projection, String selection, String[] arguments,
      String order) {
    // Only the size column exists, whatever projection is asked for; a missing file reports 0, as
    // File.length does.
    MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.SIZE});
    cursor.addRow(new Object[] {file(uri.getLastPathSegment()).length()});
    return cursor;
  }

  @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    return ParcelFileDescriptor.open(file(uri.getLastPathSegment()), ParcelFileDescriptor.parseMode(mode));
  }

  /**
   * Only METHOD_DELETE_DOCUMENT has an effect, removing the file named by EXTRA_URI; every call
   * returns null.
   */
  @Override public Bundle call(String method, String argument, Bundle extras) {
    if (DocumentsContract.METHOD_DELETE_DOCUMENT.equals(method)) {
      file(extras.<Uri>getParcelable(DocumentsContract.EXTRA_URI).getLastPathSegment()).delete();
    }
    return null;
  }

  /**
   * Insert, delete and update do nothing.
   */
  @Override public Uri insert(Uri uri, ContentValues values) { return null; }
  @Override public int delete(Uri uri, String selection, String[] arguments) { return 0; }
  @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
    return 0;
  }
}
