/*
 * Checks, downloads and vets APK updates for debuggable builds against a release entry read from a
 * JSON document. Release.parse turns the "android" entry into an immutable Release. download
 * fetches the fixed PATH from a bare origin into a private cache directory, hashing the bytes as
 * they stream. verify then checks size, SHA-256, package name, version name, version code and
 * signer set against the installed app, and installationIntent hands the file out through
 * NativeUpdateProvider. Control carries progress callbacks and a cancel flag, which checkCanceled
 * polls together with thread interruption.
 */
package com.evrilio.preview;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

final class NativeAppUpdate {
  /**
   * Every download URL uses this path, since downloadUrl swaps the origin's path for it, and parse
   * requires the release's downloadPath to equal it.
   */
  final static String PATH = "/downloads/android";

  final static String MIME = "application/vnd.android.package-archive";

  /**
   * 256 × 1024 × 1024 = 268,435,456 bytes, the largest size parse accepts for a release.
   */
  final static long MAX_BYTES = 256L * 1024L * 1024L;

  /**
   * progress receives bytes done and the total. canceled is polled between reads and between
   * checks, so it must answer quickly.
   */
  interface Control {
    void progress(long done, long total);
    boolean canceled();
  }

  /**
   * Only parse creates instances through the private constructor, so every field has passed its
   * format and range checks.
   */
  final static class Release {
    final String version, zh, en, sha256, channel = "debug",
        downloadPath = "/downloads/android";
    final long size, publishedAt;

    private Release(String version, String zh, String en, String sha256,
        long size, long publishedAt) {
      this.version = version; this.zh = zh; this.en = en;
      this.sha256 = sha256; this.size = size;
      this.publishedAt = publishedAt;
    }

    /**
     * Throws when "ok" is not the JSON boolean true (the string "true" fails) or the "android" key
     * is absent. Returns null only when "android" is explicitly JSON null, meaning no release is
     * published.
     */
    static Release parse(JSONObject document) throws JSONException {
      if (document == null || !Boolean.TRUE.equals(document.opt("ok"))
          || !document.has("android"))
        throw new JSONException("Invalid release response");
      if (document.isNull("android")) return null;
      JSONObject value = document.getJSONObject("android");
      String version = text(value, "version", 128);
      String sha256 = text(value, "sha256", 64);
      // The version must have three numeric parts with no leading zeros, plus optional dotted
      // prerelease and build parts: "1.4.0-rc.1+b.7" passes, "1.04.0" fails. The hash must be 64
      // lowercase hex characters, matching what hex produces.
      if (!"debug".equals(value.opt("channel"))
          || !PATH.equals(value.opt("downloadPath"))
          || !sha256.matches("[a-f0-9]{64}")
          || !version.matches("(?:0|[1-9][0-9]*)\\.(?:0|[1-9][0-9]*)\\."
              + "(?:0|[1-9][0-9]*)(?:-(?:0|[1-9][0-9]*|[0-9]*[A-Za-z-]"
              + "[0-9A-Za-z-]*)(?:\\.(?:0|[1-9][0-9]*|[0-9]*[A-Za-z-]"
              + "[0-9A-Za-z-]*))*)?(?:\\+[0-9A-Za-z-]+(?:\\.[0-9A-Za-z-]"
              + "+)*)?"))
        throw new JSONException("Invalid release artifact");
      long size = integer(value.get("size"), 1L, MAX_BYTES);
      // 9,007,199,254,740,991 is 2^53 − 1, the largest integer a double holds exactly.
      long publishedAt = integer(value.get("publishedAt"), 0L,
          9_007_199_254_740_991L);
      JSONObject notes = value.getJSONObject("notes");
      String zh = text(notes, "zh", 500), en = text(notes, "en", 500);
      // Notes made only of whitespace count as missing in either language.
      if (zh.trim().isEmpty() || en.trim().isEmpty())
        throw new JSONException("Missing release notes");
      return new Release(version, zh, en, sha256, size, publishedAt);
    }

    /**
     * Rejects a value that is not a string, is longer than limit, or contains a NUL character. A
     * missing key throws from get.
     */
    private static String text(JSONObject value, String name, int limit)
        throws JSONException {
      Object item = value.get(name);
      if (!(item instanceof String s) || s.length() > limit
          || s.indexOf('\0') >= 0)
        throw new JSONException("Invalid release " + name);
      return s;
    }

    private static long integer(Object value, long min, long max)
        throws JSONException {
      if (!(value instanceof Number n)) throw new JSONException("Invalid release number");
      double d = n.doubleValue();
      // Comparing the double with the long rejects fractions: 1.5 gives longValue 1, and 1.0 !=
      // 1.5 throws.
      long result = n.longValue();
      if (Double.isNaN(d) || Double.isInfinite(d) || d != result
          || result < min || result > max)
        throw new JSONException("Invalid release number");
      return result;
    }
  }

  private NativeAppUpdate() {}

  /**
   * Hashes the APK the app runs from. Because && short-circuits, the file is only hashed once its
   * length equals the published size.
   */
  static boolean isCurrent(Context context, Release release) throws IOException {
    requireDebug(context, release);
    File installed = new File(context.getApplicationInfo().sourceDir);
    if (!installed.isFile()) throw new IOException("Installed APK unavailable");
    return installed.length() == release.size
        && release.sha256.equals(sha256(installed, null));
  }

  /**
   * The method is synchronized on the class, so concurrent calls into the shared cache directory
   * run one after another. The file is named after its hash, so a verified cached copy is reused
   * without network access.
   */
  static synchronized File download(Context context, Uri origin,
      Release release, Control control) throws IOException {
    requireDebug(context, release);
    if (control == null) throw new IOException("Missing update control");
    checkCanceled(control);
    URL url = downloadUrl(origin);
    File directory = directory(context), target = new File(directory,
        release.sha256 + ".apk");
    // The current target is passed as the name to keep, so only older cache entries are removed.
    cleanOldCache(directory, target.getName());
    if (target.exists()) {
      try {
        verify(context, target, release);
        checkCanceled(control);
        control.progress(release.size, release.size);
        return target;
      } catch (InterruptedIOException interrupted) {
        throw interrupted;
      } catch (IOException cacheProblem) {
        // Any other failed check deletes the stale copy and falls through to a fresh download.
        if (!target.delete())
          throw new IOException("Invalid update cache cannot be replaced",
              cacheProblem);
      }
    }
    // HttpURLConnection consults the default CookieHandler, so the request would otherwise carry
    // its cookies.
    if (CookieHandler.getDefault() != null)
      throw new IOException("Public update transport has a cookie handler");
    // The temp file is created in the target directory, so the ATOMIC_MOVE below stays on one
    // filesystem.
    File part = File.createTempFile("download-", ".part", directory);
    HttpURLConnection connection = null;
    InputStream input = null;
    boolean moved = false, complete = false;
    try {
      connection = (HttpURLConnection) url.openConnection();
      // Redirects are not followed, so a 3xx response fails the status check below.
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(8000);
      connection.setReadTimeout(20000);
      connection.setRequestMethod("GET");
      connection.setUseCaches(false);
      connection.setRequestProperty("Accept", MIME);
      // Identity encoding keeps the byte count equal to the content length. A server that encodes
      // anyway is rejected by the Content-Encoding check.
      connection.setRequestProperty("Accept-Encoding", "identity");
      connection.setRequestProperty("Cache-Control", "no-store");
      connection.setRequestProperty("User-Agent", "NO1NativeUpdate/1 Android");
      // The content type must equal MIME exactly, so a value with parameters fails. An unknown
      // length of -1 fails the size comparison.
      if (connection.getResponseCode() != 200 || !MIME.equals(connection.getContentType())
          || connection.getContentLengthLong() != release.size)
        throw new IOException("Update download response does not match the release");
      String encoding = connection.getHeaderField("Content-Encoding");
      if (encoding != null && !encoding.equalsIgnoreCase("identity"))
        throw new IOException("Encoded APK response rejected");
      MessageDigest digest = digest();
      long done = 0L;
      control.progress(0L, release.size);
      input = connection.getInputStream();
      try (FileOutputStream output = new FileOutputStream(part)) {
        byte[] buffer = new byte[32 * 1024];
        // Cancellation is checked after every read. Reads of zero bytes are skipped without
        // reporting progress.
        for (int read; (read = input.read(buffer)) != -1;) {
          checkCanceled(control);
          if (read == 0) continue;
          done += read;
          // The download stops as soon as more bytes arrive than were published, before they are
          // written.
          if (done > release.size) throw new IOException("Update exceeds published size");
          output.write(buffer, 0, read);
          digest.update(buffer, 0, read);
          control.progress(done, release.size);
        }
        checkCanceled(control);
        if (done != release.size || !release.sha256.equals(
            NativeAppUpdate.hex(digest.digest())))
          throw new IOException("Update size or SHA256 mismatch");
        // The data is forced to disk before the file is renamed into place.
        output.getFD().sync();
      }
      input.close();
      // Setting input to null keeps the finally block from closing the stream a second time.
      input = null;
      // The temp file is checked as a package before the move, and the target is checked again
      // after it.
      verify(context, part, release);
      checkCanceled(control);
      Files.move(part.toPath(), target.toPath(),
          StandardCopyOption.ATOMIC_MOVE);
      moved = true;
      verify(context, target, release);
      checkCanceled(control);
      complete = true;
      return target;
    } catch (RuntimeException unexpected) {
      // Runtime failures from the connection or the package manager reach callers as IOException.
      throw new IOException("Update download failed", unexpected);
    } finally {
      if (input != null) {
        try { input.close(); } catch (IOException ignored) {}
      }
      if (connection != null) connection.disconnect();
      // After a successful move the temp file no longer exists, so this delete only removes
      // partial downloads.
      if (part.exists()) part.delete();
      // A moved file that failed its final checks must not stay in the cache.
      if (moved && !complete) target.delete();
    }
  }

  /**
   * An absolute path that differs from its canonical path, such as one through a symbolic link or
   * "..", is rejected before any hashing. The version code may equal the installed one, so a
   * reinstall of the same build passes.
   */
  static void verify(Context context, File apk, Release release)
      throws IOException {
    requireDebug(context, release);
    if (apk == null || !apk.getAbsoluteFile().equals(apk.getCanonicalFile())
        || !apk.isFile() || apk.length() != release.size
        || !release.sha256.equals(sha256(apk, null)))
      throw new IOException("Update file does not match the release");
    try {
      PackageManager packages = context.getPackageManager();
      // From API 28 the signing-certificate flag fills signingInfo. Earlier levels fill the
      // signatures array, which signers reads instead.
      int flags = Build.VERSION.SDK_INT >= 28
          ? PackageManager.GET_SIGNING_CERTIFICATES
          : PackageManager.GET_SIGNATURES;
      PackageInfo update = packages.getPackageArchiveInfo(
          apk.getAbsolutePath(), flags);
      PackageInfo installed = packages.getPackageInfo(
          context.getPackageName(), flags);
      if (update == null || installed == null
          || !context.getPackageName().equals(update.packageName)
          || !release.version.equals(update.versionName)
          || versionCode(update) < versionCode(installed)
          || !sameSigners(installed, update))
        throw new IOException("Update package, version or signing identity rejected");
    } catch (PackageManager.NameNotFoundException | RuntimeException exception) {
      throw new IOException("Update package cannot be verified", exception);
    }
  }

  /**
   * Verifies again before building the intent, so a file changed after download is not offered for
   * install. The URI goes into ClipData as well as the data field, and the read-grant flag covers
   * it there too.
   */
  static Intent installationIntent(Context context, File apk, Release release)
      throws IOException {
    verify(context, apk, release);
    Uri uri = NativeUpdateProvider.uri(context, apk);
    Intent install = new Intent(Intent.ACTION_VIEW)
        .setDataAndType(uri, MIME)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    install.setClipData(ClipData.newRawUri("NO1 update", uri));
    return install;
  }

  static File directory(Context context) throws IOException {
    return directory(context, true);
  }

  /**
   * The app cache directory is canonicalized first, so the child "app-updates" is expected to
   * resolve to itself. A symbolic link there makes the paths differ and throws. With create false,
   * a missing directory throws instead of being made.
   */
  static File directory(Context context, boolean create) throws IOException {
    if (context == null || context.getCacheDir() == null)
      throw new IOException("Update cache unavailable");
    File cache = context.getCacheDir().getCanonicalFile();
    File directory = new File(cache, "app-updates");
    if (!directory.getAbsoluteFile().equals(directory.getCanonicalFile())
        || !directory.getParentFile().equals(cache))
      throw new IOException("Unsafe update cache");
    if (!directory.isDirectory() && (!create || !directory.mkdir()))
      throw new IOException("Update cache unavailable");
    return directory;
  }

  /**
   * Deletes only names this class creates, hash-named .apk files and the download-*.part temp
   * files, once they are older than a day. Entries with an unknown modification time of 0 are
   * kept. listFiles returns null on error, which skips cleanup.
   */
  private static void cleanOldCache(File directory, String retain) {
    File[] files = directory.listFiles();
    if (files == null) return;
    // 24 × 60 × 60 × 1000 = 86,400,000 ms.
    long old = System.currentTimeMillis() - 24L * 60L * 60L * 1000L;
    for (File file : files) {
      String name = file.getName();
      if (name.equals(retain) || !name.matches(
          "(?:[a-f0-9]{64}\\.apk|download-[A-Za-z0-9_-]+\\.part)")
          || file.lastModified() <= 0L || file.lastModified() >= old) continue;
      try {
        if (file.isFile() && file.getAbsoluteFile().equals(file.getCanonicalFile())
            && file.getParentFile().equals(directory)) file.delete();
      } catch (IOException ignored) {
        // Entries whose path cannot be resolved are left in place.
      }
    }
  }

  private static URL downloadUrl(Uri origin) throws IOException {
    try {
      if (origin == null) throw new IOException("Missing update origin");
      URI uri = new URI(origin.toString());
      String scheme = uri.getScheme(), host = uri.getHost();
      if ((!"https".equals(scheme) && !"http".equals(scheme)) || host == null
          || uri.getPort() < -1 || uri.getPort() == 0 || uri.getPort() > 65_535
          || uri.getRawUserInfo() != null || uri.getRawQuery() != null
          || uri.getRawFragment() != null
          || (uri.getRawPath() != null && !uri.getRawPath().isEmpty()
              && !uri.getRawPath().equals("/")))
        throw new IOException("Invalid update origin");
      // Plain HTTP is allowed only for hosts that privateHost accepts.
      if (scheme.equals("http") && !privateHost(host))
        throw new IOException("Public update origin requires HTTPS");
      return new URI(scheme, null, host, uri.getPort(), PATH, null, null).toURL();
    } catch (URISyntaxException | IllegalArgumentException exception) {
      throw new IOException("Invalid update origin", exception);
    }
  }

  private static boolean privateHost(String host) {
    if (host.equalsIgnoreCase("localhost") || host.equals("[::1]") || host.equals("::1"))
      return true;
    if (!host.matches("[0-9]{1,3}(?:\\.[0-9]{1,3}){3}")) return false;
    String[] parts = host.split("\\.");
    int[] octets = new int[4];
    for (int i = 0; i < octets.length; i++) {
      octets[i] = Integer.parseInt(parts[i]);
      if (octets[i] > 255 || (parts[i].length() > 1 && parts[i].startsWith("0")))
        return false;
    }
    return octets[0] == 10 || octets[0] == 127
        || (octets[0] == 192 && octets[1] == 168)
        || (octets[0] == 172 && octets[1] >= 16 && octets[1] <= 31);
  }

  /**
   * isCurrent, download and verify each start here, so installationIntent is covered through
   * verify.
   */
  private static void requireDebug(Context context, Release release)
      throws IOException {
    // Direct APK updates are limited to debuggable debug builds.
    if (context == null || release == null || !"debug".equals("debug")
        || (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0)
      throw new IOException("Direct APK updates are unavailable for this channel");
  }

  private static long versionCode(PackageInfo info) throws IOException {
    // From API 28 the long version code is used. Earlier levels read the int field.
    long code = Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode()
        : info.versionCode;
    if (code < 0) throw new IOException("Invalid package version code");
    return code;
  }

  /**
   * Reduces each signer certificate to its SHA-256 hex string. sameSigners compares the two sets,
   * so signer order does not matter.
   */
  private static Set<String> signers(PackageInfo info) throws IOException {
    Signature[] signatures = Build.VERSION.SDK_INT >= 28
        ? info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners()
        : info.signatures;
    if (signatures == null || signatures.length == 0)
      throw new IOException("Missing package signatures");
    Set<String> result = new HashSet<>();
    for (Signature signature : signatures) {
      if (signature == null)
        throw new IOException("Invalid package signature");
      result.add(hex(digest().digest(signature.toByteArray())));
    }
    // A smaller set than the array means two certificates hashed equal, and that is rejected.
    if (result.size() != signatures.length)
      throw new IOException("Duplicate package signatures");
    return result;
  }

  private static boolean sameSigners(PackageInfo installed, PackageInfo update)
      throws IOException {
    return signers(installed).equals(signers(update));
  }

  /**
   * control may be null here; thread interruption is still checked on each 32 KiB chunk.
   */
  static String sha256(File file, Control control) throws IOException {
    MessageDigest digest = digest();
    try (InputStream input = new FileInputStream(file)) {
      byte[] buffer = new byte[32 * 1024];
      for (int read; (read = input.read(buffer)) != -1;) {
        checkCanceled(control);
        digest.update(buffer, 0, read);
      }
    }
    return hex(digest.digest());
  }

  private static MessageDigest digest() throws IOException {
    try {
      return MessageDigest.getInstance("SHA-256");
    } catch (NoSuchAlgorithmException exception) {
      throw new IOException("SHA256 unavailable", exception);
    }
  }

  private static String hex(byte[] bytes) {
    StringBuilder result = new StringBuilder(bytes.length * 2);
    // Masking with 0xff turns a negative byte such as -1 into "ff", giving lowercase pairs that
    // match parse's hash pattern.
    for (byte value : bytes) result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
    return result.toString();
  }

  private static void checkCanceled(Control control) throws InterruptedIOException {
    // && binds tighter than ||, so control is only consulted when it is non-null. isInterrupted
    // reads the flag without clearing it.
    if (Thread.currentThread().isInterrupted() || control != null
        && control.canceled())
      throw new InterruptedIOException("Update download canceled");
  }
}
