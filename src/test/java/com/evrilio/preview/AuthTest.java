/*
 * Robolectric tests that drive the native sign-in, registration, recovery and OAuth screens
 * against a stub server seeded from a JSON file, then check both what the screen hands back to the
 * page and what the stub stored. Each test starts an App in try-with-resources, opens a screen
 * path built by screen(), taps and types by visible label, and reads results with result(), which
 * polls the App's returns. Verification codes are read back from the stub's log through code(),
 * and assertSignedIn() ties a returned sign-in to the session the server reports. The last test
 * calls the NativeAuthData parsers directly and uses refused() to require a JSONException for each
 * malformed reply.
 */
package com.evrilio.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.TextView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Account sign-in: the auth screen against the stub's session and auth endpoints. */
@RunWith(RobolectricTestRunner.class)
public final class AuthTest {
  /**
   * Passed unchanged as the entry query parameter of every screen path built below.
   */
  static final String ENTRY = "0123456789abcdef0123456789abcdef";
  static final String AGREE = "I have read and agree to the Terms of Service and Privacy Policy";

  /**
   * The page code chooses the screen; language and theme are fixed, so labels such as "Log in" are
   * matched in English. For example, "C01" gives
   * /__native/auth?screen=C01&lang=en&theme=dark&entry= followed by ENTRY.
   */
  static String screen(String page) {
    return "/__native/auth?screen=" + page + "&lang=en&theme=dark&entry=" + ENTRY;
  }

  /** The last result handed back to the page, waiting for it a few seconds. */
  static JSONObject result(App app) throws InterruptedException {
    // Polls at most 40 rounds with a quarter-second wait between them, so about ten seconds of
    // waiting before it gives up. When a poll returns several results, only the last is used and
    // the earlier ones are dropped.
    for (int round = 0; round < 40; round++) {
      List<JSONObject> returned = app.newReturns();
      if (!returned.isEmpty()) return returned.get(returned.size() - 1);
      app.waitSeconds(0.25);
    }
    // The failure message includes the current screen dump so a stuck flow can be diagnosed.
    throw new AssertionError("nothing handed back on:\n" + app.screen());
  }

  /** The code the stub "sent" to a destination, from its log. */
  static String code(App app, String destination) {
    for (String line : app.stub.drainLog()) {
      if (line.startsWith("code for " + destination + ": ")) return line.substring(line.lastIndexOf(' ') + 1);
    }
    throw new AssertionError("no code sent to " + destination);
  }

  /** A signed-in result for an account, whose session the server now reports for the WebView's cookie. */
  static JSONObject assertSignedIn(App app, String account) throws Exception {
    JSONObject result = result(app);
    // The whole result is used as the message, so a refusal or another action shows its full
    // reply.
    assertEquals(result.toString(), "signed-in", result.getString("action"));
    assertEquals(account, result.getString("accountId"));
    // Besides the returned values, the server's own view of the session must name the same account
    // as its subject and carry the same session id.
    JSONObject session = app.page.session();
    assertEquals(account, session.getJSONObject("session").getString("subject"));
    assertEquals(result.getString("sessionId"), session.getString("sessionId"));
    return result;
  }

  /**
   * Looks up the stub's stored account record by any field and fails with the key and value when
   * none matches, so callers can read fields without a null check.
   */
  static JSONObject account(App app, String key, String value) {
    JSONObject account = app.stub.find("accounts", key, value);
    assertNotNull("no account with " + key + " " + value, account);
    return account;
  }

  /** Whether the shown control labelled text (or the clickable view holding it) is enabled. */
  static boolean enabled(App app, String text) {
    // Searches the whole window from the decor view, so a label anywhere on screen counts, and
    // fails with the screen dump when it is absent.
    View found = labelled(app.activity.getWindow().getDecorView(), text);
    if (found == null) throw new AssertionError("no control \"" + text + "\" on:\n" + app.screen());
    // Walks up from the matched view to the nearest clickable view, itself included, because a
    // label is often a TextView inside a clickable row. The walk stops when a parent is not a
    // View, which happens at the top of the hierarchy.
    for (View at = found; at != null; at = at.getParent() instanceof View ? (View) at.getParent() : null) {
      if (at.isClickable()) return at.isEnabled();
    }
    // With no clickable view on the path, the label's own enabled flag is the answer.
    return found.isEnabled();
  }

  /**
   * Depth-first search in child order that returns the first visible view whose content
   * description or TextView text equals the label exactly.
   */
  private static View labelled(View view, String text) {
    // Invisible views and subtrees hidden from accessibility are skipped with all their children,
    // so hidden duplicates of a label are never matched.
    if (view.getVisibility() != View.VISIBLE
        || view.getImportantForAccessibility() == View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS) return null;
    // String.valueOf turns a missing description into "null", so only a label of exactly that text
    // could match a view without one. && binds tighter than ||, so the TextView check needs both
    // the type and matching text.
    if (text.equals(String.valueOf(view.getContentDescription()))
        || view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
    if (view instanceof ViewGroup) {
      for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
        View found = labelled(((ViewGroup) view).getChildAt(index), text);
        if (found != null) return found;
      }
    }
    return null;
  }

  // ---- sign in ---------------------------------------------------------------------------------

  @Test
  public void provisionedAccountSignsInWithTheShopReferralBound() throws Exception {
    try (App app = App.start("/seed/auth.json")) {
      // Seeds the page's saved Auth state with a referral, so the sign-in request carries a shop
      // and code that the result must echo back as a bound receipt.
      app.page.templates.put("Auth", "{\"accountId\":\"\",\"sessionId\":\"\",\"scroll\":\"0\",\"focus\":\"\",\"view\":\"methods\","
          + "\"referral\":{\"shopId\":\"SHP-0123456789ABCDEF01\",\"code\":\"REF-0123456789ABCDEF01234567\"}}");
      app.open(screen("C01"));
      app.tap("Provisioned account sign-in");
      // The spaces around the id are intentional: the returned account is alice_01, so the screen
      // must trim the input.
      app.type("Account ID", " alice_01 ");
      app.type("Access code", "alice-access-code");
      app.tap("Sign in");
      JSONObject result = assertSignedIn(app, "alice_01");
      assertEquals("bound", result.getJSONObject("referralReceipt").getString("status"));
      assertEquals("SHP-0123456789ABCDEF01", result.getJSONObject("referralReceipt").getString("shopId"));
      // The stub's referral binding for that shop must now point at the account that signed in.
      assertEquals("alice_01", app.stub.find("referralBindings", "shopId", "SHP-0123456789ABCDEF01").getString("account"));
    }
  }

  @Test
  public void emailAndPasswordSignIn() throws Exception {
    try (App app = App.start("/seed/auth.json")) {
      app.open(screen("C01"));
      app.tap("Log in with email");
      // The mixed-case address must still sign in alice_01, whose address appears in lower case in
      // other tests, so the email lookup ignores case.
      app.type("Email", "Alice@Example.com");
      app.type("Password", "correct horse battery staple");
      app.tap("Log in");
      assertSignedIn(app, "alice_01");
    }
  }

  @Test
  public void phoneSignInWithTheTextedCode() throws Exception {
    try (App app = App.start("/seed/auth.json")) {
      app.open(screen("C01"));
      app.tap("Log in with phone");
      app.type("Phone number", "+8613800000000");
      app.tap("Get verification code");
      // Asking for a code must move to the verification step before the code is typed.
      assertTrue(app.screen(), app.shows("Phone verification"));
      app.type("SMS code", code(app, "+8613800000000"));
      app.tap("Verify and continue");
      assertSignedIn(app, "alice_01");
    }
  }

  // ---- register --------------------------------------------------------------------------------

  @Test
  public void registersByEmailWithACodeThenAPassword() throws Exception {
    try (App app = App.start("/seed/auth.json")) {
      app.open(screen("C02"));
      assertTrue(app.screen(), app.shows("Create an account"));
      app.tap("Sign up with email");
      app.type("Email", "dave@example.com");
      // The policy checkbox is tapped by its full label text, which must match exactly.
      app.tap(AGREE);
      app.tap("Continue to email verification");
      assertTrue(app.screen(), app.shows("Verify your email"));
      // The code is read from the stub log right after it was requested, so it is the one sent for
      // this address.
      app.type("Email verification code", code(app, "dave@example.com"));
      app.tap("Verify and continue");
      app.type("Login password", "a long enough new password");
      app.type("Confirm password", "a long enough new password");
      app.tap("Complete registration");
      JSONObject result = result(app);
      assertEquals("signed-in", result.getString("action"));
      JSONObject account = account(app, "email", "dave@example.com");
      assertEquals(account.getString("id"), result.getString("accountId"));
      // The stub stores the password as typed, so the stored value can be compared directly.
      assertEquals("a long enough new password", account.getString("password"));
      // Registration records the version of the accepted terms on the new account.
      assertEquals("2025-01", account.getString("termsVersion"));
    }
  }

  @Test
  public void registersByPhone() throws Exception {
    try (App app = App.start("/seed/auth.json")) {
      app.open(screen("C02"));
      app.tap("Sign up with phone");
      app.type("Phone number", "+14155550123");
      app.tap(AGREE);
      app.tap("Get verification code");
      app.type("SMS code", code(app, "+14155550123"));
      app.tap("Verify and continue");
      JSONObject result = result(app);
      assertEquals("signed-in", result.getString("action"));
      assertEquals(result.getString("accountId"), account(app, "phone", "+14155550123").getString("id"));
      // A phone-only registration creates no password field on the account.
      assertFalse(account(app, "phone", "+14155550123").has("password"));
    }
  }

  @Test
  public void registrationPagesStartAtVerifyPasswordAndResult() throws Exception {
    try (App app = App.start("/seed/auth.json")) {
      app.open(screen("C41"));
      // Opened directly, the verify step has no code request behind it, so it shows a hint and
      // keeps its verify button disabled.
      assertTrue(app.screen(), app.shows("Verify your email") && app.shows("Request an email code first."));
      assertFalse(enabled(app, "Verify and continue"));
      app.back();
      // Back on a directly opened page hands a "back" action to the page instead of moving to an
      // earlier screen.
      assertEquals("back", result(app).getString("action"));
      app.open(screen("C42"));
      assertTrue(app.screen(), app.shows("Set a password"));
      // The password step opened directly has no verified address, so completion stays disabled.
      assertFalse(enabled(app, "Complete registration"));
      // Without a verified address the only way on is to verify again.
      app.tap("Verify your email again");
      // Verifying again returns to the email sign-up form.
      assertTrue(app.screen(), app.shows("Sign up with email"));
      app.back();
      assertEquals("back", result(app).getString("action"));
      app.open(screen("C43"));
      assertTrue(app.screen(), app.shows("Registration result"));
      app.tap("Back to login");
      // The result page's button asks the page to open sign-in.
      assertEquals("open-sign-in", result(app).getString("action"));
    }
  }

  // ---- recover --------------------------------------------------------------------------------

  @Test
  public void recoversByEmailWithANewPassword() throws Exception {
    try (App app = App.start("/seed/auth.json")) {
      app.open(screen("C03"));
      // Apple sign-in is not offered on the recovery screen.
      assertFalse(app.screen(), app.shows("Continue with Apple"));
      app.tap("Recover with email");
      app.type("Email", "alice@example.com");
      app.tap("Get verification code");
      app.type("Email verification code", code(app, "alice@example.com"));
      app.tap("Verify and continue");
      app.type("New password", "a brand new passphrase");
      app.type("Confirm password", "a brand new passphrase");
      app.tap("Update password");
      assertTrue(app.screen(), app.shows("Password updated"));
      assertEquals("a brand new passphrase", account(app, "id", "alice_01").getString("password"));
      // Recovering by email changes the password but leaves nobody signed in.
      assertTrue(app.page.session().isNull("session"));
      app.tap("Back to login");
      assertEquals("open-sign-in", result(app).getString("action"));
    }
  }

  @Test
  public void recoversByPhoneAndIsSignedIn() throws Exception {
    try (App app = App.start("/seed/auth.json")) {
      app.open(screen("C03"));
      app.tap("Recover with phone");
      app.type("Phone number", "+8613800000000");
      app.tap("Get verification code");
      app.type("SMS code", code(app, "+8613800000000"));
      app.tap("Verify and continue");
      assertSignedIn(app, "alice_01");
      // Phone recovery signs the account in without touching its stored password.
      assertEquals("correct horse battery staple", account(app, "id", "alice_01").getString("password"));
    }
  }

  // ---- OAuth ----------------------------------------------------------------------------------

  @Test
  public void appleSignsInTheLinkedAccountThroughTheBrowserAndReturnLink() throws Exception {
    try (App app = App.start("/seed/auth.json")) {
      app.open(screen("C01"));
      app.tap("Continue with Apple");
      assertTrue(app.screen(), app.shows("Complete authorization in your browser, then return here."));
      // Drains the log first so the next drain holds only requests made during the browser step.
      app.stub.drainLog();
      app.browse();
      List<String> log = app.stub.drainLog();
      // The provider callback must have been requested and answered with a redirect (status 302).
      assertTrue(log.toString(), log.stream().anyMatch(line -> line.startsWith("GET /api/ops/auth/oauth/callback/apple?") && line.endsWith(" 302")));
      assertSignedIn(app, "alice_01");
      // A finished OAuth flow is removed from the stub.
      assertEquals(0, app.stub.list("oauthFlows").length());
    }
  }

  @Test
  public void googleNewcomerAcceptsThePoliciesAndGetsANewAccount() throws Exception {
    try (App app = App.start("/seed/auth.json")) {
      app.open(screen("C01"));
      app.tap("Continue with Google");
      app.browse();
      // Waits long enough for the screen to notice the flow became ready.
      app.waitSeconds(2.5);
      assertTrue(app.screen(), app.shows("Authorization is ready. Continue below."));
      // Continuing without agreeing asks for agreement and sends nothing.
      app.tap("Continue sign-in");
      // Continuing without the agreement only shows this message; the later result() call finds
      // the one signed-in result.
      assertTrue(app.screen(), app.shows("Read and agree to the current Terms of Service and Privacy Policy first."));
      app.tap(AGREE);
      app.tap("Continue sign-in");
      JSONObject result = result(app);
      assertEquals("signed-in", result.getString("action"));
      JSONObject account = account(app, "id", result.getString("accountId"));
      // The new account records the Google identity it was created from.
      assertEquals("google.newcomer", account.getJSONObject("oauth").getString("google"));
    }
  }

  @Test
  public void cancellingAuthorizationEndsTheFlow() throws Exception {
    try (App app = App.start("/seed/auth.json")) {
      app.open(screen("C02"));
      app.tap("Sign up with Apple");
      app.tap("Cancel authorization");
      app.waitSeconds(0.5);
      assertTrue(app.screen(), app.shows("Authorization cancelled.") && app.shows("Sign up with Apple"));
      // Cancelling marks the stub's first flow as cancelled instead of deleting it.
      assertEquals("cancelled", app.stub.list("oauthFlows").getJSONObject(0).getString("status"));
      // The provider's late approval no longer signs anyone in.
      app.browse();
      // A browser approval that arrives after cancelling must not create a session.
      assertTrue(app.page.session().isNull("session"));
    }
  }

  // ---- rules and error paths ----------------------------------------------------------------------

  @Test
  public void wrongCredentialsCodesAndRestrictedAccountsAreRefused() throws Exception {
    try (App app = App.start("/seed/auth.json")) {
      app.open(screen("C01"));
      app.tap("Provisioned account sign-in");
      app.type("Account ID", "alice_01");
      app.type("Access code", "not-the-code");
      app.tap("Sign in");
      // A wrong access code gets the generic mismatch message and does not name the wrong field.
      assertTrue(app.screen(), app.shows("The account, access code or account type does not match."));
      app.type("Account ID", "carol_03");
      app.type("Access code", "carol-access-code");
      app.tap("Sign in");
      // Correct credentials for carol_03 are still refused because that account is restricted.
      assertTrue(app.screen(), app.shows("Access to this account is restricted."));
      app.back();
      app.tap("Log in with email");
      app.type("Email", "alice@example.com");
      app.type("Password", "correct horse battery stapler");
      app.tap("Log in");
      assertTrue(app.screen(), app.shows("Authentication failed. Check your details."));
      app.back();
      app.tap("Log in with phone");
      app.type("Phone number", "+8613800000000");
      app.tap("Get verification code");
      String code = code(app, "+8613800000000");
      // Picks a code certain to differ from the one sent: 000001 when the sent code is 000000,
      // otherwise 000000.
      app.type("SMS code", code.equals("000000") ? "000001" : "000000");
      app.tap("Verify and continue");
      assertTrue(app.screen(), app.shows("The verification code is incorrect. Check it and retry."));
      // After four refused attempts the stub still holds a single session and nothing was handed
      // back to the page.
      assertEquals(app.screen(), 1, app.stub.list("sessions").length());
      assertTrue(app.newReturns().isEmpty());
    }
  }

  @Test
  public void registrationNeedsAgreementMatchingPasswordsAndANewAddress() throws Exception {
    try (App app = App.start("/seed/auth.json")) {
      app.open(screen("C02"));
      app.tap("Sign up with email");
      app.type("Email", "alice@example.com");
      app.tap("Continue to email verification");
      // Without the agreement ticked, the first attempt is stopped before any code is requested
      // for the address.
      assertTrue(app.screen(), app.shows("Read and agree to the current Terms of Service and Privacy Policy first."));
      app.tap(AGREE);
      app.tap("Continue to email verification");
      app.type("Email verification code", code(app, "alice@example.com"));
      app.tap("Verify and continue");
      app.type("Login password", "too short");
      app.type("Confirm password", "too short");
      app.tap("Complete registration");
      // Ten characters fall below the 15-character minimum that the message states.
      assertTrue(app.screen(), app.shows("Use 15 to 160 characters for your password."));
      app.type("Login password", "a long enough new password");
      app.type("Confirm password", "a long enough other password");
      app.tap("Complete registration");
      assertTrue(app.screen(), app.shows("The passwords do not match."));
      app.type("Confirm password", "a long enough new password");
      app.tap("Complete registration");
      // Matching passwords reach the server, which refuses the address because alice_01 already
      // uses it.
      assertTrue(app.screen(), app.shows("This account already exists. Log in or recover your account."));
      // The account count stays at two and alice's password is unchanged, so the refused
      // registration wrote nothing.
      assertEquals(2, app.stub.list("accounts").length());
      assertEquals("correct horse battery staple", account(app, "id", "alice_01").getString("password"));
    }
  }

  @Test
  public void methodsTheServerDoesNotOfferStayClosed() throws Exception {
    // This seed offers fewer methods and publishes no policies, so the screens must disable what
    // the server does not offer.
    try (App app = App.start("/seed/auth-closed.json")) {
      app.open(screen("C02"));
      assertTrue(app.screen(), app.shows("Apple and Google authorization are currently unavailable."));
      assertFalse(enabled(app, "Sign up with Apple"));
      app.tap("Sign up with email");
      // Without published policies there is no registration.
      assertTrue(app.screen(), app.shows("Terms of Service and Privacy Policy are not published."));
      assertTrue(app.screen(), app.shows("Email authentication is unavailable. Retry later or choose another method."));
      assertFalse(enabled(app, "Continue to email verification"));
      // Two backs leave the flow; the hand-back is read only to clear it before the next screen
      // opens.
      app.back();
      app.back();
      result(app);
      app.open(screen("C01"));
      app.tap("Log in with phone");
      assertFalse(enabled(app, "Get verification code"));
      app.tap("Use email instead");
      // The email form's Log in button stays enabled even though phone code requests are disabled
      // in this seed.
      assertTrue(enabled(app, "Log in"));
    }
  }

  @Test
  public void aSignedInAccountIsShownInsteadOfTheForms() throws Exception {
    try (App app = App.start("/seed/auth.json")) {
      // Plants a session cookie on the API path before opening, so the screen finds an existing
      // session and shows it instead of the sign-in forms.
      CookieManager.getInstance().setCookie(App.origin() + "/api/ops/session",
          "no1_ops_session=1111111111111111111111111111111111111111111111111111111111111111; Path=/api/ops");
      app.open(screen("C01"));
      assertTrue(app.screen(), app.shows("You’re signed in") && app.shows("alice_01"));
      assertFalse(app.screen(), app.shows("Log in with email"));
      app.stub.drainLog();
      app.tap("Open My account");
      JSONObject result = result(app);
      assertEquals("open-account", result.getString("action"));
      // The returned session id comes from the server's reply for the planted cookie, not from the
      // cookie value.
      assertEquals("SES-0123456789ABCDEF01", result.getString("sessionId"));
      // Signed in, the screen asks for no sign-in capabilities.
      assertFalse(app.stub.drainLog().toString().contains("capabilities"));
    }
  }

  @Test
  public void parsersRefuseMalformedReplies() throws Exception {
    String hex = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
    // The baseline cookie is accepted; each refused line below changes one part of it: an added
    // Secure attribute, a root Path, or a flow-cookie check with false as its second argument.
    NativeAuthData.sessionCookie("no1_ops_session=" + hex + "; Path=/api/ops; HttpOnly; SameSite=Strict; Max-Age=28800");
    refused(() -> NativeAuthData.sessionCookie("no1_ops_session=" + hex + "; Path=/api/ops; HttpOnly; SameSite=Strict; Max-Age=28800; Secure"));
    refused(() -> NativeAuthData.sessionCookie("no1_ops_session=" + hex + "; Path=/; HttpOnly; SameSite=Strict; Max-Age=28800"));
    refused(() -> NativeAuthData.flowCookie("no1_auth_flow=" + hex + "; Path=/api/ops; HttpOnly; SameSite=Strict; Max-Age=1800", false));
    // A header that repeats the flow cookie name is refused.
    refused(() -> NativeAuthData.flowHeader("no1_auth_flow=" + hex + "; no1_auth_flow=" + hex));

    String flow = "OAF-0123456789ABCDEF0123456789ABCDEF";
    String good = "https://appleid.apple.com/auth/authorize?state=1";
    NativeAuthData.OAuthStart start = new NativeAuthData.OAuthStart(oauth(flow, hex, good), "apple");
    // Each authorization URL changes the good one in a single way: a non-default port, plain http,
    // a different host, a missing query, or an extra parameter.
    for (String url : new String[] {"https://appleid.apple.com:8443/auth/authorize?state=1", "http://appleid.apple.com/auth/authorize?state=1",
        "https://accounts.google.com/o/oauth2/v2/auth?state=1", "https://appleid.apple.com/auth/authorize", good + "&c=" + hex}) {
      refused(() -> new NativeAuthData.OAuthStart(oauth(flow, hex, url), "apple"));
    }
    // Any key beyond the five that oauth() writes makes the start reply malformed.
    refused(() -> new NativeAuthData.OAuthStart(oauth(flow, hex, good).put("extra", 1), "apple"));
    // A ready status with the start's own expiry and policyRequired true is accepted. The next
    // line changes both the expiry, by one millisecond, and the policy flag, and the one after
    // keeps both but reports pending; both are refused.
    new NativeAuthData.OAuthStatus(new JSONObject("{\"ok\":true,\"status\":\"ready\",\"expiresAt\":4102444800000,\"policyRequired\":true}"), start);
    refused(() -> new NativeAuthData.OAuthStatus(new JSONObject("{\"ok\":true,\"status\":\"ready\",\"expiresAt\":4102444800001,\"policyRequired\":false}"), start));
    refused(() -> new NativeAuthData.OAuthStatus(new JSONObject("{\"ok\":true,\"status\":\"pending\",\"expiresAt\":4102444800000,\"policyRequired\":true}"), start));
    assertEquals(flow, NativeAuthData.oauthReturnFlow("no1://auth/return?flow=" + flow));
    // A return link with any parameter beyond the flow id yields null instead of a flow.
    assertNull(NativeAuthData.oauthReturnFlow("no1://auth/return?flow=" + flow + "&x=1"));

    NativeAuthData.Referral referral = new NativeAuthData.Referral("SHP-0123456789ABCDEF01", "REF-0123456789ABCDEF01234567");
    // With no referral sent and none in the reply there is no receipt. A skipped referral gives a
    // receipt with an empty shopId.
    assertNull(NativeAuthData.referralReceipt(new JSONObject(), null));
    assertEquals("", NativeAuthData.referralReceipt(new JSONObject("{\"referral\":{\"status\":\"skipped\"}}"), referral).getString("shopId"));
    // A bound status must name the shop that was sent, and a reply without a referral section is
    // refused when one was sent.
    refused(() -> NativeAuthData.referralReceipt(new JSONObject("{\"referral\":{\"status\":\"bound\"}}"), referral));
    refused(() -> NativeAuthData.referralReceipt(new JSONObject("{\"referral\":{\"status\":\"bound\",\"shopId\":\"SHP-FFFFFFFFFFFFFFFFFF\"}}"), referral));
    refused(() -> NativeAuthData.referralReceipt(new JSONObject("{}"), referral));

    // The two %s slots are the password minimum and the terms URL, so each case varies only those
    // two values.
    String capabilities = "{\"ok\":true,\"email\":{\"login\":true,\"register\":true,\"recover\":true},"
        + "\"phone\":{\"login\":true,\"register\":true,\"recover\":false},\"password\":{\"minLength\":%s,\"maxLength\":160},"
        + "\"policies\":{\"terms\":{\"version\":\"1\",\"url\":\"%s\"},\"privacy\":{\"version\":\"1\",\"url\":\"https://example.com/p\"}}}";
    // Accepted with a 15-character minimum and a terms URL on the same origin that is passed as
    // the second argument.
    NativeAuthData.Capabilities offered = new NativeAuthData.Capabilities(
        new JSONObject(String.format(capabilities, 15, "http://127.0.0.1:8801/legal/terms")), "http://127.0.0.1:8801");
    assertTrue(offered.available("email", "register"));
    assertFalse(offered.available("phone", "recover"));
    // With no apple or google sections in the reply, both flags are false.
    assertFalse(offered.apple || offered.google);
    // This case changes both the minimum, to 14, and the terms URL, so its refusal does not single
    // out one of them.
    refused(() -> new NativeAuthData.Capabilities(new JSONObject(String.format(capabilities, 14, "https://example.com/t")), "http://127.0.0.1:8801"));
    // Only the terms URL's port differs from the given origin here, and that alone is refused.
    refused(() -> new NativeAuthData.Capabilities(new JSONObject(String.format(capabilities, 15, "http://127.0.0.1:9999/t")), "http://127.0.0.1:8801"));

    NativeAuthData.State.parse(new JSONObject("{\"accountId\":\"\",\"sessionId\":\"\",\"scroll\":\"0\",\"focus\":\"\",\"view\":\"methods\"}"));
    // A saved state naming an account with an empty session id is refused, and so is a view other
    // than "methods".
    refused(() -> NativeAuthData.State.parse(new JSONObject("{\"accountId\":\"alice_01\",\"sessionId\":\"\",\"scroll\":\"0\",\"focus\":\"\",\"view\":\"methods\"}")));
    refused(() -> NativeAuthData.State.parse(new JSONObject("{\"accountId\":\"\",\"sessionId\":\"\",\"scroll\":\"0\",\"focus\":\"\",\"view\":\"signup\"}")));
  }

  /**
   * Builds the minimal OAuth start reply with exactly five keys and a fixed expiry, so each test
   * above changes one thing at a time.
   */
  private static JSONObject oauth(String flow, String continuation, String url) throws JSONException {
    return new JSONObject().put("ok", true).put("flowId", flow).put("continuation", continuation).put("authorizationUrl", url)
        .put("expiresAt", 4102444800000L);
  }

  private interface Parse { void run() throws Exception; }

  /**
   * Passes only when the call throws JSONException; any other exception fails the test with it as
   * the cause. fail() sits after the try, so its AssertionError is never caught by the handlers
   * above it.
   */
  private static void refused(Parse parse) {
    try {
      parse.run();
    } catch (JSONException expected) {
      return;
    } catch (Exception other) {
      throw new AssertionError(other);
    }
    fail("accepted a malformed value");
  }
}
