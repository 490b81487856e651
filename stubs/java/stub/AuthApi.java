package stub;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the server's sign-in service under /api/ops/auth: capabilities (with the auth flow
 * cookie), e-mail and SMS challenges with their codes (written to the log instead of sent),
 * verification grants, register, recover, phone and e-mail login, and OAuth sign-in with Apple and
 * Google (start, status, complete, cancel, and the provider's callback). The providers themselves
 * are plain stand-in pages under /__web/<host><path>: the person signed in at the provider
 * ("providerUsers") approves at once and is sent back to the callback. Their marks on the sign-in
 * screen, GET /design/assets/v4/auth-apple.png and auth-google.png, are plain placeholders.
 *
 * Store: "auth" (optional settings: "email"/"phone" lists of the purposes on offer, "oauth" list of
 * providers, "password" {minLength, maxLength}, "policies" {terms, privacy} versions or null,
 * "retryAfter" seconds), "providerUsers" {"apple": subject, "google": subject}, accounts with
 * "email", "phone", "password", "oauth" {provider: subject}, "restricted"; the stub's own
 * "authFlows", "authChallenges", "authGrants", "oauthFlows"; shop referrals read from
 * "referralLinks" [{id, shopId, code, state, version}] and written to "referralBindings".
 */
final class AuthApi {
  static final String PREFIX = "/api/ops/auth/";
  static final long MINUTES_10 = 10L * 60 * 1000, MINUTES_30 = 30L * 60 * 1000;
  static final String[] PURPOSES = {"login", "register", "recover"};

  private AuthApi() {}

  static void register(Stub stub) {
    stub.route("GET", PREFIX + "capabilities", AuthApi::capabilities);
    stub.route("POST", PREFIX + "challenges", AuthApi::challenge);
    stub.route("POST", PREFIX + "verify", AuthApi::verify);
    stub.route("POST", PREFIX + "register", AuthApi::register);
    stub.route("POST", PREFIX + "recover", AuthApi::recover);
    stub.route("POST", PREFIX + "phone/login", AuthApi::phoneLogin);
    stub.route("POST", PREFIX + "email/login", AuthApi::emailLogin);
    stub.route("POST", PREFIX + "oauth/start", AuthApi::oauthStart);
    stub.route("POST", PREFIX + "oauth/status", AuthApi::oauthStatus);
    stub.route("POST", PREFIX + "oauth/complete", AuthApi::oauthComplete);
    stub.route("POST", PREFIX + "oauth/cancel", AuthApi::oauthCancel);
    stub.route("GET", PREFIX + "oauth/callback/(apple|google)", AuthApi::oauthCallback);
    stub.route("GET", "/__web/(appleid\\.apple\\.com/auth/authorize|accounts\\.google\\.com/o/oauth2/v2/auth)",
        AuthApi::provider);
    stub.route("GET", "/legal/(terms|privacy)", call -> call.raw(200, "text/plain; charset=utf-8",
        (call.group(1) + " " + policies(call.stub).optString(call.group(1))).getBytes(StandardCharsets.UTF_8)));
    stub.route("GET", "/design/assets/v4/auth-(apple|google)\\.png", call -> DiscoveryApi.placeholder(call, "png"));
  }

  // ---- settings ---------------------------------------------------------------------------------

  private static JSONObject settings(Stub stub) {
    synchronized (stub.store) {
      JSONObject auth = stub.store.optJSONObject("auth");
      return auth == null ? new JSONObject() : auth;
    }
  }

  /** A channel's purposes on offer; all three when the settings do not say. */
  private static boolean offered(Stub stub, String channel, String purpose) {
    JSONArray list = settings(stub).optJSONArray(channel);
    if (list == null) return true;
    for (int index = 0; index < list.length(); index++) if (purpose.equals(list.optString(index))) return true;
    return false;
  }

  private static boolean oauthOffered(Stub stub, String provider) {
    JSONArray list = settings(stub).optJSONArray("oauth");
    if (list == null) return true;
    for (int index = 0; index < list.length(); index++) if (provider.equals(list.optString(index))) return true;
    return false;
  }

  /** The current policy versions {terms, privacy}, or an empty object when none are published. */
  private static JSONObject policies(Stub stub) {
    JSONObject auth = settings(stub);
    if (auth.has("policies") && auth.isNull("policies")) return new JSONObject();
    JSONObject policies = auth.optJSONObject("policies");
    try {
      return policies != null ? policies : new JSONObject().put("terms", "2025-01").put("privacy", "2025-01");
    } catch (JSONException impossible) { throw new IllegalStateException(impossible); }
  }

  private static int minLength(Stub stub) {
    JSONObject password = settings(stub).optJSONObject("password");
    return password == null ? 15 : password.optInt("minLength", 15);
  }

  private static int maxLength(Stub stub) {
    JSONObject password = settings(stub).optJSONObject("password");
    return password == null ? 160 : password.optInt("maxLength", 160);
  }

  /** The address the app reached the stub at, for links back to it. */
  private static String origin(Call call) {
    return "http://" + call.header("Host");
  }

  // ---- the auth flow cookie -----------------------------------------------------------------------

  /** The live auth flow of the request's no1_auth_flow cookie, or null. */
  private static JSONObject flow(Call call) {
    JSONObject flow = call.stub.find("authFlows", "id", call.cookie("no1_auth_flow"));
    return flow == null || flow.optLong("expiresAt") < System.currentTimeMillis() ? null : flow;
  }

  private static String requireFlow(Call call) throws Call.Fail {
    JSONObject flow = flow(call);
    if (flow == null) throw new Call.Fail(409, "auth_invalid_flow");
    return flow.optString("id");
  }

  private static void capabilities(Call call) throws Exception {
    Stub stub = call.stub;
    if (flow(call) == null) {
      // A request without a live flow gets a new one.
      String id = Stub.hex(64);
      synchronized (stub.store) {
        stub.list("authFlows").put(new JSONObject().put("id", id).put("expiresAt", System.currentTimeMillis() + MINUTES_30));
      }
      call.setCookie("no1_auth_flow=" + id + "; Path=/api/ops/auth; HttpOnly; SameSite=Strict; Max-Age=1800");
    }
    JSONObject body = new JSONObject();
    for (String channel : new String[] {"email", "phone"}) {
      JSONObject purposes = new JSONObject();
      for (String purpose : PURPOSES) purposes.put(purpose, offered(stub, channel, purpose));
      body.put(channel, purposes);
    }
    body.put("password", new JSONObject().put("minLength", minLength(stub)).put("maxLength", maxLength(stub)));
    body.put("oauth", new JSONObject().put("apple", oauthOffered(stub, "apple")).put("google", oauthOffered(stub, "google")));
    JSONObject versions = policies(stub);
    if (versions.length() == 0) body.put("policies", JSONObject.NULL);
    else {
      JSONObject policies = new JSONObject();
      for (String kind : new String[] {"terms", "privacy"}) {
        policies.put(kind, new JSONObject().put("version", versions.getString(kind)).put("url", origin(call) + "/legal/" + kind));
      }
      body.put("policies", policies);
    }
    call.ok(body);
  }

  // ---- challenges and grants ----------------------------------------------------------------------

  /** The account an e-mail address or phone number belongs to, or null. */
  static JSONObject accountFor(Stub stub, String channel, String destination) {
    synchronized (stub.store) {
      JSONArray accounts = stub.list("accounts");
      for (int index = 0; index < accounts.length(); index++) {
        JSONObject account = accounts.optJSONObject(index);
        String value = account == null ? null : account.optString(channel, null);
        if (value != null && (channel.equals("email") ? value.equalsIgnoreCase(destination) : value.equals(destination))) return account;
      }
      return null;
    }
  }

  private static void validDestination(String channel, String destination) throws Call.Fail {
    boolean valid = channel.equals("email")
        ? destination.length() <= 254 && destination.matches("[^\\s@]+@[^\\s@]+\\.[^\\s@]+")
        : channel.equals("phone") && destination.matches("\\+[1-9][0-9]{6,14}");
    if (!valid) throw new Call.Fail(400, "invalid_request");
  }

  private static void challenge(Call call) throws Exception {
    Stub stub = call.stub;
    JSONObject body = call.json();
    String flow = requireFlow(call);
    String channel = body.optString("channel"), destination = body.optString("destination"), purpose = body.optString("purpose");
    validDestination(channel, destination);
    if (!purpose.matches("login|register|recover")) throw new Call.Fail(400, "invalid_request");
    if (!offered(stub, channel, purpose)) throw new Call.Fail(503, "auth_unavailable");
    long now = System.currentTimeMillis();
    int retryAfter = settings(stub).optInt("retryAfter", 30);
    String code = Stub.code(6);
    JSONObject challenge = new JSONObject().put("id", Stub.id("CHL-", 32)).put("flow", flow).put("channel", channel)
        .put("destination", destination).put("purpose", purpose).put("code", code).put("attempts", 0)
        .put("expiresAt", now + MINUTES_10);
    synchronized (stub.store) {
      JSONArray challenges = stub.list("authChallenges");
      for (int index = challenges.length() - 1; index >= 0; index--) {
        JSONObject earlier = challenges.optJSONObject(index);
        if (!flow.equals(earlier.optString("flow")) || !destination.equals(earlier.optString("destination"))) continue;
        // One code at a time for a destination: a resend inside the wait is refused, later ones replace it.
        if (earlier.optLong("sentAt") + retryAfter * 1000L > now) throw new Call.Fail(429, "auth_try_again_later");
        challenges.remove(index);
      }
      challenge.put("sentAt", now);
      challenges.put(challenge);
    }
    // Login and recovery codes go only to a destination that has an account; the reply is the same,
    // so it does not tell who has one.
    if (!purpose.equals("register") && accountFor(stub, channel, destination) == null) {
      stub.log("no account for " + destination + ": no code sent");
    } else {
      stub.log("code for " + destination + ": " + code);
    }
    call.ok(new JSONObject().put("challengeId", challenge.getString("id")).put("expiresAt", challenge.getLong("expiresAt"))
        .put("retryAfter", retryAfter));
  }

  private static void verify(Call call) throws Exception {
    Stub stub = call.stub;
    JSONObject body = call.json();
    String flow = requireFlow(call);
    synchronized (stub.store) {
      JSONObject challenge = stub.find("authChallenges", "id", body.optString("challengeId"));
      if (challenge == null || !flow.equals(challenge.optString("flow"))
          || !challenge.optString("channel").equals(body.optString("channel"))
          || !challenge.optString("destination").equals(body.optString("destination"))
          || !challenge.optString("purpose").equals(body.optString("purpose"))) throw new Call.Fail(409, "auth_invalid_challenge");
      if (challenge.optLong("expiresAt") < System.currentTimeMillis()) {
        remove(stub, "authChallenges", challenge);
        throw new Call.Fail(410, "auth_verification_expired");
      }
      if (!challenge.optString("code").equals(body.optString("code"))) {
        // Five wrong codes end the challenge.
        challenge.put("attempts", challenge.optInt("attempts") + 1);
        if (challenge.optInt("attempts") >= 5) remove(stub, "authChallenges", challenge);
        throw new Call.Fail(400, "auth_invalid_code");
      }
      remove(stub, "authChallenges", challenge);
      JSONObject grant = new JSONObject().put("grant", Stub.hex(64)).put("flow", flow)
          .put("channel", challenge.getString("channel")).put("destination", challenge.getString("destination"))
          .put("purpose", challenge.getString("purpose")).put("expiresAt", System.currentTimeMillis() + MINUTES_10);
      stub.list("authGrants").put(grant);
      call.ok(new JSONObject().put("grant", grant.getString("grant")).put("expiresAt", grant.getLong("expiresAt")));
    }
  }

  /** Takes the request's grant for a purpose: it must belong to this flow, channel and destination. */
  private static JSONObject takeGrant(Call call, JSONObject body, String channel, String purpose) throws Exception {
    String flow = requireFlow(call);
    synchronized (call.stub.store) {
      JSONObject grant = call.stub.find("authGrants", "grant", body.optString("grant"));
      if (grant == null || !flow.equals(grant.optString("flow")) || !purpose.equals(grant.optString("purpose"))
          || !channel.equals(grant.optString("channel")) || !grant.optString("destination").equals(body.optString("destination"))
          || grant.optLong("expiresAt") < System.currentTimeMillis()) throw new Call.Fail(409, "auth_verification_expired");
      remove(call.stub, "authGrants", grant);
      return grant;
    }
  }

  private static String password(Call call, JSONObject body) throws Call.Fail {
    String value = Normalizer.normalize(body.optString("password"), Normalizer.Form.NFC);
    int length = value.codePointCount(0, value.length());
    if (length < minLength(call.stub) || length > maxLength(call.stub) || value.indexOf(0) >= 0) {
      throw new Call.Fail(400, "auth_invalid_password");
    }
    return value;
  }

  /** The terms and privacy versions the request accepts must be the current ones. */
  private static void accepted(Call call, JSONObject body) throws Call.Fail {
    JSONObject versions = policies(call.stub);
    if (versions.length() == 0) throw new Call.Fail(503, "auth_unavailable");
    if (!body.optBoolean("accepted") || !versions.optString("terms").equals(body.optString("termsVersion"))
        || !versions.optString("privacy").equals(body.optString("privacyVersion"))) throw new Call.Fail(409, "auth_policies_changed");
  }

  private static void register(Call call) throws Exception {
    JSONObject body = call.json();
    String channel = body.optString("channel");
    if (!channel.matches("email|phone")) throw new Call.Fail(400, "invalid_request");
    accepted(call, body);
    String password = channel.equals("email") ? password(call, body) : null;
    JSONObject grant = takeGrant(call, body, channel, "register");
    String destination = grant.getString("destination");
    JSONObject account;
    synchronized (call.stub.store) {
      if (accountFor(call.stub, channel, destination) != null) throw new Call.Fail(409, "auth_account_exists");
      account = newAccount(call.stub, body).put(channel, destination);
      if (password != null) account.put("password", password);
    }
    signedIn(call, account, body);
  }

  private static void recover(Call call) throws Exception {
    JSONObject body = call.json();
    String channel = body.optString("channel");
    if (!channel.matches("email|phone")) throw new Call.Fail(400, "invalid_request");
    String password = channel.equals("email") ? password(call, body) : null;
    JSONObject grant = takeGrant(call, body, channel, "recover");
    JSONObject account = accountFor(call.stub, channel, grant.getString("destination"));
    if (account == null) throw new Call.Fail(403, "auth_invalid_grant");
    if (password == null) {
      // Recovery by phone signs in; it sets no password.
      signedIn(call, account, body);
      return;
    }
    synchronized (call.stub.store) { account.put("password", password); }
    call.ok();
  }

  private static void phoneLogin(Call call) throws Exception {
    JSONObject body = call.json();
    JSONObject grant = takeGrant(call, body, "phone", "login");
    JSONObject account = accountFor(call.stub, "phone", grant.getString("destination"));
    if (account == null) throw new Call.Fail(403, "auth_invalid_grant");
    signedIn(call, account, body);
  }

  private static void emailLogin(Call call) throws Exception {
    JSONObject body = call.json();
    requireFlow(call);
    if (!offered(call.stub, "email", "login")) throw new Call.Fail(503, "auth_unavailable");
    JSONObject account = accountFor(call.stub, "email", body.optString("email"));
    String given = Normalizer.normalize(body.optString("password"), Normalizer.Form.NFC);
    // A wrong password and an unknown address look the same. Refusals are 403: the JVM's
    // HttpURLConnection (the host's, unlike Android's) drops the body of a 401 to a streamed POST.
    if (account == null || given.isEmpty() || !given.equals(Normalizer.normalize(account.optString("password"), Normalizer.Form.NFC))) {
      throw new Call.Fail(403, "auth_invalid_credentials");
    }
    signedIn(call, account, body);
  }

  // ---- OAuth ----------------------------------------------------------------------------------------

  private static void oauthStart(Call call) throws Exception {
    JSONObject body = call.json();
    String flow = requireFlow(call);
    String provider = body.optString("provider");
    if (!provider.matches("apple|google") || !"android".equals(body.optString("returnTo"))) throw new Call.Fail(400, "invalid_request");
    if (!oauthOffered(call.stub, provider)) throw new Call.Fail(503, "auth_unavailable");
    String state = Stub.hex(32);
    JSONObject record = new JSONObject().put("id", Stub.id("OAF-", 32)).put("continuation", Stub.hex(64)).put("flow", flow)
        .put("provider", provider).put("state", state).put("status", "pending").put("expiresAt", System.currentTimeMillis() + MINUTES_10);
    synchronized (call.stub.store) { call.stub.list("oauthFlows").put(record); }
    String callback = URLEncoder.encode(origin(call) + PREFIX + "oauth/callback/" + provider, StandardCharsets.UTF_8);
    String url = (provider.equals("apple") ? "https://appleid.apple.com/auth/authorize" : "https://accounts.google.com/o/oauth2/v2/auth")
        + "?response_type=code&client_id=no1-preview&scope=email&redirect_uri=" + callback + "&state=" + state;
    call.ok(new JSONObject().put("flowId", record.getString("id")).put("continuation", record.getString("continuation"))
        .put("authorizationUrl", url).put("expiresAt", record.getLong("expiresAt")));
  }

  /** The OAuth flow the request names, with its continuation, under the request's auth flow. */
  private static JSONObject oauthFlow(Call call, JSONObject body) throws Call.Fail {
    String flow = requireFlow(call);
    JSONObject record = call.stub.find("oauthFlows", "id", body.optString("flowId"));
    if (record == null || !record.optString("continuation").equals(body.optString("continuation"))
        || !flow.equals(record.optString("flow"))) throw new Call.Fail(409, "auth_oauth_invalid_flow");
    if (record.optLong("expiresAt") < System.currentTimeMillis()) throw new Call.Fail(410, "auth_oauth_expired");
    return record;
  }

  private static void oauthStatus(Call call) throws Exception {
    JSONObject record = oauthFlow(call, call.json());
    synchronized (call.stub.store) {
      String status = record.getString("status");
      call.ok(new JSONObject().put("status", status).put("expiresAt", record.getLong("expiresAt"))
          .put("policyRequired", status.equals("ready") && record.optBoolean("policyRequired")));
    }
  }

  private static void oauthComplete(Call call) throws Exception {
    JSONObject body = call.json();
    JSONObject record = oauthFlow(call, body);
    JSONObject account;
    synchronized (call.stub.store) {
      String status = record.getString("status");
      if (status.equals("pending")) throw new Call.Fail(409, "auth_oauth_not_ready");
      if (!status.equals("ready")) throw new Call.Fail(409, "auth_oauth_" + status);
      // A provider identity without an account makes a new one, which must accept the policies.
      if (record.optBoolean("policyRequired")) accepted(call, body);
      account = linked(call.stub, record.getString("provider"), record.getString("subject"));
      if (account == null) {
        account = newAccount(call.stub, body).put("oauth", new JSONObject().put(record.getString("provider"), record.getString("subject")));
      }
      remove(call.stub, "oauthFlows", record);
    }
    signedIn(call, account, body);
  }

  private static void oauthCancel(Call call) throws Exception {
    JSONObject record = oauthFlow(call, call.json());
    synchronized (call.stub.store) {
      if (record.getString("status").matches("pending|ready")) record.put("status", "cancelled");
    }
    call.ok();
  }

  /** The stand-in provider page: the person signed in there approves and goes back to the callback. */
  private static void provider(Call call) throws Exception {
    String provider = call.group(1).startsWith("appleid") ? "apple" : "google";
    JSONObject record = call.stub.find("oauthFlows", "state", call.query("state"));
    String redirect = call.query("redirect_uri");
    if (record == null || redirect == null || !redirect.equals(origin(call) + PREFIX + "oauth/callback/" + provider)) {
      throw new Call.Fail(400, "invalid_request");
    }
    JSONObject users;
    synchronized (call.stub.store) { users = call.stub.store.optJSONObject("providerUsers"); }
    String subject = users == null ? null : users.optString(provider, null);
    String code = Stub.hex(32);
    synchronized (call.stub.store) { record.put("providerCode", code).put("subject", subject == null ? JSONObject.NULL : subject); }
    String state = "&state=" + call.query("state");
    call.setHeader("Location", redirect + (subject == null ? "?error=access_denied" + state : "?code=" + code + state));
    call.raw(302, "text/plain", new byte[0]);
  }

  /** The provider's callback: the flow is ready (or failed), and the browser goes back to the app. */
  private static void oauthCallback(Call call) throws Exception {
    JSONObject record = call.stub.find("oauthFlows", "state", call.query("state"));
    if (record == null || !record.optString("provider").equals(call.group(1))) throw new Call.Fail(400, "invalid_request");
    synchronized (call.stub.store) {
      if (record.getString("status").equals("pending")) {
        String code = call.query("code");
        boolean approved = code != null && code.equals(record.optString("providerCode", null)) && !record.isNull("subject");
        record.put("status", approved ? "ready" : "failed");
        if (approved) record.put("policyRequired", linked(call.stub, call.group(1), record.getString("subject")) == null);
      }
      record.remove("providerCode");
    }
    call.setHeader("Location", "no1://auth/return?flow=" + record.getString("id"));
    call.raw(302, "text/plain", new byte[0]);
  }

  private static JSONObject linked(Stub stub, String provider, String subject) {
    synchronized (stub.store) {
      JSONArray accounts = stub.list("accounts");
      for (int index = 0; index < accounts.length(); index++) {
        JSONObject links = accounts.optJSONObject(index).optJSONObject("oauth");
        if (links != null && subject.equals(links.optString(provider, null))) return accounts.optJSONObject(index);
      }
      return null;
    }
  }

  // ---- sessions and referrals -------------------------------------------------------------------------

  /** A new customer account in the store (the caller adds its e-mail, phone or provider link). */
  private static JSONObject newAccount(Stub stub, JSONObject body) throws JSONException {
    JSONObject account = new JSONObject().put("id", "user_" + Stub.hex(10)).put("createdAt", System.currentTimeMillis());
    if (body.has("termsVersion")) account.put("termsVersion", body.optString("termsVersion")).put("privacyVersion", body.optString("privacyVersion"));
    synchronized (stub.store) { stub.list("accounts").put(account); }
    return account;
  }

  /** Opens a session for the account and replies as GET /api/ops/session does, with a referral receipt when one was sent. */
  private static void signedIn(Call call, JSONObject account, JSONObject body) throws Exception {
    if (account.optBoolean("restricted")) throw new Call.Fail(403, "account_restricted");
    JSONObject reply = SessionApi.describe(call.stub, SessionApi.open(call, account.getString("id")));
    if (body.has("shopReferral")) reply.put("referral", referral(call.stub, account.getString("id"), body.optJSONObject("shopReferral")));
    call.ok(reply);
  }

  /**
   * Binds an account to the shop of an active referral link: bound the first time, already_bound
   * when it is bound to that shop, skipped for an unknown or disabled link or when the account is
   * bound to another shop.
   */
  static JSONObject referral(Stub stub, String account, JSONObject sent) throws JSONException {
    String shopId = sent == null ? "" : sent.optString("shopId"), code = sent == null ? "" : sent.optString("code");
    synchronized (stub.store) {
      JSONObject binding = stub.find("referralBindings", "account", account);
      if (binding != null) {
        return binding.optString("shopId").equals(shopId) ? new JSONObject().put("status", "already_bound").put("shopId", shopId)
            : new JSONObject().put("status", "skipped");
      }
      JSONObject link = stub.find("referralLinks", "code", code);
      if (link == null || !shopId.equals(link.optString("shopId")) || !"active".equals(link.optString("state"))) {
        return new JSONObject().put("status", "skipped");
      }
      stub.list("referralBindings").put(new JSONObject().put("id", Stub.id("RFB-", 24)).put("shopId", shopId)
          .put("linkId", link.optString("id")).put("linkVersion", link.optInt("version", 1)).put("account", account)
          .put("boundAt", System.currentTimeMillis()));
      return new JSONObject().put("status", "bound").put("shopId", shopId);
    }
  }

  private static void remove(Stub stub, String list, JSONObject item) {
    synchronized (stub.store) {
      JSONArray items = stub.list(list);
      for (int index = items.length() - 1; index >= 0; index--) if (items.opt(index) == item) items.remove(index);
    }
  }
}
