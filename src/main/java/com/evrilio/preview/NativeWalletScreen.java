/*
 * Shows a wallet view whose balance and NO1 ledger come from two GET requests. The requests run
 * one at a time on a single worker thread, and each result is posted back to the UI thread. Before
 * a posted result is applied, it must still match the generation counter, the cookie held by
 * CookieManager, and the closed, foreground and returning flags; otherwise it is dropped or
 * triggers a reload. Loaded pages are kept in the shared Memory, and paint() rebuilds the content
 * from it. The view settings (scroll in dp, focused control, asset, conversion source and
 * concealment) go to the Listener through state(), and the same detail rides with every result
 * sent through returned(). For a return, the host calls awaitReturn and then returnKept,
 * returnFailed or finishReturn. DragPage turns a rightward swipe into back() once
 * backgroundRefreshed has made the backdrop transparent.
 */
package com.evrilio.preview;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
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
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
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
 * The wallet panel: C39 account-credits (NO1 activity), the C58 deposit, withdraw, convert and
 * history views, and the C59 Visa card views. Every view shows the NO1 balance; the NO1 ledger is
 * listed on account-credits and on the C58 history of NO1. There is no data for deposits,
 * withdrawals, conversions or cards, so those views say they are not available yet.
 *
 * Endpoints, all GET with the WebView cookie:
 * - /api/ops/session names the customer (no account headers).
 * - /api/ops/wallet, with X-No1-Account and X-No1-Session, answers the Assets wallet keys (ok,
 *   member, balances) plus the first NO1 ledger page (entries, nextBefore).
 * - /api/ops/wallet?before=FND-... answers the same shape for the page after that entry.
 *
 * Results handed to the page: back, refresh (cancel), sign-in, and open-view with pageId and
 * targetView for the open: controls. Each carries the route's entry.
 */
final class NativeWalletScreen extends FrameLayout implements NativePrimaryPanel {
    /**
     * The host's two callbacks: state gets the settings detail whenever it settles or changes, and
     * returned gets that same detail plus an action when the screen hands control back.
     */
    interface Listener {
        void state(JSONObject detail);

        void returned(JSONObject detail);
    }

    /**
     * Loaded wallet and ledger pages that outlive one screen through retain(). They belong to one
     * account, session and cookie and are wiped whenever that triple changes.
     */
    static final class Memory {
        /**
         * Empty until bind copies in an identity's account, session and cookie; matches compares
         * all three.
         */
        private String account = "";
        private String session = "";
        private String cookie = "";
        /**
         * The wallet from the latest first or later page; wallet() reads it only while the current
         * actor matches.
         */
        private NativeAssetsData.Wallet wallet;
        private final List<NativeWalletData.Entry> entries = new ArrayList<>();
        /**
         * Cursor for the next ledger page, naming the last entry loaded; null when no further page
         * exists or nothing is loaded.
         */
        private String next;

        /**
         * All three fields must be equal, so a new session on the same account counts as a
         * different owner.
         */
        private boolean matches(NativeContactScreen.Identity actor) {
            return actor != null && account.equals(actor.account)
                    && session.equals(actor.session) && cookie.equals(actor.cookie);
        }

        private void clear() {
            account = session = cookie = "";
            wallet = null;
            entries.clear();
            next = null;
        }

        /**
         * An unchanged identity keeps its loaded pages; any other identity wipes them before its
         * triple is adopted. actor must not be null here.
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

    final NativeWalletRoute route;
    /**
     * Fill for selected buttons; their text uses a fixed dark color rather than strong so it stays
     * readable on yellow in both themes.
     */
    private final int yellow = Color.rgb(252, 213, 53);
    private final Activity activity;
    private final Uri origin;
    private final int background;
    private final int strong;
    private final int muted;
    private final int line;
    private final Listener listener;
    private final Memory memory;
    private final Typeface font;
    private final DragPage page;
    private final ScrollView scroll;
    private final LinearLayout body;
    private final FrameLayout eye;
    private final TextView amount;
    private final LinearLayout notice;
    private final TextView status;
    private final TextView statusAction;
    private final LinearLayout content;
    private final LinearLayout footer;
    private final TextView footerText;
    private final TextView footerRetry;
    private final Map<String, View> controls = new LinkedHashMap<>();
    /**
     * Shared by the drag spring-back and the finishReturn exit slide.
     */
    private final PathInterpolator easing = new PathInterpolator(0.22f, 0.74f, 0.24f, 1f);
    /**
     * Session and ledger requests run one at a time on this thread.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    /**
     * Connections open on the worker. pause and close disconnect them from the UI thread to break
     * blocking reads, hence a concurrent set.
     */
    private final Set<HttpURLConnection> connections =
            Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Saved state handed in by the host. applyRestore consumes it once after the first session
     * read, and it is also dropped when the cookie changes or the screen closes.
     */
    private NativeWalletData.State restore;
    /**
     * Volatile because json and readBytes read it on the worker thread.
     */
    private volatile boolean closed;
    /**
     * Set by the first activate and never cleared, so refresh does nothing before activation.
     */
    private boolean active;
    /**
     * True from finishReturn until returnKept or returnFailed; it blocks actions, bound clicks and
     * new drags.
     */
    private boolean settling;
    /**
     * Guards against overlap: load and more each refuse to start while another request is
     * outstanding.
     */
    private boolean loading;
    /**
     * True while a saved scroll and focus wait to be applied. While true, scroll tracking and
     * publishState are off; a touch-down on the list ends it.
     */
    private boolean restorePending;
    /**
     * Set by awaitReturn and cleared by returnKept or returnFailed. While true, loads are refused,
     * results are dropped, and only "refresh" actions pass.
     */
    private boolean returning;
    /**
     * Only true after backgroundRefreshed; DragPage starts a drag only then.
     */
    private boolean backgroundReady;
    /**
     * Set when the last failure came from "more", so Retry asks for that page again.
     */
    private boolean moreFailed;
    /**
     * Bumped by every load, every page request, pause, close and awaitReturn. A background result
     * is applied only while its captured number still equals this.
     */
    private volatile int generation;
    /**
     * Identity from the latest session read; null before one arrives, after clearPrivate, and
     * after close.
     */
    private NativeContactScreen.Identity actor;
    /**
     * Scroll offset in dp, not pixels; it is converted with the display density whenever it is
     * read or applied.
     */
    private double offset;
    /**
     * Identity key of the last clicked or focused bound control; used as a key into controls when
     * focus is restored.
     */
    private String focus = "";
    private String asset = "NO1";
    /**
     * Source asset on the convert view; the target is always NativeWalletData.opposite(from).
     */
    private String from = "NO1";
    private boolean concealed;
    /**
     * Cleared by pause and set again by refresh; loads and their results are ignored while it is
     * false.
     */
    private boolean foreground = true;
    /**
     * Held as one instance so removeCallbacks can cancel a pending debounced publish.
     */
    private final Runnable publish = this::publishState;

    NativeWalletScreen(
            Activity activity,
            Uri origin,
            NativeWalletRoute route,
            NativeWalletData.State restore,
            Memory memory,
            Listener listener
    ) {
        super(activity);
        this.activity = activity;
        this.origin = origin;
        this.route = route;
        this.restore = restore;
        // Set at once so neither early scroll events nor publishState overwrite the host's saved
        // state before applyRestore runs.
        restorePending = restore != null;
        // A fresh Memory when the host has none to hand over.
        this.memory = memory != null ? memory : new Memory();
        this.listener = listener;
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

        LinearLayout top = new LinearLayout(activity);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(dp(8), 0, dp(16), 0);
        top.setMinimumHeight(dp(52));
        FrameLayout back = new FrameLayout(activity);
        ImageView backIcon = new ImageView(activity);
        backIcon.setImageResource(getResources().getIdentifier(
                "no1_thread_main_back", "drawable", activity.getPackageName()));
        backIcon.setColorFilter(strong);
        back.addView(backIcon, new FrameLayout.LayoutParams(dp(20), dp(20), Gravity.CENTER));
        // Back is bound with identity "back", which bind lets through even during a return.
        bind(back, "back", copy("返回", "Back"), this::back);
        top.addView(back, new LinearLayout.LayoutParams(dp(44), dp(44)));
        TextView title = text(title(), 17, 700, strong, 21.25f);
        if (Build.VERSION.SDK_INT >= 28) title.setAccessibilityHeading(true);
        top.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        page.addView(top, new LinearLayout.LayoutParams(-1, -2));

        scroll = new ScrollView(activity);
        scroll.setFillViewport(false);
        scroll.setVerticalScrollBarEnabled(false);
        page.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        // BoundedColumn caps the width and adjusts this padding on each measure, so these values
        // are only the starting point.
        body = new BoundedColumn();
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(16), dp(14), dp(16), dp(24));
        LayoutParams column = new LayoutParams(-1, -2);
        column.gravity = Gravity.CENTER_HORIZONTAL;
        scroll.addView(body, column);

        LinearLayout hero = new LinearLayout(activity);
        hero.setOrientation(LinearLayout.VERTICAL);
        hero.setPadding(0, dp(9), 0, dp(14));
        body.addView(hero, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout balanceLine = new LinearLayout(activity);
        balanceLine.setGravity(Gravity.CENTER_VERTICAL);
        balanceLine.setMinimumHeight(dp(36));
        balanceLine.addView(text(copy("NO1 可用余额", "Available NO1"), 13,
                570, muted, 16.25f));
        eye = new FrameLayout(activity);
        // concealed is part of the saved state, so a toggle repaints every amount (hero, holdings,
        // ledger) and publishes right away.
        bind(eye, "visibility", copy("隐藏资产金额", "Hide balances"), () -> {
            concealed = !concealed;
            paint();
            publishState();
        });
        balanceLine.addView(eye, new LinearLayout.LayoutParams(dp(44), dp(44)));
        hero.addView(balanceLine);

        LinearLayout amountLine = new LinearLayout(activity);
        amountLine.setGravity(Gravity.BOTTOM);
        // The dash stays until a wallet for the current actor is in memory.
        amount = text("—", 32, 720, strong, 35.2f);
        amount.setFontFeatureSettings("tnum");
        amount.setLetterSpacing(-0.055f);
        amount.setSingleLine(true);
        amountLine.addView(amount);
        LinearLayout.LayoutParams unit = new LinearLayout.LayoutParams(-2, -2);
        unit.setMarginStart(dp(7));
        amountLine.addView(text("NO1", 12, 650, muted, 13.2f), unit);
        add(hero, amountLine, 4);

        notice = new LinearLayout(activity);
        notice.setGravity(Gravity.CENTER_VERTICAL);
        status = note("");
        status.setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE);
        notice.addView(status, new LinearLayout.LayoutParams(0, -2, 1));
        // showStatus sets the label and handler each time it shows a recovery.
        statusAction = button(copy("重试", "Retry"), false);
        LinearLayout.LayoutParams retry = new LinearLayout.LayoutParams(-2, -2);
        retry.setMarginStart(dp(8));
        notice.addView(statusAction, retry);
        add(hero, notice, 8);

        content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        body.addView(content, new LinearLayout.LayoutParams(-1, -2));

        footer = new LinearLayout(activity);
        footer.setOrientation(LinearLayout.VERTICAL);
        footer.setPadding(dp(16), dp(12), dp(16), dp(12));
        footerText = note("");
        footer.addView(footerText);
        LinearLayout footerActions = new LinearLayout(activity);
        // Gets its handler from returnFailed, which receives the host's retry.
        footerRetry = button(copy("重试", "Retry"), false);
        // Cancel is not bound as a control: "refresh" is no wallet focus, so it must never be
        // published as one.
        TextView footerCancel = button(copy("取消", "Cancel"), false);
        accessible(footerCancel);
        footerCancel.setOnClickListener(source -> action("refresh", null, null));
        footerActions.addView(footerRetry);
        LinearLayout.LayoutParams cancel = new LinearLayout.LayoutParams(-2, -2);
        cancel.setMarginStart(dp(8));
        footerActions.addView(footerCancel, cancel);
        add(footer, footerActions, 8);
        footer.setVisibility(GONE);
        page.addView(footer, new LinearLayout.LayoutParams(-1, -2));

        scroll.setOnScrollChangeListener((source, x, y, oldX, oldY) -> {
            // Scrolls during a return or a pending restore must not replace the saved offset.
            if (closed || returning || restorePending) return;
            // Pixels to dp, e.g. y = 300 px at density 2 gives offset 150.
            offset = (double) y / getResources().getDisplayMetrics().density;
            removeCallbacks(publish);
            // Debounce: each scroll event removes the pending publish, so state goes out 120 ms
            // after the last one.
            postDelayed(publish, 120);
        });
        scroll.setOnTouchListener((source, event) -> {
            // A user touch abandons a pending restore, so it cannot jump the list back to the
            // saved offset, and publishing resumes.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) restorePending = false;
            return false;
        });

        // First paint before any data.
        paint();
        // The status is shown before any request starts.
        showStatus(copy("正在读取余额…", "Loading balance…"), null);
    }

    /**
     * The same Memory object goes back to the host, so loaded pages can outlive this screen; close
     * leaves it untouched.
     */
    Memory retain() {
        return memory;
    }

    /**
     * The page behind reports itself ready: the backdrop turns transparent so a swipe to the right
     * shows the page.
     */
    void backgroundRefreshed() {
        // Ignored once closed, while paused, or during a return, so a late report cannot expose
        // the page behind.
        if (closed || !foreground || returning) return;
        backgroundReady = true;
        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void activate() {
        // Only the first activation loads; later loads come through refresh.
        if (closed || active) return;
        active = true;
        load(false);
    }

    @Override
    public void refresh() {
        // foreground is set before the guards, so a refresh re-enables results even when no load
        // starts.
        foreground = true;
        if (closed || !active) return;
        load(true);
    }

    @Override
    public void pause() {
        foreground = false;
        // Any result posted for the old generation is dropped.
        generation += 1;
        // The reply to the request in flight will now be dropped because generation moved on, so
        // loading must be cleared here or no later load could start.
        loading = false;
        backgroundReady = false;
        // The drag offset and the transparent backdrop go, so backgroundRefreshed must report
        // again before a swipe can reveal the page.
        page.animate().cancel();
        page.setTranslationX(0f);
        setBackgroundColor(background);
        // Disconnecting makes a blocked read on the worker throw; its result is dropped by the
        // generation check.
        for (HttpURLConnection connection : connections) connection.disconnect();
        publishState();
    }

    @Override
    public void close() {
        if (closed) return;
        closed = true;
        generation += 1;
        // Stops a debounced publish from firing after close.
        removeCallbacks(publish);
        page.animate().cancel();
        animate().cancel();
        // shutdownNow interrupts the worker; readBytes checks both the interrupt flag and closed
        // between chunks. Memory is kept: the host has already taken it through retain.
        network.shutdownNow();
        for (HttpURLConnection connection : connections) connection.disconnect();
        // Identity and saved state are dropped; the worker is already told to stop.
        actor = null;
        restore = null;
    }

    @Override
    public void fontScaleChanged() {
        // Text metrics are refreshed first, then reflow relays out while keeping the scroll
        // position.
        NativeAccountScreen.refreshTextMetrics(this);
        reflow();
    }

    @Override
    public void reflow() {
        // Captured before the layout request, because the new layout can change where the content
        // scrolls to.
        int position = scroll.getScrollY();
        page.requestLayout();
        // Posted so the old scroll position is reapplied after the new layout pass.
        post(() -> {
            if (!closed) scroll.scrollTo(0, position);
        });
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // The first non-zero size is when a pending restore can finally be applied, because
        // restorePosition waits for a height.
        restorePosition();
    }

    @Override
    public boolean back() {
        // During a return, Back cancels through "refresh".
        action(returning ? "refresh" : "back", null, null);
        // Back is always consumed; the host acts on the resulting action.
        return true;
    }

    private boolean current(int number, String requestCookie) {
        return !closed && foreground && !returning && number == generation
                && requestCookie.equals(cookie());
    }

    private void load(boolean quiet) {
        // A second load while one is in flight is ignored, not queued.
        if (closed || loading || returning || !foreground) return;
        loading = true;
        moreFailed = false;
        // Captured by the worker and the posted handler; any later bump (pause, close,
        // awaitReturn, another request) makes this result stale.
        int number = ++generation;
        // The cookie snapshot this request is made with; the handler compares it with the live
        // cookie.
        String requestCookie = cookie();
        // The browser cookie already differs from the one the shown identity was read with, so
        // that identity's data is wiped before loading.
        if (actor != null && !actor.cookie.equals(requestCookie)) clearPrivate();
        // A quiet refresh with a wallet already shown gives no loading notice; the old balance
        // stays until the reply lands.
        if (!quiet || wallet() == null) {
            showStatus(copy("正在读取余额…", "Loading balance…"), null);
        }
        network.execute(() -> {
            NativeContactScreen.Identity loadedIdentity = null;
            NativeWalletData.Page loadedPage = null;
            Exception failure = null;
            try {
                // The session request carries only the cookie; with an empty account no account
                // headers are sent.
                JSONObject session = json("/api/ops/session",
                        new NativeContactScreen.Identity("", "", requestCookie, false));
                loadedIdentity = NativeContactScreen.Identity.parse(session, requestCookie);
                // An empty account means no signed-in customer, so the wallet request is skipped
                // and the sign-in notice follows.
                if (!loadedIdentity.account.isEmpty()) {
                    // First page, so there is no cursor.
                    loadedPage = new NativeWalletData.Page(json("/api/ops/wallet", loadedIdentity),
                            loadedIdentity.account, null);
                }
            } catch (IOException | JSONException error) {
                // Failure is an IOException too, so HTTP statuses land here along with parse
                // errors.
                failure = error;
            }
            NativeContactScreen.Identity finalIdentity = loadedIdentity;
            Exception finalFailure = failure;
            NativeWalletData.Page finalPage = loadedPage;
            post(() -> {
                // Stale results are dropped without touching loading, because whatever made them
                // stale has already reset it.
                if (closed || !foreground || returning || number != generation) return;
                loading = false;
                // The browser cookie changed while the request ran, so everything shown belongs to
                // the old session. Wipe it, drop any pending restore, and load again.
                if (!requestCookie.equals(cookie())) {
                    clearPrivate();
                    restore = null;
                    load(false);
                    return;
                }
                if (finalIdentity != null) {
                    // A different account or session resets the view settings first. Memory keeps
                    // its pages only for the same account, session and cookie. applyRestore runs
                    // after actor is set because the saved state is matched against it.
                    if (actor != null && !actor.same(finalIdentity)) clearPrivate();
                    actor = finalIdentity;
                    memory.bind(finalIdentity);
                    // applyRestore clears restore whether or not it matches, so a saved state is
                    // tried only once.
                    applyRestore();
                }
                // Only a 401 or 403 counts as an expired session; it wipes the private data and
                // offers sign-in. Other statuses fall through to the retry notice.
                if (finalFailure instanceof Failure && ((Failure) finalFailure).auth()) {
                    clearPrivate();
                    paint();
                    showStatus(copy("会话已失效，请重新登录。", "Session expired. Sign in again."),
                            "sign-in");
                } else if (finalIdentity != null && finalIdentity.account.isEmpty()) {
                    paint();
                    showStatus(copy("登录后查看余额与流水。", "Sign in to see balances and entries."),
                            "sign-in");
                } else if (finalPage != null) {
                    // Merge first, then paint from memory, then apply any pending scroll and
                    // focus, and only then publish.
                    first(finalPage);
                    notice.setVisibility(GONE);
                    paint();
                    restorePosition();
                    publishState();
                } else {
                    // Pages kept in memory for this identity stay on screen behind the notice.
                    paint();
                    showStatus(copy("暂时无法读取余额。", "Balance could not be loaded."), "retry");
                }
            });
        });
    }

    /**
     * A reload keeps the later pages already in memory only when the first page is a full page
     * with the same entries in the same order; any change at the head starts paging again.
     */
    private void first(NativeWalletData.Page loaded) {
        // The balance always comes from the newest first page, even when the older pages are kept.
        memory.wallet = loaded.wallet;
        // Example: memory holds 40 entries and the reload returns 20 with a cursor; if those 20
        // ids match memory's first 20 in order, all 40 and memory's own cursor stay. A reply
        // without a cursor always replaces memory.
        boolean same = loaded.next != null && memory.entries.size() >= loaded.entries.size();
        for (int index = 0; same && index < loaded.entries.size(); index += 1) {
            same = loaded.entries.get(index).id.equals(memory.entries.get(index).id);
        }
        if (same) return;
        memory.entries.clear();
        memory.entries.addAll(loaded.entries);
        memory.next = loaded.next;
    }

    /**
     * Asks for the ledger page after memory.next, named by its last entry id, and appends it.
     */
    private void more() {
        // Owner and cursor are captured now; the handler appends only if memory still belongs to
        // this owner and still ends at this cursor.
        NativeContactScreen.Identity owner = actor;
        String cursor = memory.next;
        // Needs a signed-in actor whose pages are in memory and a cursor to continue from.
        if (closed || loading || returning || !foreground || owner == null
                || owner.account.isEmpty() || !memory.matches(owner) || cursor == null) return;
        loading = true;
        moreFailed = false;
        int number = ++generation;
        showStatus(copy("正在读取更多流水…", "Loading more entries…"), null);
        network.execute(() -> {
            NativeWalletData.Page loadedPage = null;
            Exception failure = null;
            try {
                loadedPage = new NativeWalletData.Page(
                        json("/api/ops/wallet?before=" + Uri.encode(cursor), owner),
                        owner.account, cursor);
            } catch (IOException | JSONException error) {
                failure = error;
            }
            NativeWalletData.Page finalPage = loadedPage;
            Exception finalFailure = failure;
            post(() -> {
                if (closed || !foreground || returning || number != generation) return;
                loading = false;
                // A cookie change since the page was requested wipes everything and reloads from
                // the first page.
                if (!owner.cookie.equals(cookie())) {
                    clearPrivate();
                    restore = null;
                    load(false);
                    return;
                }
                if (finalFailure instanceof Failure && ((Failure) finalFailure).auth()) {
                    clearPrivate();
                    paint();
                    showStatus(copy("会话已失效，请重新登录。", "Session expired. Sign in again."),
                            "sign-in");
                } else if (finalPage == null) {
                    // Retry on the notice now calls more() instead of load().
                    moreFailed = true;
                    showStatus(copy("暂时无法读取更多流水。", "More entries could not be loaded."),
                            "retry");
                } else if (memory.matches(owner) && cursor.equals(memory.next)) {
                    // Appended only while memory still ends at the cursor this page was asked for.
                    memory.wallet = finalPage.wallet;
                    memory.entries.addAll(finalPage.entries);
                    memory.next = finalPage.next;
                    notice.setVisibility(GONE);
                    paint();
                    publishState();
                }
            });
        });
    }

    /**
     * Drops the identity, the loaded pages and every view setting back to its default, and
     * restores the opaque backdrop. Callers that also want the saved state gone clear restore
     * themselves.
     */
    private void clearPrivate() {
        actor = null;
        memory.clear();
        restorePending = false;
        moreFailed = false;
        focus = "";
        offset = 0;
        concealed = false;
        asset = "NO1";
        from = "NO1";
        backgroundReady = false;
        setBackgroundColor(background);
        paint();
    }

    private void applyRestore() {
        if (restore == null) return;
        NativeWalletData.State state = restore;
        // Consumed before the match check, so a saved state for another identity is discarded, not
        // kept for later.
        restore = null;
        restorePending = false;
        // A saved state that does not match the current actor is ignored; the defaults stay.
        if (!state.matches(actor)) return;
        offset = state.scroll;
        focus = state.focus;
        asset = state.asset;
        from = state.from;
        concealed = state.concealed;
        // Set again so publishState and scroll tracking stay off until restorePosition has
        // scrolled.
        restorePending = true;
        paint();
        restorePosition();
    }

    private void restorePosition() {
        // Height 0 means no layout yet; onSizeChanged calls again once there is one.
        if (!restorePending || getHeight() == 0) return;
        post(() -> {
            if (closed || !restorePending) return;
            // The control is looked up by identity, after paint has rebuilt it.
            View control = controls.get(focus);
            if (control != null) control.requestFocus();
            // offset is in dp and is converted at apply time, then read back from the real
            // position because the scroll view clamps to its content.
            scroll.scrollTo(0, (int) Math.round(offset
                    * getResources().getDisplayMetrics().density));
            restorePending = false;
            offset = (double) scroll.getScrollY()
                    / getResources().getDisplayMetrics().density;
            // restorePending is already false, so this publish goes through with the clamped
            // offset.
            publishState();
        });
    }

    /**
     * recovery is null for no button, "sign-in", or anything else, which is treated as retry.
     */
    private void showStatus(String message, String recovery) {
        notice.setVisibility(VISIBLE);
        status.setText(message);
        statusAction.setVisibility(recovery == null ? GONE : VISIBLE);
        if (recovery != null) {
            String label = copy(recovery.equals("sign-in") ? "登录账户" : "重试", recovery
                    .equals("sign-in") ? "Sign in" : "Retry");
            statusAction.setText(label);
            // The button is bound under the recovery name, so a saved focus of "retry" or
            // "sign-in" can land on it again.
            bind(statusAction, recovery, label, () -> {
                // Retry repeats the failed request: the next ledger page when more() failed,
                // otherwise a full load.
                if (recovery.equals("sign-in")) action("sign-in", null, null);
                else if (moreFailed) more();
                else load(false);
            });
        }
    }

    /** The wallet shown belongs to the current actor only; before a session is read it is none. */
    private NativeAssetsData.Wallet wallet() {
        return actor != null && memory.matches(actor) ? memory.wallet : null;
    }

    private String title() {
        // Keyed by "page:view". The default covers the C59 overview with its empty view and any
        // other pair.
        switch (route.page + ":" + route.view) {
            case "C39:account-credits": return copy("NO1 明细", "NO1 activity");
            case "C58:deposit": return copy("充值", "Deposit");
            case "C58:withdraw": return copy("提现", "Withdraw");
            case "C58:convert": return copy("兑换", "Convert");
            case "C58:history": return copy("资产记录", "Asset history");
            case "C59:apply": return copy("申请 Visa 卡", "Apply for a card");
            case "C59:topup": return copy("卡片充值", "Top up card");
            case "C59:transfer": return copy("卡片转账", "Card transfer");
            case "C59:history": return copy("卡片记录", "Card history");
            default: return copy("Visa 卡钱包", "Visa card wallet");
        }
    }

    /**
     * Whole units with locale grouping, e.g. 1234567 becomes "1,234,567".
     */
    private String format(BigInteger value) {
        return NumberFormat.getIntegerInstance(route.chinese ? Locale.CHINA : Locale.UK)
                .format(value);
    }

    /**
     * Repaints the balance and rebuilds the view's content from memory. Focus inside the content
     * moves to the rebuilt control with the same identity.
     */
    private void paint() {
        NativeAssetsData.Wallet wallet = wallet();
        String value = wallet == null ? "—" : format(wallet.balance);
        amount.setText(concealed ? "••••••" : value);
        float widthDp = getResources().getDisplayMetrics().widthPixels
                / getResources().getDisplayMetrics().density;
        // Same sizing as the assets balance: long values follow the screen width.
        amount.setTextSize(value.length() > 15
                ? Math.max(17, Math.min(22, widthDp * 0.054f))
                : widthDp <= 375 ? 29 : 32);
        // The glyph is replaced rather than updated because Glyph's kind is fixed at construction.
        eye.removeAllViews();
        eye.addView(new Glyph(concealed ? "eye-off" : "eye", muted),
                new FrameLayout.LayoutParams(dp(16), dp(16), Gravity.CENTER));
        eye.setContentDescription(copy(concealed ? "显示资产金额" : "隐藏资产金额",
                concealed ? "Show balances" : "Hide balances"));
        eye.setSelected(concealed);

        // Read before removeAllViews, because removing the views takes the focus with them.
        boolean focused = content.hasFocus();
        content.removeAllViews();
        // C39 has no sibling row; C58 and C59 list their views first, above the view-specific
        // content.
        if (route.page.equals("C58")) {
            views(new String[]{"deposit", "withdraw", "convert", "history"},
                    new String[]{copy("充值", "Deposit"), copy("提现", "Withdraw"),
                            copy("兑换", "Convert"), copy("记录", "History")});
        } else if (route.page.equals("C59")) {
            // The card overview is C59 with an empty view; its control is open:visa.
            views(new String[]{"", "apply", "topup", "transfer", "history"},
                    new String[]{copy("卡片", "Card"), copy("申请", "Apply"),
                            copy("充值", "Top up"), copy("转账", "Transfer"),
                            copy("记录", "History")});
        }
        String view = route.page + ":" + route.view;
        if (view.equals("C39:account-credits")) {
            ledger(wallet);
        } else if (view.equals("C58:history")) {
            // USDT has no data, so the ledger is shown only while NO1 is selected.
            assets();
            if (asset.equals("NO1")) ledger(wallet);
            else unavailable(copy("USDT 尚未接入，暂无记录。", "USDT is not connected, so there are no entries."));
        } else if (view.equals("C58:convert")) {
            convert(wallet);
        } else if (view.equals("C58:deposit") || view.equals("C58:withdraw")) {
            assets();
            holding(asset, wallet);
            unavailable(view.equals("C58:deposit")
                    ? copy(asset + " 暂不支持充值。", "Deposits are not available for " + asset + " yet.")
                    : copy(asset + " 暂不支持提现。", "Withdrawals are not available for " + asset + " yet."));
        } else if (view.equals("C59:topup") || view.equals("C59:transfer")) {
            assets();
            holding(asset, wallet);
            unavailable(view.equals("C59:topup")
                    ? copy("卡片充值暂不可用。", "Card top-ups are not available yet.")
                    : copy("卡片转账暂不可用。", "Card transfers are not available yet."));
        } else if (view.equals("C59:apply")) {
            unavailable(copy("Visa 卡申请暂不可用。", "Card applications are not available yet."));
        } else if (view.equals("C59:history")) {
            unavailable(copy("暂无卡片交易。", "No card transactions yet."));
        } else {
            add(content, text(copy("暂无 Visa 卡", "No Visa card"), 15, 700, strong, 20.25f), 14);
            unavailable(copy("Visa 卡信息暂不可用。", "Card details are not available yet."));
        }
        // Focus moves back only if it was inside the content, so focus elsewhere is not stolen on
        // repaint.
        if (focused) {
            View control = controls.get(focus);
            if (control != null) control.requestFocus();
        }
    }

    /**
     * The row of sibling views. The current one is highlighted and not clickable; the others
     * return to the page with open-view.
     */
    private void views(String[] names, String[] labels) {
        LinearLayout row = new LinearLayout(activity);
        for (int index = 0; index < names.length; index += 1) {
            final String name = names[index];
            // The empty C59 view matches an empty route view, so the overview chip is selected
            // there.
            boolean selected = name.equals(route.view);
            TextView item = button(labels[index], selected);
            item.setPadding(dp(2), 0, dp(2), 0);
            if (selected) {
                accessible(item);
                item.setClickable(false);
                item.setSelected(true);
                item.setContentDescription(labels[index]);
            } else {
                // Identity and target differ for the overview: the control is "open:visa" but
                // open() gets the empty name.
                bind(item, "open:" + (name.isEmpty() ? "visa" : name), labels[index],
                        () -> open(name));
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
            if (index > 0) params.setMarginStart(dp(6));
            row.addView(item, params);
        }
        add(content, row, 4);
    }

    /** USDT and NO1 chips for the asset the view is about. */
    private void assets() {
        LinearLayout row = new LinearLayout(activity);
        for (String name : new String[]{"USDT", "NO1"}) {
            TextView item = button(name, name.equals(asset));
            item.setSelected(name.equals(asset));
            // Clicking the chip that is already selected still repaints and publishes.
            bind(item, "asset:" + name, name, () -> {
                asset = name;
                paint();
                publishState();
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
            if (row.getChildCount() > 0) params.setMarginStart(dp(8));
            row.addView(item, params);
        }
        add(content, row, 14);
    }

    /**
     * One asset with what the wallet holds for it: NO1 its available balance, USDT only its
     * not-connected state.
     */
    private void holding(String name, NativeAssetsData.Wallet wallet) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(dp(58));
        row.setPadding(0, dp(10), 0, dp(10));
        LinearLayout info = new LinearLayout(activity);
        info.setOrientation(LinearLayout.VERTICAL);
        info.addView(text(name, 14, 670, strong, 20.3f));
        add(info, text(name.equals("NO1")
                ? copy("平台币 · 站内积分", "Platform token · In-app credits")
                : copy("美元稳定币", "Tether"), 11, 450, muted, 15.95f), 3);
        row.addView(info, new LinearLayout.LayoutParams(0, -2, 1));
        // Only NO1 has an amount; USDT always shows the not-connected note.
        TextView value = name.equals("NO1")
                ? text(concealed ? "••••••" : wallet == null ? "—" : format(wallet.balance),
                        14, 670, strong, 20.3f)
                : note(copy("尚未接入", "Not connected"));
        value.setFontFeatureSettings("tnum");
        value.setGravity(Gravity.RIGHT);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
        params.setMarginStart(dp(9));
        row.addView(value, params);
        add(content, row, 8);
    }

    /** From, a swap control, and to = opposite(from). */
    private void convert(NativeAssetsData.Wallet wallet) {
        add(content, note(copy("从", "From")), 14);
        holding(from, wallet);
        TextView swap = button(copy("互换", "Swap"), false);
        bind(swap, "swap", copy("互换兑换方向", "Swap conversion direction"), () -> {
            // Flips direction only; no amount or request is involved.
            from = NativeWalletData.opposite(from);
            paint();
            publishState();
        });
        add(content, swap, 4);
        add(content, note(copy("到", "To")), 10);
        holding(NativeWalletData.opposite(from), wallet);
        unavailable(copy("USDT 尚未接入，暂不支持兑换。",
                "Conversion is not available while USDT is not connected."));
    }

    private void unavailable(String message) {
        add(content, note(message), 14);
    }

    private void ledger(NativeAssetsData.Wallet wallet) {
        TextView heading = text(copy("NO1 流水", "NO1 entries"), 15, 700, strong, 20.25f);
        if (Build.VERSION.SDK_INT >= 28) heading.setAccessibilityHeading(true);
        add(content, heading, 18);
        // Without a wallet (signed out, failed, or not loaded yet) only the heading shows, not the
        // empty-ledger note.
        if (wallet == null) return;
        if (memory.entries.isEmpty()) {
            add(content, note(copy("暂无 NO1 流水。", "No NO1 entries yet.")), 10);
            return;
        }
        DateFormat dates = DateFormat.getDateTimeInstance(
                DateFormat.MEDIUM, DateFormat.SHORT, route.chinese ? Locale.CHINA : Locale.UK);
        for (NativeWalletData.Entry entry : memory.entries) {
            LinearLayout row = new LinearLayout(activity);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinimumHeight(dp(58));
            row.setPadding(0, dp(10), 0, dp(10));
            LinearLayout info = new LinearLayout(activity);
            info.setOrientation(LinearLayout.VERTICAL);
            info.addView(text(kind(entry), 14, 650, strong, 20.3f));
            // entry.at is treated as epoch milliseconds.
            String when = dates.format(new Date(entry.at));
            // An entry with no side shows only its time.
            add(info, note(entry.side.isEmpty() ? when : when + " · " + side(entry.side)), 3);
            row.addView(info, new LinearLayout.LayoutParams(0, -2, 1));
            LinearLayout values = new LinearLayout(activity);
            values.setOrientation(LinearLayout.VERTICAL);
            values.setGravity(Gravity.RIGHT);
            // Positive deltas get "+", all others "-", in front of the absolute value; e.g. a
            // delta of -250 shows "-250".
            TextView delta = text(concealed ? "••••••"
                    : (entry.delta.signum() > 0 ? "+" : "-") + format(entry.delta.abs()),
                    14, 670, strong, 20.3f);
            delta.setFontFeatureSettings("tnum");
            delta.setGravity(Gravity.RIGHT);
            values.addView(delta);
            TextView after = note(copy("余额 ", "Balance ")
                    + (concealed ? "••••••" : format(entry.balance)));
            after.setGravity(Gravity.RIGHT);
            add(values, after, 3);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
            params.setMarginStart(dp(9));
            row.addView(values, params);
            add(content, row, 0);
            View rule = new View(activity);
            rule.setBackgroundColor(line);
            // A divider follows every row, the last one included.
            content.addView(rule, new LinearLayout.LayoutParams(-1, dp(1)));
        }
        // Load more appears only while a cursor remains; more() reads memory.next itself.
        if (memory.next != null) {
            TextView more = button(copy("加载更多", "Load more"), false);
            bind(more, "more", copy("加载更多流水", "Load more entries"), this::more);
            add(content, more, 14);
        }
    }

    private String kind(NativeWalletData.Entry entry) {
        // Any kind other than the three named ones is labeled as a contact refund.
        switch (entry.kind) {
            case "grant": return copy("NO1 发放", "NO1 granted");
            case "reversal": return copy("发放撤回", "Grant reversed");
            case "contact-debit": return copy("联系扣费", "Contact charge");
            default: return copy("联系退款", "Contact refund");
        }
    }

    private String side(String value) {
        // Any value other than "sender" reads as recipient.
        return value.equals("sender") ? copy("发起方", "As sender") : copy("接收方", "As recipient");
    }

    private void open(String view) {
        // open:history on C59 is the card history; every other open stays on the route's page,
        // and open:visa (the empty view) is C59 itself.
        String target = route.page.equals("C59") || view.isEmpty() ? "C59" : "C58";
        // A pair NativeWalletRoute rejects sends nothing.
        if (NativeWalletRoute.validView(target, view)) action("open-view", target, view);
    }

    private void action(String kind, String pageId, String targetView) {
        // && binds tighter than ||. While returning only "refresh" gets through, and nothing
        // passes while closed or settling.
        if (closed || settling || returning && !kind.equals("refresh")) return;
        try {
            // The detail is the same settings snapshot publishState sends, plus the action.
            JSONObject detail = stateDetail().put("action", kind);
            if (pageId != null) detail.put("pageId", pageId).put("targetView", targetView);
            // State is published first, so the host holds the latest settings before handling the
            // result.
            publishState();
            listener.returned(detail);
        } catch (JSONException error) {
            // A JSON error is rethrown unchecked, not handled.
            throw new IllegalStateException(error);
        }
    }

    private JSONObject stateDetail() throws JSONException {
        // scroll is sent as text with four decimals, clamped to 0..10,000,000; e.g. 150.5 dp
        // becomes "150.5000".
        return new JSONObject()
                .put("entry", route.entry)
                .put("screen", route.page)
                .put("view", route.view)
                .put("accountId", actor == null ? "" : actor.account)
                .put("sessionId", actor == null ? "" : actor.session)
                .put("scroll", String.format(Locale.ROOT, "%.4f",
                        Math.max(0, Math.min(10_000_000, offset))))
                .put("focus", focus)
                .put("asset", asset)
                .put("from", from)
                .put("concealed", concealed);
    }

    private void publishState() {
        // Nothing is published while a restore is pending, so the host keeps the last settled
        // state.
        if (closed || restorePending) return;
        try {
            listener.state(stateDetail());
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    @Override
    public void awaitReturn(String focusedControl) {
        // The generation bump drops any in-flight result, so loading is cleared or no later load
        // could start.
        generation += 1;
        returning = true;
        loading = false;
        // The footer replaces the status notice as the place where progress and retry are shown
        // during a return.
        footerText.setText(copy("正在准备页面…", "Preparing page…"));
        footerRetry.setVisibility(GONE);
        footer.setVisibility(VISIBLE);
        // Only the scroll content is disabled. The footer Cancel sits outside it, and the back
        // control sends "refresh" while returning.
        enabled(scroll, false);
    }

    @Override
    public void returnKept() {
        if (closed) return;
        // The page stayed: every return and exit effect is undone, including the screen's own
        // translation from finishReturn.
        settling = false;
        returning = false;
        backgroundReady = false;
        setTranslationX(0f);
        page.setTranslationX(0f);
        setBackgroundColor(background);
        footer.setVisibility(GONE);
        enabled(page, true);
        // The result in flight was dropped by awaitReturn, so data is quietly reloaded.
        load(true);
    }

    @Override
    public void returnFailed(Runnable retry) {
        if (closed) return;
        // The footer stays with the host's retry; the content is enabled again so the user can
        // still read or cancel.
        settling = false;
        returning = false;
        footerText.setText(copy(
                "暂时无法打开，请重试或取消。",
                "Could not open this page. Retry or cancel."
        ));
        footerRetry.setOnClickListener(source -> retry.run());
        footerRetry.setVisibility(VISIBLE);
        footer.setVisibility(VISIBLE);
        enabled(page, true);
    }

    @Override
    public void finishReturn(boolean forward, Runnable reveal) {
        // From now on actions and drags are refused until returnKept or returnFailed.
        settling = true;
        page.animate().cancel();
        // The page's drag offset moves onto the screen itself, so the exit continues from where
        // the finger left it. Forward slides left, otherwise right.
        setTranslationX(getTranslationX() + page.getTranslationX());
        page.setTranslationX(0f);
        // With animations off the duration is 0, and reveal still runs as the end action.
        animate().translationX(forward ? -getWidth() : getWidth())
                .setDuration(ValueAnimator.areAnimatorsEnabled() ? 220 : 0)
                .setInterpolator(easing).withEndAction(reveal).start();
    }

    private JSONObject json(String path, NativeContactScreen.Identity identity)
            throws IOException, JSONException {
        // A request that is no longer wanted fails early as a 401, without opening a connection.
        if (closed || !foreground || returning || !identity.cookie.equals(cookie())) {
            throw new Failure(401);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(base() + path).openConnection();
        // Registered so that pause and close can disconnect it from the UI thread.
        connections.add(connection);
        try {
            // Redirects are not followed. A 3xx becomes a Failure with that status, which is a
            // plain read failure, not an expired session.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(8_000);
            connection.setReadTimeout(8_000);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept", "application/json");
            // Asks for an uncompressed body, so the size cap applies to the JSON bytes themselves.
            connection.setRequestProperty("Accept-Encoding", "identity");
            // The WebView cookie is added by hand and is left out when empty.
            if (!identity.cookie.isEmpty()) connection.setRequestProperty("Cookie", identity.cookie);
            // Account headers are only sent once an account is known, which leaves them off the
            // session request.
            if (!identity.account.isEmpty()) {
                connection.setRequestProperty("X-No1-Account", identity.account);
                connection.setRequestProperty("X-No1-Session", identity.session);
            }
            int status = connection.getResponseCode();
            // Any status but 200 becomes a Failure with that status; auth() decides whether it
            // means an expired session.
            if (status != 200) throw new Failure(status);
            String type = connection.getContentType();
            // Matched as a prefix, case-insensitively, so a value such as "application/json;
            // charset=utf-8" passes.
            if (type == null || !type.toLowerCase(Locale.ROOT).startsWith("application/json")) {
                throw new IOException("Invalid content type");
            }
            // Read with a 1 MiB cap and decoded as UTF-8.
            JSONObject payload = new JSONObject(new String(
                    readBytes(connection.getInputStream(), 1024 * 1024),
                    StandardCharsets.UTF_8));
            // Checked again after the read, because the cookie can change or the screen close
            // while the body arrives.
            if (closed || !identity.cookie.equals(cookie())) throw new Failure(401);
            // Only a boolean true under "ok" is accepted.
            if (!Boolean.TRUE.equals(payload.opt("ok"))) throw new JSONException("Invalid response");
            return payload;
        } finally {
            // The connection is unregistered and released on every exit path, whether it returns
            // or throws.
            connections.remove(connection);
            connection.disconnect();
        }
    }

    private byte[] readBytes(InputStream source, int maximum) throws IOException {
        try (InputStream input = source;
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[4096];
            int count;
            while ((count = input.read(chunk)) != -1) {
                // closed and the interrupt set by shutdownNow end a read between chunks. Exactly
                // maximum bytes is accepted; one more fails.
                if (closed || Thread.currentThread().isInterrupted()
                        || output.size() + count > maximum) {
                    throw new IOException("Invalid response size");
                }
                output.write(chunk, 0, count);
            }
            return output.toByteArray();
        }
    }

    private String base() {
        // A single trailing slash is removed, so appending "/api/..." does not double it.
        return origin.toString().replaceAll("/$", "");
    }

    private String cookie() {
        // The cookie is the one the browser would send to the session endpoint; a null result
        // becomes "".
        String value = CookieManager.getInstance().getCookie(
                origin.buildUpon().path("/api/ops/session").build().toString());
        return value == null ? "" : value;
    }

    private String copy(String zh, String en) {
        return route.chinese ? zh : en;
    }

    private int dp(float value) {
        // Rounds to whole pixels, e.g. 44 dp at density 2.75 gives 121.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private TextView text(String value, float size, int weight, int color, float line) {
        NativeAccountScreen.FontText view = new NativeAccountScreen.FontText(activity);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        if (Build.VERSION.SDK_INT >= 28) view.setFallbackLineSpacing(false);
        // Below API 28 the weight is approximated: 600 and above are bold, the rest normal.
        view.setTypeface(Build.VERSION.SDK_INT >= 28
                ? Typeface.create(font, weight, false)
                : Typeface.create(font, weight >= 600 ? Typeface.BOLD : Typeface.NORMAL));
        // line is the line height handed to FontText.
        view.lineHeight(line);
        view.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);
        return view;
    }

    private TextView note(String value) {
        return text(value, 12, 450, muted, 17.4f);
    }

    private TextView button(String value, boolean selected) {
        TextView item = text(value, 13, 600,
                selected ? Color.rgb(24, 26, 32) : strong,
                15.6f);
        item.setGravity(Gravity.CENTER);
        item.setPadding(dp(12), dp(8), dp(12), dp(8));
        item.setMinHeight(dp(44));
        item.setMinWidth(dp(44));
        // A selected button has no outline, because shape skips a stroke color of 0.
        item.setBackground(shape(selected ? yellow : background, selected ? 0 : line));
        accessible(item);
        return item;
    }

    private GradientDrawable shape(int fill, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        // The 999 dp radius is always larger than the control, so every shape becomes a pill.
        drawable.setCornerRadius(dp(999));
        if (stroke != 0) drawable.setStroke(dp(1), stroke);
        return drawable;
    }

    private void add(LinearLayout parent, View child, int top) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        // Every child added this way spans the parent's width, and top sets its gap above.
        params.topMargin = dp(top);
        parent.addView(child, params);
    }

    // Column capped at 480dp wide; the body also narrows its padding on small screens.
    private final class BoundedColumn extends LinearLayout {
        BoundedColumn() {
            super(activity);
        }

        protected void onMeasure(int widthSpec, int heightSpec) {
            // Example: a 412 dp width stays 412, a 600 dp width is capped to 480, and 375 dp or
            // less gets 12 dp side padding instead of 16.
            int value = Math.min(dp(480), MeasureSpec.getSize(widthSpec));
            // Only the body column changes its padding here.
            if (this == body) {
                int horizontal = value <= dp(375) ? 12 : 16;
                setPadding(dp(horizontal), dp(14), dp(horizontal), dp(24));
            }
            // The parent's measure mode is kept; only the size is capped.
            super.onMeasure(MeasureSpec.makeMeasureSpec(value, MeasureSpec.getMode(widthSpec)),
                    heightSpec);
        }
    }

    // The page slides right with a finger once the page behind is ready, and goes back on release.
    private final class DragPage extends LinearLayout {
        boolean dragging;
        boolean possible;
        float startX;
        float startY;

        DragPage() {
            super(activity);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Stops a running spring-back so a new drag starts from where the page stands.
                    animate().cancel();
                    startX = event.getRawX();
                    startY = event.getRawY();
                    dragging = false;
                    // A drag may start only when the backdrop is ready, the identity is current,
                    // no return is under way, and the touch is not on a clickable child.
                    possible = backgroundReady && actor != null
                            && actor.cookie.equals(cookie()) && !returning && !settling
                            && foreground && !interactive(this, event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_MOVE:
                    // A second finger ends any chance of a drag for this gesture.
                    if (event.getPointerCount() > 1) {
                        possible = false;
                        break;
                    }
                    if (!possible) break;
                    float dx = event.getRawX() - startX;
                    float dy = Math.abs(event.getRawY() - startY);
                    // Any leftward move, or a vertical move that dominates, gives up for the rest
                    // of the gesture, so the ledger still scrolls.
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
                    if (event.getPointerCount() > 1) possible = false;
                    break;
            }
            // Once dragging is true, the rest of the gesture goes to onTouchEvent.
            return dragging;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (!dragging) return super.onTouchEvent(event);
            // A move back to the left clamps to 0, so the page never slides past its resting
            // place.
            float dx = Math.max(0f, event.getRawX() - startX);
            float dy = Math.abs(event.getRawY() - startY);
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1) {
                // The page follows the finger, but never by more than its own width.
                setTranslationX(Math.min(getWidth(), dx));
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                    || event.getActionMasked() == MotionEvent.ACTION_CANCEL
                    || event.getPointerCount() > 1) {
                // Completes only on a single-finger release at least 68dp across and 1.5 times the
                // vertical travel. Otherwise the page springs back.
                boolean complete = event.getActionMasked() == MotionEvent.ACTION_UP
                        && event.getPointerCount() == 1
                        && dx >= dp(68) && dx >= dy * 1.5f;
                dragging = false;
                possible = false;
                // back() sends "back"; a drag cannot start while returning, so the "refresh"
                // branch is not reached this way.
                if (complete) back();
                else animate().translationX(0f)
                        .setDuration(ValueAnimator.areAnimatorsEnabled() ? 190 : 0)
                        .setInterpolator(easing).start();
            }
            // All events are consumed while dragging, so children see none of this gesture.
            return true;
        }
    }

    private boolean interactive(View view, float x, float y) {
        // The page itself is skipped, so only its descendants can count as clickable.
        if (view != page && (view.isClickable() || view.isLongClickable())) return true;
        if (!(view instanceof ViewGroup)) return false;
        ViewGroup parent = (ViewGroup) view;
        // Children are checked last to first, so the ones drawn on top are tried first.
        for (int index = parent.getChildCount() - 1; index >= 0; index--) {
            View child = parent.getChildAt(index);
            // The point is moved into the child's own coordinates, counting the parent's scroll,
            // so rows scrolled inside the ScrollView are found.
            float childX = parent.getScrollX() + x - child.getLeft();
            float childY = parent.getScrollY() + y - child.getTop();
            if (child.getVisibility() == VISIBLE && childX >= 0 && childY >= 0
                    && childX < child.getWidth() && childY < child.getHeight()
                    && interactive(child, childX, childY)) return true;
        }
        return false;
    }

    private void bind(View target, String identity, String description, Runnable action) {
        accessible(target);
        target.setContentDescription(description);
        target.setOnClickListener(source -> {
            // Back handles a pending return itself by cancelling it.
            if (identity.equals("back")) {
                focus = identity;
                action.run();
                return;
            }
            // Other clicks are ignored while a return is pending or settling, and they do not
            // change focus.
            if (!returning && !settling) {
                focus = identity;
                action.run();
            }
        });
        // Gaining focus also updates focus and publishes, so keyboard or accessibility movement is
        // saved too.
        target.setOnFocusChangeListener((source, focused) -> {
            if (focused) {
                focus = identity;
                publishState();
            }
        });
        // Keyed by identity for focus restore. Rebuilt content binds the same identity again and
        // replaces the entry.
        controls.put(identity, target);
        // The children are hidden from accessibility, so the control reads as one button with its
        // description.
        if (target instanceof ViewGroup) hideChildren((ViewGroup) target);
    }

    private void accessible(View target) {
        target.setFocusable(true);
        target.setClickable(true);
        target.setMinimumWidth(dp(44));
        target.setMinimumHeight(dp(44));
        target.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        target.setAccessibilityDelegate(new AccessibilityDelegate() {
            public void onInitializeAccessibilityNodeInfo(
                    View host,
                    AccessibilityNodeInfo info
            ) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                // Announced as a button even though it is a plain view.
                info.setClassName("android.widget.Button");
            }
        });
    }

    private void hideChildren(ViewGroup parent) {
        for (int index = 0; index < parent.getChildCount(); index += 1) {
            View child = parent.getChildAt(index);
            child.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            if (child instanceof ViewGroup) hideChildren((ViewGroup) child);
        }
    }

    private void enabled(View target, boolean value) {
        // Only clickable views are toggled; layouts and plain text keep their state while the walk
        // goes on into children.
        if (target.isClickable()) target.setEnabled(value);
        if (target instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) target).getChildCount(); index += 1) {
                enabled(((ViewGroup) target).getChildAt(index), value);
            }
        }
    }

    private final class Glyph extends View {
        final String kind;
        final int color;

        Glyph(String kind, int color) {
            super(activity);
            this.kind = kind;
            this.color = color;
            // The eye control carries the description, so the glyph itself is kept out of
            // accessibility.
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        protected void onDraw(Canvas canvas) {
            canvas.save();
            // Glyph paths are drawn in a 24 × 24 unit box scaled to the view.
            canvas.scale(getWidth() / 24f, getHeight() / 24f);
            Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
            stroke.setStyle(Paint.Style.STROKE);
            stroke.setStrokeWidth(1.7f);
            stroke.setStrokeCap(Paint.Cap.ROUND);
            stroke.setStrokeJoin(Paint.Join.ROUND);
            stroke.setColor(color);
            Path path = new Path();
            // A diagonal slash plus a broken eye outline.
            if (kind.equals("eye-off")) {
                path.moveTo(3, 3);
                path.lineTo(21, 21);
                path.moveTo(10, 5);
                path.cubicTo(16, 4, 21, 12, 21, 12);
                path.lineTo(18, 16);
                path.moveTo(6, 6);
                path.cubicTo(3, 8, 1, 12, 1, 12);
                path.cubicTo(1, 12, 6, 20, 12, 19);
                path.lineTo(15, 18);
            } else {
                path.moveTo(2, 12);
                path.cubicTo(2, 12, 6, 5, 12, 5);
                path.cubicTo(18, 5, 22, 12, 22, 12);
                path.cubicTo(22, 12, 18, 19, 12, 19);
                path.cubicTo(6, 19, 2, 12, 2, 12);
                path.close();
                // The pupil is drawn straight onto the canvas; the outline path follows after the
                // branch.
                canvas.drawCircle(12, 12, 2.5f, stroke);
            }
            canvas.drawPath(path, stroke);
            canvas.restore();
        }
    }

    private static final class Failure extends IOException {
        /**
         * The HTTP status, or 401 for the early aborts in json.
         */
        final int status;

        Failure(int status) {
            this.status = status;
        }

        /**
         * Only these two statuses count as a lost session.
         */
        boolean auth() {
            return status == 401 || status == 403;
        }
    }
}
