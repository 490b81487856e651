/*
 * Carries a page request through to a saved document, handing work between the UI thread and one
 * worker thread. connect opens a channel to a matching page, and receive validates a six-field
 * JSON request. A HEAD request then checks the server response, the create-document picker gets a
 * target, and save downloads the bytes with GET and writes them there. At most one Transfer is
 * pending at a time; finish clears it and sends its one status reply. Each later step re-checks
 * the port, the page's conversation and the session cookie, and deletes the picked document when a
 * check fails after it exists.
 */
package com.evrilio.preview;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.webkit.CookieManager;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebView;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

// Saves a chat attachment requested by the customer page over a WebMessage port into a document
// the user picks, after checking the page, the session cookie and the server's response.
final class ChatAttachmentSave {
  /**
   * Request code for the picker; the activity must route results with this code to
   * onActivityResult, which takes no request code itself.
   */
  static final int REQUEST = 2;
  /**
   * Data of the first message, which hands the page its end of the channel.
   */
  private static final String HANDSHAKE = "no1:chat-attachment-save:v1";
  /**
   * Upper limit for the declared size, 10 * 1024 * 1024 = 10,485,760 bytes; the whole file is held
   * in memory while saving.
   */
  private static final int MAX_BYTES = 10 * 1024 * 1024;
  /**
   * Group 1 captures the conversation id, which must also be the one the current page shows.
   */
  private static final Pattern PATH = Pattern.compile(
      "/api/ops/chat/conversations/(CHT-[A-F0-9]{18})/attachments/MSG-[A-F0-9]{18}");
  private static final Pattern ID = Pattern.compile("[A-Za-z0-9_-]{12,80}");
  private static final Pattern ACCOUNT = Pattern.compile("[A-Za-z0-9_-]{3,64}");
  private static final Pattern COOKIE = Pattern.compile("no1_ops_session=[a-f0-9]{64}");
  /**
   * Rejects path separators, characters reserved in file names, control and surrogate characters,
   * and bidirectional marks, embeddings and isolates.
   */
  private static final Pattern UNSAFE_NAME = Pattern.compile("[\\\\/:*?\"<>|\\p{Cc}\\p{Cs}"
      + "\\u061C\\u200E\\u200F\\u202A-\\u202E\\u2066-\\u2069]");
  private final Activity activity;
  private final WebView view;
  private final Uri origin;
  private final Predicate<Uri> customerPage;
  private final BooleanSupplier pickerAvailable;
  /**
   * All network and document I/O runs here, one task at a time in submission order.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * The app's end of the live channel; null while disconnected.
   */
  private WebMessagePort port;
  /**
   * The single transfer in progress, read and replaced on the UI thread.
   */
  private Transfer pending;
  /**
   * True while the create-document picker is open.
   */
  private boolean choosing;

  ChatAttachmentSave(
      Activity activity,
      WebView view,
      Uri origin,
      Predicate<Uri> customerPage,
      BooleanSupplier pickerAvailable) {
    this.activity = activity;
    this.view = view;
    this.origin = origin;
    this.customerPage = customerPage;
    this.pickerAvailable = pickerAvailable;
  }

  void connect() {
    // Does nothing if already connected or the page is not a customer page, so at most one channel
    // exists.
    if (port != null || view.getUrl() == null || !customerPage.test(Uri.parse(view.getUrl()))) return;
    WebMessagePort[] ports = view.createWebMessageChannel();
    port = ports[0];
    port.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
      @Override
      public void onMessage(WebMessagePort source, WebMessage message) {
        // Drops messages from a port that has since been replaced.
        if (source == port) receive(source, message.getData());
      }
    });
    // The target origin has its path cleared, so the message goes only to a page at that origin.
    view.postWebMessage(
        new WebMessage(HANDSHAKE, new WebMessagePort[] {ports[1]}),
        origin.buildUpon().path("").build());
  }

  // Cancels any pending transfer and closes the port; messages from a closed port no longer pass
  // the port check in the callback.
  void disconnect() {
    if (pending != null) pending.cancelled = true;
    if (port != null) port.close();
    port = null;
  }

  void close() {
    disconnect();
    worker.shutdown();
  }

  boolean isChoosing() {
    return choosing;
  }

  private static String text(JSONObject value, String field) {
    Object item = value.opt(field);
    // A missing or non-string field becomes "", which then fails the pattern or name checks.
    return item instanceof String ? (String) item : "";
  }

  private static boolean validName(String name, String mime) {
    // The name must be trimmed, at most 255 UTF-8 bytes and end in an extension matching mime. The
    // extension is lowercased, so report.JPEG passes with image/jpeg, but report.png fails with
    // image/jpeg.
    if (name.isEmpty() || !name.trim().equals(name)
        || name.getBytes(StandardCharsets.UTF_8).length > 255
        || UNSAFE_NAME.matcher(name).find()) return false;
    int cut = name.lastIndexOf('.');
    if (cut == -1) return false;
    String extension = name.substring(cut + 1).toLowerCase(Locale.ROOT);
    switch (mime) {
      case "application/pdf": return "pdf".equals(extension);
      case "text/plain": return "txt".equals(extension);
      case "image/jpeg": return "jpg".equals(extension) || "jpeg".equals(extension);
      case "image/png": return "png".equals(extension);
      case "image/webp": return "webp".equals(extension);
      default: return false;
    }
  }

  private boolean isConversation(String conversation) {
    String current = view.getUrl();
    if (current == null) return false;
    Uri uri = Uri.parse(current);
    String query = uri.getEncodedQuery();
    // Needs fragment C19 and exactly one entity parameter equal to the conversation. A second
    // entity key, or entity without "=", returns false.
    if (!customerPage.test(uri) || !"C19".equals(uri.getFragment()) || query == null) return false;
    boolean match = false;
    for (String item : query.split("&")) {
      int split = item.indexOf('=');
      if (!"entity".equals(Uri.decode(split < 0 ? item : item.substring(0, split)))) continue;
      if (match || split < 0 || !conversation.equals(Uri.decode(item.substring(split + 1)))) return false;
      match = true;
    }
    return match;
  }

  private static String sessionCookie(String location) {
    String cookies = CookieManager.getInstance().getCookie(location);
    if (cookies == null) return null;
    String match = null;
    for (String cookie : cookies.split(";")) {
      String item = cookie.trim();
      if (!item.startsWith("no1_ops_session=")) continue;
      // A second session cookie or a malformed value yields null, so an ambiguous session is never
      // used.
      if (match != null || !COOKIE.matcher(item).matches()) return null;
      match = item;
    }
    return match;
  }

  private void receive(WebMessagePort source, String data) {
    // Oversized data, non-JSON data and an invalid id get no reply, since every reply needs a
    // valid id.
    if (data == null || data.length() > 4_096) return;
    JSONObject request;
    try {
      request = new JSONObject(data);
    } catch (JSONException ignored) {
      return;
    }
    String id = text(request, "id");
    if (!ID.matcher(id).matches()) return;
    Matcher matcher = PATH.matcher(text(request, "path"));
    String name = text(request, "name");
    String mime = text(request, "mime");
    String account = text(request, "accountId");
    Object rawSize = request.opt("size");
    // A non-number size counts as 0 and fails the range check.
    double rawByteCount = rawSize instanceof Number ? ((Number) rawSize).doubleValue() : 0;
    // Exactly six keys (id, path, name, mime, accountId, size), so any extra field fails.
    if (request.length() != 6 || !matcher.matches() || !ACCOUNT.matcher(account).matches()
        || !validName(name, mime)
        || rawByteCount < 1 || rawByteCount > MAX_BYTES) {
      reply(source, id, "failed");
      return;
    }
    // Rejects fractional sizes: 12.5 casts to 12, which no longer equals the raw value.
    int byteCount = (int) rawByteCount;
    if (byteCount != rawByteCount) {
      reply(source, id, "failed");
      return;
    }
    // A second request gets busy instead of queuing behind the pending one.
    if (pending != null || !pickerAvailable.getAsBoolean()) {
      reply(source, id, "busy");
      return;
    }
    // The page supplies only the matched path; scheme, host and port come from origin.
    String url = origin.buildUpon().path(matcher.group()).build().toString();
    String cookie = sessionCookie(url);
    if (cookie == null || !isConversation(matcher.group(1))) {
      reply(source, id, "unavailable");
      return;
    }
    Transfer transfer = new Transfer(id, source, url, account, cookie, matcher.group(1), name, mime, byteCount);
    pending = transfer;
    // HEAD checks status, type and length before the user is asked for a file; each outcome
    // returns to the UI thread.
    worker.execute(() -> {
      try {
        request(transfer, "HEAD").disconnect();
        activity.runOnUiThread(() -> choose(transfer));
      } catch (Unavailable unavailable) {
        activity.runOnUiThread(() -> finish(transfer, "unavailable"));
      } catch (IOException | RuntimeException ignored) {
        activity.runOnUiThread(() -> finish(transfer, "failed"));
      }
    });
  }

  private boolean current(Transfer transfer) {
    // Current only while still pending, not cancelled, tied to the live port, the page still
    // showing its conversation and the session cookie unchanged.
    return transfer != null && !transfer.cancelled && transfer.port == port && pending == transfer
        && isConversation(transfer.conversation) && transfer.sameSession();
  }

  private void choose(Transfer transfer) {
    if (!current(transfer)) {
      finish(transfer, "unavailable");
      return;
    }
    if (!pickerAvailable.getAsBoolean()) {
      finish(transfer, "busy");
      return;
    }
    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
        .addCategory(Intent.CATEGORY_OPENABLE)
        .setType(transfer.mime)
        .putExtra(Intent.EXTRA_TITLE, transfer.name);
    try {
      // Set before starting so isChoosing is true during the picker, and reset if no activity
      // handles the intent.
      choosing = true;
      activity.startActivityForResult(intent, REQUEST);
    } catch (ActivityNotFoundException | SecurityException ignored) {
      choosing = false;
      finish(transfer, "failed");
    }
  }

  void onActivityResult(int result, Intent data) {
    choosing = false;
    // The result carries no id, so it applies to whatever transfer is pending.
    Transfer transfer = pending;
    if (result != Activity.RESULT_OK) {
      finish(transfer, "cancelled");
      return;
    }
    Uri output = data == null ? null : data.getData();
    // Only a content document URI is accepted, since it may later be deleted through
    // DocumentsContract.
    if (output == null || !ContentResolver.SCHEME_CONTENT.equals(output.getScheme())
        || !DocumentsContract.isDocumentUri(activity, output)) {
      finish(transfer, "failed");
      return;
    }
    if (!current(transfer)) {
      // The picker has already created the document, so it is deleted on the worker thread.
      worker.execute(() -> discard(output));
      finish(transfer, "unavailable");
      return;
    }
    worker.execute(() -> save(transfer, output));
  }

  private static HttpURLConnection request(Transfer transfer, String method) throws IOException {
    if (!transfer.sameSession()) throw new Unavailable();
    HttpURLConnection connection = (HttpURLConnection) new URL(transfer.url).openConnection();
    try {
      connection.setRequestMethod(method);
      // A 3xx response fails the status check rather than being followed to another URL.
      connection.setInstanceFollowRedirects(false);
      connection.setUseCaches(false);
      connection.setConnectTimeout(10_000);
      connection.setReadTimeout(15_000);
      // Identity encoding keeps the reported content length equal to the body length compared with
      // size.
      connection.setRequestProperty("Accept-Encoding", "identity");
      connection.setRequestProperty("Cookie", transfer.cookie);
      connection.setRequestProperty("X-No1-Account", transfer.account);
      int status = connection.getResponseCode();
      // These statuses become unavailable. Any other non-200 status, a Content-Type not exactly
      // equal to mime (a charset parameter differs too) or a length other than size becomes
      // failed.
      if (status == 401 || status == 403 || status == 404 || status == 409) throw new Unavailable();
      if (status != 200 || !transfer.mime.equals(connection.getContentType())
          || connection.getContentLengthLong() != transfer.size) throw new IOException();
      return connection;
    } catch (IOException | RuntimeException error) {
      connection.disconnect();
      throw error;
    }
  }

  private void save(Transfer transfer, Uri output) {
    String result;
    try {
      HttpURLConnection connection = request(transfer, "GET");
      byte[] bytes = new byte[transfer.size];
      try (DataInputStream input = new DataInputStream(connection.getInputStream())) {
        // Throws EOFException when the body is shorter than size.
        input.readFully(bytes);
      } finally {
        connection.disconnect();
      }
      // The session is checked before writing and again after, so a change during the download
      // skips the write and a change during it reports unavailable.
      if (!transfer.sameSession()) throw new Unavailable();
      // Mode "wt" truncates the document before writing.
      try (OutputStream sink = activity.getContentResolver().openOutputStream(output, "wt")) {
        if (sink == null) throw new IOException();
        sink.write(bytes);
      }
      result = transfer.sameSession() ? "saved" : "unavailable";
    } catch (Unavailable unavailable) {
      result = "unavailable";
    } catch (IOException | RuntimeException ignored) {
      result = "failed";
    }
    // Every outcome but saved deletes the document, including a partly written one.
    if (!"saved".equals(result)) discard(output);
    String status = result;
    activity.runOnUiThread(() -> {
      // A save that ends after the transfer stopped being current is deleted too, unless close has
      // shut the worker down.
      if ("saved".equals(status) && !current(transfer)) {
        if (!worker.isShutdown()) worker.execute(() -> {
          discard(output);
          activity.runOnUiThread(() -> finish(transfer, "unavailable"));
        });
      } else finish(transfer, status);
    });
  }

  private void discard(Uri target) {
    try {
      DocumentsContract.deleteDocument(activity.getContentResolver(), target);
    } catch (IOException | RuntimeException ignored) {
      // Best-effort cleanup.
    }
  }

  private void finish(Transfer transfer, String status) {
    // Ignores stale or already finished transfers, so each transfer replies at most once.
    if (transfer == null || pending != transfer) return;
    pending = null;
    // No reply once the port has been replaced or closed.
    if (transfer.port == port) reply(transfer.port, transfer.id, status);
  }

  private static void reply(WebMessagePort target, String id, String status) {
    try {
      // Built by concatenation; id matches ID and status is a fixed word, so neither contains
      // quotes or backslashes.
      target.postMessage(new WebMessage("{\"id\":\"" + id + "\",\"status\":\"" + status + "\"}"));
    } catch (IllegalStateException ignored) {
      // The port is already closed; the reply is dropped.
    }
  }

  /**
   * Marks outcomes reported as unavailable; being an IOException, each catch of it precedes the
   * general IOException catch.
   */
  private static final class Unavailable extends IOException {}

  private static final class Transfer {
    final String id;
    final WebMessagePort port;
    final String url;
    final String account;
    final String cookie;
    final String conversation;
    final String name;
    final String mime;
    final int size;
    /**
     * Volatile because the UI thread sets it while the worker reads it.
     */
    volatile boolean cancelled;

    Transfer(String id, WebMessagePort port, String url, String account, String cookie,
        String conversation, String name, String mime, int size) {
      this.id = id;
      this.port = port;
      this.url = url;
      this.account = account;
      this.cookie = cookie;
      this.conversation = conversation;
      this.name = name;
      this.mime = mime;
      this.size = size;
    }

    boolean sameSession() {
      // Reads the cookie for url again, so cancellation or any session change ends the transfer.
      return !cancelled && cookie.equals(sessionCookie(url));
    }
  }
}
