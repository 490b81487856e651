/*
 * Shows the signed-in user's notifications, or a public announcement to signed-out visitors, as a
 * full-screen Android view. It fetches data over HTTP on a single-thread read executor and marks
 * rows read through a separate write executor. Every load first re-reads the session from the
 * server. A result reaches the UI thread only if the generation counter, the foreground flag and
 * the WebView cookie still match the values from when the request started. A Memory object held
 * outside the view keeps the page, the chosen group and any unfinished mark-read Attempt, so a new
 * instance can resume them. The host drives the screen through activate, refresh, pause, back, the
 * return callbacks and close, and receives state snapshots and navigation requests through
 * Listener.
 */
package com.evrilio.preview;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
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
import java.util.ArrayList;
import java.util.Collections;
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

/** Native C31 notification screen. */
final class NativeNotificationsScreen extends FrameLayout implements NativePrimaryPanel {
    /**
     * Callbacks to the host. state receives the snapshot built by stateDetail each time it is
     * published. returned receives that same snapshot plus an "action" key (back, refresh,
     * sign-in, open-notice or open-announcement) when the screen asks the host to navigate.
     */
    interface Listener {
        void state(JSONObject state);
        void returned(JSONObject result);
    }

    /** Route memory independent of a destroyed presenter. */
    static final class Memory {
        /**
         * account, session and cookie name the identity that the cached data belongs to. group is
         * the active chip filter and resets to "all". notice is the footer text left by the last
         * mark-read result, which memoryUpdated shows again.
         */
        private String account = "", session = "", cookie = "", group = "all", notice = "";
        private NativeNotificationsData.Page page;
        private NativeNotificationsData.Announcement publicNotice;
        /**
         * attempt holds a mark-read request while it is in flight, and keeps holding it after an
         * ambiguous result, so the feed stays locked with a retry of the same body. stale marks a
         * page that is older than the last failed refresh or that came from a fallback merge.
         * changed is the repaint hook of whichever screen is attached.
         */
        private Attempt attempt;
        private boolean stale;
        private Runnable changed;

        /**
         * True only when all three of account, session and cookie are equal, so a new session
         * cookie for the same account counts as a different identity.
         */
        private boolean matches(NativeContactScreen.Identity actor) {
            return actor != null && account.equals(actor.account)
                    && session.equals(actor.session) && cookie.equals(actor.cookie);
        }

        /**
         * Drops the cached pages, the pending attempt and the footer notice, so nothing loaded for
         * one identity can be shown to another.
         */
        private void clear() {
            cookie = account = session = "";
            group = "all";
            page = null;
            publicNotice = null;
            attempt = null;
            stale = false;
            notice = "";
        }

        /**
         * Keeps the cached data when the identity is unchanged. Otherwise it wipes everything
         * before adopting the new account, session and cookie.
         */
        private void bind(NativeContactScreen.Identity actor) {
            if (!matches(actor)) {
                clear();
                account = actor.account;
                session = actor.session;
                cookie = actor.cookie;
            }
        }
    }

    /**
     * Parsed server session. available is set when the "features" array contains "notifications",
     * and history is set only when "notificationHistory" is also present. A response without a
     * features array makes getJSONArray throw, and that load fails as a JSONException.
     */
    private static final class Session {
        final NativeContactScreen.Identity actor;
        final boolean available;
        final boolean history;

        Session(JSONObject value, String cookie) throws JSONException {
            actor = NativeContactScreen.Identity.parse(value, cookie);
            JSONArray features = value.getJSONArray("features");
            boolean noticesAvailable = false, historyAvailable = false;
            for (int index = 0; index < features.length(); index++) {
                if ("notifications".equals(features.get(index))) noticesAvailable = true;
                if ("notificationHistory".equals(features.get(index))) historyAvailable = true;
            }
            available = noticesAvailable;
            // History depends on availability as well. For example, features
            // ["notificationHistory"] alone gives available=false and history=false.
            history = noticesAvailable && historyAvailable;
        }
    }

    /**
     * One mark-read request, built from the page as it looked when the user clicked. ids records
     * which row ids were requested, so the response can be checked for which ones the server
     * acknowledged. busy is true while the write thread runs. unknown is set when the outcome
     * could not be confirmed.
     */
    private static final class Attempt {
        final String localId = UUID.randomUUID().toString();
        final Set<String> ids = new HashSet<>();
        final Session owner;
        final String group, body, path;
        final NativeNotificationsData.Page snapshot;
        final NativeNotificationsData.Row clicked;
        final boolean all, history;
        volatile boolean busy, unknown;

        Attempt(Session owner, String group, NativeNotificationsData.Page snapshot,
                NativeNotificationsData.Row clicked) throws JSONException {
            this.owner = owner;
            this.group = group;
            this.snapshot = snapshot;
            this.clicked = clicked;
            all = clicked == null;
            history = snapshot.history;
            // For history feeds the PUT goes to the group URL, with the limit set to the
            // snapshot's row count clamped to 25..100. The response therefore doubles as the
            // refreshed first page. For example, 40 rows give limit 40, 3 rows give 25 and 300
            // rows give 100. Non-history feeds use the bare endpoint.
            path = requestPath(history, group, null, Math.min(100, Math.max(25, snapshot.rows.size())));
            JSONObject json = new JSONObject();
            // Marking all on a history feed sends the snapshot's readThrough marker instead of
            // ids. Otherwise the body lists the clicked row's id, or the id of every unread row in
            // the snapshot.
            if (all && history) json.put("readThrough", snapshot.through);
            else {
                JSONArray array = new JSONArray();
                if (clicked != null) { ids.add(clicked.id); array.put(clicked.id); }
                else for (NativeNotificationsData.Row row : snapshot.rows)
                    if (!row.read) { ids.add(row.id); array.put(row.id); }
                // An empty batch (mark all with no unread rows loaded) or one above 512 ids is
                // rejected here. begin catches this and shows the refresh-and-retry message
                // without storing the attempt.
                if (array.length() == 0 || array.length() > 512) throw new JSONException("Invalid mark batch");
                json.put("ids", array);
            }
            body = json.toString();
        }
    }

    /**
     * An IOException that carries the HTTP status and the server's "code" string. load and submit
     * treat status 401 or 403 as a sign-out. code is empty when the error body was not JSON, and
     * callers then build "http_<status>".
     */
    private static final class Failure extends IOException {
        final int status;
        final String code;

        Failure(int status, String code) { this.status = status; this.code = code; }
    }

    /**
     * The root page that turns a rightward horizontal swipe into a back navigation. It intercepts
     * touches only after the direction thresholds below are met, so taps and vertical scrolling
     * pass through to the children.
     */
    private final class DragPage extends LinearLayout {
        boolean dragging, possible;
        float startX, startY;

        DragPage() { super(activity); }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    animate().cancel();
                    startX = event.getRawX();
                    startY = event.getRawY();
                    dragging = false;
                    // A swipe is possible only when all of these hold: the host has reported a
                    // backdrop, the cookie still matches the session, no mark-read attempt exists,
                    // the screen is neither returning nor settling and is in the foreground, and
                    // the touch did not start on a clickable descendant.
                    possible = backgroundReady && safeScope() && memory.attempt == null
                            && !returning && !settling && foreground
                            && !NativeNotificationsScreen.this.interactive(this, event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (event.getPointerCount() > 1) {
                        possible = false;
                        break;
                    }
                    if (!possible) break;
                    // 水平滑动必须赢得竞争，纵向历史滚动不能被抢走。
                    float dx = event.getRawX() - startX;
                    float dy = Math.abs(event.getRawY() - startY);
                    // Gives up on leftward travel past 10dp, or on vertical travel past 10dp that
                    // is at least the horizontal travel. Dragging starts at 12dp rightward with at
                    // least 1.4 times the vertical travel. For example, dx=15 and dy=8 start a
                    // drag (15 ≥ 11.2), while dx=12 and dy=11 keep waiting (12 < 15.4).
                    if (dx < -dp(10) || dy > dp(10) && dy >= dx) {
                        possible = false;
                    } else if (dx >= dp(12) && dx >= dy * 1.4f) {
                        dragging = true;
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    possible = false;
                    break;
                default:
                    // Pointer-down and pointer-up events for extra fingers land here, and a second
                    // finger cancels the gesture.
                    if (event.getPointerCount() > 1) possible = false;
                    break;
            }
            return dragging;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // dx is clamped at zero, so the page never moves left. The translation is capped at
            // the page width.
            if (!dragging) return super.onTouchEvent(event);
            float dx = Math.max(0f, event.getRawX() - startX);
            float dy = Math.abs(event.getRawY() - startY);
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1)
                setTranslationX(Math.min(getWidth(), dx));
            else if ((event.getActionMasked() == MotionEvent.ACTION_UP
                    || event.getActionMasked() == MotionEvent.ACTION_CANCEL)
                    || event.getPointerCount() > 1) {
                // Completes only on a single-finger UP with at least 68dp rightward travel and at
                // least 1.5 times the vertical travel. For example, 80dp right with 40dp vertical
                // completes (80 ≥ 60), while 80dp with 60dp springs back (80 < 90). CANCEL or
                // extra fingers always spring back over 190ms, or instantly when animations are
                // disabled.
                boolean complete = event.getActionMasked() == MotionEvent.ACTION_UP
                        && event.getPointerCount() == 1
                        && dx >= dp(68) && dx >= dy * 1.5f;
                dragging = false;
                possible = false;
                if (complete) back();
                else animate().translationX(0f)
                        .setDuration(ValueAnimator.areAnimatorsEnabled() ? 190 : 0)
                        .setInterpolator(easing).start();
            }
            return true;
        }
    }

    final NativeNotificationsRoute route;
    private final int yellow, background, strong, muted, line;
    private final Activity activity;
    private final Uri origin;
    private final Listener listener;
    private final Typeface font;
    /**
     * Controls keyed by id: "back", "retry", "read-all", "group:<g>", "notice:<id>", "more" and
     * "sign-in". paint keeps only back and retry between rebuilds. restorePosition looks up the
     * saved focus id here.
     */
    private final Map<String, View> controls = new LinkedHashMap<>();
    /**
     * Each executor runs one task at a time, so loads queue behind one another and writes
     * likewise. close interrupts reads with shutdownNow but lets a queued write run with shutdown.
     */
    private final ExecutorService reads = Executors.newSingleThreadExecutor(),
            writes = Executors.newSingleThreadExecutor();
    /**
     * Connections of non-detached requests only. pause, awaitReturn, selectGroup, submit and close
     * disconnect them to abort reads in flight.
     */
    private final Set<HttpURLConnection> reading = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private final LinearLayout page, head, body, footer;
    private final ScrollView scroll;
    private final TextView feedback, retry;
    private final Memory memory;
    private final PathInterpolator easing = new PathInterpolator(0.22f, 0.74f, 0.24f, 1f);
    /**
     * stateNotice is the debounced publish used after scrolling. poll reloads quietly every 5
     * seconds. It skips the load while an attempt exists or the body holds focus, so a repaint
     * cannot pull focus away, but it reschedules either way. Its early return ends the loop until
     * activate, refresh or returnKept posts it again.
     */
    private final Runnable stateNotice = this::publishState, memoryChanged = this::memoryUpdated,
            poll = new Runnable() { public void run() {
                if (closed || !active || !foreground || returning) return;
                if (memory.attempt == null && !body.hasFocus()) load(false, true);
                postDelayed(this, 5_000);
            } };
    private Session session;
    /**
     * focus is the id of the last focused or clicked control, saved for restoring. problem is the
     * last error code, which paint turns into messages.
     */
    private String focus = "", problem = "";
    private NativeNotificationsData.State restore;
    /**
     * active is set by activate. loading is true while a read is queued. backgroundReady means the
     * host has drawn a backdrop. restoring covers reapplying saved scroll and focus. returning
     * lasts from awaitReturn until returnKept or returnFailed. settling lasts through the exit
     * slide. backPending records a back request made during a busy write.
     */
    private boolean active, loading, backgroundReady, restoring, returning, settling,
            backPending, foreground = true;
    private volatile boolean closed;
    /**
     * Both offsets are in dp (pixels divided by density). generation is incremented to invalidate
     * any read result still in flight.
     */
    private double offset, restoreOffset;
    private int generation;

    /**
     * Reuses the supplied Memory, or creates a fresh one, and points memory.changed at this
     * instance. A write that finishes after this view is replaced therefore repaints the newest
     * screen. restore is a saved state, applied on the first successful load if its identity
     * matches.
     */
    NativeNotificationsScreen(Activity activity, Uri origin, NativeNotificationsRoute route,
            NativeNotificationsData.State restore, Memory memory, Listener listener) {
        super(activity);
        this.activity = activity;
        this.origin = origin;
        this.route = route;
        this.restore = restore;
        this.listener = listener;
        this.memory = memory != null ? memory : new Memory();
        this.memory.changed = memoryChanged;
        // Android does not save this hierarchy's view state. Scroll and focus travel through
        // Listener snapshots instead.
        setSaveEnabled(false);
        font = Typeface.createFromAsset(activity.getAssets(), "InterVariable.ttf");
        yellow = Color.rgb(252, 213, 53);
        // route.light picks the light or dark palette. The yellow accent is the same in both.
        background = Color.parseColor(route.light ? "#ffffff" : "#181a20");
        strong = Color.parseColor(route.light ? "#1e2329" : "#ffffff");
        muted = Color.parseColor(route.light ? "#667080" : "#969eac");
        line = Color.parseColor(route.light ? "#eaecef" : "#303743");
        setBackgroundColor(background);

        page = new DragPage();
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(background);
        addView(page, new LayoutParams(-1, -1));

        head = row();
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setMinimumHeight(dp(52));
        head.setPadding(dp(8), dp(3), dp(16), dp(3));
        page.addView(head, new LinearLayout.LayoutParams(-1, -2));
        FrameLayout back = new FrameLayout(activity);
        back.addView(icon("no1_thread_main_back", strong), new FrameLayout.LayoutParams(dp(20), dp(20), Gravity.CENTER));
        bind(back, "back", copy("\u8fd4\u56de", "Back"), this::back);
        head.addView(back, new LinearLayout.LayoutParams(dp(44), dp(44)));
        TextView title = text(copy("\u5e73\u53f0\u901a\u77e5", "Notifications"), 17, 700, strong, 23);
        if (Build.VERSION.SDK_INT >= 28) title.setAccessibilityHeading(true);
        head.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        TextView refresh = button(copy("\u5237\u65b0", "Refresh"), false);
        bind(refresh, "retry", copy("\u5237\u65b0\u901a\u77e5", "Refresh notifications"), () -> load(false, false));
        head.addView(refresh, new LinearLayout.LayoutParams(-2, dp(44)));

        scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        body = column();
        body.setPadding(dp(16), dp(16), dp(16), dp(24));
        scroll.addView(body, new FrameLayout.LayoutParams(-1, -2));
        page.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        // Records the scroll offset in dp and publishes state 120ms after the last scroll change.
        // It is ignored while restoring, so the programmatic scroll cannot overwrite the restore
        // target.
        scroll.setOnScrollChangeListener((view, x, y, oldX, oldY) -> {
            if (restoring) return;
            offset = (double) y / getResources().getDisplayMetrics().density;
            removeCallbacks(stateNotice);
            postDelayed(stateNotice, 120);
        });
        // Any finger down cancels a pending restore, so user scrolling wins. Returning true while
        // returning consumes the touch and blocks scrolling during navigation.
        scroll.setOnTouchListener((view, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                restoring = false;
                this.restore = null;
            }
            return returning;
        });
        footer = column();
        footer.setPadding(dp(16), dp(5), dp(16), dp(10));
        feedback = text("", 13, 400, muted, 20);
        // Live region 1 is polite, so screen readers announce footer messages as they change.
        feedback.setAccessibilityLiveRegion(1);
        footer.addView(feedback, new LinearLayout.LayoutParams(-1, -2));
        retry = button(copy("\u91cd\u8bd5", "Retry"), false);
        retry.setOnClickListener(view -> load(false, false));
        footer.addView(retry, new LinearLayout.LayoutParams(-1, -2));
        page.addView(footer, new LinearLayout.LayoutParams(-1, -2));
        notice(copy("\u6b63\u5728\u52a0\u8f7d\u901a\u77e5\u2026", "Loading notifications\u2026"), false);
    }

    /** Repaints when route memory changes while this screen is shown. */
    private void memoryUpdated() {
        if (closed || !active || !foreground || returning) return;
        paint();
        notice(memory.notice, false);
    }

    /**
     * The host keeps the returned object and passes it to the next instance's constructor.
     */
    public Memory retain() { return memory; }

    @Override
    public void activate() {
        // Safe to call again: only the first call starts the initial load and the poll.
        if (closed || active) return;
        active = true;
        load(false, false);
        postDelayed(poll, 5_000);
    }

    @Override
    public void refresh() {
        // Skips the reload while a write is busy. It removes the poll before posting it, so
        // repeated calls never stack two poll loops.
        foreground = true;
        if (!closed && active && !returning && !busy()) load(false, false);
        removeCallbacks(poll);
        postDelayed(poll, 5_000);
    }

    @Override
    public void pause() {
        // Incrementing generation discards late read results. Clearing loading lets the next load
        // start. Reads in flight are disconnected, while writes carry on because they are
        // detached.
        foreground = false;
        generation++;
        loading = false;
        backgroundReady = false;
        page.animate().cancel();
        page.setTranslationX(0f);
        setBackgroundColor(background);
        removeCallbacks(poll);
        for (HttpURLConnection connection : reading) connection.disconnect();
        publishState();
    }

    @Override
    public void close() {
        // Interrupts reads but lets a queued write finish. It detaches memory.changed only if the
        // hook is still this instance's, so a newer screen's hook survives.
        if (closed) return;
        closed = true;
        generation++;
        removeCallbacks(poll);
        removeCallbacks(stateNotice);
        page.animate().cancel();
        animate().cancel();
        for (HttpURLConnection connection : reading) connection.disconnect();
        reads.shutdownNow();
        writes.shutdown();
        if (memory.changed == memoryChanged) memory.changed = null;
        session = null;
        restore = null;
    }

    @Override
    public void fontScaleChanged() {
        NativeAccountScreen.refreshTextMetrics(this);
        reflow();
    }

    @Override
    public void reflow() {
        // Reapplies the saved scroll position after the relayout pass, which could otherwise move
        // it.
        int y = scroll.getScrollY();
        page.requestLayout();
        post(() -> { if (!closed) scroll.scrollTo(0, y); });
    }

    @Override
    public boolean back() {
        // While a write is busy, back is deferred through backPending, and submit's completion
        // performs it once the write succeeds. While returning, back acts as Cancel and sends
        // "refresh".
        if (busy()) {
            backPending = true;
            notice(copy("\u6b63\u5728\u6807\u8bb0\u5df2\u8bfb\uff0c\u8bf7\u7b49\u5f85\u672c\u6b21\u7ed3\u679c\u3002",
                    "Marking notifications as read. Wait for this result."), false);
        } else action(returning ? "refresh" : "back", null, null, null);
        return true;
    }

    @Override
    public void awaitReturn(String action) {
        returning = true;
        generation++;
        loading = false;
        removeCallbacks(poll);
        for (HttpURLConnection connection : reading) connection.disconnect();
        enabled(body, false);
        enabled(head, false);
        notice(copy("\u6b63\u5728\u51c6\u5907\u9875\u9762\u2026", "Preparing page\u2026"), false);
        retry.setText(copy("\u53d6\u6d88", "Cancel"));
        retry.setVisibility(VISIBLE);
        retry.setOnClickListener(view -> action("refresh", null, null, null));
    }

    @Override
    public void returnKept() {
        if (closed) return;
        settling = false;
        returning = false;
        backgroundReady = false;
        setTranslationX(0f);
        page.setTranslationX(0f);
        setBackgroundColor(background);
        enabled(head, true);
        retry.setText(copy("\u91cd\u8bd5", "Retry"));
        paint();
        load(false, false);
        removeCallbacks(poll);
        postDelayed(poll, 5_000);
    }

    @Override
    public void returnFailed(Runnable retryAction) {
        if (closed) return;
        settling = false;
        returning = false;
        enabled(head, true);
        retry.setText(copy("\u91cd\u8bd5", "Retry"));
        paint();
        notice(copy("\u6682\u65f6\u65e0\u6cd5\u6253\u5f00\uff0c\u8bf7\u91cd\u8bd5\u3002",
                "Could not open this page. Retry."), true);
        retry.setOnClickListener(view -> retryAction.run());
    }

    @Override
    public void finishReturn(boolean accepted, Runnable finish) {
        settling = true;
        page.animate().cancel();
        setTranslationX(getTranslationX() + page.getTranslationX());
        page.setTranslationX(0f);
        animate().translationX(accepted ? -getWidth() : getWidth())
                .setDuration(ValueAnimator.areAnimatorsEnabled() ? 220 : 0)
                .setInterpolator(easing).withEndAction(finish).start();
    }

    /**
     * The host reports a backdrop behind this view. This enables the swipe gesture and lets
     * refreshBackdrop make the background transparent.
     */
    public void backgroundRefreshed() {
        if (closed || !foreground || returning) return;
        backgroundReady = true;
        refreshBackdrop();
    }

    /**
     * True only while the write thread runs. An ambiguous attempt stays in memory with busy=false.
     */
    private boolean busy() { return memory.attempt != null && memory.attempt.busy; }

    /**
     * True when the loaded session still belongs to the current WebView cookie.
     */
    private boolean safeScope() {
        return session != null && session.actor.cookie.equals(cookie());
    }

    private boolean customer() { return session != null && !session.actor.account.isEmpty(); }

    /**
     * The background is transparent only under the same conditions that allow a swipe, revealing
     * the host's backdrop while dragging.
     */
    private void refreshBackdrop() {
        setBackgroundColor(backgroundReady && safeScope() && memory.attempt == null
                ? Color.TRANSPARENT : background);
    }

    /**
     * For example, history with group "support" and limit 25 gives
     * "/api/ops/notifications?group=support&limit=25", and a non-empty before adds a cursor.
     * Non-history feeds ignore every argument.
     */
    private static String requestPath(boolean history, String group, String before, int limit) {
        if (!history) return "/api/ops/notifications";
        Uri.Builder builder = Uri.parse("/api/ops/notifications").buildUpon()
                .appendQueryParameter("group", group)
                .appendQueryParameter("limit", String.valueOf(limit));
        if (before != null && !before.isEmpty()) builder.appendQueryParameter("before", before);
        return builder.toString();
    }

    /**
     * Sends only a Cookie header, because the Identity has an empty account. json rejects the
     * request if the cookie changed before it was sent.
     */
    private Session identity(String cookie, boolean writeScope) throws IOException, JSONException {
        return new Session(json("/api/ops/session", "GET", new NativeContactScreen.Identity("", "", cookie, false), null, writeScope), cookie);
    }

    /**
     * Checks the cookie first, which avoids a network call when it has already changed. It then
     * re-reads the session and requires the same actor and, for signed-in users, that
     * notifications are still available. Callers run it after fetching, so data that spans a
     * sign-out or sign-in is discarded.
     */
    private void verify(Session expected, boolean writeScope) throws IOException, JSONException {
        if (!expected.actor.cookie.equals(cookie())) throw new Failure(401, "sign_in_required");
        Session actual = identity(expected.actor.cookie, writeScope);
        if (!expected.actor.same(actual.actor)) throw new Failure(401, "sign_in_required");
        if (!expected.actor.account.isEmpty() && !actual.available)
            throw new Failure(503, "notifications_unavailable");
    }

    /**
     * Drops everything tied to the identity, including the shared Memory, and resets scroll, focus
     * and the backdrop.
     */
    private void clearPrivate() {
        session = null;
        memory.clear();
        restore = null;
        restoring = false;
        offset = 0;
        focus = "";
        backgroundReady = false;
        setBackgroundColor(background);
    }

    /** Assembles the exact page prefix without accepting mutable cursor chains. */
    private NativeNotificationsData.Page prefix(Session owner, String group,
            NativeNotificationsData.Page loaded, NativeNotificationsData.Page old, int byMeasurement,
            boolean writeScope) throws IOException, JSONException {
        NativeNotificationsData.Page result = loaded == null ? NativeNotificationsData.Page.parse(
                json(requestPath(owner.history, group, null, 25), "GET", owner.actor, null, writeScope),
                owner.history, "") : loaded;
        if (!owner.history) return result;
        Set<String> previous = new HashSet<>();
        if (old != null) for (NativeNotificationsData.Row row : old.rows) previous.add(row.id);
        int newRows = 0;
        for (NativeNotificationsData.Row row : result.rows) if (!previous.contains(row.id)) newRows++;
        int desired = Math.max(byMeasurement, old == null ? 25 : old.rows.size() + newRows);
        while (result.next != null && result.rows.size() < desired) {
            String cursor = result.next;
            NativeNotificationsData.Page next = NativeNotificationsData.Page.parse(json(
                    requestPath(true, group, cursor, Math.min(100, Math.max(25, desired - result.rows.size()))),
                    "GET", owner.actor, null, writeScope), true, cursor);
            // Every page must carry the first page's revision. A change mid-walk aborts, so rows
            // from two snapshots never merge.
            if (!next.revision.equals(result.revision))
                throw new IOException("History changed during refresh");
            // A cursor that repeats, or an empty page that still has a next cursor, would loop
            // forever, so it is rejected as malformed.
            if (next.next != null && (next.next.equals(cursor) || next.rows.isEmpty()))
                throw new JSONException("Nonadvancing history");
            result = append(result, next);
        }
        return result;
    }

    /**
     * Concatenates two pages. An announcement row from the old page survives only if the next page
     * carries the same announcement id. A duplicate id across pages throws. Counts, revision and
     * through come from the old page; the cursor and announcement come from the new one.
     */
    private NativeNotificationsData.Page append(NativeNotificationsData.Page old,
            NativeNotificationsData.Page next) throws JSONException {
        List<NativeNotificationsData.Row> rows = new ArrayList<>();
        Set<String> identifiers = new HashSet<>();
        for (NativeNotificationsData.Row row : old.rows) {
            if (row.announcement != null && (next.announcement == null
                    || !row.id.equals(next.announcement.id))) continue;
            rows.add(row);
            identifiers.add(row.id);
        }
        for (NativeNotificationsData.Row row : next.rows) {
            if (!identifiers.add(row.id)) throw new JSONException("Duplicate history page");
            rows.add(row);
        }
        return new NativeNotificationsData.Page(rows, old.unread, old.total, old.revision,
                next.next, old.through, next.announcement, old.history);
    }

    /**
     * append=true fetches the next history page, and quiet suppresses the loading notice and
     * unchanged repaints. A call is ignored while another load runs, while a write is busy, or
     * when there is nothing to append. token and cookie capture the request's context for the
     * UI-thread check.
     */
    private void load(boolean append, boolean quiet) {
        if (closed || returning || !active || !foreground || loading || busy()
                || append && (memory.page == null || memory.page.next == null)) return;
        loading = true;
        int token = ++generation;
        String cookie = cookie(), requestGroup = memory.group;
        NativeNotificationsData.Page old = memory.page;
        // A cookie change since the session was loaded clears private data before any request, so
        // old rows never appear next to a new identity.
        if (session != null && !session.actor.cookie.equals(cookie)) clearPrivate();
        if (!quiet) notice(copy(append ? "\u6b63\u5728\u52a0\u8f7d\u2026" : "\u6b63\u5728\u52a0\u8f7d\u901a\u77e5\u2026",
                append ? "Loading\u2026" : "Loading notifications\u2026"), false);
        reads.execute(() -> {
            Session actor = null;
            NativeNotificationsData.Page page = null;
            NativeNotificationsData.Announcement notice = null;
            String code = "";
            String scope = "all";
            boolean signOut = false;
            try {
                actor = identity(cookie, false);
                // Only an identity that matches Memory keeps the requested group and the old page
                // as a base. Any other identity starts over from "all" with no base.
                scope = memory.matches(actor.actor) ? requestGroup : "all";
                NativeNotificationsData.Page base = memory.matches(actor.actor) ? old : null;
                // Signed-out users fetch the public notices with no identity headers. A signed-in
                // user whose notification feature is off fails with 503.
                if (actor.actor.account.isEmpty()) notice = NativeNotificationsData.Announcement.parse(
                        json("/api/ops/notices", "GET", null, null, false));
                else if (!actor.available) throw new Failure(503, "notifications_unavailable");
                else if (append && base != null && actor.history) {
                    NativeNotificationsData.Page history = NativeNotificationsData.Page.parse(json(
                            requestPath(true, scope, base.next, 25), "GET", actor.actor, null, false),
                            true, base.next);
                    // If the revision is unchanged, the new page is simply appended. If the
                    // history changed, the prefix is rebuilt to at least the row count the user
                    // was about to see; for example, 25 base rows plus 25 new rows rebuild 50.
                    page = history.revision.equals(base.revision) ? append(base, history)
                            : prefix(actor, scope, null, base, base.rows.size() + history.rows.size(), false);
                } else page = prefix(actor, scope, null, base, 25, false);
                verify(actor, false);
            } catch (Failure failure) {
                // 401 and 403 mean the session ended. Other codes keep the current identity.
                signOut = failure.status == 401 || failure.status == 403;
                code = failure.code.isEmpty() ? "http_" + failure.status : failure.code;
            } catch (IOException | JSONException failure) {
                code = "unavailable";
            }
            Session done = actor;
            NativeNotificationsData.Page result = page;
            NativeNotificationsData.Announcement publicNotice = notice;
            String reason = code;
            String finalGroup = scope;
            boolean logout = signOut;
            post(() -> {
                // The result is dropped if the screen is retired or returning, if a newer load or
                // write bumped generation, or if the cookie changed during the request. loading is
                // cleared before the cookie check, so the next load can still start.
                if (closed || !foreground || returning || token != generation) return;
                loading = false;
                if (!cookie.equals(cookie())) return;
                if (logout) {
                    clearPrivate();
                    problem = "sign_in_required";
                    paint();
                    notice(errorMessage(problem), false);
                    publishState();
                    return;
                }
                // The session fetch itself failed. Existing memory stays as it is and the footer
                // offers a retry.
                if (done == null) {
                    problem = reason;
                    paint();
                    notice(errorMessage(problem), true);
                    return;
                }
                // A different identity resets scroll, focus and swipe readiness, and memory.bind
                // wipes data cached for other identities.
                boolean sameSession = session != null && session.actor.same(done.actor);
                if (session != null && !sameSession) backgroundReady = false;
                memory.bind(done.actor);
                session = done;
                memory.group = finalGroup;
                if (!sameSession) {
                    offset = 0;
                    focus = "";
                }
                // A saved restore is applied once, and only if it matches the loaded identity. It
                // is discarded either way.
                if (restore != null) {
                    if (restore.matches(session.actor)) {
                        focus = restore.focus;
                        restoreOffset = restore.scroll;
                        restoring = true;
                    }
                    restore = null;
                }
                boolean changed = false;
                problem = reason;
                if (reason.isEmpty()) {
                    if (customer()) {
                        // changed tracks whether anything differs, so a quiet poll that returns
                        // identical data does not rebuild the body and disturb scrolling or focus.
                        changed = !result.same(memory.page);
                        memory.page = result;
                        memory.publicNotice = null;
                    } else {
                        changed = (memory.publicNotice == null) ? publicNotice != null
                                : !memory.publicNotice.same(publicNotice);
                        memory.publicNotice = publicNotice;
                        memory.page = null;
                    }
                    memory.stale = false;
                } else memory.stale = memory.page != null;
                if (!quiet || !sameSession || changed || !reason.isEmpty()) paint();
                refreshBackdrop();
                restorePosition();
                if (!quiet || !reason.isEmpty()) notice(reason.isEmpty() ? memory.notice : errorMessage(reason),
                        !reason.isEmpty());
                publishState();
            });
        });
    }

    /**
     * Ignores unknown groups, the current group and any change while an attempt exists. It cancels
     * the load in flight and drops the page, because the history cursors are per group.
     */
    private void selectGroup(String group) {
        if (!NativeNotificationsData.group(group) || memory.group.equals(group)
                || memory.attempt != null) return;
        generation++;
        loading = false;
        for (HttpURLConnection connection : reading) connection.disconnect();
        memory.group = group;
        memory.page = null;
        memory.stale = false;
        memory.notice = "";
        offset = 0;
        focus = "group:" + group;
        paint();
        scroll.scrollTo(0, 0);
        load(false, false);
        publishState();
    }

    /**
     * Read rows and signed-out taps navigate at once. An unread row is marked read first, and
     * submit navigates only after the server confirms it.
     */
    private void open(NativeNotificationsData.Row row) {
        if (memory.attempt != null || !safeScope()) return;
        if (!customer() || row.read) navigateRow(row, memory.group);
        else begin(row);
    }

    /**
     * A null row means mark all, which is refused when nothing is unread or the page is stale. The
     * attempt is stored in Memory before the request starts.
     */
    private void begin(NativeNotificationsData.Row row) {
        if (!customer() || !safeScope() || memory.attempt != null || memory.page == null
                || !session.available || row == null
                && (memory.page.unread == 0 || memory.stale)) return;
        try {
            Attempt value = new Attempt(session, memory.group, memory.page, row);
            // 持久意图创建后再发起请求。
            memory.attempt = value;
            submit(value);
        } catch (JSONException failure) {
            notice(copy("\u672a\u80fd\u6807\u8bb0\u5df2\u8bfb\uff0c\u8bf7\u5237\u65b0\u540e\u91cd\u8bd5\u3002",
                    "Could not mark notifications as read. Refresh and retry."), false);
        }
    }

    /**
     * Runs only for the session that created the attempt. It cancels reads so that a load cannot
     * overwrite the page mid-write, and paint then disables the body while busy.
     */
    private void submit(Attempt attempt) {
        if (closed || returning || attempt == null || attempt.busy || session == null
                || !session.actor.same(attempt.owner.actor) || !memory.matches(attempt.owner.actor)) return;
        generation++;
        loading = false;
        for (HttpURLConnection connection : reading) connection.disconnect();
        attempt.busy = true;
        backPending = false;
        paint();
        refreshBackdrop();
        notice(copy("\u6b63\u5728\u6807\u8bb0\u5df2\u8bfb\u2026", "Marking as read\u2026"), false);
        writes.execute(() -> {
            // sent: the write may have reached the server; settled: a sign-out after the write is definite.
            boolean sent = false, settled = false, ambiguous = false, signOut = false;
            String code = "";
            Set<String> ids = new HashSet<>();
            NativeNotificationsData.Page result = null;
            boolean stale = false;
            try {
                // Runs with writeScope true (detached), so the request survives pause. sent
                // becomes true just before the PUT, because from then on the server may have
                // applied the change.
                verify(attempt.owner, true);
                sent = true;
                JSONObject value = json(attempt.path, "PUT", attempt.owner.actor, attempt.body, true);
                NativeNotificationsData.Page saved =
                        NativeNotificationsData.Page.parse(value, attempt.history, "");
                // For non-history feeds, the acknowledged ids are the requested rows that come
                // back marked read. History feeds get them from
                // NativeNotificationsData.acknowledgements.
                if (!attempt.history) {
                    for (NativeNotificationsData.Row row : saved.rows)
                        if (attempt.ids.contains(row.id) && row.read) ids.add(row.id);
                } else ids = NativeNotificationsData.acknowledgements(value, attempt.ids);
                verify(attempt.owner, true);
                // The write has already happened, so a failure while rebuilding the prefix falls
                // back to a merged page marked stale. Only 401 and 403 propagate, as a settled
                // sign-out.
                try {
                    result = prefix(attempt.owner, attempt.group, saved, attempt.snapshot,
                            attempt.snapshot.rows.size(), true);
                    verify(attempt.owner, true);
                } catch (Failure failure) {
                    if (failure.status == 401 || failure.status == 403) {
                        settled = true;
                        throw failure;
                    }
                    stale = true;
                    result = fallback(attempt, saved, ids);
                } catch (IOException | JSONException failure) {
                    stale = true;
                    result = fallback(attempt, saved, ids);
                }
            } catch (Failure failure) {
                code = failure.code.isEmpty() ? "http_" + failure.status : failure.code;
                // A result is ambiguous when the write may have been applied: it was sent and the
                // status is not a definite client error. For example, 400 clears the attempt,
                // while 503, 408, 429 or an IOException after sending keep it for retry.
                ambiguous = sent && !settled && (failure.status < 400 || failure.status >= 500
                        || failure.status == 408 || failure.status == 429);
                signOut = failure.status == 401 || failure.status == 403;
                if (failure.status == 401 || failure.status == 403) result = null;
            } catch (IOException | JSONException failure) {
                ambiguous = sent;
                code = "unknown_result";
            }
            boolean ok = code.isEmpty() && result != null;
            // Mark all counts as clicked on any success. For a single row, the clicked id must be
            // among the acknowledged ids; attempt.clicked is null only when all is true.
            boolean clicked = ok && (attempt.all || ids.contains(attempt.clicked.id));
            NativeNotificationsData.Page next = result;
            boolean partial = stale;
            boolean openAfterSave = clicked;
            boolean pending = ambiguous;
            boolean logout = signOut;
            // Memory is updated even if this view has since closed. Only the repaint part checks
            // closed.
            activity.runOnUiThread(() -> {
                attempt.busy = false;
                attempt.unknown = pending;
                // A result for an identity that Memory no longer holds is ignored.
                if (!memory.matches(attempt.owner.actor)) return;
                // A sign-out, or a cookie change during the write, wipes Memory even when this
                // view is closed.
                if (logout || !attempt.owner.actor.cookie.equals(cookie())) {
                    memory.clear();
                    if (closed) return;
                    clearPrivate();
                    problem = "sign_in_required";
                    paint();
                    notice(errorMessage(problem), false);
                    publishState();
                    return;
                }
                // An ambiguous attempt stays in Memory, so paint offers a retry of exactly the
                // same body.
                if (!pending) memory.attempt = null;
                if (ok && next != null) {
                    memory.page = next;
                    memory.stale = partial;
                    // If the clicked row was not acknowledged, navigation is skipped and the
                    // footer asks the user to refresh.
                    memory.notice = openAfterSave ? ""
                            : copy("\u6b64\u901a\u77e5\u5f53\u524d\u4e0d\u53ef\u67e5\u770b\uff0c\u8bf7\u5237\u65b0\u3002",
                                    "This notification is no longer available. Refresh.");
                    if (partial && openAfterSave) memory.notice = copy("\u5df2\u6807\u8bb0\u5df2\u8bfb\uff0c\u8f83\u65e9\u901a\u77e5\u6682\u65f6\u65e0\u6cd5\u5237\u65b0\u3002",
                            "Marked as read. Earlier notifications could not refresh.");
                } else memory.notice = copy(pending
                        ? "\u6807\u8bfb\u7ed3\u679c\u5c1a\u672a\u786e\u8ba4\uff0c\u8bf7\u91cd\u8bd5\u539f\u64cd\u4f5c\u3002"
                        : "\u672a\u80fd\u6807\u8bb0\u5df2\u8bfb\uff0c\u8bf7\u91cd\u8bd5\u3002",
                        pending ? "The read result is not confirmed. Retry the original action."
                                : "Could not mark notifications as read. Try again.");
                // When this view cannot show the result, memory.changed hands it to the attached
                // screen's memoryUpdated, which may belong to another instance.
                if (closed || session == null || !session.actor.same(attempt.owner.actor)
                        || !foreground || returning) {
                    if (memory.changed != null) memory.changed.run();
                    return;
                }
                problem = "";
                paint();
                refreshBackdrop();
                notice(memory.notice, false);
                // A back request made during the write proceeds only after success. A failure
                // keeps the user on the screen with the message.
                if (ok && backPending) {
                    backPending = false;
                    action("back", null, null, null);
                    return;
                }
                backPending = false;
                publishState();
                if (ok && openAfterSave && attempt.clicked != null) navigateRow(attempt.clicked, attempt.group);
            });
        });
    }

    /**
     * Merges a page after a failed refresh. Saved rows come first, then snapshot rows the saved
     * page lacks, minus stale announcements and rows that were requested but not acknowledged. For
     * example, with ids {a,b} and only a confirmed, a missing row b is dropped. Mark all marks
     * every kept snapshot row read.
     */
    private NativeNotificationsData.Page fallback(Attempt attempt, NativeNotificationsData.Page saved,
            Set<String> confirmedIds) {
        List<NativeNotificationsData.Row> rows = new ArrayList<>(saved.rows);
        Set<String> identifiers = new HashSet<>();
        for (NativeNotificationsData.Row row : rows) identifiers.add(row.id);
        for (NativeNotificationsData.Row row : attempt.snapshot.rows) {
            if (!identifiers.contains(row.id)
                    && (row.announcement == null
                    || saved.announcement != null && row.id.equals(saved.announcement.id))
                    && (!attempt.ids.contains(row.id) || confirmedIds.contains(row.id)))
                rows.add(attempt.all || confirmedIds.contains(row.id) ? row.marked() : row);
        }
        return new NativeNotificationsData.Page(rows, saved.unread, saved.total, attempt.snapshot.revision,
                saved.next, saved.through, saved.announcement, saved.history);
    }

    /**
     * open-notice carries the group and row.pageBefore so the host can find the row again.
     */
    private void navigateRow(NativeNotificationsData.Row row, String group) {
        if (row.announcement != null) action("open-announcement", row.id, null, null);
        else action("open-notice", row.id, group, row.pageBefore);
    }

    /**
     * Rebuilds the whole body each time and prunes the control registry to back and retry. The
     * scroll position is reapplied after layout unless a restore is running.
     */
    private void paint() {
        if (closed || returning) return;
        int scrollY = scroll.getScrollY();
        body.removeAllViews();
        for (String id : new ArrayList<>(controls.keySet()))
            if (!id.equals("back") && !id.equals("retry")) controls.remove(id);
        if (!route.announcementId.isEmpty()) paintAnnouncement();
        else paintFeed();
        // The retry control is added after the body is disabled, so it stays usable. A busy write
        // then disables everything again, and bind's click handler also ignores taps while busy.
        if (memory.attempt != null) {
            enabled(body, false);
            note(copy("\u539f\u6807\u8bfb\u64cd\u4f5c\u5c1a\u672a\u786e\u8ba4\uff0c\u539f\u901a\u77e5\u6216\u5feb\u7167\u5df2\u4fdd\u7559\u3002",
                    "The original read operation is not confirmed. Its notification or snapshot is retained."));
            control(copy("\u91cd\u8bd5\u539f\u6807\u8bfb\u64cd\u4f5c", "Retry original read operation"),
                    "read-all", false, () -> submit(memory.attempt));
            if (busy()) enabled(body, false);
        }
        scroll.post(() -> { if (!closed && !restoring) scroll.scrollTo(0, scrollY); });
    }

    /**
     * Used when the route targets one announcement. The item comes from the customer's page or
     * from the public notice. Index 0 of title and detail is Chinese and index 1 is English.
     */
    private void paintAnnouncement() {
        NativeNotificationsData.Announcement item = customer() && memory.page != null
                ? memory.page.announcement : memory.publicNotice;
        if (item == null || !item.id.equals(route.announcementId)) {
            note(problem.isEmpty() ? copy(loading ? "\u6b63\u5728\u52a0\u8f7d\u901a\u77e5\u2026"
                    : "\u6b64\u516c\u544a\u5f53\u524d\u4e0d\u53ef\u67e5\u770b\u3002",
                    loading ? "Loading notifications\u2026" : "This notice is currently unavailable.")
                    : errorMessage(problem));
            return;
        }
        TextView title = text(item.title[route.chinese ? 0 : 1], 18, 680, strong, 25);
        if (Build.VERSION.SDK_INT >= 28) title.setAccessibilityHeading(true);
        add(body, title, 0);
        add(body, text(item.detail[route.chinese ? 0 : 1], 13, 400, muted, 20), 14);
    }

    /**
     * Without a session it shows only a status, plus sign-in after an expiry. Customers get an
     * unread toolbar. Signed-out users see the public notice only under "all" or "system". Rows
     * are filtered by group on the client, and history feeds add a count and "load more".
     */
    private void paintFeed() {
        if (session == null) {
            note(copy(loading ? "\u6b63\u5728\u52a0\u8f7d\u901a\u77e5\u2026"
                    : problem.equals("sign_in_required") ? "\u767b\u5f55\u4f1a\u8bdd\u5df2\u5931\u6548\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55\u3002"
                    : "\u6682\u65f6\u65e0\u6cd5\u52a0\u8f7d\u901a\u77e5\u3002", loading ? "Loading notifications\u2026"
                    : problem.equals("sign_in_required") ? "Your session expired. Sign in again."
                    : "Could not load notifications."));
            if (problem.equals("sign_in_required")) control(copy("\u767b\u5f55", "Sign in"),
                    "sign-in", false, () -> action("sign-in", null, null, null));
            return;
        }
        NativeNotificationsData.Page currentPage = memory.page;
        boolean useful = !customer() || currentPage != null;
        if (customer() && currentPage != null) {
            LinearLayout toolbar = row();
            toolbar.setGravity(Gravity.CENTER_VERTICAL);
            TextView unread = text(copy(currentPage.unread + " \u6761\u672a\u8bfb",
                    currentPage.unread + " unread"), 15, 650, strong, 22);
            unread.setAccessibilityLiveRegion(1);
            toolbar.addView(unread, new LinearLayout.LayoutParams(0, -2, 1));
            TextView all = button(copy("\u5168\u90e8\u5df2\u8bfb", "Mark all as read"), false);
            bind(all, "read-all", copy("\u5168\u90e8\u5df2\u8bfb", "Mark all as read"), () -> begin(null));
            // Disabled under the same conditions begin refuses: no unread rows, a stale page or a
            // pending attempt.
            all.setEnabled(currentPage.unread > 0 && !memory.stale && memory.attempt == null);
            toolbar.addView(all, new LinearLayout.LayoutParams(-2, -2));
            add(body, toolbar, 0);
        }
        if (useful) {
            Flow chips = new Flow();
            for (String group : new String[] {"all", "activity", "support", "chat", "system"}) {
                TextView chip = button(groupName(group), false);
                chip.setTextSize(12);
                chip.setTextColor(memory.group.equals(group) ? (route.light ? strong : yellow) : muted);
                chip.setBackground(shape(background, memory.group.equals(group) ? line : Color.TRANSPARENT, 8));
                chip.setSelected(memory.group.equals(group));
                bind(chip, "group:" + group, groupName(group), () -> selectGroup(group));
                chips.addView(chip, new ViewGroup.LayoutParams(-2, -2));
            }
            add(body, chips, 12);
        }
        if (!customer()) {
            note(copy("\u767b\u5f55\u540e\u53ef\u67e5\u770b\u4f60\u7684\u901a\u77e5\u3002",
                    "Sign in to view your notifications."));
            control(copy("\u767b\u5f55", "Sign in"), "sign-in", false, () -> action("sign-in", null, null, null));
            if (memory.publicNotice != null && (memory.group.equals("all") || memory.group.equals("system")))
                noticeRow(new NativeNotificationsData.Row(memory.publicNotice));
            return;
        }
        if (currentPage == null) {
            note(copy(loading ? "\u6b63\u5728\u52a0\u8f7d\u901a\u77e5\u2026"
                    : "\u6682\u65f6\u65e0\u6cd5\u52a0\u8f7d\u901a\u77e5\u3002",
                    loading ? "Loading notifications\u2026" : "Could not load notifications."));
            return;
        }
        if (memory.stale) note(copy("\u6682\u65f6\u65e0\u6cd5\u66f4\u65b0\u901a\u77e5\u3002", "Could not refresh notifications."));
        int rows = 0;
        // The group filter applies to loaded rows only; "all" shows every row.
        for (NativeNotificationsData.Row item : currentPage.rows) {
            if (!memory.group.equals("all") && !memory.group.equals(item.group)) continue;
            rows++;
            noticeRow(item);
        }
        if (rows == 0) {
            TextView empty = text(copy(memory.group.equals("all") ? "\u6682\u65e0\u901a\u77e5" : "\u6682\u65e0\u8be5\u7c7b\u901a\u77e5",
                    memory.group.equals("all") ? "No notifications yet" : "No notifications in this category"), 17, 650, strong, 24);
            add(body, empty, 20);
            if (memory.group.equals("support")) note(copy("\u5de5\u5355\u5f00\u59cb\u5904\u7406\u6216\u6536\u5230\u56de\u590d\u540e\uff0c\u66f4\u65b0\u4f1a\u663e\u793a\u5728\u8fd9\u91cc\u3002",
                    "Support updates appear here when review starts or a reply is sent."));
            if (memory.group.equals("activity")) note(copy("\u8ba2\u5355\u548c\u53d1\u5e03\u5ba1\u6838\u7684\u66f4\u65b0\u4f1a\u663e\u793a\u5728\u8fd9\u91cc\u3002",
                    "Order and listing review updates appear here."));
            if (!memory.group.equals("all")) control(copy("\u67e5\u770b\u5168\u90e8\u901a\u77e5", "View all notifications"),
                    "group:all", false, () -> selectGroup("all"));
        }
        // Compares loaded rows with the server total, for example "25 of 80 notifications".
        if (currentPage.history) {
            TextView count = text(copy("\u5df2\u663e\u793a " + currentPage.rows.size() + " / " + currentPage.total + " \u6761",
                    currentPage.rows.size() + " of " + currentPage.total + " notifications"), 12, 400, muted, 18);
            count.setGravity(Gravity.CENTER);
            add(body, count, 18);
            if (currentPage.next != null)
                control(copy("\u52a0\u8f7d\u66f4\u65e9\u901a\u77e5", "Load earlier notifications"),
                        "more", false, () -> load(true, false));
        }
    }

    /**
     * Support rows draw InfoGlyph, and other groups use named drawables. The unread dot and the
     * unread suffix in the content description appear only for signed-in users.
     */
    private void noticeRow(NativeNotificationsData.Row item) {
        LinearLayout entry = row();
        entry.setGravity(Gravity.CENTER_VERTICAL);
        entry.setPadding(0, dp(10), 0, dp(10));
        entry.setMinimumHeight(dp(66));
        entry.addView(item.group.equals("support") ? new InfoGlyph() : icon(
                item.group.equals("chat") ? "no1_home_header_bell"
                        : item.group.equals("system") ? "no1_me_shield_check" : "no1_me_clipboard_list",
                route.light ? strong : yellow), new LinearLayout.LayoutParams(dp(20), dp(20)));
        LinearLayout text = column();
        text.addView(text(item.title(route.chinese), 14, 670, strong, 21), new LinearLayout.LayoutParams(-1, -2));
        String subtitle = item.detail(route.chinese);
        if (!subtitle.isEmpty()) add(text, text(subtitle, 12, 450, muted, 18), 3);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, -2, 1);
        textParams.setMarginStart(dp(9));
        textParams.setMarginEnd(dp(8));
        entry.addView(text, textParams);
        LinearLayout trailing = column();
        trailing.setGravity(Gravity.END);
        String when = item.when(route.chinese);
        if (!when.isEmpty()) trailing.addView(text(when, 11, 400, muted, 15), new LinearLayout.LayoutParams(-1, -2));
        if (!item.read && customer()) {
            View dot = new View(activity);
            dot.setBackground(shape(yellow, Color.TRANSPARENT, 99));
            LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(dp(5), dp(5));
            dotParams.gravity = Gravity.END;
            dotParams.topMargin = dp(5);
            trailing.addView(dot, dotParams);
        }
        entry.addView(trailing, new LinearLayout.LayoutParams(dp(76), -2));
        bind(entry, "notice:" + item.id, item.title(route.chinese)
                + (subtitle.isEmpty() ? "" : ", " + subtitle)
                + (item.read || !customer() ? "" : copy(", \u672a\u8bfb", ", Unread")), () -> open(item));
        add(body, entry, 0);
        View separator = new View(activity);
        separator.setBackgroundColor(line);
        body.addView(separator, new LinearLayout.LayoutParams(-1, dp(1)));
    }

    /**
     * Any group outside the four named ones gets the System label.
     */
    private String groupName(String group) {
        return copy(group.equals("all") ? "\u5168\u90e8" : group.equals("activity") ? "\u4ea4\u6613\u4e0e\u5ba1\u6838"
                : group.equals("support") ? "\u5ba2\u670d" : group.equals("chat") ? "\u6d88\u606f" : "\u7cfb\u7edf",
                group.equals("all") ? "All" : group.equals("activity") ? "Activity"
                : group.equals("support") ? "Support" : group.equals("chat") ? "Chat" : "System");
    }

    /**
     * The single HTTP helper. detached=true (writes and write-scope checks) skips the reading set
     * and the closed, foreground and interrupt checks, so pause cannot cut a write off. It fails
     * with 401 before connecting if the actor's cookie is no longer current.
     */
    private JSONObject json(String path, String method, NativeContactScreen.Identity actor,
            String body, boolean detached) throws IOException, JSONException {
        if ((!detached && (closed || !foreground))
                || actor != null && !actor.cookie.equals(cookie())) throw new Failure(401, "sign_in_required");
        // A trailing slash is stripped from the origin, so joining it with the path gives exactly
        // one slash.
        HttpURLConnection connection = (HttpURLConnection) new URL(origin.toString().replaceAll("/$", "") + path).openConnection();
        if (!detached) reading.add(connection);
        try {
            // Redirects are not followed. A non-JSON 3xx response ends as an IOException below.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(8_000);
            connection.setReadTimeout(12_000);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setRequestProperty("User-Agent", "NO1NativeNotifications/1");
            if (actor != null) {
                if (!actor.cookie.isEmpty()) connection.setRequestProperty("Cookie", actor.cookie);
                // Account and session headers are sent only for signed-in actors. A signed-out
                // actor sends only the cookie.
                if (!actor.account.isEmpty()) {
                    connection.setRequestProperty("X-No1-Account", actor.account);
                    connection.setRequestProperty("X-No1-Session", actor.session);
                }
            }
            if (body != null) {
                // A body is refused for a signed-out actor. Writes add an Origin header equal to
                // the origin without its trailing slash.
                if (actor == null || actor.account.isEmpty()) throw new Failure(401, "sign_in_required");
                connection.setRequestProperty("Origin", origin.toString().replaceAll("/$", ""));
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                connection.setFixedLengthStreamingMode(bytes.length);
                // 写字节发送前最后一次确认身份仍有效。
                if (!actor.cookie.equals(cookie())) throw new Failure(401, "sign_in_required");
                try (OutputStream output = connection.getOutputStream()) { output.write(bytes); }
            }
            int status = connection.getResponseCode();
            String type = connection.getContentType();
            // Non-JSON error responses become a Failure with an empty code, which callers show as
            // http_<status>. A non-JSON success is an IOException.
            if (type == null || !type.toLowerCase(Locale.ROOT).startsWith("application/json")) {
                if (status >= 400) throw new Failure(status, "");
                throw new IOException("Invalid content type");
            }
            InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (stream == null) throw new IOException("Missing response");
            // The body is capped at 1 MiB (1048576 bytes).
            JSONObject response = new JSONObject(new String(readBytes(stream, 1048576, detached), StandardCharsets.UTF_8));
            if (status != 200) throw new Failure(status, response.optString("code", ""));
            // 登录或退出可能在网络读取期间发生；晚到的旧身份响应不得进入 UI。
            if (actor != null && !actor.cookie.equals(cookie())) throw new Failure(401, "sign_in_required");
            NativeNotificationsData.response(response);
            return response;
        } finally {
            // Runs on every path, so the connection always leaves the reading set and is closed.
            reading.remove(connection);
            connection.disconnect();
        }
    }

    /**
     * Aborts a non-detached read when the screen closes or pauses, or when shutdownNow interrupts
     * the thread. Any read aborts when the total would pass the limit; for example, 1048000 bytes
     * plus a 4096-byte chunk exceeds 1048576.
     */
    private byte[] readBytes(InputStream input, int limit, boolean detached) throws IOException {
        try (InputStream stream = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int count;
            while ((count = stream.read(buffer)) != -1) {
                if (!detached && (closed || !foreground || Thread.currentThread().isInterrupted())
                        || output.size() + count > limit) throw new IOException("Retired response");
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        }
    }

    /**
     * The WebView cookie for the session URL, with null mapped to "" so string comparisons stay
     * valid.
     */
    private String cookie() {
        String value = CookieManager.getInstance().getCookie(
                origin.buildUpon().path("/api/ops/session").build().toString());
        return value == null ? "" : value;
    }

    /**
     * Maps error codes to messages. Unknown codes get the generic "Could not refresh" text.
     */
    private String errorMessage(String code) {
        if (code.matches("sign_in_required|http_401|http_403"))
            return copy("\u767b\u5f55\u4f1a\u8bdd\u5df2\u5931\u6548\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55\u3002",
                    "Your session expired. Sign in again.");
        if (code.equals("notifications_unavailable"))
            return copy("\u901a\u77e5\u670d\u52a1\u6682\u4e0d\u53ef\u7528\u3002", "Notifications are unavailable.");
        if (code.matches("invalid_notification_cursor|invalid_notification_snapshot|invalid_notification_filter"))
            return copy("\u901a\u77e5\u5feb\u7167\u5df2\u66f4\u65b0\uff0c\u8bf7\u5237\u65b0\u540e\u91cd\u8bd5\u3002",
                    "The notification snapshot changed. Refresh and retry.");
        return copy("\u6682\u65f6\u65e0\u6cd5\u66f4\u65b0\u901a\u77e5\u3002", "Could not refresh notifications.");
    }

    /**
     * Waits until no restore is pending, no load is running and the view has a height. Offsets are
     * stored in dp; for example, 120.5 at density 2.75 scrolls to round(331.375)=331px. offset is
     * then re-read from the actual scroll, which may be clamped.
     */
    private void restorePosition() {
        if (!restoring || restore != null || loading || getHeight() == 0) return;
        scroll.post(() -> {
            if (closed || returning || !restoring) return;
            View control = controls.get(focus);
            if (control != null) control.requestFocus();
            scroll.scrollTo(0, (int) Math.round(restoreOffset * getResources().getDisplayMetrics().density));
            restoring = false;
            offset = (double) scroll.getScrollY() / getResources().getDisplayMetrics().density;
            publishState();
        });
    }

    /**
     * The scroll value is formatted with four decimals in the ROOT locale, so the decimal
     * separator is always a dot.
     */
    private JSONObject stateDetail() throws JSONException {
        return new JSONObject().put("screen", "C31").put("entry", route.entry)
                .put("announcementId", route.announcementId)
                .put("accountId", session == null ? "" : session.actor.account)
                .put("sessionId", session != null ? session.actor.session : "")
                .put("scroll", String.format(Locale.ROOT, "%.4f", offset)).put("focus", focus);
    }

    /**
     * Stays silent while a restore is pending or running, so a half-restored position is never
     * reported. JSON errors are rethrown unchecked.
     */
    private void publishState() {
        if (closed || restore != null || restoring) return;
        try {
            listener.state(stateDetail());
        } catch (JSONException failure) { throw new IllegalStateException(failure); }
    }

    /**
     * While settling nothing is sent, and while returning only "refresh" (Cancel) is sent. During
     * a busy write any other action just sets backPending, which submit turns into a back after
     * success.
     */
    private void action(String action, String id, String group, String before) {
        if (closed || settling || returning && !action.equals("refresh")) return;
        if (busy() && !action.equals("refresh")) {
            backPending = true;
            return;
        }
        try {
            JSONObject value = stateDetail().put("action", action);
            if (id != null) value.put("id", id);
            if (action.equals("open-notice")) value.put("group", group).put("before", before);
            publishState();
            listener.returned(value);
        } catch (JSONException failure) { throw new IllegalStateException(failure); }
    }

    /**
     * Empty text hides the whole footer. The retry button is always reset to reload, so
     * awaitReturn and returnFailed set their own handler after calling this.
     */
    private void notice(String text, boolean canRetry) {
        feedback.setText(text);
        footer.setVisibility(text.isEmpty() ? GONE : VISIBLE);
        retry.setVisibility(canRetry ? VISIBLE : GONE);
        retry.setOnClickListener(view -> load(false, false));
    }

    private void control(String text, String id, boolean primary, Runnable action) {
        TextView button = button(text, primary);
        bind(button, id, text, action);
        add(body, button, 12);
    }

    /**
     * Accessibility reports these views as Buttons. Back works even while returning or busy. Other
     * controls ignore clicks then. Focus and clicks record the id for restoring.
     */
    private void bind(View view, String id, String description, Runnable action) {
        view.setFocusable(true);
        view.setClickable(true);
        view.setMinimumHeight(dp(44));
        view.setContentDescription(description);
        view.setAccessibilityDelegate(new AccessibilityDelegate() {
            @Override public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo node) {
                super.onInitializeAccessibilityNodeInfo(host, node);
                node.setClassName("android.widget.Button");
            }
        });
        view.setOnClickListener(candidate -> {
            if (id.equals("back")) { focus = id; back(); return; }
            if (returning || busy()) return;
            focus = id;
            action.run();
        });
        view.setOnFocusChangeListener((candidate, hasFocus) -> {
            if (hasFocus) { focus = id; publishState(); }
        });
        controls.put(id, view);
    }

    private LinearLayout column() {
        LinearLayout result = new LinearLayout(activity);
        result.setOrientation(LinearLayout.VERTICAL);
        return result;
    }

    private LinearLayout row() {
        LinearLayout result = new LinearLayout(activity);
        result.setOrientation(LinearLayout.HORIZONTAL);
        return result;
    }

    /**
     * On API 28 and later the exact variable weight is used. Older versions use bold for weights
     * of 600 and above, and normal otherwise.
     */
    private TextView text(String value, float size, int weight, int color, float height) {
        NativeAccountScreen.FontText text = new NativeAccountScreen.FontText(activity);
        text.setText(value);
        text.setTextSize(size);
        text.setTextColor(color);
        text.setIncludeFontPadding(false);
        if (Build.VERSION.SDK_INT >= 28) text.setFallbackLineSpacing(false);
        text.setTypeface(Build.VERSION.SDK_INT >= 28 ? Typeface.create(font, weight, false)
                : Typeface.create(font, weight >= 600 ? Typeface.BOLD : Typeface.NORMAL));
        text.lineHeight(height);
        text.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);
        return text;
    }

    /**
     * Primary buttons have a yellow fill with dark text. Secondary buttons use the page background
     * with a line-coloured stroke.
     */
    private TextView button(String value, boolean primary) {
        TextView button = text(value, 14, 650, primary ? Color.rgb(24, 26, 32) : strong, 20);
        button.setGravity(Gravity.CENTER);
        button.setPadding(dp(10), dp(7), dp(10), dp(7));
        button.setMinHeight(dp(primary ? 48 : 44));
        button.setMinWidth(dp(44));
        button.setBackground(shape(primary ? yellow : background, primary ? Color.TRANSPARENT : line, 8));
        return button;
    }

    private void note(String value) { if (!value.isEmpty()) add(body, text(value, 13, 400, muted, 20), 12); }

    private void add(LinearLayout parent, View child, int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(topDp);
        parent.addView(child, params);
    }

    /**
     * Looks up a drawable by name at runtime, tints it and hides it from accessibility as
     * decorative.
     */
    private ImageView icon(String name, int color) {
        ImageView image = new ImageView(activity);
        image.setImageResource(getResources().getIdentifier(name, "drawable", activity.getPackageName()));
        image.setColorFilter(color);
        image.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        return image;
    }

    /**
     * No stroke is drawn when the stroke colour is transparent.
     */
    private GradientDrawable shape(int fill, int stroke, int radiusDp) {
        GradientDrawable result = new GradientDrawable();
        result.setColor(fill);
        result.setCornerRadius(dp(radiusDp));
        if (stroke != Color.TRANSPARENT) result.setStroke(dp(1), stroke);
        return result;
    }

    /**
     * Recurses through the tree but toggles only clickable views, so plain labels keep their look.
     */
    private void enabled(View view, boolean enabled) {
        if (view.isClickable()) view.setEnabled(enabled);
        if (view instanceof ViewGroup) for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++)
            enabled(((ViewGroup) view).getChildAt(index), enabled);
    }

    private String copy(String chinese, String english) { return route.chinese ? chinese : english; }

    /**
     * Rounds to the nearest pixel; for example, 10dp at density 2.625 gives 26px.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Hit-tests children from the last drawn to the first, converting the point into each child's
     * space, parent scroll included. The page itself is excluded so that its own clickability does
     * not count.
     */
    private boolean interactive(View view, float x, float y) {
        if (view != page && (view.isClickable() || view.isLongClickable())) return true;
        if (!(view instanceof ViewGroup)) return false;
        ViewGroup parent = (ViewGroup) view;
        for (int index = parent.getChildCount() - 1; index >= 0; index--) {
            View child = parent.getChildAt(index);
            float childX = parent.getScrollX() + x - child.getLeft();
            float childY = parent.getScrollY() + y - child.getTop();
            if (child.getVisibility() == VISIBLE && childX >= 0 && childY >= 0
                    && childX < child.getWidth() && childY < child.getHeight()
                    && interactive(child, childX, childY)) return true;
        }
        return false;
    }

    /**
     * Lays chips out in rows that wrap, with a 4dp gap between chips and between rows.
     */
    private final class Flow extends ViewGroup {
        Flow() { super(activity); }

        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            int width = MeasureSpec.getSize(widthSpec), lineWidth = 0, lineHeight = 0, height = 0;
            for (int index = 0; index < getChildCount(); index++) {
                View child = getChildAt(index);
                child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                int childWidth = child.getMeasuredWidth(), childHeight = child.getMeasuredHeight();
                // A chip that would overflow starts a new line, unless it is the first on its
                // line. For example, at width 300px with 100px chips and a 10px gap, the third
                // chip (220+100 > 300) wraps.
                if (lineWidth > 0 && lineWidth + childWidth > width) { height += lineHeight + dp(4); lineWidth = lineHeight = 0; }
                lineWidth += childWidth + dp(4);
                lineHeight = Math.max(lineHeight, childHeight);
            }
            setMeasuredDimension(width, resolveSize(height + lineHeight, heightSpec));
        }

        /**
         * Repeats the measurement's wrapping rule, so the positions match the measured height.
         */
        @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int width = right - left, x = 0, y = 0, lineHeight = 0;
            for (int index = 0; index < getChildCount(); index++) {
                View child = getChildAt(index);
                int childWidth = child.getMeasuredWidth(), childHeight = child.getMeasuredHeight();
                if (x > 0 && x + childWidth > width) { x = 0; y += lineHeight + dp(4); lineHeight = 0; }
                child.layout(x, y, x + childWidth, y + childHeight);
                x += childWidth + dp(4);
                lineHeight = Math.max(lineHeight, childHeight);
            }
        }
    }

    // 信息图标，颜色跟随浅色模式。
    private final class InfoGlyph extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        InfoGlyph() { super(activity); setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); }

        /**
         * Draws on a 24-unit grid scaled to the view: a ring of radius 9, a vertical stroke below
         * the centre and a dot above it.
         */
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.save();
            canvas.scale(getWidth() / 24f, getHeight() / 24f);
            paint.setColor(route.light ? strong : yellow);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.7f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            canvas.drawCircle(12, 12, 9, paint);
            canvas.drawLine(12, 11, 12, 16, paint);
            canvas.drawPoint(12, 8, paint);
            canvas.restore();
        }
    }
}
