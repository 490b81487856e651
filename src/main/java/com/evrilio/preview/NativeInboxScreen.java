package com.evrilio.preview;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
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
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Native inbox (C16): the signed-in person's conversations, newest first, with unread counts and
 * presence dots, a search box, and the all / unread / orders filters where the session allows
 * them. A tapped row returns "open-thread" with its conversation to the page, which then opens the
 * thread. Signed out, the screen offers sign-in.
 *
 * Every request is a GET with the WebView cookie, plus X-No1-Account and X-No1-Session once the
 * session names an account. Every answer must be status 200, application/json, with "ok":true:
 *   /api/ops/session
 *       the identity and its "features".
 *   /api/ops/chat/inbox?summary=1
 *       {"ok":true,"unreadCount":3}, unread incoming messages over all conversations.
 *   /api/ops/chat/inbox?filter=F&limit=N[&presence=1][&before=CFC1.…]
 *       {"ok":true,"filter":F,"conversations":[Row…],"nextBefore":null|"CFC1.CHT-….<43>"}
 *   /api/ops/chat/inbox?q=Q&limit=N[&presence=1][&before=CSC1.…]
 *       {"ok":true,"query":Q,"conversations":[Row…],"nextBefore":null|"CSC1.CHT-….<43>"}
 * The plain list is filter=all. F is all, unread or orders, N is 1..100 and Q is the text as
 * NativeInboxSearch.normalize gives it. NativeInboxSearch holds the page rules: at most N rows,
 * unique ids, search rows unlocked, unread rows locked or unlocked with unread messages, orders rows
 * unlocked, and a cursor that names the last row. Row is described at its class.
 *
 * Session features: "chat" for the whole screen; "chatInboxSearch" for the search box and the
 * unread filter; "orders" as well for the orders filter; "chatPresence" sends presence=1, and the
 * rows' "online" then shows as a dot.
 *
 * Results to the page carry the state detail (see stateDetail) with "action": back, refresh
 * (cancel a hand-off), sign-in, or open-thread with "conversationId".
 */
final class NativeInboxScreen extends FrameLayout {
    interface Listener {
        void state(JSONObject detail);

        void returned(JSONObject detail);
    }

    /**
     * The page's answer to window.no1NativeInboxState(entry). It has exactly these keys, shown at
     * their starting values: {"accountId":"","sessionId":"","scroll":"0","focus":"","query":"",
     * "filter":"all","loadedCount":0}. The published state adds "entry" and "screen" to them.
     */
    static final class State {
        final String account;
        final String session;
        final double scroll;
        final String focus;
        final String query;
        final String filter;
        final int loadedCount;

        State(String account, String session, double scroll, String focus, String query,
                String filter, int loadedCount) {
            this.account = account;
            this.session = session;
            this.scroll = scroll;
            this.focus = focus;
            this.query = query;
            this.filter = filter;
            this.loadedCount = loadedCount;
        }

        static State parse(JSONObject data, NativeInboxRoute route) throws JSONException {
            // Every key below is read with get, so seven keys leave room for no other.
            if (data.length() != 7) throw new JSONException("Invalid inbox state");
            String account = text(data, "accountId", 64);
            String session = text(data, "sessionId", 22);
            String scroll = text(data, "scroll", 20);
            String focus = text(data, "focus", 40);
            String query = text(data, "query", 200);
            String filter = text(data, "filter", 6);
            long count = NativeThreadData.integer(data.get("loadedCount"));
            // && binds tighter than ||. Account and session must both be empty or both valid.
            if ((!account.isEmpty() || !session.isEmpty())
                    && (!account.matches("[A-Za-z0-9_-]{3,64}")
                    || !session.matches("SES-[A-F0-9]{18}"))
                    || !scroll.matches("(?:0|[1-9][0-9]{0,7})(?:\\.[0-9]{1,4})?")
                    || Double.parseDouble(scroll) > 10_000_000D
                    || !validFocus(focus) || !NativeInboxSearch.input(query)
                    || !NativeInboxSearch.filter(filter) || count > Integer.MAX_VALUE) {
                throw new JSONException("Invalid inbox restoration");
            }
            return new State(account, session, Double.parseDouble(scroll), focus, query, filter,
                    (int) count);
        }

        boolean matches(NativeContactScreen.Identity identity) {
            return identity != null && account.equals(identity.account)
                    && session.equals(identity.session);
        }
    }

    /**
     * One listing: the text typed, the query and filter it is read under, and the rows read so
     * far. A null query marks text that cannot be searched. Sessions never change; each applied
     * read installs a new one, so a listing read started under an older session is dropped when it
     * arrives.
     */
    static final class Session {
        final String input;
        final String query;
        final String filter;
        final List<Row> rows;
        final String next;
        final boolean loaded;
        final String problem;

        Session(String input, String query, String filter) {
            this(input, query, filter, Collections.emptyList(), null, false,
                    query == null ? "invalid_query" : "");
        }

        Session(String input, String query, String filter, List<Row> rows, String next,
                boolean loaded, String problem) {
            this.input = input;
            this.query = query;
            this.filter = filter;
            this.rows = Collections.unmodifiableList(new ArrayList<>(rows));
            this.next = next;
            this.loaded = loaded;
            this.problem = problem;
        }

        Session copy() {
            return new Session(input, query, filter, rows, next, loaded, problem);
        }
    }

    /**
     * One conversation of a page:
     * {"id":"CHT-0123456789ABCDEF01","state":"unlocked","unreadCount":2,"at":1712345678901,
     *  "listingTitle":"Logo design","preview":"Hello",
     *  "peer":{"displayName":"Bob","avatarId":"orbit","countryCode":"SG"},"online":true}
     * state is locked, pending, expired or unlocked; unreadCount counts unread incoming messages
     * and at is the latest activity in ms. A locked row stays anonymous: it has exactly id, state,
     * unreadCount and at. Other rows add listingTitle (≤160); preview, the latest message text
     * (≤160), may be left out. peer (the thread's peer shape) is read only for unlocked rows, and
     * only they may carry online (sent when the read asked for presence=1).
     */
    static final class Row {
        final String id;
        final String state;
        final long unread;
        final long at;
        final String title;
        final String preview;
        final NativeThreadData.Peer peer;
        final boolean online;

        Row(String id, String state, long unread, long at, String title, String preview,
                NativeThreadData.Peer peer, boolean online) {
            this.id = id;
            this.state = state;
            this.unread = unread;
            this.at = at;
            this.title = title;
            this.preview = preview;
            this.peer = peer;
            this.online = online;
        }

        static Row parse(JSONObject object) throws JSONException {
            String id = NativeThreadData.string(object.get("id"));
            String state = NativeThreadData.string(object.get("state"));
            if (!NativeThreadData.chatId(id)
                    || !state.matches("locked|pending|expired|unlocked")) {
                throw new JSONException("Invalid inbox conversation");
            }
            long unread = NativeThreadData.integer(object.get("unreadCount"));
            long at = NativeThreadData.integer(object.get("at"));
            if (state.equals("locked")) {
                NativeThreadData.keys(object, "id", "state", "unreadCount", "at");
                return new Row(id, state, unread, at, "", "", null, false);
            }
            String title = NativeThreadData.string(object.get("listingTitle"));
            String preview = object.has("preview")
                    ? NativeThreadData.string(object.get("preview")) : "";
            if (title.length() > 160 || title.indexOf('\u0000') >= 0
                    || preview.length() > 160 || preview.indexOf('\u0000') >= 0) {
                throw new JSONException("Invalid inbox conversation text");
            }
            boolean unlocked = state.equals("unlocked");
            NativeThreadData.Peer peer = unlocked && object.optJSONObject("peer") != null
                    ? new NativeThreadData.Peer(object.getJSONObject("peer")) : null;
            return new Row(id, state, unread, at, title, preview, peer,
                    NativePresence.online(object, unlocked));
        }
    }

    static final class Summary {
        private Summary() {
        }

        /**
         * Reads GET /api/ops/chat/inbox?summary=1, {"ok":true,"unreadCount":3}, and returns the
         * unread count for the Messages badges and this screen's header.
         */
        static long parse(JSONObject payload) throws JSONException {
            if (!Boolean.TRUE.equals(payload.opt("ok"))) {
                throw new JSONException("Invalid inbox summary");
            }
            return NativeThreadData.integer(payload.get("unreadCount"));
        }
    }

    final NativeInboxRoute route;
    private final Activity activity;
    private final Uri origin;
    private final Listener listener;
    private final Typeface font;
    private final int yellow = Color.rgb(252, 213, 53);
    private final int background;
    private final int strong;
    private final int muted;
    private final int line;
    private final int panel;
    private final LinearLayout page;
    private final LinearLayout head;
    private final TextView unreadNote;
    private final LinearLayout tools;
    private final EditText searchField;
    private final FrameLayout clearSearch;
    private final LinearLayout filters;
    private final ScrollView scroll;
    private final LinearLayout body;
    private final LinearLayout footer;
    private final TextView footerText;
    private final TextView footerRetry;
    private final TextView footerCancel;
    private final Map<String, View> controls = new LinkedHashMap<>();
    /**
     * Session reads (with the listing they carry) and listing reads (search, filter, more) run on
     * separate threads, each with its own connections, so either can be cut off alone.
     */
    private final ExecutorService reads = Executors.newSingleThreadExecutor();
    private final ExecutorService lists = Executors.newSingleThreadExecutor();
    private final Set<HttpURLConnection> connections =
            Collections.newSetFromMap(new ConcurrentHashMap<>());
    private final Set<HttpURLConnection> listReading =
            Collections.newSetFromMap(new ConcurrentHashMap<>());
    private final PathInterpolator easing = new PathInterpolator(0.22f, 0.74f, 0.24f, 1f);
    private NativeContactScreen.Identity actor;
    private State restore;
    private Session session = new Session("", "", "all");
    private String input = "";
    private String problem = "";
    private String focus = "";
    private double offset;
    private double restoreOffset;
    private long unread;
    /**
     * Rows the next session read asks for at least. A restored listing keeps its restored size
     * until the query or filter changes.
     */
    private int wanted = 25;
    /**
     * generation retires session reads: every read, pause, return and close bumps it. turn counts
     * listing changes (typing, a filter, a page read), so a session read started before one keeps
     * its identity but not its rows.
     */
    private volatile int generation;
    private int turn;
    private volatile boolean closed;
    private volatile boolean foreground = true;
    private boolean active;
    private boolean loading;
    private boolean listing;
    private boolean returning;
    private boolean settling;
    private boolean restoring;
    private boolean painting;
    private boolean searchBundle;
    private boolean ordersBundle;
    private boolean presenceSupported;
    private boolean presenceFresh;
    private final Runnable search = () -> load(session, false);
    private final Runnable stateNotice = this::publishState;
    private final Runnable poll = new Runnable() {
        public void run() {
            // The chain stops once the screen is closed, inactive, in the background or returning;
            // activate, refresh, returnKept and returnFailed start it again.
            if (closed || !active || !foreground || returning) return;
            load();
            postDelayed(this, 4_500);
        }
    };

    NativeInboxScreen(Activity activity, Uri origin, NativeInboxRoute route, State restore,
            Listener listener) {
        super(activity);
        this.activity = activity;
        this.origin = origin;
        this.route = route;
        this.restore = restore;
        this.listener = listener;
        setSaveEnabled(false);
        font = Typeface.createFromAsset(activity.getAssets(), "InterVariable.ttf");
        background = Color.parseColor(route.light ? "#ffffff" : "#181a20");
        strong = Color.parseColor(route.light ? "#1e2329" : "#ffffff");
        muted = Color.parseColor(route.light ? "#667080" : "#969eac");
        line = Color.parseColor(route.light ? "#eaecef" : "#303743");
        panel = Color.parseColor(route.light ? "#f5f5f5" : "#252a33");
        setBackgroundColor(background);

        page = new LinearLayout(activity);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(background);
        addView(page, new LayoutParams(-1, -1));

        head = new BoundedColumn();
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(dp(8), dp(3), dp(16), dp(3));
        head.setMinimumHeight(dp(52));
        FrameLayout back = new FrameLayout(activity);
        back.addView(icon("no1_thread_main_back", strong),
                new FrameLayout.LayoutParams(dp(20), dp(20), Gravity.CENTER));
        bind(back, "back", copy("返回", "Back"), () -> action("back", null));
        head.addView(back, new LinearLayout.LayoutParams(dp(44), dp(44)));
        LinearLayout titles = column();
        TextView title = text(copy("消息", "Messages"), 17, 700, strong, 22.1f);
        if (Build.VERSION.SDK_INT >= 28) title.setAccessibilityHeading(true);
        titles.addView(title);
        unreadNote = text("", 12, 400, muted, 17);
        unreadNote.setVisibility(GONE);
        titles.addView(unreadNote);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, -2, 1);
        titleParams.setMarginStart(dp(8));
        head.addView(titles, titleParams);
        page.addView(head, centered());

        tools = new BoundedColumn();
        tools.setOrientation(LinearLayout.VERTICAL);
        tools.setPadding(dp(16), dp(4), dp(16), dp(6));
        LinearLayout searchRow = row();
        searchRow.setGravity(Gravity.CENTER_VERTICAL);
        searchRow.setPadding(dp(12), 0, dp(2), 0);
        searchRow.setBackground(shape(background, line, 99));
        searchRow.addView(icon("no1_thread_search", muted),
                new LinearLayout.LayoutParams(dp(18), dp(18)));
        searchField = new EditText(activity);
        searchField.setSaveEnabled(false);
        searchField.setTypeface(font);
        searchField.setTextSize(15);
        searchField.setTextColor(strong);
        searchField.setHintTextColor(muted);
        searchField.setHint(copy("搜索会话", "Search conversations"));
        searchField.setContentDescription(copy("搜索会话", "Search conversations"));
        searchField.setSingleLine(true);
        searchField.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        searchField.setImeOptions(EditorInfo.IME_ACTION_SEARCH
                | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        searchField.setFilters(new InputFilter[] {new InputFilter.LengthFilter(200)});
        searchField.setBackground(null);
        searchField.setPadding(dp(8), dp(10), dp(8), dp(10));
        searchField.setMinHeight(dp(44));
        searchField.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        searchField.setTextDirection(View.TEXT_DIRECTION_LOCALE);
        controls.put("search", searchField);
        searchField.setOnFocusChangeListener((view, focused) -> {
            if (!focused) return;
            focus = "search";
            publishState();
        });
        searchField.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count,
                                                    int after) {}
            @Override public void onTextChanged(CharSequence text, int start, int before,
                                                int count) {
                // Text set by the screen itself is not typing.
                if (!painting) changeQuery(text.toString());
            }
            @Override public void afterTextChanged(Editable text) {}
        });
        // The search key reads at once instead of waiting out the debounce.
        searchField.setOnEditorActionListener((view, code, event) -> {
            if (code != EditorInfo.IME_ACTION_SEARCH) return false;
            hideKeyboard();
            removeCallbacks(search);
            load(session, false);
            return true;
        });
        searchRow.addView(searchField, new LinearLayout.LayoutParams(0, -2, 1));
        clearSearch = new FrameLayout(activity);
        clearSearch.addView(icon("no1_thread_close", muted),
                new FrameLayout.LayoutParams(dp(16), dp(16), Gravity.CENTER));
        bind(clearSearch, "clear-search", copy("清除搜索", "Clear search"),
                () -> searchField.setText(""));
        clearSearch.setVisibility(GONE);
        searchRow.addView(clearSearch, new LinearLayout.LayoutParams(dp(44), dp(44)));
        tools.addView(searchRow, new LinearLayout.LayoutParams(-1, -2));
        filters = row();
        add(tools, filters, 6);
        tools.setVisibility(GONE);
        page.addView(tools, centered());

        View divider = new View(activity);
        divider.setBackgroundColor(line);
        page.addView(divider, new LinearLayout.LayoutParams(-1, dp(1)));

        scroll = new ScrollView(activity);
        scroll.setFillViewport(false);
        scroll.setClipToPadding(false);
        page.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        body = new BoundedColumn();
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(16), dp(8), dp(16), dp(24));
        FrameLayout.LayoutParams bodyParams = new FrameLayout.LayoutParams(-1, -2);
        bodyParams.gravity = Gravity.CENTER_HORIZONTAL;
        scroll.addView(body, bodyParams);
        scroll.setOnScrollChangeListener((view, x, y, oldX, oldY) -> {
            if (restoring || returning) return;
            // Kept in dp so a restore lands on the same content at another density, and published
            // 120 ms after scrolling stops.
            offset = (double) y / getResources().getDisplayMetrics().density;
            removeCallbacks(stateNotice);
            postDelayed(stateNotice, 120);
        });
        scroll.setOnTouchListener((view, event) -> {
            // A finger on the list cancels a pending restore, so the list does not jump under it.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN && restoring) {
                restoring = false;
                publishState();
            }
            return false;
        });

        footer = column();
        footer.setPadding(dp(16), dp(8), dp(16), dp(12));
        footerText = text("", 13, 400, muted, 19.5f);
        footerText.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        footer.addView(footerText);
        LinearLayout footerActions = row();
        footerRetry = button(copy("重试", "Retry"), false);
        footerActions.addView(footerRetry);
        // Cancel ends a pending or failed hand-off with "refresh", the one action allowed while
        // returning.
        footerCancel = button(copy("取消", "Cancel"), false);
        footerCancel.setOnClickListener(view -> action("refresh", null));
        LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(-2, -2);
        cancelParams.setMarginStart(dp(8));
        footerActions.addView(footerCancel, cancelParams);
        add(footer, footerActions, 8);
        footer.setVisibility(GONE);
        page.addView(footer, new LinearLayout.LayoutParams(-1, -2));
        paint();
    }

    void activate() {
        if (closed || active) return;
        active = true;
        load();
        schedule();
    }

    void refresh() {
        foreground = true;
        if (closed || !active || returning) return;
        load();
        schedule();
    }

    /**
     * Backgrounding retires every read and hides the presence dots; the rows stay and refresh()
     * reads them again.
     */
    void pause() {
        foreground = false;
        generation++;
        loading = false;
        retireListing();
        presenceFresh = false;
        NativePresence.hideDots(this);
        removeCallbacks(poll);
        for (HttpURLConnection connection : connections) connection.disconnect();
        hideKeyboard();
        publishState();
    }

    void close() {
        if (closed) return;
        closed = true;
        generation++;
        retireListing();
        removeCallbacks(poll);
        removeCallbacks(stateNotice);
        animate().cancel();
        hideKeyboard();
        reads.shutdownNow();
        lists.shutdownNow();
        for (HttpURLConnection connection : connections) connection.disconnect();
        actor = null;
        restore = null;
    }

    void fontScaleChanged() {
        NativeAccountScreen.refreshTextMetrics(this);
        reflow();
    }

    void reflow() {
        int y = scroll.getScrollY();
        page.requestLayout();
        post(() -> {
            if (!closed) scroll.scrollTo(0, y);
        });
    }

    /**
     * During a hand-off back cancels it; with search text it clears the search; otherwise it
     * returns "back" to the page.
     */
    boolean back() {
        if (closed || settling) return true;
        if (returning) action("refresh", null);
        else if (!input.isEmpty()) searchField.setText("");
        else action("back", null);
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) { return true; }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        restorePosition();
    }

    private void schedule() {
        removeCallbacks(poll);
        if (!closed && active && foreground && !returning) postDelayed(poll, 4_500);
    }

    /**
     * Reads the session, then the current listing (or the restored one when the page's state
     * belongs to this identity) and the unread summary, then the session again. The result is
     * applied by applySessionRead.
     */
    private void load() {
        if (closed || returning || !active || !foreground || loading) return;
        loading = true;
        int current = ++generation;
        String scope = cookie();
        // An identity verified under another cookie is dropped before anything new is read.
        if (actor != null && !actor.cookie.equals(scope)) {
            clearPrivate();
            paint();
        }
        State saved = restore;
        Session started = session;
        int listTurn = turn;
        int desired = Math.max(wanted, started.rows.size());
        reads.execute(() -> {
            String failure = "unavailable";
            int status = 0;
            NativeContactScreen.Identity loaded = null;
            boolean search = false;
            boolean orders = false;
            boolean presence = false;
            State applied = null;
            int asked = desired;
            int unreadCount = 0;
            List<Row> rows = new ArrayList<>();
            String next = null;
            try {
                JSONObject payload = json("/api/ops/session",
                        new NativeContactScreen.Identity("", "", scope, false), connections);
                loaded = NativeContactScreen.Identity.parse(payload, scope);
                if (!loaded.chat) throw new Failure(503, "chat_unavailable");
                if (!loaded.account.isEmpty()) {
                    search = hasFeature(payload, "chatInboxSearch");
                    orders = hasFeature(payload, "orders");
                    presence = hasFeature(payload, "chatPresence");
                    String text = started.input;
                    String filter = started.filter;
                    if (saved != null && saved.matches(loaded)) {
                        applied = saved;
                        text = saved.query;
                        filter = saved.filter;
                        asked = Math.max(25, saved.loadedCount);
                    }
                    String query = query(text, search);
                    filter = NativeInboxSearch.supportedFilter(filter, search, orders);
                    if (query != null) {
                        next = read(loaded, query, filter, presence, null, asked,
                                Collections.<Row>emptyList(), rows, connections);
                    }
                    unreadCount = (int) Math.min(Integer.MAX_VALUE, Summary.parse(
                            json("/api/ops/chat/inbox?summary=1", loaded, connections)));
                    verify(loaded, connections);
                }
                failure = "";
            } catch (Failure reason) {
                failure = reason.code.isEmpty() ? "http_" + reason.status : reason.code;
                status = reason.status;
            } catch (IOException | JSONException ignored) {
                failure = "unavailable";
            }
            post(new NativeInboxSessionApplyTask(this, current, scope, loaded,
                    search, orders, applied, failure, status, listTurn, asked, unreadCount,
                    presence, next, rows));
        });
    }

    /**
     * Applies a session read on the UI thread. loaded is null when the session could not be read;
     * applied is the page state that matched the identity; status is the HTTP status of a failure
     * (0 for none); listTurn is the listing turn the read started under; desired is how many rows
     * it asked for; unreadCount is the summary total.
     */
    void applySessionRead(int current, String scope,
            NativeContactScreen.Identity loaded, boolean search, boolean orders, State applied,
            String failure, int status, int listTurn, int desired, int unreadCount,
            boolean presence, String next, List<Row> rows) {
        if (closed || !foreground || returning || current != generation) return;
        loading = false;
        if (!scope.equals(cookie())) {
            // The cookie changed during the read, so nothing read under the old one is shown.
            clearPrivate();
            paint();
            load();
            return;
        }
        boolean refused = status == 401 || status == 403;
        if (refused || failure.equals("chat_unavailable")
                || loaded != null && loaded.account.isEmpty()) {
            String reason = refused ? "sign_in_required"
                    : failure.isEmpty() ? "signed_out" : failure;
            // A guest poll repaints only when something changed, so focus stays put.
            boolean changed = actor != null || !reason.equals(problem);
            if (actor != null) clearPrivate();
            restore = null;
            problem = reason;
            notice("", false);
            if (changed) paint();
            publishState();
            return;
        }
        if (loaded == null) {
            // The session itself could not be read. Rows already shown stay, with a retry.
            problem = failure;
            presenceFresh = false;
            NativePresence.hideDots(this);
            if (actor == null) paint();
            else notice(copy("暂时无法刷新会话。", "Conversations could not be refreshed."), true);
            return;
        }
        if (actor != null && !actor.same(loaded)) clearPrivate();
        actor = loaded;
        problem = "";
        searchBundle = search;
        ordersBundle = orders;
        presenceSupported = presence;
        // A saved state is applied once, and only to the identity it was saved for.
        if (restore != null) {
            restore = null;
            if (applied != null) {
                focus = applied.focus;
                restoreOffset = applied.scroll;
                setSearchText(applied.query);
                restoring = true;
            }
        }
        // Without the search bundle the box is gone, and so is its text.
        if (!search && !input.isEmpty()) setSearchText("");
        String filter = NativeInboxSearch.supportedFilter(
                applied != null ? applied.filter : session.filter, search, orders);
        String query = query(input, search);
        if (failure.isEmpty() && listTurn == turn) {
            install(new Session(input, query, filter, rows, next, query != null,
                    query == null ? "invalid_query" : ""));
            wanted = desired;
        } else if (!filter.equals(session.filter) || !Objects.equals(query, session.query)
                || !input.equals(session.input)) {
            turn++;
            install(new Session(input, query, filter));
        }
        // A listing never read shows the failure in its place, with its own retry.
        boolean unreadListing = !session.loaded && session.problem.isEmpty();
        if (unreadListing && !failure.isEmpty()) {
            install(new Session(session.input, session.query, session.filter, session.rows,
                    session.next, false, failure));
        }
        if (failure.isEmpty()) unread = unreadCount;
        presenceFresh = failure.isEmpty() && presence;
        if (!presenceFresh) NativePresence.hideDots(this);
        paintTools();
        paint();
        // The listing changed while this read ran, so it is read on its own now.
        if (unreadListing && failure.isEmpty()) load(session, false);
        notice(failure.isEmpty() || !session.loaded ? "" : copy("暂时无法刷新会话。",
                "Conversations could not be refreshed."), !failure.isEmpty() && session.loaded);
        restorePosition();
        publishState();
    }

    /**
     * Reads a listing on its own: the first page of a new query or filter, or the next page
     * (more). The session is checked before and after. If the session no longer allows the
     * listing, the read stops with a replacement listing instead. The result is applied by
     * applyListingRead.
     */
    private void load(Session started, boolean more) {
        if (closed || returning || !active || !foreground || listing || actor == null
                || started != session || started.query == null
                || (more ? !started.loaded || started.next == null : started.loaded)) return;
        listing = true;
        NativeContactScreen.Identity owner = actor;
        boolean presence = presenceSupported;
        paint();
        lists.execute(() -> {
            String failure = "unavailable";
            List<Row> rows = new ArrayList<>();
            String next = null;
            long unreadCount = 0;
            Session replacement = null;
            try {
                JSONObject payload = json("/api/ops/session",
                        new NativeContactScreen.Identity("", "", owner.cookie, false), listReading);
                NativeContactScreen.Identity now =
                        NativeContactScreen.Identity.parse(payload, owner.cookie);
                if (!owner.same(now)) throw new Failure(401, "sign_in_required");
                if (!now.chat) throw new Failure(503, "chat_unavailable");
                boolean search = hasFeature(payload, "chatInboxSearch");
                String filter = NativeInboxSearch.supportedFilter(started.filter, search,
                        hasFeature(payload, "orders"));
                if (!search && !started.query.isEmpty() || !filter.equals(started.filter)) {
                    replacement = search ? new Session(started.input, started.query, filter)
                            : new Session("", "", filter);
                } else {
                    next = read(owner, started.query, started.filter, presence,
                            more ? started.next : null, 25,
                            more ? started.rows : Collections.<Row>emptyList(), rows, listReading);
                    unreadCount = Summary.parse(
                            json("/api/ops/chat/inbox?summary=1", owner, listReading));
                    verify(owner, listReading);
                }
                failure = "";
            } catch (Failure reason) {
                // A refusal signs out whatever code it carries.
                failure = reason.status == 401 || reason.status == 403 ? "sign_in_required"
                        : reason.code.isEmpty() ? "http_" + reason.status : reason.code;
            } catch (IOException | JSONException ignored) {
                failure = "unavailable";
            }
            post(new NativeInboxListingApplyTask(this, owner, started, failure,
                    rows, next, unreadCount, replacement, more));
        });
    }

    /**
     * Applies a listing read on the UI thread. started is the listing it was read for and must
     * still be current; rows and next are the page read; replacement, when set, is the listing to
     * switch to because the session no longer allows started; more tells a next page from a first
     * one.
     */
    void applyListingRead(
            NativeContactScreen.Identity owner, Session started, String failure, List<Row> rows,
            String next, long unreadCount, Session replacement, boolean more) {
        if (closed || started != session) return;
        listing = false;
        if (!foreground || returning || actor == null || !owner.same(actor)
                || !owner.cookie.equals(cookie())) return;
        if (failure.equals("sign_in_required") || failure.equals("chat_unavailable")) {
            clearPrivate();
            problem = failure.equals("chat_unavailable") ? failure : "sign_in_required";
            paint();
            publishState();
            return;
        }
        if (replacement != null) {
            // Reading the session again settles which search and filters it now allows.
            turn++;
            if (!replacement.input.equals(input)) setSearchText(replacement.input);
            install(replacement);
            wanted = 25;
            paintTools();
            paint();
            publishState();
            generation++;
            loading = false;
            load();
            return;
        }
        if (!failure.isEmpty()) {
            install(new Session(started.input, started.query, started.filter, started.rows,
                    started.next, started.loaded, failure));
            paint();
            return;
        }
        turn++;
        List<Row> merged = new ArrayList<>(more ? started.rows : Collections.<Row>emptyList());
        merged.addAll(rows);
        install(new Session(started.input, started.query, started.filter, merged, next, true, ""));
        unread = unreadCount;
        paint();
        restorePosition();
        publishState();
    }

    /**
     * Reads pages of one listing until desired rows are read or the listing ends, and returns the
     * cursor after them. known rows (those already shown before a next page) count as seen, so a
     * row that comes again, or a cursor that repeats, fails the whole read.
     */
    private String read(NativeContactScreen.Identity owner, String query, String filter,
            boolean presence, String before, int desired, List<Row> known, List<Row> rows,
            Set<HttpURLConnection> owned) throws IOException, JSONException {
        Set<String> ids = new HashSet<>();
        for (Row row : known) ids.add(row.id);
        Set<String> cursors = new HashSet<>();
        String next = before;
        while (true) {
            int limit = Math.min(100, desired - rows.size());
            Uri.Builder builder = Uri.parse("/api/ops/chat/inbox").buildUpon();
            if (query.isEmpty()) builder.appendQueryParameter("filter", filter);
            else builder.appendQueryParameter("q", query);
            builder.appendQueryParameter("limit", Integer.toString(limit));
            if (presence) builder.appendQueryParameter("presence", "1");
            if (next != null) builder.appendQueryParameter("before", next);
            JSONObject payload = json(builder.toString(), owner, owned);
            List<Row> page;
            String cursor;
            if (query.isEmpty()) {
                NativeInboxSearch.FilterPage result =
                        NativeInboxSearch.FilterPage.parse(payload, filter, limit);
                page = result.rows;
                cursor = result.next;
            } else {
                NativeInboxSearch.Page result = NativeInboxSearch.Page.parse(payload, query, limit);
                page = result.rows;
                cursor = result.next;
            }
            for (Row row : page) {
                if (!ids.add(row.id)) throw new JSONException("Repeated conversation");
                rows.add(row);
            }
            if (cursor != null && (cursor.equals(next) || !cursors.add(cursor))) {
                throw new JSONException("Nonadvancing inbox cursor");
            }
            next = cursor;
            if (next == null || rows.size() >= desired) return next;
        }
    }

    private void verify(NativeContactScreen.Identity owner, Set<HttpURLConnection> owned)
            throws IOException, JSONException {
        NativeContactScreen.Identity now = NativeContactScreen.Identity.parse(json(
                "/api/ops/session", new NativeContactScreen.Identity("", "", owner.cookie, false),
                owned), owner.cookie);
        if (!owner.same(now)) throw new Failure(401, "sign_in_required");
        if (!now.chat) throw new Failure(503, "chat_unavailable");
    }

    /**
     * "" lists by filter and null marks text that cannot be searched. Blank text, or any text
     * without the search bundle, lists.
     */
    private static String query(String text, boolean search) {
        if (!search || NativeContactRules.trim(text).isEmpty()) return "";
        return NativeInboxSearch.normalize(text);
    }

    private boolean hasFeature(JSONObject payload, String name) throws JSONException {
        JSONArray features = payload.getJSONArray("features");
        for (int index = 0; index < features.length(); index++) {
            if (name.equals(features.get(index))) return true;
        }
        return false;
    }

    /**
     * Each edit clears the listing at once and reads it 250 ms after the last keystroke.
     */
    private void changeQuery(String value) {
        retireListing();
        input = value;
        turn++;
        wanted = 25;
        install(new Session(value, query(value, searchBundle), session.filter));
        paintTools();
        paint();
        publishState();
        postDelayed(search, 250);
    }

    private void changeFilter(String filter) {
        retireListing();
        turn++;
        wanted = 25;
        install(new Session(input, query(input, searchBundle),
                NativeInboxSearch.supportedFilter(filter, searchBundle, ordersBundle)));
        paintTools();
        paint();
        publishState();
        load(session, false);
    }

    /**
     * Installs a listing. A listing read still running belongs to the old session and is dropped
     * when it arrives, so it no longer blocks a new one.
     */
    private void install(Session next) {
        session = next;
        listing = false;
        for (HttpURLConnection connection : listReading) connection.disconnect();
    }

    private void retireListing() {
        removeCallbacks(search);
        install(session.copy());
    }

    private void clearPrivate() {
        retireListing();
        actor = null;
        searchBundle = false;
        ordersBundle = false;
        presenceSupported = false;
        presenceFresh = false;
        NativePresence.hideDots(this);
        turn++;
        wanted = 25;
        setSearchText("");
        install(new Session("", "", "all"));
        unread = 0;
        problem = "";
        restore = null;
        restoring = false;
        offset = 0;
        focus = "";
        paintTools();
    }

    private void setSearchText(String value) {
        painting = true;
        searchField.setText(value);
        searchField.setSelection(searchField.length());
        painting = false;
        input = value;
    }

    private void paintTools() {
        tools.setVisibility(actor != null && searchBundle ? VISIBLE : GONE);
        clearSearch.setVisibility(input.isEmpty() ? GONE : VISIBLE);
        filters.removeAllViews();
        for (String key : new ArrayList<>(controls.keySet())) {
            if (key.startsWith("filter:")) controls.remove(key);
        }
        // Search results ignore the filter, so the tabs hide while there is text.
        filters.setVisibility(NativeContactRules.trim(input).isEmpty() ? VISIBLE : GONE);
        String[] values = ordersBundle ? new String[] {"all", "unread", "orders"}
                : new String[] {"all", "unread"};
        for (int index = 0; index < values.length; index++) {
            String value = values[index];
            boolean selected = value.equals(session.filter);
            String label = copy(value.equals("all") ? "全部" : value.equals("unread") ? "未读" : "订单",
                    value.equals("all") ? "All" : value.equals("unread") ? "Unread" : "Orders");
            LinearLayout cell = column();
            TextView labelView = text(label, 13, 600, selected ? strong : muted, 19);
            labelView.setGravity(Gravity.CENTER);
            labelView.setMinHeight(dp(40));
            labelView.setPadding(dp(8), 0, dp(8), 0);
            cell.addView(labelView, new LinearLayout.LayoutParams(-2, -2));
            View indicator = new View(activity);
            indicator.setBackgroundColor(yellow);
            indicator.setVisibility(selected ? VISIBLE : INVISIBLE);
            LinearLayout.LayoutParams indicatorParams = new LinearLayout.LayoutParams(dp(18), dp(2));
            indicatorParams.gravity = Gravity.CENTER_HORIZONTAL;
            cell.addView(indicator, indicatorParams);
            cell.setSelected(selected);
            bind(cell, "filter:" + value, label, () -> {
                if (!value.equals(session.filter)) changeFilter(value);
            });
            LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(-2, -2);
            if (index > 0) cellParams.setMarginStart(dp(8));
            filters.addView(cell, cellParams);
        }
        if (returning) enabled(tools, false);
    }

    private void paint() {
        if (closed) return;
        int keptY = scroll.getScrollY();
        boolean hadFocus = body.hasFocus();
        String previous = focus;
        body.removeAllViews();
        for (String key : new ArrayList<>(controls.keySet())) {
            if (key.startsWith("row:") || key.equals("more") || key.equals("retry")
                    || key.equals("sign-in")) controls.remove(key);
        }
        unreadNote.setText(copy(unread + " 条未读", unread + " unread"));
        unreadNote.setVisibility(actor != null && unread > 0 ? VISIBLE : GONE);
        if (actor == null) {
            if (problem.equals("chat_unavailable")) {
                add(body, text(copy("消息服务暂不可用。", "Messaging is unavailable."), 15, 500,
                        strong, 21), 12);
                control(copy("重新连接", "Reconnect"), "retry", false, this::retry);
            } else if (problem.equals("signed_out") || problem.equals("sign_in_required")) {
                add(body, text(copy("登录后使用消息", "Sign in to use messages"), 18, 680, strong,
                        24.3f), 12);
                if (problem.equals("sign_in_required")) {
                    note(copy("登录会话已失效，请重新登录。", "Your session expired. Sign in again."));
                }
                control(copy("登录", "Sign in"), "sign-in", true, () -> action("sign-in", null));
            } else if (!problem.isEmpty()) {
                note(copy("暂时无法读取会话。", "Conversations could not be loaded."));
                control(copy("重试", "Retry"), "retry", false, this::retry);
            } else {
                note(copy("正在读取会话…", "Loading conversations…"));
            }
        } else {
            paintRows();
        }
        if (returning) enabled(body, false);
        scroll.post(() -> {
            if (closed || restoring) return;
            if (hadFocus) {
                View target = controls.get(previous);
                if (target != null && target.isEnabled()) target.requestFocus();
            }
            scroll.scrollTo(0, keptY);
        });
    }

    private void paintRows() {
        Session current = session;
        for (int index = 0; index < current.rows.size(); index++) {
            if (index > 0) {
                View rule = new View(activity);
                rule.setBackgroundColor(line);
                LinearLayout.LayoutParams ruleParams = new LinearLayout.LayoutParams(-1, dp(1));
                ruleParams.setMarginStart(dp(54));
                body.addView(rule, ruleParams);
            }
            body.addView(conversation(current.rows.get(index)), new LinearLayout.LayoutParams(-1, -2));
        }
        boolean searching = current.query == null || !current.query.isEmpty();
        String state;
        if (current.problem.equals("invalid_query")) {
            state = copy("搜索内容过长或格式不正确。", "The search is too long or invalid.");
        } else if (!current.problem.isEmpty()) {
            state = copy("暂时无法读取会话，请重试。", "Conversations could not be loaded. Retry.");
        } else if (!current.loaded) {
            state = searching ? copy("正在搜索…", "Searching…")
                    : copy("正在读取会话…", "Loading conversations…");
        } else if (current.rows.isEmpty()) {
            state = searching ? copy("没有符合条件的会话。", "No conversations match your search.")
                    : current.filter.equals("unread") ? copy("没有未读会话。", "No unread conversations.")
                    : current.filter.equals("orders")
                    ? copy("暂无订单相关会话。", "No conversations about orders.")
                    : copy("暂无会话。", "No conversations yet.");
        } else {
            state = "";
        }
        if (!state.isEmpty()) note(state);
        // invalid_query offers no retry, since the same text would fail again.
        if (!current.problem.isEmpty() && !current.problem.equals("invalid_query")) {
            control(copy("重试", "Retry"), "retry", false,
                    () -> load(current, current.loaded && current.next != null));
        } else if (current.loaded && current.next != null) {
            TextView more = button(copy(listing ? "正在读取…" : "加载更多", listing ? "Loading…" : "Load more"),
                    false);
            bind(more, "more", more.getText().toString(), () -> load(current, true));
            more.setEnabled(!listing);
            add(body, more, 12);
        }
    }

    private LinearLayout conversation(Row row) {
        LinearLayout container = row();
        container.setGravity(Gravity.CENTER_VERTICAL);
        container.setMinimumHeight(dp(64));
        container.setPadding(0, dp(10), 0, dp(10));
        boolean locked = row.state.equals("locked");
        String name = row.peer != null && !NativeContactRules.trim(row.peer.displayName).isEmpty()
                ? row.peer.displayName
                : locked ? copy("新的联系消息", "New contact message")
                : !NativeContactRules.trim(row.title).isEmpty() ? row.title
                : copy("站内会话", "Conversation");
        String detail = locked ? copy("解锁后查看消息", "Unlock to read the message")
                : row.state.equals("pending") ? copy("等待对方解锁", "Waiting for the recipient to unlock")
                : row.state.equals("expired") ? copy("会话已过期", "Conversation expired")
                : !row.preview.isEmpty() ? row.preview : row.title;

        FrameLayout avatarSlot = new FrameLayout(activity);
        avatarSlot.setClipChildren(false);
        String avatar = row.peer == null ? "" : row.peer.avatarId;
        View face;
        if (row.peer == null) {
            FrameLayout blank = new FrameLayout(activity);
            blank.setBackground(shape(panel, 0, 99));
            blank.addView(icon("no1_thread_user", muted),
                    new FrameLayout.LayoutParams(dp(18), dp(18), Gravity.CENTER));
            face = blank;
        } else {
            // The letter avatar is the first code point of the name, so a surrogate pair is not
            // split.
            String mark = avatar.equals("orbit") ? "◉" : avatar.equals("spark") ? "✦"
                    : avatar.equals("wave") ? "≈"
                    : name.substring(0, name.offsetByCodePoints(0, 1)).toUpperCase(Locale.ROOT);
            TextView letter = text(mark, 17, 650, strong, 23);
            letter.setGravity(Gravity.CENTER);
            letter.setBackground(shape(panel, 0, 99));
            face = letter;
        }
        face.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        avatarSlot.addView(face, new FrameLayout.LayoutParams(-1, -1));
        if (presenceFresh && row.online) {
            avatarSlot.addView(NativePresence.dot(activity, route.light, background, 2),
                    new FrameLayout.LayoutParams(dp(10), dp(10), Gravity.BOTTOM | Gravity.RIGHT));
        }
        container.addView(avatarSlot, new LinearLayout.LayoutParams(dp(42), dp(42)));

        LinearLayout words = column();
        LinearLayout titleRow = row();
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView nameView = text(name, 15, 650, strong, 21);
        nameView.setMaxLines(1);
        nameView.setEllipsize(TextUtils.TruncateAt.END);
        titleRow.addView(nameView, new LinearLayout.LayoutParams(0, -2, 1));
        String when = time(row.at);
        TextView timeView = text(when, 12, 400, muted, 17);
        LinearLayout.LayoutParams timeParams = new LinearLayout.LayoutParams(-2, -2);
        timeParams.setMarginStart(dp(8));
        titleRow.addView(timeView, timeParams);
        words.addView(titleRow, new LinearLayout.LayoutParams(-1, -2));
        TextView detailView = text(detail, 13, row.unread > 0 ? 560 : 400,
                row.unread > 0 ? strong : muted, 18.2f);
        detailView.setMaxLines(1);
        detailView.setEllipsize(TextUtils.TruncateAt.END);
        add(words, detailView, 3);
        LinearLayout.LayoutParams wordsParams = new LinearLayout.LayoutParams(0, -2, 1);
        wordsParams.setMarginStart(dp(12));
        container.addView(words, wordsParams);

        if (row.unread > 0) {
            // The badge caps at "99+" while the description keeps the real count.
            TextView badge = text(row.unread > 99 ? "99+" : Long.toString(row.unread), 11, 700,
                    Color.WHITE, 13);
            badge.setGravity(Gravity.CENTER);
            badge.setPadding(dp(5), 0, dp(5), 0);
            badge.setMinWidth(dp(20));
            badge.setMinHeight(dp(20));
            badge.setBackground(shape(Color.rgb(201, 44, 67), 0, 99));
            badge.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(-2, -2);
            badgeParams.setMarginStart(dp(8));
            container.addView(badge, badgeParams);
        }
        String separator = copy("，", ", ");
        String label = name + separator + detail
                + (row.unread > 0 ? separator + copy(row.unread + " 条未读", row.unread + " unread") : "")
                + separator + when;
        bind(container, "row:" + row.id, label, () -> {
            // Only a row of the listing on screen, for the identity that read it, opens.
            if (actor != null && session.rows.contains(row)) action("open-thread", row.id);
        });
        NativePresence.describe(container.findViewWithTag("no1-presence-dot"), container, label,
                route.chinese);
        return container;
    }

    /**
     * The time of day for today's activity, otherwise the short date, in the route's language and
     * the device time zone.
     */
    private String time(long at) {
        Locale locale = route.chinese ? Locale.CHINA : Locale.ENGLISH;
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(at);
        Calendar now = Calendar.getInstance();
        boolean today = then.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                && then.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);
        return (today ? DateFormat.getTimeInstance(DateFormat.SHORT, locale)
                : DateFormat.getDateInstance(DateFormat.SHORT, locale)).format(new Date(at));
    }

    private void retry() {
        problem = "";
        paint();
        load();
    }

    /**
     * Scroll and focus come back once, after the restored listing has been read and laid out.
     */
    private void restorePosition() {
        if (!restoring || restore != null || loading || listing || getHeight() == 0) return;
        scroll.post(() -> {
            if (closed || returning || !restoring) return;
            View target = controls.get(focus);
            if (target != null) target.requestFocus();
            float density = getResources().getDisplayMetrics().density;
            scroll.scrollTo(0, (int) Math.round(restoreOffset * density));
            restoring = false;
            offset = scroll.getScrollY() / (double) density;
            publishState();
        });
    }

    /**
     * The scroll is in dp with four decimals under Locale.ROOT, e.g. "123.5000". loadedCount is
     * the number of rows of a read listing, which a restore reads again.
     */
    private JSONObject stateDetail() throws JSONException {
        return new JSONObject()
                .put("entry", route.entry)
                .put("screen", "C16")
                .put("accountId", actor == null ? "" : actor.account)
                .put("sessionId", actor == null ? "" : actor.session)
                .put("scroll", String.format(Locale.ROOT, "%.4f", offset))
                .put("focus", focus)
                .put("query", NativeInboxSearch.input(input) ? input : "")
                .put("filter", session.filter)
                .put("loadedCount", session.loaded ? session.rows.size() : 0);
    }

    private void publishState() {
        // Nothing is published while a saved state waits to be applied, so the empty starting
        // state cannot overwrite it.
        if (closed || restore != null || restoring) return;
        try {
            listener.state(stateDetail());
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * Results carry the state detail and the action; open-thread adds "conversationId". While
     * returning only "refresh" passes.
     */
    private void action(String name, String conversationId) {
        if (closed || settling || returning && !name.equals("refresh")) return;
        try {
            JSONObject detail = stateDetail().put("action", name);
            if (conversationId != null) detail.put("conversationId", conversationId);
            publishState();
            listener.returned(detail);
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private void notice(String message, boolean retry) {
        footerText.setText(message);
        footerRetry.setVisibility(retry ? VISIBLE : GONE);
        footerRetry.setOnClickListener(view -> retry());
        footerCancel.setVisibility(GONE);
        footer.setVisibility(message.isEmpty() ? GONE : VISIBLE);
    }

    void awaitReturn(String action) {
        returning = true;
        generation++;
        loading = false;
        retireListing();
        removeCallbacks(poll);
        for (HttpURLConnection connection : connections) connection.disconnect();
        hideKeyboard();
        enabled(head, false);
        enabled(tools, false);
        enabled(body, false);
        footerText.setText(copy("正在准备页面…", "Preparing page…"));
        footerRetry.setVisibility(GONE);
        footerCancel.setVisibility(VISIBLE);
        footer.setVisibility(VISIBLE);
    }

    void returnKept() {
        if (closed) return;
        settling = false;
        returning = false;
        setTranslationX(0);
        enabled(head, true);
        enabled(tools, true);
        notice("", false);
        paint();
        load();
        schedule();
    }

    void returnFailed(Runnable retryAction) {
        if (closed) return;
        settling = false;
        returning = false;
        enabled(head, true);
        enabled(tools, true);
        paint();
        footerText.setText(copy("暂时无法打开，请重试或取消。",
                "Could not open this page. Retry or cancel."));
        footerRetry.setOnClickListener(view -> retryAction.run());
        footerRetry.setVisibility(VISIBLE);
        footerCancel.setVisibility(VISIBLE);
        footer.setVisibility(VISIBLE);
        schedule();
    }

    /**
     * Slides the screen off, left when forward and right otherwise, and reveals what lies under it
     * at the end. Actions stay blocked from here on.
     */
    void finishReturn(boolean forward, Runnable reveal) {
        settling = true;
        hideKeyboard();
        animate().cancel();
        if (motion()) {
            animate().translationX(forward ? -getWidth() : getWidth()).setDuration(220)
                    .setInterpolator(easing).withEndAction(reveal).start();
        } else reveal.run();
    }

    private JSONObject json(String path, NativeContactScreen.Identity owner,
            Set<HttpURLConnection> owned) throws IOException, JSONException {
        if (closed || !foreground) throw new IOException("Retired read");
        // Any call fails as signed out once the browser cookie no longer matches the owner's.
        if (!owner.cookie.equals(cookie())) throw new Failure(401, "sign_in_required");
        HttpURLConnection connection = (HttpURLConnection) new URL(
                origin.toString().replaceAll("/$", "") + path).openConnection();
        owned.add(connection);
        try {
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(8_000);
            connection.setReadTimeout(12_000);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Accept-Encoding", "identity");
            if (!owner.cookie.isEmpty()) connection.setRequestProperty("Cookie", owner.cookie);
            if (!owner.account.isEmpty()) {
                connection.setRequestProperty("X-No1-Account", owner.account);
                connection.setRequestProperty("X-No1-Session", owner.session);
            }
            int status = connection.getResponseCode();
            String type = connection.getContentType();
            // A non-JSON error still reports its status, with an empty code.
            if (type == null || !type.toLowerCase(Locale.ROOT).startsWith("application/json")) {
                if (status >= 400) throw new Failure(status, "");
                throw new IOException("Invalid content type");
            }
            InputStream source = status >= 400 ? connection.getErrorStream()
                    : connection.getInputStream();
            if (source == null) throw new IOException("Missing response");
            JSONObject response = new JSONObject(new String(readBytes(source, 1024 * 1024),
                    StandardCharsets.UTF_8));
            if (status != 200) throw new Failure(status, response.optString("code", ""));
            if (!owner.cookie.equals(cookie())) throw new Failure(401, "sign_in_required");
            if (!Boolean.TRUE.equals(response.opt("ok"))) throw new JSONException("Invalid response");
            return response;
        } finally {
            owned.remove(connection);
            connection.disconnect();
        }
    }

    private byte[] readBytes(InputStream source, int maximum) throws IOException {
        try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[4_096];
            int size;
            while ((size = source.read(chunk)) != -1) {
                // Reading stops once the screen closes, goes to the background or is interrupted,
                // and a body over the maximum is refused before it is parsed.
                if (closed || !foreground || Thread.currentThread().isInterrupted()
                        || output.size() + size > maximum) throw new IOException("Retired response");
                output.write(chunk, 0, size);
            }
            return output.toByteArray();
        } finally {
            source.close();
        }
    }

    /**
     * The cookie the WebView sends to the session endpoint; a missing cookie reads as "".
     */
    private String cookie() {
        String value = CookieManager.getInstance()
                .getCookie(origin.buildUpon().path("/api/ops/session").build().toString());
        return value == null ? "" : value;
    }

    private static boolean validFocus(String value) {
        // The leading empty alternative makes "" a valid focus.
        return value.matches(
                "|back|retry|sign-in|search|clear-search|more|filter:(?:all|unread|orders)"
                        + "|row:CHT-[A-F0-9]{18}");
    }

    private static String text(JSONObject data, String key, int limit) throws JSONException {
        Object value = data.get(key);
        if (!(value instanceof String) || ((String) value).length() > limit
                || ((String) value).indexOf('\u0000') >= 0) {
            throw new JSONException("Invalid " + key);
        }
        return (String) value;
    }

    private void hideKeyboard() {
        InputMethodManager manager =
                (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (manager != null) manager.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    private boolean motion() { return ValueAnimator.areAnimatorsEnabled(); }

    private void control(String label, String key, boolean primary, Runnable activate) {
        TextView view = button(label, primary);
        bind(view, key, label, activate);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(primary ? -1 : -2, -2);
        params.topMargin = dp(12);
        body.addView(view, params);
    }

    /**
     * Every bound control is announced as a button, ignores clicks during a return and records its
     * key as the focus, so a repaint and the saved state can find it again.
     */
    private void bind(View view, String key, String label, Runnable activate) {
        view.setFocusable(true);
        view.setClickable(true);
        view.setMinimumHeight(dp(44));
        view.setContentDescription(label);
        view.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName(android.widget.Button.class.getName());
            }
        });
        view.setOnClickListener(source -> {
            if (returning || settling) return;
            focus = key;
            activate.run();
        });
        view.setOnFocusChangeListener((source, focused) -> {
            if (!focused) return;
            focus = key;
            publishState();
        });
        controls.put(key, view);
    }

    private void note(String message) {
        TextView view = text(message, 13, 400, muted, 19.5f);
        view.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        add(body, view, 12);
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

    private LinearLayout.LayoutParams centered() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        return params;
    }

    private void add(LinearLayout parent, View child, int top) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(top);
        parent.addView(child, params);
    }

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

    private TextView button(String label, boolean primary) {
        TextView view = text(label, 14, 650, primary ? Color.rgb(24, 26, 32) : strong, 18.2f);
        view.setGravity(Gravity.CENTER);
        view.setMinWidth(dp(44));
        view.setMinHeight(dp(primary ? 48 : 44));
        view.setPadding(dp(14), dp(8), dp(14), dp(8));
        view.setBackground(shape(primary ? yellow : background, primary ? 0 : line, 99));
        return view;
    }

    private ImageView icon(String name, int color) {
        ImageView view = new ImageView(activity);
        view.setImageResource(getResources().getIdentifier(name, "drawable",
                activity.getPackageName()));
        view.setColorFilter(color);
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return view;
    }

    private GradientDrawable shape(int fill, int stroke, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(radius));
        if (stroke != 0) drawable.setStroke(dp(1), stroke);
        return drawable;
    }

    /**
     * Only clickable views change state; containers are walked so nested controls follow.
     */
    private void enabled(View view, boolean state) {
        if (view.isClickable()) view.setEnabled(state);
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                enabled(((ViewGroup) view).getChildAt(index), state);
            }
        }
    }

    private String copy(String chinese, String english) { return route.chinese ? chinese : english; }

    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    // Caps the width at 720 dp and keeps the parent's measure mode.
    private final class BoundedColumn extends LinearLayout {
        BoundedColumn() { super(activity); }

        @Override
        protected void onMeasure(int width, int height) {
            super.onMeasure(MeasureSpec.makeMeasureSpec(Math.min(dp(720),
                    MeasureSpec.getSize(width)), MeasureSpec.getMode(width)), height);
        }
    }

    private static final class Failure extends IOException {
        final int status;
        final String code;

        Failure(int status, String code) {
            super(code);
            this.status = status;
            this.code = code;
        }
    }
}
