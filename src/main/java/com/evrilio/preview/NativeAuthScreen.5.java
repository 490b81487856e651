package com.evrilio.preview;
import android.net.Uri;
import android.webkit.CookieManager;
import android.widget.FrameLayout;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

final class NativeAuthScreen extends FrameLayout implements NativePrimaryPanel {
    private final Uri origin;
    final NativeAuthRoute route;
    private final Memory memory;
    private final DragPage page;
    /**
     * Capability reads and login requests each run one at a time, on separate threads, so a slow
     * login never queues a capability read behind it.
     */
    private final ExecutorService reads = Executors.newSingleThreadExecutor();
    private final ExecutorService login = Executors.newSingleThreadExecutor();
    private volatile boolean closed;
    private boolean restoring, capabilitiesLoading;
    private volatile boolean returning;
    private boolean busy, identityReady;
    private volatile boolean foreground = true;
    private String focus = "";
    private volatile NativeContactScreen.Identity actor;
    private NativeAuthData.Capabilities capabilities;
    private NativeAuthData.State restore;
    /**
     * Captured before each background task. A result whose captured value no longer matches is
     * dropped.
     */
    private volatile int generation;
    private double offset;
    private boolean settling;

    private void completeFormal() {
        NativeAuthData.Grant grant = memory.grant;
        if (grant == null || !grantMatches(grant.challenge.channel) || !available(grant.challenge.channel)
                || !agreed()) {
            notice(copy("请重新验证后继续。", "Verify again to continue."));
            return;
        }
        boolean email = grant.challenge.channel.equals("email");
        boolean recover = purpose().equals("recover");
        String password = read("new-password");
        // Email accounts carry a password that must fit the server's length limits and hold no NUL character.
        if (email && (capabilities == null || NativeAuthData.passwordLength(password) < capabilities.minLength
                || NativeAuthData.passwordLength(password) > capabilities.maxLength || password.indexOf(0) >= 0)) {
            // Without loaded capabilities, the message falls back to a minimum of 15.
            int min = capabilities == null ? 15 : capabilities.minLength;
            error("new-password", copy("密码长度须为" + min + "至160位字符。",
                    "Use " + min + " to 160 characters for your password."));
            return;
        }
        if (email && !NativeAuthData.passwordsMatch(password, read("confirm-password"))) {
            error("confirm-password", copy("两次密码输入不一致。", "The passwords do not match."));
            return;
        }
        try {
            JSONObject body = new JSONObject().put("destination", grant.challenge.destination)
                    .put("grant", grant.value);
            // recover maps to "recover", register to "register", and anything else to
            // "phone/login". Only the first two send a channel.
            String path = recover ? "recover" : purpose().equals("register") ? "register" : "phone/login";
            if (!path.equals("phone/login")) body.put("channel", grant.challenge.channel);
            if (email) body.put("password", password);
            if (purpose().equals("register")) body.put("termsVersion", memory.termsVersion)
                    .put("privacyVersion", memory.privacyVersion).put("accepted", true);
            // Every case except email recovery creates a session. That goes through
            // installFormalSession, so this callback only runs for email recovery.
            runAuth(path, body, !email || !recover, reply -> {
                memory.values.clear();
                memory.clearVerification();
                memory.recovered = true;
                clearLayers();
                memory.history.clear();
                memory.view = "result";
                memory.focus = "";
                focus = "";
                memory.scroll = 0;
                offset = 0;
                draw();
                publishState();
            });
        } catch (JSONException ignored) {
        }
    }

    private String authAddress() {
        return origin.buildUpon().path("/api/ops/auth/capabilities").build().toString();
    }

    private String flow() throws JSONException {
        return NativeAuthData.flowHeader(CookieManager.getInstance().getCookie(authAddress()));
    }

    /**
     * While the page is settling or being dragged, the redraw retries every 80 ms. It stops once
     * the screen closes, returns or leaves the foreground.
     */
    private void redrawAuth() {
        if (closed || returning || !foreground) return;
        if (settling || page.dragging) {
            postDelayed(this::redrawAuth, 80);
            return;
        }
        restoring = true;
        draw();
        restorePosition();
    }

    /**
     * Runs only for an identity that has been read and has an empty account, and never during a
     * request or while a load is already running.
     */
    private void loadCapabilities() {
        if (closed || !foreground || busy || capabilitiesLoading || !identityReady || actor == null
                || !actor.account.isEmpty()) return;
        String flow;
        try {
            flow = flow();
        } catch (JSONException ignored) {
            capabilities = null;
            return;
        }
        // Cached capabilities belong to one flow. When the flow changes, they are dropped along
        // with verification and agreement.
        if (capabilities != null && !flow.equals(memory.flow)) {
            capabilities = null;
            memory.clearVerification();
            memory.accepted = false;
        }
        if (capabilities != null) return;
        capabilitiesLoading = true;
        String cookie = actor.cookie;
        int generation = this.generation;
        reads.execute(() -> {
            NativeAuthData.Capabilities fetched = null;
            AuthReply reply = null;
            try {
                reply = requestAuth("capabilities", null, cookie, flow, false);
                fetched = new NativeAuthData.Capabilities(reply.json, origin.toString());
            }
            catch (IOException | JSONException ignored) {
            }
            NativeAuthData.Capabilities loaded = fetched;
            AuthReply flowReply = reply;
            post(() -> {
                if (closed || generation != this.generation) return;
                capabilitiesLoading = false;
                // The loading flag is cleared before this check, so a later call can load again
                // even when this result is discarded.
                if (!foreground || !cookie.equals(cookie())) return;
                if (loaded == null || flowReply == null) {
                    capabilities = null;
                    redrawAuth();
                    return;
                }
                applyFlow(flowReply, flow, generation, () -> {
                    // Agreement only stands for the exact policy versions just loaded. A missing
                    // policy compares as "".
                    if (!memory.termsVersion.equals(loaded.terms == null ? "" : loaded.terms.version)
                            || !memory.privacyVersion.equals(loaded.privacy == null ? "" : loaded.privacy.version))
                        memory.accepted = false;
                    capabilities = loaded;
                    redrawAuth();
                    resumeOAuth();
                });
            });
        });
    }

    /**
     * Checks that the flow cookie is unchanged since the request and adopts any new flow cookie
     * from the reply. done runs only once the flow is confirmed and stored in memory.flow.
     */
    private void applyFlow(AuthReply reply, String flow, int generation, Runnable done) {
        if (closed || generation != this.generation || !foreground || actor == null
                || !actor.cookie.equals(cookie()) || !memory.ownerScope.equals(binding(actor))) return;
        try {
            if (!flow.equals(flow())) throw new JSONException("Changed auth flow");
        } catch (JSONException ignored) {
            memory.clearVerification();
            capabilities = null;
            notice(copy("验证状态已变化，请重新开始。", "Verification changed. Start again."));
            return;
        }
        // With no new cookie, the existing flow is kept. An empty flow means there is nothing to
        // keep.
        if (reply.flowCookie == null) {
            if (flow.isEmpty()) {
                notice(copy("无法保留验证状态，请重试。", "Could not retain verification. Retry."));
                return;
            }
            memory.flow = flow;
            done.run();
            return;
        }
        CookieManager.getInstance().setCookie(authAddress(), reply.flowCookie, ok -> {
            if (closed || generation != this.generation || !foreground || actor == null
                    || !actor.cookie.equals(cookie()) || !memory.ownerScope.equals(binding(actor))) return;
            try {
                String next = flow();
                // A retained cookie must read back as the name=value part of the Set-Cookie value.
                // For example, "x=1; Path=/" must read back as "x=1". Anything else, or a failed
                // set, counts as not kept.
                if (!Boolean.TRUE.equals(ok) || !next.equals(reply.flowCookie.split(";", 2)[0]))
                    throw new JSONException("Unretained auth flow");
                CookieManager.getInstance().flush();
                // A different flow invalidates any verification and agreement made under the old
                // one.
                if (!next.equals(flow)) {
                    memory.clearVerification();
                    memory.accepted = false;
                }
                memory.flow = next;
                done.run();
            } catch (JSONException ignored) {
                memory.clearVerification();
                capabilities = null;
                notice(copy("无法保留验证状态，请重试。", "Could not retain verification. Retry."));
            }
        });
    }

    private void runAuth(String path, JSONObject body, boolean send, AuthDone done) {
        // An uncertain earlier result blocks further attempts until the identity has been checked.
        if (!localOwnerReady() || busy || memory.uncertain || actor == null || !actor.account.isEmpty()) return;
        String flow;
        try {
            flow = flow();
            // The flow must be non-empty and equal to the one last confirmed by applyFlow.
            // Otherwise verification restarts from fresh capabilities.
            if (flow.isEmpty() || !flow.equals(memory.flow)) throw new JSONException("Changed flow");
            // The referral goes only on requests that create a session, and on recovery.
            if (memory.referral != null && (send || path.equals("recover"))) body.put("shopReferral",
                    memory.referral.json());
        } catch (JSONException ignored) {
            memory.clearVerification();
            capabilities = null;
            loadCapabilities();
            notice(copy("请重新检查验证方式。", "Check verification methods again."));
            return;
        }
        NativeContactScreen.Identity before = actor;
        NativeAuthData.Referral reference = memory.referral;
        String cookie = before.cookie;
        int generation = this.generation;
        busy = true;
        hideKeyboard();
        notice(copy("正在处理…", "Working…"));
        draw();
        login.execute(() -> {
            AuthReply reply = null;
            Failure error = null;
            boolean unconfirmed = false;
            JSONObject referralReply = null;
            try {
                // The identity is read again with the same cookie before anything is sent. If the
                // session changed meanwhile, the request is never made and the result becomes
                // Failure(401, "session_changed").
                if (!before.same(NativeContactScreen.Identity.parse(request(cookie, null).json, cookie)))
                    throw new Failure(401, "session_changed");
                reply = requestAuth(path, body, cookie, flow, send);
                if (send) {
                    NativeContactScreen.Identity target = NativeContactScreen.Identity.parse(reply.json,
                            reply.sessionCookie);
                    if (target.account.isEmpty()) throw new JSONException("Missing customer identity");
                    referralReply = NativeAuthData.referralReceipt(reply.json, reference);
                }
            }
            catch (Failure exception) {
                error = exception;
            }
            catch (IOException | JSONException exception) {
                unconfirmed = true;
            }
            AuthReply completed = reply;
            Failure failure = error;
            boolean unsure = unconfirmed;
            JSONObject receipt = referralReply;
            post(() -> {
                // busy is released before the closed check, so it never stays set after a dropped
                // reply.
                busy = false;
                if (closed) return;
                // The reply belongs to an older screen state or another session, so private input
                // is cleared and the identity is read again.
                if (generation != this.generation || !foreground || !cookie.equals(cookie()) || actor == null
                        || !before.same(actor)) {
                    clearPrivate();
                    notice(copy("登录状态已变化，请核对当前账号。",
                            "The session changed. Check the current account."));
                    readIdentity();
                    return;
                }
                if (failure != null) {
                    if ("session_changed".equals(failure.code)) {
                        clearPrivate();
                        notice(errorMessage(failure.status, failure.code));
                        readIdentity();
                        return;
                    }
                    handleAuthFailure(failure, body);
                    notice(authError(failure));
                    draw();
                    return;
                }
                // Retrying only rereads the identity, so an action that may have succeeded is not
                // sent twice.
                if (unsure || completed == null) {
                    memory.uncertain = true;
                    notice(copy("操作结果尚未确认，请检查登录状态后再试。",
                            "The result is unconfirmed. Check the session before retrying."));
                    draw();
                    button(copy("检查登录状态", "Check sign-in status"), "retry", this::readIdentity, false);
                    return;
                }
                applyFlow(completed, flow, generation, () -> {
                    if (send) installFormalSession(completed, cookie, generation, reference, receipt);
                    else try {
                        draw();
                        done.done(completed);
                    } catch (JSONException ignored) {
                        memory.uncertain = true;
                        notice(copy("验证回执无法确认，请重新检查状态。",
                                "Verification could not be confirmed. Check the state again."));
                        draw();
                    }
                });
            });
        });
    }

    /**
     * Flow and policy errors reset agreement and reload capabilities. Challenge errors restart
     * verification on the known channel, or the request's channel, defaulting to email. A 404 or
     * 503 drops capabilities without reloading, and other failures change nothing.
     */
    private void handleAuthFailure(Failure error, JSONObject body) {
        if ("auth_invalid_flow".equals(error.code)) {
            memory.clearVerification();
            memory.accepted = false;
        } else if ("auth_policies_changed".equals(error.code)) {
            memory.accepted = false;
            memory.termsVersion = memory.privacyVersion = "";
        } else if ("auth_invalid_challenge".equals(error.code)
                || "auth_challenge_unavailable".equals(error.code)
                || "auth_verification_expired".equals(error.code)) {
            String channel = memory.challenge == null ? body.optString("channel", "email")
                    : memory.challenge.channel;
            restartFormal("phone".equals(channel) ? "phone" : "email");
            return;
        } else {
            if (error.status == 404 || error.status == 503) capabilities = null;
            return;
        }
        capabilities = null;
        loadCapabilities();
    }

    /**
     * The first matching rule wins, in the same order for both languages. A 404 or 503 therefore
     * shows the unavailable message even when it carries a more specific code.
     */
    private String authError(Failure error) {
        String code = error.code;
        return copy(
                "account_restricted".equals(code) || "customer_unavailable".equals(code)
                        ? "此账号访问已受限。"
                        : error.status == 404 || error.status == 503
                                || "auth_unavailable".equals(code)
                                || "auth_send_unavailable".equals(code) || "auth_send_failed".equals(code)
                        ? "此验证服务暂不可用，请选择其他方式或稍后重试。"
                        : "auth_invalid_code".equals(code) ? "验证码不正确，请核对后重试。"
                        : "auth_invalid_flow".equals(code) || "auth_invalid_challenge".equals(code)
                                || "auth_challenge_unavailable".equals(code)
                                || "auth_verification_expired".equals(code)
                                ? "验证已失效，请重新获取验证码。"
                                : "auth_policies_changed".equals(code) ? "条款已更新，请阅读并重新同意。"
                                : "auth_invalid_password".equals(code) ? "密码不符合要求，请修改后重试。"
                                        : "auth_account_exists".equals(code) ? "账号已存在，请登录或找回账号。"
                                                : error.status == 401 || error.status == 403
                                                        ? "认证失败，请核对填写的信息。"
                                                        : error.status == 429 ? "请求过于频繁，请稍后重试。"
                                                                : "操作未完成，请核对信息后重试。",
                "account_restricted".equals(code) || "customer_unavailable".equals(code)
                        ? "Access to this account is restricted."
                        : error.status == 404 || error.status == 503
                                || "auth_unavailable".equals(code)
                                || "auth_send_unavailable".equals(code) || "auth_send_failed".equals(code)
                        ? "This verification service is unavailable. Choose another method or retry later."
                        : "auth_invalid_code".equals(code)
                                ? "The verification code is incorrect. Check it and retry."
                                : "auth_invalid_flow".equals(code) || "auth_invalid_challenge".equals(code)
                                        || "auth_challenge_unavailable".equals(code)
                                        || "auth_verification_expired".equals(code)
                                        ? "Verification expired. Request a new code."
                                        : "auth_policies_changed".equals(code)
                                                ? "The policies changed. Read them and agree again."
                                                : "auth_invalid_password".equals(code)
                                                        ? "The password does not meet the requirements. Update it and retry."
                                                        : "auth_account_exists".equals(code)
                                                                ? "This account already exists. Log in or recover your account."
                                                                : error.status == 401 || error.status == 403
                                                                        ? "Authentication failed. Check your details."
                                                                        : error.status == 429
                                                                                ? "Too many requests. Try again shortly."
                                                                                : "Could not complete the action. Check your details and retry.");
    }

    /**
     * The reply's session cookie is installed first and confirmed afterwards. actor switches only
     * after a fresh identity read agrees with the reply.
     */
    private void installFormalSession(AuthReply reply, String cookie, int generation,
            NativeAuthData.Referral reference, JSONObject receipt) {
        if (!cookie.equals(cookie()) || actor == null || !actor.cookie.equals(cookie)) {
            clearPrivate();
            readIdentity();
            return;
        }
        // busy stays set across the cookie write and the verification read, and is cleared on
        // every path.
        busy = true;
        String sessionAddress = origin.buildUpon().path("/api/ops/session").build().toString();
        CookieManager.getInstance().setCookie(sessionAddress, reply.sessionCookie, ok -> {
            if (closed) return;
            if (generation != this.generation || !foreground || !Boolean.TRUE.equals(ok)) {
                busy = false;
                memory.uncertain = true;
                notice(copy("无法确认登录状态，请检查后重试。",
                        "Could not confirm sign-in. Check the session before retrying."));
                draw();
                return;
            }
            CookieManager.getInstance().flush();
            // The cookie is read back after the flush, so verification uses the value actually
            // stored rather than the one the reply carried.
            String installed = cookie();
            memory.values.clear();
            memory.clearVerification();
            clearLayers();
            login.execute(() -> {
                NativeContactScreen.Identity verified = null;
                try {
                    NativeContactScreen.Identity declared = NativeContactScreen.Identity.parse(reply.json,
                            installed);
                    NativeContactScreen.Identity read = NativeContactScreen.Identity.parse(request(installed, null).json,
                            installed);
                    // The new session counts only if the reply names a non-empty account and the
                    // identity read with the installed cookie is the same account.
                    if (!declared.account.isEmpty() && declared.same(read)) verified = read;
                } catch (IOException | JSONException ignored) {
                }
                NativeContactScreen.Identity account = verified;
                post(() -> {
                    busy = false;
                    if (closed) return;
                    if (account == null || generation != this.generation || !foreground
                            || !installed.equals(cookie())) {
                        clearPrivate();
                        memory.uncertain = true;
                        notice(copy("请重新检查登录状态。",
                                "Check the sign-in state again."));
                        readIdentity();
                        return;
                    }
                    actor = account;
                    identityReady = true;
                    // memory.clear() wipes the referral too, so the values captured before the
                    // request are put back.
                    memory.clear();
                    memory.page = route.page;
                    memory.ownerScope = binding(account);
                    memory.view = "acceptance";
                    memory.referral = reference;
                    memory.referralReceipt = receipt;
                    focus = "";
                    offset = 0;
                    restore = null;
                    draw();
                    publishState();
                    action("signed-in");
                });
            });
        });
    }

    /**
     * A JSONException thrown here marks the result as uncertain instead of crashing the callback.
     */
    private interface AuthDone {
        void done(AuthReply reply) throws JSONException;
    }

    /**
     * flowCookie is null when the reply set no new flow cookie.
     */
    private static final class AuthReply {
        final JSONObject json;
        final String flowCookie;
        final String sessionCookie;

        AuthReply(JSONObject json, String flowCookie, String sessionCookie) {
            this.json = json;
            this.flowCookie = flowCookie;
            this.sessionCookie = sessionCookie;
        }
    }

    /**
     * Carries the server's HTTP status and error code. Being an IOException, it must be caught
     * before the general I/O catch to stay distinguishable.
     */
    private static final class Failure extends IOException {
        final int status;
        final String code;

        Failure(int status, String code) {
            this.status = status;
            this.code = code;
        }
    }

}
