/*
 * Builds a balance screen entirely in code: a title bar, a scrolling body with the balance, action
 * buttons, trend period toggles and a three-slide holdings pager, a footer used while returning
 * from another page, and a bottom tab bar. Data comes from a session request followed by a wallet
 * request, run on a single-thread executor and posted back to the UI thread. A result is kept only
 * if the generation counter and the web cookie still match those captured when the request
 * started. While the screen is active, in the foreground, and neither covered nor returning, a
 * poll reloads quietly every 4500 ms. UI state is reported through Listener.state, and user
 * actions go through Listener.returned with the same fields plus an action key.
 */
package com.evrilio.preview;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.KeyEvent;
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
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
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
 * The host drives this panel through its methods: activate starts loading once, refresh and pause
 * follow foreground changes, freezeParent and awaitReturn block it while another page takes over,
 * returnKept or returnFailed lifts that block, and close stops all work for good.
 */
final class NativeAssetsScreen extends FrameLayout implements NativePrimaryPanel {
    /**
     * state receives snapshots of scroll, focus, filter, concealment and trend period. returned
     * receives action requests built from the same snapshot.
     */
    interface Listener {
        void state(JSONObject detail);

        void returned(JSONObject detail);
    }

    final NativeAssetsRoute route;
    private final int yellow = Color.rgb(252, 213, 53);
    private final Activity activity;
    private final Uri origin;
    private final int background;
    private final int strong;
    private final int muted;
    private final int line;
    private final Listener listener;
    private final Typeface font;
    private final LinearLayout page;
    private final ScrollView scroll;
    private final LinearLayout body;
    private final FrameLayout eye;
    private final TextView amount;
    private final LinearLayout notice;
    private final TextView status;
    private final TextView statusAction;
    private final TextView trendEmpty;
    private final AssetsPager pager;
    private final LinearLayout filters;
    /**
     * Index 0, 1 and 2 match the "all", "spot" and "funding" filters and the pager slides in that
     * order. periodButtons index 0 is 7 days and index 1 is 30 days.
     */
    private final TextView[] filterButtons = new TextView[3];
    private final TextView[] periodButtons = new TextView[2];
    private final View marker;
    private final TextView no1Amount;
    private final ImageView tetherImage;
    private final LinearLayout footer;
    private final TextView footerText;
    private final TextView footerRetry;
    private final TextView dockBadge;
    /**
     * Maps each control identity given to bind onto its view, in insertion order. restorePosition
     * looks up the saved focus here, and loadSummary uses it to update the messages tab. Binding
     * an identity twice replaces the earlier entry. "history" is bound by both the title icon and
     * the ledger button, so a restored "history" focus lands on the ledger button.
     */
    private final Map<String, View> controls = new LinkedHashMap<>();
    /**
     * Data requests run one at a time on this thread. The tether image download has its own
     * executor, so it never waits behind a session or wallet request.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    private final ExecutorService images = Executors.newSingleThreadExecutor();
    /**
     * A concurrent set, because worker threads add and remove connections while pause,
     * freezeParent and close iterate over it on the UI thread to disconnect them.
     */
    private final Set<HttpURLConnection> connections =
            Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * A saved state that applyRestore consumes at most once, after a session identity arrives. It
     * is dropped when the cookie changes or the screen closes.
     */
    private NativeAssetsData.State restore;
    /**
     * Volatile because worker threads check it inside json and readBytes.
     */
    private volatile boolean closed;
    private boolean active;
    private boolean covered;
    private boolean settling;
    private boolean loading;
    /**
     * True while a restored scroll position is still waiting to be applied. While it is set,
     * publishState stays silent and scroll events are ignored, so intermediate positions are never
     * reported. A touch-down clears it.
     */
    private boolean restorePending;
    /**
     * Set by awaitReturn and cleared by returnKept or returnFailed. While it is set, loads and
     * polling stop, and only the "refresh" action gets through.
     */
    private boolean returning;
    /**
     * Incremented by every load and by every step that must discard in-flight work: pause, close,
     * freezeParent and awaitReturn. Posted results compare their captured number against it.
     */
    private volatile int generation;
    private NativeAssetsData.Wallet wallet;
    private NativeContactScreen.Identity actor;
    /**
     * Scroll position in dp rather than pixels. For example, 300 px at density 2.0 is stored as
     * 150.0.
     */
    private double offset;
    private String filter = "all";
    /**
     * Identity of the last focused or clicked control. An empty string means none.
     */
    private String focus = "";
    private boolean concealed;
    private boolean foreground = true;
    private int trendDays = 7;
    /**
     * A single runnable instance, so removeCallbacks can cancel a queued publish and the scroll
     * listener can debounce it.
     */
    private final Runnable publish = this::publishState;
    /**
     * Stops itself by returning without reposting once any condition fails; schedule starts it
     * again. It reposts even when load returns early because a request is still in flight, so
     * polling continues at the same 4500 ms rhythm.
     */
    private final Runnable poll = new Runnable() {
        public void run() {
            if (closed || !foreground || !active || covered) {
                return;
            }
            load(true);
            postDelayed(this, 4500);
        }
    };

    /**
     * Builds the full view tree once and picks the theme colours from route.light. It ends by
     * showing the loading notice and starting the image download. No data request is made until
     * activate is called.
     */
    NativeAssetsScreen(
            Activity activity,
            Uri origin,
            NativeAssetsRoute route,
            NativeAssetsData.State restore,
            Listener listener
    ) {
        super(activity);
        this.activity = activity;
        this.origin = origin;
        this.route = route;
        this.restore = restore;
        restorePending = restore != null;
        this.listener = listener;
        font = Typeface.createFromAsset(activity.getAssets(), "InterVariable.ttf");
        background = Color.parseColor(route.light ? "#ffffff" : "#181a20");
        strong = Color.parseColor(route.light ? "#1e2329" : "#ffffff");
        muted = Color.parseColor(route.light ? "#667080" : "#969eac");
        line = Color.parseColor(route.light ? "#eaecef" : "#303743");
        setBackgroundColor(background);

        page = new LinearLayout(activity);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(background);
        addView(page, new LayoutParams(-1, -1));

        // The title bar is a BoundedColumn, so its width is capped at 480dp like the body's.
        BoundedColumn top = new BoundedColumn();
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(dp(16), 0, dp(10), 0);
        top.setMinimumHeight(dp(52));
        TextView title = text(copy("资产", "Assets"), 17, 700, strong, 21.25f);
        if (Build.VERSION.SDK_INT >= 28) title.setAccessibilityHeading(true);
        top.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        // This icon and the ledger button further down share the identity "history" and send the
        // same action.
        FrameLayout record = iconButton("history", copy("资产记录", "Asset history"));
        bind(record, "history", copy("资产记录", "Asset history"),
                () -> action("open-action", "history"));
        top.addView(record, new LinearLayout.LayoutParams(dp(52), dp(44)));
        page.addView(top, new LinearLayout.LayoutParams(-1, -2));

        scroll = new ScrollView(activity);
        scroll.setFillViewport(false);
        scroll.setVerticalScrollBarEnabled(false);
        page.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        // The only BoundedColumn whose horizontal padding changes with width. The padding set here
        // is overwritten on every measure.
        body = new BoundedColumn();
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(16), dp(14), dp(16), dp(24));
        LayoutParams content = new LayoutParams(-1, -2);
        content.gravity = Gravity.CENTER_HORIZONTAL;
        scroll.addView(body, content);

        LinearLayout hero = new LinearLayout(activity);
        hero.setOrientation(LinearLayout.VERTICAL);
        hero.setPadding(0, dp(9), 0, dp(14));
        body.addView(hero, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout balanceLine = new LinearLayout(activity);
        balanceLine.setGravity(Gravity.CENTER_VERTICAL);
        balanceLine.setMinimumHeight(dp(36));
        balanceLine.addView(text(copy("NO1 可用余额", "Available NO1"), 13,
                570, muted, 16.25f));
        // Toggling concealment repaints both amount views, the eye glyph and the trend text, then
        // publishes the state straight away rather than after a delay.
        eye = iconButton("eye", copy("隐藏资产金额", "Hide balances"));
        bind(eye, "visibility", copy("隐藏资产金额", "Hide balances"), () -> {
            concealed = !concealed;
            paintAmounts();
            publishState();
        });
        balanceLine.addView(eye, new LinearLayout.LayoutParams(dp(44), dp(44)));
        hero.addView(balanceLine);

        // Keeps the amount and its unit side by side, with a 7dp gap, until they no longer fit the
        // width.
        WrappingRow amountLine = new WrappingRow(7);
        amountLine.setGravity(Gravity.BOTTOM);
        amount = text("—", 32, 720, strong, 35.2f);
        amount.setFontFeatureSettings("tnum");
        amount.setLetterSpacing(-0.055f);
        amount.setSingleLine(true);
        amountLine.addView(amount);
        amountLine.addView(text("NO1", 12, 650, muted, 13.2f));
        add(hero, amountLine, 4);

        WrappingRow facts = new WrappingRow(12);
        facts.addView(note(copy("USD 估值暂不可用", "USD valuation unavailable")));
        facts.addView(note(copy("今日盈亏暂不可用", "Today’s P&L unavailable")));
        add(hero, facts, 9);

        // The status text is a polite live region, so accessibility services announce each new
        // message. The Retry button is hidden until showStatus supplies a recovery.
        notice = new LinearLayout(activity);
        notice.setGravity(Gravity.CENTER_VERTICAL);
        status = note("");
        status.setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE);
        notice.addView(status, new LinearLayout.LayoutParams(0, -2, 1));
        // Its click handler is attached later by showStatus, which rebinds it each time it shows a
        // recovery.
        statusAction = button(copy("重试", "Retry"), false);
        LinearLayout.LayoutParams retry = new LinearLayout.LayoutParams(-2, -2);
        retry.setMarginStart(dp(8));
        notice.addView(statusAction, retry);
        add(hero, notice, 8);

        LinearLayout actions = new LinearLayout(activity);
        // Only the first button is drawn selected, with a yellow fill and dark text. Each button
        // sends "open-action" with its own name as the id.
        String[] actionNames = {"deposit", "withdraw", "convert"};
        String[] actionLabels = {
                copy("充值", "Deposit"), copy("提现", "Withdraw"), copy("兑换", "Convert")
        };
        for (int index = 0; index < actionNames.length; index += 1) {
            final String identity = actionNames[index];
            TextView button = button(actionLabels[index], index == 0);
            button.setPadding(dp(4), 0, dp(4), 0);
            bind(button, identity, actionLabels[index],
                    () -> action("open-action", identity));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
            if (index > 0) params.setMarginStart(dp(8));
            actions.addView(button, params);
        }
        add(body, actions, 14);

        LinearLayout trendHeader = new LinearLayout(activity);
        trendHeader.setOrientation(LinearLayout.VERTICAL);
        LinearLayout trendTitleLine = new LinearLayout(activity);
        trendTitleLine.setGravity(Gravity.CENTER_VERTICAL);
        trendTitleLine.addView(text(copy("资产走势", "Balance trend"), 14, 650,
                strong, 20.3f),
                new LinearLayout.LayoutParams(0, -2, 1));
        // Each toggle is bound as "trend:7" or "trend:30". Choosing one only repaints the
        // underline and publishes the state. No data is requested, and trendEmpty keeps showing
        // its placeholder text.
        for (int index = 0; index < 2; index += 1) {
            int days = index == 0 ? 7 : 30;
            String label = copy(days + "天", days + "D");
            TextView item = text(label, 12, 650, muted, 17.4f);
            item.setGravity(Gravity.CENTER);
            bind(item, "trend:" + days, copy("近 " + days + " 天", "Last " + days + " days"),
                    () -> {
                        trendDays = days;
                        paintPeriods();
                        publishState();
                    });
            periodButtons[index] = item;
            trendTitleLine.addView(item, new LinearLayout.LayoutParams(dp(44), dp(44)));
        }
        trendHeader.addView(trendTitleLine);
        trendEmpty = text(copy("暂无历史估值数据", "No valuation history available"), 11,
                450, muted, 15.95f);
        trendEmpty.setGravity(Gravity.CENTER_VERTICAL);
        trendEmpty.setMinHeight(dp(58));
        add(trendHeader, trendEmpty, 6);
        add(body, trendHeader, 14);

        TextView holdingsTitle = text(copy("资产分布", "Asset breakdown"), 15, 700,
                strong, 20.25f);
        if (Build.VERSION.SDK_INT >= 28) holdingsTitle.setAccessibilityHeading(true);
        add(body, holdingsTitle, 14);

        // The order of the slides added to pager.slides must match the filter indexes, because
        // select and indicate address children 0 to 2 by position. The order is: holdings for
        // "all", then the spot and funding empty messages.
        pager = new AssetsPager();
        FrameLayout switcher = new FrameLayout(activity);
        filters = new LinearLayout(activity);
        String[] labels = {
                copy("全部", "All"), copy("现货", "Spot"), copy("资金", "Funding")
        };
        // This local array shadows the filters field, so the field is referenced as this.filters
        // below.
        String[] filters = {"all", "spot", "funding"};
        for (int index = 0; index < 3; index += 1) {
            final int value = index;
            TextView item = text(labels[index], 13, 600, muted, 18.2f);
            item.setGravity(Gravity.CENTER);
            item.setPadding(dp(2), 0, dp(2), 0);
            bind(item, "filter:" + filters[index], labels[index], () -> pager.go(value, true));
            // Only key-down events are handled. Left and right move one tab, clamped to 0 through
            // 2, and Home and End jump to either end. For example, right on index 2 gives min(2,
            // 3) = 2: the key is still consumed and nothing moves. Any other key returns false, so
            // normal handling continues.
            item.setOnKeyListener((source, code, event) -> {
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                int next = code == KeyEvent.KEYCODE_DPAD_LEFT
                        ? Math.max(0, value - 1)
                        : code == KeyEvent.KEYCODE_DPAD_RIGHT
                        ? Math.min(2, value + 1)
                        : code == KeyEvent.KEYCODE_MOVE_HOME
                        ? 0
                        : code == KeyEvent.KEYCODE_MOVE_END ? 2 : -1;
                if (next < 0) return false;
                pager.go(next, false);
                // Moving focus fires the label's focus listener from bind, which records the new
                // identity and publishes the state.
                filterButtons[next].requestFocus();
                return true;
            });
            filterButtons[index] = item;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, dp(44));
            if (index > 0) params.setMarginStart(dp(12));
            this.filters.addView(item, params);
        }
        switcher.addView(this.filters, new LayoutParams(-1, -2));
        // An 18dp bar anchored at the switcher's left edge. indicate moves it with translationX
        // under the current label's centre.
        marker = new View(activity);
        marker.setBackgroundColor(yellow);
        switcher.addView(marker, new LayoutParams(dp(18), dp(2), Gravity.BOTTOM | Gravity.LEFT));
        add(body, switcher, 14);

        LinearLayout holdings = new LinearLayout(activity);
        holdings.setOrientation(LinearLayout.VERTICAL);
        no1Amount = text("—", 14, 670, strong, 20.3f);
        no1Amount.setFontFeatureSettings("tnum");
        no1Amount.setSingleLine(true);
        // The NO1 row's value view mirrors the hero amount and is masked together with it.
        holdings.addView(holding("NO1",
                copy("平台币 · 站内积分", "Platform token · In-app credits"), no1Amount, null));
        // The image is layered over the text badge inside the holding row. Until loadTether
        // succeeds, only the text badge shows.
        tetherImage = new ImageView(activity);
        tetherImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        holdings.addView(holding("USDT", copy("美元稳定币", "Tether"),
                note(copy("尚未接入", "Not connected")), tetherImage));
        pager.slides.addView(holdings);
        String[] messages = {
                copy("现货账户尚未开通。", "Spot account is not available yet."),
                copy("资金账户尚未开通。", "Funding account is not available yet.")
        };
        for (int index = 0; index < 2; index += 1) {
            final String message = messages[index];
            LinearLayout empty = new LinearLayout(activity);
            empty.setOrientation(LinearLayout.VERTICAL);
            empty.setPadding(0, dp(12), 0, dp(12));
            empty.addView(note(message));
            pager.slides.addView(empty);
        }
        body.addView(pager, new LinearLayout.LayoutParams(-1, -2));
        TextView history = button(copy("查看资金流水", "View ledger entries"), false);
        history.setGravity(Gravity.CENTER_VERTICAL);
        history.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null,
                new Glyph("chevron-right", muted, 16).drawable(), null);
        bind(history, "history", history.getText().toString(),
                () -> action("open-action", "history"));
        add(body, history, 14);

        // Hidden until awaitReturn or returnFailed shows it. The Retry listener is wired by
        // returnFailed.
        footer = new LinearLayout(activity);
        footer.setOrientation(LinearLayout.VERTICAL);
        footer.setPadding(dp(16), dp(12), dp(16), dp(12));
        footerText = note("");
        footer.addView(footerText);
        LinearLayout footerActions = new LinearLayout(activity);
        footerRetry = button(copy("重试", "Retry"), false);
        TextView footerCancel = button(copy("取消", "Cancel"), false);
        // Bound under the identity "refresh", because it is the only identity bind lets through
        // while returning, so Cancel keeps working in the footer.
        bind(footerCancel, "refresh", footerCancel.getText().toString(),
                () -> action("refresh", null));
        footerActions.addView(footerRetry);
        LinearLayout.LayoutParams cancel = new LinearLayout.LayoutParams(-2, -2);
        cancel.setMarginStart(dp(8));
        footerActions.addView(footerCancel, cancel);
        add(footer, footerActions, 8);
        footer.setVisibility(GONE);
        page.addView(footer, new LinearLayout.LayoutParams(-1, -2));

        NativeAccountScreen.NavigationBar dock =
                new NativeAccountScreen.NavigationBar(activity, 480);
        dock.setGravity(Gravity.CENTER_VERTICAL);
        dock.setMinimumHeight(dp(56));
        // The last tab stands for this screen, which reports itself as "C58" in stateDetail.
        String[] ids = {"C07", "D-tab-0", "C36", "C16", "C58"};
        String[] icons = {"house", "compass", "clipboard", "message-circle", "wallet-cards"};
        String[] labels2 = {
                copy("首页", "Home"), copy("发现", "Explore"), copy("广场", "Plaza"),
                copy("消息", "Messages"), copy("资产", "Assets")
        };
        TextView messageBadge = null;
        for (int index = 0; index < ids.length; index += 1) {
            final String id = ids[index];
            boolean current = index == 4;
            LinearLayout tab = new LinearLayout(activity);
            tab.setOrientation(LinearLayout.VERTICAL);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(0, dp(6), 0, dp(6));
            tab.setMinimumHeight(dp(56));
            FrameLayout iconHost = new FrameLayout(activity);
            ImageView tabIcon = new ImageView(activity);
            // The drawable name comes from the icon name with dashes turned into underscores. For
            // example, "message-circle" becomes no1_home_message_circle.
            tabIcon.setImageResource(getResources().getIdentifier(
                    "no1_home_" + icons[index].replace('-', '_'), "drawable",
                    activity.getPackageName()));
            tabIcon.setColorFilter(current ? yellow : muted);
            iconHost.addView(tabIcon, new FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER));
            // The messages tab at index 3 gets a hidden unread badge in the top-right corner of
            // its icon. The badge is kept in dockBadge for loadSummary.
            if (index == 3) {
                messageBadge = text("", 10, 700, Color.WHITE, 12f);
                messageBadge.setGravity(Gravity.CENTER);
                messageBadge.setPadding(dp(4), 0, dp(4), 0);
                messageBadge.setMinWidth(dp(16));
                messageBadge.setMinHeight(dp(16));
                messageBadge.setBackground(shape(Color.rgb(201, 44, 67), 0));
                messageBadge.setVisibility(GONE);
                iconHost.addView(messageBadge, new FrameLayout.LayoutParams(
                        -2, -2, Gravity.TOP | Gravity.RIGHT));
            }
            tab.addView(iconHost, new LinearLayout.LayoutParams(dp(44), dp(22)));
            TextView tabLabel = text(labels2[index], 11,
                    current ? 650 : 400,
                    current ? route.light ? strong : yellow : muted,
                    14.3f);
            tabLabel.setTag("nav-label");
            tabLabel.setGravity(Gravity.CENTER);
            add(tab, tabLabel, 5);
            // The current tab is focusable and marked selected but gets no click handler, so
            // tapping it does nothing.
            if (current) {
                accessible(tab);
                tab.setContentDescription(labels2[index]);
                tab.setSelected(true);
                hideChildren(tab);
            } else {
                // Other tabs ask the host to open their page, with the id sent as "pageId".
                bind(tab, "nav:" + id, labels2[index], () -> action("open-main", id));
            }
            dock.addView(tab, new LinearLayout.LayoutParams(0, -2, 1));
        }
        dockBadge = messageBadge;
        View topLine = new View(activity);
        topLine.setBackgroundColor(line);
        page.addView(topLine, new LinearLayout.LayoutParams(-1, dp(1)));
        page.addView(dock, new LinearLayout.LayoutParams(-1, -2));

        // Ignored while a restore is pending, so the scroll applied by restorePosition is not
        // reported as the user's. Otherwise it stores the offset in dp and publishes 120 ms after
        // the last scroll event.
        scroll.setOnScrollChangeListener((source, x, y, oldX, oldY) -> {
            if (closed || returning || covered || restorePending) return;
            offset = (double) y / getResources().getDisplayMetrics().density;
            removeCallbacks(publish);
            postDelayed(publish, 120);
        });
        // A finger touching down cancels any pending restore, so the user's scrolling wins.
        // Returning false lets the ScrollView handle the touch as usual.
        scroll.setOnTouchListener((source, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) restorePending = false;
            return false;
        });

        // The first paint shows dashes for the amounts, selects 7D and shows the loading notice.
        paintAmounts();
        paintPeriods();
        showStatus(copy("正在读取余额…", "Loading balance…"), null);
        loadTether();
    }

    /**
     * Repeat calls do nothing. The first call loads with the status visible and starts polling.
     */
    @Override
    public void activate() {
        if (closed || active) return;
        active = true;
        load(false);
        schedule();
    }

    /**
     * Marks the screen as foreground even when it then returns early, so a later returnKept or
     * poll can load again.
     */
    @Override
    public void refresh() {
        foreground = true;
        if (closed || !active || covered) return;
        load(true);
        schedule();
    }

    /**
     * Bumping generation makes in-flight results be discarded when posted. Clearing loading lets
     * the next load start at once. Disconnecting open connections makes their worker calls fail
     * with an IOException. The final state is then published.
     */
    @Override
    public void pause() {
        foreground = false;
        generation += 1;
        loading = false;
        removeCallbacks(poll);
        for (HttpURLConnection connection : connections) connection.disconnect();
        publishState();
    }

    /**
     * Terminal and repeat-safe. shutdownNow interrupts the worker threads, and readBytes checks
     * for that. The identity, wallet and pending restore are dropped, but the views are left as
     * they are.
     */
    @Override
    public void close() {
        if (closed) return;
        closed = true;
        generation += 1;
        removeCallbacks(poll);
        removeCallbacks(publish);
        network.shutdownNow();
        images.shutdownNow();
        for (HttpURLConnection connection : connections) connection.disconnect();
        actor = null;
        wallet = null;
        restore = null;
    }

    @Override
    public void fontScaleChanged() {
        NativeAccountScreen.refreshTextMetrics(this);
        reflow();
    }

    /**
     * Captures the pixel scroll position before the layout request. After the layout pass it
     * restores that position and snaps the pager to the current filter, because the page width may
     * have changed.
     */
    @Override
    public void reflow() {
        int position = scroll.getScrollY();
        page.requestLayout();
        post(() -> {
            scroll.scrollTo(0, position);
            pager.go(index(), false);
        });
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        restorePosition();
    }

    /**
     * While returning, back acts like the footer's Cancel. Otherwise it asks for main page "C07".
     * It always reports the key as handled, even when action drops the request because the screen
     * is covered or settling.
     */
    @Override
    public boolean back() {
        action(returning ? "refresh" : "open-main", returning ? null : "C07");
        return true;
    }

    /**
     * Used while another page covers this one. It discards loads, stops polling, hides the subtree
     * from accessibility, disables clickable views, and swallows touches through
     * dispatchTouchEvent. returnKept undoes all of this.
     */
    void freezeParent() {
        covered = true;
        generation += 1;
        loading = false;
        removeCallbacks(poll);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        enabled(page, false);
        for (HttpURLConnection connection : connections) connection.disconnect();
    }

    /**
     * While covered, every touch is consumed without reaching any child.
     */
    public boolean dispatchTouchEvent(MotionEvent event) {
        return covered || super.dispatchTouchEvent(event);
    }

    /**
     * Always cancels a queued poll first, so at most one poll is ever pending.
     */
    private void schedule() {
        removeCallbacks(poll);
        if (!closed && active && foreground && !covered && !returning) {
            postDelayed(poll, 4500);
        }
    }

    /**
     * True only if a posted result belongs to the latest generation and the web cookie has not
     * changed since the request started.
     */
    private boolean current(int number, String requestCookie) {
        return !closed
                && foreground
                && !covered
                && !returning
                && number == generation
                && requestCookie.equals(cookie());
    }

    /**
     * Only one request chain runs at a time, guarded by loading. A quiet load skips the loading
     * notice only when a wallet is already shown. The cookie is read here on the UI thread and
     * captured. If it no longer matches the known identity's cookie, private state is wiped before
     * the request.
     */
    private void load(boolean quiet) {
        if (closed || loading || covered || returning || !foreground) return;
        loading = true;
        int number = ++generation;
        String requestCookie = cookie();
        if (actor != null && !actor.cookie.equals(requestCookie)) clearPrivate();
        if (!quiet || wallet == null) {
            showStatus(copy("正在读取余额…", "Loading balance…"), null);
        }
        network.execute(() -> {
            NativeContactScreen.Identity loadedIdentity = null;
            NativeAssetsData.Wallet loadedWallet = null;
            Exception failure = null;
            try {
                // The session request sends only the cookie. The empty account means json adds no
                // account headers.
                JSONObject session = json("/api/ops/session",
                        new NativeContactScreen.Identity("", "", requestCookie, false));
                loadedIdentity = NativeContactScreen.Identity.parse(session, requestCookie);
                // An empty account means signed out, so no wallet request is made.
                if (!loadedIdentity.account.isEmpty()) {
                    JSONObject payload = json("/api/ops/wallet", loadedIdentity);
                    loadedWallet = new NativeAssetsData.Wallet(payload, loadedIdentity.account);
                }
            } catch (IOException | JSONException error) {
                failure = error;
            }
            NativeContactScreen.Identity finalIdentity = loadedIdentity;
            Exception finalFailure = failure;
            NativeAssetsData.Wallet finalWallet = loadedWallet;
            // Stale results return without touching loading, because whatever bumped generation
            // has already reset it. A cookie change during the request wipes everything and starts
            // a fresh, non-quiet load.
            post(() -> {
                if (closed || !foreground || covered || returning || number != generation) return;
                loading = false;
                if (!requestCookie.equals(cookie())) {
                    clearPrivate();
                    actor = null;
                    restore = null;
                    load(false);
                    return;
                }
                // The identity is stored and a restore is attempted even when the wallet request
                // then failed.
                if (finalIdentity != null) {
                    if (actor != null && !actor.same(finalIdentity)) clearPrivate();
                    actor = finalIdentity;
                    applyRestore();
                }
                // A 401 or 403 response, including the Failure(401) that json throws when its
                // guard trips, drops the identity and offers sign-in.
                if (finalFailure instanceof Failure
                        && ((Failure) finalFailure).auth()) {
                    clearPrivate();
                    actor = null;
                    showStatus(copy("会话已失效，请重新登录。", "Session expired. Sign in again."),
                            "sign-in");
                } else if (finalIdentity != null && finalIdentity.account.isEmpty()) {
                    wallet = null;
                    paintAmounts();
                    showStatus(copy("登录后查看余额与流水。", "Sign in to see balances and entries."),
                            "sign-in");
                } else if (finalWallet != null) {
                    wallet = finalWallet;
                    notice.setVisibility(GONE);
                    paintAmounts();
                    restorePosition();
                    publishState();
                    loadSummary(number, finalIdentity);
                } else {
                    showStatus(copy("暂时无法读取余额。", "Balance could not be loaded."), "retry");
                }
            });
        });
    }

    /**
     * Runs only for identities with chat enabled. Errors are ignored and the badge keeps its last
     * value. The result is applied only if it is still current and belongs to the same identity.
     * Counts above 99 show as "99+": for example, 150 shows "99+", and 0 hides the badge. The tab
     * description becomes, for example, "Messages, 3 unread".
     */
    private void loadSummary(int number, NativeContactScreen.Identity identity) {
        if (identity == null || !identity.chat) return;
        network.execute(() -> {
            try {
                JSONObject payload = json("/api/ops/chat/inbox?summary=1", identity);
                long unread = NativeInboxScreen.Summary.parse(payload);
                post(() -> {
                    if (!current(number, identity.cookie)
                            || actor == null
                            || !actor.same(identity)) return;
                    dockBadge.setText(unread > 99 ? "99+" : Long.toString(unread));
                    dockBadge.setVisibility(unread > 0 ? VISIBLE : GONE);
                    View message = controls.get("nav:C16");
                    if (message != null) {
                        message.setContentDescription(copy("消息", "Messages")
                                + (unread > 0 ? ", " + unread
                                + copy(" 条未读", " unread") : ""));
                    }
                });
            } catch (IOException | JSONException ignored) {
            }
        });
    }

    /**
     * Resets all per-account UI to its defaults. Because restorePending is cleared first,
     * pager.go(0) calls select, which publishes these defaults.
     */
    private void clearPrivate() {
        actor = null;
        wallet = null;
        restorePending = false;
        dockBadge.setVisibility(GONE);
        filter = "all";
        focus = "";
        offset = 0;
        concealed = false;
        trendDays = 7;
        paintAmounts();
        paintPeriods();
        pager.go(0, false);
    }

    /**
     * Consumes the saved state even when it does not match the current identity, so a mismatched
     * state is simply dropped. restorePending is set again before the pager moves, so the
     * publishState call inside select stays silent until restorePosition has scrolled.
     */
    private void applyRestore() {
        if (restore == null) return;
        NativeAssetsData.State state = restore;
        restore = null;
        restorePending = false;
        if (!state.matches(actor)) return;
        offset = state.scroll;
        focus = state.focus;
        filter = state.filter;
        concealed = state.concealed;
        trendDays = state.trendDays;
        restorePending = true;
        paintAmounts();
        paintPeriods();
        pager.go(index(), false);
        restorePosition();
    }

    /**
     * Waits until the view has a height, then posts so the scroll content has been laid out. It
     * focuses the saved control, scrolls to offset × density, and re-reads the scroll position the
     * view actually reached. For example, 150dp at density 3 asks for 450 px; if the content
     * allows only 300 px, offset becomes 100.
     */
    private void restorePosition() {
        if (!restorePending || getHeight() == 0) return;
        post(() -> {
            if (closed || !restorePending) return;
            View control = controls.get(focus);
            if (control != null) control.requestFocus();
            scroll.scrollTo(0, (int) Math.round(offset
                    * getResources().getDisplayMetrics().density));
            restorePending = false;
            offset = (double) scroll.getScrollY()
                    / getResources().getDisplayMetrics().density;
            publishState();
        });
    }

    /**
     * A null recovery hides the button. "sign-in" sends the sign-in action. Any other recovery
     * runs a non-quiet load. Each call rebinds the button, so its controls entry moves to the new
     * recovery identity.
     */
    private void showStatus(String message, String recovery) {
        notice.setVisibility(VISIBLE);
        status.setText(message);
        statusAction.setVisibility(recovery == null ? GONE : VISIBLE);
        if (recovery != null) {
            String label = copy(recovery.equals("sign-in") ? "登录账户" : "重试", recovery
                    .equals("sign-in") ? "Sign in" : "Retry");
            statusAction.setText(label);
            bind(statusAction, recovery, label, () -> {
                if (recovery.equals("sign-in")) action("sign-in", null);
                else load(false);
            });
        }
    }

    /**
     * Formats the balance as an integer with locale grouping and masks it with a fixed string when
     * concealed. The text size is judged on the unmasked value. Over 15 characters, it uses width
     * × 0.054 clamped to 17–22sp, so a 360dp screen gives 19.44sp. Otherwise it is 29sp up to
     * 375dp wide and 32sp above that. Only the hero amount is resized.
     */
    private void paintAmounts() {
        String value = wallet == null
                ? "—"
                : NumberFormat.getIntegerInstance(route.chinese ? Locale.CHINA : Locale.UK)
                .format(wallet.balance);
        amount.setText(concealed ? "••••••" : value);
        no1Amount.setText(concealed ? "••••••" : value);
        float widthDp = getResources().getDisplayMetrics().widthPixels
                / getResources().getDisplayMetrics().density;
        amount.setTextSize(value.length() > 15
                ? Math.max(17, Math.min(22, widthDp * 0.054f))
                : widthDp <= 375 ? 29 : 32);
        // The glyph is replaced rather than updated, because Glyph's kind is fixed at
        // construction.
        eye.removeAllViews();
        Glyph icon = new Glyph(concealed ? "eye-off" : "eye", muted, 16);
        eye.addView(icon, new FrameLayout.LayoutParams(dp(16), dp(16), Gravity.CENTER));
        eye.setContentDescription(copy(concealed
                ? "显示资产金额" : "隐藏资产金额",
                concealed ? "Show balances" : "Hide balances"));
        eye.setSelected(concealed);
        trendEmpty.setText(copy(concealed ? "资产金额已隐藏" : "暂无历史估值数据",
                concealed ? "Balances hidden" : "No valuation history available"));
    }

    /**
     * Gives each toggle a new background drawable. Only the selected one draws a 14dp by 2dp
     * yellow bar, centred horizontally, 6 to 8dp above the bottom edge.
     */
    private void paintPeriods() {
        for (int index = 0; index < 2; index += 1) {
            int value = index == 0 ? 7 : 30;
            boolean selected = trendDays == value;
            periodButtons[index].setSelected(selected);
            periodButtons[index].setTextColor(selected ? strong : muted);
            periodButtons[index].setBackground(new Drawable() {
                public void draw(Canvas canvas) {
                    if (!selected) return;
                    Paint paint = new Paint();
                    paint.setColor(yellow);
                    float center = getBounds().width() / 2f;
                    canvas.drawRect(center - dp(7), getBounds().height() - dp(8),
                            center + dp(7), getBounds().height() - dp(6), paint);
                }

                public int getOpacity() {
                    return PixelFormat.TRANSLUCENT;
                }

                public void setAlpha(int alpha) {
                }

                public void setColorFilter(ColorFilter filter) {
                }
            });
        }
    }

    /**
     * Maps the filter string to its slide. Any unknown value falls back to 0, "all".
     */
    private int index() {
        return filter.equals("spot") ? 1 : filter.equals("funding") ? 2 : 0;
    }

    /**
     * Called from every pager.go, including settle snaps. It marks the chosen label, hides the
     * other two slides and their contents from accessibility, and publishes the state.
     */
    private void select(int value) {
        filter = new String[]{"all", "spot", "funding"}[value];
        for (int index = 0; index < 3; index += 1) {
            filterButtons[index].setSelected(index == value);
            filterButtons[index].setTextColor(index == value ? strong : muted);
            pager.slides.getChildAt(index).setImportantForAccessibility(index == value
                    ? IMPORTANT_FOR_ACCESSIBILITY_AUTO
                    : IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        }
        publishState();
    }

    /**
     * position is a fractional slide index. The marker moves between the two neighbouring label
     * centres. For example, at 1.5 it sits halfway between labels 1 and 2. At 2.0 both neighbours
     * are label 2. Subtracting 9dp, half the marker's width, centres the bar.
     */
    private void indicate(float position) {
        int left = Math.max(0, Math.min(2, (int) Math.floor(position)));
        int right = Math.min(2, left + 1);
        float leftLabel = filterButtons[left].getLeft() + filterButtons[left].getWidth() / 2f;
        float rightLabel = filterButtons[right].getLeft() + filterButtons[right].getWidth() / 2f;
        marker.setTranslationX(leftLabel
                + (rightLabel - leftLabel) * (position - left) - dp(9));
    }

    /**
     * Dropped while closed, covered or settling. While returning, only "refresh" passes. The state
     * is published first so the host holds the latest snapshot before it handles the action. The
     * id goes under "pageId" for "open-main" and under "id" for every other action.
     */
    private void action(String kind, String id) {
        if (closed || covered || settling || returning && !kind.equals("refresh")) return;
        try {
            JSONObject detail = stateDetail().put("action", kind);
            if (id != null) detail.put(kind.equals("open-main") ? "pageId" : "id", id);
            publishState();
            listener.returned(detail);
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Scroll is written with Locale.ROOT, so the decimal separator is always a dot. For example,
     * 150.0 becomes "150.0000". With no identity, the account and session fields are empty
     * strings.
     */
    private JSONObject stateDetail() throws JSONException {
        return new JSONObject()
                .put("entry", route.entry)
                .put("screen", "C58")
                .put("accountId", actor == null ? "" : actor.account)
                .put("sessionId", actor == null ? "" : actor.session)
                .put("scroll", String.format(Locale.ROOT, "%.4f", offset))
                .put("focus", focus)
                .put("filter", filter)
                .put("concealed", concealed)
                .put("trendDays", trendDays);
    }

    /**
     * Silent while closed, covered or restoring, so the host never stores a half-applied state.
     */
    private void publishState() {
        if (closed || covered || restorePending) return;
        try {
            listener.state(stateDetail());
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Blocks the screen while the host prepares another page. It discards loads, stops polling,
     * shows the footer's preparing message and disables the scroll content. It does not set
     * covered, so touches still reach the footer.
     */
    @Override
    public void awaitReturn(String focusedControl) {
        generation += 1;
        returning = true;
        loading = false;
        removeCallbacks(poll);
        footerText.setText(copy("正在准备页面…", "Preparing page…"));
        footerRetry.setVisibility(GONE);
        footer.setVisibility(VISIBLE);
        enabled(scroll, false);
    }

    /**
     * Clears every blocking flag, restores accessibility and touch, then reloads quietly and
     * resumes polling.
     */
    @Override
    public void returnKept() {
        if (closed) return;
        covered = false;
        settling = false;
        returning = false;
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        footer.setVisibility(GONE);
        enabled(page, true);
        load(true);
        schedule();
    }

    /**
     * The footer stays visible with its Retry wired to the host's callback. covered is left
     * unchanged, so schedule will not post a poll if the screen is still covered.
     */
    @Override
    public void returnFailed(Runnable retry) {
        if (closed) return;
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
        schedule();
    }

    /**
     * settling blocks every action until returnKept or returnFailed clears it.
     */
    @Override
    public void finishReturn(boolean destroy, Runnable show) {
        settling = true;
        show.run();
    }

    /**
     * Fails with Failure(401) before connecting if the screen is no longer allowed to load, or if
     * the cookie has changed. Redirects are not followed, so a 3xx status becomes a Failure
     * carrying that status. The account and session headers are sent only when an account is
     * known. The connection is tracked so other methods can disconnect it, and the finally block
     * always untracks and closes it.
     */
    private JSONObject json(String path, NativeContactScreen.Identity identity)
            throws IOException, JSONException {
        if (closed || !foreground || covered || returning || !identity.cookie.equals(cookie())) {
            throw new Failure(401);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(base() + path).openConnection();
        connections.add(connection);
        try {
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(8_000);
            connection.setReadTimeout(8_000);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Accept-Encoding", "identity");
            if (!identity.cookie.isEmpty()) connection.setRequestProperty("Cookie", identity.cookie);
            if (!identity.account.isEmpty()) {
                connection.setRequestProperty("X-No1-Account", identity.account);
                connection.setRequestProperty("X-No1-Session", identity.session);
            }
            int status = connection.getResponseCode();
            if (status != 200) throw new Failure(status);
            String type = connection.getContentType();
            // A missing or non-JSON content type is rejected before the body is read.
            if (type == null || !type.toLowerCase(Locale.ROOT).startsWith("application/json")) {
                throw new IOException("Invalid content type");
            }
            JSONObject payload = new JSONObject(new String(
                    readBytes(connection.getInputStream(), 1024 * 1024),
                    StandardCharsets.UTF_8));
            // The cookie is checked again after the body arrives, because the user may have signed
            // in or out while the request was running.
            if (closed || !identity.cookie.equals(cookie())) throw new Failure(401);
            // The payload must contain the boolean true under "ok". A string "true" or a missing
            // key is rejected.
            if (!Boolean.TRUE.equals(payload.opt("ok"))) throw new JSONException("Invalid response");
            return payload;
        } finally {
            connections.remove(connection);
            connection.disconnect();
        }
    }

    /**
     * A best-effort download: any non-200 status, I/O error or decode failure leaves the text
     * badge in place. Decoding the bounds first rejects images larger than 2048 px on either side
     * before any pixels are allocated. For example, a 4096 × 100 image is refused. The bitmap is
     * set only if decoding succeeded and the screen is still open.
     */
    private void loadTether() {
        images.execute(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(base()
                        + "/design/assets/discovery/tether.png").openConnection();
                connections.add(connection);
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(8_000);
                connection.setReadTimeout(8_000);
                if (connection.getResponseCode() != 200) return;
                byte[] bytes = readBytes(connection.getInputStream(), 1024 * 1024);
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                if (bounds.outWidth < 1 || bounds.outHeight < 1
                        || bounds.outWidth > 2048 || bounds.outHeight > 2048) return;
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                post(() -> {
                    if (!closed && bitmap != null) tetherImage.setImageBitmap(bitmap);
                });
            } catch (IOException ignored) {
            } finally {
                if (connection != null) {
                    connections.remove(connection);
                    connection.disconnect();
                }
            }
        });
    }

    /**
     * Reads in 4 KiB chunks and stops if the screen closes, the thread is interrupted by
     * shutdownNow, or the total would pass maximum. For example, with a 1 MiB maximum, 1,046,528
     * bytes already read plus a 4,096-byte chunk makes 1,050,624, which throws. The stream is
     * closed in every case.
     */
    private byte[] readBytes(InputStream source, int maximum) throws IOException {
        try (InputStream input = source;
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[4096];
            int count;
            while ((count = input.read(chunk)) != -1) {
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
        return origin.toString().replaceAll("/$", "");
    }

    /**
     * Reads the WebView cookie jar for the session endpoint, with null returned as an empty
     * string. Comparing captured and current values is how the screen notices a sign-in or
     * sign-out in the web layer.
     */
    private String cookie() {
        String value = CookieManager.getInstance().getCookie(
                origin.buildUpon().path("/api/ops/session").build().toString());
        return value == null ? "" : value;
    }

    private String copy(String zh, String en) {
        return route.chinese ? zh : en;
    }

    /**
     * Rounds to whole pixels. For example, 16dp at density 2.625 is 42 px.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * The parameter line shadows the colour field of the same name. On API 28 and above the
     * numeric weight is used directly. Below that, weights of 600 and more become bold and
     * everything else is normal.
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
        view.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);
        return view;
    }

    private TextView note(String value) {
        return text(value, 12, 450, muted, 17.4f);
    }

    /**
     * A selected button has a yellow fill, no outline and dark text. Otherwise it has the page
     * background with a line-coloured outline. The 999dp radius turns any height into a pill.
     */
    private TextView button(String value, boolean selected) {
        TextView item = text(value, 13, 600,
                selected ? Color.rgb(24, 26, 32) : strong,
                15.6f);
        item.setGravity(Gravity.CENTER);
        item.setPadding(dp(12), dp(8), dp(12), dp(8));
        item.setMinHeight(dp(44));
        item.setMinWidth(dp(44));
        item.setBackground(shape(selected ? yellow : background, selected ? 0 : line));
        accessible(item);
        return item;
    }

    /**
     * Only draws the glyph and sets the label. bind makes it focusable and clickable.
     */
    private FrameLayout iconButton(String kind, String label) {
        FrameLayout button = new FrameLayout(activity);
        button.addView(new Glyph(kind, muted, 20), new FrameLayout.LayoutParams(
                dp(20), dp(20), Gravity.CENTER));
        button.setContentDescription(label);
        return button;
    }

    /**
     * The badge is hidden from accessibility, so screen readers read only the name, detail and
     * value texts. An image, when given, is layered over the text badge.
     */
    private View holding(String name, String detail, TextView value, ImageView image) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(dp(58));
        row.setPadding(0, dp(10), 0, dp(10));
        FrameLayout badge = new FrameLayout(activity);
        TextView mark = text(name, 10, 600, muted, 14f);
        mark.setGravity(Gravity.CENTER);
        badge.addView(mark, new FrameLayout.LayoutParams(-1, -1));
        if (image != null) badge.addView(image, new FrameLayout.LayoutParams(-1, -1));
        badge.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        row.addView(badge, new LinearLayout.LayoutParams(dp(22), dp(22)));
        LinearLayout info = new LinearLayout(activity);
        info.setOrientation(LinearLayout.VERTICAL);
        info.addView(text(name, 14, 670, strong, 20.3f));
        add(info, text(detail, 11, 450, muted, 15.95f), 3);
        LinearLayout.LayoutParams infoParams = new LinearLayout.LayoutParams(0, -2, 1);
        infoParams.setMarginStart(dp(9));
        row.addView(info, infoParams);
        value.setGravity(Gravity.RIGHT);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
        params.setMarginStart(dp(9));
        row.addView(value, params);
        return row;
    }

    // Horizontal pager that snaps to one of the three filter slides.
    private final class AssetsPager extends HorizontalScrollView {
        final LinearLayout slides;
        int width;
        int selected;
        boolean touched;
        /**
         * Snaps to the nearest page. For example, a scrollX of 700 with a width of 500 gives
         * round(1.4) = 1. It does nothing before the first size is known.
         */
        private final Runnable settle = () -> {
            if (width <= 0) return;
            go(Math.max(0, Math.min(2, Math.round(getScrollX() / (float) width))), true);
        };

        AssetsPager() {
            super(activity);
            setHorizontalScrollBarEnabled(false);
            slides = new LinearLayout(activity);
            addView(slides, new FrameLayout.LayoutParams(-2, -2));
            // touched stays true from touch-down until up or cancel. Releasing the finger
            // schedules a snap after 90 ms. Returning false keeps normal scrolling and flinging.
            setOnTouchListener((source, event) -> {
                touched = event.getActionMasked() != MotionEvent.ACTION_UP
                        && event.getActionMasked() != MotionEvent.ACTION_CANCEL;
                if (!touched) {
                    removeCallbacks(settle);
                    postDelayed(settle, 90);
                }
                return false;
            });
        }

        /**
         * Each slide is measured at exactly the pager's width with unbounded height, and the row
         * is made three pages wide.
         */
        protected void onMeasure(int widthSpec, int heightSpec) {
            int value = MeasureSpec.getSize(widthSpec);
            int maximum = 0;
            for (int index = 0; index < slides.getChildCount(); index += 1) {
                View slide = slides.getChildAt(index);
                slide.getLayoutParams().width = value;
                slide.getLayoutParams().height = -2;
                slide.measure(
                        MeasureSpec.makeMeasureSpec(value, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                );
                maximum = Math.max(maximum, slide.getMeasuredHeight());
            }
            // Every slide takes the height of the tallest one.
            for (int index = 0; index < slides.getChildCount(); index += 1) {
                slides.getChildAt(index).getLayoutParams().height = maximum;
            }
            slides.getLayoutParams().width = value * 3;
            slides.getLayoutParams().height = maximum;
            super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(
                    resolveSize(maximum, heightSpec), MeasureSpec.EXACTLY));
        }

        /**
         * Scroll offsets are width × index, so a new width needs a re-snap. It is posted to run
         * after layout.
         */
        protected void onSizeChanged(int value, int height, int oldWidth, int oldHeight) {
            super.onSizeChanged(value, height, oldWidth, oldHeight);
            width = value;
            post(() -> go(selected, false));
        }

        /**
         * Moves the marker continuously with the scroll. When no finger is down, as during a fling
         * or a smooth scroll, each scroll step pushes the snap back 110 ms, so it runs only after
         * motion stops. A snap to the page already reached triggers no further correction.
         */
        protected void onScrollChanged(int x, int y, int oldX, int oldY) {
            super.onScrollChanged(x, y, oldX, oldY);
            if (width > 0) indicate(Math.max(0, Math.min(2, x / (float) width)));
            if (!touched) {
                removeCallbacks(settle);
                postDelayed(settle, 110);
            }
        }

        /**
         * Always calls select, even for the current page, so every snap also publishes the state.
         */
        void go(int value, boolean animated) {
            selected = value;
            select(value);
            if (animated && ValueAnimator.areAnimatorsEnabled()) smoothScrollTo(width * value, 0);
            else scrollTo(width * value, 0);
            indicate(value);
        }
    }

    private GradientDrawable shape(int fill, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(999));
        if (stroke != 0) drawable.setStroke(dp(1), stroke);
        return drawable;
    }

    /**
     * The child fills the parent's width, with a top margin given in dp.
     */
    private void add(LinearLayout parent, View child, int top) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(top);
        parent.addView(child, params);
    }

    // Lays children out side by side, stacking them vertically when they don't fit.
    private final class WrappingRow extends LinearLayout {
        final int gap;

        WrappingRow(int gap) {
            super(activity);
            this.gap = gap;
        }

        /**
         * Sums the children's natural widths plus the gaps. For example, 200 px + 7dp + 40 px is
         * compared against the available width; if it is larger, the children stack full-width
         * with a 4dp gap between them.
         */
        protected void onMeasure(int widthSpec, int heightSpec) {
            int needed = 0;
            for (int index = 0; index < getChildCount(); index += 1) {
                View child = getChildAt(index);
                child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                needed += child.getMeasuredWidth() + (index > 0 ? dp(gap) : 0);
            }
            boolean vertical = needed > MeasureSpec.getSize(widthSpec);
            setOrientation(vertical ? VERTICAL : HORIZONTAL);
            for (int index = 0; index < getChildCount(); index += 1) {
                LinearLayout.LayoutParams params = (LayoutParams) getChildAt(index).getLayoutParams();
                params.width = vertical ? -1 : -2;
                params.height = -2;
                params.leftMargin = index > 0 && !vertical ? dp(gap) : 0;
                params.topMargin = index > 0 && vertical ? dp(4) : 0;
            }
            super.onMeasure(widthSpec, heightSpec);
        }
    }

    // Column capped at 480dp wide; the body also narrows its padding on small screens.
    private final class BoundedColumn extends LinearLayout {
        BoundedColumn() {
            super(activity);
        }

        /**
         * Keeps the parent's measure mode and caps the size, so a 600dp-wide screen gets a 480dp
         * column. The body uses 12dp side padding at 375dp or narrower, and 16dp above that.
         */
        protected void onMeasure(int widthSpec, int heightSpec) {
            int value = Math.min(dp(480), MeasureSpec.getSize(widthSpec));
            if (this == body) {
                int horizontal = value <= dp(375) ? 12 : 16;
                setPadding(dp(horizontal), dp(14), dp(horizontal), dp(24));
            }
            super.onMeasure(MeasureSpec.makeMeasureSpec(value, MeasureSpec.getMode(widthSpec)),
                    heightSpec);
        }
    }

    /**
     * Clicks are ignored while covered. While returning, only the "refresh" identity runs. The
     * identity is recorded as focus before the action runs, so the state sent with the action
     * names the control that triggered it. Children are hidden from accessibility, so only the
     * given description is read.
     */
    private void bind(View target, String identity, String description, Runnable action) {
        accessible(target);
        target.setContentDescription(description);
        target.setOnClickListener(source -> {
            if (covered) return;
            if (!returning || identity.equals("refresh")) {
                focus = identity;
                action.run();
            }
        });
        target.setOnFocusChangeListener((source, focused) -> {
            if (focused) {
                focus = identity;
                publishState();
            }
        });
        controls.put(identity, target);
        if (target instanceof ViewGroup) hideChildren((ViewGroup) target);
    }

    /**
     * Enforces a 44dp minimum touch size and reports the view to accessibility as a button,
     * whatever its real class.
     */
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

    /**
     * Only clickable views change their enabled state; layout containers are left alone. The walk
     * visits the whole subtree.
     */
    private void enabled(View target, boolean value) {
        if (target.isClickable()) target.setEnabled(value);
        if (target instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) target).getChildCount(); index += 1) {
                enabled(((ViewGroup) target).getChildAt(index), value);
            }
        }
    }

    /**
     * Draws simple stroked icons on a 24-unit grid scaled to the view or drawable bounds. Any kind
     * not matched by name is drawn as the open eye.
     */
    private final class Glyph extends View {
        final String kind;
        final int color;
        final int size;

        Glyph(String kind, int color, int size) {
            super(activity);
            this.kind = kind;
            this.color = color;
            this.size = size;
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        /**
         * Used for the compound drawable on the ledger button. Its intrinsic size is size in dp,
         * and drawing is translated to the bounds assigned by the TextView.
         */
        Drawable drawable() {
            return new Drawable() {
                public void draw(Canvas canvas) {
                    canvas.save();
                    canvas.translate(getBounds().left, getBounds().top);
                    drawGlyph(canvas, getBounds().width(), getBounds().height());
                    canvas.restore();
                }

                public int getOpacity() {
                    return PixelFormat.TRANSLUCENT;
                }

                public void setAlpha(int alpha) {
                }

                public void setColorFilter(ColorFilter filter) {
                }

                public int getIntrinsicWidth() {
                    return dp(size);
                }

                public int getIntrinsicHeight() {
                    return dp(size);
                }
            };
        }

        protected void onDraw(Canvas canvas) {
            drawGlyph(canvas, getWidth(), getHeight());
        }

        void drawGlyph(Canvas canvas, int width, int height) {
            canvas.save();
            // The stroke width of 1.7 is in grid units, so it scales with the icon. For example,
            // at 16dp it is about 1.13dp.
            canvas.scale(width / 24f, height / 24f);
            Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
            stroke.setStyle(Paint.Style.STROKE);
            stroke.setStrokeWidth(1.7f);
            stroke.setStrokeCap(Paint.Cap.ROUND);
            stroke.setStrokeJoin(Paint.Join.ROUND);
            stroke.setColor(color);
            Path path = new Path();
            if (kind.equals("history")) {
                canvas.drawCircle(12, 12, 8, stroke);
                path.moveTo(12, 7);
                path.lineTo(12, 12);
                path.lineTo(16, 14);
            } else if (kind.equals("chevron-right")) {
                path.moveTo(9, 5);
                path.lineTo(16, 12);
                path.lineTo(9, 19);
            } else if (kind.equals("eye-off")) {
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
                canvas.drawCircle(12, 12, 2.5f, stroke);
            }
            canvas.drawPath(path, stroke);
            canvas.restore();
        }
    }

    /**
     * Carries the HTTP status so load can tell an auth failure, 401 or 403, from other errors
     * while still catching it as an IOException.
     */
    private static final class Failure extends IOException {
        final int status;

        Failure(int status) {
            this.status = status;
        }

        boolean auth() {
            return status == 401 || status == 403;
        }
    }
}
