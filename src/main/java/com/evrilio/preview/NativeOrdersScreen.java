package com.evrilio.preview;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.View;
import android.view.animation.PathInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONException;
import org.json.JSONObject;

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
        title.setAccessibilityHeading(true);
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
}
