/*
 * Builds a native discovery screen as one FrameLayout with a search bar, a tab strip, a mode
 * strip, a scrolling list, a status footer and a bottom navigation row. Activation starts
 * background loads on three executors: quotes for markets or exchanges, public directory content
 * with a logo manifest, and the signed-in identity with its favorites. Each load posts its result
 * back to the UI thread, where generation counters drop results that a pause, close, return or
 * newer request has made stale. paintList rebuilds the list from rows(), which filters and sorts
 * the loaded data for the current tab and mode. User steps leave through the Listener: state()
 * gets a position snapshot and returned() gets a named action, after which awaitReturn,
 * returnKept, returnFailed and finishReturn move the screen through the hand-off.
 */
package com.evrilio.preview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.webkit.CookieManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.MathContext;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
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
 * activate starts loading only once, refresh resumes after pause, pause and awaitReturn retire
 * in-flight work, and close also shuts down all three executors, so a closed instance cannot load
 * again.
 */
final class NativeDiscoveryScreen extends FrameLayout implements NativePrimaryPanel {
    /**
     * state receives the snapshot built by stateDetail; returned receives that snapshot plus an
     * action field and, for a row or a page or section id, the selection.
     */
    interface Listener {
        void state(JSONObject detail);

        void returned(JSONObject detail);
    }

    /**
     * Tab values in display order, paired by position with the labels in paintTabs. tab holds one
     * of these values, not an index: 0 and 1 show quote pages, and 5 and 7 show directory lists,
     * with 7 passed to directory() as true.
     */
    private static final int[] TABS = {0, 1, 5, 7};
    private final Activity activity;
    private final Uri origin;
    final NativeDiscoveryRoute route;
    private final Listener listener;
    private final Typeface font;
    /**
     * Accent for the selected tab marker and the current navigation item.
     */
    private final int yellow = Color.rgb(252, 213, 53);
    /**
     * The theme colours below are picked once in the constructor from route.light.
     */
    private final int background;
    private final int strong;
    private final int muted;
    private final int line;
    private final int surface;
    private final LinearLayout page;
    private final LinearLayout header;
    private final LinearLayout modes;
    private final LinearLayout tabs;
    private final ScrollView scroll;
    private final LinearLayout content;
    private final LinearLayout footer;
    private final TextView status;
    private final TextView retry;
    private final LinearLayout navigation;
    /**
     * Maps each bind() id to its view so restorePosition can refocus the saved control. paintList
     * drops the row, more and sign-in keys before it rebuilds, so focus is never restored to a
     * view that has been removed.
     */
    private final Map<String, View> controls = new LinkedHashMap<>();
    /**
     * Public requests share three threads, so the market, content and logo manifest loads can
     * overlap.
     */
    private final ExecutorService publicNetwork = Executors.newFixedThreadPool(3);
    /**
     * One thread runs identity loads in submission order, so two cookie-bearing session reads
     * never interleave.
     */
    private final ExecutorService privateNetwork = Executors.newSingleThreadExecutor();
    private final ExecutorService images = Executors.newFixedThreadPool(2);
    /**
     * Concurrent set of open requests, so disconnect() on the UI thread can cut them off while
     * workers add and remove entries.
     */
    private final Set<HttpURLConnection> connections = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Keyed by row id and replaced as a whole when a manifest arrives; rowView looks each row up
     * here.
     */
    private Map<String, NativeDiscoveryData.Logo> logos = new HashMap<>();
    /**
     * Saved state waiting for the identity load. It is applied only if it matches the loaded
     * actor, and it is cleared by a touch, a tab or mode change, or an account change.
     */
    private NativeDiscoveryData.State restore;
    private NativeDiscoveryData.MarketPage markets;
    private NativeDiscoveryData.MarketPage exchanges;
    private NativeDiscoveryData.Content publicContent;
    private NativeDiscoveryData.Favorites favorites;
    private NativeContactScreen.Identity actor;
    /**
     * Per-kind in-flight flags that stop a second identical load. They are cleared when the result
     * is posted, or by pause and awaitReturn because the retired result will never clear them.
     */
    private boolean marketLoading;
    private boolean exchangeLoading;
    private boolean contentLoading;
    private boolean identityLoading;
    private boolean active;
    /**
     * True from when a saved position is applied until restorePosition scrolls to it. While set,
     * the scroll listener and publishState do nothing, so the programmatic scroll does not
     * overwrite the saved state.
     */
    private boolean restoring;
    /**
     * Read by worker threads inside bytes(), hence volatile.
     */
    private volatile boolean closed;
    private volatile boolean returning;
    /**
     * Set by finishReturn and cleared by returnKept or returnFailed; while set, action() sends
     * nothing.
     */
    private boolean settling;
    /**
     * Scroll position in dp (pixels divided by density), which is what stateDetail reports.
     */
    private double offset;
    private double restoreOffset;
    private String focus = "";
    private int tab;
    private String mode = "spot";
    /**
     * Number of rows painted. Load more raises it in steps of 25, and a restore raises it so that
     * the saved offset has content under it.
     */
    private int shown = 25;
    private String marketError = "";
    private String exchangeError = "";
    private String contentError = "";
    private String watchError = "";
    /**
     * generation retires list loads through current(); metadataGeneration additionally separates
     * metadata loads from one another, imageGeneration ties logo loads to one paint, and
     * identityGeneration ties identity loads to one request.
     */
    private int generation;
    private int metadataGeneration;
    private int imageGeneration;
    private int identityGeneration;
    private volatile boolean foreground = true;
    /**
     * Checks every 30 seconds that the market quotes are still usable, clearing expired ones and
     * showing the expiry message. The chain ends as soon as the screen is inactive, paused,
     * returning or closed, and schedule() restarts it.
     */
    private final Runnable freshness = new Runnable() {
        @Override
        public void run() {
            if (closed || !active || !foreground || returning) {
                return;
            }
            if (markets != null && !markets.usable(System.currentTimeMillis())) {
                markets = null;
                marketError = copy("报价已过期，请刷新。", "Quotes expired. Refresh to continue.");
                paintList();
            }
            postDelayed(this, 30_000);
        }
    };
    /**
     * Held in a field so the scroll listener can remove the pending post and re-post it, which
     * debounces state updates.
     */
    private final Runnable stateNotice = this::publishState;

    NativeDiscoveryScreen(Activity activity, Uri origin, NativeDiscoveryRoute route,
                          NativeDiscoveryData.State restore, Listener listener) {
        super(activity);
        this.activity = activity;
        this.origin = origin;
        this.route = route;
        this.listener = listener;
        this.restore = restore;
        // With no saved state, the tab comes from the final character of route.page, which must be
        // a digit. For example, a page ending in 7 opens the People list.
        tab = restore == null ? Integer.parseInt(route.page.substring(route.page.length() - 1)) : restore.tab;
        mode = restore == null ? "spot" : restore.mode;
        // Base typeface. text() derives weighted variants from it.
        font = Typeface.createFromAsset(activity.getAssets(), "InterVariable.ttf");
        background = Color.parseColor(route.light ? "#ffffff" : "#181a20");
        strong = Color.parseColor(route.light ? "#1e2329" : "#ffffff");
        muted = Color.parseColor(route.light ? "#667080" : "#969eac");
        line = Color.parseColor(route.light ? "#eaecef" : "#303743");
        surface = Color.parseColor(route.light ? "#f5f5f5" : "#222833");
        setBackgroundColor(background);
        page = column();
        page.setBackgroundColor(background);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT throughout.
        addView(page, new LayoutParams(-1, -1));
        header = column();
        header.setPadding(dp(16), dp(10), dp(16), 0);
        page.addView(header, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout search = row();
        search.setGravity(Gravity.CENTER_VERTICAL);
        search.setPadding(dp(12), 0, dp(12), 0);
        search.setBackground(shape(background, line, 99));
        search.addView(icon("search", muted, 18), new LinearLayout.LayoutParams(dp(18), dp(18)));
        TextView searchLabel = text(copy("搜索币种、交易所、机构或名人",
                "Search coins, exchanges, institutions or people"), 13, 400, muted, 18.2f);
        LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(0, -2, 1);
        searchParams.setMarginStart(dp(8));
        search.addView(searchLabel, searchParams);
        // A tap publishes open-search. The visible label doubles as the content description.
        bind(search, "search", searchLabel.getText().toString(), () -> action("open-search", null));
        header.addView(search, new LinearLayout.LayoutParams(-1, dp(44)));
        tabs = row();
        header.addView(tabs, new LinearLayout.LayoutParams(-1, dp(48)));
        HorizontalScrollView modeScroll = new HorizontalScrollView(activity);
        modeScroll.setHorizontalScrollBarEnabled(false);
        modes = row();
        // The mode strip sits in a horizontal scroller; paintModes hides that scroller on tabs
        // without modes.
        modeScroll.addView(modes, new LayoutParams(-2, -1));
        header.addView(modeScroll, new LinearLayout.LayoutParams(-1, dp(44)));
        scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        scroll.setPadding(dp(16), 0, dp(16), dp(16));
        content = column();
        scroll.addView(content, new LayoutParams(-1, -2));
        // Weight 1 gives the list all the height left between the header and the footer and
        // navigation.
        page.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        // Records the offset in dp and delays publishing by 120 ms, so a fling reports only where
        // it stops. While a restore is in progress, nothing is recorded.
        scroll.setOnScrollChangeListener((view, x, y, oldX, oldY) -> {
            if (!restoring) {
                offset = y / (double) getResources().getDisplayMetrics().density;
                removeCallbacks(stateNotice);
                postDelayed(stateNotice, 120);
            }
        });
        // The first touch abandons any pending restore. Returning true while awaiting a return
        // consumes the touch, so the list cannot scroll during the hand-off.
        scroll.setOnTouchListener((view, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                restoring = false;
                this.restore = null;
            }
            return returning;
        });
        footer = column();
        footer.setGravity(Gravity.CENTER_HORIZONTAL);
        footer.setPadding(dp(16), dp(6), dp(16), dp(6));
        status = text("", 12, 400, muted, 18);
        status.setGravity(Gravity.CENTER);
        // A polite live region lets screen readers announce status changes.
        status.setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE);
        footer.addView(status, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout footerRow = row();
        retry = button(copy("刷新", "Refresh"));
        bind(retry, "retry", copy("刷新发现列表", "Refresh discovery list"), this::refresh);
        footerRow.addView(retry);
        // Hidden until awaitReturn or returnFailed, and found again through its tag. It sends
        // refresh, the one action action() still allows while returning.
        TextView cancel = button(copy("取消", "Cancel"));
        cancel.setTag("cancel");
        cancel.setVisibility(GONE);
        cancel.setOnClickListener(view -> action("refresh", null));
        footerRow.addView(cancel);
        footer.addView(footerRow);
        page.addView(footer, new LinearLayout.LayoutParams(-1, -2));
        navigation = row();
        navigation.setGravity(Gravity.CENTER);
        navigation.setPadding(dp(4), dp(3), dp(4), dp(8));
        navigation.setBackground(shape(background, line, 0));
        page.addView(navigation, new LinearLayout.LayoutParams(-1, -2));
        // The null screen marks Discover as the current item, which is highlighted and not bound
        // to an action.
        nav("house", copy("首页", "Home"), "C07");
        nav("compass", copy("发现", "Discover"), null);
        nav("clipboard", copy("广场", "Plaza"), "C36");
        nav("message-circle", copy("消息", "Messages"), "C16");
        nav("wallet-cards", copy("资产", "Assets"), "C58");
        // An initial paint with no data, so the layout exists before activate() starts any loads.
        paintTabs();
        paintModes();
        paintList();
    }

    @Override
    public void activate() {
        // activate runs only once per instance; later reloads go through refresh.
        if (closed || active) {
            return;
        }
        active = true;
        loadMetadata();
        loadIdentity();
        loadSelected();
        schedule();
    }

    @Override
    public void refresh() {
        // foreground is set before the guard, so a refresh after pause resumes the screen; the
        // loading flags still block duplicate loads.
        foreground = true;
        if (closed || !active || returning) {
            return;
        }
        loadMetadata();
        loadIdentity();
        loadSelected();
        schedule();
    }

    @Override
    public void pause() {
        foreground = false;
        // Bumping the counters makes already-posted results fail their checks, and the flags are
        // cleared because those results will never reset them. State is still published once so
        // the host keeps the last position.
        generation++;
        identityGeneration++;
        metadataGeneration++;
        identityLoading = false;
        contentLoading = false;
        exchangeLoading = false;
        marketLoading = false;
        removeCallbacks(freshness);
        disconnect();
        publishState();
    }

    @Override
    public void close() {
        // Idempotent. shutdownNow interrupts the workers, and bytes() checks for interruption
        // between reads; the data references are dropped afterwards.
        if (closed) {
            return;
        }
        closed = true;
        generation++;
        identityGeneration++;
        metadataGeneration++;
        imageGeneration++;
        disconnect();
        removeCallbacks(freshness);
        removeCallbacks(stateNotice);
        publicNetwork.shutdownNow();
        privateNetwork.shutdownNow();
        images.shutdownNow();
        actor = null;
        favorites = null;
        markets = null;
        exchanges = null;
        publicContent = null;
        restore = null;
    }

    @Override
    public void fontScaleChanged() {
        // Text metrics are refreshed before the relayout that reflow requests.
        NativeAccountScreen.refreshTextMetrics(this);
        reflow();
    }

    @Override
    public void reflow() {
        // The scroll position is captured before relayout and reapplied after the next frame, so
        // resized text does not jump the list.
        int kept = scroll.getScrollY();
        page.requestLayout();
        post(() -> {
            if (!closed) {
                scroll.scrollTo(0, kept);
            }
        });
    }

    @Override
    public boolean back() {
        // While a return is pending, back acts like Cancel and sends refresh; otherwise it asks
        // for the main screen. Back is always consumed.
        action(returning ? "refresh" : "open-main", returning ? null : "C07");
        return true;
    }

    @Override
    public void awaitReturn(String targetLabel) {
        // Freezes the screen for the hand-off. Loads in flight are retired and cut off, controls
        // are disabled, a preparing message is shown, and Cancel replaces Refresh in the footer.
        returning = true;
        generation++;
        identityGeneration++;
        metadataGeneration++;
        identityLoading = false;
        contentLoading = false;
        exchangeLoading = false;
        marketLoading = false;
        disconnect();
        removeCallbacks(freshness);
        enabled(header, false);
        enabled(content, false);
        enabled(navigation, false);
        message(copy("正在准备页面…", "Preparing page…"));
        retry.setVisibility(GONE);
        footer.findViewWithTag("cancel").setVisibility(VISIBLE);
    }

    @Override
    public void returnKept() {
        if (closed) {
            return;
        }
        // returning must be cleared before paintList, because paintList does nothing while it is
        // set.
        settling = false;
        returning = false;
        enabled(page, true);
        footer.findViewWithTag("cancel").setVisibility(GONE);
        paintList();
        refresh();
    }

    @Override
    public void returnFailed(Runnable retryAction) {
        if (closed) {
            return;
        }
        // Re-enables the page and shows a failure message with both the retry and cancel controls
        // visible.
        settling = false;
        returning = false;
        enabled(page, true);
        message(copy("暂时无法打开，请重试或取消。", "Could not open this page. Retry or cancel."));
        retry.setVisibility(VISIBLE);
        retry.setOnClickListener(view -> retryAction.run());
        footer.findViewWithTag("cancel").setVisibility(VISIBLE);
        schedule();
    }

    @Override
    public void finishReturn(boolean cancelCommitted, Runnable done) {
        // Blocks further actions until returnKept or returnFailed clears the flag. done runs
        // synchronously.
        settling = true;
        done.run();
    }

    private void schedule() {
        // Removes any pending tick first, so at most one freshness check is ever queued.
        removeCallbacks(freshness);
        if (!closed && foreground && active && !returning) {
            postDelayed(freshness, 30_000);
        }
    }

    private void loadSelected() {
        if (tab == 0) {
            loadMarkets(false);
        } else if (tab == 1) {
            loadMarkets(true);
        } else {
            paintList();
        }
    }

    private void loadMarkets(boolean exchanges) {
        // Runs only one load per kind at a time, and none while the screen is closed, returning or
        // paused.
        if (closed || returning || !foreground || (exchanges ? exchangeLoading : marketLoading)) {
            return;
        }
        if (exchanges) {
            exchangeLoading = true;
        } else {
            marketLoading = true;
        }
        // Captures the generation, so the posted result is dropped if a pause, close or return
        // happens first.
        int requestId = generation;
        paintList();
        publicNetwork.execute(() -> {
            // Show the quick first batch while the full market list is still loading.
            if (!exchanges && markets == null) {
                try {
                    NativeDiscoveryData.MarketPage cached = NativeDiscoveryData.MarketPage.parse(
                            json("/api/discovery/markets?view=spot-first", null), false);
                    if (cached.usable(System.currentTimeMillis())) {
                        post(() -> {
                            if (current(requestId)) {
                                markets = cached;
                                paintList();
                            }
                        });
                    }
                } catch (IOException | JSONException ignored) {
                }
            }
            NativeDiscoveryData.MarketPage result = null;
            String failure = "";
            try {
                result = NativeDiscoveryData.MarketPage.parse(
                        json(exchanges ? "/api/discovery/exchanges" : "/api/discovery/markets?view=spot", null),
                        exchanges);
            } catch (IOException | JSONException exception) {
                // Any failure still posts, so the loading flag is cleared and the message is
                // shown.
                failure = copy(exchanges ? "交易所数据暂不可用。" : "行情暂不可用。",
                        exchanges ? "Exchange data is unavailable." : "Market data is unavailable.");
            }
            NativeDiscoveryData.MarketPage loaded = result;
            String error = failure;
            post(() -> {
                if (!current(requestId)) {
                    return;
                }
                if (exchanges) {
                    exchangeLoading = false;
                    // The exchange page is replaced outright, so a failed load clears any previous
                    // exchange list.
                    this.exchanges = loaded;
                    exchangeError = error;
                } else {
                    marketLoading = false;
                    // Merge rule: a usable new page always wins. Without one, the old quotes are
                    // cleared if they are missing, expired or only the partial first batch.
                    // Otherwise they are kept with a refresh-failed note. For example, a full
                    // usable page followed by a timed-out refresh keeps the old prices.
                    if (loaded != null && loaded.usable(System.currentTimeMillis())) {
                        markets = loaded;
                        marketError = "";
                    } else if (markets == null || !markets.usable(System.currentTimeMillis()) || markets.partial) {
                        markets = null;
                        marketError = error.isEmpty() ? copy("行情暂不可用。", "Market data is unavailable.") : error;
                    } else {
                        marketError = copy("更新失败，显示上次报价。", "Refresh failed. Showing previous quotes.");
                    }
                }
                paintList();
                // Data may now exist under a pending saved position.
                restorePosition();
            });
        });
    }

    private void loadMetadata() {
        if (closed || returning || !foreground || contentLoading) {
            return;
        }
        contentLoading = true;
        // Each call takes a fresh version, so an older metadata load that is still running cannot
        // overwrite a newer one.
        int version = ++metadataGeneration;
        int requestId = generation;
        publicNetwork.execute(() -> {
            NativeDiscoveryData.Content parsed = null;
            String failure = "";
            try {
                parsed = NativeDiscoveryData.Content.parse(json("/api/ops/discovery/content/public", null));
            } catch (IOException | JSONException exception) {
                failure = copy("公开资料暂不可用。", "Public profiles are unavailable.");
            }
            NativeDiscoveryData.Content loaded = parsed;
            String error = failure;
            post(() -> {
                if (!current(requestId) || version != metadataGeneration) {
                    return;
                }
                // The loading flag clears as soon as content arrives; the logo manifest follows in
                // its own post.
                contentLoading = false;
                publicContent = loaded;
                contentError = error;
                paintList();
                restorePosition();
            });
            // Fetched after the content on the same worker. A failure keeps the previous logos
            // without any message.
            Map<String, NativeDiscoveryData.Logo> manifest = null;
            try {
                manifest = NativeDiscoveryData.logos(json("/design/assets/discovery/logos/manifest.json", null));
            } catch (IOException | JSONException ignored) {
            }
            Map<String, NativeDiscoveryData.Logo> loadedLogos = manifest;
            post(() -> {
                if (current(requestId) && version == metadataGeneration && loadedLogos != null) {
                    logos = loadedLogos;
                    paintList();
                    restorePosition();
                }
            });
        });
    }

    private void loadIdentity() {
        if (closed || returning || !foreground || identityLoading) {
            return;
        }
        identityLoading = true;
        int version = ++identityGeneration;
        // The cookie is read on the UI thread. If it no longer belongs to the known actor, all
        // account-bound state is dropped immediately, so another account's watchlist is never
        // shown while the reload runs.
        String cookie = cookie();
        if (actor != null && !actor.cookie.equals(cookie)) {
            actor = null;
            favorites = null;
            watchError = "";
            restore = null;
            restoring = false;
            focus = "";
        }
        privateNetwork.execute(() -> {
            NativeContactScreen.Identity loadedActor = null;
            NativeDiscoveryData.Favorites loadedFavorites = null;
            String error = "";
            try {
                // The session is fetched with an identity that holds only the cookie, so bytes()
                // sends the Cookie header but no account headers.
                loadedActor = NativeContactScreen.Identity.parse(
                        json("/api/ops/session",
                                new NativeContactScreen.Identity("", "", cookie, false)),
                        cookie);
                if (!loadedActor.account.isEmpty()) {
                    // Fetched only when the session names an account, and sent with that account's
                    // headers.
                    loadedFavorites = NativeDiscoveryData.Favorites.parse(
                            json("/api/ops/favorites", loadedActor));
                    // Re-read the session so the favorites belong to the same sign-in.
                    NativeContactScreen.Identity again = NativeContactScreen.Identity.parse(
                            json("/api/ops/session", new NativeContactScreen.Identity("", "", cookie, false)),
                            cookie);
                    // If the two session reads disagree, the favorites are discarded and the newer
                    // identity is kept along with a notice.
                    if (!loadedActor.same(again)) {
                        loadedFavorites = null;
                        loadedActor = again;
                        error = copy("登录状态已变化。", "Your sign-in state changed.");
                    }
                }
            } catch (Failure exception) {
                if (exception.status == 401 || exception.status == 403) {
                    loadedActor = null;
                }
                error = copy("自选暂不可用，请重试。", "Watchlist unavailable. Retry.");
            } catch (IOException | JSONException exception) {
                error = copy("自选暂不可用，请重试。", "Watchlist unavailable. Retry.");
            }
            NativeContactScreen.Identity checked = loadedActor;
            NativeDiscoveryData.Favorites checkedFavorites = loadedFavorites;
            String checkedError = error;
            post(() -> {
                // Uses its own version check instead of current(), so a list reload does not
                // discard identity results.
                if (closed || returning || !foreground || version != identityGeneration) {
                    return;
                }
                identityLoading = false;
                // If the cookie changed during the load, the load restarts; identityLoading was
                // cleared first, so the restart is not blocked.
                if (!cookie.equals(cookie())) {
                    loadIdentity();
                    return;
                }
                // Favorites are dropped when the account changes. For the same account, older
                // revisions are ignored: holding revision 7, a loaded revision 5 keeps 7.
                boolean sameActor = actor != null && actor.same(checked);
                if (!sameActor) {
                    favorites = null;
                }
                actor = checked;
                watchError = checkedError;
                if (checkedFavorites != null && (!sameActor || favorites == null
                        || checkedFavorites.revision >= favorites.revision)) {
                    favorites = checkedFavorites;
                }
                // Saved state is applied only once the identity is known, because it must match
                // the same account. One extra row is painted per 48 dp of saved offset; for
                // example, 960 dp gives 25 + 20 = 45 rows.
                if (restore != null) {
                    if (restore.matches(actor)) {
                        focus = restore.focus;
                        restoreOffset = restore.scroll;
                        shown = Math.max(25, 25 + (int) (restoreOffset / 48));
                        restoring = true;
                    }
                    restore = null;
                }
                paintList();
                restorePosition();
                publishState();
            });
        });
    }

    private boolean current(int requestId) {
        // A request is current only if the screen is still live and no pause, close or return has
        // bumped the generation since it started.
        return !closed && !returning && foreground && requestId == generation;
    }

    /**
     * The quote tabs use only a usable page, with each row overlaid by public content when that
     * content is loaded; the directory tabs list public entries. Modes apply only to tab 0.
     */
    private List<NativeDiscoveryData.Row> rows() {
        List<NativeDiscoveryData.Row> source = new ArrayList<>();
        if (tab == 0 || tab == 1) {
            NativeDiscoveryData.MarketPage page = tab == 0 ? markets : exchanges;
            if (page != null && page.usable(System.currentTimeMillis())) {
                for (NativeDiscoveryData.Row row : page.rows) {
                    source.add(publicContent == null ? row : publicContent.overlay(row));
                }
            }
        } else if (publicContent != null) {
            source.addAll(publicContent.directory(tab == 7));
        }
        if (tab != 0) {
            return source;
        }
        // While only the partial first batch is shown, every mode except spot shows an empty list.
        if (markets != null && markets.partial && !mode.equals("spot")) {
            return new ArrayList<>();
        }
        if (mode.equals("watchlist")) {
            // The watchlist keeps only favorites of a signed-in account; with no account or no
            // favorites, it is empty.
            source.removeIf(row -> actor == null || actor.account.isEmpty() || favorites == null
                    || !favorites.contains(row));
            return source;
        }
        if (mode.equals("gainers") || mode.equals("losers")) {
            boolean gainers = mode.equals("gainers");
            // Drops non-finite changes and rows on the wrong side of zero, then sorts by size. For
            // changes 3.1, -2, 0 and 5, gainers gives 5, 3.1 and losers gives -2; 0 appears in
            // neither.
            source.removeIf(row -> !Double.isFinite(row.change)
                    || (gainers ? row.change <= 0 : row.change >= 0));
            source.sort((left, right) -> gainers
                    ? Double.compare(right.change, left.change)
                    : Double.compare(left.change, right.change));
        }
        return source;
    }

    private void selectTab(int nextTab) {
        if (nextTab == tab || returning) {
            return;
        }
        tab = nextTab;
        // The focus id matches the bind id of the tab cell, so a restore refocuses it.
        focus = "tab:" + tab;
        offset = 0;
        restoreOffset = 0;
        restoring = false;
        restore = null;
        // Changing the tab resets the scroll, the restore state and the row count.
        shown = 25;
        scroll.scrollTo(0, 0);
        paintTabs();
        paintModes();
        paintList();
        loadSelected();
        publishState();
    }

    private void selectMode(String nextMode) {
        if (nextMode.equals(mode) || returning) {
            return;
        }
        mode = nextMode;
        focus = "mode:" + mode;
        offset = 0;
        restoring = false;
        restore = null;
        shown = 25;
        scroll.scrollTo(0, 0);
        paintModes();
        paintList();
        // The watchlist needs favorites, so it triggers an identity load; the loading flag stops a
        // duplicate load.
        if (mode.equals("watchlist")) {
            loadIdentity();
        }
        publishState();
    }

    private void paintTabs() {
        // Rebuilt wholesale; bind() replaces the controls entry that has the same id.
        tabs.removeAllViews();
        String[] labels = {copy("行情", "Markets"), copy("交易所", "Exchanges"),
                copy("机构", "Institutions"), copy("名人", "People")};
        for (int i = 0; i < TABS.length; i++) {
            int value = TABS[i];
            LinearLayout cell = column();
            cell.setGravity(Gravity.CENTER);
            TextView label = text(labels[i], 15, value == tab ? 650 : 400,
                    value == tab ? strong : muted, 20);
            label.setGravity(Gravity.CENTER);
            cell.addView(label, new LinearLayout.LayoutParams(-1, 0, 1));
            View marker = new View(activity);
            marker.setBackground(shape(value == tab ? yellow : Color.TRANSPARENT, 0, 1));
            cell.addView(marker, new LinearLayout.LayoutParams(dp(16), dp(2)));
            bind(cell, "tab:" + value, labels[i], () -> selectTab(value));
            cell.setSelected(value == tab);
            tabs.addView(cell, new LinearLayout.LayoutParams(0, -1, 1));
        }
    }

    private void paintModes() {
        modes.removeAllViews();
        ((View) modes.getParent()).setVisibility(tab == 0 || tab == 5 ? VISIBLE : GONE);
        if (tab == 5) {
            String[] ids = {"treasury", "funds"};
            String[] labels = {copy("BTC 持仓", "BTC Holdings"), copy("基金披露", "Fund disclosures")};
            for (int i = 0; i < ids.length; i++) {
                String id = ids[i];
                TextView button = button(labels[i]);
                button.setTextColor(muted);
                button.setBackgroundColor(Color.TRANSPARENT);
                bind(button, "section:" + id, labels[i], () -> action("open-section", id));
                modes.addView(button, new LinearLayout.LayoutParams(-2, -1));
            }
            return;
        }
        String[] modeIds = {"spot", "gainers", "losers", "watchlist"};
        String[] labels = {copy("现货", "Spot"), copy("涨幅", "Gainers"),
                copy("跌幅", "Losers"), copy("自选", "Watchlist")};
        for (int i = 0; i < modeIds.length; i++) {
            String id = modeIds[i];
            TextView button = button(labels[i]);
            button.setTextColor(id.equals(mode) ? strong : muted);
            // Variable weights need API 28; older devices use the base font for every mode.
            button.setTypeface(Build.VERSION.SDK_INT >= 28
                    ? Typeface.create(font, id.equals(mode) ? 650 : 400, false)
                    : font);
            button.setBackgroundColor(Color.TRANSPARENT);
            bind(button, "mode:" + id, labels[i], () -> selectMode(id));
            button.setSelected(id.equals(mode));
            modes.addView(button, new LinearLayout.LayoutParams(-2, -1));
        }
    }

    private void paintList() {
        // Not drawn while returning; returnKept repaints once the flag is cleared.
        if (closed || returning) {
            return;
        }
        int preserve = scroll.getScrollY();
        // Logo loads started for views about to be removed compare against this counter and will
        // not set their bitmaps.
        imageGeneration++;
        content.removeAllViews();
        // Keys are collected first and removed afterwards, because removing while iterating the
        // key set would throw.
        List<String> oldRows = new ArrayList<>();
        for (String key : controls.keySet()) {
            if (key.startsWith("row:") || key.equals("more") || key.equals("sign-in")) {
                oldRows.add(key);
            }
        }
        for (String key : oldRows) {
            controls.remove(key);
        }
        List<NativeDiscoveryData.Row> visible = rows();
        boolean watchlist = tab == 0 && mode.equals("watchlist");
        boolean signed = actor != null && !actor.account.isEmpty();
        boolean loading = tab == 0 ? marketLoading : tab == 1 ? exchangeLoading : contentLoading;
        String error = tab == 0 ? marketError : tab == 1 ? exchangeError : contentError;
        // A watchlist with no account, with an error, or with an identity load running shows only
        // a notice. A sign-in button appears when signed out and idle.
        if (watchlist && (!signed || !watchError.isEmpty() || identityLoading)) {
            empty(identityLoading ? copy("正在读取自选…", "Loading watchlist…")
                    : (!watchError.isEmpty() ? watchError
                    : copy("登录后查看同账号自选。", "Sign in to view your account watchlist.")));
            if (!signed && !identityLoading) {
                TextView signIn = button(copy("登录", "Sign in"));
                bind(signIn, "sign-in", copy("登录查看自选", "Sign in to view watchlist"),
                        () -> action("sign-in", null));
                add(content, signIn, 8);
            }
            message(watchError.isEmpty() ? "" : watchError);
            restorePosition();
            return;
        }
        if (tab == 0 || tab == 1) {
            LinearLayout columns = row();
            columns.setGravity(Gravity.CENTER_VERTICAL);
            columns.addView(text(copy(tab == 0 ? "币种" : "交易所", tab == 0 ? "Coin" : "Exchange"), 12, 400,
                    muted, 16), new LinearLayout.LayoutParams(0, dp(36), 1));
            TextView price = text(copy(tab == 0 ? "价格" : "24h 成交额", tab == 0 ? "Price" : "24h Volume"),
                    12, 400, muted, 16);
            price.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            columns.addView(price, new LinearLayout.LayoutParams(dp(90), dp(36)));
            TextView change = text(copy(tab == 0 ? "24h 涨跌幅" : "评分", tab == 0 ? "24h Change" : "Score"),
                    12, 400, muted, 16);
            change.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            columns.addView(change, new LinearLayout.LayoutParams(dp(80), dp(36)));
            content.addView(columns);
        }
        // Paints at most shown rows; an empty result shows a loading message, the error, or an
        // empty notice.
        int limit = Math.min(shown, visible.size());
        for (int i = 0; i < limit; i++) {
            content.addView(rowView(visible.get(i)), new LinearLayout.LayoutParams(-1, -2));
        }
        if (limit == 0) {
            empty(loading ? copy("正在加载…", "Loading…")
                    : (!error.isEmpty() ? error
                    : (watchlist ? copy("暂无自选行情。打开币种详情可管理自选。",
                    "No watchlist quotes. Manage them from coin details.")
                    : copy("暂无可显示的公开内容。", "No public entries to display."))));
        }
        if (limit < visible.size()) {
            TextView more = button(copy("加载更多", "Load more"));
            bind(more, "more", copy("加载更多", "Load more"), () -> {
                // The lambda uses this paint's list, and the count is capped at its size. For 60
                // rows, the count goes 25, 50, 60.
                shown = Math.min(visible.size(), shown + 25);
                paintList();
                publishState();
            });
            add(content, more, 10);
        }
        // The footer names the page source and quote unit, with flags for stale data and a partial
        // page. An error or a running load replaces that text.
        NativeDiscoveryData.MarketPage page = tab == 0 ? markets : (tab == 1 ? exchanges : null);
        String notice = "";
        if (page != null) {
            String state = page.status.equals("stale") ? copy(" · 上次数据", " · Previous data") : "";
            String partial = page.partial ? copy(" · 首批，完整行情读取中", " · Initial quotes; full market loading") : "";
            notice = page.source + (tab == 0 ? " · USDT" : " · BTC") + state + partial;
        }
        if (!error.isEmpty()) {
            notice = error;
        } else if (loading) {
            notice = copy("正在更新…", "Updating…");
        }
        message(notice);
        // Puts back the scroll position lost by removeAllViews, unless a restore will place the
        // scroll itself.
        if (restore == null && !restoring) {
            scroll.post(() -> {
                if (!closed && !returning) {
                    scroll.scrollTo(0, preserve);
                }
            });
        }
        restorePosition();
    }

    /**
     * Builds one list row with a logo frame, names, and value columns for the row kind. Tapping it
     * sends open-detail with the row.
     */
    private View rowView(NativeDiscoveryData.Row item) {
        LinearLayout panel = column();
        LinearLayout line = row();
        line.setGravity(Gravity.CENTER_VERTICAL);
        line.setPadding(0, dp(10), 0, dp(10));
        line.setMinimumHeight(dp(56));
        panel.addView(line, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout main = row();
        main.setGravity(Gravity.CENTER_VERTICAL);
        NativeDiscoveryData.Logo logo = logos.get(item.id);
        boolean marketAsset = item.kind.equals("coin") || item.kind.equals("exchange");
        // Wide logos are 56 dp across, market assets 24 dp and other entries 40 dp; the height is
        // 24 or 40 dp.
        int logoWidth = logo != null && logo.wide ? 56 : (marketAsset ? 24 : 40);
        FrameLayout logoFrame = new FrameLayout(activity);
        logoFrame.setBackgroundColor(logo != null && "white".equals(logo.background) ? Color.WHITE : Color.TRANSPARENT);
        // Up to two initials fill the frame until a logo bitmap replaces them.
        TextView initial = text(initials(item.kind.equals("coin") ? item.symbol : item.title(route.chinese)),
                11, 650, muted, 16);
        initial.setGravity(Gravity.CENTER);
        logoFrame.addView(initial, new LayoutParams(-1, -1));
        ImageView image = new ImageView(activity);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        logoFrame.addView(image, new LayoutParams(-1, -1));
        main.addView(logoFrame, new LinearLayout.LayoutParams(dp(logoWidth), dp(marketAsset ? 24 : 40)));
        if (logo != null) {
            loadLogo(image, initial, logo, imageGeneration);
        }
        LinearLayout names = column();
        LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(0, -2, 1);
        nameParams.setMarginStart(dp(8));
        main.addView(names, nameParams);
        add(names, text(item.kind.equals("coin") ? item.symbol : item.title(route.chinese),
                item.kind.equals("coin") ? 14 : 15, 650, strong, 20), 0);
        if (item.kind.equals("coin")) {
            // When the title equals the symbol, the quote pair is shown instead of repeating it.
            String subtitle = item.title(route.chinese).equals(item.symbol) ? "/ USDT"
                    : item.title(route.chinese);
            add(names, text(subtitle, 11, 400, muted, 15.4f), 2);
        } else if (!item.summary(route.chinese).isEmpty()) {
            add(names, text(item.summary(route.chinese), 12, 400, muted, 18), 4);
        }
        line.addView(main, new LinearLayout.LayoutParams(0, -2, 1));
        if (item.kind.equals("coin")) {
            TextView price = text(number(item.price), 14, 600, strong, 19);
            price.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            line.addView(price, new LinearLayout.LayoutParams(dp(90), -2));
            FrameLayout changeCell = new FrameLayout(activity);
            changeCell.addView(pill(item.change), new FrameLayout.LayoutParams(-2, dp(22),
                    Gravity.CENTER_VERTICAL | Gravity.RIGHT));
            line.addView(changeCell, new LinearLayout.LayoutParams(dp(80), dp(32)));
        } else if (item.kind.equals("exchange")) {
            TextView volume = text(number(item.volume) + " BTC", 12, 500, strong, 18);
            volume.setGravity(Gravity.RIGHT);
            line.addView(volume, new LinearLayout.LayoutParams(dp(90), -2));
            TextView score = text(item.trustScore.isEmpty() ? "—" : number(item.trustScore),
                    14, 650, strong, 19);
            score.setGravity(Gravity.RIGHT);
            line.addView(score, new LinearLayout.LayoutParams(dp(80), -2));
        }
        // The id combines kind and row id, so rows in different lists do not share a focus target.
        bind(line, "row:" + item.kind + ":" + item.id, item.title(route.chinese), () -> action("open-detail", item));
        View rule = new View(activity);
        rule.setBackgroundColor(this.line);
        panel.addView(rule, new LinearLayout.LayoutParams(-1, dp(1)));
        return panel;
    }

    private TextView pill(double change) {
        // Rounds to two decimals, then picks the sign and colour from the rounded value. For
        // example, 1.236 gives +1.24% in green, -0.5 gives -0.50% in red, 0.004 gives 0.00% in
        // grey, and NaN gives a dash.
        double rounded = Math.round(change * 100d) / 100d;
        String value = Double.isFinite(change)
                ? ((rounded > 0 ? "+" : "") + String.format(Locale.US, "%.2f%%", rounded == 0 ? 0 : rounded))
                : "—";
        int color = !Double.isFinite(change) || rounded == 0 ? Color.rgb(102, 109, 120)
                : (rounded > 0 ? Color.rgb(0, 132, 95) : Color.rgb(213, 45, 80));
        TextView word = text(value, 12, 650, Color.WHITE, 16);
        word.setGravity(Gravity.CENTER);
        word.setPadding(dp(6), 0, dp(6), 0);
        word.setBackground(shape(color, 0, 6));
        return word;
    }

    /**
     * Parses the value exactly, without going through double. A non-zero value below 1e-8 becomes
     * five significant digits in engineering form, such as 1.2346E-9. A value under 1 keeps up to
     * eight fraction digits, and anything larger gets US grouping with two digits, so 64321.789
     * becomes 64,321.79. Empty or unparsable input gives a dash.
     */
    private String number(String value) {
        if (value.isEmpty()) {
            return "—";
        }
        try {
            BigDecimal decimal = new BigDecimal(value);
            if (decimal.signum() != 0 && decimal.abs().compareTo(new BigDecimal("0.00000001")) < 0) {
                return decimal.round(new MathContext(5)).toEngineeringString();
            }
            NumberFormat format = NumberFormat.getNumberInstance(Locale.US);
            format.setMaximumFractionDigits(decimal.abs().compareTo(BigDecimal.ONE) < 0 ? 8 : 2);
            return format.format(decimal);
        } catch (NumberFormatException exception) {
            return "—";
        }
    }

    private void empty(String value) {
        TextView label = text(value, 14, 400, muted, 21);
        label.setPadding(dp(4), dp(28), dp(4), dp(28));
        content.addView(label, new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * An empty value hides the whole footer. Each call rebinds retry to refresh and shows it
     * unless a return is pending.
     */
    private void message(String value) {
        status.setText(value);
        footer.setVisibility(value.isEmpty() ? GONE : VISIBLE);
        retry.setVisibility(returning ? GONE : VISIBLE);
        retry.setOnClickListener(view -> refresh());
    }

    private void restorePosition() {
        // Waits until a restore has been applied, any saved state has been consumed, and the
        // screen has a height.
        if (!restoring || restore != null || getHeight() == 0) {
            return;
        }
        // Posted so that the rows just added are laid out before the scroll; the offset is
        // converted from dp back to pixels.
        scroll.post(() -> {
            if (closed || returning || !restoring) {
                return;
            }
            View target = controls.get(focus);
            if (target != null) {
                target.requestFocus();
            }
            scroll.scrollTo(0, (int) Math.round(restoreOffset * getResources().getDisplayMetrics().density));
            // The restore ends here, and the actual reached position is recorded and published.
            restoring = false;
            offset = scroll.getScrollY() / (double) getResources().getDisplayMetrics().density;
            publishState();
        });
    }

    /**
     * Snapshot sent to the host. Scroll is a fixed four-decimal string in the root locale, so the
     * decimal separator is always a dot.
     */
    private JSONObject stateDetail() throws JSONException {
        return new JSONObject()
                .put("entry", route.entry)
                .put("screen", route.page)
                .put("accountId", actor == null ? "" : actor.account)
                .put("sessionId", actor == null ? "" : actor.session)
                .put("scroll", String.format(Locale.ROOT, "%.4f", offset))
                .put("focus", focus)
                .put("tab", tab)
                .put("mode", mode);
    }

    private void publishState() {
        // Held back while a restore is pending or in progress, so a top-of-list position does not
        // replace the saved one.
        if (closed || restore != null || restoring) {
            return;
        }
        try {
            listener.state(stateDetail());
        } catch (JSONException exception) {
            throw new IllegalStateException(exception);
        }
    }

    private void action(String name, Object selected) {
        // Nothing is sent while settling, and only refresh is sent while returning.
        if (closed || settling || (returning && !name.equals("refresh"))) {
            return;
        }
        try {
            JSONObject detail = stateDetail().put("action", name);
            if (selected instanceof NativeDiscoveryData.Row) {
                NativeDiscoveryData.Row row = (NativeDiscoveryData.Row) selected;
                detail.put("kind", row.kind).put("id", row.id);
            } else if (selected instanceof String) {
                // Section links carry the id under id; every other string selection travels under
                // pageId.
                detail.put(name.equals("open-section") ? "id" : "pageId", selected);
            }
            // The plain state goes out before the action, so the host holds the latest position
            // when it acts.
            publishState();
            listener.returned(detail);
        } catch (JSONException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Fetches at most 2 MiB, checks it against the manifest hash when one is given, validates the
     * header, and decodes a reduced bitmap off the UI thread. Any failure leaves the initials
     * showing.
     */
    private void loadLogo(ImageView image, TextView initial, NativeDiscoveryData.Logo logo,
                          int generationId) {
        images.execute(() -> {
            Bitmap decoded = null;
            try {
                byte[] data = bytes(logo.path, null, 2_097_152, logo.mime);
                if (!logo.sha.isEmpty() && !digest(data).equalsIgnoreCase(logo.sha)) {
                    throw new IOException("Logo changed");
                }
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
                // Rejects images whose decoded MIME type differs from the manifest or whose sides
                // are zero or above 4096 pixels.
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || bounds.outWidth > 4096
                        || bounds.outHeight > 4096 || !logo.mime.equals(bounds.outMimeType)) {
                    throw new IOException("Invalid logo");
                }
                int max = 256;
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                // Halves until both sides fit in 256 pixels. A 1000 by 600 image gives a sample
                // size of 4, decoding at 250 by 150.
                while (bounds.outWidth / options.inSampleSize > max
                        || bounds.outHeight / options.inSampleSize > max) {
                    options.inSampleSize *= 2;
                }
                decoded = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            } catch (IOException ignored) {
            }
            Bitmap approved = decoded;
            post(() -> {
                // Applied only if no repaint has happened since and the view is still attached.
                if (!closed && generationId == imageGeneration && image.isAttachedToWindow() && approved != null) {
                    image.setImageBitmap(approved);
                    initial.setVisibility(GONE);
                }
            });
        });
    }

    /**
     * Lowercase hex SHA-256. The caller compares it without regard to case.
     */
    private String digest(byte[] data) throws IOException {
        try {
            StringBuilder result = new StringBuilder();
            for (byte item : MessageDigest.getInstance("SHA-256").digest(data)) {
                result.append(String.format(Locale.ROOT, "%02x", item & 0xff));
            }
            return result.toString();
        } catch (NoSuchAlgorithmException exception) {
            throw new IOException(exception);
        }
    }

    /**
     * Bodies are capped at 4 MiB, must be served as JSON, and are decoded as UTF-8.
     */
    private JSONObject json(String path, NativeContactScreen.Identity account)
            throws IOException, JSONException {
        return new JSONObject(new String(bytes(path, account, 4_194_304, "application/json"),
                StandardCharsets.UTF_8));
    }

    /**
     * Shared GET helper for every request: any status other than 200 becomes a Failure carrying
     * that status, and a body that is over the limit, has the wrong type, or was read after the
     * screen stopped becomes an IOException.
     */
    private byte[] bytes(String path, NativeContactScreen.Identity account, int limit,
                         String expectedType) throws IOException {
        // Refuses before connecting if the screen is not live or the account's cookie is no longer
        // current. This is reported as a 401, which loadIdentity handles like a sign-out.
        if (closed || returning || !foreground || (account != null && !account.cookie.equals(cookie()))) {
            throw new Failure(401);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(
                origin.toString().replaceAll("/$", "") + path).openConnection();
        connections.add(connection);
        try {
            // Redirects are not followed, so a 3xx reply ends as a Failure with that status.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(8_000);
            connection.setReadTimeout(20_000);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("User-Agent", "NO1NativeDiscovery/1");
            connection.setRequestProperty("Accept-Encoding", "identity");
            if (account != null) {
                if (!account.cookie.isEmpty()) {
                    connection.setRequestProperty("Cookie", account.cookie);
                }
                if (!account.account.isEmpty()) {
                    connection.setRequestProperty("X-No1-Account", account.account);
                    connection.setRequestProperty("X-No1-Session", account.session);
                }
            }
            int status = connection.getResponseCode();
            if (status != 200) {
                throw new Failure(status);
            }
            String type = connection.getContentType();
            // Compares the lower-cased Content-Type by prefix, so a charset parameter after the
            // type is accepted.
            if (type == null || !type.toLowerCase(Locale.ROOT).startsWith(expectedType)) {
                throw new IOException("Wrong response type");
            }
            try (InputStream in = connection.getInputStream();
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checks each chunk, so a pause, close, interrupt or oversize body stops the
                    // read mid-stream.
                    if (closed || returning || !foreground || Thread.currentThread().isInterrupted()
                            || out.size() + count > limit) {
                        throw new IOException("Retired response");
                    }
                    out.write(buffer, 0, count);
                }
                // The sign-in may have changed while the body was read.
                if (account != null && !account.cookie.equals(cookie())) {
                    throw new Failure(401);
                }
                return out.toByteArray();
            }
        } finally {
            // Runs on every exit path, so the connection leaves the tracked set and is closed.
            connections.remove(connection);
            connection.disconnect();
        }
    }

    private void disconnect() {
        // Disconnecting from the UI thread cuts off reads that workers have in progress.
        for (HttpURLConnection connection : connections) {
            connection.disconnect();
        }
    }

    private String cookie() {
        // Reads the cookies the web layer holds for the session path of the origin; null becomes
        // empty, so equals() comparisons work.
        String value = CookieManager.getInstance().getCookie(origin.buildUpon().path("/api/ops/session").build().toString());
        return value == null ? "" : value;
    }

    private LinearLayout column() {
        LinearLayout value = new LinearLayout(activity);
        value.setOrientation(LinearLayout.VERTICAL);
        return value;
    }

    private LinearLayout row() {
        LinearLayout value = new LinearLayout(activity);
        value.setOrientation(LinearLayout.HORIZONTAL);
        return value;
    }

    /**
     * Creates a styled text view. API 28 and above get the exact weight; older devices get bold
     * for weights of 600 and above.
     */
    private TextView text(String value, float size, int weight, int color, float line) {
        NativeAccountScreen.FontText view = new NativeAccountScreen.FontText(activity);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        if (Build.VERSION.SDK_INT >= 28) {
            view.setFallbackLineSpacing(false);
        }
        view.setTypeface(Build.VERSION.SDK_INT >= 28 ? Typeface.create(font, weight, false)
                : Typeface.create(font, weight >= 600 ? Typeface.BOLD : Typeface.NORMAL));
        view.lineHeight(line);
        view.setTextDirection(TEXT_DIRECTION_FIRST_STRONG);
        return view;
    }

    private TextView button(String value) {
        TextView view = text(value, 13, 600, strong, 18);
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(10), dp(6), dp(10), dp(6));
        view.setMinHeight(dp(44));
        view.setMinWidth(dp(44));
        return view;
    }

    /**
     * Turns a view into a focusable control with the given id that accessibility services report
     * as a button. A click records focus and runs the action unless a return is pending, and
     * gaining focus publishes state. Registering in controls lets restorePosition find the control
     * again.
     */
    private void bind(View view, String id, String label, Runnable click) {
        view.setTag(id);
        view.setFocusable(true);
        view.setClickable(true);
        view.setMinimumHeight(dp(44));
        view.setContentDescription(label);
        view.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName("android.widget.Button");
            }
        });
        view.setOnClickListener(value -> {
            if (!returning) {
                focus = id;
                click.run();
            }
        });
        view.setOnFocusChangeListener((value, focused) -> {
            if (focused) {
                focus = id;
                publishState();
            }
        });
        controls.put(id, view);
    }

    private void nav(String name, String label, String screen) {
        LinearLayout item = column();
        item.setGravity(Gravity.CENTER);
        item.setPadding(0, dp(6), 0, dp(6));
        item.addView(icon(name, screen == null ? yellow : muted, 22), new LinearLayout.LayoutParams(dp(22), dp(22)));
        TextView labelView = text(label, 11, screen == null ? 650 : 400,
                screen == null ? (route.light ? strong : yellow) : muted, 14.3f);
        labelView.setGravity(Gravity.CENTER);
        add(item, labelView, 5);
        if (screen == null) {
            item.setSelected(true);
            item.setContentDescription(label);
        } else {
            // The current item stays unbound; the others ask for their main screen.
            bind(item, "nav:" + screen, label, () -> action("open-main", screen));
        }
        navigation.addView(item, new LinearLayout.LayoutParams(0, -2, 1));
    }

    private ImageView icon(String name, int color, int size) {
        ImageView view = new ImageView(activity);
        // The drawable is resolved by name at runtime, with hyphens turned into underscores; a
        // missing name gives id 0 and no image.
        String identifier = "no1_home_" + name.replace('-', '_');
        view.setImageResource(getResources().getIdentifier(identifier, "drawable", activity.getPackageName()));
        view.setColorFilter(color);
        view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        view.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        return view;
    }

    private GradientDrawable shape(int fill, int stroke, int radius) {
        GradientDrawable result = new GradientDrawable();
        result.setColor(fill);
        result.setCornerRadius(dp(radius));
        // A transparent stroke means no outline; the radius is given in dp.
        if (stroke != Color.TRANSPARENT) {
            result.setStroke(dp(1), stroke);
        }
        return result;
    }

    private void add(LinearLayout layout, View child, int topDp) {
        LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(-1, -2);
        parameters.topMargin = dp(topDp);
        layout.addView(child, parameters);
    }

    /**
     * Recurses through the tree but toggles only clickable views, so plain labels keep their look.
     */
    private void enabled(View view, boolean active) {
        if (view.isClickable()) {
            view.setEnabled(active);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                enabled(((ViewGroup) view).getChildAt(i), active);
            }
        }
    }

    /**
     * Counts in code points, so a surrogate pair is never split. For example, BTC becomes BT, and
     * an empty string stays empty.
     */
    private static String initials(String value) {
        return value.substring(0, value.offsetByCodePoints(0,
                Math.min(2, value.codePointCount(0, value.length()))));
    }

    private String copy(String chinese, String english) {
        return route.chinese ? chinese : english;
    }

    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Carries the HTTP status, or 401 when bytes() refused locally, so callers can tell sign-out
     * statuses from other failures.
     */
    private static final class Failure extends IOException {
        final int status;

        Failure(int status) {
            this.status = status;
        }
    }
}
