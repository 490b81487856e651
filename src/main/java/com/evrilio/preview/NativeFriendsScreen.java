/*
 * Builds a full-screen Android view for the contacts list and the add-friend flow, drawn in code
 * and repainted from a Memory object that can outlive the view. Reads run on a single-thread reads
 * executor, covering the session check, friend pages, lookups, QR photo decoding and QR export.
 * The contact directory has its own executor, and friend writes run on a writes executor. Each
 * task posts its result back to the UI thread, where generation counters and the current cookie
 * decide whether the result is still wanted. The host drives the lifecycle through activate,
 * refresh, pause, the return methods and close, and receives navigation and saved state through
 * the Listener; every HTTP request here goes through json.
 */
package com.evrilio.preview;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.PathInterpolator;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeFriendsScreen extends FrameLayout implements NativePrimaryPanel {
  /**
   * Host callbacks. state receives the saved scroll, focus and directory detail, and returned
   * receives navigation actions with the same detail plus an action and optional id. The two
   * choose methods ask the host to open a photo picker or a save destination; the answers come
   * back through qrImageChosen and qrDestination.
   */
  interface Listener {
    void state(JSONObject detail);

    void returned(JSONObject detail);

    void chooseQrImage();

    void chooseQrDestination(String id, String fileName);
  }

  /**
   * Screen state that survives recreation of the view via retain(). It is tied to one account,
   * session and cookie triple, and bind wipes everything when a different identity arrives.
   * changed is the one callback a live screen installs, so a background write that finishes
   * elsewhere can repaint whichever screen holds this object.
   */
  static final class Memory {
    private String account = "";
    private String session = "";
    private String cookie = "";
    private String accountInput = "";
    private String codeInput = "";
    private String tool = "";
    private String notice = "";
    /**
     * Relationship rows from the friends endpoint, kept unique by id in load. next is the cursor
     * for the following page, or null when the server reported no more pages.
     */
    private final List<NativeFriendsData.Relationship> rows = new ArrayList<>();
    private String next;
    private NativeFriendsData.Lookup lookup;
    private NativeFriendsData.Code code;
    /**
     * The pending friend write. While it is non-null, polling, directory loads and most inputs
     * stop. It is kept after a write whose outcome is unknown, so the user can resubmit exactly
     * the same request.
     */
    private Attempt attempt;
    private String directoryQuery = "";
    private String directoryFilter = "all";
    private String directoryCursor;
    private boolean directoryLoaded;
    private final List<NativeFriendsData.Contact> directoryRows = new ArrayList<>();
    /**
     * Query and filter of the last directory response that was applied. currentDirectory compares
     * them with the live query and filter, so a row from an older search cannot be opened.
     */
    private String directoryEcho = "";
    private String directoryEchoFilter = "all";
    /**
     * How many directory rows a fresh non-silent load asks for. It starts at 25, and each success
     * raises it to the loaded count, so a reload refills the list to the same length.
     */
    private int directoryDesired = 25;
    private Runnable changed;

    /**
     * True only when account, session and cookie all equal the owner's; a null owner never
     * matches.
     */
    private boolean matches(NativeContactScreen.Identity owner) {
      return owner != null && account.equals(owner.account) && session.equals(owner.session)
          && cookie.equals(owner.cookie);
    }

    /**
     * Drops the directory results but keeps the query and filter. The echo query is emptied and
     * the echo filter is set to the current filter along with the rows.
     */
    private void clearDirectory() {
      directoryRows.clear();
      directoryCursor = null;
      directoryLoaded = false;
      directoryDesired = 25;
      directoryEcho = "";
      directoryEchoFilter = directoryFilter;
    }

    /**
     * Resets every field, including the identity triple, to signed-out defaults; the changed
     * callback is not touched.
     */
    private void clear() {
      account = session = cookie = accountInput = codeInput = tool = notice = "";
      rows.clear();
      next = null;
      lookup = null;
      code = null;
      attempt = null;
      directoryQuery = directoryEcho = "";
      directoryFilter = directoryEchoFilter = "all";
      directoryDesired = 25;
      directoryCursor = null;
      directoryLoaded = false;
      directoryRows.clear();
    }

    /**
     * Keeps the retained state when the same identity returns. Any other owner clears everything
     * first and then adopts the owner's three values. The owner must be non-null, because it is
     * dereferenced after a failed match.
     */
    private void bind(NativeContactScreen.Identity owner) {
      if (!matches(owner)) {
        clear();
        account = owner.account;
        session = owner.session;
        cookie = owner.cookie;
      }
    }
  }

  /**
   * Fixed description of one friend write, built once so a retry sends exactly the same path,
   * method and body. busy is true on the UI thread from submit until the result arrives. unknown
   * records that the last try ended without a known result.
   */
  private static final class Attempt {
    final String localId = UUID.randomUUID().toString();
    final String action;
    final String id;
    final NativeFriendsData.Target target;
    final NativeContactScreen.Identity owner;
    final String path;
    final String method;
    final String body;
    volatile boolean busy;
    volatile boolean unknown;

    Attempt(String action, String id, NativeFriendsData.Target target,
        NativeContactScreen.Identity owner) throws JSONException {
      this.action = action;
      this.id = id;
      this.target = target;
      this.owner = owner;
      // Example: "qr" posts to /api/ops/chat/friends/qr, "request" posts to /api/ops/chat/friends,
      // and "accept" with id 42 puts to /api/ops/chat/friends/42.
      path = "/api/ops/chat/friends" + (action.equals("qr") ? "/qr"
          : action.equals("request") ? "" : "/" + id);
      method = action.equals("accept") || action.equals("reject") ? "PUT" : "POST";
      // A request sends the target's own body and QR creation sends an empty object. Accept and
      // reject send an object holding only the action; put throwing JSONException is why the
      // constructor declares it.
      body = action.equals("qr") ? "{}" : action.equals("request") ? target.body
          : new JSONObject().put("action", action).toString();
    }
  }

  /**
   * An HTTP-level refusal carrying the status and the server's error code, which is empty when the
   * body gave none. It extends IOException so it travels through the same throws clauses. Catch
   * blocks list it before IOException so it gets its own handling.
   */
  private static final class Failure extends IOException {
    final int status;
    final String code;

    Failure(int status, String code) {
      this.status = status;
      this.code = code;
    }
  }

  /**
   * Callback for text edits made in field; it receives the full current text.
   */
  private interface Change {
    void accept(String value);
  }

  /**
   * Pairs one QR save request with the owner and the exact Code object it was started for. The
   * random id is echoed back through qrDestination, so an answer for another or an older request
   * is ignored.
   */
  private static final class ExportTicket {
    final String id = UUID.randomUUID().toString();
    final NativeContactScreen.Identity owner;
    final NativeFriendsData.Code code;

    ExportTicket(NativeContactScreen.Identity owner, NativeFriendsData.Code code) {
      this.owner = owner;
      this.code = code;
    }
  }

  final NativeFriendsRoute route;
  private final Listener listener;
  private final Typeface font;
  private final Activity activity;
  private final Uri origin;
  private final Memory memory;
  /**
   * Theme colours chosen once in the constructor from route.light.
   */
  private final int background, strong, muted, line, panel;
  private final int yellow = Color.rgb(252, 213, 53);
  private final LinearLayout page, head, body, footer;
  private final TextView feedback, retry;
  private final ScrollView scroll;
  /**
   * Focusable controls by key, used to restore focus after repaints and saved-state restoration.
   * The back and retry keys belong to the header and footer and survive paint. Directory keys are
   * removed whenever the directory list is rebuilt.
   */
  private final Map<String, View> controls = new LinkedHashMap<>();

  /**
   * The verified signed-in identity. It is set only after a load whose session matched the cookie
   * used, and it is null while signed out or before the first load finishes.
   */
  private NativeContactScreen.Identity actor;
  /**
   * Saved state to reapply once the first load confirms the same account. It is cleared as soon as
   * that load considers it, or when the user touches the scroll view.
   */
  private NativeFriendsData.State restore;
  /**
   * UI-thread flags. loading, finding and directoryLoading prevent overlapping reads of each kind.
   * returning and settling block interaction while the host navigates away. restoring suppresses
   * state publishing until restorePosition has applied the saved offset.
   */
  private boolean loading, finding, returning, painting, backPending, foreground = true,
      active, backgroundReady, settling, directoryLoading,
      directoryAvailable, directoryOnlineFilter, directoryBusinessSearch,
      presenceSupported,
      directoryPresenceFresh, restoring, deferredPaint, codeVerified,
      guestVerified, choosingImage;
  /**
   * Volatile because json and readBytes read it on worker threads to abandon work after close.
   */
  private volatile boolean closed;
  private long nextDirectoryPresenceAt;
  /**
   * Each counter is captured when work starts and compared when its result is posted, so bumping
   * one retires every request of that kind in flight. generation covers load and lookupGeneration
   * covers lookups and photo reads. directoryGeneration covers directory queries and
   * directoryRender the deferred focus restore of paintDirectory.
   */
  private int generation, lookupGeneration, directoryGeneration, directoryRender;
  /**
   * Guards QR image and export work. It is volatile because assetCurrent reads it on the reads
   * executor in the middle of an export.
   */
  private volatile int assetGeneration;
  private ExportTicket exportTicket;
  private LinearLayout result;
  private ImageView qrView;
  private Bitmap qrBitmap;
  /**
   * Scroll offset in density-independent units, published as state; restoreOffset is the saved
   * value to scroll back to.
   */
  private double offset, restoreOffset;
  private String focus = "", problem = "", verifiedCookie = "";

  /**
   * Single-thread executors run their tasks one at a time in submission order. close interrupts
   * reads with shutdownNow but only calls shutdown on writes, so a queued or running write still
   * completes.
   */
  private final ExecutorService reads =
      Executors.newSingleThreadExecutor(), writes =
      Executors.newSingleThreadExecutor();
  /**
   * Open read connections, tracked so pause, close and invalidateReads can disconnect them. json
   * never adds write connections here.
   */
  private final Set<HttpURLConnection> reading = Collections.newSetFromMap(new ConcurrentHashMap<>());
  private final ExecutorService directoryReads =
      Executors.newSingleThreadExecutor();
  private final Set<HttpURLConnection> directoryReading =
      Collections.newSetFromMap(new ConcurrentHashMap<>());
  private final PathInterpolator easing = new PathInterpolator(0.22f, 0.74f, 0.24f, 1f);
  private LinearLayout directoryFilters, directoryResults;
  private String directoryProblem = "";
  /**
   * Debounced directory query. changeDirectory posts it 250 ms after a query or filter change, and
   * cancelDirectory removes it.
   */
  private final Runnable directorySearch = () -> loadDirectory(false, false);
  private final Runnable stateNotice = this::publishState;
  /**
   * Background refresh loop that reschedules itself every 4.5 seconds while the screen is visible.
   * It stops rescheduling once closed, inactive, backgrounded or returning, and activate, refresh
   * and returnKept restart it.
   */
  private final Runnable poll = new Runnable() {
    public void run() {
      if (closed || !active || !foreground || returning) return;
      boolean input = hasFocusedInput();
      // Nothing is polled while a friend write is pending, so the list cannot change under an
      // unconfirmed result.
      if (!busy() && memory.attempt == null) {
        // The relationship reload is skipped while a text field has focus, to avoid repainting
        // under the keyboard. On the add view it runs only when a QR code is held, which lets load
        // re-verify that code.
        if (!input && (route.view.equals("contacts") || memory.code != null)) {
          load(false, true);
        }
        // Directory polling stops after an invalid_cursor problem until the user searches again.
        // With a focused field it still runs when presence is supported, but the 30-second stamp
        // limits it to about once every 30 seconds.
        if (directoryAvailable && !directoryProblem.equals("invalid_cursor")
            && (!input || presenceSupported && SystemClock.elapsedRealtime()
            >= nextDirectoryPresenceAt)) {
          nextDirectoryPresenceAt = SystemClock.elapsedRealtime() + 30_000L;
          loadDirectory(false, true);
        }
      }
      postDelayed(this, 4_500L);
    }
  };
  private final Runnable memoryChanged = this::memoryUpdated;

  /**
   * Builds the fixed chrome of header, scroll body and footer once; paint fills the body later. A
   * retained Memory is reused when given, and this screen installs its memoryChanged callback on
   * it.
   */
  NativeFriendsScreen(
      Activity context, Uri gateway, NativeFriendsRoute boundary,
      NativeFriendsData.State state, Memory retained, Listener owner) {
    super(context);
    activity = context;
    origin = gateway;
    route = boundary;
    restore = state;
    listener = owner;
    memory = retained == null ? new Memory() : retained;
    memory.changed = memoryChanged;
    // The framework's saved view state is disabled; position and focus come back from the State
    // passed in instead.
    setSaveEnabled(false);
    font =
        Typeface.createFromAsset(activity.getAssets(), "InterVariable.ttf");
    background = Color.parseColor(route.light ? "#ffffff" : "#181a20");
    strong = Color.parseColor(route.light ? "#1e2329" : "#ffffff");
    muted = Color.parseColor(route.light ? "#667080" : "#969eac");
    line = Color.parseColor(route.light ? "#eaecef" : "#303743");
    panel = Color.parseColor(route.light ? "#f5f5f5" : "#252a33");
    setBackgroundColor(background);

    page = new DragPage();
    page.setOrientation(LinearLayout.VERTICAL);
    page.setBackgroundColor(background);
    addView(page, new FrameLayout.LayoutParams(-1, -1));

    head = row();
    head.setGravity(Gravity.CENTER_VERTICAL);
    head.setPadding(dp(8), dp(3), dp(16), dp(3));
    head.setMinimumHeight(dp(52));
    page.addView(head, new LinearLayout.LayoutParams(-1, -2));
    FrameLayout arrow = new FrameLayout(activity);
    arrow.addView(
        icon("no1_thread_main_back", strong),
        new FrameLayout.LayoutParams(dp(20), dp(20), Gravity.CENTER));
    bind(arrow, "back", copy("返回", "Back"), this::backAction);
    head.addView(arrow, new LinearLayout.LayoutParams(dp(44), dp(44)));
    TextView title =
        text(
            copy(
                route.view.equals("contacts") ? "联系人" : "添加好友",
                route.view.equals("contacts") ? "Contacts" : "Add friend"),
            17,
            700,
            strong,
            23);
    if (Build.VERSION.SDK_INT >= 28) title.setAccessibilityHeading(true);
    head.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
    TextView refresh = button(copy("刷新", "Refresh"), false);
    bind(
        refresh,
        "retry",
        copy("刷新联系人", "Refresh contacts"),
        () -> load(false, false));
    head.addView(refresh, new LinearLayout.LayoutParams(-2, dp(44)));

    View divider = new View(activity);
    divider.setBackgroundColor(line);
    page.addView(divider, new LinearLayout.LayoutParams(-1, dp(1)));

    scroll = new ScrollView(activity);
    scroll.setFillViewport(true);
    body = column();
    body.setPadding(dp(16), dp(16), dp(16), dp(24));
    scroll.addView(body, new FrameLayout.LayoutParams(-1, -2));
    page.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
    // Scroll positions are stored in dp so they restore across density changes. Publishing is
    // debounced by 120 ms, and scrolls made by restoration itself are ignored.
    scroll.setOnScrollChangeListener(
        (view, x, y, oldX, oldY) -> {
          if (restoring) return;
          offset = (double) y / getResources().getDisplayMetrics().density;
          removeCallbacks(stateNotice);
          postDelayed(stateNotice, 120);
        });
    // Any touch cancels pending restoration. While returning, the listener returns true and
    // consumes touches, so the list cannot be scrolled.
    scroll.setOnTouchListener(
        (view, event) -> {
          if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            restoring = false;
            restore = null;
          }
          return returning;
        });

    footer = column();
    footer.setPadding(dp(16), dp(5), dp(16), dp(10));
    feedback = text("", 13, 400, muted, 20);
    feedback.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    footer.addView(feedback, new LinearLayout.LayoutParams(-1, -2));
    retry = button(copy("重试", "Retry"), false);
    retry.setOnClickListener(view -> load(false, false));
    footer.addView(retry, new LinearLayout.LayoutParams(-1, -2));
    page.addView(footer, new LinearLayout.LayoutParams(-1, -2));
    notice(copy("正在读取…", "Loading…"), false);
  }

  /**
   * Installed as memory.changed. A write that finishes while its own screen is closed or hidden
   * calls it, so whichever live screen now holds the Memory repaints with the result and notice.
   */
  private void memoryUpdated() {
    if (closed || !active || !foreground || returning) return;
    paint();
    notice(memory.notice, false);
  }

  /**
   * Hands the state to the host so a later screen can be constructed with it.
   */
  public Memory retain() {
    return memory;
  }

  @Override
  public void activate() {
    if (closed || active) return;
    active = true;
    load(false, false);
    postDelayed(poll, 4_500);
  }

  @Override
  public void refresh() {
    foreground = true;
    if (!closed && active && !returning && !busy()) load(false, false);
    removeCallbacks(poll);
    postDelayed(poll, 4_500);
  }

  @Override
  public void pause() {
    foreground = false;
    directoryPresenceFresh = false;
    NativePresence.hideDots(this);
    cancelDirectory();
    clearOnlineDirectory();
    generation++;
    lookupGeneration++;
    assetGeneration++;
    codeVerified = false;
    clearQrImage();
    finding = loading = backgroundReady = false;
    page.animate().cancel();
    page.setTranslationX(0);
    setBackgroundColor(background);
    removeCallbacks(poll);
    for (HttpURLConnection connection : reading) connection.disconnect();
    publishState();
  }

  @Override
  public void close() {
    if (closed) return;
    clearOnlineDirectory();
    closed = true;
    cancelDirectory();
    directoryReads.shutdownNow();
    generation++;
    lookupGeneration++;
    assetGeneration++;
    exportTicket = null;
    choosingImage = false;
    clearQrImage();
    removeCallbacks(poll);
    removeCallbacks(stateNotice);
    page.animate().cancel();
    animate().cancel();
    for (HttpURLConnection connection : reading) connection.disconnect();
    reads.shutdownNow();
    writes.shutdown();
    if (memory.changed == memoryChanged) memory.changed = null;
    actor = null;
    restore = null;
  }

  @Override
  public void fontScaleChanged() {
    NativeAccountScreen.refreshTextMetrics(this);
    reflow();
  }

  @Override
  public void reflow() {
    int y = scroll.getScrollY();
    page.requestLayout();
    post(
        () -> {
          if (!closed) scroll.scrollTo(0, y);
        });
  }

  @Override
  public boolean back() {
    backAction();
    return true;
  }

  /**
   * Page container that turns a rightward horizontal drag into a back gesture. Interception is
   * possible only when the backdrop behind is ready, the cookie is verified, no write is pending,
   * nothing is returning or settling, and the touch started outside any interactive control.
   */
  private class DragPage extends LinearLayout {
    float startX, startY;
    boolean possible, dragging;

    DragPage() {
      super(activity);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
      int action = event.getActionMasked();
      if (action == MotionEvent.ACTION_DOWN) {
        animate().cancel();
        startX = event.getRawX();
        startY = event.getRawY();
        dragging = false;
        possible =
            backgroundReady
                && safeScope()
                && memory.attempt == null
                && !returning
                && !settling
                && foreground
                && !interactive(this, event.getX(), event.getY());
      } else if (event.getPointerCount() > 1
          || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
        possible = false;
      } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && possible) {
        float x = event.getRawX() - startX;
        float y = Math.abs(event.getRawY() - startY);
        // The drag is dropped on a leftward move past 10 dp, or a vertical move past 10 dp that is
        // at least as large as the horizontal one. It takes over once the drag reaches 12 dp right
        // and is at least 1.4 times the vertical travel. Example: 15 dp right and 8 dp down gives
        // 15 ≥ 11.2, so the drag starts.
        if (x < -dp(10) || y > dp(10) && y >= x) possible = false;
        else if (x >= dp(12) && x >= y * 1.4f) {
          dragging = true;
          return true;
        }
      }
      return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
      if (!dragging) return super.onTouchEvent(event);
      // The translation follows the finger but is clamped between 0 and the page width.
      float x = Math.max(0, event.getRawX() - startX);
      float y = Math.abs(event.getRawY() - startY);
      if (event.getActionMasked() == MotionEvent.ACTION_MOVE
          && event.getPointerCount() == 1) {
        setTranslationX(Math.min(getWidth(), x));
        return true;
      }
      // Other events while dragging, such as a second pointer going down, are swallowed until the
      // gesture ends.
      if (event.getActionMasked() != MotionEvent.ACTION_UP
          && event.getActionMasked() != MotionEvent.ACTION_CANCEL
          && event.getPointerCount() <= 1) return true;
      // Completing needs a single-pointer lift at least 68 dp to the right, with horizontal travel
      // at least 1.5 times the vertical. Otherwise the page animates back, instantly when system
      // animations are off. Example: 80 dp right and 60 dp down fails, since 80 < 90.
      boolean complete =
          event.getActionMasked() == MotionEvent.ACTION_UP
              && event.getPointerCount() == 1
              && x >= dp(68)
              && x >= y * 1.5f;
      dragging = possible = false;
      if (complete) backAction();
      else
        animate()
            .translationX(0)
            .setDuration(ValueAnimator.areAnimatorsEnabled() ? 190 : 0)
            .setInterpolator(easing)
            .start();
      return true;
    }
  }

  /**
   * While a write runs, leaving is deferred, and backPending makes a successful write leave on its
   * own. During a return in progress the same gesture sends refresh, the same action as the
   * footer's Cancel button.
   */
  private void backAction() {
    if (busy()) {
      backPending = true;
      notice(
          copy(
              "正在提交，请等待本次结果。", "Submitting. Wait for this result before leaving."),
          false);
      return;
    }
    action(returning ? "refresh" : "back", null);
  }

  @Override
  public void awaitReturn(String reason) {
    returning = true;
    cancelDirectory();
    clearOnlineDirectory();
    generation++;
    lookupGeneration++;
    assetGeneration++;
    exportTicket = null;
    choosingImage = false;
    clearQrImage();
    finding = loading = false;
    removeCallbacks(poll);
    for (HttpURLConnection connection : reading) connection.disconnect();
    enabled(body, false);
    enabled(head, false);
    notice(copy("正在准备页面…", "Preparing page…"), false);
    retry.setText(copy("取消", "Cancel"));
    retry.setVisibility(View.VISIBLE);
    retry.setOnClickListener(view -> action("refresh", null));
  }

  @Override
  public void returnKept() {
    if (closed) return;
    settling = returning = false;
    backgroundReady = false;
    setTranslationX(0);
    page.setTranslationX(0);
    setBackgroundColor(background);
    enabled(head, true);
    retry.setText(copy("重试", "Retry"));
    paint();
    load(false, false);
    removeCallbacks(poll);
    postDelayed(poll, 4_500);
  }

  @Override
  public void returnFailed(Runnable retryAction) {
    if (closed) return;
    settling = returning = false;
    enabled(head, true);
    retry.setText(copy("重试", "Retry"));
    paint();
    notice(copy("暂时无法打开，请重试。", "Could not open this page. Retry."), true);
    // Set after notice, because notice always resets the listener to a plain reload.
    retry.setOnClickListener(view -> retryAction.run());
  }

  @Override
  public void finishReturn(boolean backward, Runnable endAction) {
    settling = true;
    page.animate().cancel();
    setTranslationX(getTranslationX() + page.getTranslationX());
    page.setTranslationX(0);
    animate()
        .translationX(backward ? -getWidth() : getWidth())
        .setDuration(ValueAnimator.areAnimatorsEnabled() ? 220 : 0)
        .setInterpolator(easing)
        .withEndAction(endAction)
        .start();
  }

  /**
   * The host reports that the page behind is drawn. Only then can the screen become transparent
   * and accept a swipe back.
   */
  public void backgroundRefreshed() {
    if (closed || !foreground || returning) return;
    backgroundReady = true;
    refreshBackdrop();
  }

  /**
   * True when the current cookie is the one last verified, either for the signed-in actor or for a
   * confirmed guest.
   */
  private boolean safeScope() {
    return actor != null && actor.cookie.equals(cookie())
        || guestVerified && verifiedCookie.equals(cookie());
  }

  /**
   * Shows the page behind only when it is ready, the cookie is verified and no write is pending;
   * otherwise it paints the opaque background.
   */
  private void refreshBackdrop() {
    setBackgroundColor(backgroundReady && safeScope() && memory.attempt == null
        ? Color.TRANSPARENT : background);
  }

  private boolean busy() {
    return memory.attempt != null && memory.attempt.busy;
  }

  /**
   * Stops every read so a write can start without a read result replacing the list afterwards.
   */
  private void invalidateReads() {
    cancelDirectory();
    generation++;
    lookupGeneration++;
    finding = loading = false;
    for (HttpURLConnection connection : reading) connection.disconnect();
  }

  /**
   * Reloads the session and, on the contacts view, the relationship pages, then applies the result
   * on the UI thread. appendMore continues from memory.next. silent, used by polling, keeps the
   * current list length and repaints only when something changed. Calls made while a load runs or
   * a write is busy are ignored, as is appendMore with no next cursor.
   */
  private void load(boolean appendMore, boolean silent) {
    if (closed || returning || !active || !foreground || loading || busy() || appendMore && memory.next == null) return;
    loading = true;
    int current = ++generation;
    String scope = cookie();
    String cursor = appendMore ? memory.next : null;
    // Silent reloads fetch as many rows as are shown, so the list does not shrink; non-silent
    // loads ask for 25. Example: with 60 rows shown, desired is 60 and the first page asks for
    // min(100, 60).
    int desired = silent ? Math.max(25, memory.rows.size()) : 25;
    if (!silent) notice(copy("正在读取联系人…", "Loading contacts…"), false);
    // A cookie that changed since the actor was verified wipes private state before the request
    // starts.
    if (actor != null && !actor.cookie.equals(scope)) clearPrivate();
    // Captured so a failed result clears only the code that was being verified, not one created
    // meanwhile.
    NativeFriendsData.Code verifyingCode = memory.code;
    reads.execute(
        () -> {
          String failure = "unavailable";
          NativeContactScreen.Identity loaded = null;
          boolean verified = false, chatContacts = false, chatBusiness = false,
              chatPresence = false, chatOnline = false;
          List<NativeFriendsData.Relationship> loadedRows = new ArrayList<>();
          String loadedNext = null;
          try {
            // The session check sends only the cookie, with no account headers, so the server
            // reports whom the cookie belongs to.
            JSONObject session = json(
                "/api/ops/session", "GET",
                new NativeContactScreen.Identity("", "", scope, false), null, false);
            loaded = parseIdentity(session, scope);
            chatContacts = hasFeature(session, "chatContacts");
            // Business search and the online filter both require the contacts feature, and the
            // online filter also requires presence.
            chatBusiness = chatContacts
                && hasFeature(session, "chatContactBusinessSearch");
            chatPresence = hasFeature(session, "chatPresence");
            chatOnline = chatContacts && chatPresence
                && hasFeature(session, "chatContactOnlineFilter");
            // Guests and the add-friend view skip the relationship pages.
            if (!loaded.account.isEmpty() && route.view.equals("contacts")) {
              Set<String> seen = new HashSet<>();
              String before = cursor;
              while (true) {
                Uri.Builder builder = Uri.parse("/api/ops/chat/friends")
                    .buildUpon()
                    .appendQueryParameter(
                        "limit",
                        String.valueOf(Math.min(100, desired - loadedRows.size())));
                if (before != null) builder.appendQueryParameter("before", before);
                JSONObject object = json(builder.toString(), "GET", loaded, null, false);
                NativeFriendsData.Page page = new NativeFriendsData.Page(object);
                // A cursor equal to the one just sent, or a row id already seen, aborts the whole
                // load as unavailable instead of paging without end.
                if (page.next != null && page.next.equals(before))
                  throw new JSONException("Nonadvancing cursor");
                for (NativeFriendsData.Relationship row : page.rows) {
                  if (!seen.add(row.id)) throw new JSONException("Duplicate page");
                  loadedRows.add(row);
                }
                before = page.next;
                // Non-silent loads fetch one page. Silent loads keep paging until desired rows
                // arrive or the cursor ends. Example: desired 130 asks for 100, then 30.
                if (!silent || before == null || loadedRows.size() >= desired) break;
              }
              loadedNext = before;
            }
            // A held QR code is re-checked only when the loaded identity still equals the Memory
            // owner.
            if (verifyingCode != null && !loaded.account.isEmpty()
                && memory.matches(loaded)) {
              verifyCode(loaded, verifyingCode);
              verified = true;
            }
            // A second session check after the data arrives; a changed session becomes a sign-in
            // failure.
            verify(loaded, false);
            failure = "";
          } catch (Failure reason) {
            // A 401 or 403 drops the identity so the UI signs out. Other failures keep whatever
            // identity was parsed, which is still null if the first session call failed; the UI
            // then shows that error without an account.
            failure = reason.code.isEmpty() ? "http_" + reason.status : reason.code;
            loaded = reason.status == 401 || reason.status == 403 ? null : loaded;
          } catch (IOException | JSONException ignored) {
            failure = "unavailable";
          }
          boolean verifiedResult = verified;
          NativeContactScreen.Identity result = loaded;
          String resultFailure = failure;
          boolean resultChat = chatContacts, resultBusiness = chatBusiness,
              resultPresence = chatPresence, resultOnline = chatOnline;
          String resultNext = loadedNext;
          post(
              () -> {
                // Stale results are dropped. If the cookie changed during the request, a fresh
                // load in the same mode runs instead.
                if (closed || !foreground || returning || current != generation) return;
                loading = false;
                if (!scope.equals(cookie())) {
                  load(false, silent);
                  return;
                }
                // Without an identity, the sign-in error codes 401, 403 and forbidden collapse to
                // sign_in_required before painting.
                if (result == null) {
                  clearPrivate();
                  problem =
                      resultFailure.matches("sign_in_required|http_401|http_403|forbidden")
                          ? "sign_in_required" : resultFailure;
                  paint();
                  notice(errorMessage(problem), false);
                } else if (result.account.isEmpty()) {
                  // For a guest, the swipe backdrop stays ready only if no account was shown
                  // before and the cookie is unchanged or not yet verified.
                  boolean retainedHome = actor == null
                      && (verifiedCookie.isEmpty()
                          || verifiedCookie.equals(scope))
                      && backgroundReady;
                  clearPrivate();
                  guestVerified = true;
                  verifiedCookie = scope;
                  backgroundReady = retainedHome;
                  problem = "signed_out";
                  paint();
                  refreshBackdrop();
                  notice(errorMessage(problem), false);
                } else {
                  boolean sameAccount =
                      actor != null && actor.same(result);
                  // A different account retires QR work, the export ticket and code verification.
                  if (!sameAccount) {
                    assetGeneration++;
                    exportTicket = null;
                    choosingImage = false;
                    codeVerified = false;
                    clearQrImage();
                  }
                  if (actor != null && !sameAccount) backgroundReady = false;
                  // Capability changes force a repaint even on silent polls.
                  boolean capabilitiesChanged =
                      directoryAvailable != resultChat
                          || directoryBusinessSearch != resultBusiness
                          || presenceSupported != resultPresence
                          || directoryOnlineFilter != resultOnline;
                  directoryOnlineFilter = resultOnline;
                  directoryAvailable = resultChat;
                  directoryBusinessSearch = resultBusiness;
                  presenceSupported = resultPresence;
                  // Presence dots and online results are hidden when presence is unsupported or
                  // any part of the load failed.
                  if (!resultPresence || !resultFailure.isEmpty()) {
                    directoryPresenceFresh = false;
                    NativePresence.hideDots(directoryResults);
                    clearOnlineDirectory();
                  }
                  // bind clears Memory first when the identity differs from the retained one.
                  memory.bind(result);
                  actor = result;
                  guestVerified = false;
                  verifiedCookie = scope;
                  if (!sameAccount) {
                    offset = 0;
                    focus = "";
                  }
                  // Saved state applies only to the same account. A saved query or filter that
                  // differs from Memory discards the retained rows. directoryDesired is set to the
                  // saved loaded count, so the list refills to its old length before the offset is
                  // restored.
                  if (restore != null) {
                    if (restore.matches(actor)) {
                      focus = restore.focus;
                      restoreOffset = restore.scroll;
                      if (!memory.directoryQuery.equals(restore.directoryQuery)
                          || !memory.directoryFilter.equals(restore.directoryFilter)) {
                        memory.directoryRows.clear();
                        memory.directoryCursor = null;
                        memory.directoryLoaded = false;
                      }
                      memory.directoryQuery = restore.directoryQuery;
                      memory.directoryFilter = restore.directoryFilter;
                      memory.directoryDesired =
                          Math.max(25, restore.directoryLoadedCount);
                      if (route.view.equals("add-friend") && focus.equals("scanner"))
                        memory.tool = "scan";
                      restoring = true;
                    }
                    restore = null;
                  }
                  resetUnsupportedOnline();
                  paintDirectoryFilters();
                  problem = resultFailure;
                  boolean contentChanged = false;
                  // contentChanged compares the received rows and cursor with what is shown. Rows
                  // are merged by id, so an append never duplicates one already listed.
                  if (resultFailure.isEmpty() && route.view.equals("contacts")) {
                    contentChanged = appendMore
                        || !sameRows(memory.rows, loadedRows)
                        || (memory.next == null
                            ? resultNext != null
                            : !memory.next.equals(resultNext));
                    if (!appendMore) memory.rows.clear();
                    Set<String> seen = new HashSet<>();
                    for (NativeFriendsData.Relationship currentRow : memory.rows) seen.add(currentRow.id);
                    for (NativeFriendsData.Relationship row : loadedRows)
                      if (seen.add(row.id)) memory.rows.add(row);
                    memory.next = resultNext;
                  }
                  boolean codeChanged = codeVerified != verifiedResult;
                  codeVerified = verifiedResult;
                  // A failed load drops the code that was being verified, unless a new code has
                  // replaced it meanwhile.
                  if (!resultFailure.isEmpty() && verifyingCode == memory.code) {
                    memory.code = null;
                    clearQrImage();
                  }
                  boolean shouldPaint = !silent || !sameAccount || contentChanged
                      || codeChanged || capabilitiesChanged
                      || !resultFailure.isEmpty();
                  // A silent repaint is postponed while a text field has focus. deferredPaint
                  // makes the next load that reaches this point repaint even if nothing else
                  // changed.
                  if (silent && hasFocusedInput() && shouldPaint) deferredPaint = true;
                  else if (shouldPaint || deferredPaint) {
                    deferredPaint = false;
                    paint();
                  }
                  // The directory is loaded when it has not loaded yet, after an account change,
                  // and on every non-silent reload.
                  if (directoryAvailable && route.view.equals("contacts")
                      && !directoryLoading
                      && (!memory.directoryLoaded || !sameAccount || !silent)) {
                    loadDirectory(false, silent);
                  }
                  refreshBackdrop();
                  restorePosition();
                  // Silent failures leave the footer message as it is.
                  if (!silent || resultFailure.isEmpty())
                    notice(
                        resultFailure.isEmpty() ? memory.notice : errorMessage(resultFailure),
                        !resultFailure.isEmpty());
                  publishState();
                }
              });
        });
  }

  /**
   * Session lookup for verify; writeScope lets it run while paused.
   */
  private NativeContactScreen.Identity identity(String scope, boolean silent)
      throws IOException, JSONException {
    JSONObject payload =
        json(
            "/api/ops/session", "GET",
            new NativeContactScreen.Identity("", "", scope, false), null, silent);
    return parseIdentity(payload, scope);
  }

  /**
   * A signed-in account without the chat or friends capability is reported as 503
   * friends_unavailable. Guests pass through with an empty account.
   */
  private NativeContactScreen.Identity parseIdentity(
      JSONObject payload, String scope) throws JSONException, Failure {
    NativeContactScreen.Identity parsed =
        NativeContactScreen.Identity.parse(payload, scope);
    if (!parsed.account.isEmpty() && (!parsed.chat || !parsed.friends))
      throw new Failure(503, "friends_unavailable");
    return parsed;
  }

  /**
   * Requires a features array in the payload. A missing one throws JSONException, which callers
   * turn into unavailable.
   */
  private boolean hasFeature(JSONObject payload, String name) throws JSONException {
    JSONArray features = payload.getJSONArray("features");
    for (int index = 0; index < features.length(); index++) {
      if (name.equals(features.get(index))) return true;
    }
    return false;
  }

  private boolean hasFocusedInput() {
    return findFocus() instanceof EditText;
  }

  /**
   * Retires directory work. It bumps both directory counters so in-flight results and deferred
   * focus restores are ignored, cancels the debounced search and disconnects directory
   * connections.
   */
  private void cancelDirectory() {
    directoryGeneration++;
    directoryRender++;
    directoryLoading = false;
    removeCallbacks(directorySearch);
    for (HttpURLConnection connection : directoryReading)
      connection.disconnect();
  }

  /**
   * Acts only on the online filter, whose results go stale when presence is hidden. Rows, cursor
   * and their controls are dropped, and focus on a removed row is cleared. Other filters keep
   * their rows.
   */
  private void clearOnlineDirectory() {
    if (!memory.directoryFilter.equals("online")) return;
    cancelDirectory();
    memory.clearDirectory();
    directoryPresenceFresh = false;
    if (directoryResults != null) directoryResults.removeAllViews();
    for (String key : new ArrayList<>(controls.keySet())) {
      if (key.startsWith("directory:") || key.equals("directory-more")
          || key.equals("directory-retry")) controls.remove(key);
    }
    if (focus.startsWith("directory:")) focus = "";
  }

  /**
   * Falls back to the all filter when supportedFilter rejects the current one, resetting results,
   * restoration and scroll to the top. It returns whether anything changed so callers know to
   * repaint.
   */
  private boolean resetUnsupportedOnline() {
    String filter =
        NativeFriendsData.supportedFilter(memory.directoryFilter, directoryOnlineFilter);
    if (filter.equals(memory.directoryFilter)) return false;
    cancelDirectory();
    memory.directoryFilter = "all";
    memory.clearDirectory();
    directoryPresenceFresh = false;
    directoryProblem = "";
    focus = "";
    restoreOffset = 0;
    offset = 0;
    restore = null;
    restoring = false;
    scroll.scrollTo(0, 0);
    return true;
  }

  /**
   * Applies a new query or filter to state and the list at once, then searches after 250 ms. Each
   * keystroke cancels the pending search, so only the last one runs.
   */
  private void changeDirectory(String query, String filter) {
    cancelDirectory();
    memory.directoryQuery = query;
    memory.directoryFilter =
        NativeFriendsData.supportedFilter(filter, directoryOnlineFilter);
    memory.clearDirectory();
    directoryPresenceFresh = false;
    directoryProblem = "";
    paintDirectory();
    publishState();
    postDelayed(directorySearch, 250);
  }

  /**
   * Queries the contact directory on its own executor. The pages sit between two session checks,
   * so results are applied only for the same account. appendMore fetches the next 25 after the
   * cursor. silentPresence refreshes the loaded rows so online dots stay current.
   */
  private void loadDirectory(
      boolean appendMore, boolean silentPresence) {
    if (closed || returning || !foreground || !active || directoryLoading
        || !directoryAvailable || !route.view.equals("contacts")
        || actor == null || memory.attempt != null
        || silentPresence && hasFocusedInput() && !presenceSupported
        || appendMore && memory.directoryCursor == null) return;
    if (resetUnsupportedOnline()) {
      paintDirectoryFilters();
      paintDirectory();
      publishState();
    }
    // directoryQuery returns null for a query it rejects. That is shown as invalid_query and no
    // request is made.
    String query = NativeFriendsData.directoryQuery(memory.directoryQuery);
    if (query == null) {
      directoryProblem = "invalid_query";
      paintDirectory();
      return;
    }
    String filter = memory.directoryFilter;
    String cursor = appendMore ? memory.directoryCursor : null;
    String language =
        directoryBusinessSearch ? (route.chinese ? "zh" : "en") : null;
    NativeContactScreen.Identity owner = actor;
    // Snapshot of the current rows. On append, their ids seed the duplicate check, and they are
    // placed before the new page when the result is applied.
    List<NativeFriendsData.Contact> knownRows = new ArrayList<>(memory.directoryRows);
    // Example: an append asks for 25; a silent refresh with 40 rows shown asks for 40; otherwise
    // directoryDesired is used.
    int pageDesired = appendMore ? 25
        : silentPresence ? Math.max(25, knownRows.size()) : memory.directoryDesired;
    int current = ++directoryGeneration;
    directoryLoading = true;
    directoryProblem = "";
    paintDirectory();
    directoryReads.execute(() -> {
      List<NativeFriendsData.Contact> loaded = new ArrayList<>();
      String failure = "unavailable";
      boolean onlineUnavailable = false;
      boolean unavailable = false;
      boolean signedOut = false;
      boolean presence = false;
      String nextCursor = cursor;
      try {
        JSONObject payload = json(
            "/api/ops/session", "GET",
            new NativeContactScreen.Identity("", "", owner.cookie, false), null, false,
            directoryReading);
        if (!owner.same(parseIdentity(payload, owner.cookie)))
          throw new Failure(401, "sign_in_required");
        if (!hasFeature(payload, "chatContacts"))
          throw new Failure(503, "contacts_unavailable");
        presence = hasFeature(payload, "chatPresence");
        if (filter.equals("online")) {
          if (!presence || !hasFeature(payload, "chatContactOnlineFilter"))
            throw new Failure(503, "online_filter_unavailable");
        }
        Set<String> receivedIds = new HashSet<>();
        Set<String> cursors = new HashSet<>();
        if (appendMore)
          for (NativeFriendsData.Contact known : knownRows)
            receivedIds.add(known.id);
        while (true) {
          // Checked on the worker thread before each page, so a superseded query stops paging.
          if (closed || !foreground || current != directoryGeneration)
            throw new IOException("Retired contacts query");
          int limit =
              Math.min(100, pageDesired - loaded.size());
          Uri.Builder builder =
              Uri.parse("/api/ops/chat/contacts").buildUpon()
                  .appendQueryParameter("q", query)
                  .appendQueryParameter("filter", filter)
                  .appendQueryParameter("limit", Integer.toString(limit));
          if (language != null) builder.appendQueryParameter("lang", language);
          if (presence) builder.appendQueryParameter("presence", "1");
          if (nextCursor != null) builder.appendQueryParameter("before", nextCursor);
          JSONObject result = json(
              builder.toString(), "GET", owner, null, false, directoryReading);
          NativeFriendsData.DirectoryPage response =
              new NativeFriendsData.DirectoryPage(result, query, filter, limit);
          for (NativeFriendsData.Contact contact : response.rows) {
            // A repeated contact, or a cursor seen before in this query, aborts as unavailable.
            if (!receivedIds.add(contact.id))
              throw new JSONException("Repeated directory contact");
            loaded.add(contact);
          }
          if (response.next != null) {
            if (response.next.equals(nextCursor) || !cursors.add(response.next))
              throw new JSONException("Nonadvancing contacts cursor");
          }
          nextCursor = response.next;
          // Appends fetch one page. Other loads page until pageDesired rows arrive or the cursor
          // ends.
          if (appendMore || nextCursor == null || loaded.size() >= pageDesired) break;
        }
        // Re-checks the session and features after paging. Presence can only turn off here, never
        // on.
        JSONObject verified = json(
            "/api/ops/session", "GET",
            new NativeContactScreen.Identity("", "", owner.cookie, false), null, false,
            directoryReading);
        if (!owner.same(parseIdentity(verified, owner.cookie)))
          throw new Failure(401, "sign_in_required");
        if (!hasFeature(verified, "chatContacts"))
          throw new Failure(503, "contacts_unavailable");
        if (presence) presence = hasFeature(verified, "chatPresence");
        if (filter.equals("online") && (!presence
            || !hasFeature(verified, "chatContactOnlineFilter"))) throw new Failure(503, "online_filter_unavailable");
        failure = "";
      } catch (Failure reason) {
        failure = reason.code.isEmpty() ? "http_" + reason.status : reason.code;
        signedOut = reason.status == 401 || reason.status == 403;
        unavailable = reason.code.equals("contacts_unavailable");
        onlineUnavailable = reason.code.equals("online_filter_unavailable");
      } catch (IOException | JSONException ignored) {
        failure = "unavailable";
      }
      boolean nextOnlineUnavailable = onlineUnavailable;
      List<NativeFriendsData.Contact> nextPage = loaded;
      String resolvedCursor = nextCursor;
      boolean nextSupport = presence;
      String resultFailure = failure;
      boolean resultUnavailable = unavailable;
      boolean resultSignedOut = signedOut;
      post(() -> {
        // Applied only if this is still the newest query for the same account, cookie, query and
        // filter.
        if (closed || !foreground || returning || current != directoryGeneration
            || actor == null || !owner.same(actor) || !owner.cookie.equals(cookie())
            || !query.equals(NativeFriendsData.directoryQuery(memory.directoryQuery))
            || !filter.equals(memory.directoryFilter)) return;
        directoryLoading = false;
        // Online dots are trusted only after a successful full reload, or any successful load of
        // the online filter.
        directoryPresenceFresh = resultFailure.isEmpty() && nextSupport
            && (!appendMore || filter.equals("online"));
        if (!resultFailure.isEmpty()) {
          NativePresence.hideDots(directoryResults);
          clearOnlineDirectory();
        }
        // The server rejected the online filter, so it is disabled, the filter falls back to all
        // and the query runs again.
        if (nextOnlineUnavailable) {
          directoryOnlineFilter = false;
          resetUnsupportedOnline();
          paintDirectoryFilters();
          paintDirectory();
          publishState();
          loadDirectory(false, false);
          return;
        }
        if (resultFailure.isEmpty()) presenceSupported = nextSupport;
        if (resultSignedOut) {
          clearPrivate();
          paint();
          notice(errorMessage("sign_in_required"), false);
          return;
        }
        if (resultUnavailable) {
          directoryAvailable = false;
          memory.directoryLoaded = false;
          paint();
          return;
        }
        directoryProblem = resultFailure;
        // On success the rows are replaced as a whole: the known rows plus the new page on append,
        // or the new rows alone.
        if (resultFailure.isEmpty()) {
          memory.directoryRows.clear();
          if (appendMore) memory.directoryRows.addAll(knownRows);
          memory.directoryRows.addAll(nextPage);
          memory.directoryCursor = resolvedCursor;
          memory.directoryLoaded = true;
          memory.directoryEcho = query;
          memory.directoryEchoFilter = filter;
          memory.directoryDesired =
              Math.max(25, memory.directoryRows.size());
        }
        paintDirectory();
        restorePosition();
        publishState();
      });
    });
  }

  /**
   * Guards opening a directory row. It is true only if the directory is usable, no write is
   * pending, the cookie and Memory still belong to the actor, the shown results answer the live
   * query and filter, and the row's id is still among them.
   */
  private boolean currentDirectory(NativeFriendsData.Contact row) {
    if (!directoryAvailable || memory.attempt != null || actor == null
        || !actor.cookie.equals(cookie()) || !memory.matches(actor)
        || !memory.directoryEcho.equals(NativeFriendsData.directoryQuery(memory.directoryQuery))
        || !memory.directoryEchoFilter.equals(memory.directoryFilter)) return false;
    for (NativeFriendsData.Contact current : memory.directoryRows)
      if (current.id.equals(row.id)) return true;
    return false;
  }

  /**
   * Adds the search field and filter tabs above the results. Each edit goes through
   * changeDirectory with the current filter.
   */
  private void directoryHeader() {
    field(
        copy("搜索联系人", "Search contacts"), "directory-query", memory.directoryQuery, 200,
        value -> changeDirectory(value, memory.directoryFilter));
    View control = controls.get("directory-query");
    if (control instanceof EditText) {
      EditText field = (EditText) control;
      field.setTextSize(14);
      field.setHint(copy(directoryBusinessSearch ? "姓名、国家/地区或主营" : "搜索联系人名称", directoryBusinessSearch ? "Name, country or business" : "Search contact names"));
    }
    directoryFilters = row();
    add(body, directoryFilters, 6);
    paintDirectoryFilters();
  }

  /**
   * Rebuilds the filter tabs; online appears only when the server supports the online filter.
   * Tapping the tab already selected does nothing.
   */
  private void paintDirectoryFilters() {
    if (directoryFilters == null) return;
    directoryFilters.removeAllViews();
    for (String key : new ArrayList<>(controls.keySet()))
      if (key.startsWith("directory-filter:")) controls.remove(key);
    String[] filters = directoryOnlineFilter
        ? new String[] {"all", "online", "locked", "open"}
        : new String[] {"all", "locked", "open"};
    for (int index = 0; index < filters.length; index++) {
      String filter = filters[index];
      String label = copy(filter.equals("all") ? "全部" : filter.equals("online") ? "在线" : filter.equals("locked") ? "待建立" : "已建立", filter.equals("all") ? "All" : filter.equals("online") ? "Online" : filter.equals("locked") ? "Not connected" : "Connected");
      LinearLayout cell = column();
      TextView label_view = text(label, 13, 600, filter.equals(memory.directoryFilter) ? strong : muted, 19);
      label_view.setGravity(Gravity.CENTER);
      label_view.setMinHeight(dp(44));
      label_view.setPadding(dp(8), 0, dp(8), 0);
      cell.addView(label_view, new LinearLayout.LayoutParams(-2, -2));
      View indicator = new View(activity);
      indicator.setBackgroundColor(yellow);
      LinearLayout.LayoutParams indicator_layout = new LinearLayout.LayoutParams(dp(18), dp(2));
      indicator_layout.gravity = Gravity.CENTER_HORIZONTAL;
      cell.addView(indicator, indicator_layout);
      indicator.setVisibility(filter.equals(memory.directoryFilter) ? View.VISIBLE : View.INVISIBLE);
      bind(cell, "directory-filter:" + filter, label, () -> {
        if (!filter.equals(memory.directoryFilter))
          changeDirectory(memory.directoryQuery, filter);
      });
      LinearLayout.LayoutParams cell_layout =
          new LinearLayout.LayoutParams(-2, -2);
      if (index > 0) cell_layout.setMarginStart(dp(8));
      directoryFilters.addView(cell, cell_layout);
    }
  }

  /**
   * Rebuilds only the directory results and leaves the rest of the body in place. After layout it
   * restores focus and scroll, unless a newer render or list replaced it or restoration is
   * running.
   */
  private void paintDirectory() {
    if (closed || directoryResults == null || !directoryAvailable) return;
    int token = ++directoryRender;
    int previousY = scroll.getScrollY();
    LinearLayout list = directoryResults;
    boolean hadFocus = directoryResults.hasFocus();
    String previous = focus;
    directoryResults.removeAllViews();
    for (String key : new ArrayList<>(controls.keySet()))
      if (key.startsWith("directory:") || key.equals("directory-more")
          || key.equals("directory-retry")) controls.remove(key);
    // Updates the tabs' selected look in place. Child 0 is the label and child 1 the indicator, as
    // paintDirectoryFilters builds them.
    String[] order = {"all", "online", "locked", "open"};
    for (String filter : order) {
      View cell = controls.get("directory-filter:" + filter);
      if (!(cell instanceof LinearLayout)) continue;
      boolean selected = filter.equals(memory.directoryFilter);
      cell.setSelected(selected);
      LinearLayout layout = (LinearLayout) cell;
      ((TextView) layout.getChildAt(0)).setTextColor(selected ? strong : muted);
      layout.getChildAt(1).setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
    }
    for (NativeFriendsData.Contact row : memory.directoryRows) {
      LinearLayout person = person(
          row.peer, row.conversationId != null,
          directoryPresenceFresh && row.online);
      String state = copy(
          row.conversationId == null ? "待建立" : "已建立",
          row.conversationId == null ? "Not connected" : "Connected");
      person.addView(
          text(state, 12, 400, muted, 17),
          new LinearLayout.LayoutParams(-2, -2));
      person.addView(icon("no1_home_chevron_right", muted), new LinearLayout.LayoutParams(dp(18), dp(18)));
      bind(person, "directory:" + row.id, contactLabel(row),
          () -> {
            // Re-checked at click time, because the results may have changed since this row was
            // drawn.
            if (currentDirectory(row)) action("open-contact", row.id);
          });
      NativePresence.describe(
          person.findViewWithTag("no1-presence-dot"), person,
          contactLabel(row), route.chinese);
      person.setEnabled(currentDirectory(row) && memory.attempt == null);
      add(list, person, 8);
    }
    // One status line, by priority: loading, invalid query, changed cursor, other error, then
    // empty result.
    String state;
    if (directoryLoading)
      state = copy("正在读取联系人…", "Loading contacts…");
    else if (directoryProblem.equals("invalid_query"))
      state = copy("搜索内容过长或格式不正确。", "The search is too long or invalid.");
    else if (directoryProblem.equals("invalid_cursor"))
      state = copy("联系人列表已更新，请重新搜索。", "The contact list changed. Search again.");
    else if (!directoryProblem.isEmpty())
      state = copy("暂时无法读取联系人，请重试。", "Contacts could not be loaded. Retry.");
    else if (memory.directoryLoaded && memory.directoryRows.isEmpty())
      state = copy(
          memory.directoryFilter.equals("online") ? "当前暂无在线联系人。" : "没有符合条件的联系人。",
          memory.directoryFilter.equals("online") ? "No contacts are online." : "No contacts match your search.");
    else state = "";
    if (!state.isEmpty())
      add(list, text(state, 13, 400, muted, 20), 10);
    // invalid_cursor offers Search again, which also resets the desired count to 25. invalid_query
    // gets no button, since retrying the same text would be rejected again.
    if (!directoryProblem.isEmpty() && !directoryProblem.equals("invalid_query")) {
      TextView recovery = button(copy(directoryProblem.equals("invalid_cursor") ? "重新搜索" : "重试", directoryProblem.equals("invalid_cursor") ? "Search again" : "Retry"), false);
      bind(recovery, "directory-retry", recovery.getText().toString(), () -> {
        if (directoryProblem.equals("invalid_cursor")) memory.directoryDesired = 25;
        loadDirectory(false, false);
      });
      add(list, recovery, 10);
    } else if (memory.directoryCursor != null) {
      String moreText = copy(directoryLoading ? "正在读取…" : "加载更多联系人", directoryLoading ? "Loading…" : "Load more contacts");
      TextView more = button(moreText, false);
      bind(more, "directory-more", more.getText().toString(), () -> loadDirectory(true, false));
      more.setEnabled(!directoryLoading && memory.attempt == null);
      add(list, more, 10);
    }
    scroll.post(() -> {
      if (closed || !foreground || returning || list != directoryResults
          || token != directoryRender || restoring) return;
      if (hadFocus) {
        View target = controls.get(previous);
        if (target != null && target.isEnabled()) target.requestFocus();
      }
      scroll.scrollTo(0, previousY);
    });
  }

  /**
   * Fails with 401 sign_in_required unless the cookie is still current and the server's session
   * matches the owner. With writeScope the check can run while paused.
   */
  private void verify(NativeContactScreen.Identity owner, boolean writeScope) throws IOException, JSONException {
    if (!owner.cookie.equals(cookie()) || !owner.same(identity(owner.cookie, writeScope)))
      throw new Failure(401, "sign_in_required");
  }

  /**
   * Drops everything tied to the signed-in account: directory, presence, QR work, Memory, restore
   * state and guest verification. It also makes the swipe backdrop opaque.
   */
  private void clearPrivate() {
    cancelDirectory();
    directoryPresenceFresh = false;
    presenceSupported = false;
    NativePresence.hideDots(this);
    directoryOnlineFilter = directoryBusinessSearch = false;
    directoryAvailable = false;
    directoryProblem = "";
    assetGeneration++;
    exportTicket = null;
    choosingImage = false;
    codeVerified = false;
    clearQrImage();
    actor = null;
    memory.clear();
    restore = null;
    restoring = false;
    offset = 0;
    focus = "";
    guestVerified = false;
    verifiedCookie = "";
    backgroundReady = false;
    setBackgroundColor(background);
  }

  /**
   * Checks that a QR code still belongs to this account by looking it up. Only a 409 self_friend
   * answer passes. A successful lookup means the code resolves to another account and is rejected;
   * any other failure propagates.
   */
  private void verifyCode(
      NativeContactScreen.Identity owner, NativeFriendsData.Code code)
      throws IOException, JSONException {
    try {
      json(
          "/api/ops/chat/friends/lookup", "POST", owner,
          new JSONObject().put("qrCode", code.text).toString(), false);
      throw new IOException("Code is not owned by this account");
    } catch (Failure expected) {
      if (expected.status != 409 || !expected.code.equals("self_friend")) throw expected;
    }
  }

  /**
   * Checks the input locally, then asks the server whom the account ID or QR text belongs to, with
   * session checks before and after.
   */
  private void lookup(String mode, String raw) {
    if (actor == null || closed || returning || memory.attempt != null) return;
    String value = NativeContactRules.trim(raw);
    NativeFriendsData.Target target;
    try {
      // A JSONException from the Target constructor is treated as malformed input and shown as a
      // hint.
      target = new NativeFriendsData.Target(mode, value);
    } catch (JSONException ignored) {
      notice(
          copy(
              mode.equals("accountId")
                  ? "请输入对方分享的完整账号 ID。"
                  : "请粘贴有效的 NO1 好友二维码内容。",
              mode.equals("accountId")
                  ? "Enter the complete account ID they shared."
                  : "Paste valid NO1 friend QR code text."),
          false);
      return;
    }
    // The user's own ID is rejected locally, without a request.
    if (mode.equals("accountId") && value.equals(actor.account)) {
      notice(errorMessage("self_friend"), false);
      return;
    }
    memory.lookup = null;
    int current = ++lookupGeneration;
    NativeContactScreen.Identity owner = actor;
    finding = true;
    paintResult();
    notice(copy("正在查找账号…", "Finding account…"), false);
    reads.execute(
        () -> {
          NativeFriendsData.Lookup loaded = null;
          String failure = "unavailable";
          boolean signOut = false;
          try {
            verify(owner, false);
            loaded =
                new NativeFriendsData.Lookup(
                    json("/api/ops/chat/friends/lookup", "POST", owner, target.body, false), target);
            verify(owner, false);
            failure = "";
          } catch (Failure reason) {
            failure = reason.code.isEmpty() ? "http_" + reason.status : reason.code;
            signOut = reason.status == 401 || reason.status == 403;
          } catch (IOException | JSONException ignored) {
            // Generic unavailable result.
          }
          NativeFriendsData.Lookup result = loaded;
          String resultFailure = failure;
          boolean loggedOut = signOut;
          post(
              () -> {
                // Ignored if a newer lookup started, the screen is hidden, or the account or
                // cookie changed.
                if (closed
                    || returning
                    || !foreground
                    || current != lookupGeneration
                    || actor == null
                    || !actor.same(owner)
                    || !owner.cookie.equals(cookie())) return;
                finding = false;
                if (loggedOut) {
                  clearPrivate();
                  paint();
                  notice(errorMessage("sign_in_required"), false);
                } else {
                  memory.lookup = result;
                  paintResult();
                  notice(resultFailure.isEmpty() ? "" : errorMessage(resultFailure), false);
                }
              });
        });
  }

  /**
   * Starts a friend write. qr first discards the held code, so the new one replaces it. accept and
   * reject go ahead only for an incoming row with that id in the loaded list.
   */
  private void begin(
      String action, String id, NativeFriendsData.Target target) {
    if (actor == null || closed || returning || memory.attempt != null || !memory.matches(actor)) return;
    if (action.equals("qr")) {
      assetGeneration++;
      exportTicket = null;
      choosingImage = false;
      memory.code = null;
      codeVerified = false;
      clearQrImage();
    }
    if (action.equals("accept") || action.equals("reject")) {
      NativeFriendsData.Relationship row = find(id);
      if (row == null || !row.incoming()) return;
    }
    try {
      // Stored before submitting, so a repaint shows the pending state and its retry control.
      Attempt intended = new Attempt(action, id, target, actor);
      memory.attempt = intended;
      submit(intended);
    } catch (JSONException ignored) {
      notice(errorMessage("invalid_friend_target"), false);
    }
  }

  /**
   * Sends the attempt on the writes executor and settles it on the UI thread. Reads are retired
   * first so none overwrite the list during the write. assetGeneration is captured so a returned
   * QR code is dropped if QR work was retired meanwhile.
   */
  private void submit(Attempt intended) {
    if (closed || returning || intended == null || intended.busy || actor == null || !actor.same(intended.owner) || !memory.matches(intended.owner)) return;
    int target = assetGeneration;
    invalidateReads();
    intended.busy = true;
    backPending = false;
    paint();
    notice(
        copy(
            intended.action.equals("request")
                ? "正在发送申请…"
                : intended.action.equals("qr") ? "正在获取二维码…" : "正在提交…",
            intended.action.equals("request")
                ? "Sending request…"
                : intended.action.equals("qr") ? "Loading your code…" : "Submitting…"),
        false);
    writes.execute(
        () -> {
          NativeFriendsData.Relationship row = null;
          NativeFriendsData.Code code = null;
          String failure = "unknown_result";
          boolean sent = false;
          boolean settled = false;
          boolean signedOut = false;
          try {
            // sent marks the point past the first session check; a failure before it means the
            // request never left.
            verify(intended.owner, true);
            sent = true;
            JSONObject payload =
                json(
                    intended.path,
                    intended.method,
                    intended.owner,
                    intended.body,
                    true);
            if (intended.action.equals("qr")) {
              code = new NativeFriendsData.Code(payload);
            } else {
              row = NativeFriendsData.Relationship.parse(payload, intended.id);
              // A decision receipt with another status throws, which leaves the outcome unknown.
              if (intended.action.equals("accept")
                  && !row.status.equals("accepted")
                  || intended.action.equals("reject")
                  && !row.status.equals("rejected"))
                throw new JSONException("Wrong decision receipt");
            }
            verify(intended.owner, true);
            failure = "";
            settled = true;
          } catch (Failure reason) {
            // Example: a 404 after sending settles with its code. A 408, a 429 or any 5xx leaves
            // the attempt unknown and retryable.
            failure = reason.code.isEmpty()
                ? "http_" + reason.status : reason.code;
            // Only a refusal before sending or a definite client error settles the attempt.
            settled = !sent || row == null && code == null
                && reason.status >= 400 && reason.status < 500
                && reason.status != 408 && reason.status != 429;
            signedOut = reason.status == 401 || reason.status == 403;
          } catch (IOException | JSONException ignored) {
            failure = "unknown_result";
            settled = !sent;
          }
          NativeFriendsData.Relationship result = row;
          NativeFriendsData.Code createdCode = code;
          String resultFailure = failure;
          boolean knownOutcome = settled;
          boolean loggedOut = signedOut;
          activity.runOnUiThread(
              () -> {
                intended.busy = false;
                intended.unknown = !knownOutcome;
                // If the Memory now belongs to another identity, the result is discarded.
                if (!memory.matches(intended.owner)) return;
                // A sign-out or cookie change clears the Memory even when the screen is closed, so
                // retained state is not carried into another session.
                if (loggedOut || !intended.owner.cookie.equals(cookie())) {
                  memory.clear();
                  if (closed) return;
                  clearPrivate();
                  paint();
                  notice(errorMessage("sign_in_required"), false);
                  return;
                }
                // Unknown outcomes keep the attempt, so paint offers Retry the original action.
                if (knownOutcome) memory.attempt = null;
                if (resultFailure.isEmpty()) {
                  if (result != null) {
                    // The directory is marked unloaded after a relationship change.
                    memory.directoryLoaded = false;
                    replace(result);
                    if (intended.action.equals("request"))
                      memory.lookup =
                          new NativeFriendsData.Lookup(result, intended.target);
                  }
                  // A new QR code is kept only if no QR work was retired meanwhile and the screen
                  // is still showing.
                  if (createdCode != null && target == assetGeneration
                      && foreground && !closed && !returning) {
                    clearQrImage();
                    memory.code = createdCode;
                    codeVerified = true;
                  }
                  memory.notice = result == null ? "" : relationshipText(result);
                } else {
                  memory.notice =
                      knownOutcome
                          ? errorMessage(resultFailure)
                          : copy(
                              "提交结果尚未确认，请重试原操作。输入已保留。",
                              "The result is not confirmed. Retry the original action. Your input is retained.");
                }
                // When this screen cannot show the outcome, the Memory callback lets the current
                // holder repaint.
                if (closed || actor == null || !actor.same(intended.owner)
                    || !foreground || returning) {
                  if (memory.changed != null) memory.changed.run();
                  return;
                }
                paint();
                notice(memory.notice, false);
                // A back gesture made during the write is honoured only if the write succeeded;
                // otherwise it is dropped.
                if (resultFailure.isEmpty() && backPending) {
                  backPending = false;
                  action("back", null);
                } else {
                  backPending = false;
                  publishState();
                  if (knownOutcome && resultFailure.isEmpty() && directoryAvailable && route.view.equals("contacts")) loadDirectory(false, false);
                  // A conflict means the server's relationship changed, so a silent reload fetches
                  // the current state.
                  if (knownOutcome && resultFailure.equals("friend_request_conflict"))
                    load(false, true);
                }
              });
        });
  }

  private NativeFriendsData.Relationship find(String id) {
    for (NativeFriendsData.Relationship row : memory.rows)
      if (row.id.equals(id)) return row;
    return null;
  }

  /**
   * Updates a row in place by id; a row not in the loaded list is not added.
   */
  private void replace(NativeFriendsData.Relationship row) {
    for (int index = 0; index < memory.rows.size(); index++)
      if (memory.rows.get(index).id.equals(row.id)) {
        memory.rows.set(index, row);
        return;
      }
  }

  /**
   * Order-sensitive comparison of the fields the list displays; a length difference fails at once.
   */
  private boolean sameRows(
      List<NativeFriendsData.Relationship> current,
      List<NativeFriendsData.Relationship> received) {
    if (current.size() != received.size()) return false;
    for (int index = 0; index < current.size(); index++) {
      NativeFriendsData.Relationship left = current.get(index);
      NativeFriendsData.Relationship right = received.get(index);
      if (!left.id.equals(right.id) || !left.status.equals(right.status)
          || !left.direction.equals(right.direction)
          || left.updated != right.updated || !left.peer.same(right.peer))
        return false;
    }
    return true;
  }

  /**
   * Rebuilds the whole body from current state. It remembers scroll, a focused text field with its
   * cursor, or a focused directory row, and restores them after layout. painting suppresses
   * text-change callbacks while fields are refilled.
   */
  private void paint() {
    if (closed || returning) return;
    int keptY = scroll.getScrollY();
    View oldFocus = findFocus();
    boolean hadTextFocus = oldFocus instanceof EditText;
    String reference =
        hadTextFocus || focus.startsWith("directory:") ? focus : "";
    int cursor = hadTextFocus ? ((EditText) oldFocus).getSelectionStart() : 0;
    painting = true;
    result = null;
    directoryFilters = null;
    directoryResults = null;
    clearQrImage();
    body.removeAllViews();
    // The header and footer controls live outside body, so their keys stay.
    for (String key : new ArrayList<>(controls.keySet()))
      if (!key.equals("back") && !key.equals("retry")) controls.remove(key);
    if (actor == null) {
      if (problem.equals("friends_unavailable")) {
        note(errorMessage(problem));
        control(copy("重试", "Retry"), "retry", false, () -> load(false, false));
      } else {
        note(copy("登录后使用联系人。", "Sign in to use contacts."));
        control(copy("登录", "Sign in"), "sign-in", true, () -> action("sign-in", null));
      }
    } else {
      if (route.view.equals("contacts")) paintContacts();
      else paintAdd();
    }
    // A pending write disables every body control and adds a retry that resubmits the same
    // attempt. While the write is busy, that retry is disabled too.
    if (memory.attempt != null) {
      enabled(body, false);
      note(
          copy(
              "原操作结果尚未确认，输入和原操作已保留。",
              "The original result is not confirmed. Your input and original action are retained."));
      control(
          copy("重试原操作", "Retry the original action"),
          "retry-attempt",
          true,
          () -> submit(memory.attempt));
      if (busy()) enabled(body, false);
    }
    painting = false;
    scroll.post(
        () -> {
          if (closed || restoring) return;
          View target = controls.get(reference);
          if (target != null && target.isEnabled()) {
            target.requestFocus();
            if (target instanceof EditText) {
              EditText field = (EditText) target;
              field.setSelection(Math.max(0, Math.min(cursor, field.length())));
            }
          }
          scroll.scrollTo(0, keptY);
        });
  }

  /**
   * When the directory is available, friends appear through it, so the list below shows only
   * incoming requests and request history. Without it, the accepted friends section is shown as
   * well.
   */
  private void paintContacts() {
    if (directoryAvailable) directoryHeader();
    rowAction(body, copy("添加好友", "Add friend"), "add", () -> action("open-add", null));
    if (directoryAvailable) {
      directoryResults = column();
      add(body, directoryResults, 10);
      paintDirectory();
    } else {
      note(
          copy(
              "完整联系人目录暂不可用，以下保留好友关系与申请。",
              "The full contact directory is unavailable. Existing friendships and requests are shown below."));
    }
    if (memory.rows.isEmpty()) {
      note(
          copy(
              directoryAvailable ? "暂无好友申请。" : "暂无联系人，可用账号 ID 或二维码添加。",
              directoryAvailable
                  ? "No friend requests."
                  : "No contacts yet. Add someone with an account ID or QR code."));
      return;
    }
    // Sections: 0 incoming requests, 1 accepted friends, 2 rejected or outgoing pending rows.
    for (int section = 0; section < 3; section++) {
      if (directoryAvailable && section == 1) continue;
      List<NativeFriendsData.Relationship> current = new ArrayList<>();
      for (NativeFriendsData.Relationship row : memory.rows) {
        boolean include =
            section == 0
                ? row.incoming()
                : section == 1
                    ? row.status.equals("accepted")
                    : row.status.equals("rejected")
                        || row.status.equals("pending")
                            && row.direction.equals("outgoing");
        if (include) current.add(row);
      }
      if (current.isEmpty()) continue;
      heading(copy(section == 0 ? "收到的申请" : section == 1 ? "好友" : "申请记录", section == 0 ? "Incoming requests" : section == 1 ? "Friends" : "Request history"));
      for (NativeFriendsData.Relationship row : current) {
        LinearLayout person = person(row.peer);
        // Accepted friends open the contact. Other rows show their status or the Accept and
        // Decline buttons.
        if (row.status.equals("accepted")) {
          person.addView(
              icon("no1_home_chevron_right", muted),
              new LinearLayout.LayoutParams(dp(18), dp(18)));
          person.setMinimumHeight(dp(58));
          bind(
              person,
              "contact:" + row.id,
              row.peer.name,
              () -> action("open-contact", row.id));
          add(body, person, 0);
        } else {
          add(body, person, 8);
          if (row.incoming()) {
            LinearLayout actions = row();
            small(
                actions,
                copy("接受", "Accept"),
                "accept:" + row.id,
                true,
                () -> begin("accept", row.id, null));
            small(
                actions,
                copy("拒绝", "Decline"),
                "reject:" + row.id,
                false,
                () -> begin("reject", row.id, null));
            add(body, actions, 9);
          } else note(relationshipText(row));
          divider();
        }
      }
    }
    if (memory.next != null)
      control(
          copy(directoryAvailable ? "加载更多申请" : "加载更多", directoryAvailable ? "Load more requests" : "Load more"),
          "more",
          false,
          () -> load(true, false));
  }

  /**
   * Builds the add-friend form: account ID lookup, optional scan tools, the user's own QR code and
   * their account ID. Editing either input clears the previous lookup result.
   */
  private void paintAdd() {
    field(
        copy("对方的账号 ID", "Their account ID"),
        "account-id",
        memory.accountInput,
        64,
        value -> {
          memory.accountInput = value;
          resetLookup();
        });
    control(
        copy("查找", "Find"),
        "find",
        true,
        () -> lookup("accountId", memory.accountInput));
    result = column();
    add(body, result, 12);
    paintResult();
    rowAction(
        body,
        copy("扫码加好友", "Scan friend code"),
        "scan",
        () -> {
          memory.tool = memory.tool.equals("scan") ? "" : "scan";
          paint();
        });
    if (memory.tool.equals("scan")) {
      note(
          copy(
              "只在此设备识别照片。无法扫码时，可直接输入账号 ID。",
              "Photos are read on this device. You can enter the account ID if scanning is unavailable."));
      control(
          copy("拍照或从相册识别", "Take or choose a photo"),
          "scanner",
          false,
          this::chooseQrImage);
      field(
          copy("好友二维码内容", "Friend QR code text"),
          "qr-text",
          memory.codeInput,
          47,
          value -> {
            memory.codeInput = value;
            resetLookup();
          });
      control(
          copy("识别好友码", "Find by friend code"),
          "find-qr",
          false,
          () -> lookup("qrCode", memory.codeInput));
    }
    rowAction(
        body,
        copy("我的二维码", "My QR code"),
        "my-code",
        () -> {
          // Opening the QR tool fetches a code only when none is held and no write is pending.
          boolean opening = !memory.tool.equals("qr");
          memory.tool = opening ? "qr" : "";
          paint();
          if (opening && memory.code == null && memory.attempt == null) begin("qr", null, null);
        });
    if (memory.tool.equals("qr")) {
      // The image, save and copy controls appear only once the code is verified as this account's.
      if (memory.code != null && codeVerified) {
        try {
          qrBitmap = NativeQrCodec.bitmap(memory.code.text);
          qrView = new ImageView(activity);
          qrView.setImageBitmap(qrBitmap);
          ((BitmapDrawable) qrView.getDrawable()).setFilterBitmap(false);
          qrView.setScaleType(ImageView.ScaleType.FIT_CENTER);
          qrView.setContentDescription(
              copy("我的 NO1 好友二维码", "My NO1 friend QR code"));
          LinearLayout.LayoutParams qrLayout = new LinearLayout.LayoutParams(dp(168), dp(168));
          qrLayout.gravity = Gravity.CENTER_HORIZONTAL;
          qrLayout.topMargin = dp(10);
          body.addView(qrView, qrLayout);
        } catch (IOException ignored) {
          note(
              copy("二维码图暂不可用，请重试。", "QR image unavailable. Try again."));
        }
        note(
            copy("此二维码有效至 ", "This code is valid until ")
                + date(memory.code.expires)
                + copy("。", "."));
        control(
            copy("保存二维码", "Save QR code"),
            "save-qr",
            false,
            this::saveQr);
        control(
            copy("复制好友码", "Copy friend code"),
            "copy-code",
            false,
            () -> {
              if (memory.code != null && codeVerified)
                copyValue(
                    memory.code.text,
                    copy("已复制好友码。", "Friend code copied."));
            });
      }
      control(
          copy("刷新二维码", "Refresh code"),
          "refresh-code",
          false,
          () -> {
            codeVerified = false;
            memory.code = null;
            clearQrImage();
            begin("qr", null, null);
          });
    }
    heading(copy("我的账号 ID", "My account ID"));
    // actor is non-null here, because paint calls paintAdd only when signed in.
    TextView identifier = text(actor.account, 16, 500, strong, 24);
    identifier.setTextIsSelectable(true);
    add(body, identifier, 8);
    control(
        copy("复制", "Copy"),
        "copy-id",
        false,
        () ->
            copyValue(
                actor.account,
                copy("已复制账号 ID。", "Account ID copied.")));
  }

  /**
   * Ignored during paint, whose field refills trigger text callbacks. Otherwise it retires any
   * lookup in flight and clears its result and notice.
   */
  private void resetLookup() {
    if (painting) return;
    lookupGeneration++;
    finding = false;
    memory.lookup = null;
    memory.notice = "";
    if (result != null) result.removeAllViews();
    notice("", false);
  }

  /**
   * Detaches the bitmap from the view before recycling it, so the view never draws a recycled
   * bitmap.
   */
  private void clearQrImage() {
    if (qrView != null) qrView.setImageDrawable(null);
    qrView = null;
    if (qrBitmap != null) qrBitmap.recycle();
    qrBitmap = null;
  }

  /**
   * True only if no newer QR work started and the screen, account, Memory and cookie are all
   * unchanged.
   */
  private boolean assetCurrent(NativeContactScreen.Identity owner, int id) {
    return id == assetGeneration && !closed && foreground && !returning && actor != null
        && actor.same(owner) && memory.matches(owner) && owner.cookie.equals(cookie());
  }

  /**
   * Only one photo pick or QR export may be outstanding at a time.
   */
  private void chooseQrImage() {
    if (actor == null || !memory.matches(actor) || !actor.cookie.equals(cookie())
        || choosingImage || exportTicket != null) return;
    resetLookup();
    choosingImage = true;
    listener.chooseQrImage();
  }

  /**
   * choosingImage is cleared first, so only the answer to the open request is used.
   */
  public void qrImageChosen(Uri uri) {
    if (!choosingImage) return;
    choosingImage = false;
    if (closed || returning || !foreground || actor == null) return;
    if (uri == null) {
      notice(copy("已取消选择照片。", "Photo selection cancelled."), false);
      return;
    }
    NativeContactScreen.Identity owner = actor;
    // Both generations are bumped: asset retires older photo and export work and lookup retires
    // typed lookups. Both must still match when the decode result is applied.
    int asset = ++assetGeneration;
    int lookup = ++lookupGeneration;
    memory.lookup = null;
    memory.codeInput = "";
    paintResult();
    notice(copy("正在识别二维码…", "Reading QR code…"), false);
    reads.execute(() -> {
      String read = "invalid_photo";
      String decoded = "";
      boolean loggedOut = false;
      try {
        verify(owner, false);
        decoded = NativeQrCodec.readFriend(activity.getContentResolver(), uri);
        verify(owner, false);
        read = decoded.isEmpty() ? read : "";
      } catch (Failure reason) {
        loggedOut = reason.status == 401 || reason.status == 403;
        // A session failure is reported as an unreadable photo unless it is a sign-out.
        read = "expired";
      } catch (IOException | JSONException | SecurityException ignored) {
        // Unreadable photos keep the read failure.
      }
      String finalRead = read;
      String finalDecoded = decoded;
      boolean finalLoggedOut = loggedOut;
      post(() -> {
        if (!assetCurrent(owner, asset) || lookup != lookupGeneration) return;
        if (finalLoggedOut) {
          clearPrivate();
          paint();
          notice(errorMessage("sign_in_required"), false);
          return;
        }
        if (!finalRead.isEmpty()) {
          notice(copy("请使用只包含一个有效 NO1 好友二维码的照片。", "Use a photo containing one valid NO1 friend QR code."), false);
          return;
        }
        // Closes the scan tools and looks up the decoded text the same way as pasted QR text.
        memory.tool = "";
        paint();
        lookup("qrCode", finalDecoded);
      });
    });
  }

  /**
   * Asks the host for a save destination only for a verified code and when no other export or
   * photo pick is open.
   */
  private void saveQr() {
    if (actor == null || !codeVerified || memory.code == null || !memory.matches(actor)
        || !actor.cookie.equals(cookie()) || exportTicket != null || choosingImage) return;
    exportTicket = new ExportTicket(actor, memory.code);
    listener.chooseQrDestination(exportTicket.id, "no1-friend-qr.png");
  }

  /**
   * Matches the host's answer against the outstanding ticket id; an unknown or repeated id is
   * ignored.
   */
  public void qrDestination(String id, Uri uri) {
    ExportTicket ticket = exportTicket;
    if (ticket == null || !ticket.id.equals(id)) return;
    exportTicket = null;
    if (closed || returning || !foreground || actor == null) return;
    if (uri == null) {
      notice(copy("已取消保存二维码。", "QR export cancelled."), false);
      return;
    }
    int asset = ++assetGeneration;
    // Bumping assetGeneration retires other QR work. The save goes on only if the held code is
    // still the one the ticket was made for.
    if (!assetCurrent(ticket.owner, asset) || memory.code != ticket.code) {
      notice(copy("二维码已更新，请重新保存。", "The QR code changed. Save it again."), false);
      return;
    }
    notice(copy("正在核对并保存二维码…", "Checking and saving QR code…"), false);
    reads.execute(() -> {
      String failure = "export_failed";
      boolean loggedOut = false;
      Bitmap image = null;
      try {
        // The code is re-verified and the identity checked around each step before anything is
        // written. The bitmap is recycled in every case.
        verify(ticket.owner, false);
        verifyCode(ticket.owner, ticket.code);
        verify(ticket.owner, false);
        if (!assetCurrent(ticket.owner, asset) || memory.code != ticket.code)
          throw new IOException("Retired export");
        image = NativeQrCodec.bitmap(ticket.code.text);
        if (!assetCurrent(ticket.owner, asset)) throw new IOException("Retired export");
        NativeQrCodec.save(activity.getContentResolver(), uri, image);
        verify(ticket.owner, false);
        failure = "";
      } catch (Failure reason) {
        loggedOut = reason.status == 401 || reason.status == 403;
        failure = reason.code.isEmpty() ? "http_" + reason.status : reason.code;
      } catch (IOException | JSONException | SecurityException ignored) {
        failure = "export_failed";
      } finally {
        if (image != null) image.recycle();
      }
      String finalFailure = failure;
      boolean finalLoggedOut = loggedOut;
      post(() -> {
        if (!assetCurrent(ticket.owner, asset)) return;
        if (finalLoggedOut) {
          clearPrivate();
          paint();
          notice(errorMessage("sign_in_required"), false);
        } else if (finalFailure.equals("friend_qr_unavailable")) {
          memory.code = null;
          codeVerified = false;
          paint();
          notice(errorMessage(finalFailure), false);
        } else notice(
            copy(
                finalFailure.isEmpty() ? "二维码已保存。" : "二维码未能保存，请重试。",
                finalFailure.isEmpty()
                    ? "QR code saved."
                    : "QR export failed. Try again."),
            false);
      });
    });
  }

  /**
   * Shows the lookup result. An existing relationship links to contacts; otherwise a send-request
   * button is bound to this lookup object, so it does nothing once a newer lookup has replaced it.
   */
  private void paintResult() {
    if (result == null || closed || returning) return;
    result.removeAllViews();
    NativeFriendsData.Lookup current = memory.lookup;
    if (current == null) return;
    add(result, person(current.peer), 0);
    if (current.relationship != null) {
      add(
          result,
          text(relationshipText(current.relationship), 13, 400, muted, 20),
          8);
      TextView action =
          button(copy("查看联系人", "View contacts"), false);
      bind(action, "contacts", action.getText().toString(), () -> action("open-contacts", null));
      add(result, action, 10);
    } else {
      TextView request =
          button(copy("发送好友申请", "Send friend request"), true);
      bind(
          request,
          "request",
          request.getText().toString(),
          () -> {
            if (memory.lookup == current)
              begin("request", null, current.target);
          });
      add(result, request, 10);
    }
    if (memory.attempt != null) enabled(result, false);
  }

  /**
   * Copies only while the account, cookie and Memory still agree; without a clipboard service it
   * tells the user to copy by long press.
   */
  private void copyValue(String value, String confirmation) {
    if (actor == null || !actor.cookie.equals(cookie()) || !memory.matches(actor)) return;
    ClipboardManager manager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
    if (manager == null)
      notice(
          copy(
              "复制不可用，可长按文字手动复制。",
              "Copy is unavailable. Long press the text to copy manually."),
          false);
    else {
      manager.setPrimaryClip(ClipData.newPlainText("NO1", value));
      notice(confirmation, false);
    }
  }

  /**
   * Accessibility label; country and business summary are added only for rows with a conversation.
   * Example: name A with country B and no summary gives "A · B".
   */
  private String contactLabel(NativeFriendsData.Contact row) {
    String name = row.peer.name.trim().isEmpty() ? copy("站内会话", "Conversation") : row.peer.name;
    return row.conversationId == null ? name : name + (row.peer.country.isEmpty() ? "" : " · " + row.peer.country) + (row.peer.businessSummary.isEmpty() ? "" : " · " + row.peer.businessSummary);
  }

  private LinearLayout person(NativeFriendsData.Peer peer) {
    return person(peer, false);
  }

  private LinearLayout person(
      NativeFriendsData.Peer peer, boolean searchResult) {
    return person(peer, searchResult, false);
  }

  /**
   * The avatar shows a symbol for the three named styles, otherwise the label's first code point,
   * so a surrogate pair is not split. The presence dot and the country and business lines appear
   * only for search results.
   */
  private LinearLayout person(
      NativeFriendsData.Peer peer, boolean searchResult, boolean online) {
    LinearLayout container = row();
    container.setGravity(Gravity.CENTER_VERTICAL);
    container.setMinimumHeight(dp(48));
    String label =
        peer.name.trim().isEmpty()
            ? copy("站内会话", "Conversation")
            : peer.name;
    String mark =
        peer.avatar.equals("orbit")
            ? "◉"
            : peer.avatar.equals("spark")
                ? "✦"
                : peer.avatar.equals("wave")
                    ? "≈"
                    : label.substring(0, label.offsetByCodePoints(0, 1));
    TextView avatar = text(mark, 17, 650, strong, 23);
    avatar.setGravity(Gravity.CENTER);
    avatar.setBackground(shape(panel, 0, 99));
    avatar.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    FrameLayout avatarSlot = new FrameLayout(activity);
    avatarSlot.setClipChildren(false);
    avatarSlot.addView(avatar, new FrameLayout.LayoutParams(-1, -1));
    if (searchResult && online) avatarSlot.addView(
        NativePresence.dot(activity, route.light, background, 2),
        new FrameLayout.LayoutParams(dp(9), dp(9), Gravity.BOTTOM
            | Gravity.RIGHT));
    container.addView(avatarSlot, new LinearLayout.LayoutParams(dp(38), dp(38)));
    LinearLayout copy = column();
    LinearLayout titleRow = row();
    titleRow.setGravity(Gravity.CENTER_VERTICAL);
    TextView name = text(label, 15, 650, strong, 22);
    name.setMaxLines(1);
    name.setEllipsize(TextUtils.TruncateAt.END);
    titleRow.addView(name, new LinearLayout.LayoutParams(0, -2, 1));
    if (searchResult && !peer.country.isEmpty()) {
      TextView country = text(
          peer.country, 12, 400, muted, 17);
      LinearLayout.LayoutParams countryLayout =
          new LinearLayout.LayoutParams(-2, -2);
      countryLayout.setMarginStart(dp(8));
      titleRow.addView(country, countryLayout);
    }
    copy.addView(titleRow, new LinearLayout.LayoutParams(-1, -2));
    if (searchResult && !peer.businessSummary.isEmpty()) {
      TextView business = text(peer.businessSummary, 13, 400, muted, 18.2f);
      business.setMaxLines(1);
      business.setEllipsize(TextUtils.TruncateAt.END);
      add(copy, business, 2);
    }
    LinearLayout.LayoutParams copyLayout = new LinearLayout.LayoutParams(0, -2, 1);
    copyLayout.setMarginStart(dp(10));
    copyLayout.setMarginEnd(dp(8));
    container.addView(copy, copyLayout);
    return container;
  }

  /**
   * Status text: accepted and rejected rows first, then pending rows by direction.
   */
  private String relationshipText(NativeFriendsData.Relationship row) {
    return copy(
        row.status.equals("accepted")
            ? "已添加"
            : row.status.equals("rejected")
                ? "已拒绝"
                : row.direction.equals("incoming") ? "等待你处理" : "已发送申请",
        row.status.equals("accepted")
            ? "Added"
            : row.status.equals("rejected")
                ? "Declined"
                : row.direction.equals("incoming") ? "Awaiting your response" : "Request sent");
  }

  private JSONObject json(
      String path, String method, NativeContactScreen.Identity owner, String payload, boolean writeScope)
      throws IOException, JSONException {
    return json(path, method, owner, payload, writeScope, reading);
  }

  /**
   * Performs one JSON request against the gateway origin. Reads are refused while closed or
   * paused, and any request is refused if the owner's cookie is no longer current; this is checked
   * again after the response. Only status 200 with a JSON content type returns; other statuses
   * throw Failure with the server's code.
   */
  private JSONObject json(
      String path, String method, NativeContactScreen.Identity owner, String payload, boolean writeScope, Set<HttpURLConnection> owned)
      throws IOException, JSONException {
    if ((!writeScope && (closed || !foreground)) || owner != null && !owner.cookie.equals(cookie())) throw new Failure(401, "sign_in_required");
    URL endpoint =
        new URL(origin.toString().replaceAll("/$", "") + path);
    HttpURLConnection connection = (HttpURLConnection) endpoint.openConnection();
    // Writes are not tracked, so pause and invalidateReads cannot disconnect a write mid-flight.
    if (!writeScope) owned.add(connection);
    try {
      // Redirects are not followed; a 3xx response then fails on its content type or status.
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(8_000);
      connection.setReadTimeout(12_000);
      connection.setRequestMethod(method);
      connection.setRequestProperty("Accept", "application/json");
      connection.setRequestProperty("Accept-Encoding", "identity");
      connection.setRequestProperty("User-Agent", "NO1NativeFriends/1");
      if (owner != null) {
        if (!owner.cookie.isEmpty()) connection.setRequestProperty("Cookie", owner.cookie);
        if (!owner.account.isEmpty()) {
          connection.setRequestProperty("X-No1-Account", owner.account);
          connection.setRequestProperty("X-No1-Session", owner.session);
        }
      }
      if (payload != null) {
        // A body is sent only for a signed-in owner whose cookie is current, and it carries an
        // Origin header.
        if (owner == null || owner.account.isEmpty()
            || !owner.cookie.equals(cookie()))
          throw new Failure(401, "sign_in_required");
        connection.setRequestProperty("Origin", origin.toString().replaceAll("/$", ""));
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setDoOutput(true);
        byte[] body = payload.getBytes(StandardCharsets.UTF_8);
        connection.setFixedLengthStreamingMode(body.length);
        try (OutputStream destination = connection.getOutputStream()) {
          destination.write(body);
        }
      }
      int status = connection.getResponseCode();
      String type =
          connection.getContentType();
      // A non-JSON error becomes Failure with an empty code, which callers show as http_ plus the
      // status.
      if (type == null || !type.toLowerCase(Locale.ROOT).startsWith("application/json")) {
        if (status >= 400) throw new Failure(status, "");
        throw new IOException("Invalid content type");
      }
      InputStream source =
          status >= 400
              ? connection.getErrorStream()
              : connection.getInputStream();
      if (source == null) throw new IOException("Missing response");
      // Response bodies are capped at 1 MiB.
      JSONObject response = new JSONObject(new String(readBytes(source, 1024 * 1024, writeScope), StandardCharsets.UTF_8));
      if (status != 200) throw new Failure(status, response.optString("code", ""));
      if (owner != null && !owner.cookie.equals(cookie()))
        throw new Failure(401, "sign_in_required");
      NativeFriendsData.response(response);
      return response;
    } finally {
      owned.remove(connection);
      connection.disconnect();
    }
  }

  /**
   * Reads to end of stream and fails past maximum bytes. Non-critical reads also abort when the
   * screen closes, pauses or the thread is interrupted. Example: with a 1 MiB maximum, the read
   * that would take the total above 1,048,576 bytes throws. The stream is always closed.
   */
  private byte[] readBytes(InputStream source, int maximum, boolean critical) throws IOException {
    try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] chunk = new byte[4_096];
      int size;
      while ((size = source.read(chunk)) != -1) {
        if (!critical && (closed || !foreground || Thread.currentThread().isInterrupted()) || output.size() + size > maximum)
          throw new IOException("Retired response");
        output.write(chunk, 0, size);
      }
      return output.toByteArray();
    } finally {
      source.close();
    }
  }

  /**
   * The cookie the WebView cookie store holds for the session endpoint, or empty when none is set.
   */
  private String cookie() {
    String value =
        CookieManager.getInstance().getCookie(
            origin.buildUpon().path("/api/ops/session").build().toString());
    return value == null ? "" : value;
  }

  /**
   * Maps error codes to the message in the current language; unknown codes fall back to the
   * generic connection message.
   */
  private String errorMessage(String code) {
    return copy(
        code.equals("signed_out")
            ? "登录后使用联系人。"
            : code.matches("sign_in_required|http_401|http_403")
                ? "登录会话已失效，请重新登录。"
                : code.equals("self_friend")
                    ? "无法添加自己的账号。"
                    : code.equals("friend_unavailable")
                        ? "未找到可添加的账号，请核对完整 ID。"
                        : code.equals("friend_qr_unavailable")
                            ? "二维码已失效，请扫描对方的新码。"
                            : code.equals("invalid_friend_target")
                                ? "请核对完整账号 ID 或重新扫码。"
                                : code.matches("friend_request_conflict|missing_friendship")
                                    ? "好友申请状态已更新，请刷新后再试。"
                                    : code.equals("friends_unavailable")
                                        ? "联系人服务暂不可用。" : "暂时无法连接，请重试。",
        code.equals("signed_out")
            ? "Sign in to use contacts."
            : code.matches("sign_in_required|http_401|http_403")
                ? "Your session expired. Sign in again."
                : code.equals("self_friend")
                    ? "You cannot add your own account."
                    : code.equals("friend_unavailable")
                        ? "No available account found. Check the complete ID."
                        : code.equals("friend_qr_unavailable")
                            ? "This code is no longer valid. Scan a new code from the other person."
                            : code.equals("invalid_friend_target")
                                ? "Check the complete account ID or scan again."
                                : code.matches("friend_request_conflict|missing_friendship")
                                    ? "The request changed. Refresh and try again."
                                    : code.equals("friends_unavailable")
                                        ? "Contacts are unavailable." : "Connection unavailable. Try again."
    );
  }

  /**
   * Applies the saved focus and scroll once loading has finished and the view has a height. On
   * contacts with a directory, the first directory load must also have finished or failed.
   * Publishing resumes afterwards with the real offset.
   */
  private void restorePosition() {
    if (!restoring || restore != null || loading || getHeight() == 0
        || directoryAvailable && route.view.equals("contacts")
        && (directoryLoading || !memory.directoryLoaded
            && directoryProblem.isEmpty()))
      return;
    scroll.post(
        () -> {
          if (closed || returning || !restoring) return;
          View target = controls.get(focus);
          if (target != null) target.requestFocus();
          scroll.scrollTo(
              0, (int) Math.round(restoreOffset * getResources().getDisplayMetrics().density));
          restoring = false;
          offset = scroll.getScrollY() / (double) getResources().getDisplayMetrics().density;
          publishState();
        });
  }

  /**
   * The offset is written with four decimals and a rejected query is saved as empty. The loaded
   * count is 0 until the directory has loaded.
   */
  private JSONObject stateDetail() throws JSONException {
    return new JSONObject()
        .put("screen", route.page)
        .put("entry", route.entry)
        .put("view", route.view)
        .put("accountId", actor == null ? "" : actor.account)
        .put("sessionId", actor == null ? "" : actor.session)
        .put("scroll", String.format(Locale.ROOT, "%.4f", offset))
        .put("focus", focus)
        .put("directoryQuery", NativeFriendsData.directoryQuery(memory.directoryQuery) == null ? "" : memory.directoryQuery)
        .put("directoryFilter", memory.directoryFilter)
        .put("directoryLoadedCount", memory.directoryLoaded ? memory.directoryRows.size() : 0);
  }

  /**
   * Suppressed while restore is pending or running, so a partial position never overwrites the
   * saved one.
   */
  private void publishState() {
    if (closed || restore != null || restoring) return;
    try {
      listener.state(stateDetail());
    } catch (JSONException impossible) {
      throw new IllegalStateException(impossible);
    }
  }

  /**
   * Sends a navigation action with the current state. During a return only refresh passes, and
   * while a write is busy other actions only set backPending.
   */
  private void action(String action, String id) {
    if (closed || settling || returning && !action.equals("refresh")) return;
    if (busy() && !action.equals("refresh")) {
      backPending = true;
      return;
    }
    try {
      JSONObject detail = stateDetail().put("action", action);
      if (id != null) detail.put("id", id);
      publishState();
      listener.returned(detail);
    } catch (JSONException impossible) {
      throw new IllegalStateException(impossible);
    }
  }

  /**
   * Hides the footer for an empty message. It always resets Retry to a plain reload, so callers
   * needing another action set it afterwards.
   */
  private void notice(String message, boolean problem) {
    feedback.setText(message);
    footer.setVisibility(message.isEmpty() ? GONE : VISIBLE);
    retry.setVisibility(problem ? VISIBLE : GONE);
    retry.setOnClickListener(view -> load(false, false));
  }

  private String date(long milliseconds) {
    return DateFormat.getDateTimeInstance(
            DateFormat.MEDIUM,
            DateFormat.SHORT,
            route.chinese ? Locale.SIMPLIFIED_CHINESE : Locale.ENGLISH)
        .format(new Date(milliseconds));
  }

  /**
   * Text field whose edits reach change except during paint; the length filter caps input at
   * maximum characters.
   */
  private void field(String label, String key, String value, int maximum, Change change) {
    add(body, text(label, 14, 550, strong, 21), 12);
    EditText input = new EditText(activity);
    input.setText(value);
    input.setTextColor(strong);
    input.setHintTextColor(muted);
    input.setTextSize(16);
    input.setTypeface(font);
    input.setSingleLine(true);
    input.setInputType(
        InputType.TYPE_CLASS_TEXT
            | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maximum)});
    input.setPadding(dp(12), dp(10), dp(12), dp(10));
    input.setMinHeight(dp(48));
    input.setBackground(shape(background, line, 9));
    input.setSaveEnabled(false);
    input.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
    input.setContentDescription(label);
    controls.put(key, input);
    input.setOnFocusChangeListener(
        (view, focused) -> {
          if (focused) {
            focus = key;
            publishState();
          }
        });
    input.addTextChangedListener(
        new TextWatcher() {
          public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            // No text state is retained before it changes.
          }

          public void onTextChanged(CharSequence text, int start, int before, int count) {
            if (!painting) change.accept(text.toString());
          }

          public void afterTextChanged(Editable editable) {
            // Change listener already ran with the submitted value.
          }
        });
    add(body, input, 7);
  }

  private void rowAction(
      LinearLayout parent, String label, String key, Runnable activate) {
    LinearLayout row = row();
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setMinimumHeight(dp(52));
    row.addView(text(label, 15, 500, strong, 22), new LinearLayout.LayoutParams(0, -2, 1));
    row.addView(icon("no1_home_chevron_right", muted), new LinearLayout.LayoutParams(dp(18), dp(18)));
    bind(row, key, label, activate);
    add(parent, row, 10);
  }

  private void small(
      LinearLayout parent, String label, String key, boolean primary, Runnable activate) {
    TextView view = button(label, primary);
    bind(view, key, label, activate);
    LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-2, -2);
    layout.setMarginEnd(dp(8));
    parent.addView(view, layout);
  }

  private void control(
      String label, String key, boolean primary, Runnable activate) {
    TextView view = button(label, primary);
    bind(view, key, label, activate);
    add(body, view, 12);
  }

  /**
   * Makes a view a focusable button for accessibility and records it under key for focus
   * restoration. Clicks are ignored while returning or while a write is busy.
   */
  private void bind(View view, String key, String label, Runnable activate) {
    view.setFocusable(true);
    view.setClickable(true);
    view.setMinimumHeight(dp(44));
    view.setContentDescription(label);
    view.setAccessibilityDelegate(
        new View.AccessibilityDelegate() {
          @Override
          public void onInitializeAccessibilityNodeInfo(
              View host, AccessibilityNodeInfo info) {
            super.onInitializeAccessibilityNodeInfo(host, info);
            info.setClassName("android.widget.Button");
          }
        });
    view.setOnClickListener(
        source -> {
          if (returning || busy()) return;
          focus = key;
          activate.run();
        });
    view.setOnFocusChangeListener(
        (source, focused) -> {
          if (focused) {
            focus = key;
            publishState();
          }
        });
    controls.put(key, view);
  }

  private LinearLayout column() {
    LinearLayout layout = new LinearLayout(activity);
    layout.setOrientation(LinearLayout.VERTICAL);
    return layout;
  }

  private LinearLayout row() {
    LinearLayout layout = new LinearLayout(activity);
    layout.setOrientation(LinearLayout.HORIZONTAL);
    return layout;
  }

  private TextView text(String value, float size, int weight, int color, float lineHeight) {
    NativeAccountScreen.FontText view = new NativeAccountScreen.FontText(activity);
    view.setText(value);
    view.setTextSize(size);
    view.setTextColor(color);
    view.setIncludeFontPadding(false);
    if (Build.VERSION.SDK_INT >= 28) view.setFallbackLineSpacing(false);
    view.setTypeface(
        Build.VERSION.SDK_INT >= 28 ? Typeface.create(font, weight, false) : Typeface.create(font, weight >= 600 ? Typeface.BOLD : Typeface.NORMAL));
    view.lineHeight(lineHeight);
    view.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);
    return view;
  }

  /**
   * Primary buttons get the yellow fill, dark text and 48 dp height; others get an outline and 44
   * dp.
   */
  private TextView button(String label, boolean primary) {
    TextView view =
        text(label, 14, 650, primary ? Color.rgb(24, 26, 32) : strong, 20);
    view.setGravity(Gravity.CENTER);
    view.setPadding(dp(14), dp(8), dp(14), dp(8));
    view.setMinHeight(dp(primary ? 48 : 44));
    view.setMinWidth(dp(44));
    view.setBackground(
        shape(primary ? yellow : background, primary ? 0 : line, 99));
    return view;
  }

  private void heading(String label) {
    TextView view = text(label, 13, 650, muted, 20);
    if (Build.VERSION.SDK_INT >= 28) view.setAccessibilityHeading(true);
    add(body, view, 22);
  }

  private void note(String message) {
    if (message.isEmpty()) return;
    add(body, text(message, 13, 400, muted, 20), 10);
  }

  private void divider() {
    View line = new View(activity);
    line.setBackgroundColor(this.line);
    LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-1, dp(1));
    layout.topMargin = dp(10);
    body.addView(line, layout);
  }

  private void add(LinearLayout parent, View child, int topDp) {
    LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-1, -2);
    layout.topMargin = dp(topDp);
    parent.addView(child, layout);
  }

  private ImageView icon(String name, int color) {
    ImageView view = new ImageView(activity);
    view.setImageResource(getResources().getIdentifier(name, "drawable", activity.getPackageName()));
    view.setColorFilter(color);
    view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    return view;
  }

  private GradientDrawable shape(int fill, int stroke, int radius) {
    GradientDrawable shape = new GradientDrawable();
    shape.setColor(fill);
    shape.setCornerRadius(dp(radius));
    if (stroke != 0) shape.setStroke(dp(1), stroke);
    return shape;
  }

  /**
   * Recursively enables or disables every clickable view in the tree; non-clickable containers
   * keep their state.
   */
  private void enabled(View view, boolean state) {
    if (view.isClickable()) view.setEnabled(state);
    if (view instanceof ViewGroup)
      for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++)
        enabled(((ViewGroup) view).getChildAt(index), state);
  }

  /**
   * Picks the Chinese or English string by route.chinese.
   */
  private String copy(String chinese, String english) {
    return route.chinese ? chinese : english;
  }

  private int dp(float value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  /**
   * Hit-tests the view tree at the touch point, topmost child first, converting coordinates into
   * each child's space including scroll. Text fields and clickable or long-clickable views count,
   * except the page itself.
   */
  private boolean interactive(View view, float x, float y) {
    if (view instanceof EditText || view != page && (view.isClickable() || view.isLongClickable())) return true;
    if (!(view instanceof ViewGroup)) return false;
    ViewGroup group = (ViewGroup) view;
    for (int index = group.getChildCount() - 1; index >= 0; index--) {
      View child = group.getChildAt(index);
      float childX = x + group.getScrollX() - child.getLeft();
      float childY = y + group.getScrollY() - child.getTop();
      if (child.getVisibility() != View.VISIBLE || childX < 0 || childY < 0 || childX >= child.getWidth() || childY >= child.getHeight()) continue;
      if (interactive(child, childX, childY)) return true;
    }
    return false;
  }
}
