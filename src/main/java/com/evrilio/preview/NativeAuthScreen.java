package com.evrilio.preview;
import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

final class NativeAuthScreen extends FrameLayout implements NativePrimaryPanel {
  interface Listener { void returned(JSONObject result); void state(JSONObject value); }

  // Caps the measured width at 480dp so the form stays readable on wide screens.
  private final class Bounded extends LinearLayout {
    Bounded() { super(activity); }
    @Override protected void onMeasure(int widthSpec, int heightSpec) {
      // Only the size is capped and the measure mode is kept. At density 2.0 the cap is 960 px, so
      // a 1200 px spec becomes 960 px.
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
  private final int background, strong, muted, line, yellow = Color.rgb(252, 213, 53);
  private final DragPage page;
  private ScrollView scroll;
  private LinearLayout body;
  private TextView status;
  private Map<String, View> controls = new LinkedHashMap<>();
  private Map<String, EditText> inputs = new LinkedHashMap<>();
  private final List<FormLayer> parents = new ArrayList<>();
  private final ExecutorService reads = Executors.newSingleThreadExecutor(), login = Executors.newSingleThreadExecutor();
  private final ExecutorService artwork = Executors.newFixedThreadPool(2);
  private final Set<HttpURLConnection> reading = Collections.newSetFromMap(new ConcurrentHashMap<>());
  private final Runnable poll = this::pollIdentity;
  private final Runnable publish = this::publishState;
  private final Runnable cooldownTick = this::tickCooldown;
  private final Runnable oauthPoll = this::pollOAuth;
  private volatile NativeContactScreen.Identity actor;
  private volatile int generation;
  private boolean active, restoring, painting, capabilitiesLoading;
  private NativeAuthData.Capabilities capabilities;
  private volatile boolean foreground = true, closed, returning;
  private boolean identityReady, backgroundReady, backgroundAcknowledged, settling;
  private boolean busy, identityLoading;
  private int formMotion;
  private NativePhoneRegions phoneRegions;
  private AlertDialog dialog;
  private double offset;
  private String focus = "";

  NativeAuthScreen(Activity activity, Uri origin, NativeAuthRoute route,
      NativeAuthData.State restore, Memory memory, Listener listener) {
    super(activity);
    this.activity = activity;
    this.origin = origin;
    this.route = route;
    this.restore = restore;
    this.listener = listener;
    // A null memory starts a fresh one, which has no owner scope.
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
    // The initial view is chosen only when no owner scope exists yet. Retained memory keeps its
    // view.
    if (this.memory.ownerScope.isEmpty()) this.memory.view = NativeAuthData.initialView(route.page);
    buildPage();
    draw();
  }

  private void buildPage() {
    // The maps are replaced rather than cleared, so a rebuilt page never shares entries with the
    // old one.
    controls = new LinkedHashMap<>();
    inputs = new LinkedHashMap<>();
    LinearLayout header = new Bounded();
    header.setGravity(Gravity.CENTER_VERTICAL);
    header.setMinimumHeight(dp(52));
    header.setPadding(dp(12), dp(2), dp(16), dp(2));
    FrameLayout close = iconButton("no1_thread_main_back");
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
    page.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
    status = text("", 13, 400, muted, 19.5f);
    status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    status.setPadding(dp(24), dp(8), dp(24), dp(12));
    status.setVisibility(View.GONE);
    page.addView(status, new LinearLayout.LayoutParams(-1, -2));

    // Each page build creates a new ScrollView. The listeners below compare against this captured
    // instance so that events from a replaced scroll view are ignored.
    final ScrollView expected = scroll;
    scroll.setOnScrollChangeListener((view, x, y, oldX, oldY) -> {
      if (expected != scroll || restoring) return;
      // The offset is stored in dp, not pixels, so it is independent of screen density. For
      // example, y = 300 px at density 2.0 stores 150.
      offset = memory.scroll = (double) y / getResources().getDisplayMetrics().density;
      removeCallbacks(publish);
      postDelayed(publish, 120);
    });
    scroll.setOnTouchListener((view, event) -> {
      if (expected != scroll) return true;
      // A finger press ends any pending position restore, so the user's own scrolling is recorded
      // from then on.
      if (event.getActionMasked() == MotionEvent.ACTION_DOWN) restoring = false;
      // Returning true consumes the touch, which blocks scrolling while the screen is handing back
      // or animating away.
      return returning || settling;
    });
  }

  public Memory retain() { return memory; }

  public void activate() {
    // Activation runs once. Later calls and calls after close do nothing.
    if (closed || active) return;
    active = true;
    readIdentity();
    loadArtwork();
    postDelayed(poll, 15_000);
  }

  public void refresh() {
    foreground = true;
    if (closed || !active || returning) return;
    // Restarting the timer makes the next poll come 15 seconds after this manual read.
    removeCallbacks(poll);
    postDelayed(poll, 15_000);
    readIdentity();
    loadArtwork();
  }
  public void pause() {
    foreground = false;
    // Incrementing the generation makes any in-flight identity result be dropped when it arrives.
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

  public void close() {
    if (closed) return;
    // During a configuration change, OAuth state survives so the recreated screen can resume it.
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
    // Reads and artwork are interrupted. Login uses shutdown(), so an already queued sign-in still
    // runs to completion.
    reads.shutdownNow();
    artwork.shutdownNow();
    login.shutdown();
    // The painting flag is raised while fields are blanked, the same flag draw() raises while
    // rebuilding.
    painting = true;
    for (EditText input : inputs.values()) input.setText("");
    painting = false;
    inputs.clear();
    // Entered values, verification and acceptance are kept only across configuration changes.
    if (!activity.isChangingConfigurations()) {
      memory.values.clear();
      memory.clearVerification();
      memory.accepted = false;
    }
    actor = null;
    restore = null;
  }

  public void fontScaleChanged() {
    NativeAccountScreen.refreshTextMetrics(this);
    reflow();
  }

  public void reflow() {
    int saved = scroll.getScrollY();
    page.requestLayout();
    // The scroll position is reapplied after layout so the reflow does not jump. It is skipped if
    // the screen has closed meanwhile.
    scroll.post(() -> { if (!closed) scroll.scrollTo(0, saved); });
  }

  public boolean back() {
    // While settling, back is swallowed. This method always reports the event as handled.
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

  public void returnKept() {
    if (closed) return;
    settling = false;
    returning = false;
    page.setTranslationX(0f);
    enabled(page, true);
    notice("");
    readIdentity();
  }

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

  public void finishReturn(boolean accepted, Runnable end) {
    settling = true;
    hideKeyboard();
    page.animate().cancel();
    // The page's drag offset is folded into this container's translation before the page is reset.
    // The slide-out then starts from where the page visibly is.
    setTranslationX(getTranslationX() + page.getTranslationX());
    page.setTranslationX(0f);
    // An accepted return slides left and any other result slides right. The duration is 0 when
    // motion is off, and `end` still runs through the end action.
    animate().translationX(accepted ? -getWidth() : getWidth())
        .setDuration(motion() ? 220 : 0)
        .withEndAction(end)
        .start();
  }

  public void backgroundRefreshed() {
    backgroundAcknowledged = true;
    exposeBackground();
  }
  private void exposeBackground() {
    // The background turns transparent only after identity is loaded and the refresh is
    // acknowledged. It also requires the loaded identity's cookie to still match the current one.
    if (closed || returning || !identityReady || !backgroundAcknowledged
        || actor == null || !actor.cookie.equals(cookie())) return;
    backgroundReady = true;
    setBackgroundColor(Color.TRANSPARENT);
  }

  private void pollIdentity() {
    if (closed || !active || !foreground) return;
    // While busy, the read is skipped but polling keeps its 15-second cadence.
    if (!busy) readIdentity();
    postDelayed(poll, 15_000);
  }

  private String binding(NativeContactScreen.Identity value) {
    // Any change of origin, cookie, account or session produces a different scope. In readIdentity
    // a different scope wipes the retained memory.
    return origin + "|" + value.cookie + "|" + value.account + "|" + value.session;
  }

  private void readIdentity() {
    if (closed || !foreground || returning || identityLoading || busy || settling || page.dragging) return;
    final String startCookie = cookie();
    // If the cookie changed since the last identity, private state is cleared before a new read
    // starts.
    if (actor != null && !actor.cookie.equals(startCookie)) clearPrivate();
    identityLoading = true;
    // The generation is captured here. pause, close, awaitReturn and clearPrivate all increment
    // it, which discards this read's result.
    final int currentGeneration = generation;
    reads.execute(() -> {
      NativeContactScreen.Identity value = null;
      try { value = NativeContactScreen.Identity.parse(request(startCookie, null).json, startCookie); }
      catch (IOException | JSONException error) { }
      final NativeContactScreen.Identity result = value;
      post(() -> {
        // Results from an older generation or a paused/closed screen are dropped.
        if (closed || !foreground || returning || currentGeneration != generation) return;
        identityLoading = false;
        // If the cookie changed while the request was in flight, the result belongs to the old
        // session. Private state is cleared and identity is read again.
        if (!startCookie.equals(cookie())) { clearPrivate(); readIdentity(); return; }
        if (result == null) {
          notice(copy("账号服务暂不可用，请重试。", "Account services are unavailable. Retry."));
          draw();
          return;
        }
        boolean firstIdentity = !identityReady;
        boolean changed = actor == null || !actor.same(result);
        actor = result;
        identityReady = true;
        String scope = binding(result);
        // A new owner scope discards everything retained for the previous one, including OAuth and
        // form layers.
        if (!memory.ownerScope.equals(scope)) {
          retireOAuth(true);
          clearLayers();
          memory.clear();
          memory.ownerScope = scope;
          memory.page = route.page;
          memory.view = NativeAuthData.initialView(route.page);
        }
        // A different route page resets the view, verification, history, focus and scroll. Entered
        // values in memory.values are kept.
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
        // A pending restore is consumed exactly once. It is applied only if it matches the loaded
        // identity, and it is dropped either way.
        if (restore != null) {
          if (restore.matches(result)) {
            // History and layers belong to the old view, so they are cleared only when the
            // restored view differs.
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
        // The form is rebuilt only on the first identity, on an identity change, or when memory is
        // marked uncertain. Routine polls otherwise leave the fields untouched.
        if (firstIdentity || changed || memory.uncertain) {
          memory.uncertain = false;
          notice("");
          draw();
          restorePosition();
          loadArtwork();
        }
        exposeBackground();
        loadCapabilities();
        resumeOAuth();
        tickCooldown();
        publishState();
      });
    });
  }

  private void clearPrivate() {
    retireOAuth(true);
    generation++;
    capabilities = null;
    capabilitiesLoading = false;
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

  private void draw() {
    if (closed || returning) return;
    painting = true;
    body.removeAllViews();
    inputs.clear();
    // The keys are iterated over a copy because entries are removed. "back" and "language" live in
    // the header, which draw() does not rebuild.
    for (String key : new ArrayList<>(controls.keySet()))
      if (!key.equals("back") && !key.equals("language")) controls.remove(key);

    // A signed-in account takes precedence over OAuth and every form view.
    if (identityReady && actor != null && !actor.account.isEmpty()) {
      heading(copy("已登录当前账户", "You’re signed in"), actor.account);
      button(copy("打开我的", "Open My account"), "account", () -> action("open-account"), true);
      painting = false;
      return;
    }

    if (memory.oauth != null) {
      oauthPanel();
      painting = false;
      return;
    }

    String current = memory.view;
    if (current.equals("acceptance")) acceptance();
    else if (current.equals("email")) email();
    else if (current.equals("phone") || current.equals("phone-code")) phone(current.equals("phone-code"));
    else if (current.equals("verify")) verifyEmail();
    else if (current.equals("password")) password();
    else if (current.equals("result")) result();
    else methods();

    // The retry link appears only until an identity has loaded.
    if (!identityReady) {
      TextView retry = quiet(copy("重试账号连接", "Retry account connection"), "retry", this::readIdentity);
      add(body, retry, 8);
    }
    painting = false;
    restorePosition();
  }

  private void methods() {
    boolean recovery = route.page.equals("C03");
    boolean register = route.page.equals("C02");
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

    if (route.page.equals("C01")) {
      pair(quiet(copy("创建账号", "Create account"), "register", () -> action("open-register")),
          quiet(copy("忘记密码？", "Forgot password?"), "recovery", () -> action("open-recovery")));
    } else {
      button(copy(register ? "已有账号？登录" : "返回登录", register ? "Already have an account? Log in" : "Back to login"),
          "sign-in", () -> action("open-sign-in"), false, true);
    }

    // The note also shows while capabilities have not loaded yet (null).
    if (capabilities == null || (!capabilities.apple && !capabilities.google))
      note(copy("Apple 与 Google 授权暂不可用。", "Apple and Google authorization are currently unavailable."));

    String link = recovery ? copy("无法使用这些方式？联系支持", "Cannot use these methods? Get help")
        : copy("已开通账号登录", "Provisioned account sign-in");
    Runnable action = recovery ? () -> action("open-help") : () -> openView("acceptance");
    String actionName = recovery ? "help" : "acceptance";
    button(link, actionName, action, false, true);
  }

  private void acceptance() {
    heading(copy("登录账户", "Sign in"),
        copy("请输入已开通的账号编号与访问码。", "Enter your provisioned account ID and access code."));
    field("account", copy("账号编号", "Account ID"), copy("输入账号编号", "Enter account ID"), 64, InputType.TYPE_CLASS_TEXT, false);
    field("access-code", copy("访问码", "Access code"), copy("输入访问码", "Enter access code"), 160, InputType.TYPE_CLASS_TEXT, true);
    button(copy(busy ? "正在登录…" : "登录", busy ? "Signing in…" : "Sign in"), "submit", this::submit, true);
    View action = controls.get("submit");
    // Submit stays disabled until identity is ready, no sign-in is running, and memory is not
    // uncertain.
    action.setEnabled(identityReady && !busy && !memory.uncertain);
    action.setAlpha(action.isEnabled() ? 1f : .5f);
    note(copy("此入口仅供已开通账号使用。", "This entry is for provisioned accounts."));
    button(copy("其他登录方式", "Other sign-in methods"), "sign-in", () -> openView("methods"), false, true);
  }

}
