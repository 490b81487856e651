/*
 * Creates empty JPEG files under the app cache and exposes them through content URIs for reading
 * and writing. create makes a file with a random 32-hex name in the qr-camera subdirectory and
 * returns its URI under the package's ".scan" authority. openFile, query and discard resolve a URI
 * through image, which accepts only that name form inside that directory. Insert, update and
 * delete through the provider throw UnsupportedOperationException.
 */
package com.evrilio.preview;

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
import java.io.IOException;
import java.util.UUID;

public final class NativeScanProvider extends ContentProvider {
  /**
   * mkdir creates only the last directory level. The UUID without hyphens gives 32 lower-case hex
   * characters, the only name form image accepts. createNewFile returns false for a name already
   * taken, and that throws rather than reusing the file.
   */
  static Uri create(Context context) throws IOException {
    File directory = new File(context.getCacheDir(), "qr-camera");
    if (!directory.isDirectory() && !directory.mkdir()) {
      throw new IOException("Camera cache unavailable");
    }
    File file = new File(directory, UUID.randomUUID().toString().replace("-", "") + ".jpg");
    if (!file.createNewFile()) {
      throw new IOException("Camera image unavailable");
    }
    return new Uri.Builder().scheme("content")
      .authority(context.getPackageName() + ".scan")
      .appendPath(file.getName())
      .build();
  }

  /**
   * Only a single path segment in the create name form is accepted, with no query or fragment. A
   * path whose canonical form differs, such as one through a symbolic link, is rejected, and so is
   * one that is not an existing regular file.
   * The file is compared against the canonical cache directory, so a link above the cache
   * directory does not count.
   */
  private static File image(Context context, Uri uri) throws FileNotFoundException {
    if (uri == null || !"content".equals(uri.getScheme())
      || !(context.getPackageName() + ".scan").equals(uri.getAuthority())
      || uri.getQuery() != null || uri.getFragment() != null
      || uri.getPathSegments().size() != 1
      || !uri.getLastPathSegment().matches("[a-f0-9]{32}\\.jpg")) {
      throw new FileNotFoundException("Invalid camera image");
    }
    File directory = new File(context.getCacheDir(), "qr-camera");
    File file = new File(directory, uri.getLastPathSegment());
    try {
      if (!new File(new File(context.getCacheDir().getCanonicalFile(), "qr-camera"), file.getName())
        .equals(file.getCanonicalFile()) || !file.isFile()) {
        throw new FileNotFoundException("Missing camera image");
      }
      return file;
    } catch (IOException error) {
      throw new FileNotFoundException("Invalid camera path");
    }
  }

  /**
   * Goes through image, so only files in the created name form can be deleted. The delete result
   * is ignored.
   */
  static void discard(Context context, Uri uri) {
    if (uri == null) {
      return;
    }
    try {
      image(context, uri).delete();
    } catch (FileNotFoundException ignored) {
      // Invalid or missing images need no cleanup.
    }
  }

  /**
   * No setup is needed because all state lives in cache files.
   */
  @Override public boolean onCreate() {
    return true;
  }

  /**
   * Every URI reports image/jpeg, including invalid ones, because image is not consulted here.
   */
  @Override public String getType(Uri uri) {
    return "image/jpeg";
  }

  @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    // Only these read and write modes pass. Append modes such as "wa" are rejected, and parseMode
    // turns the accepted string into descriptor flags.
    if (!mode.matches("r|w|wt|rw|rwt")) {
      throw new FileNotFoundException("Unsupported camera mode");
    }
    return ParcelFileDescriptor.open(image(getContext(), uri),
      ParcelFileDescriptor.parseMode(mode));
  }

  /**
   * Without a projection, the cursor returns display name and size. Unknown columns stay null, and
   * an invalid URI gives null instead of an exception.
   */
  @Override public Cursor query(Uri uri, String[] projection, String selection,
    String[] selectionArgs, String sortOrder) {
    try {
      File file = image(getContext(), uri);
      if (projection == null) {
        projection = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
      }
      MatrixCursor cursor = new MatrixCursor(projection, 1);
      Object[] row = new Object[projection.length];
      for (int index = 0; index < projection.length; index += 1) {
        if (OpenableColumns.DISPLAY_NAME.equals(projection[index])) {
          row[index] = file.getName();
        } else if (OpenableColumns.SIZE.equals(projection[index])) {
          row[index] = file.length();
        }
      }
      cursor.addRow(row);
      return cursor;
    } catch (FileNotFoundException ignored) {
      return null;
    }
  }

  @Override public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException();
  }

  @Override public int update(Uri uri, ContentValues values, String selection,
    String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }

  @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }
}
