package com.evrilio.preview;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.icu.text.DateIntervalFormat;
import android.icu.util.DateInterval;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.PathInterpolator;
import android.webkit.CookieManager;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.FieldPosition;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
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
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Native home page. Network results come back through post() and are applied on the UI thread; the
 * volatile flags are the ones worker threads also read.
 */
final class NativeHomeScreen extends FrameLayout {
    interface Listener {
        void state(JSONObject detail);

        void returned(JSONObject detail);
    }

    final NativeHomeRoute route;
    private final Activity activity;
    private final Uri origin;
    private final Listener listener;
    private final Typeface font;
    private final int yellow = Color.rgb(252, 213, 53);
    private final int background;
    private final int strong;
    private final int muted;
    private final int line;
    private final LinearLayout page;
    private final FrameLayout avatar;
    private final ImageView avatarGlyph;
    private final TextView avatarText;
    private final TextView noticeBadge;
    private final TextView messageBadge;
    private final ScrollView scroll;
    private final LinearLayout body;
    private final LinearLayout content;
    private final TextView feedback;
    private final LinearLayout footer;
    private final TextView footerText;
    private final TextView retry;
    private final TextView cancel;
    /**
     * Controls by stable id, in insertion order. Used to restore focus by id after a rebuild and
     * to find the focused control.
     */
    private final Map<String, View> controls = new LinkedHashMap<>();
    /**
     * Separate single-thread executors keep session loads, poster downloads and home-content reads
     * from queuing behind each other.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    private final ExecutorService photos = Executors.newSingleThreadExecutor();
    private final ExecutorService homeNetwork = Executors.newSingleThreadExecutor();
    /**
     * Every open connection, so close() can disconnect them from the UI thread.
     */
    private final Set<HttpURLConnection> connections = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private Future<?> homeTask;
    private volatile HttpURLConnection homeConnection;
    /**
     * Advanced for each home read and by every cancel; a read is current only while its captured
     * value still matches.
     */
    private volatile int homeGeneration;
    private boolean homeLoading;
    private Pager pager;
    private HotCarousel hot;
    private NativeContactScreen.Identity actor;
    private NativeHomeData.Home home;
    private NativeHomeData.Event event;
    private NativeHomeData.State restore;
    private FrameLayout providerRotator;
    private long messages;
    private long notices;
    private double offset;
    private int featured;
    /**
     * Advanced for each account load and whenever its results must be discarded.
     */
    private volatile int generation;
    /**
     * Advanced by each posted layout or restore callback and by any touch, so only the latest
     * callback runs.
     */
    private int layoutGeneration;
    /**
     * Starting 30 s in the past lets the first refresh pass its throttle even when elapsedRealtime
     * is near zero.
     */
    private long homeChecked = -30_000;
    private long eventChecked = -30_000;
    /**
     * elapsedRealtime at which home stops being shown.
     */
    private long validUntil;
    private String homePhase = "loading";
    private String painted = "";
    private String eventPainted = "";
    private String focus = "";
    private String hotId = "";
    private String slideId = "";
    private String pendingAction = "";
    private boolean loading;
    private volatile boolean returning;
    private boolean settling;
    private boolean active;
    private volatile boolean closed;
    private volatile boolean covered;
    private boolean foreground = true;
    private boolean restorePending;
    private boolean providerManual;
    private List<JSONObject> rotatingShops = new ArrayList<>();
    private final PathInterpolator easing = new PathInterpolator(.22f, .74f, .24f, 1f);
    private final Runnable stateNotice = this::publishState;
    /**
     * Re-posts itself every 4.5 s only while the screen is open, foregrounded, active and
     * uncovered. Once any of these is false it stays stopped until schedule() runs.
     */
    private final Runnable poll = new Runnable() {
        public void run() {
            if (!closed && foreground && active && !covered) {
                load(false);
                postDelayed(this, 4_500);
            }
        }
    };
    /**
     * Fires at validUntil. It clears the snapshot, shows the loading state and forces a fresh
     * read. It does nothing while covered or returning, and resumeHomeExpiry re-arms it
     * afterwards.
     */
    private final Runnable expiry = () -> {
        if (!closed && !returning && !covered && home != null
                && SystemClock.elapsedRealtime() >= validUntil) {
            home = null;
            homePhase = "loading";
            paintContent();
            load(true);
        }
    };
    /**
     * The rotation runnables always re-post, so they keep ticking while canRotate blocks a move.
     * Only stopTimers ends them.
     */
    private final Runnable rotateHot = new Runnable() {
        @Override
        public void run() {
            if (canRotate(hot) && home != null && home.hot.size() > 1)
                hot.move(1, true);
            postDelayed(this, 4_600);
        }
    };
    private final Runnable rotateHero = new Runnable() {
        @Override
        public void run() {
            if (canRotate(pager) && home != null && home.hero.size() > 1)
                pager.go((pager.index() + 1) % home.hero.size(), true);
            postDelayed(this, 5_500);
        }
    };
    private final Runnable rotateProvider = new Runnable() {
        @Override
        public void run() {
            if (!providerManual && canRotate(providerRotator) && rotatingShops.size() > 1)
                advanceProvider(true);
            postDelayed(this, 6_000);
        }
    };

    NativeHomeScreen(Activity activity, Uri origin, NativeHomeRoute route,
            NativeHomeData.State restore, Listener listener) {
        super(activity);
        this.activity = activity;
        this.origin = origin;
        this.route = route;
        this.restore = restore;
        this.listener = listener;
        this.font = Typeface.createFromAsset(activity.getAssets(), "InterVariable.ttf");
        background = Color.parseColor(route.light ? "#ffffff" : "#181a20");
        strong = Color.parseColor(route.light ? "#1e2329" : "#ffffff");
        muted = Color.parseColor(route.light ? "#667080" : "#969eac");
        line = Color.parseColor(route.light ? "#eaecef" : "#303743");
        setBackgroundColor(background);

        page = new LinearLayout(activity);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(background);
        addView(page, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout top = new BoundedColumn();
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(dp(16), 0, dp(16), 0);
        top.setMinimumHeight(dp(56));
        avatar = new FrameLayout(activity);
        View avatarFill = new View(activity);
        avatarFill.setBackground(shape(
                Color.parseColor(route.light ? "#f5f5f5" : "#262d38"), line, 99));
        avatar.addView(avatarFill, new FrameLayout.LayoutParams(dp(32), dp(32), Gravity.CENTER));
        avatarGlyph = icon("header-user-round", strong, 17);
        avatar.addView(avatarGlyph, new FrameLayout.LayoutParams(dp(17), dp(17), Gravity.CENTER));
        avatarText = text("", 18, 650, strong, 23.4f);
        avatarText.setGravity(Gravity.CENTER);
        avatar.addView(avatarText, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        bind(avatar, "account", copy("打开我的", "Open My account"),
                () -> action("open-account", null));
        top.addView(avatar, new LinearLayout.LayoutParams(dp(48), dp(48)));
        ImageView logo = new ImageView(activity);
        logo.setImageResource(route.light ? R.drawable.no1_brand_light : R.drawable.no1_brand_dark);
        logo.setScaleType(ImageView.ScaleType.FIT_START);
        logo.setContentDescription("NO1");
        LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(
                0, dp(28), 1);
        logoParams.setMarginStart(dp(8));
        top.addView(logo, logoParams);
        FrameLayout visa = iconButton("header-credit-card", "visa",
                copy("Visa 卡钱包", "Visa card wallet"), () -> action("open-visa", null));
        LinearLayout.LayoutParams visaParams = new LinearLayout.LayoutParams(dp(48), dp(48));
        visaParams.setMarginStart(dp(8));
        visaParams.setMarginEnd(-dp(6));
        top.addView(visa, visaParams);
        FrameLayout bell = iconButton("header-bell", "notices",
                copy("平台通知", "Platform notifications"), () -> action("open-notices", null));
        noticeBadge = badge();
        bell.addView(noticeBadge, badgeParams());
        LinearLayout.LayoutParams bellParams = new LinearLayout.LayoutParams(dp(48), dp(48));
        bellParams.setMarginStart(dp(8));
        top.addView(bell, bellParams);
        addBounded(page, top);

        scroll = new ScrollView(activity);
        scroll.setFillViewport(false);
        scroll.setClipToPadding(false);
        scroll.setVerticalScrollBarEnabled(false);
        page.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        body = new BoundedColumn();
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(16), dp(4), dp(16), dp(38));
        FrameLayout.LayoutParams bodyParams = new FrameLayout.LayoutParams(
                -1, ViewGroup.LayoutParams.WRAP_CONTENT);
        bodyParams.gravity = Gravity.CENTER_HORIZONTAL;
        scroll.addView(body, bodyParams);

        LinearLayout searchRow = new LinearLayout(activity);
        searchRow.setGravity(Gravity.CENTER_VERTICAL);
        hot = new HotCarousel();
        hot.setBackground(shape(background, line, 99));
        bind(hot, "hot", copy("搜索资源、店铺或市场",
                "Search resources, shops or markets"), () -> {
            NativeHomeData.Item item = hot.current();
            if (item != null)
                action("open-hot", item.id);
            else
                action("open-search", null);
        });
        searchRow.addView(hot, new LinearLayout.LayoutParams(0, -2, 1));
        FrameLayout search = iconButton("search", "search", copy("搜索", "Search"),
                () -> action("open-search", null));
        search.setBackground(shape(background, line, 99));
        LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(dp(44), dp(44));
        searchParams.setMarginStart(dp(8));
        searchRow.addView(search, searchParams);
        body.addView(searchRow, new LinearLayout.LayoutParams(-1, -2));

        content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        addVertical(body, content, 16, true);
        feedback = text("", 12, 400, muted, 18);
        feedback.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        feedback.setVisibility(GONE);
        addVertical(body, feedback, 12, true);

        footer = new LinearLayout(activity);
        footer.setOrientation(LinearLayout.VERTICAL);
        footer.setPadding(dp(16), dp(8), dp(16), dp(8));
        footerText = text("", 13, 400, muted, 19.5f);
        footerText.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        footer.addView(footerText);
        LinearLayout footerActions = new LinearLayout(activity);
        // Placeholder click; returnFailed sets the real retry action.
        retry = button(copy("重试", "Retry"), false, () -> {});
        // Cancel ends a pending or failed hand-off by sending "refresh", the one action allowed
        // while returning.
        cancel = button(copy("取消", "Cancel"), false, () -> action("refresh", null));
        footerActions.addView(retry);
        LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(
                -2, -2);
        cancelParams.setMarginStart(dp(8));
        footerActions.addView(cancel, cancelParams);
        footer.addView(footerActions);
        footer.setVisibility(GONE);
        page.addView(footer, new LinearLayout.LayoutParams(-1, -2));

        NativeAccountScreen.NavigationBar nav = new NativeAccountScreen.NavigationBar(activity, 480);
        nav.setGravity(Gravity.CENTER_VERTICAL);
        nav.setMinimumHeight(dp(56));
        nav.addView(tab("house", copy("首页", "Home"), null), new LinearLayout.LayoutParams(0, -2, 1));
        nav.addView(tab("compass", copy("发现", "Explore"), "D-tab-0"), new LinearLayout.LayoutParams(0, -2, 1));
        nav.addView(tab("clipboard", copy("广场", "Plaza"), "C36"), new LinearLayout.LayoutParams(0, -2, 1));
        View messageTab = tab("message-circle", copy("消息", "Messages"), "C16");
        // The message tab's badge is found by its "badge" tag.
        messageBadge = messageTab.findViewWithTag("badge");
        nav.addView(messageTab, new LinearLayout.LayoutParams(0, -2, 1));
        nav.addView(tab("wallet-cards", copy("资产", "Assets"), "C58"), new LinearLayout.LayoutParams(0, -2, 1));
        View divider = new View(activity);
        divider.setBackgroundColor(line);
        page.addView(divider, new LinearLayout.LayoutParams(-1, dp(1)));
        addBounded(page, nav);

        scroll.setOnScrollChangeListener((v, x, y, oldX, oldY) -> {
            if (closed || returning || covered || restorePending)
                return;
            // offset is kept in dp so a restore lands on the same content at another density. It
            // is clamped to 0..10,000,000 dp.
            offset = Math.max(0,
                    Math.min(1e7,
                            (double) y / getResources().getDisplayMetrics().density));
            // State is published 120 ms after scrolling stops, not on every frame.
            removeCallbacks(stateNotice);
            postDelayed(stateNotice, 120);
        });
        // Any touch on the list cancels a pending restore. Advancing layoutGeneration invalidates
        // restore callbacks already posted.
        scroll.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                restorePending = false;
                layoutGeneration++;
            }
            return false;
        });
        paintContent();
    }

    /**
     * Runs only once per screen.
     */
    void activate() {
        if (closed || active)
            return;
        active = true;
        load(true);
        schedule();
    }

    /**
     * foreground is set first, so a covered or inactive screen is still marked visible for later
     * schedule calls.
     */
    void refresh() {
        foreground = true;
        if (closed || !active || covered)
            return;
        refreshHomeContent(true);
        load(false);
        schedule();
    }

    /**
     * Backgrounding cancels the home read and timers but keeps the data; refresh() resumes.
     */
    void pause() {
        foreground = false;
        cancelHomeRead();
        removeCallbacks(expiry);
        stopTimers();
        publishState();
    }

    /**
     * A second call returns at once. Advancing both generations makes queued posts give up.
     * shutdownNow interrupts the executors, and open sockets are disconnected so blocked reads
     * return.
     */
    void close() {
        if (closed)
            return;
        closed = true;
        generation++;
        layoutGeneration++;
        cancelHomeRead();
        stopTimers();
        removeCallbacks(stateNotice);
        removeCallbacks(expiry);
        homeNetwork.shutdownNow();
        network.shutdownNow();
        photos.shutdownNow();
        for (HttpURLConnection connection : connections)
            connection.disconnect();
        actor = null;
        home = null;
        event = null;
        restore = null;
        page.animate().cancel();
    }

    void fontScaleChanged() {
        NativeAccountScreen.refreshTextMetrics(this);
        reflow();
    }

    /**
     * Restores the current scroll position after the relayout.
     */
    void reflow() {
        int y = scroll.getScrollY();
        page.requestLayout();
        post(() -> scroll.scrollTo(0, y));
    }

    /**
     * Back is consumed only during a hand-off, where it acts like Cancel.
     */
    boolean back() {
        if (returning) {
            action("refresh", null);
            return true;
        }
        return false;
    }

    private void stopTimers() {
        removeCallbacks(poll);
        removeCallbacks(rotateHot);
        removeCallbacks(rotateHero);
        removeCallbacks(rotateProvider);
    }

    /**
     * Clears all timers first so repeated calls never stack duplicate callbacks.
     */
    private void schedule() {
        stopTimers();
        if (closed || !foreground || !active || returning || covered)
            return;
        postDelayed(poll, 4_500);
        postDelayed(rotateHot, 4_600);
        postDelayed(rotateHero, 5_500);
        postDelayed(rotateProvider, 6_000);
    }

    /**
     * Automatic rotation pauses in any of these cases: the view or a descendant holds input or
     * accessibility focus; it is hovered, pressed, touched or dragged; it is not shown; system
     * animations are off; or less than 45% of its height is on screen. For a 148 dp pager that is
     * about 67 dp.
     */
    private boolean canRotate(View view) {
        if (view == null || returning || covered
                || !foreground || !ValueAnimator.areAnimatorsEnabled()
                || hasFocusWithin(view)
                || view instanceof Pager pagerView && hasFocusWithin(pagerView.dots) || view.isHovered()
                || !view.isShown() || view instanceof Pager pagerView && pagerView.touched
                || view instanceof HotCarousel carouselView && carouselView.dragging)
            return false;
        Rect visible = new Rect();
        return view.getGlobalVisibleRect(visible) && visible.height() >= view.getHeight() * .45f
                && !view.isPressed();
    }

    private boolean hasFocusWithin(View view) {
        if (view == null)
            return false;
        if (view.hasFocus() || view.isAccessibilityFocused())
            return true;
        if (view instanceof ViewGroup group) {
            for (int index = 0; index < group.getChildCount(); index++)
                if (hasFocusWithin(group.getChildAt(index)))
                    return true;
        }
        return false;
    }

    /**
     * Another screen now covers this one. Private data is cleared, reads and timers stop, and the
     * tree is disabled and hidden from accessibility. Nothing in this class clears covered.
     */
    void freezeParent() {
        covered = true;
        generation++;
        cancelHomeRead();
        loading = false;
        returning = false;
        clearPrivate();
        footer.setVisibility(GONE);
        stopTimers();
        removeCallbacks(expiry);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        setDescendantsEnabled(page, false);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // While covered, every touch is consumed here and never reaches children.
        return covered || super.dispatchTouchEvent(event);
    }

    /**
     * First refreshes the public home snapshot. Then, unless a load is running or the screen is
     * closed, covered, returning or backgrounded, it reads the public event and the session with
     * its counts on the network thread. expected captures the advanced generation, and every post
     * below gives up once a later load, freeze, return or close has changed it.
     */
    private void load(boolean force) {
        refreshHomeContent(force);
        if (closed || loading || returning || covered || !foreground)
            return;
        loading = true;
        int expected = ++generation;
        // This cookie is sent with every private request. If the jar holds a different cookie when
        // the result arrives, the result is discarded and private state cleared.
        String cookie = cookie();
        long now = SystemClock.elapsedRealtime();
        // A different cookie means a different session, so the old account's badges and avatar go
        // before the new read starts.
        if (actor != null && !actor.cookie.equals(cookie))
            clearPrivate();
        // Public events are read at most every 15 s unless forced. eventChecked starts at -30_000,
        // so the first load always qualifies, even soon after boot.
        boolean needEvent = force || now - eventChecked >= 15_000;
        if (needEvent)
            eventChecked = now;
        network.execute(() -> {
            NativeHomeData.Event loadedEvent = null;
            boolean eventLoaded = false;
            if (needEvent) {
                try {
                    loadedEvent = NativeHomeData.Event.highlight(
                            json("/api/ops/event-publications/public", null));
                    eventLoaded = true;
                } catch (Exception ignored) {
                    // A stale public event must never replace its last safe value.
                }
            }
            NativeContactScreen.Identity loadedIdentity = null;
            // null keeps the current avatar text and "" clears it.
            String loadedAvatar = null;
            // -1 means no new value, and the UI keeps its previous count. A disabled feature sets
            // 0, which clears the badge.
            long noticeTotal = -1;
            long messageTotal = -1;
            boolean authFailure = false;
            boolean settled = false;
            try {
                JSONObject session = json("/api/ops/session",
                        new NativeContactScreen.Identity("", "", cookie, false));
                NativeContactScreen.Identity identity = NativeContactScreen.Identity
                        .parse(session, cookie);
                loadedIdentity = identity;
                Set<String> features = new HashSet<>();
                // getJSONArray throws when features is missing. That aborts the whole session pass
                // and leaves settled false.
                JSONArray featureList = session.getJSONArray("features");
                for (int index = 0; index < featureList.length(); index++)
                    features.add(NativeHomeData.string(featureList.get(index)));
                if (!features.contains("accountProfile"))
                    loadedAvatar = "";
                if (!features.contains("notifications"))
                    noticeTotal = 0;
                if (!features.contains("chat"))
                    messageTotal = 0;
                // Posted before the counts are read, so the header adopts the verified identity
                // without waiting for them. The post applies the same generation and cookie checks
                // as the final result.
                post(() -> adoptVerifiedIdentity(identity, expected, cookie));
                if (!identity.account.isEmpty()) {
                    if (features.contains("accountProfile")) {
                        try {
                            String avatar = json("/api/ops/account/profile", identity)
                                    .getJSONObject("profile").getString("avatarId");
                            // Only these four avatar ids pass. "default" maps to "", which shows
                            // the user glyph instead of text.
                            if (!avatar.matches("default|orbit|spark|wave"))
                                throw new JSONException("Invalid avatar");
                            loadedAvatar = avatar.equals("orbit") ? "◉"
                                    : avatar.equals("spark") ? "✦"
                                            : avatar.equals("wave") ? "≈" : "";
                        } catch (Failure failure) {
                            // An auth failure in any count read is rethrown to the outer catch, so
                            // the whole result counts as an auth loss. Other failures leave only
                            // that value at its default.
                            if (failure.auth())
                                throw failure;
                        } catch (IOException | JSONException ignored) {
                            // Keep the user identifiable when only profile text cannot be refreshed.
                        }
                    }
                    if (features.contains("notifications")) {
                        try {
                            boolean history = features.contains("notificationHistory");
                            JSONObject notices = json(history
                                    ? "/api/ops/notifications?group=all&limit=25"
                                    : "/api/ops/notifications", identity);
                            noticeTotal = NativeHomeData.integer(notices.get("unreadCount"));
                        } catch (Failure failure) {
                            if (failure.auth())
                                throw failure;
                        } catch (IOException | JSONException ignored) {
                            // Preserve the last verified notice count through transient failure.
                        }
                    }
                    if (features.contains("chat")) {
                        try {
                            JSONObject chat = json("/api/ops/chat/inbox?summary=1", identity);
                            messageTotal = NativeInboxScreen.Summary.parse(chat);
                        } catch (Failure failure) {
                            if (failure.auth())
                                throw failure;
                        } catch (IOException | JSONException ignored) {
                            // Preserve the last verified message count through transient failure.
                        }
                    }
                }
                // The session is read again after the counts. If it no longer names the same
                // identity, the counts may belong to another session, so this is treated as a 401
                // and nothing private is applied.
                JSONObject reloadedSession = json("/api/ops/session",
                        new NativeContactScreen.Identity("", "", cookie, false));
                NativeContactScreen.Identity reloaded = NativeContactScreen.Identity
                        .parse(reloadedSession, cookie);
                if (!reloaded.same(identity))
                    throw new Failure(401);
                loadedIdentity = reloaded;
                settled = true;
            } catch (Exception error) {
                authFailure = error instanceof Failure failure && failure.auth();
            }
            post(new NativeHomeLoadApplyTask(this, expected, needEvent, eventLoaded, loadedEvent,
                    cookie, authFailure, settled, loadedIdentity, loadedAvatar, noticeTotal, messageTotal));
        });
    }

    /** The last step of load on the main thread, run by NativeHomeLoadApplyTask. */
    void applyLoad(int expected, boolean needEvent, boolean eventLoaded,
            NativeHomeData.Event loadedEvent, String cookie, boolean authFailure, boolean settled,
            NativeContactScreen.Identity loadedIdentity, String loadedAvatar, long noticeTotal, long messageTotal) {
        if (closed || expected != generation || covered || returning)
            return;
        loading = false;
        // The event changes only after a successful read. A failed read keeps the previous
        // event, and a successful read that yields null clears it.
        if (needEvent && eventLoaded)
            event = loadedEvent;
        if (!cookie.equals(cookie()) || authFailure) {
            clearPrivate();
        } else {
            if (settled) {
                // A settled identity that differs from the current actor wipes badges and
                // avatar before the new counts are shown.
                boolean sameActor = actor != null && actor.same(loadedIdentity);
                if (!sameActor)
                    clearPrivate();
                actor = loadedIdentity;
                // A session without an account is signed out, so counts are zeroed
                // whatever was read.
                if (loadedIdentity.account.isEmpty()) {
                    avatarText.setText("");
                    notices = 0;
                    messages = 0;
                } else {
                    if (loadedAvatar != null)
                        avatarText.setText(loadedAvatar);
                    if (noticeTotal >= 0)
                        notices = noticeTotal;
                    if (messageTotal >= 0)
                        messages = messageTotal;
                }
                // Restore state is adopted only here and in adoptVerifiedIdentity, once an
                // actor exists to match it against.
                adoptHomeRestore();
            }
        }
        paintBadges();
        paintContent();
        publishState();
    }

    private boolean homeReadCurrent(int generationValue) {
        return !closed && !returning && !covered
                && generationValue == homeGeneration;
    }

    private void adoptVerifiedIdentity(NativeContactScreen.Identity identity, int expected, String cookie) {
        if (closed || expected != generation || returning || covered || !cookie.equals(cookie()))
            return;
        if (actor == null || !actor.same(identity))
            clearPrivate();
        actor = identity;
        adoptHomeRestore();
        normalizeHomeUi();
        paintBadges();
        paintContent();
        publishState();
    }

    /**
     * Retires the in-flight home read: advances homeGeneration, interrupts its task and
     * disconnects its socket. A result that still arrives fails homeReadCurrent and is ignored.
     */
    private void cancelHomeRead() {
        homeGeneration++;
        homeLoading = false;
        if (homeTask != null) {
            homeTask.cancel(true);
            homeTask = null;
        }
        if (homeConnection != null) {
            homeConnection.disconnect();
            homeConnection = null;
        }
    }

    /**
     * Home content has its own executor and generation, so account loads and home reads cancel
     * independently. A held snapshot past validUntil is dropped at once rather than left on
     * screen. Reads are throttled to one per 8 s unless forced.
     */
    private void refreshHomeContent(boolean force) {
        if (closed || returning || covered || !foreground)
            return;
        long now = SystemClock.elapsedRealtime();
        if (home != null && now >= validUntil) {
            home = null;
            homePhase = "loading";
            paintContent();
        }
        if (homeLoading || !force && now - homeChecked < 8_000)
            return;
        homeChecked = now;
        homeLoading = true;
        // expected is checked before the read, between the network steps in json, and again on the
        // UI thread. cancelHomeRead advances homeGeneration to retire it.
        int expected = ++homeGeneration;
        homeTask = homeNetwork.submit(() -> {
            if (!homeReadCurrent(expected))
                return;
            long readStart = SystemClock.elapsedRealtime();
            NativeHomeData.Home loaded = null;
            boolean fresh = false;
            try {
                loaded = new NativeHomeData.Home(json("/api/ops/home-content/public", null,
                        expected));
                fresh = true;
            } catch (Exception ignored) {
                // Preserve the last known snapshot until its freshness interval expires.
            }
            final NativeHomeData.Home finalLoaded = loaded;
            final boolean finalFresh = fresh;
            final long finalReadStart = readStart;
            post(() -> {
                if (!homeReadCurrent(expected))
                    return;
                homeLoading = false;
                homeTask = null;
                applyHomeSnapshot(finalLoaded, finalFresh, finalReadStart);
            });
        });
    }

    private void applyHomeSnapshot(NativeHomeData.Home loaded, boolean fresh, long readStart) {
        if (fresh) {
            // Freshness lasts until the snapshot's next scheduled change, capped at 30 s and
            // counted from when the read started. For example, nextChange - asOf = 12_000 gives
            // validUntil = readStart + 12_000. A negative nextChange means no scheduled change and
            // uses the full 30_000.
            long loadedUntil = loaded.nextChange >= 0
                    ? Math.min(30_000,
                            loaded.nextChange - loaded.asOf)
                    : 30_000;
            validUntil = readStart + loadedUntil;
            // A snapshot that expired while in flight, or whose nextChange is not after asOf, is
            // not shown. homeChecked is reset so the next refresh skips the 8 s throttle.
            home = validUntil <= SystemClock.elapsedRealtime() ? null : loaded;
            homePhase = home == null ? "loading" : "ready";
            if (home == null)
                homeChecked = -30_000;
        } else if (home == null || SystemClock.elapsedRealtime() >= validUntil) {
            home = null;
            homePhase = "unavailable";
        }
        // The expiry timer is re-armed for whatever snapshot is now held, so an older snapshot's
        // timer never fires against a newer one.
        removeCallbacks(expiry);
        if (home != null)
            postDelayed(expiry, Math.max(0,
                    validUntil - SystemClock.elapsedRealtime()));
        adoptHomeRestore();
        normalizeHomeUi();
        paintContent();
        publishState();
    }

    /**
     * Restore state saved for another actor is discarded once the actor is known. For the matching
     * actor it waits for home content and is then applied once.
     */
    private void adoptHomeRestore() {
        if (restore == null || actor == null)
            return;
        if (!restore.matches(actor)) {
            restore = null;
            return;
        }
        if (home == null)
            return;
        NativeHomeData.State state = restore;
        restore = null;
        offset = state.scroll;
        focus = state.focus;
        hotId = state.hot;
        slideId = state.slide;
        featured = state.featured;
        restorePending = true;
        // Clearing painted forces the next paintContent to rebuild with the restored ids.
        painted = "";
        normalizeHomeUi();
    }

    /**
     * Snaps hotId and slideId to items that exist, falling back to the first item. featured is
     * clamped to 0..shops-1 of "featured-1", and becomes 0 without that module.
     */
    private void normalizeHomeUi() {
        if (home == null)
            return;
        hotId = home.hot.isEmpty() ? "" : home.hot.get(find(home.hot, hotId)).id;
        slideId = home.hero.isEmpty() ? "" : home.hero.get(find(home.hero, slideId)).id;
        int maximumFeatured = 0;
        for (NativeHomeData.Item module : home.featured)
            if (module.id.equals("featured-1"))
                maximumFeatured = module.content.optJSONArray("shops").length();
        featured = Math.max(0, Math.min(featured, Math.max(0,
                maximumFeatured - 1)));
    }

    private void normalizeHomeFocus() {
        if (!focus.isEmpty() && !controls.containsKey(focus))
            focus = "";
    }

    private void clearPrivate() {
        actor = null;
        avatarText.setText("");
        messages = 0;
        notices = 0;
        paintBadges();
    }

    private void paintBadges() {
        // The user glyph shows only while no avatar text is set.
        avatarGlyph.setVisibility(avatarText.getText().length() == 0 ? VISIBLE : GONE);
        paintBadge(noticeBadge, notices);
        paintBadge(messageBadge, messages);
        controls.get("notices").setContentDescription(copy("平台通知", "Platform notifications")
                + (notices > 0 ? ", " + notices + copy(" 条未读", " unread") : ""));
        View messageNav = controls.get("nav:C16");
        if (messageNav != null)
            messageNav.setContentDescription(copy("消息", "Messages")
                    + (messages > 0 ? ", " + messages + copy(" 条未读", " unread") : ""));
    }

    /**
     * Counts above 99 show "99+". Zero or below hides the badge.
     */
    private void paintBadge(TextView badge, long count) {
        badge.setText(count > 99 ? "99+" : Long.toString(count));
        badge.setVisibility(count > 0 ? VISIBLE : GONE);
    }

    /**
     * Rebuilds the content column only when the home signature, the phase or the event signature
     * has changed. Otherwise it just revalidates focus and applies a pending restore. A rebuild
     * keeps the focused control, by id, and the scroll offset.
     */
    private void paintContent() {
        String phaseSignature = (home == null ? "" : home.signature) + "|" + homePhase;
        String eventSignature = event == null ? "" : event.signature;
        if (phaseSignature.equals(painted) && eventSignature.equals(eventPainted)) {
            normalizeHomeFocus();
            restorePosition();
            return;
        }
        painted = phaseSignature;
        eventPainted = eventSignature;
        String current = focused();
        if (!current.isEmpty())
            focus = current;
        int oldScroll = scroll.getScrollY();
        content.removeAllViews();
        // Drops controls registered by earlier paints. Header, search and navigation controls are
        // built once in the constructor and stay.
        for (String id : new ArrayList<>(controls.keySet()))
            if (!id.matches("account|visa|notices|hot|search") && !id.startsWith("nav:"))
                controls.remove(id);

        LinearLayout title = new LinearLayout(activity);
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.setMinimumHeight(dp(56));
        LinearLayout heading = new LinearLayout(activity);
        heading.setOrientation(LinearLayout.VERTICAL);
        TextView titleText = text(copy("Web3 资源市场", "Web3 Market"), 22, 750, strong, 27);
        if (Build.VERSION.SDK_INT >= 28) titleText.setAccessibilityHeading(true);
        heading.addView(titleText);
        addVertical(heading, text(copy("一站式链接全球WEB3服务商与用户",
                "One global hub for Web3 providers and users"), 12, 400, muted, 17), 4, true);
        title.addView(heading, new LinearLayout.LayoutParams(0, -2, 1));
        TextView plaza = button(copy("去广场", "Go to Plaza"), true, () -> action("open-demand", null));
        plaza.setTextSize(12);
        plaza.setMinWidth(dp(84));
        plaza.setMinHeight(dp(44));
        bind(plaza, "plaza", plaza.getText().toString(), () -> action("open-demand", null));
        LinearLayout.LayoutParams plazaParams = new LinearLayout.LayoutParams(
                -2, -2);
        plazaParams.setMarginStart(dp(12));
        title.addView(plaza, plazaParams);
        content.addView(title, new LinearLayout.LayoutParams(-1, -2));

        // Re-seats the search carousel on hotId in the new snapshot, or on item 0 when that id is
        // gone.
        hot.replace();
        if (home != null && !home.hero.isEmpty()) {
            addVertical(content, campaigns(), 20, true);
        } else {
            LinearLayout span = new LinearLayout(activity);
            span.setGravity(Gravity.CENTER_VERTICAL);
            span.setOrientation(LinearLayout.VERTICAL);
            TextView empty = text(homePhase.equals("loading")
                    ? copy("正在读取首页内容…", "Loading home content…")
                    : homePhase.equals("unavailable")
                    ? copy("首页内容暂时无法读取。", "Home content is temporarily unavailable.")
                    : copy("暂无专题", "No campaigns yet"), 12, 400, muted, 18);
            empty.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            span.addView(empty);
            LinearLayout recovery = new LinearLayout(activity);
            if (homePhase.equals("unavailable")) {
                TextView retryContent = flat(copy("重试", "Try again"));
                bind(retryContent, "content:retry", retryContent.getText().toString(),
                        () -> load(true));
                recovery.addView(retryContent);
            }
            TextView browse = flat(copy("浏览分类", "Browse categories"));
            bind(browse, "campaign:all", browse.getText().toString(),
                    () -> action("open-categories", null));
            recovery.addView(browse);
            span.addView(recovery);
            addVertical(content, span, 20, true);
        }

        addVertical(content, heading(copy("严选服务商", "Featured providers"), "providers:all",
                () -> action("open-providers", null)), 20, true);
        rotatingShops.clear();
        providerRotator = null;
        if (home != null && !home.featured.isEmpty()) {
            GridLayout grid = new GridLayout(activity);
            grid.setColumnCount(2);
            grid.setRowCount(2);
            FrameLayout[] cells = new FrameLayout[4];
            for (int index = 0; index < cells.length; index++) {
                cells[index] = new FrameLayout(activity);
                cells[index].setMinimumHeight(dp(56));
                GridLayout.LayoutParams cell = new GridLayout.LayoutParams(
                        GridLayout.spec(index / 2),
                        GridLayout.spec(index % 2, 1f));
                cell.width = 0;
                cell.height = -2;
                cell.setGravity(Gravity.FILL);
                if (index % 2 == 0)
                    cell.setMarginEnd(dp(12));
                if (index > 1)
                    cell.topMargin = dp(4);
                grid.addView(cells[index], cell);
            }
            for (NativeHomeData.Item module : home.featured) {
                try {
                    JSONArray shops = module.content.getJSONArray("shops");
                    // The last character of a featured module id picks its grid cell. "featured-1"
                    // fills cell 0 (top left) and "featured-4" fills cell 3 (bottom right).
                    int section = Integer.parseInt(module.id.substring(
                            module.id.length() - 1)) - 1;
                    FrameLayout cell = cells[section];
                    // A module with more than one shop becomes the rotating cell, and featured is
                    // clamped to its shop count.
                    if (shops.length() > 1) {
                        providerRotator = cell;
                        for (int index = 0; index < shops.length(); index++)
                            rotatingShops.add(shops.getJSONObject(index));
                        featured = Math.min(featured, rotatingShops.size() - 1);
                        paintProvider(false);
                    } else {
                        cell.addView(provider(shops.getJSONObject(0)),
                                new FrameLayout.LayoutParams(-1, -2));
                    }
                } catch (JSONException error) {
                    // Malformed home data surfaces as IllegalStateException instead of a partly
                    // painted section.
                    throw new IllegalStateException(error);
                }
            }
            content.addView(grid, new LinearLayout.LayoutParams(-1, -2));
        } else {
            TextView empty = text(homePhase.equals("loading")
                    ? copy("正在读取严选服务商…", "Loading featured providers…")
                    : copy("暂无严选服务商", "No featured providers yet"), 12, 400, muted, 18);
            content.addView(empty);
        }

        if (home != null && !home.onboarding.isEmpty()) {
            try {
                JSONObject module = home.onboarding.get(0).content;
                LinearLayout onboard = new LinearLayout(activity);
                onboard.setGravity(Gravity.CENTER_VERTICAL);
                onboard.setPadding(dp(10), dp(10), dp(10), dp(10));
                onboard.setMinimumHeight(dp(66));
                onboard.setBackground(shape(0, line, 16));
                onboard.addView(icon("provider", strong, 28),
                        new LinearLayout.LayoutParams(dp(38), dp(38)));
                LinearLayout span = new LinearLayout(activity);
                span.setOrientation(LinearLayout.VERTICAL);
                span.addView(text(local(module, "title"), 15, 680, strong, 20));
                addVertical(span, text(local(module, "note"), 12, 400, muted, 16), 2, true);
                LinearLayout.LayoutParams spanParams = new LinearLayout.LayoutParams(
                        0, -2, 1);
                spanParams.setMarginStart(dp(10));
                onboard.addView(span, spanParams);
                TextView apply = text(copy("申请认证", "Apply"), 12, 670, strong, 16);
                apply.setGravity(Gravity.CENTER);
                apply.setPadding(dp(10), dp(4), dp(10), dp(4));
                apply.setMinHeight(dp(32));
                apply.setMinWidth(dp(60));
                apply.setBackground(shape(0, line, 999));
                LinearLayout.LayoutParams szApply = new LinearLayout.LayoutParams(
                        -2, -2);
                szApply.setMarginStart(dp(10));
                onboard.addView(apply, szApply);
                bind(onboard, "providers:onboarding",
                        local(module, "title") + ", " + copy("申请认证", "Apply"),
                        () -> action("open-onboarding", null));
                addVertical(content, onboard, 20, true);
            } catch (JSONException error) {
                throw new IllegalStateException(error);
            }
        }

        addVertical(content, heading(copy("全球 Web3 活动", "Global Web3 Events"),
                "events:all", () -> action("open-events", null)), 20, true);
        if (event != null)
            content.addView(eventRow(event), new LinearLayout.LayoutParams(-1, -2));
        normalizeHomeFocus();
        // The post below runs only if no later paint, restore or touch has advanced
        // layoutGeneration.
        int expected = ++layoutGeneration;
        content.post(() -> {
            if (closed || expected != layoutGeneration)
                return;
            // While a restore is pending, the saved focus and offset win over what was on screen
            // before the rebuild.
            if (!restorePending) {
                View preserved = current.isEmpty() ? null : controls.get(current);
                if (preserved != null && preserved.isShown())
                    preserved.requestFocus();
                scroll.scrollTo(0, oldScroll);
            }
            restorePosition();
        });
    }

    private View campaigns() {
        FrameLayout frame = new FrameLayout(activity);
        frame.setBackground(shape(background,
                Color.parseColor(route.light ? "#dedede" : "#414141"), 20));
        frame.setClipToOutline(true);
        pager = new Pager();
        frame.addView(pager, new FrameLayout.LayoutParams(-1, -2));
        LinearLayout dots = new LinearLayout(activity);
        dots.setGravity(Gravity.CENTER);
        frame.addView(dots, new FrameLayout.LayoutParams(-1, dp(44), Gravity.BOTTOM));
        for (int index = 0; index < home.hero.size(); index++) {
            NativeHomeData.Item slide = home.hero.get(index);
            try {
                LinearLayout part = new LinearLayout(activity);
                part.setGravity(Gravity.CENTER_VERTICAL);
                part.setMinimumHeight(dp(148));
                part.setBackground(campaignGrid());
                part.setPadding(dp(15), dp(12), dp(15), dp(42));
                LinearLayout copyStack = new LinearLayout(activity);
                copyStack.setOrientation(LinearLayout.VERTICAL);
                int heroMuted = Color.parseColor(route.light ? "#535353" : "#b3b3b3");
                int heroStrong = Color.parseColor(route.light ? "#161616" : "#f5f5f5");
                copyStack.addView(text(local(slide.content, "tag"), 11, 675, heroMuted, 14.3f));
                addVertical(copyStack, text(local(slide.content, "title"), 18, 740, heroStrong, 22), 4, true);
                addVertical(copyStack, text(local(slide.content, "note"), 12, 400, heroMuted, 15.6f), 4, true);
                String targetKind = slide.content.getJSONObject("target").getString("kind");
                addVertical(copyStack, text((targetKind.equals("category")
                        ? copy("浏览分类", "Browse category") : copy("查看详情", "View details"))
                        + " →", 12, 675, heroStrong, 15.6f), 4, true);
                part.addView(copyStack, new LinearLayout.LayoutParams(0,
                        -2, 72));
                String artId = slide.content.getString("artId");
                ImageView art = new ImageView(activity);
                art.setImageResource(resource("art_" + artId + (route.light ? "_light" : "")));
                art.setScaleType(ImageView.ScaleType.FIT_CENTER);
                art.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
                LinearLayout.LayoutParams artParams = new LinearLayout.LayoutParams(
                        0, dp(88), 28);
                artParams.setMarginStart(dp(8));
                part.addView(art, artParams);
                bind(part, "campaign:" + slide.id, local(slide.content, "title"),
                        () -> action("open-campaign", slide.id));
                pager.slides.addView(part, new LinearLayout.LayoutParams(0, -1));
                FrameLayout selector = new FrameLayout(activity);
                View mark = new View(activity);
                mark.setTag("mark");
                mark.setBackground(shape(muted, 0, 99));
                selector.addView(mark, new FrameLayout.LayoutParams(dp(4), dp(4), Gravity.CENTER));
                selector.setContentDescription(local(slide.content, "title"));
                accessible(selector);
                int position = index;
                selector.setOnClickListener(view -> pager.go(position, true));
                // With several slides, the first and last dot marks are drawn 18 dp inward inside
                // their 44 dp targets.
                if (home.hero.size() > 1)
                    mark.setTranslationX(dp(index == 0 ? 18 :
                            index == home.hero.size() - 1 ? -18 : 0));
                dots.addView(selector, new LinearLayout.LayoutParams(dp(44), dp(44)));
            } catch (JSONException error) {
                throw new IllegalStateException(error);
            }
        }
        pager.dots = dots;
        // Starts on the saved slide id, or on slide 0 when that id is gone.
        pager.selected = find(home.hero, slideId);
        return frame;
    }

    /**
     * Draws 12 dp grid lines over the right third of the slide, starting at 66% of the width. They
     * fade from transparent at that edge to full colour 38% of the way across. On a 300 px slide
     * the grid starts at 198 px and is opaque from about 237 px.
     */
    private Drawable campaignGrid() {
        return new Drawable() {
            @Override
            public void draw(Canvas canvas) {
                float start = getBounds().width() * .66f;
                float width = getBounds().width();
                int color = Color.parseColor(route.light ? "#efefef" : "#292929");
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setStrokeWidth(dp(1));
                paint.setShader(new LinearGradient(start, 0, start + (width - start) * .38f,
                        0, color & 0x00ffffff, color, Shader.TileMode.CLAMP));
                for (float x = start; x < width; x += dp(12))
                    canvas.drawLine(x, 0, x, getBounds().height(), paint);
                for (int y = 0; y < getBounds().height(); y += dp(12))
                    canvas.drawLine(start, y, width, y, paint);
            }
            @Override
            public void setAlpha(int alpha) {}
            @Override
            public void setColorFilter(ColorFilter filter) {}
            @Override
            public int getOpacity() {
                return PixelFormat.TRANSLUCENT;
            }
        };
    }

    private View provider(JSONObject shop) throws JSONException {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.TOP);
        row.setMinimumHeight(dp(56));
        row.setPadding(0, dp(6), 0, dp(6));
        String category = shop.getString("categoryId");
        String id = shop.getString("id");
        String name = NativeHomeData.shopName(shop, route.chinese);
        FrameLayout mark = new FrameLayout(activity);
        mark.setBackground(shape(background, line, 6));
        mark.addView(icon(categoryIcon(category), strong, 16),
                new FrameLayout.LayoutParams(dp(16), dp(16), Gravity.CENTER));
        row.addView(mark, new LinearLayout.LayoutParams(dp(25), dp(25)));
        LinearLayout copyStack = new LinearLayout(activity);
        copyStack.setOrientation(LinearLayout.VERTICAL);
        copyStack.addView(text(name, 13, 690, strong, 16));
        addVertical(copyStack, text(local(shop, "summary"), 11, 400, muted, 15), 2, true);
        LinearLayout.LayoutParams copyParams = new LinearLayout.LayoutParams(0, -2, 1);
        copyParams.setMarginStart(dp(7));
        row.addView(copyStack, copyParams);
        bind(row, "shop:" + id, name + ", " + local(shop, "summary"), () -> action("open-shop", id));
        row.setOnTouchListener((view, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
                providerManual = true;
            return false;
        });
        return row;
    }

    /**
     * Rebuilds the rotating cell with the shop at featured plus a 44 dp next target in the bottom
     * right corner. When animated, the new row slides in from the right. The old row is kept,
     * disabled and hidden from accessibility, while it slides out left, and is then removed.
     */
    private void paintProvider(boolean animate) {
        if (providerRotator == null || rotatingShops.isEmpty())
            return;
        FrameLayout rotator = providerRotator;
        View oldRow = rotator.getChildCount() > 0 ? rotator.getChildAt(0) : null;
        rotator.removeAllViews();
        try {
            View provider = provider(rotatingShops.get(featured));
            // 44 dp of end padding keeps the row's text clear of the next target.
            provider.setPadding(0, dp(6), dp(44), dp(6));
            rotator.addView(provider, new FrameLayout.LayoutParams(-1, -2));
            TextView status = flat("");
            status.setContentDescription(copy("下一家严选服务商，当前为",
                    "Next featured provider, currently ")
                    + NativeHomeData.shopName(rotatingShops.get(featured), route.chinese));
            status.setCompoundDrawables(null, null, null, null);
            FrameLayout indicator = new FrameLayout(activity);
            LinearLayout marks = new LinearLayout(activity);
            marks.setGravity(Gravity.CENTER);
            for (int index = 0; index < rotatingShops.size(); index++) {
                View mark = new View(activity);
                mark.setBackground(shape(muted, 0, 99));
                LinearLayout.LayoutParams markParams = new LinearLayout.LayoutParams(
                        dp(index == featured ? 9 : 4), dp(4));
                if (index > 0)
                    markParams.setMarginStart(dp(4));
                marks.addView(mark, markParams);
            }
            indicator.addView(marks, new FrameLayout.LayoutParams(-1, -1));
            status.setBackgroundColor(Color.TRANSPARENT);
            FrameLayout.LayoutParams next = new FrameLayout.LayoutParams(
                    dp(44), dp(44), Gravity.BOTTOM | Gravity.RIGHT);
            FrameLayout nextHost = new FrameLayout(activity);
            nextHost.addView(indicator, new FrameLayout.LayoutParams(-1, dp(16), Gravity.BOTTOM));
            bind(nextHost, "providers:next", status.getContentDescription().toString(), () -> {
                providerManual = true;
                advanceProvider(true);
            });
            rotator.addView(nextHost, next);
            // Any touch on the cell sets providerManual. Nothing here clears it, so automatic
            // rotation stops for the rest of this screen's life.
            rotator.setOnTouchListener((view, event) -> {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
                    providerManual = true;
                return false;
            });
            if (animate && ValueAnimator.areAnimatorsEnabled()) {
                provider.setTranslationX(rotator.getWidth());
                provider.animate().translationX(0).setDuration(340)
                        .setInterpolator(new PathInterpolator(.2f, .7f, .25f, 1f)).start();
                if (oldRow != null) {
                    rotator.addView(oldRow, 0, new FrameLayout.LayoutParams(-1, -2));
                    oldRow.setEnabled(false);
                    oldRow.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
                    oldRow.animate().translationX(-rotator.getWidth())
                            .setDuration(340).setInterpolator(easing)
                            .withEndAction(() -> rotator.removeView(oldRow)).start();
                }
            }
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    private void advanceProvider(boolean animate) {
        // Wraps after the last shop: with 3 shops, index 2 advances to 0.
        featured = (featured + 1) % rotatingShops.size();
        paintProvider(animate);
        publishState();
    }

    private View eventRow(NativeHomeData.Event item) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, dp(5), 0, dp(5));
        FrameLayout poster = new FrameLayout(activity);
        poster.setBackground(shape(background, line, 9));
        poster.setClipToOutline(true);
        // item.start is read as yyyy-MM-dd. The month keeps its leading zero and the day drops it,
        // so "03" and "07" show as 03 over 7.
        String day = Integer.toString(Integer.parseInt(item.start.substring(8)));
        TextView fallback = text(item.start.substring(5, 7) + "\n" + day, 18, 700, strong, 23.4f);
        fallback.setGravity(Gravity.CENTER);
        poster.addView(fallback, new FrameLayout.LayoutParams(-1, -1));
        row.addView(poster, new LinearLayout.LayoutParams(0, dp(87), 32));
        LinearLayout eventCopy = new LinearLayout(activity);
        eventCopy.setOrientation(LinearLayout.VERTICAL);
        eventCopy.addView(text(eventDate(item), 12, 640, strong, 16));
        addVertical(eventCopy, text(item.name, 16, 710, strong, 20.8f), 3, true);
        String city;
        // A cityName array, Chinese at index 0 and English at index 1, wins over the built-in
        // names. A missing entry falls back to the raw city id.
        if (item.raw.optJSONArray("cityName") != null)
            city = item.raw.optJSONArray("cityName")
                    .optString(route.chinese ? 0 : 1, item.city);
        else
            city = cityName(item.city);
        String format = copy(item.format.equals("online") ? "线上" :
                item.format.equals("hybrid") ? "线上及线下" : "线下",
                item.format.equals("online") ? "Online" :
                        item.format.equals("hybrid") ? "Hybrid" : "In person");
        JSONArray typeArray = item.raw.optJSONArray("type");
        String section = typeArray == null ? "" : typeArray.optString(route.chinese ? 0 : 1, "");
        String meta = (city.isEmpty() ? format : city + " · " + format) +
                (section.isEmpty() ? "" : " · " + section);
        addVertical(eventCopy, text(meta, 12, 400, muted, 16), 3, true);
        LinearLayout.LayoutParams copyParams = new LinearLayout.LayoutParams(
                0, -2, 68);
        copyParams.setMarginStart(dp(11));
        row.addView(eventCopy, copyParams);
        row.addView(icon("chevron-right", muted, 14),
                new LinearLayout.LayoutParams(dp(16), dp(16)));
        bind(row, "event:" + item.id, eventDate(item) + ", " + item.name + ", " + meta,
                () -> action("open-event", item.id));
        loadPhoto(poster, item);
        return row;
    }

    private String cityName(String city) {
        if (city.equals("london"))
            return copy("伦敦", "London");
        if (city.equals("dubai"))
            return copy("迪拜", "Dubai");
        if (city.equals("oslo"))
            return copy("奥斯陆", "Oslo");
        return city;
    }

    /**
     * Dates are parsed strictly in UTC so the shown day matches the date string in every device
     * zone. The year is shown when the start year differs from the device's current year. In
     * Chinese the end leaves out its year when it matches the start, and its month when both month
     * and year match, e.g. 3月7日至9日.
     */
    private String eventDate(NativeHomeData.Event item) {
        try {
            SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
            parser.setLenient(false);
            parser.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date start = parser.parse(item.start);
            Date end = parser.parse(item.end);
            int startYear = Integer.parseInt(item.start.substring(0, 4));
            int endYear = Integer.parseInt(item.end.substring(0, 4));
            int startMonth = Integer.parseInt(item.start.substring(5, 7));
            int endMonth = Integer.parseInt(item.end.substring(5, 7));
            int startDay = Integer.parseInt(item.start.substring(8));
            int endDay = Integer.parseInt(item.end.substring(8));
            Calendar current = Calendar.getInstance();
            boolean crossesYear = startYear != current.get(Calendar.YEAR);
            if (route.chinese) {
                return (crossesYear ? startYear + "年" : "") + startMonth + "月" + startDay + "日" + (
                        item.start.equals(item.end) ? "" :
                        "至" + (startYear != endYear ? endYear + "年" : "")
                                + (startMonth == endMonth && startYear == endYear ? "" : endMonth + "月")
                                + endDay + "日"
                );
            }
            DateIntervalFormat formatter = DateIntervalFormat.getInstance(
                    crossesYear ? "yMMMd" : "MMMd", Locale.ENGLISH);
            formatter.setTimeZone(android.icu.util.TimeZone.getTimeZone("UTC"));
            return formatter.format(new DateInterval(start.getTime(), end.getTime()),
                    new StringBuffer(), new FieldPosition(0)).toString();
        } catch (ParseException ignored) {
            // Unparseable dates are shown raw, joined by an en dash.
            return item.start + (item.start.equals(item.end) ? "" : "–" + item.end);
        }
    }

    /**
     * Loads the event poster on the photo thread, falling back to a bundled picture for london,
     * oslo or dubai. The frame is tagged with the event signature, so a picture that finishes
     * after the row was rebuilt for another event is dropped.
     */
    private void loadPhoto(FrameLayout frame, NativeHomeData.Event item) {
        String fallback = item.city.matches("london|oslo|dubai")
                ? origin.toString().replaceAll("/$", "") + "/design/assets/home-events/"
                + item.city + ".jpg"
                : "";
        String signature = item.signature;
        frame.setTag(signature);
        photos.execute(() -> {
            Bitmap bitmap = null;
            boolean fromPoster = false;
            for (String source : new String[] { item.poster, fallback }) {
                if (bitmap != null || closed || source.isEmpty())
                    continue;
                HttpURLConnection photo = null;
                try {
                    Uri visualUri = Uri.parse(source);
                    // Plain http is accepted only from the screen's own origin (same scheme, host
                    // and port); every other source must be https. Sources with user info or a
                    // fragment are skipped.
                    boolean sameVisualOrigin = visualUri.getScheme() != null
                            && visualUri.getHost() != null
                            && visualUri.getScheme().equals(origin.getScheme())
                            && visualUri.getHost().equals(origin.getHost())
                            && visualUri.getPort() == origin.getPort();
                    if (!"https".equals(visualUri.getScheme()) && !sameVisualOrigin
                            || visualUri.getUserInfo() != null
                            || visualUri.getFragment() != null)
                        continue;
                    photo = (HttpURLConnection) new URL(source).openConnection();
                    connections.add(photo);
                    // Redirects are not followed, so a redirect counts as a non-200 response and
                    // the loop moves to the next source.
                    photo.setInstanceFollowRedirects(false);
                    photo.setConnectTimeout(7_500);
                    photo.setReadTimeout(7_500);
                    int status = photo.getResponseCode();
                    String type = photo.getContentType();
                    if (status == 200 && type != null && type.startsWith("image/")) {
                        // Encoded images over 4_194_304 bytes (4 MiB) are rejected before
                        // decoding.
                        byte[] encoded = readBytes(photo.getInputStream(), 4_194_304);
                        BitmapFactory.Options bounds = new BitmapFactory.Options();
                        bounds.inJustDecodeBounds = true;
                        BitmapFactory.decodeByteArray(encoded, 0, encoded.length, bounds);
                        // Only the bounds are decoded first. Images with no size, or with either
                        // side above 8_192 px, are skipped.
                        if (bounds.outWidth > 0 && bounds.outHeight > 0
                                && bounds.outWidth <= 8_192 && bounds.outHeight <= 8_192) {
                            BitmapFactory.Options sampled = new BitmapFactory.Options();
                            sampled.inSampleSize = 1;
                            // Doubles the sample size until both sides fit in 1_024 px. For 3_000
                            // × 2_000 it goes 1, 2, 4 and decodes at 750 × 500.
                            while (bounds.outWidth / sampled.inSampleSize > 1_024
                                    || bounds.outHeight / sampled.inSampleSize > 1_024)
                                sampled.inSampleSize *= 2;
                            bitmap = BitmapFactory.decodeByteArray(
                                    encoded, 0, encoded.length, sampled);
                            fromPoster = source.equals(item.poster);
                        }
                    }
                } catch (Exception ignored) {
                    // Fall back to the stable text poster below.
                } finally {
                    if (photo != null) {
                        connections.remove(photo);
                        photo.disconnect();
                    }
                }
            }
            // Posters and the dubai picture are shown whole with FIT_CENTER. Other city pictures
            // fill the frame with CENTER_CROP.
            boolean explicitFallback = fromPoster || item.city.equals("dubai");
            Bitmap image = bitmap;
            boolean needsFallback = explicitFallback;
            post(() -> {
                // A bitmap that will not be shown is recycled at once.
                if (closed || !signature.equals(frame.getTag()) || !frame.isAttachedToWindow()) {
                    if (image != null)
                        image.recycle();
                    return;
                }
                if (image != null) {
                    ImageView photoView = new ImageView(activity);
                    photoView.setImageBitmap(image);
                    photoView.setScaleType(needsFallback ? ImageView.ScaleType.FIT_CENTER
                            : ImageView.ScaleType.CENTER_CROP);
                    photoView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
                    frame.addView(photoView, new FrameLayout.LayoutParams(-1, -1));
                }
            });
        });
    }

    private View heading(String label, String id, Runnable open) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(dp(44));
        TextView title = text(label, 19, 740, strong, 24);
        if (Build.VERSION.SDK_INT >= 28) title.setAccessibilityHeading(true);
        row.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout link = new LinearLayout(activity);
        link.setGravity(Gravity.CENTER_VERTICAL);
        link.addView(text(copy("查看全部", "View all"), 12, 400, muted, 16));
        link.addView(icon("chevron-right", muted, 14),
                new LinearLayout.LayoutParams(dp(16), dp(16)));
        link.setMinimumHeight(dp(44));
        bind(link, id, copy("查看全部", "View all") + " " + label, open);
        row.addView(link);
        return row;
    }

    private String local(JSONObject value, String key) throws JSONException {
        return NativeHomeData.localized(value.getJSONObject(key), route.chinese);
    }

    /**
     * Returns 0, not -1, for an unknown id, so a non-empty list always yields a valid index.
     */
    private static int find(List<NativeHomeData.Item> items, String id) {
        for (int index = 0; index < items.size(); index++)
            if (items.get(index).id.equals(id))
                return index;
        return 0;
    }

    /**
     * Applies a restored offset and focus once the view has a height and home content exists, so
     * there is content to scroll to. An offset of 120 dp on a 2.75 density screen scrolls to 330
     * px.
     */
    private void restorePosition() {
        if (!restorePending || home == null || getHeight() == 0)
            return;
        int expected = ++layoutGeneration;
        scroll.post(() -> {
            if (closed || expected != layoutGeneration || !restorePending)
                return;
            View preserved = controls.get(focus);
            if (preserved != null)
                preserved.requestFocus();
            scroll.scrollTo(0, (int) Math.round(offset
                    * getResources().getDisplayMetrics().density));
            restorePending = false;
            // Re-reads the offset from the actual scroll, which stops short when the content is
            // shorter than the saved position.
            offset = (double) scroll.getScrollY() / getResources().getDisplayMetrics().density;
            publishState();
        });
    }

    private String focused() {
        for (Map.Entry<String, View> entry : controls.entrySet())
            if (entry.getValue().hasFocus() || entry.getValue().isAccessibilityFocused())
                return entry.getKey();
        return "";
    }

    /**
     * While returning, only "refresh" gets through; Cancel and back both send it. settling and
     * covered block everything. open-main sends its target as pageId, other actions as id.
     */
    private void action(String action, String target) {
        if (closed || covered || settling || returning && !action.equals("refresh"))
            return;
        try {
            JSONObject detail = stateDetail().put("action", action);
            if (target != null)
                detail.put(action.equals("open-main") ? "pageId" : "id", target);
            publishState();
            listener.returned(detail);
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator: 120.5 dp is sent as "120.5000".
     */
    private JSONObject stateDetail() throws JSONException {
        return new JSONObject().put("entry", route.entry).put("screen", "C07")
                .put("accountId", actor == null ? "" : actor.account)
                .put("sessionId", actor == null ? "" : actor.session)
                .put("scroll", String.format(Locale.ROOT, "%.4f", offset))
                .put("focus", focus).put("hotId", hotId).put("slideId", slideId)
                .put("featured", featured);
    }

    /**
     * Suppressed while a restore is pending, so a half-applied position is never reported over the
     * saved one.
     */
    private void publishState() {
        if (closed || covered || restorePending)
            return;
        try {
            listener.state(stateDetail());
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Starts handing off to another page. It advances both generations so in-flight results are
     * dropped, stops timers and expiry, shows the preparing footer, and disables the content and
     * the search row (body's first child). Only "refresh" is still accepted.
     */
    void awaitReturn(String action) {
        generation++;
        returning = true;
        cancelHomeRead();
        loading = false;
        pendingAction = action;
        stopTimers();
        removeCallbacks(expiry);
        footerText.setText(copy("正在准备页面…", "Preparing page…"));
        retry.setVisibility(GONE);
        footer.setVisibility(VISIBLE);
        setDescendantsEnabled(content, false);
        setDescendantsEnabled(body.getChildAt(0), false);
    }

    private void resumeHomeExpiry() {
        removeCallbacks(expiry);
        if (home == null)
            return;
        if (SystemClock.elapsedRealtime() >= validUntil) {
            home = null;
            homePhase = "loading";
            paintContent();
        } else {
            postDelayed(expiry, Math.max(0,
                    validUntil - SystemClock.elapsedRealtime()));
        }
    }

    /**
     * The other page was kept: re-enable the tree, re-check expiry and force a reload.
     */
    void returnKept() {
        if (closed)
            return;
        settling = false;
        returning = false;
        footer.setVisibility(GONE);
        setDescendantsEnabled(page, true);
        resumeHomeExpiry();
        load(true);
        schedule();
    }

    /**
     * Installs the caller's retry action; until then Retry does nothing.
     */
    void returnFailed(Runnable retryAction) {
        if (closed)
            return;
        settling = false;
        returning = false;
        footerText.setText(copy("暂时无法打开，请重试或取消。",
                "Could not open this page. Retry or cancel."));
        retry.setOnClickListener(view -> retryAction.run());
        retry.setVisibility(VISIBLE);
        footer.setVisibility(VISIBLE);
        setDescendantsEnabled(page, true);
        resumeHomeExpiry();
        load(true);
        schedule();
    }

    /**
     * settling blocks further actions until returnKept or returnFailed clears it.
     */
    void finishReturn(boolean sourceDestroyed, Runnable task) {
        settling = true;
        task.run();
    }

    private void setDescendantsEnabled(View view, boolean enabled) {
        if (view.isClickable())
            view.setEnabled(enabled);
        if (view instanceof ViewGroup group)
            for (int index = 0; index < group.getChildCount(); index++)
                setDescendantsEnabled(group.getChildAt(index), enabled);
    }

    private JSONObject json(String path, NativeContactScreen.Identity identity)
            throws IOException, JSONException {
        return json(path, identity, -1);
    }

    /**
     * Fetches a JSON object from the origin. A non-negative requiredHomeGeneration ties the read
     * to that home generation. It is checked again before connecting, after the status line and
     * after the body, and a retired read ends as IOException so its result is dropped. With an
     * identity, a cookie that no longer matches the jar at any of those points ends as
     * Failure(401).
     */
    private JSONObject json(String path, NativeContactScreen.Identity identity,
            int requiredHomeGeneration) throws IOException, JSONException {
        if (requiredHomeGeneration >= 0
                && !homeReadCurrent(requiredHomeGeneration))
            throw new IOException("Retired home request");
        if (closed || identity != null && !identity.cookie.equals(cookie()))
            throw new Failure(401);
        HttpURLConnection connection = (HttpURLConnection) new URL(
                origin.toString().replaceAll("/$", "") + path).openConnection();
        connections.add(connection);
        // Recorded so cancelHomeRead can disconnect this socket from the UI thread. The finally
        // block clears it only while it still points at this connection.
        if (requiredHomeGeneration >= 0)
            homeConnection = connection;
        try {
            // Redirects are not followed, so any 3xx reaches the status check below and is thrown
            // as a Failure with that code.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(8_000);
            connection.setReadTimeout(8_000);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept", "application/json");
            // Asks for an uncompressed body so the readBytes limit counts the bytes actually sent.
            connection.setRequestProperty("Accept-Encoding", "identity");
            if (identity != null) {
                if (!identity.cookie.isEmpty())
                    connection.setRequestProperty("Cookie", identity.cookie);
                if (!identity.account.isEmpty()) {
                    connection.setRequestProperty("X-No1-Account", identity.account);
                    connection.setRequestProperty("X-No1-Session", identity.session);
                }
            }
            if (requiredHomeGeneration >= 0
                    && !homeReadCurrent(requiredHomeGeneration))
                throw new IOException("Retired home request");
            int status = connection.getResponseCode();
            if (closed || identity != null && !identity.cookie.equals(cookie()))
                throw new Failure(401);
            if (requiredHomeGeneration >= 0
                    && !homeReadCurrent(requiredHomeGeneration))
                throw new IOException("Retired home request");
            // Every non-200 status leaves through Failure, so callers can check auth() instead of
            // treating it as a transport error.
            if (status != 200)
                throw new Failure(status);
            String type = connection.getContentType();
            if (type == null || !type.toLowerCase(Locale.ROOT)
                    .startsWith("application/json"))
                throw new IOException("Invalid content type");
            JSONObject response = new JSONObject(new String(
                    readBytes(connection.getInputStream(), 1_048_576),
                    StandardCharsets.UTF_8));
            if (closed || identity != null && !identity.cookie.equals(cookie()))
                throw new Failure(401);
            if (requiredHomeGeneration >= 0
                    && !homeReadCurrent(requiredHomeGeneration))
                throw new IOException("Retired home request");
            // A 200 JSON body is accepted only when "ok" is the boolean true. A missing or false
            // value, or the string "true", is an invalid response.
            if (Boolean.TRUE.equals(response.opt("ok")))
                return response;
            throw new JSONException("Invalid response");
        } finally {
            if (homeConnection == connection)
                homeConnection = null;
            connections.remove(connection);
            connection.disconnect();
        }
    }

    private byte[] readBytes(InputStream input, int maximum) throws IOException {
        try (InputStream source = input; ByteArrayOutputStream body = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4_096];
            for (int bytes; (bytes = source.read(buffer)) != -1;) {
                // Aborts on close, on thread interruption from cancel(true) or shutdownNow, and
                // before the running total passes maximum. With the JSON limit of 1_048_576, a
                // 1_048_577-byte body fails and a body of exactly 1_048_576 bytes is kept.
                if (closed || Thread.currentThread().isInterrupted() || body.size() + bytes > maximum)
                    throw new IOException("Invalid response size");
                body.write(buffer, 0, bytes);
            }
            return body.toByteArray();
        }
    }

    /**
     * Reads the cookies that would be sent to /api/ops/session. No cookie gives "".
     */
    private String cookie() {
        String value = CookieManager.getInstance().getCookie(origin.buildUpon()
                .path("/api/ops/session").build().toString());
        return value == null ? "" : value;
    }

    private String copy(String chinese, String english) {
        return route.chinese ? chinese : english;
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * "header-bell" looks up the drawable no1_home_header_bell. An unknown name yields 0.
     */
    private int resource(String name) {
        return getResources().getIdentifier(
                "no1_home_" + name.replace('-', '_'), "drawable", activity.getPackageName());
    }

    private ImageView icon(String name, int color, int size) {
        ImageView view = new ImageView(activity);
        view.setImageResource(resource(name));
        view.setColorFilter(color);
        view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        view.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        return view;
    }

    private static String categoryIcon(String category) {
        return switch (category) {
            case "technology" -> "code-xml";
            case "hardware" -> "cpu";
            case "business" -> "building-2";
            case "marketing" -> "megaphone";
            case "channels" -> "network";
            case "payments" -> "credit-card";
            case "security" -> "shield-check";
            default -> "users-round";
        };
    }

    private TextView text(String value, float size, int weight, int color, float lineHeight) {
        NativeAccountScreen.FontText view = new NativeAccountScreen.FontText(activity);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        // Numeric weight needs API 28. Older versions use bold for weights of 600 and up.
        if (Build.VERSION.SDK_INT >= 28)
            view.setFallbackLineSpacing(false);
        view.setTypeface(Build.VERSION.SDK_INT >= 28
                ? Typeface.create(font, weight, false)
                : Typeface.create(font, weight >= 600 ? Typeface.BOLD : Typeface.NORMAL));
        view.lineHeight(lineHeight);
        view.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);
        return view;
    }

    private TextView button(String label, boolean primary, Runnable task) {
        TextView view = text(label, 13, 650, primary ? Color.rgb(24, 26, 32) : strong, 17);
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(12), dp(4), dp(12), dp(4));
        view.setMinHeight(dp(44));
        view.setMinWidth(dp(44));
        view.setBackground(primary
                ? new InsetDrawable(shape(yellow, 0, 999), 0, dp(4), 0, dp(4))
                : shape(background, line, 999));
        accessible(view);
        view.setOnClickListener(ignored -> task.run());
        return view;
    }

    private TextView flat(String label) {
        TextView view = button(label, false, () -> {});
        view.setTextColor(muted);
        view.setTextSize(12);
        view.setBackgroundColor(Color.TRANSPARENT);
        return view;
    }

    private FrameLayout iconButton(String name, String id, String label, Runnable task) {
        FrameLayout frame = new FrameLayout(activity);
        frame.addView(icon(name, strong, 20),
                new FrameLayout.LayoutParams(dp(20), dp(20), Gravity.CENTER));
        bind(frame, id, label, task);
        return frame;
    }

    private TextView badge() {
        TextView view = text("", 10, 700, Color.WHITE, 12);
        view.setTag("badge");
        view.setGravity(Gravity.CENTER);
        view.setMinWidth(dp(16));
        view.setMinHeight(dp(16));
        view.setPadding(dp(4), 0, dp(4), 0);
        view.setBackground(shape(Color.rgb(201, 44, 67), 0, 99));
        view.setVisibility(GONE);
        view.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        return view;
    }

    private FrameLayout.LayoutParams badgeParams() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                -2, -2, Gravity.TOP | Gravity.RIGHT);
        params.topMargin = dp(2);
        return params;
    }

    private View tab(String icon, String label, String target) {
        LinearLayout tab = new LinearLayout(activity);
        tab.setOrientation(LinearLayout.VERTICAL);
        tab.setGravity(Gravity.CENTER);
        tab.setPadding(0, dp(6), 0, dp(6));
        tab.setMinimumHeight(dp(56));
        FrameLayout marker = new FrameLayout(activity);
        marker.addView(icon(icon, target == null ? yellow : muted, 22),
                new FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER));
        marker.addView(badge(), badgeParams());
        tab.addView(marker, new LinearLayout.LayoutParams(dp(44), dp(22)));
        TextView name = text(label, 11, target == null ? 650 : 400,
                target == null ? (route.light ? strong : yellow) : muted, 14.3f);
        name.setTag("nav-label");
        name.setGravity(Gravity.CENTER);
        addVertical(tab, name, 5, true);
        if (target == null) {
            tab.setSelected(true);
            tab.setContentDescription(label);
        } else {
            bind(tab, "nav:" + target, label, () -> action("open-main", target));
        }
        return tab;
    }

    /**
     * Registers a control. It is announced as one button with this label and its children hidden,
     * clicks are ignored while returning or covered, and the id becomes focus on click or focus.
     */
    private void bind(View view, String id, String label, Runnable task) {
        accessible(view);
        view.setContentDescription(label);
        view.setOnClickListener(ignored -> {
            if (returning || covered)
                return;
            focus = id;
            task.run();
        });
        view.setOnFocusChangeListener((ignored, hasFocus) -> {
            if (hasFocus) {
                focus = id;
                publishState();
            }
        });
        controls.put(id, view);
        if (view instanceof ViewGroup group)
            hideChildren(group);
    }

    /**
     * Reported to accessibility as a Button, with a 44 dp minimum touch size.
     */
    private void accessible(View view) {
        view.setFocusable(true);
        view.setClickable(true);
        view.setMinimumWidth(dp(44));
        view.setMinimumHeight(dp(44));
        view.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        view.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(
                    View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName("android.widget.Button");
            }
        });
    }

    private void hideChildren(ViewGroup group) {
        for (int index = 0; index < group.getChildCount(); index++) {
            View child = group.getChildAt(index);
            child.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            if (child instanceof ViewGroup nested)
                hideChildren(nested);
        }
    }

    private GradientDrawable shape(int color, int border, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        if (border != 0)
            drawable.setStroke(dp(1), border);
        return drawable;
    }

    private void addVertical(LinearLayout parent, View child, int gap, boolean fill) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                fill ? -1 : -2, -2);
        params.topMargin = dp(gap);
        parent.addView(child, params);
    }

    private void addBounded(LinearLayout parent, View child) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        parent.addView(child, params);
    }

    /**
     * Caps the width at 480 dp and keeps the incoming measure mode. On a 600 dp screen the column
     * is 480 dp, centred by addBounded.
     */
    private final class BoundedColumn extends LinearLayout {
        BoundedColumn() {
            super(activity);
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            super.onMeasure(MeasureSpec.makeMeasureSpec(
                    Math.min(dp(480), MeasureSpec.getSize(widthSpec)),
                    MeasureSpec.getMode(widthSpec)), heightSpec);
        }
    }

    /**
     * Pager for campaign slides. Each slide is forced to the pager's width, so slide i starts at i
     * × width.
     */
    private final class Pager extends HorizontalScrollView {
        LinearLayout dots;
        final LinearLayout slides;
        int width;
        int selected;
        boolean touched;
        final Runnable settle = this::settlePosition;

        Pager() {
            super(activity);
            setHorizontalScrollBarEnabled(false);
            setFillViewport(false);
            slides = new LinearLayout(activity);
            slides.setGravity(Gravity.CENTER_VERTICAL);
            addView(slides, new FrameLayout.LayoutParams(-2, -2));
            setOnTouchListener((view, event) -> {
                touched = event.getActionMasked() != MotionEvent.ACTION_UP
                        && event.getActionMasked() != MotionEvent.ACTION_CANCEL;
                return false;
            });
        }

        private void settlePosition() {
            if (width <= 0)
                return;
            // Snaps to the nearest whole slide: at 360 px width, a scroll of 540 px rounds to
            // slide 2.
            int index = Math.max(0, Math.min(slides.getChildCount() - 1,
                    Math.round(getScrollX() / (float) width)));
            select(index);
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            int available = MeasureSpec.getSize(widthSpec);
            // Every slide takes the tallest slide's height, at least 148 dp, so the dots sit at
            // the same place on each slide.
            int tallest = dp(148);
            for (int index = 0; index < slides.getChildCount(); index++) {
                View slide = slides.getChildAt(index);
                ((LinearLayout.LayoutParams) slide.getLayoutParams()).width = available;
                ((LinearLayout.LayoutParams) slide.getLayoutParams()).height = -2;
                slide.measure(MeasureSpec.makeMeasureSpec(available, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                tallest = Math.max(tallest, slide.getMeasuredHeight());
            }
            for (int index = 0; index < slides.getChildCount(); index++)
                slides.getChildAt(index).getLayoutParams().height = tallest;
            slides.getLayoutParams().width = available * slides.getChildCount();
            slides.getLayoutParams().height = tallest;
            super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(
                    resolveSize(tallest, heightSpec), MeasureSpec.EXACTLY));
        }

        @Override
        protected void onSizeChanged(int newWidth, int height, int oldWidth, int oldHeight) {
            super.onSizeChanged(newWidth, height, oldWidth, oldHeight);
            width = newWidth;
            // Re-applies the selected slide after a width change, because the scroll position is
            // in pixels of the old width.
            post(() -> go(selected, false));
        }

        @Override
        protected void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
            super.onScrollChanged(left, top, oldLeft, oldTop);
            // Settles 120 ms after the last scroll change, so a fling is resolved only once it
            // stops.
            removeCallbacks(settle);
            postDelayed(settle, 120);
        }

        int index() {
            return selected;
        }

        void go(int index, boolean animate) {
            if (home == null || home.hero.isEmpty())
                return;
            select(index);
            if (animate && ValueAnimator.areAnimatorsEnabled())
                smoothScrollTo(index * width, 0);
            else
                scrollTo(index * width, 0);
        }

        void select(int index) {
            selected = index;
            if (home != null && index < home.hero.size())
                slideId = home.hero.get(index).id;
            for (int slide = 0; slide < slides.getChildCount(); slide++) {
                View view = slides.getChildAt(slide);
                // Only the visible slide is focusable and exposed to accessibility; the others are
                // hidden with their children.
                view.setImportantForAccessibility(slide == index
                        ? IMPORTANT_FOR_ACCESSIBILITY_YES
                        : IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
                view.setFocusable(slide == index);
            }
            if (dots != null)
                for (int index2 = 0; index2 < dots.getChildCount(); index2++) {
                    View item = dots.getChildAt(index2);
                    View mark = item.findViewWithTag("mark");
                    // The selected dot widens from 4 dp to 8 dp.
                    mark.getLayoutParams().width = dp(index2 == index ? 8 : 4);
                    mark.requestLayout();
                    item.setSelected(index2 == index);
                }
            publishState();
        }
    }

    /**
     * Search-hint carousel. track holds three slides, previous, current and next, each one
     * carousel width wide. At rest it is shifted left by one width so only the current slide
     * shows. A move animates one more width left or right, then advances index and repaints around
     * it.
     */
    private final class HotCarousel extends FrameLayout {
        final LinearLayout track;
        final LinearLayout dots;
        int index;
        boolean animating;
        boolean dragging;
        boolean suppress;
        float startX;
        float startY;
        float travel;
        long started;

        HotCarousel() {
            super(activity);
            setClipChildren(true);
            track = new LinearLayout(activity);
            track.setGravity(Gravity.CENTER_VERTICAL);
            addView(track, new FrameLayout.LayoutParams(-2, dp(30), Gravity.CENTER_VERTICAL));
            dots = new LinearLayout(activity);
            dots.setGravity(Gravity.CENTER);
            addView(dots, new FrameLayout.LayoutParams(-1, dp(10), Gravity.BOTTOM));
            // D-pad left and right step the carousel without animation.
            setOnKeyListener((view, keyCode, event) -> {
                if (event.getAction() != KeyEvent.ACTION_DOWN)
                    return false;
                if (keyCode != KeyEvent.KEYCODE_DPAD_LEFT && keyCode != KeyEvent.KEYCODE_DPAD_RIGHT)
                    return false;
                move(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1, false);
                return true;
            });
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            // Height fits two label lines, at least 30 dp, plus 14 dp, with a 44 dp minimum touch
            // height.
            int slideHeight = dp(30);
            for (int index = 0; index < track.getChildCount(); index++) {
                LinearLayout slide = (LinearLayout) track.getChildAt(index);
                for (int child = 0; child < slide.getChildCount(); child++)
                    if (slide.getChildAt(child) instanceof TextView label)
                        slideHeight = Math.max(slideHeight, label.getLineHeight() * 2);
            }
            track.getLayoutParams().height = slideHeight;
            super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(
                    Math.max(dp(44), slideHeight + dp(14)), MeasureSpec.EXACTLY));
        }

        @Override
        protected void onSizeChanged(int newWidth, int height, int oldWidth, int oldHeight) {
            super.onSizeChanged(newWidth, height, oldWidth, oldHeight);
            // Slides are sized from getWidth, so they are rebuilt whenever the width changes.
            paint();
        }

        NativeHomeData.Item current() {
            if (home == null || home.hot.isEmpty())
                return null;
            // Taken modulo the size, so an index from a longer list still lands on an item.
            return home.hot.get(index % home.hot.size());
        }

        void replace() {
            track.animate().cancel();
            animating = false;
            index = home == null ? 0 : find(home.hot, hotId);
            paint();
        }

        void paint() {
            track.removeAllViews();
            dots.removeAllViews();
            int slideWidth = getWidth();
            track.getLayoutParams().width = slideWidth * 3;
            track.requestLayout();
            NativeHomeData.Item live = current();
            try {
                for (int offset = -1; offset <= 1; offset++) {
                    LinearLayout slide = new LinearLayout(activity);
                    slide.setGravity(Gravity.CENTER_VERTICAL);
                    slide.setPadding(dp(16), 0, dp(16), 0);
                    // Adding the size before the modulo keeps index - 1 non-negative. With 5 items
                    // and index 0, the previous slide is item 4.
                    NativeHomeData.Item item = live == null ? null : home.hot.get(
                            (index + offset + home.hot.size()) % home.hot.size());
                    String copy = item == null ? copy("搜索资源、店铺或市场",
                            "Search resources, shops or markets") : local(item.content, "text");
                    if (item != null)
                        slide.addView(icon(item.content.getString("icon"), muted, 14),
                                new LinearLayout.LayoutParams(dp(14), dp(14)));
                    TextView label = text(copy, route.chinese ? 14 : 13, 400, muted, 15);
                    label.setMaxLines(2);
                    LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                            0, -2, 1);
                    if (item != null)
                        labelParams.setMarginStart(dp(8));
                    slide.addView(label, labelParams);
                    track.addView(slide, new LinearLayout.LayoutParams(slideWidth, -1));
                }
                // Painting records the visible item as hotId, so published state names what is on
                // screen.
                hotId = live == null ? "" : live.id;
                setContentDescription(live == null ? copy("搜索资源、店铺或市场",
                        "Search resources, shops or markets") :
                        copy("推荐搜索：", "Suggested search: ") + local(live.content, "text"));
                if (home != null && home.hot.size() > 1)
                    for (int index = 0; index < home.hot.size(); index++) {
                        View dot = new View(activity);
                        dot.setBackground(shape(muted, 0, 99));
                        dot.setAlpha(index == this.index ? .78f : .4f);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(3), dp(3));
                        if (index > 0)
                            params.setMarginStart(dp(6));
                        dots.addView(dot, params);
                    }
                track.setTranslationX(-slideWidth);
                hideChildren(this);
            } catch (JSONException error) {
                throw new IllegalStateException(error);
            }
        }

        void move(int direction, boolean animate) {
            // With fewer than two items, or while a move is animating, the track snaps back to the
            // current slide.
            if (home == null || home.hot.size() < 2 || animating) {
                track.setTranslationX(-getWidth());
                return;
            }
            if (animate && ValueAnimator.areAnimatorsEnabled() && getWidth() > 0) {
                animating = true;
                // Slides the track to -2w for next or to 0 for previous. index changes only when
                // the animation ends.
                track.animate().translationX(-getWidth() - direction * getWidth())
                        .setDuration(240).setInterpolator(easing).withEndAction(() -> {
                            if (closed)
                                return;
                            index = (index + direction + home.hot.size()) % home.hot.size();
                            animating = false;
                            paint();
                            publishState();
                        }).start();
            } else {
                index = (index + direction + home.hot.size()) % home.hot.size();
                paint();
                publishState();
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (covered || returning)
                return true;
            // A second finger cancels any drag or animation, snaps back and blocks the click that
            // would follow.
            if (event.getPointerCount() > 1) {
                suppress = true;
                dragging = false;
                track.animate().cancel();
                animating = false;
                track.setTranslationX(-getWidth());
                return true;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                // displayed is how far the track sits from rest. If a touch interrupts an
                // animation that is past half a width, the move is committed. A negative value
                // means it was heading to the next item, so index goes up by one.
                float displayed = track.getTranslationX() + getWidth();
                track.animate().cancel();
                if (animating && home != null && !home.hot.isEmpty()
                        && Math.abs(displayed) > getWidth() / 2f)
                    index = (index - (int) Math.signum(displayed) + home.hot.size())
                            % home.hot.size();
                animating = false;
                paint();
                startX = event.getX();
                startY = event.getY();
                started = event.getEventTime();
                travel = 0;
                suppress = false;
                dragging = false;
            } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                float x = event.getX() - startX;
                float y = event.getY() - startY;
                // A drag starts after 7 dp of mostly sideways travel and stops the parent from
                // stealing the gesture. The track then follows the finger, limited to one width
                // either way. Vertical travel past 7 dp only blocks the click.
                if (Math.abs(x) > dp(7) && Math.abs(x) > Math.abs(y)) {
                    dragging = true;
                    suppress = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                    travel = x;
                    track.setTranslationX(-getWidth() + Math.max(-getWidth(), Math.min(getWidth(), x)));
                } else if (Math.abs(y) > dp(7)) {
                    suppress = true;
                }
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                    || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                if (dragging) {
                    float distance = Math.abs(travel);
                    float millis = Math.max(1, event.getEventTime() - started);
                    // A flick counts when it covers at least 18 dp at more than 0.45 dp per ms;
                    // for example, 30 dp in 50 ms is 0.6 dp/ms. Otherwise the drag must reach 36
                    // dp or 19% of the width, whichever is larger.
                    boolean fastEnough = distance >= dp(18)
                            && distance / getResources().getDisplayMetrics().density
                            / millis > .45f;
                    boolean far = distance >= Math.max(dp(36), getWidth() * .19f);
                    // Dragging left (negative travel) moves to the next item. ACTION_CANCEL always
                    // springs back.
                    int direction = event.getActionMasked() == MotionEvent.ACTION_UP
                            && (far || fastEnough) ? (travel < 0 ? 1 : -1) : 0;
                    move(direction, true);
                    dragging = false;
                    return true;
                }
                if (suppress)
                    return true;
            }
            return super.onTouchEvent(event);
        }

        @Override
        public boolean performClick() {
            // Swallows, once, the click that ends a drag or a vertical scroll.
            if (suppress) {
                suppress = false;
                return true;
            }
            return super.performClick();
        }
    }

    private static final class Failure extends IOException {
        final int status;

        Failure(int status) {
            this.status = status;
        }

        /**
         * Only these two statuses count as a lost session; load clears private data for them.
         */
        boolean auth() {
            return status == 401 || status == 403;
        }
    }
}
