/*
 * Shows one promotions view chosen by the route as a native panel over the page, and reports each
 * step to the host through Listener. Loads run on a read thread and post back to the main thread,
 * where a result is kept only if its generation token is still current and the session cookie has
 * not changed. A write becomes an Attempt stored in the shared Memory, runs on its own thread,
 * verifies the session before and after sending, and is kept for a same-body retry when its
 * outcome is unknown. Memory outlives a screen through retain() and is tied to one account,
 * session and cookie. The host drives the lifecycle: activate, refresh and pause, then awaitReturn
 * followed by returnKept, returnFailed or finishReturn.
 */
package com.evrilio.preview;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.PathInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One promotions view per route: overview (C44, my applications), listing (C46, promote one of my
 * live product posts), listing-plan (C47, one listing application and its withdrawal), shop (C61,
 * promote my published shop, or one shop application when the entity is a PRM id) and share (C61
 * or C45, my shop's referral link, its QR poster and the sign-ups bound to it).
 *
 * Endpoints. Every 200 reply carries "ok": true; error replies may carry "code".
 *   GET  /api/ops/session
 *   GET  /api/ops/promotions?kind=listing|shop&limit=25[&before=PRM-...]
 *        {"ok":true,"applications":[application...],"nextBefore":null|"PRM-..."}
 *   GET  /api/ops/promotions/PRM-...   {"ok":true,"application":application}
 *   POST /api/ops/promotions
 *        {"kind":"listing"|"shop","targetId":"post-..."|"SHP-...","purpose":"...","details":"...","requestId":"uuid"}
 *        {"ok":true,"application":application} with status "submitted"
 *   PUT  /api/ops/promotions/PRM-...   {"action":"withdraw","expectedVersion":n,"requestId":"uuid"}
 *        {"ok":true,"application":application} with status "withdrawn"
 *   GET  /api/ops/plaza/posts?status=live&limit=50[&before=post-...]   my posts (Candidates)
 *   GET  /api/ops/shops/self   my shop (NativeShopOwnerData.Snapshot)
 *   GET  /api/ops/referrals/self[?before=RFB-...]   my shop's link and bindings (Referrals)
 *   POST /api/ops/referrals/self
 *        {"action":"create"|"rotate"|"disable","expectedVersion":n,"requestId":"uuid"}
 *        the new Referrals snapshot; n is the link version, 0 while there is no link
 * The application, Candidates and Referrals shapes are the ones NativePromotionsData parses. Every
 * request sends the cookie and, once signed in, X-No1-Account and X-No1-Session. Writes also send
 * Origin and Content-Type: application/json, and a retry sends the same body with the same
 * requestId.
 *
 * Returned actions: back, refresh, sign-in, open-view {pageId, targetView, id} (a promotions
 * route), open-posts (my posts) and open-workspace (the seller workspace).
 */
final class NativePromotionsScreen extends FrameLayout implements NativePrimaryPanel {
    /**
     * Host callbacks. state gets the detail from stateDetail() each time the screen publishes;
     * returned gets that detail plus "action" and, for open-view, pageId, targetView and id;
     * chooseQrDestination asks the host to pick a document, which it answers later through
     * qrDestination.
     */
    interface Listener {
        void state(JSONObject detail);

        /**
         * Called once per leave request: back, refresh, sign-in, open-view, open-posts or
         * open-workspace, after the screen has hidden the keyboard and published its state.
         */
        void returned(JSONObject detail);

        /**
         * id is the ExportTicket id that qrDestination must echo; name is the suggested file name,
         * "no1-shop-qr.png" from saveQr.
         */
        void chooseQrDestination(String id, String name);
    }

    /**
     * Screen data that outlives one screen instance through retain(). It belongs to one account,
     * session and cookie, and is wiped whenever that triple changes.
     */
    static final class Memory {
        /**
         * The owning identity. bind() copies all three from the actor, and matches() compares all
         * three.
         */
        private String account = "";
        private String session = "";
        private String cookie = "";
        /**
         * The overview chip choice, "listing" or "shop". It selects which kind the history rows
         * belong to, and clear() puts it back to "listing".
         */
        private String kind = "listing";
        /**
         * Overview rows in display order, deduplicated by id in keep() and replaced in place when
         * a write receipt names the same application.
         */
        private final List<NativePromotionsData.Application> history = new ArrayList<>();
        /**
         * Cursor for the next history page, or null when the server reported no further page; the
         * Load more control appears only while it is set.
         */
        private String historyNext;
        /**
         * Separates "not read yet" from "read and empty", so paintOverview can show a loading note
         * instead of "No promotion applications yet".
         */
        private boolean historyLoaded;
        /**
         * Live posts offered for a listing promotion, with their own cursor and loaded flag that
         * work like the history ones.
         */
        private final List<NativePromotionsData.Target> targets = new ArrayList<>();
        private String targetsNext;
        private boolean targetsLoaded;
        /**
         * Id of the post chosen in the listing view, or "" when none is chosen; cleared after a
         * listing submission succeeds.
         */
        private String target = "";
        /**
         * Single applications by id, filled by listing-plan and shop-application loads and by
         * write receipts; paintApplication looks up the route entity here.
         */
        private final Map<String, NativePromotionsData.Application> applications = new LinkedHashMap<>();
        /**
         * The owner's shop snapshot from /api/ops/shops/self; paintShop and paintShare show a
         * loading note while it is null.
         */
        private NativeShopOwnerData.Snapshot snapshot;
        /**
         * The promotable shop from shopCandidate, or null when the shop cannot be promoted yet.
         */
        private NativePromotionsData.Target shop;
        /**
         * The latest referral snapshot; its bindings are copied into the bindings list below,
         * which grows page by page.
         */
        private NativePromotionsData.Referrals referrals;
        /**
         * Sign-ups shown in the share view; cleared on a first page, appended on further pages,
         * replaced by a link write receipt.
         */
        private final List<NativePromotionsData.Binding> bindings = new ArrayList<>();
        private String bindingsNext;
        /**
         * Purpose and details typed for a listing and for the shop, kept until a submission
         * succeeds.
         */
        private final String[] listing = {"", ""};
        /**
         * Same layout as listing: index 0 is the purpose, index 1 the details. form() writes into
         * the array on every keystroke.
         */
        private final String[] promotion = {"", ""};
        /**
         * The footer message left by the last finished write, kept here so a screen created later
         * can still show it.
         */
        private String notice = "";
        /**
         * The one write in flight or with an unknown outcome. While it is set, start() refuses new
         * writes and action() refuses to leave.
         */
        private Attempt attempt;
        /**
         * The hook a finished write runs when the screen that started it cannot show the result.
         * Each constructor installs its own, and close() removes it only if it is still its own.
         */
        private Runnable changed;

        /**
         * All three values must match, so a new cookie for the same account is another owner.
         */
        private boolean matches(NativeContactScreen.Identity actor) {
            return actor != null && account.equals(actor.account)
                    && session.equals(actor.session) && cookie.equals(actor.cookie);
        }

        private void clear() {
            // changed is deliberately not reset, so the screen holding this Memory still hears
            // about later writes. A write still running when this clears has its result dropped on
            // arrival, because matches() then fails for its owner.
            account = session = cookie = notice = target = "";
            kind = "listing";
            history.clear();
            historyNext = null;
            historyLoaded = false;
            targets.clear();
            targetsNext = null;
            targetsLoaded = false;
            applications.clear();
            snapshot = null;
            shop = null;
            referrals = null;
            bindings.clear();
            bindingsNext = null;
            // Typed form text belongs to the old identity too, so it is wiped with everything
            // else.
            listing[0] = listing[1] = promotion[0] = promotion[1] = "";
            attempt = null;
        }

        /**
         * Binding the same identity again keeps everything, including a pending attempt. Any
         * other identity starts from empty.
         */
        private void bind(NativeContactScreen.Identity actor) {
            // For a null actor matches() is false, so the fields below would read a null actor;
            // load() only binds a parsed, non-null identity.
            if (!matches(actor)) {
                clear();
                account = actor.account;
                session = actor.session;
                cookie = actor.cookie;
            }
        }
    }

    /**
     * One write. The body gets its requestId once, so every retry of this attempt sends the same
     * bytes. kind is the application kind, or "" for a referral link write; expected is the
     * application id of a withdrawal or the shop id of a link write.
     */
    private static final class Attempt {
        /**
         * The identity that started the write; submit() refuses a retry unless the current actor
         * is the same and Memory still matches it.
         */
        final NativeContactScreen.Identity owner;
        /**
         * action is submit, withdraw, create, rotate or disable. method and path address the
         * endpoint, and body is the serialized request, fixed for the attempt's life.
         */
        final String action, kind, method, path, body, expected;
        /**
         * busy is true from submit() until the result is posted back to the main thread. unknown
         * is true while the last run ended without a certain outcome, which makes paint offer the
         * retry control.
         */
        volatile boolean busy;
        volatile boolean unknown;

        Attempt(NativeContactScreen.Identity owner, String action, String kind, String method, String path,
                JSONObject body, String expected) throws JSONException {
            this.owner = owner;
            this.action = action;
            this.kind = kind;
            this.method = method;
            this.path = path;
            // The body is reparsed from its text, so the requestId goes into a copy and the
            // caller's object is left unchanged. Storing the result as a String means every retry
            // sends byte-for-byte the same request.
            this.body = new JSONObject(body.toString()).put("requestId", UUID.randomUUID().toString()).toString();
            this.expected = expected;
        }
    }

    /**
     * Ties a pending save-destination request to the account and the exact link it was made for.
     * qrDestination() ignores replies that carry any other id.
     */
    private static final class ExportTicket {
        /**
         * A fresh random id per ticket, so an answer meant for an earlier save dialog never
         * matches this one.
         */
        final String id = UUID.randomUUID().toString();
        final NativeContactScreen.Identity owner;
        /**
         * shop and code record the link at the moment Save was pressed; the export later compares
         * them with a fresh read, and name is drawn on the poster.
         */
        final String shop, name, code;

        ExportTicket(NativeContactScreen.Identity owner, String shop, String name, String code) {
            this.owner = owner;
            this.shop = shop;
            this.name = name;
            this.code = code;
        }
    }

    /**
     * What one load read for the current view. Only the fields of that view are set.
     */
    private static final class Loaded {
        /**
         * A load fills only the fields of its view. keep() tests each for null, so the untouched
         * ones leave Memory alone.
         */
        NativePromotionsData.Applications history;
        NativePromotionsData.Candidates targets;
        NativePromotionsData.Application application;
        NativeShopOwnerData.Snapshot snapshot;
        NativePromotionsData.Target shop;
        NativePromotionsData.Referrals referrals;
    }

    /**
     * An HTTP error with its status and the server's "code", or "" when the reply had none or was
     * not JSON. It extends IOException, so every catch names Failure before IOException to tell
     * the two apart.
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
     * Which view and entity this screen shows, plus its language and theme flags; the host reads
     * it too.
     */
    final NativePromotionsRoute route;
    private final Activity activity;
    private final Uri origin;
    private final Listener listener;
    private final Memory memory;
    private final Typeface font;
    /**
     * A light or dark palette chosen once from route.light; paint and the helpers below draw with
     * these fields.
     */
    private final int background;
    private final int strong;
    private final int muted;
    private final int line;
    private final int positive;
    private final int warning;
    private final int negative;
    private final int yellow = Color.rgb(252, 213, 53);
    /**
     * Holds head, scroll and footer. Its translation follows a swipe-back drag, and finishReturn
     * folds that translation into the container's own.
     */
    private final DragPage page;
    private final LinearLayout head;
    private final ScrollView scroll;
    private final LinearLayout body;
    private final LinearLayout footer;
    private final TextView feedback;
    private final TextView retry;
    /**
     * Focus key to view. restorePosition refocuses from here, and paint drops every key except
     * back and refresh, which live in the head and are not rebuilt.
     */
    private final Map<String, View> controls = new LinkedHashMap<>();
    /**
     * Reads (loads and QR exports) run one at a time on one thread, writes on another, so a
     * write is never queued behind a slow read.
     */
    private final ExecutorService reads = Executors.newSingleThreadExecutor();
    private final ExecutorService writes = Executors.newSingleThreadExecutor();
    /**
     * Connections of reads in flight. The read thread adds and removes them while the main thread
     * iterates to disconnect them, hence a concurrent set.
     */
    private final Set<HttpURLConnection> reading = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * The easing curve shared by the slide-off in finishReturn and the spring-back in DragPage.
     */
    private final PathInterpolator easing = new PathInterpolator(0.22f, 0.74f, 0.24f, 1f);
    /**
     * Identity from the last successful session read. It is null before the first load and after
     * clearPrivate; an empty account is a signed-out guest for the current cookie.
     */
    private NativeContactScreen.Identity actor;
    /**
     * Saved state handed in by the host. The first load that finishes applies it if it matches the
     * actor, and clears it either way.
     */
    private NativePromotionsData.State restore;
    /**
     * The save dialog in progress, if any. saveQr opens no second one while it is set, and
     * qrDestination consumes it.
     */
    private ExportTicket exportTicket;
    /**
     * Read from worker threads in json, readBytes and exportCurrent.
     */
    private volatile boolean closed;
    /**
     * foreground goes false in pause and true again in refresh. json, readBytes and exportCurrent
     * read it on worker threads.
     */
    private volatile boolean foreground = true;
    /**
     * Bumped by pause, close, clearPrivate and each new export; an export whose captured value no
     * longer equals it is retired.
     */
    private volatile int exportGeneration;
    /**
     * Set once by activate; before that, load() does nothing.
     */
    private boolean active;
    /**
     * True from the start of a load until its result is handled on the main thread or a newer
     * generation drops it. It blocks a second load and any new write.
     */
    private boolean loading;
    /**
     * True between awaitReturn and returnKept or returnFailed. paint, loads and writes stop, and
     * touches on the scroll view are consumed.
     */
    private boolean returning;
    /**
     * Set when finishReturn starts the slide-off, so no further action is sent during the
     * animation.
     */
    private boolean settling;
    /**
     * True while a saved scroll and focus wait to be applied. The scroll listener ignores events
     * and publishState stays silent, so a half-built layout never overwrites the saved state.
     */
    private boolean restoring;
    /**
     * A back press made during a write, honoured only if the write succeeds.
     */
    private boolean backPending;
    /**
     * Makes the route's post id preselect only on the first targets load of this screen, not after
     * the person picks another post.
     */
    private boolean preselected;
    /**
     * acknowledged means the host reported the page behind as refreshed; ready means the backdrop
     * is transparent, which DragPage requires before a swipe can start.
     */
    private boolean backgroundAcknowledged;
    private boolean backgroundReady;
    /**
     * A main-thread token. Each load captures ++generation, and anything that bumps it (a newer
     * load, a write, pause, awaitReturn, a kind change) makes the older result be ignored.
     */
    private int generation;
    /**
     * The scroll position in dp, published as "scroll". restoreOffset is the saved value waiting
     * for restorePosition.
     */
    private double offset;
    private double restoreOffset;
    /**
     * The key of the last focused or clicked control, published as "focus" and used to refocus
     * after a restore.
     */
    private String focus = "";
    /**
     * Error code from the last first-page load, or "" for none. While it is set, paint shows the
     * error and start() refuses writes.
     */
    private String problem = "";
    /**
     * The write waiting for confirm or cancel: withdraw, rotate or disable, or "" for none.
     */
    private String confirming = "";
    /**
     * Kept as fields so removeCallbacks cancels the very runnable that was posted, and close() can
     * check by identity whether Memory's hook is still this screen's.
     */
    private final Runnable publish = this::publishState;
    private final Runnable memoryChanged = this::memoryUpdated;

    NativePromotionsScreen(Activity activity, Uri origin, NativePromotionsRoute route,
            NativePromotionsData.State restore, Memory memory, Listener listener) {
        super(activity);
        this.activity = activity;
        this.origin = origin;
        this.route = route;
        this.restore = restore;
        this.listener = listener;
        this.memory = memory == null ? new Memory() : memory;
        // The newest screen takes over the hook, so a write finishing later repaints this screen
        // rather than the one it started on.
        this.memory.changed = memoryChanged;
        // View state saving is off for the whole tree; scroll and focus come back through restore
        // and text through Memory.
        setSaveEnabled(false);
        font = Typeface.createFromAsset(activity.getAssets(), "InterVariable.ttf");
        background = Color.parseColor(route.light ? "#ffffff" : "#181a20");
        strong = Color.parseColor(route.light ? "#1e2329" : "#ffffff");
        muted = Color.parseColor(route.light ? "#667080" : "#969eac");
        line = Color.parseColor(route.light ? "#eaecef" : "#303743");
        positive = Color.parseColor(route.light ? "#007a5e" : "#38c99b");
        negative = Color.parseColor(route.light ? "#c83e52" : "#eb7286");
        warning = Color.parseColor(route.light ? "#8a6700" : "#f0bd63");
        setBackgroundColor(background);
        page = new DragPage();
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(background);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, here and in every layout parameter below.
        addView(page, new LayoutParams(-1, -1));

        head = row();
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setMinimumHeight(dp(52));
        head.setPadding(dp(8), dp(3), dp(16), dp(3));
        page.addView(head, new LinearLayout.LayoutParams(-1, -2));
        FrameLayout backWrap = new FrameLayout(activity);
        backWrap.addView(icon("no1_thread_main_back", strong),
                new FrameLayout.LayoutParams(dp(20), dp(20), Gravity.CENTER));
        // Registers the back control under the key "back", one of the two keys paint never
        // removes.
        bind(backWrap, "back", copy("返回", "Back"), this::backAction);
        head.addView(backWrap, new LinearLayout.LayoutParams(dp(44), dp(44)));
        TextView heading = text(title(), 17, 700, strong, 23);
        if (Build.VERSION.SDK_INT >= 28) heading.setAccessibilityHeading(true);
        head.addView(heading, new LinearLayout.LayoutParams(0, -2, 1));
        TextView refresh = button(copy("刷新", "Refresh"), false);
        bind(refresh, "refresh", copy("刷新", "Refresh"), () -> load(""));
        head.addView(refresh, new LinearLayout.LayoutParams(-2, dp(44)));

        scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        // Bounded caps the content column at 480 dp; the gravity below centres it in the scroll
        // view.
        body = new Bounded();
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(16), dp(14), dp(16), dp(24));
        FrameLayout.LayoutParams content = new FrameLayout.LayoutParams(-1, -2);
        content.gravity = Gravity.CENTER_HORIZONTAL;
        scroll.addView(body, content);
        page.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        scroll.setOnScrollChangeListener((view, x, y, oldX, oldY) -> {
            if (restoring) return;
            // The offset is kept in dp, so it survives a density change. Publishing waits until
            // scrolling has been quiet for 120 ms.
            offset = y / (double) getResources().getDisplayMetrics().density;
            removeCallbacks(publish);
            postDelayed(publish, 120);
        });
        scroll.setOnTouchListener((view, event) -> {
            // A finger down ends any pending restore, so the person's own scrolling wins over the
            // saved offset.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                restoring = false;
                this.restore = null;
            }
            // Returning true consumes the touch, so the page cannot be scrolled while it is being
            // handed back.
            return returning;
        });

        footer = column();
        footer.setPadding(dp(16), dp(5), dp(16), dp(10));
        feedback = text("", 13, 400, muted, 20);
        feedback.setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE);
        footer.addView(feedback, new LinearLayout.LayoutParams(-1, -2));
        retry = button(copy("重试", "Retry"), false);
        footer.addView(retry, new LinearLayout.LayoutParams(-1, -2));
        page.addView(footer, new LinearLayout.LayoutParams(-1, -2));

        // With no actor and no problem yet, this first paint shows only the loading note until
        // activate loads.
        paint();
        notice(copy("正在读取推广信息…", "Loading promotions…"), false);
    }

    /**
     * The host keeps this Memory and passes it to the next screen it creates, which then binds it
     * to its own actor.
     */
    public Memory retain() {
        return memory;
    }

    private void memoryUpdated() {
        // A write that finished while another screen held this Memory repaints whichever screen
        // holds it now.
        if (closed || !active || !foreground || returning) return;
        paint();
        // The retry control shows only for an attempt that exists and is not running, which is an
        // unknown outcome left to resend.
        notice(memory.notice, memory.attempt != null && !busy());
    }

    /**
     * Runs once; later calls are ignored, and refresh() handles reloading.
     */
    @Override
    public void activate() {
        if (closed || active) return;
        active = true;
        load("");
    }

    @Override
    public void refresh() {
        // foreground is restored even when the checks below then decline to load, so reads are
        // allowed again.
        foreground = true;
        if (closed || !active || returning || busy()) return;
        load("");
    }

    @Override
    public void pause() {
        foreground = false;
        // Bumping the generations drops any load still running and retires a QR export.
        generation++;
        exportGeneration++;
        loading = false;
        // The host must report a refreshed page again before the backdrop turns transparent, so
        // the backdrop goes back to opaque here.
        backgroundAcknowledged = backgroundReady = false;
        page.animate().cancel();
        page.setTranslationX(0);
        setBackgroundColor(background);
        for (HttpURLConnection connection : reading) connection.disconnect();
        // The host receives the latest scroll and focus before the screen goes to the background.
        publishState();
    }

    @Override
    public void close() {
        if (closed) return;
        closed = true;
        generation++;
        exportGeneration++;
        exportTicket = null;
        removeCallbacks(publish);
        page.animate().cancel();
        animate().cancel();
        for (HttpURLConnection connection : reading) connection.disconnect();
        // Reads are interrupted, while writes only stop taking new tasks. A write in flight still
        // finishes and records its result in the shared Memory.
        reads.shutdownNow();
        writes.shutdown();
        // The callback is only cleared if it is still ours. Another screen may hold this Memory
        // by now.
        if (memory.changed == memoryChanged) memory.changed = null;
        actor = null;
        restore = null;
    }

    @Override
    public void fontScaleChanged() {
        NativeAccountScreen.refreshTextMetrics(this);
        reflow();
    }

    @Override
    public void reflow() {
        int y = scroll.getScrollY();
        page.requestLayout();
        // Reapplied after the relayout, so a text metrics change does not jump the page.
        post(() -> {
            if (!closed) scroll.scrollTo(0, y);
        });
    }

    @Override
    public boolean back() {
        // Always true, so the page never receives the back event from this panel; backAction
        // decides between deferring, cancelling a confirmation and leaving.
        backAction();
        return true;
    }

    private void backAction() {
        if (busy()) {
            // Leaving during a write is deferred and happens after a successful result.
            backPending = true;
            notice(copy("正在提交，请等待本次结果。", "Submitting. Wait for this result before leaving."), false);
            return;
        }
        // With a confirmation open, back only closes it. For example, after Withdraw application
        // was tapped, back returns to the plain withdraw control.
        if (!confirming.isEmpty() && !returning) {
            confirming = "";
            paint();
            return;
        }
        hideKeyboard();
        // While a return is in progress, back becomes "refresh", the one action still allowed
        // then, which asks the page to abandon the hand-off.
        action(returning ? "refresh" : "back", null, null, null);
    }

    @Override
    public void awaitReturn(String reason) {
        // Bumping the generation and disconnecting reads drops any load, so nothing repaints over
        // the hand-off.
        returning = true;
        generation++;
        loading = false;
        for (HttpURLConnection connection : reading) connection.disconnect();
        // Body and head are disabled and the retry control turns into Cancel, which sends
        // "refresh" through action().
        enabled(body, false);
        enabled(head, false);
        notice(copy("正在准备页面…", "Preparing page…"), false);
        retry.setText(copy("取消", "Cancel"));
        retry.setVisibility(VISIBLE);
        // Set after notice(), which would otherwise replace this handler with the default retry.
        retry.setOnClickListener(view -> action("refresh", null, null, null));
    }

    @Override
    public void returnKept() {
        if (closed) return;
        settling = false;
        returning = false;
        backgroundReady = false;
        // Both the container and the page lose any translation left from a drag or slide, so the
        // kept screen sits at rest before it repaints and reloads.
        setTranslationX(0);
        page.setTranslationX(0);
        setBackgroundColor(background);
        enabled(head, true);
        retry.setText(copy("重试", "Retry"));
        paint();
        load("");
    }

    @Override
    public void returnFailed(Runnable retryAction) {
        if (closed) return;
        settling = false;
        returning = false;
        enabled(head, true);
        paint();
        notice(copy("暂时无法打开，请重试。", "Could not open this page. Retry."), true);
        retry.setText(copy("重试", "Retry"));
        // This must follow notice(), which would otherwise reset the handler.
        retry.setOnClickListener(view -> retryAction.run());
    }

    /**
     * The screen slides off to the left when discard is true, to the right otherwise, and complete
     * runs at the end of the animation.
     */
    @Override
    public void finishReturn(boolean discard, Runnable complete) {
        settling = true;
        page.animate().cancel();
        // The page's drag offset moves onto the container, so the slide continues from where the
        // finger let go instead of jumping.
        setTranslationX(getTranslationX() + page.getTranslationX());
        page.setTranslationX(0);
        // With system animations off the duration is 0, so complete still runs at once.
        animate().translationX(discard ? -getWidth() : getWidth())
                .setDuration(ValueAnimator.areAnimatorsEnabled() ? 220 : 0)
                .setInterpolator(easing).withEndAction(complete).start();
    }

    /**
     * Called by the host when the page behind has refreshed; only then may the backdrop turn
     * transparent.
     */
    public void backgroundRefreshed() {
        if (closed) return;
        backgroundAcknowledged = true;
        exposeBackground();
    }

    /**
     * Transparent only with every condition met; any other case turns the backdrop opaque and
     * clears backgroundReady, which also disables the swipe gesture.
     */
    private void exposeBackground() {
        if (backgroundAcknowledged && foreground && !returning && actor != null
                && actor.cookie.equals(cookie()) && memory.attempt == null) {
            backgroundReady = true;
            setBackgroundColor(Color.TRANSPARENT);
        } else {
            backgroundReady = false;
            setBackgroundColor(background);
        }
    }

    /**
     * True only while the pending attempt is actually running; an unknown attempt that waits for a
     * retry is not busy.
     */
    private boolean busy() {
        return memory.attempt != null && memory.attempt.busy;
    }

    /**
     * Drops everything tied to the signed-in account, including the shared Memory, any pending
     * restore and any QR export.
     */
    private void clearPrivate() {
        actor = null;
        // This wipes the shared Memory as well, which another screen may retain later. problem is
        // left alone; each caller sets it.
        memory.clear();
        restore = null;
        restoring = false;
        offset = 0;
        focus = "";
        confirming = "";
        exportTicket = null;
        exportGeneration++;
        backgroundReady = false;
        setBackgroundColor(background);
    }

    /**
     * Loads the current view. more is "" for the first page, or history, targets or bindings to
     * append the next page of that list.
     */
    private void load(String more) {
        // Returns silently in every blocked state, so callers can call it freely; a load already
        // running is never doubled.
        if (closed || returning || !active || !foreground || loading || busy()) return;
        String expected = cookie();
        // If the cookie no longer matches the known actor, private data is wiped before anything
        // is fetched for the new session, and the load starts from the first page.
        boolean changed = actor != null && !actor.cookie.equals(expected);
        if (changed) clearPrivate();
        String part = changed ? "" : more;
        // The cursor matches the list asked for; for example, more = "history" pages with
        // memory.historyNext. A first page uses no cursor.
        String cursor = part.equals("history") ? memory.historyNext : part.equals("targets")
                ? memory.targetsNext : part.equals("bindings") ? memory.bindingsNext : null;
        // A next page needs a cursor and the actor the earlier pages were read for.
        if (!part.isEmpty() && (cursor == null || actor == null || !memory.matches(actor))) return;
        loading = true;
        // The token is captured here and compared with generation when the result arrives.
        int token = ++generation;
        // kind and shop are copied on the main thread, so the worker never reads Memory while the
        // main thread may be changing it.
        String kind = memory.kind;
        String shop = memory.referrals == null ? "" : memory.referrals.shop;
        notice(copy("正在读取推广信息…", "Loading promotions…"), false);
        reads.execute(() -> {
            NativeContactScreen.Identity identity = null;
            Loaded loaded = new Loaded();
            String error = "";
            try {
                // The session is read with an identity that carries only the expected cookie, so
                // no account headers go out, and the reply is parsed against that cookie.
                identity = NativeContactScreen.Identity.parse(json("/api/ops/session", "GET",
                        new NativeContactScreen.Identity("", "", expected, false), null, false), expected);
                // An empty account is a signed-out session; nothing else is read for it.
                if (!identity.account.isEmpty()) {
                    read(identity, kind, cursor, shop, loaded);
                    // The session is checked again after the reads, so data fetched across a
                    // session change is discarded.
                    verify(identity, false);
                }
            } catch (Failure failure) {
                // 401 and 403 mean sign-in; otherwise the server's code is used, or "http_" and
                // the status. For example, a 404 with no code becomes "http_404".
                error = failure.status == 401 || failure.status == 403 ? "sign_in_required"
                        : failure.code.isEmpty() ? "http_" + failure.status : failure.code;
                if (error.equals("sign_in_required")) identity = null;
            } catch (IOException | JSONException exception) {
                error = "unavailable";
            }
            NativeContactScreen.Identity finalIdentity = identity;
            String finalError = error;
            post(() -> {
                // Results are dropped if a later load, a write, a pause or a return bumped
                // generation, or if the cookie changed while the request ran.
                if (closed || returning || !foreground || token != generation) return;
                loading = false;
                // The cookie changed during the request, so the result is thrown away and a fresh
                // load starts; that load sees the actor's cookie differ and clears private data
                // first.
                if (!expected.equals(cookie())) {
                    load("");
                    return;
                }
                if (finalIdentity == null) {
                    // The session could not be read, or it expired.
                    clearPrivate();
                    problem = finalError;
                    paint();
                    notice(errorMessage(problem), !problem.equals("sign_in_required"));
                    publishState();
                    return;
                }
                // sameActor decides whether scroll, focus and an open confirmation survive this
                // load; a different actor starts them from zero.
                boolean sameActor = actor != null && actor.same(finalIdentity);
                if (finalIdentity.account.isEmpty()) {
                    // A signed-out session keeps a guest actor for this cookie, so the backdrop
                    // may still turn transparent.
                    if (!sameActor) clearPrivate();
                    actor = finalIdentity;
                } else {
                    // bind() keeps Memory when the triple is unchanged, so lists, form text and a
                    // pending attempt survive a reload.
                    memory.bind(finalIdentity);
                    actor = finalIdentity;
                }
                if (!sameActor) {
                    offset = 0;
                    focus = "";
                    confirming = "";
                }
                // A saved state applies once, and only if it belongs to the loaded actor.
                if (restore != null) {
                    if (restore.matches(actor)) {
                        focus = restore.focus;
                        restoreOffset = restore.scroll;
                        restoring = true;
                    }
                    restore = null;
                }
                // A failed next page keeps what is shown; only a failed first page replaces the
                // view with the error.
                problem = part.isEmpty() ? finalError : "";
                // Only a successful load for a signed-in actor reaches Memory; a failed next page
                // therefore keeps the rows already shown.
                if (finalError.isEmpty() && !actor.account.isEmpty()) keep(loaded, part);
                paint();
                exposeBackground();
                restorePosition();
                notice(finalError.isEmpty() ? memory.notice : errorMessage(finalError),
                        !finalError.isEmpty() || memory.attempt != null && !busy());
                publishState();
            });
        });
    }

    /**
     * Runs on the read thread with values captured on the main thread. Each view reads only what
     * it shows.
     */
    private void read(NativeContactScreen.Identity identity, String kind, String cursor, String shop,
            Loaded into) throws IOException, JSONException {
        // The overview reads one page of applications of the captured kind. For example, kind
        // "shop" with no cursor requests /api/ops/promotions?kind=shop&limit=25.
        if (route.view.equals("overview")) {
            into.history = new NativePromotionsData.Applications(json("/api/ops/promotions?kind=" + kind
                    + "&limit=25" + (cursor == null ? "" : "&before=" + cursor), "GET", identity, null, false), kind);
        } else if (route.view.equals("listing")) {
            into.targets = new NativePromotionsData.Candidates(json("/api/ops/plaza/posts?status=live&limit=50"
                    + (cursor == null ? "" : "&before=" + cursor), "GET", identity, null, false));
        } else if (route.view.equals("listing-plan")
                || route.view.equals("shop") && NativePromotionsData.applicationId(route.entity)) {
            // The shop view reads a single application when its entity is an application id; the
            // kind passed to the parser follows the view.
            into.application = NativePromotionsData.Application.parse(json("/api/ops/promotions/" + route.entity,
                    "GET", identity, null, false), route.view.equals("shop") ? "shop" : "listing", route.entity);
        } else if (cursor != null) {
            // A further page of sign-ups for the shop whose link is already shown.
            into.referrals = new NativePromotionsData.Referrals(json("/api/ops/referrals/self?before=" + cursor,
                    "GET", identity, null, false), shop);
        } else {
            // Shop and share views without a cursor read the owner's shop; the promotable
            // candidate comes from the same reply.
            JSONObject owner = json("/api/ops/shops/self", "GET", identity, null, false);
            into.snapshot = new NativeShopOwnerData.Snapshot(owner);
            into.shop = NativePromotionsData.shopCandidate(owner);
            // A shop named by the route must be my own shop.
            if (NativePromotionsData.shopId(route.entity)
                    && (into.snapshot.shop == null || !route.entity.equals(into.snapshot.shop.id))) {
                throw new Failure(404, "missing_shop");
            }
            // The share view reads the referral link only when a shop exists; without a shop,
            // keep() drops any old link.
            if (route.view.equals("share") && into.snapshot.shop != null) {
                into.referrals = new NativePromotionsData.Referrals(json("/api/ops/referrals/self", "GET",
                        identity, null, false), into.snapshot.shop.id);
            }
        }
    }

    /**
     * Stores a successful load. A first page replaces its list; a next page appends rows whose
     * ids are new.
     */
    private void keep(Loaded loaded, String more) {
        // Each list follows the same rule. For example, with rows a and b already kept, a next
        // page holding b and c appends only c. A first page clears the list before adding.
        if (loaded.history != null) {
            if (more.isEmpty()) memory.history.clear();
            Set<String> known = new HashSet<>();
            for (NativePromotionsData.Application value : memory.history) known.add(value.id);
            for (NativePromotionsData.Application value : loaded.history.rows) {
                if (known.add(value.id)) memory.history.add(value);
            }
            memory.historyNext = loaded.history.next;
            memory.historyLoaded = true;
        }
        if (loaded.targets != null) {
            if (more.isEmpty()) memory.targets.clear();
            Set<String> known = new HashSet<>();
            for (NativePromotionsData.Target value : memory.targets) known.add(value.id);
            for (NativePromotionsData.Target value : loaded.targets.rows) {
                if (known.add(value.id)) memory.targets.add(value);
            }
            memory.targetsNext = loaded.targets.next;
            memory.targetsLoaded = true;
            // A post named by the route is chosen once, the first time this screen loads.
            if (!preselected && NativePromotionsData.postId(route.entity)) memory.target = route.entity;
            preselected = true;
        }
        if (loaded.application != null) memory.applications.put(loaded.application.id, loaded.application);
        if (loaded.snapshot != null) {
            memory.snapshot = loaded.snapshot;
            memory.shop = loaded.shop;
            // Without a shop there is no link either, so the referral data from an earlier load is
            // dropped.
            if (loaded.snapshot.shop == null) {
                memory.referrals = null;
                memory.bindings.clear();
                memory.bindingsNext = null;
            }
        }
        if (loaded.referrals != null) {
            if (more.isEmpty()) memory.bindings.clear();
            Set<String> known = new HashSet<>();
            for (NativePromotionsData.Binding value : memory.bindings) known.add(value.id);
            for (NativePromotionsData.Binding value : loaded.referrals.bindings) {
                if (known.add(value.id)) memory.bindings.add(value);
            }
            // The snapshot is replaced by the newest page's, while bindings accumulate across
            // pages through the id check above.
            memory.referrals = loaded.referrals;
            memory.bindingsNext = loaded.referrals.next;
        }
    }

    /**
     * Two checks: the local cookie must still match, then the server's session must parse to the
     * same identity. mutation is passed through, so a write's checks still run while the screen is
     * in the background.
     */
    private void verify(NativeContactScreen.Identity expected, boolean mutation) throws IOException, JSONException {
        // This check needs no network, so a changed cookie fails fast.
        if (!expected.cookie.equals(cookie())) throw new Failure(401, "sign_in_required");
        JSONObject session = json("/api/ops/session", "GET",
                new NativeContactScreen.Identity("", "", expected.cookie, false), null, mutation);
        if (!expected.same(NativeContactScreen.Identity.parse(session, expected.cookie))) {
            throw new Failure(401, "sign_in_required");
        }
    }

    /**
     * A new write starts only for a verified actor, with no load, error or other write pending.
     */
    private void start(String action, String kind, String method, String path, JSONObject body, String expected) {
        if (closed || returning || loading || actor == null || actor.account.isEmpty() || !problem.isEmpty()
                || memory.attempt != null || !memory.matches(actor) || !actor.cookie.equals(cookie())) return;
        try {
            // The attempt goes into Memory before anything is sent, so it outlives this screen and
            // blocks other writes until its outcome is known.
            memory.attempt = new Attempt(actor, action, kind, method, path, body, expected);
        } catch (JSONException exception) {
            // The body here is built from plain strings and numbers, so a JSONException is not an
            // expected case and is rethrown unchecked.
            throw new IllegalStateException(exception);
        }
        memory.notice = "";
        confirming = "";
        submit(memory.attempt);
    }

    /**
     * Runs or reruns a write. It is ignored while the attempt is in flight, after close, while
     * returning, or when the current actor no longer owns it, so a retry never goes out under a
     * different identity.
     */
    private void submit(Attempt attempt) {
        if (attempt == null || attempt.busy || closed || returning || actor == null
                || !actor.same(attempt.owner) || !memory.matches(attempt.owner)) return;
        // A load still in flight would overwrite the write's result, so it is dropped.
        generation++;
        loading = false;
        for (HttpURLConnection connection : reading) connection.disconnect();
        // busy is set on the main thread before the task is queued, so a second tap cannot submit
        // the same attempt twice.
        attempt.busy = true;
        // A back press from before this run is forgotten; only one made during the write is
        // honoured.
        backPending = false;
        hideKeyboard();
        exposeBackground();
        paint();
        notice(copy("正在提交…", "Submitting…"), false);
        writes.execute(() -> {
            boolean known = true;
            boolean mightApply = false;
            String error = "";
            NativePromotionsData.Application application = null;
            NativePromotionsData.Referrals referrals = null;
            try {
                verify(attempt.owner, true);
                // Nothing was sent before this point, so any earlier failure has a known outcome.
                mightApply = true;
                // The write carries the owner's cookie and headers; json() checks the cookie again
                // just before the bytes go out.
                JSONObject response = json(attempt.path, attempt.method, attempt.owner, attempt.body, true);
                if (attempt.kind.isEmpty()) {
                    referrals = new NativePromotionsData.Referrals(response, attempt.expected);
                    // Create and rotate must leave an active link; disable must leave none active.
                    boolean live = referrals.link != null && referrals.link.state.equals("active");
                    // For example, a disable whose receipt still shows an active link gives live =
                    // true, which equals the disable test, so the receipt is rejected.
                    if (attempt.action.equals("disable") == live) throw new JSONException("Wrong referral receipt");
                } else {
                    boolean withdraw = attempt.action.equals("withdraw");
                    application = NativePromotionsData.Application.parse(response, attempt.kind,
                            withdraw ? attempt.expected : null);
                    // The receipt must show the status the action produces: "withdrawn" after a
                    // withdrawal, "submitted" after a new application.
                    if (!application.status.equals(withdraw ? "withdrawn" : "submitted")) {
                        throw new JSONException("Wrong application receipt");
                    }
                }
                // A session that changed during the write fails here as a Failure; its result then
                // turns into sign_in_required and clears Memory.
                verify(attempt.owner, true);
            } catch (Failure failure) {
                // After the write may have been sent, only a final client rejection without a
                // receipt is certain. 408, 429 and request_conflict leave the outcome open.
                known = !mightApply || application == null && referrals == null
                        && failure.status >= 400 && failure.status < 500 && failure.status != 408
                        && failure.status != 429 && !failure.code.equals("request_conflict");
                error = failure.status == 401 || failure.status == 403 ? "sign_in_required"
                        : failure.code.isEmpty() ? "http_" + failure.status : failure.code;
            } catch (IOException | JSONException exception) {
                // A transport or parse failure after sending leaves the outcome unknown. The
                // attempt stays in Memory so the same request can be resent.
                known = !mightApply;
                error = "unknown_result";
            }
            // Final copies for the lambda below.
            boolean exact = known;
            String failure = error;
            NativePromotionsData.Application receipt = application;
            NativePromotionsData.Referrals link = referrals;
            // runOnUiThread does not depend on this view being attached, so busy is always reset,
            // even after close.
            activity.runOnUiThread(() -> {
                attempt.busy = false;
                // unknown drives the "Retry the original request" control in paint.
                attempt.unknown = !exact;
                // Memory may belong to another identity by now. The result then belongs to nobody
                // shown and is dropped.
                if (!memory.matches(attempt.owner)) return;
                // Memory is cleared even when this screen is closed, so no later screen shows data
                // of the old session.
                if (!attempt.owner.cookie.equals(cookie()) || failure.equals("sign_in_required")) {
                    memory.clear();
                    if (!closed) {
                        clearPrivate();
                        problem = "sign_in_required";
                        paint();
                        notice(errorMessage(problem), false);
                    }
                    return;
                }
                // Only a certain outcome ends the attempt; an unknown one stays so the same
                // requestId can be resent.
                if (exact) memory.attempt = null;
                if (failure.isEmpty()) {
                    memory.notice = accepted(attempt, receipt, link);
                } else {
                    memory.notice = exact ? errorMessage(failure) : copy(
                            "提交结果尚未确认，请同号重试原请求。",
                            "The result is unknown. Retry the same request.");
                }
                // When this screen cannot show the outcome, the Memory hook lets whichever screen
                // holds it now repaint.
                if (closed || returning || !foreground || actor == null || !actor.same(attempt.owner)) {
                    if (memory.changed != null) memory.changed.run();
                    return;
                }
                paint();
                exposeBackground();
                notice(memory.notice, !exact);
                if (failure.isEmpty() && attempt.action.equals("submit")) {
                    // A new application opens on its own page.
                    backPending = false;
                    open(attempt.kind.equals("listing") ? "C47" : "C61",
                            attempt.kind.equals("listing") ? "listing-plan" : "shop", receipt.id);
                    return;
                }
                // A back press made during the write is honoured only after success. On failure it
                // is dropped, so the user stays to read the error.
                if (failure.isEmpty() && backPending) {
                    backPending = false;
                    backAction();
                    return;
                }
                backPending = false;
                publishState();
                // These codes mean the server holds a newer state, so the view is reloaded.
                if (exact && failure.matches("revision_conflict|invalid_transition|application_pending|http_409")) {
                    load("");
                }
            });
        });
    }

    /**
     * Applies a confirmed write receipt to Memory and returns its notice.
     */
    private String accepted(Attempt attempt, NativePromotionsData.Application receipt,
            NativePromotionsData.Referrals link) {
        // Receipts from application writes land here; link writes come with a null receipt and use
        // the referral path below.
        if (receipt != null) {
            memory.applications.put(receipt.id, receipt);
            // A history row for the same application is replaced in place.
            for (int i = 0; i < memory.history.size(); i++) {
                if (memory.history.get(i).id.equals(receipt.id)) memory.history.set(i, receipt);
            }
            if (attempt.action.equals("withdraw")) return copy("申请已撤回。", "Application withdrawn.");
            // A successful submission empties its form, and for a listing the chosen post as well.
            String[] form = attempt.kind.equals("listing") ? memory.listing : memory.promotion;
            form[0] = form[1] = "";
            if (attempt.kind.equals("listing")) memory.target = "";
            return copy("推广申请已提交。", "Promotion application submitted.");
        }
        // The link receipt replaces both the link and the sign-up list, which restart from the
        // receipt's first page.
        memory.referrals = link;
        memory.bindings.clear();
        memory.bindings.addAll(link.bindings);
        memory.bindingsNext = link.next;
        return copy(attempt.action.equals("create") ? "推荐链接已创建。"
                        : attempt.action.equals("rotate") ? "已更换推荐链接，旧链接失效。" : "推荐链接已停用。",
                attempt.action.equals("create") ? "Referral link created."
                        : attempt.action.equals("rotate") ? "Referral link replaced. The old link no longer works."
                        : "Referral link disabled.");
    }

    /**
     * Validated on the main thread before any write starts. The values are trimmed, so a purpose
     * of only spaces counts as empty.
     */
    private void submitApplication(String kind, String target) {
        String[] form = kind.equals("listing") ? memory.listing : memory.promotion;
        String purpose = form[0].trim(), details = form[1].trim();
        // An empty target covers both "nothing chosen" and a post that is not among the loaded
        // rows (paintListing passes "").
        if (target.isEmpty()) {
            notice(copy("请选择要推广的商品。", "Choose a product to promote."), false);
            return;
        }
        if (purpose.isEmpty() || details.isEmpty()) {
            notice(copy("请填写推广目的和说明。", "Enter a purpose and details."), false);
            return;
        }
        try {
            // expected is "" for a new submission; the receipt is parsed without an expected id.
            start("submit", kind, "POST", "/api/ops/promotions", new JSONObject().put("kind", kind)
                    .put("targetId", target).put("purpose", purpose).put("details", details), "");
        } catch (JSONException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * The application's current version goes along as expectedVersion, and its id is passed so the
     * receipt is checked against it.
     */
    private void withdraw(NativePromotionsData.Application application) {
        try {
            start("withdraw", application.kind, "PUT", "/api/ops/promotions/" + application.id,
                    new JSONObject().put("action", "withdraw").put("expectedVersion", application.version),
                    application.id);
        } catch (JSONException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Sends a link write only when referralAction allows it for the snapshot on screen. The link
     * version is the expected version, 0 while there is no link.
     */
    private void linkAction(String action) {
        NativePromotionsData.Referrals referrals = memory.referrals;
        if (!NativePromotionsData.referralAction(action, referrals)) return;
        try {
            start(action, "", "POST", "/api/ops/referrals/self", new JSONObject().put("action", action)
                    .put("expectedVersion", referrals.version()), referrals.shop);
        } catch (JSONException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Exporting needs a current signed-in actor, an active link, a shop name, no other dialog open
     * and no write pending.
     */
    private void saveQr() {
        NativePromotionsData.Referrals referrals = memory.referrals;
        if (actor == null || actor.account.isEmpty() || !memory.matches(actor) || !actor.cookie.equals(cookie())
                || referrals == null || !referrals.active() || shopName().isEmpty() || exportTicket != null
                || memory.attempt != null) return;
        // The ticket freezes the shop, name and link code of this moment; the export checks them
        // against a fresh read.
        exportTicket = new ExportTicket(actor, referrals.shop, shopName(), referrals.link.code);
        // The host answers through qrDestination with this id.
        listener.chooseQrDestination(exportTicket.id, "no1-shop-qr.png");
    }

    /**
     * Called by the host with the document chosen for the QR poster, or null when none was chosen.
     */
    public void qrDestination(String id, Uri uri) {
        // The ticket is consumed before the other checks, so even an answer that is then ignored
        // cannot be reused.
        ExportTicket ticket = exportTicket;
        if (ticket == null || !ticket.id.equals(id)) return;
        exportTicket = null;
        if (closed || returning || !foreground || actor == null || !actor.same(ticket.owner)) return;
        if (uri == null) {
            notice(copy("已取消保存二维码。", "QR export cancelled."), false);
            return;
        }
        // Bumping the export generation retires any earlier export still running.
        int asset = ++exportGeneration;
        notice(copy("正在核对并保存二维码…", "Checking and saving QR code…"), false);
        reads.execute(() -> {
            String failure = "export_failed";
            boolean loggedOut = false;
            Bitmap image = null;
            try {
                verify(ticket.owner, false);
                // The link is read again, so a link rotated or disabled since the save dialog
                // opened is never written to the file.
                NativePromotionsData.Referrals fresh = new NativePromotionsData.Referrals(json(
                        "/api/ops/referrals/self", "GET", ticket.owner, null, false), ticket.shop);
                if (!fresh.active() || !fresh.link.code.equals(ticket.code)) throw new Failure(409, "referral_changed");
                // Checked before drawing and again before writing, so an export retired in between
                // never touches the file.
                if (!exportCurrent(ticket.owner, asset)) throw new IOException("Retired export");
                // The shop poster carries the shop name, the link's QR code, a prompt and a footer.
                image = NativeShopPoster.bitmap(ticket.name,
                        NativePromotionsData.shareURL(origin.toString(), ticket.shop, ticket.code), route.chinese);
                if (!exportCurrent(ticket.owner, asset)) throw new IOException("Retired export");
                NativeQrCodec.save(activity.getContentResolver(), uri, image);
                // Checked again after writing, so a session lost meanwhile is reported as sign-in
                // rather than success.
                verify(ticket.owner, false);
                failure = "";
            } catch (Failure reason) {
                loggedOut = reason.status == 401 || reason.status == 403;
                failure = reason.code.isEmpty() ? "export_failed" : reason.code;
            } catch (IOException | JSONException | SecurityException | IllegalArgumentException ignored) {
                failure = "export_failed";
            } finally {
                // The poster bitmap is recycled on every path, including failures.
                if (image != null) image.recycle();
            }
            String finalFailure = failure;
            boolean finalLoggedOut = loggedOut;
            post(() -> {
                // Only the newest export for the same cookie, while open and in the foreground,
                // reports its outcome.
                if (!exportCurrent(ticket.owner, asset)) return;
                if (finalLoggedOut) {
                    clearPrivate();
                    problem = "sign_in_required";
                    paint();
                    notice(errorMessage(problem), false);
                } else if (finalFailure.equals("referral_changed")) {
                    notice(errorMessage(finalFailure), false);
                    load("");
                } else {
                    notice(copy(finalFailure.isEmpty() ? "二维码已保存。" : "二维码未能保存，请重试。",
                            finalFailure.isEmpty() ? "QR code saved." : "QR export failed. Try again."), false);
                }
            });
        });
    }

    /**
     * Read on the export thread as well, hence the volatile fields it tests.
     */
    private boolean exportCurrent(NativeContactScreen.Identity owner, int asset) {
        // All four must hold: the same export, an open screen, the foreground and the owner's
        // cookie.
        return asset == exportGeneration && !closed && foreground && owner.cookie.equals(cookie());
    }

    /**
     * Copies only an active link of the current actor; the clipboard gets the same URL the share
     * view shows.
     */
    private void copyLink() {
        NativePromotionsData.Referrals referrals = memory.referrals;
        if (actor == null || !actor.cookie.equals(cookie()) || !memory.matches(actor)
                || referrals == null || !referrals.active()) return;
        ClipboardManager manager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        if (manager == null) {
            notice(copy("复制不可用，可长按链接手动复制。",
                    "Copy is unavailable. Long press the link to copy it manually."), false);
        } else {
            // "NO1" is the clip's label; the text is the share URL built from origin, shop and
            // code.
            manager.setPrimaryClip(ClipData.newPlainText("NO1",
                    NativePromotionsData.shareURL(origin.toString(), referrals.shop, referrals.link.code)));
            notice(copy("已复制推荐链接。", "Referral link copied."), false);
        }
    }

    /**
     * "" when there is no shop; saveQr then refuses to export.
     */
    private String shopName() {
        NativeShopOwnerData.Snapshot snapshot = memory.snapshot;
        if (snapshot == null || snapshot.shop == null) return "";
        // The public name is shown to visitors, so it wins over an unpublished draft name.
        return snapshot.shop.published != null ? snapshot.shop.published.name : snapshot.shop.draft.name;
    }

    /**
     * Rebuilds the whole body from Memory and the screen fields, so every state change is shown by
     * calling it again.
     */
    private void paint() {
        if (closed || returning) return;
        // The position is captured before the rebuild and reapplied after layout, so a repaint
        // does not jump to the top.
        int y = scroll.getScrollY();
        body.removeAllViews();
        // The head's back and refresh controls survive repaint. Only the keys of rebuilt body
        // views are dropped.
        for (String key : new ArrayList<>(controls.keySet())) {
            if (!key.equals("back") && !key.equals("refresh")) controls.remove(key);
        }
        // No actor and no problem means the first load has not finished yet.
        if (actor == null && problem.isEmpty()) {
            note(copy("正在读取推广信息…", "Loading promotions…"));
        } else if (actor == null && !problem.equals("sign_in_required")) {
            // A problem other than sign-in before any actor is known, such as "unavailable",
            // offers a retry.
            note(errorMessage(problem));
            control(copy("重试", "Retry"), "retry", true, () -> load(""));
        } else if (actor == null || actor.account.isEmpty()) {
            // Reached for sign_in_required with no actor, and for a signed-out guest.
            note(copy("登录后查看和提交推广申请。", "Sign in to view and submit promotion applications."));
            control(copy("登录", "Sign in"), "sign-in", true, () -> action("sign-in", null, null, null));
        } else if (!problem.isEmpty()) {
            // A signed-in actor with a failed first page.
            note(errorMessage(problem));
            // A record that is missing or not mine will not appear on a retry.
            if (problem.matches("missing_application|missing_shop|http_404")) {
                control(copy("全部申请", "All applications"), "view:overview", false, () -> open("C44", "overview", ""));
            } else {
                control(copy("重试", "Retry"), "retry", true, () -> load(""));
            }
        } else if (route.view.equals("overview")) {
            // Views without a problem paint from Memory; the branch order mirrors read().
            paintOverview();
        } else if (route.view.equals("listing")) {
            paintListing();
        } else if (route.view.equals("listing-plan")
                || route.view.equals("shop") && NativePromotionsData.applicationId(route.entity)) {
            paintApplication(memory.applications.get(route.entity));
        } else if (route.view.equals("shop")) {
            paintShop();
        } else {
            paintShare();
        }
        if (memory.attempt != null) {
            // Existing body views are disabled first, so the retry control added afterwards stays
            // usable. It is disabled only while the attempt runs.
            enabled(body, false);
            if (memory.attempt.unknown) {
                note(copy("原请求结果尚未确认，原请求号已保留。",
                        "The original request is not confirmed. Its request ID is retained."));
                control(copy("同号重试原请求", "Retry the original request"), "submit", true,
                        () -> submit(memory.attempt));
            }
            if (busy()) enabled(body, false);
        }
        scroll.post(() -> {
            if (!closed && !restoring) scroll.scrollTo(0, y);
        });
    }

    /**
     * The overview offers the other routes, then the application list filtered by kind.
     */
    private void paintOverview() {
        note(copy("提交商品或店铺推广申请，并管理店铺推荐链接。",
                "Apply to promote a product or your shop, and manage your shop's referral link."));
        control(copy("推广商品", "Promote a listing"), "view:listing", true,
                () -> open("C46", "listing", ""));
        control(copy("推广店铺", "Promote my shop"), "view:shop", false,
                () -> open("C61", "shop", ""));
        control(copy("分享与推荐", "Share & referrals"), "view:share", false,
                () -> open("C61", "share", ""));
        section(copy("我的申请", "My applications"));
        LinearLayout kinds = row();
        String[][] choices = {{"listing", copy("商品", "Listings")}, {"shop", copy("店铺", "Shop")}};
        for (String[] choice : choices) {
            boolean selected = memory.kind.equals(choice[0]);
            TextView chip = button(choice[1], selected);
            chip.setSelected(selected);
            // The selected chip ignores a second tap, so it does not clear and reload the list.
            bind(chip, choice[0], choice[1], () -> {
                if (memory.kind.equals(choice[0])) return;
                // The list belongs to one kind, so a new kind starts from its first page. A load
                // still running for the old kind is dropped.
                memory.kind = choice[0];
                memory.history.clear();
                memory.historyNext = null;
                memory.historyLoaded = false;
                generation++;
                loading = false;
                paint();
                publishState();
                load("");
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
            if (kinds.getChildCount() > 0) params.setMarginStart(dp(8));
            kinds.addView(chip, params);
        }
        add(body, kinds, 12);
        // Until the first page of this kind arrives, only the loading note shows.
        if (!memory.historyLoaded) {
            note(copy("正在读取申请…", "Loading applications…"));
            return;
        }
        if (memory.history.isEmpty()) note(copy("暂无推广申请。", "No promotion applications yet."));
        for (NativePromotionsData.Application application : memory.history) {
            LinearLayout item = column();
            item.setPadding(0, dp(10), 0, dp(10));
            LinearLayout top = row();
            top.setGravity(Gravity.CENTER_VERTICAL);
            top.addView(text(application.target.title, 15, 650, strong, 21),
                    new LinearLayout.LayoutParams(0, -2, 1));
            LinearLayout.LayoutParams state = new LinearLayout.LayoutParams(-2, -2);
            state.setMarginStart(dp(10));
            top.addView(text(statusLabel(application.status), 12, 560, statusColor(application.status), 18), state);
            item.addView(top, new LinearLayout.LayoutParams(-1, -2));
            add(item, text(application.purpose, 13, 400, muted, 19), 3);
            add(item, text(copy("更新于 ", "Updated ") + date(application.updated), 12, 400, muted, 18), 3);
            // The row's spoken label is title and status, for example "My shop, Under review".
            String description = application.target.title + ", " + statusLabel(application.status);
            bind(item, "application:" + application.id, description, () -> open(
                    application.kind.equals("listing") ? "C47" : "C61",
                    application.kind.equals("listing") ? "listing-plan" : "shop", application.id));
            add(body, item, 4);
            divider(0);
        }
        // Load more asks for the next page, which load() appends through keep().
        if (memory.historyNext != null) {
            control(copy("加载更多", "Load more"), "more-history", false, () -> load("history"));
        }
    }

    /**
     * Shows the live posts to choose from, the form, and the submit control.
     */
    private void paintListing() {
        note(copy("选择一个已上架的商品，说明推广目的后提交审核。",
                "Choose one of your live products and describe the promotion for review."));
        section(copy("选择商品", "Choose a product"));
        if (!memory.targetsLoaded) {
            note(copy("正在读取商品…", "Loading products…"));
            return;
        }
        // Only when the list is empty and no further page exists; an empty page with a cursor
        // still offers Load more below.
        if (memory.targets.isEmpty() && memory.targetsNext == null) {
            note(copy("暂无可推广的已上架商品。", "You have no live products to promote."));
            control(copy("我的发布", "My posts"), "posts", false, () -> action("open-posts", null, null, null));
            return;
        }
        View chosen = null;
        for (NativePromotionsData.Target target : memory.targets) {
            boolean selected = memory.target.equals(target.id);
            LinearLayout option = row();
            option.setGravity(Gravity.CENTER_VERTICAL);
            option.setPadding(dp(2), dp(8), dp(2), dp(8));
            option.setMinimumHeight(dp(56));
            LinearLayout copyBlock = column();
            copyBlock.addView(text(target.title, 15, 650, strong, 21));
            add(copyBlock, text(target.id, 12, 400, muted, 18), 3);
            LinearLayout.LayoutParams copyParams = new LinearLayout.LayoutParams(0, -2, 1);
            copyParams.setMarginEnd(dp(10));
            option.addView(copyBlock, copyParams);
            // The mark is drawn only; the accessibility state comes from the delegate below.
            option.addView(new RadioMark(selected), new LinearLayout.LayoutParams(dp(22), dp(22)));
            // Every option shares the focus key "target". The chosen one is registered last, so a
            // restored focus lands on it.
            bind(option, "target", target.title, () -> {
                memory.target = target.id;
                paint();
                publishState();
            });
            // Replaces the Button delegate set by bind, so the option is announced as a radio
            // button, checked when it is the chosen post.
            option.setAccessibilityDelegate(new AccessibilityDelegate() {
                public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    info.setClassName("android.widget.RadioButton");
                    info.setCheckable(true);
                    info.setChecked(memory.target.equals(target.id));
                }
            });
            if (selected) chosen = option;
            add(body, option, 0);
            divider(0);
        }
        if (chosen != null) controls.put("target", chosen);
        if (memory.targetsNext != null) {
            control(copy("加载更多商品", "Load more products"), "more-targets", false, () -> load("targets"));
        }
        // A target outside the loaded posts cannot be submitted, since its title is unknown.
        boolean known = false;
        // True when the chosen id is among the loaded rows.
        for (NativePromotionsData.Target target : memory.targets) known |= target.id.equals(memory.target);
        if (!memory.target.isEmpty() && !known) {
            note(copy("所选商品不在已上架商品中。", "The chosen product is not among your live products."));
        }
        form(memory.listing);
        // An unknown target submits as "", which submitApplication answers with "Choose a product
        // to promote".
        String target = known ? memory.target : "";
        control(copy("提交推广申请", "Submit application"), "submit", true,
                () -> submitApplication("listing", target));
    }

    /**
     * Either a notice with a way to the seller workspace, or the promotable shop, its form and
     * links.
     */
    private void paintShop() {
        NativeShopOwnerData.Snapshot snapshot = memory.snapshot;
        if (snapshot == null) {
            note(copy("正在读取店铺…", "Loading shop…"));
            return;
        }
        NativePromotionsData.Target shop = memory.shop;
        if (shop == null) {
            // shopCandidate needs a published shop and an approved provider level.
            note(copy("店铺通过服务商认证并上线后才能申请推广。",
                    "Your shop must be verified and published before it can be promoted."));
            control(copy("进入店主工作台", "Open seller workspace"), "owner", true,
                    () -> action("open-workspace", null, null, null));
            return;
        }
        LinearLayout hero = column();
        add(hero, text(copy("推广店铺", "Shop to promote"), 12, 560, muted, 17), 0);
        TextView name = text(shop.title, 22, 720, strong, 28);
        if (Build.VERSION.SDK_INT >= 28) name.setAccessibilityHeading(true);
        add(hero, name, 5);
        add(hero, text(shop.id, 12, 400, muted, 18), 4);
        add(body, hero, 4);
        form(memory.promotion);
        control(copy("提交推广申请", "Submit application"), "submit", true,
                () -> submitApplication("shop", shop.id));
        // The share route gets this shop's id as its entity, which read() requires to be the
        // owner's shop.
        control(copy("分享与推荐", "Share & referrals"), "share", false, () -> open("C61", "share", shop.id));
        control(copy("全部申请", "All applications"), "view:overview", false, () -> open("C44", "overview", ""));
    }

    /**
     * The inputs write straight into the Memory arrays, so typed text survives a repaint, a reload
     * and a new screen.
     */
    private void form(String[] values) {
        label(copy("推广目的", "Purpose"));
        EditText purpose = input(values[0], 80, false, "purpose");
        purpose.setHint(copy("例如：新品上线", "For example: new product launch"));
        // The watcher is added after setText in input(), so rebuilding the field does not count as
        // an edit.
        purpose.addTextChangedListener(watcher(() -> values[0] = purpose.getText().toString()));
        label(copy("推广说明", "Details"));
        EditText details = input(values[1], 1000, true, "details");
        details.setHint(copy("推广内容、时间和期望效果", "What to promote, when, and the result you expect"));
        details.addTextChangedListener(watcher(() -> values[1] = details.getText().toString()));
    }

    /**
     * The application is looked up by the route entity, so it stays null until that id is loaded
     * or arrives in a receipt.
     */
    private void paintApplication(NativePromotionsData.Application application) {
        if (application == null) {
            note(copy("正在读取申请…", "Loading the application…"));
            return;
        }
        LinearLayout hero = column();
        add(hero, text(application.kind.equals("listing") ? copy("商品推广", "Listing promotion")
                : copy("店铺推广", "Shop promotion"), 12, 560, muted, 17), 0);
        TextView name = text(application.target.title, 22, 720, strong, 28);
        if (Build.VERSION.SDK_INT >= 28) name.setAccessibilityHeading(true);
        add(hero, name, 5);
        add(hero, text(statusLabel(application.status), 14, 620, statusColor(application.status), 20), 6);
        add(body, hero, 4);
        divider(16);
        fact(copy("推广目的", "Purpose"), application.purpose);
        fact(copy("推广说明", "Details"), application.details);
        if (!application.reason.isEmpty()) fact(copy("审核意见", "Review note"), application.reason);
        fact(copy("提交时间", "Submitted"), date(application.created));
        // A negative reviewed time means no review yet, so the row is left out.
        if (application.reviewed >= 0) fact(copy("审核时间", "Reviewed"), date(application.reviewed));
        TextView reference = text(copy("申请编号 ", "Application ID ") + application.id, 12, 400, muted, 18);
        reference.setTextIsSelectable(true);
        add(body, reference, 14);
        // A withdrawal takes two taps: the first opens the confirmation, the second sends. A
        // withdrawn application offers neither.
        if (!application.status.equals("withdrawn")) {
            if (confirming.equals("withdraw")) {
                note(copy("确认撤回此推广申请？撤回后不能恢复。",
                        "Withdraw this promotion application? This cannot be undone."));
                control(copy("确认撤回", "Confirm withdrawal"), "confirm", true, () -> withdraw(application));
                control(copy("取消", "Cancel"), "cancel", false, () -> {
                    confirming = "";
                    paint();
                });
            } else {
                control(copy("撤回申请", "Withdraw application"), "withdraw", false, () -> {
                    confirming = "withdraw";
                    paint();
                });
            }
        }
        control(copy("全部申请", "All applications"), "view:overview", false, () -> open("C44", "overview", ""));
    }

    /**
     * Share shows, in order: a loading or no-shop notice, the shop name, the link with its QR code
     * and controls, the link actions, then the sign-ups.
     */
    private void paintShare() {
        NativeShopOwnerData.Snapshot snapshot = memory.snapshot;
        if (snapshot == null) {
            note(copy("正在读取店铺…", "Loading shop…"));
            return;
        }
        if (snapshot.shop == null) {
            note(copy("创建并上线店铺后即可分享推荐链接。", "Create and publish your shop to share a referral link."));
            control(copy("进入店主工作台", "Open seller workspace"), "owner", true,
                    () -> action("open-workspace", null, null, null));
            return;
        }
        LinearLayout hero = column();
        add(hero, text(copy("我的店铺", "My shop"), 12, 560, muted, 17), 0);
        TextView name = text(shopName(), 22, 720, strong, 28);
        if (Build.VERSION.SDK_INT >= 28) name.setAccessibilityHeading(true);
        add(hero, name, 5);
        add(body, hero, 4);
        NativePromotionsData.Referrals referrals = memory.referrals;
        if (referrals == null) {
            note(copy("正在读取推荐链接…", "Loading the referral link…"));
            return;
        }
        section(copy("推荐链接", "Referral link"));
        // Ineligibility only adds a notice; which link actions appear is decided by referralAction
        // below.
        if (!referrals.eligible) {
            note(copy("店铺上线并通过认证后才能使用推荐链接。",
                    "Referral links are available once your shop is verified and published."));
        }
        if (referrals.link == null) {
            note(copy("尚未创建推荐链接。", "No referral link yet."));
        } else if (!referrals.active()) {
            note(copy("推荐链接已停用。", "The referral link is disabled."));
        } else {
            String url = NativePromotionsData.shareURL(origin.toString(), referrals.shop, referrals.link.code);
            TextView link = text(url, 13, 500, strong, 19);
            link.setTextIsSelectable(true);
            link.setFocusable(true);
            link.setContentDescription(copy("推荐链接 ", "Referral link ") + url);
            link.setOnFocusChangeListener((view, focused) -> {
                if (focused) {
                    focus = "link";
                    publishState();
                }
            });
            controls.put("link", link);
            add(body, link, 10);
            note(copy("版本 ", "Version ") + referrals.link.version + copy(" · 更新于 ", " · Updated ")
                    + date(referrals.link.updated));
            // A QR bitmap that cannot be made leaves a notice in place of the image; the copy and
            // save controls still appear.
            try {
                ImageView qr = new ImageView(activity);
                qr.setImageBitmap(NativeQrCodec.bitmap(url));
                ((BitmapDrawable) qr.getDrawable()).setFilterBitmap(false);
                qr.setScaleType(ImageView.ScaleType.FIT_CENTER);
                qr.setFocusable(true);
                qr.setContentDescription(copy("店铺推荐二维码", "Shop referral QR code"));
                qr.setOnFocusChangeListener((view, focused) -> {
                    if (focused) {
                        focus = "qr";
                        publishState();
                    }
                });
                controls.put("qr", qr);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(168), dp(168));
                params.gravity = Gravity.CENTER_HORIZONTAL;
                params.topMargin = dp(12);
                body.addView(qr, params);
            } catch (IOException ignored) {
                note(copy("二维码图暂不可用，请重试。", "QR image unavailable. Try again."));
            }
            control(copy("复制链接", "Copy link"), "copy-link", false, this::copyLink);
            control(copy("保存二维码", "Save QR code"), "save-qr", false, this::saveQr);
        }
        // Shown when referralAction allows create for this snapshot; create needs no confirmation.
        if (NativePromotionsData.referralAction("create", referrals)) {
            control(copy("创建推荐链接", "Create referral link"), "create-link", true, () -> linkAction("create"));
        }
        // Rotate and disable each take two steps, and both use the keys "confirm" and "cancel"
        // while confirming.
        for (String action : new String[]{"rotate", "disable"}) {
            if (!NativePromotionsData.referralAction(action, referrals)) continue;
            if (confirming.equals(action)) {
                note(copy(action.equals("rotate") ? "更换后旧链接和二维码将失效。" : "停用后链接和二维码将失效。",
                        action.equals("rotate") ? "The old link and QR code will stop working."
                                : "The link and QR code will stop working."));
                control(copy(action.equals("rotate") ? "确认更换" : "确认停用",
                        action.equals("rotate") ? "Confirm replacement" : "Confirm disabling"), "confirm", true,
                        () -> linkAction(action));
                control(copy("取消", "Cancel"), "cancel", false, () -> {
                    confirming = "";
                    paint();
                });
            } else {
                control(copy(action.equals("rotate") ? "更换链接" : "停用链接",
                        action.equals("rotate") ? "Replace link" : "Disable link"),
                        action + "-link", false, () -> {
                            confirming = action;
                            paint();
                        });
            }
        }
        section(copy("通过链接注册", "Sign-ups"));
        if (memory.bindings.isEmpty()) note(copy("暂无通过推荐链接注册的用户。", "No sign-ups through your link yet."));
        for (NativePromotionsData.Binding binding : memory.bindings) {
            LinearLayout item = column();
            item.setPadding(0, dp(8), 0, dp(8));
            item.addView(text(date(binding.at), 14, 600, strong, 20));
            add(item, text(copy("链接版本 ", "Link version ") + binding.version, 12, 400, muted, 18), 3);
            add(body, item, 4);
            divider(0);
        }
        if (memory.bindingsNext != null) {
            control(copy("加载更多", "Load more"), "more-bindings", false, () -> load("bindings"));
        }
    }

    /**
     * The header title follows the route view; any view not named here is treated as share.
     */
    private String title() {
        return route.view.equals("overview") ? copy("我的推广", "Promotion hub")
                : route.view.equals("listing") ? copy("推广商品", "Promote a listing")
                : route.view.equals("listing-plan") ? copy("商品推广申请", "Listing promotion")
                : route.view.equals("shop") ? copy("店铺推广", "Shop promotion")
                : copy("分享与推荐", "Share & referrals");
    }

    /**
     * Statuses other than submitted, accepted and returned read as Withdrawn.
     */
    private String statusLabel(String status) {
        return copy(status.equals("submitted") ? "审核中" : status.equals("accepted") ? "已通过"
                        : status.equals("returned") ? "已退回" : "已撤回",
                status.equals("submitted") ? "Under review" : status.equals("accepted") ? "Accepted"
                        : status.equals("returned") ? "Returned" : "Withdrawn");
    }

    /**
     * Withdrawn and any other status use the muted colour.
     */
    private int statusColor(String status) {
        return status.equals("accepted") ? positive : status.equals("submitted") ? warning
                : status.equals("returned") ? negative : muted;
    }

    /**
     * Maps error codes to text. Codes not listed here, such as "unavailable" or "unknown_result",
     * get the generic retry message.
     */
    private String errorMessage(String code) {
        return copy(code.matches("sign_in_required|http_401|http_403") ? "登录会话已失效，请重新登录。"
                        : code.equals("missing_application") || code.equals("http_404") ? "此推广申请不可查看。"
                        : code.equals("missing_shop") ? "此店铺不属于当前账号。"
                        : code.equals("application_pending") ? "该对象已有审核中的申请，请刷新查看。"
                        : code.equals("revision_conflict") || code.equals("http_409") ? "内容已更新，请刷新后重试。"
                        : code.equals("invalid_transition") ? "此申请当前不能变更。"
                        : code.equals("referral_ineligible") ? "店铺暂时不能使用推荐链接。"
                        : code.equals("referral_changed") ? "推荐链接已变化，请重新保存。"
                        : "暂时无法完成，请重试。",
                code.matches("sign_in_required|http_401|http_403") ? "Your session expired. Sign in again."
                        : code.equals("missing_application") || code.equals("http_404") ? "This promotion application is unavailable."
                        : code.equals("missing_shop") ? "This shop does not belong to this account."
                        : code.equals("application_pending") ? "This target already has an application under review. Refresh to check."
                        : code.equals("revision_conflict") || code.equals("http_409") ? "This record changed. Refresh and try again."
                        : code.equals("invalid_transition") ? "This application can no longer be changed."
                        : code.equals("referral_ineligible") ? "Your shop cannot use referral links right now."
                        : code.equals("referral_changed") ? "The referral link changed. Save it again."
                        : "Something went wrong. Retry.");
    }

    /**
     * Waits until the saved state is taken in, no load is running and the screen has a height; it
     * is called after each load and on each size change, whichever comes last. For example, 120 dp
     * at density 2.5 scrolls to 300 px.
     */
    private void restorePosition() {
        if (!restoring || restore != null || loading || getHeight() == 0) return;
        scroll.post(() -> {
            if (closed || returning || !restoring) return;
            View target = controls.get(focus);
            if (target != null) target.requestFocus();
            scroll.scrollTo(0, (int) Math.round(restoreOffset * getResources().getDisplayMetrics().density));
            restoring = false;
            offset = scroll.getScrollY() / (double) getResources().getDisplayMetrics().density;
            publishState();
        });
    }

    /**
     * A size change can be the first moment the screen has a height, which restorePosition needs.
     */
    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        restorePosition();
    }

    private JSONObject stateDetail() throws JSONException {
        // scroll is formatted with Locale.ROOT, so the decimal separator is always a point; 37.5
        // dp becomes "37.5000".
        return new JSONObject()
                .put("entry", route.entry)
                .put("screen", route.page)
                .put("view", route.view)
                .put("entity", route.entity)
                .put("accountId", actor == null ? "" : actor.account)
                .put("sessionId", actor == null ? "" : actor.session)
                .put("scroll", String.format(Locale.ROOT, "%.4f", offset))
                .put("focus", focus);
    }

    /**
     * Silent while a restore is pending, so the host keeps the saved state until it is applied.
     */
    private void publishState() {
        if (closed || restore != null || restoring) return;
        try {
            listener.state(stateDetail());
        } catch (JSONException exception) {
            throw new IllegalStateException(exception);
        }
    }

    private void open(String pageId, String targetView, String entity) {
        action("open-view", pageId, targetView, entity);
    }

    /**
     * The only path that hands control to the host through returned.
     */
    private void action(String name, String pageId, String targetView, String entity) {
        // While returning, only refresh gets through, which is how Cancel and back ask the page to
        // abandon the hand-off; once settling, nothing does.
        if (closed || settling || returning && !name.equals("refresh")) return;
        // A write not yet confirmed blocks leaving; the retry control shows only when that write
        // is idle.
        if (memory.attempt != null && !name.equals("refresh")) {
            notice(copy("请先确认本次提交结果。", "Confirm the current result before leaving."), !busy());
            return;
        }
        try {
            JSONObject detail = stateDetail().put("action", name);
            if (name.equals("open-view")) {
                // Only a view the promotions route accepts is offered to the page.
                if (!NativePromotionsRoute.target(pageId, targetView, entity)) return;
                detail.put("pageId", pageId).put("targetView", targetView).put("id", entity);
            }
            publishState();
            hideKeyboard();
            listener.returned(detail);
        } catch (JSONException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Sets the footer text and retry visibility.
     */
    private void notice(String value, boolean showRetry) {
        feedback.setText(value);
        // The footer disappears when there is neither text nor a retry control.
        footer.setVisibility(value.isEmpty() && !showRetry ? GONE : VISIBLE);
        retry.setVisibility(showRetry ? VISIBLE : GONE);
        // Every notice resets the retry handler, so callers that need another handler must set it
        // after calling notice(). An unresolved write is resent; otherwise the view reloads.
        retry.setOnClickListener(view -> {
            if (memory.attempt != null) submit(memory.attempt);
            else load("");
        });
    }

    /**
     * Uses this screen's window token, so it does nothing useful once the view is detached.
     */
    private void hideKeyboard() {
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) manager.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    /**
     * Every network call of the screen goes through here; it adds the identity headers, enforces
     * JSON replies and turns error statuses into Failure.
     */
    private JSONObject json(String path, String method, NativeContactScreen.Identity value,
            String body, boolean mutation) throws IOException, JSONException {
        // Reads are refused once the screen is closed or in the background. Writes are not, so a
        // started write can finish. A cookie that differs from the identity's always fails as 401.
        if (!mutation && (closed || !foreground) || value != null && !value.cookie.equals(cookie())) {
            throw new Failure(401, "sign_in_required");
        }
        // A trailing slash on the origin is dropped, so the path's leading slash is not doubled.
        HttpURLConnection connection = (HttpURLConnection) new URL(
                origin.toString().replaceAll("/$", "") + path).openConnection();
        // Only reads are tracked, so pause() and close() can cut them off. Writes run to
        // completion.
        if (!mutation) reading.add(connection);
        try {
            // Redirects are not followed. A redirect reply is then not JSON with a status below
            // 400, so it fails as an IOException.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(8_000);
            connection.setReadTimeout(12_000);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            // The reply is requested uncompressed.
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setRequestProperty("User-Agent", NativePromotionsRoute.USER_AGENT);
            if (value != null) {
                if (!value.cookie.isEmpty()) connection.setRequestProperty("Cookie", value.cookie);
                if (!value.account.isEmpty()) {
                    connection.setRequestProperty("X-No1-Account", value.account);
                    connection.setRequestProperty("X-No1-Session", value.session);
                }
            }
            if (body != null) {
                // A body is sent only for a signed-in identity; otherwise nothing goes out and the
                // call fails as sign-in.
                if (value == null || value.account.isEmpty()) throw new Failure(401, "sign_in_required");
                connection.setRequestProperty("Origin", origin.toString().replaceAll("/$", ""));
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);
                byte[] data = body.getBytes(StandardCharsets.UTF_8);
                // The body length is fixed up front, so the write is streamed without chunking.
                connection.setFixedLengthStreamingMode(data.length);
                // The cookie is checked once more right before the bytes are sent.
                if (!value.cookie.equals(cookie())) throw new Failure(401, "sign_in_required");
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(data);
                }
            }
            // Reading the status sends the request and waits for the reply, within the connect and
            // read timeouts above.
            int status = connection.getResponseCode();
            String type = connection.getContentType();
            // A non-JSON reply never reaches the parser. An error status then becomes a Failure
            // with an empty code.
            if (type == null || !type.toLowerCase(Locale.ROOT).startsWith("application/json")) {
                if (status >= 400) throw new Failure(status, "");
                throw new IOException("Invalid response type");
            }
            // Error statuses are read from the error stream, so the server's code can be extracted
            // from a JSON error body.
            try (InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
                if (input == null) throw new IOException("Missing response");
                JSONObject result = new JSONObject(new String(readBytes(input, 1_048_576, mutation),
                        StandardCharsets.UTF_8));
                // Any status other than 200, including another 2xx, becomes a Failure carrying the
                // reply's code.
                if (status != HttpURLConnection.HTTP_OK) throw new Failure(status, result.optString("code", ""));
                if (value != null && !value.cookie.equals(cookie())) throw new Failure(401, "sign_in_required");
                NativePromotionsData.response(result);
                return result;
            }
        } finally {
            reading.remove(connection);
            connection.disconnect();
        }
    }

    /**
     * Reads at most limit bytes; with 1,048,576 a body one byte longer fails. A read also stops as
     * soon as the screen closes, goes to the background or its thread is interrupted, unless it
     * belongs to a write.
     */
    private byte[] readBytes(InputStream input, int limit, boolean mutation) throws IOException {
        // For example, with the 1,048,576 limit and 4096-byte reads, the read that would take the
        // total past the limit fails before it is kept.
        try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            // The stop conditions are checked after each chunk arrives, so a stalled read ends
            // through a disconnect or the read timeout instead.
            while ((read = input.read(buffer)) != -1) {
                if (!mutation && (closed || !foreground || Thread.currentThread().isInterrupted())
                        || output.size() + read > limit) {
                    throw new IOException("Invalid response size");
                }
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    /**
     * The cookie the WebView holds for the session path; "" when it has none. Every identity check
     * compares against this value.
     */
    private String cookie() {
        String value = CookieManager.getInstance().getCookie(
                origin.buildUpon().path("/api/ops/session").build().toString());
        return value == null ? "" : value;
    }

    /**
     * Medium date with short time, in Simplified Chinese or English to match the route.
     */
    private String date(long milliseconds) {
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT,
                route.chinese ? Locale.SIMPLIFIED_CHINESE : Locale.ENGLISH).format(new Date(milliseconds));
    }

    /**
     * A body button that is registered in controls and placed 12 dp below the previous view.
     */
    private void control(String label, String key, boolean primary, Runnable action) {
        TextView value = button(label, primary);
        bind(value, key, label, action);
        add(body, value, 12);
    }

    /**
     * Makes a view act as one button: focusable, at least 44 dp tall, announced as a Button, and
     * registered under its focus key. Registering a key again replaces the earlier view.
     */
    private void bind(View view, String key, String description, Runnable action) {
        view.setFocusable(true);
        view.setClickable(true);
        view.setMinimumHeight(dp(44));
        view.setContentDescription(description);
        view.setAccessibilityDelegate(new AccessibilityDelegate() {
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName("android.widget.Button");
            }
        });
        view.setOnClickListener(item -> {
            // The back control still acts during a write, so a back press can be deferred.
            if (returning || busy() && !key.equals("back")) return;
            focus = key;
            action.run();
        });
        view.setOnFocusChangeListener((item, focused) -> {
            if (focused) {
                focus = key;
                publishState();
            }
        });
        controls.put(key, view);
        // Children are hidden from accessibility, so a composite row is read as its single
        // description.
        if (view instanceof ViewGroup) hideChildren((ViewGroup) view);
    }

    private void hideChildren(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            child.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            if (child instanceof ViewGroup) hideChildren((ViewGroup) child);
        }
    }

    /**
     * Builds a field, registers it in controls under key and adds it to the body.
     */
    private EditText input(String value, int maximum, boolean multiline, String key) {
        EditText input = new EditText(activity);
        input.setText(value);
        input.setTypeface(font);
        input.setTextSize(16);
        input.setTextColor(strong);
        input.setHintTextColor(muted);
        // Single-line fields capitalise sentences; the multi-line field grows from 4 to 8 lines.
        input.setInputType(InputType.TYPE_CLASS_TEXT
                | (multiline ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : InputType.TYPE_TEXT_FLAG_CAP_SENTENCES));
        input.setSingleLine(!multiline);
        if (multiline) {
            input.setMinLines(4);
            input.setMaxLines(8);
            input.setGravity(Gravity.TOP);
        }
        // The limits are the ones the application parser accepts: 80 for purpose, 1000 for
        // details.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maximum)});
        input.setMinHeight(dp(44));
        input.setPadding(dp(11), dp(9), dp(11), dp(9));
        input.setBackground(shape(background, line, 9));
        // Saving is off so restored view state never overwrites text rebuilt from Memory.
        input.setSaveEnabled(false);
        input.setOnFocusChangeListener((view, focused) -> {
            if (focused) {
                focus = key;
                publishState();
            }
        });
        controls.put(key, input);
        add(body, input, 6);
        return input;
    }

    /**
     * Runs action on every text change; the before and after hooks are unused.
     */
    private TextWatcher watcher(Runnable action) {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence value, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence value, int start, int before, int count) {
                action.run();
            }

            @Override
            public void afterTextChanged(Editable value) {
            }
        };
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
     * A text view with its own line height. From API 28 the exact weight is used; before that, 600
     * or more becomes bold.
     */
    private TextView text(String value, float size, int weight, int color, float lineHeight) {
        NativeAccountScreen.FontText view = new NativeAccountScreen.FontText(activity);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        if (Build.VERSION.SDK_INT >= 28) view.setFallbackLineSpacing(false);
        // Typeface.create with a weight exists only from API 28, hence the bold fallback.
        view.setTypeface(Build.VERSION.SDK_INT >= 28
                ? Typeface.create(font, weight, false)
                : Typeface.create(font, weight >= 600 ? Typeface.BOLD : Typeface.NORMAL));
        view.lineHeight(lineHeight);
        view.setTextDirection(TEXT_DIRECTION_FIRST_STRONG);
        return view;
    }

    /**
     * A rounded button; primary ones are yellow with dark text and a taller minimum of 48 dp.
     */
    private TextView button(String label, boolean primary) {
        TextView value = text(label, 14, 650, primary ? Color.rgb(24, 26, 32) : strong, 20);
        value.setGravity(Gravity.CENTER);
        value.setPadding(dp(14), dp(8), dp(14), dp(8));
        value.setMinHeight(dp(primary ? 48 : 44));
        value.setMinWidth(dp(44));
        // Stroke 0 means no border, so a primary button is a plain yellow pill.
        value.setBackground(shape(primary ? yellow : background, primary ? 0 : line, 99));
        return value;
    }

    /**
     * Empty text adds nothing, so callers can pass an optional message.
     */
    private void note(String value) {
        if (value.isEmpty()) return;
        add(body, text(value, 13, 400, muted, 20), 12);
    }

    /**
     * A section starts with a divider 18 dp down and a heading announced as such from API 28.
     */
    private void section(String value) {
        divider(18);
        TextView view = text(value, 16, 680, strong, 22);
        if (Build.VERSION.SDK_INT >= 28) view.setAccessibilityHeading(true);
        add(body, view, 15);
    }

    private void label(String value) {
        add(body, text(value, 13, 620, strong, 17.6f), 16);
    }

    private void fact(String name, String value) {
        add(body, text(name, 12, 560, muted, 17), 12);
        TextView content = text(value, 14, 400, strong, 21);
        content.setTextIsSelectable(true);
        add(body, content, 3);
    }

    private void divider(int top) {
        View value = new View(activity);
        value.setBackgroundColor(line);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(1));
        params.topMargin = dp(top);
        body.addView(value, params);
    }

    private void add(LinearLayout group, View view, int top) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(top);
        group.addView(view, params);
    }

    /**
     * The icon is looked up by resource name at run time.
     */
    private ImageView icon(String name, int color) {
        ImageView value = new ImageView(activity);
        // getIdentifier returns 0 for a name it does not find.
        int id = getResources().getIdentifier(name, "drawable", activity.getPackageName());
        value.setImageResource(id);
        value.setColorFilter(color);
        value.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        return value;
    }

    /**
     * A filled rounded rectangle, with an optional 1 dp border in the stroke colour.
     */
    private GradientDrawable shape(int color, int stroke, int radius) {
        GradientDrawable value = new GradientDrawable();
        value.setColor(color);
        value.setCornerRadius(dp(radius));
        if (stroke != 0) value.setStroke(dp(1), stroke);
        return value;
    }

    /**
     * Walks the whole tree but only enables or disables clickable views, so plain text keeps its
     * colour.
     */
    private void enabled(View view, boolean value) {
        if (view.isClickable()) view.setEnabled(value);
        if (!(view instanceof ViewGroup)) return;
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) enabled(group.getChildAt(i), value);
    }

    /**
     * Picks the Chinese or English text by route.chinese.
     */
    private String copy(String zh, String en) {
        return route.chinese ? zh : en;
    }

    /**
     * Converts dp to pixels, rounded; 44 dp at density 2.75 gives 121 px.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    // True when the point lands on a clickable view other than the page itself.
    private boolean interactive(View view, float x, float y) {
        if (view != page && (view.isClickable() || view.isLongClickable())) return true;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are tested last to first, so the topmost drawn child is checked first.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                // The point is moved into the child's coordinates, including the parent's scroll.
                float childX = group.getScrollX() + x - child.getLeft();
                float childY = group.getScrollY() + y - child.getTop();
                if (child.getVisibility() == VISIBLE && childX >= 0 && childY >= 0
                        && childX < child.getWidth() && childY < child.getHeight()
                        && interactive(child, childX, childY)) {
                    return true;
                }
            }
        }
        return false;
    }

    // Column capped at 480dp wide; the scroll view's layout params center it on wider screens.
    private final class Bounded extends LinearLayout {
        Bounded() {
            super(activity);
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            // For example, 1200 px available at density 2 gives a width of min(960, 1200) = 960
            // px, in the parent's measure mode.
            super.onMeasure(MeasureSpec.makeMeasureSpec(Math.min(dp(480), MeasureSpec.getSize(widthSpec)),
                    MeasureSpec.getMode(widthSpec)), heightSpec);
        }
    }

    /**
     * A radio mark: an 8 dp ring, filled with a 4 dp dot when selected.
     */
    private final class RadioMark extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final boolean selected;

        RadioMark(boolean selected) {
            super(activity);
            this.selected = selected;
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Radius and stroke follow the density through dp().
            float radius = dp(8);
            float x = getWidth() / 2f, y = getHeight() / 2f;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(1.5f));
            paint.setColor(selected ? yellow : muted);
            canvas.drawCircle(x, y, radius, paint);
            if (selected) {
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(x, y, dp(4), paint);
            }
        }
    }

    /**
     * A swipe right on the page goes back, once the transparent backdrop shows the page beneath.
     */
    private final class DragPage extends LinearLayout {
        /**
         * Raw start point of the gesture; possible means a swipe may still start, dragging means
         * it has started and owns the events.
         */
        float startX, startY;
        boolean dragging, possible;

        DragPage() {
            super(activity);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                animate().cancel();
                startX = event.getRawX();
                startY = event.getRawY();
                dragging = false;
                // A swipe can only start when the transparent backdrop is showing, nothing is
                // pending, and the touch did not land on a control.
                possible = backgroundReady && actor != null && actor.cookie.equals(cookie())
                        && memory.attempt == null && !returning && !settling && foreground
                        && !interactive(this, event.getX(), event.getY());
            } else if (event.getPointerCount() > 1
                    || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                // A second finger or a cancel ends the chance of a swipe for this gesture.
                possible = false;
            } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && possible) {
                float dx = event.getRawX() - startX;
                float dy = Math.abs(event.getRawY() - startY);
                // A move left past 10 dp, or a mostly vertical move past 10 dp, rules out a swipe;
                // a move right of 12 dp at least 1.4 times the vertical starts one. For example,
                // dx 14 and dy 8 gives 14 ≥ 11.2, so it drags.
                if (dx < -dp(10) || dy > dp(10) && dy >= dx) {
                    possible = false;
                } else if (dx >= dp(12) && dx >= dy * 1.4f) {
                    dragging = true;
                    return true;
                }
            }
            return dragging;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (!dragging) return super.onTouchEvent(event);
            // Leftward motion clamps to 0, so the page never moves left of its resting place.
            float dx = Math.max(0, event.getRawX() - startX);
            float dy = Math.abs(event.getRawY() - startY);
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1) {
                // The page follows the finger but no further than its own width.
                setTranslationX(Math.min(getWidth(), dx));
                return true;
            }
            // Other events from a single pointer are consumed while dragging; an up, a cancel or
            // multiple pointers end the drag below.
            if (event.getActionMasked() != MotionEvent.ACTION_UP
                    && event.getActionMasked() != MotionEvent.ACTION_CANCEL
                    && event.getPointerCount() <= 1) return true;
            // A release counts as going back at 68 dp or more, when that is at least 1.5 times the
            // vertical motion. A cancel always springs back.
            boolean commit = event.getActionMasked() == MotionEvent.ACTION_UP
                    && event.getPointerCount() == 1 && dx >= dp(68) && dx >= dy * 1.5f;
            dragging = false;
            possible = false;
            // For example, a release at dx 80 dp and dy 40 dp commits, since 80 ≥ 60. With a
            // confirmation open, backAction only closes it, so the page also springs back.
            if (commit && confirming.isEmpty()) {
                backAction();
            } else {
                if (commit) backAction();
                animate().translationX(0).setDuration(ValueAnimator.areAnimatorsEnabled() ? 190 : 0)
                        .setInterpolator(easing).start();
            }
            return true;
        }
    }
}
