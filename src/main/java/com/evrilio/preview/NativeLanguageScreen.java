/*
 * Shows a two-row picker for the app language, Chinese or English, and sends the choice to the
 * host through a Listener once it is known to be saved. A single-thread reader loads the session
 * and account profile over HTTP on activation and then every 15 seconds. A separate writer thread
 * sends the choice as a PUT and re-reads the profile and session to confirm it. Results are posted
 * back to the UI thread and dropped when the generation token, cookie or identity scope has
 * changed. Memory holds the pending choice, scroll and focus for the host to keep. The busy,
 * returning and settling flags gate input while a save or a return to the host is in progress.
 */
package com.evrilio.preview;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.PathInterpolator;
import android.webkit.CookieManager;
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

/**
 * Builds its whole view tree in code: a header with back and title, a scrolling body of language
 * rows with an index rail beside it, and a status line with a Retry button under the page.
 */
final class NativeLanguageScreen extends FrameLayout implements NativePrimaryPanel {
    /**
     * state receives the scroll and focus snapshot from stateDetail; returned receives that same
     * snapshot plus an action name and, for "language-applied", the chosen code as id.
     */
    interface Listener { void state(JSONObject payload); void returned(JSONObject payload); }

    /**
     * Per-screen state the host can keep through retain and pass back to a new instance; close
     * clears it unless the activity is only changing configuration.
     */
    static final class Memory {
        /**
         * ownerScope is the binding string of the identity this memory belongs to, target the
         * language code being saved, and focus the id of the last focused control.
         */
        String ownerScope = "", target = "", focus = "";
        double scroll;
        /**
         * The profile revision the pending write was based on, sent with the change so the server
         * can reject it if the profile has moved on.
         */
        long expectedRevision;
        /**
         * confirmed means the target is known to be saved, or no account needs saving; unknown
         * means a write was started and its outcome has not been verified yet.
         */
        boolean confirmed, unknown;
        void clear() {
            ownerScope = target = focus = "";
            scroll = 0; expectedRevision = 0; confirmed = false; unknown = false;
        }
    }

    private final Activity activity;
    private final Uri origin;
    private final Listener listener;
    final NativeLanguageRoute route;
    private final Memory memory;
    private NativeMeData.Session session;
    private NativeLanguageData.Profile profile;
    private NativeLanguageData.State restore;
    private final Typeface font;
    /**
     * Every color but yellow depends on route.light, so the same code draws both light and dark
     * themes.
     */
    private final int yellow = Color.rgb(252, 213, 53), background, strong, muted, line;
    private final DragPage page;
    private final ScrollView scroll;
    private final LinearLayout body;
    private final TextView status, retry;
    /**
     * Maps each bound control id to its view, for focus restore and for the index labels; draw
     * replaces only the two language entries, so the header, rail and Retry entries stay valid.
     */
    private final Map<String, View> controls = new LinkedHashMap<>();
    private final Map<String, TextView> headings = new LinkedHashMap<>();
    /**
     * Reads and writes run on separate single threads so a poll never queues behind a save; close
     * interrupts reads with shutdownNow but only stops new writes with shutdown, letting a write
     * already sent finish.
     */
    private final ExecutorService reads = Executors.newSingleThreadExecutor(), writes = Executors.newSingleThreadExecutor();
    /**
     * Holds only UI-bound requests (offUi false), so disconnect aborts loads on pause or close
     * while writer requests keep running.
     */
    private final Set<HttpURLConnection> connections = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Each load takes a fresh token; pause, close and awaitReturn also bump it, so a posted read
     * result whose token no longer matches is ignored.
     */
    private volatile int generation;
    private volatile boolean closed;
    private boolean active, foreground = true, loading, busy, backgroundReady, backgroundAcknowledged, identityReady, restoring, returning, settling;
    /**
     * indexed is the rail letter last jumped to, kept so draw can recolor the rebuilt headings to
     * match.
     */
    private String focus = "", indexed = "";
    /**
     * Scroll position in dp, not pixels, so it survives density changes; it is clamped to
     * 0..10,000,000 wherever it is written or published.
     */
    private double offset;
    // The host's retry after a failed return. The next notice clears it, so Retry then runs its
    // own logic again.
    private Runnable navigationRetry;

    NativeLanguageScreen(Activity activity, Uri origin, NativeLanguageRoute route, NativeLanguageData.State restore,
            Memory memory, Listener listener) {
        super(activity);
        this.activity = activity;
        this.origin = origin;
        this.route = route;
        this.restore = restore;
        this.listener = listener;
        // With no memory passed in, a fresh one starts with empty strings and zero scroll.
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

        // The header paints a 1dp rule along its bottom edge; setWillNotDraw(false) below is
        // needed because a LinearLayout otherwise skips onDraw.
        LinearLayout header = new LinearLayout(activity) {
            @Override protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                Paint paint = new Paint();
                paint.setColor(line);
                canvas.drawRect(0, getHeight() - dp(1), getWidth(), getHeight(), paint);
            }
        };
        header.setWillNotDraw(false);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setMinimumHeight(dp(52));
        header.setPadding(dp(10), 0, dp(10), 0);
        FrameLayout back = new FrameLayout(activity);
        ImageView backIcon = new ImageView(activity);
        // The back drawable is looked up by name at runtime rather than by a generated resource
        // constant.
        backIcon.setImageResource(getResources().getIdentifier("no1_thread_main_back", "drawable", activity.getPackageName()));
        backIcon.setColorFilter(strong);
        back.addView(backIcon, new LayoutParams(dp(20), dp(20), Gravity.CENTER));
        bind(back, "back", copy("返回", "Back"), this::back);
        header.addView(back, new LinearLayout.LayoutParams(dp(44), dp(44)));
        TextView title = text(copy("界面语言", "App language"), 17, 700, strong, 22.1f);
        title.setGravity(Gravity.CENTER);
        if (Build.VERSION.SDK_INT >= 28) title.setAccessibilityHeading(true);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, -2, 1);
        titleParams.leftMargin = titleParams.rightMargin = dp(6);
        header.addView(title, titleParams);
        // An empty 52dp view on the right offsets the back button, so the weighted title sits near
        // the visual center.
        header.addView(new View(activity), new LinearLayout.LayoutParams(dp(52), 1));
        page.addView(header, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout content = new LinearLayout(activity);
        content.setPadding(dp(16), 0, dp(8), dp(16));
        page.addView(content, new LinearLayout.LayoutParams(-1, 0, 1));
        scroll = new ScrollView(activity);
        scroll.setVerticalScrollBarEnabled(false);
        body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(body, new LayoutParams(-1, -2));
        content.addView(scroll, new LinearLayout.LayoutParams(0, -1, 1));
        LinearLayout rail = new LinearLayout(activity);
        rail.setPadding(0, dp(12), 0, 0);
        rail.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams railParams = new LinearLayout.LayoutParams(dp(44), -1);
        railParams.setMarginStart(dp(4));
        content.addView(rail, railParams);
        // The rail letter for the route's current language starts highlighted; tapping a letter
        // scrolls to its heading.
        for (String index : new String[] { "C", "U" }) {
            boolean current = index.equals(route.chinese ? "C" : "U");
            TextView label = text(index, 13, 700, current ? yellow : muted, 18.2f);
            label.setGravity(Gravity.CENTER);
            bind(label, "index:" + index, copy("跳到 ", "Jump to ") + index, () -> jump(index));
            rail.addView(label, new LinearLayout.LayoutParams(dp(44), dp(44)));
        }

        status = text("", 12, 400, muted, 17.4f);
        status.setPadding(dp(20), dp(8), dp(16), dp(8));
        status.setVisibility(GONE);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        page.addView(status, new LinearLayout.LayoutParams(-1, -2));
        retry = text(copy("重试", "Retry"), 13, 600, strong, 18.2f);
        retry.setGravity(Gravity.CENTER);
        retry.setPadding(dp(16), dp(8), dp(16), dp(8));
        retry.setVisibility(GONE);
        // Retry runs the first matching recovery: a host retry set by returnFailed, re-sending the
        // applied action, verifying an unconfirmed save, or a plain reload.
        bind(retry, "retry", retry.getText().toString(), () -> {
            if (navigationRetry != null) navigationRetry.run();
            else if (this.memory.confirmed) applied();
            else if (this.memory.unknown) retryPending();
            else load(true);
        });
        page.addView(retry, new LinearLayout.LayoutParams(-1, dp(44)));
        // Converts pixels to dp, for example y 300 at density 2 gives 150, and debounces
        // publishing by 120 ms; scroll events during a restore are ignored so the saved offset is
        // not overwritten by the restore's own scroll.
        scroll.setOnScrollChangeListener((v, x, y, oldX, oldY) -> {
            if (restoring) return;
            offset = this.memory.scroll = Math.max(0, Math.min(10000000,
                    (double) y / getResources().getDisplayMetrics().density));
            removeCallbacks(publish);
            postDelayed(publish, 120);
        });
        // Any finger down ends a pending restore; returning true while awaiting a return swallows
        // touches so the list cannot scroll.
        scroll.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) restoring = false;
            return returning;
        });
        // Draws the rows once disabled, since identityReady is still false until the first load
        // succeeds.
        draw();
    }

    public Memory retain() { return memory; }

    /**
     * Only the first call starts loading and polling; later calls and calls after close do
     * nothing.
     */
    @Override public void activate() {
        if (closed || active) return;
        active = true;
        load(true);
        schedule();
    }

    /**
     * Waits for the first layout with a real width, then slides the page in from the right over
     * 220 ms; with system animations off it just appears.
     */
    void enter() {
        page.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override public void onLayoutChange(View v, int left, int top, int right, int bottom,
                    int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (right <= left) return;
                // The listener removes itself on that first sized layout, so the slide runs once
                // per enter call.
                page.removeOnLayoutChangeListener(this);
                if (closed || !motion()) return;
                page.setTranslationX(right - left);
                page.animate().translationX(0).setDuration(220)
                        .setInterpolator(new PathInterpolator(.2f, .7f, .3f, 1)).start();
            }
        });
    }

    /**
     * Marks the screen foreground again and, if it was activated, reloads with visible feedback
     * and restarts the poll.
     */
    @Override public void refresh() {
        foreground = true;
        if (active && !closed) {
            load(true);
            schedule();
        }
    }

    /**
     * Bumping generation and clearing loading discards any in-flight read and lets the next
     * refresh start a new one. The background is made opaque again and needs a fresh
     * backgroundRefreshed before dragging is allowed.
     */
    @Override public void pause() {
        foreground = false;
        generation++;
        loading = false;
        backgroundAcknowledged = false;
        backgroundReady = false;
        setBackgroundColor(background);
        removeCallbacks(poll);
        disconnect();
        page.animate().cancel();
        page.setTranslationX(0);
        publishState();
    }

    /**
     * closed is set and generation bumped before anything else, so callbacks already posted see
     * the screen as gone. Session, profile and restore are dropped.
     */
    @Override public void close() {
        if (closed) return;
        closed = true;
        generation++;
        removeCallbacks(poll);
        removeCallbacks(publish);
        disconnect();
        reads.shutdownNow();
        writes.shutdown();
        session = null;
        profile = null;
        restore = null;
        page.animate().cancel();
        if (!activity.isChangingConfigurations()) memory.clear();
    }

    /**
     * Re-measures text for the new font scale, then lays out again while keeping the scroll
     * position.
     */
    @Override public void fontScaleChanged() {
        NativeAccountScreen.refreshTextMetrics(this);
        reflow();
    }

    /**
     * Captures the pixel scroll before relayout and reapplies it after the layout pass, since
     * requestLayout alone may leave the list at a clamped offset.
     */
    @Override public void reflow() {
        int y = scroll.getScrollY();
        page.requestLayout();
        scroll.post(() -> {
            if (!closed) scroll.scrollTo(0, y);
        });
    }

    /**
     * Always consumes the back press. While a save is in flight it only shows a wait notice. While
     * awaiting a return it asks the host to refresh instead of going back.
     */
    @Override public boolean back() {
        if (busy) {
            notice(copy("正在确认语言，请稍候。", "Confirming the language. Please wait."), false);
            return true;
        }
        action(returning ? "refresh" : "back", null);
        return true;
    }

    /**
     * Stops loading, disables every control in the page and shows a preparing notice until the
     * host calls returnKept, returnFailed or finishReturn.
     */
    @Override public void awaitReturn(String action) {
        returning = true;
        generation++;
        loading = false;
        disconnect();
        enabled(page, false);
        notice(copy("正在准备页面…", "Preparing page…"), false);
    }

    /**
     * The host kept this screen, so the drag offsets are undone and controls re-enabled. A
     * confirmed choice is not re-sent automatically; the user must tap Retry, otherwise the screen
     * reloads.
     */
    @Override public void returnKept() {
        if (closed) return;
        settling = false;
        returning = false;
        setTranslationX(0);
        page.setTranslationX(0);
        enabled(page, true);
        if (memory.confirmed) notice(copy("语言已保存，点击重试继续。", "Language saved. Tap Retry to continue."), true);
        else load(true);
        schedule();
    }

    /**
     * Re-enables the page and offers Retry; notice clears navigationRetry, so it is set only after
     * the notice is shown.
     */
    @Override public void returnFailed(Runnable recover) {
        if (closed) return;
        settling = false;
        returning = false;
        enabled(page, true);
        notice(copy("暂时无法打开，请重试。", "Could not open the page. Retry."), true);
        // Retry runs recover while this notice is shown.
        navigationRetry = recover;
        schedule();
    }

    /**
     * Moves any leftover drag offset from the page onto the whole screen, so the exit animation
     * continues from where the finger left it. Incoming slides left by the width, otherwise right;
     * the host's complete runs at the end, even with a zero duration.
     */
    @Override public void finishReturn(boolean incoming, Runnable complete) {
        settling = true;
        page.animate().cancel();
        setTranslationX(getTranslationX() + page.getTranslationX());
        page.setTranslationX(0);
        animate().translationX(incoming ? -getWidth() : getWidth()).setDuration(motion() ? 220 : 0)
                .withEndAction(complete).start();
    }

    /**
     * Called by the host once the content behind is ready; the background only turns transparent
     * if the identity is also loaded.
     */
    public void backgroundRefreshed() {
        backgroundAcknowledged = true;
        exposeBackground();
    }

    /**
     * A transparent background lets the content behind show through during a swipe, and DragPage
     * only starts a drag once backgroundReady is set, so all of these checks gate the gesture too.
     */
    private void exposeBackground() {
        if (closed || returning || !identityReady || !backgroundAcknowledged || session == null
                || !session.identity.cookie.equals(cookie())) return;
        backgroundReady = true;
        setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Polls every 15 seconds only while active, foreground and not closed; each call first removes
     * any pending poll so there is never more than one queued.
     */
    private void schedule() {
        removeCallbacks(poll);
        if (!closed && active && foreground) postDelayed(poll, 15_000);
    }

    /**
     * Polls reload quietly, without the loading notice, and reschedule themselves.
     */
    private final Runnable poll = () -> {
        if (closed || !active || !foreground) return;
        load(false);
        schedule();
    };
    private final Runnable publish = this::publishState;

    /**
     * Ties memory to one origin, cookie, account and session; any change in these yields a
     * different scope and wipes memory in load.
     */
    private String binding(NativeContactScreen.Identity value) {
        return origin + "|" + value.cookie + "|" + value.account + "|" + value.session;
    }

    /**
     * Forgets everything tied to the signed-in identity, restores the opaque background and
     * redraws the rows disabled.
     */
    private void clearPrivate() {
        memory.clear();
        session = null;
        profile = null;
        identityReady = false;
        restore = null;
        offset = 0;
        focus = "";
        backgroundReady = false;
        setBackgroundColor(background);
        draw();
    }

    /**
     * Returns early while a read or write is running, so polls never overlap. A cookie that
     * differs from the loaded session's clears private state before reading.
     */
    private void load(boolean feedback) {
        if (closed || !foreground || returning || loading || busy) return;
        String cookie = cookie();
        if (session != null && !session.identity.cookie.equals(cookie)) clearPrivate();
        loading = true;
        int token = ++generation;
        if (feedback) notice(copy("正在读取…", "Loading…"), false);
        // The profile is fetched only for a signed-in account whose session reports profile
        // support; otherwise loaded stays null.
        reads.execute(() -> {
            NativeMeData.Session current = null;
            NativeLanguageData.Profile loaded = null;
            Exception error = null;
            try {
                current = readSession(cookie);
                if (!current.identity.account.isEmpty() && current.profile) {
                    loaded = new NativeLanguageData.Profile(request("/api/ops/account/profile",
                            current.identity, null, false));
                }
            } catch (IOException | JSONException exception) {
                error = exception;
            }
            NativeMeData.Session result = current;
            NativeLanguageData.Profile profileResult = loaded;
            Exception failure = error;
            // Results are applied on the UI thread and dropped if the screen paused, closed,
            // started returning or began a newer load.
            post(() -> {
                if (closed || !foreground || returning || token != generation) return;
                loading = false;
                // If the cookie changed while reading, the result belongs to another identity, so
                // state is cleared and a fresh load starts.
                if (!cookie.equals(cookie())) {
                    clearPrivate();
                    load(true);
                    return;
                }
                if (result != null) {
                    String scope = binding(result.identity);
                    // A new identity scope discards the previous pending choice, scroll and focus
                    // before the session is adopted.
                    if (!scope.equals(memory.ownerScope)) {
                        memory.clear();
                        memory.ownerScope = scope;
                        profile = null;
                    }
                    session = result;
                    identityReady = true;
                    if (profileResult != null) profile = profileResult;
                    // A restore snapshot is used once, and only if it matches the loaded identity;
                    // it then drives restorePosition.
                    if (restore != null) {
                        if (restore.matches(result.identity)) {
                            memory.scroll = restore.scroll;
                            memory.focus = restore.focus;
                            restoring = true;
                        }
                        restore = null;
                    }
                    offset = memory.scroll;
                    focus = memory.focus;
                    draw();
                    restorePosition();
                    publishState();
                    exposeBackground();
                }
                // A 401 or 403 also clears private state; any failure shows a notice with Retry
                // and skips the save checks below.
                if (failure != null) {
                    if (failure instanceof Failure && ((Failure) failure).auth()) clearPrivate();
                    notice(copy("暂时无法读取，请重试。", "Could not load the language. Retry."), true);
                    return;
                }
                // The profile now holds the pending target. On the first confirmation the applied
                // action is sent; if it was already confirmed, only a notice is shown, so polling
                // does not resend the action every 15 seconds.
                if (!memory.target.isEmpty() && profileResult != null && profileResult.matches(memory.target)) {
                    boolean changed = !memory.confirmed;
                    memory.confirmed = true;
                    memory.unknown = false;
                    if (changed) applied();
                    else notice(copy("语言已保存，点击重试继续。", "Language saved. Tap Retry to continue."), true);
                    return;
                }
                // A confirmed choice with no account was applied locally, and there is no profile
                // to check, so it stays confirmed.
                if (memory.confirmed && result != null && result.identity.account.isEmpty()) {
                    notice(copy("语言已选择，点击重试继续。", "Language selected. Tap Retry to continue."), true);
                    return;
                }
                // The profile no longer holds the target, so an earlier confirmation is withdrawn.
                if (memory.confirmed) memory.confirmed = false;
                if (memory.unknown) notice(copy("语言保存结果尚未确认，请重试。",
                        "The language save is unconfirmed. Retry."), true);
                else notice("", false);
            });
        });
    }

    private NativeMeData.Session readSession(String cookie) throws IOException, JSONException {
        return readSession(cookie, false);
    }

    /**
     * writeScope sets offUi on the request, so writer reads are not registered for disconnect and
     * are not refused while paused or returning.
     */
    private NativeMeData.Session readSession(String cookie, boolean writeScope) throws IOException, JSONException {
        return new NativeMeData.Session(request("/api/ops/session", new NativeContactScreen.Identity("",
                "", cookie, false), null, writeScope), cookie);
    }

    /**
     * Only allowed once the identity is loaded and still matches the cookie, and never while an
     * earlier save is unverified.
     */
    private void choose(String value) {
        if (closed || busy || returning || !identityReady || session == null
                || !session.identity.cookie.equals(cookie())) return;
        if (memory.unknown) {
            notice(copy("请先确认上次语言保存结果。", "Confirm the previous language save first."), true);
            return;
        }
        memory.target = value;
        memory.confirmed = false;
        // Without an account there is nothing to save remotely, so the choice is confirmed and
        // applied at once.
        if (session.identity.account.isEmpty()) {
            memory.confirmed = true;
            applied();
            return;
        }
        // The choice is dropped and a quiet reload started when the profile is unavailable, so
        // Retry then reloads.
        if (!session.profile || profile == null) {
            memory.target = "";
            notice(copy("语言服务暂不可用，请重试。", "Language preferences are unavailable. Retry."), true);
            load(false);
            return;
        }
        // Records the revision the user saw, so the write is based on it.
        memory.expectedRevision = profile.revision;
        submit(false);
    }

    /**
     * Retries an unverified save by checking the server's profile before writing again.
     */
    private void retryPending() {
        if (busy || memory.target.isEmpty() || session == null) return;
        submit(true);
    }

    /**
     * memory.unknown is set before the write starts, so if the result never arrives the choice
     * stays marked unverified, and choose refuses new choices until it is resolved.
     */
    private void submit(boolean verifyProfile) {
        if (closed || !foreground || returning || busy || session == null) return;
        NativeContactScreen.Identity identity = session.identity;
        String scope = binding(identity);
        String target = memory.target;
        long expected = memory.expectedRevision;
        busy = true;
        memory.unknown = true;
        draw();
        notice(copy("正在保存语言…", "Saving language…"), false);
        writes.execute(() -> {
            NativeLanguageData.Profile saved = null;
            boolean stale = false;
            Exception error = null;
            boolean verified = false;
            try {
                // Re-reads the session first and aborts as an auth failure if the identity changed
                // or lost profile support.
                NativeMeData.Session writeSession = readSession(identity.cookie, true);
                if (!identity.same(writeSession.identity) || !writeSession.profile) {
                    throw new Failure(401, "session_changed");
                }
                // stale means the server's profile neither holds the target nor still has the
                // expected revision, for example expected 5 but found revision 7 with the other
                // language, so no write is attempted.
                if (verifyProfile) {
                    saved = new NativeLanguageData.Profile(request("/api/ops/account/profile",
                            identity, null, true));
                    stale = !saved.matches(target) && saved.revision != expected;
                }
                // A PUT is sent only when the profile is not yet known to hold the target and is
                // not stale, for example on a first save, or a retry that still sees revision 5
                // without the target.
                if (saved == null || (!saved.matches(target) && !stale)) {
                    try {
                        saved = new NativeLanguageData.Profile(request("/api/ops/account/profile",
                                identity, NativeLanguageData.changes(target, expected), true));
                    } catch (Failure failure) {
                        // A conflict means the profile moved on elsewhere; anything but auth is re-read below.
                        if (failure.status == 409) stale = true;
                        else if (failure.auth()) throw failure;
                        else error = failure;
                    } catch (IOException | JSONException exception) {
                        error = exception;
                    }
                    // The profile is re-read after every write attempt, successful or not, so
                    // saved reflects the server rather than the PUT's reply.
                    saved = new NativeLanguageData.Profile(request("/api/ops/account/profile",
                            identity, null, true));
                }
                // The final session read makes sure the identity did not change during the write
                // before the result counts as verified.
                NativeMeData.Session confirmed = readSession(identity.cookie, true);
                if (!identity.same(confirmed.identity)) throw new Failure(401, "session_changed");
                verified = true;
            } catch (IOException | JSONException exception) {
                error = exception;
            }
            Exception result = error;
            boolean ok = verified;
            NativeLanguageData.Profile saved2 = saved;
            boolean stale2 = stale;
            // busy is cleared first; the result is then ignored if the user's scope or target
            // changed meanwhile.
            post(() -> {
                busy = false;
                if (!scope.equals(memory.ownerScope) || !target.equals(memory.target)) return;
                // A cookie change or auth failure wipes private state and reloads instead of
                // reporting the save.
                if (!identity.cookie.equals(cookie()) || result instanceof Failure && ((Failure) result).auth()) {
                    clearPrivate();
                    if (!closed && foreground) load(true);
                    return;
                }
                // Not verified, or the profile lacks the target. If a verified check found the
                // profile stale, the unverified mark is lifted and the fresh profile kept, so the
                // user can choose again.
                if (!ok || saved2 == null || !saved2.matches(target)) {
                    if (stale2 && ok) {
                        memory.unknown = false;
                        if (saved2 != null) profile = saved2;
                    }
                    if (!closed && foreground && !returning) {
                        draw();
                        notice(copy(stale2 && ok ? "另一台设备已更新资料。请选择语言后重试。"
                                        : "语言保存结果尚未确认，请重试。",
                                        stale2 && ok ? "Another device updated the profile. Select a language again."
                                                : "The language save is unconfirmed. Retry."), true);
                    }
                    return;
                }
                // Verified success: the choice is confirmed and the applied action sent if the
                // screen is still showing.
                memory.unknown = false;
                memory.confirmed = true;
                profile = saved2;
                if (!closed && foreground && !returning) {
                    draw();
                    applied();
                }
            });
        });
    }

    /**
     * Sends the applied action only for a confirmed, non-empty target whose session still matches
     * the cookie.
     */
    private void applied() {
        if (memory.confirmed && !memory.target.isEmpty() && session != null && session.identity.cookie.equals(cookie())) {
            action("language-applied", memory.target);
        }
    }

    /**
     * Rebuilds both language rows and headings from scratch. Rows are disabled until the identity
     * loads, while a save runs, and while a save is unverified.
     */
    private void draw() {
        int y = scroll.getScrollY();
        body.removeAllViews();
        headings.clear();
        controls.remove("language:zh");
        controls.remove("language:en");
        for (String code : new String[] { "zh", "en" }) {
            String letter = code.equals("zh") ? "C" : "U";
            TextView heading = text(letter, 12, 650, indexed.equals(letter) ? yellow : muted, 16.2f);
            heading.setMinHeight(dp(28));
            heading.setGravity(Gravity.CENTER_VERTICAL);
            heading.setPadding(dp(4), 0, 0, 0);
            if (Build.VERSION.SDK_INT >= 28) heading.setAccessibilityHeading(true);
            LinearLayout.LayoutParams headingParams = new LinearLayout.LayoutParams(-1, -2);
            if (code.equals("en")) headingParams.topMargin = dp(6);
            body.addView(heading, headingParams);
            headings.put(letter, heading);

            LinearLayout row = new LinearLayout(activity);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinimumHeight(dp(64));
            row.setPadding(dp(4), dp(8), dp(10), dp(8));
            row.addView(new Flag(code.equals("zh")), new LinearLayout.LayoutParams(dp(24), dp(16)));
            LinearLayout labels = new LinearLayout(activity);
            labels.setOrientation(LinearLayout.VERTICAL);
            TextView title = text(code.equals("zh") ? "简体中文" : "English", 15, 650, strong, 20f);
            title.setTextLocale(code.equals("zh") ? Locale.SIMPLIFIED_CHINESE : Locale.ENGLISH);
            labels.addView(title);
            TextView detail = text(copy(code.equals("zh") ? "中国" : "美国",
                    code.equals("zh") ? "China" : "United States"), 12, 400, muted, 16f);
            LinearLayout.LayoutParams detailParams = new LinearLayout.LayoutParams(-1, -2);
            detailParams.topMargin = dp(3);
            labels.addView(detail, detailParams);
            LinearLayout.LayoutParams labelsParams = new LinearLayout.LayoutParams(0, -2, 1);
            labelsParams.setMarginStart(dp(12));
            row.addView(labels, labelsParams);
            // The check mark and the checked state follow route.chinese, the language the route
            // was opened with, not the pending target.
            boolean selected = code.equals(route.chinese ? "zh" : "en");
            if (selected) {
                TextView check = text("✓", 17, 600, yellow, 20f);
                check.setGravity(Gravity.CENTER);
                row.addView(check, new LinearLayout.LayoutParams(dp(17), dp(17)));
            }
            bind(row, "language:" + code, title.getText() + " · " + detail.getText(), () -> choose(code));
            row.setSelected(selected);
            // Reports each row to accessibility services as a checkable toggle, so the selected
            // state is announced.
            row.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                @Override public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    info.setClassName("android.widget.ToggleButton");
                    info.setCheckable(true);
                    info.setChecked(selected);
                }
            });
            row.setEnabled(identityReady && !busy && !memory.unknown);
            body.addView(row, new LinearLayout.LayoutParams(-1, -2));
            View divider = new View(activity);
            divider.setBackgroundColor(line);
            body.addView(divider, new LinearLayout.LayoutParams(-1, dp(1)));
        }
        // Puts the list back at its earlier pixel offset after the rebuild, unless a restore is
        // about to place it.
        scroll.post(() -> {
            if (!closed && !restoring) scroll.scrollTo(0, y);
        });
    }

    /**
     * Highlights the chosen letter in both the body headings and the rail, then scrolls so the
     * heading sits at the top of the list.
     */
    private void jump(String index) {
        indexed = index;
        for (Map.Entry<String, TextView> entry : headings.entrySet()) {
            entry.getValue().setTextColor(entry.getKey().equals(index) ? yellow : muted);
        }
        // The cast relies on the constructor having bound index:C and index:U as TextViews.
        for (String item : new String[] { "C", "U" }) ((TextView) controls.get("index:" + item))
                .setTextColor(item.equals(index) ? yellow : muted);
        TextView heading = headings.get(index);
        if (heading == null) return;
        // getTop is relative to body, the scroll view's only child, so it is directly a scroll
        // offset.
        if (motion()) scroll.smoothScrollTo(0, heading.getTop());
        else scroll.scrollTo(0, heading.getTop());
    }

    /**
     * Any new notice drops a pending host retry, so Retry falls back to this screen's own
     * recovery.
     */
    private void notice(String value, boolean recover) {
        navigationRetry = null;
        status.setText(value);
        status.setVisibility(value.isEmpty() ? GONE : VISIBLE);
        retry.setVisibility(recover ? VISIBLE : GONE);
    }

    /**
     * Scroll is sent as text with four decimals under Locale.ROOT, for example 150 becomes
     * "150.0000", so the decimal separator never depends on the device locale.
     */
    private JSONObject stateDetail() throws JSONException {
        return new JSONObject().put("entry", route.entry).put("screen", "C07")
                .put("accountId", session == null ? "" : session.identity.account)
                .put("sessionId", session == null ? "" : session.identity.session)
                .put("scroll", String.format(Locale.ROOT, "%.4f", Math.max(0, Math.min(10000000, offset))))
                .put("focus", focus);
    }

    /**
     * Nothing is published while a restore is pending or a restore snapshot is unused, so the host
     * never receives the default zero offset in place of the saved one.
     */
    private void publishState() {
        if (closed || restoring || restore != null) return;
        try {
            memory.scroll = offset;
            memory.focus = focus;
            listener.state(stateDetail());
        } catch (JSONException exception) { throw new IllegalStateException(exception); }
    }

    /**
     * Publishes current state first, then sends the action. While returning, only "refresh" gets
     * through.
     */
    private void action(String action, String id) {
        if (closed || settling || busy || returning && !action.equals("refresh")) return;
        try {
            publishState();
            JSONObject detail = stateDetail().put("action", action);
            if (id != null) detail.put("id", id);
            listener.returned(detail);
        } catch (JSONException exception) { throw new IllegalStateException(exception); }
    }

    /**
     * Needs a measured height, so onSizeChanged calls it again once the view is laid out. Offset
     * is converted back to pixels, for example 150 dp at density 2 gives 300; the real scroll is
     * re-read afterwards because scrollTo clamps to the content.
     */
    private void restorePosition() {
        if (!restoring || !identityReady || getHeight() == 0) return;
        scroll.post(() -> {
            if (closed || returning || !restoring) return;
            View view = controls.get(focus);
            if (view != null) view.requestFocus();
            scroll.scrollTo(0, (int) Math.round(offset * getResources().getDisplayMetrics().density));
            restoring = false;
            offset = (double) scroll.getScrollY() / getResources().getDisplayMetrics().density;
            publishState();
        });
    }

    /**
     * A size change re-attempts a pending restore that was skipped while the height was zero.
     */
    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        restorePosition();
    }

    /**
     * Refuses to start if the cookie no longer matches the identity, or, for UI-bound requests, if
     * the screen closed, paused or is returning.
     */
    private JSONObject request(String path, NativeContactScreen.Identity expected, JSONObject payload, boolean offUi)
            throws IOException, JSONException {
        if (!expected.cookie.equals(cookie()) || !offUi && (closed || !foreground || returning))
            throw new Failure(401, "session_changed");
        boolean write = payload != null;
        // A trailing slash on the origin is trimmed so it does not double up with the leading
        // slash of path.
        HttpURLConnection c = (HttpURLConnection) new URL(origin.toString().replaceAll("/$", "") + path).openConnection();
        if (!offUi) connections.add(c);
        try {
            // Redirects are not followed, so a 3xx reply is not 200 and surfaces as a Failure
            // carrying that status.
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(8000);
            c.setReadTimeout(8000);
            c.setRequestMethod(write ? "PUT" : "GET");
            c.setRequestProperty("Accept", "application/json");
            c.setRequestProperty("Accept-Encoding", "identity");
            c.setRequestProperty("Cache-Control", "no-store");
            if (!expected.cookie.isEmpty()) c.setRequestProperty("Cookie", expected.cookie);
            if (!expected.account.isEmpty()) {
                c.setRequestProperty("X-No1-Account", expected.account);
                c.setRequestProperty("X-No1-Session", expected.session);
            }
            // Just before sending, the cookie is rechecked and a write is cancelled if the screen
            // closed or paused.
            if (write) {
                if (!expected.cookie.equals(cookie())) throw new Failure(401, "session_changed");
                if (closed || !foreground) throw new IOException("Write cancelled before send");
                c.setRequestProperty("Origin", origin.toString().replaceAll("/$", ""));
                c.setRequestProperty("Content-Type", "application/json");
                byte[] bytes = payload.toString().getBytes(StandardCharsets.UTF_8);
                c.setDoOutput(true);
                c.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream output = c.getOutputStream()) { output.write(bytes); }
            }
            int status = c.getResponseCode();
            JSONObject data;
            // Only a JSON content type is parsed. A non-JSON success is an error, and a non-JSON
            // error leaves data null, which becomes a Failure with an empty code.
            if (c.getContentType() != null && c.getContentType().toLowerCase(Locale.ROOT).startsWith("application/json")) {
                InputStream source = status >= 400 ? c.getErrorStream() : c.getInputStream();
                if (source == null) throw new IOException("Missing response");
                data = new JSONObject(new String(read(source), StandardCharsets.UTF_8));
            } else if (status < 400) throw new IOException("Invalid JSON type");
            else data = null;
            // Any status other than 200, including other 2xx codes, is a Failure; a 200 must still
            // carry ok set to Boolean true.
            if (status != 200) throw new Failure(status, data == null ? "" : data.optString("code", ""));
            if (!Boolean.TRUE.equals(data.opt("ok"))) throw new JSONException("Invalid response");
            // Checking the cookie again after the reply keeps a response for a session that ended
            // mid-request from being returned.
            if (!expected.cookie.equals(cookie())) throw new Failure(401, "session_changed");
            return data;
        } finally {
            connections.remove(c);
            c.disconnect();
        }
    }

    /**
     * Reads the whole body but stops past 1 MiB or when the thread is interrupted, which lets
     * reads.shutdownNow stop a read in progress.
     */
    private byte[] read(InputStream source) throws IOException {
        try (InputStream input = source;
                ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            for (int count; (count = input.read(buffer)) != -1;) {
                if (Thread.currentThread().isInterrupted() || output.size() + count > 1_048_576) {
                    throw new IOException("Response too large");
                }
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        }
    }

    /**
     * Reads the cookies the shared WebView cookie store would send to the session endpoint; none
     * gives an empty string, which then counts as its own identity.
     */
    private String cookie() {
        String value = CookieManager.getInstance().getCookie(origin.buildUpon()
                .path("/api/ops/session").build().toString());
        return value == null ? "" : value;
    }

    private void disconnect() { for (HttpURLConnection connection : connections) connection.disconnect(); }

    /**
     * Makes a view a 44dp-minimum, focusable control with a label; clicks and focus record its id
     * so restorePosition can refocus it later.
     */
    private void bind(View target, String id, String label, Runnable action) {
        controls.put(id, target);
        target.setClickable(true);
        target.setFocusable(true);
        target.setMinimumWidth(dp(44));
        target.setMinimumHeight(dp(44));
        target.setContentDescription(label);
        // Clicks are ignored while returning, settling or saving; a click also ends any pending
        // restore before running the action.
        target.setOnClickListener(v -> {
            if (closed || returning || settling || busy) return;
            memory.focus = id;
            focus = id;
            restoring = false;
            publishState();
            action.run();
        });
        target.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus || restoring) return;
            memory.focus = id;
            focus = id;
            publishState();
        });
        TypedValue value = new TypedValue();
        activity.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true);
        // Adds the theme's standard touch ripple as a foreground when the theme defines one.
        if (value.resourceId != 0) target.setForeground(activity.getDrawable(value.resourceId));
        // Children are hidden from accessibility so the container's content description is
        // announced as one item.
        if (target instanceof ViewGroup) hideChildren((ViewGroup) target);
    }

    private void hideChildren(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            child.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            if (child instanceof ViewGroup) hideChildren((ViewGroup) child);
        }
    }

    /**
     * Enables or disables the view and, recursively, every descendant.
     */
    private void enabled(View view, boolean value) {
        view.setEnabled(value);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            enabled(((ViewGroup) view).getChildAt(i), value);
    }

    /**
     * On API 28 and later the numeric weight is used directly; earlier versions only distinguish
     * bold (600 and above) from normal.
     */
    private TextView text(String value, float size, int weight, int color, float line) {
        NativeAccountScreen.FontText view = new NativeAccountScreen.FontText(activity);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        if (Build.VERSION.SDK_INT >= 28) view.setFallbackLineSpacing(false);
        view.setTypeface(Build.VERSION.SDK_INT >= 28
                ? Typeface.create(font, weight, false)
                : Typeface.create(font, weight >= 600 ? Typeface.BOLD : Typeface.NORMAL));
        view.lineHeight(line);
        return view;
    }

    /**
     * Converts dp to whole pixels, for example 44 at density 2.75 gives 121.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private String copy(String chinese, String english) { return route.chinese ? chinese : english; }
    private boolean motion() { return ValueAnimator.areAnimatorsEnabled(); }

    /**
     * Draws a small flag by scaling the canvas to a fixed unit space, 30 by 20 or 247 by 130, so
     * the shapes are laid out in those units at any view size.
     */
    private final class Flag extends View {
        final boolean china;

        Flag(boolean china) {
            super(activity);
            this.china = china;
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.save();
            canvas.scale(getWidth() / (china ? 30f : 247f), getHeight() / (china ? 20f : 130f));
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            if (china) {
                paint.setColor(Color.rgb(222, 41, 16));
                canvas.drawRect(0, 0, 30, 20, paint);
                paint.setColor(Color.rgb(255, 222, 0));
                star(canvas, paint, 5, 5, 3, 0);
                // Each small star is rotated by an angle computed from its offset to the large
                // star's center at (5, 5).
                int[][] items = {{10, 2}, {12, 4}, {12, 7}, {10, 9}};
                for (int[] item : items) star(canvas, paint, item[0], item[1], 1,
                        (float) Math.toDegrees(Math.atan2(5 - item[0], item[1] - 5)));
            } else {
                paint.setColor(Color.WHITE);
                canvas.drawRect(0, 0, 247, 130, paint);
                paint.setColor(Color.rgb(178, 34, 52));
                // Seven red stripes, each 10 units tall and starting every 20 units, leave white
                // stripes between them.
                for (int stripe = 0; stripe < 7; stripe++)
                    canvas.drawRect(0, stripe * 20, 247, stripe * 20 + 10, paint);
                paint.setColor(Color.rgb(60, 59, 110));
                canvas.drawRect(0, 0, 98.8f, 70, paint);
                paint.setColor(Color.WHITE);
                // Nine rows of stars, alternating six and five per row, with odd rows shifted half
                // a step to the right.
                for (int row = 0; row < 9; row++) for (int column = 0; column < (row % 2 == 0 ? 6 : 5); column++)
                    star(canvas, paint, (column * 2 + 1 + row % 2) * 8.23f, (row + 1) * 7, 4, 0);
            }
            canvas.restore();
        }

        /**
         * Draws a five-point star from ten fixed points on a unit circle, moved, rotated and
         * scaled by the given radius.
         */
        private void star(Canvas canvas, Paint paint, float x, float y, float radius, float angle) {
            canvas.save();
            canvas.translate(x, y);
            canvas.rotate(angle);
            canvas.scale(radius, radius);
            Path path = new Path();
            float[][] points = {{0, -1}, {.224f, -.309f}, {.951f, -.309f}, {.363f, .118f}, {.588f, .809f},
                    {0, .382f}, {-.588f, .809f}, {-.363f, .118f}, {-.951f, -.309f}, {-.224f, -.309f}};
            path.moveTo(points[0][0], points[0][1]);
            for (int i = 1; i < 10; i++) path.lineTo(points[i][0], points[i][1]);
            path.close();
            canvas.drawPath(path, paint);
            canvas.restore();
        }
    }

    /**
     * Lets a rightward swipe drag the page and trigger back, unless the touch started on a
     * clickable control.
     */
    private final class DragPage extends LinearLayout {
        private float downX;
        private float downY;
        private boolean dragging;
        private boolean blocked;

        DragPage() { super(activity); }

        @Override public boolean onInterceptTouchEvent(MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                downX = event.getRawX();
                downY = event.getRawY();
                dragging = false;
                // A gesture that starts on any visible clickable view is never taken over as a
                // drag.
                blocked = interactive(this, event.getX(), event.getY());
            }
            // A second finger blocks the gesture for the rest of the touch.
            if (event.getPointerCount() > 1) {
                blocked = true;
                return false;
            }
            // Dragging also requires an exposed background and a session that still matches the
            // cookie.
            if (blocked || busy || returning || settling || !backgroundReady || session == null
                    || !session.identity.cookie.equals(cookie())) return false;
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                float dx = event.getRawX() - downX;
                float dy = event.getRawY() - downY;
                // Takes over only after more than 12dp to the right and when mostly horizontal,
                // for example dx 40, dy 30 passes since 40 exceeds 37.5.
                if (dx > dp(12) && dx > Math.abs(dy) * 1.25f) {
                    dragging = true;
                    // Stops ancestors, such as the host's own scroll or pager, from stealing the
                    // gesture once the drag starts.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    return true;
                }
            }
            return dragging;
        }

        @Override public boolean onTouchEvent(MotionEvent event) {
            if (!dragging) return super.onTouchEvent(event);
            // A second finger mid-drag cancels it and springs the page back.
            if (event.getPointerCount() > 1) {
                blocked = true;
                dragging = false;
                animate().translationX(0).setDuration(motion() ? 190 : 0).start();
                return true;
            }
            // The page only follows the finger to the right; moving left of the start pins it at
            // 0.
            float offset = Math.max(0, event.getRawX() - downX);
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE) setTranslationX(offset);
            else if (event.getActionMasked() == MotionEvent.ACTION_UP
                    || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                dragging = false;
                // Releasing at least 68dp to the right goes back; a shorter release or a cancel
                // springs the page back over 190 ms.
                if (event.getActionMasked() == MotionEvent.ACTION_UP && offset >= dp(68)) back();
                else animate().translationX(0).setDuration(motion() ? 190 : 0).start();
            }
            return true;
        }

        /**
         * Hit-tests from the topmost child down, moving the point into each child's coordinates,
         * including the parent's scroll.
         */
        private boolean interactive(View view, float x, float y) {
            if (view.getVisibility() != VISIBLE) return false;
            if (view.isClickable()) return true;
            if (!(view instanceof ViewGroup)) return false;
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                float childX = x + group.getScrollX() - child.getLeft();
                float childY = y + group.getScrollY() - child.getTop();
                if (childX >= 0 && childY >= 0 && childX < child.getWidth() && childY < child.getHeight()
                        && interactive(child, childX, childY)) return true;
            }
            return false;
        }
    }

    /**
     * Extends IOException so auth and HTTP status failures flow through the same catch blocks;
     * auth covers 401 and 403.
     */
    private static final class Failure extends IOException {
        final int status;
        final String code;
        Failure(int status, String code) { this.status = status; this.code = code; }
        boolean auth() { return status == 401 || status == 403; }
    }
}
