package com.evrilio.preview;
import android.net.Uri;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

final class NativeAuthScreen extends FrameLayout implements NativePrimaryPanel {
    final NativeAuthRoute route;
    private final Uri origin;
    private final ExecutorService login = Executors.newSingleThreadExecutor();
    private final Set<HttpURLConnection> reading = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private final Memory memory;
    private double offset;
    private String focus = "";
    private NativeAuthData.State restore;
    private Map<String, EditText> inputs = new LinkedHashMap<>();
    private volatile boolean closed;
    private volatile boolean foreground = true;
    private volatile int generation;
    private volatile boolean returning;
    private volatile NativeContactScreen.Identity actor;
    private boolean identityReady;
    private boolean busy;

    private void submit() {
        // Submit runs only for a ready identity with no account yet, on the acceptance view, with
        // no unconfirmed earlier attempt and nothing in flight. This also blocks double taps while
        // busy.
        if (closed || returning || busy || !identityReady || memory.uncertain || !memory.view.equals("acceptance") || actor == null || !actor.account.isEmpty()) return;
        String subject = NativeContactRules.trim(read("account"));
        String token = read("access-code");
        if (!NativeAuthData.validAccount(subject)) { error("account", copy("请输入有效账号编号。", "Enter a valid account ID.")); return; }
        if (!NativeAuthData.validAccessCode(token)) { error("access-code", copy("请输入访问码。", "Enter an access code.")); return; }
        NativeContactScreen.Identity expected = actor;
        NativeAuthData.Referral referral = memory.referral;
        String cookie = expected.cookie;
        // The generation, cookie and actor are captured here. If any of them differs when the
        // result comes back, the result is discarded instead of applied.
        int revision = generation;
        // The receipt from an earlier attempt is cleared before a new one starts, so it cannot
        // outlive a different login.
        memory.referralReceipt = null;
        busy = true;
        hideKeyboard();
        notice(copy("正在登录…", "Signing in…"));
        draw();
        login.execute(() -> {
            Reply reply = null;
            Failure failure = null;
            boolean uncertain = false;
            JSONObject receipt = null;
            try {
                if (closed || !foreground || !cookie.equals(cookie())) throw new Failure(401, "session_changed");
                Reply current = request(cookie, null);
                // The session is re-read before credentials are posted. Posting only happens while
                // the server still reports the same anonymous identity.
                if (!expected.same(NativeContactScreen.Identity.parse(current.json, cookie))) throw new Failure(401, "session_changed");
                JSONObject body = new JSONObject().put("realm", "customer").put("subject", subject).put("token", token);
                if (referral != null) body.put("shopReferral", referral.json());
                reply = request(cookie, body);
                NativeAuthData.loginIdentity(reply.json, subject, reply.cookie);
                receipt = NativeAuthData.referralReceipt(reply.json, referral);
            } catch (Failure e) {
                failure = e;
            } catch (IOException | JSONException e) {
                uncertain = true;
            }
            Reply acquired = reply;
            Failure authFailure = failure;
            boolean lost = uncertain;
            JSONObject committed = receipt;
            post(() -> {
                busy = false;
                // A result from an older generation or cookie is never applied. Private fields are
                // cleared and the current identity is read again.
                if (closed || revision != generation || !cookie.equals(cookie())) {
                    if (!closed) {
                        clearPrivate();
                        notice(copy("登录状态已变化，请核对当前账号。", "The session changed. Check the current account."));
                        readIdentity();
                    }
                    return;
                }
                if (authFailure != null) {
                    if (authFailure.code.equals("session_changed")) {
                        clearPrivate();
                        notice(errorMessage(authFailure.status, authFailure.code));
                        readIdentity();
                    } else {
                        notice(errorMessage(authFailure.status, authFailure.code));
                        draw();
                        EditText token2 = inputs.get("access-code");
                        if (token2 != null) { token2.requestFocus(); token2.selectAll(); }
                    }
                    return;
                }
                // Blind retry is blocked while memory.uncertain is set. The server may have signed
                // in already, so only a status check is offered.
                if (lost || acquired == null) {
                    memory.uncertain = true;
                    notice(copy("登录结果尚未确认，请检查登录状态后再试。", "Sign-in is unconfirmed. Check the session before retrying."));
                    draw();
                    button(copy("检查登录状态", "Check sign-in status"), "retry", this::readIdentity, false);
                    return;
                }
                // Busy is set again so submit stays blocked while the cookie is stored and the
                // identity is reloaded.
                busy = true;
                CookieManager.getInstance().setCookie(origin.buildUpon().path("/api/ops/session").build().toString(), acquired.cookie, saved -> {
                    if (closed) return;
                    if (!Boolean.TRUE.equals(saved)) {
                        busy = false;
                        memory.uncertain = true;
                        notice(copy("无法保存登录状态，请检查后重试。", "Could not retain the session. Check it before retrying."));
                        draw();
                        return;
                    }
                    CookieManager.getInstance().flush();
                    memory.values.clear();
                    // The reload uses the cookie as read back from CookieManager, not the raw
                    // reply value, so it checks what was actually kept.
                    String persisted = cookie();
                    login.execute(() -> {
                        NativeContactScreen.Identity loaded = null;
                        try {
                            NativeContactScreen.Identity loginIdentity = NativeAuthData.loginIdentity(request(persisted, null).json, subject, persisted);
                            try {
                                // The reloaded identity is accepted only when its session matches
                                // the sessionId from the login reply.
                                if (loginIdentity.session.equals(acquired.json.getString("sessionId"))) loaded = loginIdentity;
                            } catch (JSONException e) {
                                // Without a session id in the login reply the reloaded identity is kept.
                                loaded = loginIdentity;
                            }
                        } catch (IOException | JSONException ignored) { }
                        NativeContactScreen.Identity result = loaded;
                        post(() -> {
                            busy = false;
                            if (closed) return;
                            // Any change of generation, foreground state or stored cookie during
                            // the reload leaves the state unconfirmed rather than signed in.
                            if (result == null || revision != generation || !foreground || !persisted.equals(cookie())) {
                                clearPrivate();
                                memory.uncertain = true;
                                notice(copy("请重新检查登录状态。", "Check the sign-in state again."));
                                readIdentity();
                                return;
                            }
                            actor = result;
                            identityReady = true;
                            clearLayers();
                            // Memory is reset for the new owner, but the referral and its receipt
                            // from this login are kept.
                            memory.clear();
                            memory.page = route.page;
                            memory.ownerScope = binding(result);
                            memory.view = "acceptance";
                            memory.referral = referral;
                            memory.referralReceipt = committed;
                            focus = "";
                            offset = 0;
                            restore = null;
                            draw();
                            publishState();
                            action("signed-in");
                        });
                    });
                });
            });
        });
    }

    private String errorMessage(int status, String code) {
        String value = code.equals("account_restricted") ? "此账号访问已受限。"
            : code.equals("session_changed") ? "登录状态已变化，请核对当前账号。"
            : status == 401 || status == 403 ? "账号、访问码或账号类型不匹配。"
            : status == 429 ? "尝试次数过多，稍后重试。" : "连接失败，请重试。";
        // The English text is chosen by comparing against the Chinese strings above, so both
        // chains must be changed together. A code match wins over the status.
        return copy(value, value.equals("此账号访问已受限。") ? "Access to this account is restricted."
            : value.equals("登录状态已变化，请核对当前账号。") ? "The session changed. Check the current account."
            : status == 401 || status == 403 ? "The account, access code or account type does not match."
            : status == 429 ? "Too many attempts. Try again shortly." : "Connection failed. Try again.");
    }

    private void error(String key, String message) {
        notice(message);
        EditText input = inputs.get(key);
        if (input != null) {
            input.setError(message);
            input.requestFocus();
        }
    }

    private AuthReply requestAuth(String endpoint, JSONObject body, String sessionExpected, String flowExpected, boolean sessionExpectedBranch) throws IOException, JSONException {
        return requestAuth(endpoint, body, sessionExpected, flowExpected, sessionExpectedBranch, false);
    }

    // sessionExpectedBranch tells whether the reply must set a session cookie.
    private AuthReply requestAuth(String endpoint, JSONObject body, String sessionExpected, String flowExpected, boolean sessionExpectedBranch, boolean allowWhileBackground) throws IOException, JSONException {
        // Only listed endpoints are reachable. Background calls are allowed for oauth/cancel
        // alone.
        if (!endpoint.matches("capabilities|challenges|verify|register|email/login|phone/login|recover|oauth/(?:start|status|complete|cancel)")
            || (allowWhileBackground && !endpoint.equals("oauth/cancel"))) throw new IOException("Invalid auth endpoint");
        // Capabilities is the only GET. Every other endpoint must carry a body, and capabilities
        // must not.
        if ((body != null) == endpoint.equals("capabilities")) throw new IOException("Invalid auth method");
        if (!allowWhileBackground && (closed || !foreground || !sessionExpected.equals(cookie()) || !flowExpected.equals(flow()))) throw new Failure(401, "session_changed");
        URL target = new URL(origin.toString().replaceAll("/$", "") + "/api/ops/auth/" + endpoint);
        HttpURLConnection connection = (HttpURLConnection) target.openConnection();
        // Only reads and oauth/status are tracked in reading while in flight. Other POSTs are not
        // tracked. Each entry is removed in finally.
        if (body == null || endpoint.equals("oauth/status")) reading.add(connection);
        try {
            // Redirects are not followed, so cookies and bodies never go to another location.
            // Timeouts are 8 s to connect and 12 s to read.
            connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(8000); connection.setReadTimeout(12000);
            connection.setRequestMethod(body != null ? "POST" : "GET"); connection.setRequestProperty("Accept", "application/json");
            // Identity encoding keeps the byte limit in readBytes applied to the raw body.
            connection.setRequestProperty("Accept-Encoding", "identity"); connection.setRequestProperty("Cache-Control", "no-store");
            connection.setRequestProperty("User-Agent", "NO1NativeAuth/2 Android");
            // Session and flow cookies are joined. For example, "a=1" and "b=2" give "a=1; b=2".
            // If either is empty, no separator is added.
            String cookies = sessionExpected + (!sessionExpected.isEmpty() && !flowExpected.isEmpty() ? "; " : "") + flowExpected;
            if (!cookies.isEmpty()) connection.setRequestProperty("Cookie", cookies);
            if (body != null) {
                // The state is checked once more right before the body is written, which is the
                // last point where nothing has been sent.
                if (!allowWhileBackground && (closed || !foreground || !sessionExpected.equals(cookie()) || !flowExpected.equals(flow()))) throw new Failure(401, "session_changed");
                connection.setRequestProperty("Origin", origin.toString().replaceAll("/$", ""));
                connection.setRequestProperty("Content-Type", "application/json");
                byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(payload.length);
                try (OutputStream outgoing = connection.getOutputStream()) { outgoing.write(payload); }
            }
            int status = connection.getResponseCode();
            String type = connection.getContentType();
            // A non-JSON error status becomes a Failure with an empty code. A non-JSON success is
            // an IOException, so the result counts as uncertain.
            if (type == null || !type.toLowerCase(Locale.ROOT).startsWith("application/json")) {
                if (status >= 400) throw new Failure(status, "");
                throw new IOException("Invalid JSON type");
            }
            InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (stream == null) throw new IOException("Missing response");
            // Replies are capped at 1048576 bytes (1 MiB). POST replies are read as uncancellable
            // because the server may already have acted on them.
            JSONObject json = new JSONObject(new String(readBytes(stream, 1048576, body != null), StandardCharsets.UTF_8));
            // Any status other than 200, including other 2xx, is a Failure carrying the server's
            // code, or "" if it has none.
            if (status != 200) throw new Failure(status, json.optString("code", ""));
            if (!Boolean.TRUE.equals(json.opt("ok"))) throw new IOException("Invalid auth response");
            // The cookies may have changed while the request ran. The reply is then not applied.
            if (!allowWhileBackground && (!sessionExpected.equals(cookie()) || !flowExpected.equals(flow()))) throw new Failure(401, "session_changed");
            boolean secure = "https".equalsIgnoreCase(origin.getScheme());
            String nextSession = null;
            String nextFlow = null;
            // Only the flow and session cookies are accepted, at most one of each. Any other
            // Set-Cookie rejects the whole reply.
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                if (header.getKey() == null || !header.getKey().equalsIgnoreCase("Set-Cookie")) continue;
                for (String value : header.getValue()) {
                    if (value.startsWith("no1_auth_flow=")) {
                        if (nextFlow != null) throw new JSONException("Multiple flow cookies");
                        nextFlow = NativeAuthData.flowCookie(value, secure);
                    } else if (value.startsWith("no1_ops_session=")) {
                        if (nextSession != null) throw new JSONException("Multiple session cookies");
                        nextSession = NativeAuthData.sessionCookie(value, secure);
                    } else throw new JSONException("Unexpected auth cookie");
                }
            }
            // The session cookie must be present exactly when the caller expects one.
            if (sessionExpectedBranch != (nextSession != null)) throw new JSONException("Unexpected session result");
            return new AuthReply(json, nextFlow, nextSession);
        } finally { reading.remove(connection); connection.disconnect(); }
    }

    private Reply request(String expected, JSONObject body) throws IOException, JSONException {
        // Reads are refused when closed or in the background. POSTs get the same check later, just
        // before sending.
        if (!expected.equals(cookie()) || (body == null && (closed || !foreground))) throw new Failure(401, "session_changed");
        URL target = new URL(origin.toString().replaceAll("/$", "") + "/api/ops/session");
        HttpURLConnection connection = (HttpURLConnection) target.openConnection();
        if (body == null) reading.add(connection);
        try {
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(12000);
            connection.setRequestMethod(body != null ? "POST" : "GET");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setRequestProperty("Cache-Control", "no-store");
            connection.setRequestProperty("User-Agent", "NO1NativeAuth/1 Android");
            if (!expected.isEmpty()) connection.setRequestProperty("Cookie", expected);
            if (body != null) {
                if (closed || !foreground || !expected.equals(cookie())) throw new Failure(401, "session_changed");
                connection.setRequestProperty("Origin", origin.toString().replaceAll("/$", ""));
                connection.setRequestProperty("Content-Type", "application/json");
                byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(payload.length);
                try (OutputStream outgoing = connection.getOutputStream()) { outgoing.write(payload); }
            }
            int status = connection.getResponseCode();
            String type = connection.getContentType();
            if (type == null || !type.toLowerCase(Locale.ROOT).startsWith("application/json")) {
                if (status >= 400) throw new Failure(status, "");
                throw new IOException("Invalid JSON type");
            }
            InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (stream == null) throw new IOException("Missing response");
            JSONObject json = new JSONObject(new String(readBytes(stream, 1048576, body != null), StandardCharsets.UTF_8));
            if (status != 200) throw new Failure(status, json.optString("code", ""));
            if (!Boolean.TRUE.equals(json.opt("ok"))) throw new IOException("Invalid session response");
            if (!expected.equals(cookie())) throw new Failure(401, "session_changed");
            String cookie = null;
            // A POST must set exactly one session cookie. None, or more than one, throws
            // JSONException, which callers treat as uncertain.
            if (body != null) {
                for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                    if (header.getKey() == null || !header.getKey().equalsIgnoreCase("Set-Cookie")) continue;
                    for (String value : header.getValue()) {
                        if (cookie != null) throw new JSONException("Multiple session cookies");
                        cookie = NativeAuthData.sessionCookie(value, "https".equalsIgnoreCase(origin.getScheme()));
                    }
                }
                if (cookie == null) throw new JSONException("Missing session cookie");
            }
            return new Reply(json, cookie);
        } finally {
            reading.remove(connection);
            connection.disconnect();
        }
    }

    /**
     * The limit is checked before a chunk is stored, so the output never exceeds it. For example,
     * with limit 1048576, 1046528 bytes stored and a 4096-byte chunk, the total would reach
     * 1050624, so reading stops. Cancellation by close, background or interrupt applies only when
     * uncancellable is false.
     */
    private byte[] readBytes(InputStream stream, int limit, boolean uncancellable) throws IOException {
        try (InputStream source = stream; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[4096];
            int value;
            while ((value = source.read(chunk)) != -1) {
                if ((!uncancellable && (closed || !foreground || Thread.currentThread().isInterrupted())) || output.size() + value > limit)
                    throw new IOException("Response cancelled or too large");
                output.write(chunk, 0, value);
            }
            return output.toByteArray();
        }
    }

    /**
     * This extends IOException so it passes through the request signatures. Status holds the HTTP
     * status and code holds the server's code, which may be "".
     */
    private static final class Failure extends IOException {
        final int status;
        final String code;
        Failure(int status, String code) { this.status = status; this.code = code; }
    }

    /**
     * A cookie field is null when the reply did not set that cookie.
     */
    private static final class AuthReply {
        final JSONObject json;
        final String flowCookie;
        final String sessionCookie;
        AuthReply(JSONObject json, String flowCookie, String sessionCookie) { this.json = json; this.flowCookie = flowCookie; this.sessionCookie = sessionCookie; }
    }

    /**
     * The cookie is null for GET replies and set for every successful POST.
     */
    private static final class Reply {
        final JSONObject json;
        final String cookie;
        Reply(JSONObject json, String cookie) { this.json = json; this.cookie = cookie; }
    }
}
