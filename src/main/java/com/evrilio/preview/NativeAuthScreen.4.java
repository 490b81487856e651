package com.evrilio.preview;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

final class NativeAuthScreen extends FrameLayout implements NativePrimaryPanel {
    /**
     * Parsed reply together with the flow and session cookies it returned.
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
     * Server error carrying its HTTP status and domain code, kept apart from transport errors.
     */
    private static final class Failure extends IOException {
        final int status;
        final String code;

        Failure(int status, String code) {
            this.status = status;
            this.code = code;
        }
    }

    private final int yellow = Color.rgb(0xfc, 0xd5, 0x35);
    private final int strong;
    private final int muted;
    private final Activity activity;
    private final Uri origin;
    private final Memory memory;
    final NativeAuthRoute route;
    private final Typeface font;
    private LinearLayout body;
    private ScrollView scroll;
    private TextView status;
    private NativeAuthData.Capabilities capabilities;
    private boolean capabilitiesLoading;
    private boolean identityReady;
    private boolean busy;
    private boolean painting;
    private volatile boolean foreground = true;
    private volatile boolean closed;
    private volatile boolean returning;
    private volatile int generation;
    private double offset;
    private Map<String, View> controls = new LinkedHashMap<>();
    /**
     * A single worker runs auth requests one at a time, off the UI thread.
     */
    private final ExecutorService login = Executors.newSingleThreadExecutor();
    private String focus = "";
    /**
     * Fields hold single Runnable instances so removeCallbacks can match what postDelayed queued.
     * A new method reference each time would not match.
     */
    private final Runnable cooldownTick = this::tickCooldown;
    private final Runnable oauthPoll = this::pollOAuth;

    private void completeOAuth() {
        OAuthFlow flow = memory.oauth;
        if (flow == null || !oauthCurrent(flow) || busy) {
            return;
        }
        if (!flow.status.equals("ready") || !oauthAvailable(flow.start.provider)) {
            return;
        }
        // An earlier attempt may have succeeded. The identity is read first and completion waits.
        if (flow.uncertain && !flow.sessionChecked) {
            readIdentity();
            return;
        }
        // Without a cached body, a policy-required flow needs agreement before the body can be
        // built.
        if ((flow.completeBody.isEmpty() && flow.policyRequired && !oauthAgreed())) {
            return;
        }
        try {
            // The body is built once and cached on the flow. A retry after an uncertain outcome
            // then sends exactly the same request.
            if (flow.completeBody.isEmpty()) {
                JSONObject next = flow.start.body();
                if (flow.policyRequired) {
                    next.put("accepted", true).put("termsVersion", memory.termsVersion)
                        .put("privacyVersion", memory.privacyVersion);
                }
                if (memory.referral != null) next.put("shopReferral", memory.referral.json());
                flow.completeBody = next.toString();
            }
        } catch (JSONException ignored) { return; }
        String value = flow.completeBody;
        NativeAuthData.Referral referral = memory.referral;
        int current = generation;
        boolean wasUncertain = flow.uncertain;
        busy = true;
        // Cleared so a later uncertain attempt must check the session again.
        flow.sessionChecked = false;
        removeCallbacks(oauthPoll);
        hideKeyboard();
        draw();
        notice(copy("正在确认登录…", "Confirming sign-in…"));
        login.execute(new Runnable() {
            @Override public void run() {
                AuthReply reply = null;
                JSONObject nextReferral = null;
                boolean temporary = false;
                String domain = "";
                try {
                    // The session owner must be unchanged before completing. Otherwise the login
                    // could attach to a different session.
                    if (!flow.owner.same(NativeContactScreen.Identity.parse(
                        request(flow.owner.cookie, null).json, flow.owner.cookie))) {
                        throw new Failure(409, "auth_session_changed");
                    }
                    // An earlier attempt may have gone through; confirm the flow state before completing again.
                    if (wasUncertain) {
                        JSONObject body = flow.start.body();
                        NativeAuthData.OAuthStatus checked = new NativeAuthData.OAuthStatus(
                            requestAuth("oauth/status", body, flow.owner.cookie, flow.authFlow, false).json,
                            flow.start);
                        if (!checked.status.equals("ready")) {
                            throw new Failure(409, checked.status.equals("pending")
                                ? "auth_oauth_not_ready" : "auth_oauth_" + checked.status);
                        }
                        // The owner is checked again because the status call may have taken time.
                        if (!flow.owner.same(NativeContactScreen.Identity.parse(
                            request(flow.owner.cookie, null).json, flow.owner.cookie))) {
                            throw new Failure(409, "auth_session_changed");
                        }
                    }
                    reply = requestAuth("oauth/complete", new JSONObject(value),
                        flow.owner.cookie, flow.authFlow, true);
                    // A reply without an account is raised as JSONException, so it is handled like
                    // a transport failure and stays uncertain.
                    if (NativeContactScreen.Identity.parse(reply.json, reply.sessionCookie)
                        .account.isEmpty()) throw new JSONException("Missing OAuth customer");
                    nextReferral = NativeAuthData.referralReceipt(reply.json, referral);
                } catch (Failure exception) { reply = null; domain = exception.code; }
                catch (IOException | JSONException exception) { reply = null; temporary = true; }
                AuthReply finished = reply;
                JSONObject completedReferral = nextReferral;
                boolean transportFailure = temporary;
                String terminal = domain;
                post(() -> {
                    busy = false;
                    // The flow was replaced or retired meanwhile, so the result is dropped.
                    if (closed || memory.oauth != flow || flow.retired) return;
                    // The screen moved on, went to the background or is returning while the
                    // request ran. The outcome is kept as uncertain so the same body is not resent
                    // blindly. Identity is re-read only while the screen is visible.
                    if (current != generation || !foreground || returning) {
                        flow.uncertain = true;
                        flow.sessionChecked = false;
                        if (foreground && !returning) readIdentity();
                        return;
                    }
                    if (!oauthCurrent(flow)) {
                        clearPrivate();
                        readIdentity();
                        return;
                    }
                    if (finished != null) {
                        applyFlow(finished, flow.authFlow, current,
                            () -> installFormalSession(finished, flow.owner.cookie,
                                current, referral, completedReferral));
                        return;
                    }
                    // completeBody is kept, and the flow is marked uncertain. The next attempt
                    // then checks the status before completing again.
                    if (transportFailure) {
                        flow.uncertain = true;
                        flow.sessionChecked = false;
                        draw();
                        notice(copy("登录结果尚未确认，原请求已保留。请先检查登录状态。",
                            "Sign-in is unconfirmed. The original request is kept. Check the session first."));
                        return;
                    }
                    String failure = terminal;
                    if (failure.matches("auth_session_changed|session_changed")) {
                        clearPrivate();
                        readIdentity();
                        return;
                    } else if (failure.equals("auth_policies_changed")) {
                        flow.completeBody = "";
                        flow.uncertain = false;
                        memory.accepted = false;
                        memory.termsVersion = memory.privacyVersion = "";
                        capabilities = null;
                        loadCapabilities();
                    } else if (failure.matches("auth_oauth_invalid_flow|auth_oauth_expired|"
                        + "auth_oauth_cancelled|auth_oauth_failed")) {
                        retireOAuth(false);
                        readIdentity();
                    } else if (failure.equals("auth_oauth_not_ready")) {
                        flow.status = "pending";
                        if (!wasUncertain) {
                            flow.completeBody = "";
                            flow.sessionChecked = true;
                            postDelayed(oauthPoll, 2000);
                        }
                    }
                    draw();
                    notice(oauthError(failure));
                });
            }
        });
    }

    private String oauthError(String code) {
        return copy(code.equals("auth_oauth_expired") ? "授权已过期，请重新选择登录方式。"
            : code.equals("auth_oauth_cancelled") ? "已取消授权。"
            : code.equals("auth_oauth_failed") ? "授权未完成，请重试或选择其他方式。"
            : code.equals("auth_policies_changed") ? "条款已更新，请阅读后重新确认。"
            : code.equals("auth_try_again_later") ? "操作较频繁，请稍后再试。" : "授权暂不可用，请检查状态后重试。",
            code.equals("auth_oauth_expired") ? "Authorization expired. Choose a sign-in method again."
            : code.equals("auth_oauth_cancelled") ? "Authorization cancelled."
            : code.equals("auth_oauth_failed") ? "Authorization did not finish. Retry or choose another method."
            : code.equals("auth_policies_changed") ? "Policies changed. Read and confirm the current versions."
            : code.equals("auth_try_again_later") ? "Too many attempts. Try again later."
            : "Authorization is unavailable. Check its status and retry.");
    }

    private boolean formalOrigin() {
        return "https".equalsIgnoreCase(origin.getScheme())
            || "http".equalsIgnoreCase(origin.getScheme())
            && ("127.0.0.1".equals(origin.getHost())
            || "localhost".equalsIgnoreCase(origin.getHost()));
    }

    private boolean available(String method) {
        return formalOrigin() && capabilities != null
            && capabilities.available(method, purpose());
    }

    private void disable(String key) {
        View control = controls.get(key);
        if (control == null) return;
        control.setEnabled(false);
        control.setAlpha(.50f);
    }

    private void formalButton(String text, String key, String method, Runnable action, boolean primary) {
        button(text, key, action, primary);
        // The button is always drawn, but it is disabled until identity is ready and the method is
        // available.
        if (!identityReady || busy || memory.uncertain || !available(method)) disable(key);
    }

    private void availabilityNote(String method) {
        if (!available(method))
            note(capabilitiesLoading
                ? copy("正在检查可用的验证方式…", "Checking available verification methods…")
                : method.equals("email")
                    ? copy("邮箱认证暂不可用，请稍后重试或选择其他方式。",
                    "Email authentication is unavailable. Retry later or choose another method.")
                    : copy("手机认证暂不可用，请稍后重试或选择其他方式。",
                    "Phone authentication is unavailable. Retry later or choose another method."));
    }

    private void policyAgreement() {
        if (capabilities == null || capabilities.terms == null || capabilities.privacy == null) {
            note(copy("服务条款与隐私政策待正式发布。", "Terms of Service and Privacy Policy are not published."));
            return;
        }
        CheckBox box = new CheckBox(activity);
        box.setText(copy("我已阅读并同意服务条款与隐私政策",
            "I have read and agree to the Terms of Service and Privacy Policy"));
        box.setTextSize(12); box.setTextColor(strong); box.setTypeface(font);
        box.setMinHeight(dp(48));
        box.setButtonTintList(ColorStateList.valueOf(memory.accepted ? yellow : muted));
        // Checked only if the stored acceptance matches the current versions. An acceptance of
        // older versions shows unchecked.
        box.setChecked(memory.accepted && memory.termsVersion.equals(capabilities.terms.version)
            && memory.privacyVersion.equals(capabilities.privacy.version));
        box.setEnabled(identityReady && !busy);
        controls.put("agree", box);
        box.setOnCheckedChangeListener((button, checked) -> {
            // Ignores changes during painting or while a request is in flight.
            if (painting || busy || capabilities == null) return;
            memory.accepted = checked;
            memory.termsVersion = checked ? capabilities.terms.version : "";
            memory.privacyVersion = checked ? capabilities.privacy.version : "";
            box.setButtonTintList(ColorStateList.valueOf(checked ? yellow : muted));
        });
        add(body, box, 12);
        pair(quiet(copy("服务条款", "Terms of Service"), "help",
            () -> openPolicy(capabilities.terms.url)),
            quiet(copy("隐私政策", "Privacy Policy"), "acceptance",
                () -> openPolicy(capabilities.privacy.url)));
    }

    private void openPolicy(String raw) {
        // Opens the link only when NativeAuthData.policyUrl accepts it for this origin.
        if (!NativeAuthData.policyUrl(origin.toString(), raw)) return;
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(raw)));
        } catch (ActivityNotFoundException exception) {
            notice(copy("无法打开链接，请稍后重试。", "Could not open the link. Try again later."));
        }
    }

    private boolean agreed() {
        // Only registration requires policy agreement.
        if (!purpose().equals("register")) return true;
        if (capabilities != null && capabilities.terms != null && capabilities.privacy != null
            && memory.accepted && memory.termsVersion.equals(capabilities.terms.version)
            && memory.privacyVersion.equals(capabilities.privacy.version)) return true;
        notice(copy("请先阅读并同意当前服务条款与隐私政策。",
            "Read and agree to the current Terms of Service and Privacy Policy first."));
        // On refusal, focus moves to the agreement box if it is shown.
        View control = controls.get("agree");
        if (control != null) control.requestFocus();
        return false;
    }

    private String destination(String channel) {
        return channel.equals("email") ? NativeAuthData.emailDestination(read("email"))
            : NativeAuthData.phoneDestination(read("phone"), read("country"));
    }

    private void destinationEdited(String field) {
        if (!field.equals("email") && !field.equals("phone") && !field.equals("country")) return;
        NativeAuthData.Challenge current = memory.challenge;
        // Editing the destination so it no longer matches the challenge drops the verification.
        // The submit button is then re-evaluated, and a country edit counts as phone.
        if (current != null && !current.matches(current.channel, destination(current.channel), purpose())) {
            memory.clearVerification();
            View button = controls.get("submit");
            if (button != null) {
                boolean enabled = identityReady && !busy && !memory.uncertain && available(
                    field.equals("email") ? "email" : "phone");
                button.setEnabled(enabled);
                button.setAlpha(enabled ? 1f : .50f);
            }
        }
    }

    private boolean grantMatches(String channel) {
        return memory.grant != null && memory.grant.challenge.matches(channel, destination(channel), purpose());
    }

    private void restartFormal(String view) {
        memory.clearVerification();
        clearLayers();
        memory.history.clear();
        memory.view = view;
        memory.focus = focus = "";
        memory.scroll = offset = 0;
        draw();
        scroll.scrollTo(0, 0);
        publishState();
    }

    private void tickCooldown() {
        // Clears any queued tick first, so at most one tick is pending.
        removeCallbacks(cooldownTick);
        if (closed || !foreground) return;
        NativeAuthData.Challenge challenge = memory.challenge;
        if (challenge == null) return;
        // Rounds up to whole seconds. 1500 ms left gives (1500+999)/1000 = 2; 1 ms gives 1; zero
        // or past gives 0.
        long seconds = Math.max(0, (memory.retryAt - SystemClock.elapsedRealtime() + 999) / 1000);
        // verify and phone-code show "resend". The phone view, and the email view outside login,
        // show "submit". Otherwise no key matches and no control is updated.
        String key = memory.view.equals("verify") || memory.view.equals("phone-code") ? "resend"
            : memory.view.equals("email") && !purpose().equals("login")
                || memory.view.equals("phone") ? "submit" : "";
        View control = controls.get(key);
        // Updates the button only while the challenge still matches the current input.
        if (control instanceof TextView && challenge.matches(challenge.channel,
            destination(challenge.channel), purpose())) {
            boolean ready = seconds == 0 && available(challenge.channel) && identityReady
                && !busy && !memory.uncertain;
            control.setEnabled(ready); control.setAlpha(ready ? 1 : .50f);
            ((TextView) control).setText(seconds > 0
                ? copy(seconds + "秒后重发", "Resend in " + seconds + "s")
                : key.equals("resend") ? copy("重新获取验证码", "Resend code")
                : memory.view.equals("email") && purpose().equals("register")
                    ? copy("继续验证邮箱", "Continue to email verification")
                    : copy("获取验证码", "Get verification code"));
        }
        // Reschedules every second until the countdown reaches zero.
        if (seconds > 0) postDelayed(cooldownTick, 1000);
    }

    private void sendChallenge(String channel) {
        if (!available(channel) || busy || memory.uncertain || !agreed()) return;
        String destination = destination(channel);
        // A null destination means the input did not parse.
        if (destination == null) {
            error(channel, copy(channel.equals("email") ? "请输入有效邮箱地址。"
                : "请选择地区并输入有效手机号，或直接输入带+的国际号码。",
                channel.equals("email") ? "Enter a valid email address."
                    : "Choose a region and enter a valid number, or enter an international number starting with +."));
            return;
        }
        // Same destination and purpose during cooldown: only the countdown is refreshed, and no
        // new request is sent.
        if (memory.challenge != null && memory.challenge.matches(channel, destination, purpose())
            && memory.retryAt > SystemClock.elapsedRealtime()) {
            tickCooldown();
            return;
        }
        memory.clearVerification();
        // Purpose is captured now, so the stored challenge records what it was sent for even if
        // the view changes.
        String requestPurpose = purpose();
        try {
            JSONObject payload = new JSONObject()
                .put("channel", channel).put("destination", destination)
                .put("purpose", requestPurpose).put("language", route.chinese ? "zh" : "en");
            runAuth("challenges", payload, false, reply -> {
                memory.challenge = new NativeAuthData.Challenge(
                    reply.json, channel, destination, requestPurpose);
                // retryAfter is in seconds. 30 gives a retryAt 30000 ms ahead on the
                // elapsed-realtime clock.
                memory.retryAt = SystemClock.elapsedRealtime()
                    + memory.challenge.retryAfter * 1000L;
                memory.grant = null;
                // A code typed for an earlier challenge is dropped.
                memory.values.remove(key(channel.equals("email") ? "email-code" : "phone-code"));
                String target = channel.equals("email") ? "verify" : "phone-code";
                if (memory.view.equals(target)) { draw(); tickCooldown(); } else openView(target);
            });
        } catch (JSONException exception) {
            notice(copy("无法准备验证，请重试。", "Could not prepare verification. Retry."));
        }
    }

    private void verifyChallenge(String channel) {
        if (!available(channel) || !agreed()) return;
        // An existing grant for the same channel, destination and purpose skips verifying again.
        if (grantMatches(channel)) {
            if (channel.equals("email")) openView("password"); else completeFormal();
            return;
        }
        NativeAuthData.Challenge challenge = memory.challenge;
        if (challenge == null || !challenge.matches(channel, destination(channel), purpose())) {
            notice(copy("请重新获取验证码。", "Request a new verification code."));
            return;
        }
        String code = read(channel.equals("email") ? "email-code" : "phone-code");
        // Exactly six ASCII digits.
        if (!code.matches("[0-9]{6}")) {
            error(channel.equals("email") ? "email-code" : "phone-code",
                copy("请输入6位验证码。", "Enter the 6-digit verification code."));
            return;
        }
        try {
            // Destination and purpose come from the challenge, not the current fields.
            JSONObject body = new JSONObject().put("channel", channel)
                .put("destination", challenge.destination).put("purpose", challenge.purpose)
                .put("challengeId", challenge.id).put("code", code);
            runAuth("verify", body, false, reply -> {
                memory.grant = new NativeAuthData.Grant(reply.json, challenge);
                memory.values.remove(key(channel.equals("email") ? "email-code" : "phone-code"));
                if (channel.equals("email")) openView("password"); else completeFormal();
            });
        } catch (JSONException exception) {
            notice(copy("无法准备验证，请重试。", "Could not prepare verification. Retry."));
        }
    }

    private void emailLogin() {
        if (!available("email")) return;
        String email = destination("email"); String password = read("password");
        if (email == null) {
            error("email", copy("请输入有效邮箱地址。", "Enter a valid email address.")); return;
        }
        // Rejects empty input, a length over 160 as measured by passwordLength, and any NUL
        // character. All get the same message.
        if (password.isEmpty() || NativeAuthData.passwordLength(password) > 160
            || password.indexOf(0) >= 0) {
            error("password", copy("请输入密码。", "Enter your password.")); return;
        }
        try {
            JSONObject body = new JSONObject().put("email", email).put("password", password);
            runAuth("email/login", body, true, reply -> {});
        } catch (JSONException exception) { }
    }

}
