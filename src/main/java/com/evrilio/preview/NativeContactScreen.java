package com.evrilio.preview;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.PathInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.FrameLayout;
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
import java.text.NumberFormat;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeContactScreen extends FrameLayout {
    interface Listener { void state(JSONObject state); void returned(JSONObject result); }

    static final class Identity {
        final String account;
        final String session;
        final String cookie;
        final boolean chat;
        final boolean friends;
        Identity(String account, String session, String cookie, boolean chat) {
            this(account, session, cookie, chat, false);
        }
        Identity(String account, String session, String cookie, boolean chat, boolean friends) {
            this.account = account; this.session = session; this.cookie = cookie;
            this.chat = chat; this.friends = friends;
        }
        boolean same(Identity other) {
            return other != null && account.equals(other.account) && session.equals(other.session)
                    && cookie.equals(other.cookie);
        }
        static Identity parse(JSONObject data, String cookie) throws JSONException {
            if (!Boolean.TRUE.equals(data.opt("ok")) || !data.has("session")) {
                throw new JSONException("Invalid session");
            }
            JSONArray features = data.getJSONArray("features");
            boolean chat = false;
            boolean friends = false;
            for (int index = 0; index < features.length(); index++) {
                String feature = string(features.get(index));
                chat |= feature.equals("chat");
                friends |= feature.equals("chatFriends");
            }
            if (data.isNull("session")) return new Identity("", "", cookie, chat, friends);
            JSONObject source = data.getJSONObject("session");
            if (!"customer".equals(source.getString("role"))) {
                return new Identity("", "", cookie, chat, friends);
            }
            String account = string(source.get("subject"));
            String session = string(data.get("sessionId"));
            if (!account.matches("[A-Za-z0-9_-]{3,64}")
                    || !session.matches("SES-[A-F0-9]{18}")) {
                throw new JSONException("Invalid customer session");
            }
            return new Identity(account, session, cookie, chat, friends);
        }
    }

    static final class State {
        final String target;
        final String accountId;
        final String sessionId;
        final String draft;
        final boolean backdropReady;
        final NativeContactRules.Attempt attempt;
        State(String target, String accountId, String sessionId, String draft,
                boolean backdropReady, NativeContactRules.Attempt attempt) {
            this.target = target; this.accountId = accountId; this.sessionId = sessionId;
            this.draft = draft; this.backdropReady = backdropReady; this.attempt = attempt;
        }
        static State parse(JSONObject data, NativeContactRoute route) throws JSONException {
            if (data.length() != 5 || !route.target.equals(string(data.get("target")))
                    || !(data.get("backdropReady") instanceof Boolean)) {
                throw new JSONException("Invalid contact state");
            }
            String account = string(data.get("accountId"));
            String session = string(data.get("sessionId"));
            String draft = string(data.get("draft"));
            if ((!account.isEmpty() || !session.isEmpty() || !draft.isEmpty())
                    && (!account.matches("[A-Za-z0-9_-]{3,64}")
                    || !session.matches("SES-[A-F0-9]{18}"))
                    || draft.length() > 1_000 || draft.indexOf('\u0000') >= 0) {
                throw new JSONException("Invalid contact draft");
            }
            return new State(route.target, account, session, draft,
                    data.getBoolean("backdropReady"), null);
        }
    }

    static final class Entry {
        final String state;
        final String id;
        Entry(String state, String id) { this.state = state; this.id = id; }
        static Entry parse(JSONObject data) throws JSONException {
            String state = string(data.get("state"));
            if (!Boolean.TRUE.equals(data.opt("ok")) || !state.matches("new|waiting|open|expired")) {
                throw new JSONException("Invalid contact entry");
            }
            String id = state.equals("new") ? "" : string(data.get("conversationId"));
            if (!state.equals("new") && !id.matches("CHT-[A-F0-9]{18}")) {
                throw new JSONException("Invalid conversation");
            }
            return new Entry(state, id);
        }
    }

    static final class Policy {
        final boolean enabled;
        final long fee;
        final long version;
        Policy(boolean enabled, long fee, long version) {
            this.enabled = enabled; this.fee = fee; this.version = version;
        }
        static Policy parse(JSONObject data) throws JSONException {
            JSONObject value = data.getJSONObject("policy");
            if (!Boolean.TRUE.equals(data.opt("ok")) || !(value.get("enabled") instanceof Boolean)) {
                throw new JSONException("Invalid policy");
            }
            return new Policy(value.getBoolean("enabled"), integer(value.get("fee")),
                    integer(value.get("version")));
        }
    }

    static final class Delivery {
        final String id;
        final String state;
        final String role;
        final String disposition;
        Delivery(String id, String state, String role, String disposition) {
            this.id = id; this.state = state; this.role = role; this.disposition = disposition;
        }
        static Delivery parse(JSONObject data) throws JSONException {
            JSONObject value = data.getJSONObject("conversation");
            String id = string(value.get("id"));
            String state = string(value.get("state"));
            if (!Boolean.TRUE.equals(data.opt("ok")) || !id.matches("CHT-[A-F0-9]{18}")
                    || !state.matches("pending|unlocked|locked|expired")) {
                throw new JSONException("Invalid delivery");
            }
            String role = value.opt("role") instanceof String ? value.getString("role") : "";
            if (!role.isEmpty() && !role.matches("sender|recipient")) {
                throw new JSONException("Invalid role");
            }
            String disposition = data.opt("disposition") instanceof String
                    ? data.getString("disposition") : "unconfirmed";
            return new Delivery(id, state, role, disposition);
        }
    }

    final NativeContactRoute route;
    private final Activity activity;
    private final Uri origin;
    private final Listener listener;
    private final Typeface font;
    private final PathInterpolator ease = new PathInterpolator(0.23f, 1f, 0.32f, 1f);
    private final int background;
    private final int strong;
    private final int muted;
    private final int line;
    private final int yellow = Color.rgb(252, 213, 53);
    private final DragPage page;
    private final TextView heading;
    private final ScrollView scroll;
    private final LinearLayout body;
    private final LinearLayout footer;
    private final TextView footerText;
    private final TextView footerRetry;
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    private final Set<HttpURLConnection> connections =
            Collections.newSetFromMap(new ConcurrentHashMap<HttpURLConnection, Boolean>());
    private boolean backgroundReady;
    private boolean active;
    private boolean posting;
    private boolean returning;
    private boolean settling;
    private boolean loading;
    private boolean exitAfterPost;
    private boolean backgroundWaiting;
    private boolean backgroundAcknowledged;
    private boolean backgroundVerified;
    private int backgroundTurn;
    private volatile int generation;
    private volatile boolean closed;
    private Identity actor;
    private String draft = "";
    private NativeContactRules.Attempt attempt;
    private State restore;
    private Entry entry;
    private Policy policy;
    private String title = "";
    private String policyNotice = "";
    private String deliveryNotice = "";
    private String rendered = "";
    private EditText editor;
    private TextView feeAmount;
    private TextView contextTitle;
    private TextView feedback;
    private TextView submit;
    private boolean foreground = true;

    NativeContactScreen(Activity activity, Uri origin, NativeContactRoute route, State restore,
                        Listener listener) {
        super(activity);
        this.activity = activity;
        this.origin = origin;
        this.route = route;
        this.restore = restore;
        this.listener = listener;
        font = Typeface.createFromAsset(activity.getAssets(), "InterVariable.ttf");
        background = Color.parseColor(route.light ? "#ffffff" : "#181a20");
        strong = Color.parseColor(route.light ? "#1e2329" : "#ffffff");
        muted = Color.parseColor(route.light ? "#667080" : "#969eac");
        line = Color.parseColor(route.light ? "#eaecef" : "#303743");
        backgroundReady = false;
        setBackgroundColor(background);
        setClipChildren(false);

        page = new DragPage();
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(background);
        addView(page, new LayoutParams(-1, -1));

        BoundedColumn bar = new BoundedColumn();
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(dp(8), dp(3), dp(16), dp(3));
        bar.setMinimumHeight(dp(52));
        LinearLayout.LayoutParams topParams = new LinearLayout.LayoutParams(-1, -2);
        topParams.gravity = Gravity.CENTER_HORIZONTAL;
        page.addView(bar, topParams);
        FrameLayout back = new FrameLayout(activity);
        back.setContentDescription(copy("返回", "Back"));
        back.setClickable(true);
        back.setFocusable(true);
        View icon = new View(activity) {
            @Override
            protected void onDraw(Canvas canvas) {
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setColor(strong);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp(2));
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStrokeJoin(Paint.Join.ROUND);
                Path path = new Path();
                path.moveTo(getWidth() * .625f, getHeight() * .25f);
                path.lineTo(getWidth() * .375f, getHeight() * .5f);
                path.lineTo(getWidth() * .625f, getHeight() * .75f);
                canvas.drawPath(path, paint);
            }
        };
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        back.addView(icon, new LayoutParams(dp(24), dp(24), Gravity.CENTER));
        back.setOnClickListener(view -> back());
        back.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(
                    View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName(android.widget.Button.class.getName());
            }
        });
        bar.addView(back, new LinearLayout.LayoutParams(dp(44), dp(44)));
        String headingText = route.target.startsWith("FRD-")
                ? copy("联系好友", "Contact friend")
                : route.target.startsWith("SHP-")
                ? copy("联系店铺", "Contact shop")
                : copy("联系发布者", "Contact publisher");
        heading = text(headingText, 17, 700, strong, 22.1f);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) heading.setAccessibilityHeading(true);
        LinearLayout.LayoutParams headingParams = new LinearLayout.LayoutParams(0, -2, 1);
        headingParams.setMarginStart(dp(8));
        bar.addView(heading, headingParams);

        scroll = new ScrollView(activity);
        scroll.setFillViewport(false);
        scroll.setClipToPadding(false);
        page.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        body = new BoundedColumn();
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(16), dp(12), dp(16), dp(20));
        LayoutParams contentParams = new LayoutParams(-1, -2);
        contentParams.gravity = Gravity.CENTER_HORIZONTAL;
        scroll.addView(body, contentParams);

        footer = new LinearLayout(activity);
        footer.setOrientation(LinearLayout.VERTICAL);
        footer.setPadding(dp(16), dp(8), dp(16), dp(12));
        footerText = text("", 13, 400, muted, 19.5f);
        footerText.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        footer.addView(footerText);
        footerRetry = button(copy("重试", "Retry"), false, () -> {});
        add(footer, footerRetry, 8, false);
        footer.setVisibility(View.GONE);
        page.addView(footer, new LinearLayout.LayoutParams(-1, -2));
    }

    void activate() {
        if (closed || active) return;
        active = true;
        load(false);
    }

    void enter() {
        page.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (right <= left) return;
                page.removeOnLayoutChangeListener(this);
                if (closed || !motion()) return;
                page.setTranslationX(right - left);
                page.animate().translationX(0).setDuration(220).setInterpolator(ease).start();
            }
        });
    }

    void refresh() {
        foreground = true;
        if (!active || closed || posting || returning || loading) return;
        load(true);
    }

    void pause() {
        foreground = false;
        publishState();
    }

    void fontScaleChanged() {
        NativeAccountScreen.refreshTextMetrics(this);
        if (editor != null) editorMetrics();
        reflow();
    }

    void reflow() {
        if (contextTitle != null) {
            contextTitle.setTextSize(clamp(20, .06f, 25));
            ((NativeAccountScreen.FontText) contextTitle).lineHeight(clamp(20, .06f, 25) * 1.22f);
        }
        if (feeAmount != null) {
            feeAmount.setTextSize(clamp(25, .08f, 33));
            ((NativeAccountScreen.FontText) feeAmount).lineHeight(clamp(25, .08f, 33) * 1.2f);
        }
        page.requestLayout();
    }

    State retain() {
        return new State(route.target, actor == null ? "" : actor.account,
                actor == null ? "" : actor.session, draft, backgroundReady, attempt);
    }

    boolean back() {
        if (closed || settling) return true;
        hideKeyboard();
        if (posting) {
            exitAfterPost = true;
            footer.setVisibility(View.GONE);
            setFeedback(copy("确认发送结果后返回…", "Waiting for the send result before returning…"));
            return true;
        }
        action("back", null, "");
        return true;
    }

    void close() {
        if (closed) return;
        closed = true;
        generation++;
        backgroundTurn++;
        page.animate().cancel();
        animate().cancel();
        hideKeyboard();
        for (HttpURLConnection connection : connections) connection.disconnect();
        network.shutdownNow();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) { return true; }

    private void load(boolean quiet) {
        if (closed || posting || returning || loading) return;
        heading.setText(route.target.startsWith("FRD-")
                ? copy("联系好友", "Contact friend")
                : route.target.startsWith("SHP-")
                ? copy("联系店铺", "Contact shop")
                : copy("联系发布者", "Contact publisher"));
        loading = true;
        int token = ++generation;
        String cookie = cookie();
        updateEnabled();
        if (actor != null && !actor.cookie.equals(cookie)) {
            clearIdentity();
            action("refresh-background", null, "");
        }
        if (!quiet || entry == null) {
            panel(copy("正在读取联系规则…", "Loading contact terms…"), "", null);
        }
        network.execute(() -> {
            try {
                Identity identity = readIdentity(cookie);
                deliver(token, cookie, () -> adopt(identity));
                if (!identity.chat) throw new Failure(503, "chat_unavailable");
                if (route.target.startsWith("FRD-") && !identity.friends) {
                    throw new Failure(503, "friends_unavailable");
                }
                if (identity.account.isEmpty()) {
                    deliver(token, cookie, () -> { loading = false; signIn();
                        exposeBackground(identity); });
                    return;
                }
                String targetTitle = readTitle(cookie);
                Entry nextEntry = Entry.parse(json("GET",
                        "/api/ops/chat/contact?" + route.targetKey() + "=" + route.target,
                        identity, null));
                Policy nextPolicy = nextEntry.state.equals("new")
                        ? Policy.parse(json("GET", "/api/ops/chat/policy", identity, null))
                        : null;
                verify(identity);
                deliver(token, cookie, () -> {
                    adopt(identity);
                    loading = false;
                    title = targetTitle;
                    entry = nextEntry;
                    policy = nextPolicy;
                    draw();
                    updateEnabled();
                    exposeBackground(identity);
                });
            } catch (Exception error) {
                deliver(token, cookie, () -> { loading = false; showLoadFailure(error);
                    updateEnabled(); });
            }
        });
    }

    private void adopt(Identity next) {
        boolean first = actor == null;
        boolean changed = actor != null && !actor.same(next);
        if (changed) {
            draft = "";
            attempt = null;
            deliveryNotice = "";
            policyNotice = "";
            entry = null;
            rendered = "";
            backgroundReady = false;
            setBackgroundColor(background);
        }
        actor = next;
        if (restore != null) {
            State pending = restore;
            restore = null;
            if (pending.target.equals(route.target) && pending.accountId.equals(next.account)
                    && pending.sessionId.equals(next.session) && !next.account.isEmpty()) {
                draft = pending.draft;
                attempt = pending.attempt;
            }
        }
        if (first || changed) action("refresh-background", null, "");
        publishState();
    }

    private void draw() {
        // Skip rebuilding the form when nothing that shapes it has changed.
        String fingerprint = title + "\n" + entry.state + "\n" + entry.id + "\n"
                + (policy == null ? "" : policy.enabled + ":" + policy.fee + ":" + policy.version);
        if (fingerprint.equals(rendered) && editor != null && editor.getParent() != null) {
            setFeedback(deliveryNotice.isEmpty() ? policyNotice : deliveryNotice);
            return;
        }
        rendered = fingerprint;
        editor = null;
        feeAmount = null;
        contextTitle = null;
        feedback = null;
        submit = null;
        body.removeAllViews();
        if (!route.target.startsWith("FRD-")) {
            contextTitle = text(title, clamp(20, .06f, 25), 710, strong, clamp(20, .06f, 25) * 1.22f);
            contextTitle.setLetterSpacing(-.02f);
            add(body, contextTitle, 0, true);
        }
        if (entry.state.equals("new")) {
            LinearLayout fee = new LinearLayout(activity);
            fee.setOrientation(LinearLayout.VERTICAL);
            fee.setPadding(0, dp(10), 0, dp(10));
            fee.addView(text(copy("首次联系费用", "First contact fee"), 13, 400, muted, 19.5f));
            feeAmount = text(NumberFormat.getIntegerInstance(route.chinese ? Locale.CHINA
                    : Locale.ENGLISH).format(policy.enabled ? policy.fee : 0) + " NO1",
                    clamp(25, .08f, 33), 710, strong, clamp(25, .08f, 33) * 1.2f);
            add(fee, feeAmount, 3, true);
            add(body, fee, body.getChildCount() == 0 ? 0 : 12, true);
            View divider = new View(activity);
            divider.setBackgroundColor(line);
            body.addView(divider, new LinearLayout.LayoutParams(-1, dp(1)));
            add(body, note(copy(policy.enabled && policy.fee > 0
                    ? "对方在 24 小时内未解锁，本次联系扣除的 NO1 将退回。"
                    : "对方确认后即可继续站内聊天。等待时限为 24 小时。",
                    policy.enabled && policy.fee > 0
                            ? "If the recipient does not unlock within 24 hours, this contact charge is refunded."
                            : "You can continue in-app once the recipient accepts. The request expires after 24 hours.")),
                    12, true);
            messageField(copy("第一条消息", "First message"));
            submit = button(copy(policy.enabled && policy.fee > 0 ? "确认费用并发送" : "确认发送",
                    policy.enabled && policy.fee > 0 ? "Confirm fee and send" : "Confirm and send"), true, this::send);
            add(body, submit, 12, true);
        } else {
            String stateTitle = entry.state.equals("open")
                    ? copy("已有会话", "Existing conversation")
                    : entry.state.equals("waiting")
                    ? copy("等待对方解锁", "Waiting for the recipient to unlock")
                    : copy("会话已过期", "Conversation expired");
            add(body, text(stateTitle, 18, 680, strong, 24.3f), body.getChildCount() == 0 ? 0 : 12, true);
            add(body, note(copy(entry.state.equals("open")
                    ? "继续聊天不扣 NO1。草稿会带到会话中。"
                    : entry.state.equals("waiting")
                    ? "对方解锁后即可继续。这里的文字会保留为草稿。"
                    : "解锁时限已结束。你可以保留或复制草稿。",
                    entry.state.equals("open")
                            ? "Continuing this conversation is free. Your draft will move with you."
                            : entry.state.equals("waiting")
                            ? "You can continue once the recipient unlocks. The text here stays as a draft."
                            : "The unlock deadline has passed. You can keep or copy your draft.")), 12, true);
            messageField(copy("消息草稿", "Message draft"));
            createFeedback();
            if (entry.state.equals("open")) add(body, button(copy("继续聊天", "Continue to chat"), true,
                    () -> action("open-thread", entry.id, draft)), 12, true);
            if (entry.state.equals("waiting")) add(body, button(copy("刷新状态", "Refresh status"), false,
                    () -> load(true)), 12, false);
        }
        if (feedback == null) createFeedback();
        if (!returning && !backgroundWaiting) footer.setVisibility(View.GONE);
    }

    private void messageField(String label) {
        LinearLayout group = new LinearLayout(activity);
        group.setOrientation(LinearLayout.VERTICAL);
        TextView labelView = text(label, 13, 620, strong, 17.55f);
        group.addView(labelView);
        editor = new EditText(activity);
        editor.setId(View.generateViewId());
        labelView.setLabelFor(editor.getId());
        editor.setSaveEnabled(false);
        editor.setTypeface(font);
        editor.setTextSize(16);
        editor.setTextColor(strong);
        editor.setHintTextColor(muted);
        editor.setGravity(Gravity.TOP | Gravity.START);
        editor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        editor.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NONE);
        editor.setFilters(new InputFilter[] { new InputFilter.LengthFilter(1_000) });
        editor.setMinLines(4);
        editor.setMaxLines(4);
        editor.setPadding(dp(12), dp(10), dp(12), dp(10));
        editor.setBackground(shape(background, line, 12));
        editor.setIncludeFontPadding(false);
        editorMetrics();
        editor.setText(draft);
        editor.setTextDirection(View.TEXT_DIRECTION_LOCALE);
        EditText captured = editor;
        editor.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence source, int start, int count,
                                                    int after) {}
            @Override public void onTextChanged(CharSequence source, int start, int before,
                                                int count) {
                draft = source.toString();
                setFeedback("");
                updateEnabled();
                publishState();
            }
            @Override public void afterTextChanged(Editable source) {}
        });
        editor.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(
                    View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                if (!draft.isEmpty() && !NativeContactRules.validText(draft)) {
                    info.setContentInvalid(true);
                    info.setError(copy("请检查消息内容和长度。",
                            "Check your message and its length."));
                }
            }
        });
        editor.setOnFocusChangeListener((view, focused) -> {
            if (!focused) return;
            scroll.post(() -> captured.requestRectangleOnScreen(
                    new Rect(0, 0, captured.getWidth(), captured.getHeight()), false));
        });
        add(group, editor, 6, true);
        add(body, group, 12, true);
    }

    private void send() {
        if (closed || posting || returning || loading || actor == null
                || actor.account.isEmpty()
                || policy == null || entry == null || !entry.state.equals("new")) return;
        if (!NativeContactRules.validText(draft)) {
            setFeedback(copy("请检查消息内容和长度。", "Check your message and its length."));
            editor.requestFocus();
            return;
        }
        Identity identity = actor;
        if (attempt == null || !attempt.matches(identity.account, identity.session,
                route.target, draft, policy.version)) {
            attempt = new NativeContactRules.Attempt(identity.account, identity.session,
                    route.target, draft, policy.version);
        }
        NativeContactRules.Attempt pending = attempt;
        posting = true;
        int token = ++generation;
        updateEnabled();
        setFeedback(copy("正在发送…", "Sending…"));
        network.execute(() -> {
            try {
                verify(identity);
                Delivery result = Delivery.parse(json("POST", "/api/ops/chat/conversations",
                        identity, new JSONObject()
                        .put(route.targetKey(), pending.target)
                        .put("text", pending.text).put("expectedPolicyVersion", pending.version)
                        .put("requestId", pending.requestId)));
                verify(identity);
                deliver(token, identity.cookie, () -> {
                    posting = false;
                    attempt = null;
                    if (exitAfterPost) {
                        exitAfterPost = false;
                        if (result.disposition.equals("sent")) draft = "";
                        publishState();
                        action("back", null, "");
                        updateEnabled();
                        return;
                    }
                    if (result.disposition.equals("sent")) {
                        draft = "";
                        publishState();
                        action("open-thread", result.id, "");
                    } else if (result.state.equals("unlocked")) {
                        action("open-thread", result.id, draft);
                    } else if (result.role.equals("sender")
                            && (result.state.equals("pending") || result.state.equals("expired"))) {
                        entry = new Entry(result.state.equals("pending") ? "waiting" : "expired",
                                result.id);
                        rendered = "";
                        draw();
                        if (exitAfterPost) {
                            exitAfterPost = false;
                            action("back", null, "");
                        }
                    } else {
                        deliveryNotice = copy("暂未确认消息是否已发出，草稿已保留。请先查看消息记录。",
                                "Delivery could not be confirmed. Your draft is retained. Check your messages first.");
                        load(true);
                    }
                    updateEnabled();
                });
            } catch (Exception error) {
                deliver(token, identity.cookie, () -> {
                    posting = false;
                    exitAfterPost = false;
                    footer.setVisibility(View.GONE);
                    if (isAuth(error)) {
                        clearIdentity();
                        authFailure(error);
                    } else if (error instanceof Failure
                            && ((Failure) error).code.matches(
                            "policy_changed|policy_conflict|revision_conflict")) {
                        policyNotice = copy("联系费用已更新，消息已保留。请核对后再次确认。",
                                "The contact fee changed. Your message is retained. Review and confirm again.");
                        attempt = null;
                        load(true);
                    } else if (error instanceof Failure
                            && ((Failure) error).code.matches(
                            "chat_unavailable|friends_unavailable")) {
                        showLoadFailure(error);
                    } else {
                        setFeedback(errorCopy(error));
                    }
                    updateEnabled();
                });
            }
        });
    }

    // Runs a result on the UI thread only if it is still current; a changed cookie resets the screen.
    private void deliver(int token, String cookie, Runnable task) {
        activity.runOnUiThread(() -> {
            if (closed || token != generation) return;
            if (!cookie.equals(cookie())) {
                posting = false;
                loading = false;
                exitAfterPost = false;
                clearIdentity();
                signIn();
                action("refresh-background", null, "");
                return;
            }
            task.run();
        });
    }

    private void clearIdentity() {
        actor = null;
        draft = "";
        attempt = null;
        restore = null;
        entry = null;
        rendered = "";
        policy = null;
        deliveryNotice = "";
        policyNotice = "";
        backgroundTurn++;
        backgroundVerified = false;
        backgroundAcknowledged = false;
        backgroundReady = false;
        setBackgroundColor(background);
        publishState();
    }

    private void showLoadFailure(Exception error) {
        if (isAuth(error)) {
            clearIdentity();
            authFailure(error);
        } else if (error instanceof Failure
                && (((Failure) error).status == 404
                || ((Failure) error).code.equals("target_unavailable"))) {
            panel(route.target.startsWith("FRD-") ? copy("好友暂时无法联系", "Friend unavailable")
                            : route.target.startsWith("SHP-")
                            ? copy("店铺当前不可用", "Shop unavailable")
                            : copy("资源已不可用", "Listing unavailable"),
                    "", button(exitCopy(), false, this::exitUnavailable));
        } else if (error instanceof Failure
                && ((Failure) error).code.equals("self_contact")) {
            panel(copy("无法发起联系", "Contact unavailable"), errorCopy(error),
                    button(exitCopy(), false, this::exitUnavailable));
        } else if (error instanceof Failure && ((Failure) error).code.equals("chat_unavailable")) {
            heading.setText(copy("消息", "Messages"));
            body.removeAllViews();
            editor = null;
            feedback = null;
            submit = null;
            rendered = "";
            TextView unavailable = note(copy("消息服务暂不可用。", "Messaging is unavailable."));
            unavailable.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            add(body, unavailable, 0, true);
            add(body, button(copy("重新连接", "Reconnect"), false, () -> load(false)), 12, false);
        } else if (error instanceof Failure
                && ((Failure) error).code.equals("friends_unavailable")) {
            panel(copy("会话不可用", "Conversation unavailable"), "",
                    button(copy("返回消息", "Back to messages"), false, () -> action("open-inbox", null, "")));
        } else {
            panel(copy("暂时无法读取", "Could not load"), "",
                    button(copy("重试", "Retry"), false, () -> load(false)));
        }
    }

    private String exitCopy() {
        return route.target.startsWith("FRD-") ? copy("返回联系人", "Back to contacts")
                : route.target.startsWith("SHP-") ? copy("返回店铺", "Back to shop")
                : copy("去广场", "Open Plaza");
    }

    private void exitUnavailable() {
        if (route.target.startsWith("post-")) action("open-plaza", null, "");
        else back();
    }

    private void authFailure(Exception error) {
        if (error instanceof Failure && ((Failure) error).status == 403) {
            panel(copy("会话不可用", "Conversation unavailable"), "",
                    button(copy("返回消息", "Back to messages"), false,
                            () -> action("open-inbox", null, "")));
        } else {
            signIn();
        }
    }

    private void signIn() {
        panel(copy("登录后使用消息", "Sign in to use messages"), "",
                button(copy("登录", "Sign in"), true, () -> action("sign-in", null, "")));
    }

    private void panel(String primary, String secondary, View primaryButton) {
        rendered = "";
        editor = null;
        feeAmount = null;
        contextTitle = null;
        feedback = null;
        submit = null;
        body.removeAllViews();
        add(body, text(primary, 18, 680, strong, 24.3f), 0, true);
        if (!secondary.isEmpty()) add(body, note(secondary), 12, true);
        if (primaryButton != null) add(body, primaryButton, 12, "primary".equals(primaryButton.getTag()));
    }

    private void createFeedback() {
        feedback = note("");
        feedback.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        add(body, feedback, 12, true);
        setFeedback(deliveryNotice.isEmpty() ? policyNotice : deliveryNotice);
    }

    private void setFeedback(String value) {
        if (feedback == null) return;
        feedback.setText(value);
        feedback.setVisibility(value.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void updateEnabled() {
        if (editor != null) editor.setEnabled(!posting && !returning);
        if (submit != null) {
            submit.setEnabled(!posting && !loading && !returning && NativeContactRules.validText(draft));
            submit.setAlpha(submit.isEnabled() ? 1f : .5f);
        }
    }

    private void action(String name, String conversationId, String actionDraft) {
        if (closed || settling || posting) return;
        try {
            JSONObject result = new JSONObject().put("entry", route.entry).put("screen", "C17")
                    .put("target", route.target).put("action", name);
            if (name.equals("open-thread")) {
                if (actor == null || actor.account.isEmpty()
                        || !conversationId.matches("CHT-[A-F0-9]{18}")) return;
                result.put("conversationId", conversationId).put("accountId", actor.account)
                        .put("sessionId", actor.session).put("draft", actionDraft);
            }
            publishState();
            listener.returned(result);
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    private void publishState() {
        if (closed) return;
        try {
            listener.state(new JSONObject().put("entry", route.entry).put("screen", "C17")
                    .put("target", route.target)
                    .put("accountId", actor == null ? "" : actor.account)
                    .put("sessionId", actor == null ? "" : actor.session)
                    .put("draft", draft));
        } catch (JSONException error) { throw new IllegalStateException(error); }
    }

    void awaitReturn(String action) {
        backgroundWaiting = action.equals("refresh-background");
        returning = !backgroundWaiting;
        backgroundTurn++;
        backgroundVerified = false;
        backgroundAcknowledged = false;
        backgroundReady = false;
        setBackgroundColor(background);
        hideKeyboard();
        page.animate().cancel();
        if (motion()) page.animate().translationX(0).setDuration(200).setInterpolator(ease).start();
        else page.setTranslationX(0);
        showFooter(backgroundWaiting ? copy("正在更新…", "Updating…")
                : action.equals("back") ? copy("正在返回…", "Returning…")
                : copy("正在准备页面…", "Preparing page…"), null);
        updateEnabled();
    }

    void backgroundRefreshed() {
        if (closed) return;
        backgroundWaiting = false;
        returning = false;
        backgroundAcknowledged = true;
        backgroundVerified = false;
        Identity expected = actor;
        if (expected == null || !expected.cookie.equals(cookie())) {
            posting = false;
            loading = false;
            generation++;
            clearIdentity();
            load(false);
            return;
        }
        int token = ++backgroundTurn;
        network.execute(() -> {
            try {
                verify(expected);
                deliverBackground(token, expected, () -> {
                    backgroundVerified = true;
                    exposeBackground(expected);
                });
            } catch (Exception error) {
                deliverBackground(token, expected, () -> {
                    if (isAuth(error)) {
                        posting = false;
                        loading = false;
                        generation++;
                        clearIdentity();
                        load(false);
                    } else {
                        showLoadFailure(error);
                        footer.setVisibility(View.GONE);
                    }
                });
            }
        });
    }

    private void deliverBackground(int token, Identity expected, Runnable task) {
        activity.runOnUiThread(() -> {
            if (closed || token != backgroundTurn || returning || backgroundWaiting) return;
            if (!expected.cookie.equals(cookie()) || actor == null || !actor.same(expected)) {
                posting = false;
                loading = false;
                generation++;
                clearIdentity();
                load(false);
                return;
            }
            task.run();
        });
    }

    // Lets the screen underneath show through once the refreshed background is confirmed.
    private void exposeBackground(Identity expected) {
        if (closed || !backgroundAcknowledged || !backgroundVerified || returning || backgroundWaiting
                || actor == null || !actor.same(expected)) return;
        backgroundReady = true;
        setBackgroundColor(Color.TRANSPARENT);
        footer.setVisibility(View.GONE);
        updateEnabled();
    }

    void returnFailed(Runnable retry) {
        if (closed) return;
        settling = false;
        backgroundWaiting = false;
        returning = false;
        backgroundTurn++;
        setBackgroundColor(background);
        backgroundVerified = false;
        backgroundAcknowledged = false;
        backgroundReady = false;
        showFooter(copy("暂时无法打开，请重试或返回。", "Could not open this page. Retry or go back."),
                retry);
        updateEnabled();
    }

    void finishReturn(boolean commit, Runnable complete) {
        settling = true;
        hideKeyboard();
        page.animate().cancel();
        setTranslationX(getTranslationX() + page.getTranslationX());
        page.setTranslationX(0);
        if (motion()) {
            animate().translationX(commit ? -getWidth() : getWidth()).setDuration(220)
                    .setInterpolator(ease).withEndAction(complete).start();
        } else complete.run();
    }

    private void showFooter(String value, Runnable retry) {
        footerText.setText(value);
        footerRetry.setVisibility(retry == null ? View.GONE : View.VISIBLE);
        footerRetry.setOnClickListener(view -> { if (retry != null) retry.run(); });
        footer.setVisibility(View.VISIBLE);
    }

    private String cookie() {
        String value = CookieManager.getInstance().
                getCookie(origin.buildUpon().path("/api/ops/session").build().toString());
        return value == null ? "" : value;
    }

    private Identity readIdentity(String cookie) throws IOException, JSONException {
        return Identity.parse(json("GET", "/api/ops/session",
                new Identity("", "", cookie, false), null), cookie);
    }

    private void verify(Identity expected) throws IOException, JSONException {
        if (closed || !expected.cookie.equals(cookie())) throw new Failure(401, "sign_in_required");
        Identity now = readIdentity(expected.cookie);
        if (!expected.same(now)) throw new Failure(401, "sign_in_required");
        if (!now.chat) throw new Failure(503, "chat_unavailable");
        if (route.target.startsWith("FRD-") && !now.friends) {
            throw new Failure(503, "friends_unavailable");
        }
    }

    private String readTitle(String cookie) throws IOException, JSONException {
        if (route.target.startsWith("FRD-")) return copy("联系好友", "Contact friend");
        boolean shop = route.target.startsWith("SHP-");
        JSONObject source = json("GET", (shop ? "/api/ops/shops/public/"
                        : "/api/ops/plaza/public/") + route.target,
                new Identity("", "", cookie, false), null).getJSONObject(shop ? "shop" : "post");
        String id = string(source.get("id"));
        String value = string(source.get(shop ? "name" : "title"));
        if (!route.target.equals(id) || value.isEmpty() || value.length() > 160
                || (!shop && !"live".equals(source.optString("status")))) {
            throw new Failure(404, "target_unavailable");
        }
        return value;
    }

    private JSONObject json(String method, String path, Identity identity, JSONObject value)
            throws IOException, JSONException {
        if (closed || !identity.cookie.equals(cookie())) throw new Failure(401, "sign_in_required");
        HttpURLConnection connection = (HttpURLConnection) new URL(origin.toString()
                .replaceAll("/$", "") + path).openConnection();
        connections.add(connection);
        try {
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(8_000);
            connection.setReadTimeout(8_000);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Accept-Encoding", "identity");
            if (!identity.cookie.isEmpty()) {
                connection.setRequestProperty("Cookie", identity.cookie);
            }
            if (!identity.account.isEmpty()) {
                connection.setRequestProperty("X-No1-Account", identity.account);
                connection.setRequestProperty("X-No1-Session", identity.session);
            }
            byte[] body = null;
            if (value != null) {
                body = value.toString().getBytes(StandardCharsets.UTF_8);
                connection.setRequestProperty("Origin",
                        origin.toString().replaceAll("/$", ""));
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream output = connection.getOutputStream()) { output.write(body); }
            }
            int status = connection.getResponseCode();
            if (!identity.cookie.equals(cookie()) || closed) {
                throw new Failure(401, "sign_in_required");
            }
            if (status != 200) {
                String code = "";
                try (InputStream input = connection.getErrorStream()) {
                    if (input != null) code = new JSONObject(new String(bytes(input, 4096),
                            StandardCharsets.UTF_8)).optString("code", "");
                } catch (JSONException | IOException ignored) {}
                if (!identity.cookie.equals(cookie())) {
                    throw new Failure(401, "sign_in_required");
                }
                throw new Failure(status, code);
            }
            if (connection.getContentType() == null
                    || !connection.getContentType().toLowerCase(Locale.ROOT)
                    .startsWith("application/json")) throw new IOException("Invalid JSON content type");
            try (InputStream input = connection.getInputStream()) {
                JSONObject response = new JSONObject(new String(bytes(input, 4_194_304),
                        StandardCharsets.UTF_8));
                if (!identity.cookie.equals(cookie()) || closed) {
                    throw new Failure(401, "sign_in_required");
                }
                if (!Boolean.TRUE.equals(response.opt("ok"))) throw new JSONException("Invalid response");
                return response;
            }
        } finally {
            connections.remove(connection);
            connection.disconnect();
        }
    }

    private static byte[] bytes(InputStream input, int limit) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = input.read(buffer)) != -1) {
            if (output.size() + read > limit || Thread.currentThread().isInterrupted()) {
                throw new IOException("Response too large");
            }
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    private boolean isAuth(Exception error) {
        return error instanceof Failure
                && (((Failure) error).status == 401 || ((Failure) error).status == 403);
    }

    private String errorCopy(Exception error) {
        String code = error instanceof Failure ? ((Failure) error).code : "";
        return isAuth(error)
                ? copy("登录会话已失效，请重新登录。", "Your session expired. Sign in again.")
                : code.matches("insufficient_balance|insufficient_funds|insufficient_no1")
                ? copy("NO1 余额不足。", "Insufficient NO1 balance.")
                : code.equals("self_contact")
                ? copy(route.target.startsWith("SHP-")
                        ? "无法联系自己的店铺。"
                        : "无法联系自己发布的资源。",
                        route.target.startsWith("SHP-")
                                ? "You cannot contact your own shop."
                                : "You cannot contact yourself about your own listing.")
                : code.equals("target_unavailable")
                ? copy(route.target.startsWith("SHP-")
                        ? "这家店铺暂时无法联系。"
                        : "这条资源暂时无法联系。",
                        route.target.startsWith("SHP-")
                                ? "This shop is unavailable for contact."
                                : "This listing is unavailable for contact.")
                : code.matches("invalid_message|invalid_text")
                ? copy("请检查消息内容和长度。", "Check your message and its length.")
                : copy("暂未确认操作结果，请重试。", "The result could not be confirmed. Try again.");
    }

    private static String string(Object value) throws JSONException {
        if (!(value instanceof String)) throw new JSONException("Expected string");
        return (String) value;
    }

    private static long integer(Object value) throws JSONException {
        if (!(value instanceof Number)) throw new JSONException("Expected integer");
        Number number = (Number) value;
        long result = number.longValue();
        if (number.doubleValue() != result || result < 0 || result > 9_007_199_254_740_991L) {
            throw new JSONException("Invalid integer");
        }
        return result;
    }

    private String copy(String chinese, String english) { return route.chinese ? chinese : english; }
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density); }
    private float clamp(float min, float ratio, float max) {
        return Math.max(min, Math.min(max, getResources().getDisplayMetrics().widthPixels
                / getResources().getDisplayMetrics().density * ratio));
    }

    private boolean motion() { return ValueAnimator.areAnimatorsEnabled(); }

    private void editorMetrics() {
        editor.setTextSize(16);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            editor.setFallbackLineSpacing(false);
        }
        Paint.FontMetricsInt metrics = editor.getPaint().getFontMetricsInt();
        float spacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 22.4f,
                getResources().getDisplayMetrics());
        editor.setLineSpacing(spacing - (metrics.descent - metrics.ascent), 1);
        editor.setMinHeight(Math.round(spacing * 4) + dp(22));
    }

    private void hideKeyboard() {
        InputMethodManager manager =
                (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (manager != null) manager.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    private TextView text(String value, float size, int weight, int color, float line) {
        NativeAccountScreen.FontText view = new NativeAccountScreen.FontText(activity);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) view.setFallbackLineSpacing(false);
        view.setTypeface(Build.VERSION.SDK_INT >= 28 ? Typeface.create(font, weight, false)
                : Typeface.create(font, weight >= 600 ? Typeface.BOLD : Typeface.NORMAL));
        view.lineHeight(line);
        view.setTextDirection(View.TEXT_DIRECTION_LOCALE);
        return view;
    }

    private TextView note(String value) { return text(value, 13, 400, muted, 19.5f); }

    private TextView button(String value, boolean primary, Runnable listener) {
        TextView view = text(value, 14, 650, primary ? Color.rgb(24, 26, 32) : strong, 18.2f);
        view.setGravity(Gravity.CENTER);
        view.setMinWidth(dp(44));
        view.setMinHeight(dp(primary ? 48 : 44));
        view.setPadding(dp(14), dp(8), dp(14), dp(8));
        view.setBackground(shape(primary ? yellow : background, primary ? yellow : line, 999));
        view.setTag(primary ? "primary" : "secondary");
        view.setFocusable(true);
        view.setClickable(true);
        view.setOnClickListener(clicked -> { if (!returning || clicked == footerRetry) listener.run(); });
        view.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(
                    View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName(android.widget.Button.class.getName());
            }
        });
        return view;
    }

    private GradientDrawable shape(int fill, int stroke, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(radius));
        drawable.setStroke(dp(1), stroke);
        return drawable;
    }

    private void add(LinearLayout parent, View view, int top, boolean full) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(full ? -1 : -2, -2);
        params.topMargin = dp(top);
        parent.addView(view, params);
    }

    // True when the touch point lands on a view that handles touches itself.
    private boolean interactive(View view, float x, float y) {
        if (view instanceof EditText || (view != page && (view.isClickable() || view.isLongClickable()))) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = group.getChildCount() - 1; index >= 0; index--) {
                View child = group.getChildAt(index);
                float childX = group.getScrollX() + x - child.getLeft();
                float childY = group.getScrollY() + y - child.getTop();
                if (child.getVisibility() == View.VISIBLE && childX >= 0 && childY >= 0
                        && childX < child.getWidth() && childY < child.getHeight()
                        && interactive(child, childX, childY)) return true;
            }
        }
        return false;
    }

    private final class BoundedColumn extends LinearLayout {
        BoundedColumn() { super(activity); }
        @Override protected void onMeasure(int width, int height) {
            super.onMeasure(MeasureSpec.makeMeasureSpec(Math.min(dp(720),
                    MeasureSpec.getSize(width)), MeasureSpec.getMode(width)), height);
        }
    }

    private final class DragPage extends LinearLayout {
        private float startX;
        private float startY;
        private boolean possible;
        private boolean dragging;
        DragPage() { super(activity); }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                animate().cancel();
                startX = event.getRawX();
                startY = event.getRawY();
                dragging = false;
                possible = backgroundReady && !returning && !backgroundWaiting
                        && !posting && !settling && !interactive(this, event.getX(), event.getY());
            } else if (event.getPointerCount() > 1
                    || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                possible = false;
            } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && possible) {
                float dx = event.getRawX() - startX;
                float dy = Math.abs(event.getRawY() - startY);
                if (dx < -dp(10) || dy > dp(10) && dy >= dx) possible = false;
                else if (dx >= dp(12) && dx >= dy * 1.4f) {
                    dragging = true;
                    return true;
                }
            }
            return dragging;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (!dragging) return super.onTouchEvent(event);
            float dx = Math.max(0, event.getRawX() - startX);
            float dy = Math.abs(event.getRawY() - startY);
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1) {
                setTranslationX(Math.min(getWidth(), dx));
                return true;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL || event.getPointerCount() > 1) {
                boolean commit = event.getActionMasked() == MotionEvent.ACTION_UP
                        && event.getPointerCount() == 1
                        && dx >= dp(68) && dx >= dy * 1.5f;
                dragging = false;
                possible = false;
                if (commit) back();
                else animate().translationX(0).setDuration(motion() ? 190 : 0).setInterpolator(ease).start();
            }
            return true;
        }
    }

    private static final class Failure extends IOException {
        final int status;
        final String code;
        Failure(int status, String code) { super(code); this.status = status; this.code = code; }
    }
}
