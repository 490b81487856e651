/*
 * Shows a provider verification screen that loads either the signed-in account's certification
 * status or one finished application's review result, and lets the user submit an application for
 * a verification level. Reads run on one single-thread executor and submissions on another. Each
 * posts back to the UI thread, where a generation counter and the current cookie decide whether
 * the result still applies. Account-bound data lives in a Memory object that can outlive the
 * screen. It is reset whenever account, session or cookie differ, and an unconfirmed Attempt keeps
 * its request ID for retries. The host drives the lifecycle through activate, refresh, pause,
 * close and the return callbacks, and receives scroll, focus and navigation actions through
 * Listener.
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
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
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

final class NativeVerificationScreen extends FrameLayout implements NativePrimaryPanel {
    /**
     * state receives the scroll and focus snapshot built by stateDetail. returned receives the
     * same snapshot plus an "action" key naming the navigation the user asked for.
     */
    interface Listener {
        void state(JSONObject detail);
        void returned(JSONObject detail);
    }

    /**
     * Holds account-bound state that the host can keep via retain and pass to a later screen. bind
     * clears every field when it sees a different account, session or cookie. changed is the
     * callback of the screen that last registered, used when a submission result arrives but the
     * submitting screen cannot show it.
     */
    static final class Memory {
        private String account = "";
        private String session = "";
        private String cookie = "";
        /**
         * Level selected for the next application. normalizeChoice replaces it with the
         * certification's default when the loaded status no longer allows it.
         */
        private String choice = "";
        /**
         * Footer text left by the last submission result, replayed by memoryUpdated and by a clean
         * load.
         */
        private String notice = "";
        private NativeVerificationData.Certification current;
        /**
         * Finished review results keyed by application id, filled by load when the route names an
         * application.
         */
        private final Map<String, NativeVerificationData.Application> applications = new LinkedHashMap<>();
        /**
         * Submission in progress or not yet confirmed. While non-null it blocks begin, disables
         * the body, shows the retry control and keeps the backdrop opaque.
         */
        private Attempt attempt;
        private Runnable changed;

        /**
         * All three values must be equal. A null actor never matches, so bind and the submit
         * callback treat it as a different owner.
         */
        private boolean matches(NativeContactScreen.Identity actor) {
            return actor != null && account.equals(actor.account)
                    && session.equals(actor.session) && cookie.equals(actor.cookie);
        }

        private void clear() {
            account = session = cookie = choice = notice = "";
            current = null;
            applications.clear();
            attempt = null;
        }

        /**
         * Wipes state only on a change. Rebinding the same identity keeps choice, notice and a
         * pending attempt, so a reload after a submission does not lose them.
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
     * One application submission. The JSON body is built once with a random requestId, so "Retry
     * the same application" resends the identical body and id. busy is true from submit until the
     * result reaches the UI thread, and unknown records that the last outcome could not be
     * settled.
     */
    private static final class Attempt {
        final String id;
        final String level;
        final NativeContactScreen.Identity owner;
        final String body;
        volatile boolean busy;
        volatile boolean unknown;

        Attempt(String level, NativeContactScreen.Identity owner) throws JSONException {
            this.level = level;
            this.owner = owner;
            this.id = UUID.randomUUID().toString();
            this.body = new JSONObject()
                    .put("level", level)
                    .put("requestId", id)
                    .toString();
        }
    }

    /**
     * Carries the HTTP status and the server's "code" field, which is empty when absent. The catch
     * blocks turn an empty code into "http_<status>", e.g. a 404 with no code becomes "http_404".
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
    final NativeVerificationRoute route;
    private final Listener listener;
    private final Typeface font;
    private final int background;
    private final int strong;
    private final int muted;
    private final int line;
    private final int positive;
    private final int warning;
    private final int negative;
    /**
     * Accent shared by strong buttons, radio marks, the advanced badge and the check drawn on the
     * basic badge.
     */
    private final int yellow = Color.rgb(252, 213, 53);
    private final LinearLayout page;
    private final LinearLayout head;
    private final ScrollView scroll;
    private final LinearLayout body;
    private final LinearLayout footer;
    private final TextView feedback;
    private final TextView retry;
    /**
     * Bound controls keyed by their bind key, so restorePosition can move focus to the saved key.
     * paint drops every entry except the header's "back" and "retry".
     */
    private final Map<String, View> controls = new LinkedHashMap<>();
    /**
     * Reads and writes use separate single-thread queues, so a submission never waits behind a
     * read. close interrupts reads with shutdownNow but lets a queued write finish via shutdown.
     */
    private final ExecutorService reads = Executors.newSingleThreadExecutor();
    private final ExecutorService writes = Executors.newSingleThreadExecutor();
    /**
     * Open read connections only, since json registers a connection only when required is false.
     * pause, close, awaitReturn and submit disconnect them to abort reads in flight.
     */
    private final Set<HttpURLConnection> reading = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private final Memory memory;
    private NativeContactScreen.Identity actor;
    private NativeVerificationData.State restore;
    private boolean backPending;
    /**
     * Bumped whenever pending load results must be ignored. Each load captures its own value, and
     * its UI callback drops the result when the numbers differ.
     */
    private int generation;
    private boolean loading;
    private boolean active;
    private volatile boolean closed;
    /**
     * Set by backgroundRefreshed. Together with safeScope and no pending attempt, it makes the
     * screen transparent and enables swipe-back in DragPage.
     */
    private boolean backgroundReady;
    /**
     * True from finishReturn onward, so action ignores further navigation while the slide-out
     * runs.
     */
    private boolean settling;
    private String problem = "";
    private boolean returning;
    private boolean restoring;
    /**
     * Current scroll position in dp, published as "scroll". restoreOffset is the dp position to
     * reapply once after a matching restore.
     */
    private double offset;
    private double restoreOffset;
    private String focus = "";
    /**
     * Cookie seen at the last successful load. For a signed-out guest, safeScope compares against
     * it instead of an actor.
     */
    private String verifiedCookie = "";
    private boolean foreground = true;
    private boolean guestVerified;
    /**
     * Easing curve shared by the slide-out in finishReturn and the snap-back in DragPage.
     */
    private final PathInterpolator easing = new PathInterpolator(0.22f, 0.74f, 0.24f, 1f);
    /**
     * Kept as fields so removeCallbacks and the identity check in close compare against the same
     * Runnable instance.
     */
    private final Runnable stateNotice = this::publishState;
    private final Runnable memoryChanged = this::memoryUpdated;

    /**
     * Builds the header, scrolling body and footer. Nothing is fetched until activate.
     */
    NativeVerificationScreen(Activity activity, Uri origin, NativeVerificationRoute route,
            NativeVerificationData.State restore, Memory memory, Listener listener) {
        super(activity);
        this.activity = activity;
        this.origin = origin;
        this.route = route;
        this.restore = restore;
        this.listener = listener;
        // A retained Memory is reused as is. From here on its changed callback points at this
        // screen, and close unregisters the callback only if it is still this screen's.
        this.memory = memory == null ? new Memory() : memory;
        this.memory.changed = memoryChanged;
        // Framework view-state saving is off. Position restore goes through the restore argument
        // and Listener.state instead.
        setSaveEnabled(false);
        font = Typeface.createFromAsset(activity.getAssets(), "InterVariable.ttf");
        // Two palettes chosen by route.light. In the layout params below, -1 is MATCH_PARENT and
        // -2 is WRAP_CONTENT.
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
        addView(page, new LayoutParams(-1, -1));

        head = row();
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setMinimumHeight(dp(52));
        head.setPadding(dp(8), dp(3), dp(16), dp(3));
        page.addView(head, new LinearLayout.LayoutParams(-1, -2));
        FrameLayout backWrap = new FrameLayout(activity);
        backWrap.addView(icon("no1_thread_main_back", strong),
                new FrameLayout.LayoutParams(dp(20), dp(20), Gravity.CENTER));
        bind(backWrap, "back", copy("返回", "Back"), this::backAction);
        head.addView(backWrap, new LinearLayout.LayoutParams(dp(44), dp(44)));
        TextView heading = text(copy("服务商认证", "Provider verification"), 17, 700, strong, 23);
        if (Build.VERSION.SDK_INT >= 28) heading.setAccessibilityHeading(true);
        head.addView(heading, new LinearLayout.LayoutParams(0, -2, 1));
        TextView refresh = button(copy("刷新", "Refresh"), false);
        // The header refresh is bound under the key "retry", which is one of the two keys paint
        // keeps in controls.
        bind(refresh, "retry", copy("刷新认证状态", "Refresh verification status"), this::load);
        head.addView(refresh, new LinearLayout.LayoutParams(-2, dp(44)));

        scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        body = column();
        body.setPadding(dp(16), dp(18), dp(16), dp(24));
        scroll.addView(body, new FrameLayout.LayoutParams(-1, -2));
        page.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        // Converts the pixel offset to dp, e.g. y 300 at density 2 gives 150.0. It then debounces
        // publishState by 120 ms so a fling reports once. It is skipped while restoring, so the
        // programmatic scroll does not overwrite the target.
        scroll.setOnScrollChangeListener((view, x, y, oldX, oldY) -> {
            if (restoring) return;
            offset = y / (double) getResources().getDisplayMetrics().density;
            removeCallbacks(stateNotice);
            postDelayed(stateNotice, 120);
        });
        // A finger down cancels any pending position restore, so the user's own scroll wins. While
        // returning, touches are consumed and the body cannot scroll.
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
        // Polite live region so screen readers announce each notice without interrupting.
        feedback.setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE);
        footer.addView(feedback, new LinearLayout.LayoutParams(-1, -2));
        retry = button(copy("重试", "Retry"), false);
        retry.setOnClickListener(view -> load());
        footer.addView(retry, new LinearLayout.LayoutParams(-1, -2));
        page.addView(footer, new LinearLayout.LayoutParams(-1, -2));

        notice(copy("正在读取认证状态…", "Loading verification status…"), false);
    }

    /**
     * Runs through Memory.changed when a submission finishes but the submitting screen cannot show
     * it, so the screen that now owns the Memory repaints. It still does nothing unless active, in
     * the foreground and not returning.
     */
    private void memoryUpdated() {
        if (closed || !active || !foreground || returning) return;
        paint();
        notice(memory.notice, false);
    }

    /**
     * Gives the host the account-bound state so a later screen can be constructed with it.
     */
    public Memory retain() {
        return memory;
    }

    /**
     * Only the first call starts loading; later calls are no-ops.
     */
    @Override
    public void activate() {
        if (closed || active) return;
        active = true;
        load();
    }

    /**
     * Marks the screen foreground again and reloads. It skips the reload while a submission is
     * busy, because load would be rejected anyway.
     */
    @Override
    public void refresh() {
        foreground = true;
        if (closed || !active || returning || busy()) return;
        load();
    }

    /**
     * Bumps generation so in-flight load results are dropped, and clears loading so the next
     * refresh can start a new read. It snaps the page back, turns the backdrop opaque, aborts
     * reads and reports the final position.
     */
    @Override
    public void pause() {
        foreground = false;
        generation++;
        loading = false;
        backgroundReady = false;
        page.animate().cancel();
        page.setTranslationX(0);
        setBackgroundColor(background);
        for (HttpURLConnection connection : reading) connection.disconnect();
        publishState();
    }

    /**
     * Idempotent. Reads are disconnected and interrupted while writes may finish. A finished
     * submission still updates Memory, because the submit callback writes Memory before it checks
     * closed.
     */
    @Override
    public void close() {
        if (closed) return;
        closed = true;
        generation++;
        removeCallbacks(stateNotice);
        page.animate().cancel();
        animate().cancel();
        for (HttpURLConnection connection : reading) connection.disconnect();
        reads.shutdownNow();
        writes.shutdown();
        if (memory.changed == memoryChanged) memory.changed = null;
        actor = null;
        restore = null;
    }

    @Override
    public void fontScaleChanged() {
        NativeAccountScreen.refreshTextMetrics(this);
        reflow();
    }

    /**
     * Captures the scroll position before relayout and reapplies it after, since a text size
     * change can move the content under the same offset.
     */
    @Override
    public void reflow() {
        int y = scroll.getScrollY();
        page.requestLayout();
        post(() -> {
            if (!closed) scroll.scrollTo(0, y);
        });
    }

    /**
     * Always consumes back; backAction decides what it means.
     */
    @Override
    public boolean back() {
        backAction();
        return true;
    }

    /**
     * While a submission is busy, back is recorded in backPending and performed by submit's
     * callback after a successful result. While returning, back maps to "refresh", the same action
     * as the Cancel button.
     */
    private void backAction() {
        if (busy()) {
            backPending = true;
            notice(copy("正在提交，请等待本次结果。", "Submitting. Wait for this result before leaving."), false);
        } else {
            action(returning ? "refresh" : "back");
        }
    }

    /**
     * The host is preparing the next page. This aborts reads, disables header and body, and turns
     * the footer retry into a Cancel that sends "refresh".
     */
    @Override
    public void awaitReturn(String reason) {
        returning = true;
        generation++;
        loading = false;
        for (HttpURLConnection connection : reading) connection.disconnect();
        enabled(body, false);
        enabled(head, false);
        notice(copy("正在准备页面…", "Preparing page…"), false);
        // Must come after notice, because notice resets the retry listener to load.
        retry.setText(copy("取消", "Cancel"));
        retry.setVisibility(VISIBLE);
        retry.setOnClickListener(view -> action("refresh"));
    }

    /**
     * The return did not happen, so the screen goes back to normal and reloads. The body is not
     * re-enabled here because paint rebuilds it from fresh views.
     */
    @Override
    public void returnKept() {
        if (closed) return;
        settling = false;
        returning = false;
        backgroundReady = false;
        setTranslationX(0);
        page.setTranslationX(0);
        setBackgroundColor(background);
        enabled(head, true);
        retry.setText(copy("重试", "Retry"));
        paint();
        load();
    }

    /**
     * Shows the failure and lets the footer retry run the host's action rather than a reload. The
     * listener is set after notice, which would otherwise reset it to load.
     */
    @Override
    public void returnFailed(Runnable retryAction) {
        if (closed) return;
        settling = false;
        returning = false;
        enabled(head, true);
        retry.setText(copy("重试", "Retry"));
        paint();
        notice(copy("暂时无法打开，请重试。", "Could not open this page. Retry."), true);
        retry.setOnClickListener(view -> retryAction.run());
    }

    /**
     * Moves the page's drag offset onto the whole screen so the slide continues from the finger's
     * position, e.g. a page dragged 120 px puts the screen at 120 px. It then slides out left when
     * discarding and right otherwise. With animators off the duration is 0, so complete still
     * runs.
     */
    @Override
    public void finishReturn(boolean discard, Runnable complete) {
        settling = true;
        page.animate().cancel();
        setTranslationX(getTranslationX() + page.getTranslationX());
        page.setTranslationX(0);
        animate().translationX(discard ? -getWidth() : getWidth())
                .setDuration(ValueAnimator.areAnimatorsEnabled() ? 220 : 0)
                .setInterpolator(easing).withEndAction(complete).start();
    }

    /**
     * The host reports something ready behind this screen. This is ignored while paused or
     * returning.
     */
    public void backgroundRefreshed() {
        if (closed || !foreground || returning) return;
        backgroundReady = true;
        refreshBackdrop();
    }

    /**
     * True only while the cookie still belongs to the loaded account, or for a verified guest,
     * still equals the cookie seen at that check. Both transparency and swipe-back require it.
     */
    private boolean safeScope() {
        return actor != null && actor.cookie.equals(cookie())
                || guestVerified && verifiedCookie.equals(cookie());
    }

    private void refreshBackdrop() {
        setBackgroundColor(backgroundReady && safeScope() && memory.attempt == null ? Color.TRANSPARENT : background);
    }

    /**
     * Busy means a submission request is in flight. An unconfirmed but idle attempt is not busy,
     * so its retry control stays usable.
     */
    private boolean busy() {
        return memory.attempt != null && memory.attempt.busy;
    }

    /**
     * Any of the guards skips the load. loading prevents overlapping reads, and serial ties the
     * result to this request.
     */
    private void load() {
        if (closed || returning || !active || !foreground || loading || busy()) return;
        loading = true;
        int serial = ++generation;
        String cookie = cookie();
        // If the cookie changed since the account was loaded, private data is dropped before the
        // loading notice appears.
        if (actor != null && !actor.cookie.equals(cookie)) clearPrivate();
        notice(copy(route.applicationId.isEmpty()
                ? "正在读取认证状态…" : "正在读取审核结果…",
                route.applicationId.isEmpty()
                ? "Loading verification status…" : "Loading the review result…"), false);
        reads.execute(() -> {
            String error = "";
            NativeContactScreen.Identity value = null;
            NativeVerificationData.Certification loadedCurrent = null;
            NativeVerificationData.Application loadedApplication = null;
            try {
                // Session check first. An empty account means signed out, and then no provider
                // request is made.
                value = identity(cookie, false);
                if (!value.account.isEmpty()) {
                    if (route.applicationId.isEmpty()) {
                        loadedCurrent = NativeVerificationData.Certification.parse(
                                json("/api/ops/providers/self", "GET", value, null, false),
                                value.account);
                    } else {
                        // The application page reads one record by id instead of the account's
                        // current status.
                        JSONObject response = json("/api/ops/providers/applications/" + route.applicationId,
                                "GET", value, null, false);
                        // Only finished reviews can be shown on the result page.
                        if (!response.getJSONObject("application").getString("status")
                                .matches("approved|rejected")) {
                            throw new Failure(404, "missing_application");
                        }
                        loadedApplication = NativeVerificationData.Application.parse(
                                response, value.account, route.applicationId);
                    }
                }
                // Re-checks the session after the data read, so data is not shown for a session
                // that changed midway. A different cookie or identity becomes a 401.
                verify(value, false);
            } catch (Failure exception) {
                error = exception.code.isEmpty() ? "http_" + exception.status : exception.code;
                if (exception.status == 401 || exception.status == 403) {
                    value = null;
                }
            } catch (IOException | JSONException exception) {
                // Network or parse errors become "unavailable", which errorMessage maps to the
                // generic loading message.
                error = "unavailable";
            }
            NativeContactScreen.Identity loadedValue = value;
            String loadedError = error;
            NativeVerificationData.Certification current = loadedCurrent;
            NativeVerificationData.Application application = loadedApplication;
            post(() -> {
                // The result is dropped if the screen closed, started returning, paused or began a
                // newer load.
                if (closed || returning || !foreground || serial != generation) return;
                loading = false;
                // The cookie changed while the read was in flight, so the read restarts with the
                // new cookie instead of showing the old result.
                if (!cookie.equals(cookie())) {
                    load();
                    return;
                }
                // No identity means a sign-in problem or an error before the session was known.
                // The footer retry is shown for every such problem except sign-in.
                if (loadedValue == null) {
                    clearPrivate();
                    problem = loadedError.matches("sign_in_required|http_401|http_403|forbidden")
                            ? "sign_in_required" : loadedError;
                    paint();
                    notice(errorMessage(problem), !problem.equals("sign_in_required"));
                    return;
                }
                // Signed-out guest. clearPrivate resets backgroundReady, so ready keeps it only
                // when no account was shown and the guest cookie is unchanged. For example, a
                // former account on screen gives false.
                if (loadedValue.account.isEmpty()) {
                    boolean ready = actor == null
                            && (verifiedCookie.isEmpty() || verifiedCookie.equals(cookie)) && backgroundReady;
                    clearPrivate();
                    guestVerified = true;
                    verifiedCookie = cookie;
                    backgroundReady = ready;
                    problem = "signed_out";
                    paint();
                    refreshBackdrop();
                    notice("", false);
                    publishState();
                    return;
                }
                // The same account keeps its scroll and focus. A different account resets them and
                // the backdrop.
                boolean sameActor = actor != null && actor.same(loadedValue);
                if (actor != null && !sameActor) backgroundReady = false;
                memory.bind(loadedValue);
                actor = loadedValue;
                guestVerified = false;
                verifiedCookie = cookie;
                if (!sameActor) {
                    offset = 0;
                    focus = "";
                }
                // A restore is used at most once. It applies only when it belongs to this actor
                // and is discarded either way.
                if (restore != null) {
                    if (restore.matches(actor)) {
                        focus = restore.focus;
                        restoreOffset = restore.scroll;
                        restoring = true;
                    }
                    restore = null;
                }
                problem = loadedError;
                // New data is stored only on a clean load. With an error, paint shows the problem
                // and earlier Memory data stays untouched.
                if (problem.isEmpty()) {
                    if (current != null) {
                        memory.current = current;
                        normalizeChoice();
                    }
                    if (application != null) memory.applications.put(application.id, application);
                }
                paint();
                refreshBackdrop();
                restorePosition();
                // The footer retry is shown for any error except missing_application, which a
                // reload would not change.
                notice(problem.isEmpty() ? memory.notice : errorMessage(problem),
                        !problem.isEmpty() && !problem.equals("missing_application"));
                publishState();
            });
        });
    }

    /**
     * Fetches the session with a cookie-only identity. It throws 503 providers_unavailable unless
     * the "features" array contains "providers". The parsed identity may have an empty account for
     * a signed-out cookie.
     */
    private NativeContactScreen.Identity identity(String cookie, boolean required)
            throws IOException, JSONException {
        JSONObject value = json("/api/ops/session", "GET",
                new NativeContactScreen.Identity("", "", cookie, false), null, required);
        NativeContactScreen.Identity result = NativeContactScreen.Identity.parse(value, cookie);
        JSONArray features = value.getJSONArray("features");
        boolean ready = false;
        for (int i = 0; i < features.length(); i++) ready |= "providers".equals(features.get(i));
        if (!ready) throw new Failure(503, "providers_unavailable");
        return result;
    }

    private void verify(NativeContactScreen.Identity value, boolean required)
            throws IOException, JSONException {
        if (!value.cookie.equals(cookie()) || !value.same(identity(value.cookie, required))) {
            throw new Failure(401, "sign_in_required");
        }
    }

    /**
     * Drops everything tied to the previous account, including Memory and any pending attempt, and
     * turns the backdrop opaque.
     */
    private void clearPrivate() {
        actor = null;
        memory.clear();
        restore = null;
        restoring = false;
        offset = 0;
        focus = "";
        verifiedCookie = "";
        backgroundReady = false;
        guestVerified = false;
        setBackgroundColor(background);
    }

    private void normalizeChoice() {
        if (memory.current != null && !memory.current.allows(memory.choice)) {
            memory.choice = memory.current.defaultChoice();
        }
    }

    /**
     * Starts a submission only on the current-status page, after a clean load, for an allowed
     * choice, with Memory bound to this actor and no attempt already pending.
     */
    private void begin() {
        if (actor == null || closed || returning || memory.attempt != null || !route.applicationId.isEmpty()
                || loading || !problem.isEmpty() || memory.current == null
                || !memory.current.allows(memory.choice) || !memory.matches(actor)) return;
        try {
            Attempt attempt = new Attempt(memory.choice, actor);
            memory.attempt = attempt;
            submit(attempt);
        } catch (JSONException exception) {
            // Turned into an unchecked exception so the click handler need not declare
            // JSONException.
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Used for the first send and for retries of the same attempt. It aborts reads and bumps
     * generation, so no load result lands while the submission runs.
     */
    private void submit(Attempt attempt) {
        if (closed || returning || attempt == null || attempt.busy
                || actor == null || !actor.same(attempt.owner)
                || !memory.matches(attempt.owner)) return;
        generation++;
        loading = false;
        for (HttpURLConnection connection : reading) connection.disconnect();
        attempt.busy = true;
        backPending = false;
        paint();
        refreshBackdrop();
        notice(copy("正在提交…", "Submitting…"), false);
        writes.execute(() -> {
            String error = "";
            boolean settled = true;
            boolean unauthorized = false;
            boolean posted = false;
            boolean confirmed = false;
            boolean staleCurrent = false;
            NativeVerificationData.Certification accepted = null;
            try {
                // posted is set before the POST, so any failure after this point may have reached
                // the server.
                verify(attempt.owner, true);
                posted = true;
                JSONObject response = json("/api/ops/providers/applications", "POST",
                        attempt.owner, attempt.body, true);
                NativeVerificationData.Certification receipt = NativeVerificationData.Certification.parse(
                        response, attempt.owner.account);
                accepted = receipt;
                // The receipt must show a pending application of the requested level. Anything
                // else is treated as an unreadable reply.
                if (receipt.application == null || !receipt.application.level.equals(attempt.level)
                        || !receipt.application.status.equals("pending")) {
                    throw new JSONException("Wrong application receipt");
                }
                // Re-verified after the POST; from here on the submission counts as confirmed.
                verify(attempt.owner, true);
                confirmed = true;
                // The receipt stands when the follow-up read fails for any reason but a lost session.
                try {
                    NativeVerificationData.Certification fresh = NativeVerificationData.Certification.parse(
                            json("/api/ops/providers/self", "GET", attempt.owner, null, true),
                            attempt.owner.account);
                    verify(attempt.owner, true);
                    accepted = fresh;
                } catch (Failure exception) {
                    if (exception.status == 401 || exception.status == 403) throw exception;
                    staleCurrent = true;
                } catch (IOException | JSONException exception) {
                    staleCurrent = true;
                }
            } catch (Failure exception) {
                error = exception.code.isEmpty() ? "http_" + exception.status : exception.code;
                unauthorized = exception.status == 401 || exception.status == 403;
                // Worked cases: a failure before the POST settles, and a failure after
                // confirmation settles. After posting with no receipt, a 4xx such as 409 settles,
                // but 408, 429 and 5xx do not, so the attempt is kept for a retry with the same
                // requestId.
                settled = confirmed || !posted
                        || accepted == null && exception.status >= 400
                        && exception.status < 500 && exception.status != 408 && exception.status != 429;
            } catch (IOException | JSONException exception) {
                // An I/O or parse failure after posting leaves the outcome unknown, and the
                // attempt is kept.
                error = "unknown_result";
                settled = !posted;
            }
            String loadedError = error;
            boolean done = settled;
            boolean sessionLost = unauthorized;
            NativeVerificationData.Certification acceptedRecord = accepted;
            boolean unknown = staleCurrent;
            activity.runOnUiThread(() -> {
                attempt.busy = false;
                attempt.unknown = !done;
                // Memory was rebound to another identity meanwhile, so this result no longer
                // belongs to it.
                if (!memory.matches(attempt.owner)) return;
                // Memory is cleared even when the screen is closed, so a retained Memory never
                // keeps a lost session's data.
                if (sessionLost || !attempt.owner.cookie.equals(cookie())) {
                    memory.clear();
                    if (!closed) {
                        clearPrivate();
                        paint();
                        notice(errorMessage("sign_in_required"), false);
                    }
                    return;
                }
                // Settled attempts are removed. Unsettled ones stay, and paint shows "Retry the
                // same application".
                if (done) memory.attempt = null;
                if (loadedError.isEmpty() && acceptedRecord != null) {
                    memory.current = acceptedRecord;
                    normalizeChoice();
                    memory.notice = copy(
                            unknown ? "已提交认证申请，请刷新查看最新审核状态。" : "已提交认证申请。",
                            unknown ? "Application submitted. Refresh to check the latest review status."
                                    : "Application submitted.");
                } else {
                    memory.notice = done ? errorMessage(loadedError)
                            : copy("暂未确认提交结果，可重试同一申请。",
                            "Submission could not be confirmed. Retry the same application.");
                }
                // When this screen cannot show the result, the Memory's registered screen is told
                // instead.
                if (closed || actor == null || !actor.same(attempt.owner)
                        || !foreground || returning) {
                    if (memory.changed != null) memory.changed.run();
                    return;
                }
                problem = "";
                paint();
                refreshBackdrop();
                notice(memory.notice, false);
                // A deferred back is performed only after a successful submission.
                if (loadedError.isEmpty() && backPending) {
                    backPending = false;
                    action("back");
                    return;
                }
                backPending = false;
                publishState();
                // These answers mean the server already has a conflicting state, so a reload shows
                // it.
                if (done && loadedError.matches("application_pending|already_approved|http_409")) {
                    load();
                }
            });
        });
    }

    /**
     * Rebuilds the whole body from the current state while keeping the scroll offset. The branches
     * are: no actor shows sign-in or unavailable, a problem shows an error, the application route
     * shows a result, and otherwise the current status shows.
     */
    private void paint() {
        if (closed || returning) return;
        int y = scroll.getScrollY();
        body.removeAllViews();
        for (String key : new ArrayList<>(controls.keySet())) {
            if (!key.equals("back") && !key.equals("retry")) controls.remove(key);
        }
        if (actor == null) {
            if (problem.equals("providers_unavailable")) {
                note(copy("服务商认证暂未开放。", "Provider verification is currently unavailable."));
            } else {
                note(copy(route.applicationId.isEmpty()
                        ? "登录后可以提交认证并查看审核结果。"
                        : "登录后查看认证结果。",
                        route.applicationId.isEmpty()
                        ? "Sign in to apply and check the review outcome."
                        : "Sign in to view the verification result."));
                control(copy("登录认证账户", "Sign in for verification"), "sign-in", true,
                        () -> action("sign-in"));
            }
        } else if (!problem.isEmpty()) {
            note(errorMessage(problem));
            if (!problem.equals("missing_application")) {
                control(copy("重试", "Retry"), "retry", true, this::load);
            }
        } else if (!route.applicationId.isEmpty()) {
            paintResult();
        } else {
            paintCurrent();
        }
        // Disables what was drawn so far. The retry control added next is a new view and so stays
        // enabled, unless a request is busy, which disables the body again.
        if (memory.attempt != null) {
            enabled(body, false);
            note(copy("原申请结果尚未确认，原请求号已保留。",
                    "The original application result is not confirmed. Its request ID is retained."));
            control(copy("重试同一申请", "Retry the same application"), "submit", true,
                    () -> submit(memory.attempt));
            if (busy()) enabled(body, false);
        }
        // Posted so it runs after the new layout. It is skipped while restoring, so
        // restorePosition sets the final position.
        scroll.post(() -> {
            if (!closed && !restoring) scroll.scrollTo(0, y);
        });
    }

    /**
     * Until current status is loaded only a loading note shows, e.g. while an application result
     * page is redirected here.
     */
    private void paintCurrent() {
        NativeVerificationData.Certification current = memory.current;
        if (current == null) {
            note(copy("正在读取认证状态…", "Loading verification status…"));
            return;
        }
        normalizeChoice();
        LinearLayout hero = row();
        hero.setGravity(Gravity.TOP);
        LinearLayout copyBlock = column();
        add(copyBlock, text(copy("当前认证", "Current verification"), 12, 560, muted, 17), 0);
        TextView title = text(levelName(current.approved), 25, 720, strong, 30);
        if (Build.VERSION.SDK_INT >= 28) title.setAccessibilityHeading(true);
        title.setFocusable(true);
        add(copyBlock, title, 5);
        add(copyBlock, text(copy("认证等级与当前账号关联，店铺公开由独立流程审核。",
                "Verification belongs to this account. Shop publication is reviewed separately."),
                13, 400, muted, 20), 5);
        hero.addView(copyBlock, new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout.LayoutParams heroIcon = new LinearLayout.LayoutParams(dp(46), dp(48));
        heroIcon.setMarginStart(dp(12));
        hero.addView(badge(current.approved.isEmpty() ? "neutral" : current.approved, 32), heroIcon);
        add(body, hero, 4);

        NativeVerificationData.Application application = current.application;
        // A status row appears only for a pending or rejected application; an approval shows
        // through the title and badge.
        if (application != null && (application.status.equals("pending")
                || application.status.equals("rejected"))) {
            divider();
            LinearLayout status = row();
            status.addView(text(levelName(application.level), 13, 620, strong, 20),
                    new LinearLayout.LayoutParams(0, -2, 1));
            TextView state = text(copy(application.status.equals("pending") ? "审核中" : "未通过",
                    application.status.equals("pending") ? "Under review" : "Declined"), 13, 500,
                    application.status.equals("pending") ? warning : negative, 20);
            LinearLayout.LayoutParams stateParams = new LinearLayout.LayoutParams(0, -2, 1);
            stateParams.setMarginStart(dp(12));
            status.addView(state, stateParams);
            add(body, status, 10);
        }
        if (application != null) {
            reference(application.id);
            if (!application.reason.isEmpty()) note(copy("审核意见 ", "Review note ") + application.reason);
        }
        divider();
        TextView levelTitle = text(copy("认证等级", "Verification levels"), 16, 680, strong, 22);
        if (Build.VERSION.SDK_INT >= 28) levelTitle.setAccessibilityHeading(true);
        add(body, levelTitle, 18);
        // Always exactly two level rows, in this order.
        for (String level : new String[]{"basic", "advanced"}) levelOption(current, level);
        // The submit button needs a choice and no pending attempt.
        if (!memory.choice.isEmpty() && memory.attempt == null) {
            control(copy("提交认证申请", "Submit application"), "submit", true, this::begin);
        }
        control(copy("刷新审核状态", "Refresh review status"), "refresh-status", false, this::load);
        note(copy("材料要求和升级条件待确认。", "Required materials and upgrade criteria are pending."));
        // The workspace link appears when any level is approved.
        if (!current.approved.isEmpty()) {
            control(copy("进入店主工作台", "Open seller workspace"), "workspace", true,
                    () -> action("open-workspace"));
        }
    }

    /**
     * One level row. Only levels the certification allows are tappable, and they read as radio
     * buttons with their checked state.
     */
    private void levelOption(NativeVerificationData.Certification current, String level) {
        String phase = current.phase(level);
        boolean selectable = current.allows(level);
        LinearLayout option = row();
        option.setGravity(Gravity.CENTER_VERTICAL);
        option.setPadding(dp(2), dp(8), dp(2), dp(8));
        option.setMinimumHeight(dp(62));
        TextView number = text(level.equals("basic") ? "01" : "02", 12, 600,
                selectable && memory.choice.equals(level) ? strong : muted, 18);
        number.setGravity(Gravity.CENTER);
        option.addView(number, new LinearLayout.LayoutParams(dp(26), -2));
        LinearLayout copyBlock = column();
        LinearLayout line = row();
        line.addView(text(levelName(level), 15, 650, strong, 21),
                new LinearLayout.LayoutParams(0, -2, 1));
        if (phase.equals("approved")) {
            line.addView(badge(level, 16), new LinearLayout.LayoutParams(dp(31), dp(24)));
        }
        copyBlock.addView(line, new LinearLayout.LayoutParams(-1, -2));
        String status = phaseLabel(phase);
        add(copyBlock, text(status, 12, 400, phase.equals("approved") ? positive
                : phase.equals("pending") ? warning
                : phase.equals("declined") ? negative : muted, 18), 3);
        LinearLayout.LayoutParams copyParams = new LinearLayout.LayoutParams(0, -2, 1);
        copyParams.setMarginStart(dp(10));
        copyParams.setMarginEnd(dp(10));
        option.addView(copyBlock, copyParams);
        if (selectable) {
            option.addView(new RadioMark(memory.choice.equals(level)), new LinearLayout.LayoutParams(dp(22), dp(22)));
            bind(option, "level:" + level, levelName(level) + ", " + status, () -> {
                // Selection is locked while an attempt exists or a read is running.
                if (memory.attempt != null || loading) return;
                memory.choice = level;
                memory.notice = "";
                paint();
                publishState();
            });
            option.setAccessibilityDelegate(new AccessibilityDelegate() {
                public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    info.setClassName("android.widget.RadioButton");
                    info.setCheckable(true);
                    info.setChecked(memory.choice.equals(level));
                }
            });
        }
        add(body, option, 0);
        divider();
    }

    /**
     * Reads the cached record. load stores only approved or rejected applications, so the title
     * has just those two outcomes.
     */
    private void paintResult() {
        NativeVerificationData.Application application = memory.applications.get(route.applicationId);
        if (application == null) {
            note(copy("正在读取审核结果…", "Loading the review result…"));
            return;
        }
        LinearLayout hero = row();
        hero.setGravity(Gravity.TOP);
        LinearLayout copyBlock = column();
        add(copyBlock, text(levelName(application.level), 12, 560, muted, 17), 0);
        TextView title = text(copy(application.status.equals("approved") ? "认证已通过" : "认证未通过",
                application.status.equals("approved") ? "Verification approved" : "Verification declined"),
                25, 720, strong, 30);
        if (Build.VERSION.SDK_INT >= 28) title.setAccessibilityHeading(true);
        add(copyBlock, title, 5);
        hero.addView(copyBlock, new LinearLayout.LayoutParams(0, -2, 1));
        if (application.status.equals("approved")) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(46), dp(48));
            params.setMarginStart(dp(12));
            hero.addView(badge(application.level, 32), params);
        }
        add(body, hero, 4);
        reference(application.id);
        if (!application.reason.isEmpty()) note(application.reason);
        control(copy("查看当前认证", "View current verification"), "current", true,
                () -> action("open-current"));
    }

    /**
     * Selectable so the user can copy the application ID.
     */
    private void reference(String reference) {
        TextView value = text(copy("申请编号 ", "Application ID ") + reference, 12, 400, muted, 18);
        value.setTextIsSelectable(true);
        add(body, value, 12);
    }

    /**
     * Any value other than the two levels reads as unverified, e.g. the empty approved level of a
     * new account.
     */
    private String levelName(String value) {
        return copy(value.equals("basic") ? "一级认证"
                        : value.equals("advanced") ? "二级认证" : "未认证",
                value.equals("basic") ? "Level 1 verification"
                        : value.equals("advanced") ? "Level 2 verification" : "Unverified");
    }

    /**
     * Phases outside the listed five read as "Available to apply".
     */
    private String phaseLabel(String phase) {
        return copy(phase.equals("approved") ? "已通过"
                        : phase.equals("pending") ? "审核中"
                        : phase.equals("higher") ? "已通过更高等级"
                        : phase.equals("declined") ? "未通过，可重新申请" : phase.equals("waiting") ? "待本次审核结束" : "可申请",
                phase.equals("approved") ? "Approved"
                        : phase.equals("pending") ? "Under review"
                        : phase.equals("higher") ? "Higher level approved"
                        : phase.equals("declined") ? "Declined · You can reapply" : phase.equals("waiting") ? "Wait for current review" : "Available to apply");
    }

    /**
     * The icon is tinted by level. Basic gets a yellow check overlay, and "neutral" omits the
     * numeral. The whole badge is decorative for accessibility.
     */
    private View badge(String level, int size) {
        LinearLayout box = row();
        box.setGravity(Gravity.CENTER);
        FrameLayout image = new FrameLayout(activity);
        image.addView(icon("no1_home_provider", level.equals("advanced") ? yellow
                        : level.equals("basic") ? route.light ? muted : Color.WHITE : strong),
                new FrameLayout.LayoutParams(-1, -1));
        if (level.equals("basic")) {
            image.addView(new View(activity) {
                private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

                @Override
                protected void onDraw(Canvas canvas) {
                    super.onDraw(canvas);
                    canvas.save();
                    // Scales to a 24-unit grid so the check path fits any size, e.g. at 64 px each
                    // unit is about 2.67 px.
                    canvas.scale(getWidth() / 24f, getHeight() / 24f);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeCap(Paint.Cap.ROUND);
                    paint.setStrokeJoin(Paint.Join.ROUND);
                    paint.setStrokeWidth(1.7f);
                    paint.setColor(yellow);
                    Path check = new Path();
                    check.moveTo(9, 12);
                    check.lineTo(11, 14);
                    check.lineTo(15, 10);
                    canvas.drawPath(check, paint);
                    canvas.restore();
                }
            }, new FrameLayout.LayoutParams(-1, -1));
        }
        box.addView(image, new LinearLayout.LayoutParams(dp(size), dp(size)));
        if (!level.equals("neutral")) {
            TextView roman = text(level.equals("basic") ? "I" : "II", 10, 700, muted, 12);
            LinearLayout.LayoutParams romanParams = new LinearLayout.LayoutParams(-2, -2);
            romanParams.setMarginStart(dp(2));
            box.addView(roman, romanParams);
        }
        box.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        return box;
    }

    /**
     * Sends one request and returns the parsed JSON body of a 200. Non-required reads are refused
     * on a closed or paused screen, and any request is refused once the cookie no longer matches.
     * Submissions pass required true so they continue after pause or close.
     */
    private JSONObject json(String path, String method, NativeContactScreen.Identity value,
            String body, boolean required) throws IOException, JSONException {
        if (!required && (closed || !foreground)
                || value != null && !value.cookie.equals(cookie())) {
            throw new Failure(401, "sign_in_required");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(
                origin.toString().replaceAll("/$", "") + path).openConnection();
        // Only reads are registered, so pause and close can disconnect them without cutting a
        // submission.
        if (!required) reading.add(connection);
        try {
            // Redirects are not followed. A 3xx reply without a JSON type ends in IOException
            // below.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(8_000);
            connection.setReadTimeout(12_000);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setRequestProperty("User-Agent", "NO1NativeVerification/1");
            if (value != null) {
                // Account and session headers are sent only for a signed-in identity.
                if (!value.cookie.isEmpty()) connection.setRequestProperty("Cookie", value.cookie);
                if (!value.account.isEmpty()) {
                    connection.setRequestProperty("X-No1-Account", value.account);
                    connection.setRequestProperty("X-No1-Session", value.session);
                }
            }
            if (body != null) {
                // Writes are allowed only for a signed-in identity.
                if (value == null || value.account.isEmpty()) throw new Failure(401, "sign_in_required");
                connection.setRequestProperty("Origin", origin.toString().replaceAll("/$", ""));
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);
                byte[] data = body.getBytes(StandardCharsets.UTF_8);
                connection.setFixedLengthStreamingMode(data.length);
                // The cookie is checked again just before the bytes leave.
                if (!value.cookie.equals(cookie())) throw new Failure(401, "sign_in_required");
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(data);
                }
            }
            int status = connection.getResponseCode();
            String type = connection.getContentType();
            // A non-JSON reply with an error status becomes a Failure with an empty code, i.e.
            // "http_<status>". A non-JSON success reply becomes an IOException.
            if (type == null || !type.toLowerCase(Locale.ROOT).startsWith("application/json")) {
                if (status >= 400) throw new Failure(status, "");
                throw new IOException("Invalid response type");
            }
            try (InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
                if (input == null) throw new IOException("Missing response");
                // The body is capped at 1,048,576 bytes.
                JSONObject result = new JSONObject(new String(readBytes(input, 1_048_576, required),
                        StandardCharsets.UTF_8));
                // Only 200 counts as success. Any other status throws with the body's "code"
                // field.
                if (status != HttpURLConnection.HTTP_OK) {
                    throw new Failure(status, result.optString("code", ""));
                }
                // A reply that arrives after the cookie changed is discarded as a sign-in failure.
                if (value != null && !value.cookie.equals(cookie())) {
                    throw new Failure(401, "sign_in_required");
                }
                NativeVerificationData.response(result);
                return result;
            }
        } finally {
            // Runs on every path, so a connection never stays registered or open.
            reading.remove(connection);
            connection.disconnect();
        }
    }

    /**
     * Both modes abort once the next chunk would pass the limit, e.g. 1,046,000 bytes held plus
     * 4,096 read exceeds 1,048,576. Reads, where allowClosed is false, also abort when the screen
     * closes, pauses or the thread is interrupted, e.g. by shutdownNow.
     */
    private byte[] readBytes(InputStream input, int limit, boolean allowClosed) throws IOException {
        try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                if (!allowClosed && (closed || !foreground || Thread.currentThread().isInterrupted())
                        || output.size() + read > limit) {
                    throw new IOException("Retired response");
                }
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    /**
     * The WebView cookie for the session path, with null turned into an empty string so equals
     * checks never fail on null.
     */
    private String cookie() {
        String value = CookieManager.getInstance().getCookie(
                origin.buildUpon().path("/api/ops/session").build().toString());
        return value == null ? "" : value;
    }

    /**
     * Codes not listed, such as "unavailable" or "http_500", fall back to the generic message for
     * the route.
     */
    private String errorMessage(String code) {
        return copy(code.equals("signed_out") ? "登录后可以提交认证并查看审核结果。"
                        : code.matches("sign_in_required|http_401|http_403") ? "登录会话已失效，请重新登录。"
                        : code.equals("providers_unavailable") ? "服务商认证暂未开放。"
                        : code.equals("missing_application") || code.equals("http_404") ? "此认证记录不可查看。"
                        : code.equals("application_pending") ? "当前申请正在审核，请刷新查看状态。"
                        : code.equals("already_approved") ? "当前账号已通过该等级或更高等级，请刷新查看。"
                        : code.equals("request_conflict") ? "申请请求发生冲突，请刷新重新核对。"
                        : route.applicationId.isEmpty() ? "暂时无法读取认证状态。" : "暂时无法读取审核结果。",
                code.equals("signed_out") ? "Sign in to apply and check the review outcome."
                        : code.matches("sign_in_required|http_401|http_403") ? "Your session expired. Sign in again."
                        : code.equals("providers_unavailable") ? "Provider verification is currently unavailable."
                        : code.equals("missing_application") || code.equals("http_404") ? "This verification record is unavailable."
                        : code.equals("application_pending") ? "Your application is under review. Refresh to check its status."
                        : code.equals("already_approved") ? "This account already has this level or a higher level. Refresh to check."
                        : code.equals("request_conflict") ? "Application request conflict. Refresh to review the current status."
                        : route.applicationId.isEmpty() ? "Could not load verification status."
                        : "Could not load the review result.");
    }

    /**
     * Waits until no restore is pending, no read is running and the view has been laid out. It
     * converts dp back to pixels, e.g. 150 at density 2 gives 300, then reads the actual position
     * back, since scrollTo clamps to the content.
     */
    private void restorePosition() {
        if (!restoring || restore != null || loading || getHeight() == 0) return;
        scroll.post(() -> {
            if (closed || returning || !restoring) return;
            View target = controls.get(focus);
            if (target != null) target.requestFocus();
            scroll.scrollTo(0, (int) Math.round(restoreOffset
                    * getResources().getDisplayMetrics().density));
            restoring = false;
            offset = scroll.getScrollY() / (double) getResources().getDisplayMetrics().density;
            publishState();
        });
    }

    /**
     * scroll is formatted with four decimals in Locale.ROOT so the decimal point is always ".",
     * e.g. 150.0 gives "150.0000".
     */
    private JSONObject stateDetail() throws JSONException {
        return new JSONObject()
                .put("screen", route.page)
                .put("entry", route.entry)
                .put("applicationId", route.applicationId)
                .put("accountId", actor == null ? "" : actor.account)
                .put("sessionId", actor == null ? "" : actor.session)
                .put("scroll", String.format(Locale.ROOT, "%.4f", offset))
                .put("focus", focus);
    }

    /**
     * Suppressed while a restore is pending or running, so the host never receives the unrestored
     * position.
     */
    private void publishState() {
        if (closed || restore != null || restoring) return;
        try {
            listener.state(stateDetail());
        } catch (JSONException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * While returning only "refresh" passes. While busy, other actions only set backPending, which
     * submit's callback turns into "back" after a success. The state is published first, so the
     * host has the latest snapshot.
     */
    private void action(String value) {
        if (closed || settling || returning && !value.equals("refresh")) return;
        if (busy() && !value.equals("refresh")) {
            backPending = true;
            return;
        }
        try {
            publishState();
            listener.returned(stateDetail().put("action", value));
        } catch (JSONException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * An empty value hides the whole footer. The retry listener is always reset to load, so
     * callers needing another target set it afterwards.
     */
    private void notice(String value, boolean showRetry) {
        feedback.setText(value);
        footer.setVisibility(value.isEmpty() ? GONE : VISIBLE);
        retry.setVisibility(showRetry ? VISIBLE : GONE);
        retry.setOnClickListener(view -> load());
    }

    private void control(String label, String key, boolean strong, Runnable action) {
        TextView value = button(label, strong);
        bind(value, key, label, action);
        add(body, value, 14);
    }

    /**
     * Clicks are ignored while returning or busy. The key becomes focus before the action runs, so
     * any state reported by the action carries it. Focus changes publish state immediately.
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
            if (!returning && !busy()) {
                focus = key;
                action.run();
            }
        });
        view.setOnFocusChangeListener((item, focused) -> {
            if (focused) {
                focus = key;
                publishState();
            }
        });
        controls.put(key, view);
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
     * Exact weights apply on API 28 and later. Older versions map weights of 600 and above to
     * bold.
     */
    private TextView text(String value, float size, int weight, int color, float lineHeight) {
        NativeAccountScreen.FontText view = new NativeAccountScreen.FontText(activity);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        if (Build.VERSION.SDK_INT >= 28) view.setFallbackLineSpacing(false);
        view.setTypeface(Build.VERSION.SDK_INT >= 28
                ? Typeface.create(font, weight, false)
                : Typeface.create(font, weight >= 600 ? Typeface.BOLD : Typeface.NORMAL));
        view.lineHeight(lineHeight);
        view.setTextDirection(TEXT_DIRECTION_FIRST_STRONG);
        return view;
    }

    /**
     * A strong button is filled yellow with no stroke; a weak one uses the page background with a
     * line stroke. The 99 dp radius gives a pill shape.
     */
    private TextView button(String label, boolean strong) {
        TextView value = text(label, 14, 650, strong ? Color.rgb(24, 26, 32)
                : NativeVerificationScreen.this.strong, 20);
        value.setGravity(Gravity.CENTER);
        value.setPadding(dp(14), dp(8), dp(14), dp(8));
        value.setMinHeight(dp(strong ? 48 : 44));
        value.setMinWidth(dp(44));
        value.setBackground(shape(strong ? yellow : background, strong ? 0 : line, 99));
        return value;
    }

    private void note(String value) {
        if (value.isEmpty()) return;
        add(body, text(value, 13, 400, muted, 20), 12);
    }

    private void divider() {
        View value = new View(activity);
        value.setBackgroundColor(line);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(1));
        params.topMargin = dp(16);
        body.addView(value, params);
    }

    private void add(LinearLayout group, View view, int top) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(top);
        group.addView(view, params);
    }

    /**
     * The drawable is looked up by name at runtime and is decorative for accessibility.
     */
    private ImageView icon(String name, int color) {
        ImageView value = new ImageView(activity);
        int id = getResources().getIdentifier(name, "drawable", activity.getPackageName());
        value.setImageResource(id);
        value.setColorFilter(color);
        value.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        return value;
    }

    /**
     * A stroke of 0 means no outline.
     */
    private GradientDrawable shape(int color, int stroke, int radius) {
        GradientDrawable value = new GradientDrawable();
        value.setColor(color);
        value.setCornerRadius(dp(radius));
        if (stroke != 0) value.setStroke(dp(1), stroke);
        return value;
    }

    /**
     * Toggles only clickable views and recurses into groups, so layouts themselves keep their
     * enabled state.
     */
    private void enabled(View view, boolean value) {
        if (view.isClickable()) view.setEnabled(value);
        if (!(view instanceof ViewGroup)) return;
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) enabled(group.getChildAt(i), value);
    }

    private String copy(String zh, String en) {
        return route.chinese ? zh : en;
    }

    /**
     * For example, dp(44) at density 2.75 rounds 121.0 to 121 px.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    // True when the point lands on a clickable view other than the page itself.
    private boolean interactive(View view, float x, float y) {
        if (view != page && (view.isClickable() || view.isLongClickable())) return true;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Walks children from last to first, which is the top of the drawing order. The point
            // is shifted by the group's scroll and the child's position, so a point inside the
            // ScrollView maps to content coordinates.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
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

    /**
     * Selection circle with an 8 dp ring and, when selected, a 4 dp filled dot. It is hidden from
     * accessibility because the row reports the checked state.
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
     * Page that follows a rightward horizontal drag and treats a long enough one as back.
     */
    private final class DragPage extends LinearLayout {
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
                // Eligibility is decided once per gesture. It needs a ready backdrop in a valid
                // scope, no attempt, not returning or settling, in the foreground, and a touch
                // that does not start on a clickable view.
                possible = backgroundReady && safeScope() && memory.attempt == null && !returning && !settling && foreground
                        && !interactive(this, event.getX(), event.getY());
            } else if (event.getPointerCount() > 1
                    || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                possible = false;
            } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && possible) {
                float dx = event.getRawX() - startX;
                float dy = Math.abs(event.getRawY() - startY);
                // Moving left more than 10 dp, or mostly vertically beyond 10 dp, ends the chance.
                // Moving right at least 12 dp and at least 1.4 times the vertical distance starts
                // the drag, e.g. 20 dp right and 10 dp down, since 20 is at least 14.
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
            // Leftward motion clamps to 0, and the page follows the finger no further than its own
            // width.
            float dx = Math.max(0, event.getRawX() - startX);
            float dy = Math.abs(event.getRawY() - startY);
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1) {
                setTranslationX(Math.min(getWidth(), dx));
                return true;
            }
            // Other events during a one-pointer drag are consumed so children do not react.
            if (event.getActionMasked() != MotionEvent.ACTION_UP
                    && event.getActionMasked() != MotionEvent.ACTION_CANCEL
                    && event.getPointerCount() <= 1) return true;
            // Commits on a one-finger release at least 68 dp right and at least 1.5 times the
            // vertical distance, e.g. 80 dp right with 40 dp down, since 80 is at least 60.
            // Otherwise the page eases back in 190 ms.
            boolean commit = event.getActionMasked() == MotionEvent.ACTION_UP
                    && event.getPointerCount() == 1 && dx >= dp(68) && dx >= dy * 1.5f;
            dragging = false;
            possible = false;
            if (commit) {
                backAction();
            } else {
                animate().translationX(0).setDuration(ValueAnimator.areAnimatorsEnabled() ? 190 : 0)
                        .setInterpolator(easing).start();
            }
            return true;
        }
    }
}
