/*
 * Builds a native account panel: a header, a scrolling body of account, tile and preference rows,
 * a feedback line with retry, and a footer shown while a hand-off to another page is pending.
 * Session and profile JSON load on a background executor, and results posted back to the UI thread
 * are dropped when the generation token or cookie has moved on. Taps and focus changes reach the
 * host through Listener as JSON details holding scroll offset and focus code. A second executor
 * drives an update dialog that checks, downloads, re-verifies and installs a release. The host
 * calls activate, refresh, pause, close and the return callbacks.
 */
package com.evrilio.preview;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.LinearInterpolator;
import android.view.animation.PathInterpolator;
import android.webkit.CookieManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/** Native C39 "My account" panel with its entries, preferences and the in-app update dialog. */
final class NativeMeScreen extends FrameLayout implements NativePrimaryPanel {
  /**
   * Delay between silent reloads, 15 000 ms; poll only reschedules itself while the panel is
   * active, in the foreground and not returning.
   */
  private static final int POLL_MILLIS = 15_000;

  /**
   * Host callbacks: state receives the current detail (entry, screen, account, session, scroll,
   * focus) for saving, and returned receives the same detail plus an "action" field when the user
   * asks to leave or act.
   */
  interface Listener {
    void state(JSONObject detail);

    void returned(JSONObject detail);
  }

  /**
   * IOException carrying an HTTP status so the load path can tell authentication failures from
   * other errors; json also throws it with 401 when the screen closes or the cookie changes around
   * a request.
   */
  private static final class Failure extends IOException {
    final int status;

    Failure(int status) {
      this.status = status;
    }

    /**
     * 401 and 403 are the statuses that clear private data and show the session-expired message
     * instead of a retry button.
     */
    boolean auth() {
      return status == 401 || status == 403;
    }
  }

  /**
   * Stroke glyph for the update dialog, drawn on a 24-unit grid scaled to the view size; "x",
   * "check" and "download" have their own strokes and any other name falls through to a circled
   * alert mark.
   */
  private final class UpdateMark extends View {
    final String glyph;

    UpdateMark(String glyph) {
      super(activity);
      this.glyph = glyph;
      setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override
    protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      canvas.save();
      // Scaling keeps every path coordinate in 0..24 units; a 20dp view at density 2 is 40px, so
      // each unit becomes 40/24 ≈ 1.67px.
      canvas.scale(getWidth() / 24f, getHeight() / 24f);
      Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
      // Uses the theme's strong color, so the mark follows light or dark mode like the rest of the
      // dialog.
      paint.setColor(strong);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(1.7f);
      paint.setStrokeCap(Paint.Cap.ROUND);
      paint.setStrokeJoin(Paint.Join.ROUND);
      Path path = new Path();
      if (glyph.equals("x")) {
        path.moveTo(6, 6); path.lineTo(18, 18); path.moveTo(18, 6); path.lineTo(6, 18);
      } else {
        // The fallback branch draws a radius-10 circle directly, then a vertical stroke and a
        // 0.01-unit segment at y=16 that the round cap turns into a dot.
        if (glyph.equals("check")) { path.moveTo(20, 6); path.lineTo(9, 17); path.lineTo(4, 12); }
        else if (glyph.equals("download")) {
          path.moveTo(21, 15); path.lineTo(21, 21); path.lineTo(3, 21); path.lineTo(3, 15);
          path.moveTo(7, 10); path.lineTo(12, 15); path.lineTo(17, 10);
          path.moveTo(12, 15); path.lineTo(12, 3);
        }
        else { canvas.drawCircle(12, 12, 10, paint); path.moveTo(12, 8); path.lineTo(12, 12); path.moveTo(12, 16); path.lineTo(12.01f, 16); }
      }
      // Save and restore bracket the scale so later drawing on the same canvas is not scaled.
      canvas.drawPath(path, paint);
      canvas.restore();
    }
  }

  private final Activity activity;
  private final Uri origin;
  /**
   * Route supplies light/dark, language and the entry id used by every color, copy string and
   * state detail.
   */
  final NativeMeRoute route;
  private final Listener listener;
  private final Typeface font;
  /**
   * Accent fill shared by the primary button, the provider badge and the light-mode theme switch.
   */
  private final int yellow = Color.rgb(252, 213, 53);
  /**
   * Theme colors are chosen once in the constructor from route.light and are final, so a theme
   * change needs a new screen instance.
   */
  private final int background, strong, muted, line;
  private final LinearLayout page, body, footer;
  private final ScrollView scroll;
  private final TextView feedback, retry, footerText, footerRetry;
  /**
   * Controls keyed by code ("back", "retry", "sign-in", "entry:<id>") in insertion order; paint
   * rebuilds it while keeping back and retry, and focus restoration looks codes up here.
   */
  private final Map<String, View> controls = new LinkedHashMap<>();
  /**
   * Session loads and update work run on separate single-thread executors, so a slow download
   * never delays a reload and each path stays serialized; close shuts both down.
   */
  private final ExecutorService network = Executors.newSingleThreadExecutor();
  private final ExecutorService updates = Executors.newSingleThreadExecutor();
  /**
   * Concurrent set of open connections so pause and close on the UI thread can disconnect requests
   * blocked on the executors; each request removes itself in its finally block.
   */
  private final Set<HttpURLConnection> connections = Collections.newSetFromMap(new ConcurrentHashMap<>());
  /**
   * Saved state from the host waiting for the first successful load; applyRestore consumes it, and
   * a cookie change discards it.
   */
  private NativeMeData.State restore;

  private NativeMeData.Session session;
  private NativeProfileForm.Snapshot profile;
  /**
   * Scroll position in dp rather than pixels, clamped to 0..10 000 000, so the saved value
   * survives a density change.
   */
  private double offset;
  /**
   * focus is the code of the last focused or clicked control; painted is the signature of the last
   * rendered body so paint can skip identical rebuilds.
   */
  private String focus = "", painted = "";
  /**
   * returning marks a pending hand-off, restorePending means saved scroll and focus are not yet
   * applied (and blocks publishing), settling is set once finishReturn starts, and foreground
   * turns false on pause.
   */
  private boolean returning, restorePending, active, loading, foreground = true, settling;
  private volatile boolean closed;
  /**
   * Background threads read closed and generation, hence volatile; each load takes a fresh
   * generation, and pause, close and awaitReturn bump it so late results are ignored.
   */
  private volatile int generation;
  /**
   * A single Runnable instance lets removeCallbacks cancel the previous debounced publish.
   */
  private final Runnable publish = this::publishState;

  /**
   * Self-rescheduling silent reload; once any guard fails it stops reposting itself and only
   * schedule restarts it.
   */
  private final Runnable poll = new Runnable() {
    @Override public void run() {
      if (closed || !foreground || !active || returning) return;
      load(true);
      postDelayed(this, POLL_MILLIS);
    }
  };

  /**
   * Builds the fixed chrome once; body content comes from paint, which runs at the end with no
   * session and so renders the guest layout. A non-null pending state sets restorePending, which
   * keeps scroll events and publishState quiet until the restore is applied or abandoned.
   */
  NativeMeScreen(Activity activity, Uri origin, NativeMeRoute route, NativeMeData.State pending, Listener listener) {
    super(activity);
    this.activity = activity;
    this.origin = origin;
    this.route = route;
    restore = pending;
    restorePending = pending != null;
    this.listener = listener;
    font = Typeface.createFromAsset(activity.getAssets(), "InterVariable.ttf");
    background = Color.parseColor(route.light ? "#ffffff" : "#181a20");
    strong = Color.parseColor(route.light ? "#1e2329" : "#ffffff");
    muted = Color.parseColor(route.light ? "#667080" : "#969eac");
    line = Color.parseColor(route.light ? "#eaecef" : "#303743");
    setBackgroundColor(background);
    page = new LinearLayout(activity);
    page.setOrientation(LinearLayout.VERTICAL);
    page.setPadding(dp(16), 0, dp(16), 0);
    page.setBackgroundColor(background);
    addView(page, new LayoutParams(-1, -1));
    LinearLayout header = new LinearLayout(activity);
    header.setGravity(Gravity.CENTER_VERTICAL);
    header.setMinimumHeight(dp(48));
    FrameLayout back = new FrameLayout(activity);
    back.addView(icon("chevron-left", strong), new FrameLayout.LayoutParams(dp(20), dp(20), Gravity.CENTER));
    bind(back, "back", copy("关闭我的", "Close My account"), this::back);
    header.addView(back, new LinearLayout.LayoutParams(dp(44), dp(44)));
    TextView title = text(copy("我的", "My account"), 20, 700, strong, 26);
    title.setGravity(Gravity.CENTER);
    if (Build.VERSION.SDK_INT >= 28) title.setAccessibilityHeading(true);
    header.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
    // Empty 44dp spacer mirrors the back button's width so the title stays centered.
    header.addView(new View(activity), new LinearLayout.LayoutParams(dp(44), 1));
    LinearLayout.LayoutParams headerLp = new LinearLayout.LayoutParams(-1, -2);
    headerLp.bottomMargin = dp(4);
    page.addView(header, headerLp);
    scroll = new ScrollView(activity);
    scroll.setVerticalScrollBarEnabled(false);
    scroll.setFillViewport(false);
    page.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
    body = new LinearLayout(activity);
    body.setOrientation(LinearLayout.VERTICAL);
    body.setPadding(0, 0, 0, dp(24));
    scroll.addView(body, new FrameLayout.LayoutParams(-1, -2));
    feedback = text("", 12, 450, muted, 17.4f);
    feedback.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    feedback.setVisibility(GONE);
    page.addView(feedback, new LinearLayout.LayoutParams(-1, -2));
    retry = button(copy("重试", "Retry"), false);
    // Bound with code "retry"; bind's click filter ignores it while returning, and it triggers a
    // visible, non-silent load.
    bind(retry, "retry", retry.getText().toString(), () -> load(false));
    retry.setVisibility(GONE);
    page.addView(retry);
    footer = new LinearLayout(activity);
    footer.setOrientation(LinearLayout.VERTICAL);
    footer.setPadding(0, dp(12), 0, dp(12));
    footerText = text("", 12, 450, muted, 17.4f);
    footer.addView(footerText);
    LinearLayout actions = new LinearLayout(activity);
    footerRetry = button(copy("重试", "Retry"), false);
    TextView cancel = button(copy("取消", "Cancel"), false);
    // Cancel sends "refresh", the one action that action still forwards while returning, so the
    // host can abandon the pending hand-off.
    cancel.setOnClickListener(view -> action("refresh", null));
    actions.addView(footerRetry);
    LinearLayout.LayoutParams cancelLp = new LinearLayout.LayoutParams(-2, -2);
    cancelLp.setMarginStart(dp(8));
    actions.addView(cancel, cancelLp);
    add(footer, actions, 8);
    footer.setVisibility(GONE);
    page.addView(footer, new LinearLayout.LayoutParams(-1, -2));
    // Stores the scroll in dp and publishes after 120 ms without further scrolling; ignored while
    // returning or while a restore is pending so restore scrolling does not overwrite the saved
    // offset. Example: y=300px at density 2.5 gives offset 120.0.
    scroll.setOnScrollChangeListener(
        (view, x, y, oldX, oldY) -> {
          if (closed || returning || restorePending) return;
          offset = Math.max(0, Math.min(10_000_000, (double) y / getResources().getDisplayMetrics().density));
          removeCallbacks(publish);
          postDelayed(publish, 120);
        });
    // Any touch-down cancels a pending restore so the user's own scroll wins; returning false
    // leaves the touch to the ScrollView.
    scroll.setOnTouchListener((view, event) -> {
      if (event.getActionMasked() == MotionEvent.ACTION_DOWN) restorePending = false;
      return false;
    });
    paint();
  }

  /**
   * First show only: later calls return because active stays true. The load is non-silent, so
   * "Loading…" appears, and polling starts.
   */
  @Override public void activate() {
    if (closed || active) return;
    active = true;
    load(false);
    schedule();
  }

  /**
   * Slides the page in from the right on its first layout with a nonzero width; the listener
   * removes itself then so the animation plays once, and it is skipped when closed or when system
   * animators are disabled.
   */
  void enter() {
    page.addOnLayoutChangeListener(
        new OnLayoutChangeListener() {
          @Override
          public void onLayoutChange(
              View view,
              int left,
              int top,
              int right,
              int bottom,
              int oldLeft,
              int oldTop,
              int oldRight,
              int oldBottom) {
            if (right <= left) return;
            page.removeOnLayoutChangeListener(this);
            if (closed || !ValueAnimator.areAnimatorsEnabled()) return;
            // Starts the page one full width to the right, then eases back to 0 over 220 ms.
            page.setTranslationX(right - left);
            page.animate()
                .translationX(0)
                .setDuration(220)
                .setInterpolator(new PathInterpolator(.2f, .7f, .3f, 1f))
                .start();
          }
        });
  }

  /**
   * Called when the host resumes. awaitingInstallPermission is read and cleared before the guards
   * so it resets even when inactive; if the user had gone to install settings, the update dialog
   * reopens after the reload starts.
   */
  @Override public void refresh() {
    boolean resumeUpdate = awaitingInstallPermission;
    awaitingInstallPermission = false;
    foreground = true;
    if (closed || !active) return;
    load(true);
    schedule();
    if (resumeUpdate) openUpdate();
  }

  /**
   * Bumping generation and clearing loading make any in-flight result stale and let the next load
   * start; disconnecting open connections makes blocked reads fail promptly, and a final state
   * goes to the host.
   */
  @Override public void pause() {
    foreground = false;
    generation++;
    loading = false;
    dismissUpdate();
    removeCallbacks(poll);
    for (HttpURLConnection connection : connections) connection.disconnect();
    publishState();
  }

  /**
   * One-way teardown. shutdownNow interrupts the workers, which read checks via isInterrupted, and
   * posted results bail out on closed; session, profile and saved state are released.
   */
  @Override public void close() {
    if (closed) return;
    closed = true;
    generation++;
    dismissUpdate();
    removeCallbacks(poll);
    removeCallbacks(publish);
    network.shutdownNow();
    updates.shutdownNow();
    for (HttpURLConnection connection : connections) connection.disconnect();
    session = null;
    profile = null;
    restore = null;
    page.animate().cancel();
  }

  @Override public void fontScaleChanged() {
    NativeAccountScreen.refreshTextMetrics(this);
    reflow();
  }

  /**
   * Captures the scroll before relayout and reapplies it on the next loop pass, since text with
   * new metrics can change the content height and move the ScrollView.
   */
  @Override public void reflow() {
    int scroll = this.scroll.getScrollY();
    page.requestLayout();
    post(() -> this.scroll.scrollTo(0, scroll));
  }

  /**
   * Always consumes back. An open update dialog closes first; otherwise, while a hand-off is
   * pending, back acts like Cancel by sending "refresh" instead of asking to leave again.
   */
  @Override public boolean back() {
    if (updateDialog != null) {
      dismissUpdate();
      return true;
    }
    action(returning ? "refresh" : "back", null);
    return true;
  }

  /**
   * restorePosition waits for a nonzero height, so a size change is when a deferred restore gets
   * another chance.
   */
  @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
    super.onSizeChanged(w, h, ow, oh);
    restorePosition();
  }

  /**
   * Removing first ensures at most one poll is queued no matter how often schedule is called.
   */
  private void schedule() {
    removeCallbacks(poll);
    if (!closed && active && foreground && !returning) postDelayed(poll, POLL_MILLIS);
  }

  /**
   * One load at a time: loading blocks re-entry and token captures the generation this run must
   * still match. The cookie is read on the UI thread and handed to the worker; if it no longer
   * matches the current session, private data is dropped and repainted before the request.
   */
  private void load(boolean silent) {
    if (closed || loading || returning || !foreground) return;
    loading = true;
    int token = ++generation;
    String cookie = cookie();
    if (session != null && !session.identity.cookie.equals(cookie)) {
      clearPrivate();
      paint();
    }
    if (!silent) {
      feedback.setText(copy("正在读取…", "Loading…"));
      feedback.setVisibility(VISIBLE);
      retry.setVisibility(GONE);
    }
    network.execute(
        () -> {
          // The session stays usable when only the profile request fails.
          NativeMeData.Session data = null;
          NativeProfileForm.Snapshot nextProfile;
          Exception failure;
          try {
            data = new NativeMeData.Session(
                json("/api/ops/session", new NativeContactScreen.Identity("", "", cookie, false)),
                cookie);
            // The profile request runs only for a signed-in account whose session reports profile
            // support; otherwise nextProfile is null without a request.
            nextProfile = data.identity.account.isEmpty() || !data.profile
                ? null
                : NativeProfileForm.Snapshot.parse(json("/api/ops/account/profile", data.identity));
            failure = null;
          } catch (IOException | JSONException exception) {
            nextProfile = null;
            failure = exception;
          }
          Exception finalFailure = failure;
          NativeMeData.Session finalData = data;
          NativeProfileForm.Snapshot finalProfile = nextProfile;
          post(
              () -> {
                // Results from a superseded load are dropped here; whoever bumped the generation
                // (pause, awaitReturn, a newer load) owns the loading flag.
                if (closed || !foreground || returning || token != generation) return;
                loading = false;
                // If the cookie changed while the request ran, everything is discarded, including
                // a pending restore meant for the old account, and a visible reload starts with
                // the new cookie.
                if (!cookie.equals(cookie())) {
                  clearPrivate();
                  restore = null;
                  paint();
                  load(false);
                  return;
                }
                // Authentication failures, including the 401 that json throws on a cookie change,
                // clear private data and show the expired message with no retry button.
                if (finalFailure instanceof Failure && ((Failure) finalFailure).auth()) {
                  clearPrivate();
                  paint();
                  feedback.setText(copy("会话已失效，请重新登录。", "Session expired. Sign in again."));
                  feedback.setVisibility(VISIBLE);
                  retry.setVisibility(GONE);
                  return;
                }
                // Data can be present even when the profile request failed. A different identity
                // first clears scroll and focus; with the same identity a failed profile request
                // (null) keeps the previous profile, while a session without profile support
                // clears it.
                if (finalData != null) {
                  if (session == null || !session.identity.same(finalData.identity)) clearPrivate();
                  session = finalData;
                  if (!finalData.profile || finalData.identity.account.isEmpty()) profile = null;
                  else if (finalProfile != null) profile = finalProfile;
                  // applyRestore runs before paint so paint's posted task sees restorePending and
                  // leaves scrolling to restorePosition; publishState stays silent until the
                  // restore has landed.
                  applyRestore();
                  paint();
                  restorePosition();
                  publishState();
                }
                // A profile failure after a good session still shows the retry message, while the
                // session part of the page is already painted.
                if (finalFailure == null) {
                  feedback.setVisibility(GONE);
                  retry.setVisibility(GONE);
                } else {
                  feedback.setText(copy("暂时无法读取，请重试。", "Could not load this page. Try again."));
                  feedback.setVisibility(VISIBLE);
                  retry.setVisibility(VISIBLE);
                }
              });
        });
  }

  /**
   * Resetting painted forces the next paint to rebuild even if the new signature happens to match.
   */
  private void clearPrivate() {
    session = null;
    profile = null;
    focus = "";
    offset = 0;
    restorePending = false;
    painted = "";
  }

  /**
   * Consumes the saved state once; it only applies when it matches the loaded identity, otherwise
   * restorePending ends false and the page opens at the top.
   */
  private void applyRestore() {
    if (restore == null) return;
    NativeMeData.State state = restore;
    restore = null;
    restorePending = false;
    if (!state.matches(session.identity)) return;
    offset = state.scroll;
    focus = state.focus;
    restorePending = true;
  }

  /**
   * Runs only once the view has a height, posted so layout of the new body comes first. offset 120
   * at density 2.5 scrolls to 300px; the real scrollY is then read back because ScrollView clamps
   * to its content, so with 200px of scroll range offset becomes 80.
   */
  private void restorePosition() {
    if (!restorePending || getHeight() == 0) return;
    post(
        () -> {
          if (closed || !restorePending) return;
          View control = controls.get(focus);
          if (control != null) control.requestFocus();
          scroll.scrollTo(0, (int) Math.round(offset * getResources().getDisplayMetrics().density));
          restorePending = false;
          offset = scroll.getScrollY() / (double) getResources().getDisplayMetrics().density;
          publishState();
        });
  }

  /**
   * The signature covers everything the body shows (account, session, profile and favorites
   * support, name, avatar); when it matches the last render the method returns, keeping existing
   * views and focus intact.
   */
  private void paint() {
    boolean signedIn = session != null && !session.identity.account.isEmpty();
    boolean profileAvailable = session != null && session.profile;
    boolean providerAvailable = session != null && session.favorites;
    String name = profile == null ? "" : (String) profile.profile.get("displayName");
    String avatar = profile == null ? "" : NativeMeData.avatar((String) profile.profile.get("avatarId"));
    String signature =
        (session == null ? "" : session.identity.account + ":" + session.identity.session)
            + ":"
            + profileAvailable
            + ":"
            + providerAvailable
            + ":"
            + name
            + ":"
            + avatar;
    if (signature.equals(painted)) return;
    painted = signature;
    // Scroll position and focused code are captured before the rebuild so they can be put back
    // once the new rows exist.
    int restored = scroll.getScrollY();
    String selected = focused();
    // Back and retry live outside the body and are not rebuilt, so they are carried over into the
    // cleared controls map.
    View renderedBack = controls.get("back");
    View renderedRetry = controls.get("retry");
    controls.clear();
    controls.put("back", renderedBack);
    controls.put("retry", renderedRetry);
    body.removeAllViews();
    if (signedIn) {
      LinearLayout account = new LinearLayout(activity);
      account.setGravity(Gravity.CENTER_VERTICAL);
      account.setPadding(0, dp(10), 0, dp(14));
      account.setMinimumHeight(dp(72));
      FrameLayout avatarBox = new FrameLayout(activity);
      View plate = new View(activity);
      plate.setBackground(shape(Color.parseColor(route.light ? "#f5f5f5" : "#262d38"), 0, 99));
      avatarBox.addView(plate, new FrameLayout.LayoutParams(-1, -1));
      // With no avatar a generic icon is drawn; otherwise the avatar text from NativeMeData.avatar
      // is centered on the round plate.
      if (avatar.isEmpty())
        avatarBox.addView(
            icon("user-round", strong),
            new FrameLayout.LayoutParams(dp(17), dp(17), Gravity.CENTER));
      else {
        TextView emoji = text(avatar, 18, 650, strong, 23.4f);
        emoji.setGravity(Gravity.CENTER);
        avatarBox.addView(emoji, new FrameLayout.LayoutParams(-1, -1));
      }
      account.addView(avatarBox, new LinearLayout.LayoutParams(dp(42), dp(42)));
      LinearLayout identity = new LinearLayout(activity);
      identity.setOrientation(LinearLayout.VERTICAL);
      identity.addView(
          text(
              name.isEmpty() ? (profileAvailable ? copy("个人资料", "Personal profile") : session.identity.account) : name,
              15,
              700,
              strong,
              21));
      add(
          identity,
          text(
              copy(
                  profileAvailable ? "头像、昵称与简介" : "账号 ID · 已登录",
                  profileAvailable ? "Avatar, name and bio" : "Account ID · Signed in"),
              12,
              450,
              muted,
              17.4f),
          4);
      LinearLayout.LayoutParams identityLp =
          new LinearLayout.LayoutParams(0, -2, 1);
      identityLp.setMarginStart(dp(10));
      account.addView(identity, identityLp);
      // The account row is only clickable, with a chevron, when profile support is reported;
      // otherwise it is plain text.
      if (profileAvailable) {
        account.addView(icon("chevron-right", muted), new LinearLayout.LayoutParams(dp(20), dp(20)));
        bind(account, "entry:profile", copy("个人资料", "Personal profile"), () -> entry("profile"));
      }
      body.addView(account, new LinearLayout.LayoutParams(-1, -2));
      rule(body);
    } else {
      LinearLayout guest = new LinearLayout(activity);
      guest.setOrientation(LinearLayout.VERTICAL);
      guest.setPadding(0, dp(12), 0, dp(16));
      guest.addView(text(copy("欢迎来到 NO1", "Welcome to NO1"), 20, 700, strong, 25));
      TextView login = button(copy("登录", "Sign in"), true);
      bind(login, "sign-in", login.getText().toString(), () -> action("sign-in", null));
      LinearLayout.LayoutParams loginLp = new LinearLayout.LayoutParams(-2, -2);
      loginLp.topMargin = dp(12);
      guest.addView(login, loginLp);
      body.addView(guest, new LinearLayout.LayoutParams(-1, -2));
      rule(body);
    }
    tiles(
        group(copy("账户", "Account")),
        2,
        new String[][] {
          {"credits", "coins", copy("NO1 明细", "NO1 activity")},
          {"security", "shield-check", copy("账号安全", "Account security")}
        });
    LinearLayout operations = group(copy("交易与经营", "Trading & business"));
    // With favorites support the section gains a saved-items tile and a fourth column; otherwise
    // three tiles fill three columns.
    tiles(
        operations,
        providerAvailable ? 4 : 3,
        providerAvailable
            ? new String[][] {
                {"orders", "receipt-text", copy("我的订单", "My orders")},
                {"posts", "clipboard-list", copy("我的发布", "My posts")},
                {"saved", "heart", copy("我的收藏", "Saved items")},
                {"provider", "store", copy("服务商", "Service provider")}
              }
            : new String[][] {
                {"orders", "receipt-text", copy("我的订单", "My orders")},
                {"posts", "clipboard-list", copy("我的发布", "My posts")},
                {"provider", "store", copy("服务商", "Service provider")}
              });
    tiles(
        group(copy("更多服务", "More services")),
        3,
        new String[][] {
          {"promotion", "megaphone", copy("我的推广", "Promotion hub")},
          {"help", "headset", copy("帮助与客服", "Help & support")},
          {"update", "refresh-cw", copy("检查更新", "Check for updates")}
        });
    LinearLayout preferences = group(copy("偏好设置", "Preferences"));
    preference(
        preferences,
        "language",
        "globe",
        copy("界面语言", "Language"),
        route.chinese ? "简体中文" : "English",
        false);
    // Privacy settings appear only for a signed-in account with profile support.
    if (signedIn && profileAvailable)
      preference(preferences, "privacy", "lock", copy("隐私设置", "Privacy settings"), "", false);
    preference(
        preferences,
        "theme",
        "monitor",
        copy("界面主题", "Appearance"),
        route.light ? copy("浅色", "Light") : copy("深色", "Dark"),
        true);
    // Posted so the new rows are laid out before scrolling. Without a pending restore the captured
    // focus and scroll are reapplied; restorePosition then handles any pending restore itself.
    body.post(
        () -> {
          if (closed) return;
          if (!restorePending) {
            View control = controls.get(selected);
            if (control != null) control.requestFocus();
            scroll.scrollTo(0, restored);
          }
          restorePosition();
        });
  }

  /**
   * Each group is a vertical section with a muted heading, added to the body with a 12dp top gap;
   * callers add rows into the returned layout.
   */
  private LinearLayout group(String heading) {
    LinearLayout layout = new LinearLayout(activity);
    layout.setOrientation(LinearLayout.VERTICAL);
    TextView title = text(heading, 12, 650, muted, 16.2f);
    title.setMinimumHeight(dp(32));
    title.setGravity(Gravity.CENTER_VERTICAL);
    layout.addView(title, new LinearLayout.LayoutParams(-1, -2));
    add(body, layout, 12);
    return layout;
  }

  /**
   * Lays items out in one row of equal-weight cells, each a clickable tile bound as
   * "entry:<code>". When there are fewer items than columns, empty weighted spacers fill the rest
   * so tiles keep the same width as a full row.
   */
  private void tiles(LinearLayout parent, int columns, String[][] items) {
    LinearLayout row = new LinearLayout(activity);
    for (int index = 0; index < items.length; index++) {
      String code = items[index][0];
      String label = items[index][2];
      LinearLayout tile = new LinearLayout(activity);
      tile.setOrientation(LinearLayout.VERTICAL);
      tile.setGravity(Gravity.CENTER_HORIZONTAL);
      tile.setPadding(dp(2), dp(8), dp(2), dp(8));
      tile.setMinimumHeight(dp(64));
      FrameLayout iconBox = new FrameLayout(activity);
      iconBox.addView(icon(items[index][1], strong), new FrameLayout.LayoutParams(dp(20), dp(20), Gravity.TOP | Gravity.CENTER_HORIZONTAL));
      // The provider tile carries a small pill badge; the negative top margin lifts it above the
      // icon box, so clipping is turned off on the icon box and the tile to let it draw outside
      // their bounds.
      if (code.equals("provider")) {
        TextView badge = text(copy("热门", "Hot"), 9, 720, Color.rgb(24, 26, 32), 11);
        badge.setGravity(Gravity.CENTER);
        badge.setPadding(dp(3), dp(1), dp(3), dp(1));
        badge.setBackground(shape(yellow, 0, 99));
        FrameLayout.LayoutParams badgeLp = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        badgeLp.leftMargin = dp(34);
        badgeLp.topMargin = -dp(7);
        iconBox.setClipChildren(false);
        tile.setClipChildren(false);
        tile.setClipToPadding(false);
        iconBox.addView(badge, badgeLp);
      }
      tile.addView(iconBox, new LinearLayout.LayoutParams(-1, dp(20)));
      TextView caption = text(label, 12, 600, strong, 15);
      caption.setGravity(Gravity.CENTER);
      add(tile, caption, 6);
      bind(tile, "entry:" + code, label, () -> entry(code));
      LinearLayout.LayoutParams cell = new LinearLayout.LayoutParams(0, -2, 1);
      if (index > 0) cell.setMarginStart(dp(4));
      row.addView(tile, cell);
    }
    // Example: 2 items in 3 columns adds one spacer, so each tile takes a third of the row.
    for (int index = items.length; index < columns; index++) row.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));
    parent.addView(row, new LinearLayout.LayoutParams(-1, -2));
  }

  /**
   * Builds one preference row bound as "entry:<code>", with an optional current value. The theme
   * row draws a switch-like rail whose knob sits right in light mode and left in dark mode; other
   * rows get a chevron.
   */
  private void preference(LinearLayout parent, String code, String icon, String label, String value, boolean theme) {
    LinearLayout row = new LinearLayout(activity);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setMinimumHeight(dp(48));
    row.setPadding(0, dp(8), 0, dp(8));
    row.addView(icon(icon, strong), new LinearLayout.LayoutParams(dp(20), dp(20)));
    TextView name = text(label, 14, 600, strong, 19.6f);
    LinearLayout.LayoutParams nameLp = new LinearLayout.LayoutParams(0, -2, 1);
    nameLp.setMarginStart(dp(10));
    row.addView(name, nameLp);
    if (!value.isEmpty()) {
      TextView current = text(value, 13, 500, muted, 18.2f);
      LinearLayout.LayoutParams currentLp = new LinearLayout.LayoutParams(-2, -2);
      currentLp.setMarginStart(dp(10));
      row.addView(current, currentLp);
    }
    if (theme) {
      FrameLayout rail = new FrameLayout(activity);
      rail.setBackground(shape(route.light ? yellow : background, route.light ? yellow : muted, 99));
      View knob = new View(activity);
      knob.setBackground(shape(route.light ? Color.rgb(24, 26, 32) : muted, 0, 99));
      FrameLayout.LayoutParams knobLp =
          new FrameLayout.LayoutParams(dp(14), dp(14), (route.light ? Gravity.RIGHT : Gravity.LEFT) | Gravity.CENTER_VERTICAL);
      knobLp.leftMargin = dp(2);
      knobLp.rightMargin = dp(2);
      rail.addView(knob, knobLp);
      LinearLayout.LayoutParams railLp = new LinearLayout.LayoutParams(dp(36), dp(20));
      railLp.setMarginStart(dp(10));
      row.addView(rail, railLp);
    } else {
      LinearLayout.LayoutParams arrowLp = new LinearLayout.LayoutParams(dp(20), dp(20));
      arrowLp.setMarginStart(dp(10));
      row.addView(icon("chevron-right", muted), arrowLp);
    }
    bind(row, "entry:" + code, label, () -> entry(code));
    // The theme row reports itself to accessibility as a checkable Switch, checked in light mode,
    // replacing the generic Button role set by bind.
    if (theme) {
      row.setSelected(route.light);
      row.setAccessibilityDelegate(
          new AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View view, AccessibilityNodeInfo info) {
              super.onInitializeAccessibilityNodeInfo(view, info);
              info.setClassName("android.widget.Switch");
              info.setCheckable(true);
              info.setChecked(route.light);
              info.setContentDescription(copy("浅色模式", "Light mode"));
            }
          });
    }
    parent.addView(row, new LinearLayout.LayoutParams(-1, -2));
    rule(parent);
  }

  /**
   * "update" is handled locally by the dialog; other ids reach the host only if
   * NativeMeData.validEntry accepts them, and rejected ids do nothing.
   */
  private void entry(String id) {
    if (id.equals("update")) {
      openUpdate();
      return;
    }
    if (NativeMeData.validEntry(id)) {
      action("open-entry", id);
    }
  }

  /**
   * Update dialog state, all touched on the UI thread; updateRelease and updateFile persist across
   * dialogs so a finished download can be reused.
   */
  private AlertDialog updateDialog;
  private LinearLayout updatePanel;
  private TextView updateDescription;
  private ObjectAnimator updateSpin;
  private NativeAppUpdate.Release updateRelease;
  private File updateFile;
  /**
   * Volatile because the download Control reads it on the worker thread; every step and every
   * dismissal bumps it, which cancels or invalidates earlier work.
   */
  private volatile int updateGeneration;
  /**
   * Set just before opening install settings so that refresh, on return, reopens the dialog.
   */
  private boolean awaitingInstallPermission;

  /**
   * Refused while closed, paused, returning or settling. Any previous dialog is dismissed first,
   * then a fresh dialog is built and a check starts at once.
   */
  private void openUpdate() {
    if (closed || !foreground || returning || settling) return;
    dismissUpdate();
    LinearLayout shell = new LinearLayout(activity);
    shell.setOrientation(LinearLayout.VERTICAL);
    shell.setPadding(dp(16), dp(16), dp(16), dp(20));
    shell.setBackground(shape(background, line, 20));
    LinearLayout header = new LinearLayout(activity);
    header.setGravity(Gravity.CENTER_VERTICAL);
    FrameLayout close = new FrameLayout(activity);
    close.setBackground(shape(background, line, 99));
    close.addView(
        new UpdateMark("x"), new FrameLayout.LayoutParams(dp(19), dp(19), Gravity.CENTER));
    accessible(close);
    close.setContentDescription(copy("关闭", "Close"));
    close.setOnClickListener(view -> dismissUpdate());
    header.addView(close, new LinearLayout.LayoutParams(dp(44), dp(44)));
    TextView title = text(copy("检查更新", "Check for updates"), 17, 700, strong, 22.1f);
    title.setGravity(Gravity.CENTER);
    if (Build.VERSION.SDK_INT >= 28) title.setAccessibilityHeading(true);
    header.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
    header.addView(new View(activity), new LinearLayout.LayoutParams(dp(44), 1));
    shell.addView(header);
    updatePanel = new LinearLayout(activity);
    updatePanel.setOrientation(LinearLayout.VERTICAL);
    updatePanel.setPadding(dp(4), dp(8), dp(4), dp(2));
    ScrollView scrollPanel = new ScrollView(activity);
    scrollPanel.setVerticalScrollBarEnabled(false);
    scrollPanel.addView(updatePanel, new FrameLayout.LayoutParams(-1, -2));
    LinearLayout.LayoutParams panelLp = new LinearLayout.LayoutParams(-1, -2);
    panelLp.topMargin = dp(8);
    shell.addView(scrollPanel, panelLp);
    AlertDialog dialog = new AlertDialog.Builder(activity).setView(shell).create();
    updateDialog = dialog;
    // The identity check lets this listener ignore dismissals of replaced dialogs; it also returns
    // early for dismissUpdate, which clears updateDialog before calling dismiss. It handles
    // dismissals from inside the dialog, such as an outside tap or back.
    dialog.setOnDismissListener(
        ignored -> {
          if (updateDialog != dialog) return;
          updateGeneration++;
          if (updateSpin != null) {
            updateSpin.cancel();
            updateSpin = null;
          }
          updateDialog = null;
          updatePanel = null;
          updateDescription = null;
          View entry = controls.get("entry:update");
          if (entry != null) entry.requestFocus();
        });
    updateDialog.show();
    // Width is set after show to min(344dp, screen width − 32dp); on a 360dp-wide screen that is
    // 328dp.
    if (updateDialog.getWindow() != null) {
      updateDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
      updateDialog.getWindow().setLayout(Math.min(dp(344), getResources().getDisplayMetrics().widthPixels - dp(32)), -2);
    }
    // Panel height cap: 72% of the screen height, at most 500dp, minus 100dp, at least 120dp; an
    // 800dp screen gives min(500, 576) − 100 = 400dp.
    int maximum = Math.max(dp(120), Math.min(dp(500), (int) (getResources().getDisplayMetrics().heightPixels * .72f)) - dp(100));
    // After each layout, a panel taller than the cap is fixed to the cap height so its content
    // scrolls instead.
    scrollPanel.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
      if (bottom - top > maximum) {
        ViewGroup.LayoutParams parameters = scrollPanel.getLayoutParams();
        parameters.height = maximum;
        scrollPanel.setLayoutParams(parameters);
      }
    });
    checkUpdate();
  }

  /**
   * updateGeneration is bumped before the null check so running work is invalidated even when no
   * dialog is open; focus returns to the update tile only while open and in the foreground.
   */
  private void dismissUpdate() {
    updateGeneration++;
    if (updateSpin != null) {
      updateSpin.cancel();
      updateSpin = null;
    }
    if (updateDialog == null) return;
    AlertDialog dialog = updateDialog;
    updateDialog = null;
    updatePanel = null;
    updateDescription = null;
    dialog.dismiss();
    View entry = controls.get("entry:update");
    if (!closed && foreground && entry != null) entry.requestFocus();
  }

  /**
   * Replaces the panel content with one state: icon, heading, description and an optional
   * full-width button. Does nothing once the dialog is gone or hidden. Only "refresh-cw" uses the
   * drawable icon and spins, and only when animators are enabled.
   */
  private void showUpdate(
      String iconName,
      String title,
      String description,
      String actionTitle,
      Runnable action) {
    if (updateDialog == null || updatePanel == null || !updateDialog.isShowing()) return;
    if (updateSpin != null) {
      updateSpin.cancel();
      updateSpin = null;
    }
    updatePanel.removeAllViews();
    LinearLayout content = new LinearLayout(activity);
    content.setGravity(Gravity.TOP);
    FrameLayout icon = new FrameLayout(activity);
    View iconView =
        iconName.equals("refresh-cw")
            ? icon(iconName, strong)
            : new UpdateMark(iconName);
    icon.addView(iconView, new FrameLayout.LayoutParams(dp(20), dp(20), Gravity.TOP | Gravity.CENTER_HORIZONTAL));
    if (iconName.equals("refresh-cw") && ValueAnimator.areAnimatorsEnabled()) {
      updateSpin = ObjectAnimator.ofFloat(iconView, View.ROTATION, 0f, 360f);
      updateSpin.setDuration(900);
      updateSpin.setInterpolator(new LinearInterpolator());
      updateSpin.setRepeatCount(ObjectAnimator.INFINITE);
      updateSpin.start();
    }
    content.addView(icon, new LinearLayout.LayoutParams(dp(28), dp(26)));
    LinearLayout copyBox = new LinearLayout(activity);
    copyBox.setOrientation(LinearLayout.VERTICAL);
    copyBox.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    TextView heading = text(title, 16, 650, strong, 22.4f);
    if (Build.VERSION.SDK_INT >= 28) heading.setAccessibilityHeading(true);
    copyBox.addView(heading);
    updateDescription = text(description, 13, 400, muted, 18.85f);
    LinearLayout.LayoutParams descriptionLp = new LinearLayout.LayoutParams(-1, -2);
    descriptionLp.topMargin = dp(5);
    copyBox.addView(updateDescription, descriptionLp);
    LinearLayout.LayoutParams copyLp = new LinearLayout.LayoutParams(0, -2, 1);
    copyLp.setMarginStart(dp(12));
    content.addView(copyBox, copyLp);
    updatePanel.addView(content, new LinearLayout.LayoutParams(-1, -2));
    // A null action means a busy state with no button, as used while checking or verifying.
    if (action != null) {
      TextView button = button(actionTitle, true);
      button.setOnClickListener(view -> action.run());
      LinearLayout.LayoutParams buttonLp = new LinearLayout.LayoutParams(-1, -2);
      buttonLp.topMargin = dp(16);
      updatePanel.addView(button, buttonLp);
    }
  }

  /**
   * Shows a busy state, then on the worker checks the version endpoint, reads the release and asks
   * NativeAppUpdate whether it is current. The outcome is failure, no build (404), up to date,
   * already downloaded, or a download offer.
   */
  private void checkUpdate() {
    if (closed || !foreground || updateDialog == null) return;
    int generation = ++updateGeneration;
    showUpdate(
        "refresh-cw",
        copy("正在检查更新", "Checking for updates"),
        copy("正在连接版本服务…", "Connecting to the version service…"),
        "",
        null);
    updates.execute(
        () -> {
          NativeAppUpdate.Release release;
          boolean current = false;
          Exception failure = null;
          try {
            // Any failure here, such as a non-200 reply or a malformed hash, fails the whole check
            // before the release is read.
            readUpdateVersion();
            release = readUpdateRelease();
            if (release != null) current = NativeAppUpdate.isCurrent(activity, release);
          } catch (IOException | JSONException exception) {
            release = null;
            failure = exception;
          }
          NativeAppUpdate.Release finalRelease = release;
          boolean finalCurrent = current;
          Exception finalFailure = failure;
          post(
              () -> {
                if (!updateActive(generation)) return;
                if (finalFailure != null) {
                  showUpdate(
                      "circle-alert",
                      copy("暂时无法检查更新", "Unable to check for updates"),
                      copy("请检查连接后重试。", "Check your connection and try again."),
                      copy("重试", "Retry"),
                      this::checkUpdate);
                } else if (finalRelease == null) {
                  updateRelease = null;
                  updateFile = null;
                  showUpdate(
                      "check",
                      copy("暂无可下载版本", "No download available"),
                      copy("当前渠道没有已发布安装包。", "There is no published build for this channel."),
                      copy("完成", "Done"),
                      this::dismissUpdate);
                } else {
                  // A download is reused only when the release matches the previous one on every
                  // field and its file still exists.
                  boolean cached =
                      sameRelease(updateRelease, finalRelease) && updateFile != null && updateFile.isFile();
                  updateRelease = finalRelease;
                  if (finalCurrent) {
                    updateFile = null;
                    showUpdate(
                        "check",
                        copy("已是最新版本", "App is up to date"),
                        "v" + finalRelease.version,
                        copy("完成", "Done"),
                        this::dismissUpdate);
                  } else if (cached) {
                    showUpdateReady();
                  } else {
                    updateFile = null;
                    showUpdate(
                        "download",
                        copy("发现新版本", "Update available"),
                        updateNotes(finalRelease),
                        copy("下载更新", "Download update"),
                        this::downloadUpdate);
                  }
                }
              });
        });
  }

  /**
   * Every posted update result must pass this: the screen is open and in the foreground, no
   * hand-off is pending, no newer step has started, and the dialog is still showing.
   */
  private boolean updateActive(int generation) {
    return !closed
        && foreground
        && !returning
        && generation == updateGeneration
        && updateDialog != null
        && updateDialog.isShowing();
  }

  /**
   * Null on either side is never the same, so a release that disappears (404) during a download
   * counts as changed.
   */
  private static boolean sameRelease(NativeAppUpdate.Release first, NativeAppUpdate.Release second) {
    return first != null
        && second != null
        && first.sha256.equals(second.sha256)
        && first.size == second.size
        && first.version.equals(second.version)
        && first.publishedAt == second.publishedAt;
  }

  /**
   * Example: size 15728640 bytes gives "v<version> · 15.0 MiB", then the notes in the route's
   * language on the next line.
   */
  private String updateNotes(NativeAppUpdate.Release release) {
    return "v" + release.version + " · " + String.format(Locale.ROOT, "%.1f MiB", release.size / 1048576.0) + "\n" + (route.chinese ? release.zh : release.en);
  }

  private void showUpdateReady() {
    showUpdate(
        "check",
        copy("更新已准备好", "Update ready"),
        updateNotes(updateRelease),
        copy("安装更新", "Install update"),
        this::installUpdate);
  }

  /**
   * Re-reads the release before and after the download, so a release changed on the server at
   * either point fails with "Release changed" instead of being offered for install.
   */
  private void downloadUpdate() {
    if (closed || !foreground || returning || updateDialog == null || updateRelease == null) return;
    NativeAppUpdate.Release release = updateRelease;
    int generation = ++updateGeneration;
    showUpdate(
        "refresh-cw",
        copy("正在下载更新", "Downloading update"),
        "0%",
        copy("取消下载", "Cancel download"),
        this::dismissUpdate);
    updates.execute(
        () -> {
          File file = null;
          Exception failure = null;
          try {
            NativeAppUpdate.Release latest = readUpdateRelease();
            if (!sameRelease(release, latest)) throw new IOException("Release changed");
            file =
                NativeAppUpdate.download(
                    activity,
                    origin,
                    release,
                    new NativeAppUpdate.Control() {
                      // Per-download throttle state: the last percent shown and when it was shown.
                      int percent = -1;
                      long shownAt;

                      @Override
                      public boolean canceled() {
                        // Dismissing, starting another step, closing or shutting down the executor
                        // makes the download stop at its next check.
                        return closed || generation != updateGeneration || Thread.currentThread().isInterrupted();
                      }

                      @Override
                      public void progress(long done, long total) {
                        // Integer percent: 5242880 of 20971520 bytes is 25. A repeat percent is
                        // skipped, and below 100 updates come at most every 250 ms, so 100% always
                        // shows.
                        int nextPercent = (int) (done * 100 / total);
                        long now = SystemClock.elapsedRealtime();
                        if (nextPercent == percent || nextPercent < 100 && now - shownAt < 250) return;
                        percent = nextPercent;
                        shownAt = now;
                        post(
                            () -> {
                              // Progress posts can arrive after the dialog changed, so the text is
                              // set only while this generation is current and the description view
                              // exists.
                              if (updateActive(generation) && updateDescription != null) {
                                updateDescription.setText(
                                    nextPercent
                                        + "% · "
                                        + String.format(
                                            Locale.ROOT,
                                            "%.1f / %.1f MiB",
                                            done / 1048576.0,
                                            total / 1048576.0));
                              }
                            });
                      }
                    });
            latest = readUpdateRelease();
            if (!sameRelease(release, latest)) throw new IOException("Release changed");
          } catch (IOException | JSONException exception) {
            failure = exception;
          }
          Exception finalFailure = failure;
          File downloaded = file;
          post(
              () -> {
                if (!updateActive(generation)) return;
                if (finalFailure != null) {
                  showUpdate(
                      "circle-alert",
                      copy("下载未完成", "Download incomplete"),
                      copy("请检查连接并重试，或重新检查版本。", "Check your connection and retry, or check the version again."),
                      copy("重试", "Retry"),
                      this::checkUpdate);
                } else {
                  // Kept for reuse: reopening the dialog later with the same release goes straight
                  // to the ready state.
                  updateFile = downloaded;
                  showUpdateReady();
                }
              });
        });
  }

  /**
   * Needs a verified file for the current release. Without permission to install packages it
   * offers the system settings page first; otherwise it re-checks the release on the worker and
   * starts the system installer intent.
   */
  private void installUpdate() {
    if (closed || !foreground || returning || updateDialog == null || updateRelease == null || updateFile == null) return;
    if (!activity.getPackageManager().canRequestPackageInstalls()) {
      showUpdate(
          "download",
          copy("允许安装更新", "Allow update installation"),
          copy("请在系统设置中允许 NO1 安装更新，然后返回继续。", "Allow NO1 to install updates in system settings, then return to continue."),
          copy("前往设置", "Open settings"),
          () -> {
            // Set before launching settings so refresh reopens the dialog on return; reset if no
            // settings activity can be started.
            awaitingInstallPermission = true;
            try {
              activity.startActivity(
                  new Intent(
                      Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                      Uri.parse("package:" + activity.getPackageName())));
            } catch (RuntimeException exception) {
              awaitingInstallPermission = false;
              showUpdate(
                  "circle-alert",
                  copy("无法打开安装设置", "Installation settings unavailable"),
                  copy("请从系统设置检查安装权限。", "Check the installation permission in system settings."),
                  copy("完成", "Done"),
                  this::dismissUpdate);
            }
          });
      return;
    }
    // Release and file are captured on the UI thread, since the fields may change before the
    // worker runs.
    NativeAppUpdate.Release expected = updateRelease;
    File file = updateFile;
    int generation = ++updateGeneration;
    showUpdate(
        "refresh-cw",
        copy("正在核对更新", "Verifying update"),
        copy("准备系统安装确认…", "Preparing system installation confirmation…"),
        "",
        null);
    updates.execute(
        () -> {
          Intent intent = null;
          Exception failure = null;
          try {
            NativeAppUpdate.Release latest = readUpdateRelease();
            // The release is read once more just before building the intent, so a release
            // published after the download is never installed.
            if (!sameRelease(expected, latest)) throw new IOException("Release changed");
            intent = NativeAppUpdate.installationIntent(activity, file, expected);
          } catch (IOException | JSONException exception) {
            failure = exception;
          }
          Intent finalIntent = intent;
          Exception finalFailure = failure;
          post(
              () -> {
                if (!updateActive(generation)) return;
                if (finalFailure != null) {
                  showUpdate(
                      "circle-alert",
                      copy("无法安装此更新", "Unable to install this update"),
                      copy("请重新检查版本后再试。", "Check the version again and retry."),
                      copy("重新检查", "Check again"),
                      this::checkUpdate);
                } else {
                  try {
                    activity.startActivity(finalIntent);
                  } catch (RuntimeException exception) {
                    showUpdate(
                        "circle-alert",
                        copy("无法打开安装程序", "Installer unavailable"),
                        copy("请稍后重试。", "Try again later."),
                        copy("重试", "Retry"),
                        this::checkUpdate);
                  }
                }
              });
        });
  }

  /**
   * Requires 200 with a text/plain body of exactly 64 lowercase hex digits; the optional UI
   * version header must have the same form when present. The body is limited by read to 1 MiB.
   */
  private void readUpdateVersion() throws IOException {
    HttpURLConnection connection = updateConnection("/__version");
    try {
      if (connection.getResponseCode() != 200
          || connection.getContentType() == null
          || !connection.getContentType().toLowerCase(Locale.ROOT).startsWith("text/plain")) {
        throw new IOException("Version unavailable");
      }
      String version = new String(read(connection.getInputStream()), StandardCharsets.UTF_8).trim();
      String bundle = connection.getHeaderField("X-NO1-UI-Version");
      if (!version.matches("[a-f0-9]{64}")
          || (bundle != null && !bundle.matches("[a-f0-9]{64}"))) {
        throw new IOException("Invalid version");
      }
    } finally {
      connections.remove(connection);
      connection.disconnect();
    }
  }

  /**
   * 404 means no published build and returns null; any other non-200 status or non-JSON content
   * type is an IOException.
   */
  private NativeAppUpdate.Release readUpdateRelease() throws IOException, JSONException {
    HttpURLConnection connection = updateConnection("/api/releases");
    try {
      int code = connection.getResponseCode();
      if (code == 404) return null;
      if (code != 200 || connection.getContentType() == null || !connection.getContentType().toLowerCase(Locale.ROOT).startsWith("application/json")) {
        throw new IOException("Release unavailable");
      }
      return NativeAppUpdate.Release.parse(new JSONObject(new String(read(connection.getInputStream()), StandardCharsets.UTF_8)));
    } finally {
      connections.remove(connection);
      connection.disconnect();
    }
  }

  /**
   * Refuses to start once closed or paused. The connection is registered before it is configured
   * so pause and close can disconnect it; callers remove it in finally. A trailing slash on the
   * origin is trimmed so the path's leading slash is not doubled.
   */
  private HttpURLConnection updateConnection(String path) throws IOException {
    if (closed || !foreground) throw new IOException("Update cancelled");
    HttpURLConnection connection = (HttpURLConnection) new URL(origin.toString().replaceAll("/$", "") + path).openConnection();
    connections.add(connection);
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(8000);
    connection.setReadTimeout(8000);
    connection.setRequestMethod("GET");
    connection.setRequestProperty("Accept-Encoding", "identity");
    connection.setRequestProperty("Cache-Control", "no-store");
    return connection;
  }

  /**
   * Prefers the control that currently has input or accessibility focus, in map order; if none
   * does, falls back to the last recorded focus code.
   */
  private String focused() {
    for (Map.Entry<String, View> entry : controls.entrySet())
      if (entry.getValue() != null && (entry.getValue().hasFocus() || entry.getValue().isAccessibilityFocused())) return entry.getKey();
    return focus;
  }

  /**
   * Blocked once closed or settling; while returning only "refresh" passes. The id goes under
   * "pageId" for "open-main" and under "id" otherwise, and state is published before the host is
   * told.
   */
  private void action(String action, String id) {
    if (closed || settling || returning && !action.equals("refresh")) return;
    try {
      JSONObject detail = stateDetail().put("action", action);
      if (id != null) detail.put(action.equals("open-main") ? "pageId" : "id", id);
      publishState();
      listener.returned(detail);
    } catch (JSONException exception) {
      // JSONObject.put only throws for non-finite numbers or null keys, which these string fields
      // never are, so this is treated as a programming error.
      throw new IllegalStateException(exception);
    }
  }

  /**
   * Scroll is sent as a string with four decimals in the root locale: offset 120 becomes
   * "120.0000".
   */
  private JSONObject stateDetail() throws JSONException {
    return new JSONObject()
        .put("entry", route.entry)
        .put("screen", "C39")
        .put("accountId", session == null ? "" : session.identity.account)
        .put("sessionId", session == null ? "" : session.identity.session)
        .put("scroll", String.format(Locale.ROOT, "%.4f", offset))
        .put("focus", focus);
  }

  /**
   * Silent while a restore is pending, so the host never receives the partial position in between.
   */
  private void publishState() {
    if (closed || restorePending) return;
    try {
      listener.state(stateDetail());
    } catch (JSONException exception) {
      throw new IllegalStateException(exception);
    }
  }

  /**
   * Bumps generation to drop in-flight loads, stops polling and disables every clickable body
   * control while the footer shows the preparing message.
   */
  @Override public void awaitReturn(String targetPageId) {
    generation++;
    returning = true;
    loading = false;
    removeCallbacks(poll);
    footerText.setText(copy("正在准备页面…", "Preparing page…"));
    footerRetry.setVisibility(GONE);
    footer.setVisibility(VISIBLE);
    enabled(body, false);
  }

  /**
   * The hand-off was abandoned: clears both flags, undoes any slide-out, re-enables everything and
   * resumes loading and polling.
   */
  @Override public void returnKept() {
    if (closed) return;
    settling = false;
    returning = false;
    page.setTranslationX(0);
    footer.setVisibility(GONE);
    enabled(page, true);
    load(true);
    schedule();
  }

  /**
   * The page stays in place with the failure text and a footer retry wired to the host's action;
   * flags clear so normal actions work again.
   */
  @Override public void returnFailed(Runnable retryAction) {
    if (closed) return;
    settling = false;
    returning = false;
    footerText.setText(copy("暂时无法打开，请重试或取消。", "Could not open this page. Retry or cancel."));
    footerRetry.setOnClickListener(view -> retryAction.run());
    footerRetry.setVisibility(VISIBLE);
    footer.setVisibility(VISIBLE);
    enabled(page, true);
    schedule();
  }

  /**
   * settling blocks further actions and the update dialog; the page slides right by its own width
   * over 220 ms, or completes at once when asked or when animators are off.
   */
  @Override public void finishReturn(boolean immediate, Runnable complete) {
    settling = true;
    if (immediate || !ValueAnimator.areAnimatorsEnabled()) {
      complete.run();
      return;
    }
    page.animate().translationX(getWidth()).setDuration(220).withEndAction(complete).start();
  }

  /**
   * GET returning JSON that must have "ok": true. A closed or paused screen, a pending hand-off or
   * a cookie mismatch, checked before the request and again after the body is read, raises
   * Failure(401) so the caller clears private data. Cookie and account headers are sent only when
   * non-empty.
   */
  private JSONObject json(String path, NativeContactScreen.Identity identity) throws IOException, JSONException {
    if (closed || !foreground || returning || !identity.cookie.equals(cookie())) throw new Failure(401);
    HttpURLConnection connection = (HttpURLConnection) new URL(origin.toString().replaceAll("/$", "") + path).openConnection();
    connections.add(connection);
    try {
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(8000);
      connection.setReadTimeout(8000);
      connection.setRequestMethod("GET");
      connection.setRequestProperty("Accept", "application/json");
      connection.setRequestProperty("Accept-Encoding", "identity");
      if (!identity.cookie.isEmpty()) connection.setRequestProperty("Cookie", identity.cookie);
      if (!identity.account.isEmpty()) {
        connection.setRequestProperty("X-No1-Account", identity.account);
        connection.setRequestProperty("X-No1-Session", identity.session);
      }
      int code = connection.getResponseCode();
      // Any non-200 status becomes a Failure carrying that status, so 401 and 403 take the
      // session-expired path.
      if (code != 200) throw new Failure(code);
      if (connection.getContentType() == null || !connection.getContentType().toLowerCase(Locale.ROOT).startsWith("application/json")) throw new IOException("Invalid content type");
      JSONObject response = new JSONObject(new String(read(connection.getInputStream()), StandardCharsets.UTF_8));
      if (closed || !identity.cookie.equals(cookie())) throw new Failure(401);
      if (Boolean.TRUE.equals(response.opt("ok"))) return response;
      throw new JSONException("Invalid response");
    } finally {
      connections.remove(connection);
      connection.disconnect();
    }
  }

  /**
   * Reads the whole stream in 4096-byte chunks and always closes it. It throws once the total
   * would pass 1 048 576 bytes: after 256 full chunks the buffer is exactly 1 MiB and any further
   * byte fails. It also throws when the screen closes or the thread is interrupted.
   */
  private byte[] read(InputStream stream) throws IOException {
    try (InputStream input = stream; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[4096];
      int count;
      while ((count = input.read(buffer)) != -1) {
        if (closed || Thread.currentThread().isInterrupted()
            || output.size() + count > 1_048_576) throw new IOException("Invalid response size");
        output.write(buffer, 0, count);
      }
      return output.toByteArray();
    }
  }

  /**
   * Reads the WebView cookie for the session endpoint URL, turning null into "" so equality checks
   * never see null.
   */
  private String cookie() {
    String cookie = CookieManager.getInstance().getCookie(origin.buildUpon().path("/api/ops/session").build().toString());
    return cookie == null ? "" : cookie;
  }

  /**
   * Rounds to whole pixels: 16dp at density 2.75 is 44px.
   */
  private int dp(float value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  private String copy(String zh, String en) {
    return route.chinese ? zh : en;
  }

  /**
   * Builds styled text with the bundled font; API 28+ uses the exact weight, older versions map
   * 600 and above to bold and the rest to normal.
   */
  private TextView text(String content, float size, int weight, int color, float line) {
    NativeAccountScreen.FontText text = new NativeAccountScreen.FontText(activity);
    text.setText(content);
    text.setTextSize(size);
    text.setTextColor(color);
    text.setIncludeFontPadding(false);
    if (Build.VERSION.SDK_INT >= 28) text.setFallbackLineSpacing(false);
    text.setTypeface(
        Build.VERSION.SDK_INT >= 28
            ? Typeface.create(font, weight, false)
            : Typeface.create(font, weight >= 600 ? Typeface.BOLD : Typeface.NORMAL));
    text.lineHeight(line);
    text.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);
    return text;
  }

  /**
   * Primary buttons use the accent fill with dark text; secondary ones use the background with a
   * line-colored outline. Both are pill-shaped and at least 44dp square.
   */
  private TextView button(String title, boolean primary) {
    TextView button =
        text(title, 13, 600, primary ? Color.rgb(24, 26, 32) : strong, 15.6f);
    button.setGravity(Gravity.CENTER);
    button.setPadding(dp(16), dp(8), dp(16), dp(8));
    button.setMinWidth(dp(44));
    button.setMinHeight(dp(44));
    button.setBackground(shape(primary ? yellow : background, primary ? 0 : line, 999));
    accessible(button);
    return button;
  }

  /**
   * Clicks run only when no hand-off is pending, except for back. The code is stored in focus
   * before the action runs so the detail sent by action carries it. Focus gains publish state. The
   * view is registered under its code and its children are hidden from accessibility so it reads
   * as one button with this description.
   */
  private void bind(View view, String code, String description, Runnable action) {
    accessible(view);
    view.setContentDescription(description);
    view.setOnClickListener(
        ignored -> {
          if (!returning || code.equals("back")) {
            focus = code;
            action.run();
          }
        });
    view.setOnFocusChangeListener(
        (ignored, focused) -> {
          if (focused) {
            focus = code;
            publishState();
          }
        });
    controls.put(code, view);
    if (view instanceof ViewGroup) hideChildren((ViewGroup) view);
  }

  /**
   * Focusable, clickable, at least 44dp in each direction and announced with the Button role.
   */
  private void accessible(View view) {
    view.setFocusable(true);
    view.setClickable(true);
    view.setMinimumWidth(dp(44));
    view.setMinimumHeight(dp(44));
    view.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
    view.setAccessibilityDelegate(
        new AccessibilityDelegate() {
          @Override
          public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
            super.onInitializeAccessibilityNodeInfo(host, info);
            info.setClassName("android.widget.Button");
          }
        });
  }

  private void hideChildren(ViewGroup parent) {
    for (int index = 0; index < parent.getChildCount(); index++) {
      View child = parent.getChildAt(index);
      child.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
      if (child instanceof ViewGroup) hideChildren((ViewGroup) child);
    }
  }

  /**
   * Walks the whole tree and toggles only clickable views, so plain text and layout containers
   * keep their state.
   */
  private void enabled(View view, boolean value) {
    if (view.isClickable()) view.setEnabled(value);
    if (!(view instanceof ViewGroup)) return;
    for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++)
      enabled(((ViewGroup) view).getChildAt(index), value);
  }

  private void add(LinearLayout parent, View child, int top) {
    LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-1, -2);
    layout.topMargin = dp(top);
    parent.addView(child, layout);
  }

  private void rule(LinearLayout parent) {
    View line = new View(activity);
    line.setBackgroundColor(this.line);
    parent.addView(line, new LinearLayout.LayoutParams(-1, dp(1)));
  }

  /**
   * Radius is in dp, so 99 or 999 gives a full pill on these small views; a stroke of 0 means no
   * outline.
   */
  private GradientDrawable shape(int fill, int stroke, int radius) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(fill);
    drawable.setCornerRadius(dp(radius));
    if (stroke != 0) drawable.setStroke(dp(1), stroke);
    return drawable;
  }

  /**
   * Looks up a drawable by name with dashes turned into underscores under a fixed prefix, so
   * "chevron-left" finds "..._chevron_left", then tints it to the given color.
   */
  private ImageView icon(String name, int color) {
    ImageView icon = new ImageView(activity);
    icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
    icon.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    int id =
        getResources()
            .getIdentifier(
                "no1_me_" + name.replace('-', '_'), "drawable", activity.getPackageName());
    icon.setImageDrawable(getResources().getDrawable(id, activity.getTheme()));
    icon.setColorFilter(color);
    return icon;
  }
}
