package com.evrilio.preview;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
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
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeSearchScreen extends FrameLayout implements NativePrimaryPanel {
  /**
   * Host callbacks, both fed by stateDetail: state carries scroll, focus, query and scope updates,
   * while returned carries an action the host must carry out (back, refresh, open-result,
   * open-shortcut or sign-in) plus its kind and id when given.
   */
  interface Listener {
    void state(JSONObject detail);
    void returned(JSONObject detail);
  }

  /** Search state kept across screen instances. */
  static final class Memory {
    /**
     * Owner key produced by ownerScope(); everything else in this memory belongs to that owner,
     * and readIdentity clears the whole memory when a new identity yields a different key.
     */
    String ownerScope = "";
    String query = "";
    String scope = "all";
    /**
     * Scroll offset in density-independent pixels, not raw pixels: the scroll listener divides by
     * display density and restorePosition multiplies back.
     */
    double scroll;
    /**
     * Key from the controls map, such as "query" or a key passed to bind, used to give focus back
     * to the same control after a redraw or restore.
     */
    String focus = "";
    /**
     * Discovery feeds per topic (markets, exchanges, institutions, news), filled by startFeeds and
     * kept across query changes.
     */
    final Map<String, NativeSearchData.Feed> feeds = new LinkedHashMap<>();
    /**
     * Rows for the current query keyed by source ("market", "plaza", "shops"); emptied on every
     * new search so rows from an older query never mix in.
     */
    final Map<String, List<NativeSearchData.Row>> listing = new LinkedHashMap<>();
    /**
     * Product ids with a favorite write in flight; their stars are disabled and further taps are
     * ignored until the write's UI callback removes the id.
     */
    final Set<String> favoritesPending = new HashSet<>();
    /**
     * Logo ids listed under identityIssues in the logo manifest; loadLogo shows a question mark
     * instead of the title's first letter for them.
     */
    final Set<String> issues = new HashSet<>();
    /**
     * Not final because loadLogos replaces the whole map; while it is non-empty loadLogos skips
     * fetching the manifest again.
     */
    Map<String, NativeDiscoveryData.Logo> logos = new LinkedHashMap<>();
    /**
     * Decoded logo bitmaps keyed by logo path, so redraws reuse them without another download.
     */
    final Map<String, Bitmap> logoImages = new LinkedHashMap<>();
    /**
     * Public discovery content, or null when its read failed; discoveryRows uses it for directory
     * rows and to overlay feed rows.
     */
    JSONObject content;
    NativeSavedItems.Snapshot favorites;
    boolean feedsStarted;
    boolean contentReady;
    /**
     * Count of listing reads still outstanding; each reply decrements it, and a positive value
     * shows the loading status and holds back position restore.
     */
    int listingLoading;
    /**
     * Set to 5 by startFeeds (one content read plus four topic reads) and decremented by each
     * reply.
     */
    int feedLoading;
    boolean listingPartial;
    boolean feedPartial;
    /**
     * Callback of the screen that currently owns this memory; favorite writes run it so screens
     * sharing the memory can refresh their stars.
     */
    Runnable changed;

    /**
     * Resets every field to first-open defaults but leaves changed alone, so the owning screen
     * still hears later updates.
     */
    void clear() {
      ownerScope = "";
      query = "";
      scope = "all";
      scroll = 0;
      focus = "";
      feeds.clear();
      listing.clear();
      favoritesPending.clear();
      issues.clear();
      logos.clear();
      logoImages.clear();
      content = null;
      favorites = null;
      feedsStarted = contentReady = listingPartial = feedPartial = false;
      listingLoading = feedLoading = 0;
    }
  }

  /**
   * Route options read throughout: light picks the palette, chinese picks copy and feed language,
   * and entry is echoed in each state detail.
   */
  final NativeSearchRoute route;

  /**
   * One row per shortcut: Chinese label, English label and extra match terms. Row index lines up
   * with NativeSearchData.SHORTCUTS, and shortcutMatches joins all three columns so a query in
   * either language finds the shortcut.
   */
  private static final String[][] SHORTCUT_COPY = {
    {"资产总览", "Assets", "资产 assets wallet"},
    {"充值", "Deposit", "充币 deposit top up"},
    {"Visa 卡钱包", "Visa card wallet", "visa 银行卡 card"},
    {"平台通知", "Notifications", "公告 通知 notifications announcements"},
    {"消息", "Messages", "聊天 messages chat"},
    {"找资源", "Find resources", "发布 post publish"},
    {"订单", "Orders", "订单 orders"}
  };
  /**
   * Accent used for the selected scope underline and for a saved star.
   */
  private final int yellow = Color.rgb(252, 213, 53);

  /**
   * IOException that also carries the HTTP status and server error code, so callers can tell a
   * rejected session (401) or a revision conflict (409) from other failures while still catching
   * it as an IOException.
   */
  private static final class Failure extends IOException {
    final int status;
    final String code;

    Failure(int status, String code) {
      this.status = status;
      this.code = code;
    }
  }
  private final Activity activity;
  private final Uri origin;
  private final Memory memory;
  private final Listener listener;
  private final Typeface font;
  private final int background;
  private final int strong;
  private final int muted;
  private final int line;
  /**
   * Every bound control by key; draw drops the result, favorite, hot, shortcut and retry keys
   * before rebuilding so focus is never restored onto a discarded view.
   */
  private final Map<String, View> controls = new LinkedHashMap<>();
  /**
   * Star containers by product id for the rows built by the latest draw; updateStars repaints
   * them.
   */
  private final Map<String, FrameLayout> stars = new LinkedHashMap<>();
  /**
   * Logo paths with a download in progress, so repeated draws do not queue a second fetch of the
   * same path.
   */
  private final Set<String> imagePending = new HashSet<>();
  /** Set on the write thread so its session reads complete like the PUT they belong to. */
  private final ThreadLocal<Boolean> writing = new ThreadLocal<>();

  /**
   * Public reads fan out over eight threads, session reads run one at a time, favorite writes are
   * serialized on their own thread so revisions apply in order, and logos use two threads.
   */
  private final ExecutorService publicNetwork = Executors.newFixedThreadPool(8);
  private final ExecutorService identityNetwork = Executors.newSingleThreadExecutor();
  private final ExecutorService writes = Executors.newSingleThreadExecutor();
  private final ExecutorService images = Executors.newFixedThreadPool(2);
  /**
   * Open connections grouped by kind so pause, return and close can disconnect them; query reads
   * are also cut whenever the query changes. Concurrent sets because worker threads add and remove
   * while the UI thread iterates.
   */
  private final Set<HttpURLConnection> publicReads = Collections.newSetFromMap(
      new ConcurrentHashMap<>());
  private final Set<HttpURLConnection> queryReads = Collections.newSetFromMap(
      new ConcurrentHashMap<>());
  private final Set<HttpURLConnection> privateReads = Collections.newSetFromMap(
      new ConcurrentHashMap<>());

  /**
   * Saved state to apply once the first matching identity arrives, then set to null; publishState
   * stays silent while it is set so the saved values are not overwritten before use.
   */
  private NativeSearchData.State restore;
  /**
   * Identity from the latest accepted session read, or null before one arrives and after a reset.
   */
  private NativeContactScreen.Identity actor;
  private boolean active;
  private boolean foreground = true;
  /**
   * Volatile because worker threads read it in json and readBytes to stop reads after close.
   */
  private volatile boolean closed;
  private boolean identityReady;
  /**
   * Keeps at most one session read in flight; cleared when its result is handled, or by pause and
   * awaitReturn.
   */
  private boolean identityLoading;
  private boolean favoritesAvailable;
  /**
   * True while a saved scroll and focus wait to be applied; the scroll and focus listeners ignore
   * changes then, and a touch, click or text edit abandons the restore.
   */
  private boolean restoring;
  /**
   * True between awaitReturn and returnKept or returnFailed; clicks, drawing, searches and network
   * callbacks are ignored while it holds.
   */
  private boolean returning;
  private boolean settling;
  /**
   * Set around programmatic setText calls so the text watcher does not treat them as user edits.
   */
  private boolean painting;
  private boolean backgroundAcknowledged;
  /**
   * backgroundReady turns true only after the host calls backgroundRefreshed and a matching
   * identity is loaded; the swipe-back drag is allowed only then.
   */
  private boolean backgroundReady;
  /**
   * Request stamps: generation for identity and feed work, queryGeneration for listing reads,
   * feedGeneration so a forced feed restart drops replies from the earlier batch. A posted result
   * applies only when its captured stamp still equals the current counter.
   */
  private int generation;
  private int queryGeneration;
  private int imageGeneration;
  private int feedGeneration;
  /**
   * Current scroll offset in density-independent pixels, mirrored into memory.scroll.
   */
  private double offset;
  private String focus = "";

  private final ScrollView scroll;
  private final LinearLayout body;
  private final LinearLayout results;
  private final LinearLayout filters;
  private final EditText queryInput;
  private final FrameLayout clear;
  private final TextView status;
  private final TextView feedback;

  /**
   * Re-reads the session and reschedules itself every 15 seconds while active and in the
   * foreground.
   */
  private final Runnable poll = this::pollIdentity;
  private final Runnable debounce = () -> search(true);
  /**
   * Posted 120 ms after each scroll change and cancelled by the next one, so a fling publishes
   * state once when scrolling settles.
   */
  private final Runnable publish = this::publishState;
  /**
   * Installed as memory.changed; when a favorite write updates the shared memory, this repaints
   * stars and re-reads the session, but only while visible and not returning.
   */
  private final Runnable memoryChanged = () -> {
    if (closed || !foreground || returning) return;
    updateStars();
    readIdentity();
  };

  /**
   * Column holding the header, the scroll area and the notice; dragging it right by at least 68 dp
   * triggers back.
   */
  private final DragPage page;

  /**
   * Builds the whole view tree once; later redraws rebuild only the results list. The query field
   * starts disabled and stays so until readIdentity adopts an identity.
   */
  NativeSearchScreen(
      Activity context,
      Uri pageOrigin,
      NativeSearchRoute pageRoute,
      NativeSearchData.State restored,
      Memory state,
      Listener callbacks) {
    super(context);
    activity = context;
    origin = pageOrigin;
    route = pageRoute;
    restore = restored;
    // Without a passed memory a fresh one is used; a passed memory is shared, and this screen
    // takes over its changed callback.
    memory = state != null ? state : new Memory();
    listener = callbacks;
    memory.changed = memoryChanged;
    font = Typeface.createFromAsset(context.getAssets(), "InterVariable.ttf");
    // Palette chosen once from route.light; the drawables and Star read these fields at draw time.
    background = Color.parseColor(route.light ? "#ffffff" : "#181a20");
    strong = Color.parseColor(route.light ? "#1e2329" : "#ffffff");
    muted = Color.parseColor(route.light ? "#667080" : "#969eac");
    line = Color.parseColor(route.light ? "#eaecef" : "#303743");

    setBackgroundColor(background);
    page = new DragPage();
    page.setOrientation(LinearLayout.VERTICAL);
    page.setBackgroundColor(background);
    addView(page, new LayoutParams(-1, -1));

    Bounded top = new Bounded();
    top.setGravity(Gravity.CENTER_VERTICAL);
    top.setMinimumHeight(dp(52));
    top.setPadding(dp(8), dp(3), dp(16), dp(3));
    FrameLayout backButton = iconButton("no1_thread_main_back");
    bind(backButton, "back", copy("返回", "Back"), () -> action("back", null, null));
    top.addView(backButton, new LinearLayout.LayoutParams(dp(44), dp(44)));
    TextView title = text(copy("全站搜索", "Global search"), 17, 700, strong, 22.1f);
    if (Build.VERSION.SDK_INT >= 28) title.setAccessibilityHeading(true);
    LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(0, -2, 1);
    titleLp.setMarginStart(dp(8));
    top.addView(title, titleLp);
    page.addView(top, new LinearLayout.LayoutParams(-1, -2));

    scroll = new ScrollView(context);
    scroll.setVerticalScrollBarEnabled(false);
    body = new Bounded();
    body.setOrientation(LinearLayout.VERTICAL);
    body.setPadding(dp(16), dp(12), dp(16), dp(24));
    LayoutParams scrollLp = new LayoutParams(-1, -2);
    scrollLp.gravity = Gravity.CENTER_HORIZONTAL;
    scroll.addView(body, scrollLp);
    page.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

    LinearLayout searchRow = new LinearLayout(context);
    searchRow.setGravity(Gravity.CENTER_VERTICAL);
    LinearLayout field = new LinearLayout(context);
    field.setGravity(Gravity.CENTER_VERTICAL);
    // A corner radius of 999 dp exceeds half the height, so the field is drawn as a pill.
    field.setBackground(shape(background, line, 999));
    queryInput = new EditText(context);
    queryInput.setSingleLine(true);
    queryInput.setTextSize(14);
    queryInput.setTypeface(font);
    queryInput.setTextColor(strong);
    queryInput.setHintTextColor(muted);
    queryInput.setHint(copy("搜索全站内容", "Search across NO1"));
    queryInput.setContentDescription(queryInput.getHint());
    queryInput.setBackgroundColor(Color.TRANSPARENT);
    queryInput.setPadding(dp(14), 0, dp(6), 0);
    queryInput.setMinimumHeight(dp(44));
    queryInput.setFilters(new InputFilter[] {new InputFilter.LengthFilter(200)});
    queryInput.setInputType(InputType.TYPE_CLASS_TEXT);
    queryInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
    // Platform state saving is off so the text comes only from memory through adoptInput.
    queryInput.setSaveEnabled(false);
    // Enabled by adoptInput once an identity is ready, so typing cannot start searches before
    // then.
    queryInput.setEnabled(false);
    field.addView(queryInput, new LinearLayout.LayoutParams(0, dp(44), 1));
    controls.put("query", queryInput);
    clear = iconButton("no1_thread_close");
    // Setting the text to empty fires the watcher, which clears the listing and schedules a
    // search; with an empty query draw then shows popular searches.
    bind(clear, "clear", copy("清除搜索内容", "Clear search"), () -> {
      queryInput.setText("");
      queryInput.requestFocus();
      showKeyboard();
    });
    clear.setVisibility(GONE);
    field.addView(clear, new LinearLayout.LayoutParams(dp(44), dp(44)));
    searchRow.addView(field, new LinearLayout.LayoutParams(0, dp(44), 1));
    FrameLayout button = iconButton("no1_home_search");
    button.setBackground(shape(background, line, 999));
    bind(button, "submit", copy("搜索", "Search"), () -> {
      hideKeyboard();
      search(true);
    });
    LinearLayout.LayoutParams buttonLp = new LinearLayout.LayoutParams(dp(44), dp(44));
    buttonLp.setMarginStart(dp(8));
    searchRow.addView(button, buttonLp);
    body.addView(searchRow, new LinearLayout.LayoutParams(-1, -2));

    HorizontalScrollView filterScroll = new HorizontalScrollView(context);
    filterScroll.setHorizontalScrollBarEnabled(false);
    filters = new LinearLayout(context);
    filterScroll.addView(filters, new LayoutParams(-2, dp(44)));
    add(body, filterScroll, 8);
    // One chip per scope; choosing one resets scroll to the top and reruns the search, which also
    // decides whether discovery feeds are needed.
    for (String scope : NativeSearchData.SCOPES) {
      TextView chip = text(scopeName(scope), 13, 400, muted, 18f);
      chip.setGravity(Gravity.CENTER);
      chip.setMinHeight(dp(44));
      chip.setMinWidth(dp(44));
      chip.setPadding(dp(11), 0, dp(11), 0);
      bind(chip, "scope:" + scope, scopeName(scope), () -> {
        memory.scope = scope;
        memory.scroll = 0;
        offset = 0;
        scroll.scrollTo(0, 0);
        search(true);
      });
      LinearLayout.LayoutParams chipLp = new LinearLayout.LayoutParams(-2, dp(44));
      if (filters.getChildCount() > 0) chipLp.setMarginStart(dp(8));
      filters.addView(chip, chipLp);
    }

    View divider = new View(context);
    divider.setBackgroundColor(line);
    body.addView(divider, new LinearLayout.LayoutParams(-1, dp(1)));
    status = text("", 12, 400, muted, 17f);
    // Polite live region so screen readers announce result counts and loading changes.
    status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    add(body, status, 8);
    results = new LinearLayout(context);
    results.setOrientation(LinearLayout.VERTICAL);
    add(body, results, 0);
    feedback = text("", 13, 400, muted, 19.5f);
    feedback.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    feedback.setPadding(dp(16), dp(6), dp(16), dp(10));
    feedback.setVisibility(GONE);
    // The notice sits outside the scroll view so it stays visible however far the list is
    // scrolled.
    page.addView(feedback, new LinearLayout.LayoutParams(-1, -2));

    queryInput.setOnFocusChangeListener((view, hasFocus) -> {
      if (hasFocus) {
        focus = "query";
        publishState();
      }
    });
    queryInput.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(
          CharSequence value, int start, int count, int after) {}

      @Override
      public void onTextChanged(
          CharSequence value, int start, int before, int count) {
        // Skips text set under painting, and edits made before the identity is ready, after close
        // or while returning.
        if (painting || closed || returning || !identityReady) return;
        memory.query = value.toString();
        clear.setVisibility(value.length() == 0 ? GONE : VISIBLE);
        focus = "query";
        memory.scroll = offset = 0;
        // Any previously saved scroll and result selection belongs to a different query.
        restoring = false;
        // Each edit cancels the pending timer and in-flight query reads and bumps queryGeneration,
        // so late replies for older text are dropped; the search runs 180 ms after the last
        // keystroke. Typing "btc" quickly cancels the timer twice and sends one search 180 ms
        // after the "c".
        removeCallbacks(debounce);
        cancelQueryReads();
        queryGeneration++;
        // Listing is emptied and redrawn at once so rows for the previous text disappear while the
        // debounce waits.
        memory.listing.clear();
        memory.listingLoading = 0;
        draw();
        postDelayed(debounce, 180);
        publishState();
      }

      @Override public void afterTextChanged(Editable value) {}
    });
    queryInput.setOnEditorActionListener((view, actionId, event) -> {
      // Both the IME search action and a hardware Enter key-up submit immediately, bypassing the
      // debounce.
      if (actionId == EditorInfo.IME_ACTION_SEARCH
          || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
              && event.getAction() == KeyEvent.ACTION_UP)) {
        hideKeyboard();
        search(true);
        return true;
      }
      return false;
    });
    scroll.setOnScrollChangeListener((view, x, y, oldX, oldY) -> {
      // Ignored during a restore so layout-driven scrolls do not overwrite the saved offset;
      // otherwise 300 px at density 2.0 is stored as 150.
      if (restoring) return;
      offset = (double) y / getResources().getDisplayMetrics().density;
      memory.scroll = offset;
      removeCallbacks(publish);
      postDelayed(publish, 120);
    });
    scroll.setOnTouchListener((view, event) -> {
      // A finger down abandons any pending restore; returning true while returning swallows
      // touches so the list cannot be scrolled then.
      if (event.getActionMasked() == MotionEvent.ACTION_DOWN) restoring = false;
      return returning;
    });
    // First draw with an empty query shows popular searches until the identity arrives.
    draw();
  }

  /**
   * Hands the memory to the host so a later screen instance can reuse it.
   */
  public Memory retain() {
    return memory;
  }

  /**
   * Runs once: the first session read, the 15-second poll and the logo manifest fetch.
   */
  public void activate() {
    if (closed || active) return;
    active = true;
    readIdentity();
    postDelayed(poll, 15_000);
    loadLogos();
  }

  /**
   * Marks the screen foreground again, restarts the poll, and forces both feeds and search when an
   * identity is already ready.
   */
  public void refresh() {
    foreground = true;
    if (closed || !active || returning) return;
    removeCallbacks(poll);
    postDelayed(poll, 15_000);
    readIdentity();
    if (identityReady) {
      startFeeds(true);
      search(true);
    }
  }

  /**
   * Bumps every generation so in-flight callbacks are dropped, clears the loading flags and
   * feedsStarted so the next refresh starts feeds again, stops polling, cuts all tracked reads and
   * restores the opaque background.
   */
  public void pause() {
    foreground = false;
    generation++;
    queryGeneration++;
    imageGeneration++;
    identityLoading = memory.feedsStarted = false;
    memory.listingLoading = memory.feedLoading = 0;
    removeCallbacks(poll);
    removeCallbacks(debounce);
    backgroundAcknowledged = backgroundReady = false;
    setBackgroundColor(background);
    page.animate().cancel();
    page.setTranslationX(0);
    disconnect(publicReads);
    disconnect(queryReads);
    disconnect(privateReads);
    publishState();
  }

  /**
   * Final teardown. Writes get shutdown rather than shutdownNow, so a queued favorite PUT still
   * runs to the end, while the read pools are interrupted.
   */
  public void close() {
    if (closed) return;
    closed = true;
    generation++;
    queryGeneration++;
    imageGeneration++;
    removeCallbacks(poll);
    removeCallbacks(debounce);
    removeCallbacks(publish);
    publicNetwork.shutdownNow();
    identityNetwork.shutdownNow();
    images.shutdownNow();
    writes.shutdown();
    disconnect(publicReads);
    disconnect(queryReads);
    disconnect(privateReads);
    // Detaches the callback only if it is still this screen's, so a newer screen sharing the
    // memory keeps its own.
    if (memory.changed == memoryChanged) memory.changed = null;
    actor = null;
    restore = null;
    stars.clear();
    results.removeAllViews();
  }

  public void fontScaleChanged() {
    NativeAccountScreen.refreshTextMetrics(this);
    reflow();
  }

  /**
   * Captures the scroll position before the relayout and reapplies it in a posted step after the
   * layout pass.
   */
  public void reflow() {
    int y = scroll.getScrollY();
    page.requestLayout();
    post(() -> {
      if (!closed) scroll.scrollTo(0, y);
    });
  }

  /**
   * Always consumes back; while a return is pending it asks the host to refresh instead of going
   * back again.
   */
  public boolean back() {
    hideKeyboard();
    action(returning ? "refresh" : "back", null, null);
    return true;
  }

  /**
   * The host is leaving this screen: all reads stop, the body is disabled and a preparing notice
   * shows until returnKept, returnFailed or finishReturn.
   */
  public void awaitReturn(String message) {
    returning = true;
    generation++;
    queryGeneration++;
    imageGeneration++;
    identityLoading = memory.feedsStarted = false;
    memory.listingLoading = memory.feedLoading = 0;
    removeCallbacks(debounce);
    hideKeyboard();
    disconnect(publicReads);
    disconnect(queryReads);
    disconnect(privateReads);
    enabled(body, false);
    showNotice(copy("正在准备页面…", "Preparing page…"));
  }

  /**
   * Undoes awaitReturn when the screen stays: clears the drag offset, re-enables the page, hides
   * the notice and re-reads the session.
   */
  public void returnKept() {
    if (closed) return;
    settling = returning = false;
    page.setTranslationX(0);
    enabled(page, true);
    showNotice("");
    readIdentity();
  }

  /**
   * Makes the notice tappable to run retry; showNotice first clears any earlier click listener,
   * and this then sets the new one.
   */
  public void returnFailed(Runnable retry) {
    if (closed) return;
    settling = returning = false;
    enabled(page, true);
    showNotice(copy("暂时无法打开，请重试或返回。", "Could not open the page. Retry or go back."));
    feedback.setOnClickListener(view -> retry.run());
    feedback.setClickable(true);
    feedback.setFocusable(true);
    feedback.setMinHeight(dp(44));
    readIdentity();
  }

  /**
   * Moves any drag offset from page to this view so the slide continues from where the finger left
   * off, then slides a full width left when forward or right otherwise, calling ready at the end;
   * with animators off it finishes at once.
   */
  public void finishReturn(boolean forward, Runnable ready) {
    settling = true;
    hideKeyboard();
    page.animate().cancel();
    setTranslationX(getTranslationX() + page.getTranslationX());
    page.setTranslationX(0);
    animate()
        .translationX(forward ? -getWidth() : getWidth())
        .setDuration(ValueAnimator.areAnimatorsEnabled() ? 220 : 0)
        .withEndAction(ready)
        .start();
  }

  public void backgroundRefreshed() {
    if (closed) return;
    backgroundAcknowledged = true;
    exposeBackground();
  }

  /**
   * Turns the background transparent only after the host acknowledged its refresh, no return is
   * pending and the ready identity still matches the live cookie.
   */
  private void exposeBackground() {
    if (!backgroundAcknowledged || returning || !identityReady || actor == null
        || !actor.cookie.equals(cookie())) return;
    backgroundReady = true;
    setBackgroundColor(Color.TRANSPARENT);
  }

  private void disconnect(Set<HttpURLConnection> connections) {
    for (HttpURLConnection connection : connections) connection.disconnect();
  }

  private void cancelQueryReads() {
    disconnect(queryReads);
  }

  /**
   * Owner key "origin|account|session|cookie"; a change in any of the four makes readIdentity
   * clear the memory.
   */
  private String ownerScope(NativeContactScreen.Identity identity) {
    return origin.toString() + "|" + identity.account + "|" + identity.session
        + "|" + identity.cookie;
  }

  private void pollIdentity() {
    if (closed || !active || !foreground) return;
    readIdentity();
    postDelayed(poll, 15_000);
  }

  /**
   * Reads the session on the identity thread and, if favorites is among its features and an
   * account is present, the favorites snapshot, then verifies the session again. Results post back
   * and are dropped if the generation moved. A cookie change seen before the read resets the
   * identity at once.
   */
  private void readIdentity() {
    if (closed || !foreground || returning || identityLoading) return;
    String now = cookie();
    if (actor != null && !actor.cookie.equals(now)) resetIdentity();
    identityLoading = true;
    int request = generation;
    identityNetwork.execute(() -> {
      NativeContactScreen.Identity fresh = null;
      NativeSavedItems.Snapshot savedFresh = null;
      boolean rejected = false;
      boolean supported = false;
      try {
        // Identity holding only the cookie, so json sends the cookie but no account or session
        // headers.
        JSONObject session = json("/api/ops/session",
            new NativeContactScreen.Identity("", "", now, false), null, false);
        fresh = NativeContactScreen.Identity.parse(session, now);
        try {
          JSONArray features = session.getJSONArray("features");
          for (int i = 0; i < features.length(); i++) {
            if (features.getString(i).equals("favorites")) supported = true;
          }
          // Favorites are fetched only for signed-in accounts; a signed-out session keeps no
          // snapshot.
          if (supported && !fresh.account.isEmpty()) {
            try {
              savedFresh = NativeSavedItems.Snapshot.parse(
                  json("/api/ops/favorites", fresh, null, false));
              verify(fresh);
            } catch (Failure failure) {
              // Only a rejected session is fatal; other favorites errors keep the identity.
              if (failure.status == 401) throw failure;
            } catch (IOException | JSONException error) {
              // The identity stays usable without a favorites snapshot.
            }
          }
        } catch (JSONException error) {
          // A malformed feature list keeps the identity without loading favorites.
        }
      } catch (Failure failure) {
        // Only a 401 marks the session expired; any other failure just leaves no identity.
        rejected = failure.status == 401;
        fresh = null;
        savedFresh = null;
      } catch (IOException | JSONException error) {
        fresh = null;
      }
      NativeContactScreen.Identity authenticated = fresh;
      NativeSavedItems.Snapshot favorites = savedFresh;
      boolean expired = rejected;
      boolean favoritesSupported = supported;
      post(() -> {
        // Dropped when paused, closed, returning or superseded; identityLoading then stays as
        // pause or awaitReturn left it.
        if (closed || !foreground || returning || request != generation) return;
        identityLoading = false;
        if (!now.equals(cookie())) {
          // The WebView cookie changed while the read was in flight; retry for the live owner.
          resetIdentity();
          readIdentity();
          return;
        }
        if (expired) {
          resetIdentity();
          showNotice(copy("请重新登录后继续收藏。", "Sign in again to save items."));
          removeCallbacks(poll);
          postDelayed(poll, 15_000);
          return;
        }
        // No identity and no rejection: the current state is kept, a notice asks to retry, and the
        // poll tries again later.
        if (authenticated == null) {
          showNotice(copy("暂时无法确认登录状态。可重试搜索。",
              "Could not verify your session. Retry search."));
          return;
        }
        NativeContactScreen.Identity previous = actor;
        boolean first = !identityReady;
        boolean changed = previous == null || !previous.same(authenticated);
        actor = authenticated;
        identityReady = true;
        // A new owner key clears the memory, and loadLogos runs again because the cleared logo map
        // is empty.
        boolean ownerSwitched = !memory.ownerScope.equals(ownerScope(authenticated));
        if (ownerSwitched) {
          memory.clear();
          memory.ownerScope = ownerScope(authenticated);
          loadLogos();
        }
        // Revision ordering prevents an old read from overwriting a newer snapshot.
        favoritesAvailable = favoritesSupported;
        if (favorites != null && (memory.favorites == null
            || favorites.revision >= memory.favorites.revision)) {
          memory.favorites = favorites;
        }
        // Signed-out actors keep no favorites snapshot even if one was stored earlier.
        if (authenticated.account.isEmpty()) memory.favorites = null;
        // Saved state applies only when it matches the identity, and is consumed either way so it
        // is never applied later.
        if (restore != null) {
          if (restore.matches(authenticated)) {
            memory.query = restore.query;
            memory.scope = restore.scope;
            memory.scroll = restore.scroll;
            memory.focus = restore.focus;
            offset = restore.scroll;
            focus = restore.focus;
            restoring = true;
          }
          restore = null;
        }
        // An unchanged identity only repaints stars, restarting feeds and search if a pause
        // cleared feedsStarted; a first, changed or switched identity refills the input from
        // memory and starts over.
        if (!first && !changed && !ownerSwitched) {
          updateStars();
          if (!memory.feedsStarted) {
            startFeeds(false);
            search(true);
          }
        } else {
          adoptInput();
          startFeeds(false);
          search(true);
        }
        exposeBackground();
        publishState();
      });
    });
  }

  /**
   * Forgets the identity and everything in memory, bumps the generations, and empties and disables
   * the input under painting so the watcher stays quiet.
   */
  private void resetIdentity() {
    generation++;
    queryGeneration++;
    imageGeneration++;
    memory.clear();
    identityReady = favoritesAvailable = false;
    backgroundAcknowledged = backgroundReady = false;
    restore = null;
    actor = null;
    focus = "";
    offset = 0;
    setBackgroundColor(background);
    painting = true;
    queryInput.setText("");
    painting = false;
    queryInput.setEnabled(false);
    draw();
  }

  /**
   * Fills the field from memory under painting so no search is triggered, enables it, and restores
   * scroll and focus.
   */
  private void adoptInput() {
    painting = true;
    queryInput.setText(memory.query);
    painting = false;
    queryInput.setEnabled(true);
    clear.setVisibility(memory.query.isEmpty() ? GONE : VISIBLE);
    offset = memory.scroll;
    focus = memory.focus;
    draw();
    restorePosition();
  }

  /**
   * Throws a 401 Failure unless the cookie still matches and a fresh session read returns the same
   * identity; run around favorites reads and writes so their data is not kept for a switched user.
   */
  private void verify(NativeContactScreen.Identity expected)
      throws IOException, JSONException {
    if (!expected.cookie.equals(cookie())) throw new Failure(401, "sign_in_required");
    NativeContactScreen.Identity current = NativeContactScreen.Identity.parse(
        json("/api/ops/session",
            new NativeContactScreen.Identity("", "", expected.cookie, false), null, false),
        expected.cookie);
    if (!expected.same(current)) throw new Failure(401, "sign_in_required");
  }

  /**
   * Starts the content read and the four topic reads, skipped for scopes without discovery and for
   * an empty normalized query. Without force a started batch is not repeated; with force the new
   * feedGeneration makes replies from the earlier batch drop.
   */
  private void startFeeds(boolean force) {
    if (closed || !foreground || returning || !identityReady || !needsDiscovery()
        || NativeSearchData.normalize(memory.query).isEmpty()) return;
    if (memory.feedsStarted && !force) return;
    memory.feedsStarted = true;
    // One content read plus four topics; each reply decrements this, and loading shows while it
    // stays positive.
    memory.feedLoading = 5;
    memory.feedPartial = false;
    int request = generation;
    int feedRequest = ++feedGeneration;
    String expectedOwner = memory.ownerScope;
    publicNetwork.execute(() -> {
      JSONObject remoteContent = null;
      try {
        remoteContent = json("/api/ops/discovery/content/public", null, null, false);
        NativeDiscoveryData.Content.parse(remoteContent);
      } catch (IOException | JSONException ignored) {
        // Missing content marks the feeds partial.
      }
      JSONObject fresh = remoteContent;
      post(() -> {
        if (!publicCurrent(request, expectedOwner) || feedRequest != feedGeneration) return;
        memory.content = fresh;
        memory.contentReady = fresh != null;
        memory.feedLoading--;
        // Or-ed in, so one failed reply keeps the feeds partial until the next start resets the
        // flag.
        memory.feedPartial |= fresh == null;
        draw();
      });
    });
    for (String topic : new String[] {"markets", "exchanges", "institutions", "news"}) {
      publicNetwork.execute(() -> {
        NativeSearchData.Feed remoteFeed = null;
        try {
          remoteFeed = NativeSearchData.Feed.parse(
              json("/api/discovery/" + topic, null, null, false), topic, route.chinese);
        } catch (IOException | JSONException ignored) {
          // A failed topic marks the feeds partial.
        }
        NativeSearchData.Feed fresh = remoteFeed;
        post(() -> {
          if (!publicCurrent(request, expectedOwner) || feedRequest != feedGeneration) return;
          memory.feedLoading--;
          if (fresh != null) memory.feeds.put(topic, fresh);
          // A feed that parsed but reports itself partial also marks the feeds partial.
          memory.feedPartial |= fresh == null || fresh.partial;
          draw();
        });
      });
    }
    draw();
  }

  private boolean needsDiscovery() {
    return memory.scope.equals("all") || memory.scope.equals("discover");
  }

  /**
   * A public reply applies only while visible, not returning, with an unchanged generation and the
   * same owner it was requested for.
   */
  private boolean publicCurrent(int request, String expectedOwner) {
    return !closed && foreground && !returning && request == generation
        && expectedOwner.equals(memory.ownerScope);
  }

  /**
   * Sends the listing reads for the current text and scope, each stamped with a new
   * queryGeneration plus the generation and owner. Scope "all" sends three reads, so
   * listingLoading starts at 3; "market" sends one; "discover" sends none and relies on the feeds.
   */
  private void search(boolean ignoreIdentity) {
    if (closed || returning || !identityReady || !foreground) return;
    removeCallbacks(debounce);
    // Drop reads still running for the prior query.
    cancelQueryReads();
    int request = ++queryGeneration;
    int owner = generation;
    memory.query = queryInput.getText().toString();
    // Only listing results are cleared; discovery feeds stay cached.
    memory.listing.clear();
    memory.listingPartial = false;
    memory.listingLoading = 0;
    // An empty normalized query sends nothing, and draw then shows popular searches.
    String query = NativeContactRules.trim(memory.query);
    String scope = memory.scope;
    String expected = memory.ownerScope;
    if (!NativeSearchData.normalize(query).isEmpty()) {
      startFeeds(false);
      List<String[]> requests = new ArrayList<>();
      String encoded = Uri.encode(query);
      if (scope.equals("all") || scope.equals("market")) {
        requests.add(new String[] {"market", "/api/ops/catalogue/products?q="
            + encoded + "&limit=16"});
      }
      if (scope.equals("all") || scope.equals("plaza")) {
        requests.add(new String[] {"plaza", "/api/ops/plaza/public?q="
            + encoded + "&limit=16&kind=demand"});
        requests.add(new String[] {"shops", "/api/ops/shops/public?q="
            + encoded + "&limit=12"});
      }
      memory.listingLoading = requests.size();
      for (String[] item : requests) {
        publicNetwork.execute(() -> {
          List<NativeSearchData.Row> rows = null;
          try {
            // The query flag puts the connection in queryReads so the next keystroke can cut it.
            JSONObject payload = json(item[1], null, null, true);
            rows = item[0].equals("shops")
                ? NativeSearchData.shops(payload, route.chinese)
                : NativeSearchData.listings(payload, item[0], route.chinese);
          } catch (IOException | JSONException ignored) {
            // A failed source is shown as partial.
          }
          List<NativeSearchData.Row> fresh = rows;
          post(() -> {
            // Replies for an older query, a moved generation or another owner are dropped without
            // touching the counters.
            if (!publicCurrent(owner, expected) || request != queryGeneration) return;
            memory.listingLoading--;
            if (fresh != null) memory.listing.put(item[0], fresh);
            memory.listingPartial |= fresh == null;
            draw();
          });
        });
      }
    }
    draw();
    publishState();
  }

  /**
   * Merges directory entries built from the content with each topic's rows overlaid by the
   * content; a JSON error marks the feeds partial and skips only that part.
   */
  private List<NativeSearchData.Row> discoveryRows() {
    List<NativeSearchData.Row> rows = new ArrayList<>();
    try {
      rows.addAll(NativeSearchData.directory(memory.content, route.chinese));
    } catch (JSONException ignored) {
      memory.feedPartial = true;
    }
    for (String topic : new String[] {"markets", "exchanges", "institutions", "news"}) {
      NativeSearchData.Feed feed = memory.feeds.get(topic);
      if (feed == null) continue;
      for (NativeSearchData.Row row : feed.rows) {
        try {
          rows.add(NativeSearchData.overlay(row, memory.content, route.chinese));
        } catch (JSONException ignored) {
          memory.feedPartial = true;
        }
      }
    }
    return rows;
  }

  /**
   * Rebuilds the results list from memory. An empty query shows popular searches and, in scope
   * "all", the first four shortcuts; otherwise rows are grouped, discovery rows filtered by the
   * query, groups filtered by scope and matching shortcuts appended.
   */
  private void draw() {
    if (closed || returning) return;
    // Scroll and focus are captured before the views are removed so they can be put back after the
    // rebuild.
    int y = scroll.getScrollY();
    String remembered = focus;
    imageGeneration++;
    results.removeAllViews();
    stars.clear();
    // Iterates a copy of the keys because entries are removed during the loop.
    for (String key : new ArrayList<>(controls.keySet())) {
      if (key.startsWith("result:") || key.startsWith("favorite:")
          || key.startsWith("hot:") || key.startsWith("shortcut:") || key.equals("retry")) {
        controls.remove(key);
      }
    }

    for (String scope : NativeSearchData.SCOPES) {
      // Scope chips survive redraws; only their selected styling and yellow underline are
      // reapplied.
      TextView chip = (TextView) controls.get("scope:" + scope);
      boolean selected = memory.scope.equals(scope);
      chip.setSelected(selected);
      chip.setTextColor(selected ? strong : muted);
      chip.setTypeface(Typeface.create(font, selected ? Typeface.BOLD : Typeface.NORMAL));
      GradientDrawable paint = shape(background, Color.TRANSPARENT, 0);
      chip.setBackground(new LayerDrawable(new Drawable[] {paint, new TabLine(selected)}));
    }

    String normalized = NativeSearchData.normalize(memory.query);
    if (normalized.isEmpty()) {
      status.setText("");
      heading(copy("热门搜索", "Popular searches"));
      Flow hot = new Flow();
      for (int index = 0; index < NativeSearchData.HOT.length; index++) {
        String label = NativeSearchData.HOT[index][route.chinese ? 0 : 1];
        TextView chip = chip(label);
        int value = index;
        bind(chip, "hot:" + index, label, () -> {
          queryInput.setText(NativeSearchData.HOT[value][route.chinese ? 0 : 1]);
          hideKeyboard();
          search(true);
        });
        hot.addView(chip);
      }
      add(results, hot, 0);
      if (memory.scope.equals("all")) {
        heading(copy("常用功能", "Shortcuts"));
        for (int index = 0; index < 4; index++) shortcut(index);
      }
      updateStars();
      restorePosition();
      return;
    }

    // Insertion order sets section order: market, then plaza, then discover.
    Map<String, List<NativeSearchData.Row>> grouped = new LinkedHashMap<>();
    grouped.put("market", new ArrayList<>());
    grouped.put("plaza", new ArrayList<>());
    grouped.put("discover", new ArrayList<>());
    for (List<NativeSearchData.Row> source : memory.listing.values()) {
      for (NativeSearchData.Row row : source) grouped.get(row.group).add(row);
    }
    for (NativeSearchData.Row row : discoveryRows()) {
      if (row.matches(normalized)) grouped.get("discover").add(row);
    }
    int resultCount = 0;
    for (String group : grouped.keySet()) {
      if (memory.scope.equals("all") || memory.scope.equals(group)) {
        resultCount += grouped.get(group).size();
      }
    }
    List<Integer> shortcutMatches = new ArrayList<>();
    if (memory.scope.equals("all")) {
      for (int index = 0; index < NativeSearchData.SHORTCUTS.length; index++) {
        if (shortcutMatches(index, normalized)) shortcutMatches.add(index);
      }
    }
    // For example, 5 market rows, 2 discovery rows and 1 matching shortcut in scope "all" show "8
    // results".
    int total = resultCount + shortcutMatches.size();
    // Feed loading and feed failures count only for scopes that use discovery; missing content
    // also counts as partial.
    boolean loading = memory.listingLoading > 0
        || (needsDiscovery() && memory.feedLoading > 0);
    boolean partial = memory.listingPartial
        || (needsDiscovery() && (memory.feedPartial || !memory.contentReady));
    // Status priority: loading, then partial, then the count, else blank.
    status.setText(loading ? copy("正在查找更多结果…", "Searching more sources…")
        : partial ? copy("部分来源暂不可用", "Some sources are unavailable")
            : total > 0 ? copy(total + " 项结果", total + " results") : "");
    if (total == 0 && !loading) {
      heading(copy(partial
          ? "已加载内容无匹配" : "没有匹配结果",
          partial ? "No matches in available sources" : "No matching results"));
      add(results, text(copy("换个关键词、试试币种代码，或切换搜索范围。",
          "Try a different keyword, token symbol or search scope."), 13, 400, muted, 19.5f), 0);
    }
    for (String group : grouped.keySet()) {
      if ((!memory.scope.equals("all") && !memory.scope.equals(group))
          || grouped.get(group).isEmpty()) continue;
      heading(scopeName(group));
      for (NativeSearchData.Row row : grouped.get(group)) add(results, result(row), 0);
    }
    if (!shortcutMatches.isEmpty()) {
      heading(copy("功能", "Features"));
      for (int shortcutIndex : shortcutMatches) shortcut(shortcutIndex);
    }
    // Retry appears only once loading has finished with some source missing, and forces both feeds
    // and listing again.
    if (partial && !loading) {
      TextView retry = chip(copy("重试", "Retry"));
      bind(retry, "retry", retry.getText().toString(), () -> {
        startFeeds(true);
        search(true);
      });
      add(results, retry, 12);
    }
    updateStars();
    // A pending restore takes over scroll and focus; otherwise the captured scroll is put back and
    // focus returns to the same result when that key still exists.
    if (restoring) {
      restorePosition();
    } else {
      scroll.post(() -> {
        if (closed || returning) return;
        if (remembered.startsWith("result:") && controls.containsKey(remembered)) {
          controls.get(remembered).requestFocus();
        }
        scroll.scrollTo(0, y);
      });
    }
  }

  /**
   * Row view: a logo for discovery rows, title, detail and optional price, a chevron, and a star
   * for products when the session supports favorites. Opening passes kind and id to the host.
   */
  private View result(NativeSearchData.Row row) {
    LinearLayout item = new LinearLayout(activity);
    item.setGravity(Gravity.CENTER_VERTICAL);
    item.setMinimumHeight(dp(56));
    item.setPadding(0, dp(8), 0, dp(8));
    item.setBackground(new BottomLine());
    LinearLayout main = new LinearLayout(activity);
    main.setGravity(Gravity.CENTER_VERTICAL);
    main.setMinimumHeight(dp(44));
    if (row.group.equals("discover")) {
      FrameLayout logo = new FrameLayout(activity);
      LinearLayout.LayoutParams logoLp = new LinearLayout.LayoutParams(dp(32), dp(32));
      logoLp.setMarginEnd(dp(10));
      main.addView(logo, logoLp);
      loadLogo(logo, row);
    }
    LinearLayout copyColumn = new LinearLayout(activity);
    copyColumn.setOrientation(LinearLayout.VERTICAL);
    TextView title = text(row.title, 14, 600, strong, 18.9f);
    title.setMaxLines(2);
    title.setEllipsize(TextUtils.TruncateAt.END);
    copyColumn.addView(title, new LinearLayout.LayoutParams(-1, -2));
    TextView detail = text(row.detail, 12, 400, muted, 16.2f);
    detail.setMaxLines(2);
    detail.setEllipsize(TextUtils.TruncateAt.END);
    add(copyColumn, detail, 3);
    if (!row.price.isEmpty()) add(copyColumn, text(row.price, 13, 600, strong, 17.55f), 4);
    main.addView(copyColumn, new LinearLayout.LayoutParams(0, -2, 1));
    ImageView chevron = new ImageView(activity);
    int icon = getResources()
        .getIdentifier("no1_me_chevron_right", "drawable", activity.getPackageName());
    if (icon != 0) chevron.setImageResource(icon);
    chevron.setColorFilter(muted);
    LinearLayout.LayoutParams chevronLp = new LinearLayout.LayoutParams(dp(16), dp(20));
    chevronLp.setMarginStart(dp(10));
    main.addView(chevron, chevronLp);
    bind(main, row.focus, row.title + ". " + row.detail, () -> action("open-result", row.kind, row.id));
    item.addView(main, new LinearLayout.LayoutParams(0, -2, 1));
    if (row.kind.equals("product") && favoritesAvailable) {
      FrameLayout star = new FrameLayout(activity);
      star.setMinimumHeight(dp(44));
      stars.put(row.id, star);
      bind(star, "favorite:" + row.id, copy("收藏 ", "Save ") + row.title,
          () -> favorite(row.id));
      LinearLayout.LayoutParams starLp = new LinearLayout.LayoutParams(dp(44), dp(44));
      starLp.setMarginStart(dp(4));
      item.addView(star, starLp);
    }
    return item;
  }

  /**
   * Matches against both labels and the extra terms, so an English query finds a shortcut while
   * the page shows Chinese copy.
   */
  private boolean shortcutMatches(int index, String query) {
    return NativeSearchData.matches(SHORTCUT_COPY[index][0] + " "
        + SHORTCUT_COPY[index][1] + " " + SHORTCUT_COPY[index][2], query);
  }

  private void shortcut(int index) {
    String id = NativeSearchData.SHORTCUTS[index];
    String label = SHORTCUT_COPY[index][route.chinese ? 0 : 1];
    LinearLayout item = new LinearLayout(activity);
    item.setGravity(Gravity.CENTER_VERTICAL);
    item.setMinimumHeight(dp(56));
    item.setPadding(0, dp(8), 0, dp(8));
    item.setBackground(new BottomLine());
    item.addView(text(label, 14, 600, strong, 18.9f),
        new LinearLayout.LayoutParams(0, -2, 1));
    item.addView(text("\u203a", 20, 400, muted, 24f),
        new LinearLayout.LayoutParams(dp(20), -2));
    bind(item, "shortcut:" + id, label, () -> action("open-shortcut", null, id));
    add(results, item, 0);
  }

  private void heading(String value) {
    TextView view = text(value, 13, 700, strong, 18f);
    if (Build.VERSION.SDK_INT >= 28) view.setAccessibilityHeading(true);
    view.setPadding(0, dp(10), 0, dp(6));
    add(results, view, 0);
  }

  /**
   * Any scope other than all, market or plaza gets the explore label.
   */
  private String scopeName(String scope) {
    return copy(scope.equals("all") ? "全部" : scope.equals("market") ? "商城"
        : scope.equals("plaza") ? "广场" : "发现",
        scope.equals("all") ? "All" : scope.equals("market") ? "Market"
        : scope.equals("plaza") ? "Plaza" : "Explore");
  }

  private TextView chip(String label) {
    TextView view = text(label, 13, 400, strong, 18f);
    view.setGravity(Gravity.CENTER);
    view.setMinHeight(dp(44));
    view.setPadding(dp(14), dp(7), dp(14), dp(7));
    view.setBackground(shape(background, line, 999));
    return view;
  }

  /**
   * Registers a control under key, makes it focusable and clickable, and records the key as
   * current focus on click or focus. Clicks are ignored while closed, returning or settling; focus
   * gained during a restore is not recorded, so the restore's own requestFocus does not publish
   * early.
   */
  private void bind(View view, String key, String label, Runnable action) {
    controls.put(key, view);
    view.setFocusable(true);
    view.setClickable(true);
    view.setContentDescription(label);
    view.setOnClickListener(item -> {
      if (closed || returning || settling) return;
      restoring = false;
      memory.focus = key;
      focus = key;
      publishState();
      action.run();
    });
    view.setOnFocusChangeListener((item, hasFocus) -> {
      if (hasFocus && !restoring) {
        memory.focus = key;
        focus = key;
        publishState();
      }
    });
    // Theme ripple as foreground so every bound control shows touch feedback.
    TypedValue value = new TypedValue();
    activity.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true);
    if (value.resourceId != 0) view.setForeground(activity.getDrawable(value.resourceId));
  }

  /**
   * True only when the snapshot lists the id with a status NativeFavoriteRules.related accepts; no
   * snapshot counts as unsaved.
   */
  private boolean saved(String id) {
    if (memory.favorites == null) return false;
    for (NativeSavedItems.Item item : memory.favorites.products) {
      if (item.id.equals(id)) return NativeFavoriteRules.related(item.status);
    }
    return false;
  }

  /**
   * Repaints every star from the snapshot; a star is disabled while its write is pending, while
   * returning, before the identity is ready, or for a signed-in actor whose snapshot has not
   * loaded.
   */
  private void updateStars() {
    for (String product : stars.keySet()) {
      FrameLayout star = stars.get(product);
      boolean starred = saved(product);
      star.removeAllViews();
      star.addView(new Star(starred), new FrameLayout.LayoutParams(dp(20), dp(20), Gravity.CENTER));
      star.setSelected(starred);
      boolean enabled = identityReady && !returning
          && !memory.favoritesPending.contains(product)
          // Until the authenticated favorites snapshot is loaded, an untapped heart is not
          // necessarily the truth. A confirmed logged-out actor may start from an empty set.
          && (actor == null || actor.account.isEmpty() || memory.favorites != null);
      star.setEnabled(enabled);
      star.setAlpha(enabled ? 1f : 0.5f);
      star.setContentDescription(copy(starred ? "取消收藏" : "收藏", starred ? "Unsave" : "Save"));
    }
  }

  /**
   * Toggles one product's favorite as an explicit desired state. Signed-out actors are sent to
   * sign-in; signed-in actors wait for the snapshot, then the PUT runs on the write thread against
   * the snapshot revision.
   */
  private void favorite(String productId) {
    if (closed || returning || !identityReady || memory.favoritesPending.contains(productId)
        || !NativeSearchData.validId("product", productId)) return;
    if (actor == null || actor.account.isEmpty()) {
      action("sign-in", null, null);
      return;
    }
    // Never infer the actual saved state from a card that was saved by another UI before the
    // authenticated snapshot loaded. Wait for the snapshot, then PUT an explicit desired state.
    if (memory.favorites == null) return;
    NativeContactScreen.Identity owner = actor;
    String expectedOwner = memory.ownerScope;
    // Desired state is the opposite of what the snapshot shows now.
    boolean save = !saved(productId);
    long revision = memory.favorites.revision;
    memory.favoritesPending.add(productId);
    updateStars();
    writes.execute(() -> {
      // Marks this thread as writing so the session reads inside verify run to completion even if
      // the page stops.
      writing.set(true);
      boolean rejected = false;
      NativeSavedItems.Snapshot fresh = null;
      long expectedRevision = revision;
      try {
        verify(owner);
        // At most two attempts: a first 409 with favorite_revision_conflict refetches the current
        // revision and retries once; any other failure or a second conflict propagates.
        for (int attempt = 0; attempt < 2; attempt++) {
          try {
            JSONObject payload = new JSONObject()
                .put("kind", "product")
                .put("id", productId)
                .put("saved", save)
                .put("expectedRevision", expectedRevision);
            fresh = NativeSavedItems.Snapshot.parse(
                json("/api/ops/favorites", owner, payload, false));
            break;
          } catch (Failure conflict) {
            // Only the first revision conflict is retried, with the server's current revision.
            if (attempt != 0 || conflict.status != 409
                || !conflict.code.equals("favorite_revision_conflict")) throw conflict;
            expectedRevision = NativeSavedItems.Snapshot.parse(
                json("/api/ops/favorites", owner, null, false)).revision;
          }
        }
        // Verified again after the write so a session switch during the PUT drops the result.
        verify(owner);
      } catch (Failure failure) {
        rejected = failure.status == 401;
        fresh = null;
      } catch (IOException | JSONException error) {
        fresh = null;
      }
      final boolean signedOut = rejected;
      final NativeSavedItems.Snapshot refreshed = fresh;
      activity.runOnUiThread(() -> {
        // A reset or owner switch since the request started makes this result stale.
        if (!expectedOwner.equals(memory.ownerScope)) return;
        memory.favoritesPending.remove(productId);
        // A changed cookie or a 401 drops the snapshot instead of keeping data for the wrong user.
        boolean sameOwner = owner.cookie.equals(cookie()) && !signedOut;
        if (!sameOwner) memory.favorites = null;
        else if (refreshed != null && (memory.favorites == null
            || refreshed.revision >= memory.favorites.revision)) memory.favorites = refreshed;
        // Let other screens sharing this memory refresh.
        if (memory.changed != null) memory.changed.run();
        // Stop before touching views that are gone or belong to another actor.
        if (!sameOwner || closed || returning || !foreground || actor == null
            || !actor.same(owner)) return;
        if (refreshed == null) {
          showNotice(copy("收藏未能更新，请重试。", "Could not update saved items. Retry."));
          return;
        }
        showNotice("");
        View star = stars.get(productId);
        // Only saving gets the bounce: scale up to 1.16 over 90 ms, then back over 140 ms, skipped
        // when animators are off.
        if (save && star != null && ValueAnimator.areAnimatorsEnabled()) {
          star.animate().scaleX(1.16f).scaleY(1.16f).setDuration(90)
              .withEndAction(() -> star.animate().scaleX(1f).scaleY(1f).setDuration(140).start())
              .start();
        }
      });
    });
  }

  /**
   * Fetches the logo manifest only while the logo map is empty; a failure leaves it empty so a
   * later activation or owner switch tries again.
   */
  private void loadLogos() {
    if (closed || !foreground || !memory.logos.isEmpty()) return;
    publicNetwork.execute(() -> {
      Map<String, NativeDiscoveryData.Logo> remoteLogos;
      Set<String> remoteIssues = new HashSet<>();
      try {
        JSONObject manifest = json("/design/assets/discovery/logos/manifest.json",
            null, null, false);
        remoteLogos = NativeDiscoveryData.logos(manifest);
        JSONObject issues = manifest.optJSONObject("identityIssues");
        if (issues != null) {
          Iterator<String> iterator = issues.keys();
          while (iterator.hasNext()) remoteIssues.add(iterator.next());
        }
      } catch (IOException | JSONException ignored) {
        return;
      }
      Map<String, NativeDiscoveryData.Logo> fresh = remoteLogos;
      post(() -> {
        if (closed || !foreground) return;
        memory.logos = fresh;
        memory.issues.clear();
        memory.issues.addAll(remoteIssues);
        draw();
      });
    });
  }

  /**
   * Shows the title's first code point in upper case, or "?" for a logo with identity issues, then
   * applies the manifest background and replaces the letter with a cached bitmap or starts a
   * download.
   */
  private void loadLogo(FrameLayout container, NativeSearchData.Row row) {
    TextView fallback = text(memory.issues.contains(row.id) ? "?"
        : row.title.substring(0, row.title.offsetByCodePoints(0, 1))
            .toUpperCase(Locale.ROOT), 12, 600, muted, 16f);
    fallback.setGravity(Gravity.CENTER);
    container.addView(fallback, new FrameLayout.LayoutParams(-1, -1));
    NativeDiscoveryData.Logo logo = memory.logos.get(row.logo);
    if (logo == null) return;
    if (logo.background.equals("white")) {
      container.setBackground(shape(Color.WHITE, Color.TRANSPARENT,
          logo.wide ? 5 : 999));
    } else if (logo.background.equals("black") || logo.background.equals("dark")) {
      container.setBackground(shape(Color.BLACK, Color.TRANSPARENT,
          logo.wide ? 5 : 999));
    }
    Bitmap processCached = memory.logoImages.get(logo.path);
    if (processCached != null) {
      container.removeAllViews();
      ImageView fresh = new ImageView(activity);
      fresh.setImageBitmap(processCached);
      fresh.setScaleType(ImageView.ScaleType.FIT_CENTER);
      container.addView(fresh, new FrameLayout.LayoutParams(-1, -1));
      return;
    }
    // Set.add returns false when this path is already being fetched, so only one download runs per
    // path.
    if (!imagePending.add(logo.path)) return;
    String expectedOwner = memory.ownerScope;
    images.execute(() -> {
      HttpURLConnection connection = null;
      Bitmap remote = null;
      try {
        if (closed || !foreground) throw new IOException("Logo cancelled");
        connection = (HttpURLConnection) new URL(origin.toString().replaceAll("/$", "")
            + logo.path).openConnection();
        publicReads.add(connection);
        // Redirects are not followed and the response type must equal the manifest's mime before
        // any bytes are read.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(8_000);
        connection.setReadTimeout(12_000);
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.setRequestProperty("User-Agent", "NO1NativeSearch/1");
        if (connection.getResponseCode() != 200 || connection.getContentType() == null
            || !connection.getContentType().split(";", 2)[0].trim().equals(logo.mime)) {
          throw new IOException("Logo rejected");
        }
        // Logo bodies over 2 MiB are refused.
        byte[] bytes = readBytes(connection.getInputStream(), 2_097_152, false);
        // The hash is checked only when the manifest gives 64 lowercase hex characters.
        if (logo.sha.matches("[a-f0-9]{64}")) {
          StringBuilder hash = new StringBuilder();
          for (byte value : MessageDigest.getInstance("SHA-256").digest(bytes)) {
            hash.append(String.format(Locale.ROOT, "%02x", value & 255));
          }
          if (!hash.toString().equals(logo.sha)) throw new IOException("Logo rejected");
        }
        // Reads only the dimensions first and refuses images outside 1 to 4096 pixels per side
        // before decoding pixels.
        BitmapFactory.Options hidden = new BitmapFactory.Options();
        hidden.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, hidden);
        if (hidden.outWidth < 1 || hidden.outWidth > 4096 || hidden.outHeight < 1
            || hidden.outHeight > 4096) throw new IOException("Logo rejected");
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Sample size is the shorter side divided by 48 dp, at least 1: a 1024 by 512 image at
        // density 2 gives 512 / 96 = 5.
        options.inSampleSize = Math.max(1, Math.min(hidden.outWidth, hidden.outHeight) / dp(48));
        remote = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
      } catch (Exception ignored) {
        // The letter fallback stays in place.
      } finally {
        if (connection != null) {
          publicReads.remove(connection);
          connection.disconnect();
        }
      }
      Bitmap fresh = remote;
      post(() -> {
        // Cleared whatever the outcome so a failed logo can be tried again on a later draw.
        imagePending.remove(logo.path);
        if (closed || !foreground || returning || !expectedOwner.equals(memory.ownerScope)
            || fresh == null) return;
        memory.logoImages.put(logo.path, fresh);
        // Redraw so loadLogo finds the bitmap in the cache.
        draw();
      });
    });
  }

  /**
   * Sends one GET, or a PUT when payload is given, to origin plus path, and returns the parsed
   * object only for a 200 whose "ok" field is absent or true; other outcomes throw IOException or
   * Failure.
   */
  private JSONObject json(
      String path,
      NativeContactScreen.Identity identity,
      JSONObject payload,
      boolean query)
      throws IOException, JSONException {
    // Reads never start from a stopped page; writes may still finish.
    boolean write = payload != null || Boolean.TRUE.equals(writing.get());
    // Reads are refused once the page stops, and any request carrying an identity is refused when
    // the live cookie no longer matches it.
    if ((!write && (closed || !foreground))
        || (identity != null && !identity.cookie.equals(cookie()))) {
      throw new Failure(401, "sign_in_required");
    }
    HttpURLConnection connection =
        (HttpURLConnection) new URL(origin.toString().replaceAll("/$", "") + path).openConnection();
    // Query reads, public reads and identity reads go into separate sets; writes are not tracked,
    // so pause and close cannot cut a PUT.
    Set<HttpURLConnection> owner = query ? queryReads
        : identity == null ? publicReads : privateReads;
    if (!write) owner.add(connection);
    try {
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(8_000);
      connection.setReadTimeout(18_000);
      connection.setRequestMethod(payload == null ? "GET" : "PUT");
      connection.setRequestProperty("Accept", "application/json");
      connection.setRequestProperty("Accept-Encoding", "identity");
      connection.setRequestProperty("User-Agent", "NO1NativeSearch/1");
      if (identity != null) {
        if (!identity.cookie.isEmpty()) connection.setRequestProperty("Cookie", identity.cookie);
        if (!identity.account.isEmpty()) {
          connection.setRequestProperty("X-No1-Account", identity.account);
          connection.setRequestProperty("X-No1-Session", identity.session);
        }
      }
      if (payload != null) {
        // A PUT needs a signed-in identity whose cookie still matches.
        if (identity == null || identity.account.isEmpty()
            || !identity.cookie.equals(cookie())) throw new Failure(401, "sign_in_required");
        connection.setRequestProperty("Origin", origin.toString().replaceAll("/$", ""));
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setDoOutput(true);
        byte[] bytes = payload.toString().getBytes(StandardCharsets.UTF_8);
        connection.setFixedLengthStreamingMode(bytes.length);
        try (OutputStream output = connection.getOutputStream()) {
          output.write(bytes);
        }
      }
      int code = connection.getResponseCode();
      String contentType = connection.getContentType();
      if (contentType == null || !contentType.toLowerCase(Locale.ROOT)
          .startsWith("application/json")) {
        // A non-JSON reply with an error status becomes a Failure with an empty code, keeping its
        // status visible to callers.
        throw code >= 400 ? new Failure(code, "") : new IOException("Invalid JSON type");
      }
      InputStream input = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
      if (input == null) throw new IOException("Missing JSON");
      JSONObject object = new JSONObject(new String(
          readBytes(input, 16_777_216, write), StandardCharsets.UTF_8));
      if (code == 200) {
        if (object.has("ok") && !Boolean.TRUE.equals(object.opt("ok"))) {
          throw new IOException("Unsuccessful response");
        }
        if (identity == null || identity.cookie.equals(cookie())) return object;
        // A valid response that crossed a cookie switch cannot be displayed or cached under
        // the new local viewer identity.
        throw new Failure(401, "sign_in_required");
      }
      // A JSON error reply becomes a Failure with the server code, such as 409 with
      // favorite_revision_conflict.
      throw new Failure(code, object.optString("code", ""));
    } finally {
      // Removed and disconnected on every path, so the sets only hold live requests.
      owner.remove(connection);
      connection.disconnect();
    }
  }

  /**
   * Reads in 4 KiB chunks up to limit bytes; reads abort when the page stops or the thread is
   * interrupted.
   */
  private byte[] readBytes(InputStream input, int limit, boolean write) throws IOException {
    try (InputStream source = input;
         ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] chunk = new byte[4096];
      int read;
      while ((read = source.read(chunk)) != -1) {
        // Write responses are read to the end even after the page stops.
        if ((!write && (closed || !foreground || Thread.currentThread().isInterrupted()))
            || output.size() + read > limit) {
          throw new IOException("Response cancelled or too large");
        }
        output.write(chunk, 0, read);
      }
      return output.toByteArray();
    }
  }

  /**
   * Cookie the WebView store holds for the session path, or an empty string when none is set.
   */
  private String cookie() {
    String value = CookieManager.getInstance().getCookie(
        origin.buildUpon().path("/api/ops/session").build().toString());
    return value == null ? "" : value;
  }

  /**
   * Scroll is clamped to 0 through 10,000,000 and written with four decimals: 150.5 becomes
   * "150.5000".
   */
  private JSONObject stateDetail() throws JSONException {
    return new JSONObject()
        .put("entry", route.entry)
        .put("screen", "C60")
        .put("accountId", actor == null ? "" : actor.account)
        .put("sessionId", actor == null ? "" : actor.session)
        .put("scroll", String.format(Locale.ROOT, "%.4f",
            Math.max(0, Math.min(10_000_000, offset))))
        .put("focus", focus)
        .put("query", memory.query)
        .put("scope", memory.scope);
  }

  /**
   * Silent while a restore is pending or being applied; otherwise copies focus and offset into
   * memory before notifying. A JSON error becomes an unchecked exception.
   */
  private void publishState() {
    if (closed || restoring || restore != null) return;
    try {
      memory.focus = focus;
      memory.scroll = offset;
      listener.state(stateDetail());
    } catch (JSONException error) {
      throw new IllegalStateException(error);
    }
  }

  /**
   * Validates the target before notifying the host: results need a valid id for their kind,
   * shortcuts one of the seven known ids. While returning only refresh passes.
   */
  private void action(String id, String kind, String targetId) {
    if (closed || settling || (returning && !id.equals("refresh"))) return;
    if ((id.equals("open-result") && !NativeSearchData.validId(kind, targetId))
        || (id.equals("open-shortcut") && (targetId == null
        || !targetId.matches("assets|deposit|visa|notices|messages|publish|orders")))) return;
    hideKeyboard();
    try {
      JSONObject detail = stateDetail().put("action", id);
      if (kind != null) detail.put("kind", kind);
      if (targetId != null) detail.put("id", targetId);
      publishState();
      listener.returned(detail);
    } catch (JSONException error) {
      throw new IllegalStateException(error);
    }
  }

  /**
   * Waits until the identity is ready, no loads are pending and the view has a height, then in a
   * posted step focuses the saved control and scrolls, clamped to the maximum. Offset 150 at
   * density 2 targets 300 px; with body 1000 and viewport 800 it stops at 200 and offset becomes
   * 100.
   */
  private void restorePosition() {
    if (!restoring || !identityReady || memory.listingLoading > 0
        || (needsDiscovery() && memory.feedLoading > 0) || getHeight() == 0) return;
    scroll.post(() -> {
      if (closed || returning || !restoring) return;
      View view = controls.get(focus);
      if (view != null) view.requestFocus();
      int target = (int) Math.round(offset * getResources().getDisplayMetrics().density);
      scroll.scrollTo(0, Math.min(target, Math.max(0, body.getHeight() - scroll.getHeight())));
      restoring = false;
      offset = (double) scroll.getScrollY() / getResources().getDisplayMetrics().density;
      publishState();
    });
  }

  @Override
  protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
    super.onSizeChanged(width, height, oldWidth, oldHeight);
    // A restore held back for lack of height is retried once the view is measured.
    restorePosition();
  }

  /**
   * Any earlier click listener is removed, so only returnFailed makes the notice tappable.
   */
  private void showNotice(String value) {
    feedback.setText(value);
    feedback.setVisibility(value.isEmpty() ? GONE : VISIBLE);
    feedback.setOnClickListener(null);
  }

  private void showKeyboard() {
    queryInput.requestFocus();
    InputMethodManager input =
        (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    if (input != null) input.showSoftInput(queryInput, InputMethodManager.SHOW_IMPLICIT);
  }

  private void hideKeyboard() {
    InputMethodManager input =
        (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    if (input != null) {
      input.hideSoftInputFromWindow(queryInput.getWindowToken(), 0);
    }
  }

  /**
   * Applies the enabled flag to the view and every descendant.
   */
  private void enabled(View view, boolean value) {
    view.setEnabled(value);
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        enabled(((ViewGroup) view).getChildAt(i), value);
      }
    }
  }

  private String copy(String chinese, String english) {
    return route.chinese ? chinese : english;
  }

  private int dp(float value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  /**
   * Uses the exact weight from API 28; older versions fall back to bold from weight 600 up.
   */
  private TextView text(String value, float size, int weight, int color, float lineHeight) {
    NativeAccountScreen.FontText view = new NativeAccountScreen.FontText(activity);
    view.setText(value);
    view.setTextSize(size);
    view.setTextColor(color);
    view.setIncludeFontPadding(false);
    if (Build.VERSION.SDK_INT >= 28) view.setFallbackLineSpacing(false);
    view.setTypeface(Build.VERSION.SDK_INT >= 28 ? Typeface.create(font, weight, false)
        : Typeface.create(font, weight >= 600 ? Typeface.BOLD : Typeface.NORMAL));
    view.lineHeight(lineHeight);
    view.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);
    return view;
  }

  private void add(LinearLayout parent, View child, int topDp) {
    LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-1, -2);
    layout.topMargin = dp(topDp);
    parent.addView(child, layout);
  }

  /**
   * A missing drawable leaves the icon empty instead of failing.
   */
  private FrameLayout iconButton(String name) {
    FrameLayout button = new FrameLayout(activity);
    ImageView icon = new ImageView(activity);
    int resource = getResources().getIdentifier(name, "drawable", activity.getPackageName());
    if (resource != 0) icon.setImageResource(resource);
    icon.setColorFilter(strong);
    button.addView(icon, new FrameLayout.LayoutParams(dp(20), dp(20), Gravity.CENTER));
    return button;
  }

  /**
   * Stroke is skipped for a transparent stroke colour, giving a plain filled shape.
   */
  private GradientDrawable shape(int fill, int stroke, float radiusDp) {
    GradientDrawable paint = new GradientDrawable();
    paint.setColor(fill);
    paint.setCornerRadius(dp(radiusDp));
    if (stroke != Color.TRANSPARENT) paint.setStroke(dp(1), stroke);
    return paint;
  }

  /**
   * Detects a rightward swipe across the page and turns it into back, leaving touches on
   * interactive children to them.
   */
  private final class DragPage extends LinearLayout {
    private float downX;
    private float downY;
    private boolean dragging;
    private boolean blocked;

    DragPage() {
      super(activity);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
      if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
        downX = event.getRawX();
        downY = event.getRawY();
        dragging = false;
        // A gesture that starts on an interactive view is never taken as a drag.
        blocked = interactive(this, event.getX(), event.getY());
      }
      // A second finger blocks the gesture for the rest of it.
      if (event.getPointerCount() > 1) {
        blocked = true;
        return false;
      }
      // Dragging is allowed only once the background is exposed and the identity still matches the
      // cookie.
      if (blocked || returning || settling || !backgroundReady || actor == null
          || !actor.cookie.equals(cookie())) return false;
      if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
        float dx = event.getRawX() - downX;
        float dy = event.getRawY() - downY;
        // Drag starts after more than 12 dp rightward and more horizontal than 1.25 times the
        // vertical motion: 20 dp right and 10 dp down qualifies, since 20 exceeds 12.5.
        if (!dragging && dx > dp(12) && dx > Math.abs(dy) * 1.25f) {
          dragging = true;
          hideKeyboard();
          // Keeps the parent from stealing the gesture once the drag begins.
          getParent().requestDisallowInterceptTouchEvent(true);
          return true;
        }
      }
      return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
      if (!dragging) return super.onTouchEvent(event);
      if (event.getPointerCount() > 1) {
        blocked = true;
        dragging = false;
        animate().translationX(0).setDuration(ValueAnimator.areAnimatorsEnabled() ? 190 : 0).start();
        return true;
      }
      // Clamped at zero so the page never moves left of its resting position.
      float distance = Math.max(0, event.getRawX() - downX);
      if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
        setTranslationX(distance);
        return true;
      }
      if (event.getActionMasked() == MotionEvent.ACTION_UP
          || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
        dragging = false;
        // Release at 68 dp or more goes back; a shorter release or a cancel slides the page home.
        if (event.getActionMasked() == MotionEvent.ACTION_UP && distance >= dp(68)) {
          action("back", null, null);
        } else {
          animate().translationX(0).setDuration(ValueAnimator.areAnimatorsEnabled() ? 190 : 0).start();
        }
      }
      return true;
    }

    /**
     * Hit-tests top-most children first, moving coordinates into each child's space using the
     * parent's scroll and the child's position.
     */
    private boolean interactive(View view, float x, float y) {
      if (view.getVisibility() != VISIBLE) return false;
      if (view instanceof HorizontalScrollView || view instanceof EditText || view.isClickable()) {
        return true;
      }
      if (view instanceof ViewGroup) {
        ViewGroup group = (ViewGroup) view;
        for (int index = group.getChildCount() - 1; index >= 0; index--) {
          View child = group.getChildAt(index);
          float childX = x + group.getScrollX() - child.getLeft();
          float childY = y + group.getScrollY() - child.getTop();
          if (childX >= 0 && childY >= 0 && childX < child.getWidth()
              && childY < child.getHeight() && interactive(child, childX, childY)) return true;
        }
      }
      return false;
    }
  }

  private final class Bounded extends LinearLayout {
    Bounded() {
      super(activity);
    }

    /**
     * Caps the measured width at 720 dp and keeps the original spec mode.
     */
    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
      int limit = dp(720);
      super.onMeasure(MeasureSpec.getSize(widthSpec) > limit
          ? MeasureSpec.makeMeasureSpec(limit, MeasureSpec.getMode(widthSpec))
          : widthSpec, heightSpec);
    }
  }

  /**
   * Lays children out left to right with 6 dp gaps, wrapping to a new line when the next child
   * would cross the width.
   */
  private final class Flow extends ViewGroup {
    Flow() {
      super(activity);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
      return new LayoutParams(-2, -2);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
      int width = MeasureSpec.getSize(widthSpec);
      int gap = dp(6), xPos = 0, yPos = 0, line = 0;
      for (int i = 0; i < getChildCount(); i++) {
        View child = getChildAt(i);
        measureChild(child, MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // A child that would overflow starts a new line below the tallest child so far, plus the
        // gap; the first child on a line never wraps, even if wider.
        if (xPos > 0 && xPos + child.getMeasuredWidth() > width) {
          xPos = 0;
          yPos += line + gap;
          line = 0;
        }
        xPos += child.getMeasuredWidth() + gap;
        line = Math.max(line, child.getMeasuredHeight());
      }
      // Height is the last line's top plus its tallest child.
      setMeasuredDimension(width, resolveSize(yPos + line, heightSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
      int gap = dp(6), xPos = 0, yPos = 0, line = 0;
      for (int i = 0; i < getChildCount(); i++) {
        View child = getChildAt(i);
        int width = child.getMeasuredWidth(), height = child.getMeasuredHeight();
        if (xPos > 0 && xPos + width > right - left) {
          xPos = 0;
          yPos += line + gap;
          line = 0;
        }
        child.layout(xPos, yPos, xPos + width, yPos + height);
        xPos += width + gap;
        line = Math.max(line, height);
      }
    }
  }

  /**
   * Draws a 1 dp line in the divider colour along the bottom edge.
   */
  private final class BottomLine extends Drawable {
    private final Paint paint = new Paint();

    @Override
    public void draw(Canvas canvas) {
      paint.setColor(line);
      canvas.drawRect(
          0, getBounds().height() - dp(1), getBounds().width(), getBounds().height(), paint);
    }

    @Override
    public void setAlpha(int alpha) {
      paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
      paint.setColorFilter(filter);
    }

    @Override
    public int getOpacity() {
      return PixelFormat.TRANSLUCENT;
    }
  }

  /**
   * Draws a 2 dp yellow underline only when selected.
   */
  private final class TabLine extends Drawable {
    final Paint paint = new Paint();
    final boolean selected;

    TabLine(boolean value) {
      selected = value;
    }

    @Override
    public void draw(Canvas canvas) {
      if (!selected) return;
      paint.setColor(yellow);
      canvas.drawRect(0, getBounds().height() - dp(2), getBounds().width(), getBounds().height(), paint);
    }

    @Override
    public void setAlpha(int alpha) {
      paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
      paint.setColorFilter(filter);
    }

    @Override
    public int getOpacity() {
      return PixelFormat.TRANSLUCENT;
    }
  }

  /**
   * Five-pointed star: ten vertices alternating an outer radius of 0.44 of the smaller side and an
   * inner radius 0.44 of that, filled yellow when saved and outlined in the muted colour
   * otherwise.
   */
  private final class Star extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final boolean saved;

    Star(boolean value) {
      super(activity);
      saved = value;
    }

    @Override
    protected void onDraw(Canvas canvas) {
      float cx = getWidth() / 2f, cy = getHeight() / 2f;
      float r = Math.min(getWidth(), getHeight()) * 0.44f, inner = r * 0.44f;
      Path path = new Path();
      for (int i = 0; i < 10; i++) {
        // Starts straight up and steps 36 degrees per vertex, so even indices are the five points.
        double angle = -Math.PI / 2 + i * Math.PI / 5;
        float radius = i % 2 == 0 ? r : inner;
        float x = cx + (float) Math.cos(angle) * radius;
        float y = cy + (float) Math.sin(angle) * radius;
        if (i == 0) path.moveTo(x, y);
        else path.lineTo(x, y);
      }
      path.close();
      paint.setColor(saved ? yellow : muted);
      paint.setStyle(saved ? Paint.Style.FILL : Paint.Style.STROKE);
      paint.setStrokeWidth(dp(1.5f));
      paint.setStrokeJoin(Paint.Join.ROUND);
      canvas.drawPath(path, paint);
    }
  }
}
