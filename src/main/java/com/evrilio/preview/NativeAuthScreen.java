/*
 * Runs a native sign-in screen against one origin. It first reads the current session identity,
 * then draws one of several forms into a scrollable body: sign-in methods, provisioned account
 * login, email, phone, code verification, new password, result, or an OAuth panel. Network work
 * runs on background executors, and each result is posted back to the UI thread. There it is
 * dropped if the generation counter, the session cookie or the owner scope changed in the
 * meantime. A Memory object holds form values, history, verification and OAuth state, keyed to an
 * owner scope. Views are pushed as frozen FormLayer snapshots behind a sliding DragPage, and
 * progress is reported to the Listener.
 */
package com.evrilio.preview;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.PathInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host drives the lifecycle. activate starts identity reads and a 15-second poll. pause and
 * refresh flip the foreground flag. awaitReturn, returnKept, returnFailed and finishReturn manage
 * leaving the screen. close is idempotent and shuts the executors down, after which no callback
 * changes state.
 */
final class NativeAuthScreen extends FrameLayout implements NativePrimaryPanel {
  /**
   * returned receives a stateDetail snapshot plus an action field (and a referralReceipt for
   * signed-in). state receives the bare snapshot whenever position, focus or view changes.
   */
  interface Listener { void returned(JSONObject result); void state(JSONObject value); }

  // Caps the measured width at 480dp so the form stays readable on wide screens.
  private final class Bounded extends LinearLayout {
    Bounded() { super(activity); }
    @Override protected void onMeasure(int widthSpec, int heightSpec) {
      // The parent's measure mode is kept, so an EXACTLY spec stays EXACTLY, only narrower. For
      // example, at density 2 a 1080px-wide spec is capped to dp(480) = 960px. At density 2.625
      // the cap is 1260px, so the same spec passes through unchanged.
      int desired = View.MeasureSpec.getSize(widthSpec) > dp(480) ? View.MeasureSpec.makeMeasureSpec(dp(480), View.MeasureSpec.getMode(widthSpec)) : widthSpec;
      super.onMeasure(desired, heightSpec);
    }
  }

  private final Activity activity;
  private final Uri origin;
  final NativeAuthRoute route;
  private NativeAuthData.State restore;
  private final Listener listener;
  private final Memory memory;
  private final Typeface font;
  /**
   * The four theme colours are fixed in the constructor from route.light. yellow is the fixed
   * accent for primary buttons, the region check mark and the tint of an accepted agreement box.
   */
  private final int background, strong, muted, line, yellow = Color.rgb(252, 213, 53);
  /**
   * page holds header, scroll body and status line. When a view is pushed, its children move into
   * a FormLayer and fresh ones are built.
   */
  private final DragPage page;
  private ScrollView scroll;
  private LinearLayout body;
  private TextView status;
  /**
   * Keys are "back", "language", "field:<name>", "reveal:<name>", "agree" and button keys. draw
   * drops all but the two header keys, because only those live outside the body.
   */
  private Map<String, View> controls = new LinkedHashMap<>();
  /**
   * Current form inputs keyed by field name. The map object is swapped, not cleared, when a
   * FormLayer takes ownership of the old one.
   */
  private Map<String, EditText> inputs = new LinkedHashMap<>();
  /**
   * FormLayer snapshots stacked behind page. At most one is visible at a time, via showParent.
   */
  private final List<FormLayer> parents = new ArrayList<>();
  /**
   * reads is single-threaded, so identity, capability and OAuth status reads run in order. login
   * serializes mutating requests. close uses shutdownNow on reads but only shutdown on login, so
   * an already queued oauth/cancel still runs.
   */
  private final ExecutorService reads = Executors.newSingleThreadExecutor(), login = Executors.newSingleThreadExecutor();
  private final ExecutorService artwork = Executors.newFixedThreadPool(2);
  /**
   * Connections for read-only requests are registered here so that disconnect() can abort them
   * from the UI thread on pause, close, cancel or return.
   */
  private final Set<HttpURLConnection> reading = Collections.newSetFromMap(new ConcurrentHashMap<>());
  /**
   * The four Runnables are kept as fields so removeCallbacks can cancel the exact instance that
   * was posted. A fresh lambda would never match.
   */
  private final Runnable poll = this::pollIdentity;
  private final Runnable publish = this::publishState;
  private final Runnable cooldownTick = this::tickCooldown;
  private final Runnable oauthPoll = this::pollOAuth;
  /**
   * Identity last confirmed by readIdentity or a completed sign-in. It is null before the first
   * read and after clearPrivate.
   */
  private volatile NativeContactScreen.Identity actor;
  /**
   * Bumped by pause, close, clearPrivate, awaitReturn and cancelOAuth. Every async callback
   * captures it and discards its result when the value has moved on.
   */
  private volatile int generation;
  /**
   * painting is set while views are rebuilt, so text and focus listeners ignore programmatic
   * changes. restoring is set while a saved scroll and focus wait to be reapplied; publishState is
   * silent until then.
   */
  private boolean active, restoring, painting, capabilitiesLoading;
  private NativeAuthData.Capabilities capabilities;
  /**
   * These flags are read from worker threads in request, requestAuth and readBytes to abort work
   * once the screen is hidden, returning or closed.
   */
  private volatile boolean foreground = true, closed, returning;
  /**
   * settling is true during slide animations and blocks scrolling, clicks and most actions.
   * backgroundReady becomes true only through exposeBackground.
   */
  private boolean identityReady, backgroundReady, backgroundAcknowledged, settling;
  private boolean busy, identityLoading;
  /**
   * An animation token, incremented on each slide start and by clearLayers. End actions compare
   * their captured token and do nothing if a newer motion superseded them.
   */
  private int formMotion;
  private NativePhoneRegions phoneRegions;
  private AlertDialog dialog;
  /**
   * Scroll offset in dp rather than pixels, so a saved position survives a density change.
   */
  private double offset;
  /**
   * Key of the control last focused or clicked, matching a key in controls, and restored by
   * restorePosition.
   */
  private String focus = "";

  /**
   * memory may be null, in which case a fresh Memory is used. The first draw happens before any
   * identity is known, so fields appear disabled with a retry link until readIdentity completes.
   */
  NativeAuthScreen(Activity activity, Uri origin, NativeAuthRoute route,
      NativeAuthData.State restore, Memory memory, Listener listener) {
    super(activity);
    this.activity = activity;
    this.origin = origin;
    this.route = route;
    this.restore = restore;
    this.listener = listener;
    this.memory = memory == null ? new Memory() : memory;
    font = Typeface.createFromAsset(activity.getAssets(), "InterVariable.ttf");
    background = Color.parseColor(route.light ? "#ffffff" : "#181a20");
    strong = Color.parseColor(route.light ? "#1e2329" : "#ffffff");
    muted = Color.parseColor(route.light ? "#667080" : "#969eac");
    line = Color.parseColor(route.light ? "#eaecef" : "#303743");
    setBackgroundColor(background);
    page = new DragPage();
    page.setOrientation(LinearLayout.VERTICAL);
    page.setBackgroundColor(background);
    addView(page, new LayoutParams(-1, -1));
    // An empty ownerScope means the Memory has never been bound to an identity, so the view starts
    // from the route page. A retained Memory keeps its current view.
    if (this.memory.ownerScope.isEmpty()) this.memory.view = NativeAuthData.initialView(route.page);
    buildPage();
    draw();
  }

  /**
   * Builds header, scroll body and status line into page. It runs in the constructor and again
   * whenever openView or prepareParent has moved the previous children into a FormLayer.
   */
  private void buildPage() {
    // New maps rather than clear(): a FormLayer may still hold the old maps as its saved controls
    // and inputs.
    controls = new LinkedHashMap<>();
    inputs = new LinkedHashMap<>();
    LinearLayout header = new Bounded();
    header.setGravity(Gravity.CENTER_VERTICAL);
    header.setMinimumHeight(dp(52));
    header.setPadding(dp(12), dp(2), dp(16), dp(2));
    FrameLayout close = iconButton("no1_thread_main_back");
    // Registered under "back" so draw keeps it, because draw only removes body controls.
    bind(close, "back", copy("返回", "Back"), this::back);
    header.addView(close, new LinearLayout.LayoutParams(dp(48), dp(48)));
    ImageView mark = new ImageView(activity);
    mark.setImageResource(getResources().getIdentifier(route.light ? "no1_brand_light" : "no1_brand_dark", "drawable", activity.getPackageName()));
    mark.setScaleType(ImageView.ScaleType.FIT_CENTER);
    mark.setContentDescription("NO1");
    LinearLayout.LayoutParams markParams = new LinearLayout.LayoutParams(dp(76), dp(31));
    markParams.setMarginStart(dp(4));
    header.addView(mark, markParams);
    View spacer = new View(activity);
    header.addView(spacer, new LinearLayout.LayoutParams(0, 1, 1));
    // The label shows the current language, not the target one. Tapping it asks the host to open
    // the language choice.
    TextView language = text(route.chinese ? "中文" : "English", 13, 500, strong, 18.2f);
    language.setGravity(Gravity.CENTER);
    language.setMinHeight(dp(48));
    language.setPadding(dp(12), 0, dp(12), 0);
    bind(language, "language", copy("语言", "Language"), () -> action("open-language"));
    header.addView(language, new LinearLayout.LayoutParams(-2, -2));
    page.addView(header, new LinearLayout.LayoutParams(-1, -2));
    scroll = new ScrollView(activity);
    scroll.setVerticalScrollBarEnabled(false);
    scroll.setFillViewport(false);
    body = new Bounded();
    body.setOrientation(LinearLayout.VERTICAL);
    body.setPadding(dp(24), dp(20), dp(24), dp(32));
    LayoutParams centered = new LayoutParams(-1, -2);
    centered.gravity = Gravity.CENTER_HORIZONTAL;
    scroll.addView(body, centered);
    // The scroll view takes all remaining height (weight 1), leaving the status line pinned below
    // it.
    page.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
    // The status line stays GONE while empty; notice toggles its visibility. The polite live
    // region makes screen readers announce each new message.
    status = text("", 13, 400, muted, 19.5f);
    status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    status.setPadding(dp(24), dp(8), dp(24), dp(12));
    status.setVisibility(View.GONE);
    page.addView(status, new LinearLayout.LayoutParams(-1, -2));

    // Captures this particular ScrollView, so listeners left on a ScrollView that now lives inside
    // a FormLayer ignore its events.
    final ScrollView expected = scroll;
    scroll.setOnScrollChangeListener((view, x, y, oldX, oldY) -> {
      if (expected != scroll || restoring) return;
      // Pixels are converted to dp, for example y = 525 at density 2.625 gives 200.0. The state
      // report is debounced to 120 ms after the last scroll.
      offset = memory.scroll = (double) y / getResources().getDisplayMetrics().density;
      removeCallbacks(publish);
      postDelayed(publish, 120);
    });
    scroll.setOnTouchListener((view, event) -> {
      if (expected != scroll) return true;
      // A new touch means the user is in control, so any pending position restore is abandoned.
      if (event.getActionMasked() == MotionEvent.ACTION_DOWN) restoring = false;
      // Returning true consumes the touch, freezing scrolling while the screen is returning or a
      // slide is settling.
      return returning || settling;
    });
  }

  /**
   * Hands out the same Memory instance the constructor accepts, so form state, history and the
   * OAuth flow can outlive this view.
   */
  public Memory retain() { return memory; }

  /**
   * Runs once per instance. The first identity read and artwork load start here, followed by a
   * 15-second identity poll.
   */
  public void activate() {
    if (closed || active) return;
    active = true;
    readIdentity();
    loadArtwork();
    postDelayed(poll, 15_000);
  }

  /**
   * The poll is removed before reposting so repeated refreshes never stack several 15-second
   * timers.
   */
  public void refresh() {
    foreground = true;
    if (closed || !active || returning) return;
    removeCallbacks(poll);
    postDelayed(poll, 15_000);
    readIdentity();
    loadArtwork();
  }
  /**
   * The generation bump makes every in-flight callback discard its result. The OAuth check flags
   * are reset so resumeOAuth must see a fresh identity read before polling again. The final state
   * is published so the host sees the current position.
   */
  public void pause() {
    foreground = false;
    generation++;
    identityLoading = false;
    capabilitiesLoading = false;
    if (memory.oauth != null) {
      memory.oauth.checking = false;
      memory.oauth.sessionChecked = false;
    }
    removeCallbacks(oauthPoll);
    removeCallbacks(cooldownTick);
    backgroundAcknowledged = false;
    backgroundReady = false;
    setBackgroundColor(background);
    dismiss();
    removeCallbacks(poll);
    clearLayers();
    disconnect();
    hideKeyboard();
    publishState();
  }

  /**
   * The server-side OAuth cancel is skipped on configuration change, because the retained Memory
   * keeps the flow alive for the next instance.
   */
  public void close() {
    if (closed) return;
    // retireOAuth queues its cancel request on login before login.shutdown, so the request still
    // runs after close.
    if (!activity.isChangingConfigurations()) retireOAuth(true);
    removeCallbacks(oauthPoll);
    closed = true;
    generation++;
    dismiss();
    removeCallbacks(poll);
    removeCallbacks(publish);
    removeCallbacks(cooldownTick);
    clearLayers();
    disconnect();
    reads.shutdownNow();
    artwork.shutdownNow();
    login.shutdown();
    // Inputs are emptied with painting set, so their watchers do not overwrite stored values with
    // empty strings.
    painting = true;
    for (EditText input : inputs.values()) input.setText("");
    painting = false;
    inputs.clear();
    // On configuration change values, verification and acceptance are kept in Memory for the next
    // instance. Otherwise they are wiped.
    if (!activity.isChangingConfigurations()) {
      memory.values.clear();
      memory.clearVerification();
      memory.accepted = false;
    }
    actor = null;
    restore = null;
  }

  /**
   * Re-applies text metrics to every text view, then relayouts while keeping the scroll position.
   */
  public void fontScaleChanged() {
    NativeAccountScreen.refreshTextMetrics(this);
    reflow();
  }

  /**
   * The pixel scroll position is captured before the layout pass and reapplied in a post, because
   * the layout may change the content height first.
   */
  public void reflow() {
    int saved = scroll.getScrollY();
    page.requestLayout();
    scroll.post(() -> { if (!closed) scroll.scrollTo(0, saved); });
  }

  /**
   * Always reports the back press as handled. The order is: ignore during a slide, warn while a
   * request is running, close a dialog, pop a local view, and only then ask the host to leave.
   */
  public boolean back() {
    if (settling) return true;
    if (busy) {
      notice(copy("正在确认登录结果，请稍候。", "Confirming sign-in. Please wait."));
      return true;
    }
    hideKeyboard();
    if (dialog != null) dismiss();
    else if (!memory.history.isEmpty()) localBack();
    else action(returning ? "refresh" : "back");
    return true;
  }

  /**
   * Called by the host while it prepares to leave. OAuth is retired with a server notice,
   * in-flight work is invalidated and reads are aborted. The page is disabled until returnKept,
   * returnFailed or finishReturn.
   */
  public void awaitReturn(String message) {
    returning = true;
    retireOAuth(true);
    generation++;
    identityLoading = false;
    hideKeyboard();
    dismiss();
    disconnect();
    enabled(page, false);
    notice(copy("正在准备页面…", "Preparing page…"));
  }

  /**
   * awaitReturn cleared identityLoading and bumped the generation, so the identity is re-read to
   * get the form back in sync.
   */
  public void returnKept() {
    if (closed) return;
    settling = false;
    returning = false;
    page.setTranslationX(0f);
    enabled(page, true);
    notice("");
    readIdentity();
  }

  /**
   * notice clears the status click listener, so the retry listener must be set after the message
   * is shown.
   */
  public void returnFailed(Runnable retry) {
    if (closed) return;
    settling = false;
    returning = false;
    enabled(page, true);
    notice(copy("暂时无法打开，点击重试。", "Could not open the page. Tap to retry."));
    status.setOnClickListener(view -> retry.run());
    status.setFocusable(true);
    status.setClickable(true);
    readIdentity();
  }

  /**
   * The page's drag offset is folded into this view's own translation so the exit animation
   * continues from where a drag left it. For example, a page at 300px and the screen at 0 become
   * screen 300 and page 0, then the screen slides to -width if accepted or +width otherwise.
   */
  public void finishReturn(boolean accepted, Runnable end) {
    settling = true;
    hideKeyboard();
    page.animate().cancel();
    setTranslationX(getTranslationX() + page.getTranslationX());
    page.setTranslationX(0f);
    // Duration 0 when system animations are off, so end still runs immediately.
    animate().translationX(accepted ? -getWidth() : getWidth())
        .setDuration(motion() ? 220 : 0)
        .withEndAction(end)
        .start();
  }

  /**
   * The host reports that the surface behind this view is ready. The background turns transparent
   * only when exposeBackground's identity checks also pass.
   */
  public void backgroundRefreshed() {
    backgroundAcknowledged = true;
    exposeBackground();
  }
  /**
   * Transparency requires a confirmed identity whose cookie still equals the live session cookie.
   * It is also what allows an edge drag with no local history, see DragPage.
   */
  private void exposeBackground() {
    if (closed || returning || !identityReady || !backgroundAcknowledged
        || actor == null || !actor.cookie.equals(cookie())) return;
    backgroundReady = true;
    setBackgroundColor(Color.TRANSPARENT);
  }

  /**
   * Skips the read while a request is running but keeps rescheduling, so polling resumes by itself
   * afterwards.
   */
  private void pollIdentity() {
    if (closed || !active || !foreground) return;
    if (!busy) readIdentity();
    postDelayed(poll, 15_000);
  }

  /**
   * Owner scope string. Any change of origin, session cookie, account or session id yields a new
   * scope, and readIdentity then wipes Memory.
   */
  private String binding(NativeContactScreen.Identity value) {
    return origin + "|" + value.cookie + "|" + value.account + "|" + value.session;
  }

  /**
   * Reads the session identity on the reads thread and reconciles Memory with it on the UI thread.
   * Guards prevent overlapping reads and reads during drags, slides, requests or returns.
   */
  private void readIdentity() {
    if (closed || !foreground || returning || identityLoading || busy || settling || page.dragging) return;
    final String startCookie = cookie();
    // The cookie changed since the last confirmed identity, so everything tied to the old session
    // is dropped before reading again.
    if (actor != null && !actor.cookie.equals(startCookie)) clearPrivate();
    identityLoading = true;
    final int currentGeneration = generation;
    reads.execute(() -> {
      NativeContactScreen.Identity value = null;
      // A GET on the session endpoint (body null). Any transport or parse failure leaves value
      // null and shows the retry message.
      try { value = NativeContactScreen.Identity.parse(request(startCookie, null).json, startCookie); }
      catch (IOException | JSONException error) { }
      final NativeContactScreen.Identity result = value;
      post(() -> {
        // Results from an older generation or a paused/closed screen are dropped.
        if (closed || !foreground || returning || currentGeneration != generation) return;
        identityLoading = false;
        // The cookie moved while the request was in flight, so the reply describes the wrong
        // session. The read restarts from a clean state.
        if (!startCookie.equals(cookie())) { clearPrivate(); readIdentity(); return; }
        if (result == null) {
          notice(copy("账号服务暂不可用，请重试。", "Account services are unavailable. Retry."));
          draw();
          return;
        }
        boolean firstIdentity = !identityReady;
        // firstIdentity and changed decide whether to rebuild the form. An unchanged identity from
        // a 15-second poll leaves typed text and focus untouched.
        boolean changed = actor == null || !actor.same(result);
        actor = result;
        identityReady = true;
        String scope = binding(result);
        // A different owner means none of the stored values, history or OAuth flow belong to this
        // user, so all of them are reset.
        if (!memory.ownerScope.equals(scope)) {
          retireOAuth(true);
          clearLayers();
          memory.clear();
          memory.ownerScope = scope;
          memory.page = route.page;
          memory.view = NativeAuthData.initialView(route.page);
        }
        // Same owner on a different route page. Verification, history and position reset, but
        // values survive because their keys are prefixed by page.
        if (!memory.page.equals(route.page)) {
          retireOAuth(true);
          clearLayers();
          memory.page = route.page;
          memory.view = NativeAuthData.initialView(route.page);
          memory.clearVerification();
          memory.accepted = false;
          memory.history.clear();
          memory.focus = "";
          memory.scroll = 0;
        }
        // A host-supplied restore is consumed once. It is applied only if it matches this
        // identity. A different view invalidates the current layers and history, which belonged to
        // another stack.
        if (restore != null) {
          if (restore.matches(result)) {
            if (!memory.view.equals(restore.view)) { clearLayers(); memory.history.clear(); }
            memory.view = restore.view;
            memory.focus = restore.focus;
            memory.scroll = restore.scroll;
            memory.referral = restore.referral;
            memory.referralReceipt = null;
            restoring = true;
          }
          restore = null;
        }
        offset = memory.scroll;
        focus = memory.focus;
        // memory.uncertain also forces a redraw, so a retry button added after an unconfirmed
        // request is replaced by the fresh form.
        if (firstIdentity || changed || memory.uncertain) {
          memory.uncertain = false;
          notice("");
          draw();
          restorePosition();
          loadArtwork();
        }
        // These follow-ups run on every successful read: they may expose the background, fetch
        // capabilities, continue an OAuth flow, refresh the cooldown label and report state.
        exposeBackground();
        loadCapabilities();
        resumeOAuth();
        tickCooldown();
        publishState();
      });
    });
  }

  /**
   * Returns to a signed-out, empty form for the route page. The generation bump also invalidates
   * callbacks from requests made under the old session.
   */
  private void clearPrivate() {
    retireOAuth(true);
    generation++;
    capabilities = null;
    capabilitiesLoading = false;
    identityLoading = false;
    removeCallbacks(cooldownTick);
    clearLayers();
    memory.clear();
    memory.page = route.page;
    memory.view = NativeAuthData.initialView(route.page);
    actor = null;
    identityReady = false;
    restore = null;
    offset = 0;
    focus = "";
    backgroundAcknowledged = false;
    backgroundReady = false;
    setBackgroundColor(background);
    draw();
  }

  /**
   * Rebuilds the whole body from Memory. Nothing is drawn once closed or while returning. painting
   * is held for the whole rebuild so new inputs do not echo their initial text into Memory.
   */
  private void draw() {
    if (closed || returning) return;
    painting = true;
    body.removeAllViews();
    inputs.clear();
    for (String key : new ArrayList<>(controls.keySet()))
      if (!key.equals("back") && !key.equals("language")) controls.remove(key);

    // A confirmed account means sign-in already happened, so only the signed-in heading and an
    // account link are shown.
    if (identityReady && actor != null && !actor.account.isEmpty()) {
      heading(copy("已登录当前账户", "You’re signed in"), actor.account);
      button(copy("打开我的", "Open My account"), "account", () -> action("open-account"), true);
      painting = false;
      return;
    }

    // An active OAuth flow replaces every other view until it completes, fails or is cancelled.
    if (memory.oauth != null) {
      oauthPanel();
      painting = false;
      return;
    }

    String current = memory.view;
    // Any unrecognized view name falls through to the method list.
    if (current.equals("acceptance")) acceptance();
    else if (current.equals("email")) email();
    else if (current.equals("phone") || current.equals("phone-code")) phone(current.equals("phone-code"));
    else if (current.equals("verify")) verifyEmail();
    else if (current.equals("password")) password();
    else if (current.equals("result")) result();
    else methods();

    // Until an identity is confirmed the fields stay disabled, so a link to retry the identity
    // read is appended.
    if (!identityReady) {
      TextView retry = quiet(copy("重试账号连接", "Retry account connection"), "retry", this::readIdentity);
      add(body, retry, 8);
    }
    painting = false;
    restorePosition();
  }

  /**
   * The wording follows purpose(). The provider buttons and divider are omitted for the page code
   * that purpose() treats as recovery.
   */
  private void methods() {
    boolean recovery = route.page.equals("C03");
    boolean register = purpose().equals("register");
    heading(copy(recovery ? "找回账号" : register ? "创建账号" : "欢迎回来",
        recovery ? "Recover your account" : register ? "Create an account" : "Welcome back"),
        copy(recovery ? "选择可使用的验证方式。" : "选择一种方式，继续你的全球合作。",
        recovery ? "Choose a verification method you can access." : "Choose how to continue your global collaboration."));

    if (!recovery) {
      provider("Apple", register);
      provider("Google", register);
      divider();
    }
    button(copy(recovery ? "通过邮箱找回" : register ? "通过邮箱注册" : "通过邮箱登录",
        recovery ? "Recover with email" : register ? "Sign up with email" : "Log in with email"),
        "email", () -> openView("email"), false);
    button(copy(recovery ? "通过手机号找回" : register ? "通过手机号注册" : "通过手机号登录",
        recovery ? "Recover with phone" : register ? "Sign up with phone" : "Log in with phone"),
        "phone", () -> openView("phone"), false);

    // The login page offers create-account and forgot-password side by side; other pages offer a
    // ghost button back to sign-in.
    if (route.page.equals("C01")) {
      pair(quiet(copy("创建账号", "Create account"), "register", () -> action("open-register")),
          quiet(copy("忘记密码？", "Forgot password?"), "recovery", () -> action("open-recovery")));
    } else {
      button(copy(register ? "已有账号？登录" : "返回登录", register ? "Already have an account? Log in" : "Back to login"),
          "sign-in", () -> action("open-sign-in"), false, true);
    }

    // The note also appears while capabilities are still unknown, since both providers are then
    // unavailable.
    if (capabilities == null || (!capabilities.apple && !capabilities.google))
      note(copy("Apple 与 Google 授权暂不可用。", "Apple and Google authorization are currently unavailable."));

    String link = recovery ? copy("无法使用这些方式？联系支持", "Cannot use these methods? Get help")
        : copy("已开通账号登录", "Provisioned account sign-in");
    // The final ghost button opens help on the recovery page and the provisioned account form
    // everywhere else.
    Runnable action = recovery ? () -> action("open-help") : () -> openView("acceptance");
    String actionName = recovery ? "help" : "acceptance";
    button(link, actionName, action, false, true);
  }

  /**
   * Provisioned account login, submitted through submit() rather than runAuth. The button is
   * dimmed until an identity is ready, no request is running and no earlier result is uncertain.
   */
  private void acceptance() {
    heading(copy("登录账户", "Sign in"),
        copy("请输入已开通的账号编号与访问码。", "Enter your provisioned account ID and access code."));
    field("account", copy("账号编号", "Account ID"), copy("输入账号编号", "Enter account ID"), 64, InputType.TYPE_CLASS_TEXT, false);
    field("access-code", copy("访问码", "Access code"), copy("输入访问码", "Enter access code"), 160, InputType.TYPE_CLASS_TEXT, true);
    button(copy(busy ? "正在登录…" : "登录", busy ? "Signing in…" : "Sign in"), "submit", this::submit, true);
    View action = controls.get("submit");
    action.setEnabled(identityReady && !busy && !memory.uncertain);
    action.setAlpha(action.isEnabled() ? 1f : .5f);
    note(copy("此入口仅供已开通账号使用。", "This entry is for provisioned accounts."));
    button(copy("其他登录方式", "Other sign-in methods"), "sign-in", () -> openView("methods"), false, true);
  }

  /**
   * The login variant asks for email and password and signs in at once. Register and recover only
   * collect the email and send a verification code, then continue in the verify view.
   */
  private void email() {
    boolean recover = purpose().equals("recover");
    boolean register = purpose().equals("register");
    heading(
        copy(
            recover ? "通过邮箱找回" : register ? "使用邮箱注册" : "邮箱登录",
            recover
                ? "Recover with email"
                : register ? "Sign up with email" : "Log in with email"),
        copy(
            recover
                ? "验证邮箱后，设置新密码。"
                : register ? "先填写邮箱，再完成验证与密码设置。" : "使用邮箱和密码登录。",
            recover
                ? "Verify your email and set a new password."
                : register ? "Enter your email, then verify it and set a password." : "Sign in with your email and password."));
    field(
        "email",
        copy("邮箱", "Email"),
        copy("输入邮箱地址", "Enter your email address"),
        254,
        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
        false);
    if (!register && !recover) field("password", copy("密码", "Password"), copy("输入密码", "Enter password"), 160, InputType.TYPE_CLASS_TEXT, true);
    if (register) policyAgreement();
    formalButton(
        copy(recover ? "获取验证码" : register ? "继续验证邮箱" : "登录", recover ? "Get verification code" : register ? "Continue to email verification" : "Log in"),
        "submit",
        "email",
        () -> {
          if (register || recover) sendChallenge("email");
          else emailLogin();
        },
        true);
    if (route.page.equals("C01")) {
      pair(
          quiet(copy("创建账号", "Create account"), "register", () -> action("open-register")),
          quiet(copy("忘记密码？", "Forgot password?"), "recovery", () -> action("open-recovery")));
    } else {
      button(
          copy("返回登录", "Back to login"),
          "sign-in",
          () -> action("open-sign-in"),
          false,
          true);
    }
    availabilityNote("email");
    // If a challenge cooldown is running, this overwrites the submit label with the remaining
    // seconds right after drawing.
    tickCooldown();
  }

  /**
   * Two phases share one method. verify = false collects region and number and sends a code;
   * verify = true, for the phone-code view, collects the six-digit code and shows the challenge
   * destination as the subtitle.
   */
  private void phone(boolean verify) {
    boolean recover = purpose().equals("recover"), register = purpose().equals("register");
    heading(
        copy(
            verify ? "手机验证码" : recover ? "通过手机号找回" : register ? "使用手机号注册" : "手机号登录",
            verify
                ? "Phone verification"
                : recover
                    ? "Recover with phone"
                    : register ? "Sign up with phone" : "Log in with phone"),
        verify && memory.challenge != null
            ? memory.challenge.destination
            : copy("填写国家或地区及手机号。", "Enter your country or region and phone number."));
    if (!verify) {
      country();
      field(
          "phone",
          copy("手机号", "Phone number"),
          copy("输入手机号", "Enter your phone number"),
          30,
          InputType.TYPE_CLASS_PHONE,
          false);
    } else {
      field(
          "phone-code",
          copy("短信验证码", "SMS code"),
          copy("输入6位验证码", "Enter the 6-digit code"),
          6,
          InputType.TYPE_CLASS_NUMBER,
          false);
    }
    if (register) policyAgreement();
    formalButton(
        copy(verify ? "验证并继续" : "获取验证码", verify ? "Verify and continue" : "Get verification code"),
        "submit",
        "phone",
        () -> {
          if (verify) verifyChallenge("phone");
          else sendChallenge("phone");
        },
        true);
    if (verify) {
      formalButton(
          copy("重新获取验证码", "Resend code"),
          "resend",
          "phone",
          () -> sendChallenge("phone"),
          false);
      button(
          copy("修改手机号", "Change number"),
          "change-phone",
          () -> restartFormal("phone"),
          false,
          true);
      // Without a challenge, for example after the number was edited and destinationEdited cleared
      // it, there is nothing to verify against.
      if (memory.challenge == null) disable("submit");
    }
    button(
        copy("改用邮箱", "Use email instead"),
        "use-email",
        () -> openView("email"),
        false,
        true);
    availabilityNote("phone");
    tickCooldown();
  }

  /**
   * The subtitle shows the masked destination when a challenge exists, otherwise a prompt to
   * request a code first.
   */
  private void verifyEmail() {
    heading(
        copy("验证邮箱", "Verify your email"),
        memory.challenge == null
            ? copy("请先获取邮箱验证码。", "Request an email code first.")
            : memory.challenge.destination);
    field(
        "email-code",
        copy("邮箱验证码", "Email verification code"),
        copy("输入6位验证码", "Enter the 6-digit code"),
        6,
        InputType.TYPE_CLASS_NUMBER,
        false);
    formalButton(
        copy("验证并继续", "Verify and continue"),
        "submit",
        "email",
        () -> verifyChallenge("email"),
        true);
    formalButton(
        copy("重新获取验证码", "Request another code"),
        "resend",
        "email",
        () -> sendChallenge("email"),
        false);
    button(
        copy("修改邮箱", "Edit email"),
        "change-email",
        () -> restartFormal("email"),
        false,
        true);
    if (memory.challenge == null) disable("submit");
    availabilityNote("email");
    tickCooldown();
  }

  /**
   * Sets the password for registration or recovery after email verification. The length hint uses
   * capabilities.minLength, or 15 before capabilities load.
   */
  private void password() {
    boolean recover = purpose().equals("recover");
    heading(
        copy(recover ? "设置新密码" : "设置密码", recover ? "Set a new password" : "Set a password"),
        copy("设置登录密码，并再次输入以确认。", "Set a login password and enter it again to confirm."));
    String lengthHint =
        capabilities == null
            ? copy("至少15位字符", "At least 15 characters")
            : copy("至少" + capabilities.minLength + "位字符", "At least " + capabilities.minLength + " characters");
    field(
        "new-password",
        copy(recover ? "新密码" : "登录密码", recover ? "New password" : "Login password"),
        lengthHint,
        160,
        InputType.TYPE_CLASS_TEXT,
        true);
    field(
        "confirm-password",
        copy("确认密码", "Confirm password"),
        copy("再次输入密码", "Enter the password again"),
        160,
        InputType.TYPE_CLASS_TEXT,
        true);
    if (!recover) policyAgreement();
    formalButton(
        copy(recover ? "更新密码" : "完成注册", recover ? "Update password" : "Complete registration"),
        "submit",
        "email",
        this::completeFormal,
        true);
    // The grant must still match the current email, channel and purpose. If the email was changed
    // or the grant lost, submit is disabled and a re-verify button is offered.
    if (!grantMatches("email")) {
      disable("submit");
      button(
          copy("重新验证邮箱", "Verify your email again"),
          "change-email",
          () -> restartFormal("email"),
          false,
          true);
    }
    availabilityNote("email");
  }

  /**
   * memory.recovered chooses the password-updated wording; otherwise the registration wording is
   * shown.
   */
  private void result() {
    heading(
        copy(memory.recovered ? "密码已更新" : "注册结果", memory.recovered ? "Password updated" : "Registration result"),
        copy(
            memory.recovered ? "请使用新密码重新登录。" : "请先完成账号验证。",
            memory.recovered ? "Log in again with your new password." : "Complete account verification first."));
    button(
        copy("返回登录", "Back to login"),
        "sign-in",
        () -> action("open-sign-in"),
        true);
  }

  /**
   * The region asset is parsed once and cached. If reading fails phoneRegions stays null, the
   * control shows its placeholder and chooseCountry explains that a full international number is
   * needed.
   */
  private void country() {
    if (phoneRegions == null)
      try {
        InputStream regions = activity.getAssets().open("phone-regions.json");
        phoneRegions = NativePhoneRegions.read(regions);
      } catch (IOException ignored) {
      }
    label(copy("国家或地区", "Country or region"));
    NativePhoneRegions.Region current =
        phoneRegions == null ? null : phoneRegions.find(read("country"));
    String name =
        current == null
            ? copy("选择国家或地区区号", "Choose a country or region")
            : current.label(route.chinese) + "  " + current.dial;
    TextView select = text(name + "  ⌄", 14, 400, current == null ? muted : strong, 19.6f);
    select.setMinHeight(dp(48));
    select.setMaxLines(2);
    select.setPadding(dp(14), dp(12), dp(14), dp(12));
    select.setGravity(Gravity.CENTER_VERTICAL);
    select.setBackground(shape(background, line, 8));
    bind(select, "field:country", copy("国家或地区", "Country or region"), this::chooseCountry);
    add(body, select, 6);
  }

  /**
   * Shows a searchable region list in a dialog. scope and generation are captured so a selection
   * made after the owner changed, or after pause, is ignored.
   */
  private void chooseCountry() {
    if (phoneRegions == null) {
      notice(
          copy(
              "地区列表暂不可用，请输入以+开头的完整国际号码。",
              "The region list is unavailable. Enter a full international number starting with +."));
      return;
    }
    String scope = memory.ownerScope;
    int callbackGeneration = generation;
    String chosen = read("country");
    hideKeyboard();
    LinearLayout content = new LinearLayout(activity);
    content.setOrientation(LinearLayout.VERTICAL);
    content.setPadding(dp(16), dp(8), dp(16), dp(8));
    content.setBackgroundColor(background);
    LinearLayout heading = new LinearLayout(activity);
    heading.setGravity(Gravity.CENTER_VERTICAL);
    FrameLayout close = iconButton("no1_thread_close");
    close.setContentDescription(copy("取消", "Cancel"));
    close.setFocusable(true);
    close.setOnClickListener(v -> dismiss());
    heading.addView(close, new LinearLayout.LayoutParams(dp(44), dp(44)));
    TextView label =
        text(copy("国家或地区", "Country or region"), 17, 600, strong, 23.8f);
    label.setGravity(Gravity.CENTER);
    if (Build.VERSION.SDK_INT >= 28) label.setAccessibilityHeading(true);
    heading.addView(label, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    heading.addView(new View(activity), new LinearLayout.LayoutParams(dp(44), 1));
    add(content, heading, 0);
    EditText search = new EditText(activity);
    search.setSingleLine(true);
    search.setSaveEnabled(false);
    search.setFreezesText(false);
    search.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
    search.setTextSize(14);
    search.setTypeface(font);
    search.setTextColor(strong);
    search.setHintTextColor(muted);
    search.setHint(copy("中文、英文、地区代码或区号", "Country, region, ISO or calling code"));
    search.setContentDescription(copy("搜索国家、地区或区号", "Search country, region or calling code"));
    search.setInputType(InputType.TYPE_CLASS_TEXT);
    search.setImeOptions(EditorInfo.IME_ACTION_DONE);
    search.setFilters(new InputFilter[] {new InputFilter.LengthFilter(256)});
    search.setPadding(dp(14), dp(10), dp(14), dp(10));
    search.setMinHeight(dp(48));
    search.setBackground(shape(background, line, 8));
    add(content, search, 8);
    FrameLayout listFrame = new FrameLayout(activity);
    ListView regions = new ListView(activity);
    regions.setDivider(null);
    regions.setVerticalScrollBarEnabled(false);
    regions.setBackgroundColor(background);
    regions.setCacheColorHint(Color.TRANSPARENT);
    regions.setChoiceMode(ListView.CHOICE_MODE_NONE);
    listFrame.addView(regions, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    TextView empty = text(copy("没有匹配的国家或地区", "No matching country or region"), 14, 400, muted, 20);
    empty.setGravity(Gravity.CENTER);
    empty.setVisibility(View.GONE);
    listFrame.addView(empty, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    regions.setEmptyView(empty);
    LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(-1, dp(320), 1);
    listParams.topMargin = dp(8);
    content.addView(listFrame, listParams);
    final class Adapter extends BaseAdapter {
      /**
       * The initial rows come from an empty query, which search is expected to treat as the full
       * list.
       */
      List<NativePhoneRegions.Region> rows = phoneRegions.search("", route.chinese);

      public int getCount() { return rows.size(); }
      public NativePhoneRegions.Region getItem(int i) { return rows.get(i); }
      public long getItemId(int i) { return i; }
      /**
       * Recycled rows keep a fixed child order: labels at 0, dial code at 1 and check mark at 2.
       * The binding code below relies on these indexes.
       */
      public View getView(int i, View recycled, ViewGroup parent) {
        LinearLayout row = recycled instanceof LinearLayout ? (LinearLayout) recycled : new LinearLayout(activity);
        if (!(recycled instanceof LinearLayout)) {
          row.setGravity(Gravity.CENTER_VERTICAL);
          row.setPadding(dp(4), dp(8), dp(4), dp(8));
          row.setMinimumHeight(dp(56));
          LinearLayout labels = new LinearLayout(activity);
          labels.setOrientation(LinearLayout.VERTICAL);
          labels.addView(text("", 14, 500, strong, 19.6f));
          TextView cleanName = text("", 12, 400, muted, 16.8f);
          LinearLayout.LayoutParams cleanParams = new LinearLayout.LayoutParams(-1, LinearLayout.LayoutParams.WRAP_CONTENT);
          cleanParams.topMargin = dp(2);
          labels.addView(cleanName, cleanParams);
          row.addView(labels, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
          TextView dial = text("", 14, 500, strong, 19.6f);
          dial.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
          dial.setPadding(dp(8), 0, dp(8), 0);
          row.addView(dial, new LinearLayout.LayoutParams(-2, LinearLayout.LayoutParams.WRAP_CONTENT));
          View check = new RegionCheck();
          row.addView(check, new LinearLayout.LayoutParams(dp(20), dp(20)));
        }
        NativePhoneRegions.Region region = getItem(i);
        boolean selected = chosen.equals(region.iso);
        LinearLayout labels = (LinearLayout) row.getChildAt(0);
        ((TextView) labels.getChildAt(0)).setText(region.label(route.chinese));
        ((TextView) labels.getChildAt(1)).setText((route.chinese ? region.en : region.zh) + " · " + region.iso);
        ((TextView) row.getChildAt(1)).setText(region.dial);
        row.getChildAt(2).setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
        row.setSelected(selected);
        row.setContentDescription(region.label(route.chinese) + ", " + region.iso + ", " + region.dial + (selected ? copy("，已选择", ", selected") : ""));
        return row;
      }
      /**
       * Each keystroke replaces the rows and jumps back to the top, so the best match is visible.
       */
      void filter(String query) {
        rows = phoneRegions.search(query, route.chinese);
        notifyDataSetChanged();
        regions.setSelection(0);
      }
    }
    Adapter adapter = new Adapter();
    regions.setAdapter(adapter);
    // Scrolls the list to the currently chosen region, if any, before the dialog opens.
    for (int i = 0; i < adapter.getCount(); i++)
      if (adapter.getItem(i).iso.equals(chosen)) {
        regions.setSelection(i);
        break;
      }
    AlertDialog picker =
        new AlertDialog.Builder(activity)
            .setView(content)
            .setNegativeButton(copy("取消", "Cancel"), (ignored, which) -> {})
            .create();
    dialog = picker;
    regions.setOnItemClickListener(
        (parent, view, position, id) -> {
          // dialog != picker means this picker was already dismissed or replaced. The other checks
          // drop taps that arrive after the owner, session or state changed.
          if (dialog != picker
              || closed
              || busy
              || returning
              || callbackGeneration != generation
              || !scope.equals(memory.ownerScope)
              || !localOwnerReady()) return;
          NativePhoneRegions.Region region = adapter.getItem(position);
          // The choice is stored like typed text, under the page-prefixed key. destinationEdited
          // may then invalidate a challenge sent to a number in another region.
          memory.values.put(key("country"), region.iso);
          destinationEdited("country");
          dismiss();
          memory.focus = "field:country";
          focus = memory.focus;
          redrawAuth();
        });
    search.addTextChangedListener(
        new TextWatcher() {
          public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
          public void onTextChanged(CharSequence s, int start, int before, int count) {
            adapter.filter(s.toString());
          }
          public void afterTextChanged(Editable s) {}
        });
    search.setOnEditorActionListener(
        (view, actionId, event) -> {
          if (actionId == EditorInfo.IME_ACTION_DONE) {
            InputMethodManager manager =
                (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (manager != null) manager.hideSoftInputFromWindow(search.getWindowToken(), 0);
            return true;
          }
          return false;
        });
    // The field is cleared only if it still points at this picker. Focus returns to the country
    // control only while the same owner is active.
    picker.setOnDismissListener(
        ignored -> {
          if (dialog == picker) dialog = null;
          InputMethodManager manager =
              (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
          if (manager != null) manager.hideSoftInputFromWindow(search.getWindowToken(), 0);
          if (!closed && foreground && scope.equals(memory.ownerScope)) {
            View restored = controls.get("field:country");
            if (restored != null) restored.requestFocus();
          }
        });
    picker.show();
    picker.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(muted);
    if (picker.getWindow() != null) {
      picker.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
      // The dialog is at most 440dp wide and keeps 16dp per side on narrow screens. For example,
      // on a 360dp-wide display the width is 328dp.
      picker.getWindow().setLayout(
          Math.min(dp(440), getResources().getDisplayMetrics().widthPixels - dp(32)),
          LinearLayout.LayoutParams.WRAP_CONTENT);
      picker.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }
  }

  /**
   * A check-mark view drawn in yellow, hidden from accessibility because the row description
   * already says "selected".
   */
  private final class RegionCheck extends View {
    RegionCheck() {
      super(activity);
      setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
      paint.setColor(yellow);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(dp(1.8f));
      paint.setStrokeCap(Paint.Cap.ROUND);
      paint.setStrokeJoin(Paint.Join.ROUND);
      Path path = new Path();
      // The points are fractions of the view size. In a 40px box they are (8,20), (16.8,28.8) and
      // (32.8,11.2).
      path.moveTo(getWidth() * .2f, getHeight() * .5f);
      path.lineTo(getWidth() * .42f, getHeight() * .72f);
      path.lineTo(getWidth() * .82f, getHeight() * .28f);
      canvas.drawPath(path, paint);
    }
  }

  /**
   * Parsed reply of an auth endpoint. flowCookie and sessionCookie hold the validated Set-Cookie
   * value for each cookie name, or null if the reply set none.
   */
  private static final class AuthReply {
    final JSONObject json;
    final String flowCookie;
    final String sessionCookie;

    AuthReply(JSONObject json, String flowCookie, String sessionCookie) {
      this.json = json;
      this.flowCookie = flowCookie;
      this.sessionCookie = sessionCookie;
    }
  }

  /**
   * Carries the HTTP status and the server's code string. It extends IOException, so every catch
   * lists it before the general IOException to tell a definite rejection from an unknown transport
   * result.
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
   * Builds one labeled input whose text lives in Memory under key(name). The input only echoes
   * that text and writes changes back, so the field can be rebuilt at any time without losing
   * input.
   */
  private void field(
    String name,
    String label,
    String hint,
    int maxChars,
    int inputType,
    boolean secret
  ) {
    label(label);
    LinearLayout shell = new LinearLayout(activity);
    shell.setGravity(Gravity.CENTER_VERTICAL);
    shell.setBackground(shape(background, line, 8));
    EditText input = new EditText(activity);
    input.setTextSize(14f);
    input.setTypeface(font);
    input.setTextColor(strong);
    input.setHintTextColor(muted);
    input.setHint(hint);
    input.setContentDescription(label);
    input.setSingleLine(true);
    input.setInputType(inputType | (secret ? InputType.TYPE_TEXT_VARIATION_PASSWORD : 0));
    if (secret) input.setTransformationMethod(PasswordTransformationMethod.getInstance());
    // Password fields limit length by NativeAuthData.passwordLength of the resulting text instead
    // of the char count. Returning "" rejects the whole edit and null accepts it. Other fields use
    // a plain char limit.
    input.setFilters(new InputFilter[] {
      name.equals("password") || name.equals("new-password") || name.equals("confirm-password")
        ? (source, start, end, destination, dstart, dend) -> {
          String replaced = destination.subSequence(0, dstart) + source.subSequence(start, end).toString()
            + destination.subSequence(dend, destination.length());
          return NativeAuthData.passwordLength(replaced) > maxChars ? "" : null;
        }
        : new InputFilter.LengthFilter(maxChars)
    });
    // View state saving is off, so typed text is not written into the saved instance state. Memory
    // is the only store.
    input.setSaveEnabled(false);
    input.setFreezesText(false);
    input.setImportantForAutofill(secret ? IMPORTANT_FOR_AUTOFILL_YES : IMPORTANT_FOR_AUTOFILL_AUTO);
    input.setAutofillHints(
      name.equals("account") ? View.AUTOFILL_HINT_USERNAME
        : name.equals("email") ? View.AUTOFILL_HINT_EMAIL_ADDRESS
        : name.equals("phone") ? View.AUTOFILL_HINT_PHONE
        : name.equals("email-code") ? "emailOTPCode"
        : name.equals("phone-code") ? "smsOTPCode"
        : name.equals("access-code") || name.equals("password")
          ? View.AUTOFILL_HINT_PASSWORD
          : "newPassword"
    );
    input.setBackgroundColor(Color.TRANSPARENT);
    input.setPadding(dp(14), dp(12), dp(10), dp(12));
    input.setMinimumHeight(dp(48));
    // Before an identity is confirmed the field is drawn empty, so values kept from another owner
    // never appear.
    input.setText(identityReady ? read(name) : "");
    shell.addView(input, new LinearLayout.LayoutParams(0, -2, 1));
    inputs.put(name, input);
    controls.put("field:" + name, input);
    // Focus changes made while painting are ignored, so a rebuild does not steal the recorded
    // focus.
    input.setOnFocusChangeListener((view, hasFocus) -> {
      if (hasFocus && !painting) {
        restoring = false;
        memory.focus = "field:" + name;
        focus = memory.focus;
        publishState();
      }
    });
    input.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
      @Override public void onTextChanged(CharSequence value, int start, int before, int count) {
        // Edits are stored only while the form is live. Changes to email, phone or country then
        // pass through destinationEdited.
        if (!painting && identityReady && !busy) {
          memory.values.put(key(name), value.toString());
          destinationEdited(name);
        }
      }
      @Override public void afterTextChanged(Editable value) {}
    });
    // Only the access-code field submits from the keyboard, via the Go action or a hardware Enter
    // key-up. Every other field moves to the next field.
    input.setImeOptions(name.equals("access-code") ? EditorInfo.IME_ACTION_GO : EditorInfo.IME_ACTION_NEXT);
    input.setOnEditorActionListener((view, action, event) -> {
      if (name.equals("access-code")
        && (action == EditorInfo.IME_ACTION_GO
          || (event != null
            && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
            && event.getAction() == KeyEvent.ACTION_UP))) {
        submit();
        return true;
      }
      return false;
    });
    input.setEnabled(identityReady && !busy);
    if (secret) {
      TextView reveal = text(copy("显示", "Show"), 12, 500, muted, 16.8f);
      reveal.setGravity(Gravity.CENTER);
      reveal.setPadding(dp(8), 0, dp(8), 0);
      reveal.setMinWidth(dp(48));
      reveal.setMinHeight(dp(48));
      // The toggle flips between masked and plain text. The cursor is moved to the end because
      // swapping the transformation otherwise leaves it elsewhere.
      bind(reveal, "reveal:" + name, copy("显示密码", "Show password"), () -> {
        boolean hidden = input.getTransformationMethod() != null;
        input.setTransformationMethod(hidden ? null : PasswordTransformationMethod.getInstance());
        reveal.setText(copy(hidden ? "隐藏" : "显示", hidden ? "Hide" : "Show"));
        reveal.setContentDescription(copy(hidden ? "隐藏密码" : "显示密码", hidden ? "Hide password" : "Show password"));
        input.setSelection(input.length());
      });
      shell.addView(reveal, new LinearLayout.LayoutParams(-2, dp(48)));
    }
    add(body, shell, 6);
  }

  /**
   * Maps the route page to the flow purpose: recover, login, or register for any other page.
   */
  private String purpose() {
    if (route.page.equals("C03")) return "recover";
    if (route.page.equals("C01")) return "login";
    return "register";
  }

  /**
   * True only on an allowed origin, outside recovery, with loaded capabilities that enable this
   * provider. Any provider name other than apple or google gives false.
   */
  private boolean oauthAvailable(String provider) {
    return formalOrigin()
      && !purpose().equals("recover")
      && capabilities != null
      && (provider.equals("apple")
        ? capabilities.apple
        : provider.equals("google") && capabilities.google);
  }

  /**
   * A flow is current only while it is the live flow for the same owner, the session cookie is
   * unchanged and the owner scope still matches the actor.
   */
  private boolean oauthCurrent(OAuthFlow flow) {
    return !closed
      && foreground
      && !returning
      && memory.oauth == flow
      && !flow.retired
      && actor != null
      && flow.owner.same(actor)
      && flow.owner.cookie.equals(cookie())
      && memory.ownerScope.equals(binding(actor));
  }

  /**
   * Returns true when flowKey names a live flow, which tells the host the return belongs to this
   * screen. The identity read then continues the flow through resumeOAuth.
   */
  boolean oauthReturned(String flowKey) {
    if (closed || returning || !memory.hasOAuthFlow(flowKey)) return false;
    if (active && foreground) readIdentity();
    return true;
  }

  /**
   * Starts a provider sign-in for a signed-out owner. Any earlier policy acceptance is cleared,
   * because OAuth collects its own acceptance after authorization.
   */
  private void startOAuth(String provider) {
    if (!localOwnerReady()
      || busy
      || memory.uncertain
      || memory.oauth != null
      || !oauthAvailable(provider)
      || actor == null
      || !actor.account.isEmpty()
    ) return;
    memory.accepted = false;
    memory.privacyVersion = "";
    memory.termsVersion = "";
    try {
      runAuth("oauth/start",
        new JSONObject().put("provider", provider).put("returnTo", "android"),
        false,
        reply -> {
          final NativeAuthData.OAuthStart start;
          try {
            // An unreadable start reply leaves it unknown whether the server created a flow. The
            // form is marked uncertain and only offers a session check.
            start = new NativeAuthData.OAuthStart(reply.json, provider);
          } catch (JSONException error) {
            memory.uncertain = true;
            draw();
            button(
              copy("检查登录状态", "Check sign-in status"),
              "retry",
              this::readIdentity,
              false
            );
            notice(copy(
              "授权回执无法确认，请先检查登录状态。",
              "Authorization could not be confirmed. Check the session first."
            ));
            return;
          }
          // The flow is bound to the current actor and auth-flow cookie, so resumeOAuth can detect
          // a later owner or flow change.
          memory.oauth = new OAuthFlow(start, actor, memory.flow);
          memory.clearVerification();
          clearLayers();
          memory.history.clear();
          memory.view = "methods";
          draw();
          openOAuthBrowser();
        }
      );
    } catch (JSONException error) {
      notice(copy("无法准备授权，请重试。", "Could not prepare authorization. Retry."));
    }
  }

  /**
   * Opens the validated provider URL in the system browser and starts status polling every two
   * seconds. Polling starts even if no browser could be opened, so the user can still check status
   * or cancel.
   */
  private void openOAuthBrowser() {
    OAuthFlow flow = memory.oauth;
    if (flow == null
      || !oauthCurrent(flow)
      || busy
      || !NativeAuthData.oauthUrl(flow.start.provider, flow.start.url)
    ) return;
    hideKeyboard();
    try {
      activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(flow.start.url)));
    } catch (ActivityNotFoundException error) {
      notice(copy(
        "无法打开浏览器，可检查授权状态或取消。",
        "The browser could not open. Check authorization or cancel."
      ));
    }
    removeCallbacks(oauthPoll);
    postDelayed(oauthPoll, 2000L);
  }

  /**
   * Three states are drawn. An uncertain flow offers a session check, plus a retry of the saved
   * request once the session is checked. A ready flow offers completion, with policy agreement if
   * needed. A pending flow offers to reopen the browser or check status.
   */
  private void oauthPanel() {
    OAuthFlow flow = memory.oauth;
    if (flow == null) return;
    String label = flow.start.provider.equals("apple") ? "Apple" : "Google";
    heading(
      copy(label + " 授权", "Continue with " + label),
      copy(
        flow.uncertain
          ? "登录结果尚未确认，先检查当前会话。"
          : flow.status.equals("ready")
            ? "授权已完成，请继续。"
            : "在系统浏览器完成授权后返回这里。",
        flow.uncertain
          ? "The sign-in result is unconfirmed. Check the current session first."
          : flow.status.equals("ready")
            ? "Authorization is ready. Continue below."
            : "Complete authorization in your browser, then return here."
      )
    );
    if (flow.uncertain) {
      button(
        copy("检查登录状态", "Check sign-in status"),
        "retry",
        this::readIdentity,
        false
      );
      if (flow.checking || busy) disable("retry");
      if (flow.sessionChecked && !flow.completeBody.isEmpty()) {
        button(
          copy("重试原登录请求", "Retry original sign-in"),
          "submit",
          this::completeOAuth,
          true
        );
      }
    } else if (flow.status.equals("ready")) {
      if (flow.policyRequired) policyAgreement();
      button(
        flow.completeBody.isEmpty()
          ? copy("继续登录", "Continue sign-in")
          : copy("重试登录", "Retry sign-in"),
        "submit",
        this::completeOAuth,
        true
      );
      if (busy) disable("submit");
    } else {
      button(
        copy("继续打开浏览器", "Open browser again"),
        flow.start.provider,
        this::openOAuthBrowser,
        false
      );
      button(
        flow.checking
          ? copy("正在检查…", "Checking…")
          : copy("检查授权状态", "Check authorization"),
        "retry",
        () -> {
          // Clearing sessionChecked forces resumeOAuth to run again after the identity read before
          // polling restarts.
          flow.sessionChecked = false;
          readIdentity();
        },
        false
      );
      if (flow.checking || busy) disable("retry");
    }
    button(
      copy("取消授权", "Cancel authorization"),
      "sign-in",
      this::cancelOAuth,
      false,
      true
    );
    if (busy) {
      disable("sign-in");
      disable(flow.start.provider);
    }
  }

  /**
   * Runs after each identity read and after capabilities load. It retires flows that no longer
   * match the owner or the auth-flow cookie, honours a pending cancel, and otherwise starts
   * polling.
   */
  private void resumeOAuth() {
    OAuthFlow flow = memory.oauth;
    if (flow == null
      || !localOwnerReady()
      || busy
      || !actor.account.isEmpty()
    ) return;
    try {
      if (!flow.matches(actor, flow())) {
        retireOAuth(true);
        draw();
        return;
      }
    } catch (JSONException ignored) {
      retireOAuth(true);
      draw();
      return;
    }
    if (flow.checking) return;
    // Marks that the session was checked right now. pollOAuth and completeOAuth require this mark
    // before talking to the server.
    flow.sessionChecked = true;
    if (flow.cancelRequested) {
      retireOAuth(true);
      draw();
      notice(copy("已取消授权。", "Authorization cancelled."));
      return;
    }
    // Without capabilities it cannot tell whether the provider is still offered. loadCapabilities
    // calls resumeOAuth again once they arrive.
    if (capabilities == null) return;
    if (!oauthAvailable(flow.start.provider)) {
      retireOAuth(true);
      draw();
      notice(copy("此授权方式暂不可用。", "This authorization method is unavailable."));
      return;
    }
    pollOAuth();
  }

  /**
   * Each status check is wrapped in two identity reads. If the session owner differs before or
   * after the status request, the result is discarded as a session change.
   */
  private void pollOAuth() {
    removeCallbacks(oauthPoll);
    OAuthFlow flow = memory.oauth;
    if (flow == null
      || !oauthCurrent(flow)
      || busy
      || flow.checking
      || flow.cancelRequested
      || !flow.sessionChecked
    ) return;
    if (!oauthAvailable(flow.start.provider)) {
      retireOAuth(true);
      draw();
      return;
    }
    flow.beginStatus();
    // beginStatus may clear sessionChecked for an uncertain flow, so the panel is redrawn to
    // disable the check button.
    if (flow.uncertain) draw();
    int requestGeneration = generation;
    reads.execute(() -> {
      NativeAuthData.OAuthStatus status = null;
      String code = "";
      try {
        NativeContactScreen.Identity before =
          NativeContactScreen.Identity.parse(request(flow.owner.cookie, null).json, flow.owner.cookie);
        if (!flow.owner.same(before)) throw new Failure(409, "auth_session_changed");
        status = new NativeAuthData.OAuthStatus(
          requestAuth("oauth/status", flow.start.body(), flow.owner.cookie, flow.authFlow, false).json,
          flow.start
        );
        NativeContactScreen.Identity after =
          NativeContactScreen.Identity.parse(request(flow.owner.cookie, null).json, flow.owner.cookie);
        if (!flow.owner.same(after)) throw new Failure(409, "auth_session_changed");
      } catch (Failure failure) {
        code = failure.code;
        status = null;
      } catch (IOException | JSONException failure) {
        code = "unavailable";
        status = null;
      }
      NativeAuthData.OAuthStatus result = status;
      String failureCode = code;
      post(() -> {
        if (memory.oauth != flow
          || flow.retired
          || closed
          || requestGeneration != generation
          || !foreground
          || returning
        ) return;
        flow.checking = false;
        if (!oauthCurrent(flow)) {
          clearPrivate();
          readIdentity();
          return;
        }
        if (result == null) {
          // A session change wipes the screen and restarts from a fresh identity. Terminal OAuth
          // codes retire the flow without notifying the server, since the server already ended it.
          if (failureCode.matches("auth_session_changed|session_changed")) {
            clearPrivate();
            readIdentity();
            return;
          }
          if (failureCode.matches(
            "auth_oauth_invalid_flow|auth_oauth_expired|auth_oauth_cancelled|auth_oauth_failed"
          )) {
            retireOAuth(false);
            draw();
            notice(oauthError(failureCode));
            readIdentity();
            return;
          }
          draw();
          notice(copy(
            "暂时无法检查授权，请重试。",
            "Authorization could not be checked. Retry."
          ));
        } else {
          // acceptStatus copies status and policy flag into the flow. It returns true only when
          // completion can proceed without user input.
          boolean automaticCompletion = flow.acceptStatus(result);
          if (result.status.matches("cancelled|failed")) {
            retireOAuth(false);
            draw();
            notice(oauthError("auth_oauth_" + result.status));
            return;
          }
          draw();
          if (result.status.equals("ready")) {
            if (automaticCompletion) completeOAuth();
            return;
          }
        }
        // Polling continues every two seconds while the flow is pending and certain. Ready,
        // terminal and uncertain states stop it.
        if (oauthCurrent(flow) && !flow.uncertain) {
          postDelayed(oauthPoll, 2000L);
        }
      });
    });
  }

  /**
   * Cancel does not retire immediately. It stops polling, invalidates in-flight work and re-reads
   * the identity; resumeOAuth then sees cancelRequested and retires the flow with a server notice.
   */
  private void cancelOAuth() {
    OAuthFlow flow = memory.oauth;
    if (flow == null || busy) return;
    flow.cancelRequested = true;
    flow.checking = false;
    flow.sessionChecked = false;
    generation++;
    capabilitiesLoading = false;
    identityLoading = false;
    removeCallbacks(oauthPoll);
    disconnect();
    readIdentity();
  }

  /**
   * Local retirement happens first: memory drops the flow and the retired flag makes every pending
   * callback ignore it. The server cancel runs on login with background requests allowed, so it
   * still works after pause or during close.
   */
  private void retireOAuth(boolean notifyServer) {
    removeCallbacks(oauthPoll);
    OAuthFlow flow = memory.oauth;
    if (flow == null) return;
    memory.oauth = null;
    flow.retired = true;
    flow.checking = false;
    if (notifyServer && !login.isShutdown()) {
      login.execute(() -> {
        try {
          requestAuth("oauth/cancel", flow.start.body(), flow.owner.cookie, flow.authFlow, false, true);
        } catch (IOException | JSONException ignored) {
          // The attempt is already retired locally.
        }
      });
    }
  }

  /**
   * Acceptance counts only when it was given for exactly the terms and privacy versions now
   * published.
   */
  private boolean oauthAgreed() {
    if (capabilities != null
      && capabilities.terms != null
      && capabilities.privacy != null
      && memory.accepted
      && memory.termsVersion.equals(capabilities.terms.version)
      && memory.privacyVersion.equals(capabilities.privacy.version)) return true;
    notice(copy(
      "请先阅读并同意当前服务条款与隐私政策。",
      "Read and agree to the current Terms of Service and Privacy Policy first."
    ));
    View agreement = controls.get("agree");
    if (agreement != null) agreement.requestFocus();
    return false;
  }

  /**
   * Completes a ready OAuth flow. The request body is built once and saved in completeBody, so
   * every retry resends the identical request instead of a changed one.
   */
  private void completeOAuth() {
    OAuthFlow flow = memory.oauth;
    if (flow == null || !oauthCurrent(flow) || busy) {
      return;
    }
    if (!flow.status.equals("ready") || !oauthAvailable(flow.start.provider)) {
      return;
    }
    // After an uncertain result the session must be re-read first. readIdentity leads through
    // resumeOAuth back to a checked state.
    if (flow.uncertain && !flow.sessionChecked) {
      readIdentity();
      return;
    }
    if ((flow.completeBody.isEmpty() && flow.policyRequired && !oauthAgreed())) {
      return;
    }
    try {
      if (flow.completeBody.isEmpty()) {
        JSONObject next = flow.start.body();
        if (flow.policyRequired) {
          next.put("accepted", true).put("termsVersion", memory.termsVersion)
            .put("privacyVersion", memory.privacyVersion);
        }
        if (memory.referral != null) next.put("shopReferral", memory.referral.json());
        flow.completeBody = next.toString();
      }
    } catch (JSONException ignored) { return; }
    String value = flow.completeBody;
    NativeAuthData.Referral referral = memory.referral;
    int current = generation;
    // An uncertain earlier attempt may already have succeeded. In that case the worker re-checks
    // the flow status and owner before sending completion again.
    boolean wasUncertain = flow.uncertain;
    busy = true;
    flow.sessionChecked = false;
    removeCallbacks(oauthPoll);
    hideKeyboard();
    draw();
    notice(copy("正在确认登录…", "Confirming sign-in…"));
    login.execute(new Runnable() {
      @Override public void run() {
        AuthReply reply = null;
        JSONObject nextReferral = null;
        boolean temporary = false;
        String domain = "";
        try {
          if (!flow.owner.same(NativeContactScreen.Identity.parse(
            request(flow.owner.cookie, null).json, flow.owner.cookie))) {
            throw new Failure(409, "auth_session_changed");
          }
          // An earlier attempt may have gone through; confirm the flow state before completing again.
          if (wasUncertain) {
            JSONObject body = flow.start.body();
            NativeAuthData.OAuthStatus checked = new NativeAuthData.OAuthStatus(
              requestAuth("oauth/status", body, flow.owner.cookie, flow.authFlow, false).json,
              flow.start);
            if (!checked.status.equals("ready")) {
              throw new Failure(409, checked.status.equals("pending")
                ? "auth_oauth_not_ready" : "auth_oauth_" + checked.status);
            }
            if (!flow.owner.same(NativeContactScreen.Identity.parse(
              request(flow.owner.cookie, null).json, flow.owner.cookie))) {
              throw new Failure(409, "auth_session_changed");
            }
          }
          reply = requestAuth("oauth/complete", new JSONObject(value),
            flow.owner.cookie, flow.authFlow, true);
          // The reply must name a customer account. Otherwise it is treated like an unreadable
          // result and the flow becomes uncertain.
          if (NativeContactScreen.Identity.parse(reply.json, reply.sessionCookie)
            .account.isEmpty()) throw new JSONException("Missing OAuth customer");
          nextReferral = NativeAuthData.referralReceipt(reply.json, referral);
        } catch (Failure exception) { reply = null; domain = exception.code; }
        catch (IOException | JSONException exception) { reply = null; temporary = true; }
        AuthReply finished = reply;
        JSONObject completedReferral = nextReferral;
        boolean transportFailure = temporary;
        String terminal = domain;
        post(() -> {
          busy = false;
          if (closed || memory.oauth != flow || flow.retired) return;
          // The screen was paused or invalidated during the request, so the outcome is unknown.
          // The flow is marked uncertain and rechecked later rather than retried blindly.
          if (current != generation || !foreground || returning) {
            flow.uncertain = true;
            flow.sessionChecked = false;
            if (foreground && !returning) readIdentity();
            return;
          }
          if (!oauthCurrent(flow)) {
            clearPrivate();
            readIdentity();
            return;
          }
          if (finished != null) {
            applyFlow(finished, flow.authFlow, current,
              () -> installFormalSession(finished, flow.owner.cookie,
                current, referral, completedReferral));
            return;
          }
          // A transport failure keeps completeBody, so the retry button resends the same request
          // once the session is checked.
          if (transportFailure) {
            flow.uncertain = true;
            flow.sessionChecked = false;
            draw();
            notice(copy("登录结果尚未确认，原请求已保留。请先检查登录状态。",
              "Sign-in is unconfirmed. The original request is kept. Check the session first."));
            return;
          }
          String failure = terminal;
          if (failure.matches("auth_session_changed|session_changed")) {
            clearPrivate();
            readIdentity();
            return;
          } else if (failure.equals("auth_policies_changed")) {
            flow.completeBody = "";
            flow.uncertain = false;
            memory.accepted = false;
            memory.termsVersion = memory.privacyVersion = "";
            capabilities = null;
            loadCapabilities();
          } else if (failure.matches("auth_oauth_invalid_flow|auth_oauth_expired|"
            + "auth_oauth_cancelled|auth_oauth_failed")) {
            retireOAuth(false);
            readIdentity();
          } else if (failure.equals("auth_oauth_not_ready")) {
            flow.status = "pending";
            if (!wasUncertain) {
              flow.completeBody = "";
              flow.sessionChecked = true;
              postDelayed(oauthPoll, 2000);
            }
          }
          draw();
          notice(oauthError(failure));
        });
      }
    });
  }

  /**
   * Maps OAuth failure codes to one message in each language. Unknown codes get the generic
   * check-and-retry text.
   */
  private String oauthError(String code) {
    return copy(code.equals("auth_oauth_expired") ? "授权已过期，请重新选择登录方式。"
      : code.equals("auth_oauth_cancelled") ? "已取消授权。"
      : code.equals("auth_oauth_failed") ? "授权未完成，请重试或选择其他方式。"
      : code.equals("auth_policies_changed") ? "条款已更新，请阅读后重新确认。"
      : code.equals("auth_try_again_later") ? "操作较频繁，请稍后再试。" : "授权暂不可用，请检查状态后重试。",
      code.equals("auth_oauth_expired") ? "Authorization expired. Choose a sign-in method again."
      : code.equals("auth_oauth_cancelled") ? "Authorization cancelled."
      : code.equals("auth_oauth_failed") ? "Authorization did not finish. Retry or choose another method."
      : code.equals("auth_policies_changed") ? "Policies changed. Read and confirm the current versions."
      : code.equals("auth_try_again_later") ? "Too many attempts. Try again later."
      : "Authorization is unavailable. Check its status and retry.");
  }

  private boolean formalOrigin() {
    return "https".equalsIgnoreCase(origin.getScheme())
      || "http".equalsIgnoreCase(origin.getScheme())
      && ("127.0.0.1".equals(origin.getHost())
      || "localhost".equalsIgnoreCase(origin.getHost()));
  }

  /**
   * True when the origin qualifies and loaded capabilities offer this method for the current
   * purpose.
   */
  private boolean available(String method) {
    return formalOrigin() && capabilities != null
      && capabilities.available(method, purpose());
  }

  /**
   * Missing keys are ignored, so callers can disable optional buttons without checking that they
   * were drawn.
   */
  private void disable(String key) {
    View control = controls.get(key);
    if (control == null) return;
    control.setEnabled(false);
    control.setAlpha(.50f);
  }

  /**
   * Draws a button that is dimmed until an identity is ready, no request is running, no result is
   * uncertain and the method is available.
   */
  private void formalButton(String text, String key, String method, Runnable action, boolean primary) {
    button(text, key, action, primary);
    if (!identityReady || busy || memory.uncertain || !available(method)) disable(key);
  }

  /**
   * While capabilities are loading the note says so; otherwise it names the unavailable channel.
   */
  private void availabilityNote(String method) {
    if (!available(method))
      note(capabilitiesLoading
        ? copy("正在检查可用的验证方式…", "Checking available verification methods…")
        : method.equals("email")
          ? copy("邮箱认证暂不可用，请稍后重试或选择其他方式。",
          "Email authentication is unavailable. Retry later or choose another method.")
          : copy("手机认证暂不可用，请稍后重试或选择其他方式。",
          "Phone authentication is unavailable. Retry later or choose another method."));
  }

  /**
   * Without published terms and privacy documents there is nothing to accept, so only a note is
   * shown. Agreements in Memory are bound to the document versions in capabilities.
   */
  private void policyAgreement() {
    if (capabilities == null || capabilities.terms == null || capabilities.privacy == null) {
      note(copy("服务条款与隐私政策待正式发布。", "Terms of Service and Privacy Policy are not published."));
      return;
    }
    CheckBox box = new CheckBox(activity);
    box.setText(copy("我已阅读并同意服务条款与隐私政策",
      "I have read and agree to the Terms of Service and Privacy Policy"));
    box.setTextSize(12); box.setTextColor(strong); box.setTypeface(font);
    box.setMinHeight(dp(48));
    box.setButtonTintList(ColorStateList.valueOf(memory.accepted ? yellow : muted));
    // The box shows as checked only if the stored versions equal the current ones, so a policy
    // update silently unticks it.
    box.setChecked(memory.accepted && memory.termsVersion.equals(capabilities.terms.version)
      && memory.privacyVersion.equals(capabilities.privacy.version));
    box.setEnabled(identityReady && !busy);
    controls.put("agree", box);
    box.setOnCheckedChangeListener((button, checked) -> {
      // Programmatic changes made while painting or busy are ignored, so a redraw never records
      // acceptance.
      if (painting || busy || capabilities == null) return;
      memory.accepted = checked;
      memory.termsVersion = checked ? capabilities.terms.version : "";
      memory.privacyVersion = checked ? capabilities.privacy.version : "";
      box.setButtonTintList(ColorStateList.valueOf(checked ? yellow : muted));
    });
    add(body, box, 12);
    String termsUrl = capabilities.terms.url, privacyUrl = capabilities.privacy.url;
    pair(quiet(copy("服务条款", "Terms of Service"), "help",
      () -> openPolicy(termsUrl)),
      quiet(copy("隐私政策", "Privacy Policy"), "acceptance",
        () -> openPolicy(privacyUrl)));
  }

  /**
   * Only URLs that NativeAuthData.policyUrl accepts for this origin are opened; other values are
   * ignored silently.
   */
  private void openPolicy(String raw) {
    if (!NativeAuthData.policyUrl(origin.toString(), raw)) return;
    try {
      activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(raw)));
    } catch (ActivityNotFoundException exception) {
      notice(copy("无法打开链接，请稍后重试。", "Could not open the link. Try again later."));
    }
  }

  /**
   * Agreement is required only when registering; login and recovery pass unconditionally.
   */
  private boolean agreed() {
    if (!purpose().equals("register")) return true;
    if (capabilities != null && capabilities.terms != null && capabilities.privacy != null
      && memory.accepted && memory.termsVersion.equals(capabilities.terms.version)
      && memory.privacyVersion.equals(capabilities.privacy.version)) return true;
    notice(copy("请先阅读并同意当前服务条款与隐私政策。",
      "Read and agree to the current Terms of Service and Privacy Policy first."));
    View control = controls.get("agree");
    if (control != null) control.requestFocus();
    return false;
  }

  /**
   * Returns the normalized destination for the channel, or null when the input is invalid, as
   * sendChallenge and emailLogin expect.
   */
  private String destination(String channel) {
    return channel.equals("email") ? NativeAuthData.emailDestination(read("email"))
      : NativeAuthData.phoneDestination(read("phone"), read("country"));
  }

  /**
   * A challenge is tied to one destination. Editing email, phone or country away from it drops the
   * challenge and grant, and submit is re-enabled for sending a new code.
   */
  private void destinationEdited(String field) {
    if (!field.equals("email") && !field.equals("phone") && !field.equals("country")) return;
    NativeAuthData.Challenge current = memory.challenge;
    if (current != null && !current.matches(current.channel, destination(current.channel), purpose())) {
      memory.clearVerification();
      View button = controls.get("submit");
      if (button != null) {
        boolean enabled = identityReady && !busy && !memory.uncertain && available(
          field.equals("email") ? "email" : "phone");
        button.setEnabled(enabled);
        button.setAlpha(enabled ? 1f : .50f);
      }
    }
  }

  /**
   * A grant is usable only while its challenge still matches the current destination and purpose
   * for this channel.
   */
  private boolean grantMatches(String channel) {
    return memory.grant != null && memory.grant.challenge.matches(channel, destination(channel), purpose());
  }

  /**
   * Restarts verification from the given entry view. History and layers are dropped and the view
   * opens at the top with no focus.
   */
  private void restartFormal(String view) {
    memory.clearVerification();
    clearLayers();
    memory.history.clear();
    memory.view = view;
    memory.focus = focus = "";
    memory.scroll = offset = 0;
    draw();
    scroll.scrollTo(0, 0);
    publishState();
  }

  /**
   * Refreshes the resend or submit label once per second while the cooldown runs. It rounds up,
   * for example 4001 ms left gives (4001 + 999) / 1000 = 5 seconds, 1 ms gives 1, and 0 or less
   * gives 0.
   */
  private void tickCooldown() {
    removeCallbacks(cooldownTick);
    if (closed || !foreground) return;
    NativeAuthData.Challenge challenge = memory.challenge;
    if (challenge == null) return;
    long seconds = Math.max(0, (memory.retryAt - SystemClock.elapsedRealtime() + 999) / 1000);
    // verify and phone-code views use "resend". Email on register or recover, and the phone view,
    // use "submit". Any other view yields "", which matches no control, so only the timer logic
    // runs.
    String key = memory.view.equals("verify") || memory.view.equals("phone-code") ? "resend"
      : memory.view.equals("email") && !purpose().equals("login")
        || memory.view.equals("phone") ? "submit" : "";
    View control = controls.get(key);
    // The label changes only while the challenge still matches the current destination. An edited
    // destination keeps its normal label.
    if (control instanceof TextView && challenge.matches(challenge.channel,
      destination(challenge.channel), purpose())) {
      boolean ready = seconds == 0 && available(challenge.channel) && identityReady
        && !busy && !memory.uncertain;
      control.setEnabled(ready); control.setAlpha(ready ? 1 : .50f);
      ((TextView) control).setText(seconds > 0
        ? copy(seconds + "秒后重发", "Resend in " + seconds + "s")
        : key.equals("resend") ? copy("重新获取验证码", "Resend code")
        : memory.view.equals("email") && purpose().equals("register")
          ? copy("继续验证邮箱", "Continue to email verification")
          : copy("获取验证码", "Get verification code"));
    }
    if (seconds > 0) postDelayed(cooldownTick, 1000);
  }

  /**
   * Requests a verification code. A code for the same destination during its cooldown is not
   * requested again; only the countdown label is refreshed.
   */
  private void sendChallenge(String channel) {
    if (!available(channel) || busy || memory.uncertain || !agreed()) return;
    String destination = destination(channel);
    if (destination == null) {
      error(channel, copy(channel.equals("email") ? "请输入有效邮箱地址。"
        : "请选择地区并输入有效手机号，或直接输入带+的国际号码。",
        channel.equals("email") ? "Enter a valid email address."
          : "Choose a region and enter a valid number, or enter an international number starting with +."));
      return;
    }
    if (memory.challenge != null && memory.challenge.matches(channel, destination, purpose())
      && memory.retryAt > SystemClock.elapsedRealtime()) {
      tickCooldown();
      return;
    }
    memory.clearVerification();
    String requestPurpose = purpose();
    try {
      JSONObject payload = new JSONObject()
        .put("channel", channel).put("destination", destination)
        .put("purpose", requestPurpose).put("language", route.chinese ? "zh" : "en");
      runAuth("challenges", payload, false, reply -> {
        memory.challenge = new NativeAuthData.Challenge(
          reply.json, channel, destination, requestPurpose);
        // retryAfter is in seconds, so 60 gives a cooldown ending 60000 ms from now on the
        // monotonic clock.
        memory.retryAt = SystemClock.elapsedRealtime()
          + memory.challenge.retryAfter * 1000L;
        memory.grant = null;
        memory.values.remove(key(channel.equals("email") ? "email-code" : "phone-code"));
        String target = channel.equals("email") ? "verify" : "phone-code";
        // Already on the target view, the form is redrawn in place so no duplicate history entry
        // is pushed.
        if (memory.view.equals(target)) { draw(); tickCooldown(); } else openView(target);
      });
    } catch (JSONException exception) {
      notice(copy("无法准备验证，请重试。", "Could not prepare verification. Retry."));
    }
  }

  /**
   * Exchanges a six-digit code for a grant. A grant that already matches skips the request and
   * goes straight to the next step.
   */
  private void verifyChallenge(String channel) {
    if (!available(channel) || !agreed()) return;
    if (grantMatches(channel)) {
      if (channel.equals("email")) openView("password"); else completeFormal();
      return;
    }
    NativeAuthData.Challenge challenge = memory.challenge;
    if (challenge == null || !challenge.matches(channel, destination(channel), purpose())) {
      notice(copy("请重新获取验证码。", "Request a new verification code."));
      return;
    }
    String code = read(channel.equals("email") ? "email-code" : "phone-code");
    // Exactly six ASCII digits are required. For example "12345" or "12345a" are rejected locally
    // before any request.
    if (!code.matches("[0-9]{6}")) {
      error(channel.equals("email") ? "email-code" : "phone-code",
        copy("请输入6位验证码。", "Enter the 6-digit verification code."));
      return;
    }
    try {
      JSONObject body = new JSONObject().put("channel", channel)
        .put("destination", challenge.destination).put("purpose", challenge.purpose)
        .put("challengeId", challenge.id).put("code", code);
      runAuth("verify", body, false, reply -> {
        memory.grant = new NativeAuthData.Grant(reply.json, challenge);
        memory.values.remove(key(channel.equals("email") ? "email-code" : "phone-code"));
        if (channel.equals("email")) openView("password"); else completeFormal();
      });
    } catch (JSONException exception) {
      notice(copy("无法准备验证，请重试。", "Could not prepare verification. Retry."));
    }
  }

  /**
   * Email and password login. send = true makes runAuth expect a session cookie and install it
   * itself, so the completion callback is empty.
   */
  private void emailLogin() {
    if (!available("email")) return;
    String email = destination("email"); String password = read("password");
    if (email == null) {
      error("email", copy("请输入有效邮箱地址。", "Enter a valid email address.")); return;
    }
    if (password.isEmpty() || NativeAuthData.passwordLength(password) > 160
      || password.indexOf(0) >= 0) {
      error("password", copy("请输入密码。", "Enter your password.")); return;
    }
    try {
      JSONObject body = new JSONObject().put("email", email).put("password", password);
      runAuth("email/login", body, true, reply -> {});
    } catch (JSONException exception) { }
  }

  /**
   * Finishes registration, recovery or phone login with a matching grant. Email paths also
   * validate the new password and its confirmation first.
   */
  private void completeFormal() {
    NativeAuthData.Grant grant = memory.grant;
    if (grant == null || !grantMatches(grant.challenge.channel) || !available(grant.challenge.channel)
        || !agreed()) {
      notice(copy("请重新验证后继续。", "Verify again to continue."));
      return;
    }
    boolean email = grant.challenge.channel.equals("email");
    boolean recover = purpose().equals("recover");
    String password = read("new-password");
    // Email accounts carry a password that must fit the server's length limits and hold no NUL character.
    if (email && (capabilities == null || NativeAuthData.passwordLength(password) < capabilities.minLength
        || NativeAuthData.passwordLength(password) > capabilities.maxLength || password.indexOf(0) >= 0)) {
      int min = capabilities == null ? 15 : capabilities.minLength;
      error("new-password", copy("密码长度须为" + min + "至160位字符。",
          "Use " + min + " to 160 characters for your password."));
      return;
    }
    if (email && !NativeAuthData.passwordsMatch(password, read("confirm-password"))) {
      error("confirm-password", copy("两次密码输入不一致。", "The passwords do not match."));
      return;
    }
    try {
      JSONObject body = new JSONObject().put("destination", grant.challenge.destination)
          .put("grant", grant.value);
      // The route page picks the endpoint: recover, register, or phone/login. The phone/login body
      // omits the channel field.
      String path = recover ? "recover" : purpose().equals("register") ? "register" : "phone/login";
      if (!path.equals("phone/login")) body.put("channel", grant.challenge.channel);
      if (email) body.put("password", password);
      if (purpose().equals("register")) body.put("termsVersion", memory.termsVersion)
          .put("privacyVersion", memory.privacyVersion).put("accepted", true);
      // send is true for every phone path and for email registration, so those install a session.
      // Only email recovery returns through this callback, which is why it shows the
      // password-updated result.
      runAuth(path, body, !email || !recover, reply -> {
        memory.values.clear();
        memory.clearVerification();
        memory.recovered = true;
        clearLayers();
        memory.history.clear();
        memory.view = "result";
        memory.focus = "";
        focus = "";
        memory.scroll = 0;
        offset = 0;
        draw();
        publishState();
      });
    } catch (JSONException ignored) {
    }
  }

  /**
   * The cookie scope used to read and store the auth-flow cookie through CookieManager.
   */
  private String authAddress() {
    return origin.buildUpon().path("/api/ops/auth/capabilities").build().toString();
  }

  /**
   * Reduces the cookies stored for the auth path to the flow header sent with auth requests. Its
   * exceptions are treated by callers as a changed or unreadable flow.
   */
  private String flow() throws JSONException {
    return NativeAuthData.flowHeader(CookieManager.getInstance().getCookie(authAddress()));
  }

  /**
   * Redraws while a slide is settling or a drag is running would fight the animation, so the
   * redraw retries every 80 ms until the page is idle.
   */
  private void redrawAuth() {
    if (closed || returning || !foreground) return;
    if (settling || page.dragging) {
      postDelayed(this::redrawAuth, 80);
      return;
    }
    restoring = true;
    draw();
    restorePosition();
  }

  /**
   * Fetches the auth capabilities for a signed-out owner. When the auth-flow cookie no longer
   * matches the one the cached capabilities came with, the cache, verification and acceptance are
   * dropped first.
   */
  private void loadCapabilities() {
    if (closed || !foreground || busy || capabilitiesLoading || !identityReady || actor == null
        || !actor.account.isEmpty()) return;
    String flow;
    try {
      flow = flow();
    } catch (JSONException ignored) {
      capabilities = null;
      return;
    }
    if (capabilities != null && !flow.equals(memory.flow)) {
      capabilities = null;
      memory.clearVerification();
      memory.accepted = false;
    }
    if (capabilities != null) return;
    capabilitiesLoading = true;
    String cookie = actor.cookie;
    int generation = this.generation;
    reads.execute(() -> {
      NativeAuthData.Capabilities fetched = null;
      AuthReply reply = null;
      try {
        // capabilities is the only auth endpoint sent as a GET without a body. The captured flow
        // and cookie are checked against the live ones inside requestAuth.
        reply = requestAuth("capabilities", null, cookie, flow, false);
        fetched = new NativeAuthData.Capabilities(reply.json, origin.toString());
      }
      catch (IOException | JSONException ignored) {
      }
      NativeAuthData.Capabilities loaded = fetched;
      AuthReply flowReply = reply;
      post(() -> {
        if (closed || generation != this.generation) return;
        capabilitiesLoading = false;
        if (!foreground || !cookie.equals(cookie())) return;
        if (loaded == null || flowReply == null) {
          capabilities = null;
          redrawAuth();
          return;
        }
        // applyFlow stores any new flow cookie before the capabilities are adopted. Acceptance is
        // kept only if both policy versions are unchanged.
        applyFlow(flowReply, flow, generation, () -> {
          if (!memory.termsVersion.equals(loaded.terms == null ? "" : loaded.terms.version)
              || !memory.privacyVersion.equals(loaded.privacy == null ? "" : loaded.privacy.version))
            memory.accepted = false;
          capabilities = loaded;
          redrawAuth();
          resumeOAuth();
        });
      });
    });
  }

  /**
   * Commits an auth reply only if the flow cookie it was sent with is still current. A new flow
   * cookie from the reply is stored and read back before done runs.
   */
  private void applyFlow(AuthReply reply, String flow, int generation, Runnable done) {
    if (closed || generation != this.generation || !foreground || actor == null
        || !actor.cookie.equals(cookie()) || !memory.ownerScope.equals(binding(actor))) return;
    try {
      if (!flow.equals(flow())) throw new JSONException("Changed auth flow");
    } catch (JSONException ignored) {
      memory.clearVerification();
      capabilities = null;
      notice(copy("验证状态已变化，请重新开始。", "Verification changed. Start again."));
      return;
    }
    // The reply set no new flow. That is acceptable only if a flow already existed, which is then
    // recorded in Memory.
    if (reply.flowCookie == null) {
      if (flow.isEmpty()) {
        notice(copy("无法保留验证状态，请重试。", "Could not retain verification. Retry."));
        return;
      }
      memory.flow = flow;
      done.run();
      return;
    }
    CookieManager.getInstance().setCookie(authAddress(), reply.flowCookie, ok -> {
      if (closed || generation != this.generation || !foreground || actor == null
          || !actor.cookie.equals(cookie()) || !memory.ownerScope.equals(binding(actor))) return;
      try {
        String next = flow();
        // The stored cookie must read back as the name=value part of the Set-Cookie, the text
        // before the first semicolon. Anything else means CookieManager did not keep it.
        if (!Boolean.TRUE.equals(ok) || !next.equals(reply.flowCookie.split(";", 2)[0]))
          throw new JSONException("Unretained auth flow");
        CookieManager.getInstance().flush();
        // A different flow than the one the request used means earlier verification belongs to the
        // old flow, so it is cleared.
        if (!next.equals(flow)) {
          memory.clearVerification();
          memory.accepted = false;
        }
        memory.flow = next;
        done.run();
      } catch (JSONException ignored) {
        memory.clearVerification();
        capabilities = null;
        notice(copy("无法保留验证状态，请重试。", "Could not retain verification. Retry."));
      }
    });
  }

  /**
   * Shared path for challenge, verify, login, registration, recovery and OAuth start requests. It
   * checks the owner, sends on login and reconciles on the UI thread. With send, success installs
   * the returned session; otherwise done receives the reply.
   */
  private void runAuth(String path, JSONObject body, boolean send, AuthDone done) {
    if (!localOwnerReady() || busy || memory.uncertain || actor == null || !actor.account.isEmpty()) return;
    String flow;
    try {
      flow = flow();
      // The live flow cookie must equal the one recorded in Memory. A mismatch means verification
      // state is stale, so capabilities are reloaded instead of sending.
      if (flow.isEmpty() || !flow.equals(memory.flow)) throw new JSONException("Changed flow");
      if (memory.referral != null && (send || path.equals("recover"))) body.put("shopReferral",
          memory.referral.json());
    } catch (JSONException ignored) {
      memory.clearVerification();
      capabilities = null;
      loadCapabilities();
      notice(copy("请重新检查验证方式。", "Check verification methods again."));
      return;
    }
    NativeContactScreen.Identity before = actor;
    NativeAuthData.Referral reference = memory.referral;
    String cookie = before.cookie;
    int generation = this.generation;
    busy = true;
    hideKeyboard();
    notice(copy("正在处理…", "Working…"));
    draw();
    login.execute(() -> {
      AuthReply reply = null;
      Failure error = null;
      boolean unconfirmed = false;
      JSONObject referralReply = null;
      try {
        // The session must still belong to the same owner right before the request. Otherwise the
        // request is abandoned as a session change.
        if (!before.same(NativeContactScreen.Identity.parse(request(cookie, null).json, cookie)))
          throw new Failure(401, "session_changed");
        reply = requestAuth(path, body, cookie, flow, send);
        if (send) {
          NativeContactScreen.Identity target = NativeContactScreen.Identity.parse(reply.json,
              reply.sessionCookie);
          // For session-creating requests the reply must identify a customer account; a missing
          // account counts as an unconfirmed result.
          if (target.account.isEmpty()) throw new JSONException("Missing customer identity");
          referralReply = NativeAuthData.referralReceipt(reply.json, reference);
        }
      }
      catch (Failure exception) {
        error = exception;
      }
      catch (IOException | JSONException exception) {
        unconfirmed = true;
      }
      AuthReply completed = reply;
      Failure failure = error;
      boolean unsure = unconfirmed;
      JSONObject receipt = referralReply;
      post(() -> {
        busy = false;
        if (closed) return;
        // The result is discarded and the screen reset if anything about the owner or session
        // changed while the request ran.
        if (generation != this.generation || !foreground || !cookie.equals(cookie()) || actor == null
            || !before.same(actor)) {
          clearPrivate();
          notice(copy("登录状态已变化，请核对当前账号。",
              "The session changed. Check the current account."));
          readIdentity();
          return;
        }
        if (failure != null) {
          if ("session_changed".equals(failure.code)) {
            clearPrivate();
            notice(errorMessage(failure.status, failure.code));
            readIdentity();
            return;
          }
          handleAuthFailure(failure, body);
          notice(authError(failure));
          draw();
          return;
        }
        // The outcome is unknown, so further requests are blocked through memory.uncertain until
        // an identity read clears it.
        if (unsure || completed == null) {
          memory.uncertain = true;
          notice(copy("操作结果尚未确认，请检查登录状态后再试。",
              "The result is unconfirmed. Check the session before retrying."));
          draw();
          button(copy("检查登录状态", "Check sign-in status"), "retry", this::readIdentity, false);
          return;
        }
        applyFlow(completed, flow, generation, () -> {
          if (send) installFormalSession(completed, cookie, generation, reference, receipt);
          else try {
            draw();
            done.done(completed);
          } catch (JSONException ignored) {
            memory.uncertain = true;
            notice(copy("验证回执无法确认，请重新检查状态。",
                "Verification could not be confirmed. Check the state again."));
            draw();
          }
        });
      });
    });
  }

  /**
   * Adjusts local state after a definite rejection. Flow and policy errors drop acceptance and
   * reload capabilities. Challenge errors restart verification on the right channel. 404 or 503
   * drop capabilities so availability is fetched again on the next load.
   */
  private void handleAuthFailure(Failure error, JSONObject body) {
    if ("auth_invalid_flow".equals(error.code)) {
      memory.clearVerification();
      memory.accepted = false;
    } else if ("auth_policies_changed".equals(error.code)) {
      memory.accepted = false;
      memory.termsVersion = memory.privacyVersion = "";
    } else if ("auth_invalid_challenge".equals(error.code)
        || "auth_challenge_unavailable".equals(error.code)
        || "auth_verification_expired".equals(error.code)) {
      // The channel comes from the live challenge if any, otherwise from the request body,
      // defaulting to email.
      String channel = memory.challenge == null ? body.optString("channel", "email")
          : memory.challenge.channel;
      restartFormal("phone".equals(channel) ? "phone" : "email");
      return;
    } else {
      if (error.status == 404 || error.status == 503) capabilities = null;
      return;
    }
    capabilities = null;
    loadCapabilities();
  }

  /**
   * Maps a rejection to one message per language. Account restriction is checked first, then
   * service unavailability, code, flow, policy, password and existing-account codes, then 401/403,
   * 429 and a generic fallback.
   */
  private String authError(Failure error) {
    String code = error.code;
    return copy(
        "account_restricted".equals(code) || "customer_unavailable".equals(code)
            ? "此账号访问已受限。"
            : error.status == 404 || error.status == 503
                || "auth_unavailable".equals(code)
                || "auth_send_unavailable".equals(code) || "auth_send_failed".equals(code)
            ? "此验证服务暂不可用，请选择其他方式或稍后重试。"
            : "auth_invalid_code".equals(code) ? "验证码不正确，请核对后重试。"
            : "auth_invalid_flow".equals(code) || "auth_invalid_challenge".equals(code)
                || "auth_challenge_unavailable".equals(code)
                || "auth_verification_expired".equals(code)
                ? "验证已失效，请重新获取验证码。"
                : "auth_policies_changed".equals(code) ? "条款已更新，请阅读并重新同意。"
                : "auth_invalid_password".equals(code) ? "密码不符合要求，请修改后重试。"
                    : "auth_account_exists".equals(code) ? "账号已存在，请登录或找回账号。"
                        : error.status == 401 || error.status == 403
                            ? "认证失败，请核对填写的信息。"
                            : error.status == 429 ? "请求过于频繁，请稍后重试。"
                                : "操作未完成，请核对信息后重试。",
        "account_restricted".equals(code) || "customer_unavailable".equals(code)
            ? "Access to this account is restricted."
            : error.status == 404 || error.status == 503
                || "auth_unavailable".equals(code)
                || "auth_send_unavailable".equals(code) || "auth_send_failed".equals(code)
            ? "This verification service is unavailable. Choose another method or retry later."
            : "auth_invalid_code".equals(code)
                ? "The verification code is incorrect. Check it and retry."
                : "auth_invalid_flow".equals(code) || "auth_invalid_challenge".equals(code)
                    || "auth_challenge_unavailable".equals(code)
                    || "auth_verification_expired".equals(code)
                    ? "Verification expired. Request a new code."
                    : "auth_policies_changed".equals(code)
                        ? "The policies changed. Read them and agree again."
                        : "auth_invalid_password".equals(code)
                            ? "The password does not meet the requirements. Update it and retry."
                            : "auth_account_exists".equals(code)
                                ? "This account already exists. Log in or recover your account."
                                : error.status == 401 || error.status == 403
                                    ? "Authentication failed. Check your details."
                                    : error.status == 429
                                        ? "Too many requests. Try again shortly."
                                        : "Could not complete the action. Check your details and retry.");
  }

  /**
   * Stores the new session cookie, then reads the session with it. The sign-in is accepted only
   * when the reply's declared account is non-empty and matches what the stored session reports.
   */
  private void installFormalSession(AuthReply reply, String cookie, int generation,
      NativeAuthData.Referral reference, JSONObject receipt) {
    if (!cookie.equals(cookie()) || actor == null || !actor.cookie.equals(cookie)) {
      clearPrivate();
      readIdentity();
      return;
    }
    // busy stays set across both async steps, so no other request or navigation runs until the
    // session is confirmed.
    busy = true;
    String sessionAddress = origin.buildUpon().path("/api/ops/session").build().toString();
    CookieManager.getInstance().setCookie(sessionAddress, reply.sessionCookie, ok -> {
      if (closed) return;
      if (generation != this.generation || !foreground || !Boolean.TRUE.equals(ok)) {
        busy = false;
        memory.uncertain = true;
        notice(copy("无法确认登录状态，请检查后重试。",
            "Could not confirm sign-in. Check the session before retrying."));
        draw();
        return;
      }
      CookieManager.getInstance().flush();
      String installed = cookie();
      // Form values and verification are wiped as soon as the cookie is stored, before the
      // identity is confirmed.
      memory.values.clear();
      memory.clearVerification();
      clearLayers();
      login.execute(() -> {
        NativeContactScreen.Identity verified = null;
        try {
          NativeContactScreen.Identity declared = NativeContactScreen.Identity.parse(reply.json,
              installed);
          NativeContactScreen.Identity read = NativeContactScreen.Identity.parse(request(installed, null).json,
              installed);
          // declared comes from the reply, read from the session endpoint with the new cookie.
          // Only their agreement counts as proof.
          if (!declared.account.isEmpty() && declared.same(read)) verified = read;
        } catch (IOException | JSONException ignored) {
        }
        NativeContactScreen.Identity account = verified;
        post(() -> {
          busy = false;
          if (closed) return;
          if (account == null || generation != this.generation || !foreground
              || !installed.equals(cookie())) {
            clearPrivate();
            memory.uncertain = true;
            notice(copy("请重新检查登录状态。",
                "Check the sign-in state again."));
            readIdentity();
            return;
          }
          actor = account;
          identityReady = true;
          memory.clear();
          memory.page = route.page;
          memory.ownerScope = binding(account);
          // The Memory is rebound to the new owner. The referral and its receipt are carried over
          // so action("signed-in") can report them.
          memory.view = "acceptance";
          memory.referral = reference;
          memory.referralReceipt = receipt;
          focus = "";
          offset = 0;
          restore = null;
          draw();
          publishState();
          action("signed-in");
        });
      });
    });
  }

  /**
   * Completion callback for runAuth. A JSONException it throws marks the result as unconfirmed.
   */
  private interface AuthDone {
    void done(AuthReply reply) throws JSONException;
  }

  /**
   * Signs in a provisioned account by POSTing realm, subject and token to the session endpoint. It
   * then stores the returned cookie and confirms the new session by reading it back.
   */
  private void submit() {
    if (closed || returning || busy || !identityReady || memory.uncertain || !memory.view.equals("acceptance") || actor == null || !actor.account.isEmpty()) return;
    String subject = NativeContactRules.trim(read("account"));
    String token = read("access-code");
    if (!NativeAuthData.validAccount(subject)) { error("account", copy("请输入有效账号编号。", "Enter a valid account ID.")); return; }
    if (!NativeAuthData.validAccessCode(token)) { error("access-code", copy("请输入访问码。", "Enter an access code.")); return; }
    NativeContactScreen.Identity expected = actor;
    NativeAuthData.Referral referral = memory.referral;
    String cookie = expected.cookie;
    int revision = generation;
    memory.referralReceipt = null;
    busy = true;
    hideKeyboard();
    notice(copy("正在登录…", "Signing in…"));
    draw();
    login.execute(() -> {
      Reply reply = null;
      Failure failure = null;
      boolean uncertain = false;
      JSONObject receipt = null;
      try {
        // Checked on the worker thread too, because the screen may have been paused or the cookie
        // replaced between the tap and execution.
        if (closed || !foreground || !cookie.equals(cookie())) throw new Failure(401, "session_changed");
        Reply current = request(cookie, null);
        if (!expected.same(NativeContactScreen.Identity.parse(current.json, cookie))) throw new Failure(401, "session_changed");
        JSONObject body = new JSONObject().put("realm", "customer").put("subject", subject).put("token", token);
        if (referral != null) body.put("shopReferral", referral.json());
        reply = request(cookie, body);
        // Called only for its checks of the reply against the subject and cookie. A JSONException
        // from it routes the attempt to the unconfirmed branch.
        NativeAuthData.loginIdentity(reply.json, subject, reply.cookie);
        receipt = NativeAuthData.referralReceipt(reply.json, referral);
      } catch (Failure e) {
        failure = e;
      } catch (IOException | JSONException e) {
        uncertain = true;
      }
      Reply acquired = reply;
      Failure authFailure = failure;
      boolean lost = uncertain;
      JSONObject committed = receipt;
      post(() -> {
        busy = false;
        // Any change of generation or cookie while the request ran makes the outcome unrelated to
        // this form, so the screen resets.
        if (closed || revision != generation || !cookie.equals(cookie())) {
          if (!closed) {
            clearPrivate();
            notice(copy("登录状态已变化，请核对当前账号。", "The session changed. Check the current account."));
            readIdentity();
          }
          return;
        }
        if (authFailure != null) {
          if (authFailure.code.equals("session_changed")) {
            clearPrivate();
            notice(errorMessage(authFailure.status, authFailure.code));
            readIdentity();
          } else {
            notice(errorMessage(authFailure.status, authFailure.code));
            draw();
            // A rejected login refocuses the access code and selects it, so it can be retyped at
            // once.
            EditText token2 = inputs.get("access-code");
            if (token2 != null) { token2.requestFocus(); token2.selectAll(); }
          }
          return;
        }
        if (lost || acquired == null) {
          memory.uncertain = true;
          notice(copy("登录结果尚未确认，请检查登录状态后再试。", "Sign-in is unconfirmed. Check the session before retrying."));
          draw();
          button(copy("检查登录状态", "Check sign-in status"), "retry", this::readIdentity, false);
          return;
        }
        // busy is set again for the cookie store and identity check, which both run
        // asynchronously.
        busy = true;
        CookieManager.getInstance().setCookie(origin.buildUpon().path("/api/ops/session").build().toString(), acquired.cookie, saved -> {
          if (closed) return;
          if (!Boolean.TRUE.equals(saved)) {
            busy = false;
            memory.uncertain = true;
            notice(copy("无法保存登录状态，请检查后重试。", "Could not retain the session. Check it before retrying."));
            draw();
            return;
          }
          CookieManager.getInstance().flush();
          memory.values.clear();
          String persisted = cookie();
          login.execute(() -> {
            NativeContactScreen.Identity loaded = null;
            try {
              NativeContactScreen.Identity loginIdentity = NativeAuthData.loginIdentity(request(persisted, null).json, subject, persisted);
              try {
                // The reloaded session must carry the session id the login reply announced. A
                // reply without that id falls back to accepting the reloaded identity, as the
                // catch below shows.
                if (loginIdentity.session.equals(acquired.json.getString("sessionId"))) loaded = loginIdentity;
              } catch (JSONException e) {
                // Without a session id in the login reply the reloaded identity is kept.
                loaded = loginIdentity;
              }
            } catch (IOException | JSONException ignored) { }
            NativeContactScreen.Identity result = loaded;
            post(() -> {
              busy = false;
              if (closed) return;
              if (result == null || revision != generation || !foreground || !persisted.equals(cookie())) {
                clearPrivate();
                memory.uncertain = true;
                notice(copy("请重新检查登录状态。", "Check the sign-in state again."));
                readIdentity();
                return;
              }
              actor = result;
              identityReady = true;
              clearLayers();
              memory.clear();
              memory.page = route.page;
              memory.ownerScope = binding(result);
              memory.view = "acceptance";
              memory.referral = referral;
              memory.referralReceipt = committed;
              focus = "";
              offset = 0;
              restore = null;
              draw();
              publishState();
              action("signed-in");
            });
          });
        });
      });
    });
  }

  /**
   * The English text is chosen by comparing the Chinese text already picked, so both stay in the
   * same case.
   */
  private String errorMessage(int status, String code) {
    String value = code.equals("account_restricted") ? "此账号访问已受限。"
      : code.equals("session_changed") ? "登录状态已变化，请核对当前账号。"
      : status == 401 || status == 403 ? "账号、访问码或账号类型不匹配。"
      : status == 429 ? "尝试次数过多，稍后重试。" : "连接失败，请重试。";
    return copy(value, value.equals("此账号访问已受限。") ? "Access to this account is restricted."
      : value.equals("登录状态已变化，请核对当前账号。") ? "The session changed. Check the current account."
      : status == 401 || status == 403 ? "The account, access code or account type does not match."
      : status == 429 ? "Too many attempts. Try again shortly." : "Connection failed. Try again.");
  }

  /**
   * The message goes to the status line and to the field's error, and focus moves to the field so
   * the user lands on it.
   */
  private void error(String key, String message) {
    notice(message);
    EditText input = inputs.get(key);
    if (input != null) {
      input.setError(message);
      input.requestFocus();
    }
  }

  /**
   * Convenience form with background requests disallowed.
   */
  private AuthReply requestAuth(String endpoint, JSONObject body, String sessionExpected, String flowExpected, boolean sessionExpectedBranch) throws IOException, JSONException {
    return requestAuth(endpoint, body, sessionExpected, flowExpected, sessionExpectedBranch, false);
  }

  // sessionExpectedBranch tells whether the reply must set a session cookie.
  private AuthReply requestAuth(String endpoint, JSONObject body, String sessionExpected, String flowExpected, boolean sessionExpectedBranch, boolean allowWhileBackground) throws IOException, JSONException {
    // Only known endpoints are accepted, and only oauth/cancel may run while the screen is closed
    // or in the background.
    if (!endpoint.matches("capabilities|challenges|verify|register|email/login|phone/login|recover|oauth/(?:start|status|complete|cancel)")
      || (allowWhileBackground && !endpoint.equals("oauth/cancel"))) throw new IOException("Invalid auth endpoint");
    // capabilities must be a bodiless GET and every other endpoint a POST with a body. Any other
    // combination fails before connecting.
    if ((body != null) == endpoint.equals("capabilities")) throw new IOException("Invalid auth method");
    // The session and flow cookies captured by the caller must still be the live ones, otherwise
    // the request is not sent.
    if (!allowWhileBackground && (closed || !foreground || !sessionExpected.equals(cookie()) || !flowExpected.equals(flow()))) throw new Failure(401, "session_changed");
    URL target = new URL(origin.toString().replaceAll("/$", "") + "/api/ops/auth/" + endpoint);
    HttpURLConnection connection = (HttpURLConnection) target.openConnection();
    // GETs and status polls are registered so disconnect can abort them. Mutating POSTs are left
    // to finish, so their outcome can still be read.
    if (body == null || endpoint.equals("oauth/status")) reading.add(connection);
    try {
      connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(8000); connection.setReadTimeout(12000);
      connection.setRequestMethod(body != null ? "POST" : "GET"); connection.setRequestProperty("Accept", "application/json");
      connection.setRequestProperty("Accept-Encoding", "identity"); connection.setRequestProperty("Cache-Control", "no-store");
      connection.setRequestProperty("User-Agent", "NO1NativeAuth/2 Android");
      // Joins session and flow cookies with "; " only when both are non-empty. For example "a=1"
      // and "b=2" give "a=1; b=2", and an empty session gives just "b=2".
      String cookies = sessionExpected + (!sessionExpected.isEmpty() && !flowExpected.isEmpty() ? "; " : "") + flowExpected;
      if (!cookies.isEmpty()) connection.setRequestProperty("Cookie", cookies);
      if (body != null) {
        // Rechecked right before the body is written, since the cookie can change while the
        // connection opens.
        if (!allowWhileBackground && (closed || !foreground || !sessionExpected.equals(cookie()) || !flowExpected.equals(flow()))) throw new Failure(401, "session_changed");
        connection.setRequestProperty("Origin", origin.toString().replaceAll("/$", ""));
        connection.setRequestProperty("Content-Type", "application/json");
        byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
        connection.setDoOutput(true);
        connection.setFixedLengthStreamingMode(payload.length);
        try (OutputStream outgoing = connection.getOutputStream()) { outgoing.write(payload); }
      }
      int status = connection.getResponseCode();
      String type = connection.getContentType();
      // A non-JSON reply is a Failure with an empty code when the status is 400 or higher. A
      // non-JSON success is treated as an unknown transport result.
      if (type == null || !type.toLowerCase(Locale.ROOT).startsWith("application/json")) {
        if (status >= 400) throw new Failure(status, "");
        throw new IOException("Invalid JSON type");
      }
      InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
      if (stream == null) throw new IOException("Missing response");
      // Responses are capped at 1 MiB. POST replies are read even if the screen goes to the
      // background, so a completed request is not lost halfway.
      JSONObject json = new JSONObject(new String(readBytes(stream, 1048576, body != null), StandardCharsets.UTF_8));
      // Any non-200 reply is a definite rejection carrying the server's code. A 200 reply must
      // also carry ok = true.
      if (status != 200) throw new Failure(status, json.optString("code", ""));
      if (!Boolean.TRUE.equals(json.opt("ok"))) throw new IOException("Invalid auth response");
      if (!allowWhileBackground && (!sessionExpected.equals(cookie()) || !flowExpected.equals(flow()))) throw new Failure(401, "session_changed");
      boolean secure = "https".equalsIgnoreCase(origin.getScheme());
      String nextSession = null;
      String nextFlow = null;
      // Only the flow and session cookie names are allowed, each at most once. Any other
      // Set-Cookie fails the reply as unreadable.
      for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
        if (header.getKey() == null || !header.getKey().equalsIgnoreCase("Set-Cookie")) continue;
        for (String value : header.getValue()) {
          if (value.startsWith("no1_auth_flow=")) {
            if (nextFlow != null) throw new JSONException("Multiple flow cookies");
            nextFlow = NativeAuthData.flowCookie(value, secure);
          } else if (value.startsWith("no1_ops_session=")) {
            if (nextSession != null) throw new JSONException("Multiple session cookies");
            nextSession = NativeAuthData.sessionCookie(value, secure);
          } else throw new JSONException("Unexpected auth cookie");
        }
      }
      // A request expected to create a session must return one, and any other must not.
      if (sessionExpectedBranch != (nextSession != null)) throw new JSONException("Unexpected session result");
      return new AuthReply(json, nextFlow, nextSession);
    } finally { reading.remove(connection); connection.disconnect(); }
  }

  /**
   * Session endpoint client. A GET reads the current identity; a POST signs in and must return
   * exactly one session cookie. Both require the cookie the caller started with to still be live.
   */
  private Reply request(String expected, JSONObject body) throws IOException, JSONException {
    // A GET is refused once the screen is closed or in the background. A POST is checked the same
    // way just before its body is written.
    if (!expected.equals(cookie()) || (body == null && (closed || !foreground))) throw new Failure(401, "session_changed");
    URL target = new URL(origin.toString().replaceAll("/$", "") + "/api/ops/session");
    HttpURLConnection connection = (HttpURLConnection) target.openConnection();
    if (body == null) reading.add(connection);
    try {
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(8000);
      connection.setReadTimeout(12000);
      connection.setRequestMethod(body != null ? "POST" : "GET");
      connection.setRequestProperty("Accept", "application/json");
      connection.setRequestProperty("Accept-Encoding", "identity");
      connection.setRequestProperty("Cache-Control", "no-store");
      connection.setRequestProperty("User-Agent", "NO1NativeAuth/1 Android");
      if (!expected.isEmpty()) connection.setRequestProperty("Cookie", expected);
      if (body != null) {
        if (closed || !foreground || !expected.equals(cookie())) throw new Failure(401, "session_changed");
        connection.setRequestProperty("Origin", origin.toString().replaceAll("/$", ""));
        connection.setRequestProperty("Content-Type", "application/json");
        byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
        connection.setDoOutput(true);
        connection.setFixedLengthStreamingMode(payload.length);
        try (OutputStream outgoing = connection.getOutputStream()) { outgoing.write(payload); }
      }
      int status = connection.getResponseCode();
      String type = connection.getContentType();
      if (type == null || !type.toLowerCase(Locale.ROOT).startsWith("application/json")) {
        if (status >= 400) throw new Failure(status, "");
        throw new IOException("Invalid JSON type");
      }
      InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
      if (stream == null) throw new IOException("Missing response");
      JSONObject json = new JSONObject(new String(readBytes(stream, 1048576, body != null), StandardCharsets.UTF_8));
      if (status != 200) throw new Failure(status, json.optString("code", ""));
      if (!Boolean.TRUE.equals(json.opt("ok"))) throw new IOException("Invalid session response");
      // The cookie is checked again after the reply, so a session switch during the request is
      // reported as session_changed.
      if (!expected.equals(cookie())) throw new Failure(401, "session_changed");
      String cookie = null;
      // Every Set-Cookie header on a login POST is parsed as a session cookie; a second one or
      // none at all fails the reply.
      if (body != null) {
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
          if (header.getKey() == null || !header.getKey().equalsIgnoreCase("Set-Cookie")) continue;
          for (String value : header.getValue()) {
            if (cookie != null) throw new JSONException("Multiple session cookies");
            cookie = NativeAuthData.sessionCookie(value, "https".equalsIgnoreCase(origin.getScheme()));
          }
        }
        if (cookie == null) throw new JSONException("Missing session cookie");
      }
      return new Reply(json, cookie);
    } finally {
      reading.remove(connection);
      connection.disconnect();
    }
  }

  /**
   * Reads the stream in 4096-byte chunks up to limit bytes. For example, with 1048000 bytes read,
   * a further 4096-byte chunk exceeds 1048576 and aborts. Unless uncancellable, it also stops when
   * the screen closes, leaves the foreground or the thread is interrupted.
   */
  private byte[] readBytes(InputStream stream, int limit, boolean uncancellable) throws IOException {
    try (InputStream source = stream; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] chunk = new byte[4096];
      int value;
      while ((value = source.read(chunk)) != -1) {
        if ((!uncancellable && (closed || !foreground || Thread.currentThread().isInterrupted())) || output.size() + value > limit)
          throw new IOException("Response cancelled or too large");
        output.write(chunk, 0, value);
      }
      return output.toByteArray();
    }
  }

  private static final class Reply {
    final JSONObject json;
    final String cookie;
    Reply(JSONObject json, String cookie) { this.json = json; this.cookie = cookie; }
  }

  /**
   * Immutable record of view, focus key and dp scroll. prepareParent compares entries by reference
   * to find the layer built for one history entry.
   */
  private static final class FormPosition {
    final String view;
    final String focus;
    final double scroll;

    FormPosition(String view, String focus, double scroll) {
      this.view = view;
      this.focus = focus;
      this.scroll = scroll;
    }
  }

  /**
   * Loads the two provider logos in parallel on the artwork pool. A cached logo is skipped, and
   * any failure simply leaves the provider button on its text mark.
   */
  private void loadArtwork() {
    for (String provider : new String[]{"Apple", "Google"}) {
      String file = provider.equals("Apple") ? "auth-apple.png" : "auth-google.png";
      if (memory.logos.containsKey(provider)) continue;
      // Network failure must leave the brand slot on the text fallback.
      artwork.execute(() -> {
        HttpURLConnection connection = null;
        Bitmap image = null;
        try {
          if (closed || !foreground) return;
          connection = (HttpURLConnection) new URL(
              origin.toString().replaceAll("/$", "") + "/design/assets/v4/" + file
          ).openConnection();
          reading.add(connection);
          connection.setInstanceFollowRedirects(false);
          connection.setConnectTimeout(8_000);
          connection.setReadTimeout(12_000);
          connection.setRequestProperty("User-Agent", "NO1NativeAuth/1 Android");
          connection.setRequestProperty("Accept-Encoding", "identity");
          if (connection.getResponseCode() != 200 || connection.getContentType() == null
              || !connection.getContentType().toLowerCase(Locale.ROOT)
              .startsWith("image/png")) return;
          byte[] bytes = readBytes(connection.getInputStream(), 1_048_576, false);
          BitmapFactory.Options bounds = new BitmapFactory.Options();
          bounds.inJustDecodeBounds = true;
          BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
          // Bounds are decoded first so that images outside 1 to 4096 px per side are rejected
          // before full decoding.
          if (bounds.outWidth < 1 || bounds.outHeight < 1
              || bounds.outWidth > 4096 || bounds.outHeight > 4096) return;
          BitmapFactory.Options options = new BitmapFactory.Options();
          // Downsamples toward the 56dp slot, for example a 256x256 image at density 2 gives 256 /
          // dp(56) = 256 / 112 = 2. Small images keep a factor of 1.
          options.inSampleSize = Math.max(
              1,
              Math.min(bounds.outWidth, bounds.outHeight) / dp(56)
          );
          image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        } catch (IOException ex) {
        } finally {
          if (connection != null) {
            reading.remove(connection);
            connection.disconnect();
          }
        }
        if (image == null) return;
        Bitmap result = image;
        post(() -> {
          if (closed || !foreground) return;
          memory.logos.put(provider, result);
          // The new logo is cached regardless, but the form is redrawn only when idle and no field
          // has focus, so typing is never interrupted by a rebuild.
          if (!busy && !settling && !page.dragging && !hasFocusedInput()) draw();
        });
      });
    }
  }

  /**
   * Looks only at the current form's inputs, not at those frozen in layers.
   */
  private boolean hasFocusedInput() {
    for (EditText input : inputs.values()) if (input.hasFocus()) return true;
    return false;
  }

  /**
   * Draws a provider button with the loaded logo or a text mark. It starts OAuth when tapped and
   * is dimmed unless the provider is available and the form is ready.
   */
  private void provider(String name, boolean register) {
    FrameLayout outer = new FrameLayout(activity);
    outer.setMinimumHeight(dp(52));
    boolean apple = name.equals("Apple");
    LinearLayout button = new LinearLayout(activity);
    button.setGravity(Gravity.CENTER_VERTICAL);
    button.setPadding(dp(4), 0, dp(16), 0);
    // Apple uses a black fill with a white border, Google a white fill with a grey border.
    button.setBackground(shape(apple ? Color.BLACK : Color.WHITE, apple ? Color.WHITE
        : Color.parseColor("#747775"), 8));
    FrameLayout mark = new FrameLayout(activity);
    Bitmap image = memory.logos.get(name);
    if (image != null) {
      ImageView logo = new ImageView(activity);
      logo.setImageBitmap(image);
      logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
      mark.addView(logo, new FrameLayout.LayoutParams(dp(apple ? 39 : 20), dp(apple ? 44 : 20),
          Gravity.CENTER));
    } else {
      TextView initial = text(apple ? "" : "G", 20, 600, apple ? Color.WHITE
          : Color.parseColor("#4285F4"), 25);
      initial.setGravity(Gravity.CENTER);
      mark.addView(initial, new FrameLayout.LayoutParams(-1, -1));
    }
    button.addView(mark, new LinearLayout.LayoutParams(dp(52), dp(44)));
    String value = copy(
        "通过 " + name + (register ? " 注册" : " 登录"),
        (register ? "Sign up with " : "Continue with ") + name
    );
    TextView label = text(value, apple ? 19 : 14, 500,
        apple ? Color.WHITE : Color.parseColor("#1f1f1f"),
        apple ? 26.6f : 20);
    label.setGravity(Gravity.CENTER);
    button.addView(label, new LinearLayout.LayoutParams(0, -2, 1));
    View right = new View(activity);
    button.addView(right, new LinearLayout.LayoutParams(dp(16), 1));
    outer.addView(button, new FrameLayout.LayoutParams(-1, dp(44), Gravity.CENTER_VERTICAL));
    bind(outer, apple ? "apple" : "google", value, () -> startOAuth(apple ? "apple" : "google"));
    boolean supported = identityReady && !busy && !memory.uncertain
        && oauthAvailable(apple ? "apple" : "google");
    outer.setEnabled(supported);
    outer.setAlpha(supported ? 1 : 0.5f);
    add(body, outer, 12);
  }

  /**
   * Draws a primary submit button that is disabled from the start; if activated, it explains that
   * the method is unavailable.
   */
  private void unavailableSubmit(String label, String method) {
    button(label, "submit", () -> unavailable(method), true);
    View submit = controls.get("submit");
    submit.setEnabled(false);
    submit.setAlpha(0.5f);
  }

  /**
   * The dialog is stored in the dialog field so dismiss and back can close it; either button
   * clears the field itself.
   */
  private void unavailable(String method) {
    if (closed || busy) return;
    hideKeyboard();
    String title = method.equals("phone")
        ? copy("短信服务尚未接入", "SMS is not connected")
        : method.equals("email") ? copy("邮箱认证尚未接入", "Email authentication is not connected")
        : copy(method + " 授权暂不可用", method + " is unavailable");
    dialog = new AlertDialog.Builder(activity).setTitle(title)
        .setMessage(copy("当前无法通过此方式登录、注册或重设密码。", "Sign-in, registration and password reset are unavailable through this method."))
        .setPositiveButton(copy("知道了", "Got it"), (hidden, id) -> dialog = null)
        .setNegativeButton(copy("其他方式", "Other methods"), (hidden, id) -> {
          dialog = null;
          openView("methods");
        }).create();
    dialog.show();
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(route.light ? strong : yellow);
    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(muted);
  }

  /**
   * The current view with the live focus and dp offset, as pushed onto history when a new view
   * opens.
   */
  private FormPosition position() {
    return new FormPosition(memory.view, focus, offset);
  }

  // True only while the loaded identity still matches the session cookie and the form owner.
  private boolean localOwnerReady() {
    return !closed && foreground
        && identityReady && !identityLoading && actor != null
        && actor.cookie.equals(cookie()) && memory.ownerScope.equals(binding(actor));
  }

  /**
   * Opens a view on top of the current one. The current page is frozen into a FormLayer inserted
   * at index 0 behind page, its position is pushed onto history, and a fresh page slides in from
   * the right.
   */
  private void openView(String view) {
    if (closed || busy || returning || settling || !localOwnerReady() || !NativeAuthData.validView(view)
        || memory.view.equals(view)) return;
    dismiss();
    hideKeyboard();
    FormPosition origin = position();
    FormLayer parent = new FormLayer(origin);
    memory.history.add(origin);
    parents.add(parent);
    showParent(parent);
    addView(parent, 0, new LayoutParams(-1, -1));
    memory.view = view;
    memory.scroll = offset = 0;
    memory.focus = focus = "";
    restoring = false;
    buildPage();
    draw();
    scroll.scrollTo(0, 0);
    settling = true;
    // The token lets only the latest slide end clear settling. A slide cancelled by clearLayers or
    // superseded by another leaves settling to its successor.
    int motion = ++formMotion;
    page.setTranslationX(motion() ? getWidth() : 0);
    page.animate().translationX(0).setDuration(motion() ? 220 : 0)
        .setInterpolator(new PathInterpolator(0.2f, 0.7f, 0.3f, 1))
        .withEndAction(() -> {
          if (closed || motion != formMotion) return;
          settling = false;
          exposeBackground();
          publishState();
        }).start();
  }

  /**
   * Returns to the previous local view. The page slides out to the right, revealing the parent
   * layer, whose views then move back into page.
   */
  private void localBack() {
    if (memory.history.isEmpty() || settling) return;
    // Without a valid owner, history is not trusted. The slide is reset and the identity re-read
    // instead of navigating back.
    if (!localOwnerReady()) {
      page.setTranslationX(0);
      if (actor != null && !actor.cookie.equals(cookie())) clearPrivate();
      readIdentity();
      return;
    }
    FormLayer parent = prepareParent();
    if (parent == null) return;
    settling = true;
    int motion = ++formMotion;
    page.animate().translationX(getWidth()).setDuration(motion() ? 190 : 0)
        .setInterpolator(new PathInterpolator(0.2f, 0.7f, 0.3f, 1))
        .withEndAction(() -> {
          if (closed || motion != formMotion) return;
          // The owner may have changed during the animation. A layer from another scope is never
          // shown again.
          if (!localOwnerReady() || !parent.scope.equals(memory.ownerScope)) {
            clearPrivate();
            readIdentity();
            return;
          }
          // History, layer and views are popped only after the animation, so an interrupted back
          // leaves the stack intact.
          memory.history.remove(memory.history.size() - 1);
          parents.remove(parent);
          removeView(parent);
          restoreLayer(parent, true);
          page.setTranslationX(0);
          settling = false;
          restoring = true;
          restorePosition();
          exposeBackground();
          publishState();
        }).start();
  }

  /**
   * Returns the layer for the top history entry, building it if needed. An existing layer is
   * matched by the same FormPosition instance and scope.
   */
  private FormLayer prepareParent() {
    if (memory.history.isEmpty() || !localOwnerReady()) return null;
    FormPosition position = memory.history.get(memory.history.size() - 1);
    for (FormLayer parent : parents) {
      if (parent.position == position && parent.scope.equals(memory.ownerScope)) {
        showParent(parent);
        return parent;
      }
    }
    // To build a missing parent, the active form is frozen first. The parent view is drawn into
    // page and frozen as its own layer, then the active form is moved back from its snapshot.
    boolean wasRestoring = restoring;
    FormLayer active = new FormLayer(position());
    memory.view = position.view;
    memory.scroll = offset = position.scroll;
    memory.focus = focus = position.focus;
    restoring = false;
    buildPage();
    draw();
    FormLayer parent = new FormLayer(position);
    restoreLayer(active, false);
    restoring = wasRestoring;
    parents.add(parent);
    showParent(parent);
    addView(parent, 0, new LayoutParams(-1, -1));
    // The saved scroll can be applied only once the layer has a size. It then converts dp to
    // pixels, for example 200dp at density 2 gives 400px, and removes itself after the first
    // non-empty layout.
    parent.savedScroll.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
      @Override
      public void onLayoutChange(
          View view, int left, int top, int right, int bottom, int oldLeft, int oldTop,
          int oldRight, int oldBottom
      ) {
        if (right <= left || bottom <= top) return;
        parent.savedScroll.removeOnLayoutChangeListener(this);
        if (parent.getParent() != NativeAuthScreen.this || !parent.scope.equals(memory.ownerScope)) return;
        parent.savedScroll.scrollTo(0, (int) Math.round(
            parent.position.scroll * getResources().getDisplayMetrics().density
        ));
      }
    });
    return parent;
  }

  /**
   * Keeps at most one layer visible, so only the layer about to be revealed is drawn behind page.
   */
  private void showParent(FormLayer visible) {
    for (FormLayer parent : parents) parent.setVisibility(parent == visible ? VISIBLE : GONE);
  }

  /**
   * Moves a layer's views back into page and makes its maps and widgets current. With dismantle,
   * the current inputs are emptied first under painting, so no text listener stores the cleared
   * values.
   */
  private void restoreLayer(FormLayer source, boolean dismantle) {
    painting = true;
    if (dismantle) for (EditText input : inputs.values()) input.setText("");
    page.removeAllViews();
    scroll = source.savedScroll;
    body = source.savedBody;
    status = source.savedStatus;
    controls = source.savedControls;
    inputs = source.savedInputs;
    while (source.getChildCount() > 0) {
      View child = source.getChildAt(0);
      source.removeViewAt(0);
      page.addView(child);
    }
    memory.view = source.position.view;
    memory.scroll = offset = source.position.scroll;
    memory.focus = focus = source.position.focus;
    // Input text is resynced from Memory, since values may have changed while the layer was
    // hidden, for example through a shared page key.
    for (Map.Entry<String, EditText> entry : inputs.entrySet()) {
      String value = read(entry.getKey());
      if (!entry.getValue().getText().toString().equals(value)) entry.getValue().setText(value);
    }
    // The agreement box is rechecked against the current policy versions, which may have changed
    // since the layer was frozen.
    View agree = controls.get("agree");
    if (agree instanceof CheckBox) ((CheckBox) agree).setChecked(memory.accepted
        && capabilities != null && capabilities.terms != null && capabilities.privacy != null
        && memory.termsVersion.equals(capabilities.terms.version)
        && memory.privacyVersion.equals(capabilities.privacy.version));
    painting = false;
    tickCooldown();
  }

  /**
   * Drops every frozen layer and stops any slide. The formMotion bump makes pending end actions
   * no-ops. Saved inputs are emptied under painting so their watchers leave Memory alone.
   */
  private void clearLayers() {
    formMotion++;
    page.animate().cancel();
    page.dragging = false;
    page.setTranslationX(0);
    settling = false;
    boolean wasPainting = painting;
    painting = true;
    for (FormLayer parent : parents) {
      for (EditText input : parent.savedInputs.values()) input.setText("");
      parent.savedInputs.clear();
      removeView(parent);
      parent.removeAllViews();
    }
    parents.clear();
    painting = wasPainting;
  }

  /**
   * Values are namespaced by route page, for example page "C01" and field "email" give the key
   * "C01:email", so each page keeps its own inputs within one Memory.
   */
  private String key(String name) {
    return route.page + ":" + name;
  }

  /**
   * A missing value reads as "", so callers never see null.
   */
  private String read(String name) {
    String value = memory.values.get(key(name));
    return value == null ? "" : value;
  }

  /**
   * The session cookie as CookieManager reports it for the session path, with null normalized to
   * "". The empty string therefore stands for no session.
   */
  private String cookie() {
    String value = CookieManager.getInstance().getCookie(
        origin.buildUpon().path("/api/ops/session").build().toString()
    );
    return value == null ? "" : value;
  }

  /**
   * The snapshot sent to the listener. scroll is clamped to 0..10,000,000 and formatted with four
   * decimals in the root locale, for example 123.45678 gives "123.4568".
   */
  private JSONObject stateDetail() throws JSONException {
    return new JSONObject()
        .put("entry", route.entry).put("screen", route.page)
        .put("accountId", actor == null ? "" : actor.account)
        .put("sessionId", actor == null ? "" : actor.session)
        .put("scroll", String.format(
            Locale.ROOT, "%.4f", Math.max(0, Math.min(offset, 10_000_000d))
        ))
        .put("focus", focus)
        .put("view", memory.view)
        .put("referral", memory.referral == null ? JSONObject.NULL : memory.referral.json());
  }

  /**
   * Silent while a restore is pending, so the host is not told a half-restored position. A JSON
   * failure here is rethrown as an unchecked IllegalStateException.
   */
  private void publishState() {
    if (closed || restoring || restore != null) return;
    try {
      // Memory mirrors the live offset and focus on each publish, so a retained Memory resumes
      // where the screen was.
      memory.scroll = offset;
      memory.focus = focus;
      listener.state(stateDetail());
    } catch (JSONException ex) {
      throw new IllegalStateException(ex);
    }
  }

  /**
   * Reports a navigation action to the host. Actions are dropped while closed, settling or busy.
   * While returning only refresh passes, because && binds tighter than ||. Names outside the fixed
   * list are ignored.
   */
  private void action(String action) {
    if (closed || settling || busy || returning && !action.equals("refresh")) return;
    if (!action.matches(
        "back|refresh|open-sign-in|open-register|open-recovery|open-account|open-language|" +
        "open-help|signed-in"
    )) return;
    hideKeyboard();
    try {
      publishState();
      JSONObject detail = stateDetail().put("action", action);
      if (action.equals("signed-in")) {
        detail.put("referralReceipt", memory.referralReceipt == null
            ? JSONObject.NULL : memory.referralReceipt);
      }
      listener.returned(detail);
    } catch (JSONException ex) {
      throw new IllegalStateException(ex);
    }
  }

  /**
   * Reapplies the saved focus and scroll once layout has real bounds. The post is skipped if the
   * view, page or animation token changed before it runs.
   */
  private void restorePosition() {
    if (!restoring || !identityReady) return;
    // Height zero defers restoration until onSizeChanged provides bounds.
    if (getHeight() == 0) return;
    ScrollView current = scroll;
    String expectedView = memory.view;
    int generation = formMotion;
    scroll.post(() -> {
      if (closed || returning || !restoring || current != scroll
          || !expectedView.equals(memory.view) || generation != formMotion) return;
      View focused = controls.get(focus);
      if (focused != null) focused.requestFocus();
      // The target is clamped to the scrollable range. For example, 500dp at density 2 is 1000px;
      // with a 1600px body and 900px viewport the maximum is 700, so 700 is used and the offset
      // becomes 350dp.
      scroll.scrollTo(0, Math.min(
          (int) Math.round(offset * getResources().getDisplayMetrics().density),
          Math.max(0, body.getHeight() - scroll.getHeight())
      ));
      restoring = false;
      memory.scroll = offset = (double) scroll.getScrollY() / getResources().getDisplayMetrics().density;
      publishState();
    });
  }

  /**
   * A size change is when a deferred restore can finally run.
   */
  @Override
  protected void onSizeChanged(int width, int height, int previousWidth, int previousHeight) {
    super.onSizeChanged(width, height, previousWidth, previousHeight);
    restorePosition();
  }

  /**
   * Aborts every registered read. The blocked worker then fails with an IOException and its posted
   * result is discarded by the generation checks.
   */
  private void disconnect() {
    for (HttpURLConnection connection : reading) connection.disconnect();
  }

  /**
   * The field is cleared before dismissing, so the picker's own dismiss listener sees it already
   * reset.
   */
  private void dismiss() {
    if (dialog != null) {
      AlertDialog current = dialog;
      dialog = null;
      current.dismiss();
    }
  }

  private void hideKeyboard() {
    InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    if (manager != null) manager.hideSoftInputFromWindow(getWindowToken(), 0);
  }

  /**
   * Each new message also removes any retry click handler set by returnFailed. An empty message
   * hides the line.
   */
  private void notice(String message) {
    status.setText(message);
    status.setOnClickListener(null);
    status.setVisibility(message.isEmpty() ? GONE : VISIBLE);
  }

  /**
   * body here is the subtitle text, distinct from this.body, the form container. An empty subtitle
   * is skipped, and an 8dp spacer always follows.
   */
  private void heading(String title, String body) {
    TextView header = text(title, 30, 600, strong, 42);
    header.setLetterSpacing(-0.015f);
    if (Build.VERSION.SDK_INT >= 28) header.setAccessibilityHeading(true);
    add(this.body, header, 0);
    if (!body.isEmpty()) add(this.body, text(body, 14, 400, muted, 19.6f), 8);
    View spacer = new View(activity);
    this.body.addView(spacer, new LinearLayout.LayoutParams(1, dp(8)));
  }

  private void label(String text) {
    add(body, text(text, 13, 500, strong, 18.2f), 16);
  }

  private void note(String text) {
    TextView value = text(text, 12, 400, muted, 16.8f);
    value.setPadding(dp(14), dp(12), dp(14), dp(12));
    value.setBackground(shape(background, 0, 8));
    add(body, value, 20);
  }

  private void divider() {
    LinearLayout currentRow = new LinearLayout(activity);
    currentRow.setGravity(Gravity.CENTER_VERTICAL);
    View left = new View(activity);
    left.setBackgroundColor(line);
    currentRow.addView(left, new LinearLayout.LayoutParams(0, dp(1), 1));
    TextView text = text(copy("或使用", "or use"), 12, 400, muted, 16.8f);
    text.setPadding(dp(12), 0, dp(12), 0);
    currentRow.addView(text, new LinearLayout.LayoutParams(-2, -2));
    View right = new View(activity);
    right.setBackgroundColor(line);
    currentRow.addView(right, new LinearLayout.LayoutParams(0, dp(1), 1));
    add(body, currentRow, 20);
  }

  /**
   * Shorthand for a bordered or primary button without the ghost style.
   */
  private void button(
      String text, String control, Runnable action, boolean primary
  ) {
    button(text, control, action, primary, false);
  }

  /**
   * Primary buttons use the yellow fill with dark text. Ghost buttons drop the border. The key
   * registers the button in controls for later disable or focus.
   */
  private void button(
      String text, String control, Runnable action, boolean primary, boolean ghost
  ) {
    TextView button = text(text, 14, 600,
        primary ? Color.parseColor("#181a20") : strong, 19.6f);
    button.setGravity(Gravity.CENTER);
    button.setMinHeight(dp(48));
    button.setPadding(dp(16), dp(12), dp(16), dp(12));
    button.setBackground(shape(primary ? yellow : background, ghost || primary ? 0 : line, 8));
    bind(button, control, text, action);
    add(body, button, 12);
  }

  /**
   * A borderless text action, returned unattached so callers can place it, for example side by
   * side in pair.
   */
  private TextView quiet(String text, String control, Runnable action) {
    TextView value = text(text, 14, 600, strong, 19.6f);
    value.setPadding(dp(8), dp(12), dp(8), dp(12));
    value.setGravity(Gravity.CENTER);
    value.setMinHeight(dp(48));
    bind(value, control, text, action);
    return value;
  }

  // Places two views side by side with equal weight.
  private void pair(View first,View second){LinearLayout row=new LinearLayout(activity);row.setGravity(48);row.addView(first,new LinearLayout.LayoutParams(0,-2,1f));LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(0,-2,1f);params.setMarginStart(dp(12f));row.addView(second,params);add(body,row,12);}

  // Registers a control under a key and remembers it as the focused control when used.
  private void bind(View view,String key,String description,Runnable action){
    // Registering under a key overwrites any earlier control with the same key, so disable and
    // focus lookups reach the latest one.
    controls.put(key,view);view.setClickable(true);view.setFocusable(true);view.setContentDescription(description);
    // Clicks are ignored while busy, returning, settling or dragging. Otherwise the focus key is
    // recorded and published before the action runs.
    view.setOnClickListener(v->{if(!closed&&!busy&&!returning&&!settling&&!page.dragging){memory.focus=key;this.focus=key;restoring=false;publishState();action.run();}});
    view.setOnFocusChangeListener((v,hasFocus)->{if(hasFocus&&!painting&&!restoring){memory.focus=key;this.focus=key;publishState();}});
    // Adds the theme's selectable-item ripple as the foreground if the theme defines one.
    TypedValue value=new TypedValue();activity.getTheme().resolveAttribute(android.R.attr.selectableItemBackground,value,true);if(value.resourceId!=0)view.setForeground(activity.getDrawable(value.resourceId));
  }

  /**
   * On API 28 and above the weight is applied exactly. Below it, weights of 600 or more become
   * bold and the rest normal. Text direction 1 is first-strong, so mixed-language text aligns by
   * its first strong character.
   */
  private TextView text(String value,float size,int weight,int color,float lineHeight){NativeAccountScreen.FontText text=new NativeAccountScreen.FontText(activity);text.setText(value);text.setTextSize(size);text.setTextColor(color);text.setIncludeFontPadding(false);if(Build.VERSION.SDK_INT>=28)text.setFallbackLineSpacing(false);text.setTypeface(Build.VERSION.SDK_INT>=28?Typeface.create(font,weight,false):Typeface.create(font,weight>=600?Typeface.BOLD:Typeface.NORMAL));text.lineHeight(lineHeight);text.setTextDirection(1);return text;}

  /**
   * Looks up the drawable by name and tints it with the strong colour. An unknown name leaves the
   * 22dp icon slot empty; gravity 17 centres it.
   */
  private FrameLayout iconButton(String name){FrameLayout frame=new FrameLayout(activity);ImageView icon=new ImageView(activity);int id=getResources().getIdentifier(name,"drawable",activity.getPackageName());if(id!=0)icon.setImageResource(id);icon.setColorFilter(strong);frame.addView(icon,new FrameLayout.LayoutParams(dp(22f),dp(22f),17));return frame;}

  /**
   * A stroke colour of 0 means no border; the radius is given in dp.
   */
  private GradientDrawable shape(int fill,int stroke,int radius){GradientDrawable drawable=new GradientDrawable();drawable.setColor(fill);drawable.setCornerRadius(dp(radius));if(stroke!=0)drawable.setStroke(dp(1f),stroke);return drawable;}

  /**
   * Adds a full-width, wrap-height child with the top margin given in dp.
   */
  private void add(LinearLayout parent,View view,int top){LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(-1,-2);params.topMargin=dp(top);parent.addView(view,params);}

  // Applies the enabled state to the view and all of its descendants.
  private void enabled(View view,boolean value){view.setEnabled(value);if(view instanceof ViewGroup){ViewGroup group=(ViewGroup)view;for(int i=0;i<group.getChildCount();i++)enabled(group.getChildAt(i),value);}}

  /**
   * Rounds dp to pixels, for example 48dp at density 2.625 gives 126px.
   */
  private int dp(float value){return Math.round(value*getResources().getDisplayMetrics().density);}

  /**
   * Returns the English text unless the route is Chinese.
   */
  private String copy(String chinese,String english){return !route.chinese?english:chinese;}

  /**
   * False when system animations are off, and callers then use zero-length slides so end actions
   * still run.
   */
  private boolean motion(){return ValueAnimator.areAnimatorsEnabled();}

  // Throws a checked exception without declaring it.
  @SuppressWarnings("unchecked") private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T{throw (T)thrown;}

  // Frozen snapshot of the current form, kept while a parent form is shown.
  private final class FormLayer extends LinearLayout {
    /**
     * Holds the frozen page views together with the maps that index them, so restoreLayer can hand
     * all of them back as the live form.
     */
    private final String scope; private final FormPosition position; private final ScrollView savedScroll; private final LinearLayout savedBody; private final TextView savedStatus; private final Map<String,View> savedControls; private final Map<String,EditText> savedInputs;
    /**
     * The constructor takes all of page's current children. Revealed password fields are masked
     * again, and focus and accessibility are blocked for the hidden layer.
     */
    FormLayer(FormPosition position){super(activity);this.position=position;scope=memory.ownerScope;savedScroll=scroll;savedBody=body;savedStatus=status;savedControls=controls;savedInputs=inputs;page.clearFocus();for(Map.Entry<String,EditText>entry:inputs.entrySet()){if(controls.containsKey("reveal:"+entry.getKey())){entry.getValue().setTransformationMethod(PasswordTransformationMethod.getInstance());View reveal=controls.get("reveal:"+entry.getKey());if(reveal instanceof TextView)((TextView)reveal).setText(copy("显示","Show"));reveal.setContentDescription(copy("显示密码","Show password"));}}setOrientation(VERTICAL);setBackgroundColor(background);setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);while(page.getChildCount()>0){View child=page.getChildAt(0);page.removeViewAt(0);addView(child);}}
    /**
     * The layer swallows every touch, so a visible layer behind a dragged page cannot be operated.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent event){return true;}
  }

  // Page that can be dragged to the right to go back.
  private final class DragPage extends LinearLayout {
    /**
     * dragging marks a horizontal back-swipe in progress. blocked marks a gesture that started on
     * a control or used several pointers.
     */
    private boolean dragging, blocked; private float downX, downY;
    DragPage(){super(activity);}
    /**
     * A swipe is taken over when it moves more than 12dp right and more than 1.25 times its
     * vertical distance, for example dx 40px against dy 30px (40 > 37.5). With no local history it
     * is allowed only when the background is exposed. With history, the parent layer must be
     * preparable.
     */
    @Override public boolean onInterceptTouchEvent(MotionEvent event){int action=event.getActionMasked();if(action==MotionEvent.ACTION_DOWN){downX=event.getRawX();downY=event.getRawY();dragging=false;blocked=interactive(this,event.getX(),event.getY());}if(event.getPointerCount()>1){blocked=true;}else{if(blocked||busy||returning||settling||!localOwnerReady()||(memory.history.isEmpty()&&!backgroundReady))return false;if(action==MotionEvent.ACTION_MOVE){float dx=event.getRawX()-downX,dy=event.getRawY()-downY;if(dx>dp(12)&&dx>Math.abs(dy)*1.25f){if(!memory.history.isEmpty()&&prepareParent()==null)return false;dragging=true;hideKeyboard();getParent().requestDisallowInterceptTouchEvent(true);return true;}}}return dragging;}
    /**
     * The page follows the finger, clamped between 0 and its width. Releasing at 68dp or more
     * triggers back(), any other end rebounds, and a second finger cancels the drag.
     */
    @Override public boolean onTouchEvent(MotionEvent event){if(!dragging)return super.onTouchEvent(event);if(event.getPointerCount()>1||event.getActionMasked()==MotionEvent.ACTION_POINTER_DOWN){dragging=false;blocked=true;rebound();return true;}if(!localOwnerReady()){dragging=false;clearPrivate();readIdentity();return true;}float distance=Math.min(getWidth(),Math.max(0,event.getRawX()-downX));if(event.getActionMasked()==MotionEvent.ACTION_MOVE){setTranslationX(distance);return true;}if(event.getActionMasked()==MotionEvent.ACTION_UP||event.getActionMasked()==MotionEvent.ACTION_CANCEL){dragging=false;if(event.getActionMasked()==MotionEvent.ACTION_UP&&distance>=dp(68))back();else rebound();return true;}return true;}
    /**
     * Slides the page back to 0. Like the other slides, it clears settling only if no newer motion
     * replaced it.
     */
    private void rebound(){settling=true;int token=++formMotion;animate().translationX(0).setDuration(motion()?190:0).setInterpolator(new PathInterpolator(.2f,.7f,.3f,1f)).withEndAction(()->{if(!closed&&token==formMotion){settling=false;exposeBackground();publishState();}}).start();}
    // True when the point hits a visible clickable view or text field.
    private boolean interactive(View view,float x,float y){if(view.getVisibility()!=VISIBLE)return false;if(view instanceof EditText||view.isClickable())return true;if(view instanceof ViewGroup){ViewGroup group=(ViewGroup)view;for(int i=group.getChildCount()-1;i>=0;i--){View child=group.getChildAt(i);float localX=x+group.getScrollX()-child.getLeft(),localY=y+group.getScrollY()-child.getTop();if(localX>=0&&localY>=0&&localX<child.getWidth()&&localY<child.getHeight()&&interactive(child,localX,localY))return true;}}return false;}
  }

  /**
   * State of one provider authorization. status is pending until a poll reports otherwise.
   * completeBody keeps the exact completion request for retries. retired is set once the flow is
   * abandoned and makes every later callback ignore it.
   */
  static final class OAuthFlow { final NativeAuthData.OAuthStart start; final NativeContactScreen.Identity owner; final String authFlow; boolean policyRequired, uncertain, sessionChecked, checking, cancelRequested; volatile boolean retired; String status="pending", completeBody="";
    OAuthFlow(NativeAuthData.OAuthStart start,NativeContactScreen.Identity owner,String authFlow){this.start=start;this.owner=owner;this.authFlow=authFlow;}
    /**
     * A flow belongs only to the same owner and the same auth-flow cookie it started with.
     */
    boolean matches(NativeContactScreen.Identity identity,String flow){return !retired&&identity!=null&&owner.same(identity)&&authFlow.equals(flow);}
    /**
     * For an uncertain flow, a poll invalidates the earlier session check until the poll result
     * confirms readiness.
     */
    void beginStatus(){checking=true;if(uncertain)sessionChecked=false;}
    /**
     * Returns true only for a ready flow that is certain, needs no policy agreement and has not
     * been attempted yet. That is the only case completed without user input.
     */
    boolean acceptStatus(NativeAuthData.OAuthStatus value){status=value.status;policyRequired=value.policyRequired;if(uncertain)sessionChecked=status.equals("ready");return status.equals("ready")&&!uncertain&&!policyRequired&&completeBody.isEmpty();}
  }

  /**
   * Form state that can outlive the view. It holds the owner scope and page, the current view and
   * position, page-keyed values, view history, cached logos, verification, OAuth, the agreement
   * versions and the last recorded flow cookie.
   */
  static final class Memory {
    String ownerScope="", page="", view="methods", focus="";
    double scroll;
    NativeAuthData.Referral referral; JSONObject referralReceipt;
    final Map<String,String> values=new LinkedHashMap<>(); final List<FormPosition> history=new ArrayList<>(); final Map<String,Bitmap> logos=new LinkedHashMap<>();
    volatile OAuthFlow oauth; boolean uncertain, recovered, accepted; long retryAt; NativeAuthData.Challenge challenge; NativeAuthData.Grant grant;
    String flow="", privacyVersion="", termsVersion="";
    /**
     * Matches the live, unretired flow by its start id.
     */
    boolean hasOAuthFlow(String providerId){return oauth!=null&&!oauth.retired&&oauth.start.id.equals(providerId);}
    /**
     * Drops challenge, grant and cooldown together, since a grant is meaningless without its
     * challenge.
     */
    void clearVerification(){challenge=null;grant=null;retryAt=0;}
    /**
     * Retires any OAuth flow before dropping it, so callbacks still holding the flow see it as
     * ended.
     */
    void clear(){if(oauth!=null)oauth.retired=true;oauth=null;ownerScope="";page="";view="methods";focus="";scroll=0;referral=null;referralReceipt=null;values.clear();history.clear();logos.clear();uncertain=false;recovered=false;accepted=false;flow="";privacyVersion="";termsVersion="";clearVerification();}
  }
}
