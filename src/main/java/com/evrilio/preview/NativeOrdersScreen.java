package com.evrilio.preview;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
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
import android.widget.Button;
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
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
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
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
final class NativeOrdersScreen extends FrameLayout implements NativePrimaryPanel {
    interface Listener {
        void state(JSONObject value);
        void returned(JSONObject value);
        void chooseDeliveryAttachment(String ticketId);
        void saveDeliveryAttachment(String kind, String extension, String path);
        void chooseEvidenceAttachment(String ticketId);
        void saveEvidenceAttachment(String ticketId, String orderId, String path);
    }

    /**
     * Ticket for an evidence pick or save. It snapshots who asked, the order id, the order version
     * and the evidence attempt, so a result can be checked against the state when it arrives.
     */
    static final class EvidenceTicket {
        final String id = UUID.randomUUID().toString();
        final NativeContactScreen.Identity owner;
        final String orderId;
        final long version;
        final long attempt;
        final NativeOrdersData.EvidenceAttachment asset;
        EvidenceTicket(NativeContactScreen.Identity owner,
                       NativeOrdersData.Order order,
                       NativeOrdersData.EvidenceAttachment asset) {
            this.owner = owner;
            this.orderId = order.id;
            this.version = order.version;
            // An order with no evidence counts as attempt 0, and matches() uses the same rule, so
            // the two sides compare alike.
            this.attempt = order.evidence == null ? 0L : order.evidence.attempt;
            this.asset = asset;
        }
        boolean matches(NativeContactScreen.Identity current,
                        NativeOrdersData.Order current_order) {
            // The identity must be the same and carry the same cookie. The order must still have
            // the same id, version and evidence attempt. Any change in between makes the ticket
            // stale.
            return current != null && current_order != null
                && owner.same(current)
                && owner.cookie.equals(current.cookie)
                && orderId.equals(current_order.id)
                && version == current_order.version
                && attempt == (current_order.evidence == null
                ? 0L : current_order.evidence.attempt);
        }
    }

    /**
     * Same idea as EvidenceTicket, but without an attempt counter. Only the identity, order id and
     * order version must still agree.
     */
    static final class DeliveryTicket {
        final String id = UUID.randomUUID().toString();
        final NativeContactScreen.Identity owner;
        final String orderId;
        final long version;
        final NativeOrdersData.DeliveryAttachment asset;
        DeliveryTicket(NativeContactScreen.Identity owner,
                       NativeOrdersData.Order order,
                       NativeOrdersData.DeliveryAttachment asset) {
            this.owner = owner;
            this.orderId = order.id;
            this.version = order.version;
            this.asset = asset;
        }
        boolean matches(NativeContactScreen.Identity current,
                        NativeOrdersData.Order current_order) {
            return current != null && current_order != null
                && owner.same(current) && owner.cookie.equals(current.cookie)
                && orderId.equals(current_order.id)
                && version == current_order.version;
        }
    }

    private static final class Draft {
        /**
         * A new draft starts at quantity "1", not empty.
         */
        String quantity = "1";
        String reference = "";
        String notice = "";
        String delivery = "";
        int rating;
        String reviewText = "";
        String evidenceNote = "";
        boolean reviewConsent;
        /**
         * LinkedHashMap keeps intake fields in insertion order.
         */
        final Map<String, String> intake = new LinkedHashMap<>();
        NativeOrderDeliveryFile.Input deliveryFile;
        NativeOrdersData.DeliveryAttachment deliveryUpload;
        NativeOrderDeliveryFile.Input evidenceFile;
        NativeOrdersData.EvidenceAttachment evidenceUpload;
        Attempt attempt;
        NativeOrdersData.Order receipt;
    }

    private static final class Attempt {
        final String path;
        final String method;
        final String body;
        final String target;
        final String action;
        final NativeContactScreen.Identity actor;
        final Draft draft;
        final NativeResourceDetail.Post offer;
        /**
         * Volatile because these flags are read on the UI thread while the write executor changes
         * them.
         */
        volatile boolean busy;
        volatile boolean unknown;
        Attempt(String path, String method, JSONObject body, String target, String action,
                NativeContactScreen.Identity actor, Draft draft, NativeResourceDetail.Post offer)
                throws JSONException {
            this.path = path;
            this.method = method;
            // The body is copied through its string form, so the caller's JSONObject is not
            // modified. Each Attempt gets its own requestId. The stored body is the final string
            // that is sent.
            this.body = new JSONObject(body.toString())
                    .put("requestId", UUID.randomUUID().toString()).toString();
            this.target = target;
            this.action = action;
            this.actor = actor;
            this.draft = draft;
            this.offer = offer;
        }
    }

    private final int yellow = Color.rgb(252, 213, 53);
    private final Activity activity;
    private final Uri origin;
    final NativeOrdersRoute route;
    private final Memory memory;
    private final Map<String, View> controls = new LinkedHashMap<>();
    private final List<NativeOrdersData.Order> orders = new ArrayList<>();
    /**
     * Reads and writes each run one at a time on their own thread. close() stops reads at once but
     * lets queued writes finish.
     */
    private final ExecutorService reads = Executors.newSingleThreadExecutor();
    private final ExecutorService writes = Executors.newSingleThreadExecutor();
    /**
     * Concurrent set, because worker threads add and remove connections while the UI thread
     * disconnects them all.
     */
    private final Set<HttpURLConnection> reading =
            Collections.newSetFromMap(new ConcurrentHashMap<>());
    private final Listener listener;
    private final Typeface font;
    private final int background;
    private final int strong;
    private final int muted;
    private final int line;
    private final LinearLayout page;
    private final LinearLayout head;
    private final ScrollView scroll;
    private final LinearLayout body;
    private final LinearLayout footer;
    private final TextView message;
    private final TextView retry;

    private AlertDialog dialog;
    private NativeResourceDetail.Post offer;
    private String next;
    private boolean active;
    private boolean loading;
    private boolean settling;
    private volatile boolean returning;
    private volatile boolean closed;
    private boolean backPending;
    private String focus = "";
    private String problem = "";
    private EditText quantityInput;
    private EditText referenceInput;
    private TextView totalAmount;
    private boolean readingDelivery;
    private boolean savingDelivery;
    private boolean uploadingDelivery;
    private volatile DeliveryTicket deliverySave;
    private volatile DeliveryTicket deliveryPicker;
    private boolean deliveryFeature;
    private boolean readingEvidence;
    private boolean savingEvidence;
    private boolean uploadingEvidence;
    private volatile EvidenceTicket evidencePicker;
    private volatile EvidenceTicket evidenceSave;
    private boolean evidenceFeature;
    private LinearLayout evidenceHistoryBody;
    private boolean evidenceHistoryFeature;
    private int generation;
    private volatile NativeContactScreen.Identity actor;
    private volatile NativeOrdersData.Order order;
    private double offset;
    private boolean restoring;
    private double restoreOffset;
    private NativeOrdersData.State restore;
    private volatile boolean foreground = true;
    private NativeOrderReceivingSection receivingSection;
    private boolean backgroundReady;
    private boolean painting;
    private final PathInterpolator easing = new PathInterpolator(0.22f, 0.74f, 0.24f, 1f);
    private final Runnable stateNotice = this::publishState;
    /**
     * Repaints only while this screen is open, active, in the foreground and not returning. It
     * reloads only when nothing is in flight and an identity is known.
     */
    private final Runnable memoryChanged = () -> {
        if (!closed && active && foreground && !returning) {
            paint();
            if (!busy() && !loading && actor != null) load(false);
        }
    };

    NativeOrdersScreen(Activity activity, Uri origin, NativeOrdersRoute route, NativeOrdersData.State restore,
                       Memory memory, Listener listener) {
        super(activity);
        this.activity = activity;
        this.origin = origin;
        this.route = route;
        this.restore = restore;
        // With no memory passed in, the screen starts from an empty Memory, and drafts begin
        // fresh.
        this.memory = memory == null ? new Memory() : memory;
        this.listener = listener;
        // This screen claims the memory's change hook. close() releases it only if the hook is
        // still this screen's.
        this.memory.changed = memoryChanged;
        font = Typeface.createFromAsset(activity.getAssets(), "InterVariable.ttf");
        background = Color.parseColor(route.light ? "#ffffff" : "#181a20");
        strong = Color.parseColor(route.light ? "#1e2329" : "#ffffff");
        muted = Color.parseColor(route.light ? "#667080" : "#969eac");
        line = Color.parseColor(route.light ? "#eaecef" : "#303743");
        setBackgroundColor(background);
        page = new DragPage();
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(background);
        addView(page, new FrameLayout.LayoutParams(-1, -1));

        head = row();
        // 16 is Gravity.CENTER_VERTICAL. In the layout params, -1 and -2 are MATCH_PARENT and
        // WRAP_CONTENT.
        head.setGravity(16);
        head.setPadding(dp(8f), dp(3f), dp(16f), dp(3f));
        head.setMinimumHeight(dp(52f));
        page.addView(head, new LinearLayout.LayoutParams(-1, -2));

        FrameLayout backButton = new FrameLayout(activity);
        backButton.addView(icon("no1_thread_main_back", strong),
                new FrameLayout.LayoutParams(dp(20f), dp(20f), 17));
        bind(backButton, "back", copy("\u8fd4\u56de", "Back"), this::backAction);
        backButton.setOnClickListener(v -> {
            focus = "back";
            backAction();
        });
        head.addView(backButton, new LinearLayout.LayoutParams(dp(44f), dp(44f)));

        // C23, C25 and C26 have their own titles. Every other page shows the payment evidence
        // title.
        TextView title = text(copy(route.page.equals("C23") ? "\u6838\u5bf9\u8ba2\u5355"
                : route.page.equals("C25") ? "\u6211\u7684\u8ba2\u5355"
                : route.page.equals("C26") ? "\u8ba2\u5355\u8be6\u60c5" : "\u4ed8\u6b3e\u51ed\u8bc1",
                route.page.equals("C23") ? "Review order"
                : route.page.equals("C25") ? "My orders"
                : route.page.equals("C26") ? "Order details" : "Payment evidence"), 17f, 700, strong, 22.1f);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) title.setAccessibilityHeading(true);
        head.addView(title, new LinearLayout.LayoutParams(0, -2, 1f));

        TextView refreshButton = button(copy("\u5237\u65b0", "Refresh"), false);
        bind(refreshButton, "retry", copy("\u5237\u65b0\u8ba2\u5355", "Refresh order"), () -> load(false));
        head.addView(refreshButton, new LinearLayout.LayoutParams(-2, dp(44f)));

        scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        body = column();
        body.setPadding(dp(16f), dp(12f), dp(16f), dp(24f));
        scroll.addView(body, new FrameLayout.LayoutParams(-1, -2));
        page.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));
        // Scroll offset is kept in dp and published after a short pause.
        scroll.setOnScrollChangeListener((v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            // Skipped while restoring, so the programmatic scroll does not overwrite the saved
            // offset. Example: scrollY 300 px at density 2.5 stores 120.0. Each event reposts the
            // notice, so only the last one within 120 ms publishes.
            if (!restoring) {
                offset = (double) scrollY / getResources().getDisplayMetrics().density;
                removeCallbacks(stateNotice);
                postDelayed(stateNotice, 120L);
            }
        });
        // A touch ends any pending scroll restore; touches are swallowed while returning.
        scroll.setOnTouchListener((v, event) -> {
            // 0 is ACTION_DOWN. Dropping restore also keeps a later paint from jumping back to the
            // old offset.
            if (event.getActionMasked() == 0) {
                restoring = false;
                this.restore = null;
            }
            return returning;
        });

        footer = column();
        footer.setPadding(dp(16f), dp(6f), dp(16f), dp(10f));
        message = text("", 13f, 400, muted, 19.5f);
        message.setAccessibilityLiveRegion(1);
        footer.addView(message, new LinearLayout.LayoutParams(-1, -2));
        retry = button(copy("\u91cd\u8bd5", "Retry"), false);
        retry.setOnClickListener(v -> load(false));
        footer.addView(retry, new LinearLayout.LayoutParams(-1, -2));
        page.addView(footer, new LinearLayout.LayoutParams(-1, -2));
        notice(copy("\u6b63\u5728\u8bfb\u53d6\u2026", "Loading\u2026"), false);
    }

    public Memory retain() {
        return memory;
    }

    @Override
    public void activate() {
        // Runs once. Repeated calls do not reload.
        if (!closed && !active) {
            active = true;
            load(false);
        }
    }

    @Override
    public void refresh() {
        // Foreground is set before the checks, so change notices work again even when this call
        // skips the load.
        foreground = true;
        if (receivingSection != null) receivingSection.resume();
        if (!closed && active && !returning && !busy()) load(false);
    }

    @Override
    public void pause() {
        cancelEvidenceHistory();
        if (receivingSection != null) receivingSection.pause();
        foreground = false;
        // Bumping generation sets apart any work started before the pause. Open connections are
        // dropped so reads end now.
        generation++;
        loading = false;
        backgroundReady = false;
        page.animate().cancel();
        page.setTranslationX(0f);
        setBackgroundColor(background);
        dismiss();
        for (HttpURLConnection connection : reading) connection.disconnect();
        publishState();
    }

    @Override
    public void close() {
        // Runs once. The tickets are cleared so late picker or save callbacks have nothing left to
        // match.
        if (closed) return;
        cancelEvidenceHistory();
        if (receivingSection != null) {
            receivingSection.close();
            receivingSection = null;
        }
        closed = true;
        evidenceSave = null;
        evidencePicker = null;
        deliverySave = null;
        deliveryPicker = null;
        generation++;
        dismiss();
        page.animate().cancel();
        animate().cancel();
        removeCallbacks(stateNotice);
        for (HttpURLConnection connection : reading) connection.disconnect();
        reads.shutdownNow();
        writes.shutdown();
        // Another screen may have taken over the hook. Only this screen's own hook is cleared.
        if (memory.changed == memoryChanged) memory.changed = null;
        actor = null;
        offer = null;
        order = null;
        orders.clear();
        restore = null;
    }

    @Override
    public void fontScaleChanged() {
        NativeAccountScreen.refreshTextMetrics(this);
        reflow();
    }

    @Override
    public void reflow() {
        // The offset is taken before layout and reapplied after it, so the relayout does not move
        // the list.
        int scrollY = scroll.getScrollY();
        page.requestLayout();
        post(() -> {
            if (!closed) scroll.scrollTo(0, scrollY);
        });
    }

    @Override
    public boolean back() {
        backAction();
        return true;
    }

    private void backAction() {
        // Order matters: the receiving section handles back first, then an open dialog. A running
        // submit blocks leaving and records backPending.
        if (receivingSection != null && receivingSection.back()) return;
        if (dialog != null) {
            dismiss();
            return;
        }
        if (busy()) {
            backPending = true;
            notice(copy("\u6b63\u5728\u63d0\u4ea4\uff0c\u8bf7\u7b49\u5f85\u672c\u6b21\u7ed3\u679c\u3002",
                    "Submitting. Wait for this result before leaving."), false);
            return;
        }
        // While a return is pending, back cancels it the same way the Cancel button does.
        action(returning ? "refresh" : "back", null);
    }

    @Override
    public void awaitReturn(String target) {
        cancelEvidenceHistory();
        returning = true;
        generation++;
        loading = false;
        dismiss();
        for (HttpURLConnection connection : reading) connection.disconnect();
        // Head and body are locked until returnKept or returnFailed turns the page back on.
        enabled(body, false);
        enabled(head, false);
        notice(copy("\u6b63\u5728\u51c6\u5907\u9875\u9762\u2026", "Preparing page\u2026"), false);
        retry.setText(copy("\u53d6\u6d88", "Cancel"));
        retry.setVisibility(View.VISIBLE);
        retry.setOnClickListener(v -> action("refresh", null));
    }

    @Override
    public void returnKept() {
        if (closed) return;
        settling = false;
        returning = false;
        backgroundReady = false;
        setTranslationX(0f);
        page.setTranslationX(0f);
        setBackgroundColor(background);
        enabled(page, true);
        retry.setText(copy("\u91cd\u8bd5", "Retry"));
        paint();
        load(false);
    }

    @Override
    public void returnFailed(Runnable retryReturn) {
        if (closed) return;
        settling = false;
        returning = false;
        enabled(page, true);
        notice(copy("\u6682\u65f6\u65e0\u6cd5\u6253\u5f00\uff0c\u8bf7\u91cd\u8bd5\u3002",
                "Could not open this page. Retry."), true);
        retry.setText(copy("\u91cd\u8bd5", "Retry"));
        retry.setOnClickListener(v -> retryReturn.run());
    }

    @Override
    public void finishReturn(boolean toLeft, Runnable done) {
        // Sets settling before the slide so other code can tell an exit is under way.
        settling = true;
        page.animate().cancel();
        // Move the page's drag offset onto the whole screen before sliding it out.
        setTranslationX(getTranslationX() + page.getTranslationX());
        page.setTranslationX(0f);
        animate().translationX(toLeft ? -getWidth() : getWidth())
                .setDuration(ValueAnimator.areAnimatorsEnabled() ? 220L : 0L)
                .setInterpolator(easing)
                .withEndAction(done)
                .start();
    }

    public void backgroundRefreshed() {
        if (!closed && foreground && !returning) {
            backgroundReady = true;
            // The background becomes transparent only when no submit is pending for this entity.
            if (pending() == null) setBackgroundColor(0);
        }
    }

    private String key() {
        // Drafts are keyed by page and entity, for example "C26|42". Pending attempts are keyed by
        // entity alone, so pages of one entity share them.
        return route.page + "|" + route.entity;
    }

    private Draft draft() {
        return memory.draft(key());
    }

    private Attempt pending() {
        return memory.pending(route.entity);
    }

    private boolean busy() {
        Attempt attempt = pending();
        // && binds tighter than ||, so a pending attempt counts only when its busy flag is set.
        return readingDelivery || uploadingDelivery || savingDelivery
                || readingEvidence || uploadingEvidence || savingEvidence
                || attempt != null && attempt.busy;
    }

    /**
     * Carries an HTTP-style status with an error code. An empty code is reported as "http_" plus
     * the status, so 404 becomes "http_404".
     */
    private static final class Failure extends IOException {
        final int status;
        final String code;

        Failure(int status, String code) {
            this.status = status;
            this.code = code;
        }
    }

    private void load(boolean append) {
        // Only one load runs at a time, and appending needs a cursor. Nothing loads while the
        // screen is closed, returning, inactive, in the background or busy with a write.
        if (closed || returning || !active || !foreground || loading || busy() || (append && next == null)) return;
        cancelEvidenceHistory();
        loading = true;
        // Each load takes a new generation number. The posted result is dropped if another load
        // has started since.
        int request = ++generation;
        String cookie = cookie();
        String status = memory.filter;
        String before = append ? next : null;
        notice(copy("\u6b63\u5728\u8bfb\u53d6\u2026", "Loading\u2026"), false);
        // If the cookie no longer matches the bound actor, that actor's data is cleared before
        // anything new is read.
        if (actor != null && !actor.cookie.equals(cookie)) {
            clearPrivate();
        }
        reads.execute(() -> {
            NativeContactScreen.Identity requester = null;
            NativeContactScreen.Identity session = null;
            NativeResourceDetail.Post offerValue = null;
            NativeOrdersData.Page pageValue = null;
            NativeOrdersData.Order orderValue = null;
            boolean deliveryValue = false;
            boolean evidenceValue = false;
            boolean evidenceHistoryValue = false;
            String code = "";
            try {
                // The session probe carries only the cookie, so the server decides the identity
                // from it.
                JSONObject object = json("/api/ops/session", "GET",
                        new NativeContactScreen.Identity("", "", cookie, false), null, false);
                session = NativeContactScreen.Identity.parse(object, cookie);
                if (session.account.isEmpty()) throw new Failure(401, "sign_in_required");
                if (!ordersFeature(object)) throw new Failure(503, "orders_unavailable");
                // Each feature flag is true if its name appears anywhere in the features array.
                for (int i = 0; i < object.getJSONArray("features").length(); i++) {
                    deliveryValue |= "orderDeliveryAttachments"
                        .equals(object.getJSONArray("features").getString(i));
                }
                for (int i = 0; i < object.getJSONArray("features").length(); i++) {
                    evidenceValue |= "orderEvidenceAttachments"
                        .equals(object.getJSONArray("features").getString(i));
                }
                for (int i = 0; i < object.getJSONArray("features").length(); i++) {
                    evidenceHistoryValue |= "orderEvidenceHistory"
                        .equals(object.getJSONArray("features").getString(i));
                }
                // The checkout page reads the public post without an identity. Demand posts and
                // non-standard posts cannot be ordered directly.
                if (route.page.equals("C23")) {
                    JSONObject publicPost = json("/api/ops/plaza/public/" + route.entity, "GET", null, null, false);
                    offerValue = new NativeResourceDetail.Post(
                        publicPost.getJSONObject("post"), route.entity
                    );
                    if (offerValue.demand || !offerValue.standard) {
                        throw new Failure(409, "offer_unavailable");
                    }
                } else if (route.page.equals("C25")) {
                    Uri.Builder builder = Uri.parse("/api/ops/orders").buildUpon()
                        .appendQueryParameter("status", memory.matches(session) ? status : "all");
                    if (before != null) builder.appendQueryParameter("before", before);
                    pageValue = NativeOrdersData.Page.parse(json(
                        builder.toString(), "GET", session, null, false
                    ));
                } else {
                    orderValue = NativeOrdersData.Order.parse(json(
                        "/api/ops/orders/" + route.entity, "GET", session, null, false
                    ), route.entity);
                }
                // The session is checked again after the reads. If it changed midway, the data is
                // rejected instead of being shown under the wrong account.
                verify(session, false);
                requester = session;
            } catch (Failure failure) {
                code = failure.code.isEmpty() ? "http_" + failure.status : failure.code;
                // A rejected session drops the signed-in identity.
                if (failure.status != 401 && failure.status != 403) {
                    requester = session;
                }
            } catch (IOException | JSONException failure) {
                code = "unavailable";
                requester = session;
            }
            // This is true only when a signed-in requester exists. Anything else is treated as
            // signed out below.
            boolean bindingChanged = requester != null && !requester.account.isEmpty();
            // Final copies so the UI-thread lambda can capture the results.
            NativeContactScreen.Identity bindingActor = requester;
            NativeResourceDetail.Post loadedOffer = offerValue;
            NativeOrdersData.Page loadedPage = pageValue;
            NativeOrdersData.Order loadedOrder = orderValue;
            boolean deliveryFeatureValue = deliveryValue;
            boolean evidenceFeatureValue = evidenceValue;
            boolean evidenceHistoryFeatureValue = evidenceHistoryValue;
            String loadedCode = code;
            post(() -> {
                // The result is dropped if the screen left the foreground, a newer load started,
                // or the cookie changed during the read.
                if (closed || returning || !foreground || request != generation) return;
                loading = false;
                if (!cookie.equals(cookie())) {
                    load(false);
                    return;
                }
                if (!bindingChanged) {
                    clearPrivate();
                    problem = "sign_in_required";
                    paint();
                    notice(copy("\u767b\u5f55\u540e\u7ee7\u7eed\u3002", "Sign in to continue."), false);
                    return;
                }
                // This is compared before the actor is replaced. A different account must not see
                // the previous account's offer, orders, cursor or scroll position.
                boolean sameActor = actor != null && actor.same(bindingActor);
                memory.bind(bindingActor);
                actor = bindingActor;
                deliveryFeature = deliveryFeatureValue;
                evidenceFeature = evidenceFeatureValue;
                evidenceHistoryFeature = evidenceHistoryFeatureValue;
                if (!sameActor) {
                    offer = null;
                    order = null;
                    orders.clear();
                    next = null;
                    offset = 0;
                    focus = "";
                }
                // A saved state is used once, and only for the actor it was saved for. It is
                // dropped either way.
                if (restore != null) {
                    if (restore.matches(actor)) {
                        focus = restore.focus;
                        restoreOffset = restore.scroll;
                        restoring = true;
                    }
                    restore = null;
                }
                problem = loadedCode;
                if (loadedCode.isEmpty()) {
                    if (route.page.equals("C23")) {
                        offer = loadedOffer;
                    } else if (route.page.equals("C25")) {
                        // A duplicate id across pages stops the merge and reports "unavailable".
                        // Items before the duplicate stay, and the cursor still advances.
                        if (!append) orders.clear();
                        Set<String> seen = new HashSet<>();
                        for (NativeOrdersData.Order item : orders) seen.add(item.id);
                        for (NativeOrdersData.Order item : loadedPage.orders) {
                            if (!seen.add(item.id)) {
                                problem = "unavailable";
                                break;
                            }
                            orders.add(item);
                        }
                        next = loadedPage.next;
                    } else if (order == null || loadedOrder.version >= order.version) {
                        // An older read never replaces a newer order already held.
                        order = loadedOrder;
                    }
                    // An evidence history left in the "reload" state is reset and rebound to the
                    // fresh order.
                    EvidenceHistory evidenceHistory
                        = memory.evidenceHistories.get(route.entity);
                    if (evidenceHistory != null
                        && evidenceHistory.error.equals("reload")
                        && order != null) {
                        evidenceHistory.reset();
                        evidenceHistory.bind(order);
                    }
                } else if (loadedCode.equals("missing_order") || loadedCode.equals("forbidden")) {
                    // A missing or forbidden order clears what was held. Other errors leave
                    // earlier data on screen.
                    order = null;
                    orders.clear();
                }
                paint();
                restorePosition();
                notice(loadedCode.isEmpty() ? draft().notice : errorMessage(loadedCode), !loadedCode.isEmpty());
                publishState();
            });
        });
    }

    /**
     * Closes the receiving section and forgets everything tied to the signed-in actor, including
     * the shared memory. Used on sign-out or a cookie change.
     */
    private void clearPrivate() {
        if (receivingSection != null) {
            receivingSection.close();
            receivingSection = null;
        }
        deliverySave = null;
        deliveryPicker = null;
        deliveryFeature = false;
        evidenceSave = null;
        evidencePicker = null;
        evidenceFeature = false;
        evidenceHistoryFeature = false;
        actor = null;
        offer = null;
        order = null;
        orders.clear();
        memory.clear();
        next = null;
        restore = null;
        restoring = false;
        offset = 0;
        focus = "";
        backgroundReady = false;
        setBackgroundColor(background);
    }

    /**
     * Entries are compared as objects, so a non-string "orders" entry does not count.
     */
    private boolean ordersFeature(JSONObject object) throws JSONException {
        JSONArray features = object.getJSONArray("features");
        for (int i = 0; i < features.length(); i++) {
            if ("orders".equals(features.get(i))) return true;
        }
        return false;
    }

    /**
     * Throws sign_in_required if the cookie changed or the server now reports a different
     * identity. "cached" is passed through to the request.
     */
    private void verify(NativeContactScreen.Identity expected, boolean cached)
        throws IOException, JSONException {
        if (!expected.cookie.equals(cookie())) throw new Failure(401, "sign_in_required");
        NativeContactScreen.Identity probe = new NativeContactScreen.Identity(
            "", "", expected.cookie, false
        );
        JSONObject object = json("/api/ops/session", "GET", probe, null, cached);
        NativeContactScreen.Identity current = NativeContactScreen.Identity.parse(
            object, expected.cookie
        );
        if (!expected.same(current)) throw new Failure(401, "sign_in_required");
        if (!ordersFeature(object)) throw new Failure(503, "orders_unavailable");
    }

    private void paint() {
        if (closed || returning) return;
        if (receivingSection != null) {
            receivingSection.close();
            receivingSection = null;
        }
        // The scroll position is saved before the views are removed and restored after layout,
        // unless a saved position is being restored instead.
        int saved = scroll.getScrollY();
        // While painting is set, the quantity watcher ignores the text set during rebuild.
        painting = true;
        evidenceHistoryBody = null;
        quantityInput = null;
        referenceInput = null;
        totalAmount = null;
        body.removeAllViews();
        // The keys are copied before removing. The back and retry controls survive every repaint.
        for (String key : new ArrayList<>(controls.keySet())) {
            if (!key.equals("back") && !key.equals("retry")) controls.remove(key);
        }
        if (actor == null || actor.account.isEmpty()) {
            section(copy("\u767b\u5f55\u540e\u7ee7\u7eed", "Sign in to continue"));
            control(copy("\u767b\u5f55", "Sign in"), "sign-in", true,
                    () -> action("sign-in", null));
        } else if (route.page.equals("C23")) {
            paintCheckout();
        } else if (route.page.equals("C25")) {
            paintList();
        } else if (order == null) {
            section(copy(
                problem.equals("missing_order") || problem.equals("forbidden")
                    ? "\u8ba2\u5355\u4e0d\u53ef\u7528" : "\u6b63\u5728\u8bfb\u53d6\u8ba2\u5355\u2026",
                problem.equals("missing_order") || problem.equals("forbidden")
                    ? "Order unavailable" : "Loading order\u2026"
            ));
        } else if (route.page.equals("C26")) {
            paintOrder();
        } else {
            paintEvidence();
        }
        painting = false;
        if (!restoring) scroll.post(() -> {
            if (!closed && !returning) scroll.scrollTo(0, saved);
        });
        // While a write is in flight, every freshly built control starts disabled.
        if (busy()) enabled(body, false);
        if (pending() != null) setBackgroundColor(background);
    }

    /**
     * A receipt takes priority: once an order exists, only its amount and a link to it are shown.
     */
    private void paintCheckout() {
        Draft item = draft();
        Attempt attempt = pending();
        // A pending attempt shows the offer it was built from, so a retry matches what is
        // displayed.
        NativeResourceDetail.Post value = attempt != null && attempt.offer != null
            ? attempt.offer : offer;
        if (item.receipt != null) {
            section(copy("\u8ba2\u5355\u5df2\u521b\u5efa", "Order created"));
            amount(item.receipt.amount);
            control(copy("\u67e5\u770b\u8ba2\u5355", "View order"), "create", true,
                    () -> action("open-order", item.receipt.id));
            return;
        }
        if (value == null) {
            section(copy(
                problem.equals("offer_unavailable") ? "\u6b64\u8d44\u6e90\u6682\u4e0d\u53ef\u76f4\u63a5\u4e0b\u5355"
                    : "\u6b63\u5728\u8bfb\u53d6\u8d44\u6e90\u2026",
                problem.equals("offer_unavailable") ? "Direct ordering unavailable"
                    : "Loading resource\u2026"
            ));
            control(copy("\u67e5\u770b\u8d44\u6e90", "View resource"), "action:resource", false,
                    () -> action("open-resource", route.entity));
            return;
        }
        section(value.primaryTitle(route.chinese));
        note(value.primaryDescription(route.chinese));
        fact(copy("\u5355\u4ef7", "Unit price"), value.price + " USD " + unit(value.unit));
        if (attempt != null && attempt.unknown) {
            note(copy(
                "\u539f\u521b\u5efa\u8bf7\u6c42\u7ed3\u679c\u5c1a\u672a\u786e\u8ba4\u3002\u91cd\u8bd5\u5c06\u6838\u5bf9\u540c\u4e00\u8bf7\u6c42\uff0c\u4e0d\u521b\u5efa\u65b0\u8bf7\u6c42\u3002",
                "The original result is unknown. Retry checks the same request."
            ));
        }
        if (value.template != null) {
            // Template offers are always ordered one at a time.
            item.quantity = "1";
            fact(copy("\u6570\u91cf", "Quantity"), copy("1 \u9879\u670d\u52a1", "1 service"));
        } else {
            LinearLayout quantityRow = row();
            quantityRow.setGravity(Gravity.CENTER_VERTICAL);
            quantityRow.addView(text(copy("\u6570\u91cf", "Quantity"), 14, 600,
                        strong, 21), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            TextView minus = button("\u2212", false);
            TextView plus = button("+", false);
            bind(minus, "minus", copy("\u51cf\u5c11\u6570\u91cf", "Decrease quantity"),
                    () -> setQuantity(-1));
            bind(plus, "plus", copy("\u589e\u52a0\u6570\u91cf", "Increase quantity"),
                    () -> setQuantity(1));
            quantityRow.addView(minus, new LinearLayout.LayoutParams(dp(44), dp(44)));
            quantityInput = input(item.quantity, InputType.TYPE_CLASS_NUMBER, 2);
            quantityInput.setGravity(Gravity.CENTER);
            bindInput(quantityInput, "quantity");
            quantityRow.addView(quantityInput, new LinearLayout.LayoutParams(dp(58), dp(44)));
            quantityRow.addView(plus, new LinearLayout.LayoutParams(dp(44), dp(44)));
            add(body, quantityRow, 16);
            quantityInput.addTextChangedListener(watcher(() -> {
                if (painting || closed || quantityInput == null) return;
                item.quantity = quantityInput.getText().toString();
                updateTotal(value);
            }));
            // Quantity is locked while an attempt is pending, because a retry must resend the
            // original body.
            boolean editable = attempt == null;
            quantityInput.setEnabled(editable);
            minus.setEnabled(editable);
            plus.setEnabled(editable);
        }
        heading(copy("\u5408\u8ba1", "Total"));
        totalAmount = text("", 30, 720, strong, 35);
        add(body, totalAmount, 6);
        updateTotal(value);
        if (value.template != null) template(value.template);
        note(copy(
            "\u8d27\u6b3e\u7531\u4e70\u5bb6\u76f4\u63a5\u4ed8\u7ed9\u5356\u5bb6\u3002\u521b\u5efa\u8ba2\u5355\u4ec5\u4fdd\u5b58\u5546\u54c1\u3001\u6570\u91cf\u548c\u91d1\u989d\uff0c\u4e0d\u8868\u793a\u5df2\u4ed8\u6b3e\u3002",
            "The buyer pays the seller directly. Creating an order saves the item, quantity and amount; it does not confirm payment."
        ));
        control(copy(attempt != null ? "\u91cd\u8bd5\u539f\u521b\u5efa\u8bf7\u6c42" : "\u521b\u5efa\u8ba2\u5355",
                attempt != null ? "Retry original request" : "Create order"),
                "create", true, () -> {
            // A retry resubmits the held attempt, with its original requestId, instead of building
            // a new request.
            if (pending() != null) {
                submit(pending());
                return;
            }
            int quantity = quantity();
            // A quantity of 0 from quantity() means the input is not a valid 1–99 value.
            if (quantity == 0) {
                notice(copy("\u6570\u91cf\u987b\u4e3a 1 \u81f3 99\u3002", "Quantity must be 1\u201399."), false);
                return;
            }
            try {
                start("POST", "/api/ops/orders", new JSONObject()
                        .put("publicationId", value.id)
                        .put("publicationRevision", value.revision)
                        .put("quantity", quantity), "create", value);
            } catch (JSONException unreachable) {
                throw new IllegalStateException(unreachable);
            }
        });
        control(copy("\u67e5\u770b\u8d44\u6e90", "View resource"), "action:resource", false,
                () -> action("open-resource", value.id));
    }

    /**
     * Steps the quantity and clamps it to 1–99. An invalid value counts as 1, so it steps to 2
     * with plus and stays at 1 with minus. 99 plus 1 stays 99. The new text fires the watcher,
     * which updates the draft and the total.
     */
    private void setQuantity(int direction) {
        if (pending() != null || quantityInput == null) return;
        int value = quantity();
        if (value == 0) value = 1;
        value = Math.max(1, Math.min(99, value + direction));
        quantityInput.setText(Integer.toString(value));
    }

    private int quantity() {
        String value = draft().quantity;
        try {
            // The regex allows only one or two digits, so parseInt cannot overflow. Anything
            // outside 1..99 gives 0: "07" gives 7, while "0", "100" and "" all give 0.
            return value.matches("[0-9]{1,2}") && Integer.parseInt(value) >= 1 &&
                    Integer.parseInt(value) <= 99 ? Integer.parseInt(value) : 0;
        } catch (NumberFormatException ignored) { return 0; }
    }

    private void updateTotal(NativeResourceDetail.Post post) {
        if (totalAmount == null) return;
        int count = quantity();
        // An invalid quantity shows a dash instead of a total. For example, a price with quantity
        // 3 shows total(price, 3) followed by " USD".
        totalAmount.setText(count == 0 ? "—" : NativeOrdersData.total(post.price, count) + " USD");
    }

    private void paintList() {
        TextView filter = button(copy("订单状态：", "Order status: ") + statusLabel(memory.filter), false);
        bind(filter, "filter", filter.getText().toString(), this::filter);
        add(body, filter, 0);
        for (NativeOrdersData.Order item : orders) {
            LinearLayout row = column(); row.setPadding(0, dp(12), 0, dp(12));
            add(row, text(copy(item.role.equals("seller") ? "卖出" : "买入",
                    item.role.equals("seller") ? "Sale" : "Purchase"), 12, 500, muted, 18), 0);
            add(row, text(item.snapshot.primaryTitle(route.chinese), 16, 650, strong, 22), 4);
            String seller = item.snapshot.shopIdentity == null ? ""
                    : item.snapshot.shopIdentity.shown(route.chinese);
            if (!seller.isEmpty()) {
                TextView sellerName = text(copy("商家：", "Seller: ") + seller, 13, 400, muted, 19.5f);
                sellerName.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);
                add(row, sellerName, 4);
            }
            add(row, text(item.id, 12, 400, muted, 18), 4);
            TextView amount = text(item.amount + " " + item.currency, 23, 720, strong, 28);
            amount.setGravity(Gravity.END); add(row, amount, 8);
            add(row, text(statusLabel(item.status) +
                    (item.evidence == null ? "" : copy(" · 凭证 ", " · Evidence ") +
                            evidenceLabel(item.evidence.status)), 12, 500, muted, 18), 4);
            bind(row, "order:" + item.id, item.snapshot.primaryTitle(route.chinese) +
                    (seller.isEmpty() ? "" : ", " + seller) + ", " + item.amount + " USD",
                    () -> action("open-order", item.id));
            add(body, row, 8); divider();
        }
        // An empty list shows a loading message while a fetch is in flight, and "no match" only
        // after it ends.
        if (orders.isEmpty()) note(copy(loading ? "正在读取订单…" : "暂无符合条件的订单。",
                loading ? "Loading orders…" : "No orders match this filter."));
        // Load more is offered only while the server has returned a cursor for the next page.
        if (next != null) control(copy("加载更多", "Load more"), "more", false, () -> load(true));
    }

    private void filter() {
        String[] values = {"all", "awaiting-payment", "confirmed", "delivered", "completed", "cancelled"};
        // If the stored filter is not in the list, "all" at index 0 stays selected.
        String[] labels = new String[values.length]; int selected = 0;
        for (int i = 0; i < values.length; i++) {
            labels[i] = statusLabel(values[i]); if (memory.filter.equals(values[i])) selected = i;
        }
        dialog = new AlertDialog.Builder(activity)
                .setTitle(copy("订单状态", "Order status"))
                .setSingleChoiceItems(labels, selected, (item, index) -> {
                    // Changing the filter resets offset and scroll to the top. It then reloads
                    // from scratch with load(false), not the appending path used by Load more.
                    memory.filter = values[index]; focus = "filter:" + memory.filter;
                    offset = 0; scroll.scrollTo(0, 0); item.dismiss();
                    if (loading) { generation++; loading = false; }
                    load(false);
                })
                .setNegativeButton(copy("取消", "Cancel"), (item, index) -> {})
                .create();
        // The dismiss listener clears the field, so dialog only refers to the dialog that is
        // currently showing.
        dialog.setOnDismissListener(item -> dialog = null); dialog.show();
    }

    private void paintOrder() {
        section(statusLabel(order.status));
        add(body, text(order.snapshot.primaryTitle(route.chinese), 24, 710, strong, 29), 10);
        orderAmount();

        heading(copy("订单信息", "Order information"));
        fact(copy("订单编号", "Order ID"), order.id);
        fact(copy("交易角色", "Role"), copy(order.role.equals("seller") ? "卖出" : "买入",
                order.role.equals("seller") ? "Sale" : "Purchase"));
        if (order.snapshot.shopIdentity != null) {
            fact(copy("商家", "Seller"), order.snapshot.shopIdentity.shown(route.chinese));
        }
        // Quantity and unit price come from the listing and are shown only for orders without an
        // accepted custom quote.
        if (order.snapshot.quote == null) {
            fact(copy("数量", "Quantity"), Integer.toString(order.quantity));
            fact(copy("下单时单价", "Ordered unit price"),
                    order.snapshot.unitPrice + " USD " + unit(order.snapshot.unit));
        }
        fact(copy("资源编号", "Listing ID"), order.snapshot.publicationId);
        fact(copy("资源修订", "Listing revision"), Long.toString(order.snapshot.revision));
        fact(copy("创建时间", "Created"), date(order.createdAt));
        note(order.snapshot.primaryDescription(route.chinese));
        if (order.snapshot.quote != null) {
            heading(copy("已接受的定制报价", "Accepted custom quote"));
            fact(copy("报价编号", "Quote ID"), order.snapshot.quote.id);
            fact(copy("已接受版本", "Accepted version"),
                    Long.toString(order.snapshot.quote.version));
            fact(copy("原报价有效至（UTC）", "Original quote expiry (UTC)"),
                    utc(order.snapshot.quote.expiresAt));
            note(copy("约定范围：", "Agreed scope: ") + order.snapshot.quote.scope);
            note(copy("交付约定：", "Delivery terms: ") + order.snapshot.quote.delivery);
            control(copy("查看原报价", "View original quote"), "action:quote", false,
                    () -> action("open-quote", order.snapshot.quote.id));
        }
        paintPurchase();

        if (order.snapshot.template != null) {
            paintIntake();
        }

        heading(copy("付款凭证", "Payment evidence"));
        fact(copy("凭证状态", "Evidence status"), evidenceLabel(order.evidence == null
                ? "" : order.evidence.status));
        boundary();

        // A negative creditsBps means no fee rule is stored. For a quote order, that case shows a
        // pending note instead of the percentages.
        if (order.snapshot.creditsBps >= 0) {
            heading(copy("服务商服务费规则", "Seller service fee rule"));
            fact(copy("等值平台积分", "Equivalent in platform credits"),
                    percent(order.snapshot.creditsBps));
            fact("USDT", percent(order.snapshot.usdtBps));
        } else if (order.snapshot.quote != null) {
            note(copy("定制服务费细则待确认。", "Custom service fee terms are pending."));
        }
        paintReceiving(); paintFulfillment();
        // The evidence entry appears for an existing submission, or when the user can still write.
        // Its label switches between Submit and View.
        if (order.evidence != null || order.canWrite()) control(copy(
                order.evidence == null ? "提交付款凭证" : "查看付款凭证",
                order.evidence == null ? "Submit payment evidence" : "View payment evidence"),
                "action:evidence", order.canWrite(), () -> action("open-evidence", order.id));
        control(copy("订单协助与售后", "Order support & after-sales"), "action:aftercare",
                false, () -> action("open-aftercare", order.id));
        control(copy("查看资源", "View resource"), "action:resource", false,
                () -> action("open-resource", order.snapshot.publicationId));
        // While an attempt is outstanding, its button replaces Cancel, so a second write cannot be
        // started from this screen.
        Attempt pending = pending();
        if (pending != null) pendingButton(pending);
        else if (order.canWrite()) control(copy("取消订单", "Cancel order"), "cancel", false,
                this::confirmCancel);
    }

    private void orderAmount() {
        LinearLayout value = row(); value.setGravity(Gravity.CENTER_VERTICAL); value.addView(
                text(order.amount + " USD", 30, 720, strong, 35),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        if (!order.conversationId.isEmpty()) {
            FrameLayout message = new FrameLayout(activity); message.addView(
                    icon("no1_home_message_circle", strong), new FrameLayout.LayoutParams(
                            dp(20), dp(20), Gravity.CENTER));
            bind(message, "action:chat", copy("订单站内聊天", "Chat about this order"),
                    () -> { if (order != null && !order.conversationId.isEmpty()) {
                        action("open-chat", order.conversationId); } });
            value.addView(message, new LinearLayout.LayoutParams(dp(44), dp(44)));
        }
        add(body, value, 12);
    }

    private void paintReceiving() {
        heading(copy("收款说明", "Payment details"));
        if (order.receiving == null) {
            note(copy("此订单未附收款信息，可通过订单协助确认。",
                    "Payment details are not attached to this order. Use order support to confirm them."));
            return;
        }
        receivingSection = new NativeOrderReceivingSection(activity, origin, route.light, route.chinese,
                actor, order.receiving, new NativeOrderReceivingSection.Listener() {
                    // This listener does nothing on purpose.
                    @Override public void choose(String kind) {}
                    // Only loss of access matters here. Private data is cleared before repainting,
                    // so the new screen cannot show the old receiving details.
                    @Override public void closed(boolean accessLost) {
                        if (!accessLost) return; clearPrivate(); paint();
                        notice(copy("访问状态已变化，请重新读取订单。",
                                "Access changed. Reload the order."), true);
                    }
                    @Override public void qrOpened() { focus = "receiving-qr"; publishState(); }
                });
        // The key matches the focus value set in qrOpened, so focus can be restored to the QR
        // control.
        controls.put("receiving-qr", receivingSection.qrControl());
        add(body, receivingSection, 10); receivingSection.activate();
    }

    private void paintPurchase() {
        if (order.purchase != null) {
            NativeOrdersData.Purchase p = order.purchase; heading(copy("付款确认", "Payment confirmation"));
            fact(copy("确认来源", "Confirmed by"), copy(
                    p.basis.equals("seller") ? "卖家确认" : "已验证付款",
                    p.basis.equals("seller") ? "Seller confirmation" : "Verified payment"));
            fact(copy("确认时间", "Confirmed"), date(p.at));
            // Any review status other than "checked" or "flagged" is shown as awaiting review.
            fact(copy("后台复核", "Platform review"), copy(
                    p.reviewStatus.equals("checked") ? "已复核" :
                            p.reviewStatus.equals("flagged") ? "复核已标记" : "待复核",
                    p.reviewStatus.equals("checked") ? "Reviewed" :
                            p.reviewStatus.equals("flagged") ? "Flagged in review" : "Awaiting review"));
            if (p.reviewedAt != null) fact(copy("复核时间", "Reviewed"), date(p.reviewedAt));
        } else if (order.canConfirmPayment() && pending() == null) control(copy("确认实际到账", "Confirm payment received"),
                "confirm-payment", true, this::confirmPayment);
    }

    private void confirmPayment() {
        // The same conditions that decide whether the button is shown are checked again here,
        // because the order or a pending attempt may have changed since painting.
        if (order == null || !order.canConfirmPayment() || pending() != null) return;
        NativeOrdersData.Order expected = order; LinearLayout layout = column();
        layout.setPadding(dp(24), dp(8), dp(24), 0);
        add(layout, text(copy("订单金额", "Order amount"), 13, 600, muted, 18.2f), 0);
        add(layout, text(expected.amount + " " + expected.currency, 28, 720, strong, 34), 6);
        add(layout, text(expected.id, 12, 400, muted, 18), 8);
        CheckBox confirmation = consent(copy("已核对足额实际到账",
                "I have verified receipt of the full amount."));
        add(layout, confirmation, 12);
        dialog = new AlertDialog.Builder(activity)
                .setTitle(copy("确认实际到账", "Confirm payment received"))
                .setView(layout)
                .setNegativeButton(copy("取消", "Cancel"), (item, index) -> {})
                .setPositiveButton(copy("确认到账", "Confirm receipt"), (item, index) -> {
                    // This repeats the check that keeps the button disabled until the box is
                    // ticked.
                    if (!confirmation.isChecked()) return;
                    // The order may have been reloaded while the dialog was open. The write is
                    // sent only if it is still the same order and still confirmable; otherwise the
                    // order is reloaded and nothing is sent.
                    if (order != null && order.id.equals(expected.id) && order.canConfirmPayment()) {
                        // expectedVersion is the version seen when the dialog opened, so the
                        // server can reject the write if the order changed in between.
                        try { start("PUT", "/api/ops/orders/" + expected.id, new JSONObject()
                                .put("action", "confirm-payment").put("confirm", true)
                                .put("expectedVersion", expected.version), "confirm-payment", null); }
                        catch (JSONException exception) { throw new IllegalStateException(exception); }
                    } else load(false);
                }).create();
        dialog.setOnDismissListener(item -> dialog = null); dialog.show();
        // AlertDialog creates its buttons only during show(), so this must follow dialog.show().
        Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positive.setEnabled(false); confirmation.setOnCheckedChangeListener((item, checked) ->
                positive.setEnabled(checked));
    }

    private void confirmCancel() {
        if (order == null || !order.canWrite() || pending() != null) return;
        NativeOrdersData.Order expected = order;
        dialog = new AlertDialog.Builder(activity)
                .setTitle(copy("取消这笔订单？", "Cancel this order?"))
                .setMessage(order.id)
                .setNegativeButton(copy("保留订单", "Keep order"), (item, index) -> {})
                .setPositiveButton(copy("确认取消", "Confirm cancellation"), (item, index) -> {
                    // Unlike payment confirmation, the order is not rechecked at click time. Only
                    // the version captured when the dialog opened guards against a changed order.
                    try { start("PUT", "/api/ops/orders/" + expected.id,
                            new JSONObject().put("action", "cancel")
                                    .put("expectedVersion", expected.version), "cancel", null); }
                    catch (JSONException exception) { throw new IllegalStateException(exception); }
                })
                .create();
        dialog.setOnDismissListener(item -> dialog = null); dialog.show();
    }

    /**
     * Only these statuses and cursor codes force a full reload. Every other failure keeps the
     * reviews already loaded.
     */
    static boolean evidenceHistoryNeedsReload(int status, String code) {
        return status == 401 || status == 403 || status == 404 || status == 409
                || "invalid_cursor".equals(code) || "stale_cursor".equals(code);
    }

    private void paintEvidence() {
        section(copy("凭证记录", "Evidence record"));
        fact(copy("订单编号", "Order ID"), order.id);
        fact(copy("订单状态", "Order status"), statusLabel(order.status));
        NativeOrdersData.Evidence evidence = order.evidence;
        fact(copy("凭证状态", "Evidence status"), evidenceLabel(evidence == null ? "" : evidence.status));
        if (evidence != null) {
            fact(copy("付款参考号", "Payment reference"), evidence.reference);
            fact(copy("核对说明", "Review note"), evidence.reason);
            fact(copy("提交时间", "Submitted"), date(evidence.submittedAt));
            // A negative reviewedAt is not shown.
            if (evidence.reviewedAt >= 0) {
                fact(copy("核对时间", "Reviewed"), date(evidence.reviewedAt));
            }
            if (!order.evidenceNote.isEmpty()) note(order.evidenceNote);
            if (order.role.equals("buyer") && order.evidenceAttachment != null) {
                control(copy("下载私有凭证", "Download private evidence"), "evidence-download", false,
                        this::chooseEvidenceSave);
            }
        }
        paintEvidenceHistory();
        boundary();
        Draft intake = draft();
        Attempt pending = pending();
        if (order.canWrite()
                || pending != null && pending.action.equals("submit-evidence")) {
            boolean intakeMode = evidenceFeature && order.evidenceAttachmentFields;
            if (pending != null) {
                // A pending attempt keeps the form it was started from.
                try {
                    // isNull is true for a missing key and for JSON null, so only a real
                    // attachmentId selects the attachment form. An unreadable body falls back to
                    // the reference form.
                    intakeMode = new JSONObject(pending.body).has("attachmentId")
                            && !new JSONObject(pending.body).isNull("attachmentId");
                } catch (JSONException ignored) {
                    intakeMode = false;
                }
            }
            if (intakeMode) {
                draftField(copy("付款说明（选填）", "Payment notes (optional)"), intake.evidenceNote,
                        "evidence-note", 1000, true, value -> intake.evidenceNote = value);
                evidenceAttachmentField(intake);
            } else {
                heading(copy("付款参考号", "Payment reference"));
                referenceInput = input(intake.reference, 1, 120);
                referenceInput.setSingleLine(false);
                referenceInput.setMinLines(1);
                referenceInput.setMaxLines(4);
                bindInput(referenceInput, "reference");
                add(body, referenceInput, 8);
                note(copy("填写交易编号或收据参考号。", "Enter the transaction ID or receipt reference."));
                // The reference is locked while an attempt is pending, so the form matches the
                // request sent.
                referenceInput.setEnabled(pending == null);
                referenceInput.addTextChangedListener(watcher(() -> {
                    // Text set while painting must not overwrite the draft or clear its notice.
                    if (!painting && !closed && referenceInput != null) {
                        intake.reference = referenceInput.getText().toString();
                        intake.notice = "";
                    }
                }));
            }
            if (pending != null) {
                pendingButton(pending);
            } else {
                // The form mode is captured at paint time so the button submits the form that was
                // shown.
                boolean attachments = intakeMode;
                String zhLabel = evidence != null && evidence.status.equals("returned")
                        ? "重新提交凭证" : "提交凭证";
                String enLabel = evidence != null && evidence.status.equals("returned")
                        ? "Resubmit evidence" : "Submit evidence";
                control(copy(zhLabel, enLabel), "submit-evidence", true, () -> {
                    if (attachments) {
                        recordEvidence(intake);
                        return;
                    }
                    // Surrounding whitespace is trimmed; a blank reference is refused before any
                    // request.
                    String reference = intake.reference.trim();
                    if (reference.isEmpty()) {
                        notice(copy("请输入付款参考号。", "Enter a payment reference."), false);
                        referenceInput.requestFocus();
                        return;
                    }
                    try {
                        // The version the user saw is sent with the action.
                        start("PUT", "/api/ops/orders/" + order.id, new JSONObject()
                                        .put("action", "submit-evidence")
                                        .put("expectedVersion", order.version)
                                        .put("reference", reference), "submit-evidence", null);
                    } catch (JSONException exception) {
                        // A JSON failure while building this body is raised as a program error,
                        // not shown as a user notice.
                        throw new IllegalStateException(exception);
                    }
                });
            }
        }
        if (order.snapshot.template != null) template(order.snapshot.template);
        control(copy("返回订单详情", "Back to order details"), "action:evidence", false,
                () -> action("open-order", order.id));
    }

    private void cancelEvidenceHistory() {
        // Bumping the turn makes the in-flight result fail the turn check when it is posted back.
        EvidenceHistory history = memory.evidenceHistories.get(route.entity);
        if (history != null && history.loading) {
            history.turn++;
            history.loading = false;
        }
    }

    /**
     * There is one history per order id, created on first use and rebound to the current order on
     * every call.
     */
    private EvidenceHistory evidenceHistory() {
        EvidenceHistory history = memory.evidenceHistories.get(order.id);
        if (history == null) {
            history = new EvidenceHistory();
            memory.evidenceHistories.put(order.id, history);
        }
        history.bind(order);
        return history;
    }

    private void paintEvidenceHistory() {
        // This only applies on the C27 page for a buyer, and only from the second evidence attempt
        // onward.
        if (!evidenceHistoryFeature || !route.page.equals("C27") || order == null
                || !order.role.equals("buyer") || order.evidence == null
                || order.evidence.attempt < 2) return;
        heading(copy("此前的核对记录", "Earlier reviews"));
        evidenceHistoryBody = column();
        add(body, evidenceHistoryBody, 0);
        paintEvidenceHistoryRows(evidenceHistory());
    }

    private void paintEvidenceHistoryRows(EvidenceHistory history) {
        LinearLayout target = evidenceHistoryBody;
        // The history section was not painted, so there is nothing to refresh.
        if (target == null) return;
        target.removeAllViews();
        // The old buttons are removed from the map before repainting so stale controls are not
        // looked up later.
        controls.remove("evidence-history-more");
        controls.remove("evidence-history-retry");
        for (NativeOrdersData.EvidenceReview row : history.rows) {
            fact(target, copy("提交 ", "Submission ") + row.attempt, evidenceLabel(row.status));
            fact(target, copy("核对时间", "Reviewed"), date(row.reviewedAt));
            note(target, row.reason);
        }
        if (history.loading) {
            note(target, copy("正在读取此前记录…", "Loading earlier reviews…"));
        } else if (!history.error.isEmpty()) {
            boolean reload = history.error.equals("changed") || history.error.equals("reload");
            note(target, copy(reload
                            ? "凭证记录已变化，请刷新订单后重读。"
                            : "此前记录暂时无法读取，已保留加载内容。",
                    reload ? "Evidence changed. Refresh the order and reload."
                            : "Earlier reviews could not be loaded. Loaded reviews are retained."));
            boolean changed = reload;
            control(target, copy(reload ? "刷新并重读" : "重试", reload ? "Refresh and reload" : "Retry"),
                    "evidence-history-retry", false, () -> {
                // Ignore taps while the screen or this history is busy with other work.
                if (loading || busy() || history.loading) return;
                if (changed) {
                    history.error = "reload";
                    load(false);
                    return;
                }
                // If pages were loaded before, this retries the next page; otherwise it retries
                // the first page.
                loadEvidenceHistory(history.loaded);
            });
        } else if (!history.loaded) {
            note(target, copy("正在读取此前记录…", "Loading earlier reviews…"));
            // The first load is posted instead of run during paint. The posted task rechecks that
            // the screen is still showing and that this history is still the one stored for the
            // order.
            post(() -> {
                if (!closed && foreground && !returning && order != null
                        && memory.evidenceHistories.get(order.id) == history) {
                    loadEvidenceHistory(false);
                }
            });
        } else if (history.rows.isEmpty()) {
            note(target, copy("暂无此前的核对记录。", "No earlier reviews."));
        } else if (history.next != null) {
            control(target, copy("加载更多记录", "Load more reviews"), "evidence-history-more", false,
                    () -> loadEvidenceHistory(true));
        }
    }

    private void loadEvidenceHistory(boolean append) {
        if (closed || returning || !foreground || loading || busy() || !evidenceHistoryFeature
                || order == null || !order.role.equals("buyer") || order.evidence == null
                || order.evidence.attempt < 2 || !route.page.equals("C27")
                || actor == null || !memory.matches(actor)) return;
        EvidenceHistory history = evidenceHistory();
        if (history.loading || append && history.next == null) return;
        NativeOrdersData.Order current = order;
        NativeContactScreen.Identity identity = actor;
        String cursor = append ? history.next : null;
        // When appending, the attempt of the last row already shown is passed to the parser. A
        // first page passes 0.
        long newer = append && !history.rows.isEmpty()
                ? history.rows.get(history.rows.size() - 1).attempt : 0;
        // A cursor seen before means the history moved under us.
        if (cursor != null && history.cursors.contains(cursor)) {
            history.reset();
            history.error = "changed";
            paintEvidenceHistoryRows(history);
            return;
        }
        // The turn and generation are snapshotted here and compared when the result is posted
        // back.
        long localTurn = ++history.turn;
        int documentTurn = generation;
        history.loading = true;
        history.error = "";
        paintEvidenceHistoryRows(history);
        reads.execute(() -> {
            NativeOrdersData.EvidenceHistoryPage loaded = null;
            String error = "unavailable";
            try {
                // Identity is checked before and after the network call so a sign-out during the
                // read discards the page.
                verify(identity, false);
                Uri.Builder path = Uri.parse("/api/ops/orders/" + current.id + "/evidence/history")
                        .buildUpon();
                if (cursor != null) path.appendQueryParameter("before", cursor);
                loaded = NativeOrdersData.EvidenceHistoryPage.parse(
                        json(path.toString(), "GET", identity, null, false), current, newer);
                verify(identity, false);
                error = "";
            } catch (Failure failure) {
                // Other statuses leave the error as "unavailable", which keeps loaded rows and
                // offers Retry.
                if (evidenceHistoryNeedsReload(failure.status, failure.code)) error = "changed";
            } catch (JSONException exception) {
                // An unparseable page is treated like a changed history.
                error = "changed";
            } catch (IOException ignored) {
                // Transport failures leave the loaded reviews in place.
            }
            String result = error;
            NativeOrdersData.EvidenceHistoryPage page = loaded;
            post(() -> {
                // A newer load or a cancel has bumped the turn since this request started. That
                // newer request now owns the loading flag, so return without touching it.
                if (history.turn != localTurn) return;
                // The flag is cleared before the staleness checks so a discarded result does not
                // leave the history stuck loading.
                history.loading = false;
                // The result is dropped if the actor, session, order version, evidence attempt,
                // page generation or history object changed while the read ran.
                if (closed || returning || !foreground || documentTurn != generation
                        || actor == null || !identity.same(actor)
                        || !identity.cookie.equals(cookie()) || !memory.matches(identity)
                        || order == null || !order.id.equals(current.id)
                        || order.version != current.version
                        || order.evidence == null
                        || order.evidence.attempt != current.evidence.attempt
                        || memory.evidenceHistories.get(current.id) != history
                        || !evidenceHistoryFeature) return;
                if (!result.isEmpty()) {
                    if (result.equals("changed")) {
                        history.reset();
                        history.error = "changed";
                    } else history.error = result;
                } else history.accept(page, append, cursor);
                paintEvidenceHistoryRows(history);
                publishState();
            });
        });
    }

    private boolean canSubmitEvidenceFile() {
        return evidenceFeature && order != null && order.evidenceAttachmentFields
                && order.role.equals("buyer") && order.canWrite() && pending() == null;
    }

    private void evidenceAttachmentField(Draft draft) {
        control(copy("选择付款凭证（必填）", "Choose payment evidence (required)"),
                "evidence-attachment", false, () -> {
                    if (!canSubmitEvidenceFile() || busy()) return;
                    // The ticket id goes to the picker; evidenceFileChosen ignores results
                    // carrying any other id.
                    evidencePicker = new EvidenceTicket(actor, order, null);
                    hideKeyboard();
                    listener.chooseEvidenceAttachment(evidencePicker.id);
                });
        controls.get("evidence-attachment").setEnabled(canSubmitEvidenceFile() && !busy());
        if (draft.evidenceFile != null) {
            note(draft.evidenceUpload == null
                    ? draft.evidenceFile.name : draft.evidenceUpload.name);
            control(copy("移除附件", "Remove attachment"), "evidence-attachment-clear", false,
                    () -> {
                        if (pending() != null || busy()) return;
                        // Clearing the ticket makes a pick still in progress be ignored when it
                        // returns.
                        evidencePicker = null;
                        draft.evidenceFile = null;
                        draft.evidenceUpload = null;
                        paint();
                    });
            controls.get("evidence-attachment-clear").setEnabled(pending() == null && !busy());
        }
        note(copy("支持 PDF、JPG、PNG、WebP，最多 5 MB。",
                "PDF, JPG, PNG or WebP, up to 5 MB."));
    }

    /**
     * This throws IOException so the background read aborts through its normal failure path.
     */
    private void requireEvidence(EvidenceTicket ticket) throws IOException {
        if (closed || returning || Thread.currentThread().isInterrupted()
                || !ticket.matches(actor, order) || !memory.matches(ticket.owner)
                || !ticket.owner.cookie.equals(cookie())
                || !route.entity.equals(ticket.orderId) || !order.role.equals("buyer")) {
            throw new IOException("Retired payment evidence");
        }
    }

    public void evidenceFileChosen(String ticketId, Uri uri) {
        EvidenceTicket ticket = evidencePicker;
        // The ticket is single-use. It is cleared before the null-uri check, so a cancelled pick
        // also retires it.
        if (ticket == null || !ticket.id.equals(ticketId)) return;
        evidencePicker = null;
        if (uri == null) return;
        if (!foreground || busy() || !canSubmitEvidenceFile()
                || !ticket.matches(actor, order)) return;
        // Set before paint so the form renders in its reading state.
        readingEvidence = true;
        paint();
        notice(copy("正在读取凭证…", "Reading payment evidence…"), false);
        reads.execute(() -> {
            NativeOrderDeliveryFile.Input input = null;
            String failure = "";
            try {
                requireEvidence(ticket);
                verify(ticket.owner, false);
                // The order is re-read from the server; the file is read only if it is still at
                // the ticket's version and still accepts attachments.
                NativeOrdersData.Order current = NativeOrdersData.Order.parse(
                        json("/api/ops/orders/" + ticket.orderId, "GET", ticket.owner, null, false),
                        ticket.orderId);
                if (current.version != ticket.version || !current.canWrite()
                        || !current.evidenceAttachmentFields) {
                    throw new IOException("Changed evidence order");
                }
                // The check given to the reader throws once the ticket is retired or the screen is
                // paused.
                input = NativeOrderDeliveryFile.read(activity, uri, () -> {
                    requireEvidence(ticket);
                    if (!foreground) {
                        throw new IOException("Paused evidence read");
                    }
                });
                verify(ticket.owner, false);
            } catch (Exception ignored) {
                failure = copy("请选择有效的 PDF、JPG、PNG 或 WebP，最多 5 MB。",
                        "Choose a valid PDF, JPG, PNG or WebP file up to 5 MB.");
            }
            NativeOrderDeliveryFile.Input loaded = input;
            String message = failure;
            post(() -> {
                // Cleared before the staleness checks so the flag cannot stay set after a
                // discarded read.
                readingEvidence = false;
                if (closed || !foreground || returning || !ticket.matches(actor, order)
                        || !memory.matches(ticket.owner)
                        || !ticket.owner.cookie.equals(cookie())) return;
                if (loaded != null) {
                    // A newly read file drops any earlier upload, so the old attachment is not
                    // reused.
                    draft().evidenceFile = loaded;
                    draft().evidenceUpload = null;
                }
                paint();
                notice(message, false);
            });
        });
    }

    private void recordEvidence(Draft current) {
        if (!canSubmitEvidenceFile() || busy()) return;
        String note = NativeContactRules.trim(current.evidenceNote);
        if (note.length() > 1000 || note.indexOf('\u0000') >= 0) {
            invalid("evidence-note", copy("付款说明最多 1,000 字。", "Payment notes may contain up to 1,000 characters."));
            return;
        }
        if (current.evidenceFile == null) {
            invalid("evidence-attachment", copy("请选择付款凭证。", "Choose payment evidence."));
            return;
        }
        if (current.evidenceUpload != null) {
            try {
                start("PUT", "/api/ops/orders/" + order.id,
                    new JSONObject().put("action", "submit-evidence").put("expectedVersion", order.version)
                        .put("attachmentId", current.evidenceUpload.id).put("note", note),
                    "submit-evidence", null);
            } catch (JSONException e) { throw new IllegalStateException(e); }
            return;
        }
        EvidenceTicket ticket = new EvidenceTicket(actor, order, null);
        NativeOrderDeliveryFile.Input input = current.evidenceFile;
        uploadingEvidence = true;
        paint();
        notice(copy("正在上传凭证…", "Uploading payment evidence…"), false);
        writes.execute(() -> {
            NativeOrdersData.EvidenceAttachment asset = null;
            String failure = "";
            try {
                requireEvidence(ticket);
                verify(ticket.owner, true);
                JSONObject root = json("/api/ops/orders/" + ticket.orderId, "GET", ticket.owner, null, true);
                NativeOrdersData.Order fresh = NativeOrdersData.Order.parse(root, ticket.orderId);
                if (fresh.version != ticket.version || !fresh.canWrite() || !fresh.evidenceAttachmentFields) {
                    throw new Failure(409, "revision_conflict");
                }
                asset = uploadEvidence(ticket, input);
                verify(ticket.owner, true);
                requireEvidence(ticket);
            } catch (Failure e) {
                failure = errorMessage(e.code.isEmpty() ? "http_" + e.status : e.code);
            } catch (Exception e) {
                failure = copy("凭证尚未确认上传。文件已保留，请重试。",
                    "Evidence upload is not confirmed. Your file is kept. Try again.");
            }
            NativeOrdersData.EvidenceAttachment result = asset;
            String message = failure;
            post(() -> {
                uploadingEvidence = false;
                if (closed || returning || !ticket.matches(actor, order)
                    || !memory.matches(ticket.owner)
                    || !ticket.owner.cookie.equals(cookie()) || current.evidenceFile != input) return;
                if (result != null && message.isEmpty()) current.evidenceUpload = result;
                if (!foreground) return;
                paint();
                if (result != null && message.isEmpty()) recordEvidence(current);
                else {
                    notice(message, false);
                    if (message.equals(errorMessage("revision_conflict"))) load(false);
                }
            });
        });
    }

    private HttpURLConnection evidenceConnection(EvidenceTicket ticket, String method, String path)
        throws IOException {
        requireEvidence(ticket);
        HttpURLConnection connection = (HttpURLConnection) new URL(
            origin.toString().replaceAll("/$", "") + path).openConnection();
        reading.add(connection);
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setConnectTimeout(8_000);
        connection.setReadTimeout(12_000);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.setRequestProperty("Cookie", ticket.owner.cookie);
        connection.setRequestProperty("X-No1-Account", ticket.owner.account);
        connection.setRequestProperty("X-No1-Session", ticket.owner.session);
        return connection;
    }

    private NativeOrdersData.EvidenceAttachment uploadEvidence(EvidenceTicket ticket,
        NativeOrderDeliveryFile.Input file) throws IOException, JSONException {
        HttpURLConnection connection = evidenceConnection(ticket, "POST",
            "/api/ops/orders/" + ticket.orderId + "/evidence/attachment");
        try {
            connection.setRequestProperty("Origin", origin.toString().replaceAll("/$", ""));
            connection.setRequestProperty("Content-Type", file.mime);
            connection.setRequestProperty("X-No1-File-Name", Uri.encode(file.name));
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(file.bytes.length);
            NativeOrderDeliveryFile.write(connection.getOutputStream(), file.bytes,
                () -> requireEvidence(ticket));
            int code = connection.getResponseCode();
            InputStream raw = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String contentType = connection.getContentType();
            if (contentType == null || !contentType.toLowerCase(Locale.ROOT)
                .startsWith("application/json")) throw new IOException("Invalid evidence upload response");
            String text = new String(NativeOrderDeliveryFile.read(raw, 32 * 1024,
                () -> requireEvidence(ticket)), StandardCharsets.UTF_8);
            JSONObject response = new JSONObject(text);
            if (code == 200) {
                if (!Boolean.TRUE.equals(response.opt("ok"))) throw new IOException("Invalid evidence result");
                NativeOrdersData.EvidenceAttachment asset =
                    new NativeOrdersData.EvidenceAttachment(response.getJSONObject("asset"), null, 0);
                if (!file.mime.equals(asset.mime) || file.bytes.length != asset.size) {
                    throw new JSONException("Changed evidence upload receipt");
                }
                return asset;
            }
            throw new Failure(code, response.optString("code", ""));
        } finally {
            reading.remove(connection);
            connection.disconnect();
        }
    }

    private void chooseEvidenceSave() {
        if (busy() || evidenceSave != null || order == null || order.evidenceAttachment == null
            || !order.role.equals("buyer") || actor == null || !actor.cookie.equals(cookie())) return;
        evidenceSave = new EvidenceTicket(actor, order, order.evidenceAttachment);
        hideKeyboard();
        listener.saveEvidenceAttachment(evidenceSave.id, evidenceSave.asset.name, evidenceSave.asset.mime);
    }

    private void requireEvidenceSave(EvidenceTicket ticket) throws IOException {
        requireEvidence(ticket);
        if (!foreground || evidenceSave != ticket || order.evidenceAttachment == null
            || !ticket.asset.same(order.evidenceAttachment)) {
            throw new IOException("Retired evidence save");
        }
    }

    private void readEvidenceForSave(EvidenceTicket ticket) throws IOException, JSONException {
        requireEvidenceSave(ticket);
        verify(ticket.owner, true);
        NativeOrdersData.Order current = NativeOrdersData.Order.parse(json(
            "/api/ops/orders/" + ticket.orderId, "GET", ticket.owner, null, true), ticket.orderId);
        if (current.version != ticket.version || !current.role.equals("buyer")
            || current.evidence == null || current.evidence.attempt != ticket.attempt
            || !ticket.asset.same(current.evidenceAttachment)) {
            throw new IOException("Changed evidence attachment");
        }
        requireEvidenceSave(ticket);
    }

    public void evidenceSaveChosen(String id, Uri uri) {
        EvidenceTicket ticket = evidenceSave;
        if (ticket == null || !ticket.id.equals(id)) return;
        if (uri == null) {
            evidenceSave = null;
            return;
        }
        if (!NativeOrderDeliveryFile.destination(uri) || closed || returning || !foreground
            || busy() || !ticket.matches(actor, order)) {
            evidenceSave = null;
            NativeOrderDeliveryFile.discard(activity, uri);
            return;
        }
        savingEvidence = true;
        paint();
        notice(copy("正在下载凭证…", "Downloading payment evidence…"), false);
        reads.execute(() -> {
            byte[] bytes = null;
            boolean saved = false;
            try {
                readEvidenceForSave(ticket);
                HttpURLConnection connection = evidenceConnection(ticket, "GET", ticket.asset.url);
                try {
                    int code = connection.getResponseCode();
                    if (code != 200) throw new Failure(code, "missing_evidence_attachment");
                    if (!ticket.asset.mime.equals(connection.getContentType())
                        || connection.getContentLengthLong() != ticket.asset.size) {
                        throw new IOException("Changed evidence metadata");
                    }
                    bytes = NativeOrderDeliveryFile.read(connection.getInputStream(),
                        5 << 20, () -> requireEvidenceSave(ticket));
                    if (bytes.length != ticket.asset.size) throw new IOException("Changed evidence size");
                } finally {
                    reading.remove(connection);
                    connection.disconnect();
                }
                readEvidenceForSave(ticket);
                OutputStream raw = activity.getContentResolver().openOutputStream(uri, "wt");
                NativeOrderDeliveryFile.write(raw, bytes, () -> requireEvidenceSave(ticket));
                verify(ticket.owner, true);
                requireEvidenceSave(ticket);
                saved = true;
            } catch (Exception e) {
                NativeOrderDeliveryFile.discard(activity, uri);
            } catch (Throwable e) {
                NativeOrderDeliveryFile.discard(activity, uri);
                throw e;
            } finally {
                // Wipe the downloaded evidence from memory once it is written or abandoned.
                if (bytes != null) Arrays.fill(bytes, (byte) 0);
            }
            boolean result = saved;
            post(() -> {
                savingEvidence = false;
                if (evidenceSave == ticket) evidenceSave = null;
                if (closed || returning || !foreground || !ticket.matches(actor, order)
                    || !ticket.owner.cookie.equals(cookie())) return;
                paint();
                notice(copy(result ? "凭证已保存。" : "凭证未能保存，请重试。",
                    result ? "Evidence saved." : "Evidence could not be saved. Try again."), false);
            });
        });
    }

    static void validateEvidenceReceipt(NativeOrdersData.Order order, JSONObject request)
        throws JSONException {
        boolean hasFile = request.has("attachmentId") && !request.isNull("attachmentId");
        if (hasFile && (!order.role.equals("buyer") || order.version <= request.getLong("expectedVersion")
            || order.evidence == null || !order.evidenceHasAttachment
            || order.evidenceAttachment == null
            || !order.evidenceAttachment.id.equals(request.getString("attachmentId"))
            || !order.evidenceNote.equals(request.optString("note", "")))) {
            throw new JSONException("Wrong payment evidence receipt");
        }
    }

    private void pendingButton(Attempt pending) {
        note(copy("原提交结果尚未确认，草稿与请求号已保留。", "The original result is unknown. Your draft and request ID are retained."));
        control(copy("同号重试原提交", "Retry the original request"),
            pending.action.equals("review") ? "submit-review" : pending.action, true,
            () -> submit(pending));
    }

    private void template(NativeResourceDetail.Template template) {
        heading(copy("自助服务资料", "Self-service intake"));
        fact(copy("资料模板", "Intake template"), template.title[route.chinese ? 0 : 1]);
        for (String[] label : template.labels) note("• " + label[route.chinese ? 0 : 1]);
        note(copy("等待可信付款确认。资料暂不可填写。", "Intake is locked pending verified payment."));
    }

    private void template(NativeOrdersData.Template template) {
        heading(copy("自助服务资料", "Self-service intake"));
        fact(copy("资料模板", "Intake template"), template.title[route.chinese ? 0 : 1]);
        fact(copy("模板版本", "Template version"), Long.toString(template.version));
        for (String[] field : template.fields) note("• " + field[route.chinese ? 0 : 1]);
        note(order != null && order.status.equals("cancelled")
            ? copy("订单已取消，收件已关闭。", "This order is cancelled. Intake is closed.")
            : order != null && !order.status.equals("awaiting-payment")
                ? copy("请在订单详情中查看服务资料。", "View service details in this order.")
            : copy("等待可信付款确认。资料暂不可填写。",
                "Intake is locked pending verified payment."));
    }

    private void paintIntake() {
        NativeOrdersData.Template template = order.snapshot.template;
        NativeOrdersData.Fulfillment fulfillment = order.fulfillment;
        if (fulfillment == null) {
            if (!order.status.matches("awaiting-payment|cancelled")) {
                heading(copy("服务资料", "Service details"));
                fact(copy("资料模板", "Intake template"), template.title[route.chinese ? 0 : 1]);
                note(copy("履约资料暂不可用，请刷新重试。",
                    "Service details are unavailable. Refresh and try again."));
            } else {
                template(template);
            }
            return;
        }
        heading(copy("服务资料", "Service details"));
        fact(copy("资料模板", "Intake template"), template.title[route.chinese ? 0 : 1]);
        fact(copy("模板版本", "Template version"), Long.toString(template.version));
        if (fulfillment.intake != null) {
            fact(copy("资料状态", "Details status"), copy("资料已提交", "Details submitted"));
            fact(copy("提交时间", "Submitted"), date(fulfillment.intake.at));
            for (int index = 0; index < template.fieldIds.size(); index++) {
                String value = fulfillment.intake.values.get(template.fieldIds.get(index));
                if (value != null) fact(template.fields.get(index)[route.chinese ? 0 : 1], value);
            }
            return;
        }
        if (!fulfillment.canSubmitIntake) {
            note(copy("等待买家提交服务资料。", "Awaiting the buyer’s service details."));
            return;
        }
        Draft current = draft();
        for (int index = 0; index < template.fieldIds.size(); index++) {
            String field = template.fieldIds.get(index);
            draftField(template.fields.get(index)[route.chinese ? 0 : 1], current.intake.getOrDefault(field, ""),
                "intake:" + field, 500, field.equals("activities"),
                value -> current.intake.put(field, value));
        }
        note(copy("请勿填写证件号码、密码、助记词或支付凭据。", "Do not enter identity numbers, passwords, recovery phrases or payment credentials."));
        control(copy("提交资料", "Submit details"), "submit-intake", true, () -> {
            try {
                JSONObject values = new JSONObject();
                for (String field : template.fieldIds) {
                    String value = NativeContactRules.trim(current.intake.getOrDefault(field, ""));
                    if (value.isEmpty() || value.length() > 500 || value.indexOf('\u0000') >= 0) {
                        invalid("intake:" + field, copy("请填写所有资料，每项最多 500 字。",
                            "Complete every field, up to 500 characters each."));
                        return;
                    }
                    if (template.id.equals("tp") && field.equals("logo")
                        && !NativeOrdersData.httpsValue(value)) {
                        invalid("intake:" + field, copy("请填写有效的公开 HTTPS 图片链接。",
                            "Enter a valid public HTTPS image URL."));
                        return;
                    }
                    values.put(field, value);
                }
                fulfill("submit-intake", new JSONObject().put("values", values));
            } catch (JSONException e) { throw new IllegalStateException(e); }
        });
    }

    private static final int DELIVERY_LIMIT = 1000;

    private void paintFulfillment() {
        NativeOrdersData.Fulfillment item = order.fulfillment;
        if (item == null) return;
        heading(copy("交付与验收", "Delivery and acceptance"));
        if (item.delivery != null) {
            fact(copy("交付提交时间", "Delivery submitted"), date(item.delivery.at));
            note(item.delivery.text);
            if (order.deliveryAttachment != null) {
                control(copy("下载交付附件", "Download delivery attachment"), "delivery-download",
                        false, this::chooseDeliverySave);
            }
            if (item.acceptedAt != null) fact(copy("验收时间", "Accepted"), date(item.acceptedAt));
            else if (item.canAccept) control(copy("确认验收", "Accept delivery"), "accept", true,
                    this::confirmAcceptance);
            else if (item.aftercareOpen) note(copy("售后协调中，记录协调结果后可继续验收。",
                    "A case is open. You can accept delivery after an outcome is recorded."));
        } else if (item.canRecordDelivery) {
            Draft item2 = draft();
            draftField(copy("交付说明", "Delivery notes"), item2.delivery,
                    "delivery", DELIVERY_LIMIT, true, value -> item2.delivery = value);
            deliveryAttachmentField(item2);
            control(copy("提交交付", "Submit delivery"), "record-delivery", true,
                    () -> recordDelivery(item2));
        } else note(copy("卖家提交后，可在这里核对交付内容。",
                "The delivery will appear here for review once it is recorded."));

        heading(copy("订单评价", "Order review"));
        if (item.review != null) {
            fact(copy("展示许可", "Display permission"),
                    copy("允许匿名展示", "Anonymous display permitted"));
            fact(copy("评分", "Rating"), item.review.rating + " / 5");
            note(item.review.text);
            fact(copy("提交时间", "Submitted"), date(item.review.at));
        } else if (item.canReview) {
            Draft item3 = draft();
            add(body, text(copy("评分", "Rating"), 13, 600, strong, 18.2f), 12);
            TextView item4 = button(item3.rating == 0 ? copy("请选择评分", "Choose a rating")
                    : item3.rating + " / 5", false);
            bind(item4, "review-rating", copy("评分：", "Rating: ") + item4.getText(),
                    () -> chooseRating(item3, item4));
            add(body, item4, 6);
            draftField(copy("评价内容", "Review text"), item3.reviewText, "review-text",
                    DELIVERY_LIMIT, true, value -> {
                        item3.reviewText = value;
                        // Any edit withdraws consent, so the public preview must be confirmed
                        // again.
                        item3.reviewConsent = false;
                    });
            control(copy("核对公开评价", "Review public content"), "submit-review", true,
                    () -> previewReview(item3));
        } else {
            note(copy(item.aftercareOpen ? "售后协调中，暂不能提交评价。"
                    : "验收完成后可提交评价。", item.aftercareOpen
                    ? "Reviews are unavailable while the case is open."
                    : "You can leave a review after accepting delivery."));
        }
    }

    private void deliveryAttachmentField(Draft item) {
        if (deliveryFeature && order.deliveryAttachmentFields) control(copy("添加私有附件（选填）",
                "Add a private attachment (optional)"), "delivery-attachment", false, () -> {
            if (!canFulfill("record-delivery") || busy()) return;
            deliveryPicker = new DeliveryTicket(actor, order, null);
            // The keyboard is hidden before the system picker opens over this screen.
            hideKeyboard();
            listener.chooseDeliveryAttachment(deliveryPicker.id);
        });
        if (item.deliveryFile != null) {
            note(item.deliveryUpload == null ? item.deliveryFile.name : item.deliveryUpload.name);
            control(copy("移除附件", "Remove attachment"), "delivery-attachment-clear",
                    false, () -> {
                        // Removal is blocked while an action is pending or a read or upload is
                        // running.
                        if (pending() != null || busy()) return;
                        // Clearing the picker ticket makes any result still pending from the
                        // picker be ignored.
                        deliveryPicker = null;
                        item.deliveryFile = null;
                        item.deliveryUpload = null;
                        paint();
                    });
        }
        if (deliveryFeature && order.deliveryAttachmentFields) {
            note(copy("支持 PDF、JPG、PNG、WebP，最多 5 MB。",
                    "PDF, JPG, PNG or WebP, up to 5 MB."));
        }
    }

    /**
     * Run before and after every network step, so work started for an older order version, another
     * account or a closed screen stops instead of applying its result.
     */
    private void requireDelivery(DeliveryTicket ticket) throws IOException {
        if (closed || returning || Thread.currentThread().isInterrupted()
                || !ticket.matches(actor, order) || !memory.matches(ticket.owner)
                || !ticket.owner.cookie.equals(cookie()) || !route.entity.equals(ticket.orderId)) {
            throw new IOException("Retired delivery document");
        }
    }

    public void deliveryFileChosen(String requestId, Uri selected) {
        DeliveryTicket ticket = deliveryPicker;
        // Only the result for the picker request currently outstanding is accepted; clearing the
        // field consumes it, so a repeated or late callback is ignored.
        if (ticket == null || !ticket.id.equals(requestId)) return;
        deliveryPicker = null;
        if (selected == null || !foreground || busy() || pending() != null
                || !canFulfill("record-delivery") || !deliveryFeature || !ticket.matches(actor, order)) {
            return;
        }
        readingDelivery = true;
        paint();
        notice(copy("正在读取附件…", "Reading attachment…"), false);
        reads.execute(() -> {
            NativeOrderDeliveryFile.Input file = null;
            String message = "";
            try {
                requireDelivery(ticket);
                verify(ticket.owner, false);
                NativeOrdersData.Order latest = NativeOrdersData.Order.parse(json("/api/ops/orders/"
                        + ticket.orderId, "GET", ticket.owner, null, false), ticket.orderId);
                // The order is re-read on the server before the file is read; a version bump or
                // lost seller rights rejects the file.
                if (latest.version != ticket.version || !latest.role.equals("seller")
                        || latest.fulfillment == null || !latest.fulfillment.canRecordDelivery
                        || !latest.deliveryAttachmentFields) {
                    throw new IOException("Changed delivery order");
                }
                // The callback rechecks the ticket during the read and stops it when the screen
                // leaves the foreground.
                file = NativeOrderDeliveryFile.read(activity, selected,
                        () -> {
                            requireDelivery(ticket);
                            if (!foreground) throw new IOException("Paused document read");
                        });
                verify(ticket.owner, false);
            } catch (Exception ignored) {
                message = copy("请选择有效的 PDF、JPG、PNG 或 WebP，最多 5 MB。",
                        "Choose a valid PDF, JPG, PNG or WebP file up to 5 MB.");
            }
            NativeOrderDeliveryFile.Input read = file;
            String finalMessage = message;
            post(() -> {
                // The busy flag is cleared before the staleness checks so a discarded result
                // cannot leave the screen stuck in reading state.
                readingDelivery = false;
                if (closed || !foreground || returning
                        || !ticket.matches(actor, order)
                        || !memory.matches(ticket.owner)
                        || !ticket.owner.cookie.equals(cookie())) return;
                // On failure the previous file stays in the draft and only the message is shown.
                if (read != null) {
                    draft().deliveryFile = read;
                    draft().deliveryUpload = null;
                }
                paint();
                notice(finalMessage, false);
            });
        });
    }

    private void recordDelivery(Draft item) {
        if (!canFulfill("record-delivery") || busy()) return;
        String text = NativeContactRules.trim(item.delivery);
        // indexOf(0) rejects text containing a NUL character; the limit applies after trimming.
        if (text.isEmpty() || text.length() > DELIVERY_LIMIT || text.indexOf(0) >= 0) {
            invalid("delivery", copy("请填写交付说明，最多 1,000 字。",
                    "Enter delivery notes, up to 1,000 characters."));
            return;
        }
        if (item.deliveryFile != null && (!deliveryFeature || !order.deliveryAttachmentFields)) {
            notice(copy("附件上传暂不可用。附件已保留，请重试。",
                    "Attachment upload is unavailable. Your file is kept. Try again."), false);
            return;
        }
        // A chosen file is uploaded first; the delivery itself is recorded only after the server
        // confirms the attachment.
        if (item.deliveryFile != null && item.deliveryUpload == null) {
            if (!(deliveryFeature && order.deliveryAttachmentFields)) {
                notice(copy("附件上传暂不可用。附件已保留，请重试。",
                        "Attachment upload is unavailable. Your file is kept. Try again."), false);
                return;
            }
            DeliveryTicket ticket = new DeliveryTicket(actor, order, null);
            NativeOrderDeliveryFile.Input file = item.deliveryFile;
            uploadingDelivery = true;
            paint();
            notice(copy("正在上传附件…", "Uploading attachment…"), false);
            writes.execute(() -> {
                NativeOrdersData.DeliveryAttachment upload = null;
                String message = "";
                try {
                    requireDelivery(ticket);
                    verify(ticket.owner, true);
                    NativeOrdersData.Order latest = NativeOrdersData.Order.parse(json("/api/ops/orders/"
                            + ticket.orderId, "GET", ticket.owner, null, true), ticket.orderId);
                    if (latest.version != ticket.version || !latest.role.equals("seller")
                            || latest.fulfillment == null
                            || !latest.fulfillment.canRecordDelivery) {
                        // Reported as a revision conflict, so the handler below reloads the order.
                        throw new Failure(409, "revision_conflict");
                    }
                    upload = uploadDelivery(ticket, file);
                    verify(ticket.owner, true);
                    requireDelivery(ticket);
                } catch (Failure failed) {
                    // An empty server code falls back to the status, e.g. 413 becomes "http_413".
                    message = errorMessage(failed.code.isEmpty()
                            ? "http_" + failed.status : failed.code);
                } catch (Exception ignored) {
                    message = copy("附件尚未确认上传。文件已保留，请重试。",
                            "Attachment upload is not confirmed. Your file is kept. Try again.");
                }
                NativeOrdersData.DeliveryAttachment finalUpload = upload;
                String finalMessage = message;
                post(() -> {
                    uploadingDelivery = false;
                    // Drops the result if the user removed or replaced the file during the upload,
                    // since the identity check on file means the receipt belongs to a different
                    // draft.
                    if (closed || returning || !ticket.matches(actor, order)
                            || !memory.matches(ticket.owner)
                            || !ticket.owner.cookie.equals(cookie())
                            || item.deliveryFile != file) return;
                    // The receipt is stored even when the screen is in the background, so a later
                    // submit sends its id instead of uploading the same bytes again.
                    if (finalUpload != null && finalMessage.isEmpty())
                        item.deliveryUpload = finalUpload;
                    if (!foreground) return;
                    paint();
                    if (finalUpload != null && finalMessage.isEmpty()) {
                        // Re-entering with deliveryUpload set skips the upload branch and submits
                        // the notes with attachmentId, making delivery a two-phase submit.
                        recordDelivery(item);
                    } else {
                        notice(finalMessage, false);
                        if (finalMessage.equals(errorMessage("revision_conflict"))) load(false);
                    }
                });
            });
            return;
        }
        try {
            JSONObject body = new JSONObject().put("text", text);
            if (item.deliveryUpload != null)
                body.put("attachmentId", item.deliveryUpload.id);
            fulfill("record-delivery", body);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private HttpURLConnection deliveryConnection(DeliveryTicket ticket,
            String method, String path) throws IOException {
        requireDelivery(ticket);
        HttpURLConnection item = (HttpURLConnection) new URL(origin.toString()
                .replaceAll("/$", "") + path).openConnection();
        // Registered in reading for the life of the request; callers remove it in their finally
        // block.
        reading.add(item);
        // Redirects are not followed, so the status and body come from this origin, which also
        // received the cookie and session headers.
        item.setInstanceFollowRedirects(false);
        item.setUseCaches(false);
        item.setConnectTimeout(8000);
        item.setReadTimeout(12000);
        item.setRequestMethod(method);
        // Identity encoding keeps the response bytes unchanged for the size-capped read.
        item.setRequestProperty("Accept-Encoding", "identity");
        item.setRequestProperty("Cookie", ticket.owner.cookie);
        item.setRequestProperty("X-No1-Account", ticket.owner.account);
        item.setRequestProperty("X-No1-Session", ticket.owner.session);
        return item;
    }

    private NativeOrdersData.DeliveryAttachment uploadDelivery(DeliveryTicket ticket,
            NativeOrderDeliveryFile.Input file) throws IOException, JSONException {
        HttpURLConnection item = deliveryConnection(ticket, "POST",
                "/api/ops/orders/" + ticket.orderId + "/delivery/attachment");
        try {
            item.setRequestProperty("Origin", origin.toString().replaceAll("/$", ""));
            item.setRequestProperty("Content-Type", file.mime);
            item.setRequestProperty("X-No1-File-Name", Uri.encode(file.name));
            item.setDoOutput(true);
            // The declared length is the exact byte count, so the stream must receive exactly
            // file.bytes.length bytes.
            item.setFixedLengthStreamingMode(file.bytes.length);
            NativeOrderDeliveryFile.write(item.getOutputStream(), file.bytes,
                    () -> requireDelivery(ticket));
            int status = item.getResponseCode();
            // Error statuses still carry a JSON body with a code, read from the error stream.
            InputStream stream = status >= 400 ? item.getErrorStream() : item.getInputStream();
            String type = item.getContentType();
            // A non-JSON response fails even for error statuses, so it becomes the generic upload
            // message rather than a Failure.
            if (type == null || !type.toLowerCase(Locale.ROOT)
                    .startsWith("application/json")) {
                throw new IOException("Invalid upload response");
            }
            JSONObject body = new JSONObject(new String(
                    NativeOrderDeliveryFile.read(stream, 32768,
                            () -> requireDelivery(ticket)), StandardCharsets.UTF_8));
            // Only 200 counts as success; any other status, 2xx included, becomes a Failure.
            if (status == 200) {
                if (!Boolean.TRUE.equals(body.opt("ok")))
                    throw new IOException("Invalid upload result");
                NativeOrdersData.DeliveryAttachment receipt = new NativeOrdersData.DeliveryAttachment(
                        body.getJSONObject("asset"), null);
                // The receipt must echo the sent type and byte count, otherwise the upload is
                // treated as unconfirmed.
                if (!file.mime.equals(receipt.mime) || file.bytes.length != receipt.size)
                    throw new JSONException("Changed upload receipt");
                return receipt;
            }
            throw new Failure(status, body.optString("code", ""));
        } finally {
            reading.remove(item);
            item.disconnect();
        }
    }

    private void chooseDeliverySave() {
        // Only one save runs at a time; the role must match buyer or seller in full.
        if (busy() || deliverySave != null || order == null
                || order.deliveryAttachment == null || !order.role.matches("buyer|seller")
                || actor == null || !actor.cookie.equals(cookie())) return;
        // The ticket keeps the attachment it was started for, so a replaced attachment retires the
        // save.
        deliverySave = new DeliveryTicket(actor, order, order.deliveryAttachment);
        hideKeyboard();
        listener.saveDeliveryAttachment(deliverySave.id, deliverySave.asset.name,
                deliverySave.asset.mime);
    }

    private void hideKeyboard() {
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        if (keyboard != null) keyboard.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    private void requireDeliverySave(DeliveryTicket ticket) throws IOException {
        requireDelivery(ticket);
        // Beyond the delivery checks, a save is valid only in the foreground, while it is still
        // the current save and while the order still shows the same attachment.
        if (!foreground || deliverySave != ticket || order.deliveryAttachment == null
                || !ticket.asset.same(order.deliveryAttachment)) {
            throw new IOException("Retired delivery save");
        }
    }

    private void readDeliveryForSave(DeliveryTicket ticket)
            throws IOException, JSONException {
        requireDeliverySave(ticket);
        verify(ticket.owner, true);
        NativeOrdersData.Order latest = NativeOrdersData.Order.parse(json("/api/ops/orders/"
                + ticket.orderId, "GET", ticket.owner, null, true), ticket.orderId);
        // Checked against a fresh server copy of the order; requireDeliverySave runs again
        // afterwards because the screen may have changed during the request.
        if (latest.version != ticket.version || !latest.role.matches("buyer|seller")
                || !ticket.asset.same(latest.deliveryAttachment)) {
            throw new IOException("Changed delivery attachment");
        }
        requireDeliverySave(ticket);
    }

    public void deliverySaveChosen(String id, Uri target) {
        DeliveryTicket ticket = deliverySave;
        // Picker results for any ticket other than the current one are ignored. A null target
        // means the user cancelled, so the ticket is simply dropped.
        if (ticket == null || !ticket.id.equals(id)) return;
        if (target == null) {
            deliverySave = null;
            return;
        }
        // The screen may have changed while the picker was open. When the save can no longer go
        // ahead, the chosen document is discarded rather than left empty.
        if (!NativeOrderDeliveryFile.destination(target) || closed || returning || !foreground || busy()
                || !ticket.matches(actor, order)) {
            deliverySave = null;
            NativeOrderDeliveryFile.discard(activity, target);
            return;
        }
        savingDelivery = true;
        paint();
        notice(copy("正在下载附件…", "Downloading attachment…"), false);
        reads.execute(() -> {
            byte[] bytes = null;
            boolean complete = false;
            try {
                readDeliveryForSave(ticket);
                HttpURLConnection connection = deliveryConnection(ticket, "GET", ticket.asset.url);
                try {
                    int status = connection.getResponseCode();
                    if (status != HttpURLConnection.HTTP_OK) throw new Failure(status, "missing_delivery_attachment");
                    // The response must match the ticket exactly, with the same MIME type and the
                    // same declared length. Any drift aborts the save before the body is read.
                    if (!ticket.asset.mime.equals(connection.getContentType())
                            || connection.getContentLengthLong() != ticket.asset.size) {
                        throw new IOException("Changed attachment metadata");
                    }
                    // Reading stops at 5 * 1024 * 1024 = 5,242,880 bytes, and the ticket is
                    // rechecked while it streams.
                    bytes = NativeOrderDeliveryFile.read(connection.getInputStream(), 5 * 1024 * 1024,
                            () -> requireDeliverySave(ticket));
                    // A short or long body is rejected even when the header length matched.
                    if (bytes.length != ticket.asset.size) throw new IOException("Changed attachment size");
                } finally {
                    // The connection is removed from the tracked set and disconnected whether or
                    // not the read succeeded.
                    reading.remove(connection);
                    connection.disconnect();
                }
                readDeliveryForSave(ticket);
                NativeOrderDeliveryFile.write(activity.getContentResolver().openOutputStream(target, "wt"), bytes,
                        () -> requireDeliverySave(ticket));
                verify(ticket.owner, true);
                requireDeliverySave(ticket);
                // The downloaded bytes are zeroed once written, and also on every failure path
                // below.
                if (bytes != null) Arrays.fill(bytes, (byte) 0);
                complete = true;
            } catch (Exception ignored) {
                if (bytes != null) Arrays.fill(bytes, (byte) 0);
                NativeOrderDeliveryFile.discard(activity, target);
            } catch (Throwable error) {
                if (bytes != null) Arrays.fill(bytes, (byte) 0);
                NativeOrderDeliveryFile.discard(activity, target);
                throw error;
            }
            boolean succeeded = complete;
            post(() -> {
                savingDelivery = false;
                if (deliverySave == ticket) deliverySave = null;
                // The outcome is shown only if this screen still shows the same order version for
                // the same signed-in cookie. Otherwise it is dropped silently.
                if (closed || returning || !foreground || !ticket.matches(actor, order)
                        || !ticket.owner.cookie.equals(cookie())) return;
                paint();
                notice(copy(succeeded ? "附件已保存。" : "附件未能保存，请重试。",
                        succeeded ? "Attachment saved." : "Attachment could not be saved. Try again."), false);
            });
        });
    }

    private void draftField(String label, String hint, String key, int max, boolean wide, Consumer<String> save) {
        TextView title = text(label, 13f, 600, strong, 18.2f);
        // The logo intake field gets a URI keyboard. Wide fields are multi-line, and all other
        // fields capitalise sentences.
        EditText field = input(hint, (key.equals("intake:logo") ? InputType.TYPE_TEXT_VARIATION_URI
                : wide ? InputType.TYPE_TEXT_FLAG_MULTI_LINE
                : InputType.TYPE_TEXT_FLAG_CAP_SENTENCES) | InputType.TYPE_CLASS_TEXT, max);
        field.setSingleLine(!wide);
        if (wide) {
            field.setMinLines(3);
            field.setGravity(Gravity.TOP | Gravity.START);
        }
        field.setId(View.generateViewId());
        title.setLabelFor(field.getId());
        add(body, title, 12);
        bindInput(field, key);
        // Fields stay read-only while an attempt is pending, so the draft cannot change under an
        // unconfirmed request.
        field.setEnabled(pending() == null);
        add(body, field, 6);
        field.addTextChangedListener(watcher(() -> {
            // Text set by paint() must not be written back into the draft or clear its notice.
            if (painting || closed) return;
            save.accept(field.getText().toString());
            draft().notice = "";
        }));
    }

    private void invalid(String key, String message) {
        notice(message, false);
        View view = controls.get(key);
        if (view != null) view.requestFocus();
    }

    private boolean canFulfill(String phase) {
        if (order == null || order.fulfillment == null || pending() != null) return false;
        NativeOrdersData.Fulfillment fulfillment = order.fulfillment;
        // Each phase requires a specific role, order status and server flag. An unknown phase is
        // never allowed.
        return phase.equals("submit-intake") ? order.role.equals("buyer") && order.status.equals("confirmed")
                && fulfillment.canSubmitIntake
                : phase.equals("record-delivery") ? order.role.equals("seller") && order.status.equals("confirmed")
                && fulfillment.canRecordDelivery
                : phase.equals("accept") ? order.role.equals("buyer") && order.status.equals("delivered")
                && fulfillment.canAccept
                : phase.equals("review") && order.role.equals("buyer") && order.status.equals("completed")
                && fulfillment.canReview;
    }

    private void fulfill(String phase, JSONObject payload) throws JSONException {
        if (!canFulfill(phase)) return;
        // The payload is modified in place. expectedVersion lets the server refuse the change if
        // the order has moved on.
        start("PUT", "/api/ops/orders/" + order.id, payload.put("action", phase)
                .put("expectedVersion", order.version), phase, null);
    }

    private CheckBox consent(String text) {
        CheckBox box = new CheckBox(activity);
        box.setText(text);
        box.setTextColor(strong);
        box.setTextSize(14f);
        box.setMinHeight(dp(44));
        box.setButtonTintList(new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_checked}, new int[0]},
                new int[]{yellow, muted}
        ));
        // The consent box is not restored from saved view state, so consent must be given again
        // each time the dialog opens.
        box.setSaveEnabled(false);
        return box;
    }

    private void confirmAcceptance() {
        if (!canFulfill("accept")) return;
        CheckBox consent = consent(copy("我已核对本次交付内容。", "I have checked this delivery."));
        LinearLayout view = column();
        view.setPadding(dp(24), dp(8), dp(24), 0);
        view.addView(consent);
        dialog = new AlertDialog.Builder(activity)
                .setTitle(copy("确认验收", "Accept delivery"))
                .setView(view)
                .setNegativeButton(copy("取消", "Cancel"), (value, button) -> {
                })
                .setPositiveButton(copy("确认验收", "Accept delivery"), (value, button) -> {
                    // The button is also disabled until the box is checked. This check covers a
                    // click arriving in any other state.
                    if (consent.isChecked()) try {
                        fulfill("accept", new JSONObject().put("confirm", true));
                    } catch (JSONException error) {
                        throw new IllegalStateException(error);
                    }
                })
                .create();
        dialog.setOnDismissListener(value -> dialog = null);
        dialog.show();
        // getButton returns the button only after show(), so it must come after the call above.
        Button accept = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        accept.setEnabled(false);
        consent.setOnCheckedChangeListener((value, checked) -> accept.setEnabled(checked));
    }

    private void chooseRating(Draft draft, TextView chosen) {
        if (pending() != null) return;
        String[] values = {"5 / 5", "4 / 5", "3 / 5", "2 / 5", "1 / 5"};
        dialog = new AlertDialog.Builder(activity)
                .setTitle(copy("评分", "Rating"))
                .setSingleChoiceItems(values, draft.rating == 0 ? -1 : 5 - draft.rating, (value, index) -> {
                    draft.rating = 5 - index;
                    // Changing the rating withdraws earlier consent, because consent covered the
                    // old rating.
                    draft.reviewConsent = false;
                    chosen.setText(draft.rating + " / 5");
                    chosen.setContentDescription(copy("评分：", "Rating: ") + chosen.getText());
                    value.dismiss();
                })
                .setNegativeButton(copy("取消", "Cancel"), (value, button) -> {
                })
                .create();
        dialog.setOnDismissListener(value -> dialog = null);
        dialog.show();
    }

    private void previewReview(Draft draft) {
        if (!canFulfill("review")) return;
        String review = NativeContactRules.trim(draft.reviewText);
        if (draft.rating < 1 || draft.rating > 5) {
            invalid("review-rating", copy("请选择 1 至 5 星评分。", "Choose a rating from 1 to 5."));
            return;
        }
        if (review.isEmpty() || review.length() > 1000 || review.indexOf('\0') >= 0) {
            invalid("review-text", copy("请填写评价，最多 1,000 字。", "Enter a review, up to 1,000 characters."));
            return;
        }
        // The rating and trimmed text are captured now, so the request sends exactly what the
        // preview showed.
        int rating = draft.rating;
        LinearLayout view = column();
        view.setPadding(dp(24), dp(8), dp(24), 0);
        add(view, text(rating + " / 5", 16f, 650, strong, 22f), 0);
        add(view, text(review, 14f, 400, strong, 21f), 10);
        CheckBox consent = consent(copy("我允许匿名展示此评分和文字。",
                "I allow this rating and text to be displayed anonymously."));
        consent.setChecked(draft.reviewConsent);
        add(view, consent, 12);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(view);
        dialog = new AlertDialog.Builder(activity)
                .setTitle(copy("公开评价预览", "Public review preview"))
                .setView(scroll)
                .setNegativeButton(copy("返回修改", "Edit review"), (value, button) -> {
                })
                .setPositiveButton(copy("提交评价", "Submit review"), (value, button) -> {
                    if (consent.isChecked()) try {
                        fulfill("review", new JSONObject().put("rating", rating).put("text", review)
                                .put("consent", true));
                    } catch (JSONException error) {
                        throw new IllegalStateException(error);
                    }
                })
                .create();
        dialog.setOnDismissListener(value -> dialog = null);
        dialog.show();
        Button submit = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        submit.setEnabled(consent.isChecked());
        consent.setOnCheckedChangeListener((value, checked) -> {
            draft.reviewConsent = checked;
            submit.setEnabled(checked);
        });
    }

    private void start(String method, String path, JSONObject payload, String action,
            NativeResourceDetail.Post offer) throws JSONException {
        // Nothing starts without a signed-in account that memory still recognises, or while
        // another attempt is pending.
        if (actor == null || actor.account.isEmpty() || !memory.matches(actor) || returning
                || pending() != null) return;
        Attempt attempt = new Attempt(path, method, payload, route.entity, action, actor, draft(), offer);
        // The attempt is kept on the draft so a retry can reuse it, with the same request ID.
        draft().attempt = attempt;
        submit(attempt);
    }

    private void submit(Attempt attempt) {
        // busy blocks a second send of the same attempt until the first finishes.
        if (closed || returning || attempt.busy || actor == null || !actor.same(attempt.actor)
                || !memory.matches(attempt.actor)) return;
        attempt.busy = true;
        backPending = false;
        paint();
        notice(copy("正在提交…", "Submitting…"), false);
        writes.execute(() -> {
            String result = "";
            // The outcome is treated as unknown until proven otherwise. prepared records that the
            // pre-send check passed, so the request may have left the device.
            boolean unknown = true;
            boolean prepared = false;
            NativeOrdersData.Order result_order = null;
            try {
                verify(attempt.actor, true);
                prepared = true;
                JSONObject response = json(attempt.path, attempt.method, attempt.actor, attempt.body, true);
                // A create response carries the new order id. Every other action refers to the
                // route's entity.
                result_order = NativeOrdersData.Order.parse(response, attempt.action.equals("create")
                        ? response.getJSONObject("order").getString("id") : attempt.target);
                JSONObject sent = new JSONObject(attempt.body);
                // A create receipt must echo the publication, revision and quantity that were
                // sent, with this user as buyer.
                if (attempt.action.equals("create")
                        && (!result_order.role.equals("buyer")
                        || !result_order.snapshot.publicationId.equals(sent.getString("publicationId"))
                        || result_order.snapshot.revision != sent.getLong("publicationRevision")
                        || result_order.quantity != sent.getInt("quantity"))) {
                    throw new JSONException("Wrong creation receipt");
                }
                if (attempt.action.matches("confirm-payment|submit-intake|record-delivery|accept|review"))
                    validateFulfillmentReceipt(result_order, attempt.action, sent);
                if (attempt.action.equals("submit-evidence")) validateEvidenceReceipt(result_order, sent);
                // The identity is checked again after the response so a sign-out during the
                // request is not reported as success.
                verify(attempt.actor, true);
                unknown = false;
            } catch (Failure error) {
                result = error.code.isEmpty() ? "http_" + error.status : error.code;
                // Once the request may have been sent, only a definite client rejection settles it.
                unknown = prepared && (result_order != null || error.status < 400 || error.status >= 500
                        || error.status == 408 || error.status == 429);
            } catch (IOException | JSONException ignored) {
                result = "unknown_result";
                // A failure before sending is definite. A failure afterwards may hide a request
                // the server applied.
                unknown = prepared;
            }
            boolean confirmed = !unknown;
            String finalResult = result;
            NativeOrdersData.Order finalResultOrder = result_order;
            activity.runOnUiThread(() -> {
                attempt.busy = false;
                attempt.unknown = !confirmed;
                if (!memory.matches(attempt.actor)) return;
                // A changed cookie or an authentication failure wipes private state instead of
                // showing the result.
                if (!attempt.actor.cookie.equals(cookie()) || finalResult.equals("sign_in_required")
                        || finalResult.equals("http_401") || finalResult.equals("http_403")) {
                    if (closed) return;
                    clearPrivate();
                    problem = "sign_in_required";
                    paint();
                    notice(errorMessage("sign_in_required"), false);
                    return;
                }
                // The attempt is kept only when its outcome is unknown, so a retry resends the
                // identical body.
                if (confirmed) attempt.draft.attempt = null;
                // Success requires both a parsed order and no error code. A failed receipt check
                // leaves the draft intact.
                if (finalResultOrder != null && finalResult.isEmpty()) {
                    attempt.draft.receipt = finalResultOrder;
                    attempt.draft.notice = successMessage(attempt.action);
                    if (attempt.action.equals("submit-evidence")) {
                        attempt.draft.reference = "";
                        attempt.draft.evidenceFile = null;
                        attempt.draft.evidenceUpload = null;
                        attempt.draft.evidenceNote = "";
                    }
                    if (attempt.action.equals("submit-intake")) attempt.draft.intake.clear();
                    if (attempt.action.equals("record-delivery")) {
                        attempt.draft.delivery = "";
                        attempt.draft.deliveryFile = null;
                        attempt.draft.deliveryUpload = null;
                    }
                    if (attempt.action.equals("review")) {
                        attempt.draft.rating = 0;
                        attempt.draft.reviewText = "";
                        attempt.draft.reviewConsent = false;
                    }
                } else attempt.draft.notice = confirmed ? errorMessage(finalResult)
                        : copy("提交结果尚未确认，请同号重试。草稿已保留。",
                        "Submission is not confirmed. Retry the same request. Your draft is retained.");
                // If the user has left this order or screen, only the shared change listener is
                // told.
                if (closed || actor == null || !actor.same(attempt.actor) || !foreground || returning) {
                    if (memory.changed != null) memory.changed.run();
                    return;
                }
                if (finalResultOrder != null && finalResult.isEmpty()) {
                    if (attempt.action.equals("create")) {
                        backPending = false;
                        action("open-order", finalResultOrder.id);
                        return;
                    }
                    // A receipt older than the order already shown is not allowed to replace it.
                    if (order == null || finalResultOrder.version >= order.version) order = finalResultOrder;
                    paint();
                    notice(attempt.draft.notice, false);
                    // A back request made during the submission is carried out only after success.
                    if (backPending) {
                        backPending = false;
                        action("back", null);
                    }
                    publishState();
                } else {
                    backPending = false;
                    paint();
                    notice(attempt.draft.notice, false);
                    // These rejections mean the local order is out of date, so it is reloaded.
                    if (confirmed && (finalResult.equals("revision_conflict") || finalResult.equals("invalid_transition")
                            || finalResult.equals("offer_unavailable") || finalResult.equals("forbidden")
                            || finalResult.equals("purchase_unconfirmed") || finalResult.equals("aftercare_open"))) {
                        load(false);
                    }
                }
            });
        });
    }

    /**
     * Refuses to start when the request can no longer be used. Non-cancellable requests stop once
     * the screen is closed or in the background. Identity-bound requests stop when the session
     * cookie no longer matches the one the identity was built with. Both cases are reported as 401
     * "sign_in_required", so errorMessage shows the expired-session text.
     */
    private JSONObject json(String path, String method, NativeContactScreen.Identity identity,
                            String body, boolean cancellable)
            throws IOException, JSONException {
        if ((!cancellable && (closed || !foreground))
                || (identity != null && !identity.cookie.equals(cookie()))) {
            throw new Failure(401, "sign_in_required");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(
                origin.toString().replaceAll("/$", "") + path).openConnection();
        if (!cancellable) {
            // Only non-cancellable connections are tracked in reading. The finally below removes
            // and disconnects every connection on all paths.
            reading.add(connection);
        }
        try {
            // A 3xx is handled as the response itself. Without a JSON content type it ends as
            // "Invalid content type".
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(8_000);
            connection.setReadTimeout(12_000);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            // Asks for an uncompressed body, so the byte limit in readBytes applies to what the
            // server sends.
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setRequestProperty("User-Agent", "NO1NativeOrders/1");
            if (identity != null) {
                if (!identity.cookie.isEmpty()) {
                    connection.setRequestProperty("Cookie", identity.cookie);
                }
                if (!identity.account.isEmpty()) {
                    connection.setRequestProperty("X-No1-Account", identity.account);
                    connection.setRequestProperty("X-No1-Session", identity.session);
                }
            }
            if (body != null) {
                // Every write needs an account, and this is checked before any header for the body
                // is set.
                if (identity == null || identity.account.isEmpty()) {
                    throw new Failure(401, "sign_in_required");
                }
                connection.setRequestProperty("Origin",
                        origin.toString().replaceAll("/$", ""));
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                // Must be set before getOutputStream. It sends Content-Length up front instead of
                // buffering the body.
                connection.setFixedLengthStreamingMode(bytes.length);
                // The cookie is checked again just before getOutputStream, which opens the
                // connection. A sign-out after the headers were built then stops the request
                // before any body bytes are sent.
                if (!identity.cookie.equals(cookie())) {
                    throw new Failure(401, "sign_in_required");
                }
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(bytes);
                }
            }

            int status = connection.getResponseCode();
            String type = connection.getContentType();
            // A non-JSON error status becomes a Failure with an empty code, which errorMessage
            // maps to the generic retry text. A non-JSON success is a plain IOException.
            if (type == null
                    || !type.toLowerCase(Locale.ROOT).startsWith("application/json")) {
                if (status >= 400) {
                    throw new Failure(status, "");
                }
                throw new IOException("Invalid content type");
            }
            InputStream stream = status >= 400
                    ? connection.getErrorStream() : connection.getInputStream();
            if (stream == null) {
                throw new IOException("Missing response");
            }
            // The body is parsed before the status is checked, so a non-200 response with
            // malformed JSON throws JSONException instead of Failure.
            JSONObject payload = new JSONObject(new String(
                    readBytes(stream, 4 * 1_048_576, cancellable),
                    StandardCharsets.UTF_8));
            // Any status other than 200, including other 2xx codes, becomes a Failure carrying the
            // server's "code", or "" when the body has none.
            if (status != 200) {
                throw new Failure(status, payload.optString("code", ""));
            }
            // A cookie that changed while the request was in flight discards an otherwise good
            // response, so data for a previous session is never returned.
            if (identity != null && !identity.cookie.equals(cookie())) {
                throw new Failure(401, "sign_in_required");
            }
            // Only a JSON boolean true is accepted; "true" as a string or 1 is rejected.
            if (!Boolean.TRUE.equals(payload.opt("ok"))) {
                throw new IOException("Invalid response");
            }
            return payload;
        } finally {
            reading.remove(connection);
            connection.disconnect();
        }
    }

    private byte[] readBytes(InputStream stream, int maximum, boolean cancellable)
            throws IOException {
        try (InputStream input = stream;
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4_096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                // Checked after each read and before writing, so the buffer never holds more than
                // maximum bytes. With the 4 * 1,048,576 = 4,194,304 limit, a 4,194,305-byte body
                // fails even on its last chunk. Interruption, closing and backgrounding abort only
                // non-cancellable reads.
                if ((!cancellable
                        && (closed || !foreground || Thread.currentThread().isInterrupted()))
                        || output.size() + read > maximum) {
                    throw new IOException("Retired response");
                }
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    private String cookie() {
        String value = CookieManager.getInstance()
                .getCookie(origin.buildUpon().path("/api/ops/session").build().toString());
        // Null becomes "" so the equals checks against identity.cookie never see null.
        return value == null ? "" : value;
    }

    private String errorMessage(String code) {
        // The Chinese and English chains must list the same codes in the same order. Unknown or
        // empty codes get the generic retry text.
        return copy(code.equals("invalid_evidence_attachment")
                        || code.equals("unsupported_evidence_attachment_type")
                        || code.equals("evidence_attachment_too_large")
                        ? "请核对凭证名称和内容，支持 PDF、JPG、PNG、WebP，最多 5 MB。文件已保留。"
                        : code.equals("invalid_evidence_note")
                        ? "付款说明最多 1,000 字。草稿已保留。"
                        : code.equals("evidence_attachment_quota_exceeded")
                        ? "暂时无法上传凭证，请稍后重试。文件已保留。"
                        : code.equals("invalid_delivery_attachment")
                        || code.equals("unsupported_delivery_attachment_type")
                        || code.equals("delivery_attachment_too_large")
                        ? "请核对文件名称和内容，支持 PDF、JPG、PNG、WebP，最多 5 MB。附件已保留。"
                        : code.equals("delivery_attachment_quota_exceeded")
                        ? "暂时无法上传附件，请稍后重试。文件已保留。"
                        : code.equals("sign_in_required") || code.equals("http_401")
                        ? "登录会话已失效，请重新登录。"
                        : code.equals("self_purchase")
                        ? "无法购买自己发布的资源。" : code.equals("revision_conflict")
                        || code.equals("offer_unavailable")
                        || code.equals("invalid_transition")
                        ? "订单或报价有更新，请重新核对。草稿已保留。"
                        : code.equals("missing_order") || code.equals("forbidden")
                        || code.equals("http_404")
                        ? "当前账号无法读取或操作该订单。"
                        : code.equals("purchase_unconfirmed")
                        ? "付款尚未核实，请稍后刷新订单。"
                        : code.equals("aftercare_open")
                        ? "售后协调中，暂不能验收或评价。"
                        : code.equals("invalid_intake")
                        ? "请核对服务资料，每项最多 500 字。草稿已保留。"
                        : code.equals("invalid_intake_url")
                        ? "请填写有效的公开 HTTPS 图片链接。"
                        : code.equals("invalid_text") ? "请填写说明或评价，最多 1,000 字。"
                        : code.equals("invalid_rating") ? "请选择 1 至 5 星评分。"
                        : code.equals("consent_required") ? "请勾选确认后再提交。"
                        : code.equals("request_conflict") ? "提交请求发生冲突，请重新核对。"
                        : "暂时无法读取，请重试。",
                code.equals("invalid_evidence_attachment")
                        || code.equals("unsupported_evidence_attachment_type")
                        || code.equals("evidence_attachment_too_large")
                        ? "Check the evidence name and content. PDF, JPG, PNG or WebP, up to 5 MB. Your file is kept."
                        : code.equals("invalid_evidence_note")
                        ? "Payment notes may contain up to 1,000 characters. Your draft is kept."
                        : code.equals("evidence_attachment_quota_exceeded")
                        ? "Evidence cannot be uploaded right now. Your file is kept. Try again later."
                        : code.equals("invalid_delivery_attachment")
                        || code.equals("unsupported_delivery_attachment_type")
                        || code.equals("delivery_attachment_too_large")
                        ? "Check the file name and content. PDF, JPG, PNG or WebP, up to 5 MB. Your file is kept."
                        : code.equals("delivery_attachment_quota_exceeded")
                        ? "The attachment cannot be uploaded right now. Your file is kept. Try again later."
                        : code.equals("sign_in_required") || code.equals("http_401")
                        ? "Your session expired. Sign in again."
                        : code.equals("self_purchase")
                        ? "You cannot purchase your own listing."
                        : code.equals("revision_conflict")
                        || code.equals("offer_unavailable")
                        || code.equals("invalid_transition")
                        ? "The order or offer changed. Review it again. Your draft is retained."
                        : code.equals("missing_order") || code.equals("forbidden")
                        || code.equals("http_404")
                        ? "This order is unavailable to your account or this action is not allowed."
                        : code.equals("purchase_unconfirmed")
                        ? "Payment has not been verified. Refresh the order later."
                        : code.equals("aftercare_open")
                        ? "Acceptance and reviews are unavailable while an after-sales case is open."
                        : code.equals("invalid_intake")
                        ? "Review the service details, up to 500 characters per field. Your draft is retained."
                        : code.equals("invalid_intake_url")
                        ? "Enter a valid public HTTPS image URL."
                        : code.equals("invalid_text")
                        ? "Enter notes or a review, up to 1,000 characters."
                        : code.equals("invalid_rating")
                        ? "Choose a rating from 1 to 5."
                        : code.equals("consent_required")
                        ? "Select the confirmation before submitting."
                        : code.equals("request_conflict")
                        ? "Request conflict. Review the current record."
                        : "Could not load. Retry.");
    }

    private void restorePosition() {
        // Waits until a restore is requested, no saved state is still pending, loading is done and
        // the view has been laid out.
        if (!restoring || restore != null || loading || getHeight() == 0) {
            return;
        }
        // Runs after the pending layout. State is re-checked because the screen may close, return
        // or cancel the restore before the runnable runs.
        scroll.post(() -> {
            if (closed || returning || !restoring) {
                return;
            }
            View control = controls.get(focus);
            if (control != null) {
                control.requestFocus();
            }
            // Offsets are kept in dp. For example, 120.5 dp at density 2.0 scrolls to 241 px.
            scroll.scrollTo(0,
                    (int) Math.round(restoreOffset * getResources().getDisplayMetrics().density));
            restoring = false;
            // Reads the position back because scrollTo clamps to the content height. restoring is
            // cleared first, since publishState does nothing while it is set.
            offset = (double) scroll.getScrollY() / getResources().getDisplayMetrics().density;
            publishState();
        });
    }

    private JSONObject stateDetail() throws JSONException {
        return new JSONObject()
                .put("entry", route.entry)
                .put("screen", route.page)
                .put("entity", route.entity)
                .put("accountId", actor == null ? "" : actor.account)
                .put("sessionId", actor == null ? "" : actor.session)
                .put("scroll", String.format(Locale.ROOT, "%.4f", offset))
                .put("focus", focus);
    }

    private void publishState() {
        // Suppressed during a restore so a half-restored position does not replace the saved one.
        if (closed || restore != null || restoring) {
            return;
        }
        try {
            listener.state(stateDetail());
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    private void action(String name, String target) {
        if (closed || settling || (returning && !name.equals("refresh"))) {
            return;
        }
        // While busy, any action other than refresh is dropped and only backPending is set; the
        // action name is not kept.
        if (busy() && !name.equals("refresh")) {
            backPending = true;
            return;
        }
        try {
            JSONObject detail = stateDetail().put("action", name);
            if (target != null) {
                // "open-main" sends its target as "pageId"; every other action sends it as "id".
                detail.put(name.equals("open-main") ? "pageId" : "id", target);
            }
            // Publishes state first so the listener has the latest position and focus before the
            // action.
            publishState();
            listener.returned(detail);
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    private void notice(String text, boolean repeat) {
        message.setText(text);
        // An empty text hides the whole footer, including retry.
        footer.setVisibility(text.isEmpty() ? GONE : VISIBLE);
        retry.setVisibility(repeat ? VISIBLE : GONE);
        retry.setOnClickListener(v -> load(false));
    }

    private void dismiss() {
        if (dialog != null) {
            // The field is cleared before dismiss, so callbacks fired by dismissing find no dialog
            // and cannot dismiss it twice.
            AlertDialog stale = dialog;
            dialog = null;
            stale.dismiss();
        }
    }

    private void boundary() {
        // Shown while no order is loaded or payment is still awaited.
        if (order == null || order.status.equals("awaiting-payment")) {
            note(copy("平台只记录和核对凭证。付款状态仍须单独确认。",
                    "The platform records and reviews evidence. Payment still requires separate confirmation."));
        }
    }

    private String statusLabel(String status) {
        return NativeOrdersData.statusLabel(status, route.chinese);
    }

    private String evidenceLabel(String status) {
        return copy(status.equals("submitted") ? "待核对"
                : status.equals("checked") ? "已核对"
                        : status.equals("returned") ? "已退回" : "未提交",
                status.equals("submitted") ? "Submitted"
                        : status.equals("checked") ? "Checked"
                                : status.equals("returned")
                                ? "Returned" : "Not submitted");
    }

    private void validateFulfillmentReceipt(NativeOrdersData.Order order, String action,
            JSONObject values) throws JSONException {
        NativeOrdersData.Fulfillment fulfillment = order.fulfillment;
        // The server must have moved the order past the version the client sent; an equal version
        // means the write was not applied.
        if (fulfillment == null || order.version <= values.getLong("expectedVersion")) {
            throw new JSONException("Unconfirmed fulfillment receipt");
        }
        if (action.equals("confirm-payment")) {
            if (!order.role.equals("seller") || !order.status.equals("confirmed")
                    || order.purchase == null || !order.purchase.basis.equals("seller")
                    || !Boolean.TRUE.equals(values.get("confirm"))) {
                throw new JSONException("Wrong payment confirmation receipt");
            }
        } else if (action.equals("submit-intake")) {
            if (!order.role.equals("buyer") || fulfillment.intake == null) {
                throw new JSONException("Missing intake receipt");
            }
            JSONObject sent = values.getJSONObject("values");
            // Equal sizes plus a match for every stored key means the server kept exactly the sent
            // values. A missing sent key makes getString throw.
            if (sent.length() != fulfillment.intake.values.size()) {
                throw new JSONException("Wrong intake receipt");
            }
            for (String key : fulfillment.intake.values.keySet()) {
                if (!fulfillment.intake.values.get(key).equals(sent.getString(key))) {
                    throw new JSONException("Changed intake receipt");
                }
            }
        } else if (action.equals("record-delivery")) {
            if (!order.role.equals("seller") || !order.status.equals("delivered")
                    || fulfillment.delivery == null
                    || !fulfillment.delivery.text.equals(values.getString("text"))) {
                throw new JSONException("Wrong delivery receipt");
            }
            // The attachment is compared only when a non-null attachmentId was sent.
            if (values.has("attachmentId") && !values.isNull("attachmentId")
                    && (order.deliveryAttachment == null
                    || !order.deliveryAttachment.id.equals(
                    values.getString("attachmentId")))) {
                throw new JSONException("Wrong delivery attachment receipt");
            }
        } else if (action.equals("accept")) {
            if (!order.role.equals("buyer") || !order.status.equals("completed")
                    || fulfillment.acceptedAt == null
                    || !Boolean.TRUE.equals(values.get("confirm"))) {
                throw new JSONException("Wrong acceptance receipt");
            }
        } else if (!order.role.equals("buyer") || fulfillment.review == null
                || fulfillment.review.rating != values.getInt("rating")
                || !fulfillment.review.text.equals(values.getString("text"))
                || !Boolean.TRUE.equals(values.get("consent"))) {
            throw new JSONException("Wrong review receipt");
        }
    }

    private String successMessage(String action) {
        return copy(action.equals("create") ? "订单已创建。"
                        : action.equals("cancel") ? "订单已取消。"
                        : action.equals("confirm-payment") ? "到账确认已记录。"
                        : action.equals("submit-intake") ? "资料已提交。"
                        : action.equals("record-delivery") ? "交付已提交。"
                        : action.equals("accept") ? "验收已记录。"
                        : action.equals("review") ? "评价已提交。"
                        : "付款凭证已提交，付款状态仍须单独确认。",
                action.equals("create") ? "Order created."
                        : action.equals("cancel") ? "Order cancelled."
                        : action.equals("confirm-payment")
                        ? "Payment receipt confirmation recorded."
                        : action.equals("submit-intake") ? "Details submitted."
                        : action.equals("record-delivery") ? "Delivery submitted."
                        : action.equals("accept") ? "Acceptance recorded."
                        : action.equals("review") ? "Review submitted."
                        : "Payment evidence submitted. Payment still requires separate confirmation.");
    }

    private String unit(String interval) {
        if (route.chinese) {
            return interval;
        }
        // Unknown intervals pass through untranslated.
        return interval.equals("/ 月") ? "per month"
                : interval.equals("/ 年") ? "per year"
                : interval.equals("/ 项目") ? "per project"
                : interval.equals("/ 件") ? "per item" : interval;
    }

    private String percent(long basisPoints) {
        // Basis points as scale 2: 1250 gives "12.5%", 1000 gives "10%", 5 gives "0.05%".
        return BigDecimal.valueOf(basisPoints, 2).stripTrailingZeros()
                .toPlainString() + "%";
    }

    private String date(long millis) {
        return DateFormat.getDateTimeInstance(
                        DateFormat.MEDIUM, DateFormat.SHORT,
                        route.chinese ? Locale.SIMPLIFIED_CHINESE : Locale.ENGLISH)
                .format(new Date(millis));
    }

    private String utc(long millis) {
        DateFormat format = DateFormat.getDateTimeInstance(
                DateFormat.MEDIUM, DateFormat.SHORT,
                route.chinese ? Locale.SIMPLIFIED_CHINESE : Locale.ENGLISH);
        // Same format as date, but fixed to UTC instead of the device time zone, and labelled as
        // such.
        format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis)) + " UTC";
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private LinearLayout row() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        return layout;
    }

    static final class EvidenceHistory {
        final List<NativeOrdersData.EvidenceReview> rows = new ArrayList<>();
        final Set<String> cursors = new HashSet<>();
        String next;
        String error = "";
        long version;
        long attempt;
        long turn;
        boolean loading;
        boolean loaded;

        void bind(final NativeOrdersData.Order order) {
            // An order with no evidence counts as attempt 0, the same rule EvidenceTicket uses.
            final long current = order.evidence == null ? 0L : order.evidence.attempt;
            // Loaded pages are kept while the order version and evidence attempt stay the same;
            // either change discards them.
            if (version != order.version || attempt != current) {
                reset();
                version = order.version;
                attempt = current;
            }
        }

        void reset() {
            // turn only ever grows, so a value read before a reset never equals the value after
            // it.
            turn++;
            next = null;
            error = "";
            loading = false;
            loaded = false;
            rows.clear();
            cursors.clear();
        }

        void accept(final NativeOrdersData.EvidenceHistoryPage page, final boolean append,
                final String before) {
            // Appended rows must continue in rising attempt order, so the last held row's attempt
            // is the bound the next page must stay above.
            final long older = append && !rows.isEmpty()
                    ? rows.get(rows.size() - 1).attempt
                    : 0L;
            // A page is dropped and the history reset with error "changed" if it was fetched for
            // another order version or evidence attempt, if its request cursor was already used,
            // if its next cursor repeats the request cursor or any used one (which would loop), or
            // if its first row's attempt is not above the last held row's.
            if (page.version != version || page.currentAttempt != attempt
                    || before != null && cursors.contains(before)
                    || page.nextBefore != null && (page.nextBefore.equals(before)
                    || cursors.contains(page.nextBefore))
                    || !page.history.isEmpty() && page.history.get(0).attempt <= older) {
                reset();
                error = "changed";
                return;
            }
            // A non-append page replaces the list and forgets used cursors; an append keeps both.
            if (!append) {
                rows.clear();
                cursors.clear();
            }
            rows.addAll(page.history);
            if (before != null) cursors.add(before);
            next = page.nextBefore;
            loaded = true;
            error = "";
        }
    }

    private final class DragPage extends LinearLayout {
        boolean possible;
        boolean dragging;
        float startX;
        float startY;

        DragPage() {
            super(NativeOrdersScreen.this.activity);
        }

        @Override
        public boolean onInterceptTouchEvent(final MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                // Stops a running snap-back so it does not fight the new gesture.
                animate().cancel();
                // Raw screen coordinates are used because translating this view during the drag
                // would shift its local coordinates.
                startX = event.getRawX();
                startY = event.getRawY();
                dragging = false;
                // A drag can start only when nothing is pending or settling, the screen is in the
                // foreground, and the touch is not on an input or clickable child.
                possible = backgroundReady && pending() == null && !returning && !settling
                        && foreground && !interactive(this, event.getX(), event.getY());
            } else if (event.getPointerCount() > 1 || event.getActionMasked()
                    == MotionEvent.ACTION_CANCEL) {
                possible = false;
            } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && possible) {
                final float dx = event.getRawX() - startX;
                final float dy = Math.abs(event.getRawY() - startY);
                // Moving over 10dp left, or over 10dp vertically with vertical at least
                // horizontal, gives up the gesture. Taking it needs 12dp right and 1.4 times the
                // vertical motion, e.g. 14dp right with 9dp vertical takes it, since 14 >= 12.6.
                if (dx < -dp(10) || dy > dp(10) && dy >= dx) possible = false;
                else if (dx >= dp(12) && dx >= dy * 1.4f) dragging = true;
            }
            // Returning true takes the rest of the gesture from the children.
            return dragging;
        }

        @Override
        public boolean onTouchEvent(final MotionEvent event) {
            if (!dragging) return super.onTouchEvent(event);
            // Leftward motion is clamped to 0, so the page never moves left, and translation is
            // capped at the view width.
            final float dx = Math.max(0, event.getRawX() - startX);
            final float dy = Math.abs(event.getRawY() - startY);
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE
                    && event.getPointerCount() == 1) {
                setTranslationX(Math.min(getWidth(), dx));
                return true;
            }
            // Any other event with more than one pointer ends the drag without committing, because
            // commit needs exactly one pointer.
            if ((event.getActionMasked() != MotionEvent.ACTION_UP
                    && event.getActionMasked() != MotionEvent.ACTION_CANCEL)
                    && event.getPointerCount() <= 1) return true;
            // Going back needs a single-pointer release at least 68dp right and at least 1.5 times
            // the vertical motion, e.g. 80dp right with 50dp vertical commits (75 <= 80), and with
            // 60dp vertical it does not (90 > 80).
            final boolean commit = event.getActionMasked() == MotionEvent.ACTION_UP
                    && event.getPointerCount() == 1
                    && dx >= dp(68) && dx >= dy * 1.5f;
            dragging = false;
            possible = false;
            if (commit) backAction();
            else animate().translationX(0)
                    .setDuration(ValueAnimator.areAnimatorsEnabled() ? 190 : 0)
                    .setInterpolator(easing).start();
            return true;
        }
    }

    /**
     * Per-account screen state; drafts, evidence histories and the filter all belong to the bound
     * account, session and cookie.
     */
    static final class Memory {
        private Runnable changed;
        private volatile String account = "";
        private volatile String session = "";
        private volatile String cookie = "";
        private String filter = "all";
        private final Map<String, Draft> drafts = new LinkedHashMap<>();
        private final Map<String, EvidenceHistory> evidenceHistories = new LinkedHashMap<>();
        private boolean matches(final NativeContactScreen.Identity identity) {
            return identity != null && account.equals(identity.account)
                    && session.equals(identity.session)
                    && cookie.equals(identity.cookie);
        }
        private void clear() {
            drafts.clear();
            evidenceHistories.clear();
            filter = "all";
            account = "";
            session = "";
            cookie = "";
        }
        /**
         * identity must not be null: a null fails matches, clears everything, then throws on
         * identity.account.
         */
        private void bind(final NativeContactScreen.Identity identity) {
            // Rebinding the same identity keeps drafts; any change of account, session or cookie
            // clears them first.
            if (matches(identity)) return;
            clear();
            account = identity.account;
            session = identity.session;
            cookie = identity.cookie;
        }
        private Draft draft(final String orderId) {
            Draft draft = drafts.get(orderId);
            if (draft == null) {
                draft = new Draft();
                drafts.put(orderId, draft);
            }
            return draft;
        }
        /**
         * Scans every draft because an attempt's target is compared, not the draft key; the first
         * match in insertion order wins.
         */
        private Attempt pending(final String orderId) {
            for (final Draft draft : drafts.values())
                if (draft.attempt != null && draft.attempt.target.equals(orderId))
                    return draft.attempt;
            return null;
        }
    }

    private TextView text(final String value, final float sp, final int weight, final int color,
            final float line) {
        final NativeAccountScreen.FontText view = new NativeAccountScreen.FontText(activity);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        // Turning off fallback line spacing keeps fallback-font glyphs from growing the line
        // height set below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) view.setFallbackLineSpacing(false);
        view.setTypeface(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? Typeface.create(font, weight, false)
                : Typeface.create(font, weight >= 600 ? Typeface.BOLD : Typeface.NORMAL));
        view.lineHeight(line);
        view.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);
        return view;
    }

    private TextView button(final String value, final boolean primary) {
        final TextView view = text(value, 14f, 650, primary ? Color.rgb(24, 26, 32) : strong,
                19.6f);
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(14), dp(8), dp(14), dp(8));
        // Primary buttons are 48dp tall, others 44dp; radius 99 gives a pill shape.
        view.setMinHeight(dp(primary ? 48 : 44));
        view.setMinWidth(dp(44));
        view.setBackground(shape(primary ? yellow : background, primary ? 0 : line, 99));
        return view;
    }

    private void control(final String value, final String focus, final boolean primary,
            final Runnable action) {
        control(body, value, focus, primary, action);
    }

    private void control(final LinearLayout page, final String value, final String focus,
            final boolean primary, final Runnable action) {
        final TextView view = button(value, primary);
        bind(view, focus, value, action);
        add(page, view, 12);
    }

    private void bind(final View view, final String focus, final String label,
            final Runnable action) {
        view.setFocusable(true);
        view.setClickable(true);
        view.setMinimumHeight(dp(44));
        view.setContentDescription(label);
        view.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(final View host,
                    final AccessibilityNodeInfo node) {
                super.onInitializeAccessibilityNodeInfo(host, node);
                // Announced to accessibility services as a button whatever the view type.
                node.setClassName("android.widget.Button");
            }
        });
        view.setOnClickListener(value -> {
            // Clicks are ignored while going back or busy; the focus key is set before the action
            // so a rebuild can find it.
            if (returning || busy()) return;
            this.focus = focus;
            action.run();
        });
        view.setOnFocusChangeListener((value, got) -> {
            if (got) {
                this.focus = focus;
                publishState();
            }
        });
        // controls is keyed by focus, so binding a second view with the same key replaces the
        // first.
        controls.put(focus, view);
    }

    private void bindInput(final EditText input, final String focus) {
        controls.put(focus, input);
        input.setOnFocusChangeListener((value, got) -> {
            if (got) {
                this.focus = focus;
                publishState();
            }
        });
    }

    private EditText input(final String value, final int type, final int length) {
        final EditText input = new EditText(activity);
        input.setText(value);
        input.setTextSize(16f);
        input.setTextColor(strong);
        input.setHintTextColor(muted);
        input.setTypeface(font);
        input.setInputType(type);
        input.setPadding(dp(10), dp(8), dp(10), dp(8));
        input.setMinHeight(dp(44));
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(length)});
        input.setBackground(shape(background, line, 9));
        // The framework does not restore this text from saved state; the shown value is whatever
        // is passed in.
        input.setSaveEnabled(false);
        return input;
    }

    private TextWatcher watcher(final Runnable action) {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence value, final int start,
                    final int count, final int after) {
            }
            @Override
            public void onTextChanged(final CharSequence value, final int start, final int before,
                    final int count) {
                // Runs on every change, including text set from code.
                action.run();
            }
            @Override
            public void afterTextChanged(final Editable value) {
            }
        };
    }

    private void section(final String label) {
        final TextView view = text(label, 23f, 710, strong, 28f);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) view.setAccessibilityHeading(true);
        add(body, view, 0);
    }

    private void heading(final String label) {
        divider();
        final TextView view = text(label, 16f, 680, strong, 22f);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) view.setAccessibilityHeading(true);
        add(body, view, 14);
    }

    private void amount(final String value) {
        add(body, text(value + " USD", 30f, 720, strong, 35f), 12);
    }

    private void note(final String value) {
        note(body, value);
    }

    private void note(final LinearLayout page, final String value) {
        // Empty notes add nothing; value must not be null.
        if (!value.isEmpty()) add(page, text(value, 13f, 400, muted, 19.5f), 10);
    }

    private void fact(final String label, final String value) {
        fact(body, label, value);
    }

    private void fact(final LinearLayout page, final String label, final String value) {
        // Rows with an empty value are left out.
        if (value.isEmpty()) return;
        final LinearLayout row = row();
        row.setGravity(Gravity.TOP);
        row.addView(text(label, 13f, 400, muted, 19.5f), new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        final TextView detail = text(value, 14f, 400, strong, 21f);
        detail.setGravity(Gravity.END);
        final LinearLayout.LayoutParams detailGap = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        detailGap.setMarginStart(dp(16));
        row.addView(detail, detailGap);
        add(page, row, 9);
    }

    private void divider() {
        final View rule = new View(activity);
        rule.setBackgroundColor(line);
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(1));
        params.topMargin = dp(16);
        body.addView(rule, params);
    }

    private void add(final LinearLayout page, final View view, final int margin) {
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(margin);
        page.addView(view, params);
    }

    private ImageView icon(final String name, final int color) {
        final ImageView view = new ImageView(activity);
        view.setImageResource(getResources().getIdentifier(name, "drawable",
                activity.getPackageName()));
        view.setColorFilter(color);
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return view;
    }

    private GradientDrawable shape(final int fill, final int border, final int radius) {
        final GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(radius));
        // A border of 0 means no stroke, so a fully transparent border colour cannot be drawn.
        if (border != 0) drawable.setStroke(dp(1), border);
        return drawable;
    }

    private void enabled(final View view, final boolean value) {
        // Only clickable views change state; containers are walked so nested buttons are reached.
        if (view.isClickable()) view.setEnabled(value);
        if (view instanceof ViewGroup)
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++)
                enabled(((ViewGroup) view).getChildAt(index), value);
    }

    private String copy(final String chinese, final String english) {
        return route.chinese ? chinese : english;
    }

    private int dp(final float value) {
        // Rounded to whole pixels, e.g. 10dp at density 2.75 is 27.5, which becomes 28px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    // Whether the point (x, y) in view coordinates lands on an input or a clickable view.
    private boolean interactive(final View view, final float x, final float y) {
        // The drag page itself does not count even when clickable, or every touch would block the
        // swipe.
        if (view instanceof EditText || view != page && (view.isClickable()
                || view.isLongClickable())) return true;
        if (!(view instanceof ViewGroup)) return false;
        final ViewGroup group = (ViewGroup) view;
        // Children are checked last to first, so the one drawn on top wins; hidden children are
        // skipped.
        for (int index = group.getChildCount() - 1; index >= 0; index--) {
            final View child = group.getChildAt(index);
            // The point is moved into child coordinates using scroll and layout position only;
            // child translation is not applied.
            final float childX = group.getScrollX() + x - child.getLeft();
            final float childY = group.getScrollY() + y - child.getTop();
            if (child.getVisibility() == View.VISIBLE && childX >= 0
                    && childY >= 0 && childX < child.getWidth()
                    && childY < child.getHeight()
                    && interactive(child, childX, childY)) return true;
        }
        return false;
    }
}
