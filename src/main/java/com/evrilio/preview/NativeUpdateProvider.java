/*
 * Serves downloaded update APKs from the updater's private cache directory as read-only content
 * URIs for temporary permission grants. uri() turns a cached file into a content URI under the
 * "<package>.updates" authority. Each read entry point maps a URI back to a file through file(),
 * which rebuilds the path inside the cache directory and accepts only 64-hex-character ".apk"
 * names. openFile also rehashes the file and requires the hash to equal its name. attachInfo
 * refuses to attach unless the manifest entry is unexported, grants URI permissions and uses the
 * expected authority. insert, update and delete always throw.
 */
package com.evrilio.preview;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/** Read-only grants for the private updater-owned APK cache. */
public final class NativeUpdateProvider extends ContentProvider {
  static Uri uri(Context context, File source) throws IOException {
    File directory = NativeAppUpdate.directory(context, false);
    File canonical = source.getCanonicalFile();
    if (!source.getAbsoluteFile().equals(canonical) || !canonical.getParentFile().equals(directory)
        || !canonical.getName().matches("[a-f0-9]{64}\\.apk") || !canonical.isFile()) {
      throw new IOException("Invalid update file");
    }
    return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
        .authority(context.getPackageName() + ".updates").appendPath("app-updates")
        .appendPath(canonical.getName()).build();
  }

  /**
   * Every check runs on the raw encoded URI, so an escaped slash or dot cannot satisfy the path
   * pattern. The file is then rebuilt from the cache directory and the last segment alone. The
   * size must be between 1 byte and 268435456 bytes (256 MiB).
   */
  private static File file(Context context, Uri uri) throws FileNotFoundException {
    if (context == null || uri == null || !ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
        || !(context.getPackageName() + ".updates").equals(uri.getEncodedAuthority())
        || uri.getQuery() != null || uri.getFragment() != null || uri.getEncodedPath() == null
        || !uri.getEncodedPath().matches("/app-updates/[a-f0-9]{64}\\.apk")) {
      throw new FileNotFoundException("Invalid update URI");
    }
    try {
      File directory = NativeAppUpdate.directory(context, false);
      File file = new File(directory, uri.getLastPathSegment());
      if (!file.getAbsoluteFile().equals(file.getCanonicalFile()) || !file.isFile()
          || file.length() < 1L || file.length() > 268435456L) {
        throw new IOException("Missing update file");
      }
      return file;
    } catch (IOException exception) {
      // Canonicalisation failures and the missing-file case both surface as FileNotFoundException,
      // giving callers a single failure type.
      throw new FileNotFoundException("Invalid update path");
    }
  }

  @Override public boolean onCreate() { return true; }

  /**
   * attachInfo runs before onCreate, so throwing here stops a misconfigured provider from ever
   * serving files.
   */
  @Override public void attachInfo(Context context, ProviderInfo info) {
    if (info == null || info.exported || !info.grantUriPermissions
        || !(context.getPackageName() + ".updates").equals(info.authority)) {
      throw new SecurityException("Update provider must use private temporary grants");
    }
    super.attachInfo(context, info);
  }

  /**
   * Returns the APK MIME type only for URIs that resolve to a valid cached file; any other URI
   * gets null.
   */
  @Override public String getType(Uri uri) {
    try {
      file(getContext(), uri);
      return "application/vnd.android.package-archive";
    } catch (FileNotFoundException exception) {
      return null;
    }
  }

  @Override public android.os.ParcelFileDescriptor openFile(Uri uri, String mode)
      throws FileNotFoundException {
    // Only mode "r" is accepted, so "w", "rw" or "rwt" fail before any file lookup.
    if (!"r".equals(mode)) throw new FileNotFoundException("Update files are read-only");
    File file = file(getContext(), uri);
    try {
      // The file name carries the expected SHA-256, so rehashing catches content that changed
      // after the URI was issued. substring(0, 64) cannot run past the end, because file() already
      // required a 64-character hex name plus ".apk".
      if (!file.getName().substring(0, 64).equals(NativeAppUpdate.sha256(file, null))) {
        throw new IOException("Update cache changed");
      }
      return android.os.ParcelFileDescriptor.open(file, android.os.ParcelFileDescriptor.MODE_READ_ONLY);
    } catch (IOException exception) {
      throw new FileNotFoundException("Update file unavailable");
    }
  }

  @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args,
      String order) {
    // Filtering, selection arguments and sort order are refused outright, not ignored.
    if (selection != null || args != null || order != null) {
      throw new IllegalArgumentException("Unsupported update query");
    }
    try {
      File file = file(getContext(), uri);
      // A null projection returns both standard openable columns. An unknown column throws rather
      // than being filled with null. The display name is always "NO1.apk", whatever the hash name
      // is.
      String[] columns = projection == null ? new String[] {OpenableColumns.DISPLAY_NAME,
          OpenableColumns.SIZE} : projection;
      Object[] values = new Object[columns.length];
      for (int index = 0; index < columns.length; index++) {
        if (OpenableColumns.DISPLAY_NAME.equals(columns[index])) values[index] = "NO1.apk";
        else if (OpenableColumns.SIZE.equals(columns[index])) values[index] = file.length();
        else throw new IllegalArgumentException("Unsupported update column");
      }
      MatrixCursor cursor = new MatrixCursor(columns, 1);
      cursor.addRow(values);
      return cursor;
    } catch (FileNotFoundException exception) {
      // An invalid URI yields a null cursor rather than an exception.
      return null;
    }
  }

  @Override public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException("Read-only update provider");
  }

  @Override public int update(
      Uri uri, ContentValues values, String selection, String[] args) {
    throw new UnsupportedOperationException("Read-only update provider");
  }

  @Override public int delete(Uri uri, String selection, String[] args) {
    throw new UnsupportedOperationException("Read-only update provider");
  }
}
