/*
 * A native Android panel where a provider views and manages their shop. Each load reads the
 * session, the shop snapshot and one product page from the origin's JSON API on a background
 * executor, then repaints a scrollable body on the UI thread in one of four modes: owner
 * workspace, profile editor, saved-draft preview or editor preview. Memory holds editor text, the
 * navigation stack and any pending write across screen instances. Local navigation stacks new
 * DragPage views over retained parent pages, and swipes or back pop them. Generation counters make
 * late network, image and animation results drop themselves after a pause, close, repaint or newer
 * load.
 */
package com.evrilio.preview;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.PathInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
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
import java.util.function.IntConsumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeShopOwnerScreen extends FrameLayout implements NativePrimaryPanel {
    /**
     * Callbacks into the host. state receives scroll and focus details to persist. returned
     * carries an action the host should perform outside this panel. pickAvatar asks for an image
     * picker whose result comes back through avatarChosen.
     */
    interface Listener {
        void state(JSONObject detail);

        void returned(JSONObject detail);

        void pickAvatar();
    }

    /**
     * Screen state that can outlive one NativeShopOwnerScreen. The constructor adopts a passed
     * instance and retain hands it back. The contents belong to whoever produced scope, and load
     * clears them when a different account, session or cookie appears.
     */
    static final class Memory {
        NativeShopOwnerData.Snapshot snapshot;
        /**
         * mode is owner, editor, preview or preview-editor. reader is the language shown in
         * previews. copyLanguage is the editor tab being edited, or "original" when source is
         * empty. source is the original language, where empty means other or unspecified.
         */
        String scope = "", mode = "owner", reader = "zh", copyLanguage = "zh", source = "zh", category = "",
                country = "", avatar = "", notice = "", theme = "grid";
        /**
         * texts maps a language key to a live two-slot array of name then description. initialized
         * records which keys hold real content, so a legacy relabel never overwrites text the user
         * already typed for a language.
         */
        final Map<String, String[]> texts = new LinkedHashMap<>();
        final Set<String> initialized = new HashSet<>();
        final List<String> history = new ArrayList<>();
        /**
         * positions keeps one saved focus and scroll per mode. receiving is handed to the order
         * receiving section so its own state survives with this memory.
         */
        final Map<String, Position> positions = new LinkedHashMap<>();
        final NativeOrderReceivingSection.Memory receiving = new NativeOrderReceivingSection.Memory();
        /**
         * Non-null while a write is running or while its outcome is unknown. busy and uncertain
         * read it, and both block navigation, leaving and new writes until the outcome is exact.
         */
        Attempt attempt;
        /**
         * edited stops edit from reloading the server draft over unsaved input. photoPending marks
         * that this screen opened the picker, so unrelated picker results are ignored. hasTheme
         * says a cover theme was chosen. legacyRelabel marks a draft saved without a source
         * language.
         */
        boolean edited, photoPending, hasTheme, legacyRelabel;
        /**
         * Run when a write finishes while no visible screen can show its result. The constructor
         * points it at memoryChanged, and close clears it only if it still points at this screen's
         * runnable.
         */
        Runnable changed;

        /**
         * Resets everything user-specific, including receiving memory, navigation, texts and the
         * pending attempt. The changed callback is left alone so the owning screen keeps receiving
         * notifications.
         */
        void clear() {
            scope = "";
            receiving.clear();
            resetNavigation();
            source = "zh";
            copyLanguage = reader = "zh";
            notice = avatar = country = category = "";
            theme = "grid";
            texts.clear();
            initialized.clear();
            hasTheme = photoPending = legacyRelabel = edited = false;
            snapshot = null;
            attempt = null;
        }

        /**
         * Saves the position under the current mode, so returning to that mode can restore it.
         */
        void remember(String focus, double scroll) {
            positions.put(mode, new Position(focus, scroll));
        }

        /**
         * Only three moves are legal: owner to editor, owner to preview, and editor to
         * preview-editor. The current mode is saved and pushed before switching. For example,
         * owner then editor then preview-editor leaves history as [owner, editor].
         */
        void open(String target, String focus, double scroll) {
            if (!(mode.equals("owner") && (target.equals("editor") || target.equals("preview")))
                    && !(mode.equals("editor") && target.equals("preview-editor")))
                throw new IllegalArgumentException("Invalid shop navigation");
            remember(focus, scroll);
            history.add(mode);
            mode = target;
        }

        /**
         * Top of the history stack without removing it, or an empty string at the root. backLocal
         * uses it to check that the parent page it pops matches.
         */
        String previous() {
            return history.isEmpty() ? "" : history.get(history.size() - 1);
        }

        /**
         * Returns to the pushed parent mode. An empty stack means navigation state is
         * inconsistent, so this throws instead of silently staying put.
         */
        String pop() {
            if (history.isEmpty()) throw new IllegalStateException("Missing shop parent");
            mode = history.remove(history.size() - 1);
            return mode;
        }

        void resetNavigation() {
            mode = "owner";
            history.clear();
            positions.clear();
        }

        /**
         * Returns the stored array itself and creates an empty pair on first use. Writes into the
         * result therefore go straight into memory, which is how changedText records typing.
         */
        String[] copy(String language) {
            String[] value = texts.get(language);
            if (value == null) {
                value = new String[]{"", ""};
                texts.put(language, value);
            }
            return value;
        }
    }

    /**
     * Focus is a control code from controls. scroll is in density-independent units, so a restore
     * still lands correctly after a density or layout change.
     */
    private static final class Position {
        final String focus;
        final double scroll;

        Position(String focus, double scroll) {
            this.focus = focus;
            this.scroll = scroll;
        }
    }

    /**
     * One write request frozen at creation. Resubmitting the same Attempt sends the identical
     * body, method and actor.
     */
    private static final class Attempt {
        final NativeContactScreen.Identity actor;
        final String method, body, action, scope;
        volatile boolean busy, unknown;

        Attempt(NativeContactScreen.Identity actor, String method, JSONObject body, String action, String scope)
                throws JSONException {
            this.actor = actor;
            this.method = method;
            // The body is deep-copied and given one random requestId here. Every retry of this
            // Attempt repeats that id, so the server can recognise the repeat of an earlier send.
            this.body = new JSONObject(body.toString()).put("requestId", UUID.randomUUID().toString()).toString();
            this.action = action;
            this.scope = scope;
        }
    }

    /**
     * An HTTP-level rejection carrying the status and the server's code string, which may be
     * empty. Status 401 is treated everywhere as signed out.
     */
    private static final class Failure extends IOException {
        final int status;
        final String code;

        Failure(int status, String code) {
            this.status = status;
            this.code = code;
        }
    }

    final NativeShopOwnerRoute route;
    private final Activity activity;
    private final Uri origin;
    private final Memory memory;
    private final Listener listener;
    private final Typeface font;
    /**
     * yellow is fixed. The other colors are chosen in the constructor from route.light.
     */
    private final int background, strong, muted, line, accent, yellow = Color.rgb(252, 213, 53);
    private DragPage page;
    private ScrollView scroll;
    private LinearLayout head, body, footer, avatarBox, coverChoices;
    private TextView title, message, retry, pendingLabel;
    private AlertDialog dialog;
    /**
     * Maps control codes to views on the current page, for focus restore and for reaching the save
     * button. Each page has its own map, and paint drops all entries except the header's back and
     * the footer's retry.
     */
    private Map<String, View> controls = new LinkedHashMap<>();
    private final List<NativeShopOwnerData.Product> products = new ArrayList<>();
    /**
     * Snapshots of the pages stacked under the visible one, kept in the same order as
     * memory.history. Each is a full view tree that stays attached behind the top page.
     */
    private final List<LocalPage> parents = new ArrayList<>();
    /**
     * One reader thread serialises loads and identity polls, and one writer thread serialises
     * writes. close interrupts reads and images at once, but only shuts down writes, so a write
     * already queued can still finish.
     */
    private final ExecutorService reads = Executors.newSingleThreadExecutor(),
            writes = Executors.newSingleThreadExecutor(), images = Executors.newFixedThreadPool(2);
    /**
     * Read connections register here so pause, close, awaitReturn and openReceiving can cut them
     * off. Mutations never register, so a write in progress is never disconnected this way.
     */
    private final Set<HttpURLConnection> reading = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private NativeContactScreen.Identity actor;
    private NativeOrderReceivingSection receivingSection;
    /**
     * next is the product page cursor, null when there is no more. focus is the code of the last
     * focused or clicked control. problem is the last load error code. receivingSelection is the
     * receiving field waiting for a picked file.
     */
    private String next, focus = "", problem = "", receivingSelection = "";
    /**
     * State handed in by the host. It is applied once, after the first successful load, and only
     * if it matches the signed-in actor. publishState stays silent while it is non-null.
     */
    private NativeShopOwnerData.State restore;
    private volatile boolean closed;
    private boolean coverFeature, verified, loading, returning, settling, active, painting, photoLoading,
            backPending, restoring, paintPending, localAnimating, rebuildingParents, foreground = true,
            identityLoading, backgroundAcknowledged, backgroundReady;
    /**
     * Current scroll in dp, as published to the host and saved per mode.
     */
    private double offset;
    /**
     * generation invalidates in-flight loads and polls. imageGeneration invalidates image results
     * after each repaint. localGeneration invalidates the end actions of page animations that a
     * newer move has superseded.
     */
    private int generation, imageGeneration, localGeneration;
    /**
     * Runs through Memory.changed after a write ends off screen. It repaints and reloads only when
     * this screen is visible, idle and not handing off to the host.
     */
    private final Runnable publish = this::publishState, poll = this::pollIdentity, memoryChanged = () -> {
        if (closed || !active || !foreground || returning || busy()) return;
        paint();
        load(false);
    };

    /**
     * Page container that turns a rightward horizontal drag into back navigation, following the
     * finger while dragging.
     */
    private final class DragPage extends LinearLayout {
        float startX, startY;
        boolean dragging, possible;

        DragPage() {
            super(NativeShopOwnerScreen.this.activity);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            // Swallows all touches while a page animation runs, so nothing can be tapped
            // mid-transition.
            if (localAnimating) return true;
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                startX = event.getRawX();
                startY = event.getRawY();
                dragging = false;
                // A drag may start only where no control is under the finger, so buttons, inputs
                // and spinners keep their own touches.
                possible = canDrag() && !interactive(this, event.getX(), event.getY());
            } else if (event.getPointerCount() > 1 || event.getActionMasked() == MotionEvent.ACTION_CANCEL) possible = false;
            else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && possible) {
                float x = event.getRawX() - startX, y = Math.abs(event.getRawY() - startY);
                // The gesture is abandoned if it moves more than 10dp left or turns mostly
                // vertical. It is claimed once it is at least 12dp right and 1.4 times the
                // vertical travel. For example, 14dp right and 8dp down claims it, because 14 is
                // at least 11.2.
                if (!canDrag() || x < -dp(10) || (y > dp(10) && y >= x)) possible = false;
                else if (x >= dp(12) && x >= y * 1.4F) {
                    dragging = true;
                    // Keeps the ScrollView from taking the gesture back once it has become a
                    // horizontal drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    return true;
                }
            }
            return dragging;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (localAnimating) return true;
            if (!dragging) return super.onTouchEvent(event);
            // Dragging became impossible mid-gesture. If the cookie changed, all private data is
            // dropped and reloaded. Otherwise the page springs back.
            if (!canDrag()) {
                dragging = possible = false;
                if (actor == null || !actor.cookie.equals(cookie())) {
                    clearPrivate();
                    paint();
                    load(false);
                } else cancelDrag();
                return true;
            }
            float x = Math.max(0, event.getRawX() - startX), y = Math.abs(event.getRawY() - startY);
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1) {
                // Follows the finger rightward only, capped at the page width.
                setTranslationX(Math.min(getWidth(), x));
                return true;
            }
            if (!(event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL
                    || event.getPointerCount() > 1)) return true;
            // On release the swipe completes only after at least 68dp right and at least 1.5 times
            // the vertical travel. For example, 80dp right and 40dp down completes, since 80 is at
            // least 60. A cancel or an extra finger always springs back.
            boolean complete = event.getActionMasked() == MotionEvent.ACTION_UP && event.getPointerCount() == 1
                    && x >= dp(68) && x >= y * 1.5F;
            dragging = possible = false;
            if (complete) backAction();
            else cancelDrag();
            return true;
        }
    }

    /**
     * Captures the current page's view references when constructed, since the field initialisers
     * read the outer fields at that moment. restore reinstalls them as current, which is how a
     * parent page comes back without being rebuilt.
     */
    private final class LocalPage {
        final String mode = memory.mode;
        final DragPage view = page;
        final LinearLayout content = body, header = head, bottom = footer, avatar = avatarBox, covers = coverChoices;
        final ScrollView scrolling = scroll;
        final TextView heading = title, status = message, again = retry, label = pendingLabel;
        final Map<String, View> targets = controls;

        void restore() {
            page = view;
            body = content;
            head = header;
            footer = bottom;
            avatarBox = avatar;
            coverChoices = covers;
            scroll = scrolling;
            title = heading;
            message = status;
            retry = again;
            pendingLabel = label;
            controls = targets;
        }
    }

    /**
     * Body column that caps its measured width at 720dp while keeping the parent's measure mode.
     * The scroll layout gravity then centres it on wide screens.
     */
    private final class Bounded extends LinearLayout {
        Bounded() {
            super(NativeShopOwnerScreen.this.activity);
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            super.onMeasure(MeasureSpec.makeMeasureSpec(Math.min(dp(720), MeasureSpec.getSize(widthSpec)),
                    MeasureSpec.getMode(widthSpec)), heightSpec);
        }
    }

    /**
     * Verification badge. Level "basic" draws the shield in muted or white with a yellow check on
     * top. Every other level draws a plain yellow shield.
     */
    private final class Shield extends FrameLayout {
        final boolean basic;

        Shield(String level) {
            super(NativeShopOwnerScreen.this.activity);
            basic = level.equals("basic");
            addView(icon("no1_home_provider", basic ? route.light ? muted : Color.WHITE : yellow),
                    new FrameLayout.LayoutParams(-1, -1));
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            super.dispatchDraw(canvas);
            if (!basic) return;
            canvas.save();
            // Scales the canvas so the check path can use coordinates in a 24 by 24 viewport,
            // whatever the badge's pixel size.
            canvas.scale(getWidth() / 24F, getHeight() / 24F);
            Paint check = new Paint(Paint.ANTI_ALIAS_FLAG);
            check.setColor(yellow);
            check.setStyle(Paint.Style.STROKE);
            check.setStrokeWidth(1.7F);
            check.setStrokeCap(Paint.Cap.ROUND);
            check.setStrokeJoin(Paint.Join.ROUND);
            Path path = new Path();
            path.moveTo(9, 12);
            path.lineTo(11, 14);
            path.lineTo(15, 10);
            canvas.drawPath(path, check);
            canvas.restore();
        }
    }

    /**
     * Adopts the retained Memory or starts a fresh one, registers memoryChanged on it, and builds
     * the first page with a loading notice. Nothing is fetched until activate.
     */
    NativeShopOwnerScreen(Activity activity, Uri origin, NativeShopOwnerRoute route,
                          NativeShopOwnerData.State restore, Memory memory, Listener listener) {
        super(activity);
        this.activity = activity;
        this.origin = origin;
        this.route = route;
        this.restore = restore;
        this.memory = memory == null ? new Memory() : memory;
        this.listener = listener;
        this.memory.changed = memoryChanged;
        font = Typeface.createFromAsset(activity.getAssets(), "InterVariable.ttf");
        background = Color.parseColor(route.light ? "#ffffff" : "#181a20");
        strong = Color.parseColor(route.light ? "#1e2329" : "#ffffff");
        muted = Color.parseColor(route.light ? "#667080" : "#969eac");
        line = Color.parseColor(route.light ? "#eaecef" : "#303743");
        accent = route.light ? Color.rgb(138, 103, 0) : yellow;
        setBackgroundColor(background);
        createPage();
        notice(copy("正在读取店铺…", "Loading shop…"), false);
    }

    /**
     * Builds a new page with header, scrolling body and footer, and adds it on top of the existing
     * children. The screen's page fields now point at this page, so any earlier page must already
     * be captured in a LocalPage to survive.
     */
    private void createPage() {
        controls = new LinkedHashMap<>();
        page = new DragPage();
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(background);
        addView(page, new LayoutParams(-1, -1));
        head = row();
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(dp(8), dp(3), dp(16), dp(3));
        head.setMinimumHeight(dp(52));
        page.addView(head, new LinearLayout.LayoutParams(-1, -2));
        FrameLayout back = iconButton("no1_thread_main_back", copy("返回", "Back"));
        bind(back, "back", copy("返回", "Back"), this::backAction);
        // Replaces the guarded listener that bind installed, so back still reacts while busy,
        // uncertain or returning. backAction then decides what happens.
        back.setOnClickListener(value -> backAction());
        head.addView(back, new LinearLayout.LayoutParams(dp(44), dp(44)));
        title = text(copy("店主工作台", "Seller workspace"), 17, 700, strong, 22.1F);
        if (Build.VERSION.SDK_INT >= 28) title.setAccessibilityHeading(true);
        head.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        TextView refresh = button(copy("刷新", "Refresh"), false);
        bind(refresh, "retry", refresh.getText().toString(), () -> load(false));
        head.addView(refresh);

        scroll = new ScrollView(activity);
        scroll.setVerticalScrollBarEnabled(false);
        body = new Bounded();
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(16), dp(12), dp(16), dp(24));
        LayoutParams scrollParams = new LayoutParams(-1, -2);
        scrollParams.gravity = Gravity.CENTER_HORIZONTAL;
        scroll.addView(body, scrollParams);
        page.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        // The listeners below compare against this captured ScrollView, so pages left behind as
        // parents ignore their own scroll and touch events.
        ScrollView owned = scroll;
        scroll.setOnScrollChangeListener((view, x, y, oldX, oldY) -> {
            if (owned != scroll || restoring || localAnimating) return;
            // Converts pixels to dp and publishes the position at most once per 120ms pause in
            // scrolling.
            offset = (double) y / getResources().getDisplayMetrics().density;
            removeCallbacks(publish);
            postDelayed(publish, 120);
        });
        // A finger down on the list cancels any pending restore, so the user's scroll wins.
        // Returning true swallows touches while the screen hands off to the host or animates.
        scroll.setOnTouchListener((view, event) -> {
            if (owned == scroll && event.getActionMasked() == MotionEvent.ACTION_DOWN && !localAnimating) {
                restoring = false;
                restore = null;
            }
            return returning || localAnimating;
        });

        footer = column();
        footer.setPadding(dp(16), dp(8), dp(16), dp(10));
        message = note("");
        message.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        footer.addView(message);
        retry = button(copy("重试", "Retry"), false);
        footer.addView(retry);
        page.addView(footer, new LinearLayout.LayoutParams(-1, -2));
    }

    public Memory retain() {
        return memory;
    }

    /**
     * Runs once per screen. It starts the first load and the 15-second identity poll.
     */
    @Override
    public void activate() {
        if (closed || active) return;
        active = true;
        load(false);
        postDelayed(poll, 15_000);
    }

    /**
     * While the receiving section is open, the call goes to that section and polling stays off.
     * Otherwise the poll is restarted and the screen reloads unless a write or handoff is in
     * progress.
     */
    @Override
    public void refresh() {
        foreground = true;
        removeCallbacks(poll);
        if (receivingSection != null) {
            receivingSection.resume();
            return;
        }
        if (closed || !active) return;
        postDelayed(poll, 15_000);
        if (!returning && !busy()) load(false);
    }

    /**
     * Going to the background invalidates loads and image results, drops parent pages and any
     * dialog, and disconnects reads. A running write is left to finish. The opaque background
     * comes back and the last state is published.
     */
    @Override
    public void pause() {
        if (receivingSection != null) receivingSection.pause();
        foreground = false;
        removeCallbacks(poll);
        identityLoading = false;
        generation++;
        imageGeneration++;
        loading = false;
        backgroundAcknowledged = backgroundReady = false;
        setBackgroundColor(background);
        discardParents();
        dismiss();
        for (HttpURLConnection connection : reading) connection.disconnect();
        publishState();
    }

    /**
     * Permanent teardown. The counters are bumped so late posts drop themselves, executors stop,
     * and user data held by the view is released.
     */
    @Override
    public void close() {
        if (closed) return;
        if (receivingSection != null) {
            receivingSection.close();
            removeView(receivingSection);
            receivingSection = null;
        }
        closed = true;
        generation++;
        imageGeneration++;
        dismiss();
        removeCallbacks(publish);
        removeCallbacks(poll);
        discardParents();
        reads.shutdownNow();
        images.shutdownNow();
        writes.shutdown();
        // Another screen may have adopted this memory since, so the callback is cleared only if it
        // is still this screen's.
        if (memory.changed == memoryChanged) memory.changed = null;
        for (HttpURLConnection connection : reading) connection.disconnect();
        actor = null;
        restore = null;
        products.clear();
        body.removeAllViews();
    }

    @Override
    public void fontScaleChanged() {
        NativeAccountScreen.refreshTextMetrics(this);
        reflow();
    }

    /**
     * Keeps the same pixel scroll across a relayout, restoring it after the next layout pass.
     */
    @Override
    public void reflow() {
        int position = scroll.getScrollY();
        page.requestLayout();
        post(() -> {
            if (!closed) scroll.scrollTo(0, position);
        });
    }

    @Override
    public boolean back() {
        backAction();
        return true;
    }

    /**
     * True while an avatar is being processed or a write is actually running.
     */
    private boolean busy() {
        return photoLoading || memory.attempt != null && memory.attempt.busy;
    }

    /**
     * True whenever an attempt exists, both while it runs and after an unknown outcome. It clears
     * only when a later submit gets an exact result.
     */
    private boolean uncertain() {
        return memory.attempt != null;
    }

    /**
     * Checked in order: the receiving section's own back, then animation, an open dialog, a
     * running write, an unknown write, a local parent page, and finally handing back to the host.
     * A busy back is remembered in backPending and replayed after a successful write.
     */
    private void backAction() {
        if (receivingSection != null && receivingSection.back()) return;
        if (localAnimating) return;
        if (dialog != null) {
            dismiss();
            return;
        }
        if (busy()) {
            backPending = true;
            notice(copy("正在处理，请等待本次结果。", "Processing. Wait for this result before leaving."), false);
            return;
        }
        if (uncertain()) {
            notice(copy("提交结果尚未确认，请先重试原请求。", "The result is unknown. Retry the original request first."),
                    true);
            return;
        }
        hideKeyboard();
        if (!memory.mode.equals("owner")) {
            backLocal();
            return;
        }
        // While a handoff is pending, back sends refresh instead, which cancels the handoff.
        action(returning ? "refresh" : "back", null);
    }

    /**
     * The host is preparing another page. Loads are invalidated, the body and header are disabled,
     * and the footer button becomes a cancel that sends refresh.
     */
    @Override
    public void awaitReturn(String page) {
        returning = true;
        generation++;
        imageGeneration++;
        loading = false;
        dismiss();
        for (HttpURLConnection connection : reading) connection.disconnect();
        enabled(body, false);
        enabled(head, false);
        notice(copy("正在准备页面…", "Preparing page…"), false);
        retry.setText(copy("取消", "Cancel"));
        retry.setVisibility(VISIBLE);
        retry.setOnClickListener(value -> action("refresh", null));
    }

    /**
     * The host kept this panel. Input is re-enabled and the data reloaded, because the earlier
     * load was invalidated by awaitReturn.
     */
    @Override
    public void returnKept() {
        if (closed) return;
        settling = false;
        returning = false;
        page.setTranslationX(0);
        enabled(page, true);
        retry.setText(copy("重试", "Retry"));
        load(false);
    }

    /**
     * The handoff failed. The footer button now runs the host's recovery instead of a reload.
     */
    @Override
    public void returnFailed(Runnable recovery) {
        if (closed) return;
        settling = false;
        returning = false;
        enabled(page, true);
        notice(copy("暂时无法打开，请重试或返回。", "Could not open the page. Retry or go back."), true);
        retry.setText(copy("重试", "Retry"));
        retry.setOnClickListener(value -> recovery.run());
    }

    /**
     * The page's own drag translation is folded into the panel's, so the exit slide continues from
     * where the finger left it. The panel then slides left for a foreground exit, right otherwise,
     * with a 0ms duration when animators are disabled.
     */
    @Override
    public void finishReturn(boolean foregroundExit, Runnable complete) {
        settling = true;
        page.animate().cancel();
        setTranslationX(getTranslationX() + page.getTranslationX());
        page.setTranslationX(0);
        animate().translationX(foregroundExit ? -getWidth() : getWidth())
                .setDuration(ValueAnimator.areAnimatorsEnabled() ? 220 : 0).withEndAction(complete).start();
    }

    /**
     * The host reports that the page behind is ready.
     */
    public void backgroundRefreshed() {
        if (closed) return;
        backgroundAcknowledged = true;
        exposeBackground();
    }

    /**
     * The background becomes transparent only for a signed-in identity that still matches the
     * cookie, with no unknown write. backgroundReady also enables the swipe back in owner mode.
     */
    private void exposeBackground() {
        if (backgroundAcknowledged && !returning && actor != null && actor.cookie.equals(cookie())
                && !uncertain()) {
            backgroundReady = true;
            setBackgroundColor(Color.TRANSPARENT);
        }
    }

    private void hideKeyboard() {
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) manager.hideSoftInputFromWindow(getWindowToken(), 0);
        View current = findFocus();
        if (current != null) current.clearFocus();
    }

    /**
     * Stores the current scroll in dp together with the focused code under the current mode.
     */
    private void rememberPosition() {
        offset = (double) scroll.getScrollY() / getResources().getDisplayMetrics().density;
        memory.remember(focus, offset);
    }

    /**
     * Loads the saved position for the current mode, or the top with no focus, and marks it for
     * restorePosition to apply.
     */
    private void readPosition() {
        Position position = memory.positions.get(memory.mode);
        offset = position == null ? 0 : position.scroll;
        focus = position == null ? "" : position.focus;
        restoring = true;
    }

    /**
     * Bumping localGeneration makes pending animation end actions ignore themselves. Every child
     * except the current page and the receiving section is removed. The page is hidden from
     * accessibility while the receiving section covers it.
     */
    private void discardParents() {
        localGeneration++;
        paintPending = localAnimating = false;
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            child.animate().cancel();
            if (child != page && child != receivingSection) removeViewAt(i);
        }
        parents.clear();
        page.dragging = page.possible = false;
        page.setTranslationX(0);
        page.setImportantForAccessibility(receivingSection == null ? IMPORTANT_FOR_ACCESSIBILITY_AUTO
                : IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    }

    /**
     * Rebuilds missing parent pages when their count differs from history, for example a screen
     * recreated in preview-editor with history [owner, editor]. It needs a signed-in actor
     * matching the cookie and a snapshot. Each parent mode is painted into its own page, then the
     * top page and its position state are put back.
     */
    private void ensureParents() {
        if (parents.size() == memory.history.size() || actor == null || actor.account.isEmpty()
                || !actor.cookie.equals(cookie()) || memory.snapshot == null) return;
        LocalPage leaving = new LocalPage();
        String mode = memory.mode, focus = this.focus;
        double offset = this.offset;
        boolean restoring = this.restoring;
        discardParents();
        // Stops paint from calling back into this method while the parents are being painted.
        rebuildingParents = true;
        try {
            for (String parent : memory.history) {
                memory.mode = parent;
                createPage();
                readPosition();
                paint();
                notice(memory.notice, false);
                LocalPage stack = new LocalPage();
                parents.add(stack);
                stack.view.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
                Position saved = memory.positions.get(parent);
                int y = saved == null ? 0
                        : (int) Math.round(saved.scroll * getResources().getDisplayMetrics().density);
                // Posted because the rebuilt page has not been laid out yet, so an immediate
                // scrollTo would be clamped to zero.
                stack.scrolling.post(() -> {
                    if (!closed && parents.contains(stack)) stack.scrolling.scrollTo(0, y);
                });
            }
        } finally {
            leaving.restore();
            memory.mode = mode;
            this.focus = focus;
            this.offset = offset;
            this.restoring = restoring;
            rebuildingParents = false;
            page.bringToFront();
        }
    }

    /**
     * The actor is signed in, still matches the cookie, and owns the data in memory, judged by an
     * identical scope.
     */
    private boolean localOwner() {
        return actor != null && !actor.account.isEmpty() && actor.cookie.equals(cookie())
                && memory.scope.equals(scope(actor));
    }

    /**
     * The visible page is captured as a parent before memory.open changes the mode. A new page is
     * built for the target mode and slides in from the right over 220ms. Opening is refused while
     * anything is pending or the memory belongs to someone else.
     */
    private void openMode(String target) {
        if (localAnimating || returning || busy() || uncertain() || !localOwner()) return;
        ensureParents();
        rememberPosition();
        hideKeyboard();
        LocalPage parent = new LocalPage();
        memory.open(target, focus, offset);
        parents.add(parent);
        parent.view.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        createPage();
        readPosition();
        paint();
        notice(memory.notice, false);
        restorePosition();
        DragPage incoming = page;
        int editToken = ++localGeneration;
        localAnimating = true;
        incoming.setTranslationX(getWidth());
        incoming.animate().translationX(0).setDuration(ValueAnimator.areAnimatorsEnabled() ? 220 : 0)
                .setInterpolator(new PathInterpolator(0.32F, 0.72F, 0, 1))
                .withEndAction(() -> finishLocal(editToken, false)).start();
    }

    /**
     * If memory no longer belongs to the current sign-in, private data is dropped and reloaded
     * instead of navigating. Otherwise the parent page is restored, repainted from current memory,
     * and the top page slides right and is removed.
     */
    private void backLocal() {
        if (!localOwner()) {
            clearPrivate();
            paint();
            load(false);
            return;
        }
        ensureParents();
        if (parents.isEmpty()) return;
        rememberPosition();
        hideKeyboard();
        DragPage leavingPage = page;
        LocalPage parent = parents.remove(parents.size() - 1);
        // The popped page must be the mode on top of history. A mismatch means the two stacks
        // diverged, so this throws rather than show the wrong page.
        if (!parent.mode.equals(memory.previous())) throw new IllegalStateException("Mismatched shop parent");
        memory.pop();
        parent.restore();
        readPosition();
        paint();
        notice(memory.notice, false);
        paintPending = false;
        // Both pages stay hidden from accessibility during the slide, and finishLocal re-enables
        // the visible one.
        page.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        leavingPage.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        int returnToken = ++localGeneration;
        localAnimating = true;
        leavingPage.animate().translationX(getWidth())
                .setDuration(ValueAnimator.areAnimatorsEnabled() ? 220 : 0)
                .setInterpolator(new PathInterpolator(0.23F, 1, 0.32F, 1)).withEndAction(() -> {
            if (returnToken != localGeneration) return;
            removeView(leavingPage);
            finishLocal(returnToken, false);
        }).start();
    }

    /**
     * Shared end of every local animation. A stale token means a newer move took over. Identity is
     * checked again, since the cookie may have changed during the animation. A signed-out
     * placeholder with an empty account passes through. Any paint deferred during the animation
     * runs here.
     */
    private void finishLocal(int expected, boolean forcePaint) {
        if (closed || expected != localGeneration) return;
        localAnimating = false;
        page.setTranslationX(0);
        page.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        if (actor == null || !actor.cookie.equals(cookie()) || !actor.account.isEmpty() && !localOwner()) {
            clearPrivate();
            paint();
            load(false);
            return;
        }
        boolean pendingPaint = paintPending;
        paintPending = false;
        if (forcePaint || pendingPaint) paint();
        restorePosition();
        publishState();
    }

    /**
     * Springs the page back to rest over 190ms. finishLocal clears localAnimating afterwards.
     */
    private void cancelDrag() {
        int token = ++localGeneration;
        localAnimating = true;
        page.animate().translationX(0).setDuration(ValueAnimator.areAnimatorsEnabled() ? 190 : 0)
                .setInterpolator(new PathInterpolator(0.23F, 1, 0.32F, 1))
                .withEndAction(() -> finishLocal(token, false)).start();
    }

    /**
     * After a successful write, memory already says owner mode. This reveals the root owner page,
     * parents[0], by sliding the top page off, and drops every page in between. Without an owner
     * root it only discards the stack.
     */
    private void savedOwner() {
        if (closed) return;
        if (parents.isEmpty()) {
            discardParents();
            return;
        }
        LocalPage owner = parents.get(0);
        if (!owner.mode.equals("owner")) {
            discardParents();
            return;
        }
        hideKeyboard();
        DragPage publishedPage = page;
        parents.clear();
        owner.restore();
        readPosition();
        paint();
        notice(memory.notice, false);
        paintPending = false;
        page.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        publishedPage.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child != page && child != publishedPage) removeViewAt(i);
        }
        int token = ++localGeneration;
        localAnimating = true;
        publishedPage.animate().translationX(getWidth())
                .setDuration(ValueAnimator.areAnimatorsEnabled() ? 220 : 0)
                .setInterpolator(new PathInterpolator(0.23F, 1, 0.32F, 1)).withEndAction(() -> {
            if (token != localGeneration) return;
            removeView(publishedPage);
            finishLocal(token, false);
        }).start();
    }

    /**
     * A change to the origin, account, session or cookie produces a different scope, which makes
     * load treat memory as someone else's.
     */
    private String scope(NativeContactScreen.Identity value) {
        return origin.toString() + "|" + value.account + "|" + value.session + "|" + value.cookie;
    }

    /**
     * Drops all user-specific state, including the shared Memory and the receiving section, and
     * brings the opaque background back.
     */
    private void clearPrivate() {
        if (receivingSection != null) {
            receivingSection.close();
            removeView(receivingSection);
            receivingSection = null;
        }
        discardParents();
        actor = null;
        coverFeature = verified = false;
        memory.clear();
        products.clear();
        next = null;
        restore = null;
        restoring = false;
        offset = 0;
        focus = "";
        backgroundAcknowledged = backgroundReady = false;
        setBackgroundColor(background);
    }

    /**
     * Fetches the session, features, shop snapshot and up to 25 products, continuing from the
     * cursor when append is set. Only one load runs at a time, and an append without a cursor does
     * nothing. The cookie is captured on the UI thread, so results for a different cookie are
     * discarded.
     */
    private void load(boolean append) {
        if (closed || returning || !foreground || loading || busy() || append && next == null) return;
        loading = true;
        int token = ++generation;
        String expected = cookie();
        String cursor = append ? next : null;
        if (actor != null && !actor.cookie.equals(expected)) clearPrivate();
        notice(copy("正在读取店铺…", "Loading shop…"), false);
        reads.execute(() -> {
            NativeContactScreen.Identity identity = null;
            NativeShopOwnerData.Snapshot snapshot = null;
            NativeShopOwnerData.Page pageData = null;
            boolean coverStyles = false;
            // Only a fully successful pass clears this. A 401 keeps it, and other errors replace
            // it.
            String error = "sign_in_required";
            try {
                JSONObject session = json("/api/ops/session", "GET",
                        new NativeContactScreen.Identity("", "", expected, false), null, false);
                identity = NativeContactScreen.Identity.parse(session, expected);
                if (identity.account.isEmpty()) throw new Failure(401, "sign_in_required");
                requireFeature(session);
                JSONArray features = session.getJSONArray("features");
                for (int i = 0; i < features.length(); i++) {
                    coverStyles |= features.getString(i).equals("shopCoverStyles");
                }
                snapshot = new NativeShopOwnerData.Snapshot(json("/api/ops/shops/self", "GET", identity, null, false));
                // Products are fetched only for an existing shop with a verification level, which
                // matches when paintOwner and paintPreview show them.
                if (snapshot.shop != null && !snapshot.level.isEmpty()) {
                    pageData = new NativeShopOwnerData.Page(json("/api/ops/plaza/posts?shop="
                                    + snapshot.shop.id + "&limit=25" + (cursor == null ? "" : "&before=" + cursor),
                            "GET", identity, null, false), snapshot.shop.id);
                }
                // The session is checked again after the fetches, so data read across a sign-in
                // change is not shown.
                verify(identity, false);
                error = "";
            } catch (Failure failure) {
                // A 401 means signed out and discards the identity. Any other rejection keeps the
                // server code, or "unavailable" if there is none.
                if (failure.status != 401) error = failure.code.isEmpty() ? "unavailable" : failure.code;
                if (failure.status == 401) identity = null;
            } catch (IOException | JSONException ignored) {
                error = "unavailable";
            }
            String finalError = error;
            NativeContactScreen.Identity finalIdentity = identity;
            boolean finalCoverStyles = coverStyles;
            NativeShopOwnerData.Snapshot finalSnapshot = snapshot;
            NativeShopOwnerData.Page finalPage = pageData;
            post(() -> {
                // Results are dropped if the screen closed, backgrounded, started a handoff, or
                // began a newer load meanwhile.
                if (closed || returning || !foreground || token != generation) return;
                loading = false;
                // The cookie changed while loading, so this result belongs to another session and
                // the load restarts.
                if (!expected.equals(cookie())) {
                    load(false);
                    return;
                }
                verified = finalError.isEmpty();
                problem = finalError;
                if (finalError.equals("sign_in_required")) {
                    // The first signed-out result of a fresh screen keeps the host's background
                    // acknowledgement, which clearPrivate would reset, so the signed-out view can
                    // still become transparent.
                    boolean initialPanel = actor == null && memory.snapshot == null && memory.scope.isEmpty();
                    boolean coverReady = backgroundAcknowledged;
                    clearPrivate();
                    // A placeholder actor with an empty account records which cookie was seen
                    // signed out, so polling and dragging can notice a later sign-in.
                    actor = new NativeContactScreen.Identity("", "", expected, false);
                    if (initialPanel) backgroundAcknowledged = coverReady;
                    problem = finalError;
                    paint();
                    notice(copy("登录后继续。", "Sign in to continue."), false);
                    exposeBackground();
                    return;
                }
                if (finalIdentity != null && finalError.isEmpty()) {
                    String nextScope = scope(finalIdentity);
                    // A new account, session or cookie wipes memory and starts the languages from
                    // the route language.
                    if (!memory.scope.equals(nextScope)) {
                        discardParents();
                        memory.clear();
                        memory.scope = nextScope;
                        memory.copyLanguage = memory.source = memory.reader = route.chinese ? "zh" : "en";
                        products.clear();
                        offset = 0;
                        focus = "";
                    }
                    actor = finalIdentity;
                    coverFeature = finalCoverStyles;
                    memory.snapshot = finalSnapshot;
                    // Products are deduplicated by id when appending. For example, [a, b] plus a
                    // page [b, c] gives [a, b, c].
                    if (!append) products.clear();
                    if (finalPage != null) {
                        Set<String> known = new HashSet<>();
                        for (NativeShopOwnerData.Product value : products) known.add(value.id);
                        for (NativeShopOwnerData.Product value : finalPage.products) {
                            if (known.add(value.id)) products.add(value);
                        }
                        next = finalPage.next;
                    } else next = null;
                    // The host's restore state is applied once, and only if it belongs to this
                    // actor. It is cleared either way.
                    if (restore != null) {
                        if (restore.matches(actor)) {
                            offset = restore.scroll;
                            focus = restore.focus;
                            restoring = true;
                        }
                        restore = null;
                    }
                }
                paint();
                // On error the footer shows the mapped message with a retry button.
                notice(finalError.isEmpty() ? memory.notice : errorMessage(finalError), !finalError.isEmpty());
                restorePosition();
                exposeBackground();
                publishState();
            });
        });
    }

    /**
     * The session's features must include "shops", or the whole screen reports a 503
     * shops_unavailable.
     */
    private void requireFeature(JSONObject session) throws JSONException, Failure {
        JSONArray features = session.getJSONArray("features");
        for (int i = 0; i < features.length(); i++) {
            if (features.getString(i).equals("shops")) return;
        }
        throw new Failure(503, "shops_unavailable");
    }

    /**
     * Confirms that the cookie and the session still describe the expected identity, and that
     * shops are still enabled. With mutation true, the read is not cut short by pause or close.
     */
    private void verify(NativeContactScreen.Identity expected, boolean mutation) throws IOException, JSONException {
        if (!expected.cookie.equals(cookie())) throw new Failure(401, "sign_in_required");
        JSONObject session = json("/api/ops/session", "GET",
                new NativeContactScreen.Identity("", "", expected.cookie, false), null, mutation);
        if (!expected.same(NativeContactScreen.Identity.parse(session, expected.cookie))) {
            throw new Failure(401, "sign_in_required");
        }
        requireFeature(session);
    }

    /**
     * Rebuilds the body of the current page from memory. Repainting is deferred through
     * paintPending while a page animates or is dragged. Image loads from the old rows are
     * invalidated, and all controls except the header's back and the footer's retry are
     * unregistered.
     */
    private void paint() {
        if (closed || returning || receivingSection != null) return;
        if (localAnimating || page.dragging) {
            paintPending = true;
            return;
        }
        if (!rebuildingParents) ensureParents();
        int position = scroll.getScrollY();
        painting = true;
        imageGeneration++;
        body.removeAllViews();
        coverChoices = null;
        avatarBox = null;
        pendingLabel = null;
        for (String key : new ArrayList<>(controls.keySet())) {
            if (!(key.equals("back") || key.equals("retry"))) {
                controls.remove(key);
            }
        }
        title.setText(copy(memory.mode.equals("editor") ? "编辑店铺资料"
                        : memory.mode.startsWith("preview") ? "店铺资料预览" : "店主工作台",
                        memory.mode.equals("editor") ? "Edit shop profile"
                        : memory.mode.startsWith("preview") ? "Shop profile preview" : "Seller workspace"));
        // Content is chosen in this order: signed out, no snapshot, no verification level, and
        // then the current mode.
        if (actor == null || actor.account.isEmpty()) {
            heading(copy("登录后继续", "Sign in to continue"));
            control(copy("登录", "Sign in"), "sign-in", true, () -> action("sign-in", null));
        } else if (memory.snapshot == null) {
            heading(copy("暂时无法读取店铺", "Could not load the shop"));
            control(copy("重试", "Retry"), "retry", false, () -> load(false));
        } else if (memory.snapshot.level.isEmpty()) {
            heading(copy("开设服务商店铺", "Open a provider shop"));
            add(body, note(copy("通过服务商认证后可开店并管理商品。",
                    "Complete provider verification to open a shop and manage products.")), 12);
            control(copy("服务商认证", "Provider verification"), "verification", true,
                    () -> action("open-verification", null));
        } else if (memory.mode.equals("editor")) paintEditor();
        else if (memory.mode.startsWith("preview")) paintPreview();
        else paintOwner();
        painting = false;
        // While a write runs or its result is unknown, every control in the body is disabled. The
        // retry button added next is then switched back on by hand, but only when no write is
        // running.
        if (busy() || uncertain()) enabled(body, false);
        if (uncertain()) {
            control(copy("同号重试原提交", "Retry original request"), "save", true,
                    () -> submit(memory.attempt));
            controls.get("save").setEnabled(!busy());
            // Replaces bind's listener, which refuses clicks while uncertain, so the same Attempt
            // and requestId can be resent.
            controls.get("save").setOnClickListener(value -> submit(memory.attempt));
            setBackgroundColor(background);
        }
        ScrollView current = scroll;
        // Keeps the same pixel scroll after the rebuild unless a saved position is about to be
        // restored.
        if (!restoring) scroll.post(() -> {
            if (!closed && !returning && current == scroll && !localAnimating && !page.dragging) {
                current.scrollTo(0, position);
            }
        });
    }

    /**
     * Without a shop, only a create button is shown. A published shop's view button hands off to
     * the public shop. A draft opens the local preview instead.
     */
    private void paintOwner() {
        NativeShopOwnerData.Shop shop = memory.snapshot.shop;
        if (shop == null) {
            identity(null);
            add(body, note(copy("填写店铺资料，保存后即可添加商品。",
                    "Save your shop profile to start adding products.")), 18);
            control(copy("创建店铺资料", "Create shop profile"), "create", true, this::edit);
            return;
        }
        identity(shop.draft);
        add(body, note(shopState(shop)), 8);
        LinearLayout actions = row();
        TextView product = button(copy("上传商品", "Add product"), true);
        TextView preview = button(copy(shop.state.equals("published") ? "查看公开店铺" : "预览店铺",
                shop.state.equals("published") ? "View public shop" : "Preview shop"), false);
        bind(product, "add-product", product.getText().toString(), () -> action("open-add-product", shop.id));
        bind(preview, "shop", preview.getText().toString(), () -> {
            if (shop.state.equals("published")) action("open-shop", shop.id);
            else openMode("preview");
        });
        actions.addView(product, new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams(0, -2, 1);
        previewParams.setMarginStart(dp(8));
        actions.addView(preview, previewParams);
        add(body, actions, 18);
        paintProducts(false);
        section(copy("店铺设置", "Shop settings"));
        if (!shop.moderation.isEmpty()) {
            add(body, note(copy("暂停原因：", "Suspension reason: ") + shop.moderation), 10);
        }
        control(copy("编辑店铺资料", "Edit shop profile"), "edit", false, this::edit);
        control(copy("服务商认证", "Provider verification"), "verification", false,
                () -> action("open-verification", null));
        control(copy("分享与推荐", "Share & referrals"), "share", false,
                () -> action("open-share", null));
        control(copy("店铺推广", "Shop promotion"), "promotion", false, () -> action("open-promotion", shop.id));
        control(copy("订单收款设置", "Order payment details"), "receiving", false, this::openReceiving);
        if (shop.state.equals("published")) {
            control(copy("预览草稿", "Preview draft"), "preview", false, () -> openMode("preview"));
        }
        // dirty may throw for malformed draft data. Publish is offered only for a shop that is not
        // suspended and has unpublished changes.
        try {
            if (!shop.state.equals("suspended") && shop.dirty()) {
                control(copy(shop.state.equals("published") ? "发布更新" : "发布店铺",
                        shop.state.equals("published") ? "Publish changes" : "Publish shop"),
                        "publish", true, () -> confirm("publish"));
            }
        } catch (JSONException ignored) {
            add(body, note(copy("店铺资料格式错误，请刷新。", "Invalid shop profile. Refresh to continue.")), 12);
        }
        if (shop.state.equals("published")) {
            control(copy("下线店铺", "Unpublish shop"), "unpublish", false, () -> confirm("unpublish"));
        }
    }

    /**
     * Returns the status line shown under the shop identity, naming unpublished changes for a live
     * shop.
     */
    private String shopState(NativeShopOwnerData.Shop shop) {
        try {
            if (shop.state.equals("published") && shop.dirty()) {
                return copy("店铺已上线 · 有未发布更新", "Shop live · Unpublished changes");
            }
        } catch (JSONException ignored) {
        }
        return copy(shop.state.equals("suspended") ? "店铺已暂停" : shop.state.equals("published")
                        ? "店铺已上线" : "店铺草稿",
                shop.state.equals("suspended") ? "Shop suspended"
                        : shop.state.equals("published") ? "Shop live" : "Shop draft");
    }

    /**
     * Editor content is loaded from the server draft only when there are no unsaved edits, so
     * reopening the editor keeps earlier typing.
     */
    private void edit() {
        if (!memory.edited) initializeEditor();
        openMode("editor");
    }

    /**
     * Copies the server draft into memory. The original text is stored under the source language,
     * or "original" when the draft has none, and any zh or en translations are stored under their
     * own keys. Without a draft, the source starts as the route language with empty texts.
     */
    private void initializeEditor() {
        NativeShopOwnerData.Profile draft = memory.snapshot.shop == null ? null
                : memory.snapshot.shop.draft;
        memory.texts.clear();
        memory.initialized.clear();
        memory.source = draft == null ? route.chinese ? "zh" : "en" : draft.source;
        memory.copyLanguage = memory.source.isEmpty() ? "original" : memory.source;
        memory.category = draft == null ? "" : draft.category;
        memory.country = draft == null ? "" : draft.country;
        memory.avatar = draft == null ? "" : draft.avatar;
        memory.theme = draft == null ? "grid" : draft.theme;
        memory.hasTheme = draft != null && draft.hasTheme;
        // Marks a draft whose original text has no language, so the text can move under a language
        // once one is picked.
        memory.legacyRelabel = draft != null && draft.source.isEmpty();
        if (draft != null) {
            memory.texts.put(memory.copyLanguage, new String[]{draft.name, draft.description});
            memory.initialized.add(memory.copyLanguage);
            for (String locale : new String[]{"zh", "en"}) {
                JSONObject value = draft.translations.optJSONObject(locale);
                if (value != null) {
                    memory.texts.put(locale, new String[]{value.optString("name", ""),
                            value.optString("description", "")});
                    memory.initialized.add(locale);
                }
            }
        }
        memory.edited = true;
    }

    /**
     * Builds the editor: avatar, optional cover styles, category, country, the original-language
     * picker, language tabs, name and description for the tab being edited, and save and preview
     * buttons.
     */
    private void paintEditor() {
        avatarBox = row();
        avatarBox.setGravity(Gravity.CENTER_VERTICAL);
        add(body, avatarBox, 0);
        paintAvatar();
        if (coverFeature) {
            label(copy("店铺封面样式", "Shop cover style"));
            coverChoices = column();
            add(body, coverChoices, 6);
            paintCoverChoices();
        }
        label(copy("主营类别", "Business category"));
        List<String> categories = new ArrayList<>();
        categories.add(copy("选择主营类别", "Choose a category"));
        int category = 0;
        // Spinner position 0 is the placeholder, so category i sits at position i + 1. A category
        // stored at index 2 selects position 3.
        for (int i = 0; i < NativeShopOwnerData.CATEGORY_IDS.length; i++) {
            categories.add(categoryName(i));
            if (NativeShopOwnerData.CATEGORY_IDS[i].equals(memory.category)) category = i + 1;
        }
        spinner("category", categories, category, position -> {
            memory.category = position == 0 ? "" : NativeShopOwnerData.CATEGORY_IDS[position - 1];
            paintAvatar();
        });
        label(copy("国家或地区代码（选填）", "Country or region code (optional)"));
        EditText country = input(memory.country, 2, false, "country");
        country.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        country.setHint("US");
        // The painting flag ignores the change event that setText fires while the field is being
        // built.
        country.addTextChangedListener(watcher(() -> {
            if (!painting) {
                memory.country = country.getText().toString();
                memory.edited = true;
            }
        }));

        section(copy("双语店铺资料", "Bilingual shop profile"));
        label(copy("原文语言", "Original language"));
        spinner("source", languages(), memory.source.equals("zh") ? 0
                : memory.source.equals("en") ? 1 : 2, position -> {
            String value = position == 0 ? "zh" : position == 1 ? "en" : "";
            // The first time a legacy draft gets a real language, its text moves under that
            // language, unless that language already has its own content. The clone keeps the two
            // arrays independent.
            if (memory.source.isEmpty() && !value.isEmpty() && memory.legacyRelabel
                    && !memory.initialized.contains(value)) {
                memory.texts.put(value, memory.copy("original").clone());
                memory.initialized.add(value);
                memory.legacyRelabel = false;
            }
            memory.source = value;
            memory.copyLanguage = value.isEmpty() ? "original" : value;
            paint();
        });
        LinearLayout languages = row();
        String[] locales = {"zh", "en", "original"};
        for (String locale : locales) {
            TextView choice = button(languageName(locale), false);
            if (locale.equals(memory.copyLanguage)) choice.setTextColor(accent);
            bind(choice, "language", copy("编辑语言：", "Edit language: ") + languageName(locale), () -> {
                memory.copyLanguage = locale;
                paint();
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
            if (languages.getChildCount() > 0) params.setMarginStart(dp(6));
            languages.addView(choice, params);
        }
        add(body, languages, 10);
        // source is true when editing the original text. fixed is true on the "original" tab while
        // a real source language is set, and that tab is then read-only.
        String sourceLanguage = memory.source.isEmpty() ? "original" : memory.source;
        boolean source = memory.copyLanguage.equals(sourceLanguage);
        boolean fixed = memory.copyLanguage.equals("original") && !memory.source.isEmpty();
        add(body, note(copy(source ? "原文。名称与介绍均需填写。"
                        : fixed ? "选择「其他或未标明」后可编辑原文。"
                        : "翻译选填。留空的字段会显示原文。",
                source ? "Original. Both name and description are required."
                        : fixed ? "Select Other or unspecified to edit this original."
                        : "Translations are optional. Blank fields show the original.")), 10);
        // copy is the live memory array, and the watchers update it through changedText.
        String[] copy = memory.copy(memory.copyLanguage);
        // Captured so each watcher keeps writing to the language it was built for, even after
        // copyLanguage changes.
        String editingLanguage = memory.copyLanguage;
        label(copy("店铺名称", "Shop name"));
        EditText name = input(copy[0], 80, false, "name");
        label(copy("店铺介绍", "Description"));
        EditText description = input(copy[1], 1200, true, "description");
        name.setEnabled(!fixed);
        description.setEnabled(!fixed);
        name.addTextChangedListener(watcher(() -> changedText(editingLanguage, 0, name.getText().toString())));
        description.addTextChangedListener(watcher(() -> changedText(editingLanguage, 1,
                description.getText().toString())));
        control(copy("保存草稿", "Save draft"), "save", true, () -> {
            JSONObject payload = editorPayload();
            if (payload != null) startSave(payload);
        });
        control(copy("预览", "Preview"), "preview", false, () -> {
            // Validation runs first, so the preview never opens on a payload it cannot build.
            if (editorPayload() != null) openMode("preview-editor");
        });
    }

    /**
     * Ignores the change events fired while fields are being built. Typing into "original" ends
     * any pending legacy relabel.
     */
    private void changedText(String language, int field, String value) {
        if (painting || closed) return;
        memory.copy(language)[field] = value;
        memory.initialized.add(language);
        if (language.equals("original")) memory.legacyRelabel = false;
        memory.edited = true;
    }

    /**
     * Returns null and shows a notice when validation fails. Missing original text also switches
     * the editor to the original tab. Text fields are trimmed and the country is uppercased before
     * checking.
     */
    private JSONObject editorPayload() {
        String language = memory.source.isEmpty() ? "original" : memory.source;
        String[] original = memory.copy(language);
        String country = NativeContactRules.trim(memory.country).toUpperCase(Locale.ROOT);
        if (NativeContactRules.trim(original[0]).isEmpty() || NativeContactRules.trim(original[1]).isEmpty()) {
            memory.copyLanguage = language;
            paint();
            notice(copy("请填写原文店铺名称和介绍。", "Enter the original shop name and description."), false);
            return null;
        }
        if (!NativeShopOwnerData.category(memory.category)) {
            notice(copy("请选择主营类别。", "Choose a business category."), false);
            return null;
        }
        // Accepts an empty code or exactly two letters. Since input was uppercased, "us" passes as
        // "US".
        if (!country.matches("|[A-Z]{2}")) {
            notice(copy("请输入两位国家或地区代码，例如 US。",
                    "Enter a two-letter country or region code, such as US."), false);
            return null;
        }
        try {
            JSONObject translations = new JSONObject();
            // Translations cover each of zh and en except the source, and only non-blank trimmed
            // fields are sent. A language with nothing filled is left out. When the source is
            // unspecified, both languages are considered.
            for (String locale : new String[]{"zh", "en"}) {
                if (locale.equals(memory.source)) continue;
                String[] values = memory.copy(locale);
                JSONObject translation = new JSONObject();
                if (!NativeContactRules.trim(values[0]).isEmpty()) {
                    translation.put("name", NativeContactRules.trim(values[0]));
                }
                if (!NativeContactRules.trim(values[1]).isEmpty()) {
                    translation.put("description", NativeContactRules.trim(values[1]));
                }
                if (translation.length() > 0) translations.put(locale, translation);
            }
            JSONObject payload = new JSONObject()
                    .put("name", NativeContactRules.trim(original[0]))
                    .put("description", NativeContactRules.trim(original[1]))
                    .put("categoryId", memory.category)
                    .put("country", country)
                    .put("avatar", memory.avatar)
                    .put("sourceLanguage", memory.source.isEmpty() ? JSONObject.NULL : memory.source)
                    .put("translations", translations);
            // The cover theme is sent only when the cover feature is on and a theme was chosen.
            if (coverFeature && memory.hasTheme) payload.put("theme", memory.theme);
            return payload;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Rebuilds only the cover block, so choosing a theme does not rebuild the editor and its
     * fields. The cover image appears above the options only after a theme is chosen.
     */
    private void paintCoverChoices() {
        if (coverChoices == null) return;
        coverChoices.removeAllViews();
        if (memory.hasTheme) cover(coverChoices, memory.theme, 0);
        LinearLayout options = row();
        String[] themes = {"grid", "mint", "blue"};
        String[] titles = {copy("链路", "Network"), copy("柔光", "Soft glow"), copy("纵深", "Depth")};
        for (int i = 0; i < themes.length; i++) {
            String theme = themes[i];
            boolean selected = memory.hasTheme && memory.theme.equals(theme);
            LinearLayout choice = column();
            choice.setGravity(Gravity.CENTER);
            TextView name = text(titles[i], 13, selected ? 650 : 500, selected ? strong : muted, 18.2F);
            name.setGravity(Gravity.CENTER);
            choice.addView(name, new LinearLayout.LayoutParams(-1, -2));
            View mark = new View(activity);
            mark.setBackgroundColor(selected ? yellow : Color.TRANSPARENT);
            LinearLayout.LayoutParams markParams = new LinearLayout.LayoutParams(dp(18), dp(2));
            markParams.gravity = Gravity.CENTER_HORIZONTAL;
            markParams.topMargin = dp(5);
            choice.addView(mark, markParams);
            choice.setSelected(selected);
            bind(choice, "cover:" + theme, titles[i] + copy(selected ? "，已选择" : "",
                    selected ? ", selected" : ""), () -> {
                if (!coverFeature || !localOwner()) return;
                memory.theme = theme;
                memory.hasTheme = memory.edited = true;
                paintCoverChoices();
                publishState();
            });
            options.addView(choice, new LinearLayout.LayoutParams(0, dp(44), 1));
        }
        add(coverChoices, options, memory.hasTheme ? 8 : 0);
    }

    /**
     * Adds a 64dp cover banner in the theme's style, dark when the route is not light. It is
     * hidden from accessibility as decoration.
     */
    private void cover(LinearLayout layout, String theme, int top) {
        NativeShopCover image = new NativeShopCover(activity, theme, !route.light);
        image.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(64));
        params.topMargin = dp(top);
        layout.addView(image, params);
    }

    /**
     * "preview" shows the saved draft. "preview-editor" builds a profile from the editor's unsaved
     * payload. When that payload is invalid, the saved draft is shown instead.
     */
    private void paintPreview() {
        NativeShopOwnerData.Profile profile = memory.snapshot.shop == null ? null
                : memory.snapshot.shop.draft;
        if (memory.mode.equals("preview-editor")) {
            try {
                JSONObject payload = editorPayload();
                if (payload != null) profile = new NativeShopOwnerData.Profile(payload);
            } catch (JSONException ignored) {
                notice(copy("无法预览，请核对填写内容。", "Review your entries before previewing."), false);
                return;
            }
        }
        add(body, note(copy("店主预览。此版本尚未公开。", "Owner preview. This version is private.")), 0);
        // The reader picker offers only the two supported languages, not the unspecified option.
        spinner("language", languages().subList(0, 2), memory.reader.equals("zh") ? 0 : 1,
                position -> {
                    memory.reader = position == 0 ? "zh" : "en";
                    paint();
                });
        identity(profile);
        paintProducts(true);
        if (profile != null) {
            section(copy("店铺介绍", "About the shop"));
            // Notes that the text is the original when the reader's language is neither the source
            // nor translated.
            if (!memory.reader.equals(profile.source) && profile.translations.optJSONObject(memory.reader) == null) {
                add(body, note(copy("原文", "Original")), 10);
            }
            add(body, text(profile.shown("description", memory.reader), 14, 400, strong, 21.7F), 12);
            if (!profile.country.isEmpty()) {
                // Shows the region name in the route language, built from the two-letter code.
                add(body, note(copy("所在地区 ", "Region ") + new Locale("", profile.country)
                        .getDisplayCountry(route.chinese ? Locale.SIMPLIFIED_CHINESE : Locale.ENGLISH)), 12);
            }
        }
    }

    /**
     * Lists the loaded products, with an empty-state note. Load more appends the next page through
     * the saved cursor.
     */
    private void paintProducts(boolean preview) {
        section(copy(preview ? "店铺商品" : "我的商品", preview ? "Shop products" : "My products"));
        for (NativeShopOwnerData.Product product : products) add(body, product(product, preview), 0);
        if (products.isEmpty()) add(body, note(preview ? copy("暂无商品。", "No products yet.")
                : copy("添加商品后可在此查看审核和公开状态。",
                "Add a product to manage its review and publication here.")), 10);
        if (next != null) control(copy("加载更多", "Load more"), "more", false, () -> load(true));
    }

    /**
     * Covers the screen with the order receiving section. Loads and polling stop while it is open,
     * because refresh and pause go to the section instead. Its close callback removes it, drops
     * private data if the identity changed, reloads and restarts the poll.
     */
    private void openReceiving() {
        if (actor == null || busy() || uncertain() || receivingSection != null || !actor.cookie.equals(cookie())) return;
        generation++;
        loading = false;
        removeCallbacks(poll);
        for (HttpURLConnection connection : reading) connection.disconnect();
        hideKeyboard();
        page.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        receivingSection = new NativeOrderReceivingSection(activity, origin, route.light, route.chinese,
                actor, memory.receiving, new NativeOrderReceivingSection.Listener() {
            @Override
            public void choose(String field) {
                receivingSelection = field;
                // File choices for the section share the avatar picker. receivingSelection tells
                // avatarChosen where to send the result.
                listener.pickAvatar();
            }

            @Override
            public void closed(boolean identityChanged) {
                NativeOrderReceivingSection closing = receivingSection;
                receivingSection = null;
                if (closing != null) removeView(closing);
                page.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_AUTO);
                if (identityChanged) clearPrivate();
                load(false);
                postDelayed(poll, 15_000);
            }
        });
        addView(receivingSection, new FrameLayout.LayoutParams(-1, -1));
        receivingSection.activate();
    }

    /**
     * Redraws only the avatar row, so a category change or avatar removal updates the preview icon
     * without rebuilding the editor.
     */
    private void paintAvatar() {
        if (avatarBox == null) return;
        avatarBox.removeAllViews();
        avatarBox.addView(art(memory.avatar, categoryIcon(memory.category), 54, null),
                new LinearLayout.LayoutParams(dp(54), dp(54)));
        LinearLayout actions = column();
        TextView upload = button(copy("上传头像", "Upload avatar"), false);
        bind(upload, "avatar", upload.getText().toString(), () -> {
            memory.photoPending = true;
            listener.pickAvatar();
        });
        actions.addView(upload);
        if (!memory.avatar.isEmpty()) {
            TextView remove = button(copy("移除", "Remove"), false);
            bind(remove, "remove-avatar", remove.getText().toString(), () -> {
                memory.avatar = "";
                memory.edited = true;
                paintAvatar();
            });
            add(actions, remove, 6);
        }
        LinearLayout.LayoutParams actionsParams = new LinearLayout.LayoutParams(-2, -2);
        actionsParams.setMarginStart(dp(12));
        avatarBox.addView(actions, actionsParams);
    }

    /**
     * Draws the cover if the profile has a theme, then the avatar, the optional pick label, the
     * name and the verification badge. The name uses the reader language in previews and the
     * source language elsewhere.
     */
    private void identity(NativeShopOwnerData.Profile profile) {
        boolean hasCover = profile != null && profile.hasTheme;
        if (hasCover) cover(body, profile.theme, 0);
        LinearLayout identity = row();
        identity.setGravity(Gravity.CENTER_VERTICAL);
        identity.addView(art(profile == null ? "" : profile.avatar,
                        categoryIcon(profile == null ? "" : profile.category), 54, null),
                new LinearLayout.LayoutParams(dp(54), dp(54)));
        LinearLayout details = column();
        if (memory.snapshot.shop != null && memory.snapshot.shop.selected) {
            add(details, text(copy("平台严选", "Platform pick"), 12, 680, accent, 16.2F), 0);
        }
        add(details, text(profile == null ? copy("服务商店铺", "Provider shop")
                : profile.shown("name", memory.mode.startsWith("preview") ? memory.reader : profile.source),
                24, 720, strong, 28.8F), 3);
        LinearLayout level = row();
        level.addView(new Shield(memory.snapshot.level), new LinearLayout.LayoutParams(dp(18), dp(18)));
        TextView badge = note(copy(memory.snapshot.level.equals("advanced") ? "二级认证" : "一级认证",
                memory.snapshot.level.equals("advanced") ? "Level 2 verification" : "Level 1 verification"));
        LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(-2, -2);
        badgeParams.setMarginStart(dp(5));
        level.addView(badge, badgeParams);
        add(details, level, 5);
        LinearLayout.LayoutParams detailParams = new LinearLayout.LayoutParams(0, -2, 1);
        detailParams.setMarginStart(dp(12));
        identity.addView(details, detailParams);
        add(body, identity, hasCover ? 12 : 0);
    }

    /**
     * Builds one product row. The actor is passed so remote product media can be fetched with
     * credentials. In owner mode, pending posts open the post detail and all others open the
     * product editor.
     */
    private View product(NativeShopOwnerData.Product product, boolean preview) {
        LinearLayout row = row();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, dp(8), 0, dp(8));
        row.addView(art(product.image, "no1_me_store", 52, actor), new LinearLayout.LayoutParams(dp(52), dp(52)));
        LinearLayout details = column();
        add(details, text(product.title, 15, 650, strong, 20.25F), 0);
        String state = product.status.equals("live") ? copy(product.visible ? "客户可见" : "已审核 · 店铺未公开",
                product.visible ? "Visible to customers" : "Approved · Shop offline") : postStatus(product.status);
        if (!product.price.isEmpty()) {
            add(details, text(product.price + " USD", 14, 680, strong, 18.2F), 4);
        }
        add(details, note((product.selfService ? copy("自助下单 · ", "Self-service · ") :
                product.mode.equals("quote") ? copy("按需求报价 · ", "On request · ") : "") + state), 4);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, -2, 1);
        textParams.setMarginStart(dp(10));
        row.addView(details, textParams);
        if (!preview) {
            row.addView(icon("no1_me_chevron_right", muted), new LinearLayout.LayoutParams(dp(16), dp(16)));
            bind(row, "product:" + product.id, product.title + ", " + product.price + " USD, " + state,
                    () -> action(product.status.equals("pending") ? "open-post-detail" : "open-edit-product",
                            product.id));
        }
        return row;
    }

    /**
     * A pending receiving-section choice takes the result first. Otherwise only a result this
     * screen asked for is accepted, and a cancelled pick just clears the flag. The avatar is
     * processed on the image executor and applied only in the editor with no write pending.
     */
    public void avatarChosen(Uri uri) {
        if (receivingSection != null && !receivingSelection.isEmpty()) {
            String field = receivingSelection;
            receivingSelection = "";
            receivingSection.picked(field, uri == null ? new Uri[0] : new Uri[]{uri});
            return;
        }
        if (closed || !memory.photoPending) return;
        memory.photoPending = false;
        if (uri == null) return;
        if (actor == null || !memory.mode.equals("editor") || busy() || uncertain()) return;
        NativeContactScreen.Identity expected = actor;
        String scope = memory.scope;
        photoLoading = true;
        paint();
        notice(copy("正在处理头像…", "Preparing avatar…"), false);
        images.execute(() -> {
            String avatar = null;
            try {
                verify(expected, false);
                String mime = activity.getContentResolver().getType(uri);
                // Only JPEG and PNG MIME types get past this check.
                if (mime == null || !mime.matches("image/(?:jpeg|png)")) throw new IOException("Invalid image");
                InputStream input = activity.getContentResolver().openInputStream(uri);
                if (input == null) throw new IOException("Missing image");
                // Reading stops with an error beyond 8 MiB, and that limit still holds if the
                // screen is paused.
                byte[] bytes = readBytes(input, 8_388_608, false);
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                // The bounds-only decode reads the dimensions without allocating pixels. Empty
                // images or sides over 32768 are rejected.
                if (bounds.outWidth < 1 || bounds.outHeight < 1 || bounds.outWidth > 32_768
                        || bounds.outHeight > 32_768) throw new IOException("Invalid image size");
                BitmapFactory.Options decode = new BitmapFactory.Options();
                decode.inSampleSize = 1;
                // Doubles the sample size until both sides are at most 1024. For example, 4000 by
                // 3000 goes through 2000 and then 1000, giving a sample size of 4 and a bitmap
                // about 1000 by 750.
                while (bounds.outWidth / decode.inSampleSize > 1_024
                        || bounds.outHeight / decode.inSampleSize > 1_024) decode.inSampleSize *= 2;
                Bitmap decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, decode);
                if (decoded == null) throw new IOException("Invalid image");
                Bitmap oriented = orientedAvatar(decoded, bytes);
                try {
                    // Shrink step by step until the encoded image fits the upload limit.
                    for (int size : new int[]{384, 256, 160}) {
                        // The ratio never enlarges. A 1000 by 750 image at size 384 gives a ratio
                        // of 0.384, which is 384 by 288.
                        float ratio = Math.min(1F, size / (float) Math.max(oriented.getWidth(), oriented.getHeight()));
                        Bitmap scaled = Bitmap.createScaledBitmap(oriented,
                                Math.max(1, Math.round(oriented.getWidth() * ratio)),
                                Math.max(1, Math.round(oriented.getHeight() * ratio)), true);
                        try {
                            ByteArrayOutputStream output = new ByteArrayOutputStream();
                            scaled.compress(mime.equals("image/png") ? Bitmap.CompressFormat.PNG
                                    : Bitmap.CompressFormat.JPEG, 78, output);
                            // The first size whose encoding fits in 64 KiB wins. Quality 78
                            // affects JPEG only, since PNG ignores it.
                            if (output.size() > 0 && output.size() <= 65_536) {
                                avatar = "data:" + mime + ";base64,"
                                        + Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
                                break;
                            }
                        } finally {
                            // createScaledBitmap can return its input when the size is unchanged,
                            // so only a distinct copy is recycled here. The oriented bitmap is
                            // recycled in the outer finally.
                            if (scaled != oriented) scaled.recycle();
                        }
                    }
                } finally {
                    oriented.recycle();
                }
                if (avatar == null) throw new IOException("Image too large");
                // Checks the session again, so an avatar prepared across a sign-in change is
                // discarded.
                verify(expected, false);
            } catch (IOException | JSONException | SecurityException ignored) {
            }
            String processed = avatar;
            post(() -> {
                photoLoading = false;
                // The result applies only to the same actor, scope and cookie that started it. A
                // failure keeps the previous avatar and shows the format hint.
                if (closed || !foreground || returning || actor == null || !actor.same(expected)
                        || !scope.equals(memory.scope)
                        || !expected.cookie.equals(cookie())) return;
                memory.avatar = processed == null ? memory.avatar : processed;
                if (processed != null) memory.edited = true;
                memory.notice = copy(processed == null ? "无法读取该头像，请使用 8 MB 以内的 PNG 或 JPEG。"
                        : "头像已准备好。", processed == null ? "Use a PNG or JPEG image up to 8 MB."
                        : "Avatar is ready.");
                paint();
                notice(memory.notice, false);
                // A back press made during processing is dropped, not replayed.
                backPending = false;
            });
        });
    }

    /**
     * Applies the EXIF orientation from the original bytes, because decoding ignores it. Normal,
     * unknown or unreadable orientations return the input unchanged. Otherwise a transformed copy
     * is returned and the input is recycled.
     */
    private Bitmap orientedAvatar(Bitmap source, byte[] bytes) {
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        try {
            orientation = new ExifInterface(new ByteArrayInputStream(bytes))
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException ignored) {
        }
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1, 1);
            case ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180);
            case ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1, -1);
            case ExifInterface.ORIENTATION_TRANSPOSE -> {
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
            }
            case ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90);
            case ExifInterface.ORIENTATION_TRANSVERSE -> {
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
            }
            case ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(-90);
            default -> {
                return source;
            }
        }
        Bitmap oriented = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        if (oriented != source) source.recycle();
        return oriented;
    }

    /**
     * Creates with POST when no shop exists. Otherwise it sends a PUT with the known version, so a
     * concurrent change can come back as revision_conflict.
     */
    private void startSave(JSONObject profile) {
        try {
            NativeShopOwnerData.Shop shop = memory.snapshot.shop;
            JSONObject body = new JSONObject().put("action", "save").put("shop", profile);
            if (shop != null) body.put("expectedVersion", shop.version);
            start(shop == null ? "POST" : "PUT", body, "save");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Asks before publishing or unpublishing. The confirm button sends the action with the current
     * shop version.
     */
    private void confirm(String action) {
        if (memory.snapshot == null || memory.snapshot.shop == null || busy() || uncertain()) return;
        boolean publish = action.equals("publish");
        dialog = new AlertDialog.Builder(activity)
                .setTitle(copy(publish ? "公开店铺草稿？" : "下线公开店铺？",
                        publish ? "Publish the saved shop draft?" : "Unpublish the shop?"))
                .setMessage(copy(publish ? "客户会看到已保存的店铺资料。"
                                : "客户将无法访问此店铺和关联商品。",
                        publish ? "Customers will see the saved profile."
                                : "Customers will lose access to the shop and its products."))
                .setNegativeButton(copy("取消", "Cancel"), (value, index) -> {
                })
                .setPositiveButton(copy(publish ? "确认发布" : "确认下线",
                        publish ? "Confirm publication" : "Confirm unpublish"), (value, index) -> {
                    try {
                        start("PUT", new JSONObject().put("action", action)
                                .put("expectedVersion", memory.snapshot.shop.version), action);
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                })
                .create();
        // Clears the field when the dialog goes away by any path, so backAction and dismiss do not
        // act on a stale dialog.
        dialog.setOnDismissListener(value -> dialog = null);
        dialog.show();
    }

    /**
     * A write may start only after a fully verified load, for the actor that owns memory, with
     * nothing pending. The Attempt is stored in Memory so a retry survives the screen being
     * recreated.
     */
    private void start(String method, JSONObject body, String action) throws JSONException {
        if (actor == null || !verified || busy() || uncertain() || !memory.scope.equals(scope(actor))) return;
        memory.attempt = new Attempt(actor, method, body, action, memory.scope);
        submit(memory.attempt);
    }

    /**
     * Sends or resends an Attempt, but only for the same actor and scope that created it and only
     * when it is not already running. The repaint disables the body while it runs.
     */
    private void submit(Attempt attempt) {
        if (attempt == null || attempt.busy || closed || returning || actor == null
                || !actor.same(attempt.actor) || !memory.scope.equals(attempt.scope)) return;
        attempt.busy = true;
        backPending = false;
        paint();
        notice(copy("正在更新店铺…", "Updating shop…"), false);
        writes.execute(() -> {
            boolean known = true, mightApply = false;
            String error = "";
            NativeShopOwnerData.Snapshot result = null;
            try {
                // A failure before the request goes out means nothing was sent, so the outcome is
                // known.
                verify(attempt.actor, true);
                mightApply = true;
                result = new NativeShopOwnerData.Snapshot(json("/api/ops/shops/self",
                        attempt.method, attempt.actor, attempt.body, true));
                // A success reply without a shop is treated as a missing receipt, which leaves the
                // outcome unknown.
                if (result.shop == null) throw new JSONException("Missing shop receipt");
                verify(attempt.actor, true);
            } catch (Failure failure) {
                // Once the write may have been sent, only a final client rejection without a receipt is certain.
                known = !mightApply || result == null && failure.status >= 400 && failure.status < 500
                        && failure.status != 408 && failure.status != 429
                        && !failure.code.equals("request_conflict");
                error = failure.status == 401 ? "sign_in_required"
                        : failure.code.isEmpty() ? "unavailable" : failure.code;
            } catch (IOException | JSONException ignored) {
                // A transport or parse failure after sending leaves the outcome unknown.
                known = !mightApply;
                error = "unknown_result";
            }
            boolean exact = known;
            String failure = error;
            NativeShopOwnerData.Snapshot value = result;
            // Dispatched through the activity so the result still arrives if this view has been
            // detached.
            activity.runOnUiThread(() -> {
                attempt.busy = false;
                attempt.unknown = !exact;
                // If memory has moved on to another sign-in, this result no longer applies to it.
                if (!memory.scope.equals(attempt.scope)) return;
                // A signed-out result clears the shared memory even when this screen is closed,
                // since another screen may hold it.
                if (!attempt.actor.cookie.equals(cookie()) || failure.equals("sign_in_required")) {
                    memory.clear();
                    if (!closed) {
                        clearPrivate();
                        problem = "sign_in_required";
                        paint();
                        notice(errorMessage(problem), false);
                    }
                    return;
                }
                // Only an exact outcome clears the attempt. An unknown one stays, so the retry
                // control resends the same requestId.
                if (exact) memory.attempt = null;
                // Success resets navigation to the owner root and keeps only that mode's position.
                // A save also drops the edited texts, so the next edit starts from the new draft.
                if (value != null && failure.isEmpty()) {
                    memory.snapshot = value;
                    memory.mode = "owner";
                    memory.history.clear();
                    memory.positions.keySet().retainAll(Collections.singleton("owner"));
                    if (attempt.action.equals("save")) {
                        memory.edited = false;
                        memory.texts.clear();
                    }
                    memory.notice = copy(attempt.action.equals("save") ? "店铺草稿已保存。" :
                                    attempt.action.equals("publish") ? "店铺已上线。" : "店铺已下线。",
                            attempt.action.equals("save") ? "Shop draft saved."
                                    : attempt.action.equals("publish") ? "Your shop is live."
                                    : "The shop is unpublished.");
                } else memory.notice = exact ? errorMessage(failure) : copy(
                        "提交结果尚未确认，已保留填写内容。请同号重试。",
                        "The result is unknown. Your edits are retained. Retry the same request.");
                // A screen that cannot show the result lets whichever screen owns memory react
                // through changed.
                if (closed || returning || !foreground || actor == null || !actor.same(attempt.actor)) {
                    if (memory.changed != null) memory.changed.run();
                    return;
                }
                if (value != null && failure.isEmpty()) savedOwner();
                paint();
                notice(memory.notice, !exact);
                // A version conflict or missing verification reloads the shop right away. The
                // verification case also returns navigation to the owner root.
                if (exact && failure.equals("revision_conflict")
                        || exact && failure.equals("certification_required")) {
                    if (failure.equals("certification_required")) {
                        discardParents();
                        memory.resetNavigation();
                    }
                    load(false);
                    return;
                }
                if (value != null && failure.isEmpty()) {
                    // A back pressed during the write is replayed only after a successful write.
                    if (backPending) {
                        backPending = false;
                        backAction();
                    } else load(false);
                } else backPending = false;
            });
        });
    }

    /**
     * Runs every 15 seconds while active and visible, rescheduling itself first. It skips rounds
     * while anything is pending, handles a cookie change locally, and otherwise checks the session
     * in the background. Only a 401, or a cookie that has since changed, clears the data, while
     * network errors are ignored.
     */
    private void pollIdentity() {
        if (closed || !active || !foreground) return;
        postDelayed(poll, 15_000);
        if (returning || loading || identityLoading || busy() || actor == null) return;
        NativeContactScreen.Identity expected = actor;
        int token = generation;
        if (!expected.cookie.equals(cookie())) {
            clearPrivate();
            paint();
            load(false);
            return;
        }
        identityLoading = true;
        reads.execute(() -> {
            boolean expired = false;
            try {
                verify(expected, false);
            } catch (Failure failure) {
                expired = failure.status == 401;
            } catch (IOException | JSONException ignored) {
            }
            boolean stale = expired;
            post(() -> {
                identityLoading = false;
                if (closed || !foreground || returning || token != generation || actor == null || !actor.same(expected)
                        || !stale && expected.cookie.equals(cookie())) return;
                clearPrivate();
                problem = "sign_in_required";
                paint();
                notice(errorMessage(problem), false);
                load(false);
            });
        });
    }

    /**
     * Performs one JSON request against the origin. Reads are refused once the screen is closed or
     * backgrounded, and every request is refused if the cookie no longer matches the actor's. The
     * result is returned only for status 200 with "ok" set to true. Non-200 replies become a
     * Failure carrying the server code.
     */
    private JSONObject json(String path, String method, NativeContactScreen.Identity actor,
                            String body, boolean mutation) throws IOException, JSONException {
        if (!mutation && (closed || !foreground) || actor != null && !actor.cookie.equals(cookie())) {
            throw new Failure(401, "sign_in_required");
        }
        // Trims one trailing slash from the origin before appending the absolute path.
        HttpURLConnection connection = (HttpURLConnection) new URL(origin.toString().replaceAll("/$", "") + path)
                .openConnection();
        if (!mutation) reading.add(connection);
        try {
            // Redirects are not followed, and responses are asked for uncompressed.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(8_000);
            connection.setReadTimeout(12_000);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setRequestProperty("User-Agent", "NO1NativeShopOwner/1");
            if (actor != null) {
                if (!actor.cookie.isEmpty()) connection.setRequestProperty("Cookie", actor.cookie);
                if (!actor.account.isEmpty()) {
                    connection.setRequestProperty("X-No1-Account", actor.account);
                    connection.setRequestProperty("X-No1-Session", actor.session);
                }
            }
            if (body != null) {
                // A request body is allowed only for a signed-in account, and is sent with the
                // Origin header and a fixed length.
                if (actor == null || actor.account.isEmpty()) throw new Failure(401, "sign_in_required");
                connection.setRequestProperty("Origin", origin.toString().replaceAll("/$", ""));
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);
                byte[] payload = body.getBytes(StandardCharsets.UTF_8);
                connection.setFixedLengthStreamingMode(payload.length);
                // The cookie is checked again just before the body is written, so a write is never
                // sent for a session that just ended.
                if (!actor.cookie.equals(cookie())) throw new Failure(401, "sign_in_required");
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(payload);
                }
            }
            int status = connection.getResponseCode();
            if (connection.getContentType() == null
                    || !connection.getContentType().toLowerCase(Locale.ROOT)
                    .startsWith("application/json")) {
                // A reply that is not JSON is a Failure with an empty code when the status is 400
                // or more, and otherwise a plain IOException.
                if (status >= 400) throw new Failure(status, "");
                throw new IOException("Invalid content type");
            }
            InputStream source = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (source == null) throw new IOException("Missing response");
            JSONObject object = new JSONObject(new String(readBytes(source, 16_777_216, mutation),
                    StandardCharsets.UTF_8));
            if (status != 200) throw new Failure(status, object.optString("code", ""));
            if (!Boolean.TRUE.equals(object.opt("ok"))) throw new IOException("Invalid response");
            // The cookie is checked once more after the reply, so a response for an ended session
            // is discarded.
            if (actor != null && !actor.cookie.equals(cookie())) {
                throw new Failure(401, "sign_in_required");
            }
            return object;
        } finally {
            reading.remove(connection);
            connection.disconnect();
        }
    }

    /**
     * Reads the whole stream and closes it. Reads stop as soon as the screen closes or
     * backgrounds, or the thread is interrupted, which shutdownNow does. Any read stops at the
     * byte limit. For example, a 9 MB stream against the 8 MiB avatar limit fails once the running
     * total would pass it.
     */
    private byte[] readBytes(InputStream input, int limit, boolean mutation) throws IOException {
        try (input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int read;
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
     * The WebView cookie store's cookies for the session endpoint on this origin, or an empty
     * string. Every identity check compares against this value.
     */
    private String cookie() {
        String value = CookieManager.getInstance().getCookie(origin.buildUpon().path("/api/ops/session")
                        .build().toString());
        return value == null ? "" : value;
    }

    /**
     * Hands an action to the host together with the current state. While a handoff is pending,
     * only refresh gets through. While a write is pending or unknown, leaving is refused with a
     * notice.
     */
    private void action(String value, String id) {
        if (closed || settling || returning && !value.equals("refresh")) return;
        if (busy() || uncertain()) {
            notice(copy("请先确认本次处理结果。", "Confirm the current result before leaving."), true);
            return;
        }
        try {
            JSONObject detail = stateDetail().put("action", value);
            if (id != null) detail.put("id", id);
            publishState();
            listener.returned(detail);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Scroll is formatted with the ROOT locale to four decimals, so the decimal separator is
     * always a dot.
     */
    private JSONObject stateDetail() throws JSONException {
        return new JSONObject()
                .put("entry", route.entry)
                .put("screen", "C61")
                .put("accountId", actor == null ? "" : actor.account)
                .put("sessionId", actor == null ? "" : actor.session)
                .put("scroll", String.format(Locale.ROOT, "%.4f", offset))
                .put("focus", focus);
    }

    /**
     * Stays silent while a restore is pending, so the host never records a half-restored position.
     */
    private void publishState() {
        if (closed || restoring || restore != null) return;
        try {
            listener.state(stateDetail());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Applies the saved scroll and focus once the screen has a height and no load is running. In
     * owner mode, if the target lies below the loaded content and more products exist, the next
     * page is loaded and the restore repeats when it lands. For example, 2000dp saved against
     * 1200dp of content triggers load(true).
     */
    private void restorePosition() {
        if (!restoring || loading || getHeight() == 0) return;
        ScrollView owned = scroll;
        scroll.post(() -> {
            if (closed || returning || localAnimating || !restoring || owned != scroll) return;
            int position = (int) Math.round(offset * getResources().getDisplayMetrics().density);
            int maximum = Math.max(0, body.getHeight() - scroll.getHeight());
            if (position > maximum && next != null && memory.mode.equals("owner")) {
                load(true);
                return;
            }
            View view = controls.get(focus);
            if (view != null) view.requestFocus();
            // Clamps to the reachable range, then records the actual position.
            scroll.scrollTo(0, Math.min(position, maximum));
            restoring = false;
            offset = (double) scroll.getScrollY() / getResources().getDisplayMetrics().density;
            publishState();
        });
    }

    /**
     * The first real size lets a restore that was waiting for a height go ahead.
     */
    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        restorePosition();
    }

    /**
     * An empty message hides the footer. Retry resends a pending attempt if there is one,
     * otherwise it reloads.
     */
    private void notice(String value, boolean allowRetry) {
        message.setText(value);
        footer.setVisibility(value.isEmpty() ? GONE : VISIBLE);
        retry.setVisibility(allowRetry ? VISIBLE : GONE);
        retry.setOnClickListener(view -> {
            if (memory.attempt != null) submit(memory.attempt);
            else load(false);
        });
    }

    /**
     * Maps server codes to user messages. Unknown codes get a generic retry message.
     */
    private String errorMessage(String code) {
        return copy(code.equals("revision_conflict") ? "店铺状态已更新，填写内容已保留。" :
                        code.equals("certification_required") ? "请先完成服务商认证。" :
                                code.equals("sign_in_required") ? "登录会话已失效，请重新登录。" :
                                        code.equals("shop_suspended") ? "店铺已暂停，仍可编辑草稿。" :
                                                code.equals("shop_exists") ? "店铺已创建，请刷新后继续。" :
                                                        "暂时无法更新店铺，请重试。",
                code.equals("revision_conflict") ? "The shop changed. Your edits are retained." :
                        code.equals("certification_required") ? "Complete provider verification first." :
                                code.equals("sign_in_required") ? "Your session expired. Sign in again." :
                                        code.equals("shop_suspended") ? "The shop is suspended. Its draft can still be edited." :
                                                code.equals("shop_exists") ? "The shop already exists. Refresh to continue." :
                                                        "Could not update the shop. Retry.");
    }

    /**
     * The field is cleared before dismissing, so the dismiss listener and later checks already see
     * no dialog.
     */
    private void dismiss() {
        if (dialog != null) {
            AlertDialog visible = dialog;
            dialog = null;
            visible.dismiss();
        }
    }

    /**
     * Any unrecognised status is shown as a draft.
     */
    private String postStatus(String value) {
        return copy(value.equals("pending") ? "待审核" : value.equals("live") ? "已上架" :
                        value.equals("returned") ? "已退回" : value.equals("withdrawn") ? "已撤回" :
                                value.equals("off") ? "已下架" : "草稿",
                value.equals("pending") ? "Pending review" : value.equals("live") ? "Published" :
                        value.equals("returned") ? "Returned" : value.equals("withdrawn") ? "Withdrawn" :
                                value.equals("off") ? "Offline" : "Draft");
    }

    private String copy(String chinese, String english) {
        return route.chinese ? chinese : english;
    }

    /**
     * The order matches the source spinner positions: zh, en, then unspecified.
     */
    private List<String> languages() {
        List<String> result = new ArrayList<>();
        result.add("简体中文");
        result.add("English");
        result.add(copy("其他或未标明", "Other or unspecified"));
        return result;
    }

    private String languageName(String language) {
        return language.equals("zh") ? "简体中文" : language.equals("en") ? "English"
                : copy("其他原文", "Other original");
    }

    /**
     * Called with the spinner loop index. Each array holds eight names.
     */
    private String categoryName(int index) {
        String[] chinese = {"技术开发", "硬件算力", "企业服务", "品牌社区", "渠道机构",
                "支付方案", "安全基建", "人才顾问"};
        String[] english = {"Development", "Hardware", "Business services", "Marketing & community",
                "Partnerships", "Payments", "Security & infrastructure", "Talent & advice"};
        return route.chinese ? chinese[index] : english[index];
    }

    /**
     * Converts dp to pixels with rounding. At a density of 1.5, 44dp gives 66 pixels.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private LinearLayout row() {
        return new LinearLayout(activity);
    }

    private LinearLayout column() {
        LinearLayout value = new LinearLayout(activity);
        value.setOrientation(LinearLayout.VERTICAL);
        return value;
    }

    /**
     * Uses the exact font weight on API 28 and later. Older versions get bold at 600 and above,
     * and normal below.
     */
    private TextView text(String value, float size, int weight, int color, float lineHeight) {
        NativeAccountScreen.FontText view = new NativeAccountScreen.FontText(activity);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        if (Build.VERSION.SDK_INT >= 28) view.setFallbackLineSpacing(false);
        view.setTypeface(Build.VERSION.SDK_INT >= 28 ? Typeface.create(font, weight, false)
                : Typeface.create(font, weight >= 600 ? Typeface.BOLD : Typeface.NORMAL));
        view.lineHeight(lineHeight);
        view.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);
        return view;
    }

    private TextView note(String value) {
        return text(value, 13, 400, muted, 19.5F);
    }

    private void heading(String value) {
        TextView view = text(value, 16, 680, strong, 21.6F);
        if (Build.VERSION.SDK_INT >= 28) view.setAccessibilityHeading(true);
        add(body, view, 0);
    }

    private void section(String value) {
        View separator = new View(activity);
        separator.setBackgroundColor(line);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(1));
        params.topMargin = dp(18);
        body.addView(separator, params);
        TextView view = text(value, 16, 680, strong, 21.6F);
        if (Build.VERSION.SDK_INT >= 28) view.setAccessibilityHeading(true);
        add(body, view, 15);
    }

    /**
     * The label is held until the next input or spinner, which registers itself as the field this
     * label describes.
     */
    private void label(String value) {
        pendingLabel = text(value, 13, 620, strong, 17.6F);
        add(body, pendingLabel, 16);
    }

    /**
     * Adds a full-width child with a top margin given in dp.
     */
    private void add(LinearLayout parent, View child, int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(topDp);
        parent.addView(child, params);
    }

    /**
     * Primary buttons are yellow with dark text and at least 48dp tall. Secondary buttons are
     * outlined and at least 44dp. A radius of 999 makes both fully rounded pills.
     */
    private TextView button(String value, boolean primary) {
        TextView view = text(value, 14, 650, primary ? Color.rgb(24, 26, 32) : strong, 18.2F);
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(14), dp(8), dp(14), dp(8));
        view.setMinHeight(dp(primary ? 48 : 44));
        view.setMinWidth(dp(44));
        view.setBackground(shape(primary ? yellow : background, primary ? 0 : line, 999));
        return view;
    }

    private void control(String value, String code, boolean primary, Runnable action) {
        TextView view = button(value, primary);
        bind(view, code, value, action);
        add(body, view, 12);
    }

    /**
     * Gives a view button behaviour, a ripple and an accessible label, and registers it by code. A
     * click is ignored during a handoff, an animation or a pending write, and otherwise records
     * its code as the focus. Binding a code again replaces the earlier entry, so only the last
     * language tab stays in controls.
     */
    private void bind(View view, String code, String label, Runnable action) {
        view.setFocusable(true);
        view.setClickable(true);
        view.setMinimumHeight(dp(44));
        view.setContentDescription(label);
        view.setForeground(new RippleDrawable(ColorStateList.valueOf(
                route.light ? 0x181E2329 : 0x24FFFFFF), null, shape(Color.WHITE, 0, 999)));
        view.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName("android.widget.Button");
            }
        });
        view.setOnClickListener(value -> {
            if (returning || localAnimating || busy() || uncertain()) return;
            focus = code;
            action.run();
        });
        view.setOnFocusChangeListener((value, focused) -> {
            if (focused) {
                focus = code;
                publishState();
            }
        });
        controls.put(code, view);
        // Hides the children from accessibility, so a composite row is announced once, by its
        // label.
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
     * Builds a text field for memory-backed content. Saved view state is off because memory
     * restores the text. The field links to the pending label and registers its code for focus
     * restore.
     */
    private EditText input(String value, int maximum, boolean multiline, String code) {
        EditText input = new EditText(activity);
        input.setText(value);
        input.setTypeface(font);
        input.setTextSize(16);
        input.setTextColor(strong);
        input.setHintTextColor(muted);
        input.setInputType(InputType.TYPE_CLASS_TEXT
                | (multiline ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : InputType.TYPE_TEXT_FLAG_CAP_SENTENCES));
        input.setSingleLine(!multiline);
        if (multiline) {
            input.setMinLines(4);
            input.setMaxLines(8);
            input.setGravity(Gravity.TOP);
        }
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maximum)});
        input.setMinHeight(dp(44));
        input.setPadding(dp(11), dp(9), dp(11), dp(9));
        input.setBackground(shape(background, line, 9));
        input.setSaveEnabled(false);
        input.setId(View.generateViewId());
        if (pendingLabel != null) {
            pendingLabel.setLabelFor(input.getId());
            pendingLabel = null;
        }
        input.setOnFocusChangeListener((view, focused) -> {
            if (focused) {
                focus = code;
                publishState();
            }
        });
        controls.put(code, input);
        add(body, input, 6);
        return input;
    }

    /**
     * Fires on every change, including setText while a field is built. Callers guard against that
     * with painting.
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

    /**
     * Builds a labelled spinner. previous starts at the initial selection, so the selection event
     * that follows setSelection does not trigger the action. Codes other than category and source
     * are described as the editing language.
     */
    private void spinner(String code, List<String> options, int start,
                         IntConsumer action) {
        Spinner spinner = new Spinner(activity);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
                android.R.layout.simple_spinner_item, options) {
            @Override
            public View getView(int position, View view, ViewGroup parent) {
                TextView row = text(getItem(position), 16, 400, strong, 22.4F);
                row.setPadding(dp(11), dp(9), dp(11), dp(9));
                return row;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setSelection(start);
        spinner.setMinimumHeight(dp(44));
        spinner.setBackground(shape(background, line, 9));
        spinner.setSaveEnabled(false);
        spinner.setId(View.generateViewId());
        if (pendingLabel != null) {
            pendingLabel.setLabelFor(spinner.getId());
            pendingLabel = null;
        }
        spinner.setContentDescription(copy(code.equals("category") ? "主营类别"
                : code.equals("source") ? "原文语言" : "编辑语言", code.equals("category") ? "Business category"
                : code.equals("source") ? "Original language" : "Editing language"));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            int previous = start;

            @Override
            public void onItemSelected(AdapterView<?> view, View row, int position, long id) {
                if (painting || position == previous) return;
                previous = position;
                focus = code;
                action.accept(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> view) {
            }
        });
        spinner.setOnFocusChangeListener((view, focused) -> {
            if (focused) {
                focus = code;
                publishState();
            }
        });
        controls.put(code, spinner);
        add(body, spinner, 6);
    }

    /**
     * Frame holding a centred 20dp icon, labelled for accessibility.
     */
    private FrameLayout iconButton(String name, String label) {
        FrameLayout frame = new FrameLayout(activity);
        frame.addView(icon(name, strong), new FrameLayout.LayoutParams(dp(20), dp(20), Gravity.CENTER));
        frame.setContentDescription(label);
        return frame;
    }

    /**
     * Looks the drawable up by name at runtime and tints it with a single color.
     */
    private ImageView icon(String name, int color) {
        ImageView image = new ImageView(activity);
        image.setImageResource(getResources().getIdentifier(name, "drawable", activity.getPackageName()));
        image.setColorFilter(color);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        return image;
    }

    /**
     * Shows a fallback icon in a rounded frame, with a 12dp radius at size 54 and 10dp otherwise.
     * A loaded image replaces the icon later.
     */
    private FrameLayout art(String source, String fallback, int size, NativeContactScreen.Identity identity) {
        FrameLayout frame = new FrameLayout(activity);
        frame.setBackground(shape(background, line, size == 54 ? 12 : 10));
        frame.setClipToOutline(true);
        frame.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        frame.addView(icon(fallback, muted), new FrameLayout.LayoutParams(dp(23), dp(23), Gravity.CENTER));
        if (!source.isEmpty()) loadImage(frame, source, identity, imageGeneration);
        return frame;
    }

    /**
     * Data URLs up to 550,000 characters are decoded directly. Remote paths are fetched only with
     * an identity and only when they match the media path pattern. Any other source leaves the
     * fallback icon. The frame's tag tracks the latest request.
     */
    private void loadImage(FrameLayout frame, String path, NativeContactScreen.Identity expected, int token) {
        frame.setTag(path);
        images.execute(() -> {
            Bitmap mapped = null;
            HttpURLConnection connection = null;
            try {
                byte[] bytes;
                if (path.startsWith("data:image/") && path.length() <= 550_000) {
                    bytes = Base64.decode(path.substring(path.indexOf(',') + 1), Base64.NO_WRAP);
                } else if (expected != null && path.matches("/api/ops/plaza/posts/post-[0-9]{13}/media/[1-9][0-9]*/MED-[A-F0-9]{24}")) {
                    verify(expected, false);
                    connection = (HttpURLConnection) new URL(origin.toString().replaceAll("/$", "") + path)
                            .openConnection();
                    reading.add(connection);
                    connection.setInstanceFollowRedirects(false);
                    connection.setConnectTimeout(8_000);
                    connection.setReadTimeout(8_000);
                    connection.setRequestProperty("Cookie", expected.cookie);
                    connection.setRequestProperty("X-No1-Account", expected.account);
                    connection.setRequestProperty("X-No1-Session", expected.session);
                    connection.setRequestProperty("Accept", "image/png,image/jpeg");
                    if (connection.getResponseCode() == 200 && connection.getContentType() != null
                            && connection.getContentType().toLowerCase(Locale.ROOT)
                            .matches("image/(?:png|jpeg)(?:;.*)?")) {
                        bytes = readBytes(connection.getInputStream(), 2_097_152, false);
                        verify(expected, false);
                    } else return;
                } else return;
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                // Images larger than 4096 on a side are skipped. Sampling then halves until both
                // sides are at most 256. For example, 1200 by 900 uses a sample size of 8, giving
                // 150 by 112.
                if (bounds.outWidth < 1 || bounds.outHeight < 1 || bounds.outWidth > 4096
                        || bounds.outHeight > 4096) return;
                BitmapFactory.Options decode = new BitmapFactory.Options();
                decode.inSampleSize = 1;
                while (bounds.outWidth / decode.inSampleSize > 256
                        || bounds.outHeight / decode.inSampleSize > 256) decode.inSampleSize *= 2;
                mapped = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, decode);
            } catch (IOException | JSONException | IllegalArgumentException ignored) {
            } finally {
                if (connection != null) {
                    reading.remove(connection);
                    connection.disconnect();
                }
            }
            Bitmap bitmap = mapped;
            post(() -> {
                // The bitmap is discarded if a repaint happened since, the frame was reused or
                // detached, or the identity behind a remote image changed.
                if (closed || !foreground || returning || token != imageGeneration || !path.equals(frame.getTag())
                        || !frame.isAttachedToWindow() || expected != null
                        && (actor == null || !actor.same(expected)
                        || !expected.cookie.equals(cookie()))) {
                    if (bitmap != null) bitmap.recycle();
                    return;
                }
                if (bitmap != null) {
                    ImageView image = new ImageView(activity);
                    image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    image.setImageBitmap(bitmap);
                    image.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
                    frame.removeAllViews();
                    frame.addView(image, new FrameLayout.LayoutParams(-1, -1));
                }
            });
        });
    }

    /**
     * Maps a category id to its icon, with the store icon for an empty or unknown id.
     */
    private String categoryIcon(String category) {
        return switch (category) {
            case "technology" -> "no1_home_code_xml";
            case "hardware" -> "no1_home_cpu";
            case "business" -> "no1_home_building_2";
            case "marketing" -> "no1_home_megaphone";
            case "channels" -> "no1_home_network";
            case "payments" -> "no1_home_wallet_cards";
            case "security" -> "no1_home_shield_check";
            case "talent" -> "no1_home_users_round";
            default -> "no1_me_store";
        };
    }

    /**
     * A stroke color of 0 means no outline.
     */
    private GradientDrawable shape(int fill, int stroke, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(radius));
        if (stroke != 0) drawable.setStroke(dp(1), stroke);
        return drawable;
    }

    /**
     * Toggles only clickable views, text fields and spinners, recursing through groups, so plain
     * text and layout containers keep their state.
     */
    private void enabled(View view, boolean value) {
        if (view.isClickable() || view instanceof EditText || view instanceof Spinner) view.setEnabled(value);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                enabled(((ViewGroup) view).getChildAt(i), value);
            }
        }
    }

    /**
     * Hit-tests the children under a point, topmost first, converting to each child's coordinates
     * including scroll offsets. The page itself does not count, so a touch on the empty page can
     * still start a swipe.
     */
    private boolean interactive(View view, float x, float y) {
        if (view instanceof EditText || view instanceof Spinner || view != page && (view.isClickable() || view.isLongClickable())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                float childX = x + group.getScrollX() - child.getLeft(), childY = y + group.getScrollY() - child.getTop();
                if (child.getVisibility() == VISIBLE && childX >= 0 && childY >= 0
                        && childX < child.getWidth() && childY < child.getHeight()
                        && interactive(child, childX, childY)) return true;
            }
        }
        return false;
    }

    /**
     * A swipe needs a visible, idle screen whose actor still matches the cookie. In owner mode the
     * host's background must be ready. In other modes memory must belong to the actor and a parent
     * page must exist.
     */
    private boolean canDrag() {
        return foreground && !localAnimating && !busy() && !uncertain() && !returning && !settling
                && actor != null && actor.cookie.equals(cookie())
                && (memory.mode.equals("owner") ? backgroundReady
                : localOwner() && !parents.isEmpty() && !memory.history.isEmpty());
    }
}
