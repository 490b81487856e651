package com.evrilio.preview;

import static com.evrilio.preview.NativeThreadData.bool;
import static com.evrilio.preview.NativeThreadData.immutable;
import static com.evrilio.preview.NativeThreadData.integer;
import static com.evrilio.preview.NativeThreadData.keys;
import static com.evrilio.preview.NativeThreadData.messageId;
import static com.evrilio.preview.NativeThreadData.postId;
import static com.evrilio.preview.NativeThreadData.shopId;
import static com.evrilio.preview.NativeThreadData.string;
import static com.evrilio.preview.NativeThreadData.trim;
import static com.evrilio.preview.NativeThreadData.validText;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.webkit.CookieManager;

import com.evrilio.preview.NativeThreadData.Attachment;
import com.evrilio.preview.NativeThreadData.AttachmentDraft;
import com.evrilio.preview.NativeThreadData.Conversation;
import com.evrilio.preview.NativeThreadData.Failure;
import com.evrilio.preview.NativeThreadData.Identity;
import com.evrilio.preview.NativeThreadData.Message;
import com.evrilio.preview.NativeThreadData.MessagePage;
import com.evrilio.preview.NativeThreadData.Policy;
import com.evrilio.preview.NativeThreadData.Product;
import com.evrilio.preview.NativeThreadData.Products;
import com.evrilio.preview.NativeThreadData.Reply;
import com.evrilio.preview.NativeThreadData.SendJob;
import com.evrilio.preview.NativeThreadData.Snapshot;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeThreadModel {
    interface Listener {
        void state(JSONObject detail);
        void returned(JSONObject detail);
        void changed();
    }

    private static final class Binary {
        final byte[] bytes;
        final String mime;
        final String disposition;
        final long length;

        Binary(byte[] bytes, String mime, String disposition, long length) {
            this.bytes = bytes;
            this.mime = mime;
            this.disposition = disposition;
            this.length = length;
        }
    }

    static final class Store {
        final Identity actor;
        final String conversation;
        final Map<String, Attempt> jobs = new LinkedHashMap<>();

        volatile Conversation data;
        Policy policy;
        String unlockSignature;
        String unlockId;
        String pendingReplyId = "";
        String historyQuery = "";
        String historyAnchor = "";
        String focus = "";
        String draft = "";
        double scroll;
        Reply reply;
        AttachmentDraft attachment;
        volatile MessagePage history;
        volatile boolean restoreHistory;
        String historyDirection = "";
        String historyCursor = "";
        boolean profileOpen;
        String profileShop = "";
        double profileScroll;
        Products profileProducts;
        Failure profileFailure;
        boolean profileLoading;
        volatile int profileGeneration;
        volatile boolean writing;
        volatile long writeGeneration;
        volatile boolean retired;
        NativeThreadModel observer;

        final Map<String, File> downloads = new LinkedHashMap<>();
        final Set<File> files = Collections.newSetFromMap(new ConcurrentHashMap<>());
        final Set<File> workingFiles = Collections.newSetFromMap(new ConcurrentHashMap<>());
        final Set<HttpURLConnection> connections = Collections.newSetFromMap(new ConcurrentHashMap<>());

        Store(Identity actor, String conversation) {
            this.actor = actor;
            this.conversation = conversation;
        }
    }

    interface AttachmentCallback { void complete(File file, Failure failure); }
    interface ImageCallback { void complete(byte[] bytes, Failure failure); }

    static final class ReadGate {
        private long generation;
        private String message = "";
        private boolean visible;

        synchronized long update(String messageId, boolean nextVisible) {
            if (!message.equals(messageId) || visible != nextVisible) {
                generation++;
            }
            message = messageId;
            visible = nextVisible;
            return generation;
        }

        synchronized void invalidate() {
            generation++;
            message = "";
            visible = false;
        }

        synchronized boolean current(long observed, String messageId) {
            return visible && generation == observed && message.equals(messageId);
        }
    }

    static final class ReadCancelled extends IOException {}

    static final class Memory {
        private final Handler main = new Handler(Looper.getMainLooper());
        private final ExecutorService worker = Executors.newFixedThreadPool(3);
        private final Map<String, Store> threads = new LinkedHashMap<>();

        private Context context;
        private Identity current;
        private volatile boolean closed;

        synchronized void bind(Context context) {
            if (this.context == null) this.context = context.getApplicationContext();
        }

        private synchronized Store acquire(Identity identity, String conversation) {
            if (current != null && !current.same(identity)) clear();
            current = identity;
            String key = identity.account + '\u0000' + identity.session + '\u0000' + conversation;
            Store store = threads.get(key);
            if (store == null) {
                store = new Store(identity, conversation);
                threads.put(key, store);
            }
            return store;
        }

        private synchronized void clear() {
            for (Store store : threads.values()) {
                store.retired = true;
                for (HttpURLConnection connection : store.connections) connection.disconnect();
                for (File file : store.files) file.delete();
                NativeThreadModel observer = store.observer;
                store.observer = null;
                synchronized (store) {
                    store.data = null;
                    store.policy = null;
                    store.pendingReplyId = "";
                    store.historyQuery = "";
                    store.historyAnchor = "";
                    store.focus = "";
                    store.draft = "";
                    store.reply = null;
                    store.attachment = null;
                    store.history = null;
                    store.restoreHistory = false;
                    store.scroll = 0;
                    main.post(() -> {
                        synchronized (store) { store.jobs.clear(); }
                        synchronized (store.downloads) { store.downloads.clear(); }
                    });
                    NativeThreadModel.clearPeerProfile(store);
                }
                if (observer != null) {
                    main.post(() -> {
                        if (!observer.closed && observer.store == store) {
                            observer.store = null;
                            observer.identity = null;
                            observer.phase = "sign-in";
                            observer.changed();
                        }
                    });
                }
            }
            threads.clear();
            current = null;
        }

        synchronized void close() {
            closed = true;
            clear();
            worker.shutdownNow();
        }

        private void changed(Store store) {
            main.post(() -> {
                NativeThreadModel observer = store.observer;
                if (!store.retired && observer != null && !observer.closed) observer.changed();
            });
        }
    }

    final NativeThreadRoute route;

    private final Context context;
    private final Uri origin;
    private final Memory memory;
    private final Listener listener;
    private final Handler main;
    private final Map<String, SaveTicket> tickets = new LinkedHashMap<>();
    private final ExecutorService imageReads = Executors.newSingleThreadExecutor();
    private final Set<HttpURLConnection> imageConnections =
            Collections.newSetFromMap(new ConcurrentHashMap<>());
    private volatile int imageGeneration;
    private JSONObject restore;
    private volatile Store store;

    private Identity identity;
    private String phase = "loading";
    private String feedback = "";
    private boolean loading;
    private Failure failure;
    private String searchQuery = "";
    private String searchBefore;
    private List<Message> search = Collections.emptyList();
    private boolean searchLoading;
    private Products products;
    private boolean productsLoading;
    private boolean preferenceSaving;
    private boolean preferenceNeedsLatest;
    private JSONObject preferenceRetry;
    private Failure preferenceFailure;
    private Failure searchFailure;
    private Failure productsFailure;
    private Failure historyFailure;
    private boolean historyLoading;
    private int generation;
    private int historyGeneration;
    private int searchGeneration;
    private int productsGeneration;
    private volatile boolean active;
    private volatile boolean closed;
    private volatile boolean foreground = true;
    private volatile boolean obscured;
    private String lastRead = "";
    private String failedRead = "";
    private long retryReadAt;
    private boolean readBusy;
    private final ReadGate readGate = new ReadGate();
    private final Runnable poll = new Runnable() {
        @Override public void run() {
            if (!active || !foreground || closed) return;
            refreshQuiet();
            main.postDelayed(this, 4500);
        }
    };

    NativeThreadModel(
            Context context,
            Uri origin,
            NativeThreadRoute route,
            JSONObject restore,
            Memory memory,
            Listener listener
    ) {
        this.context = context.getApplicationContext();
        this.origin = origin;
        this.route = route;
        this.restore = restore;
        this.memory = memory;
        this.listener = listener;
        memory.bind(context);
        main = memory.main;
    }

    Snapshot snapshot() {
        if (store != null && store.retired) {
            store = null;
            identity = null;
            phase = "sign-in";
        }
        Conversation data = store == null ? null : store.data;
        List<SendJob> jobs = new ArrayList<>();
        if (store != null) {
            synchronized (store) {
                for (Attempt attempt : store.jobs.values())
                    jobs.add(attempt.projection());
            }
        }
        MessagePage historyPage = store == null ? null : store.history;
        List<Message> messages = historyPage != null ? historyPage.messages :
                data == null ? Collections.emptyList() : data.messages;
        return new Snapshot(
                identity,
                data,
                store == null ? null : store.policy,
                phase,
                store == null ? "" : store.draft,
                feedback,
                store == null ? null : store.reply,
                store == null ? null : store.attachment,
                messages,
                search,
                immutable(jobs),
                products,
                historyPage != null || store != null && store.restoreHistory ? "history" : "latest",
                store == null ? "" : store.historyAnchor,
                searchQuery,
                historyPage == null ?
                        data == null || data.messages.size() < 100 ? null :
                                data.messages.get(0).id :
                        historyPage.before,
                historyPage == null ? null : historyPage.after,
                searchBefore,
                store == null ? 0 : store.scroll,
                store == null ? "" : store.focus,
                loading,
                store != null && store.writing,
                historyLoading,
                searchLoading,
                productsLoading,
                preferenceSaving,
                preferenceNeedsLatest,
                failure,
                historyFailure,
                searchFailure,
                productsFailure,
                preferenceFailure,
                store == null ? "" : store.pendingReplyId
        );
    }

    void activate() {
        if (closed) return;
        active = true;
        foreground = true;
        refresh();
        main.removeCallbacks(poll);
        main.postDelayed(poll, 4500);
    }

    void refresh() {
        load(false);
    }

    private void refreshQuiet() {
        load(true);
    }

    void pause() {
        readGate.invalidate();
        cancelImageReads();
        foreground = false;
        generation++;
        historyGeneration++;
        searchGeneration++;
        productsGeneration++;
        productsLoading = false;
        searchLoading = false;
        historyLoading = false;
        loading = false;
        if (store != null) {
            store.profileGeneration++;
            store.profileLoading = false;
        }
        main.removeCallbacks(poll);
        publishState();
    }

    void close() {
        if (closed) return;
        readGate.invalidate();
        cancelImageReads();
        imageReads.shutdownNow();
        closed = true;
        active = false;
        generation++;
        historyGeneration++;
        searchGeneration++;
        productsGeneration++;
        main.removeCallbacks(poll);
        tickets.clear();
        if (store != null && store.observer == this) {
            store.profileGeneration++;
            store.profileLoading = false;
            store.observer = null;
        }
    }

    private boolean current(int requestGeneration) {
        return !closed && active && requestGeneration == generation;
    }

    private boolean same(Store value) {
        return !closed && active && store == value && !value.retired &&
                value.actor.cookie.equals(cookie());
    }

    private void changed() {
        if (closed) return;
        listener.changed();
        publishState();
    }

    private String base() {
        return origin.toString().replaceAll("/$", "");
    }

    private String path() {
        return "/api/ops/chat/conversations/" + route.conversation;
    }

    private String cookie() {
        String value = CookieManager.getInstance().getCookie(base() + "/api/ops/session");
        return value == null ? "" : value;
    }

    private Identity readIdentity(String cookie) throws Exception {
        JSONObject value = json(
                "GET",
                "/api/ops/session",
                new Identity("", "", cookie, Collections.emptySet()),
                null,
                null
        );
        return Identity.parse(value, cookie);
    }

    private void invalidateAuthentication(Store retired) {
        if (retired == null) return;
        main.post(() -> {
            if (retired.retired) return;
            NativeThreadModel observer = retired.observer;
            memory.clear();
            if (observer == null || observer.closed) return;
            observer.store = null;
            observer.identity = null;
            observer.phase = "sign-in";
            observer.preferenceSaving = false;
            observer.products = null;
            observer.productsLoading = false;
            observer.search = Collections.emptyList();
            observer.searchLoading = false;
            observer.searchBefore = null;
            observer.historyLoading = false;
            observer.loading = false;
            observer.tickets.clear();
            observer.changed();
        });
    }

    private Failure scopeLost(Store scoped) {
        invalidateAuthentication(scoped);
        return new Failure(401, "sign_in_required");
    }

    private Identity verify(Store scoped) throws Exception {
        if (memory.closed || scoped.retired || !scoped.actor.cookie.equals(cookie()))
            throw scopeLost(scoped);
        Identity value = readIdentity(scoped.actor.cookie);
        if (!scoped.actor.same(value)) throw scopeLost(scoped);
        if (!value.has("chat")) throw new Failure(503, "chat_unavailable");
        return value;
    }

    private JSONObject authorized(Store scoped, String method, String target, JSONObject body)
            throws Exception {
        Identity initial = verify(scoped);
        // Presence is only requested with the right to see it, and dropped if that right is gone afterwards.
        boolean probable = method.equals("GET") && target.equals(path()) &&
                initial.has("chatPresence");
        String waiting = target;
        if (probable) waiting += "?presence=1";
        JSONObject value = json(method, waiting, scoped.actor, body, scoped);
        Identity after = verify(scoped);
        if (probable && !after.has("chatPresence")) {
            JSONObject conversation = value.optJSONObject("conversation");
            if (conversation != null) conversation.remove("online");
        }
        return value;
    }

    private void load(boolean background) {
        if (closed || !active || !foreground || loading ||
                store != null && store.writing) return;
        if (identity != null && !identity.cookie.equals(cookie())) clearPrivate();
        loading = true;
        failure = null;
        int requestGeneration = ++generation;
        String cookie = cookie();
        changed();
        memory.worker.execute(() -> {
            try {
                Identity value = readIdentity(cookie);
                if (!cookie.equals(cookie())) throw new Failure(401, "sign_in_required");
                if (!value.signedIn()) {
                    main.post(() -> {
                        if (!current(requestGeneration)) return;
                        clearPrivate();
                        identity = value;
                        phase = "sign-in";
                        loading = false;
                        changed();
                    });
                    return;
                }
                if (!value.has("chat")) {
                    main.post(() -> {
                        if (!current(requestGeneration)) return;
                        clearPrivate();
                        identity = value;
                        phase = "unavailable";
                        loading = false;
                        changed();
                    });
                    return;
                }
                Store target = memory.acquire(value, route.conversation);
                main.post(() -> {
                    if (current(requestGeneration) && !target.retired &&
                            value.cookie.equals(cookie())) {
                        identity = value;
                        store = target;
                        target.observer = this;
                        changed();
                    }
                });
                long startedGeneration = target.writeGeneration;
                if (target.writing) {
                    main.post(() -> {
                        if (current(requestGeneration) && !target.retired &&
                                value.cookie.equals(cookie())) {
                            identity = value;
                            store = target;
                            target.observer = this;
                            loading = false;
                            phase = target.data == null ? "loading" : "ready";
                            changed();
                        }
                    });
                    return;
                }
                JSONObject conversation = authorized(target, "GET", path(), null)
                        .getJSONObject("conversation");
                Conversation next = new Conversation(conversation, route.conversation);
                Policy nextPolicy = next.state.equals("locked") ?
                        Policy.parse(json("GET", "/api/ops/chat/policy", value, null, target)) :
                        null;
                verify(target);
                String mode = target.historyDirection.isEmpty() ? "around" : target.historyDirection;
                MessagePage nextHistory = target.history == null && !target.restoreHistory ||
                        !next.state.equals("unlocked") || !value.has("chatHistory") ? null :
                        new MessagePage(authorized(
                                target,
                                "GET",
                                path() + "/messages?limit=25&" + mode + "=" + Uri.encode(target.historyCursor),
                                null
                        ));
                main.post(new NativeThreadLoadTask(this, requestGeneration, value, target, startedGeneration, next,
                        nextPolicy, nextHistory));
            } catch (Exception error) {
                main.post(() -> {
                    if (!current(requestGeneration)) return;
                    loading = false;
                    failure = Failure.from(error);
                    if (failure.auth()) {
                        clearPrivate();
                        phase = "sign-in";
                    } else if (store == null || store.data == null) {
                        phase = "failed";
                    } else if (!background) {
                        feedback = "refresh-failed";
                    }
                    changed();
                });
            }
        });
    }

    /** Applies one load on the main thread; run by NativeThreadLoadTask. */
    void applyLoad(int requestGeneration, Identity value, Store target,
            long startedGeneration, Conversation next, Policy nextPolicy, MessagePage nextHistory) {
        if (!current(requestGeneration) || !value.cookie.equals(cookie()) ||
                target.retired) return;
        if (target.writing || startedGeneration != target.writeGeneration) {
            identity = value;
            store = target;
            target.observer = this;
            loading = false;
            phase = target.data == null ? "loading" : "ready";
            changed();
            if (!target.writing) refreshQuiet();
            return;
        }
        identity = value;
        store = target;
        target.observer = this;
        receive(target, next);
        target.policy = nextPolicy;
        if (!next.state.equals("unlocked")) {
            target.history = null;
            target.restoreHistory = false;
            target.historyAnchor = "";
            search = Collections.emptyList();
            searchBefore = null;
            products = null;
        } else if (nextHistory != null) {
            mergeReceipts(target, nextHistory.messages);
            target.history = nextHistory;
            target.restoreHistory = false;
        }
        applyRestore();
        settle(target);
        phase = "ready";
        loading = false;
        failure = null;
        changed();
    }

    private void clearPrivate() {
        readGate.invalidate();
        if (store != null && store.observer == this) store.observer = null;
        store = null;
        identity = null;
        products = null;
        search = Collections.emptyList();
        searchBefore = null;
        tickets.clear();
        preferenceRetry = null;
        preferenceNeedsLatest = false;
        memory.clear();
    }

    static JSONObject validRestore(JSONObject value) throws JSONException {
        if (value == null) throw new JSONException("Missing thread state");
        keys(
                value,
                "accountId",
                "sessionId",
                "draft",
                "replyToMessageId",
                "scroll",
                "historyAnchor",
                "historyQuery",
                "history",
                "focus"
        );
        String account = string(value.get("accountId"));
        String session = string(value.get("sessionId"));
        if ((!account.isEmpty() || !session.isEmpty()) && (!account.matches("[A-Za-z0-9_-]{3,64}") ||
                !session.matches("SES-[A-F0-9]{18}")))
            throw new JSONException("Invalid restore identity");
        String draft = string(value.get("draft"));
        String reply = string(value.get("replyToMessageId"));
        String historyAnchor = string(value.get("historyAnchor"));
        String historyQuery = string(value.get("historyQuery"));
        String focus = string(value.get("focus"));
        String scrollValue = string(value.get("scroll"));
        if (draft.length() > 1000 || draft.indexOf(0) >= 0 ||
                !reply.isEmpty() && !messageId(reply) ||
                !historyAnchor.isEmpty() && !messageId(historyAnchor) ||
                historyQuery.length() > 100 || historyQuery.indexOf(0) >= 0 ||
                !validFocus(focus) ||
                !scrollValue.matches("(?:0|[1-9][0-9]{0,7})(?:\\.[0-9]{1,4})?"))
            throw new JSONException("Invalid thread restore");
        double scroll;
        try {
            scroll = Double.parseDouble(scrollValue);
        } catch (NumberFormatException ignored) {
            throw new JSONException("Invalid restore scroll");
        }
        boolean history = bool(value.get("history"));
        if (!Double.isFinite(scroll) || scroll > 10_000_000 ||
                account.isEmpty() && (!draft.isEmpty() || !reply.isEmpty() ||
                        !historyAnchor.isEmpty() || !historyQuery.isEmpty() ||
                        scroll != 0 || history || !focus.isEmpty()))
            throw new JSONException("Invalid private restore");
        return new JSONObject(value.toString());
    }

    private void applyRestore() {
        JSONObject value = restore;
        restore = null;
        if (value == null || store == null) return;
        try {
            JSONObject state = validRestore(value);
            if (!store.actor.account.equals(string(state.get("accountId"))) ||
                    !store.actor.session.equals(string(state.get("sessionId")))) return;
            String draft = string(state.get("draft"));
            String reply = string(state.get("replyToMessageId"));
            String historyAnchor = string(state.get("historyAnchor"));
            String historyQuery = string(state.get("historyQuery"));
            String focus = string(state.get("focus"));
            double scroll = Double.parseDouble(string(state.get("scroll")));
            boolean history = bool(state.get("history"));
            if (store.draft.isEmpty()) store.draft = draft;
            else if (!draft.isEmpty() && !draft.equals(store.draft))
                feedback = "draft-conflict";
            store.scroll = scroll;
            store.focus = focus;
            store.historyQuery = historyQuery;
            searchQuery = historyQuery;
            if (!reply.isEmpty() && store.reply == null) {
                store.pendingReplyId = reply;
                Message loaded = findMessage(reply);
                if (loaded != null) {
                    store.reply = loaded.reply();
                    store.pendingReplyId = "";
                } else if (identity.has("chatHistory")) restoreReply(reply);
            }
            if (history && !historyAnchor.isEmpty() && store.history == null) {
                store.restoreHistory = true;
                store.historyAnchor = historyAnchor;
                store.historyDirection = "around";
                store.historyCursor = historyAnchor;
                if (identity.has("chatHistory")) history("around", historyAnchor);
            }
        } catch (JSONException | IllegalArgumentException ignored) {
            // A malformed private restore is discarded.
        }
    }

    static boolean validFocus(String value) {
        return Arrays.asList(
                "",
                "composer",
                "back",
                "refresh",
                "more",
                "peer",
                "quotes",
                "search",
                "settings",
                "reply",
                "attachment"
        ).contains(value) || messageId(value);
    }

    void setUiPosition(double scrollY, String focus) {
        if (store == null || !Double.isFinite(scrollY) || !validFocus(focus)) return;
        store.scroll = Math.min(10_000_000, Math.max(0, scrollY));
        store.focus = focus;
        publishState();
    }

    JSONObject stateDetail() {
        if (store != null && store.retired) {
            store = null;
            identity = null;
            phase = "sign-in";
        }
        JSONObject result = new JSONObject();
        try {
            Identity actor = store == null ? identity : store.actor;
            result.put("entry", route.entry)
                    .put("screen", "C19")
                    .put("conversationId", route.conversation)
                    .put("accountId", actor == null ? "" : actor.account)
                    .put("sessionId", actor == null ? "" : actor.session)
                    .put("draft", store == null ? "" : store.draft)
                    .put(
                            "replyToMessageId",
                            store == null ? "" : store.reply == null ?
                                    store.pendingReplyId : store.reply.id
                    )
                    .put("scroll", String.format(
                            Locale.ROOT,
                            "%.4f",
                            store == null ? 0 : store.scroll
                    ))
                    .put("historyAnchor", store == null ? "" : store.historyAnchor)
                    .put("historyQuery", store == null ? "" : store.historyQuery)
                    .put("history", store != null && (store.history != null || store.restoreHistory))
                    .put("focus", store == null ? "" : store.focus);
            if (restore != null && actor != null && store != null && store.data == null &&
                    store.draft.isEmpty()) {
                JSONObject pending = validRestore(restore);
                if (actor.account.equals(pending.getString("accountId")) &&
                        actor.session.equals(pending.getString("sessionId"))) {
                    Iterator<String> keys = pending.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        result.put(key, pending.get(key));
                    }
                }
            }
        } catch (JSONException ignored) {
            // An invalid pending restore leaves the detail as built so far.
        }
        return result;
    }

    private void publishState() {
        if (!active || closed) return;
        listener.state(stateDetail());
    }

    void setDraft(String value) {
        if (store == null || store.retired || value == null || value.length() > 1000 ||
                value.indexOf(0) >= 0) return;
        store.draft = value;
        publishState();
    }

    void setReply(Message message) {
        if (!canCompose() || !identity.has("chatHistory") || message == null) return;
        store.reply = message.reply();
        store.pendingReplyId = "";
        changed();
    }

    void clearReply() {
        if (store == null) return;
        store.reply = null;
        store.pendingReplyId = "";
        changed();
    }

    private Message findMessage(String id) {
        if (store == null || store.data == null) return null;
        for (Message message : store.data.messages) if (message.id.equals(id)) return message;
        if (store.history != null) {
            for (Message message : store.history.messages) if (message.id.equals(id)) return message;
        }
        return null;
    }

    @SafeVarargs
    static void retainReadReceipts(List<Message>... pages) {
        Set<String> read = new HashSet<>();
        for (List<Message> page : pages) {
            for (Message message : page) if (message.own && message.read) read.add(message.id);
        }
        for (List<Message> page : pages) {
            for (Message message : page) {
                if (message.own && read.contains(message.id)) message.read = true;
            }
        }
    }

    private void mergeReceipts(Store target, List<Message> messages) {
        retainReadReceipts(
                messages,
                target.data == null || !target.data.state.equals("unlocked") ?
                        Collections.emptyList() : target.data.messages,
                target.history == null ? Collections.emptyList() : target.history.messages,
                store == target ? search : Collections.emptyList()
        );
    }

    private void receive(Store target, Conversation data) {
        if (data.state.equals("unlocked")) mergeReceipts(target, data.messages);
        if (!profileScope(data, target.profileShop)) clearPeerProfile(target);
        target.data = data;
    }

    private static String peerShop(Conversation data) {
        return data == null || !data.state.equals("unlocked") || data.peer == null ||
                data.peer.shop == null ? "" : data.peer.shop.id;
    }

    private static boolean profileScope(Conversation data, String shopId) {
        return data != null && data.state.equals("unlocked") && data.peer != null &&
                peerShop(data).equals(shopId);
    }

    private static void clearPeerProfile(Store target) {
        target.profileOpen = false;
        target.profileShop = "";
        target.profileScroll = 0;
        target.profileProducts = null;
        target.profileLoading = false;
        target.profileFailure = null;
        target.profileGeneration++;
    }

    boolean peerProfileOpen() {
        return store != null && !store.retired && store.profileOpen &&
                profileScope(store.data, store.profileShop);
    }

    double peerProfileScroll() {
        return peerProfileOpen() ? store.profileScroll : 0;
    }

    Products peerProducts() {
        return peerProfileOpen() ? store.profileProducts : null;
    }

    Failure peerProductsFailure() {
        return peerProfileOpen() ? store.profileFailure : null;
    }

    boolean peerProductsLoading() {
        return peerProfileOpen() && store.profileLoading;
    }

    void openPeerProfile() {
        if (store == null || !same(store)) return;
        if (store.data == null || !store.data.state.equals("unlocked") || store.data.peer == null)
            return;
        String shop = peerShop(store.data);
        if (!shop.equals(store.profileShop)) clearPeerProfile(store);
        store.profileOpen = true;
        store.profileShop = shop;
    }

    void closePeerProfile() {
        if (store == null) return;
        clearPeerProfile(store);
    }

    void setPeerProfileScroll(double value) {
        if (peerProfileOpen() && Double.isFinite(value))
            store.profileScroll = Math.max(0, Math.min(10_000_000, value));
    }

    void peerProducts(boolean loadMore) {
        if (store == null || !same(store) || !peerProfileOpen() || store.profileShop.isEmpty() ||
                store.profileLoading) return;
        final Store target = store;
        final Products current = target.profileProducts;
        final String shopId = target.profileShop;
        final String cursor = loadMore && current != null ? current.before : null;
        if (loadMore && cursor == null) return;
        final int generation = ++target.profileGeneration;
        target.profileLoading = true;
        target.profileFailure = null;
        final int targetCount = loadMore ? 20 :
                Math.max(20, current == null ? 0 : current.items.size());
        changed();
        memory.worker.execute(() -> {
            try {
                List<Product> items = new ArrayList<>();
                Set<String> ids = new HashSet<>();
                Set<String> cursors = new HashSet<>();
                if (loadMore && current != null) {
                    for (Product product : current.items) {
                        items.add(product);
                        ids.add(product.id);
                    }
                }
                String next = cursor;
                int loadedFromServer = 0;
                while (true) {
                    if (target.retired || generation != target.profileGeneration ||
                            !target.profileOpen) throw new Failure(0, "profile_closed");
                    String suffix = next == null ? "" : "&before=" + next;
                    JSONObject page = authorized(
                            target,
                            "GET",
                            path() + "/products?shopId=" + shopId + "&limit=20" + suffix,
                            null
                    );
                    Products parsed = new Products(page);
                    if (!shopId.equals(parsed.shopId))
                        throw new JSONException("Wrong profile shop");
                    for (Product product : parsed.items) {
                        if (!ids.add(product.id)) throw new JSONException("Repeated profile product");
                        items.add(product);
                        loadedFromServer++;
                    }
                    if (parsed.before != null && (parsed.before.equals(next) ||
                            !cursors.add(parsed.before))) throw new JSONException("Repeated profile cursor");
                    next = parsed.before;
                    // A refresh keeps paging until it covers as many products as were shown before.
                    if (!loadMore && next != null && loadedFromServer < targetCount) continue;
                    JSONArray loadedProducts = new JSONArray();
                    for (Product product : items) loadedProducts.put(productJSON(product));
                    page.put("items", loadedProducts);
                    Products combined = parseCombinedProducts(page);
                    main.post(() -> {
                        if (!same(target) || generation != target.profileGeneration ||
                                !target.profileOpen || !profileScope(target.data, shopId)) return;
                        target.profileProducts = combined;
                        target.profileLoading = false;
                        target.profileFailure = null;
                        changed();
                    });
                    return;
                }
            } catch (Exception error) {
                main.post(() -> {
                    if (!same(target) || generation != target.profileGeneration ||
                            !target.profileOpen || !profileScope(target.data, shopId)) return;
                    target.profileLoading = false;
                    target.profileFailure = Failure.from(error);
                    if (target.profileFailure.auth() ||
                            target.profileFailure.code.equals("chat_shop_unavailable"))
                        target.profileProducts = null;
                    changed();
                });
            }
        });
    }

    void retryReply() {
        if (store == null || store.pendingReplyId.isEmpty() || identity == null ||
                !identity.has("chatHistory")) return;
        restoreReply(store.pendingReplyId);
    }

    private void restoreReply(String id) {
        final Store target = store;
        memory.worker.execute(() -> {
            try {
                MessagePage page = new MessagePage(authorized(
                        target,
                        "GET",
                        path() + "/messages?limit=25&around=" + id,
                        null
                ));
                main.post(() -> {
                    if (!same(target) || !id.equals(target.pendingReplyId)) return;
                    mergeReceipts(target, page.messages);
                    boolean found = false;
                    for (Message message : page.messages) {
                        if (message.id.equals(id)) {
                            target.reply = message.reply();
                            target.pendingReplyId = "";
                            found = true;
                            break;
                        }
                    }
                    if (!found) failure = new Failure(404, "missing_message");
                    changed();
                });
            } catch (Exception error) {
                main.post(() -> {
                    if (!same(target) || !id.equals(target.pendingReplyId)) return;
                    failure = Failure.from(error);
                    feedback = "reply-failed";
                    changed();
                });
            }
        });
    }

    private boolean canCompose() {
        return store != null && !store.retired && store.pendingReplyId.isEmpty() && store.data != null &&
                store.data.state.equals("unlocked") && !store.writing && same(store);
    }

    void prepareParent(Runnable continuation, Runnable cancelled) {
        if (closed) {
            cancelled.run();
            return;
        }
        readGate.invalidate();
        foreground = false;
        main.removeCallbacks(poll);
        loading = false;
        int requestGeneration = ++generation;
        String cookie = cookie();
        memory.worker.execute(() -> {
            try {
                Identity value = readIdentity(cookie);
                if (!cookie.equals(cookie())) throw new Failure(401, "sign_in_required");
                if (!value.signedIn() || !value.has("chat")) {
                    main.post(() -> {
                        if (!current(requestGeneration)) {
                            cancelled.run();
                            return;
                        }
                        clearPrivate();
                        identity = value;
                        phase = value.signedIn() ? "unavailable" : "sign-in";
                        failure = null;
                        changed();
                        continuation.run();
                    });
                    return;
                }
                Store target = memory.acquire(value, route.conversation);
                long startedGeneration = target.writeGeneration;
                boolean startedWriting = target.writing;
                JSONObject conversation = authorized(target, "GET", path(), null)
                        .getJSONObject("conversation");
                Conversation next = new Conversation(conversation, route.conversation);
                Policy nextPolicy = next.state.equals("locked") ?
                        Policy.parse(json("GET", "/api/ops/chat/policy", value, null, target)) :
                        null;
                verify(target);
                main.post(() -> {
                    if (!current(requestGeneration) || target.retired ||
                            !value.cookie.equals(cookie())) {
                        cancelled.run();
                        return;
                    }
                    if (startedWriting || target.writing ||
                            startedGeneration != target.writeGeneration) {
                        if (next.state.equals("unlocked") && target.data != null &&
                                target.data.state.equals("unlocked")) {
                            identity = value;
                            store = target;
                            target.observer = this;
                            phase = "ready";
                            failure = null;
                            changed();
                            continuation.run();
                            return;
                        }
                        cancelled.run();
                        return;
                    }
                    identity = value;
                    store = target;
                    target.observer = this;
                    receive(target, next);
                    target.policy = nextPolicy;
                    phase = "ready";
                    failure = null;
                    if (!next.state.equals("unlocked")) {
                        target.history = null;
                        target.restoreHistory = false;
                        target.historyAnchor = "";
                        search = Collections.emptyList();
                        products = null;
                    }
                    settle(target);
                    changed();
                    continuation.run();
                });
            } catch (Exception error) {
                main.post(() -> {
                    if (!current(requestGeneration)) {
                        cancelled.run();
                        return;
                    }
                    Failure fail = Failure.from(error);
                    if (fail.auth()) {
                        clearPrivate();
                        phase = "sign-in";
                        failure = null;
                        changed();
                        continuation.run();
                    } else {
                        failure = fail;
                        changed();
                        cancelled.run();
                    }
                });
            }
        });
    }

    void unlock() {
        final Store target = store;
        if (target == null || target.writing || target.data == null ||
                !target.data.state.equals("locked") || target.policy == null) return;
        String signature = Long.toString(target.policy.version);
        if (!signature.equals(target.unlockSignature)) {
            target.unlockSignature = signature;
            target.unlockId = UUID.randomUUID().toString();
        }
        JSONObject body = new JSONObject();
        try {
            body.put("action", "unlock")
                    .put("expectedPolicyVersion", target.policy.version)
                    .put("requestId", target.unlockId);
        } catch (JSONException ignored) {
            return;
        }
        target.writing = true;
        target.writeGeneration++;
        feedback = "unlocking";
        changed();
        memory.worker.execute(() -> {
            try {
                Conversation next = new Conversation(
                        authorized(target, "PUT", path(), body).getJSONObject("conversation"),
                        route.conversation
                );
                main.post(() -> {
                    if (target.retired) return;
                    target.writing = false;
                    receive(target, next);
                    target.unlockSignature = null;
                    target.unlockId = null;
                    feedback = "";
                    memory.changed(target);
                });
            } catch (Exception error) {
                main.post(() -> {
                    if (target.retired) return;
                    target.writing = false;
                    Failure fail = Failure.from(error);
                    if (fail.code.equals("policy_conflict")) {
                        target.policy = null;
                        target.unlockSignature = null;
                        target.unlockId = null;
                        if (same(target)) {
                            feedback = "policy-changed";
                            refresh();
                        }
                    } else if (same(target)) {
                        failure = fail;
                        if (fail.auth()) {
                            clearPrivate();
                            phase = "sign-in";
                        } else if (fail.code.equals("invalid_transition")) {
                            refresh();
                        }
                        changed();
                    }
                    memory.changed(target);
                });
            }
        });
    }

    void sendText() {
        if (!canCompose() || !validText(store.draft)) return;
        send("text", trim(store.draft), store.draft, null, null, store.reply, null);
    }

    void sendProduct(Product product) {
        if (!canCompose() || product == null) return;
        send("product", "", null, product, null, store.reply, null);
    }

    void sendAttachment() {
        if (!canCompose() || !identity.has("chatAttachments") || store.attachment == null ||
                !store.attachment.stage.equals("ready")) return;
        send("attachment", "", null, null, store.attachment, store.reply, null);
    }

    private void send(
            String kind,
            String text,
            String raw,
            Product product,
            AttachmentDraft draft,
            Reply reply,
            String selectedKey
    ) {
        final Store target = store;
        if (!canCompose()) return;
        String key = selectedKey != null ? selectedKey :
                kind + "|" + (kind.equals("text") ? text :
                        kind.equals("product") ? product.id + ":" + product.revision :
                                draft.id) + "|" + (reply == null ? "" : reply.id);
        Attempt existing = target.jobs.get(key);
        if (existing != null && !(existing.state.equals("failed") && existing.projection().retryable))
            return;
        Attempt job = existing;
        if (job == null) {
            if (target.jobs.size() >= 10) {
                feedback = "pending-limit";
                changed();
                return;
            }
            job = new Attempt(key, kind, text, raw, product, draft, reply);
            target.jobs.put(key, job);
        } else if (raw != null) {
            job.raw = raw;
        }
        job.state = "sending";
        job.failure = null;
        target.writing = true;
        target.writeGeneration++;
        target.history = null;
        target.restoreHistory = false;
        target.historyAnchor = "";
        historyGeneration++;
        generation++;
        loading = false;
        feedback = "";
        changed();
        final Attempt sending = job;
        memory.worker.execute(() -> {
            try {
                JSONObject response;
                if (sending.kind.equals("attachment")) {
                    verify(target);
                    response = new JSONObject(new String(
                            transfer(
                                    "POST",
                                    path() + "/attachments",
                                    target.actor,
                                    null,
                                    target,
                                    sending.attachment,
                                    sending.id,
                                    sending.reply,
                                    10 * 1024 * 1024
                            ).bytes,
                            StandardCharsets.UTF_8
                    ));
                    if (!Boolean.TRUE.equals(response.opt("ok")))
                        throw new JSONException("Invalid upload result");
                    verify(target);
                } else {
                    JSONObject body = new JSONObject()
                            .put("action", sending.kind.equals("text") ? "send" : "send-product")
                            .put("requestId", sending.id);
                    if (sending.kind.equals("text")) body.put("text", sending.text);
                    else body.put("publicationId", sending.product.id)
                            .put("publicationRevision", sending.product.revision);
                    if (sending.reply != null) body.put("replyToMessageId", sending.reply.id);
                    response = authorized(target, "PUT", path(), body);
                }
                Conversation next = new Conversation(
                        response.getJSONObject("conversation"),
                        route.conversation
                );
                JSONObject receipt = response.getJSONObject("receipt");
                String messageId = string(receipt.get("messageId"));
                integer(receipt.get("at"));
                if (!next.state.equals("unlocked") || !messageId(messageId))
                    throw new Failure(0, "send_receipt_unconfirmed");
                main.post(() -> {
                    if (target.retired) return;
                    target.writing = false;
                    sending.state = "confirmed";
                    receive(target, next);
                    settle(target);
                    memory.changed(target);
                });
            } catch (Exception error) {
                main.post(() -> {
                    if (target.retired) return;
                    target.writing = false;
                    sending.state = "failed";
                    sending.failure = Failure.from(error);
                    if (sending.failure.auth() && same(target)) {
                        clearPrivate();
                        phase = "sign-in";
                        changed();
                    } else {
                        memory.changed(target);
                    }
                });
            }
        });
    }

    private void settle(Store target) {
        Iterator<Attempt> iterator = target.jobs.values().iterator();
        while (iterator.hasNext()) {
            Attempt pending = iterator.next();
            if (!pending.state.equals("confirmed")) continue;
            boolean replySame = pending.reply == null ? target.reply == null :
                    target.reply != null && pending.reply.id.equals(target.reply.id);
            boolean draftText = pending.kind.equals("text") && pending.raw != null &&
                    pending.raw.equals(target.draft);
            boolean draftAttachment = pending.kind.equals("attachment") && target.attachment != null &&
                    pending.attachment.id.equals(target.attachment.id);
            if (draftText && replySame) target.draft = "";
            if (draftAttachment) target.attachment = null;
            if (replySame && (draftText || draftAttachment || pending.kind.equals("product")))
                target.reply = null;
            iterator.remove();
        }
        collect(target);
    }

    void retrySend(String key) {
        Attempt pending = store == null ? null : store.jobs.get(key);
        if (pending != null && pending.projection().retryable)
            send(pending.kind, pending.text, pending.raw, pending.product, pending.attachment,
                    pending.reply, key);
    }

    void dismissSend(String key) {
        if (store == null || store.writing) return;
        Attempt removed = store.jobs.remove(key);
        if (removed != null && removed.attachment != null && store.attachment != null &&
                removed.attachment.id.equals(store.attachment.id)) store.attachment = null;
        collect(store);
        changed();
    }

    void history(String direction, String cursor) {
        if (store == null || store.writing || !snapshot().unlocked() ||
                !identity.has("chatHistory") ||
                !Arrays.asList("before", "after", "around").contains(direction) ||
                !messageId(cursor)) return;
        readGate.invalidate();
        final Store target = store;
        int requestGeneration = ++historyGeneration;
        historyLoading = true;
        historyFailure = null;
        changed();
        memory.worker.execute(() -> {
            try {
                MessagePage page = new MessagePage(authorized(
                        target,
                        "GET",
                        path() + "/messages?limit=25&" + direction + "=" + cursor,
                        null
                ));
                main.post(() -> {
                    if (!same(target) || requestGeneration != historyGeneration) return;
                    historyLoading = false;
                    if (page.messages.isEmpty()) {
                        feedback = "no-more-messages";
                        changed();
                        return;
                    }
                    mergeReceipts(target, page.messages);
                    target.history = page;
                    target.restoreHistory = false;
                    target.historyDirection = direction;
                    target.historyCursor = cursor;
                    target.historyAnchor = direction.equals("around") ? cursor :
                            page.messages.get(direction.equals("before") ?
                                    page.messages.size() - 1 : 0).id;
                    changed();
                });
            } catch (Exception error) {
                main.post(() -> {
                    if (!same(target) || requestGeneration != historyGeneration) return;
                    historyLoading = false;
                    historyFailure = Failure.from(error);
                    changed();
                });
            }
        });
    }

    void latest() {
        if (store == null) return;
        readGate.invalidate();
        historyGeneration++;
        historyLoading = false;
        historyFailure = null;
        store.history = null;
        store.restoreHistory = false;
        store.historyAnchor = "";
        changed();
    }

    void search(String query, boolean loadMore) {
        if (store == null || store.writing || !snapshot().unlocked() ||
                !identity.has("chatHistory") || query == null) return;
        final Store target = store;
        String normalized = trim(query);
        if (normalized.isEmpty() || normalized.length() > 100 || normalized.indexOf(0) >= 0 ||
                loadMore && (searchBefore == null || !normalized.equals(searchQuery))) return;
        int requestGeneration = ++searchGeneration;
        String cursor = loadMore ? searchBefore : null;
        searchQuery = normalized;
        target.historyQuery = normalized;
        searchLoading = true;
        searchFailure = null;
        if (!loadMore) {
            search = Collections.emptyList();
            searchBefore = null;
        }
        changed();
        memory.worker.execute(() -> {
            try {
                MessagePage page = new MessagePage(authorized(
                        target,
                        "GET",
                        path() + "/messages?limit=25&q=" + Uri.encode(normalized) +
                                (cursor == null ? "" : "&before=" + cursor),
                        null
                ));
                for (Message message : page.messages) if (!message.reportable())
                    throw new JSONException("Non-text search hit");
                if (cursor != null && cursor.equals(page.before))
                    throw new JSONException("Repeated search cursor");
                main.post(() -> {
                    if (!same(target) || requestGeneration != searchGeneration) return;
                    searchLoading = false;
                    mergeReceipts(target, page.messages);
                    List<Message> merged = new ArrayList<>();
                    if (loadMore) merged.addAll(search);
                    Set<String> ids = new HashSet<>();
                    for (Message message : merged) ids.add(message.id);
                    for (Message message : page.messages)
                        if (ids.add(message.id)) merged.add(message);
                    search = immutable(merged);
                    searchBefore = page.before;
                    changed();
                });
            } catch (Exception error) {
                main.post(() -> {
                    if (!same(target) || requestGeneration != searchGeneration) return;
                    searchLoading = false;
                    searchFailure = Failure.from(error);
                    changed();
                });
            }
        });
    }

    void products(String shopId, String query, boolean loadMore) {
        if (!canCompose() || query == null || query.length() > 200 || query.indexOf(0) >= 0 ||
                shopId != null && !shopId.isEmpty() && !shopId(shopId)) return;
        final Store target = store;
        final String requestedShop = shopId == null ? "" : shopId;
        final String cursor = loadMore && products != null ? products.before : null;
        if (loadMore && cursor == null) return;
        int requestGeneration = ++productsGeneration;
        productsLoading = true;
        productsFailure = null;
        String url = path() + "/products?limit=20" +
                (requestedShop.isEmpty() ? "" : "&shopId=" + requestedShop) +
                (trim(query).isEmpty() ? "" : "&q=" + Uri.encode(trim(query))) +
                (cursor == null ? "" : "&before=" + cursor);
        if (!loadMore) products = null;
        changed();
        memory.worker.execute(() -> {
            try {
                JSONObject response = authorized(target, "GET", url, null);
                Products page = new Products(response);
                if (!requestedShop.isEmpty() && !requestedShop.equals(page.shopId) ||
                        cursor != null && cursor.equals(page.before))
                    throw new JSONException("Invalid product page scope");
                main.post(() -> {
                    if (!same(target) || requestGeneration != productsGeneration) return;
                    try {
                        if (loadMore && products != null) {
                            JSONArray merged = new JSONArray();
                            Set<String> ids = new HashSet<>();
                            JSONArray incoming = response.getJSONArray("items");
                            for (Product product : products.items) {
                                ids.add(product.id);
                                merged.put(productJSON(product));
                            }
                            for (int index = 0; index < incoming.length(); index++) {
                                if (ids.add(incoming.getJSONObject(index).getString("id")))
                                    merged.put(incoming.getJSONObject(index));
                            }
                            response.put("items", merged);
                            products = parseCombinedProducts(response);
                        } else {
                            products = page;
                        }
                    } catch (JSONException invalidProduct) {
                        productsFailure = new Failure(0, "invalid_chat_product_query");
                    }
                    productsLoading = false;
                    changed();
                });
            } catch (Exception error) {
                main.post(() -> {
                    if (!same(target) || requestGeneration != productsGeneration) return;
                    productsLoading = false;
                    productsFailure = Failure.from(error);
                    changed();
                });
            }
        });
    }

    private Products parseCombinedProducts(JSONObject response) throws JSONException {
        return new Products(response, true);
    }

    private static JSONObject productJSON(Product product) throws JSONException {
        JSONObject result = new JSONObject()
                .put("id", product.id)
                .put("shopId", product.shopId)
                .put("revision", product.revision)
                .put("title", product.title)
                .put("price", product.price)
                .put("currency", product.currency)
                .put("orderMode", product.orderMode)
                .put("unit", product.unit);
        if (!product.translatedTitle.isEmpty()) result.put("translation", new JSONObject()
                .put("revision", product.revision)
                .put("sourceLang", product.sourceLang)
                .put("title", product.translatedTitle));
        return result;
    }

    void setPreferences(Boolean muted, Boolean bilingual, boolean clearBilingual) {
        if (store == null || !snapshot().unlocked() || preferenceSaving || preferenceNeedsLatest)
            return;
        try {
            JSONObject changes = new JSONObject();
            if (muted != null) changes.put("muted", muted);
            if (bilingual != null || clearBilingual)
                changes.put("bilingual", clearBilingual ? JSONObject.NULL : bilingual);
            if (changes.length() == 0) return;
            JSONObject body = new JSONObject()
                    .put("action", "set-preferences")
                    .put("expectedRevision", store.data.preferences.revision)
                    .put("changes", changes);
            savePreferences(body);
        } catch (JSONException ignored) {
            // The scalar patch is statically constructed.
        }
    }

    private void savePreferences(JSONObject body) {
        if (store == null || preferenceSaving) return;
        final Store target = store;
        preferenceSaving = true;
        preferenceFailure = null;
        preferenceRetry = null;
        changed();
        memory.worker.execute(() -> {
            try {
                Conversation next = new Conversation(
                        authorized(target, "PUT", path(), body).getJSONObject("conversation"),
                        route.conversation
                );
                main.post(() -> {
                    if (!same(target)) return;
                    receive(target, next);
                    preferenceSaving = false;
                    feedback = "preferences-saved";
                    changed();
                });
            } catch (Exception error) {
                Failure fail = Failure.from(error);
                if (fail.code.equals("chat_preferences_conflict")) {
                    try {
                        Conversation latest = new Conversation(
                                authorized(target, "GET", path(), null).getJSONObject("conversation"),
                                route.conversation
                        );
                        main.post(() -> {
                            if (!same(target)) return;
                            receive(target, latest);
                            preferenceSaving = false;
                            preferenceNeedsLatest = false;
                            preferenceFailure = fail;
                            feedback = "preferences-conflict";
                            changed();
                        });
                    } catch (Exception reloadError) {
                        main.post(() -> {
                            if (!same(target)) return;
                            preferenceSaving = false;
                            preferenceNeedsLatest = true;
                            preferenceFailure = Failure.from(reloadError);
                            changed();
                        });
                    }
                    return;
                }
                main.post(() -> {
                    if (!same(target)) return;
                    preferenceSaving = false;
                    preferenceFailure = fail;
                    preferenceRetry = body;
                    changed();
                });
            }
        });
    }

    void retryPreferences() {
        if (preferenceSaving || store == null) return;
        if (!preferenceNeedsLatest) {
            if (preferenceRetry != null) savePreferences(preferenceRetry);
            return;
        }
        final Store target = store;
        preferenceSaving = true;
        changed();
        memory.worker.execute(() -> {
            try {
                Conversation latest = new Conversation(
                        authorized(target, "GET", path(), null).getJSONObject("conversation"),
                        route.conversation
                );
                main.post(() -> {
                    if (!same(target)) return;
                    receive(target, latest);
                    preferenceSaving = false;
                    preferenceNeedsLatest = false;
                    feedback = "preferences-conflict";
                    changed();
                });
            } catch (Exception error) {
                main.post(() -> {
                    if (!same(target)) return;
                    preferenceSaving = false;
                    preferenceFailure = Failure.from(error);
                    changed();
                });
            }
        });
    }

    void visibleIncoming(String messageId, boolean stageVisible, boolean contentObscured) {
        obscured = contentObscured;
        final Store target = store;
        long gateGeneration = readGate.update(
                messageId,
                stageVisible && !contentObscured && active && foreground && !closed
        );
        if (!stageVisible || contentObscured || !active || !foreground || target == null ||
                target.history != null || readBusy || target.data == null ||
                !target.data.state.equals("unlocked") || target.data.unreadCount == 0) return;
        Message newest = null;
        for (Message message : target.data.messages) if (!message.own) newest = message;
        if (newest == null || !newest.id.equals(messageId) || messageId.equals(lastRead) ||
                messageId.equals(failedRead) && System.currentTimeMillis() < retryReadAt) return;
        final long writeGeneration = target.writeGeneration;
        readBusy = true;
        memory.worker.execute(() -> {
            try {
                verify(target);
                BooleanSupplier permission =
                        () -> mayMarkRead(target, messageId, gateGeneration);
                requireReadPermission(permission);
                JSONObject body = new JSONObject()
                        .put("action", "mark-read")
                        .put("throughMessageId", messageId);
                Binary response = transfer(
                        "PUT",
                        path(),
                        target.actor,
                        body,
                        target,
                        null,
                        null,
                        null,
                        4 * 1024 * 1024,
                        permission
                );
                if (!response.mime.equals("application/json"))
                    throw new IOException("Invalid JSON content type");
                JSONObject value = new JSONObject(new String(response.bytes, StandardCharsets.UTF_8));
                if (!Boolean.TRUE.equals(value.opt("ok")))
                    throw new JSONException("Invalid read response");
                Conversation next = new Conversation(
                        value.getJSONObject("conversation"),
                        route.conversation
                );
                verify(target);
                main.post(() -> {
                    readBusy = false;
                    if (!same(target)) return;
                    lastRead = messageId;
                    if (!target.writing && target.writeGeneration == writeGeneration)
                        receive(target, next);
                    changed();
                });
            } catch (ReadCancelled cancelled) {
                main.post(() -> readBusy = false);
            } catch (Exception error) {
                main.post(() -> {
                    readBusy = false;
                    failedRead = messageId;
                    retryReadAt = System.currentTimeMillis() + 2500;
                });
            }
        });
    }

    static void requireReadPermission(BooleanSupplier current) throws ReadCancelled {
        if (current != null && !current.getAsBoolean()) throw new ReadCancelled();
    }

    private boolean mayMarkRead(Store target, String messageId, long gateGeneration) {
        if (!readGate.current(gateGeneration, messageId) || !same(target) || !foreground ||
                obscured || target.history != null || target.restoreHistory || target.data == null ||
                !target.data.state.equals("unlocked") || target.data.unreadCount == 0) return false;
        Message latest = null;
        for (Message message : target.data.messages) if (!message.own) latest = message;
        return latest != null && latest.id.equals(messageId);
    }

    void requestReturn(String action, JSONObject value) {
        if (closed || !active || !Arrays.asList(
                "back",
                "sign-in",
                "refresh",
                "refresh-background",
                "open-product",
                "open-shop",
                "open-quotes",
                "open-friend-scanner",
                "report"
        ).contains(action)) return;
        try {
            JSONObject detail = stateDetail().put("action", action);
            if (action.equals("open-product")) {
                String target = string(value.get("id"));
                if (!snapshot().unlocked() || !postId(target)) return;
                detail.put("id", target);
            }
            if (action.equals("open-shop")) {
                String target = string(value.get("id"));
                if (!snapshot().unlocked() || !shopId(target) ||
                        store.data.peer == null || store.data.peer.shop == null ||
                        !store.data.peer.shop.id.equals(target)) return;
                detail.put("id", target);
            }
            if (action.equals("open-quotes") && (!snapshot().unlocked() || !identity.has("quotes")))
                return;
            if (action.equals("open-friend-scanner") && (!snapshot().unlocked() ||
                    !identity.has("chatFriends"))) return;
            if (action.equals("report")) {
                if (identity == null || !identity.has("reports")) return;
                JSONArray ids = value == null ? new JSONArray() : value.optJSONArray("messageIds");
                if (ids == null) ids = new JSONArray();
                if (ids.length() > 1) return;
                if (ids.length() == 1) {
                    Message target = findMessage(string(ids.get(0)));
                    if (target == null || target.own || !target.reportable() ||
                            store.history != null) return;
                }
                detail.put("messageIds", ids);
            }
            publishState();
            listener.returned(detail);
        } catch (JSONException | NullPointerException ignored) {
            // Malformed or incomplete return payloads are ignored.
        }
    }

    void stageAttachment(Uri source, String name, String mime, long reportedSize) {
        if (source == null || !canCompose() || !identity.has("chatAttachments")) return;
        final Store target = store;
        final String draftId = UUID.randomUUID().toString();
        final String safeName;
        try {
            safeName = Attachment.uploadName(name, mime);
            new Attachment(safeName, mime, reportedSize == -1 ? 1 : reportedSize);
        } catch (JSONException | NullPointerException ignored) {
            failure = new Failure(400, "invalid_chat_attachment");
            changed();
            return;
        }
        target.attachment = new AttachmentDraft(
                draftId,
                safeName,
                mime,
                reportedSize,
                null,
                "reading",
                null
        );
        changed();
        memory.worker.execute(() -> {
            File file = null;
            try {
                verify(target);
                File candidate = temporary(target);
                file = candidate;
                try (InputStream input = context.getContentResolver().openInputStream(source);
                     OutputStream output = new FileOutputStream(candidate)) {
                    if (input == null) throw new IOException("Missing attachment");
                    copy(input, output, 10 * 1024 * 1024, target);
                    output.flush();
                }
                long copied = candidate.length();
                if (copied < 1 || copied > 10 * 1024 * 1024 ||
                        reportedSize != -1 && copied != reportedSize)
                    throw new Failure(400, "invalid_chat_attachment");
                verify(target);
                long finalCopied = copied;
                File staged = candidate;
                file = null;
                main.post(() -> {
                    target.workingFiles.remove(staged);
                    if (target.retired || target.attachment == null ||
                            !target.attachment.id.equals(draftId)) {
                        staged.delete();
                        target.files.remove(staged);
                        return;
                    }
                    target.attachment = new AttachmentDraft(
                            draftId,
                            safeName,
                            mime,
                            finalCopied,
                            staged,
                            "ready",
                            null
                    );
                    collect(target);
                    memory.changed(target);
                });
            } catch (Exception error) {
                if (file != null) {
                    file.delete();
                    target.files.remove(file);
                    target.workingFiles.remove(file);
                }
                Failure fail = Failure.from(error);
                main.post(() -> {
                    if (!target.retired && target.attachment != null &&
                            target.attachment.id.equals(draftId)) {
                        target.attachment = new AttachmentDraft(
                                draftId,
                                safeName,
                                mime,
                                reportedSize,
                                null,
                                "failed",
                                fail
                        );
                        memory.changed(target);
                    }
                });
            }
        });
    }

    void removeAttachment() {
        if (store == null || store.writing) return;
        store.attachment = null;
        collect(store);
        changed();
    }

    private File temporary(Store target) throws IOException {
        synchronized (memory) {
            if (memory.closed || target.retired) throw new Failure(401, "sign_in_required");
            File file = File.createTempFile("no1-thread-", ".private", context.getCacheDir());
            target.files.add(file);
            target.workingFiles.add(file);
            return file;
        }
    }

    private static void collect(Store target) {
        Set<File> active = new HashSet<>(target.downloads.values());
        active.addAll(target.workingFiles);
        if (target.attachment != null && target.attachment.file != null) active.add(target.attachment.file);
        for (Attempt job : target.jobs.values())
            if (job.attachment != null && job.attachment.file != null) active.add(job.attachment.file);
        for (File file : new ArrayList<>(target.files)) {
            if (!active.contains(file)) {
                file.delete();
                target.files.remove(file);
            }
        }
    }

    private boolean validAttachmentMessage(Message message) {
        return store != null && snapshot().unlocked() && identity.has("chatAttachments") &&
                message != null && message.attachment != null && findMessage(message.id) != null;
    }

    private String attachmentPath(Message message) {
        return path() + "/attachments/" + message.id;
    }

    Object imageScope() {
        Store target = store;
        return target == null || !same(target) || target.data == null ||
                !target.data.state.equals("unlocked") || identity == null ||
                !identity.has("chatAttachments") ? null : target;
    }

    static boolean sameImageAttachment(Attachment observed, Attachment rendered) {
        return observed != null && rendered != null && observed.image() &&
                observed.name.equals(rendered.name) && observed.mime.equals(rendered.mime) &&
                observed.size == rendered.size;
    }

    boolean currentImage(Object scope, Message message) {
        if (scope == null || scope != imageScope() || message == null) return false;
        Message observed = findMessage(message.id);
        return observed != null && sameImageAttachment(message.attachment, observed.attachment);
    }

    private void cancelImageReads() {
        imageGeneration++;
        for (HttpURLConnection connection : imageConnections) connection.disconnect();
        imageConnections.clear();
    }

    void readImageBytes(Object scope, Message message, ImageCallback callback) {
        if (closed || !foreground || !currentImage(scope, message)) {
            callback.complete(null, new Failure(409, "invalid_transition"));
            return;
        }
        final Store target = store;
        final int requestGeneration = imageGeneration;
        imageReads.execute(() -> {
            byte[] bytes = null;
            try {
                BooleanSupplier current = () -> !closed && foreground &&
                        requestGeneration == imageGeneration && currentImage(target, message);
                requireReadPermission(current);
                verify(target);
                requireReadPermission(current);
                Binary response = transfer(
                        "GET",
                        attachmentPath(message),
                        target.actor,
                        null,
                        target,
                        null,
                        null,
                        null,
                        10 * 1024 * 1024,
                        current,
                        imageConnections
                );
                bytes = response.bytes;
                validateAttachmentResponse(response, message.attachment);
                verify(target);
                requireReadPermission(current);
                byte[] result = bytes;
                main.post(() -> {
                    if (closed || !foreground || requestGeneration != imageGeneration ||
                            !currentImage(target, message)) {
                        Arrays.fill(result, (byte) 0);
                        return;
                    }
                    callback.complete(result, null);
                });
            } catch (Exception error) {
                if (bytes != null) Arrays.fill(bytes, (byte) 0);
                main.post(() -> {
                    if (!closed && foreground && requestGeneration == imageGeneration &&
                            currentImage(target, message))
                        callback.complete(null, Failure.from(error));
                });
            }
        });
    }

    void readAttachment(Message message, AttachmentCallback callback) {
        if (!validAttachmentMessage(message)) {
            callback.complete(null, new Failure(409, "invalid_transition"));
            return;
        }
        final Store target = store;
        memory.worker.execute(() -> {
            File file = null;
            try {
                verify(target);
                File cached;
                synchronized (target.downloads) {
                    cached = target.downloads.get(message.id);
                }
                if (cached == null || !cached.isFile()) {
                    Binary value = transfer(
                            "GET",
                            attachmentPath(message),
                            target.actor,
                            null,
                            target,
                            null,
                            null,
                            null,
                            10 * 1024 * 1024
                    );
                    validateAttachmentResponse(value, message.attachment);
                    file = temporary(target);
                    try (OutputStream output = new FileOutputStream(file)) {
                        output.write(value.bytes);
                    }
                    verify(target);
                } else {
                    file = cached;
                }
                File result = file;
                main.post(() -> {
                    target.workingFiles.remove(result);
                    if (target.retired) {
                        result.delete();
                        target.files.remove(result);
                        return;
                    }
                    synchronized (target.downloads) {
                        target.downloads.put(message.id, result);
                        while (target.downloads.size() > 4) {
                            String eldest = target.downloads.keySet().iterator().next();
                            target.downloads.remove(eldest);
                        }
                    }
                    collect(target);
                    if (same(target)) callback.complete(result, null);
                });
            } catch (Exception error) {
                if (file != null) {
                    file.delete();
                    target.files.remove(file);
                    target.workingFiles.remove(file);
                }
                Failure fail = Failure.from(error);
                main.post(() -> {
                    if (same(target)) callback.complete(null, fail);
                });
            }
        });
    }

    void prepareAttachment(Message message, TicketCallback callback) {
        if (!validAttachmentMessage(message)) {
            callback.complete(null, new Failure(409, "invalid_transition"));
            return;
        }
        final Store target = store;
        memory.worker.execute(() -> {
            try {
                verify(target);
                Binary value = transfer(
                        "HEAD",
                        attachmentPath(message),
                        target.actor,
                        null,
                        target,
                        null,
                        null,
                        null,
                        10 * 1024 * 1024
                );
                validateAttachmentResponse(value, message.attachment);
                verify(target);
                SaveTicket ticket = new SaveTicket(target, message);
                main.post(() -> {
                    if (!same(target)) return;
                    tickets.put(ticket.id, ticket);
                    callback.complete(ticket, null);
                });
            } catch (Exception error) {
                Failure fail = Failure.from(error);
                main.post(() -> {
                    if (same(target)) callback.complete(null, fail);
                });
            }
        });
    }

    void saveAttachment(String ticketId, Uri destination, SaveCallback callback) {
        final SaveTicket ticket = tickets.remove(ticketId);
        if (destination == null) {
            callback.complete("cancelled", null);
            return;
        }
        if (ticket == null || !same(ticket.store) || !"content".equals(destination.getScheme())) {
            callback.complete("unavailable", new Failure(401, "sign_in_required"));
            return;
        }
        final Store target = ticket.store;
        memory.worker.execute(() -> {
            try {
                verify(target);
                Binary value = transfer(
                        "GET",
                        attachmentPath(ticket.message),
                        target.actor,
                        null,
                        target,
                        null,
                        null,
                        null,
                        10 * 1024 * 1024
                );
                validateAttachmentResponse(value, ticket.message.attachment);
                verify(target);
                requireReadPermission(() -> same(target) && foreground);
                try (OutputStream output = context.getContentResolver().openOutputStream(destination, "wt")) {
                    if (output == null) throw new IOException("Missing document destination");
                    copy(
                            new ByteArrayInputStream(value.bytes),
                            output,
                            10 * 1024 * 1024,
                            target,
                            () -> same(target) && foreground
                    );
                    output.flush();
                }
                requireReadPermission(() -> same(target) && foreground);
                main.post(() -> {
                    if (!closed) callback.complete("saved", null);
                });
            } catch (Exception error) {
                discardDestination(destination);
                Failure fail = Failure.from(error);
                main.post(() -> {
                    if (!closed) callback.complete("failed", fail);
                });
            }
        });
    }

    private void discardDestination(Uri destination) {
        try {
            DocumentsContract.deleteDocument(
                    context.getContentResolver(),
                    destination
            );
        } catch (IOException | RuntimeException ignored) {
            // Removing a partial destination is best effort.
        }
    }

    private static void validateAttachmentResponse(Binary value, Attachment expected) throws IOException {
        if (!expected.mime.equals(value.mime) || value.length != expected.size ||
                !value.disposition.startsWith("attachment;") ||
                value.bytes.length != 0 && value.bytes.length != expected.size)
            throw new IOException("Invalid attachment response");
    }

    private JSONObject json(String method, String target, Identity expected, JSONObject body, Store store)
            throws Exception {
        Binary value = transfer(method, target, expected, body, store, null, null, null, 4 * 1024 * 1024);
        if (!value.mime.equals("application/json")) throw new IOException("Invalid JSON content type");
        JSONObject result = new JSONObject(new String(value.bytes, StandardCharsets.UTF_8));
        if (!Boolean.TRUE.equals(result.opt("ok"))) throw new JSONException("Invalid response");
        return result;
    }

    private Binary transfer(
            String method,
            String target,
            Identity expected,
            JSONObject body,
            Store store,
            AttachmentDraft attachment,
            String requestId,
            Reply reply,
            int maximum
    ) throws Exception {
        return transfer(
                method,
                target,
                expected,
                body,
                store,
                attachment,
                requestId,
                reply,
                maximum,
                null
        );
    }

    private Binary transfer(
            String method,
            String target,
            Identity expected,
            JSONObject body,
            Store store,
            AttachmentDraft attachment,
            String requestId,
            Reply reply,
            int maximum,
            BooleanSupplier permission
    ) throws Exception {
        return transfer(
                method,
                target,
                expected,
                body,
                store,
                attachment,
                requestId,
                reply,
                maximum,
                permission,
                null
        );
    }

    private Binary transfer(
            String method,
            String target,
            Identity expected,
            JSONObject body,
            Store store,
            AttachmentDraft attachment,
            String requestId,
            Reply reply,
            int maximum,
            BooleanSupplier permission,
            Set<HttpURLConnection> registry
    ) throws Exception {
        requireReadPermission(permission);
        if (memory.closed || store != null && store.retired || !expected.cookie.equals(cookie()))
            throw scopeLost(store);
        URL url = new URL(base() + target);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        if (store != null) store.connections.add(connection);
        if (registry != null) registry.add(connection);
        try {
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(attachment == null ? 12000 : 25000);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setRequestProperty("Accept", attachment == null ? "*/*" : "application/json");
            if (!expected.cookie.isEmpty()) connection.setRequestProperty("Cookie", expected.cookie);
            if (expected.signedIn()) {
                connection.setRequestProperty("X-No1-Account", expected.account);
                connection.setRequestProperty("X-No1-Session", expected.session);
            }
            if (body != null || attachment != null) {
                connection.setRequestProperty("Origin", base());
                connection.setDoOutput(true);
                if (attachment == null) {
                    byte[] text = body.toString().getBytes(StandardCharsets.UTF_8);
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setFixedLengthStreamingMode(text.length);
                    requireReadPermission(permission);
                    try (OutputStream output = connection.getOutputStream()) {
                        if (!expected.cookie.equals(cookie())) throw scopeLost(store);
                        requireReadPermission(permission);
                        output.write(text);
                    }
                } else {
                    if (attachment.file == null || !attachment.file.isFile() ||
                            attachment.file.length() != attachment.size)
                        throw new Failure(400, "invalid_chat_attachment");
                    connection.setRequestProperty("Content-Type", attachment.mime);
                    connection.setRequestProperty("X-No1-Request-Id", requestId);
                    connection.setRequestProperty("X-No1-File-Name", Uri.encode(attachment.name));
                    if (reply != null) connection.setRequestProperty("X-No1-Reply-To", reply.id);
                    connection.setFixedLengthStreamingMode(attachment.size);
                    try (InputStream input = new FileInputStream(attachment.file);
                         OutputStream output = connection.getOutputStream()) {
                        copy(input, output, 10 * 1024 * 1024, store);
                    }
                }
            }
            if (registry != null) requireReadPermission(permission);
            int status = connection.getResponseCode();
            if (memory.closed || store != null && store.retired || !expected.cookie.equals(cookie()))
                throw scopeLost(store);
            if (status != 200) {
                String code = "request_failed";
                try (InputStream error = connection.getErrorStream()) {
                    if (error != null) code = new JSONObject(
                            new String(read(error, 4096, store), StandardCharsets.UTF_8)
                    ).optString("code", "request_failed");
                } catch (Failure lost) {
                    throw lost;
                } catch (JSONException | IOException ignored) {
                    // A non-JSON or unreadable error body keeps the generic code.
                }
                if (status == 401) invalidateAuthentication(store);
                throw new Failure(status, code);
            }
            if (!url.equals(connection.getURL()))
                throw new IOException("Unexpected response URL");
            String mime = connection.getContentType();
            mime = mime == null ? "" : mime.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
            long length = connection.getContentLengthLong();
            String disposition = connection.getHeaderField("Content-Disposition");
            byte[] bytes;
            if (method.equals("HEAD")) {
                bytes = new byte[0];
            } else {
                try (InputStream input = connection.getInputStream()) {
                    if (registry == null) {
                        bytes = read(input, maximum, store);
                    } else {
                        ByteArrayOutputStream output = new ByteArrayOutputStream();
                        copy(input, output, maximum, store, permission);
                        bytes = output.toByteArray();
                    }
                }
            }
            if (memory.closed || store != null && store.retired || !expected.cookie.equals(cookie()))
                throw scopeLost(store);
            return new Binary(bytes, mime, disposition == null ? "" : disposition, length);
        } finally {
            if (store != null) store.connections.remove(connection);
            if (registry != null) registry.remove(connection);
            connection.disconnect();
        }
    }

    private byte[] read(InputStream input, int maximum, Store store) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        copy(input, output, maximum, store);
        return output.toByteArray();
    }

    private void copy(InputStream input, OutputStream output, int maximum, Store store)
            throws IOException {
        copy(input, output, maximum, store, null);
    }

    private void copy(
            InputStream input,
            OutputStream output,
            int maximum,
            Store store,
            BooleanSupplier permission
    ) throws IOException {
        byte[] buffer = new byte[8192];
        int copied = 0;
        while (true) {
            int read = input.read(buffer);
            if (read == -1) return;
            if (memory.closed || Thread.currentThread().isInterrupted() ||
                    store != null && (store.retired || !store.actor.cookie.equals(cookie())))
                throw scopeLost(store);
            requireReadPermission(permission);
            if (copied > maximum - read) throw new IOException("Response too large");
            output.write(buffer, 0, read);
            copied += read;
        }
    }

    static final class SaveTicket {
        final String id = UUID.randomUUID().toString();
        final String name;
        final String mime;
        final long size;
        private final Store store;
        private final Message message;

        SaveTicket(Store store, Message message) {
            this.store = store;
            this.message = message;
            name = message.attachment.name;
            mime = message.attachment.mime;
            size = message.attachment.size;
        }
    }
    private static final class Attempt {
        final String key;
        final String id;
        final String kind;
        final String text;
        final Product product;
        final AttachmentDraft attachment;
        final Reply reply;
        String state = "sending";
        String raw;
        Failure failure;

        Attempt(
                String key,
                String kind,
                String text,
                String raw,
                Product product,
                AttachmentDraft attachment,
                Reply reply
        ) {
            this.key = key;
            id = UUID.randomUUID().toString();
            this.kind = kind;
            this.text = text;
            this.raw = raw;
            this.product = product;
            this.attachment = attachment;
            this.reply = reply;
        }

        SendJob projection() {
            return new SendJob(
                    key,
                    id,
                    kind,
                    state,
                    text,
                    product,
                    attachment,
                    reply,
                    failure
            );
        }
    }


    interface SaveCallback { void complete(String state, Failure failure); }
    interface TicketCallback { void complete(SaveTicket ticket, Failure failure); }
}
