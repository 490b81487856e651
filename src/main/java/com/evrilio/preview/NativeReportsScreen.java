/*
 * Runs a native screen that lists, shows and submits reports and translation or event feedback
 * against a JSON HTTP API, with the route deciding the family and the view. `activate` and
 * `refresh` call `load`, which checks the session and fetches a list page or one item on a
 * single-thread network executor. It then posts back to the UI thread, where a generation counter
 * and a cookie check drop stale results before `Memory` is updated and `draw` rebuilds the body.
 * `submit` freezes the request in an `Attempt` and `execute` POSTs it on a separate write
 * executor, checking the session before and after. Scroll offset, focus and view are reported
 * through `Listener.state`, and navigation requests go out through `Listener.returned`. A
 * rightward drag on the page acts as back.
 */
package com.evrilio.preview;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.widget.CheckBox;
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

/**
 * All view and state fields are used on the main thread. Background work reaches the UI only
 * through `post`, and each posted callback re-checks the lifecycle flags before it touches state.
 */
final class NativeReportsScreen extends FrameLayout implements NativePrimaryPanel {

    private final Activity activity;
    private final Uri origin;
    private final Listener listener;
    private final Typeface font;
    /**
     * Each palette colour is picked once from `route.light`, so a theme change needs a new screen
     * instance.
     */
    private final int background;
    private final int strong;
    private final int textColor;
    private final int muted;
    private final int line;
    private final int inputLine;
    private final int warning;
    /**
     * Fills emphasized buttons and tints the checked evidence box in the dark theme.
     */
    private final int yellow = Color.rgb(252, 213, 53);
    /**
     * Maps focus names to the views that carry them. `draw` drops every entry except "back" and
     * "support" because those header views are built once in the constructor. `submit` and
     * `restorePosition` look controls up here by name.
     */
    private final Map<String, View> controls = new LinkedHashMap<>();
    /**
     * Reads and writes use separate single-thread executors. `close` calls `shutdownNow` on this
     * one, which interrupts a running read, but only `shutdown` on `writes`, which lets an already
     * submitted POST run to the end.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    private final ExecutorService writes = Executors.newSingleThreadExecutor();
    /**
     * Holds only read connections, because `json` registers a connection only when `mutating` is
     * false. `disconnect` therefore aborts GETs and leaves a POST running. The set is concurrent
     * because workers add to it while the main thread iterates it.
     */
    private final Set<HttpURLConnection> connections =
        Collections.newSetFromMap(new ConcurrentHashMap<>());
    private final DragPage page;
    private final ScrollView scroll;
    private final LinearLayout body;
    private final TextView feedback;
    /**
     * Both are kept as fields so `removeCallbacks` can match the same Runnable instance that was
     * posted.
     */
    private final Runnable poll = this::pollIdentity;
    private final Runnable publish = this::publishState;
    /**
     * Volatile because `json` reads it on a worker thread inside the response read loop.
     */
    private volatile boolean closed;
    private boolean foreground = true;
    private boolean active;
    private boolean available;
    private boolean eventAvailable;
    private boolean translationAvailable;
    /**
     * `identityReady` is set once a session has loaded, and `backgroundAcknowledged` is set by
     * `backgroundRefreshed`. `backgroundReady` becomes true only when both hold and the cookie
     * still matches. It gates the drag gesture and the transparent background.
     */
    private boolean identityReady;
    private boolean backgroundReady;
    private boolean backgroundAcknowledged;
    private boolean loading;
    /**
     * True while a write is in flight. It blocks loads, control clicks, navigation actions and
     * dragging.
     */
    private boolean posting;
    /**
     * Set by `awaitReturn` and cleared by `returnKept` or `returnFailed`. While it is true, the
     * scroll view's touch listener consumes every touch.
     */
    private boolean returning;
    private boolean settling;
    /**
     * True from the moment `load` applies restored state until `restorePosition` has scrolled.
     * During that time `publishState` and focus recording are skipped, so the restore itself is
     * not reported back as a user change.
     */
    private boolean restoring;
    /**
     * Holds "", "expired", "missing" or "unavailable". `draw` picks its branch from this value.
     */
    private String problem = "";
    /**
     * A message that survives redraws: `draw` shows it again each time. Typing or toggling the
     * evidence box clears it.
     */
    private String notice = "";
    private String focus = "";
    /**
     * The scroll position in density-independent units, not raw pixels.
     */
    private double offset;
    private NativeContactScreen.Identity actor;
    /**
     * Saved state handed in by the host. The first successful `load` consumes it once, and sets it
     * to null even when the identity does not match.
     */
    private NativeReportsData.State restore;
    final NativeReportsRoute route;
    private final Memory memory;

    /**
     * `state` receives a snapshot from each `publishState`. `returned` receives the same snapshot
     * with an "action" key whenever the screen asks the host to navigate.
     */
    interface Listener {
        void state(JSONObject detail);
        void returned(JSONObject detail);
    }

    /**
     * Represents one submission. The body is frozen with a fresh random requestId, so a retry
     * sends identical bytes with the same id.
     */
    static final class Attempt {
        final String body;
        /**
         * Starts true. The "Retry original request" control appears only when this is true, no
         * post is running and the attempt is still in `memory`.
         */
        boolean unknown = true;

        Attempt(JSONObject request) throws JSONException {
            // Re-parses the request from its string form, so later edits to the caller's object
            // cannot change the frozen body.
            JSONObject requestBody = new JSONObject(request.toString());
            requestBody.put("requestId", UUID.randomUUID().toString());
            body = requestBody.toString();
        }
    }

    /**
     * Outlives a screen instance through `retain()` and the constructor's `retained` argument.
     * `ownerScope` ties its contents to one identity and route via `binding`, and `load` clears
     * everything when that key differs.
     */
    static final class Memory {
        String ownerScope = "";
        final List<NativeReportsData.Item> items = new ArrayList<>();
        String description = "";
        String reason = "";
        boolean include = true;
        List<String> messageIds = Collections.emptyList();
        Attempt attempt;
        boolean loaded;
        String next = "";
        boolean targetChanged;
        NativeReportsData.Item item;
        double scroll;
        String focus = "";

        /**
         * Returns every field to its initial value. `include` goes back to true, so evidence is
         * attached by default.
         */
        void clear() {
            ownerScope = "";
            description = "";
            reason = "";
            include = true;
            messageIds = Collections.emptyList();
            attempt = null;
            loaded = false;
            next = "";
            targetChanged = false;
            item = null;
            scroll = 0d;
            focus = "";
            items.clear();
        }
    }

    /**
     * Carries the HTTP status and the server's error code. Because it extends IOException, each
     * catch clause lists it first so it is handled apart from generic I/O failures.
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
     * Builds the fixed header, the scrolling body and the feedback bar, installs the scroll
     * listeners, and draws once before any data has loaded. A retained `Memory` is reused as is.
     */
    NativeReportsScreen(
        Activity activity,
        Uri origin,
        NativeReportsRoute route,
        NativeReportsData.State restore,
        Memory retained,
        Listener listener
    ) {
        super(activity);
        this.activity = activity;
        this.origin = origin;
        this.route = route;
        this.restore = restore;
        this.listener = listener;
        memory = retained == null ? new Memory() : retained;
        font = Typeface.createFromAsset(activity.getAssets(), "InterVariable.ttf");
        // The light and dark themes each get a fixed palette, chosen by `route.light`.
        background = Color.parseColor(route.light ? "#ffffff" : "#181a20");
        strong = Color.parseColor(route.light ? "#1e2329" : "#ffffff");
        textColor = Color.parseColor(route.light ? "#1e2329" : "#eaecef");
        muted = Color.parseColor(route.light ? "#667080" : "#969eac");
        line = Color.parseColor(route.light ? "#eaecef" : "#303743");
        inputLine = Color.parseColor(route.light ? "#b7bdc6" : "#414a58");
        warning = Color.parseColor(route.light ? "#8a6700" : "#f0bd63");
        setBackgroundColor(background);

        page = new DragPage();
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(background);
        addView(page, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));

        // A Bounded layout, so the header's measured width is capped at 720dp.
        LinearLayout header = new Bounded();
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setMinimumHeight(dp(52));
        header.setPadding(dp(8), dp(3), dp(16), dp(3));
        FrameLayout backImage = backIcon();
        bind(backImage, "back", copy("返回", "Back"), () -> action("back", null, null));
        header.addView(backImage, new LinearLayout.LayoutParams(dp(44), dp(44)));
        TextView title = text(title(), 17, 700, strong, 22.1f);
        if (Build.VERSION.SDK_INT >= 28) title.setAccessibilityHeading(true);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0,
            ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        titleParams.leftMargin = dp(8);
        header.addView(title, titleParams);
        // The support link appears only on the root list view, whose view name is empty.
        if (route.view.isEmpty()) {
            TextView support = button(copy("帮助与客服", "Help & support"), false);
            support.setTextColor(muted);
            support.setBackgroundColor(Color.TRANSPARENT);
            support.setPadding(dp(7), dp(8), dp(7), dp(8));
            bind(support, "support", support.getText().toString(),
                () -> action("open-support", null, null));
            header.addView(support, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        page.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));

        scroll = new ScrollView(activity);
        scroll.setVerticalScrollBarEnabled(false);
        body = new Bounded();
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(16), dp(12), dp(16), dp(24));
        LayoutParams scrollContent = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        scrollContent.gravity = Gravity.CENTER_HORIZONTAL;
        scroll.addView(body, scrollContent);
        page.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            0, 1));

        // A bar under the scroll area for transient status text. The polite live region makes
        // accessibility services announce each change.
        feedback = text("", 13, 400, muted, 18.85f);
        feedback.setPadding(dp(16), dp(8), dp(16), dp(12));
        feedback.setVisibility(GONE);
        feedback.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        page.addView(feedback, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));

        // Converts the pixel offset to density units and keeps it in both `offset` and memory. For
        // example, y=300 at density 2.0 gives 150.0. Publishing is debounced to 120 ms by
        // cancelling the pending post first. Nothing is recorded while `restoring`, so the
        // restore's own scroll is ignored.
        scroll.setOnScrollChangeListener((view, x, y, oldX, oldY) -> {
            if (!restoring) {
                double cssPixel = (double) y / getResources().getDisplayMetrics().density;
                offset = memory.scroll = cssPixel;
                removeCallbacks(publish);
                postDelayed(publish, 120);
            }
        });
        // A finger down ends any pending restore, so the user's scroll wins. Returning `returning`
        // consumes touches while the host is navigating away.
        scroll.setOnTouchListener((view, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                restoring = false;
            }
            return returning;
        });
        draw();
    }

    /**
     * Lets the host keep form text, list items and the pending attempt for the next instance of
     * this screen.
     */
    public Memory retain() {
        return memory;
    }

    @Override
    public void activate() {
        if (!closed && !active) {
            active = true;
            load(false);
            postDelayed(poll, 20_000);
        }
    }

    /**
     * Restarts the 20 s poll timer unless the screen is inactive, closed or returning, and reloads
     * unless it is also posting.
     */
    @Override
    public void refresh() {
        // Set before the guards, so `load` can run again after `pause` even when the rest of
        // refresh is skipped.
        foreground = true;
        if (!active || closed || returning) return;
        removeCallbacks(poll);
        postDelayed(poll, 20_000);
        // The poll is rescheduled even during a post. The reload is skipped because `load` would
        // bail out while posting anyway.
        if (posting) return;
        load(false);
    }

    @Override
    public void pause() {
        foreground = false;
        generation++;
        loading = false;
        backgroundReady = false;
        backgroundAcknowledged = false;
        setBackgroundColor(background);
        removeCallbacks(poll);
        disconnect();
        page.animate().cancel();
        page.setTranslationX(0);
        publishState();
        hideKeyboard();
    }

    @Override
    public void close() {
        if (closed) return;
        closed = true;
        generation++;
        removeCallbacks(poll);
        removeCallbacks(publish);
        disconnect();
        network.shutdownNow();
        writes.shutdown();
        actor = null;
        restore = null;
        body.removeAllViews();
        controls.clear();
        hideKeyboard();
    }

    @Override
    public void fontScaleChanged() {
        NativeAccountScreen.refreshTextMetrics(this);
        reflow();
    }

    /**
     * Re-applies the current scroll offset after the layout pass, because the relayout can move
     * the content.
     */
    @Override
    public void reflow() {
        int previousOffset = scroll.getScrollY();
        page.requestLayout();
        scroll.post(() -> {
            if (!closed) scroll.scrollTo(0, previousOffset);
        });
    }

    @Override
    public boolean back() {
        action("back", null, null);
        return true;
    }

    @Override
    public void awaitReturn(String title) {
        returning = true;
        generation++;
        loading = false;
        removeCallbacks(poll);
        disconnect();
        enabled(body, false);
        showNotice(copy("正在准备页面…", "Preparing page…"));
        hideKeyboard();
    }

    @Override
    public void returnKept() {
        if (closed) return;
        settling = false;
        returning = false;
        page.setTranslationX(0);
        enabled(page, true);
        showNotice("");
        load(false);
        postDelayed(poll, 20_000);
    }

    @Override
    public void returnFailed(Runnable retry) {
        if (closed) return;
        settling = false;
        returning = false;
        enabled(page, true);
        showNotice(copy("暂时无法打开，点击重试。", "Could not open the page. Tap to retry."));
        // Must come after `showNotice`, because `showNotice` clears the feedback bar's click
        // listener.
        feedback.setOnClickListener(view -> retry.run());
        feedback.setFocusable(true);
        feedback.setClickable(true);
        load(false);
        postDelayed(poll, 20_000);
    }

    @Override
    public void finishReturn(boolean backward, Runnable complete) {
        settling = true;
        page.animate().cancel();
        setTranslationX(getTranslationX() + page.getTranslationX());
        page.setTranslationX(0);
        animate().translationX(backward ? -getWidth() : getWidth())
            .setDuration(motion() ? 220 : 0).withEndAction(complete).start();
    }

    /**
     * Called by the host to acknowledge a background refresh. The background turns transparent
     * only if `exposeBackground`'s other conditions also hold.
     */
    public void backgroundRefreshed() {
        backgroundAcknowledged = true;
        exposeBackground();
    }

    private void exposeBackground() {
        // Requires a loaded identity, the host's acknowledgement and an unchanged cookie.
        // Otherwise the opaque background stays.
        if (closed || returning || !identityReady || !backgroundAcknowledged
            || actor == null || !actor.cookie.equals(cookie())) return;
        backgroundReady = true;
        setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Bumped by `pause`, `close` and `awaitReturn`. Each async task captures the value when it
     * starts and ignores its own result if the value has changed.
     */
    private int generation;

    private boolean conversationForm() {
        return route.view.equals("new-report") && route.target.equals("conversation");
    }

    /**
     * A pipe-joined key of the origin, identity and every route field. Any difference means the
     * retained memory belongs to another account or target.
     */
    private String binding(NativeContactScreen.Identity expected) {
        return origin + "|" + expected.cookie + "|" + expected.account + "|"
            + expected.session + "|" + route.view + "|" + route.entity + "|"
            + route.target + "|" + route.sourceRevision + "|" + route.translationVersion
            + "|" + route.publicationVersion + "|" + route.language + "|" + route.issue
            + "|" + route.linkKind;
    }

    /**
     * Wipes all data tied to the current identity, both retained and on screen, and turns the
     * background opaque again. The next `draw` then shows a loading or sign-in state.
     */
    private void clearPrivate() {
        memory.clear();
        actor = null;
        restore = null;
        focus = "";
        offset = 0;
        backgroundReady = false;
        eventAvailable = false;
        translationAvailable = false;
        available = false;
        identityReady = false;
        setBackgroundColor(background);
    }

    /**
     * The session feature that must be present for this route's family.
     */
    private String feature() {
        return route.family().equals("report") ? "reports"
            : route.family().equals("event") ? "eventFeedback" : "translationFeedback";
    }

    /**
     * With `more` true it fetches the next list page using `memory.next` as the cursor, and
     * returns at once when no cursor is left. It also returns when another load or a post is
     * running or the screen is not foreground. The session, feature flags and data are read on the
     * network thread and applied on the main thread.
     */
    private void load(boolean more) {
        if (closed || returning || !foreground || loading || posting
            || more && memory.next.isEmpty()) return;
        String scopedCookie = cookie();
        // The cookie changed since the identity was captured, so private data is dropped before
        // fetching as another user.
        if (actor != null && !actor.cookie.equals(scopedCookie)) clearPrivate();
        NativeContactScreen.Identity expected = actor;
        String before = more ? memory.next : "";
        int currentGeneration = generation;
        loading = true;
        problem = "";
        // Redraws only before the first successful load, so "Loading…" shows. Loaded content stays
        // on screen while a refresh runs.
        if (!memory.loaded) draw();
        network.execute(() -> {
            String state = "";
            NativeContactScreen.Identity identity = null;
            boolean report = false, event = false, translation = false;
            NativeReportsData.Page page = null;
            NativeReportsData.Item item = null;
            try {
                // The session request is bound to the cookie captured on the main thread. Any
                // cookie change makes `json` fail with a synthetic 401.
                JSONObject session = json("/api/ops/session", "GET", null,
                    new NativeContactScreen.Identity("", "", scopedCookie, false), false);
                identity = NativeContactScreen.Identity.parse(session, scopedCookie);
                report = hasFeature(session, feature());
                translation = hasFeature(session, "translationFeedback");
                event = hasFeature(session, "eventFeedback");
                // Data is fetched only for a signed-in account whose session has the feature.
                // Otherwise page and item stay null, and `draw` shows sign-in or unavailable.
                if (!identity.account.isEmpty() && report) {
                    // Extra pages must come from the same identity that loaded the first one.
                    // Otherwise the load is treated as an expired session.
                    if (more && (expected == null || !expected.same(identity))) {
                        throw new Failure(401, "sign_in_required");
                    }
                    if (route.detail()) {
                        JSONObject detail = json(
                            route.endpoint() + "/" + route.entity, "GET", null, identity, false);
                        item = new NativeReportsData.Item(
                            detail.getJSONObject(route.family().equals("report") ? "report" : "item"),
                            route.family(), true);
                        // Rejects a response whose item id differs from the requested entity,
                        // which ends in the "unavailable" state.
                        if (!item.id.equals(route.entity)) throw new JSONException("Wrong report");
                    } else if (!route.form()) {
                        JSONObject response = json(route.endpoint()
                            + (before.isEmpty() ? "" : "?before=" + before), "GET", null,
                            identity, false);
                        page = new NativeReportsData.Page(response, route.family(), before);
                    }
                    // Re-checks the session after fetching, so data read while the session changed
                    // is rejected.
                    verify(identity, false);
                }
            } catch (Failure failure) {
                // A 401 maps to "expired" and a 403 or 404 to "missing". Anything else, including
                // malformed JSON, maps to "unavailable". When the failure happens after the
                // session parse, `identity` stays set and the screen keeps the signed-in layout
                // with a problem.
                state = failure.status == 401 ? "expired"
                    : failure.status == 403 || failure.status == 404 ? "missing"
                        : "unavailable";
            } catch (IOException | JSONException malformed) {
                state = "unavailable";
            }
            String result = state;
            NativeContactScreen.Identity validIdentity = identity;
            boolean hasReport = report, hasTranslation = translation, hasEvent = event;
            NativeReportsData.Page loadedPage = page;
            NativeReportsData.Item loadedItem = item;
            post(() -> {
                // A mismatched generation means a pause, close or return happened meanwhile.
                // `loading` is then left alone because those paths already reset it.
                if (closed || !foreground || returning || currentGeneration != generation) return;
                loading = false;
                // The cookie changed while the request ran, so everything is discarded and a fresh
                // load starts for the new cookie.
                if (!scopedCookie.equals(cookie())) {
                    clearPrivate();
                    load(false);
                    return;
                }
                if (result.equals("expired")) {
                    clearPrivate();
                    problem = "expired";
                    draw();
                    return;
                }
                // The session call itself failed, so no identity is known.
                if (validIdentity == null) {
                    actor = null;
                    backgroundReady = false;
                    identityReady = false;
                    setBackgroundColor(background);
                    problem = "unavailable";
                    draw();
                    return;
                }
                actor = validIdentity;
                identityReady = true;
                available = hasReport;
                translationAvailable = hasTranslation;
                eventAvailable = hasEvent;
                String scope = binding(validIdentity);
                // A new scope clears retained data, so one account's items or drafts never show
                // under another.
                if (!memory.ownerScope.equals(scope)) {
                    memory.clear();
                    memory.ownerScope = scope;
                }
                // Saved scroll and focus are applied only when the saved state matches this
                // identity. Message ids are restored only for the conversation report form.
                if (restore != null) {
                    if (restore.matches(validIdentity)) {
                        memory.scroll = restore.scroll;
                        memory.focus = restore.focus;
                        if (conversationForm()) memory.messageIds = restore.messageIds;
                        restoring = true;
                    }
                    restore = null;
                }
                focus = memory.focus;
                offset = memory.scroll;
                problem = result;
                // When paging, the retained ids seed the set, so any repeated id fails the whole
                // page. For example, retained {a, b} plus page {b, c} flags b, and the page is
                // discarded as unavailable with the cursor unchanged. A repeat within one page is
                // caught the same way.
                if (loadedPage != null) {
                    boolean duplicate = false;
                    Set<String> identifiers = new HashSet<>();
                    if (more) {
                        for (NativeReportsData.Item retained : memory.items) {
                            identifiers.add(retained.id);
                        }
                    }
                    for (NativeReportsData.Item loaded : loadedPage.items) {
                        duplicate |= !identifiers.add(loaded.id);
                    }
                    if (duplicate) problem = "unavailable";
                    else {
                        if (!more) memory.items.clear();
                        memory.items.addAll(loadedPage.items);
                        memory.next = loadedPage.next;
                        memory.loaded = true;
                    }
                }
                if (loadedItem != null) {
                    memory.item = loadedItem;
                    memory.loaded = true;
                }
                // A form has nothing to fetch, so it counts as loaded once the identity is known.
                if (route.form()) memory.loaded = true;
                exposeBackground();
                draw();
                publishState();
            });
        });
    }

    /**
     * Re-checks the session every 20 s. Only a 401 or 403 clears private data; network or parse
     * errors leave it in place. The check is skipped while loading or posting, but the timer still
     * reschedules. Returning early on close, background or return stops the cycle until
     * `activate`, `refresh` or a return callback restarts it.
     */
    private void pollIdentity() {
        if (closed || !foreground || returning) return;
        if (!loading && !posting && actor != null) {
            NativeContactScreen.Identity expected = actor;
            int currentGeneration = generation;
            network.execute(() -> {
                boolean expired = false;
                try {
                    verify(expected, false);
                } catch (Failure rejected) {
                    expired = rejected.status == 401 || rejected.status == 403;
                } catch (IOException | JSONException unavailable) {
                    // Temporary identity uncertainty does not clear private memory.
                }
                boolean clear = expired;
                post(() -> {
                    if (!closed && foreground && !returning
                        && currentGeneration == generation && clear) {
                        clearPrivate();
                        draw();
                        load(false);
                    }
                });
            });
        }
        postDelayed(poll, 20_000);
    }

    /**
     * Rebuilds the body from state. The branches are checked in order: expired, no identity,
     * feature off, signed out, missing, then form, detail or list. The scroll offset is captured
     * before the views are removed so it can be re-applied after the rebuild.
     */
    private void draw() {
        int previousOffset = scroll.getScrollY();
        body.removeAllViews();
        // The header controls survive because the header is not part of the body.
        controls.entrySet().removeIf(entry -> !entry.getKey().matches("back|support"));
        if (problem.equals("expired")) {
            note(copy("会话已失效，请重新登录。", "Your session expired. Sign in again."));
            control(copy("登录", "Sign in"), "sign-in", true,
                () -> action("sign-in", null, null));
        } else if (actor == null) {
            // Shows "Loading…" while a load runs or before activation, and a retry prompt after a
            // failed load.
            note(copy(loading || !active ? "正在读取…" : "暂时无法读取，请重试。",
                loading || !active ? "Loading…" : "Could not load feedback. Try again."));
            if (!loading && active) {
                control(copy("重试", "Retry"), "retry", false, () -> load(false));
            }
        } else if (!available) {
            note(copy(route.family().equals("report") ? "举报服务暂不可用。" : "反馈服务暂不可用。",
                route.family().equals("report") ? "Reporting is temporarily unavailable."
                    : "Feedback is temporarily unavailable."));
        } else if (actor.account.isEmpty()) {
            drawSignIn();
        } else if (problem.equals("missing")) {
            heading(copy(route.family().equals("report") ? "举报记录不可用"
                    : "这条反馈暂不可读。",
                route.family().equals("report") ? "Report unavailable"
                    : "This feedback is unavailable."));
            listButton();
        } else if (route.form()) {
            drawForm();
        } else if (route.detail()) {
            drawDetail();
        } else {
            drawList();
        }
        // Appends the unavailable banner and retry under whatever content was drawn above, for
        // signed-in users only.
        if (problem.equals("unavailable") && actor != null && !actor.account.isEmpty()) {
            note(copy("暂时无法读取，请重试。", "Could not load feedback. Try again."));
            control(copy("重试", "Retry"), "retry", false, () -> load(false));
        }
        // A post whose result is unknown offers to resend the identical Attempt, with the same
        // requestId.
        if (memory.attempt != null && memory.attempt.unknown && !posting) {
            note(copy("尚未确认提交结果。原请求和输入已保留。",
                "Submission is not confirmed. The original request and your input are kept."));
            control(copy("重试原请求", "Retry original request"), "retry", true,
                () -> execute(memory.attempt));
        }
        if (posting) enabled(body, false);
        if (!notice.isEmpty()) showNotice(notice);
        // A pending restore scrolls to the saved offset instead of keeping the previous one.
        if (restoring) {
            restorePosition();
        } else scroll.post(() -> {
            if (!closed && !returning) scroll.scrollTo(0, previousOffset);
        });
    }

    private void drawSignIn() {
        // Only the report family shows a heading above the sign-in note.
        if (route.family().equals("report")) {
            heading(copy("登录后继续", "Sign in to continue"));
        }
        note(copy(route.family().equals("report")
                ? "举报和处理进度只向提交者及有权限的处理人员显示。"
                : route.family().equals("event")
                ? "登录后可提交活动反馈并查看处理结果。" : "登录后可提交译文反馈并查看审校结果。",
            route.family().equals("report")
                ? "Reports and updates are visible only to you and authorized staff."
                : route.family().equals("event")
                ? "Sign in to report an event issue and see the outcome."
                : "Sign in to send translation feedback and view the review outcome."));
        control(copy("登录", "Sign in"), "sign-in", true,
            () -> action("sign-in", null, null));
    }

    private void drawList() {
        // The report root also links to the other feedback lists, but only when the session has
        // those features.
        if (route.family().equals("report")) {
            note(copy("举报违规内容或不当行为，并在这里查看处理结果。",
                "Report content or conduct concerns and follow the outcome here."));
            control(copy("提交举报", "Submit a report"), "new", true,
                () -> open("new-report", ""));
            if (translationAvailable) {
                control(copy("我的译文反馈", "My translation feedback"), "translation", false,
                    () -> open("translation-feedback", ""));
            }
            if (eventAvailable) {
                control(copy("我的活动反馈", "My event feedback"), "events", false,
                    () -> open("event-feedback", ""));
            }
            heading(copy("我的举报", "My reports"));
        }
        if (!memory.loaded) {
            note(copy("正在读取…", "Loading…"));
            return;
        }
        if (memory.items.isEmpty()) {
            note(copy(route.family().equals("report") ? "暂无举报记录。"
                    : route.family().equals("event") ? "暂无活动反馈。" : "暂无译文反馈。",
                route.family().equals("report") ? "No reports yet."
                    : route.family().equals("event") ? "No event feedback yet."
                        : "No translation feedback yet."));
        }
        for (NativeReportsData.Item item : memory.items) record(item);
        // The label reads "Loading…" while a load runs. A tap during loading does nothing because
        // `load` returns early.
        if (!memory.next.isEmpty()) {
            control(copy(loading ? "正在读取…" : "加载更多", loading ? "Loading…" : "Load more"),
                "more", false, () -> load(true));
        }
    }

    /**
     * Builds one tappable row. Reports show subject, id and created time; other families show id,
     * target and version, and event rows add the issue label. Each row is bound as "item:" plus
     * the id, which opens the detail view.
     */
    private void record(NativeReportsData.Item item) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.TOP);
        row.setMinimumHeight(dp(66));
        row.setPadding(0, dp(10), 0, dp(10));
        row.setBackground(new BottomLine());
        LinearLayout summary = new LinearLayout(activity);
        summary.setOrientation(LinearLayout.VERTICAL);
        summary.addView(text(item.family.equals("report") ? subject(item) : item.id,
            14, 650, strong, 19.6f));
        addTo(summary, text(item.family.equals("report") ? item.id : item.target,
            13, 400, muted, 18.85f), 3);
        addTo(summary, text(item.family.equals("report") ? stamp(item.created)
            : versionLabel(item), 13, 400, muted, 18.85f), 3);
        if (item.family.equals("event")) {
            addTo(summary, text(issueLabel(item.language, item.kind, item.linkKind),
                13, 400, muted, 18.85f), 3);
        }
        row.addView(summary, new LinearLayout.LayoutParams(0,
            ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // An item under review is coloured with the warning colour; every other status uses the
        // muted colour.
        TextView status = text(stateName(item.status, item.family), 13, 650,
            item.status.equals("reviewing") ? warning : muted, 18.85f);
        status.setGravity(Gravity.END);
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(dp(86),
            ViewGroup.LayoutParams.WRAP_CONTENT);
        statusParams.leftMargin = dp(8);
        row.addView(status, statusParams);
        bind(row, "item:" + item.id, item.id + ", " + status.getText(),
            () -> open(route.detailView(), item.id));
        add(row, 0);
    }

    /**
     * Builds the submission form. The inputs read from and write to memory, so redraws and new
     * screen instances keep what was typed. While an attempt is pending the inputs and submit stay
     * disabled, so a retry sends exactly what is shown.
     */
    private void drawForm() {
        boolean report = route.family().equals("report");
        if (report) {
            context(kindName(route.target));
            // For publication and shop reports the target id is shown under the kind name.
            if (route.target.matches("publication|shop")) note(route.entity);
            if (conversationForm()) note(copy(
                "举报内容只向有权限的处理人员显示。",
                "Only authorized staff can view the details of your report."));
            divider();
            add(text(copy("举报原因", "Reason"), 13, 650, textColor, 17.55f), 0);
            // Shows the chosen reason only when `NativeReportsData.reason` accepts it, and a
            // placeholder otherwise.
            TextView reason = button(NativeReportsData.reason(memory.reason)
                    ? reasonName(memory.reason) : copy("请选择原因", "Select a reason"), false);
            reason.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            reason.setTextSize(16);
            reason.setMinHeight(dp(48));
            reason.setBackground(shape(background, inputLine, 12));
            bind(reason, "reason", copy("举报原因", "Reason"), this::chooseReason);
            add(reason, 6);
        } else {
            context(route.family().equals("event")
                ? issueLabel(route.language, route.issue, route.linkKind)
                : languageName(route.language));
            note(route.entity);
            note(route.family().equals("event")
                ? copy("活动发布版本 ", "Event publication ") + route.publicationVersion
                : copy("原文修订 ", "Source revision ") + route.sourceRevision
                + copy(" · 译文版本 ", " · Translation version ") + route.translationVersion);
            divider();
        }
        add(text(copy(report ? "问题说明" : "反馈说明",
            report ? "What happened?" : "Feedback details"), 13, 650,
            textColor, 17.55f), 14);
        EditText description = new EditText(activity);
        description.setTextColor(strong);
        description.setHintTextColor(muted);
        description.setTypeface(font);
        description.setTextSize(16);
        description.setIncludeFontPadding(false);
        description.setGravity(Gravity.TOP | Gravity.START);
        description.setInputType(InputType.TYPE_CLASS_TEXT
            | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        description.setMinLines(5);
        description.setPadding(dp(12), dp(10), dp(12), dp(10));
        description.setBackground(shape(background, inputLine, 12));
        // Caps input at 1000 characters, the same limit `submit` checks on the trimmed text.
        description.setFilters(new InputFilter[] { new InputFilter.LengthFilter(1000) });
        if (report) {
            description.setHint(copy("说明发生了什么，方便平台核查。",
                "Describe what happened so we can review it."));
        }
        // The text is set before the watcher is attached, so the initial fill does not clear the
        // notice on every redraw.
        description.setText(memory.description);
        description.setContentDescription(copy(report ? "问题说明" : "反馈说明",
            report ? "What happened?" : "Feedback details"));
        // Registered directly under "description" instead of through `bind`. `submit` finds the
        // field there to show errors, and `restorePosition` does not request focus for an
        // EditText.
        controls.put("description", description);
        description.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus && !restoring) {
                focus = memory.focus = "description";
                publishState();
            }
        });
        description.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence value, int start, int count,
                int after) {}
            @Override public void onTextChanged(CharSequence value, int start, int before,
                int count) {
                // Every keystroke updates memory and clears any error and notice.
                memory.description = value.toString();
                description.setError(null);
                notice = "";
                showNotice("");
            }
            @Override public void afterTextChanged(Editable value) {}
        });
        add(description, 6);
        // The evidence option appears only on the conversation form and only when messages were
        // selected.
        if (conversationForm() && !memory.messageIds.isEmpty()) {
            CheckBox evidence = new CheckBox(activity);
            evidence.setText(copy(
                "附上已选的 " + memory.messageIds.size() + " 条消息",
                "Include selected messages (" + memory.messageIds.size() + ")"));
            evidence.setTextColor(textColor);
            evidence.setTypeface(font);
            evidence.setTextSize(14);
            // The checked state uses a darker gold in the light theme and yellow in the dark one;
            // the unchecked state uses the muted colour.
            evidence.setButtonTintList(new ColorStateList(
                new int[][] { new int[] { android.R.attr.state_checked }, new int[0] },
                new int[] { route.light ? Color.parseColor("#8a6700") : yellow, muted }));
            evidence.setMinHeight(dp(44));
            evidence.setChecked(memory.include);
            bind(evidence, "include-evidence", evidence.getText().toString(), () -> {
                // Runs after the click has toggled the box, so it reads the new checked state.
                memory.include = evidence.isChecked();
                notice = "";
                showNotice("");
            });
            add(evidence, 14);
        }
        note(report
            ? copy("仅提交与举报有关的资料。请勿填写密码、验证码、私钥或付款凭证。",
                "Share only details relevant to the report. Leave out passwords, verification codes, private keys, and payment documents.")
            : route.family().equals("event")
                ? copy("请说明活动内容或链接的问题，避免填写私人资料。",
                    "Describe the issue with the event text or link. Leave out personal information.")
                : copy("请指出译文中需要核对的内容。请勿填写私人资料。",
                    "Describe what needs review in the translation. Leave out personal information."));
        control(copy(report ? "提交举报" : "提交反馈", report ? "Submit report" : "Submit feedback"),
            "submit", true, this::submit);
        // Offers a link to the current source after a failed submit whose error code showed the
        // target changed. Report forms never show it.
        if (memory.targetChanged && !report) {
            sourceButton(route.entity);
        }
        if (memory.attempt != null) {
            for (String key : new String[] { "reason", "description", "include-evidence",
                "submit" }) {
                View control = controls.get(key);
                if (control != null) control.setEnabled(false);
            }
        }
    }

    /**
     * Opens a single-choice dialog of four reasons. The current reason is preselected by index;
     * for example "abuse" gives 2, and an unset or unknown reason gives -1, so nothing is checked.
     * Choosing one stores it and redraws. The dialog is blocked while an attempt is pending.
     */
    private void chooseReason() {
        if (posting || memory.attempt != null) return;
        String[] values = { "spam", "fraud", "abuse", "other" };
        String[] labels = { reasonName("spam"), reasonName("fraud"),
            reasonName("abuse"), reasonName("other") };
        int selected = -1;
        for (int index = 0; index < values.length; index++) {
            if (memory.reason.equals(values[index])) selected = index;
        }
        AlertDialog dialog = new AlertDialog.Builder(activity)
            .setTitle(copy("举报原因", "Reason"))
            .setSingleChoiceItems(labels, selected, (picker, choice) -> {
                memory.reason = values[choice];
                picker.dismiss();
                draw();
            })
            .setNegativeButton(copy("取消", "Cancel"), null)
            .create();
        dialog.show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(shape(background, line, 14));
        }
        // Styled after `show()`, since the dialog's buttons exist only once it is shown.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(textColor);
    }

    /**
     * Shows `memory.item` for the detail view, or "Loading…" until it arrives.
     */
    private void drawDetail() {
        NativeReportsData.Item item = memory.item;
        if (item == null) {
            note(copy("正在读取…", "Loading…"));
            return;
        }
        if (item.family.equals("report")) {
            context(subject(item));
            add(text(stateName(item.status, item.family), 13, 650,
                item.status.equals("reviewing") ? warning : muted, 18.85f), 8);
            note(item.id);
            note(stamp(item.created));
            section(reasonName(item.reason));
            copyBlock(item.description);
            section(copy("处理进度", "Review update"));
            copyBlock(item.response.isEmpty() ? copy("处理进度会在这里更新。",
                "Updates will appear here.") : item.response);
            // The updated time is shown only once a report has moved past "submitted".
            if (!item.status.equals("submitted")) note(stamp(item.updated));
        } else {
            heading(stateName(item.status, item.family));
            note(item.id);
            note(item.target);
            note(issueLabel(item.language, item.kind, item.linkKind));
            note(versionLabel(item));
            section(copy("反馈说明", "Feedback details"));
            copyBlock(item.description);
            section(copy("审校结果", "Review outcome"));
            copyBlock(item.response.isEmpty() ? copy("处理结果会在这里显示。",
                "The review outcome will appear here.") : item.response);
            if (item.family.equals("event")) {
                sourceButton(item.target);
            }
        }
        listButton();
    }

    /**
     * Validates the form and then sends it as a new Attempt. The reason is required for reports,
     * and the trimmed description must be non-empty, at most 1000 characters and free of NUL
     * characters. Nothing happens while another attempt is pending, so each Attempt stays the
     * single request for its input.
     */
    private void submit() {
        if (closed || posting || loading || !route.form()
            || memory.attempt != null || actor == null || actor.account.isEmpty()) return;
        String description = NativeContactRules.trim(memory.description);
        if (route.family().equals("report") && !NativeReportsData.reason(memory.reason)) {
            showNotice(copy("请选择举报原因。", "Select a reason."));
            View reason = controls.get("reason");
            if (reason != null) reason.requestFocus();
            return;
        }
        if (description.isEmpty() || description.length() > 1_000
            || description.indexOf('\0') >= 0) {
            String message = copy(route.family().equals("report")
                    ? "请填写问题说明，最多 1000 字符。" : "请填写反馈说明。",
                route.family().equals("report")
                    ? "Describe the concern in up to 1,000 characters."
                    : "Enter feedback details.");
            showNotice(message);
            View input = controls.get("description");
            if (input instanceof EditText) {
                input.requestFocus();
                ((EditText) input).setError(message);
            }
            return;
        }
        try {
            JSONObject request = new JSONObject().put("description", description);
            if (route.family().equals("report")) {
                request.put("kind", route.target).put("reason", memory.reason);
                // General reports have no target, so no targetId is sent.
                if (!route.target.equals("general")) request.put("targetId", route.entity);
                if (conversationForm() && memory.include && !memory.messageIds.isEmpty()) {
                    request.put("messageIds", messages());
                }
            } else if (route.family().equals("translation")) {
                request.put("postId", route.entity)
                    .put("revision", Long.parseLong(route.sourceRevision))
                    .put("translationVersion", Long.parseLong(route.translationVersion))
                    .put("language", route.language);
            } else {
                request.put("eventId", route.entity)
                    .put("publicationVersion", Long.parseLong(route.publicationVersion))
                    .put("kind", route.issue);
                // Event feedback sends a language for translation issues and a linkKind for every
                // other issue.
                if (route.issue.equals("translation")) request.put("language", route.language);
                else request.put("linkKind", route.linkKind);
            }
            Attempt attempt = new Attempt(request);
            // Stored before sending, so a failure whose result is unknown can resend the same
            // object from `draw`'s retry control.
            memory.attempt = attempt;
            execute(attempt);
        } catch (JSONException impossible) {
            showNotice(copy("暂时无法提交，请重试。", "Could not submit. Try again."));
        }
    }

    /**
     * Sends an attempt on the write executor. It returns at once unless the attempt is still the
     * one in memory, the user is signed in and the cookie is unchanged, so a stale retry closure
     * does nothing. The identity and scope are captured so the result can be checked against them
     * when it comes back.
     */
    private void execute(Attempt attempt) {
        if (attempt == null || closed || returning || posting || actor == null
            || actor.account.isEmpty() || memory.attempt != attempt
            || !actor.cookie.equals(cookie())) return;
        NativeContactScreen.Identity expected = actor;
        String scope = memory.ownerScope;
        posting = true;
        notice = "";
        hideKeyboard();
        enabled(body, false);
        showNotice(copy("正在提交…", "Submitting…"));
        writes.execute(() -> {
            NativeReportsData.Item receipt = null;
            String error = "";
            String outcome = "";
            boolean terminal = false;
            try {
                // Uses `mutating` true throughout, so `json` does not abort the write on pause or
                // return. The session is checked before the POST, the receipt must match the
                // route's target, and the session is checked again afterwards.
                JSONObject session = verify(expected, true);
                if (!hasFeature(session, feature())) throw new Failure(403, "forbidden");
                JSONObject response = json(route.endpoint(), "POST",
                    attempt.body, expected, true);
                receipt = new NativeReportsData.Item(response.getJSONObject(
                    route.family().equals("report") ? "report" : "item"), route.family(), true);
                if (!receipt.sameTarget(route)) throw new JSONException("Wrong feedback receipt");
                verify(expected, true);
            } catch (Failure failure) {
                error = failure.code;
                // Any 4xx except "request_conflict" counts as final, so the attempt is dropped and
                // the form can be edited. For example, a 422 is final, while a 409 whose code is
                // "request_conflict" or any 5xx keeps the attempt for resending.
                terminal = failure.status >= 400 && failure.status < 500
                    && !failure.code.equals("request_conflict");
                outcome = failure.status == 401 ? "expired" : failure.code;
            } catch (IOException | JSONException unknown) {
                outcome = "unknown";
            }
            NativeReportsData.Item response = receipt;
            boolean failed = !outcome.isEmpty();
            String result = outcome;
            String code = error;
            boolean terminalFailure = terminal;
            post(() -> {
                // Reset before the closed check, so a later `action` or `load` is not blocked.
                posting = false;
                if (closed) return;
                // The identity, scope or cookie changed while posting, so the result is discarded
                // and the screen reloads as the current user.
                if (actor == null || !expected.same(actor)
                    || !scope.equals(memory.ownerScope)
                    || !expected.cookie.equals(cookie())) {
                    clearPrivate();
                    draw();
                    if (foreground) load(false);
                    return;
                }
                if (!failed) {
                    // Success clears the draft and opens the new item's detail, with the receipt
                    // preloaded as `memory.item`.
                    memory.attempt = null;
                    memory.description = "";
                    memory.reason = "";
                    memory.targetChanged = false;
                    memory.item = response;
                    open(route.detailView(), response.id);
                    return;
                }
                // A final failure frees the form. Any other failure keeps the attempt and marks it
                // unknown again, so the retry control reappears.
                if (terminalFailure) memory.attempt = null;
                else attempt.unknown = true;
                if (result.equals("expired")) {
                    clearPrivate();
                    problem = "expired";
                    draw();
                    return;
                }
                // These error codes mean the event or translation changed under the form, which
                // makes `drawForm` offer the source link.
                memory.targetChanged = code.matches(
                    "(?:translation|event)_feedback_target_(?:changed|unavailable)"
                        + "|invalid_event_feedback_(?:language|link)");
                notice = errorCopy(code, terminalFailure);
                draw();
            });
        });
    }

    /**
     * Turns an error code into user text. The specific target and evidence errors come first, then
     * generic text chosen by whether the failure was final.
     */
    private String errorCopy(String error, boolean terminal) {
        if (error.equals("invalid_report_evidence")) {
            return copy("所选消息已无法作为证据。可取消附上消息，再提交举报。",
                "The selected message is no longer available as evidence. Uncheck the option to submit your report without it.");
        }
        if (error.matches("report_target_unavailable|invalid_report_target")) {
            return copy("当前举报对象已不可用。", "This report target is no longer available.");
        }
        if (error.matches("event_feedback_target_(?:changed|unavailable)"
            + "|invalid_event_feedback_(?:language|link)")) {
            return copy("活动资料已变化，请返回核对当前版本。",
                "The event details changed. Review the current version first.");
        }
        if (error.matches("translation_feedback_target_(?:changed|unavailable)")) {
            return copy("公开译文已变化，请返回核对当前版本。",
                "The published translation changed. Review the current version first.");
        }
        return terminal ? copy("请核对填写内容后重试。", "Check your entries and try again.")
            : copy("尚未确认提交结果。已保留输入，可重试。",
                "Submission could not be confirmed. Your input is kept. Try again.");
    }

    /**
     * Re-reads the session and throws a synthetic 401 unless it parses to the same identity and
     * the cookie is unchanged. The session is returned so callers can also check its features.
     */
    private JSONObject verify(NativeContactScreen.Identity expected, boolean mutating)
        throws IOException, JSONException {
        JSONObject session = json("/api/ops/session", "GET", null,
            new NativeContactScreen.Identity("", "", expected.cookie, false), mutating);
        if (!NativeContactScreen.Identity.parse(session, expected.cookie).same(expected)
            || !expected.cookie.equals(cookie())) {
            throw new Failure(401, "sign_in_required");
        }
        return session;
    }

    /**
     * A missing "features" array throws JSONException, which callers treat as unavailable.
     */
    private boolean hasFeature(JSONObject session, String expected) throws JSONException {
        JSONArray features = session.getJSONArray("features");
        for (int index = 0; index < features.length(); index++) {
            if (expected.equals(features.getString(index))) return true;
        }
        return false;
    }

    /**
     * Performs one request and returns the JSON body only when the status is exactly 200 and "ok"
     * is true. Otherwise it throws Failure with the status and the server code, or "unavailable".
     * Reads are refused up front, and cut off mid-stream, once the screen is closed, in the
     * background or returning.
     */
    private JSONObject json(
        String path,
        String method,
        String body,
        NativeContactScreen.Identity expected,
        boolean mutating
    ) throws IOException, JSONException {
        if (!expected.cookie.equals(cookie())
            || (!mutating && (closed || !foreground || returning))) {
            throw new Failure(401, "sign_in_required");
        }
        HttpURLConnection connection = (HttpURLConnection)
            new URL(origin.toString().replaceAll("/$", "") + path).openConnection();
        if (!mutating) connections.add(connection);
        try {
            // Redirects are not followed, and a redirect response fails the JSON content-type
            // check below.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(8_000);
            connection.setReadTimeout(12_000);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setRequestProperty("Cache-Control", "no-store");
            connection.setRequestProperty("User-Agent", "NO1NativeReports/1 Android");
            // The explicit Cookie header carries the captured cookie, so the request stays bound
            // to the identity this call was given.
            if (!expected.cookie.isEmpty()) {
                connection.setRequestProperty("Cookie", expected.cookie);
            }
            if (!expected.account.isEmpty()) {
                connection.setRequestProperty("X-No1-Account", expected.account);
                connection.setRequestProperty("X-No1-Session", expected.session);
            }
            // Only requests with a body send Origin and a fixed-length JSON upload.
            if (body != null) {
                connection.setRequestProperty("Origin",
                    origin.toString().replaceAll("/$", ""));
                connection.setRequestProperty("Content-Type",
                    "application/json; charset=utf-8");
                connection.setDoOutput(true);
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream upload = connection.getOutputStream()) {
                    upload.write(bytes);
                }
            }
            int status = connection.getResponseCode();
            String mediaType = connection.getContentType();
            // The content type must be JSON even on error statuses, or the response counts as a
            // plain I/O failure.
            if (mediaType == null
                || !mediaType.toLowerCase(Locale.ROOT).startsWith("application/json")) {
                throw new IOException("Invalid reports JSON");
            }
            // Non-2xx bodies come from the error stream, so the server's error code can still be
            // parsed.
            InputStream incoming = status >= 200 && status < 300
                ? connection.getInputStream() : connection.getErrorStream();
            if (incoming == null) throw new IOException("Empty response");
            byte[] bytes;
            try (InputStream input = incoming;
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4_096];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    // Each chunk checks the limit before it is written. The cap is 4 × 1024 × 1024
                    // = 4,194,304 bytes. Reads also stop when the worker thread is interrupted by
                    // `shutdownNow`.
                    if ((!mutating && (closed || !foreground
                        || Thread.currentThread().isInterrupted()))
                        || output.size() + count > 4 * 1_024 * 1_024) {
                        throw new IOException("Response cancelled or too large");
                    }
                    output.write(buffer, 0, count);
                }
                bytes = output.toByteArray();
            }
            JSONObject response = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            // The cookie is checked again after the body arrives, so a response that crossed a
            // sign-out is not used.
            if (!expected.cookie.equals(cookie())) {
                throw new Failure(401, "sign_in_required");
            }
            if (status != 200 || !Boolean.TRUE.equals(response.opt("ok"))) {
                throw new Failure(status, response.optString("code", "unavailable"));
            }
            return response;
        } finally {
            // Runs on every path, so a finished connection leaves the tracked set and is closed.
            connections.remove(connection);
            connection.disconnect();
        }
    }

    /**
     * Reads the WebView cookie jar for the session endpoint's URL, returning "" when there are no
     * cookies.
     */
    private String cookie() {
        String cookie = CookieManager.getInstance().getCookie(
            origin.buildUpon().path("/api/ops/session").build().toString());
        return cookie == null ? "" : cookie;
    }

    private void disconnect() {
        for (HttpURLConnection connection : connections) connection.disconnect();
    }

    private void open(String targetView, String identifier) {
        if (validNavigation(targetView, identifier)) {
            action("open-view", targetView, identifier);
        }
    }

    /**
     * List views, including the empty root view matched by the leading empty alternative, need an
     * empty id. Each detail view needs an id accepted by `NativeReportsRoute.itemId` for its
     * family. Any other view name is rejected.
     */
    private boolean validNavigation(String targetView, String identifier) {
        return targetView != null && identifier != null && (targetView.matches(
            "|new-report|translation-feedback|event-feedback") ? identifier.isEmpty()
            : targetView.equals("report-detail") ? NativeReportsRoute.itemId(identifier, "report")
                : targetView.equals("translation-feedback-detail")
                    ? NativeReportsRoute.itemId(identifier, "translation")
                : targetView.equals("event-feedback-detail")
                    && NativeReportsRoute.itemId(identifier, "event"));
    }

    private void sourceButton(String sourceId) {
        control(copy(route.family().equals("event") ? "查看当前活动" : "查看当前译文",
            route.family().equals("event") ? "View current event" : "View current translation"),
            "source", false, () -> action("open-source", null, sourceId));
    }

    private void listButton() {
        control(copy(route.family().equals("report") ? "查看我的举报" : "查看我的反馈",
            route.family().equals("report") ? "View my reports" : "View my feedback"),
            "list", false, () -> open(route.listView(), ""));
    }

    /**
     * Sends a navigation request to the host, built from the state snapshot. Only whitelisted
     * action names pass, and nothing happens while closed, returning or settling. A running post
     * shows a wait notice instead. A changed cookie wipes private data and reloads instead of
     * navigating.
     */
    private void action(String name, String targetView, String identifier) {
        if (closed || returning || settling
            || !name.matches("back|refresh|sign-in|open-view|open-support|open-source")) return;
        if (posting) {
            showNotice(copy("正在确认提交结果，请稍候。",
                "Confirming the submission. Please wait."));
            return;
        }
        if (actor != null && !actor.cookie.equals(cookie())) {
            clearPrivate();
            draw();
            load(false);
            return;
        }
        try {
            JSONObject detail = stateDetail().put("action", name);
            if (name.equals("open-view")) {
                if (!validNavigation(targetView, identifier)) return;
                detail.put("targetView", targetView).put("id", identifier);
            }
            if (name.equals("open-source")) {
                // "open-source" is allowed only for non-report families, and only for the id of
                // the current source: the route entity on forms, otherwise the loaded item's
                // target.
                String sourceId = route.form() ? route.entity
                    : memory.item == null ? "" : memory.item.target;
                if (route.family().equals("report")
                    || sourceId.isEmpty() || !sourceId.equals(identifier)) return;
                detail.put("id", identifier);
            }
            publishState();
            hideKeyboard();
            listener.returned(detail);
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private JSONArray messages() {
        JSONArray result = new JSONArray();
        if (!conversationForm()) return result;
        // The saved ids are used only while a restore is pending and no identity has loaded yet;
        // after that the retained ones are used.
        List<String> source = restore != null && actor == null
            ? restore.messageIds : memory.messageIds;
        for (String identifier : source) result.put(identifier);
        return result;
    }

    /**
     * Builds the snapshot sent to the host. The scroll is clamped to 0..10,000,000 and formatted
     * with four decimals in the root locale; for example 150.0 becomes "150.0000".
     */
    private JSONObject stateDetail() throws JSONException {
        return new JSONObject()
            .put("entry", route.entry)
            .put("screen", "C32")
            .put("view", route.view)
            .put("entity", route.entity)
            .put("target", route.target)
            .put("sourceRevision", route.sourceRevision)
            .put("translationVersion", route.translationVersion)
            .put("publicationVersion", route.publicationVersion)
            .put("language", route.language)
            .put("issue", route.issue)
            .put("linkKind", route.linkKind)
            .put("accountId", actor == null ? "" : actor.account)
            .put("sessionId", actor == null ? "" : actor.session)
            .put("scroll", String.format(Locale.ROOT, "%.4f",
                Math.max(0.0, Math.min(1E07, offset))))
            .put("focus", focus)
            .put("messageIds", messages());
    }

    private void publishState() {
        // Suppressed while a restore is pending or running, so the host's saved state is not
        // overwritten before it has been applied.
        if (closed || restoring || restore != null) return;
        try {
            memory.scroll = offset;
            memory.focus = focus;
            listener.state(stateDetail());
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * Scrolls back to the saved offset once there is an identity, no load is running and the view
     * has a height. A list whose content is still shorter than the target loads the next page
     * first. Because `restoring` stays true, the `draw` after that load calls this method again.
     */
    private void restorePosition() {
        if (!restoring || !identityReady || loading || getHeight() == 0) return;
        scroll.post(() -> {
            if (closed || returning || !restoring) return;
            // Converts density units back to pixels; for example 1500 at density 2.0 gives 3000.
            // The maximum scroll is the body height minus the viewport height, never below 0.
            int target = (int) Math.round(offset * getResources().getDisplayMetrics().density);
            int maximum = Math.max(0, body.getHeight() - scroll.getHeight());
            if (!route.form() && !route.detail() && target > maximum
                && !memory.next.isEmpty() && problem.isEmpty()) {
                load(true);
                return;
            }
            View control = controls.get(focus);
            // An EditText is not given focus on restore; other saved controls are.
            if (control != null && !(control instanceof EditText)) control.requestFocus();
            scroll.scrollTo(0, Math.min(target, maximum));
            restoring = false;
            // Recomputed from the scroll actually reached, so a clamped restore publishes the true
            // offset.
            offset = scroll.getScrollY() / (double) getResources().getDisplayMetrics().density;
            publishState();
        });
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        restorePosition();
    }

    /**
     * Makes a view a named, focusable control. The name must pass `NativeReportsData.validFocus`
     * or the call throws. A click is ignored during lifecycle transitions and posts; otherwise it
     * records the focus, publishes, then runs the action. The theme's ripple is set as the
     * foreground when one exists.
     */
    private void bind(View view, String name, String label, Runnable action) {
        if (!NativeReportsData.validFocus(name)) {
            throw new IllegalArgumentException("Invalid reports focus");
        }
        controls.put(name, view);
        view.setFocusable(true);
        view.setClickable(true);
        view.setContentDescription(label);
        view.setOnClickListener(control -> {
            if (closed || returning || settling || posting) return;
            restoring = false;
            focus = memory.focus = name;
            publishState();
            action.run();
        });
        view.setOnFocusChangeListener((control, hasFocus) -> {
            if (hasFocus && !restoring) {
                focus = memory.focus = name;
                publishState();
            }
        });
        TypedValue value = new TypedValue();
        activity.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true);
        if (value.resourceId != 0) view.setForeground(activity.getDrawable(value.resourceId));
    }

    private void control(String label, String name, boolean emphasized, Runnable action) {
        TextView button = button(label, emphasized);
        bind(button, name, label, action);
        add(button, 14);
    }

    /**
     * Emphasized buttons get a yellow fill with dark text and no border. The 999dp radius turns
     * every button into a pill.
     */
    private TextView button(String label, boolean emphasized) {
        TextView view = text(label, 14, 650,
            emphasized ? Color.parseColor("#181a20") : textColor, 18.2f);
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(14), dp(8), dp(14), dp(8));
        view.setMinHeight(dp(emphasized ? 48f : 44f));
        view.setBackground(shape(emphasized ? yellow : background,
            emphasized ? Color.TRANSPARENT : line, 999));
        return view;
    }

    private void context(String value) {
        // Sizes the text to 5% of the screen width in density units, clamped to 18–24. For example
        // 411 gives 20.55, while 320 gives 16 and is raised to 18.
        float size = Math.max(18, Math.min(24,
            getResources().getDisplayMetrics().widthPixels
            / getResources().getDisplayMetrics().density * 0.05f));
        TextView view = text(value, size, 680, strong, size * 1.25f);
        if (Build.VERSION.SDK_INT >= 28) view.setAccessibilityHeading(true);
        add(view, 0);
    }

    private void heading(String value) {
        TextView view = text(value, 16, 680, strong, 21.6f);
        if (Build.VERSION.SDK_INT >= 28) view.setAccessibilityHeading(true);
        // The first child in the body gets no top margin.
        add(view, body.getChildCount() == 0 ? 0 : 18);
    }

    private void section(String value) {
        divider();
        heading(value);
    }

    private void note(String value) {
        add(text(value, 13, 400, muted, 18.85f), 10);
    }

    private void copyBlock(String value) {
        add(text(value, 15, 400, textColor, 23.25f), 10);
    }

    private void divider() {
        View rule = new View(activity);
        rule.setBackgroundColor(line);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dp(1));
        params.topMargin = dp(18);
        params.bottomMargin = dp(6);
        body.addView(rule, params);
    }

    private void add(View view, int topMargin) {
        addTo(body, view, topMargin);
    }

    /**
     * Every body child fills the width; margins are given in density units.
     */
    private void addTo(LinearLayout parent, View view, int topMargin) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(topMargin);
        parent.addView(view, params);
    }

    /**
     * Also clears any click listener, so a retry action from `returnFailed` does not outlive its
     * message.
     */
    private void showNotice(String value) {
        feedback.setText(value);
        feedback.setVisibility(value.isEmpty() ? GONE : VISIBLE);
        feedback.setOnClickListener(null);
    }

    private void hideKeyboard() {
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(
            Context.INPUT_METHOD_SERVICE);
        if (keyboard != null) keyboard.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    /**
     * From API 28 the exact numeric weight is used; older versions map weights of 600 or more to
     * bold.
     */
    private TextView text(String value, float size, int weight, int color, float linePixels) {
        NativeAccountScreen.FontText view = new NativeAccountScreen.FontText(activity);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        if (Build.VERSION.SDK_INT >= 28) view.setFallbackLineSpacing(false);
        view.setTypeface(Build.VERSION.SDK_INT >= 28
            ? Typeface.create(font, weight, false)
            : Typeface.create(font, weight >= 600
                ? Typeface.BOLD : Typeface.NORMAL));
        view.lineHeight(linePixels);
        view.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);
        return view;
    }

    private FrameLayout backIcon() {
        FrameLayout frame = new FrameLayout(activity);
        ImageView icon = new ImageView(activity);
        // The back drawable is looked up by name at runtime.
        icon.setImageResource(getResources()
            .getIdentifier("no1_thread_main_back", "drawable", activity.getPackageName()));
        icon.setColorFilter(strong);
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        frame.addView(icon, new LayoutParams(dp(20), dp(20), Gravity.CENTER));
        return frame;
    }

    private GradientDrawable shape(int fill, int border, int dp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(dp));
        // Transparent borders are skipped, so emphasized buttons have no stroke.
        if (border != Color.TRANSPARENT) drawable.setStroke(dp(1), border);
        return drawable;
    }

    /**
     * Applies the enabled state to the whole subtree, since `setEnabled` on a ViewGroup does not
     * cascade.
     */
    private void enabled(View view, boolean value) {
        view.setEnabled(value);
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                enabled(((ViewGroup) view).getChildAt(index), value);
            }
        }
    }

    /**
     * Rounds to whole pixels; for example 52 at density 2.75 gives 143.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private String copy(String chinese, String english) {
        return route.chinese ? chinese : english;
    }

    private boolean motion() {
        return ValueAnimator.areAnimatorsEnabled();
    }

    /**
     * Treats the value as milliseconds since the epoch, as `Date(long)` does.
     */
    private String stamp(long value) {
        return DateFormat.getDateTimeInstance(
            DateFormat.MEDIUM, DateFormat.SHORT,
            route.chinese ? Locale.CHINA : Locale.UK)
            .format(new Date(value));
    }

    /**
     * Chinese and English get fixed names; any other tag falls back to the platform's display name
     * for that locale.
     */
    private String languageName(String language) {
        if (language.equals("zh")) return copy("简体中文", "Simplified Chinese");
        if (language.equals("en")) return copy("英语", "English");
        return Locale.forLanguageTag(language).getDisplayName(
            route.chinese ? Locale.CHINA : Locale.UK);
    }

    /**
     * Non-link issues are labelled by language, with "translation" appended only for event
     * translation issues. Link issues are labelled by link kind, with any unrecognised kind shown
     * as the cover.
     */
    private String issueLabel(String language, String kind, String linkKind) {
        if (!kind.equals("link")) {
            return languageName(language) + (kind.equals("translation")
                && route.family().equals("event") ? copy("译文", " translation") : "");
        }
        return copy(linkKind.equals("site") ? "活动官网"
                : linkKind.equals("registration") ? "报名链接"
                : linkKind.equals("contact") ? "主办方联系方式" : "活动封面",
            linkKind.equals("site") ? "Event website"
                : linkKind.equals("registration") ? "Registration link"
                : linkKind.equals("contact") ? "Organizer contact" : "Event cover");
    }

    private String versionLabel(NativeReportsData.Item item) {
        return item.family.equals("event")
            ? copy("活动发布版本 ", "Event publication ") + item.publicationVersion
            : copy("原文修订 ", "Source revision ") + item.sourceRevision
                + copy(" · 译文版本 ", " · Translation version ") + item.translationVersion;
    }

    private String subject(NativeReportsData.Item item) {
        // A listing or shop report shows its title when it has one; any other kind shows the kind
        // name.
        return item.kind.matches("publication|shop") && !item.title.isEmpty()
            ? item.title : kindName(item.kind);
    }

    private String kindName(String kind) {
        return copy(kind.equals("general") ? "一般举报"
                : kind.equals("publication") ? "广场发布"
                : kind.equals("shop") ? "服务商店铺" : "站内会话",
            kind.equals("general") ? "General report"
                : kind.equals("publication") ? "Plaza listing"
                : kind.equals("shop") ? "Provider shop" : "Conversation");
    }

    private String reasonName(String reason) {
        return copy(reason.equals("spam") ? "垃圾信息"
                : reason.equals("fraud") ? "疑似诈骗"
                : reason.equals("abuse") ? "骚扰或不当内容" : "其他问题",
            reason.equals("spam") ? "Spam"
                : reason.equals("fraud") ? "Suspected fraud"
                : reason.equals("abuse") ? "Harassment or inappropriate content"
                : "Other concern");
    }

    /**
     * Any status other than submitted or reviewing is shown as resolved.
     */
    private String stateName(String status, String family) {
        return copy(status.equals("submitted") ? (family.equals("report") ? "已提交" : "待处理")
                : status.equals("reviewing") ? (family.equals("report") ? "处理中" : "审校中")
                : "已处理",
            status.equals("submitted") ? "Submitted"
                : status.equals("reviewing") ? "In review" : "Resolved");
    }

    private String title() {
        return copy(route.family().equals("report") ? (route.form() ? "提交举报"
                : route.detail() ? "举报详情" : "举报与进度")
                : route.family().equals("event")
                ? (route.form() ? "反馈活动问题" : route.detail() ? "活动反馈详情" : "我的活动反馈")
                : (route.form() ? "反馈译文" : route.detail() ? "译文反馈详情" : "我的译文反馈"),
            route.family().equals("report") ? (route.form() ? "Submit a report"
                : route.detail() ? "Report details" : "Reports & status")
                : route.family().equals("event")
                ? (route.form() ? "Report an event issue"
                    : route.detail() ? "Event feedback details" : "My event feedback")
                : (route.form() ? "Flag translation" : route.detail()
                    ? "Translation feedback details" : "My translation feedback"));
    }

    /**
     * Draws a 1dp divider along the bottom edge of each list row.
     */
    private final class BottomLine extends Drawable {
        private final Paint paint = new Paint();
        @Override public void draw(Canvas canvas) {
            paint.setColor(line);
            canvas.drawRect(0, getBounds().height() - dp(1), getBounds().width(),
                getBounds().height(), paint);
        }
        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
        @Override public void setColorFilter(ColorFilter filter) {
            paint.setColorFilter(filter);
        }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    /**
     * Caps the measured width at 720dp and keeps the measure mode. The body is centred in the
     * scroll view, so wide screens get a centred column.
     */
    private final class Bounded extends LinearLayout {
        Bounded() {
            super(activity);
        }

        @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = View.MeasureSpec.getSize(widthMeasureSpec);
            if (width > dp(720)) widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(
                dp(720), View.MeasureSpec.getMode(widthMeasureSpec));
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Turns a rightward horizontal drag into back navigation. The drag only starts on a fully
     * ready, signed-in screen and never from a touch that lands on a control.
     */
    private final class DragPage extends LinearLayout {
        private float downX;
        private float downY;
        private boolean dragging;
        private boolean blocked;

        DragPage() {
            super(activity);
        }

        @Override public boolean onInterceptTouchEvent(MotionEvent event) {
            // On each down it records the raw position and whether the touch hit a clickable view
            // or text field; such a touch cannot start a drag.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                downX = event.getRawX();
                downY = event.getRawY();
                blocked = interactive(this, event.getX(), event.getY());
                dragging = false;
            }
            // A second finger blocks dragging until the next down.
            if (event.getPointerCount() > 1) {
                blocked = true;
                return false;
            }
            if (blocked || returning || settling || posting || !backgroundReady
                || actor == null || !actor.cookie.equals(cookie())) return false;
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                float dx = event.getRawX() - downX;
                float dy = event.getRawY() - downY;
                // The drag starts only past 12dp to the right and when the horizontal movement
                // exceeds 1.25 times the vertical. For example dx 30 with dy 20 starts a drag (30
                // > 25), while dy 25 does not (30 < 31.25).
                if (dx > dp(12) && dx > Math.abs(dy) * 1.25f) {
                    dragging = true;
                    // Stops the parent from taking the gesture once the drag has begun.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    return true;
                }
            }
            return dragging;
        }

        @Override public boolean onTouchEvent(MotionEvent event) {
            if (!dragging) return super.onTouchEvent(event);
            if (event.getPointerCount() > 1) {
                blocked = true;
                dragging = false;
                animate().translationX(0).setDuration(motion() ? 190 : 0).start();
                return true;
            }
            // The page follows the finger but never moves left of its resting position.
            float value = Math.max(0, event.getRawX() - downX);
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                setTranslationX(value);
                return true;
            }
            if (event.getActionMasked() != MotionEvent.ACTION_UP
                && event.getActionMasked() != MotionEvent.ACTION_CANCEL) return true;
            dragging = false;
            // A release at 68dp or more triggers back; a shorter release or a cancel springs the
            // page back.
            if (event.getActionMasked() == MotionEvent.ACTION_UP && value >= dp(68)) {
                action("back", null, null);
            } else {
                animate().translationX(0).setDuration(motion() ? 190 : 0).start();
            }
            return true;
        }

        /**
         * Hit-tests from the top-most child down, shifting coordinates by each group's scroll and
         * the child's position. It reports true for the first visible clickable view or EditText
         * under the point.
         */
        private boolean interactive(View view, float x, float y) {
            if (view.getVisibility() != VISIBLE) return false;
            if (view.isClickable() || view instanceof EditText) return true;
            if (!(view instanceof ViewGroup)) return false;
            ViewGroup group = (ViewGroup) view;
            for (int index = group.getChildCount() - 1; index >= 0; index--) {
                View child = group.getChildAt(index);
                float localX = x + group.getScrollX() - child.getLeft();
                float localY = y + group.getScrollY() - child.getTop();
                if (localX >= 0 && localY >= 0 && localX < child.getWidth()
                    && localY < child.getHeight() && interactive(child, localX, localY)) return true;
            }
            return false;
        }
    }
}
