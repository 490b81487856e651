package com.evrilio.preview;

import static org.robolectric.Shadows.shadowOf;

import android.animation.AnimationHandler;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import stub.Stub;

/**
 * Runs the program the way a person uses it: the stub server, MainActivity under Robolectric with
 * the page stand-in ({@link Page}), and steps as a person takes them. Shared by the tests and by
 * {@link Start}.
 */
final class App implements AutoCloseable {

  final Stub stub;
  final ActivityController<MainActivity> controller;
  MainActivity activity;
  WebView web;
  Page page;
  private int reported;

  private App(Stub stub) {
    this.stub = stub;
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    // The shown window has focus, as on a device (screens check it, e.g. before marking read).
    controller.windowFocusChanged(true);
    activity = controller.get();
    web = find(activity.getWindow().getDecorView(), WebView.class);
    page = web == null ? null : new Page(origin(), web);
    if (page != null) page.load(web.getUrl());
    settle();
  }

  /** Starts the stub with a seed (a test resource path such as "/seed/auth.json", or a file) and the app. */
  static App start(String seed) throws Exception {
    String file = seed;
    if (App.class.getResource(seed) != null) {
      File copy = File.createTempFile("seed", ".json");
      copy.deleteOnExit();
      try (InputStream input = App.class.getResourceAsStream(seed)) { Files.copy(input, copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING); }
      file = copy.getPath();
    }
    Robolectric.setupContentProvider(Picked.class, Picked.AUTHORITY);
    // It is a documents provider, so a created document's address is a document URI.
    ProviderInfo provider = new ProviderInfo();
    provider.authority = Picked.AUTHORITY;
    provider.name = Picked.class.getName();
    provider.packageName = RuntimeEnvironment.getApplication().getPackageName();
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateProvider(provider);
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForProvider(
        new ComponentName(provider.packageName, provider.name), new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
    // The stub serves the app's own origin, R.string.no1_origin.
    Stub stub = Stub.start(file, Uri.parse(origin()).getPort());
    try {
      return new App(stub);
    } catch (RuntimeException | Error failure) {
      stub.stop();
      throw failure;
    }
  }

  /** Signs the WebView in with a session token the seed holds, as the page's cookie would. */
  static void signIn(String token) {
    CookieManager.getInstance().setCookie(origin() + "/api/ops/session", "no1_ops_session=" + token + "; Path=/api/ops");
  }

  /** Waits, at most 15 seconds, until the screen shows text (a request may start after it settled). */
  void waitFor(String text) throws InterruptedException {
    for (int round = 0; round < 60 && !shows(text); round++) waitSeconds(0.25);
    if (!shows(text)) throw new AssertionError("expected \"" + text + "\" on:\n" + screen());
  }

  static String origin() {
    return RuntimeEnvironment.getApplication().getString(R.string.no1_origin);
  }

  @Override public void close() {
    try { controller.pause().stop().destroy(); } catch (RuntimeException ignored) { }
    stub.stop();
    Page.current = null;
  }

  // ---- steps ----------------------------------------------------------------------------------

  /** Runs one step as Start takes it ("open URL", "tap TEXT", ...) and settles. */
  void step(String line) throws Exception {
    String[] words = line.trim().split("\\s+", 2);
    String rest = words.length > 1 ? words[1] : "";
    switch (words[0]) {
      case "open": open(rest); break;
      case "tap": tap(rest); break;
      case "type": {
        int space = rest.startsWith("\"") ? rest.indexOf('"', 1) + 1 : rest.indexOf(' ');
        type(rest.substring(0, space).replace("\"", ""), rest.substring(space + 1));
        break;
      }
      case "back": back(); break;
      case "wait": waitSeconds(Double.parseDouble(rest)); break;
      case "shot": shot(new File(rest)); break;
      case "pick": pick(new File(rest)); break;
      case "save": save(new File(rest)); break;
      case "browse": browse(); break;
      default: throw new IllegalArgumentException("unknown step: " + line);
    }
  }

  void open(String path) {
    page.open(path);
    settle();
  }

  /** Taps the shown view whose text or content description is text. */
  void tap(String text) {
    View target = view(text, false);
    while (target != null && !target.isClickable() && !(target instanceof Spinner)) {
      // A row of a list (such as a dialog's choices) is clicked through its list; a spinner's
      // shown choice opens the spinner.
      if (target.getParent() instanceof AdapterView && !(target.getParent() instanceof Spinner)) {
        AdapterView<?> list = (AdapterView<?>) target.getParent();
        int position = list.getPositionForView(target);
        list.performItemClick(target, position, list.getItemIdAtPosition(position));
        settle();
        return;
      }
      target = target.getParent() instanceof View ? (View) target.getParent() : null;
    }
    if (target == null) throw new AssertionError("nothing to tap at \"" + text + "\"");
    target.requestRectangleOnScreen(new Rect(0, 0, target.getWidth(), target.getHeight()), true);
    target.performClick();
    settle();
  }

  /** Types into the shown field whose hint, content description or label is hint. */
  void type(String hint, String text) {
    EditText field = (EditText) view(hint, true);
    field.requestFocus();
    field.setText(text);
    field.setSelection(field.length());
    settle();
  }

  /**
   * A configuration change that recreates the activity; the page, still loaded in the restored
   * WebView, finishes loading again and keeps what it knew.
   */
  void recreate() {
    Page before = page;
    controller.recreate();
    activity = controller.get();
    web = find(activity.getWindow().getDecorView(), WebView.class);
    page = new Page(origin(), web);
    page.opened = before.opened;
    page.load(origin() + "/live?surface=android&mode=app#C07");
    settle();
  }

  void back() {
    activity.onBackPressed();
    settle();
  }

  void waitSeconds(double seconds) throws InterruptedException {
    long end = System.currentTimeMillis() + Math.round(seconds * 1000);
    while (System.currentTimeMillis() < end) tick();
    settle();
  }

  /** A PNG of the activity's whole window. */
  void shot(File file) throws IOException {
    View decor = activity.getWindow().getDecorView();
    Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
    decor.draw(new Canvas(bitmap));
    try (OutputStream output = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, output); }
  }

  /** Answers the app's pending open-document or camera request with a file. */
  void pick(File file) throws IOException {
    ShadowActivity.IntentForResult pending = shadowOf(activity).getNextStartedActivityForResult();
    if (pending == null) throw new AssertionError("no pending pick");
    Intent request = pending.intent;
    if (Intent.ACTION_CHOOSER.equals(request.getAction())) request = request.getParcelableExtra(Intent.EXTRA_INTENT);
    if (MediaStore.ACTION_IMAGE_CAPTURE.equals(request.getAction())) {
      Uri output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
      try (OutputStream target = activity.getContentResolver().openOutputStream(output)) { Files.copy(file.toPath(), target); }
      shadowOf(activity).receiveResult(pending.intent, Activity.RESULT_OK, null);
    } else {
      shadowOf(activity).receiveResult(pending.intent, Activity.RESULT_OK, new Intent().setData(Picked.uri(file)));
    }
    settle();
  }

  /** Answers the app's pending create-document request, so the bytes land in file. */
  void save(File file) throws IOException {
    ShadowActivity.IntentForResult pending = shadowOf(activity).getNextStartedActivityForResult();
    if (pending == null || !Intent.ACTION_CREATE_DOCUMENT.equals(pending.intent.getAction())) throw new AssertionError("no pending save");
    Files.deleteIfExists(file.toPath());
    Files.createFile(file.toPath());
    shadowOf(activity).receiveResult(pending.intent, Activity.RESULT_OK, new Intent().setData(Picked.document(file)));
    settle();
  }

  /**
   * The browser for the last URL the app handed to another app: it fetches the URL, following
   * redirects, and a no1:// address it is sent to goes back to MainActivity as a new intent.
   * Other sites than the app's origin (e.g. a sign-in provider) are their stand-in pages on the
   * stub, under /__web/<host><path>.
   */
  void browse() throws IOException {
    Intent handed = shadowOf(activity).getNextStartedActivity();
    if (handed == null || handed.getData() == null) throw new AssertionError("nothing handed to the browser");
    String address = handed.getData().toString();
    for (int hop = 0; hop < 10 && address.startsWith("http"); hop++) {
      Uri site = Uri.parse(address), own = Uri.parse(origin());
      String fetched = site.getHost().equals(own.getHost()) && site.getPort() == own.getPort() ? address
          : origin() + "/__web/" + site.getHost() + site.getEncodedPath() + (site.getEncodedQuery() == null ? "" : "?" + site.getEncodedQuery());
      HttpURLConnection connection = (HttpURLConnection) new URL(fetched).openConnection();
      connection.setInstanceFollowRedirects(false);
      int status = connection.getResponseCode();
      String location = connection.getHeaderField("Location");
      connection.disconnect();
      if (status / 100 != 3 || location == null) return;
      address = new URL(new URL(address), location.startsWith("no1:") ? "http://x/" : location).toString();
      if (location.startsWith("no1:")) address = location;
    }
    if (address.startsWith("no1:")) {
      controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(address)));
      settle();
    }
  }

  // ---- what the screen shows ------------------------------------------------------------------

  /** The texts, descriptions and hints of empty fields of the shown views, in screen order, window by window. */
  List<String> texts() {
    return texts(activity);
  }

  static List<String> texts(Activity activity) {
    List<String> lines = new ArrayList<>();
    for (View root : windows(activity)) {
      List<Object[]> found = new ArrayList<>();
      collect(root, found, true);
      found.sort((a, b) -> ((int[]) a[0])[1] != ((int[]) b[0])[1] ? Integer.compare(((int[]) a[0])[1], ((int[]) b[0])[1])
          : Integer.compare(((int[]) a[0])[0], ((int[]) b[0])[0]));
      for (Object[] item : found) lines.add((String) item[1]);
    }
    return lines;
  }

  /** The root views of the shown windows: the activity's, then the dialogs and popups over it. */
  private static List<View> windows(Activity activity) {
    List<View> roots = new ArrayList<>();
    roots.add(activity.getWindow().getDecorView());
    for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
      if (root != roots.get(0) && root.isShown()) roots.add(root);
    }
    return roots;
  }

  /** The whole screen as one text, a line a view. */
  String screen() {
    return String.join("\n", texts());
  }

  boolean shows(String text) {
    for (String line : texts()) if (line.contains(text)) return true;
    return false;
  }

  /** Waits, at most 10 seconds, for the next results handed back to the page. */
  List<JSONObject> returns() throws InterruptedException {
    List<JSONObject> found = new ArrayList<>(newReturns());
    for (int round = 0; round < 40 && found.isEmpty(); round++) {
      waitSeconds(0.25);
      found.addAll(newReturns());
    }
    if (found.isEmpty()) throw new AssertionError("nothing handed back to the page");
    return found;
  }

  /** Results handed back to the page since the last call. */
  List<JSONObject> newReturns() {
    List<JSONObject> fresh;
    synchronized (page.returned) {
      fresh = new ArrayList<>(page.returned.subList(reported, page.returned.size()));
      reported = page.returned.size();
    }
    return fresh;
  }

  private static void collect(View view, List<Object[]> found, boolean onScreenOnly) {
    if (view.getVisibility() != View.VISIBLE) return;
    if (view.getImportantForAccessibility() == View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS) return;
    Rect rect = new Rect();
    boolean onScreen = view.getGlobalVisibleRect(rect);
    String text = label(view);
    if (text != null && (onScreen || !onScreenOnly)) {
      int[] at = new int[2];
      view.getLocationOnScreen(at);
      found.add(new Object[] {at, text, view});
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int index = 0; index < group.getChildCount(); index++) collect(group.getChildAt(index), found, onScreenOnly);
    }
  }

  private static String label(View view) {
    List<String> parts = new ArrayList<>();
    if (view instanceof TextView) {
      CharSequence value = ((TextView) view).getText();
      if (value != null && value.length() > 0) parts.add(value.toString());
      else if (view instanceof EditText) parts.add("[" + (((TextView) view).getHint() == null ? "" : ((TextView) view).getHint()) + "]");
    }
    CharSequence description = view.getContentDescription();
    if (description != null && description.length() > 0 && !parts.contains(description.toString())) parts.add("(" + description + ")");
    return parts.isEmpty() ? null : String.join(" ", parts);
  }

  /**
   * The first shown view, topmost window first, whose text or description (or hint or label, for
   * fields) is text; on screen before off screen, and one that can be tapped before one that
   * cannot (a heading that reads as its button). A field without a hint, description or label is
   * found as the first field after the view showing text.
   */
  private View view(String text, boolean field) {
    List<View> roots = windows(activity);
    for (int index = roots.size() - 1; index >= 0; index--) {
      List<Object[]> found = new ArrayList<>();
      collect(roots.get(index), found, false);
      List<Object[]> ordered = new ArrayList<>(found);
      ordered.sort((a, b) -> ((int[]) a[0])[1] != ((int[]) b[0])[1] ? Integer.compare(((int[]) a[0])[1], ((int[]) b[0])[1])
          : Integer.compare(((int[]) a[0])[0], ((int[]) b[0])[0]));
      found.sort((a, b) -> Boolean.compare(!((View) a[2]).getGlobalVisibleRect(new Rect()), !((View) b[2]).getGlobalVisibleRect(new Rect())));
      found.sort((a, b) -> Boolean.compare(!tappable((View) a[2]), !tappable((View) b[2])));
      for (Object[] item : found) {
        View view = (View) item[2];
        if (field && !(view instanceof EditText)) {
          // A field is also found by the label that names it (setLabelFor).
          if (view instanceof TextView && ((TextView) view).getLabelFor() != View.NO_ID && text.equals(((TextView) view).getText().toString().trim())) {
            View labelled = view.getRootView().findViewById(((TextView) view).getLabelFor());
            if (labelled instanceof EditText) return labelled;
          }
          continue;
        }
        CharSequence description = view.getContentDescription();
        CharSequence value = view instanceof EditText ? ((EditText) view).getHint() : view instanceof TextView ? ((TextView) view).getText() : null;
        if (text.equals(description == null ? null : description.toString().trim()) || text.equals(value == null ? null : value.toString().trim())) return view;
      }
      if (!field) continue;
      boolean labelled = false;
      for (Object[] item : ordered) {
        View view = (View) item[2];
        if (labelled && view instanceof EditText) return view;
        labelled |= !(view instanceof EditText) && view instanceof TextView && text.equals(((TextView) view).getText().toString().trim());
      }
    }
    throw new AssertionError("no view shows \"" + text + "\" on:\n" + screen());
  }

  private static boolean tappable(View view) {
    for (View at = view; at != null; at = at.getParent() instanceof View ? (View) at.getParent() : null) {
      if (at.isClickable() || at.getParent() instanceof AdapterView) return true;
    }
    return false;
  }

  static <T> T find(View view, Class<T> type) {
    if (type.isInstance(view)) return type.cast(view);
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int index = 0; index < group.getChildCount(); index++) {
        T found = find(group.getChildAt(index), type);
        if (found != null) return found;
      }
    }
    return null;
  }

  // ---- time -----------------------------------------------------------------------------------

  /** One frame: the main looper runs what is due while the clock moves as real time does. */
  private void tick() {
    try { Thread.sleep(16); } catch (InterruptedException stop) { Thread.currentThread().interrupt(); }
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
  }

  /** Waits, bounded in time, until the screen stops changing and the stub is idle. */
  void settle() {
    long end = System.currentTimeMillis() + 15_000;
    String last = null;
    int stable = 0;
    // A running animation, such as a screen sliding out before the next one opens, asks for a
    // longer calm (an endless one then costs only that).
    while (System.currentTimeMillis() < end && stable < (AnimationHandler.getAnimationCount() > 0 ? 40 : 12)) {
      tick();
      String now = screen() + "\u0000" + page.returned.size();
      stable = now.equals(last) && stub.idle() && shadowOf(Looper.getMainLooper()).isIdle() ? stable + 1 : 0;
      last = now;
    }
  }

  /** Files picked for the app and documents it saves, by path, as a document provider serves them. */
  public static final class Picked extends ContentProvider {
    static final String AUTHORITY = "com.evrilio.preview.test.files";
    static final List<File> files = new ArrayList<>();

    static synchronized Uri uri(File file) {
      files.add(file.getAbsoluteFile());
      return Uri.parse("content://" + AUTHORITY + "/" + (files.size() - 1) + "/" + Uri.encode(file.getName()));
    }

    /** A created document's address: content://AUTHORITY/document/INDEX. */
    static synchronized Uri document(File file) {
      files.add(file.getAbsoluteFile());
      return Uri.parse("content://" + AUTHORITY + "/document/" + (files.size() - 1));
    }

    private static synchronized File file(Uri uri) {
      List<String> path = uri.getPathSegments();
      return files.get(Integer.parseInt(path.get(path.get(0).equals("document") ? 1 : 0)));
    }

    @Override public boolean onCreate() { return true; }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) {
      File file = file(uri);
      String[] columns = projection == null ? new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE} : projection;
      MatrixCursor cursor = new MatrixCursor(columns);
      Object[] row = new Object[columns.length];
      for (int index = 0; index < columns.length; index++) {
        row[index] = OpenableColumns.DISPLAY_NAME.equals(columns[index]) ? file.getName()
            : OpenableColumns.SIZE.equals(columns[index]) ? (Object) file.length() : null;
      }
      cursor.addRow(row);
      return cursor;
    }

    @Override public String getType(Uri uri) {
      String name = file(uri).getName();
      String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
      String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
      return type != null ? type : extension.equals("jpg") ? "image/jpeg" : extension.equals("png") ? "image/png"
          : extension.equals("pdf") ? "application/pdf" : extension.equals("webp") ? "image/webp"
          : extension.equals("txt") ? "text/plain" : "application/octet-stream";
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
      return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override public int delete(Uri uri, String selection, String[] arguments) {
      return file(uri).delete() ? 1 : 0;
    }

    @Override public Uri insert(Uri uri, ContentValues values) { return null; }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) { return 0; }
  }
}
