package com.evrilio.preview;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

final class NativeAuthScreen extends FrameLayout implements NativePrimaryPanel {
  private boolean active;
  private volatile NativeContactScreen.Identity actor;
  private LinearLayout body;
  private boolean busy;
  private NativeAuthData.Capabilities capabilities;
  private boolean capabilitiesLoading;
  private volatile boolean closed;
  private volatile int generation;
  private boolean identityLoading;
  private boolean identityReady;
  private boolean painting;
  private boolean restoring;
  private volatile boolean returning;
  private TextView status;
  private Map<String, View> controls = new LinkedHashMap<>();
  private Map<String, EditText> inputs = new LinkedHashMap<>();
  /**
   * Reads and login requests run on separate single-thread queues, so a cancel is not queued
   * behind pending reads.
   */
  private final ExecutorService reads = Executors.newSingleThreadExecutor();
  private final ExecutorService login = Executors.newSingleThreadExecutor();
  private volatile boolean foreground = true;
  private String focus = "";
  private final Runnable oauthPoll = this::pollOAuth;
  private final Activity activity;
  final NativeAuthRoute route;
  private final Memory memory;
  private final Typeface font;
  private final int background;
  private final int strong;
  private final int muted;
  private final int line;

  /**
   * Reply body plus the flow and session cookies returned with it.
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
   * Carries a status and a machine-readable code so callers can branch on the code.
   */
  private static final class Failure extends IOException {
    final int status;
    final String code;

    Failure(int status, String code) {
      this.status = status;
      this.code = code;
    }
  }

  private void field(
    String name,
    String label,
    String hint,
    int maxChars,
    int inputType,
    boolean secret
  ) {
    label(label);
    LinearLayout shell = new LinearLayout(activity);
    shell.setGravity(Gravity.CENTER_VERTICAL);
    shell.setBackground(shape(background, line, 8));
    EditText input = new EditText(activity);
    input.setTextSize(14f);
    input.setTypeface(font);
    input.setTextColor(strong);
    input.setHintTextColor(muted);
    input.setHint(hint);
    input.setContentDescription(label);
    input.setSingleLine(true);
    input.setInputType(inputType | (secret ? InputType.TYPE_TEXT_VARIATION_PASSWORD : 0));
    if (secret) input.setTransformationMethod(PasswordTransformationMethod.getInstance());
    // Password fields count length with NativeAuthData.passwordLength on the whole text the edit
    // would produce, and drop the edit entirely when it goes over maxChars ("" rejects it, null
    // keeps it). Other fields use LengthFilter, which truncates the insertion instead.
    input.setFilters(new InputFilter[] {
      name.equals("password") || name.equals("new-password") || name.equals("confirm-password")
        ? (source, start, end, destination, dstart, dend) -> {
          String replaced = destination.subSequence(0, dstart) + source.subSequence(start, end).toString()
            + destination.subSequence(dend, destination.length());
          return NativeAuthData.passwordLength(replaced) > maxChars ? "" : null;
        }
        : new InputFilter.LengthFilter(maxChars)
    });
    // Framework state saving is off, so after recreation a field only gets text from memory
    // through read(name), and only once the identity is ready.
    input.setSaveEnabled(false);
    input.setFreezesText(false);
    input.setImportantForAutofill(secret ? IMPORTANT_FOR_AUTOFILL_YES : IMPORTANT_FOR_AUTOFILL_AUTO);
    input.setAutofillHints(
      name.equals("account") ? View.AUTOFILL_HINT_USERNAME
        : name.equals("email") ? View.AUTOFILL_HINT_EMAIL_ADDRESS
        : name.equals("phone") ? View.AUTOFILL_HINT_PHONE
        : name.equals("access-code") || name.equals("password")
          ? View.AUTOFILL_HINT_PASSWORD
          : "newPassword"
    );
    input.setBackgroundColor(Color.TRANSPARENT);
    input.setPadding(dp(14), dp(12), dp(10), dp(12));
    input.setMinimumHeight(dp(48));
    input.setText(identityReady ? read(name) : "");
    shell.addView(input, new LinearLayout.LayoutParams(0, -2, 1));
    inputs.put(name, input);
    controls.put("field:" + name, input);
    input.setOnFocusChangeListener((view, hasFocus) -> {
      // Focus gained during painting is ignored, so a redraw that refocuses a field does not
      // overwrite the stored focus.
      if (hasFocus && !painting) {
        restoring = false;
        memory.focus = "field:" + name;
        focus = memory.focus;
        publishState();
      }
    });
    input.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
      @Override public void onTextChanged(CharSequence value, int start, int before, int count) {
        // Text set while painting, before the identity is ready, or while busy is not written back
        // to memory, so redraws and locked fields leave stored values untouched.
        if (!painting && identityReady && !busy) {
          memory.values.put(key(name), value.toString());
          destinationEdited(name);
        }
      }
      @Override public void afterTextChanged(Editable value) {}
    });
    input.setImeOptions(name.equals("access-code") ? EditorInfo.IME_ACTION_GO : EditorInfo.IME_ACTION_NEXT);
    input.setOnEditorActionListener((view, action, event) -> {
      if (name.equals("access-code")
        && (action == EditorInfo.IME_ACTION_GO
          || (event != null
            && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
            && event.getAction() == KeyEvent.ACTION_UP))) {
        submit();
        return true;
      }
      return false;
    });
    input.setEnabled(identityReady && !busy);
    if (secret) {
      TextView reveal = text(copy("显示", "Show"), 12, 500, muted, 16.8f);
      reveal.setGravity(Gravity.CENTER);
      reveal.setPadding(dp(8), 0, dp(8), 0);
      reveal.setMinWidth(dp(48));
      reveal.setMinHeight(dp(48));
      bind(reveal, "reveal:" + name, copy("显示密码", "Show password"), () -> {
        // A null transformation means the password is shown; each tap flips between shown and
        // masked.
        boolean hidden = input.getTransformationMethod() != null;
        input.setTransformationMethod(hidden ? null : PasswordTransformationMethod.getInstance());
        reveal.setText(copy(hidden ? "隐藏" : "显示", hidden ? "Hide" : "Show"));
        reveal.setContentDescription(copy(hidden ? "隐藏密码" : "显示密码", hidden ? "Hide password" : "Show password"));
        // Puts the cursor back at the end after the transformation changes.
        input.setSelection(input.length());
      });
      shell.addView(reveal, new LinearLayout.LayoutParams(-2, dp(48)));
    }
    add(body, shell, 6);
  }

  private String purpose() {
    // Only C03 and C01 are mapped; any other page code is treated as registration.
    if (route.page.equals("C03")) return "recover";
    if (route.page.equals("C01")) return "login";
    return "register";
  }

  /**
   * OAuth is never offered for recovery, and any provider other than apple or google is
   * unavailable.
   */
  private boolean oauthAvailable(String provider) {
    return formalOrigin()
      && !purpose().equals("recover")
      && capabilities != null
      && (provider.equals("apple")
        ? capabilities.apple
        : provider.equals("google") && capabilities.google);
  }

  /**
   * A flow stays current only while the screen is open and in front, its owner still matches the
   * current actor and cookie, and the stored owner scope still matches that actor.
   */
  private boolean oauthCurrent(OAuthFlow flow) {
    return !closed
      && foreground
      && !returning
      && memory.oauth == flow
      && !flow.retired
      && actor != null
      && flow.owner.same(actor)
      && flow.owner.cookie.equals(cookie())
      && memory.ownerScope.equals(binding(actor));
  }

  boolean oauthReturned(String flowKey) {
    // Returns true whenever the flow key is known, but rereads identity only while this panel is
    // active and in the foreground.
    if (closed || returning || !memory.hasOAuthFlow(flowKey)) return false;
    if (active && foreground) readIdentity();
    return true;
  }

  private void startOAuth(String provider) {
    if (!localOwnerReady()
      || busy
      || memory.uncertain
      || memory.oauth != null
      || !oauthAvailable(provider)
      || actor == null
      || !actor.account.isEmpty()
    ) return;
    // Clears the earlier agreement so the current terms and privacy versions must be accepted
    // again for this flow.
    memory.accepted = false;
    memory.privacyVersion = "";
    memory.termsVersion = "";
    try {
      runAuth("oauth/start",
        new JSONObject().put("provider", provider).put("returnTo", "android"),
        false,
        reply -> {
          final NativeAuthData.OAuthStart start;
          try {
            start = new NativeAuthData.OAuthStart(reply.json, provider);
          } catch (JSONException error) {
            memory.uncertain = true;
            draw();
            button(
              copy("检查登录状态", "Check sign-in status"),
              "retry",
              this::readIdentity,
              false
            );
            notice(copy(
              "授权回执无法确认，请先检查登录状态。",
              "Authorization could not be confirmed. Check the session first."
            ));
            return;
          }
          // The flow's owner is the actor at the time of the reply, and every later check compares
          // against it.
          memory.oauth = new OAuthFlow(start, actor, memory.flow);
          memory.clearVerification();
          clearLayers();
          memory.history.clear();
          memory.view = "methods";
          draw();
          openOAuthBrowser();
        }
      );
    } catch (JSONException error) {
      notice(copy("无法准备授权，请重试。", "Could not prepare authorization. Retry."));
    }
  }

  private void openOAuthBrowser() {
    OAuthFlow flow = memory.oauth;
    if (flow == null
      || !oauthCurrent(flow)
      || busy
      || !NativeAuthData.oauthUrl(flow.start.provider, flow.start.url)
    ) return;
    hideKeyboard();
    try {
      activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(flow.start.url)));
    } catch (ActivityNotFoundException error) {
      notice(copy(
        "无法打开浏览器，可检查授权状态或取消。",
        "The browser could not open. Check authorization or cancel."
      ));
    }
    // Removing the callback first keeps a single pending poll. Polling is scheduled even if the
    // browser failed to open, so the status can still be checked.
    removeCallbacks(oauthPoll);
    postDelayed(oauthPoll, 2000L);
  }

  private void oauthPanel() {
    OAuthFlow flow = memory.oauth;
    if (flow == null) return;
    String label = flow.start.provider.equals("apple") ? "Apple" : "Google";
    heading(
      copy(label + " 授权", "Continue with " + label),
      copy(
        flow.uncertain
          ? "登录结果尚未确认，先检查当前会话。"
          : flow.status.equals("ready")
            ? "授权已完成，请继续。"
            : "在系统浏览器完成授权后返回这里。",
        flow.uncertain
          ? "The sign-in result is unconfirmed. Check the current session first."
          : flow.status.equals("ready")
            ? "Authorization is ready. Continue below."
            : "Complete authorization in your browser, then return here."
      )
    );
    if (flow.uncertain) {
      button(
        copy("检查登录状态", "Check sign-in status"),
        "retry",
        this::readIdentity,
        false
      );
      if (flow.checking || busy) disable("retry");
      if (flow.sessionChecked && !flow.completeBody.isEmpty()) {
        button(
          copy("重试原登录请求", "Retry original sign-in"),
          "submit",
          this::completeOAuth,
          true
        );
      }
    } else if (flow.status.equals("ready")) {
      if (flow.policyRequired) policyAgreement();
      button(
        flow.completeBody.isEmpty()
          ? copy("继续登录", "Continue sign-in")
          : copy("重试登录", "Retry sign-in"),
        "submit",
        this::completeOAuth,
        true
      );
      if (busy) disable("submit");
    } else {
      button(
        copy("继续打开浏览器", "Open browser again"),
        flow.start.provider,
        this::openOAuthBrowser,
        false
      );
      button(
        flow.checking
          ? copy("正在检查…", "Checking…")
          : copy("检查授权状态", "Check authorization"),
        "retry",
        () -> {
          flow.sessionChecked = false;
          readIdentity();
        },
        false
      );
      if (flow.checking || busy) disable("retry");
    }
    button(
      copy("取消授权", "Cancel authorization"),
      "sign-in",
      this::cancelOAuth,
      false,
      true
    );
    if (busy) {
      disable("sign-in");
      disable(flow.start.provider);
    }
  }

  private void resumeOAuth() {
    OAuthFlow flow = memory.oauth;
    if (flow == null
      || !localOwnerReady()
      || busy
      || !actor.account.isEmpty()
    ) return;
    try {
      // A flow that no longer matches this actor and flow, or that cannot be compared, is retired
      // and cancelled on the server.
      if (!flow.matches(actor, flow())) {
        retireOAuth(true);
        draw();
        return;
      }
    } catch (JSONException ignored) {
      retireOAuth(true);
      draw();
      return;
    }
    if (flow.checking) return;
    // pollOAuth refuses to run until this flag is set.
    flow.sessionChecked = true;
    if (flow.cancelRequested) {
      retireOAuth(true);
      draw();
      notice(copy("已取消授权。", "Authorization cancelled."));
      return;
    }
    // Waits without retiring while capabilities are still unknown.
    if (capabilities == null) return;
    if (!oauthAvailable(flow.start.provider)) {
      retireOAuth(true);
      draw();
      notice(copy("此授权方式暂不可用。", "This authorization method is unavailable."));
      return;
    }
    pollOAuth();
  }

  private void pollOAuth() {
    removeCallbacks(oauthPoll);
    OAuthFlow flow = memory.oauth;
    if (flow == null
      || !oauthCurrent(flow)
      || busy
      || flow.checking
      || flow.cancelRequested
      || !flow.sessionChecked
    ) return;
    if (!oauthAvailable(flow.start.provider)) {
      retireOAuth(true);
      draw();
      return;
    }
    flow.beginStatus();
    if (flow.uncertain) draw();
    // cancelOAuth bumps generation, so replies from a request started before the cancel are
    // discarded.
    int requestGeneration = generation;
    reads.execute(() -> {
      NativeAuthData.OAuthStatus status = null;
      String code = "";
      try {
        // Identity is read before and after the status call. A change of session on either side is
        // reported as a 409 auth_session_changed.
        NativeContactScreen.Identity before =
          NativeContactScreen.Identity.parse(request(flow.owner.cookie, null).json, flow.owner.cookie);
        if (!flow.owner.same(before)) throw new Failure(409, "auth_session_changed");
        status = new NativeAuthData.OAuthStatus(
          requestAuth("oauth/status", flow.start.body(), flow.owner.cookie, flow.authFlow, false).json,
          flow.start
        );
        NativeContactScreen.Identity after =
          NativeContactScreen.Identity.parse(request(flow.owner.cookie, null).json, flow.owner.cookie);
        if (!flow.owner.same(after)) throw new Failure(409, "auth_session_changed");
      } catch (Failure failure) {
        code = failure.code;
        status = null;
      } catch (IOException | JSONException failure) {
        code = "unavailable";
        status = null;
      }
      NativeAuthData.OAuthStatus result = status;
      String failureCode = code;
      post(() -> {
        // Replies for a replaced, retired or outdated flow, or for a closed or backgrounded
        // screen, are dropped without touching the UI.
        if (memory.oauth != flow
          || flow.retired
          || closed
          || requestGeneration != generation
          || !foreground
          || returning
        ) return;
        flow.checking = false;
        // The flow is still stored but no longer belongs to the current session, so private data
        // is cleared before identity is reread.
        if (!oauthCurrent(flow)) {
          clearPrivate();
          readIdentity();
          return;
        }
        if (result == null) {
          // String.matches needs the whole code to equal one of the alternatives.
          if (failureCode.matches("auth_session_changed|session_changed")) {
            clearPrivate();
            readIdentity();
            return;
          }
          if (failureCode.matches(
            "auth_oauth_invalid_flow|auth_oauth_expired|auth_oauth_cancelled|auth_oauth_failed"
          )) {
            // The server has already ended the flow, so no cancel request is sent.
            retireOAuth(false);
            draw();
            notice(oauthError(failureCode));
            readIdentity();
            return;
          }
          draw();
          notice(copy(
            "暂时无法检查授权，请重试。",
            "Authorization could not be checked. Retry."
          ));
        } else {
          // The status is recorded on the flow before terminal states are handled.
          boolean automaticCompletion = flow.acceptStatus(result);
          if (result.status.matches("cancelled|failed")) {
            retireOAuth(false);
            draw();
            notice(oauthError("auth_oauth_" + result.status));
            return;
          }
          draw();
          if (result.status.equals("ready")) {
            if (automaticCompletion) completeOAuth();
            return;
          }
        }
        // Polling repeats every 2 s only while the flow is current and certain. Ready and terminal
        // states return before this point.
        if (oauthCurrent(flow) && !flow.uncertain) {
          postDelayed(oauthPoll, 2000L);
        }
      });
    });
  }

  private void cancelOAuth() {
    OAuthFlow flow = memory.oauth;
    if (flow == null || busy) return;
    flow.cancelRequested = true;
    flow.checking = false;
    flow.sessionChecked = false;
    // Bumping generation drops in-flight replies, so the loading flags they would have cleared are
    // reset here.
    generation++;
    capabilitiesLoading = false;
    identityLoading = false;
    removeCallbacks(oauthPoll);
    disconnect();
    readIdentity();
  }

  private void retireOAuth(boolean notifyServer) {
    removeCallbacks(oauthPoll);
    OAuthFlow flow = memory.oauth;
    if (flow == null) return;
    // The flow is detached and marked retired before the server is told, so late replies see it as
    // retired.
    memory.oauth = null;
    flow.retired = true;
    flow.checking = false;
    // Skipped once the login executor is shut down, since execute would then be rejected. A failed
    // cancel is ignored.
    if (notifyServer && !login.isShutdown()) {
      login.execute(() -> {
        try {
          requestAuth("oauth/cancel", flow.start.body(), flow.owner.cookie, flow.authFlow, false, true);
        } catch (IOException | JSONException ignored) {
          // The attempt is already retired locally.
        }
      });
    }
  }

  private boolean oauthAgreed() {
    // Agreement counts only when both documents are present and the accepted versions equal the
    // current ones. Otherwise the user is told and focus moves to the agree control.
    if (capabilities != null
      && capabilities.terms != null
      && capabilities.privacy != null
      && memory.accepted
      && memory.termsVersion.equals(capabilities.terms.version)
      && memory.privacyVersion.equals(capabilities.privacy.version)) return true;
    notice(copy(
      "请先阅读并同意当前服务条款与隐私政策。",
      "Read and agree to the current Terms of Service and Privacy Policy first."
    ));
    View agreement = controls.get("agree");
    if (agreement != null) agreement.requestFocus();
    return false;
  }

}
