/*
 * Renders the native detail page for one discovery item, which may be a coin, an exchange, a
 * treasury company, a news update or a published profile, as chosen by the route's page id and
 * entity. Public payloads are fetched on a small pool, checked by validate and cached in Memory
 * under string keys; each arrival posts back and calls draw, which rebuilds the whole body from
 * that cache. Identity reads and saved-item writes run one at a time on a private thread and are
 * tied to the current WebView cookie. A generation counter makes late callbacks drop their
 * results, and Listener receives state snapshots and navigation commands.
 */
package com.evrilio.preview;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.icu.text.CompactDecimalFormat;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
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
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host drives the screen through activate, refresh, pause, awaitReturn, returnKept,
 * returnFailed, finishReturn and close. Background work hands its result back through post(), and
 * each posted callback re-checks closed, foreground, returning and the generation it captured
 * before it touches views or Memory.
 */
final class NativeDiscoveryDetailScreen extends FrameLayout implements NativePrimaryPanel {
    /**
     * This accent colour is used for secondary button text, the selected-tab underline and the
     * filled star; green and red mark rising and falling values, bids and asks, and taker buys and
     * sells.
     */
    private final int yellow = Color.rgb(252, 213, 53);
    private final int green = Color.rgb(14, 167, 121);
    private final int red = Color.rgb(246, 70, 93);
    private final Activity activity;
    private final Uri origin;
    final NativeDiscoveryDetailRoute route;
    /**
     * This is state handed over from an earlier instance. It is applied at most once, after the
     * first identity load whose identity it matches, and is then set to null. clearPrivate also
     * drops it, so it is never applied after a cookie change.
     */
    private NativeDiscoveryDetailData.State restore;
    private final Memory memory;
    private final Listener listener;
    /**
     * Maps a focus id to its view so that restorePosition can re-focus the control the user last
     * touched. draw removes every entry except "back" and "search" before it rebuilds, so the two
     * header buttons keep their entries for the screen's lifetime.
     */
    private final Map<String, View> controls = new LinkedHashMap<>();
    private final Typeface font;
    private final int background, strong, muted, line;
    private final DragPage page;
    private final LinearLayout headerIdentity, body;
    private final FrameLayout headerStar;
    private final ScrollView scroll;
    private final StarGlyph starGlyph;
    private final TextView feedback;
    private NativeCandleChart chart;
    private NativeContactScreen.Identity actor;
    private String chartKey = "";
    /**
     * active is set once by activate. closed is terminal. writing is true while a saved-item
     * update is in flight. returning covers the span from awaitReturn to returnKept, and settling
     * is set when finishReturn starts its exit animation.
     */
    private boolean active, closed, identityLoading, identityReady, writing, returning, settling;
    /**
     * backgroundReady becomes true only through exposeBackground, and the swipe-back gesture
     * requires it. favoriteBounce asks the next favoriteControl call to animate the star once.
     */
    private boolean backgroundReady, backgroundAcknowledged, favoriteBounce;
    /**
     * While this is true, the scroll listener stops recording positions and draw leaves scroll
     * placement to restorePosition. A finger press clears it.
     */
    private boolean restoring;
    /**
     * generation invalidates in-flight network callbacks, and imageGeneration invalidates logo
     * loads for image views that a redraw has removed. linkIndex numbers the link controls within
     * one draw pass.
     */
    private int generation, imageGeneration, linkIndex;
    /**
     * Holds one of "", "expired", "unavailable", "unknown" or "conflict"; draw turns each
     * non-empty value into a note.
     */
    private String privateProblem = "";
    private boolean foreground = true;
    /**
     * The two runnables are kept as fields so that removeCallbacks can cancel exactly the
     * scheduled poll and the debounced state publish.
     */
    private final Runnable poll = this::poll;
    private final Runnable publish = this::publishState;

    /**
     * Builds the whole view tree once: a header with back, the identity area, the star and search;
     * a scrolling body; and a feedback line under it. It then draws the body from whatever the
     * passed Memory already caches. Passing null for memory starts from an empty Memory.
     */
    NativeDiscoveryDetailScreen(Activity activity, Uri origin, NativeDiscoveryDetailRoute route,
                                NativeDiscoveryDetailData.State restore, Memory memory, Listener listener) {
        super(activity);
        this.activity = activity; this.origin = origin; this.route = route; this.restore = restore;
        this.memory = memory == null ? new Memory() : memory; this.listener = listener;
        // Memory is reset when the page and entity pair differs from the one it last served. For
        // example, going from "D-coin-summary|X" to "D-coin-news|X" clears the cached public data,
        // scroll, focus, page, shown count and query, while chart windows, period, indicator and
        // favorites carry over.
        String routeKey = route.page + "|" + route.entity;
        if (!this.memory.route.equals(routeKey)) {
            this.memory.publicData.clear(); this.memory.route = routeKey; this.memory.scroll = 0;
            this.memory.focus = ""; this.memory.page = 1; this.memory.shown = 10; this.memory.query = "";
        }
        font = Typeface.createFromAsset(activity.getAssets(), "InterVariable.ttf");
        // route.light picks between the light and dark palettes. Every colour used later is
        // derived from these four fields plus the fixed accents.
        background = Color.parseColor(route.light ? "#ffffff" : "#181a20");
        strong = Color.parseColor(route.light ? "#1e2329" : "#ffffff");
        muted = Color.parseColor(route.light ? "#667080" : "#969eac");
        line = Color.parseColor(route.light ? "#eaecef" : "#303743"); setBackgroundColor(background);

        // The root is a DragPage, so a horizontal drag anywhere on the page can become the
        // swipe-back gesture.
        page = new DragPage(); page.setOrientation(LinearLayout.VERTICAL); page.setBackgroundColor(background);
        addView(page, new LayoutParams(-1, -1));

        LinearLayout header = new Bounded(); header.setGravity(Gravity.CENTER_VERTICAL);
        header.setMinimumHeight(dp(44)); header.setPadding(dp(12), 0, dp(12), 0);
        FrameLayout back = icon("no1_thread_main_back");
        bind(back, "back", copy("\u8fd4\u56de", "Back"), () -> action("back", null, null));
        header.addView(back, new LinearLayout.LayoutParams(dp(44), dp(44)));
        headerIdentity = row(); headerIdentity.setGravity(Gravity.CENTER_VERTICAL);
        // Holds the generic page-type title. For coins and exchanges, compactIdentity later
        // replaces the contents of headerIdentity with a logo and the item name.
        TextView title = text(title(), 16, 600, strong, 22); if (Build.VERSION.SDK_INT >= 28) title.setAccessibilityHeading(true);
        headerIdentity.addView(title, new LinearLayout.LayoutParams(-1, -2));
        header.addView(headerIdentity, new LinearLayout.LayoutParams(0, -2, 1));
        headerStar = new FrameLayout(activity); starGlyph = new StarGlyph();
        headerStar.addView(starGlyph, new FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER));
        header.addView(headerStar, new LinearLayout.LayoutParams(dp(44), dp(44)));
        // The star is hidden for pages with no favorite kind, such as news updates, treasury pages
        // and institution pages whose entity carries the coingecko: prefix.
        headerStar.setVisibility(kind().isEmpty() ? GONE : VISIBLE);
        FrameLayout search = icon("no1_home_search");
        bind(search, "search", copy("\u641c\u7d22", "Search"), () -> action("open-search", null, null));
        header.addView(search, new LinearLayout.LayoutParams(dp(44), dp(44)));
        page.addView(header, new LinearLayout.LayoutParams(-1, -2));

        scroll = new ScrollView(activity); scroll.setVerticalScrollBarEnabled(false);
        body = new Bounded(); body.setOrientation(LinearLayout.VERTICAL);
        // Coin pages get no top padding because their identity sits in the header, not at the top
        // of the body.
        body.setPadding(dp(16), coin() ? 0 : dp(10), dp(16), dp(28));
        LayoutParams center = new LayoutParams(-1, -2); center.gravity = Gravity.CENTER_HORIZONTAL;
        // The scroll view takes all the vertical space left between the header and the feedback
        // line, through a weight of 1 and a height of 0.
        scroll.addView(body, center); page.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        feedback = text("", 13, 400, muted, 19.5f);
        feedback.setPadding(dp(16), dp(8), dp(16), dp(12));
        // The polite live region makes accessibility services announce each notice without
        // interrupting.
        feedback.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        feedback.setVisibility(GONE); page.addView(feedback, new LinearLayout.LayoutParams(-1, -2));

        // The position is stored in dp so that a restore on a display with a different density
        // lands on the same content; for example, y = 300 px at density 2.0 stores 150.0. Each
        // change cancels the pending publish and schedules another one 120 ms later, so a fling
        // yields one state update after it stops.
        scroll.setOnScrollChangeListener((v, x, y, oldX, oldY) -> {
            if (restoring) return;
            this.memory.scroll = (double) y / getResources().getDisplayMetrics().density;
            removeCallbacks(publish); postDelayed(publish, 120);
        });
        // A finger press ends any pending position restore, so the user's scroll wins. Returning
        // true while a return is awaited swallows every touch on the list.
        scroll.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) restoring = false;
            return returning;
        });
        draw();
    }

    /**
     * Saves the current chart window before handing Memory to the host, so that a later instance
     * can reopen the chart at the same zoom and pan.
     */
    public Memory retain() { saveChart(); return memory; }
    /**
     * Has no effect after the first call or after close. It loads identity and the public data not
     * yet cached, and starts the 15-second poll chain.
     */
    @Override public void activate() {
        if (closed || active) return; active = true; loadIdentity(); start(false);
        postDelayed(poll, 15000);
    }

    /**
     * foreground is set before the guard, so a refresh that arrives during a return still marks
     * the screen as visible. A changed cookie drops private state first. Every public key is then
     * re-fetched with force, and the poll is rescheduled after removal so that only one chain
     * runs.
     */
    @Override public void refresh() {
        foreground = true;
        if (closed || !active || returning) return;
        if (actor != null && !actor.cookie.equals(cookie())) clearPrivate();
        loadIdentity(); start(true); removeCallbacks(poll); postDelayed(poll, 15000);
    }

    /**
     * Raising generation makes in-flight fetches and writes drop their results. Clearing pending
     * lets the same keys be requested again after refresh. An unresolved saved-item attempt stays
     * in Memory for a later retry, and backgroundAcknowledged is cleared, so swiping needs a fresh
     * backgroundRefreshed call.
     */
    @Override public void pause() {
        foreground = false; generation++; writing = false; identityLoading = false; pending.clear(); saveChart();
        backgroundReady = false; backgroundAcknowledged = false; setBackgroundColor(background); disconnect();
        removeCallbacks(poll); page.animate().cancel(); page.setTranslationX(0); publishState();
    }

    /**
     * Saves the chart window before marking the screen closed. shutdownNow interrupts the workers,
     * and bytes() notices the interrupt inside its read loop; disconnect aborts any connection
     * that is still open.
     */
    @Override public void close() {
        if (closed) return; saveChart(); closed = true; generation++; removeCallbacks(poll); removeCallbacks(publish); disconnect();
        publicNetwork.shutdownNow(); privateNetwork.shutdownNow(); images.shutdownNow();
        actor = null; restore = null; body.removeAllViews(); controls.clear();
    }

    /**
     * The text views are re-measured first, so that the chart and the page lay out again with the
     * new metrics.
     */
    @Override public void fontScaleChanged() {
        NativeAccountScreen.refreshTextMetrics(this); if (chart != null) chart.fontScaleChanged(); reflow();
    }

    @Override public void reflow() { page.requestLayout(); if (chart != null) chart.requestLayout(); }
    /**
     * Always consumes the back press. While a saved-item write is running or an unresolved attempt
     * exists, the user gets a notice instead of leaving. During a return the press becomes
     * "refresh", because action() refuses every other command then.
     */
    @Override public boolean back() {
        if (writing || memory.attempt != null) {
            notice(copy("\u8bf7\u5148\u6838\u5bf9\u6536\u85cf\u64cd\u4f5c\u7ed3\u679c\u3002", "Resolve the saved-item update first.")); return true;
        }
        action(returning ? "refresh" : "back", null, null); return true;
    }

    /**
     * The host is preparing another page. Raising generation and disconnecting stop all loading,
     * polling stops, and the body (not the header) is disabled until returnKept or finishReturn.
     */
    @Override public void awaitReturn(String target) {
        if (closed) return; returning = true; generation++; identityLoading = false; pending.clear();
        disconnect(); removeCallbacks(poll); enabled(body, false);
        notice(copy("\u6b63\u5728\u51c6\u5907\u9875\u9762\u2026", "Preparing page\u2026"));
    }

    /**
     * The screen stays. It re-enables the whole page, header included, and restarts identity
     * loading, public requests and the poll chain that awaitReturn stopped.
     */
    @Override public void returnKept() {
        if (closed) return; settling = false; returning = false; page.setTranslationX(0); enabled(page, true); notice("");
        loadIdentity(); start(false); postDelayed(poll, 15000);
    }

    /**
     * The retry listener is attached after the notice text is set, because notice() clears the
     * click listener. Any later notice therefore removes the retry action again.
     */
    @Override public void returnFailed(Runnable retry) {
        returnKept(); notice(copy("\u6682\u65f6\u65e0\u6cd5\u6253\u5f00\uff0c\u70b9\u51fb\u91cd\u8bd5\u3002", "Could not open the page. Tap to retry."));
        feedback.setOnClickListener(v -> retry.run()); feedback.setFocusable(true); feedback.setClickable(true);
    }

    /**
     * The page's current drag offset is moved onto the panel itself, so the exit animation starts
     * where the finger left off. For example, a page dragged 90 px puts the panel at 90 px before
     * it slides a full width left or right. With animations disabled the duration is 0, but
     * endAction still runs.
     */
    @Override public void finishReturn(boolean toLeft, Runnable endAction) {
        settling = true; saveChart(); page.animate().cancel(); setTranslationX(getTranslationX() + page.getTranslationX());
        page.setTranslationX(0); animate().translationX(toLeft ? -getWidth() : getWidth()).setDuration(motion() ? 220 : 0)
                .withEndAction(endAction).start();
    }

    /**
     * The host reports that the screen behind is ready. The background becomes transparent only
     * when exposeBackground's other conditions also hold.
     */
    public void backgroundRefreshed() { backgroundAcknowledged = true; exposeBackground(); }

    /**
     * Every condition must hold: not closed and not returning, identity ready, the host's
     * acknowledgement received, and an actor whose cookie is still current. Otherwise the opaque
     * background stays, and DragPage refuses to start a swipe.
     */
    private void exposeBackground() {
        if (closed || returning || !identityReady || !backgroundAcknowledged || actor == null || !actor.cookie.equals(cookie())) return;
        backgroundReady = true; setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Runs every 15 seconds while the screen is in the foreground. Only the coin summary
     * re-fetches its quote, candles and activity, with force; other pages refresh only identity.
     * When the guard fails the chain simply stops, and activate, refresh or returnKept start it
     * again.
     */
    private void poll() {
        if (closed || !foreground || returning) return;
        if (actor != null && !actor.cookie.equals(cookie())) clearPrivate();
        loadIdentity();
        if (coin() && sub().equals("summary")) {
            request("quote", "/api/discovery/markets?view=spot", true);
            requestCandle(true); requestActivity(true);
        }
        postDelayed(poll, 15000);
    }

    private boolean coin() { return route.page.startsWith("D-coin-"); }
    private boolean exchange() { return route.page.startsWith("D-exchange-"); }
    /**
     * Takes the text after the last hyphen of the page id; for example, "D-coin-summary" gives
     * "summary" and "D-news-detail" gives "detail".
     */
    private String sub() { return route.page.substring(route.page.lastIndexOf('-') + 1); }
    /**
     * Returns the kind used in saved-item keys of the form kind|entity. An empty result means the
     * page cannot be saved, and the header star is hidden.
     */
    private String kind() {
        return coin() ? "coin" : exchange() ? "exchange"
                : route.page.equals("D-twitter-detail") ? "profile"
                : route.page.equals("D-grayscale-detail") ? "fund"
                : route.page.equals("D-institution-detail") && !route.entity.startsWith("coingecko:") ? "institution" : "";
    }

    /**
     * Issues every request this page needs. request skips keys already cached unless force is set,
     * so a plain start after a redraw costs nothing. The trailing draw shows loading notes for the
     * keys that are now pending.
     */
    private void start(boolean force) {
        if (closed || !foreground || returning) return;
        request("logos", "/design/assets/discovery/logos/manifest.json", force);
        if (!kind().isEmpty()) request("content", "/api/ops/discovery/content/public", force);
        // The entity is URL-encoded once and reused in each query string.
        String encodedEntity = Uri.encode(route.entity);
        if (coin()) {
            request("first", "/api/discovery/markets?view=spot-first", force);
            request("quote", "/api/discovery/markets?view=spot", force);
            request("info", "/api/discovery/coin-info?asset=" + encodedEntity, force);
            if (sub().equals("summary")) {
                requestCandle(force); requestActivity(force);
            } else if (sub().equals("news")) {
                request("news", "/api/discovery/news?asset=" + encodedEntity, force);
            } else {
                request("holders", "/api/discovery/holders?asset=" + encodedEntity, force);
            }
            // Market metadata is fetched for every coin sub-page, because quote() merges it into
            // each quote row.
            request("metadata", "/api/discovery/markets", force);
        } else if (exchange()) {
            request("exchanges", "/api/discovery/exchanges", force);
            request("info", "/api/discovery/exchange-detail?exchange=" + encodedEntity, force);
            // The page number is part of the key, so each page of pairs is cached on its own; page
            // 3 uses "pairs:3".
            if (sub().equals("coins")) request("pairs:" + memory.page,
                    "/api/discovery/exchange-markets?exchange=" + encodedEntity + "&page=" + memory.page, force);
            else if (sub().equals("news")) request("news",
                    "/api/discovery/news?exchange=" + encodedEntity, force);
        } else if (route.entity.startsWith("coingecko:treasury:")) {
            request("treasury", "/api/discovery/institutions", force);
        } else if (route.page.equals("D-news-detail")) {
            request("news", "/api/discovery/news", force);
        } else if (route.page.equals("D-grayscale-detail")) {
            // A fund's disclosures are requested by the ticker found in the profile list that
            // profiles(null) returns. If that list cannot be parsed, the JSONException is ignored,
            // no request is sent and drawProfile shows its waiting note.
            try {
                for (NativeDiscoveryDetailData.Profile item : NativeDiscoveryDetailData.profiles(null)) {
                    if (item.id.equals(route.entity)) request("fund",
                            "/api/discovery/fund-disclosures?fund=" + Uri.encode(item.ticker()), force);
                }
            } catch (JSONException ignored) { }
        }
        draw();
    }

    /**
     * Line mode has no interval of its own and uses 1-minute bars, so "line" and "1m" share the
     * cache key "candles:1m".
     */
    private void requestCandle(boolean force) {
        String interval = memory.period.equals("line") ? "1m" : memory.period;
        request("candles:" + interval, "/api/discovery/candles?asset="
                + Uri.encode(route.entity) + "&interval=" + interval, force);
    }

    /**
     * Depth mode draws from order-book data, so any activity other than recent trades fetches the
     * order book.
     */
    private void requestActivity(boolean force) {
        String path = memory.activity.equals("recent-trades") ? "recent-trades" : "order-book";
        request(path, "/api/discovery/" + path + "?asset=" + Uri.encode(route.entity), force);
    }

    /**
     * A key already pending is never requested twice, even with force; force only bypasses the
     * cache check. The generation captured here lets the posted callback discard results fetched
     * for an earlier state of the screen.
     */
    private void request(String key, String path, boolean force) {
        if (closed || returning || !foreground || pending.contains(key) || (!force && memory.publicData.containsKey(key))) return;
        pending.add(key); errors.remove(key); int expected = generation;
        publicNetwork.execute(() -> {
            JSONObject result = null;
            try {
                // The payload is parsed by validate before it is kept. A network failure or a
                // parser rejection leaves result null, so the key is marked unavailable and any
                // older cached value stays as it was.
                result = json(path, null, null); validate(key, result);
            } catch (IOException | JSONException ignored) {
                result = null;
            }
            JSONObject loaded = result;
            post(() -> {
                // Results that arrive after pause, close, a return or a generation change are
                // dropped without touching pending; pause and awaitReturn have already cleared
                // pending themselves.
                if (closed || !foreground || returning || expected != generation) return;
                pending.remove(key);
                if (loaded != null) {
                    JSONObject currentContent = memory.publicData.get("content");
                    // Published content never moves backward. If revision 12 is cached and a
                    // response with revision 11 arrives, it is discarded and no redraw happens.
                    if (key.equals("content") && currentContent != null && loaded.optLong("revision") < currentContent.optLong("revision")) return;
                    memory.publicData.put(key, loaded); errors.remove(key);
                } else {
                    errors.put(key, "unavailable");
                }
                draw();
            });
        });
    }

    /**
     * Runs the same parsers that draw uses, so a payload they reject with JSONException is never
     * cached. For every key except logos and content, the payload is first wrapped in an Envelope.
     */
    private void validate(String key, JSONObject object) throws JSONException {
        if (key.equals("logos")) {
            NativeDiscoveryData.logos(object); return;
        }
        if (key.equals("content")) {
            NativeDiscoveryData.Content.parse(object); return;
        }
        NativeDiscoveryDetailData.Envelope envelope = new NativeDiscoveryDetailData.Envelope(object);
        if (key.startsWith("candles:")) {
            // The interval is the key's suffix after "candles:" (8 characters); "candles:15m"
            // gives "15m".
            new NativeDiscoveryDetailData.Candles(object, route.entity, key.substring(8));
        } else if (key.equals("order-book") || key.equals("recent-trades")) {
            new NativeDiscoveryDetailData.Activity(object, route.entity, key.equals("recent-trades"));
        } else if (key.equals("quote") || key.equals("first")) {
            // An available quote envelope must name the one accepted source. An unavailable
            // envelope passes, so that the screen can report the outage itself.
            if (envelope.available() && !envelope.source.equals("Binance")) throw new JSONException("Wrong quote source");
            JSONObject quote = envelope.one(route.entity);
            if (quote != null) new NativeDiscoveryDetailData.Quote(quote, route.entity);
        } else if (key.equals("news")) {
            NativeDiscoveryDetailData.news(object);
        } else if (key.startsWith("pairs:")) {
            // The page number is read back from the key's suffix after "pairs:" (6 characters);
            // "pairs:4" gives 4.
            NativeDiscoveryDetailData.pairs(object, route.entity, Integer.parseInt(key.substring(6)));
        } else if (key.equals("holders")) {
            NativeDiscoveryDetailData.holders(object, route.entity);
        } else if (key.equals("info") && envelope.available()) {
            JSONObject data = object.getJSONObject("data");
            // Profile data for any id other than the route's entity is rejected rather than shown
            // under the wrong item.
            if (!route.entity.equals(data.optString("id"))) throw new JSONException("Wrong profile identity");
        } else if (key.equals("fund")) {
            NativeDiscoveryDetailData.fund(object, fundTicker());
        }
    }

    /**
     * Only one identity load runs at a time, and none runs while a write is in flight. The order
     * is: read the session with the cookie alone; if signed in, read favorites with account
     * headers; then verify that the session still matches.
     */
    private void loadIdentity() {
        if (closed || returning || !foreground || identityLoading || writing) return;
        identityLoading = true; String scope = cookie();
        if (actor != null && !actor.cookie.equals(scope)) clearPrivate();
        int expected = generation;
        privateNetwork.execute(() -> {
            NativeContactScreen.Identity found = null; NativeDiscoveryData.Favorites favorites = null;
            String problem = "unavailable"; boolean expired = false;
            try {
                // An identity with an empty account and the current cookie sends only the Cookie
                // header, since bytes adds account headers only for a non-empty account.
                found = NativeContactScreen.Identity.parse(json("/api/ops/session",
                        new NativeContactScreen.Identity("", "", scope, false), null), scope);
                // A signed-out session skips favorites entirely, and the problem still ends up
                // empty.
                if (!found.account.isEmpty()) {
                    favorites = NativeDiscoveryData.Favorites.parse(json("/api/ops/favorites", found, null));
                    verify(found);
                }
                problem = "";
            } catch (Failure error) {
                // A 401 or 403 means the session has expired. Any other status is reported as
                // unavailable. In both cases everything read so far is discarded.
                expired = error.status == 401 || error.status == 403;
                problem = expired ? "expired" : problem; found = null; favorites = null;
            } catch (IOException | JSONException ignored) {
                // Keeps whatever identity and favorites were already read; the problem stays "unavailable".
            }
            NativeContactScreen.Identity result = found; boolean retired = expired;
            String state = problem; NativeDiscoveryData.Favorites loaded = favorites;
            post(() -> {
                if (closed || returning || !foreground || expected != generation) return;
                identityLoading = false;
                // If the cookie changed while the load ran, its result belongs to another session,
                // so private state is cleared and the load restarts under the new cookie.
                if (!scope.equals(cookie())) { clearPrivate(); loadIdentity(); return; }
                // An expired session leaves no actor but marks identity as ready, so the star
                // stays usable and a tap goes to sign-in. The note offers a sign-in button.
                if (retired) {
                    clearPrivate(); identityReady = true; privateProblem = "expired"; draw(); return;
                }
                // When the session read itself failed, the previous actor and favorites are kept
                // and only the problem note changes.
                if (result == null) { privateProblem = state; draw(); return; }
                String newScope = scope(result);
                // The scope joins origin, cookie, account and session. Any change in it wipes
                // Memory's private part: favorites, pending attempt, scroll, focus and the
                // looked-up address.
                if (!newScope.equals(memory.scope)) { memory.clearPrivate(); memory.scope = newScope; }
                actor = result; identityReady = true; privateProblem = state;
                // An older favorites revision never replaces a newer one. If a confirmed write
                // left revision 9 and a slower read returns revision 8, revision 9 stays.
                if (loaded != null && (memory.favorites == null || loaded.revision >= memory.favorites.revision)) memory.favorites = loaded;
                if (restore != null) {
                    // Saved scroll and focus are restored only when the handed-over state belongs
                    // to this identity. Setting restoring lets restorePosition place them once the
                    // body is tall enough.
                    if (restore.matches(result)) { memory.focus = restore.focus; memory.scroll = restore.scroll; restoring = true; }
                    restore = null;
                }
                draw(); exposeBackground(); publishState();
            });
        });
    }
    /**
     * The key that ties a saved-item attempt and the cached favorites to one origin, cookie,
     * account and session.
     */
    private String scope(NativeContactScreen.Identity identity) {
        return origin + "|" + identity.cookie + "|" + identity.account + "|" + identity.session;
    }
    /**
     * Also makes the background opaque again, which blocks the swipe until identity is confirmed
     * anew.
     */
    private void clearPrivate() { actor = null; identityReady = false; memory.clearPrivate(); restore = null; privateProblem = ""; backgroundReady = false; setBackgroundColor(background); }

    /**
     * Saves or unsaves the current item with optimistic concurrency. The request carries the
     * favorites revision it was based on, and it is kept in memory.attempt until the server's
     * answer is confirmed, rejected or made moot by a session change.
     */
    private void favorite() {
        if (closed || returning || writing) return;
        if (actor == null || actor.account.isEmpty()) { action("sign-in", null, null); return; }
        if (!actor.cookie.equals(cookie())) { clearPrivate(); loadIdentity(); return; }
        // A new attempt needs canFavorite, but an attempt that already exists can be retried even
        // if the item has since become unavailable.
        String favoriteKind = kind(); if (favoriteKind.isEmpty() || (memory.attempt == null && !canFavorite())) return;
        if (memory.attempt == null) {
            // Without loaded favorites there is no revision to send, so identity, and with it
            // favorites, is reloaded instead.
            if (memory.favorites == null) { loadIdentity(); return; }
            try {
                boolean saved = memory.favorites.active.contains(favoriteKind + "|" + route.entity);
                // Builds the request body. For example, an item not yet saved at revision 7 yields
                // kind, id, saved=true and expectedRevision=7. The body is fixed once built, so a
                // retry resends exactly the same update.
                memory.attempt = new Attempt(scope(actor), new JSONObject().put("kind", favoriteKind)
                        .put("id", route.entity).put("saved", !saved).put("expectedRevision", memory.favorites.revision).toString());
            } catch (JSONException impossible) { throw new IllegalStateException(impossible); }
        }
        Attempt attempt = memory.attempt; NativeContactScreen.Identity expected = actor;
        // An attempt made under another account, session or cookie is discarded, not sent.
        if (!attempt.scope.equals(scope(expected))) { clearPrivate(); return; }
        writing = true; privateProblem = ""; draw(); int generations = generation;
        privateNetwork.execute(() -> {
            NativeDiscoveryData.Favorites fresh = null; String problem = ""; boolean clear = false;
            boolean rejected = false;
            try {
                // The session is verified both before and after the write, so a result is accepted
                // only if the same session held on both ends.
                verify(expected); fresh = NativeDiscoveryData.Favorites.parse(
                        json("/api/ops/favorites", expected, attempt.body));
                JSONObject submitted = new JSONObject(attempt.body);
                // The reply must be at least the submitted revision and must show the requested
                // state. A reply at revision 6 for expectedRevision 7, or one that still lacks a
                // newly saved item, counts as unconfirmed and leaves the attempt for a retry.
                if (fresh.revision < submitted.getLong("expectedRevision") ||
                        fresh.active.contains(submitted.getString("kind") + "|" + submitted.getString("id")) != submitted.getBoolean("saved"))
                    throw new JSONException("Unconfirmed save result");
                verify(expected);
            } catch (Failure error) {
                clear = error.status == 401 || error.status == 403;
                // A definite client error means the same update must not be retried.
                rejected = error.status >= 400 && error.status < 500 && error.status != 408 && error.status != 429;
                // 409 maps to conflict, 401 and 403 to expired, other statuses to unavailable; I/O
                // and parse failures map to unknown, which keeps the attempt so the user can
                // resend it.
                problem = error.status == 409 ? "conflict" : clear ? "expired" : "unavailable";
            } catch (IOException | JSONException ignored) { problem = "unknown"; }
            NativeDiscoveryData.Favorites confirmed = fresh; boolean retired = clear; boolean dropAttempt = rejected;
            String failure = problem;
            post(() -> {
                if (closed || returning || !foreground || generations != generation) return;
                writing = false;
                // If the account, session or cookie changed during the write, its result is not
                // applied, and identity is reloaded from scratch.
                if (!expected.cookie.equals(cookie()) || actor == null || !expected.same(actor)) {
                    clearPrivate(); loadIdentity(); return;
                }
                if (retired) { clearPrivate(); identityReady = true; privateProblem = "expired"; draw(); return; }
                // The star bounces only when this write newly saved the item, not when it was
                // already saved or was just removed.
                if (confirmed != null) {
                    favoriteBounce = confirmed.active.contains(kind() + "|" + route.entity)
                            && (memory.favorites == null || !memory.favorites.active.contains(kind() + "|" + route.entity));
                    memory.favorites = confirmed; memory.attempt = null;
                }
                else if (dropAttempt) { memory.attempt = null; if (failure.equals("conflict")) memory.favorites = null; }
                privateProblem = failure; draw(); publishState();
                // After a conflict the favorites were cleared, so a fresh identity load fetches
                // the current revision before the next try.
                if (failure.equals("conflict")) loadIdentity();
            });
        });
    }
    /**
     * People profiles and institutions need the published content to be loaded and must appear in
     * it without being withdrawn; a missing entry counts as unavailable. Any other non-empty kind
     * is always allowed.
     */
    private boolean canFavorite() {
        try {
            boolean publiclyAvailable = true;
            if (kind().equals("institution") || kind().equals("profile")) {
                JSONObject content = memory.publicData.get("content");
                if (content == null) return false;
                publiclyAvailable = false;
                for (NativeDiscoveryDetailData.Profile entry : NativeDiscoveryDetailData.profiles(content))
                    if (entry.id.equals(route.entity)) { publiclyAvailable = !entry.withdrawn; break; }
            } else publiclyAvailable = !kind().isEmpty();
            return publiclyAvailable;
        } catch (JSONException invalid) { return false; }
    }

    /**
     * Re-reads the session with only the cookie and compares it through same(). A mismatch is
     * raised as a 401 Failure, which callers treat as an expired session.
     */
    private void verify(NativeContactScreen.Identity expected) throws IOException, JSONException {
        if (!expected.same(NativeContactScreen.Identity.parse(json("/api/ops/session",
                new NativeContactScreen.Identity("", "", expected.cookie, false), null), expected.cookie)))
            throw new Failure(401);
    }

    /**
     * Rebuilds the whole body from the cached data and current flags. Every load result, selection
     * and identity change funnels through here.
     */
    private void draw() {
        if (closed || returning) return;
        // The scroll offset is captured before the views are removed, and imageGeneration is
        // raised so logo loads meant for the discarded image views are ignored.
        int savedScroll = scroll.getScrollY(); saveChart(); body.removeAllViews(); chart = null; imageGeneration++;
        // linkIndex restarts at zero so that links get the same ids in the same order on every
        // draw, which lets a saved focus such as "link:2" find its control again.
        controls.keySet().removeIf(key -> !key.equals("back") && !key.equals("search")); linkIndex = 0;
        favoriteControl();
        try {
            if (coin()) drawCoin();
            else if (exchange()) drawExchange();
            else if (route.entity.startsWith("coingecko:treasury:")) drawTreasury();
            else if (route.page.equals("D-news-detail")) drawArticle();
            else drawProfile();
        } catch (JSONException | IllegalArgumentException malformed) {
            // A payload that fails while drawing shows this note and a retry button; the views
            // added before the failure stay in place.
            note(copy("\u8d44\u6599\u6682\u4e0d\u53ef\u7528\uff0c\u5f53\u524d\u94fe\u63a5\u5df2\u4fdd\u7559\u3002",
                    "Details are unavailable. The current link is preserved.")); retry();
        }
        if (!privateProblem.isEmpty()) {
            note(copy(privateProblem.equals("expired") ? "\u4f1a\u8bdd\u5df2\u5931\u6548\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55\u3002"
                            : privateProblem.equals("unknown") ? "\u6536\u85cf\u7ed3\u679c\u5f85\u6838\u5bf9\uff0c\u8bf7\u4f7f\u7528\u539f\u64cd\u4f5c\u91cd\u8bd5\u3002"
                            : privateProblem.equals("conflict") ? "\u6536\u85cf\u5df2\u5728\u5176\u4ed6\u4f4d\u7f6e\u53d8\u5316\uff0c\u8bf7\u91cd\u8bd5\u3002"
                            : "\u6536\u85cf\u6682\u4e0d\u53ef\u7528\u3002",
                    privateProblem.equals("expired") ? "Session expired. Sign in again."
                            : privateProblem.equals("unknown") ? "The save result is unknown. Retry the same update."
                            : privateProblem.equals("conflict") ? "Saved items changed elsewhere. Retry."
                            : "Saved items are unavailable."));
            if (privateProblem.equals("expired")) control(copy("\u767b\u5f55", "Sign in"), "sign-in",
                    () -> action("sign-in", null, null));
        }
        // A pending attempt gets its own retry control, which reads as in progress and is disabled
        // while the write runs.
        if (memory.attempt != null) {
            control(copy(writing ? "\u6b63\u5728\u6838\u5bf9\u6536\u85cf\u2026" : "\u91cd\u8bd5\u539f\u6536\u85cf\u64cd\u4f5c",
                    writing ? "Updating saved item\u2026" : "Retry the same save update"), "favorite", this::favorite).setEnabled(!writing);
        }
        // Re-applies the old offset after layout, because the new children are not measured yet;
        // during a restore, restorePosition places the scroll instead.
        if (!restoring) scroll.post(() -> { if (!closed && !returning) scroll.scrollTo(0, savedScroll); });
        restorePosition();
    }

    /**
     * Prefers the full market list over the first-page list, using the first available envelope
     * that contains this entity.
     */
    private NativeDiscoveryDetailData.Quote quote() throws JSONException {
        for (String key : new String[]{"quote", "first"}) {
            JSONObject cached = memory.publicData.get(key);
            if (cached == null) continue;
            NativeDiscoveryDetailData.Envelope envelope = new NativeDiscoveryDetailData.Envelope(cached);
            JSONObject row = envelope.available() ? envelope.one(route.entity) : null;
            if (row != null) return new NativeDiscoveryDetailData.Quote(withMetadata(row), route.entity);
        }
        return null;
    }

    /**
     * Works on a copy made through a string round trip, so merging never alters the cached quote
     * row.
     */
    private JSONObject withMetadata(JSONObject quoteRow) throws JSONException {
        JSONObject merged = new JSONObject(quoteRow.toString()); JSONObject metadataPayload = memory.publicData.get("metadata");
        // A row without a metadata asset id, or a screen without metadata loaded, shows the quote
        // as it is.
        if (metadataPayload == null || quoteRow.isNull("metadataAssetId")) return merged;
        NativeDiscoveryDetailData.Envelope metadataEnvelope = new NativeDiscoveryDetailData.Envelope(metadataPayload);
        JSONObject metadata = metadataEnvelope.available() ? metadataEnvelope.one(route.entity) : null;
        // Metadata is merged only if it describes the same symbol and asset id and its status is
        // live or stale, so data for another asset never fills the supply fields.
        if (metadata == null || !quoteRow.optString("symbol").equals(metadata.optString("symbol")) ||
                !quoteRow.optString("metadataAssetId").equals(metadata.optString("metadataAssetId")) ||
                !metadata.optString("metadataStatus").matches("live|stale")) return merged;
        NativeDiscoveryDetailData.time(metadata.optString("metadataUpdatedAt"));

        for (String key : new String[]{"name", "circulatingSupply", "totalSupply", "maxSupply", "metadataUpdatedAt", "metadataStatus"})
            if (metadata.has(key)) merged.put(key, metadata.get(key));
        // Market cap and rank are copied only when quoted in USD, matching the "USD" suffix the
        // summary shows.
        if (metadata.optString("marketCapCurrency").equals("USD"))
            for (String key : new String[]{"marketCap", "marketCapRank"}) if (metadata.has(key)) merged.put(key, metadata.get(key));
        return merged;
    }

    /**
     * Draws the coin page: compact identity, optional summary metrics and tabs, then either news,
     * holders or the chart, activity and market data.
     */
    private void drawCoin() throws JSONException {
        NativeDiscoveryDetailData.Quote quote = quote();
        if (quote == null) { waiting("quote", copy("\u884c\u60c5\u6682\u4e0d\u53ef\u7528", "Market unavailable")); return; }
        identity(quote.pair, currentTitle("coin", quote.name.isEmpty() ? quote.pair : quote.name), currentLogo("coin"));
        // When the quote is delayed, current price and every 24-hour value show a dash, while
        // supply and time fields stay.
        boolean unavailable = quote.delayed();
        if (sub().equals("summary")) {
            LinearLayout stats = row(); stats.setPadding(0, dp(8), 0, dp(8));
            metric(stats, copy("\u5e02\u503c", "Market cap"), compact(quote.raw, "marketCap"), "USD");
            metric(stats, copy("24H\u6da8\u8dcc\u5e45", "24h change"), unavailable ? "\u2014" : percent(quote.change), "");
            metric(stats, copy("24H\u6210\u4ea4\u989d", "24h volume"), unavailable ? "\u2014" : compact(quote.raw, "volume24h"), "USDT");
            body.addView(stats, new LinearLayout.LayoutParams(-1, dp(64)));
        }
        tabs(true);
        if (sub().equals("news")) { drawNews(); return; }
        if (sub().equals("holders")) { drawHolders(quote); return; }
        spotOverview(quote, unavailable);
        if (unavailable) note(copy("\u62a5\u4ef7\u5df2\u8d85\u8fc7\u5341\u5206\u949f\uff1b\u5f53\u524d\u4ef7\u683c\u53ca24\u5c0f\u65f6\u6307\u6807\u6682\u4e0d\u5c55\u793a\u3002",
                "The quote is over ten minutes old. Current price and 24-hour metrics are hidden."));
        drawCandles(quote); drawActivity(quote);
        heading(copy("\u5e02\u573a\u6570\u636e", "Market data"));
        for (String[] row : new String[][]{{"\u6d41\u901a\u6570\u91cf", "Circulating supply", "circulatingSupply"},
                {"\u603b\u4f9b\u5e94\u91cf", "Total supply", "totalSupply"}, {"\u6700\u5927\u4f9b\u5e94\u91cf", "Max supply", "maxSupply"}})
            field(copy(row[0], row[1]), numeric(quote.raw, row[2]) + " " + quote.symbol);
        field(copy("24H\u6700\u9ad8 \u00b7 USDT", "24h high \u00b7 USDT"), unavailable ? "\u2014" : numeric(quote.raw, "high24h"));
        field(copy("24H\u6700\u4f4e \u00b7 USDT", "24h low \u00b7 USDT"), unavailable ? "\u2014" : numeric(quote.raw, "low24h"));
        field(copy("24H\u6210\u4ea4\u91cf", "24h vol") + " \u00b7 " + quote.symbol, unavailable ? "\u2014" : numeric(quote.raw, "baseVolume24h"));
        field(copy("\u62a5\u4ef7\u65f6\u95f4", "Quote time"), date(quote.updated));
        if (!quote.window.isEmpty()) field(copy("24H\u7edf\u8ba1\u533a\u95f4", "24h window"), date(quote.window) + " \u2013 " + date(quote.updated));
        field(copy("\u5143\u6570\u636e\u65f6\u95f4", "Metadata time"), date(quote.raw.optString("metadataUpdatedAt")));
        field(copy("\u5168\u7403\u5e02\u503c\u6392\u540d", "Global market cap rank"), numeric(quote.raw, "marketCapRank"));
        // The advanced chart is offered only for entity ids made of the prefix, 2 to 24 uppercase
        // letters or digits, and USDT; action() also requires the coin summary page.
        if (route.entity.matches("binance:[A-Z0-9]{2,24}USDT")) control(copy("\u9ad8\u7ea7\u56fe\u8868", "Advanced chart"), "advanced",
                () -> action("open-advanced", route.entity, null));
        drawCoinInfo(quote); publishedAbout("coin"); source("quote");
    }

    /**
     * Draws the period chips, the chart or a fallback panel, and in candle modes the indicator
     * chips.
     */
    private void drawCandles(NativeDiscoveryDetailData.Quote quote) throws JSONException {
        LinearLayout periods = choices();
        for (String period : new String[]{"line", "1m", "5m", "15m", "1h", "4h", "1d", "1w"}) {
            choice(periods, period.equals("line") ? copy("\u5206\u65f6", "Line") : period, "period:" + period,
                    memory.period.equals(period), () -> {
                        // Saves the current chart window before switching, so each period reopens
                        // where it was left.
                        saveChart(); memory.period = period; memory.focus = "period:" + period; requestCandle(false); draw(); publishState();
                    });
        }
        add(body, horizontal(periods), 0);
        String interval = memory.period.equals("line") ? "1m" : memory.period;
        String key = "candles:" + interval; JSONObject cached = memory.publicData.get(key);
        NativeDiscoveryDetailData.Candles candles = cached == null ? null
                : new NativeDiscoveryDetailData.Candles(cached, route.entity, interval);
        // If the bars are missing, unavailable or empty, a 328 dp panel keeps the chart's space.
        // It reads "Loading" only while nothing is cached and the request is pending.
        if (candles == null || !candles.envelope.available() || candles.bars.isEmpty()) {
            LinearLayout fallback = column(); fallback.setGravity(Gravity.CENTER); fallback.setBackground(shape(background, line, 0));
            fallback.addView(text(copy(cached == null && pending.contains(key) ? "\u6b63\u5728\u52a0\u8f7dK\u7ebf"
                            : "K\u7ebf\u6682\u4e0d\u53ef\u7528", cached == null && pending.contains(key)
                            ? "Loading candles" : "Candles unavailable"), 15, 600, strong, 21));
            fallback.addView(text(copy("\u56fe\u8868\u533a\u57df\u5df2\u4fdd\u7559 \u00b7 UTC", "Chart area reserved \u00b7 UTC"), 12, 400, muted, 17));
            TextView retry = button(copy("\u91cd\u8bd5", "Retry"), false); bind(retry, "retry", retry.getText().toString(), () -> requestCandle(true));
            fallback.addView(retry); body.addView(fallback, new LinearLayout.LayoutParams(-1, dp(328)));
        } else {
            chart = new NativeCandleChart(activity, route.chinese, route.light); chart.setBars(candles.bars);
            chart.setTrend(memory.period.equals("line")); chart.setIndicator(memory.indicator);
            chart.setLabels(candles.symbol, interval, "USDT", candles.base);
            // The window key uses the period, not the interval, so line mode and 1m keep separate
            // zoom and pan windows over the same bars.
            chartKey = route.entity + "|" + memory.period;
            NativeCandleChart.Snapshot retained = memory.chartWindows.get(chartKey);
            if (retained != null) chart.restore(retained);
            // Each chart change stores a fresh snapshot, so Memory always holds the latest window
            // even without a redraw.
            chart.setOnChanged(() -> { if (chart != null) memory.chartWindows.put(chartKey, chart.snapshot()); });
            add(body, chart, 0);
        }
        if (!memory.period.equals("line")) {
            LinearLayout indicators = choices();
            for (String name : new String[]{"MA", "EMA", "BOLL"}) {
                choice(indicators, name, "indicator:" + name, memory.indicator.equals(name), () -> {
                    // Tapping the selected indicator turns indicators off; tapping another one
                    // switches to it. With MA selected, MA gives "off" and EMA gives "EMA".
                    memory.indicator = memory.indicator.equals(name) ? "off" : name;
                    if (chart != null) chart.setIndicator(memory.indicator); draw(); publishState();
                });
            }
            add(body, horizontal(indicators), 0);
        }
        source(key);
    }

    /**
     * Lays out the large price block on the left and a 2×2 grid of 24-hour stats on the right.
     */
    private void spotOverview(NativeDiscoveryDetailData.Quote quote, boolean unavailable) {
        LinearLayout top = row(); top.setPadding(0, dp(12), 0, dp(8));
        LinearLayout price = column();
        TextView priceText = text(unavailable ? "\u2014" : format(quote.price), 29, 650, strong, 32.77f);
        priceText.setLetterSpacing(-0.042f); priceText.setFontFeatureSettings("tnum"); add(price, priceText, 0);
        add(price, text("USDT", 11, 500, muted, 17), 0);
        String movement = unavailable ? "\u2014" : percent(quote.change);
        String suffix = copy("24H \u6da8\u8dcc\u5e45", "24h change");
        SpannableString combined = new SpannableString(movement + "  " + suffix);
        // 0.78571427 is 11/14, so the suffix after the two spaces renders at 11 sp beside the 14
        // sp change figure, in the muted colour.
        combined.setSpan(new RelativeSizeSpan(0.78571427f), movement.length() + 2, combined.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        combined.setSpan(new ForegroundColorSpan(muted), movement.length() + 2, combined.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView movementText = text("", 14, 650, unavailable || quote.change == 0 ? muted : quote.change < 0 ? red : green, 18);
        movementText.setText(combined); movementText.setFontFeatureSettings("tnum"); add(price, movementText, 7);
        if (!quote.name.isEmpty() && !quote.name.equals(quote.symbol)) add(price, text(quote.name, 11, 400, muted, 15), 7);
        top.addView(price, new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout stats = column();
        LinearLayout firstRow = row(), secondRow = row();
        spotStat(firstRow, copy("24H \u6700\u9ad8", "24h high") + " \u00b7 USDT", unavailable ? "\u2014" : numeric(quote.raw, "high24h"));
        spotStat(firstRow, copy("24H \u6700\u4f4e", "24h low") + " \u00b7 USDT", unavailable ? "\u2014" : numeric(quote.raw, "low24h"));
        // Base-currency volume is shown only when the payload states it in this coin's own symbol;
        // otherwise that cell shows a dash.
        boolean baseSettlement = quote.symbol.equals(quote.raw.optString("baseVolumeCurrency"));
        spotStat(secondRow, copy("24H \u6210\u4ea4\u91cf", "24h vol") + (baseSettlement ? " \u00b7 " + quote.symbol : ""), unavailable || !baseSettlement ? "\u2014" : compact(quote.raw, "baseVolume24h"));
        spotStat(secondRow, copy("24H \u6210\u4ea4\u989d", "24h value") + " \u00b7 USDT", unavailable ? "\u2014" : compact(quote.raw, "volume24h"));
        add(stats, firstRow, 0); add(stats, secondRow, 8);
        // The stats column's weight of 1.06 against the price column's 1 gives it a slightly
        // larger share of the row.
        LinearLayout.LayoutParams statParams = new LinearLayout.LayoutParams(0, -2, 1.06f); statParams.leftMargin = dp(10);
        top.addView(stats, statParams); add(body, top, 0);
    }

    /**
     * Every item after the first in a row gets an 8 dp left gap.
     */
    private void spotStat(LinearLayout row, String label, String value) {
        LinearLayout item = column();
        add(item, text(label, 11, 400, muted, 13), 0);
        TextView metric = text(value, 12, 650, strong, 16); metric.setFontFeatureSettings("tnum");
        add(item, metric, 2);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
        if (row.getChildCount() > 0) params.leftMargin = dp(8);
        row.addView(item, params);
    }
    /**
     * Does nothing until a chart has been drawn and its key set.
     */
    private void saveChart() {
        if (chart != null && !chartKey.isEmpty()) memory.chartWindows.put(chartKey, chart.snapshot());
    }

    /**
     * Draws the mode chips and then the order book, the depth curve or recent trades for this
     * coin.
     */
    private void drawActivity(NativeDiscoveryDetailData.Quote quote) throws JSONException {
        LinearLayout modes = choices();
        for (String[] item : new String[][]{{"order-book", "\u76d8\u53e3", "Order book"}, {"depth", "\u6df1\u5ea6", "Depth"},
                {"recent-trades", "\u6700\u65b0\u6210\u4ea4", "Recent trades"}}) {
            choice(modes, copy(item[1], item[2]), "spot:" + item[0], memory.activity.equals(item[0]), () -> {
                memory.activity = item[0]; requestActivity(false); draw(); publishState();
            });
        }
        add(body, horizontal(modes), 8);
        // Depth shares the order-book cache key, so switching between those two modes needs no new
        // fetch.
        String key = memory.activity.equals("recent-trades") ? "recent-trades" : "order-book";
        JSONObject cached = memory.publicData.get(key);
        if (cached == null) { waiting(key, copy("\u73b0\u8d27\u6570\u636e\u6682\u4e0d\u53ef\u7528", "Spot data unavailable")); return; }
        NativeDiscoveryDetailData.Activity activity = new NativeDiscoveryDetailData.Activity(cached, route.entity, key.equals("recent-trades"));
        if (!activity.envelope.available() || activity.rows.isEmpty()) {
            note(copy("\u73b0\u8d27\u6570\u636e\u6682\u4e0d\u53ef\u7528\u3002", "Spot data unavailable."));
            control(copy("\u91cd\u8bd5", "Retry"), "retry", () -> requestActivity(true)); return;
        }
        // Depth draws cumulative bid and ask curves in a fixed 166 dp view, with a description for
        // accessibility services.
        if (memory.activity.equals("depth")) {
            Depth depth = new Depth(activity.rows); depth.setContentDescription(copy("\u4e70\u5356\u76d8\u7d2f\u8ba1\u6df1\u5ea6",
                    "Cumulative bid and ask depth") + " \u00b7 " + quote.symbol + " / USDT");
            depth.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES); add(body, text(copy("\u7d2f\u8ba1\u6302\u5355\u6570\u91cf",
                    "Cumulative order quantity") + " \u00b7 " + quote.symbol, 12, 400, muted, 17), 8);
            body.addView(depth, new LinearLayout.LayoutParams(-1, dp(166)));
            return;
        } else if (key.equals("recent-trades")) {
            field(copy("\u65f6\u95f4 \u00b7 UTC", "Time \u00b7 UTC"), copy("\u4ef7\u683c \u00b7 USDT / \u6570\u91cf \u00b7 ", "Price \u00b7 USDT / Qty \u00b7 ") + quote.symbol);
            for (NativeDiscoveryDetailData.Level trade : activity.rows) {
                LinearLayout line = row();
                // The time column shows the date as well whenever the trades span more than one
                // UTC day.
                line.addView(text(utcTrade(trade.at, activity.rows), 11, 400, muted, 16), new LinearLayout.LayoutParams(0, -2, 1));
                TextView price = text(exact(trade.price), 12, 550, trade.side.equals("buy") ? green : red, 17);
                price.setContentDescription((trade.side.equals("buy") ? copy("\u4e3b\u52a8\u4e70\u5165 ", "Taker buy ") : copy("\u4e3b\u52a8\u5356\u51fa ", "Taker sell ")) + exact(trade.price));
                line.addView(price, new LinearLayout.LayoutParams(0, -2, 1));
                TextView volume = text(exact(trade.quantity), 12, 400, strong, 17); volume.setGravity(Gravity.END);
                line.addView(volume, new LinearLayout.LayoutParams(0, -2, 1));
                line.setPadding(0, dp(6), 0, dp(6)); add(body, line, 0);
            }
        } else {
            // Bids and asks go into two equal columns, each listing only the rows of its own side
            // in the order received.
            LinearLayout book = row();
            for (String side : new String[]{"buy", "sell"}) {
                LinearLayout column = column(); column.setPadding(side.equals("sell") ? dp(6) : 0, 0, side.equals("buy") ? dp(6) : 0, 0);
                add(column, text(copy(side.equals("buy") ? "\u4e70\u76d8" : "\u5356\u76d8", side.equals("buy") ? "Bids" : "Asks"), 13, 650,
                        side.equals("buy") ? green : red, 18), 8);
                add(column, text("USDT / " + quote.symbol, 11, 400, muted, 16), 4);
                for (NativeDiscoveryDetailData.Level level : activity.rows) {
                    if (!level.side.equals(side)) continue; LinearLayout line = row(); line.setPadding(0, dp(5), 0, dp(5));
                    line.addView(text(exact(level.price), 12, 550, side.equals("buy") ? green : red, 17), new LinearLayout.LayoutParams(0, -2, 1));
                    TextView value = text(exact(level.quantity), 12, 400, strong, 17); value.setGravity(Gravity.END);
                    line.addView(value, new LinearLayout.LayoutParams(0, -2, 1)); add(column, line, 0);
                }
                book.addView(column, new LinearLayout.LayoutParams(0, -2, 1));
            }
            add(body, book, 0);
        }
        source(key);
    }

    /**
     * Draws the project description, facts, links and contract list from the cached info payload.
     */
    private void drawCoinInfo(NativeDiscoveryDetailData.Quote quote) throws JSONException {
        JSONObject cached = memory.publicData.get("info");
        if (cached == null) { waiting("info", copy("\u9879\u76ee\u8d44\u6599\u6682\u4e0d\u53ef\u7528", "Project details unavailable")); return; }
        if (!new NativeDiscoveryDetailData.Envelope(cached).available() || cached.optJSONObject("data") == null) {
            note(copy("\u9879\u76ee\u7b80\u4ecb\u4e0e\u7f51\u7edc\u8d44\u6599\u6682\u4e0d\u53ef\u7528\u3002",
                    "Project and network details are unavailable."));
            source("info");
            return;
        }
        JSONObject data = cached.getJSONObject("data");
        // Info for another coin is treated as malformed, so draw shows its unavailable note.
        if (!route.entity.equals(data.optString("id"))) throw new JSONException("Wrong coin profile");
        heading(copy("\u9879\u76ee\u4ecb\u7ecd", "About the project"));
        note(NativeDiscoveryDetailData.localized(data.opt("description"), route.chinese));
        JSONObject descriptions = data.optJSONObject("description");
        if (route.chinese && descriptions != null && descriptions.optString("zh").isEmpty())
            note(copy("\u82f1\u6587\u539f\u6587\uff0c\u6682\u65e0\u5df2\u6838\u5bf9\u8bd1\u6587\u3002", "Original text in English."));
        field(copy("\u8d44\u4ea7", "Asset"), data.optString("name") + " (" + data.optString("symbol") + ")");
        if (!data.isNull("genesisDate")) field(copy("\u521b\u4e16\u65e5\u671f", "Genesis date"), data.optString("genesisDate"));
        if (!data.isNull("hashingAlgorithm")) field(copy("\u7b97\u6cd5", "Algorithm"), data.optString("hashingAlgorithm"));
        JSONArray categories = data.optJSONArray("categories");
        if (categories != null) field(copy("\u5206\u7c7b", "Categories"), join(categories));
        links(data.optJSONArray("homepage"), copy("\u9879\u76ee\u5b98\u7f51", "Project website"));
        links(data.optJSONArray("explorers"), copy("\u533a\u5757\u6d4f\u89c8\u5668", "Block explorer"));
        link(copy("\u767d\u76ae\u4e66", "Whitepaper"), data.optString("whitepaper"));
        JSONObject truncated = data.optJSONObject("descriptionTruncated");
        // The truncation flag checked is the one for the language actually shown: Chinese only if
        // a Chinese text exists, otherwise English.
        boolean chineseAvailable = route.chinese && descriptions != null && !descriptions.optString("zh").isEmpty();
        if (truncated != null && truncated.optBoolean(chineseAvailable ? "zh" : "en")) {
            note(copy("\u4ecb\u7ecd\u8282\u9009\uff0c\u53ef\u9605\u8bfb\u5b8c\u6574\u4ecb\u7ecd\u3002", "Excerpt. Read the full description."));
            link(copy("\u9605\u8bfb\u5168\u6587", "Read full description"), "https://www.coingecko.com/en/coins/" + Uri.encode(data.optString("providerId")));
        }
        JSONArray platforms = data.optJSONArray("platforms");
        if (platforms != null && platforms.length() > 0) {
            heading(copy("\u7f51\u7edc\u4e0e\u5408\u7ea6", "Networks and contracts"));
            // At most 30 networks are listed, each with its contract and a copy button.
            for (int i = 0; i < Math.min(30, platforms.length()); i++) {
                JSONObject platform = platforms.getJSONObject(i);
                String network = NativeDiscoveryDetailData.text(platform, "network", 100);
                String contract = NativeDiscoveryDetailData.text(platform, "contract", 180);
                field(network, contract);
                control(copy("\u590d\u5236\u5408\u7ea6", "Copy contract"), "copy", () -> copyValue(contract));
            }
        }
        source("info");
    }

    /**
     * Draws the exchange page from the exchange list and the detail payload; the list entry
     * supplies the name and the 24-hour volume.
     */
    private void drawExchange() throws JSONException {
        JSONObject listed = memory.publicData.get("exchanges");
        if (listed == null) { waiting("exchanges", copy("\u4ea4\u6613\u6240\u8d44\u6599\u6682\u4e0d\u53ef\u7528", "Exchange details unavailable")); return; }
        NativeDiscoveryDetailData.Envelope listedEnvelope = new NativeDiscoveryDetailData.Envelope(listed);
        JSONObject selected = listedEnvelope.available() ? listedEnvelope.one(route.entity) : null;
        if (selected == null) { waiting("exchanges", copy("\u672a\u627e\u5230\u8be5\u4ea4\u6613\u6240", "Exchange not found")); return; }
        identity(currentTitle("exchange", NativeDiscoveryDetailData.text(selected, "name", 240)), copy("\u4ea4\u6613\u6240", "Exchange"), currentLogo("exchange"));
        favoriteControl();
        tabs(false);
        if (sub().equals("assets")) { drawReserves(); return; }
        if (sub().equals("coins")) { drawPairs(); return; }
        if (sub().equals("news")) { drawNews(); return; }
        heading(copy("24H\u4ea4\u6613\u989d \u00b7 BTC", "24h volume \u00b7 BTC")); add(body, text(numeric(selected, "volume24h"), 30, 700, strong, 37), 6);
        field("Trust Score", numeric(selected, "trustScore"));
        JSONObject info = memory.publicData.get("info"); JSONObject data = null;
        if (info != null) {
            data = new NativeDiscoveryDetailData.Envelope(info).available() ? info.optJSONObject("data") : null;
        }
        if (info != null && data != null) {
            // Detail for another exchange is treated as malformed, as in drawCoinInfo.
            if (!route.entity.equals(data.optString("id"))) throw new JSONException("Wrong exchange");
            heading(copy("\u7b80\u51b5", "Overview"));
            for (String[] row : new String[][]{{"\u6210\u7acb\u5e74\u4efd", "Established", "yearEstablished"},
                    {"\u56fd\u5bb6 / \u5730\u533a", "Country / Region", "country"}, {"\u6536\u5f55\u5e01\u79cd", "Listed assets", "coins"},
                    {"\u4ea4\u6613\u5bf9", "Trading pairs", "pairs"}})
                field(copy(row[0], row[1]), scalar(data.opt(row[2])));
            note(NativeDiscoveryDetailData.localized(data.opt("description"), route.chinese));
            link(copy("\u4ea4\u6613\u6240\u5b98\u7f51", "Exchange website"), data.optString("homepage"));
            if (data.optBoolean("descriptionTruncated")) {
                note(copy("\u4ecb\u7ecd\u8282\u9009\uff0c\u53ef\u9605\u8bfb\u5b8c\u6574\u4ecb\u7ecd\u3002", "Excerpt. Read the full description."));
                link(copy("\u9605\u8bfb\u5168\u6587", "Read full description"), "https://www.coingecko.com/en/exchanges/" + Uri.encode(data.optString("providerId")));
            }
        } else waiting("info", info == null ? copy("\u6b63\u5728\u8bfb\u53d6\u4ea4\u6613\u6240\u7b80\u4ecb", "Loading exchange profile")
                : copy("\u4ea4\u6613\u6240\u7b80\u4ecb\u6682\u4e0d\u53ef\u7528", "Exchange profile unavailable"));
        publishedAbout("exchange"); source("info"); source("exchanges");
    }

    /**
     * Static guidance on reserve reports. Two entities get fixed official report links; any other
     * exchange links its homepage when the detail payload has one.
     */
    private void drawReserves() {
        heading(copy("\u5b98\u65b9\u50a8\u5907\u62ab\u9732", "Official reserve disclosures")); note(copy("\u4ece\u4ea4\u6613\u6240\u539f\u59cb\u62a5\u544a\u6838\u5bf9\u62ab\u9732\u65e5\u671f\u3001\u8d44\u4ea7\u8303\u56f4\u4e0e\u5730\u5740\u3002\u62ab\u9732\u8303\u56f4\u4e0e\u65f6\u95f4\u4ee5\u539f\u59cb\u62a5\u544a\u4e3a\u51c6\u3002",
                "Check disclosure dates, covered assets and addresses in the exchange\u2019s original report. Consult the original report for its scope and date."));
        if (route.entity.equals("coingecko:binance"))
            link(copy("\u6253\u5f00\u5b98\u65b9\u50a8\u5907\u62a5\u544a", "Open official reserve report"), "https://www.binance.com/en/proof-of-reserves");
        else if (route.entity.equals("coingecko:okex"))
            link(copy("\u6253\u5f00\u5b98\u65b9\u50a8\u5907\u62a5\u544a", "Open official reserve report"), "https://www.okx.com/proof-of-reserves");
        else {
            JSONObject info = memory.publicData.get("info"); JSONObject data = info == null ? null : info.optJSONObject("data");
            if (data != null) link(copy("\u6838\u5bf9\u4ea4\u6613\u6240\u5b98\u65b9\u516c\u544a", "Check official exchange disclosures"), data.optString("homepage"));
        }
        field(copy("\u62a5\u544a\u6570\u636e", "Report data"), copy("\u4ee5\u539f\u59cb\u62ab\u9732\u9875\u9762\u4e3a\u51c6", "Consult the original disclosure"));
        field(copy("\u672c\u5e73\u53f0\u5ba1\u8ba1\u72b6\u6001", "Platform audit status"), copy("\u672a\u72ec\u7acb\u5ba1\u8ba1", "Not independently audited"));
        for (String[] caution : new String[][]{{"\u6838\u5bf9\u62a5\u544a\u65e5\u671f\u4e0e\u8986\u76d6\u8d44\u4ea7\uff0c\u907f\u514d\u628a\u5386\u53f2\u62ab\u9732\u5f53\u5f53\u524d\u4f59\u989d\u3002",
                "Check the date and covered assets before using a historical report."},
                {"\u6838\u5bf9\u5730\u5740\u6240\u5c5e\u7f51\u7edc\uff1b\u6258\u7ba1\u5730\u5740\u4e0d\u80fd\u76f4\u63a5\u5f53\u4f5c\u5ba2\u6237\u8d1f\u503a\u3002",
                "Confirm the address network. Custody assets are not the same as customer liabilities."},
                {"\u9700\u8981\u8d26\u6237\u5305\u542b\u6027\u9a8c\u8bc1\u65f6\uff0c\u5728\u4ea4\u6613\u6240\u5b98\u65b9\u9875\u9762\u5b8c\u6210\uff0c\u4e0d\u5411\u672c\u5e73\u53f0\u63d0\u4ea4\u8d26\u6237\u51ed\u636e\u3002",
                "Complete account-inclusion verification on the exchange\u2019s official site. Do not submit credentials here."}})
            note(copy(caution[0], caution[1]));
    }

    /**
     * Draws one page of up to 100 pairs, filtered by the search text, with previous and next
     * controls.
     */
    private void drawPairs() throws JSONException {
        String key = "pairs:" + memory.page; JSONObject cached = memory.publicData.get(key);
        if (cached == null) { waiting(key, copy("\u4ea4\u6613\u5bf9\u6682\u4e0d\u53ef\u7528", "Markets unavailable")); return; }
        NativeDiscoveryDetailData.Envelope envelope = NativeDiscoveryDetailData.pairs(cached, route.entity, memory.page);
        if (!envelope.available()) { waiting(key, copy("\u4ea4\u6613\u5bf9\u52a0\u8f7d\u5931\u8d25", "Markets could not load")); return; }
        heading(copy("\u4ea4\u6613\u6240\u4ea4\u6613\u5bf9", "Exchange markets")); EditText search = input(memory.query,
                copy("\u641c\u7d22\u5f53\u524d\u9875\u4ea4\u6613\u5bf9", "Search this page"), "address");
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
            // Typing only records the query, so focus stays in the field; the filter is applied by
            // the filter button or by the next redraw.
            public void onTextChanged(CharSequence text, int start, int before, int count) { memory.query = text.toString(); }
            public void afterTextChanged(Editable text) {}
        });
        add(body, search, 8); control(copy("\u7b5b\u9009\u5f53\u524d\u9875", "Filter this page"), "more", this::draw);

        int matches = 0;
        for (int i = 0; i < envelope.items.length(); i++) {
            JSONObject item = envelope.items.getJSONObject(i); String name = item.getString("base") + " / " + item.getString("target");
            // The filter is a case-insensitive substring match on "base / target", using the root
            // locale so the case mapping does not depend on the device language.
            if (!name.toLowerCase(Locale.ROOT).contains(memory.query.toLowerCase(Locale.ROOT))) continue;
            matches++; String state = copy(item.optBoolean("isStale") ? "\u8f83\u65e9" : item.optBoolean("isAnomaly")
                    ? "\u5f02\u5e38" : "\u6b63\u5e38", item.optBoolean("isStale") ? "Stale"
                    : item.optBoolean("isAnomaly") ? "Anomaly" : "Available");
            TextView market = button(name + "\n$" + numeric(item, "volumeUsd") + " \u00b7 " + state, false);
            // Focus ids are taken modulo 100 so that they stay within a fixed range.
            bind(market, "link:" + i % 100, name, () -> {
                LinearLayout details = column(); details.setPadding(dp(20), dp(10), dp(20), dp(10));
                field(details, copy("24H\u6210\u4ea4\u989d \u00b7 USD", "24h volume \u00b7 USD"), numeric(item, "volumeUsd"));
                field(details, copy("\u6700\u8fd1\u6210\u4ea4", "Last traded"), date(item.optString("lastTradedAt")));
                field(details, copy("\u6570\u636e\u72b6\u6001", "Data status"), state);
                String tradeUrl = item.optString("tradeUrl");
                AlertDialog.Builder dialog = new AlertDialog.Builder(activity).setTitle(name).setView(details)
                        .setNegativeButton(copy("\u5173\u95ed", "Close"), (ignored, value) -> { });
                // The button that opens the market is added only for a URL that publicURL accepts.
                if (NativeDiscoveryDetailData.publicURL(tradeUrl)) dialog.setPositiveButton(copy("\u67e5\u770b\u4ea4\u6613\u5bf9", "View market"),
                        (ignored, value) -> openURL(tradeUrl));
                dialog.show();
            });
            add(body, market, 0);
        }
        if (matches == 0) note(copy("\u5f53\u524d\u9875\u6ca1\u6709\u5339\u914d\u4ea4\u6613\u5bf9\u3002", "No matching markets on this page."));
        field(copy("\u9875\u7801", "Page"), memory.page + " \u00b7 " + envelope.items.length());
        LinearLayout controls = row();
        TextView previous = button(copy("\u4e0a\u4e00\u9875", "Previous"), false);
        TextView next = button(copy("\u4e0b\u4e00\u9875", "Next"), false);
        bind(previous, "previous", previous.getText().toString(), () -> changePage(-1));
        bind(next, "next", next.getText().toString(), () -> changePage(1));
        // Next is enabled only below page 10 and when this page is full. A page of 100 items at
        // page 4 allows page 5; a page of 37 items ends the list.
        previous.setEnabled(memory.page > 1); next.setEnabled(memory.page < 10 && envelope.items.length() == 100);
        controls.addView(previous, new LinearLayout.LayoutParams(0, -2, 1)); controls.addView(next, new LinearLayout.LayoutParams(0, -2, 1));
        add(body, controls, 12); source(key);
    }

    /**
     * Keeps the page within 1 to 10, resets the scroll to the top and fetches the new page unless
     * it is cached.
     */
    private void changePage(int delta) {
        memory.page = Math.max(1, Math.min(10, memory.page + delta)); memory.scroll = 0; scroll.scrollTo(0, 0);
        request("pairs:" + memory.page, "/api/discovery/exchange-markets?exchange="
                + Uri.encode(route.entity) + "&page=" + memory.page, false); draw(); publishState();
    }

    /**
     * Lists official updates for this item in batches of ten, each opening its own news detail
     * page.
     */
    private void drawNews() throws JSONException {
        JSONObject cached = memory.publicData.get("news");
        if (cached == null) { waiting("news", copy("\u5b98\u65b9\u52a8\u6001\u6682\u4e0d\u53ef\u7528", "Official updates unavailable")); return; }
        NativeDiscoveryDetailData.Envelope envelope = NativeDiscoveryDetailData.news(cached);
        if (envelope.items.length() == 0) {
            note(copy(envelope.code.equals("official_feed_not_mapped") ? "\u5c1a\u672a\u8986\u76d6\u8be5\u5bf9\u8c61\u7684\u5b98\u65b9\u52a8\u6001\u3002"
                    : "\u6682\u65e0\u8be5\u5bf9\u8c61\u7684\u5b98\u65b9\u52a8\u6001\u3002", envelope.code.equals("official_feed_not_mapped")
                    ? "Official updates are not covered for this item." : "No official updates for this item."));
            source("news"); return;
        }
        // Shows memory.shown items, 10 at first; "Load more" raises it by 10, capped at the number
        // available.
        for (int i = 0; i < Math.min(memory.shown, envelope.items.length()); i++) {
            JSONObject item = envelope.items.getJSONObject(i); String id = item.getString("id");
            TextView button = button(postTitle(item.getString("title")) + "\n" + date(item.getString("publishedAt"))
                    + " \u00b7 " + copy("\u82f1\u6587\u539f\u6587", "English original"), false);
            bind(button, "news:" + i % 100, button.getText().toString(), () -> action("open-detail", id, "D-news-detail"));
            add(body, button, 8);
        }
        if (memory.shown < envelope.items.length()) control(copy("\u52a0\u8f7d\u66f4\u591a", "Load more"), "more", () -> {
            memory.shown = Math.min(envelope.items.length(), memory.shown + 10); draw(); publishState();
        });
        source("news");
    }

    /**
     * The entity here is a news item id, which is looked up in the cached news list.
     */
    private void drawArticle() throws JSONException {
        JSONObject cached = memory.publicData.get("news");
        if (cached == null) { waiting("news", copy("\u52a8\u6001\u6682\u4e0d\u53ef\u7528", "Update unavailable")); return; }
        JSONObject item = NativeDiscoveryDetailData.news(cached).one(route.entity);
        // An id that is missing from the list is reported as possibly removed, with a retry.
        if (item == null) {
            note(copy("\u8be5\u6761\u52a8\u6001\u53ef\u80fd\u5df2\u79fb\u9664\u3002", "This update may have been removed.")); retry(); return;
        }
        note(copy("\u82f1\u6587\u539f\u6587", "English original")); heading(postTitle(item.getString("title")));
        note(date(item.getString("publishedAt")));
        note(copy("\u4ee5\u4e0b\u94fe\u63a5\u6253\u5f00\u5b8c\u6574\u5b98\u65b9\u539f\u6587\uff0c\u5f53\u524d\u672a\u63d0\u4f9b\u7ecf\u5ba1\u6821\u7684\u4e2d\u6587\u8bd1\u6587\u3002",
                "Open the complete official article below."));
        link(copy("\u9605\u8bfb\u5b98\u65b9\u539f\u6587", "Read official article"), item.getString("url")); source("news");
    }

    /** The exact-balance dialog of one holder row; run by NativeDiscoveryDetailHoldersRunnable. */
    void showHolderBalance(String address, String balance,
            NativeDiscoveryDetailData.Quote quote, NativeDiscoveryDetailData.Envelope envelope) {
        // The message is built from the full address, the exact balance string with the symbol, a
        // fixed network label and the fetch time, and the positive button copies the exact
        // balance.
        new AlertDialog.Builder(activity).setTitle(copy(
                        "\u5730\u5740\u4f59\u989d\u8be6\u60c5", "Address balance details"))
                .setMessage(address + "\n" + balance + " " + quote.symbol + "\nEthereum\n" + copy(
                        "\u83b7\u53d6\u65f6\u95f4 ", "Fetched at ") + date(envelope.fetchedAt))
                .setPositiveButton(copy("\u590d\u5236\u7cbe\u786e\u4f59\u989d", "Copy exact balance"),
                        (ignored, value) -> copyValue(balance))
                .setNegativeButton(copy("\u5173\u95ed", "Close"), (ignored, value) -> { }).show();
    }

    /**
     * Draws the asset chips, the top holder balances when supported, explorer links and a lookup
     * box for a known address.
     */
    private void drawHolders(NativeDiscoveryDetailData.Quote quote) throws JSONException {
        LinearLayout assets = choices();
        for (String asset : new String[]{"BTC", "ETH", "USDC"}) {
            // Each chip navigates to the holders page of that asset, and the one matching the
            // current entity is marked as selected.
            choice(assets, asset, "holder:" + (asset.equals("BTC") ? 0 : asset.equals("ETH") ? 1 : 2),
                    route.entity.equals("binance:" + asset + "USDT"), () ->
                    action("open-detail", "binance:" + asset + "USDT", "D-coin-holders"));
        }
        add(body, horizontal(assets), 8);
        JSONObject cached = memory.publicData.get("holders");
        if (cached == null) waiting("holders", copy("\u5730\u5740\u6392\u884c\u6682\u4e0d\u53ef\u7528", "Holder ranking unavailable"));
        else {
            NativeDiscoveryDetailData.Envelope envelope = NativeDiscoveryDetailData.holders(cached, route.entity);
            if (!envelope.available() || envelope.items.length() == 0) {
                note(copy(envelope.code.equals("holders_not_supported")
                                ? "\u8be5\u8d44\u4ea7\u7684\u5730\u5740\u6392\u884c\u6682\u672a\u8986\u76d6\u3002"
                                : "\u5730\u5740\u4f59\u989d\u6682\u4e0d\u53ef\u7528\u3002",
                        envelope.code.equals("holders_not_supported")
                                ? "Address ranking is not covered for this asset."
                                : "Holder balances are unavailable."));
                note(copy("\u53ef\u67e5\u8be2\u5df2\u77e5\u5730\u5740\uff0c\u6216\u6253\u5f00\u8be5\u8d44\u4ea7\u6d4f\u89c8\u5668\u6838\u5bf9\u3002\u4e0d\u4f1a\u7528\u5176\u4ed6\u94fe\u7684\u6570\u636e\u4ee3\u66ff\u3002",
                        "Look up a known address or open the asset\u2019s explorer. Another chain\u2019s data is never substituted."));
            } else {
                note(copy("Ethereum \u94fe\u5185\u5730\u5740\u4f59\u989d\uff1b\u6258\u7ba1\u53ca\u534f\u8bae\u5408\u7ea6\u4e0d\u7b49\u540c\u72ec\u7acb\u7528\u6237\u3002",
                        "Ethereum address balances; custody and protocol contracts are not individual users."));
                // A percentage column is shown only when the payload's scope marks it as a
                // token-holder distribution.
                boolean erc20Distribution = cached.optString("scope").equals("ethereum_token_holders");
                for (int i = 0; i < Math.min(memory.shown, envelope.items.length()); i++) {
                    JSONObject row = envelope.items.getJSONObject(i);
                    String address = row.getString("address"), balance = row.getString("balance");
                    // The short form keeps the first 7 and last 5 characters; a 42-character
                    // address like 0xABCDEF…6789A becomes "0xABCDE…6789A".
                    String shortAddress = address.substring(0, 7) + "\u2026" + address.substring(address.length() - 5);
                    field(shortAddress, balance + " " + quote.symbol + (erc20Distribution
                            ? " \u00b7 " + scalar(row.opt("percentage")) + "%" : ""));
                    control(copy("\u67e5\u770b\u7cbe\u786e\u4f59\u989d", "View exact balance"), "holder:" + i,
                            new NativeDiscoveryDetailHoldersRunnable(this, address, balance, quote, envelope))
                            .setContentDescription(copy("\u67e5\u770b\u7cbe\u786e\u4f59\u989d ", "View exact balance ")
                                    + balance + " " + quote.symbol);
                    control(copy("\u590d\u5236\u5730\u5740", "Copy address"), "copy", () -> copyValue(address));
                    link(copy("\u533a\u5757\u6d4f\u89c8\u5668", "Block explorer"), row.getString("explorerUrl"));
                }
                if (memory.shown < envelope.items.length()) control(copy("\u52a0\u8f7d\u66f4\u591a", "Load more"),
                        "more", () -> { memory.shown += 10; draw(); });
            }
            source("holders");
        }
        JSONObject infoCached = memory.publicData.get("info"); JSONObject info = infoCached == null ? null : infoCached.optJSONObject("data");
        if (info != null) links(info.optJSONArray("explorers"), copy("\u67e5\u770b\u533a\u5757\u6d4f\u89c8\u5668", "Open block explorer"));
        // The lookup box appears only for the BTC, ETH and USDC symbols, whose address formats the
        // check below knows.
        boolean bitcoin = quote.symbol.equals("BTC"), ethereum = quote.symbol.equals("ETH") || quote.symbol.equals("USDC");
        if (bitcoin || ethereum) {
            heading(copy("\u67e5\u8be2\u5df2\u77e5\u5730\u5740", "Look up a known address"));
            EditText address = input(memory.address, bitcoin ? "bc1\u2026 / 1\u2026 / 3\u2026" : "0x\u2026", "address");
            address.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
                public void onTextChanged(CharSequence text, int start, int before, int count) {
                    // Editing the address hides the previous explorer link until the user submits
                    // again.
                    memory.address = text.toString(); memory.addressSubmitted = false;
                }
                public void afterTextChanged(Editable text) {}
            });
            add(body, address, 8); control(copy("\u751f\u6210\u6d4f\u89c8\u5668\u67e5\u8be2\u94fe\u63a5", "Create explorer lookup"), "more", () -> {
                memory.addressSubmitted = true; draw();
            });
            if (memory.addressSubmitted) {
                String value = memory.address.trim();
                // Bitcoin input must be a bc1 bech32 address or a base58 address starting with 1
                // or 3 (case-insensitive); the others must be 0x followed by 40 hex digits. Only
                // input that matches gets an explorer link.
                if (value.matches(bitcoin ? "(?i)(?:bc1[a-z0-9]{11,71}|[13][a-km-zA-HJ-NP-Z1-9]{25,34})" : "0x[a-fA-F0-9]{40}"))
                    link(copy("\u5728\u6d4f\u89c8\u5668\u6838\u5bf9\u5730\u5740", "Check address in explorer"), (bitcoin
                            ? "https://mempool.space/address/" : "https://etherscan.io/address/") + value);
                else note(copy("\u5730\u5740\u683c\u5f0f\u4e0d\u6b63\u786e\uff0c\u8bf7\u6838\u5bf9\u7f51\u7edc\u4e0e\u5b8c\u6574\u5730\u5740\u3002",
                        "Check the network and complete address."));
            }
        }
    }

    /**
     * Finds the fund ticker in the profile list; an entity not in that list raises JSONException,
     * which draw reports as unavailable data.
     */
    private String fundTicker() throws JSONException {
        for (NativeDiscoveryDetailData.Profile profile : NativeDiscoveryDetailData.profiles(null))
            if (profile.id.equals(route.entity)) return profile.ticker();
        throw new JSONException("Unknown fund");
    }

    /**
     * Draws a fund, person or institution profile from published content, with fund disclosures
     * when the page is a fund.
     */
    private void drawProfile() throws JSONException {
        JSONObject cached = memory.publicData.get("content");
        // Only funds may proceed without published content, since profiles(cached) is then called
        // with null.
        if (!kind().equals("fund") && cached == null) { waiting("content", copy("\u516c\u5f00\u8d44\u6599\u6682\u4e0d\u53ef\u7528", "Public profiles unavailable")); return; }
        List<NativeDiscoveryDetailData.Profile> profiles = NativeDiscoveryDetailData.profiles(cached);
        NativeDiscoveryDetailData.Profile profile = null;
        // The id and the kind must both match the page. If several entries match, the last one
        // wins.
        for (NativeDiscoveryDetailData.Profile item : profiles) if (item.id.equals(route.entity) && item.kind.equals(kind())) profile = item;
        if (profile == null || profile.withdrawn) {
            note(copy(profile != null ? "\u8d44\u6599\u5df2\u4e0b\u67b6\u3002" : "\u672a\u627e\u5230\u8be5\u8d44\u6599\u3002",
                    profile != null ? "Profile withdrawn." : "Profile not found.")); return;
        }
        // A fund's ticker is its title and its name is the subtitle; other profiles show their
        // title and category.
        identity(profile.kind.equals("fund") ? profile.ticker() : profile.local("title", route.chinese),
                profile.kind.equals("fund") ? profile.local("title", route.chinese) : profile.local("category", route.chinese), profile.logo);
        favoriteControl();
        if (profile.kind.equals("fund")) { heading(copy("\u57fa\u91d1\u62ab\u9732", "Fund disclosures")); JSONObject cachedFund = memory.publicData.get("fund");
            if (cachedFund == null) waiting("fund", copy("\u62ab\u9732\u8d44\u6599\u6682\u4e0d\u53ef\u7528", "Disclosure unavailable"));
            else { JSONObject disclosure = NativeDiscoveryDetailData.fund(cachedFund, profile.ticker());
                for (String[] row : new String[][]{{"\u62a5\u544a\u671f\u672b", "Reporting period end", "periodEnd"},
                        {"\u7533\u62a5\u65e5\u671f", "Filed on", "filedOn"},
                        {"\u4e3b\u8981\u5e02\u573a\u6bcf\u4efd\u51c0\u503c \u00b7 USD", "Principal-market NAV per share \u00b7 USD", "navPerShare"},
                        {"\u671f\u672b\u5728\u5916\u4efd\u989d", "Period-end shares outstanding", "sharesOutstanding"},
                        {"\u7533\u62a5\u8868\u683c", "Filing form", "form"}})
                    field(copy(row[0], row[1]), disclosure.getString(row[2]));
                link(copy("\u67e5\u770b SEC \u7533\u62a5\u539f\u6587", "Open SEC filing"), disclosure.optString("filingUrl"));
                note(copy("\u5b9a\u671f\u62a5\u544a\u62ab\u9732\u7684\u671f\u672b\u51c0\u503c\u548c\u4efd\u989d\u3002", "Period-end NAV and shares from regulatory filings.")); } }
        JSONArray tags = profile.raw.getJSONArray("tags"); StringBuilder tagLine = new StringBuilder();
        for (int i = 0; i < tags.length(); i++) { if (i > 0) tagLine.append(" \u00b7 "); tagLine.append(NativeDiscoveryDetailData.localized(tags.get(i), route.chinese)); }
        note(tagLine.toString()); heading(copy("\u7b80\u4ecb", "About")); note(profile.local("description", route.chinese));
        JSONArray facts = profile.raw.getJSONArray("facts");
        for (int i = 0; i < facts.length(); i++) {
            JSONObject fact = facts.getJSONObject(i);
            field(NativeDiscoveryDetailData.localized(fact.get("label"), route.chinese),
                    NativeDiscoveryDetailData.localized(fact.get("value"), route.chinese));
        }
        heading(copy(profile.kind.equals("profile") ? "\u5b98\u65b9\u8d26\u53f7\u4e0e\u8d44\u6599"
                        : profile.kind.equals("fund") ? "\u5b98\u65b9\u4ea7\u54c1\u4e0e\u62ab\u9732"
                        : "\u5b98\u7f51\u4e0e\u4f7f\u7528\u8d44\u6599",
                profile.kind.equals("profile") ? "Official accounts and profiles"
                        : profile.kind.equals("fund") ? "Official product and disclosures" : "Website and documentation"));
        JSONArray links = profile.raw.getJSONArray("links");
        for (int i = 0; i < links.length(); i++) {
            JSONObject item = links.getJSONObject(i); link(NativeDiscoveryDetailData.localized(item.get("label"), route.chinese),
                    item.getString("url"));
        }
        note((profile.published ? copy("\u539f\u59cb\u8d44\u6599\u6838\u5bf9\uff1a", "Source profile reviewed: ")
                : copy("\u8d44\u6599\u6838\u5bf9\uff1a", "Profile reviewed: ")) + profile.reviewed);
        // Up to three other non-withdrawn profiles of the same kind are offered, in list order,
        // each opening its own detail page.
        heading(copy("\u7ee7\u7eed\u6d4f\u89c8", "Explore more")); int related = 0;
        for (NativeDiscoveryDetailData.Profile item : profiles) {
            if (related == 3) break; if (!item.kind.equals(profile.kind) || item.id.equals(profile.id) || item.withdrawn) continue;
            String target = profile.kind.equals("fund") ? "D-grayscale-detail"
                    : profile.kind.equals("profile") ? "D-twitter-detail" : "D-institution-detail";
            control(item.local("title", route.chinese), "related:" + related,
                    () -> action("open-detail", item.id, target));
            related++;
        }
        source("content");
    }

    /**
     * Draws one public company's BTC treasury from the institutions list, guarded by a context
     * check and by any identity correction in the logo manifest.
     */
    private void drawTreasury() throws JSONException {
        JSONObject cached = memory.publicData.get("treasury");
        if (cached == null) { waiting("treasury", copy("\u6301\u4ed3\u8d44\u6599\u6682\u4e0d\u53ef\u7528", "Treasury details unavailable")); return; }
        NativeDiscoveryDetailData.Envelope envelope = new NativeDiscoveryDetailData.Envelope(cached);
        JSONObject company = envelope.available() ? envelope.one(route.entity) : null;
        if (company == null) { waiting("treasury", copy("\u672a\u627e\u5230\u8be5\u6301\u4ed3\u5bf9\u8c61", "Treasury not found")); return; }
        // Any other source, scope or currency pair is treated as malformed rather than shown with
        // the wrong units.
        if (!envelope.source.equals("CoinGecko") || !cached.optString("scope").equals("public_company_bitcoin_treasuries") ||
                !cached.optString("holdingsCurrency").equals("BTC") || !cached.optString("valueCurrency").equals("USD"))
            throw new JSONException("Wrong treasury context");
        // The logo manifest is required, because its identityIssues table decides whether the
        // holdings figures may be shown.
        JSONObject identityCached = memory.publicData.get("logos"); if (identityCached == null) {
            waiting("logos", copy("\u8eab\u4efd\u8d44\u6599\u6682\u4e0d\u53ef\u7528", "Identity details unavailable")); return; }
        JSONObject issues = identityCached.optJSONObject("identityIssues");
        JSONObject correction = issues == null ? null : issues.optJSONObject(route.entity);
        // A pending identity correction suppresses the logo (empty key); otherwise the entity
        // itself is the logo key.
        identity(company.getString("name"), company.getString("symbol"), correction == null ? route.entity : "");
        heading(copy("\u516c\u5f00 BTC \u6301\u4ed3", "Public BTC treasury")); field(copy("\u673a\u6784", "Company"), company.getString("name"));
        field(copy("\u80a1\u7968\u4ee3\u7801", "Ticker"), company.getString("symbol"));
        field(copy("\u56fd\u5bb6 / \u5730\u533a", "Country"), scalar(company.opt("country")));
        // While a correction exists, all three amount fields show a dash, and the correction
        // summary and evidence link follow.
        field(copy("BTC\u6301\u4ed3", "BTC holdings"), correction == null ? numeric(company, "holdings") : "\u2014");
        field(copy("\u62ab\u9732\u6210\u672c \u00b7 USD", "Reported entry value \u00b7 USD"), correction == null ? numeric(company, "totalEntryValueUsd") : "\u2014");
        field(copy("\u5f53\u524d\u4f30\u503c \u00b7 USD", "Current value \u00b7 USD"), correction == null ? numeric(company, "totalCurrentValueUsd") : "\u2014");
        if (correction != null) { note(NativeDiscoveryDetailData.localized(correction.opt("summary"), route.chinese));
            link(copy("\u6838\u9a8c\u539f\u59cb\u6587\u4ef6", "Identity evidence"), correction.optString("sourceURL")); }
        source("treasury");
    }

    /**
     * Adds an About section only when published content lists this kind and entity.
     */
    private void publishedAbout(String kind) throws JSONException {
        JSONObject item = NativeDiscoveryDetailData.published(memory.publicData.get("content"), kind, route.entity);
        if (item != null) {
            heading(copy("\u7b80\u4ecb", "About"));
            note(NativeDiscoveryDetailData.localized(item.opt("summary"), route.chinese));
            field(copy("\u5206\u7c7b", "Category"), NativeDiscoveryDetailData.localized(item.opt("category"), route.chinese));
        }
    }

    /**
     * With no published entry, the entity is the logo key; a published entry with a null logoId
     * yields "", which finds no logo.
     */
    private String currentLogo(String kind) throws JSONException {
        JSONObject item = NativeDiscoveryDetailData.published(memory.publicData.get("content"), kind, route.entity);
        return item == null ? route.entity : item.isNull("logoId") ? "" : item.getString("logoId");
    }

    /**
     * A published title overrides the fallback built from market data.
     */
    private String currentTitle(String kind, String fallback) throws JSONException {
        JSONObject item = NativeDiscoveryDetailData.published(memory.publicData.get("content"), kind, route.entity);
        return item == null ? fallback : NativeDiscoveryDetailData.localized(item.opt("title"), route.chinese);
    }

    /**
     * Syncs the header star with the cached favorites and rebinds it, since draw prunes every
     * control except back and search.
     */
    private void favoriteControl() {
        if (kind().isEmpty()) { headerStar.setVisibility(GONE); return; }
        headerStar.setVisibility(VISIBLE);
        boolean saved = memory.favorites != null &&
                memory.favorites.active.contains(kind() + "|" + route.entity);
        headerStar.setSelected(saved); starGlyph.selected = saved; starGlyph.invalidate();
        bind(headerStar, "favorite", copy(saved ? "\u53d6\u6d88\u6536\u85cf" : "\u6536\u85cf",
                saved ? "Remove saved item" : "Save"), this::favorite);
        // The star works only when identity is ready, no write or unresolved attempt exists and
        // the item can be saved; otherwise it is drawn at half opacity.
        headerStar.setEnabled(identityReady && !writing && memory.attempt == null && canFavorite());
        headerStar.setAlpha(headerStar.isEnabled() ? 1f : .5f);
        // The bounce runs once per confirmed save and only when system animations are enabled.
        if (favoriteBounce) {
            favoriteBounce = false;
            if (saved && motion()) {
                starGlyph.animate().cancel(); starGlyph.setScaleX(.82f); starGlyph.setScaleY(.82f);
                starGlyph.animate().scaleX(1).scaleY(1).setDuration(240)
                        .setInterpolator(new OvershootInterpolator(1.7f)).start();
            }
        }
    }

    /**
     * Coins have chart, news and holder tabs; exchanges have overview, assets, pairs and news.
     * Each tab reopens the same entity on the matching page id.
     */
    private void tabs(boolean market) {
        LinearLayout tabs = choices();
        String[][] entries = market ? new String[][]{{"summary", "\u56fe\u8868", "Chart"},
                {"news", "\u8d44\u8baf", "News"}, {"holders", "\u6301\u5e01\u5730\u5740", "Holders"}}
                : new String[][]{{"summary", "\u7b80\u51b5", "Overview"}, {"assets", "\u8d44\u4ea7\u62ab\u9732", "Assets"},
                {"coins", "\u4ea4\u6613\u5bf9", "Pairs"}, {"news", "\u8d44\u8baf", "News"}};
        for (String[] item : entries)
            choice(tabs, copy(item[1], item[2]), "tab:" + item[0], sub().equals(item[0]), () ->
                    action("open-detail", route.entity, (market ? "D-coin-" : "D-exchange-") + item[0]));
        add(body, horizontal(tabs), 8);
    }

    /**
     * Up to three public fetches run at once. The private executor has a single thread, so
     * identity reads and saved-item writes never overlap; logos use their own pool of two.
     */
    private final ExecutorService publicNetwork = Executors.newFixedThreadPool(3);
    private final ExecutorService privateNetwork = Executors.newSingleThreadExecutor();
    private final ExecutorService images = Executors.newFixedThreadPool(2);
    /**
     * A concurrent set, because workers add and remove connections while disconnect walks it.
     */
    private final Set<HttpURLConnection> connections =
            Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Keys with a fetch in flight; pause and awaitReturn clear it so dropped fetches can be issued
     * again.
     */
    private final Set<String> pending = new HashSet<>();
    private final Map<String, String> errors = new HashMap<>();

    /**
     * Shows "Loading…" while the key is pending and not yet cached; otherwise shows the failure
     * text with a retry button.
     */
    private void waiting(String key, String failed) {
        boolean loading = pending.contains(key) && !memory.publicData.containsKey(key);
        note(loading ? copy("\u6b63\u5728\u8bfb\u53d6\u2026", "Loading\u2026") : failed);
        if (!loading) retry();
    }
    /**
     * Retry reloads identity and forces every public request of the page.
     */
    private void retry() { control(copy("\u91cd\u8bd5", "Retry"), "retry", () -> { loadIdentity(); start(true); }); }
    private void source(String key) { }

    /**
     * Coins and exchanges put their identity in the header; other pages get a large identity block
     * at the top of the body.
     */
    private void identity(String title, String subtitle, String logo) {
        if (coin() || exchange()) {
            compactIdentity(title, logo);
            return;
        }
        LinearLayout top = row(); top.setGravity(Gravity.CENTER_VERTICAL);
        FrameLayout mark = new FrameLayout(activity); mark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // Takes up to two code points, not chars, so a surrogate pair is never split; "Acme" gives
        // "Ac" and an empty title gives "?".
        TextView initials = text(title.isEmpty() ? "?" : title.substring(0, title.offsetByCodePoints(0,
                Math.min(2, title.codePointCount(0, title.length())))), 15, 650, muted, 20);
        initials.setGravity(Gravity.CENTER); mark.addView(initials, new FrameLayout.LayoutParams(-1, -1));
        ImageView image = new ImageView(activity); image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mark.addView(image, new FrameLayout.LayoutParams(-1, -1));
        NativeDiscoveryData.Logo item = null;
        try { JSONObject cachedLogos = memory.publicData.get("logos"); item = cachedLogos == null ? null
                : NativeDiscoveryData.logos(cachedLogos).get(logo); } catch (JSONException ignored) { }
        if (item != null) {
            if (item.background.equals("white") || item.wide) mark.setBackgroundColor(Color.WHITE);
            // The initials sit under the image view and stay visible until a logo decodes.
            loadLogo(image, initials, item, imageGeneration);
        }
        // Wide logos get a 72 dp slot instead of the square 40 dp one.
        top.addView(mark, new LinearLayout.LayoutParams(dp(item != null && item.wide ? 72 : 40), dp(40)));
        LinearLayout text = column(); text.setPadding(dp(12), 0, 0, 0);
        TextView displayTitle = text(title, 22, 700, strong, 28); if (Build.VERSION.SDK_INT >= 28) displayTitle.setAccessibilityHeading(true);
        add(text, displayTitle, 0); add(text, text(subtitle, 12, 400, muted, 17), 4);
        top.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        add(body, top, 8);
    }

    /**
     * Replaces the header's page-type title with a 32 dp logo and the item name on one ellipsized
     * line.
     */
    private void compactIdentity(String title, String logo) {
        headerIdentity.removeAllViews();
        FrameLayout mark = new FrameLayout(activity);
        mark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        TextView initials = text(title.substring(0, title.offsetByCodePoints(0,
                Math.min(2, title.codePointCount(0, title.length())))), 10, 650, muted, 14);
        initials.setGravity(Gravity.CENTER); mark.addView(initials, new FrameLayout.LayoutParams(-1, -1));
        ImageView image = new ImageView(activity); image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mark.addView(image, new FrameLayout.LayoutParams(-1, -1));
        try {
            JSONObject cachedLogos = memory.publicData.get("logos");
            NativeDiscoveryData.Logo item = cachedLogos == null ? null
                    : NativeDiscoveryData.logos(cachedLogos).get(logo);
            if (item != null) {
                if (item.background.equals("white") || item.wide) mark.setBackgroundColor(Color.WHITE);
                loadLogo(image, initials, item, imageGeneration);
            }
        } catch (JSONException ignored) {
        }
        headerIdentity.addView(mark, new LinearLayout.LayoutParams(dp(32), dp(32)));
        TextView displayTitle = text(title, 16, 600, strong, 22);
        displayTitle.setSingleLine(true); displayTitle.setEllipsize(TextUtils.TruncateAt.END);
        if (Build.VERSION.SDK_INT >= 28) displayTitle.setAccessibilityHeading(true);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, -2, 1);
        titleParams.leftMargin = dp(8);
        headerIdentity.addView(displayTitle, titleParams);
    }

    /**
     * URLs that publicURL rejects are dropped silently; accepted ones become controls with the ids
     * link:0, link:1 and so on.
     */
    private void link(String label, String url) {
        if (!NativeDiscoveryDetailData.publicURL(url)) return;
        control(label, "link:" + (linkIndex++ % 100), () -> openURL(url));
    }
    /**
     * At most eight links are taken from an array, all with the same label.
     */
    private void links(JSONArray values, String label) throws JSONException {
        if (values == null) return; for (int i = 0; i < Math.min(8, values.length()); i++) link(label, values.getString(i));
    }
    private void openURL(String url) {
        if (closed || returning || !NativeDiscoveryDetailData.publicURL(url)) return;
        // CATEGORY_BROWSABLE limits the intent to apps that handle browsable links, and a missing
        // handler shows a notice.
        try { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE)); }
        catch (ActivityNotFoundException missing) { notice(copy("\u65e0\u6cd5\u6253\u5f00\u5916\u90e8\u94fe\u63a5\u3002", "No app can open this link.")); }
    }
    /**
     * Shows "Copied" only when the clipboard service is available.
     */
    private void copyValue(String value) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) { clipboard.setPrimaryClip(ClipData.newPlainText(copy("\u516c\u5f00\u8d44\u6599", "Public information"), value));
            notice(copy("\u5df2\u590d\u5236", "Copied")); }
    }

    /**
     * Sends a navigation command to the host. Nothing is sent while the screen is closing or
     * settling, while a write or attempt is unresolved, or during a return unless the command is
     * "refresh". Only six command names are accepted.
     */
    private void action(String command, String entity, String page) {
        if (closed || settling || writing || memory.attempt != null || (returning && !command.equals("refresh")) ||
                !command.matches("back|refresh|sign-in|open-search|open-detail|open-advanced")) return;
        try {
            JSONObject detail = stateDetail().put("action", command);
            if (command.equals("open-detail")) {
                if (!NativeDiscoveryDetailRoute.validTarget(page, entity)) return;
                detail.put("id", entity).put("pageId", page);
            }
            if (command.equals("open-advanced")) {
                // The advanced chart opens only from the coin summary and only for the entity
                // being shown.
                if (!route.page.equals("D-coin-summary") || !route.entity.equals(entity)) return;
                detail.put("id", entity);
            }
            // The chart window and state are published first, so the host holds the latest
            // position before it acts on the command.
            saveChart(); publishState(); listener.returned(detail);
        } catch (JSONException invalid) { throw new IllegalStateException(invalid); }
    }

    private JSONObject stateDetail() throws JSONException {
        // The scroll value is clamped to 0 to 10,000,000 dp and written with four decimals;
        // 123.456789 becomes "123.4568" and -5 becomes "0.0000". Account and session are empty
        // strings when no one is signed in.
        return new JSONObject().put("entry", route.entry).put("screen", route.page).put("entity", route.entity)
                .put("accountId", actor == null ? "" : actor.account).put("sessionId", actor == null ? "" : actor.session)
                .put("scroll", String.format(Locale.ROOT, "%.4f", Math.max(0, Math.min(10_000_000, memory.scroll))))
                .put("focus", memory.focus);
    }

    /**
     * JSON errors here are rethrown as IllegalStateException rather than dropped.
     */
    private void publishState() {
        if (closed) return;
        try { listener.state(stateDetail()); }
        catch (JSONException invalid) { throw new IllegalStateException(invalid); }
    }

    /**
     * Waits for identity and a measured view. The actual scroll runs after layout, so the new
     * body's height is known.
     */
    private void restorePosition() {
        if (!restoring || !identityReady || getHeight() == 0) return;
        scroll.post(() -> {
            if (closed || returning || !restoring) return;
            int target = (int) Math.round(memory.scroll * getResources().getDisplayMetrics().density);
            int ceiling = Math.max(0, body.getHeight() - scroll.getHeight());
            // If the target lies beyond the current content while requests are still pending,
            // placement waits for a later draw, which calls this again.
            if (target > ceiling && !pending.isEmpty()) return;
            View focused = controls.get(memory.focus); if (focused != null) focused.requestFocus();
            scroll.scrollTo(0, Math.min(target, ceiling)); restoring = false;
            // The offset actually reached is stored back in dp and published, and restoring ends.
            memory.scroll = (double) scroll.getScrollY() / getResources().getDisplayMetrics().density; publishState();
        });
    }

    /**
     * Clicks record the control's id as the focus and publish state before running the command;
     * clicks are ignored while closed, returning or writing.
     */
    private void bind(View view, String id, String label, Runnable command) {
        view.setClickable(true); view.setFocusable(true); view.setContentDescription(label);
        view.setOnClickListener(value -> {
            if (closed || returning || writing) return; memory.focus = id; publishState(); command.run();
        });
        view.setOnFocusChangeListener((value, focused) -> {
            if (!focused) return; memory.focus = id; publishState();
        });
        controls.put(id, view);
    }

    /**
     * Adds a secondary button to the body, 4 dp below the previous view, and registers its focus
     * id.
     */
    private TextView control(String label, String id, Runnable command) {
        TextView button = button(label, false); bind(button, id, label, command); add(body, button, 4); return button;
    }

    private TextView button(String label, boolean primary) {
        TextView view = text(label, 14, primary ? 650 : 500, primary ? strong : yellow, 20);
        view.setGravity(Gravity.CENTER_VERTICAL); view.setMinHeight(dp(44));
        view.setPadding(dp(10), dp(10), dp(10), dp(10)); return view;
    }

    /**
     * Weight is set through the font's variation axis, so each caller's value, 400 to 700, is
     * rendered by the single variable typeface.
     */
    private TextView text(String value, float size, int weight, int color, float lineDp) {
        NativeAccountScreen.FontText view = new NativeAccountScreen.FontText(activity); view.setText(value);
        view.setTextSize(size); view.setTypeface(font); view.setFontVariationSettings("'wght' " + weight);
        view.setTextColor(color); view.setIncludeFontPadding(false); view.lineHeight(lineDp);
        view.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE); return view;
    }

    private EditText input(String value, String label, String id) {
        EditText view = new EditText(activity); view.setSingleLine(true); view.setTextSize(14);
        view.setTypeface(font); view.setTextColor(strong); view.setHintTextColor(muted);
        view.setBackground(shape(Color.TRANSPARENT, line, 6)); view.setPadding(dp(12), dp(8), dp(12), dp(8));
        view.setMinHeight(dp(44)); view.setHint(label); view.setContentDescription(label); view.setText(value);
        // Input is limited to 120 characters and suggestions are turned off, because the field
        // holds addresses and market names.
        view.setFilters(new InputFilter[]{new InputFilter.LengthFilter(120)});
        view.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        view.setOnFocusChangeListener((ignored, focused) -> {
            if (!focused) return; memory.focus = id; publishState();
        });
        controls.put(id, view); return view;
    }

    private LinearLayout column() { LinearLayout view = new LinearLayout(activity); view.setOrientation(LinearLayout.VERTICAL); return view; }
    private LinearLayout row() { LinearLayout view = new LinearLayout(activity); view.setOrientation(LinearLayout.HORIZONTAL); return view; }
    /**
     * Every child fills the parent's width and takes its own height, with a top margin given in
     * dp.
     */
    private void add(LinearLayout parent, View view, int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2); params.topMargin = dp(topDp); parent.addView(view, params);
    }
    private void heading(String value) { if (value.isEmpty()) return; TextView view = text(value, 18, 650, strong, 25);
        if (Build.VERSION.SDK_INT >= 28) view.setAccessibilityHeading(true); add(body, view, 20); }
    private void note(String value) { if (!value.isEmpty()) add(body, text(value, 14, 400, muted, 22), 10); }
    /**
     * An empty value shows a dash. The value can be selected, which also makes DragPage treat it
     * as interactive.
     */
    private void field(LinearLayout parent, String label, String value) {
        LinearLayout item = new LinearLayout(activity); item.setOrientation(LinearLayout.VERTICAL);
        item.setPadding(0, dp(10), 0, dp(10)); item.setBackground(new Rule()); item.addView(text(label, 12, 400, muted, 17));
        TextView shown = text(value.isEmpty() ? "\u2014" : value, 14, 500, strong, 20); shown.setTextIsSelectable(true);
        add(item, shown, 5); add(parent, item, 0);
    }
    private void field(String label, String value) { field(body, label, value); }
    /**
     * A value ending in % is drawn smaller and coloured by its sign; a non-empty suffix follows it
     * at 11 sp in the muted colour.
     */
    private void metric(LinearLayout parent, String label, String value, String suffix) {
        LinearLayout item = column(); TextView title = text(label, 12, 400, muted, 18); title.setSingleLine(true); item.addView(title);
        TextView number = text("", value.endsWith("%") ? 14 : 17, 600, value.endsWith("%")
                ? (value.startsWith("-") ? red : value.startsWith("+") ? green : muted) : strong, 24);
        if (suffix.isEmpty()) number.setText(value);
        else { SpannableString shown = new SpannableString(value + " " + suffix);
            shown.setSpan(new AbsoluteSizeSpan(11, true), value.length() + 1, shown.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            shown.setSpan(new ForegroundColorSpan(muted), value.length() + 1, shown.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            number.setText(shown); }
        number.setSingleLine(true); number.setFontFeatureSettings("tnum"); add(item, number, 4);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1); if (parent.getChildCount() > 0) params.leftMargin = dp(12);
        parent.addView(item, params);
    }
    private LinearLayout choices() { LinearLayout row = row(); row.setGravity(Gravity.CENTER_VERTICAL); return row; }
    private HorizontalScrollView horizontal(View value) {
        HorizontalScrollView item = new HorizontalScrollView(activity); item.setHorizontalScrollBarEnabled(false); item.addView(value, new FrameLayout.LayoutParams(-2, -2)); return item;
    }
    /**
     * Period and indicator chips use 12 sp, tabs 15 sp and the rest 14 sp; only the selected chip
     * is bold and underlined.
     */
    private void choice(LinearLayout parent, String label, String id, boolean selected, Runnable command) {
        TextView view = text(label, id.startsWith("period:") ? 12 : id.startsWith("indicator:") ? 12 : id.startsWith("tab:") ? 15 : 14, selected ? 650 : 400, selected ? strong : muted, 20);
        view.setGravity(Gravity.CENTER); view.setMinHeight(dp(44)); view.setMinWidth(dp(44)); view.setPadding(dp(8), dp(8), dp(8), dp(10)); view.setSelected(selected);
        if (selected) view.setBackground(new Underline());
        bind(view, id, label, command); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2); params.rightMargin = dp(id.startsWith("tab:") ? 12 : 4); parent.addView(view, params);
    }
    private FrameLayout icon(String name) {
        FrameLayout frame = new FrameLayout(activity); ImageView image = new ImageView(activity);
        // The drawable is looked up by name at run time and tinted with the muted colour.
        image.setImageResource(getResources().getIdentifier(name, "drawable", activity.getPackageName())); image.setColorFilter(muted);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER); image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        frame.addView(image, new FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER)); return frame;
    }
    /**
     * A stroke colour of 0 means no stroke.
     */
    private GradientDrawable shape(int fill, int stroke, int dp) {
        GradientDrawable item = new GradientDrawable(); item.setColor(fill); item.setCornerRadius(dp(dp));
        if (stroke != 0) item.setStroke(dp(1), stroke); return item;
    }
    /**
     * Setting text also clears any retry listener that returnFailed attached.
     */
    private void notice(String value) { feedback.setText(value); feedback.setVisibility(value.isEmpty() ? GONE : VISIBLE); feedback.setOnClickListener(null); }
    private String title() {
        return copy(coin() ? "\u5e01\u79cd\u8be6\u60c5" : exchange() ? "\u4ea4\u6613\u6240\u8d44\u6599"
                : route.page.equals("D-twitter-detail") ? "\u4eba\u7269\u8d44\u6599"
                : route.page.equals("D-grayscale-detail") ? "\u57fa\u91d1\u8d44\u6599"
                : route.page.equals("D-news-detail") ? "\u5b98\u65b9\u52a8\u6001" : "\u673a\u6784\u8d44\u6599",
                coin() ? "Coin details" : exchange() ? "Exchange profile"
                        : route.page.equals("D-twitter-detail") ? "Person profile"
                        : route.page.equals("D-grayscale-detail") ? "Fund profile"
                        : route.page.equals("D-news-detail") ? "Official update" : "Institution profile");
    }
    private String copy(String zh, String en) { return route.chinese ? zh : en; }
    /**
     * Rounds to whole pixels; for example, 44 dp at density 2.75 gives 121.
     */
    private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private boolean motion() { return ValueAnimator.areAnimatorsEnabled(); }

    /**
     * Non-numbers, NaN and infinities show a dash.
     */
    private String numeric(JSONObject item, String key) {
        Object value = item.opt(key);
        return value instanceof Number && Double.isFinite(((Number) value).doubleValue())
                ? format(((Number) value).doubleValue()) : "\u2014";
    }
    /**
     * Short compact notation with at most two decimals; in the UK locale 1234567 gives "1.23M".
     */
    private String compact(JSONObject item, String key) {
        Object value = item.opt(key);
        if (!(value instanceof Number) || !Double.isFinite(((Number) value).doubleValue())) return "\u2014";
        CompactDecimalFormat compactFormatter = CompactDecimalFormat.getInstance(
                route.chinese ? Locale.CHINA : Locale.UK, CompactDecimalFormat.CompactStyle.SHORT);
        compactFormatter.setMaximumFractionDigits(2); return compactFormatter.format(value);
    }
    /**
     * Values below 1 in magnitude keep up to 8 decimals, others 2; 0.000123456789 gives
     * "0.00012346" and 1234.567 gives "1,234.57" in the UK locale.
     */
    private String format(double value) {
        NumberFormat formatter = NumberFormat.getNumberInstance(route.chinese ? Locale.CHINA : Locale.UK);
        formatter.setMaximumFractionDigits(Math.abs(value) < 1 ? 8 : 2); return formatter.format(value);
    }
    /**
     * Always shows two decimals, with a plus sign for positive values; 1.5 gives "+1.50%" and -2
     * gives "-2.00%". metric() relies on that leading sign for colour.
     */
    private String percent(double value) {
        // Normalizes negative zero so it is not shown as "-0.00%".
        if (value == 0) value = 0; NumberFormat formatter = NumberFormat.getNumberInstance(route.chinese ? Locale.CHINA : Locale.UK);
        formatter.setMinimumFractionDigits(2); formatter.setMaximumFractionDigits(2);
        return (value > 0 ? "+" : "") + formatter.format(value) + "%";
    }
    /**
     * JSON null shows a dash; numbers go through format and anything else through String.valueOf.
     */
    private String scalar(Object value) {
        return value == null || value == JSONObject.NULL ? "\u2014" : value instanceof Number
                ? format(((Number) value).doubleValue()) : String.valueOf(value);
    }
    /**
     * Trims trailing zeros after the decimal point: "1.2500" gives "1.25" and "3.000" gives "3",
     * while "100" stays unchanged.
     */
    private String exact(String value) { return value.replaceAll("(\\.[0-9]*?[1-9])0+$|\\.0+$", "$1"); }
    /**
     * Expects an ISO-8601 instant and shows it in UTC in short date-and-time style; anything
     * unparseable shows a time-unavailable label instead.
     */
    private String date(String value) {
        try {
            DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, route.chinese ? Locale.CHINA : Locale.UK);
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            return formatter.format(Date.from(Instant.parse(value))) + " UTC";
        } catch (RuntimeException ignored) { return copy("\u65f6\u95f4\u672a\u77e5", "Time unavailable"); }
    }
    /**
     * Adds the date on a second line when any row's UTC day differs from this trade's day; trades
     * all from one day show only HH:mm:ss.
     */
    private String utcTrade(long milliseconds, List<NativeDiscoveryDetailData.Level> rows) {
        String first = Instant.ofEpochMilli(milliseconds).toString().substring(0, 10); boolean multiDay = false;
        for (NativeDiscoveryDetailData.Level row : rows)
            multiDay |= !Instant.ofEpochMilli(row.at).toString().substring(0, 10).equals(first);
        SimpleDateFormat formatter = new SimpleDateFormat(multiDay ? "HH:mm:ss\nyyyy-MM-dd" : "HH:mm:ss",
                Locale.ROOT); formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(new Date(milliseconds));
    }
    /**
     * Strips Markdown link and code markup; "[Notice](x) `v2`" becomes "Notice v2".
     */
    private static String postTitle(String value) {
        return value.replaceAll("\\[([^\\]]+)\\]\\([^)]+\\)", "$1").replaceAll("`([^`]+)`", "$1");
    }
    private static String join(JSONArray values) throws JSONException {
        StringBuilder out = new StringBuilder(); for (int i = 0; i < values.length(); i++) { if (i > 0) out.append(" / "); out.append(values.getString(i)); }
        return out.toString();
    }

    /**
     * Reads the WebView cookie that applies to the session endpoint, treating null as "". Every
     * private check compares against this value.
     */
    private String cookie() { String value = CookieManager.getInstance().getCookie(origin.buildUpon().path("/api/ops/session").build().toString()); return value == null ? "" : value; }
    /**
     * JSON responses are limited to 4,194,304 bytes (4 × 1024 × 1024) and must be served as
     * application/json.
     */
    private JSONObject json(String path, NativeContactScreen.Identity auth, String body) throws IOException, JSONException {
        return new JSONObject(new String(bytes(path, auth, body, 4_194_304, "application/json"), StandardCharsets.UTF_8));
    }

    /**
     * Performs a single GET or PUT and returns the body only if it is complete, under the size
     * limit and of the expected type, and the screen and cookie are unchanged.
     */
    private byte[] bytes(String path, NativeContactScreen.Identity auth, String body, int maximum, String expectedType) throws IOException {
        // Nothing is fetched once the screen is hidden or retired, or when the caller's cookie no
        // longer matches.
        if (closed || returning || !foreground || auth != null && !auth.cookie.equals(cookie())) throw new Failure(401);
        HttpURLConnection connection = (HttpURLConnection) new URL(origin.toString().replaceAll("/$", "") + path).openConnection();
        connections.add(connection);
        try {
            // Redirects are not followed and caches are bypassed, so every response comes straight
            // from the origin.
            connection.setInstanceFollowRedirects(false); connection.setUseCaches(false);
            connection.setConnectTimeout(8_000); connection.setReadTimeout(18_000);
            connection.setRequestMethod(body == null ? "GET" : "PUT");
            connection.setRequestProperty("User-Agent", "NO1NativeDiscoveryDetail/1");
            // Asking for identity encoding keeps the byte count checked below equal to the body's
            // real size.
            connection.setRequestProperty("Accept-Encoding", "identity");
            if (auth != null) {
                if (!auth.cookie.isEmpty()) connection.setRequestProperty("Cookie", auth.cookie);
                if (!auth.account.isEmpty()) {
                    connection.setRequestProperty("X-No1-Account", auth.account);
                    connection.setRequestProperty("X-No1-Session", auth.session);
                }
            }
            if (body != null) {
                // A write needs a signed-in identity and fails as a 401 before anything is sent.
                if (auth == null || auth.account.isEmpty()) throw new Failure(401);
                connection.setRequestProperty("Origin", origin.toString().replaceAll("/$", ""));
                connection.setRequestProperty("Content-Type", "application/json");
                byte[] payload = body.getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true); connection.setFixedLengthStreamingMode(payload.length);
                try (OutputStream stream = connection.getOutputStream()) { stream.write(payload); }
            }
            int code = connection.getResponseCode();
            // Any status other than 200 becomes a Failure with that code, which callers classify.
            if (code != 200) throw new Failure(code);
            String type = connection.getContentType();
            if (type == null || !type.toLowerCase(Locale.ROOT).startsWith(expectedType)) throw new IOException("Wrong response type");
            try (InputStream source = connection.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4_096]; int size;
                while ((size = source.read(buffer)) != -1) {
                    // Reading stops as soon as the screen is retired, the worker is interrupted,
                    // for example by shutdownNow, or the next chunk would exceed the limit.
                    if (closed || returning || !foreground || Thread.currentThread().isInterrupted() ||
                            out.size() + size > maximum) throw new IOException("Retired response");
                    out.write(buffer, 0, size);
                }
                // A cookie change during the read invalidates an authenticated response even
                // though it arrived in full.
                if (auth != null && !auth.cookie.equals(cookie())) throw new Failure(401);
                return out.toByteArray();
            }
        } finally {
            // The connection is always unregistered and closed, including after failures.
            connections.remove(connection); connection.disconnect();
        }
    }

    /**
     * Loads one logo on the image pool and shows it only if the same draw's image view is still
     * attached.
     */
    private void loadLogo(ImageView image, TextView fallback, NativeDiscoveryData.Logo item, int expectedGeneration) {
        images.execute(() -> {
            Bitmap bitmap = null;
            try {
                byte[] source = bytes(item.path, null, null, 2_097_152, item.mime);
                // When the manifest lists a SHA-256, the downloaded bytes must hash to it,
                // compared as lowercase hex ignoring case.
                if (!item.sha.isEmpty()) {
                    StringBuilder hex = new StringBuilder();
                    for (byte digit : MessageDigest.getInstance("SHA-256").digest(source))
                        hex.append(String.format(Locale.ROOT, "%02x", digit & 0xff));
                    if (!hex.toString().equalsIgnoreCase(item.sha)) throw new IOException("Changed logo");
                }
                BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(source, 0, source.length, bounds);
                // The image must decode as the manifest's MIME type and measure between 1 and 4096
                // px on each side.
                if (bounds.outWidth < 1 || bounds.outHeight < 1 || bounds.outWidth > 4096 ||
                        bounds.outHeight > 4096 || !item.mime.equals(bounds.outMimeType)) throw new IOException("Invalid image");
                BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = 1;
                // The sample size doubles until both sides are at most 256 px; for 1000×600 it
                // goes 1, 2, 4 and decodes at 250×150.
                while (bounds.outWidth / options.inSampleSize > 256 || bounds.outHeight / options.inSampleSize > 256)
                    options.inSampleSize *= 2;
                bitmap = BitmapFactory.decodeByteArray(source, 0, source.length, options);
            } catch (Exception ignored) {
            }
            Bitmap decoded = bitmap;
            post(() -> {
                // A result from an older draw, a detached view or a failed decode is ignored, and
                // the initials stay visible.
                if (closed || !foreground || expectedGeneration != imageGeneration || !image.isAttachedToWindow()
                        || decoded == null) return;
                image.setImageBitmap(decoded); fallback.setVisibility(GONE);
            });
        });
    }

    /**
     * Works on a copy because workers remove connections from the set concurrently.
     */
    private void disconnect() { for (HttpURLConnection item : new ArrayList<>(connections)) item.disconnect(); connections.clear(); }
    /**
     * Recurses through every descendant, since a disabled parent does not disable its children.
     */
    private void enabled(View view, boolean value) {
        view.setEnabled(value); if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) enabled(((ViewGroup) view).getChildAt(i), value);
    }

    /**
     * Draws cumulative bid and ask curves over a shared price axis.
     */
    private final class Depth extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); final List<NativeDiscoveryDetailData.Level> rows;
        Depth(List<NativeDiscoveryDetailData.Level> levels) { super(activity); rows = levels; setClickable(true); }
        @Override protected void onDraw(Canvas canvas) {
            // Finds the price range over both sides and takes the larger side's total quantity as
            // the height scale; bids of 1 and 2 against asks of 4 give a scale of 4.
            super.onDraw(canvas); double minimum = Double.POSITIVE_INFINITY, maximum = Double.NEGATIVE_INFINITY, total = 0;
            for (String side : new String[]{"buy", "sell"}) { double local = 0;
                for (NativeDiscoveryDetailData.Level row : rows) if (row.side.equals(side)) {
                    double price = Double.parseDouble(row.price); minimum = Math.min(minimum, price);
                    maximum = Math.max(maximum, price); local += Double.parseDouble(row.quantity);
                } total = Math.max(total, local); }
            // Nothing is drawn when quantities are non-positive or non-finite or all prices are
            // equal, which would divide by zero.
            if (!Double.isFinite(total) || total <= 0 || maximum <= minimum) return;
            for (String side : new String[]{"buy", "sell"}) {
                // The baseline is at 83% of the height and a full total reaches 17%, so the curve
                // spans 66% of the height.
                Path path = new Path(); float y = getHeight() * .83f, right = 0; double cumulative = 0; boolean first = true;
                for (NativeDiscoveryDetailData.Level row : rows) { if (!row.side.equals(side)) continue;
                    cumulative += Double.parseDouble(row.quantity);
                    // Prices map linearly between 8 dp margins; with a range of 100 to 110, a
                    // price of 105 sits at the horizontal midpoint.
                    float x = (float) (dp(8) + (Double.parseDouble(row.price) - minimum) /
                            (maximum - minimum) * (getWidth() - dp(16)));
                    float nextY = (float) (getHeight() * .83 - cumulative / total * getHeight() * .66);
                    // Each level adds a horizontal then a vertical segment, forming a step line;
                    // the path is closed down to the baseline for the translucent fill.
                    if (first) { path.moveTo(x, getHeight() * .83f); path.lineTo(x, nextY); first = false; }
                    else { path.lineTo(x, y); path.lineTo(x, nextY); } y = nextY; right = x;
                } if (first) continue;
                path.lineTo(right, getHeight() * .83f); path.close(); paint.setStyle(Paint.Style.FILL);
                paint.setColor(side.equals("buy") ? green : red); paint.setAlpha(75); canvas.drawPath(path, paint);
                paint.setAlpha(255); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(1.5f)); canvas.drawPath(path, paint);
            }
        }
    }

    /**
     * Carries the HTTP status so callers can tell expired sessions, conflicts and other failures
     * apart.
     */
    private static final class Failure extends IOException { final int status; Failure(int value) { super("HTTP " + value); status = value; } }

    /**
     * A 1 dp divider in the line colour along the bottom edge of each field.
     */
    private final class Rule extends Drawable {
        private final Paint paint = new Paint();
        @Override public void draw(Canvas canvas) { paint.setColor(line); canvas.drawRect(0, getBounds().height() - dp(1), getBounds().width(), getBounds().height(), paint); }
        @Override public void setAlpha(int value) { }
        @Override public void setColorFilter(ColorFilter value) { }
        @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
    }

    /**
     * A short accent bar, 14 dp wide and 2 dp high, centred 5 dp above the bottom of a selected
     * chip.
     */
    private final class Underline extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        @Override public void draw(Canvas canvas) {
            paint.setColor(yellow); float center = getBounds().width() / 2f, y = getBounds().height() - dp(5);
            canvas.drawRoundRect(center - dp(7), y, center + dp(7), y + dp(2), dp(1), dp(1), paint);
        }
        @Override public void setAlpha(int value) { }
        @Override public void setColorFilter(ColorFilter value) { }
        @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
    }

    private final class Bounded extends LinearLayout {
        Bounded() { super(activity); }
        // Caps the content width at 480dp on wide screens.
        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            super.onMeasure(View.MeasureSpec.getSize(widthSpec) > dp(480)
                    ? View.MeasureSpec.makeMeasureSpec(dp(480), View.MeasureSpec.getMode(widthSpec)) : widthSpec, heightSpec);
        }
    }

    /**
     * Turns a rightward horizontal drag into the swipe-back gesture unless the touch starts on an
     * interactive view.
     */
    private final class DragPage extends LinearLayout {
        float downX, downY; boolean blocked, dragging;
        DragPage() { super(activity); }
        /**
         * Hit-tests from the topmost child down, translating coordinates by each container's
         * scroll, and treats clickable views, charts, horizontal scrollers, editors and selectable
         * text as interactive.
         */
        private boolean interactive(View view, float x, float y) {
            if (view.getVisibility() != VISIBLE) return false;
            if (view.isClickable() || view instanceof NativeCandleChart ||
                    view instanceof HorizontalScrollView || view instanceof EditText ||
                    view instanceof TextView && ((TextView) view).isTextSelectable()) return true;
            if (!(view instanceof ViewGroup)) return false;
            ViewGroup container = (ViewGroup) view;
            for (int i = container.getChildCount() - 1; i >= 0; i--) {
                View child = container.getChildAt(i); float childX = x + container.getScrollX() - child.getLeft();
                float childY = y + container.getScrollY() - child.getTop();
                if (childX >= 0 && childY >= 0 && childX < child.getWidth() && childY < child.getHeight()
                        && interactive(child, childX, childY)) return true;
            } return false;
        }
        @Override public boolean onInterceptTouchEvent(MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                // The decision for the whole gesture is made at the first touch, from whatever
                // lies under it.
                downX = event.getRawX(); downY = event.getRawY(); blocked = interactive(this, event.getX(), event.getY());
                dragging = false;
            }
            // A second finger blocks the gesture for the rest of the touch sequence.
            if (event.getPointerCount() > 1) { blocked = true; return false; }
            // No swipe starts while work is unresolved, before the background behind is exposed,
            // or without a current signed-in actor.
            if (blocked || returning || settling || writing || memory.attempt != null ||
                    !backgroundReady || actor == null || !actor.cookie.equals(cookie())) return false;
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                float dx = event.getRawX() - downX, dy = event.getRawY() - downY;
                // The drag starts after more than 12 dp to the right and when the horizontal
                // movement exceeds 1.25 times the vertical; 20 dp right and 10 dp down qualifies.
                if (dx > dp(12) && dx > Math.abs(dy) * 1.25f) {
                    dragging = true; getParent().requestDisallowInterceptTouchEvent(true); return true;
                }
            } return dragging;
        }
        @Override public boolean onTouchEvent(MotionEvent event) {
            if (!dragging) return super.onTouchEvent(event);
            if (event.getPointerCount() > 1) { blocked = true; dragging = false;
                animate().translationX(0).setDuration(motion() ? 190 : 0).start(); return true; }
            // Leftward movement is clamped to zero, so the page only slides right.
            float distance = Math.max(0, event.getRawX() - downX);
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE) { setTranslationX(distance); return true; }
            if (event.getActionMasked() != MotionEvent.ACTION_UP && event.getActionMasked() != MotionEvent.ACTION_CANCEL) return true;
            dragging = false;
            // Releasing at 68 dp or more calls back(), which the host completes; anything shorter
            // or a cancel springs back.
            if (event.getActionMasked() == MotionEvent.ACTION_UP && distance >= dp(68)) back();
            else animate().translationX(0).setDuration(motion() ? 190 : 0).start();
            return true;
        }
    }

    /**
     * A ten-point star drawn on a 24-unit grid, filled in the accent colour when saved and
     * outlined in the muted colour otherwise.
     */
    private final class StarGlyph extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); boolean selected;
        StarGlyph() { super(activity); setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); }
        @Override protected void onDraw(Canvas canvas) {
            // Scaling the canvas by size/24 lets the fixed path coordinates fit any view size.
            super.onDraw(canvas); canvas.save(); canvas.scale(getWidth() / 24f, getHeight() / 24f);
            Path star = new Path(); star.moveTo(12, 3); star.lineTo(14.78f, 8.63f); star.lineTo(21, 9.54f);
            star.lineTo(16.5f, 13.93f); star.lineTo(17.56f, 20.13f); star.lineTo(12, 17.2f);
            star.lineTo(6.44f, 20.13f); star.lineTo(7.5f, 13.93f); star.lineTo(3, 9.54f); star.lineTo(9.22f, 8.63f); star.close();
            paint.setStrokeJoin(Paint.Join.ROUND); paint.setStrokeWidth(1.7f);
            paint.setColor(selected ? yellow : muted); paint.setStyle(selected ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
            canvas.drawPath(star, paint); canvas.restore();
        }
    }

    /** Screen state that can be handed on to a later instance of this screen. */
    static final class Memory {
        /**
         * route is the page and entity key this Memory last served; scope ties private state to
         * one session, and focus is the id of the last touched control.
         */
        String route = "", scope = "", focus = "";
        /**
         * Validated public payloads, keyed the same way as the requests, for example "quote",
         * "pairs:3" or "candles:1m".
         */
        final Map<String, JSONObject> publicData = new HashMap<>();
        /**
         * Chart zoom and pan windows, keyed by entity and period.
         */
        final Map<String, NativeCandleChart.Snapshot> chartWindows = new HashMap<>();
        NativeDiscoveryData.Favorites favorites;
        Attempt attempt;
        /**
         * Defaults for a new screen: the 1h period, the MA indicator and the order-book view.
         */
        String period = "1h", indicator = "MA", activity = "order-book", address = "", query = "";
        boolean addressSubmitted;
        double scroll;
        int page = 1, shown = 10;
        /**
         * Resets only session-bound values; cached public data, chart windows and view choices
         * survive a sign-out.
         */
        void clearPrivate() { scope = ""; favorites = null; attempt = null; focus = ""; scroll = 0;
            address = ""; addressSubmitted = false; }
    }

    /**
     * An unresolved saved-item update: the scope it was made under and the exact JSON body to
     * resend.
     */
    static final class Attempt { final String scope, body;
        Attempt(String scope, String body) { this.scope = scope; this.body = body; } }

    interface Listener {
        /**
         * Receives the state snapshot built by stateDetail each time scroll, focus or a choice
         * changes.
         */
        void state(JSONObject detail);
        /**
         * Receives a navigation command together with the current state, for the host to carry
         * out.
         */
        void returned(JSONObject detail);
    }
}
