package com.evrilio.preview;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.provider.DocumentsContract;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the host's panel lifecycle: activate, refresh, pause and close, plus the return
 * handshake of awaitReturn, then returnKept, returnFailed or finishReturn. Worker threads never
 * touch views. They hand their results to the UI thread with post(), and each posted callback
 * checks the screen's flags again before it changes any state.
 */
final class NativeSupportScreen extends FrameLayout implements NativePrimaryPanel {
    /**
     * Callbacks into the host. state receives scroll and focus snapshots from publishState.
     * returned receives a navigation detail built by action(). chooseAttachment opens an image
     * picker whose result comes back through attachmentChosen. saveAttachment opens a
     * save-document picker whose result comes back through attachmentSaveChosen with the same
     * exportId.
     */
    interface Listener {
        void state(JSONObject detail);
        void returned(JSONObject detail);
        void chooseAttachment();
        void saveAttachment(String exportId, String fileName, String mime);
    }

    /**
     * State that outlives one screen instance, because the host gets it from retain() and passes
     * it to the next constructor. clearPrivate wipes only what belongs to a signed-in identity.
     * The help content, the FAQ search query and the expanded article ids survive it, because they
     * come from the public endpoint.
     */
    static final class Memory {
        /**
         * attachmentKey and attachmentScope are written when the image picker is opened and read
         * once by attachmentChosen, which clears them first. They tie a late picker result to the
         * draft and the identity binding that asked for it.
         */
        String route = "", focus = "", query = "", attachmentKey = "";
        String attachmentScope = "";
        /**
         * Scroll offset in dp, not pixels: the scroll listener divides by display density. For
         * example, 300 px at density 2.0 is stored as 150.0, and restorePosition multiplies it
         * back.
         */
        double scroll;
        /**
         * Paging cursor for the qualification application list. An empty string means there is no
         * further page, so load(true) returns early and the "Load more" control is not drawn.
         */
        String next = "";
        /**
         * Set once the current route has data, or once the identity is known for views that have
         * no data feed of their own. draw() uses it to choose between a loading note and a
         * "showing last update" note when a refresh fails.
         */
        boolean loaded;
        NativeSupportData.Help help;
        NativeSupportData.Thresholds thresholds;
        final List<NativeSupportData.Application> applications = new ArrayList<>();
        final List<NativeSupportData.Ticket> tickets = new ArrayList<>();
        NativeSupportData.Application application;
        NativeSupportData.Ticket ticket;
        /**
         * Unsent text and images, keyed by draftKey(), for example "issue:" for a new ticket or
         * "follow-up:" plus a ticket id. Drafts survive route changes and are removed only on a
         * successful submission or by clearPrivate.
         */
        final Map<String, Draft> drafts = new LinkedHashMap<>();
        /**
         * The single pending submission. While it is non-null, mutation() refuses new requests and
         * lockInputs disables the topic and description inputs. It is cleared on success or on a
         * definite rejection; otherwise it stays so the identical request can be retried.
         */
        Attempt attempt;
        /** Binding of origin, cookie, account and session that owns the private state here. */
        String ownerScope = "";
        /**
         * FAQ article ids the user has opened. Neither clearPrivate nor changeRoute empties this
         * set, so the expanded answers persist across sign-outs and route changes.
         */
        final Set<String> expanded = new HashSet<>();

        /**
         * Resets every identity-bound field to its initial value. The help content, query and
         * expanded set are deliberately left alone because they hold public data.
         */
        void clearPrivate() {
            ownerScope = "";
            attachmentScope = attachmentKey = route = focus = "";
            scroll = 0; next = ""; loaded = false; thresholds = null;
            application = null; ticket = null; applications.clear(); tickets.clear();
            drafts.clear(); attempt = null;
        }

        /**
         * Resets the route-specific data only when the route key actually changes. A reload on the
         * same route therefore keeps focus, scroll and the loaded lists. Drafts and the pending
         * attempt are kept, so moving between views does not lose a submission whose result is
         * still unknown.
         */
        void changeRoute(String value) {
            if (route.equals(value)) return;
            route = value;
            focus = "";
            scroll = 0;
            next = "";
            loaded = false;
            thresholds = null;
            application = null;
            ticket = null;
            applications.clear();
            tickets.clear();
        }
    }

    /**
     * Receives the full current text of an editor on every change; see watch().
     */
    private interface Changed { void accept(String value); }

    /** A ticket/application submission. Its body carries one random requestId, so a retry sends
     *  exactly the same request. */
    static final class Attempt {
        /**
         * key is the draft key, or the qualification key for submit and withdraw; it is the drafts
         * entry removed on success. body is kept as a string so every retry sends byte-for-byte
         * the same JSON.
         */
        final String key, path, method, body;
        final boolean qualification;
        /**
         * Set by execute() when the server's answer could not be confirmed. draw() then shows the
         * "retry original request" control, which re-executes this same object.
         */
        boolean unknown;

        Attempt(String key, String path, String method, JSONObject body, boolean qualification)
                throws JSONException {
            this.key = key;
            this.path = path;
            this.method = method;
            this.qualification = qualification;
            // The caller's JSONObject is serialized and parsed into a new object before the
            // requestId is added, so the caller's object is left unchanged. A requestId already
            // present in the body is overwritten.
            this.body = new JSONObject(body.toString())
                    .put("requestId", UUID.randomUUID().toString()).toString();
        }
    }

    static final class Draft {
        String topic = "";
        String description = "";
        ImageInput attachment;
        boolean expanded;
    }

    /** A device-selected image. Only its MIME type and Base64 data are serialized. */
    static final class ImageInput {
        /**
         * bytes is kept for the on-screen preview thumbnail. base64 is computed once, with NO_WRAP
         * so the encoded string contains no line breaks when it is put into the JSON body.
         */
        final String mime, base64;
        final byte[] bytes;

        ImageInput(String mime, byte[] bytes) {
            this.mime = mime;
            this.bytes = bytes;
            base64 = Base64.encodeToString(bytes, Base64.NO_WRAP);
        }

        JSONObject json() throws JSONException {
            return new JSONObject().put("mime", mime).put("data", base64);
        }
    }

    /**
     * One pending save-to-device request. The random id pairs the document picker's result with
     * this request. scope and owner capture the identity at the moment it was started, so
     * currentImageExport can reject it after a sign-out or account switch.
     */
    private static final class ImageExport {
        final String id = UUID.randomUUID().toString();
        final String scope, ticketId;
        final NativeContactScreen.Identity owner;
        final NativeSupportData.Attachment attachment;

        ImageExport(String scope, String ticketId, NativeContactScreen.Identity owner,
                NativeSupportData.Attachment attachment) {
            this.scope = scope;
            this.ticketId = ticketId;
            this.owner = owner;
            this.attachment = attachment;
        }
    }

    /**
     * Carries the HTTP status and the server's error code. Because it extends IOException it
     * passes through the same throws clauses as network errors, and each catch block lists it
     * before IOException so it can be told apart.
     */
    private static final class Failure extends IOException {
        final int status;
        final String code;

        Failure(int status, String code) {
            this.status = status;
            this.code = code;
        }
    }

    private final Activity activity;
    private final Uri origin;
    private final Listener listener;
    private final Memory memory;
    /**
     * Theme colors chosen once in the constructor from route.light. yellow is the same in both
     * themes and fills primary buttons.
     */
    private final int background, strong, muted, line, yellow, warning, negative;
    private final Typeface font;
    private final DragPage page;
    private final ScrollView scroll;
    private final LinearLayout body;
    private final TextView feedback;
    /**
     * Focus keys mapped to their views, used by requestControl, lockInputs and restorePosition.
     * draw() clears every entry except "back", because the back button lives in the top bar, which
     * is built once and never rebuilt.
     */
    private final Map<String, View> controls = new LinkedHashMap<>();
    /**
     * Carries reads: page loads, identity polls, picked-image reads and attachment previews.
     * close() calls shutdownNow on it, which interrupts the running task; read() watches for that
     * interruption.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    /** Separate worker for submissions and image exports, so they do not wait behind reads. */
    private final ExecutorService writes = Executors.newSingleThreadExecutor();
    /**
     * Open read connections, so disconnect() can abort them from the UI thread on pause,
     * awaitReturn and close. It is a concurrent set because worker threads add and remove entries
     * while the UI thread may be iterating it.
     */
    private final Set<HttpURLConnection> connections = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Identity check that pollIdentity schedules again every 20 seconds while the screen is in the
     * foreground.
     */
    private final Runnable poll = this::pollIdentity;
    /**
     * Debounced state publisher: the scroll listener re-posts it so a burst of scroll events
     * produces one publish.
     */
    private final Runnable publish = this::publishState;

    final NativeSupportRoute route;
    /**
     * A saved position from the host. load() applies it once, and only if it matches the loaded
     * identity, then sets it to null. publishState stays silent while it is non-null.
     */
    private NativeSupportData.State restore;
    /**
     * Identity returned by the last load. It is null before the first load, after a load without a
     * session, and after clearPrivate.
     */
    private NativeContactScreen.Identity actor;
    /**
     * Both flags are read from worker threads, by json(), read() and requireImageExport, while
     * being written on the UI thread.
     */
    private volatile boolean closed, savingImage;
    /**
     * identityReady and backgroundAcknowledged together make backgroundReady, which makes the
     * screen transparent and enables swipe-back in DragPage. posting, readingImage and savingImage
     * each block the other write operations while true.
     */
    private boolean active, foreground = true, returning, settling, loading, readingImage,
            posting, identityReady, backgroundAcknowledged, backgroundReady, restoring, qualifications, workflow, reports;
    /** The pending save request; the picker result is matched to it by its random id. */
    private volatile ImageExport imageExport;
    /**
     * Id of the last export that was abandoned. A picker result that arrives later for this id
     * only has its newly created document deleted.
     */
    private String retiredExportId = "";
    /**
     * Current scroll in dp. It mirrors memory.scroll and is what stateDetail reports.
     */
    private double offset;
    /**
     * Incremented by pause, close and awaitReturn. Workers capture it when they start and drop
     * their result if it has changed by the time they post back.
     */
    private volatile int generation;
    /**
     * problem is "" or a load outcome: "expired", "missing" and "unsupported" replace the page,
     * while other values such as "unavailable" add a retry note. notice is a message that draw()
     * shows again after each rebuild.
     */
    private String focus = "", problem = "", notice = "";

    /**
     * Builds the parts that never change: the top bar with its back button and title, the
     * scrolling body and the feedback line below it. It then draws once from remembered state
     * without any network call; activate() starts the first load.
     */
    NativeSupportScreen(Activity context, Uri trusted, NativeSupportRoute nativeRoute,
            NativeSupportData.State routeState, Memory remembered, Listener callback) {
        super(context);
        activity = context;
        origin = trusted;
        route = nativeRoute;
        restore = routeState;
        listener = callback;
        memory = remembered == null ? new Memory() : remembered;
        font = Typeface.createFromAsset(activity.getAssets(), "InterVariable.ttf");
        background = Color.parseColor(route.light ? "#ffffff" : "#181a20");
        strong = Color.parseColor(route.light ? "#1e2329" : "#ffffff");
        muted = Color.parseColor(route.light ? "#667080" : "#969eac");
        line = Color.parseColor(route.light ? "#eaecef" : "#303743");
        yellow = Color.rgb(252, 213, 53);
        warning = Color.parseColor(route.light ? "#8a6700" : "#f0bd63");
        negative = Color.parseColor(route.light ? "#c83e52" : "#f6465d");
        // Stay opaque until the identity is known and the host has acknowledged the background.
        setBackgroundColor(background);
        page = new DragPage();
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(background);
        addView(page, new LayoutParams(-1, -1));

        // Bounded caps the bar's width at 720 dp so it lines up with the body on wide screens.
        LinearLayout top = new Bounded();
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setMinimumHeight(dp(52));
        top.setPadding(dp(8), dp(3), dp(16), dp(3));
        FrameLayout back = icon("no1_thread_main_back");
        // bind registers "back" in controls. It is the one entry draw() keeps.
        bind(back, "back", copy("返回", "Back"), () -> action("back", null, null, null));
        top.addView(back, new LinearLayout.LayoutParams(dp(44), dp(44)));
        TextView heading = text(title(), 17, 700, strong, 22.1f);
        // Accessibility headings exist only from API 28, hence the version check here and
        // elsewhere.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) heading.setAccessibilityHeading(true);
        LinearLayout.LayoutParams titleLayout =
                new LinearLayout.LayoutParams(0, -2, 1f);
        titleLayout.leftMargin = dp(blockPage() ? 6 : 8);
        if (blockPage()) {
            top.setPadding(dp(10), 0, dp(10), 0);
            top.setBackground(new BottomLine());
            heading.setGravity(Gravity.CENTER);
            // Centered title, balanced by the spacer added after it.
            titleLayout.rightMargin = dp(6);
        }
        top.addView(heading, titleLayout);
        if (blockPage()) top.addView(new View(activity), new LinearLayout.LayoutParams(dp(52), 1));
        page.addView(top, new LinearLayout.LayoutParams(-1, -2));

        scroll = new ScrollView(activity);
        scroll.setVerticalScrollBarEnabled(false);
        // On the block page the body must be at least as tall as the viewport, so that the
        // weighted gap in drawBlock can push the support actions to the bottom.
        scroll.setFillViewport(blockPage());
        body = new Bounded();
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(16), dp(blockPage() ? 18 : 12), dp(16), dp(blockPage() ? 22 : 24));
        LayoutParams centered = new LayoutParams(-1, -2);
        centered.gravity = Gravity.CENTER_HORIZONTAL;
        scroll.addView(body, centered);
        page.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));
        // The feedback line sits outside the ScrollView, so notices stay visible whatever the
        // scroll position.
        feedback = text("", 13, 400, muted, 19.5f);
        feedback.setPadding(dp(16), dp(8), dp(16), dp(12));
        feedback.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        feedback.setVisibility(View.GONE);
        page.addView(feedback, new LinearLayout.LayoutParams(-1, -2));

        // Scroll changes made while a saved position is being restored are ignored, so the
        // programmatic scroll does not overwrite the target it is heading to. Pixels become dp,
        // for example y = 450 at density 3.0 is stored as 150.0. Publishing waits until scrolling
        // has been quiet for 120 ms.
        scroll.setOnScrollChangeListener((view, x, y, oldX, oldY) -> {
            if (restoring) return;
            offset = memory.scroll = y / (double) getResources().getDisplayMetrics().density;
            removeCallbacks(publish);
            postDelayed(publish, 120);
        });
        // A finger going down ends any pending restore, so a manual scroll wins over the saved
        // position. Returning true while a return is in progress consumes the touches, so the page
        // cannot be scrolled during that handshake.
        scroll.setOnTouchListener((view, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) restoring = false;
            return returning;
        });
        draw();
    }

    /** Returns the state that is kept when this screen is recreated. */
    public Memory retain() {
        return memory;
    }

    @Override
    public void activate() {
        if (closed || active) return;
        active = true;
        load(false);
        postDelayed(poll, 20_000);
    }

    @Override
    public void refresh() {
        foreground = true;
        if (!active || closed || returning) return;
        removeCallbacks(poll);
        postDelayed(poll, 20_000);
        if (posting || savingImage) return;
        load(false);
    }

    @Override
    public void pause() {
        foreground = false;
        ++generation;
        loading = false;
        backgroundReady = backgroundAcknowledged = false;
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
        retireImageExport();
        ++generation;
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

    @Override
    public void reflow() {
        int offset = scroll.getScrollY();
        page.requestLayout();
        scroll.post(() -> {
            if (!closed) scroll.scrollTo(0, offset);
        });
    }

    /**
     * Always consumes the back key. action() decides whether the host is asked to navigate, and it
     * stays silent while the screen is busy.
     */
    @Override public boolean back() {
        action("back", null, null, null);
        return true;
    }

    @Override
    public void awaitReturn(String targetView) {
        returning = true;
        ++generation;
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
        showNotice(copy("暂时无法打开，点击重试。",
                "Could not open the page. Tap to retry."));
        feedback.setOnClickListener(view -> retry.run());
        feedback.setFocusable(true);
        feedback.setClickable(true);
        load(false);
        postDelayed(poll, 20_000);
    }

    @Override
    public void finishReturn(boolean left, Runnable attach) {
        settling = true;
        page.animate().cancel();
        setTranslationX(getTranslationX() + page.getTranslationX());
        page.setTranslationX(0);
        animate().translationX(left ? -getWidth() : getWidth())
                .setDuration(motion() ? 220 : 0).withEndAction(attach).start();
    }

    /**
     * Called by the host once it has drawn its own background. Transparency still waits for a
     * loaded identity; see exposeBackground.
     */
    public void backgroundRefreshed() {
        backgroundAcknowledged = true;
        exposeBackground();
    }

    /**
     * The screen turns transparent only once the identity is loaded, the host has acknowledged its
     * background and the identity's cookie is still the live one. Setting backgroundReady here is
     * also what allows DragPage to start a swipe.
     */
    private void exposeBackground() {
        if (closed || returning || !identityReady || !backgroundAcknowledged
                || actor == null || !actor.cookie.equals(cookie())) return;
        backgroundReady = true;
        setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Exact match on page "C36" and view "block-trading"; this page shows fixed content only.
     */
    private boolean blockPage() {
        return route.page.equals("C36") && route.view.equals("block-trading");
    }

    /**
     * Routes that draw and load without an identity: the block page, page "C55", and any route
     * with an empty view.
     */
    private boolean publicPage() {
        return blockPage() || route.page.equals("C55") || route.view.isEmpty();
    }

    /**
     * Every view whose name starts with "block-qualification", including the apply and detail
     * views.
     */
    private boolean qualificationPage() {
        return route.view.startsWith("block-qualification");
    }

    /**
     * Rebuilds the body from current state. The branch order matters: block page, then public
     * pages, then the three problems that replace the page, then no identity, signed out,
     * qualification views, new-ticket forms, the ticket list and finally ticket detail. Notes for
     * other problems, an unconfirmed attempt and a refresh in progress are then appended, busy
     * inputs are disabled again, and the scroll position is re-applied.
     */
    private void draw() {
        // Taken before the views are removed, because emptying the body would reset the scroll to
        // the top.
        int offset = scroll.getScrollY();
        body.removeAllViews();
        controls.entrySet().removeIf(item -> !item.getKey().equals("back"));

        if (blockPage()) drawBlock();
        else if (publicPage()) {
            drawPublic();
            // The public page "C54" also gets the links to tickets, status and reports.
            if (route.page.equals("C54")) drawAssistance();
        } else if (!problem.isEmpty() && (problem.equals("expired")
                || problem.equals("missing") || problem.equals("unsupported"))) drawProblem();
        else if (actor == null) {
            note(copy(loading ? "正在连接服务…" : "服务暂时无法连接。",
                    loading ? "Connecting to support…" : "Support is unavailable."));
            if (!loading) control(copy("重试", "Retry"), "retry", false, () -> load(false));
        } else if (actor.account.isEmpty()) signIn();
        else if (qualificationPage()) {
            if (!qualifications) {
                note(copy("大宗资格服务暂不可用。", "Block trading qualification is unavailable."));
            } else if (route.view.equals("block-qualification-detail")) drawQualificationDetail();
            else if (route.view.equals("block-qualification-apply")) drawApply();
            else drawApplications();
        } else if (route.view.equals("new-ticket")
                || route.view.equals("block-trading-support")) drawNewTicket();
        else if (route.view.equals("tickets")) drawTickets();
        else drawTicketDetail();

        // Problems that do not replace the page, such as "unavailable", keep the content and add a
        // retry note below it. The pattern lists the same three values as the branch above.
        if (!problem.isEmpty() && !problem.matches("expired|missing|unsupported")) {
            note(copy(memory.loaded ? "暂时无法刷新。以下为上次读取的信息。"
                    : "暂时无法加载，请重试。",
                    memory.loaded ? "Could not refresh. Showing the last available update."
                            : "Could not load this information. Try again."));
            control(copy("重试", "Retry"), "retry", false, () -> load(false));
        }
        // Captured in a final local so the retry lambda runs this exact Attempt, with its original
        // requestId, even if memory.attempt changes later.
        final Attempt unknown = memory.attempt;
        if (unknown != null && unknown.unknown && !posting) {
            note(copy("尚未确认是否提交成功。原请求已保留，请重试确认。",
                    "The result is not confirmed. The original request is kept; retry to confirm."));
            control(copy("重试原请求", "Retry original request"), "retry", true, () -> execute(unknown));
        }
        if (loading && !publicPage() && memory.loaded) note(copy("正在刷新…", "Refreshing…"));
        if (!notice.isEmpty()) showNotice(notice);
        // Freshly built views start enabled, so they must be disabled again while a submission or
        // image save is still running.
        if (posting || savingImage) enabled(body, false);
        // While a saved position is pending, restorePosition takes over; otherwise the pixel
        // offset captured before the rebuild is applied after layout.
        if (restoring) restorePosition();
        else scroll.post(() -> {
            if (!closed && !returning) scroll.scrollTo(0, offset);
        });
    }

    /**
     * "unsupported" falls through to the final else, which reports that qualification is
     * unavailable.
     */
    private void drawProblem() {
        if (problem.equals("expired")) {
            note(copy("会话已失效，请重新登录。", "Your session has expired. Sign in again."));
            control(copy("前往登录", "Go to sign-in"), "sign-in", true,
                    () -> action("sign-in", null, null, null));
        } else if (problem.equals("missing")) {
            heading(copy(qualificationPage() ? "申请当前不可用" : "未找到该工单。",
                    qualificationPage() ? "Application unavailable"
                            : "This ticket could not be found."));
            control(copy(qualificationPage() ? "返回申请列表" : "返回我的工单",
                    qualificationPage() ? "Back to applications" : "Back to my tickets"),
                    qualificationPage() ? "qualification" : "tickets", false,
                    () -> open("C54", qualificationPage() ? "block-qualification" : "tickets", ""));
        } else note(copy("大宗资格服务暂不可用。", "Block trading qualification is unavailable."));
    }

    /**
     * Shown when the session has no account. The qualification variant skips the explanatory note.
     */
    private void signIn() {
        heading(copy(qualificationPage() ? "登录后管理资格申请" : "登录后使用客服",
                qualificationPage() ? "Sign in to manage qualification applications"
                        : "Sign in to contact support"));
        if (!qualificationPage()) note(copy("登录后可提交并查看自己的工单。",
                "Sign in to submit and view your own tickets."));
        control(copy("前往登录", "Go to sign-in"), "sign-in", true,
                () -> action("sign-in", null, null, null));
    }

    /** The standalone block trading page: an invitation card, the eligibility requirement cards,
     *  a flexible gap and the support actions at the bottom. */
    private void drawBlock() {
        TextView title = text(copy("大额交易，凭邀进入",
                "Private access for large trades"), 23, 700, strong, 27.6f);
        // Scale the title with the available width, between 20 and 26 sp.
        LinearLayout row = new LinearLayout(activity) {
            @Override
            protected void onMeasure(int width, int height) {
                // Sizes the title from the row's width in dp times 0.065, clamped to the range.
                // For example, 360 dp gives 23.4 sp, 300 dp gives 19.5 and is raised to 20, and
                // 450 dp gives 29.25 and is capped at 26.
                float size = Math.max(20f, Math.min(26f,
                        MeasureSpec.getSize(width)
                                / getResources().getDisplayMetrics().density * 0.065f));
                // Set before super.onMeasure so this measure pass already uses the new size; the
                // line height is kept at 1.2 times that size.
                title.setTextSize(size);
                ((NativeAccountScreen.FontText) title).lineHeight(size * 1.2f);
                super.onMeasure(width, height);
            }
        };
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(16), dp(16), dp(16), dp(16));
        row.setBackground(shape(Color.parseColor(route.light ? "#f5f5f5" : "#262d38"), line, 16));
        LinearLayout copy = new LinearLayout(activity);
        copy.setOrientation(LinearLayout.VERTICAL);
        TextView status = text(copy("邀请制", "By invitation"), 11, 700,
                Color.parseColor("#181a20"), 14.3f);
        status.setPadding(dp(8), dp(4), dp(8), dp(4));
        status.setBackground(shape(yellow, 0, 999));
        copy.addView(status, new LinearLayout.LayoutParams(-2, -2));
        LinearLayout.LayoutParams titleLayout = new LinearLayout.LayoutParams(-1, -2);
        titleLayout.topMargin = dp(8);
        copy.addView(title, titleLayout);
        TextView summary = text(copy("资格审核通过后，可获邀进入。",
                "You may be invited once your eligibility is verified."), 13, 400, muted, 19.5f);
        LinearLayout.LayoutParams summaryLayout = new LinearLayout.LayoutParams(-1, -2);
        summaryLayout.topMargin = dp(8);
        copy.addView(summary, summaryLayout);
        row.addView(copy, new LinearLayout.LayoutParams(0, -2, 1f));
        // Shield icon on a bordered badge.
        FrameLayout badge = new FrameLayout(activity);
        badge.setBackground(shape(background, line, 14));
        ImageView shield = new ImageView(activity);
        // The drawable is looked up by name at runtime, so renaming the resource does not fail the
        // build; getIdentifier returns 0 when no drawable has that name.
        shield.setImageResource(getResources().getIdentifier(
                "no1_home_shield_check", "drawable", activity.getPackageName()));
        shield.setColorFilter(muted);
        shield.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        badge.addView(shield, new FrameLayout.LayoutParams(dp(25), dp(25), Gravity.CENTER));
        LinearLayout.LayoutParams badgeLayout = new LinearLayout.LayoutParams(dp(48), dp(48));
        badgeLayout.leftMargin = dp(10);
        row.addView(badge, badgeLayout);
        add(row, 0);

        LinearLayout requirements = new LinearLayout(activity);
        requirements.setOrientation(LinearLayout.VERTICAL);
        TextView requirementsHeading = text(copy("验资条件", "Eligibility requirements"),
                15, 700, strong, 20.25f);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) requirementsHeading.setAccessibilityHeading(true);
        requirements.addView(requirementsHeading);
        // ResponsiveCards puts the two requirement cards side by side, or stacks them at large
        // font scales.
        LinearLayout cards = new ResponsiveCards();
        String[] labels = {copy("钱包资金沉淀", "Wallet holding period"),
                copy("验资金额", "Verified funds")};
        String[] values = {copy("超过 7 天", "> 7 days"), copy("至少 50 万美元", "≥ USD 500,000")};
        for (int index = 0; index < 2; index++) {
            TextView value = text(values[index], 19, 700, strong, 23.75f);
            value.setLetterSpacing(-.025f);
            LinearLayout card = new LinearLayout(activity) {
                @Override
                protected void onMeasure(int width, int height) {
                    // Scale the value with the body's content width, between 16 and 21 sp.
                    int available = Math.max(0, body.getMeasuredWidth() - body.getPaddingLeft()
                            - body.getPaddingRight());
                    // Sizes the value from the body's content width in dp times 0.054, clamped.
                    // For example, 328 dp gives about 17.7 sp and 400 dp gives 21.6, capped at 21.
                    // It reads the body's last completed measurement, so the very first pass,
                    // before the body has a width, falls to the 16 sp floor.
                    float size = Math.max(16f, Math.min(21f,
                            available / getResources().getDisplayMetrics().density * 0.054f));
                    value.setTextSize(size);
                    ((NativeAccountScreen.FontText) value).lineHeight(size * 1.25f);
                    super.onMeasure(width, height);
                }
            };
            card.setOrientation(LinearLayout.VERTICAL);
            card.setMinimumHeight(dp(104));
            card.setPadding(dp(11), dp(11), dp(11), dp(11));
            card.setBackground(shape(background, line, 12));
            LinearLayout meta = new LinearLayout(activity);
            meta.setGravity(Gravity.CENTER_VERTICAL);
            meta.addView(new ConditionGlyph(index == 0), new LinearLayout.LayoutParams(dp(14), dp(14)));
            LinearLayout.LayoutParams metaLayout = new LinearLayout.LayoutParams(0, -2, 1);
            metaLayout.leftMargin = dp(5);
            meta.addView(text(labels[index], 12, 400, muted, 16.2f), metaLayout);
            card.addView(meta);
            // A flexible spacer pushes the value to the bottom of the card.
            card.addView(new View(activity), new LinearLayout.LayoutParams(-1, dp(8), 1));
            card.addView(value, new LinearLayout.LayoutParams(-1, -2));
            cards.addView(card, new LinearLayout.LayoutParams(0, -2, 1));
        }
        LinearLayout.LayoutParams cardsLayout = new LinearLayout.LayoutParams(-1, -2);
        cardsLayout.topMargin = dp(10);
        requirements.addView(cards, cardsLayout);
        add(requirements, 22);

        // Flexible gap that keeps the support actions at the bottom of the page.
        body.addView(new View(activity), new LinearLayout.LayoutParams(-1, 0, 1));

        LinearLayout bottom = new LinearLayout(activity);
        bottom.setOrientation(LinearLayout.VERTICAL);
        bottom.setPadding(0, dp(12), 0, 0);
        bottom.addView(text(copy("具体验资规则请联系客服。",
                "Contact support for verification details."), 13, 400, muted, 18.2f));
        if (qualifications) {
            TextView apply = button(copy("查看资格申请", "View eligibility applications"), true);
            bind(apply, "qualification", apply.getText().toString(),
                    () -> open("C54", "block-qualification", ""));
            LinearLayout.LayoutParams applyLayout = new LinearLayout.LayoutParams(-1, -2);
            applyLayout.topMargin = dp(8);
            bottom.addView(apply, applyLayout);
        }
        // The support action always keeps a 48 dp height.
        TextView speak = button(copy("联系客服", "Contact support"), !qualifications);
        speak.setMinHeight(dp(48));
        bind(speak, "follow-up", speak.getText().toString(),
                () -> open("C54", "block-trading-support", ""));
        LinearLayout.LayoutParams speakLayout = new LinearLayout.LayoutParams(-1, -2);
        speakLayout.topMargin = dp(8);
        bottom.addView(speak, speakLayout);
        add(bottom, 22);
    }

    /**
     * Shows the published FAQ or, on page "C55", the service status. Server-provided labels
     * override the built-in text when the help payload has them.
     */
    private void drawPublic() {
        NativeSupportData.Help help = memory.help;
        String entry = route.page.equals("C55") ? "current-status" : "faq-title";
        LinearLayout top = new LinearLayout(activity);
        top.setGravity(Gravity.CENTER_VERTICAL);
        TextView heading = text(label(help, entry, "常见问题", "Frequently asked questions"),
                17, 700, strong, 23f);
        // Page "C55" uses the status heading in place of the FAQ heading.
        if (route.page.equals("C55")) heading.setText(label(help, entry, "当前状态", "Current status"));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) heading.setAccessibilityHeading(true);
        top.addView(heading, new LinearLayout.LayoutParams(0, -2, 1));
        TextView reload = button(copy("刷新", "Refresh"), false);
        bind(reload, "refresh", reload.getText().toString(), () -> load(false));
        // Disabled while a load runs, because load() would refuse a second one anyway.
        reload.setEnabled(!loading);
        top.addView(reload, new LinearLayout.LayoutParams(-2, -2));
        add(top, 0);

        // help is null before the first public load and after a failed one, so the loading flag
        // decides which message to show.
        if (help == null) {
            note(copy(loading ? "正在读取公开信息…" : "暂时无法加载，请重试。",
                    loading ? "Loading published information…" : "Could not load this information. Try again."));
            return;
        }
        if (!help.published) {
            note(copy("暂无已发布内容", "No published information yet"));
            return;
        }
        if (route.page.equals("C55")) {
            drawServiceStatus(help);
        } else {
            if (help.articles.isEmpty()) {
                note(copy("暂无已发布帮助文章。", "No help articles are published yet."));
            } else {
                // The search box only re-filters the article list below it, without a full draw(),
                // so the editor keeps its focus and cursor while typing.
                add(text(label(help, "help-search", "搜索帮助", "Search help"), 13, 400, muted, 18f), 12);
                EditText search = editor(false);
                search.setSingleLine(true);
                search.setText(memory.query);
                search.setContentDescription(label(help, "help-search", "搜索帮助", "Search help"));
                trackInput(search, "help-search");
                add(search, 6);
                LinearLayout results = new LinearLayout(activity);
                results.setOrientation(LinearLayout.VERTICAL);
                add(results, 12);
                paintArticles(results);
                search.addTextChangedListener(watch(value -> {
                    memory.query = value;
                    paintArticles(results);
                }));
            }
        }
        // Publication times are shown in UTC with an explicit suffix; see stamp().
        note(copy("发布版本 ", "Published revision ") + help.revision + " · "
                + stamp(help.publishedAt, true));
    }

    /**
     * Fills the given container with the articles whose normalized title plus answer contains the
     * normalized query. An empty query is contained in every string, so all articles show. The
     * parameter hides the body field on purpose: the method redraws only the results container.
     */
    private void paintArticles(LinearLayout body) {
        body.removeAllViews();
        NativeSupportData.Help help = memory.help;
        if (help == null) return;
        // Query and text go through the same normalization with the same language flag, so the
        // substring comparison is done on equal terms.
        String query = NativeSupportData.normalized(
                NativeContactRules.trim(memory.query), route.chinese);
        int visible = 0;
        for (NativeSupportData.Article article : help.articles) {
            String question = article.title.get(route.chinese);
            String answer = article.body.get(route.chinese);
            String search = NativeSupportData.normalized(question + " " + answer, route.chinese);
            if (!search.contains(query)) continue;
            ++visible;
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(dp(2), dp(4), dp(2), dp(8));
            row.setBackground(new BottomLine());
            // A minus sign marks an open answer and a plus a closed one, reflecting the remembered
            // expanded set.
            TextView summary = text((memory.expanded.contains(article.id) ? "−  " : "+  ")
                    + question, 15, 600, strong, 20.25f);
            summary.setMinHeight(dp(44));
            summary.setGravity(Gravity.CENTER_VERTICAL);
            String focus = "faq:" + article.id;
            if (NativeSupportData.validFocus(focus)) {
                bind(summary, focus, question, () -> {
                    // remove() returns false when the id was absent, in which case it is added, so
                    // each tap flips the article's state.
                    if (!memory.expanded.remove(article.id)) memory.expanded.add(article.id);
                    paintArticles(body);
                });
            } else {
                // An article id that is not a valid focus key stays clickable but is never stored
                // as the remembered focus.
                summary.setOnClickListener(view -> {
                    if (!memory.expanded.remove(article.id)) memory.expanded.add(article.id);
                    paintArticles(body);
                });
            }
            row.addView(summary);
            if (memory.expanded.contains(article.id)) {
                TextView answerText = text(answer, 15, 400, strong, 23.25f);
                answerText.setPadding(0, dp(4), 0, dp(4));
                row.addView(answerText);
            }
            body.addView(row, new LinearLayout.LayoutParams(-1, -2));
        }
        // Counts only articles that passed the filter, so a query that matches nothing shows the
        // no-match line.
        if (visible == 0) body.addView(text(copy("未找到匹配的帮助文章。",
                "No matching help articles."), 13, 400, muted, 19.5f));
    }

    /**
     * A "normal" state gets a green dot, "degraded" the warning color, and any other value the
     * negative color.
     */
    private void drawServiceStatus(NativeSupportData.Help help) {
        int color = help.state.equals("normal")
                ? Color.parseColor(route.light ? "#007a5e" : "#2ebd85")
                : help.state.equals("degraded") ? warning : negative;
        LinearLayout current = new LinearLayout(activity);
        current.setGravity(Gravity.CENTER_VERTICAL);
        View marker = new View(activity);
        marker.setBackground(shape(color, 0, 999));
        LinearLayout.LayoutParams markerLayout = new LinearLayout.LayoutParams(dp(8), dp(8));
        markerLayout.rightMargin = dp(8);
        current.addView(marker, markerLayout);
        current.addView(text(serviceName(help.state), 15, 650, strong, 21.75f));
        add(current, 12);
        add(text(help.description.get(route.chinese), 15, 400, strong, 23.25f), 10);
        divider();
        // A null maintenance title means there is no window. Otherwise phase "upcoming" or
        // "active" picks its heading, and any other phase is shown as ended.
        if (help.maintenanceTitle == null) note(copy("暂无维护窗口", "No maintenance window"));
        else {
            heading(copy(help.phase.equals("upcoming") ? "计划维护"
                    : help.phase.equals("active") ? "维护中" : "维护窗口已结束",
                    help.phase.equals("upcoming") ? "Scheduled maintenance"
                            : help.phase.equals("active") ? "Maintenance in progress" : "Maintenance window ended"));
            add(text(help.maintenanceTitle.get(route.chinese), 15, 600, strong, 21.75f), 8);
            add(text(help.maintenanceDescription.get(route.chinese), 15, 400, strong, 23.25f), 8);
            fact(copy("开始", "Start"), stamp(help.start, true), false);
            fact(copy("结束", "End"), stamp(help.end, true), false);
        }
    }

    /**
     * Links out of the public page. The reports link appears only when the session lists the
     * reports feature, and action() checks the same flag again.
     */
    private void drawAssistance() {
        divider();
        heading(copy("联系客服", "Contact support"));
        nav(copy("提交工单", "Submit a ticket"), "new-ticket", "no1_me_headset",
                () -> open("C54", "new-ticket", ""));
        nav(copy("我的工单", "My support tickets"), "tickets", "no1_me_clipboard_list",
                () -> open("C54", "tickets", ""));
        nav(copy("服务状态", "Service status"), "service-status", "info",
                () -> open("C55", "", ""));
        if (reports) nav(copy("举报与进度", "Reports & status"), "reports", "no1_me_shield_check",
                () -> action("open-reports", null, null, null));
    }

    /**
     * The primary control opens the current open application if there is one, otherwise the apply
     * form. The focus key includes the application id so a restored focus lands on the same row.
     */
    private void drawApplications() {
        boundary();
        NativeSupportData.Application current = currentApplication();
        control(current == null ? copy("发起申请", "Start application")
                        : copy("查看当前申请", "View current application"),
                current == null ? "apply" : "qualification:" + current.id, true,
                () -> open("C54", current == null ? "block-qualification-apply"
                        : "block-qualification-detail", current == null ? "" : current.id));
        consultation();
        divider();
        heading(copy("我的申请", "My applications"));
        control(copy("刷新", "Refresh"), "refresh", false, () -> load(false));
        if (!memory.loaded) {
            note(copy(loading ? "正在读取申请…" : "暂时无法读取申请",
                    loading ? "Loading applications…" : "Applications could not be loaded"));
            return;
        }
        if (memory.applications.isEmpty()) note(copy("暂无资格申请", "No applications yet"));
        for (NativeSupportData.Application item : memory.applications) {
            record(item.id, stamp(item.created, false), applicationState(item.status),
                    "qualification:" + item.id,
                    () -> open("C54", "block-qualification-detail", item.id),
                    NativeSupportData.open(item.status));
        }
        // Shown only while the server returned a cursor. Its label changes while a page is
        // loading.
        if (!memory.next.isEmpty()) control(copy(loading ? "正在加载…" : "加载更多",
                loading ? "Loading…" : "Load more"), "load-more", false, () -> load(true));
    }

    /**
     * Returns the first application in list order whose status counts as open. Only the pages
     * loaded so far are searched.
     */
    private NativeSupportData.Application currentApplication() {
        for (NativeSupportData.Application item : memory.applications) {
            if (NativeSupportData.open(item.status)) return item;
        }
        return null;
    }

    /**
     * Refuses a second application on the client side when an open one is already loaded; the
     * server can still answer with "application_pending", which execute() treats as a conflict.
     */
    private void drawApply() {
        if (!memory.loaded) {
            note(copy("正在读取申请…", "Loading application…"));
            return;
        }
        NativeSupportData.Application current = currentApplication();
        if (current != null) {
            heading(copy("已有进行中的申请", "You already have an open application"));
            control(copy("查看当前申请", "View current application"),
                    "qualification:" + current.id, true,
                    () -> open("C54", "block-qualification-detail", current.id));
            return;
        }
        heading(copy("申请前核对", "Review the requirements"));
        boundary();
        thresholdCards();
        note(copy("提交会同时创建关联客服工单。此处只提交申请意向。",
                "Submitting also creates a linked support ticket. Only your application intent is submitted here."));
        // The body starts empty; Attempt adds the random requestId before it is sent.
        control(copy("提交资格申请", "Submit application"), "submit", true,
                () -> mutation("qualification-submit", "/api/ops/block-qualifications/self", "POST",
                        new JSONObject(), true));
        consultation();
    }

    /**
     * Shows the stored record, the support team's threshold observation if there is one, and the
     * published thresholds. Withdrawal is offered only while the status counts as open.
     */
    private void drawQualificationDetail() {
        NativeSupportData.Application item = memory.application;
        if (item == null) {
            note(copy("正在读取申请…", "Loading application…"));
            return;
        }
        add(text(applicationState(item.status), 13, 650,
                NativeSupportData.open(item.status) ? warning : muted, 17.55f), 0);
        heading(copy("申请记录", "Application record"));
        fact(copy("申请编号", "Application ID"), item.id, true);
        fact(copy("关联工单", "Linked ticket"), item.ticket, true);
        fact(copy("提交时间", "Submitted"), stamp(item.created, false), false);
        fact(copy("更新时间", "Updated"), stamp(item.updated, false), false);
        divider();
        heading(copy("预审信息", "Preliminary review"));
        if (item.status.equals("needs-info")) note(followUp(item.reason));
        if (item.observation != null) {
            NativeSupportData.Observation observation = item.observation;
            add(text(copy(observation.both ? "已记录为符合公布门槛"
                            : "已记录为未达到全部公布门槛",
                    observation.both ? "Recorded as meeting the published thresholds"
                            : "Recorded as falling short of the published thresholds"),
                    14, 650, strong, 20.3f), 12);
            // usd formats integer cents; for example, 50,000,000 cents reads "500,000 USD".
            fact(copy("客服记录金额", "Amount recorded by support"),
                    usd(observation.cents) + " · " + meets(observation.value), false);
            fact(copy("客服记录沉淀时间", "Holding period recorded by support"),
                    duration(observation.seconds) + " · " + meets(observation.settlement), false);
            fact(copy("记录时间", "Recorded"), stamp(observation.at, false), false);
        }
        boundary();
        thresholdCards();
        control(copy("查看关联工单", "View linked ticket"), "ticket:" + item.ticket, true,
                () -> open("C54", "ticket-detail", item.ticket));
        control(copy("刷新", "Refresh"), "refresh", false, () -> load(false));
        consultation();
        if (NativeSupportData.open(item.status)) control(copy("撤回申请", "Withdraw application"),
                "withdraw", false, () -> confirmWithdrawal(item));
    }

    /**
     * Asks for confirmation before the withdrawal. The request carries the item's version as
     * expectedVersion, so a changed record is answered with a conflict code that execute() turns
     * into a "record changed" notice. The focus is set to the confirm key before the request is
     * made.
     */
    private void confirmWithdrawal(NativeSupportData.Application item) {
        if (posting) return;
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(copy("撤回这条资格申请？", "Withdraw this qualification application?"))
                .setMessage(copy("撤回会结束当前预审，申请及工单记录会保留。",
                        "Withdrawal closes this review and keeps the application and ticket history."))
                .setNegativeButton(copy("保留申请", "Keep application"), (di, which) -> {})
                .setPositiveButton(copy("确认撤回", "Confirm withdrawal"), (di, which) -> {
                    memory.focus = focus = "withdraw-confirm";
                    try {
                        mutation("qualification-withdraw:" + item.id,
                                "/api/ops/block-qualifications/" + item.id, "PUT",
                                new JSONObject().put("action", "withdraw")
                                        .put("expectedVersion", item.version), true);
                    } catch (JSONException impossible) { throw new IllegalStateException(impossible); }
                }).create();
        dialog.show();
        styleDialog(dialog);
    }

    /**
     * Draws nothing until thresholds have been loaded together with an application or the
     * application list.
     */
    private void thresholdCards() {
        NativeSupportData.Thresholds thresholds = memory.thresholds;
        if (thresholds == null) return;
        LinearLayout cards = new ResponsiveCards();
        String[][] items = {
                {copy("钱包资金沉淀时间", "Wallet holding period"),
                        copy("超过 ", "More than ") + duration(thresholds.seconds)},
                {copy("验资金额门槛", "Funds threshold"),
                        copy("至少 ", "At least ") + usd(thresholds.cents)}};
        for (String[] item : items) {
            LinearLayout card = new LinearLayout(activity);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setPadding(dp(10), dp(10), dp(10), dp(10));
            card.setBackground(shape(background, line, 10));
            card.addView(text(item[0], 13, 400, muted, 18.85f));
            TextView value = text(item[1], 16, 650, strong, 22.4f);
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-1, -2);
            layout.topMargin = dp(5);
            card.addView(value, layout);
            cards.addView(card, new LinearLayout.LayoutParams(0, -2, 1));
        }
        add(cards, 12);
    }

    private void boundary() {
        note(copy("当前申请只记录门槛预审。正式验资及邀请规则仍待确认。",
                "This application records a preliminary threshold assessment. Formal verification and invitation rules are pending."));
    }

    private void consultation() {
        control(copy("联系客服", "Contact support"), "follow-up", false,
                () -> open("C54", "block-trading-support", ""));
    }

    /**
     * The submit button comes first, so it is shown even while the list is still loading.
     */
    private void drawTickets() {
        control(copy("提交工单", "Submit a ticket"), "new-ticket", true,
                () -> open("C54", "new-ticket", ""));
        if (!memory.loaded) {
            note(copy("正在加载工单…", "Loading tickets…"));
            return;
        }
        if (memory.tickets.isEmpty()) note(copy("暂无工单。", "No tickets yet."));
        for (NativeSupportData.Ticket item : memory.tickets) {
            record(topicName(item), item.id, ticketState(item.status),
                    "ticket:" + item.id, () -> open("C54", "ticket-detail", item.id), false);
        }
    }

    /**
     * Draft key for the current view. For example, ticket-detail with entity "T1" gives
     * "follow-up:T1", block-trading-support gives "issue:block-trading-access", and new-ticket
     * gives "issue:".
     */
    private String draftKey() {
        return route.view.equals("ticket-detail") ? "follow-up:" + route.entity
                : "issue:" + (route.view.equals("block-trading-support")
                        ? "block-trading-access" : "");
    }

    /**
     * Creates the draft on first use and stores it, so text typed before a redraw is kept. The
     * block-trading support form starts with its topic already chosen.
     */
    private Draft draft() {
        String key = draftKey();
        Draft draft = memory.drafts.get(key);
        if (draft == null) {
            draft = new Draft();
            if (route.view.equals("block-trading-support")) draft.topic = "block-trading-access";
            memory.drafts.put(key, draft);
        }
        return draft;
    }

    /**
     * Builds the new-ticket form from the current draft. The submit handler validates the draft
     * again before creating an Attempt.
     */
    private void drawNewTicket() {
        Draft draft = draft();
        add(text(copy("问题类型", "Topic"), 13, 400, muted, 17f), 0);
        TextView topic = button(NativeSupportData.topic(draft.topic) ? topicName(draft.topic)
                : copy("请选择", "Choose a topic"), false);
        topic.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        topic.setTextSize(16);
        bind(topic, "topic", copy("问题类型", "Topic"), () -> chooseTopic(draft));
        add(topic, 6);

        description(draft, copy("问题描述", "Issue description"));
        // Attachments are offered only with the ticketWorkflow feature and never on the
        // block-trading support form; the submit handler repeats this check.
        if (workflow && !route.view.equals("block-trading-support")) attachmentPicker(draft);
        safety();
        if (route.view.equals("block-trading-support")) {
            note(copy("请说明你想了解的入场规则。请勿提交资金证明或钱包资料。",
                    "Tell us which access rules you have questions about. Keep proof of funds and wallet details out of this ticket."));
        }
        // Topic and description are validated again on the client before sending. The 1–300 limit
        // is checked on the trimmed text, so whitespace alone fails even though the editor also
        // caps input at 300 characters.
        control(copy("提交工单", "Submit ticket"), "submit", true, () -> {
            String issue = NativeContactRules.trim(draft.description);
            if (!NativeSupportData.topic(draft.topic)) {
                showNotice(copy("请选择问题类型。", "Choose a topic."));
                requestControl("topic");
                return;
            }
            if (issue.isEmpty() || issue.length() > 300) {
                showNotice(copy("请输入 1–300 字的问题描述。",
                        "Enter an issue description of 1–300 characters."));
                requestControl("description");
                return;
            }
            try {
                JSONObject body = new JSONObject().put("topic", draft.topic)
                        .put("description", issue);
                if (draft.attachment != null && workflow
                        && !route.view.equals("block-trading-support")) {
                    body.put("attachment", draft.attachment.json());
                }
                // The key is recomputed at submit time so a successful submission removes the
                // draft for the view that sent it.
                mutation(draftKey(), "/api/ops/tickets", "POST", body, false);
            } catch (JSONException impossible) { throw new IllegalStateException(impossible); }
        });
        // Runs after the form is built, because lockInputs looks the inputs up in controls.
        if (memory.attempt != null) lockInputs();
    }

    /**
     * Topic changes are refused while a submission is pending or unconfirmed, so a retry cannot
     * send a topic that differs from what the user now sees.
     */
    private void chooseTopic(Draft draft) {
        if (memory.attempt != null || posting) {
            showNotice(copy("请先确认原请求的结果。", "Confirm the original request first."));
            return;
        }
        final String[] values = {"account", "order", "credits",
                "block-trading-access", "other"};
        String[] labels = new String[values.length];
        // Stays -1 when the draft's topic is not one of the listed values, so no item starts
        // checked.
        int checked = -1;
        for (int i = 0; i < values.length; i++) {
            labels[i] = topicName(values[i]);
            if (values[i].equals(draft.topic)) checked = i;
        }
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(copy("问题类型", "Topic"))
                .setSingleChoiceItems(labels, checked, (di, which) -> {
                    draft.topic = values[which];
                    di.dismiss();
                    draw();
                }).setNegativeButton(copy("取消", "Cancel"), null).create();
        dialog.show();
        styleDialog(dialog);
    }

    /**
     * Shows the ticket's facts. A ticket linked to a qualification application stops after
     * pointing to that application; other tickets go on to their description, reply, history and
     * follow-up form.
     */
    private void drawTicketDetail() {
        NativeSupportData.Ticket ticket = memory.ticket;
        if (ticket == null) {
            note(copy("正在加载工单…", "Loading tickets…"));
            return;
        }
        fact(copy("工单编号", "Ticket ID"), ticket.id, true);
        if (!ticket.qualification.isEmpty()) {
            fact(copy("关联资格申请编号", "Linked application ID"), ticket.qualification, true);
        }
        fact(copy("状态", "Status"), ticketState(ticket.status), false);
        fact(copy("问题类型", "Topic"), topicName(ticket), false);
        fact(copy("提交时间", "Submitted"), stamp(ticket.created, false), false);
        fact(copy("最近更新", "Updated"), stamp(ticket.updated, false), false);
        if (ticket.due != null) fact(copy("首次响应目标", "First response target"),
                stamp(ticket.due, false), false);
        if (ticket.responded != null) fact(copy("首次响应", "First response"),
                stamp(ticket.responded, false), false);
        if (!ticket.qualification.isEmpty()) {
            note(copy("门槛记录和跟进状态见关联申请。",
                    "Open the linked application for threshold observations and follow-up."));
            if (qualifications) control(copy("查看关联资格申请", "Open linked application"),
                    "qualification:" + ticket.qualification, false,
                    () -> open("C54", "block-qualification-detail", ticket.qualification));
            return;
        }
        heading(copy("问题描述", "Issue description"));
        copyBlock(ticket.description);
        if (ticket.attachment != null) attachment(ticket, ticket.attachment);
        // Checks whether the history already contains a reply, so the reply is not shown twice.
        boolean hasReplyEvent = false;
        for (NativeSupportData.Event item : ticket.events) {
            if (item.kind.equals("reply")) {
                hasReplyEvent = true;
                break;
            }
        }
        // Show the ticket's own reply only when the history has no reply event.
        if (!ticket.reply.isEmpty() && !hasReplyEvent) {
            heading(copy("客服回复", "Support reply"));
            copyBlock(ticket.reply);
        }
        // The placeholder appears only when there is no reply in either place.
        if (ticket.reply.isEmpty() && !hasReplyEvent) note(
                copy("处理结果会显示在这里。", "The outcome will appear here."));
        if (!ticket.events.isEmpty()) {
            heading(copy("处理记录", "Ticket history"));
            for (NativeSupportData.Event item : ticket.events) {
                divider();
                // Event kinds "reply" and "supplement" have their own labels; any other kind is
                // labelled as a reopening.
                add(text(copy(item.kind.equals("reply") ? "客服回复"
                                : item.kind.equals("supplement") ? "补充说明" : "重开工单",
                        item.kind.equals("reply") ? "Support reply"
                                : item.kind.equals("supplement") ? "Additional information" : "Ticket reopened"),
                        14, 650, strong, 20), 0);
                note(stamp(item.at, false));
                copyBlock(item.text);
                if (item.attachment != null) attachment(ticket, item.attachment);
            }
        }
        // Needs both the session's workflow feature and the ticket's own flag. When the ticket
        // allows both actions, reopening is chosen.
        if (workflow && ticket.workflow && (ticket.supplement || ticket.reopen)) {
            Draft draft = draft();
            boolean reopening = ticket.reopen;
            // Used both as the focus key and as the last path segment, for example a POST to
            // /api/ops/tickets/T1/reopen.
            final String currentRoute = reopening ? "reopen" : "supplement";
            if (!draft.expanded) control(copy(reopening ? "重开工单" : "补充说明",
                    reopening ? "Reopen ticket" : "Add information"), currentRoute, true, () -> {
                draft.expanded = true;
                draw();
                // Called after draw() so the newly created description editor is already
                // registered.
                requestControl("description");
            });
            else {
                divider();
                description(draft, copy(reopening ? "重开原因" : "补充内容",
                        reopening ? "Reason for reopening" : "Additional details"));
                attachmentPicker(draft);
                safety();
                control(copy(reopening ? "确认重开" : "发送补充",
                        reopening ? "Confirm reopen" : "Send additional information"),
                        currentRoute, true, () -> {
                            String issue = NativeContactRules.trim(draft.description);
                            if (issue.isEmpty() || issue.length() > 300) {
                                showNotice(copy("请输入 1–300 字的说明。",
                                        "Enter details of 1–300 characters."));
                                requestControl("description");
                                return;
                            }
                            try {
                                JSONObject body = new JSONObject().put("description", issue)
                                        .put("expectedVersion", ticket.version);
                                if (draft.attachment != null) body.put("attachment", draft.attachment.json());
                                mutation(draftKey(), "/api/ops/tickets/" + ticket.id + "/"
                                        + currentRoute, "POST", body, false);
                            } catch (JSONException impossible) { throw new IllegalStateException(impossible); }
                        });
                // Cancel only collapses the form; the typed text stays in the draft.
                control(copy("取消", "Cancel"), "follow-up", false, () -> {
                    draft.expanded = false;
                    draw();
                });
                if (memory.attempt != null) lockInputs();
            }
        }
    }

    /**
     * Adds a labelled multi-line editor bound to the draft. setText runs before the watcher is
     * attached, so the initial text does not trigger it; every later keystroke is copied into the
     * draft so redraws keep the text.
     */
    private void description(Draft draft, String hint) {
        add(text(hint, 13, 400, muted, 17f), 16);
        EditText editor = editor(true);
        editor.setText(draft.description);
        editor.setContentDescription(hint);
        trackInput(editor, "description");
        editor.addTextChangedListener(watch(value -> draft.description = value));
        add(editor, 6);
    }

    /**
     * The picker button does nothing for signed-out users, while an attempt is pending, or while
     * an image is still being read. The preview is decoded from the kept bytes at thumbnail size.
     */
    private void attachmentPicker(Draft draft) {
        control(copy("添加图片（选填）", "Add image (optional)"), "attachment", false, () -> {
            if (actor == null || actor.account.isEmpty() || memory.attempt != null
                    || readingImage) return;
            // The picker result arrives later; remember the owner and draft it belongs to.
            memory.attachmentScope = memory.ownerScope;
            memory.attachmentKey = draftKey();
            hideKeyboard();
            listener.chooseAttachment();
        });
        // The 512 KB limit shown here matches the read limit in attachmentChosen.
        note(copy("PNG 或 JPEG，最多 512 KB。", "PNG or JPEG, up to 512 KB."));
        if (draft.attachment == null) return;
        note(copy("已选择图片", "Image selected"));
        ImageView preview = new ImageView(activity);
        preview.setImageBitmap(thumbnail(draft.attachment.bytes));
        preview.setAdjustViewBounds(true);
        preview.setMaxHeight(dp(160));
        preview.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        preview.setContentDescription(copy("已选择的工单图片", "Selected ticket image"));
        add(preview, 4);
        // Removal is refused while a submission is pending, so the sent request and the displayed
        // draft stay consistent.
        control(copy("移除图片", "Remove image"), "attachment-remove", false, () -> {
            if (memory.attempt != null) return;
            draft.attachment = null;
            draw();
        });
    }

    /** Handles the picked image. The identity is verified before and after the bounded read, and
     *  only the checked bytes are kept, never the URI. */
    public void attachmentChosen(Uri selected) {
        String expectedKey = memory.attachmentKey;
        String expectedScope = memory.attachmentScope;
        memory.attachmentKey = memory.attachmentScope = "";
        // The result is dropped if the identity binding, the draft view or the cookie no longer
        // match what was recorded when the picker opened, or if any write is in progress.
        if (selected == null || closed || returning || readingImage || posting
                || actor == null || actor.account.isEmpty()
                || !expectedScope.equals(memory.ownerScope)
                || !expectedKey.equals(draftKey())
                || memory.attempt != null || !actor.cookie.equals(cookie())) return;
        // Only content URIs are accepted, for example not file URIs.
        if (!"content".equalsIgnoreCase(selected.getScheme())) {
            showNotice(copy("请选择 512 KB 以内的 PNG 或 JPEG 图片。",
                    "Choose a PNG or JPEG image up to 512 KB."));
            return;
        }
        // The identity at the time of the pick. The worker verifies it and the posted result
        // compares the current actor with it.
        NativeContactScreen.Identity owner = actor;
        readingImage = true;
        showNotice(copy("正在读取图片…", "Reading image…"));
        enabled(body, false);
        // The read runs on the network executor. read() is called with allowClosed false, so it
        // aborts if the screen closes, pauses or is interrupted.
        network.execute(() -> {
            ImageInput input = null;
            String message = "";
            try {
                // Confirms the session still belongs to this owner before touching the file.
                verify(owner, false);
                String mime = activity.getContentResolver().getType(selected);
                if (!"image/png".equals(mime) && !"image/jpeg".equals(mime)) {
                    throw new IOException("Invalid image MIME");
                }
                // Limit of 512 × 1024 = 524,288 bytes. read() throws as soon as the total would
                // pass it, so a larger file is rejected without being fully loaded.
                byte[] bytes = read(activity.getContentResolver().openInputStream(selected),
                        512 * 1024, false);
                // The file's first and last bytes must match the MIME type reported by the
                // provider; see imageMagic.
                if (bytes.length == 0 || !imageMagic(bytes, mime)) {
                    throw new IOException("Invalid image signature");
                }
                // A successful downscaled decode proves the bytes are a usable raster image. The
                // bitmap is only a check, so it is recycled right away.
                Bitmap decoded = thumbnail(bytes);
                if (decoded == null) throw new IOException("Invalid raster image");
                decoded.recycle();
                input = new ImageInput(mime, bytes);
                // Checked once more after the read, so an identity change during the read discards
                // the image.
                verify(owner, false);
            } catch (IOException | JSONException | SecurityException ignored) {
                message = copy("请选择有效的 PNG 或 JPEG 图片，最多 512 KB。",
                        "Choose a valid PNG or JPEG image up to 512 KB.");
            }
            ImageInput finished = input;
            String finishedMessage = message;
            // readingImage is reset before the checks so a dropped result does not block the next
            // pick. The result is applied only if identity, binding, draft view and cookie are
            // unchanged.
            post(() -> {
                readingImage = false;
                if (closed || returning || actor == null || !owner.same(actor)
                        || !expectedScope.equals(memory.ownerScope)
                        || !expectedKey.equals(draftKey())
                        || !owner.cookie.equals(cookie())) return;
                Draft draft = memory.drafts.get(expectedKey);
                if (draft == null) return;
                // On failure the previously chosen image, if any, is kept and only the message is
                // shown.
                if (finished != null) draft.attachment = finished;
                showNotice(finishedMessage);
                draw();
            });
        });
    }

    /** Checks the PNG or JPEG signature bytes against the declared MIME type. */
    static boolean imageMagic(byte[] bytes, String mime) {
        if (bytes == null) return false;
        if (mime.equals("image/png")) {
            return bytes.length >= 24 && (bytes[0] & 255) == 0x89 && bytes[1] == 'P'
                    && bytes[2] == 'N' && bytes[3] == 'G' && bytes[4] == 13
                    && bytes[5] == 10 && bytes[6] == 26 && bytes[7] == 10;
        }
        return mime.equals("image/jpeg") && bytes.length >= 4
                && (bytes[0] & 255) == 0xff && (bytes[1] & 255) == 0xd8
                && (bytes[2] & 255) == 0xff && (bytes[bytes.length - 2] & 255) == 0xff
                && (bytes[bytes.length - 1] & 255) == 0xd9;
    }

    /**
     * Reads the dimensions first and refuses anything below 1 or above 16,384 pixels on either
     * side. It then doubles the sample size until both sides are at most 512. For example, 4000 ×
     * 3000 goes through 2, 4 and 8, giving about 500 × 375. Returns null when the decode fails.
     */
    private Bitmap thumbnail(byte[] bytes) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        if (bounds.outWidth < 1 || bounds.outHeight < 1 || bounds.outWidth > 16_384
                || bounds.outHeight > 16_384) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (bounds.outWidth / options.inSampleSize > 512
                || bounds.outHeight / options.inSampleSize > 512) options.inSampleSize *= 2;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    private void safety() {
        note(copy("请勿填写密码、验证码、联系方式或付款凭据。",
                "Keep passwords, codes, contact details and payment credentials out of the ticket."));
    }

    /**
     * "View image" uses a plain click listener, so it records no focus. The save button is bound
     * with a focus key that includes the attachment id.
     */
    private void attachment(NativeSupportData.Ticket ticket, NativeSupportData.Attachment file) {
        TextView load = button(copy("查看图片", "View image"), false);
        load.setOnClickListener(view -> loadAttachment(ticket, file, load));
        add(load, 8);
        TextView save = button(copy("下载图片", "Download image"), false);
        bind(save, "attachment-save:" + file.id, copy("下载图片", "Download image"),
                () -> chooseImageExport(ticket, file));
        add(save, 6);
    }

    /** Starts a save request for the attachment and asks the host to open the document picker
     *  with a fixed file name for its MIME type. */
    private void chooseImageExport(NativeSupportData.Ticket ticket,
            NativeSupportData.Attachment attachment) {
        if (closed || returning || posting || readingImage || savingImage || imageExport != null
                || actor == null || actor.account.isEmpty()) return;
        // A changed cookie means a different identity; drop private state first.
        if (!actor.cookie.equals(cookie())) {
            clearPrivate();
            draw();
            load(false);
            return;
        }
        // Clearing the retired id means a late result for an older retired request is simply
        // ignored, and its document is left in place.
        ImageExport request = imageExport = new ImageExport(memory.ownerScope, ticket.id, actor, attachment);
        retiredExportId = "";
        hideKeyboard();
        listener.saveAttachment(request.id, attachmentSaveName(attachment.mime), attachment.mime);
    }

    /** Handles the document picker result for a save request. The image is fetched again,
     *  checked, and only then written to the chosen content document; on failure that document
     *  is deleted. */
    public void attachmentSaveChosen(String requestId, Uri selected) {
        ImageExport request = imageExport;
        // The result does not belong to the pending request.
        if (request == null || !request.id.equals(requestId)) {
            // A result for a retired request only has its new document removed.
            if (requestId != null && requestId.equals(retiredExportId)) {
                retiredExportId = "";
                discardImageDestination(selected);
            }
            return;
        }
        // A null URI means the user cancelled the picker, so the request is dropped without
        // retiring it.
        if (selected == null) {
            imageExport = null;
            return;
        }
        // A destination that is not a content URI with an authority is refused and deleted on a
        // best-effort basis.
        if (!imageDestination(selected)) {
            retireImageExport();
            discardImageDestination(selected);
            if (!closed && foreground) showNotice(copy("图片暂时无法下载，请重试。",
                    "The image could not be downloaded. Try again."));
            return;
        }
        // The screen may have changed while the picker was open, so the same conditions are
        // checked again before any work starts.
        if (closed || returning || !foreground || posting || readingImage || savingImage
                || !currentImageExport(request)) {
            retireImageExport();
            discardImageDestination(selected);
            if (!closed && foreground) showNotice(copy("图片暂时无法下载，请重试。",
                    "The image could not be downloaded. Try again."));
            return;
        }
        // From here until the posted result, savingImage blocks loads, submissions, navigation and
        // clicks.
        savingImage = true;
        // Captured so requireImageExport can detect a pause or return that happened during the
        // save.
        final int writeGeneration = generation;
        enabled(body, false);
        notice = copy("正在读取图片…", "Loading image…");
        showNotice(notice);
        final Uri destination = selected;
        // Runs on the writes executor so the save does not wait behind reads queued on the network
        // executor.
        writes.execute(() -> {
            String displayMessage;
            boolean success = false;
            boolean expired = false;
            byte[] bytes = null;
            try {
                requireImageExport(request, writeGeneration);
                verify(request.owner, false);
                // The ticket is fetched fresh so an attachment removed or reassigned since the
                // page loaded is not exported.
                JSONObject latest = json("/api/ops/tickets/" + request.ticketId, "GET", null,
                        request.owner, false);
                NativeSupportData.Ticket current = new NativeSupportData.Ticket(
                        latest.getJSONObject("ticket"), request.owner.account, true);
                // The attachment must still belong to the ticket.
                if (!current.id.equals(request.ticketId) || !containsAttachment(
                        current, request.attachment)) {
                    throw new Failure(404, "missing_attachment");
                }
                requireImageExport(request, writeGeneration);
                // Buffer the whole image before opening the destination.
                bytes = bytes(request.attachment, request.owner);
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                // The downloaded bytes must be exactly the declared size, within 512 KB, of a
                // supported type and carry the matching signature.
                if (!validExportBytes(bytes, request.attachment.mime, request.attachment.size)) {
                    throw new IOException("Invalid attachment image");
                }
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                // The decoder's own MIME detection must agree with the declared type, so, for
                // example, PNG data declared as JPEG is refused.
                if (!request.attachment.mime.equals(bounds.outMimeType)) {
                    throw new IOException("Invalid decoded MIME");
                }
                Bitmap decoded = thumbnail(bytes);
                if (decoded == null) {
                    throw new IOException("Invalid raster image");
                } else {
                    decoded.recycle();
                }
                verify(request.owner, false);
                requireImageExport(request, writeGeneration);
                // Mode "wt" opens the document for writing and truncates any existing content.
                try (OutputStream output = activity.getContentResolver().openOutputStream(destination, "wt")) {
                    if (output == null) throw new IOException("Missing document destination");
                    // Writes in 4096-byte chunks and checks the request before each one. For
                    // example, 10,000 bytes are written as 4096, 4096 and 1808.
                    for (int offset = 0; offset < bytes.length; offset += 4096) {
                        requireImageExport(request, writeGeneration);
                        output.write(bytes, offset, Math.min(4096, bytes.length - offset));
                    }
                    output.flush();
                    requireImageExport(request, writeGeneration);
                }
                verify(request.owner, false);
                requireImageExport(request, writeGeneration);
                success = true;
                displayMessage = "";
            } catch (Failure failure) {
                expired = failure.status == 401;
                displayMessage = expired
                        ? copy("会话已失效，请重新登录。", "Your session has expired. Sign in again.")
                        : failure.status == 403 || failure.status == 404
                                ? copy("图片已无法访问。", "The image is no longer available.")
                                : copy("图片暂时无法下载，请重试。",
                                        "The image could not be downloaded. Try again.");
            } catch (IOException | JSONException | RuntimeException ignored) {
                // RuntimeException covers SecurityException and other provider failures.
                displayMessage = copy("图片未能保存，请检查所选位置后重试。",
                        "The image could not be saved. Check the chosen location and try again.");
            } finally {
                // The image buffer is zeroed, and an incomplete or failed document is deleted.
                if (bytes != null) Arrays.fill(bytes, (byte) 0);
                if (!success) discardImageDestination(destination);
            }
            boolean completed = success;
            boolean clearProtected = expired;
            String completedMessage = displayMessage;
            // Applies the outcome on the UI thread. If the request was superseded in the meantime,
            // even a successful file is deleted, because the user no longer expects it.
            post(() -> {
                savingImage = false;
                if (!currentImageExport(request) || closed || !foreground || returning
                        || writeGeneration != generation) {
                    if (completed) discardImageDestination(destination);
                    // The request was superseded; release it without reopening the picker.
                    if (imageExport == request) {
                        imageExport = null;
                        notice = copy("保存已取消，可重新下载图片。",
                                "Save cancelled. You can download the image again.");
                    }
                    if (!closed && foreground && !returning) {
                        // A changed cookie during the save means another identity, so its private
                        // data is removed before the redraw.
                        if (actor != null && !actor.cookie.equals(cookie())) clearPrivate();
                        draw();
                        if (actor == null) load(false);
                    }
                    return;
                }
                imageExport = null;
                if (clearProtected) {
                    clearPrivate();
                    problem = "expired";
                }
                notice = completed ? copy("图片已保存。", "Image saved.") : completedMessage;
                showNotice(notice);
                draw();
            });
        });
    }

    /** Fixed save file name for a supported image MIME type, or null. */
    static String attachmentSaveName(String mime) {
        return "image/png".equals(mime) ? "support-image.png" : "image/jpeg".equals(mime)
                ? "support-image.jpg" : null;
    }

    /**
     * Example: declared size 2048, 2048 bytes received and a valid PNG signature gives true. A
     * declared size of 0, or of 600,000, which is above 524,288, gives false.
     */
    static boolean validExportBytes(byte[] bytes, String mime, int declaredSize) {
        return attachmentSaveName(mime) != null && declaredSize > 0
                && declaredSize <= 512 * 1024 && bytes != null
                && bytes.length == declaredSize && imageMagic(bytes, mime);
    }

    /**
     * Searches the ticket's own attachment and then each event's attachment.
     */
    private static boolean containsAttachment(NativeSupportData.Ticket ticket,
            NativeSupportData.Attachment requested) {
        if (sameAttachment(ticket.attachment, requested)) return true;
        for (NativeSupportData.Event current : ticket.events) {
            if (sameAttachment(current.attachment, requested)) return true;
        }
        return false;
    }

    /**
     * All four fields must match, so a replaced file under the same id but with a new size or path
     * is not accepted.
     */
    private static boolean sameAttachment(NativeSupportData.Attachment actual,
            NativeSupportData.Attachment requested) {
        return actual != null && requested != null && actual.id.equals(requested.id)
                && actual.mime.equals(requested.mime) && actual.size == requested.size
                && actual.path.equals(requested.path);
    }

    /** True while the request is still the pending export of the current owner and cookie. */
    private boolean currentImageExport(ImageExport request) {
        return imageExport == request && actor != null && request.owner.same(actor)
                && request.scope.equals(memory.ownerScope)
                && request.owner.cookie.equals(cookie());
    }

    /**
     * A pause, close, return, generation change, thread interruption or replaced request throws a
     * plain IOException, which is reported as a failed save. A change of identity or cookie throws
     * a 401 Failure, which is reported as an expired session.
     */
    private void requireImageExport(ImageExport request, int requestGeneration) throws IOException {
        if (closed || !foreground || returning
                || requestGeneration != generation || Thread.currentThread().isInterrupted()
                || imageExport != request) {
            throw new IOException("Image export cancelled");
        }
        if (!currentImageExport(request)) throw new Failure(401, "sign_in_required");
    }

    /**
     * Wipes everything tied to the signed-in user, retires a pending image export and makes the
     * background opaque again. Callers redraw or reload themselves.
     */
    private void clearPrivate() {
        retireImageExport();
        memory.clearPrivate();
        actor = null;
        restore = null;
        restoring = false;
        focus = "";
        offset = 0;
        qualifications = workflow = reports = false;
        backgroundReady = false;
        identityReady = false;
        setBackgroundColor(background);
    }

    /** Drops the pending export but remembers its id, so its late picker result can be cleaned up. */
    private void retireImageExport() {
        ImageExport current = imageExport;
        if (current != null) {
            retiredExportId = current.id;
            imageExport = null;
        }
    }

    /**
     * Requires a content scheme, compared without regard to case, and a non-empty authority.
     */
    private static boolean imageDestination(Uri selected) {
        return selected != null && "content".equalsIgnoreCase(selected.getScheme())
                && selected.getAuthority() != null && !selected.getAuthority().isEmpty();
    }

    /**
     * Deletes through the documents provider. A URI that is not a content URI is skipped, and
     * provider errors are swallowed.
     */
    private void discardImageDestination(Uri destination) {
        if (!imageDestination(destination)) return;
        try {
            DocumentsContract.deleteDocument(activity.getContentResolver(), destination);
        } catch (IOException | RuntimeException ignored) {
            // Best effort.
        }
    }

    /**
     * Downloads the attachment and shows it in a scrollable dialog. The button stays disabled
     * until the result arrives.
     */
    private void loadAttachment(NativeSupportData.Ticket ticket,
            NativeSupportData.Attachment file, View button) {
        if (closed || returning || actor == null || actor.account.isEmpty()
                || posting) return;
        final NativeContactScreen.Identity owner = actor;
        final int loadGeneration = generation;
        button.setEnabled(false);
        showNotice(copy("正在读取图片…", "Loading image…"));
        network.execute(() -> {
            Bitmap bitmap = null;
            String message = "";
            try {
                verify(owner, false);
                byte[] bytes = bytes(file, owner);
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                if (bounds.outWidth < 1 || bounds.outHeight < 1
                        || bounds.outWidth > 16_384 || bounds.outHeight > 16_384) {
                    throw new IOException("Invalid image dimensions");
                }
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                // Halves the image until both sides are at most 2048 pixels. For example, 5000 ×
                // 3000 goes through 2 and 4, giving 1250 × 750.
                while (bounds.outWidth / options.inSampleSize > 2_048
                        || bounds.outHeight / options.inSampleSize > 2_048) options.inSampleSize *= 2;
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                if (bitmap == null) throw new IOException("Invalid image");
                verify(owner, false);
            } catch (IOException | JSONException ignored) {
                message = copy("图片暂时无法读取，请重试。",
                        "The image could not be loaded. Try again.");
            }
            Bitmap loaded = bitmap;
            String finishedMessage = message;
            post(() -> {
                // A result for an older generation, another identity or a changed cookie is
                // dropped and its bitmap is recycled.
                if (closed || !foreground || returning || loadGeneration != generation || actor == null
                        || !owner.same(actor) || !owner.cookie.equals(cookie())) {
                    if (loaded != null) loaded.recycle();
                    return;
                }
                button.setEnabled(true);
                showNotice(finishedMessage);
                if (loaded == null) return;
                ImageView view = new ImageView(activity);
                view.setAdjustViewBounds(true);
                view.setImageBitmap(loaded);
                view.setContentDescription(copy("工单附件", "Ticket attachment"));
                ScrollView viewport = new ScrollView(activity);
                viewport.addView(view);
                AlertDialog dialog = new AlertDialog.Builder(activity).setView(viewport)
                        .setPositiveButton(copy("关闭", "Close"), null).create();
                // The bitmap is detached from the view before it is recycled, so the view never
                // draws a recycled bitmap.
                dialog.setOnDismissListener(di -> {
                    view.setImageDrawable(null);
                    loaded.recycle();
                });
                dialog.show();
                styleDialog(dialog);
            });
        });
    }

    /**
     * Entry point for every submission. It refuses while any write is running or the cookie has
     * changed. When an earlier attempt is still unconfirmed, the user is pointed at retrying that
     * one instead of starting a new one.
     */
    private void mutation(String owner, String path, String method, JSONObject body,
            boolean qualification) {
        if (closed || returning || posting || readingImage || savingImage || actor == null || actor.account.isEmpty()
                || !actor.cookie.equals(cookie())) return;
        if (memory.attempt != null) {
            showNotice(copy("原请求的结果尚未确认，请重试原请求。",
                    "The original request is not confirmed. Retry that request."));
            draw();
            return;
        }
        try {
            // The only place an Attempt, and so a requestId, is created; retries go through
            // execute() with the existing object.
            Attempt attempt = new Attempt(owner, path, method, body, qualification);
            memory.attempt = attempt;
            execute(attempt);
        } catch (JSONException ignored) {
            showNotice(copy("暂时无法提交，请重试。", "Could not submit. Try again."));
        }
    }

    /**
     * Sends an Attempt. Requiring memory.attempt to be this exact object stops a leftover retry
     * button from sending an attempt that has already been dropped.
     */
    private void execute(Attempt attempt) {
        if (closed || returning || posting || actor == null || actor.account.isEmpty()
                || memory.attempt != attempt || !actor.cookie.equals(cookie())) return;
        final NativeContactScreen.Identity owner = actor;
        // Captured to detect, when the answer arrives, that the identity binding changed during
        // the request.
        final String ownerScope = memory.ownerScope;
        posting = true;
        notice = "";
        hideKeyboard();
        enabled(body, false);
        showNotice(copy("正在提交…", "Submitting…"));
        writes.execute(() -> {
            // The attempt is dropped after success or a definite rejection; otherwise it is kept
            // so the same request can be retried.
            String fatal = "";
            String code = "";
            NativeSupportData.Ticket createdTicket = null;
            NativeSupportData.ApplicationDetail createdApplication = null;
            boolean retryable = false;
            try {
                // allowClosed is true for every call in this task, so the submission runs to the
                // end even if the screen pauses or closes meanwhile; otherwise its outcome would
                // be unknown.
                JSONObject current = verify(owner, true);
                // A qualification request is stopped on the client when the fresh session no
                // longer lists the feature.
                if (attempt.qualification && !hasFeature(current, "blockQualifications")) {
                    throw new Failure(403, "forbidden");
                }
                JSONObject response = json(attempt.path, attempt.method, attempt.body, owner, true);
                if (attempt.qualification) {
                    // For a withdrawal (PUT) the application id is the last path segment; for
                    // example "/api/ops/block-qualifications/A7" gives "A7". A submission (POST)
                    // passes null.
                    createdApplication = new NativeSupportData.ApplicationDetail(response,
                            attempt.method.equals("PUT")
                                    ? attempt.path.substring(attempt.path.lastIndexOf('/') + 1)
                                    : null);
                } else {
                    createdTicket = new NativeSupportData.Ticket(
                            response.getJSONObject("ticket"), owner.account, false);
                    // A follow-up must come back with the same ticket; for example, key
                    // "follow-up:T1" and result id "T2" is treated as an unconfirmed outcome.
                    if (attempt.key.startsWith("follow-up:")
                            && !createdTicket.id.equals(attempt.key.substring(
                            "follow-up:".length()))) throw new JSONException("Wrong ticket result");
                }
                // The session is checked again after the write so a response that arrived under a
                // switched identity is not shown as confirmed.
                verify(owner, true);
            } catch (Failure error) {
                code = error.code;
                // A 4xx other than request_conflict means the server rejected the request, so the
                // attempt can be dropped; any other status leaves the outcome unknown.
                retryable = error.status >= 400 && error.status < 500
                        && !error.code.equals("request_conflict");
                fatal = error.status == 401 ? "expired" : error.code;
            } catch (IOException | JSONException confirmationUnknown) {
                fatal = "unknown";
            }
            String failure = fatal;
            String businessFailure = code;
            NativeSupportData.ApplicationDetail changedApplication =
                    createdApplication;
            NativeSupportData.Ticket changedTicket = createdTicket;
            boolean clearableFailure = retryable;
            post(() -> {
                // posting is reset before the closed check, so the flag is cleared even when the
                // result is discarded.
                posting = false;
                if (closed) return;
                // If the identity changed during the request, its result cannot be shown to the
                // new identity, so all private state is cleared and reloaded.
                if (actor == null || !owner.same(actor) || !ownerScope.equals(memory.ownerScope)
                        || !owner.cookie.equals(cookie())) {
                    clearPrivate();
                    draw();
                    if (foreground) load(false);
                    return;
                }
                if (failure.isEmpty()) {
                    memory.attempt = null;
                    memory.drafts.remove(attempt.key);
                    notice = copy(attempt.qualification
                                    ? attempt.method.equals("PUT") ? "申请已撤回。" : "申请已提交。"
                                    : attempt.key.startsWith("follow-up:") ? "工单已更新。"
                                            : "工单已提交", attempt.qualification
                                    ? attempt.method.equals("PUT") ? "Application withdrawn."
                                    : "Application submitted."
                                    : attempt.key.startsWith("follow-up:") ? "Ticket updated."
                                    : "Ticket submitted");
                    if (changedApplication != null) {
                        memory.application = changedApplication.application;
                        memory.thresholds = changedApplication.thresholds;
                        // A new application opens its detail view; a withdrawal stays on the
                        // current view and reloads it.
                        if (attempt.method.equals("POST")) {
                            open("C54", "block-qualification-detail", changedApplication.application.id);
                            return;
                        }
                    }
                    // A new ticket opens its detail view; follow-ups stay and reload the ticket.
                    if (changedTicket != null && !attempt.key.startsWith("follow-up:")) {
                        open("C54", "ticket-detail", changedTicket.id);
                        return;
                    }
                    draw();
                    if (foreground) load(false);
                    return;
                }
                // A definite rejection drops the attempt; anything else marks it unknown so draw()
                // offers the retry.
                if (clearableFailure) memory.attempt = null;
                else attempt.unknown = true;
                if (failure.equals("expired")) {
                    clearPrivate();
                    problem = "expired";
                    notice = copy("会话已失效，请重新登录。",
                            "Your session has expired. Sign in again.");
                    draw();
                    return;
                }
                // These codes mean the record changed on the server. The draft is kept because
                // drafts are removed only on success, and a reload shows the latest state.
                if (businessFailure.matches("revision_conflict|application_pending|ticket_conflict|invalid_transition|qualification_workflow_required")) {
                    notice = copy("记录状态已经变化，请核对最新内容。草稿已保留。",
                            "The record changed. Review its latest state. Your draft is kept.");
                    draw();
                    if (foreground) load(false);
                    return;
                }
                // Any remaining code is turned into a message by errorCopy, which also decides
                // whether the text says the request was rejected or unconfirmed.
                notice = errorCopy(businessFailure, clearableFailure);
                draw();
            });
        });
    }

    /**
     * Known codes get specific messages. Any other code gets a rejected message or an unconfirmed
     * message depending on the flag from execute().
     */
    private String errorCopy(String code, boolean rejected) {
        switch (code) {
            case "invalid_description":
                return copy("请输入 1–300 字的问题描述。",
                        "Enter an issue description of 1–300 characters.");
            case "invalid_topic":
                return copy("请选择问题类型。", "Choose a topic.");
            case "ticket_history_full":
                return copy("此工单的补充记录已达上限。",
                        "This ticket has reached its limit for updates.");
            case "forbidden":
            case "missing_ticket":
                return copy("当前无法更新此记录。",
                        "This record can no longer be updated.");
            default:
                return rejected
                        ? copy("暂时无法提交，请核对内容后重试。",
                        "Could not submit. Review your input and try again.")
                        : copy("尚未确认是否发送成功。内容已保留，可重试。",
                        "The result is not confirmed. Your draft is kept. Try again.");
        }
    }

    /** While a submission is pending, its topic and text inputs stay disabled. */
    private void lockInputs() {
        View topic = controls.get("topic");
        View description = controls.get("description");
        if (topic != null) topic.setEnabled(false);
        if (description != null) description.setEnabled(false);
    }

    /**
     * Reads the session with an identity that has only the cookie, so headers() sends no account
     * headers. The parsed identity must equal the owner and the cookie must still be current,
     * otherwise a 401 Failure is thrown. The session JSON is returned so callers can read its
     * feature list.
     */
    private JSONObject verify(NativeContactScreen.Identity owner, final boolean allowClosed)
            throws IOException, JSONException {
        JSONObject json = json("/api/ops/session", "GET", null, new NativeContactScreen.Identity(
                "", "", owner.cookie, false), allowClosed);
        if (!NativeContactScreen.Identity.parse(json, owner.cookie).same(owner)
                || !owner.cookie.equals(cookie())) throw new Failure(401, "sign_in_required");
        return json;
    }

    /**
     * Throws JSONException when the session has no features array.
     */
    private boolean hasFeature(JSONObject session, String feature) throws JSONException {
        JSONArray features = session.getJSONArray("features");
        for (int i = 0; i < features.length(); i++) {
            if (features.getString(i).equals(feature)) return true;
        }
        return false;
    }

    /**
     * Performs one JSON request and returns the body only for status 200 with "ok" set to true.
     * allowClosed skips the screen-state checks, but the cookie check applies in every case.
     */
    private JSONObject json(String path, String method, String body,
            NativeContactScreen.Identity owner, final boolean allowClosed)
            throws IOException, JSONException {
        if (!owner.cookie.equals(cookie()) || !allowClosed && (closed || !foreground || returning)) {
            throw new Failure(401, "sign_in_required");
        }
        // A trailing slash on the origin is removed, so joining it with a path that starts with
        // "/" gives a single slash.
        HttpURLConnection connection = (HttpURLConnection) new URL(
                origin.toString().replaceAll("/$", "") + path).openConnection();
        // Submissions are not tracked, so pausing the screen does not cut them off.
        if (!allowClosed) connections.add(connection);
        try {
            // Redirects are not followed, so the cookie and account headers are not sent to
            // another location.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(8_000);
            connection.setReadTimeout(12_000);
            connection.setRequestMethod(method);
            headers(connection, owner);
            // Requests with a body also send the Origin header and stream a fixed length, so the
            // body is not buffered in chunks.
            if (body != null) {
                connection.setRequestProperty("Origin", origin.toString().replaceAll("/$", ""));
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setDoOutput(true);
                byte[] data = body.getBytes(StandardCharsets.UTF_8);
                connection.setFixedLengthStreamingMode(data.length);
                try (OutputStream stream = connection.getOutputStream()) { stream.write(data); }
            }
            int status = connection.getResponseCode();
            // Error statuses are read from the error stream so the server's JSON error code can
            // still be read.
            InputStream stream = status >= 200 && status < 300
                    ? connection.getInputStream() : connection.getErrorStream();
            String type = connection.getContentType();
            // A non-JSON response is treated as an unknown failure and is not parsed.
            if (type == null || !type.toLowerCase(Locale.ROOT).startsWith("application/json")) {
                throw new IOException("Invalid support JSON");
            }
            JSONObject json = new JSONObject(new String(
                    read(stream, 4 * 1024 * 1024, allowClosed), StandardCharsets.UTF_8));
            // The cookie is checked again after the response, so data that belongs to a session
            // replaced in the meantime is rejected.
            if (!owner.cookie.equals(cookie())) throw new Failure(401, "sign_in_required");
            // Only status 200 with "ok" true counts as success. For example, a 409 carrying code
            // "revision_conflict" becomes a Failure with that code; a missing code becomes
            // "unavailable".
            if (status != 200 || !Boolean.TRUE.equals(json.opt("ok"))) {
                throw new Failure(status, json.optString("code", "unavailable"));
            }
            return json;
        } finally {
            connections.remove(connection);
            connection.disconnect();
        }
    }

    /**
     * Downloads attachment bytes. Unlike json(), it is always tracked and always tied to the
     * screen's state. The Content-Type must equal the declared MIME type exactly, and the byte
     * count must equal the declared size.
     */
    private byte[] bytes(NativeSupportData.Attachment attachment, NativeContactScreen.Identity owner)
            throws IOException {
        if (closed || !foreground || returning
                || !owner.cookie.equals(cookie())) throw new Failure(401, "sign_in_required");
        HttpURLConnection connection = (HttpURLConnection) new URL(
                origin.toString().replaceAll("/$", "") + attachment.path).openConnection();
        connections.add(connection);
        try {
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(8_000);
            connection.setReadTimeout(12_000);
            headers(connection, owner);
            int status = connection.getResponseCode();
            if (status != 200) throw new Failure(status, "missing_attachment");
            if (!attachment.mime.equals(connection.getContentType())) {
                throw new IOException("Invalid attachment MIME");
            }
            byte[] bytes = read(connection.getInputStream(), 512 * 1024, false);
            if (bytes.length != attachment.size || !owner.cookie.equals(cookie())) {
                throw new IOException("Invalid attachment size");
            }
            return bytes;
        } finally {
            connections.remove(connection);
            connection.disconnect();
        }
    }

    /**
     * Account and session headers are added only when an account is known, so the session checks
     * send the cookie alone.
     */
    private void headers(HttpURLConnection connection, NativeContactScreen.Identity owner) {
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.setRequestProperty("Cache-Control", "no-store");
        connection.setRequestProperty("User-Agent", "NO1NativeSupport/1 Android");
        if (!owner.cookie.isEmpty()) connection.setRequestProperty("Cookie", owner.cookie);
        if (!owner.account.isEmpty()) {
            connection.setRequestProperty("X-No1-Account", owner.account);
            connection.setRequestProperty("X-No1-Session", owner.session);
        }
    }

    /**
     * Reads at most limit bytes and checks each chunk before storing it. For example, with a limit
     * of 524,288, 522,240 bytes read so far and a new 4096-byte chunk, the total would be 526,336,
     * so it throws. try-with-resources closes the input in every case.
     */
    private byte[] read(InputStream input, int limit, boolean allowClosed)
            throws IOException {
        if (input == null) throw new IOException("Empty response");
        try (InputStream source = input; ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int length;
            while ((length = source.read(buffer)) != -1) {
                // Stop once the screen is gone (unless allowed) or the body exceeds the limit.
                if ((!allowClosed && (closed || !foreground || Thread.currentThread().isInterrupted()))
                        || bytes.size() + length > limit) throw new IOException("Response cancelled or too large");
                bytes.write(buffer, 0, length);
            }
            return bytes.toByteArray();
        }
    }

    /**
     * Aborting a connection makes its blocked read fail on the worker thread, which then reports
     * an IOException.
     */
    private void disconnect() {
        for (HttpURLConnection connection : connections) connection.disconnect();
    }

    /**
     * The WebView cookie for the session endpoint. A null value counts as "" so comparisons with
     * stored cookies cannot throw.
     */
    private String cookie() {
        String value = CookieManager.getInstance()
                .getCookie(origin.buildUpon().path("/api/ops/session").build().toString());
        return value == null ? "" : value;
    }

    /**
     * Checks the session in the background every 20 seconds. The check is skipped while another
     * read or write is running, but the next poll is still scheduled. A 401 or 403 clears private
     * state and reloads; network errors are ignored.
     */
    private void pollIdentity() {
        if (closed || !foreground || returning) return;
        if (!loading && !posting && !savingImage && actor != null) {
            final NativeContactScreen.Identity owner = actor;
            final int expectedGeneration = generation;
            network.execute(() -> {
                boolean expired = false;
                try { verify(owner, false); }
                catch (Failure error) { expired = error.status == 401 || error.status == 403; }
                catch (IOException | JSONException ignored) {}
                boolean finalExpired = expired;
                post(() -> {
                    if (closed || !foreground || returning || expectedGeneration != generation
                            || !finalExpired) return;
                    clearPrivate();
                    draw();
                    load(false);
                });
            });
        }
        postDelayed(poll, 20_000);
    }

    /**
     * Loads the session and the route's data. It refuses while another load or write is running,
     * and load(true) needs a paging cursor.
     */
    private void load(boolean next) {
        if (closed || returning || !foreground || loading || posting || savingImage
                || next && memory.next.isEmpty()) return;
        String liveCookie = cookie();
        // A cookie that changed since the last load means a new identity, so private state goes
        // before anything new is read.
        if (actor != null && !actor.cookie.equals(liveCookie)) clearPrivate();
        final String cursor = next ? memory.next : "";

        final NativeContactScreen.Identity previous = actor;
        final int expectedGeneration = generation;
        loading = true;
        problem = "";
        // Before the first successful load the loading state is drawn immediately; later reloads
        // keep the old content on screen until the result arrives.
        if (!memory.loaded) draw(); // Show the loading state right away.
        network.execute(() -> {
            String sessionProblem = "";
            String loadProblem = "unavailable";
            NativeContactScreen.Identity nextActor = null;
            NativeSupportData.Help helpResult = null;
            NativeSupportData.Applications applicationsResult = null;
            NativeSupportData.ApplicationDetail applicationResult = null;
            NativeSupportData.Ticket ticketResult = null;
            List<NativeSupportData.Ticket> ticketsResult = null;
            Set<String> capabilities = new HashSet<>();
            // A failed session read only records a problem; public content below is still loaded.
            try {
                JSONObject session = json("/api/ops/session", "GET", null,
                        new NativeContactScreen.Identity("", "", liveCookie, false), false);
                nextActor = NativeContactScreen.Identity.parse(session, liveCookie);
                JSONArray currentFeatures = session.getJSONArray("features");
                for (int index = 0; index < currentFeatures.length(); index++) {
                    capabilities.add(currentFeatures.getString(index));
                }
            }
            catch (IOException | JSONException unavailable) { sessionProblem = "unavailable"; }

            try {
                if (blockPage()) {
                    // The block trading page shows fixed content only.
                    loadProblem = "";
                } else if (publicPage()) {
                    helpResult = new NativeSupportData.Help(json("/api/ops/help-status/public", "GET",
                            null, new NativeContactScreen.Identity("", "", liveCookie, false), false));
                    loadProblem = "";
                } else if (nextActor == null || nextActor.account.isEmpty()) {
                    // Without an account, the outcome is whatever the session read gave: "" draws
                    // the sign-in prompt, while "unavailable" draws the connection message.
                    loadProblem = sessionProblem;
                } else {
                    // A further page must belong to the identity that loaded the first one.
                    if (next && (previous == null || !previous.same(nextActor))) {
                        throw new Failure(401, "sign_in_required");
                    }
                    String outcome = sessionProblem;
                    if (qualificationPage()) {
                        if (!capabilities.contains("blockQualifications")) {
                            // The qualification views need the session's blockQualifications
                            // feature.
                            outcome = "unsupported";
                        } else if (route.view.equals("block-qualification-detail")) {
                            applicationResult = new NativeSupportData.ApplicationDetail(
                                    json("/api/ops/block-qualifications/" + route.entity, "GET",
                                            null, nextActor, false), route.entity);
                        } else {
                            // The first page asks for 25 rows; later pages add the cursor, for
                            // example "/api/ops/block-qualifications/self?limit=25&before=abc".
                            StringBuilder path = new StringBuilder(
                                    "/api/ops/block-qualifications/self?limit=25");
                            if (!cursor.isEmpty()) path.append("&before=").append(cursor);
                            applicationsResult = new NativeSupportData.Applications(
                                    json(path.toString(), "GET", null, nextActor, false), cursor);
                        }
                    } else if (route.view.equals("tickets")) {
                        ticketsResult = NativeSupportData.tickets(json("/api/ops/tickets",
                                "GET", null, nextActor, false), nextActor.account);
                    } else if (route.view.equals("ticket-detail")) {
                        ticketResult = new NativeSupportData.Ticket(json("/api/ops/tickets/" + route.entity,
                                "GET", null, nextActor, false).getJSONObject("ticket"), nextActor.account, true);
                        // A response for a different ticket than the route's entity is treated as
                        // unusable.
                        if (!ticketResult.id.equals(route.entity)) throw new JSONException("Wrong ticket");
                    }
                    // Checked after the route's data arrives, so data read across an identity
                    // switch is rejected as expired.
                    verify(nextActor, false);
                    loadProblem = outcome;
                }
            } catch (Failure failure) {
                // 401 becomes "expired", 403 and 404 become "missing", and any other failure
                // becomes "unavailable".
                loadProblem = failure.status == 401 ? "expired"
                        : failure.status == 404 || failure.status == 403 ? "missing" : "unavailable";
            } catch (IOException | JSONException unavailable) { loadProblem = "unavailable"; }

            NativeContactScreen.Identity finalNextActor = nextActor;
            String finalLoadProblem = loadProblem;
            NativeSupportData.Help finalHelpResult = helpResult;
            NativeSupportData.Applications finalApplicationsResult = applicationsResult;
            NativeSupportData.ApplicationDetail finalApplicationResult = applicationResult;
            NativeSupportData.Ticket finalTicketResult = ticketResult;
            List<NativeSupportData.Ticket> finalTicketsResult = ticketsResult;
            post(() -> {
                // Results from an older generation or a screen that is no longer active are
                // dropped. pause, close and awaitReturn, the calls that change generation, already
                // reset loading themselves.
                if (closed || !foreground || returning || expectedGeneration != generation) return;
                loading = false;
                // The cookie changed while the load ran, so its results are discarded and the load
                // starts again for the new identity.
                if (!liveCookie.equals(cookie())) {
                    clearPrivate();
                    load(false);
                    return;
                }
                if (finalNextActor != null) {
                    actor = finalNextActor;
                    identityReady = true;
                    String binding = binding(finalNextActor);
                    // A new binding of origin, cookie, account and session wipes the previous
                    // identity's private memory; the same binding keeps drafts and the pending
                    // attempt.
                    if (!memory.ownerScope.equals(binding)) {
                        retireImageExport();
                        memory.clearPrivate();
                        memory.ownerScope = binding;
                    }
                    memory.changeRoute(routeKey());
                    qualifications = capabilities.contains("blockQualifications");
                    workflow = capabilities.contains("ticketWorkflow");
                    reports = capabilities.contains("reports");
                    // A saved position is restored only for the same identity.
                    if (restore != null) {
                        if (restore.matches(finalNextActor)) {
                            memory.focus = restore.focus;
                            memory.scroll = restore.scroll;
                            restoring = true;
                        }
                        restore = null;
                    }
                    focus = memory.focus;
                    offset = memory.scroll;
                } else {
                    retireImageExport();
                    actor = null;
                    backgroundReady = false;
                    identityReady = false;
                    setBackgroundColor(background);
                }
                if (finalLoadProblem.equals("expired")) {
                    clearPrivate();
                    problem = "expired";
                    draw();
                    return;
                }
                problem = finalLoadProblem;
                if (finalHelpResult != null) {
                    memory.help = finalHelpResult;
                    memory.loaded = true;
                }
                if (finalApplicationsResult != null) {
                    // On a later page, ids already in the list count as seen, so a page that
                    // repeats one marks the load "unavailable" and keeps the old list. On a first
                    // page only duplicates within that page count.
                    Set<String> seen = new HashSet<>();
                    if (next) for (NativeSupportData.Application item : memory.applications) seen.add(item.id);
                    boolean conflict = false;
                    for (NativeSupportData.Application item : finalApplicationsResult.rows) {
                        conflict |= !seen.add(item.id);
                    }
                    if (conflict) problem = "unavailable";
                    else {
                        if (!next) memory.applications.clear();
                        memory.applications.addAll(finalApplicationsResult.rows);
                        memory.next = finalApplicationsResult.next;
                        memory.thresholds = finalApplicationsResult.thresholds;
                        memory.loaded = true;
                    }
                }
                if (finalApplicationResult != null) {
                    memory.application = finalApplicationResult.application;
                    memory.thresholds = finalApplicationResult.thresholds;
                    memory.loaded = true;
                }
                if (finalTicketResult != null) {
                    memory.ticket = finalTicketResult;
                    memory.loaded = true;
                }
                if (finalTicketsResult != null) {
                    memory.tickets.clear();
                    memory.tickets.addAll(finalTicketsResult);
                    memory.loaded = true;
                }
                // Views without their own data feed count as loaded once the identity is known.
                if (!qualificationPage() && !route.view.equals("tickets")
                        && !route.view.equals("ticket-detail") && finalNextActor != null) {
                    memory.loaded = true;
                }
                // Transparency and the published state follow each completed load.
                exposeBackground();
                draw();
                publishState();
            });
        });
    }

    /**
     * For example, page "C54", view "ticket-detail" and entity "T1" give "C54:ticket-detail:T1".
     */
    private String routeKey() {
        return route.page + ":" + route.view + ":" + route.entity;
    }

    /**
     * Any change in one of the four parts gives a different binding and so a fresh private memory.
     */
    private String binding(NativeContactScreen.Identity candidate) {
        return origin + "|" + candidate.cookie + "|" + candidate.account + "|"
                + candidate.session;
    }

    /**
     * Applies the saved scroll and focus. It waits for the identity, for loading to finish and for
     * a non-zero height; draw() and onSizeChanged call it again until those hold.
     */
    private void restorePosition() {
        if (!restoring || !identityReady || loading || getHeight() == 0) return;
        scroll.post(() -> {
            if (closed || returning || !restoring) return;
            int target = (int) Math.round(offset * getResources()
                    .getDisplayMetrics().density);
            int maximum = Math.max(0, body.getHeight() - scroll.getHeight());
            // On the applications list, pages are loaded until the target position can be reached.
            // For example, a target of 3000 px with a maximum of 1800 px loads the next page; the
            // draw after that load calls this method again.
            if (route.view.equals("block-qualification") && target > maximum
                    && !memory.next.isEmpty()) {
                load(true);
                return;
            }
            View control = controls.get(focus);
            if (control != null && !focus.equals("description")
                    && !focus.equals("help-search")) {
                // Editors are not focused here, so the keyboard does not open on its own.
                control.requestFocus();
            }
            // Clamps the target to what the content allows. For example, 150 dp at density 2.0
            // targets 300 px; with a maximum of 200 px it scrolls to 200 and offset becomes 100
            // dp.
            int clamped = Math.min(target, maximum);
            scroll.scrollTo(0, clamped);
            restoring = false;
            offset = scroll.getScrollY() / (double) getResources()
                    .getDisplayMetrics().density;
            publishState();
        });
    }

    /**
     * A size change may be the first moment the screen has a height, so a pending restore is
     * retried here.
     */
    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        restorePosition();
    }

    /**
     * Asks the host to navigate. Only the five listed action names pass. Busy states show a wait
     * message, and a changed cookie clears private state and reloads instead of navigating.
     */
    private void action(String name, String pageId, String targetView, String entity) {
        if (closed || settling || returning
                || !name.matches("back|refresh|sign-in|open-view|open-reports")) return;
        if (savingImage) {
            showNotice(copy("正在保存图片，请稍候。", "Saving image. Please wait."));
            return;
        }
        if (posting) {
            showNotice(copy("正在确认提交结果，请稍候。",
                    "Confirming the submission. Please wait."));
            return;
        }
        // A changed cookie means a different identity; drop private state and reload.
        if (actor != null && !actor.cookie.equals(cookie())) {
            clearPrivate();
            draw();
            load(false);
            return;
        }
        try {
            JSONObject detail = stateDetail().put("action", name);
            if (name.equals("open-view")) {
                // An invalid target is ignored without a message.
                if (!NativeSupportRoute.validView(pageId, targetView, entity)) return;
                detail.put("pageId", pageId).put("targetView", targetView).put("id", entity);
            }
            // Reports are opened only while the session lists the feature.
            if (name.equals("open-reports") && !reports) return;
            publishState();
            hideKeyboard();
            listener.returned(detail);
        } catch (JSONException impossible) { throw new IllegalStateException(impossible); }
    }

    /**
     * Snapshot for the host. Scroll is clamped to 0 through 10,000,000 and formatted with four
     * decimals in the ROOT locale; for example, 150.5 becomes "150.5000" and -3 becomes "0.0000".
     */
    private JSONObject stateDetail() throws JSONException {
        return new JSONObject().put("entry", route.entry).put("screen", route.page)
                .put("view", route.view).put("entity", route.entity)
                .put("accountId", actor == null ? "" : actor.account)
                .put("sessionId", actor == null ? "" : actor.session)
                .put("scroll", String.format(Locale.ROOT, "%.4f",
                        Math.max(0, Math.min(10_000_000, offset))))
                .put("focus", focus);
    }

    /**
     * Silent while a restore is pending or in progress, so the saved position is not overwritten
     * before it has been applied.
     */
    private void publishState() {
        if (closed || restoring || restore != null) return;
        try {
            memory.scroll = offset;
            memory.focus = focus;
            listener.state(stateDetail());
        } catch (JSONException impossible) { throw new IllegalStateException(impossible); }
    }

    /**
     * Invalid targets are filtered here, and action() checks them again.
     */
    private void open(String pageId, String targetView, String entity) {
        if (NativeSupportRoute.validView(pageId, targetView, entity)) {
            action("open-view", pageId, targetView, entity);
        }
    }

    /**
     * Makes a view an action control. An invalid focus key throws. Clicks are ignored while busy;
     * otherwise the control records itself as the focus and publishes that before running the
     * action, so a navigation carries the control that started it.
     */
    private void bind(View control, String stateFocus, String description, Runnable action) {
        if (!NativeSupportData.validFocus(stateFocus)) {
            throw new IllegalArgumentException("Invalid support focus");
        }
        controls.put(stateFocus, control);
        control.setFocusable(true);
        control.setClickable(true);
        control.setContentDescription(description);
        control.setOnClickListener(view -> {
            if (closed || returning || settling || posting || savingImage) return;
            restoring = false;
            memory.focus = focus = stateFocus;
            publishState();
            action.run();
        });
        control.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus && !restoring) {
                memory.focus = focus = stateFocus;
                publishState();
            }
        });
        TypedValue feedback = new TypedValue();
        activity.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, feedback, true);
        // Adds the theme's ripple as a foreground, so touch feedback shows over the custom
        // background shape.
        if (feedback.resourceId != 0) control.setForeground(activity.getDrawable(feedback.resourceId));
    }

    /**
     * Editors record their focus but get no click handler.
     */
    private void trackInput(EditText editor, String stateFocus) {
        controls.put(stateFocus, editor);
        editor.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus && !restoring) {
                memory.focus = focus = stateFocus;
                publishState();
            }
        });
    }

    /**
     * Reports the full text from onTextChanged, so drafts and the search query follow each edit.
     */
    private TextWatcher watch(Changed change) {
        return new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence c, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence c, int start, int before, int count) {
                change.accept(c.toString());
            }
            @Override public void afterTextChanged(Editable editable) {}
        };
    }

    /**
     * Multi-line editors are limited to 300 characters, matching the server-side description
     * limit. Single-line editors get a pill shape with a 999 dp radius.
     */
    private EditText editor(boolean multiline) {
        EditText editor = new EditText(activity);
        editor.setTextColor(strong);
        editor.setHintTextColor(muted);
        editor.setTextSize(16);
        editor.setTypeface(font);
        editor.setIncludeFontPadding(false);
        editor.setPadding(dp(12), dp(10), dp(12), dp(10));
        editor.setBackground(shape(background, line, multiline ? 14 : 999));
        editor.setMinHeight(dp(multiline ? 112 : 44));
        editor.setGravity(Gravity.TOP | Gravity.START);
        editor.setInputType(InputType.TYPE_CLASS_TEXT
                | (multiline ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : 0));
        if (multiline) editor.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(300)});
        return editor;
    }

    /**
     * Editors also get the soft keyboard; other controls only take focus.
     */
    private void requestControl(String stateFocus) {
        View control = controls.get(stateFocus);
        if (control == null) return;
        control.requestFocus();
        if (control instanceof EditText) {
            ((InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE))
                    .showSoftInput(control, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private void hideKeyboard() {
        InputMethodManager keyboard = (InputMethodManager)
                activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (keyboard != null) keyboard.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    /**
     * A bound button added with a 12 dp top margin; the label is also its content description.
     */
    private void control(String label, String stateFocus, boolean primary, Runnable action) {
        TextView control = button(label, primary);
        bind(control, stateFocus, label, action);
        add(control, 12);
    }

    /**
     * Primary buttons are yellow with dark text and at least 48 dp tall; secondary buttons are
     * outlined and at least 44 dp tall.
     */
    private TextView button(String label, boolean primary) {
        TextView control = text(label, 14, 650,
                primary ? Color.parseColor("#181a20") : strong, 19.6f);
        control.setGravity(Gravity.CENTER);
        control.setPadding(dp(14), dp(8), dp(14), dp(8));
        control.setMinHeight(dp(primary ? 48 : 44));
        control.setBackground(shape(primary ? yellow : background, primary ? 0 : line, 999));
        return control;
    }

    /**
     * A tappable row with an icon, a title and a chevron; the whole row is the bound control.
     */
    private void nav(String label, String stateFocus, String iconName, Runnable action) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(dp(56));
        row.addView(icon(iconName), new LinearLayout.LayoutParams(dp(28), dp(28)));
        TextView title = text(label, 14, 550, strong, 20.3f);
        LinearLayout.LayoutParams titleLayout = new LinearLayout.LayoutParams(0, -2, 1);
        titleLayout.leftMargin = dp(10);
        row.addView(title, titleLayout);
        row.addView(icon("no1_me_chevron_right"), new LinearLayout.LayoutParams(dp(20), dp(20)));
        bind(row, stateFocus, label, action);
        add(row, 0);
    }

    /**
     * A list row whose content description joins the title and status for screen readers.
     * attention colors the status with the warning color.
     */
    private void record(String title, String meta, String status, String stateFocus,
            Runnable action, boolean attention) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(dp(64));
        row.setPadding(0, dp(9), 0, dp(9));
        row.setBackground(new BottomLine());
        LinearLayout text = new LinearLayout(activity);
        text.setOrientation(LinearLayout.VERTICAL);
        text.addView(text(title, 14, 650, strong, 19.6f));
        TextView subline = text(meta, 13, 400, muted, 18.2f);
        LinearLayout.LayoutParams metaLayout = new LinearLayout.LayoutParams(-1, -2);
        metaLayout.topMargin = dp(4);
        text.addView(subline, metaLayout);
        row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        TextView value = text(status, 13, 650, attention ? warning : muted, 17.55f);
        value.setGravity(Gravity.END);
        LinearLayout.LayoutParams statusLayout = new LinearLayout.LayoutParams(dp(104), -2);
        statusLayout.leftMargin = dp(12);
        row.addView(value, statusLayout);
        bind(row, stateFocus, title + ", " + status, action);
        add(row, 0);
    }

    /** A label/value row that stacks into two lines for long values on narrow widths or at large
     *  font scales. */
    private final class FactRow extends LinearLayout {
        private final boolean longValue;

        FactRow(boolean longValue) {
            super(activity);
            this.longValue = longValue;
            setGravity(Gravity.TOP);
        }

        @Override protected void onMeasure(int width, int height) {
            // && binds before ||, so a font scale above 1.25 stacks every row, while narrow widths
            // stack only rows marked long. For example, a long value at 320 dp stacks, and at 360
            // dp with normal font stays side by side.
            boolean stack = longValue && MeasureSpec.getSize(width) < dp(348)
                    || getResources().getConfiguration().fontScale > 1.25f;
            setOrientation(stack ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
            for (int i = 0; i < getChildCount(); i++) {
                LinearLayout.LayoutParams cell = (LinearLayout.LayoutParams) getChildAt(i)
                        .getLayoutParams();
                cell.width = stack ? LayoutParams.MATCH_PARENT : 0;
                cell.weight = stack ? 0 : 1;
                cell.leftMargin = !stack && i == 1 ? dp(16) : 0;
                cell.topMargin = stack && i == 1 ? dp(4) : 0;
                ((TextView) getChildAt(i)).setGravity(i == 1 && !stack ? Gravity.END : Gravity.START);
            }
            super.onMeasure(width, height);
        }
    }

    /**
     * Adds a label/value row; longValue marks values such as ids that may stack on narrow screens.
     */
    private void fact(String label, String value, boolean longValue) {
        LinearLayout row = new FactRow(longValue);
        TextView name = text(label, 13, 400, muted, 18.2f);
        TextView content = text(value, 14, 400, strong, 20.3f);
        content.setGravity(Gravity.END);
        row.addView(name, new LinearLayout.LayoutParams(0, -2, 1));
        row.addView(content, new LinearLayout.LayoutParams(0, -2, 1));
        add(row, 10);
    }

    /**
     * The first view in the body gets no top margin; qualification pages use a slightly larger
     * size.
     */
    private void heading(String value) {
        TextView title = text(value, qualificationPage() ? 16 : 15, 650, strong, 21.6f);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) title.setAccessibilityHeading(true);
        add(title, body.getChildCount() == 0 ? 0 : 12);
    }

    private void note(String value) {
        add(text(value, 13, 400, muted, 19.5f), 12);
    }

    private void copyBlock(String value) {
        add(text(value, 14, 400, strong, 21f), 10);
    }

    private void divider() {
        View rule = new View(activity);
        rule.setBackgroundColor(line);
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-1, dp(1));
        layout.topMargin = dp(16);
        layout.bottomMargin = dp(4);
        body.addView(rule, layout);
    }

    private void add(View view, int top) {
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-1, -2);
        layout.topMargin = dp(top);
        body.addView(view, layout);
    }

    /**
     * Any previous click handler, such as returnFailed's retry, is removed with each new message.
     */
    private void showNotice(String value) {
        feedback.setText(value);
        feedback.setVisibility(value.isEmpty() ? View.GONE : View.VISIBLE);
        feedback.setOnClickListener(null);
    }

    /**
     * Draws a 1 dp rule along the bottom edge in the line color, used as a row separator.
     */
    private final class BottomLine extends Drawable {
        private final Paint paint = new Paint();
        @Override public void draw(Canvas canvas) {
            paint.setColor(line);
            canvas.drawRect(0, getBounds().height() - dp(1), getBounds().width(),
                    getBounds().height(), paint);
        }
        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
        @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    /**
     * Caps the measured width at 720 dp while keeping the measure mode; for example, a 900 dp wide
     * screen measures the content at 720 dp.
     */
    private final class Bounded extends LinearLayout {
        Bounded() { super(activity); }
        @Override protected void onMeasure(int width, int height) {
            if (MeasureSpec.getSize(width) > dp(720)) {
                width = MeasureSpec.makeMeasureSpec(
                        dp(720), MeasureSpec.getMode(width));
            }
            super.onMeasure(width, height);
        }
    }

    /** Lays its cards side by side, or stacks them vertically at large font scales. */
    private final class ResponsiveCards extends LinearLayout {
        ResponsiveCards() { super(activity); }

        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            boolean stack = getResources().getConfiguration().fontScale > 1.3f;
            setOrientation(stack ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
            for (int i = 0; i < getChildCount(); i++) {
                LinearLayout.LayoutParams child = (LinearLayout.LayoutParams)
                        getChildAt(i).getLayoutParams();
                child.width = stack ? LayoutParams.MATCH_PARENT : 0;
                child.weight = stack ? 0 : 1;
                child.leftMargin = !stack && i > 0 ? dp(8) : 0;
                child.topMargin = stack && i > 0 ? dp(8) : 0;
            }
            super.onMeasure(widthSpec, heightSpec);
        }
    }

    /** A muted line glyph for the eligibility cards: a clock or a wallet. */
    private final class ConditionGlyph extends View {
        private final boolean clock;

        ConditionGlyph(boolean clock) {
            super(activity);
            this.clock = clock;
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override protected void onDraw(Canvas canvas) {
            canvas.save();
            canvas.scale(getWidth() / 24f, getHeight() / 24f);
            Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
            stroke.setColor(muted);
            stroke.setStyle(Paint.Style.STROKE);
            stroke.setStrokeWidth(1.7f);
            stroke.setStrokeCap(Paint.Cap.ROUND);
            stroke.setStrokeJoin(Paint.Join.ROUND);
            if (clock) {
                canvas.drawCircle(12, 12, 9, stroke);
                canvas.drawLine(12, 6, 12, 12, stroke);
                canvas.drawLine(12, 12, 16, 14, stroke);
            } else {
                canvas.drawRoundRect(3, 5, 21, 20, 2, 2, stroke);
                canvas.drawLine(3, 7, 19, 3, stroke);
                canvas.drawRoundRect(15, 10, 22, 16, 1, 1, stroke);
                canvas.drawPoint(18, 13, stroke);
            }
            canvas.restore();
        }
    }

    /**
     * Swipe-right-to-go-back. It intercepts a horizontal drag, moves the page with the finger, and
     * either calls back or springs back on release.
     */
    private final class DragPage extends LinearLayout {
        private float downX, downY;
        private boolean dragging, blocked;

        DragPage() { super(activity); }

        @Override public boolean onInterceptTouchEvent(MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                downX = event.getRawX();
                downY = event.getRawY();
                // A touch that starts on a clickable view or an editor is never turned into a
                // drag, so buttons and text selection keep working.
                blocked = interactive(this, event.getX(), event.getY());
                dragging = false;
            }
            // A second finger ends any chance of a drag for this gesture.
            if (event.getPointerCount() > 1) {
                blocked = true;
                return false;
            }
            // Dragging is allowed only when the screen is idle, the background is exposed and the
            // cookie is unchanged.
            if (blocked || returning || settling || posting || savingImage || !backgroundReady
                    || actor == null || !actor.cookie.equals(cookie())) return false;
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                float dx = event.getRawX() - downX;
                float dy = event.getRawY() - downY;
                // The drag starts after more than 12 dp to the right that is clearly horizontal.
                // For example, dx 30 with dy 20 passes, since 30 > 25, but dx 30 with dy 30 does
                // not, since 30 < 37.5.
                if (dx > dp(12) && dx > Math.abs(dy) * 1.25f) {
                    dragging = true;
                    // Stops the ScrollView from taking the gesture over as a vertical scroll.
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
            // Only rightward movement counts; moving left of the start point leaves the page at 0.
            float value = Math.max(0, event.getRawX() - downX);
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                setTranslationX(value);
                return true;
            }
            if (event.getActionMasked() != MotionEvent.ACTION_UP
                    && event.getActionMasked() != MotionEvent.ACTION_CANCEL) return true;
            dragging = false;
            // Releasing at 68 dp or more asks to go back, leaving the page where it is for
            // finishReturn to continue the slide. A cancel or a shorter drag springs back.
            if (event.getActionMasked() == MotionEvent.ACTION_UP && value >= dp(68)) {
                action("back", null, null, null);
            } else {
                animate().translationX(0).setDuration(motion() ? 190 : 0).start();
            }
            return true;
        }

        /**
         * Hit test from the topmost child down, adjusting for each group's scroll offset, to find
         * whether the point lies on a visible clickable view or an editor.
         */
        private boolean interactive(View view, float x, float y) {
            if (view.getVisibility() != VISIBLE) return false;
            if (view.isClickable() || view instanceof EditText) return true;
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = group.getChildCount() - 1; i >= 0; i--) {
                    View child = group.getChildAt(i);
                    float childX = x + group.getScrollX() - child.getLeft();
                    float childY = y + group.getScrollY() - child.getTop();
                    if (childX >= 0 && childY >= 0 && childX < child.getWidth()
                            && childY < child.getHeight() && interactive(child, childX, childY)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Creates a text view with the shared font. From API 28 the exact weight is used; older
     * versions only have bold for weights of 600 and up, and regular below.
     */
    private TextView text(String value, float size, int weight, int color, float line) {
        NativeAccountScreen.FontText view = new NativeAccountScreen.FontText(activity);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            view.setFallbackLineSpacing(false);
        view.setTypeface(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? Typeface.create(font, weight, false)
                : Typeface.create(font, weight >= 600 ? Typeface.BOLD : Typeface.NORMAL));
        view.lineHeight(line);
        view.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);
        return view;
    }

    /**
     * "info" is drawn in code; other names load a drawable tinted with the strong color. A missing
     * name that starts with "no1_me_" is retried under "no1_home_", and if neither exists the icon
     * stays empty.
     */
    private FrameLayout icon(String name) {
        FrameLayout holder = new FrameLayout(activity);
        if (name.equals("info")) {
            holder.addView(new View(activity) {
                @Override protected void onDraw(Canvas canvas) {
                    canvas.save();
                    canvas.scale(getWidth() / 24f, getHeight() / 24f);
                    Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
                    stroke.setColor(strong);
                    stroke.setStyle(Paint.Style.STROKE);
                    stroke.setStrokeWidth(1.7f);
                    stroke.setStrokeCap(Paint.Cap.ROUND);
                    canvas.drawCircle(12, 12, 9f, stroke);
                    canvas.drawLine(12, 11, 12, 16, stroke);
                    canvas.drawPoint(12, 8, stroke);
                    canvas.restore();
                }
            }, new LayoutParams(dp(20), dp(20), Gravity.CENTER));
            return holder;
        }
        ImageView image = new ImageView(activity);
        int resource = getResources().getIdentifier(name, "drawable", activity.getPackageName());
        // Fall back to the matching home drawable when the "me" variant is missing.
        if (resource == 0 && name.startsWith("no1_me_")) {
            resource = getResources().getIdentifier(name.replace("no1_me_", "no1_home_"),
                    "drawable", activity.getPackageName());
        }
        if (resource != 0) image.setImageResource(resource);
        image.setColorFilter(strong);
        image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        holder.addView(image, new LayoutParams(dp(20), dp(20), Gravity.CENTER));
        return holder;
    }

    /**
     * A stroke of 0 means no border. A radius of 999 dp rounds short views into a pill.
     */
    private GradientDrawable shape(int fill, int stroke, int radius) {
        GradientDrawable value = new GradientDrawable();
        value.setColor(fill);
        value.setCornerRadius(dp(radius));
        if (stroke != 0) value.setStroke(dp(1), stroke);
        return value;
    }

    /**
     * Called after show(), because the dialog's buttons exist only once it is shown.
     */
    private void styleDialog(AlertDialog dialog) {
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(shape(background, line, 14));
        }
        TextView accept = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        TextView cancel = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (accept != null) accept.setTextColor(route.light ? Color.parseColor("#8a6700") : yellow);
        if (cancel != null) cancel.setTextColor(strong);
    }

    /**
     * Applies the state to the view and, recursively, to every descendant, since disabling a
     * parent alone leaves its children clickable.
     */
    private void enabled(View view, boolean value) {
        view.setEnabled(value);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                enabled(((ViewGroup) view).getChildAt(i), value);
            }
        }
    }

    /**
     * Rounds to the nearest pixel; for example, 16 dp at density 2.625 is 42 px.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Chooses the Chinese or English text from the route's language flag.
     */
    private String copy(String chinese, String english) {
        return route.chinese ? chinese : english;
    }

    /**
     * False when the system has turned animations off, in which case animation durations become 0.
     */
    private boolean motion() {
        return ValueAnimator.areAnimatorsEnabled();
    }

    /**
     * Uses the server's label for the key when the help payload provides one, otherwise the
     * built-in text.
     */
    private String label(NativeSupportData.Help help, String key, String chinese, String english) {
        return help == null || !help.labels.containsKey(key) ? copy(chinese, english)
                : help.labels.get(key).get(route.chinese);
    }

    /**
     * Medium date with short time in the Chinese or UK locale. utc formats in UTC and appends "
     * UTC"; otherwise the device's time zone is used.
     */
    private String stamp(long value, boolean utc) {
        DateFormat format = DateFormat.getDateTimeInstance(
                DateFormat.MEDIUM, DateFormat.SHORT, route.chinese ? Locale.CHINA : Locale.UK);
        if (utc) format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(value)) + (utc ? " UTC" : "");
    }

    /**
     * Splits cents into whole dollars and a remainder; the cents part is printed only when
     * non-zero. For example, 50,000,000 gives "500,000 USD" and 12,345 gives "123.45 USD".
     */
    private String usd(BigInteger cents) {
        BigInteger[] divided = cents.divideAndRemainder(BigInteger.valueOf(100));
        return NumberFormat.getIntegerInstance(route.chinese ? Locale.CHINA : Locale.UK)
                .format(divided[0])
                + (divided[1].signum() == 0 ? "" : "."
                + String.format(Locale.ROOT, "%02d", divided[1].intValue())) + " USD";
    }

    /**
     * Breaks seconds into days, hours, minutes and seconds and skips zero units. For example,
     * 90,061 gives "1 day 1 hour 1 minute 1 second", 604,800 gives "7 days", and 0 gives "0
     * seconds". Only English adds the plural "s".
     */
    private String duration(long seconds) {
        long[] units = {86_400, 3_600, 60, 1};
        String[] chinese = {"天", "小时", "分钟", "秒"};
        String[] english = {"day", "hour", "minute", "second"};
        StringBuilder value = new StringBuilder();
        for (int i = 0; i < units.length; i++) {
            long count = seconds / units[i];
            seconds %= units[i];
            if (count > 0 || i == units.length - 1 && value.length() == 0) {
                if (value.length() > 0) value.append(' ');
                value.append(count).append(' ').append(copy(chinese[i],
                        english[i] + (count == 1 ? "" : "s")));
            }
        }
        return value.toString();
    }

    private String meets(boolean value) {
        return copy(value ? "达门槛" : "未达门槛", value ? "Meets threshold" : "Below threshold");
    }

    /**
     * Any status other than the four listed, including unknown ones, reads as withdrawn.
     */
    private String applicationState(String value) {
        return copy(value.equals("submitted") ? "待预审"
                        : value.equals("reviewing") ? "预审中"
                        : value.equals("needs-info") ? "需要补充说明"
                        : value.equals("observed") ? "已记录门槛判断" : "已撤回",
                value.equals("submitted") ? "Awaiting review"
                        : value.equals("reviewing") ? "In review"
                        : value.equals("needs-info") ? "More information requested"
                        : value.equals("observed") ? "Threshold assessment recorded" : "Withdrawn");
    }

    /**
     * Any status other than "submitted" or "reviewing" reads as resolved.
     */
    private String ticketState(String value) {
        return copy(value.equals("submitted") ? "待处理"
                        : value.equals("reviewing") ? "处理中" : "已处理",
                value.equals("submitted") ? "Submitted"
                        : value.equals("reviewing") ? "In progress" : "Resolved");
    }

    /**
     * Any state other than "normal" or "degraded" reads as a disruption.
     */
    private String serviceName(String value) {
        return copy(value.equals("normal") ? "服务正常"
                        : value.equals("degraded") ? "部分服务异常" : "服务中断",
                value.equals("normal") ? "Operational"
                        : value.equals("degraded") ? "Degraded performance" : "Service disruption");
    }

    /**
     * Tickets linked to a qualification application show the application label instead of their
     * topic.
     */
    private String topicName(NativeSupportData.Ticket ticket) {
        return ticket.qualification.isEmpty() ? topicName(ticket.topic)
                : copy("大宗资格申请", "Block trading application");
    }

    /**
     * Any topic other than the four listed reads as "something else".
     */
    private String topicName(String topic) {
        return copy(topic.equals("account") ? "账户与登录"
                        : topic.equals("order") ? "订单与交付"
                        : topic.equals("credits") ? "积分与消息"
                        : topic.equals("block-trading-access") ? "大宗交易资格咨询" : "其他问题",
                topic.equals("account") ? "Account and sign-in"
                        : topic.equals("order") ? "Orders and delivery"
                        : topic.equals("credits") ? "Credits and messaging"
                        : topic.equals("block-trading-access") ? "Block trading inquiry"
                        : "Something else");
    }

    /**
     * Unknown reasons fall back to the general follow-up message.
     */
    private String followUp(String value) {
        return copy(value.equals("settlement-method") ? "资金沉淀口径需进一步说明。"
                        : value.equals("valuation-method") ? "金额估值口径需进一步说明。"
                        : "客服需要进一步沟通。",
                value.equals("settlement-method")
                        ? "The holding-period method needs clarification."
                        : value.equals("valuation-method")
                        ? "The funds valuation method needs clarification."
                        : "Support needs to follow up.");
    }

    /**
     * The block page and page "C55" are checked before the view names, so they win whatever their
     * view is; an unknown view gets the general help title.
     */
    private String title() {
        String chinese = blockPage() ? "大宗交易" : route.page.equals("C55") ? "服务状态"
                : route.view.equals("block-qualification") ? "大宗资格申请"
                : route.view.equals("block-qualification-apply") ? "申请大宗资格"
                : route.view.equals("block-qualification-detail") ? "资格申请详情"
                : route.view.equals("tickets") ? "我的工单"
                : route.view.equals("new-ticket") ? "提交工单"
                : route.view.equals("ticket-detail") ? "工单详情"
                : route.view.equals("block-trading-support") ? "大宗交易资格咨询"
                : "帮助与客服";
        String english = blockPage() ? "Block trading" : route.page.equals("C55") ? "Service status"
                : route.view.equals("block-qualification") ? "Block trading qualification"
                : route.view.equals("block-qualification-apply") ? "Apply for block trading qualification"
                : route.view.equals("block-qualification-detail") ? "Qualification application details"
                : route.view.equals("tickets") ? "My support tickets"
                : route.view.equals("new-ticket") ? "Submit a support ticket"
                : route.view.equals("ticket-detail") ? "Ticket details"
                : route.view.equals("block-trading-support") ? "Block trading inquiry"
                : "Help & support";
        return copy(chinese, english);
    }
}
