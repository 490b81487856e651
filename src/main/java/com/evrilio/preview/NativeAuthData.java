/*
 * Validates the JSON, cookies and URLs exchanged during native sign-in, registration and recovery.
 * text and integer enforce type, length and range on single fields. The nested classes build
 * immutable records from server responses or from a saved State, and throw JSONException at the
 * first rule that fails. Some records are tied to earlier ones: OAuthStatus must carry its
 * OAuthStart's expiry, Grant keeps the Challenge it answers, and referralReceipt is checked
 * against the Referral that was sent.
 */
package com.evrilio.preview;

import android.telephony.PhoneNumberUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.Normalizer;

import org.json.JSONException;
import org.json.JSONObject;

/** Strict auth DTOs and URL policy. */
final class NativeAuthData {
  /**
   * Holds the same eight views, in the same order, as the validView pattern.
   */
  static final String[] VIEWS = {"methods", "email", "phone", "phone-code", "acceptance", "verify", "password", "result"};

  /** Validates the referral receipt of a login; returns null when no referral was sent. */
  static JSONObject referralReceipt(JSONObject value, Referral referral) throws JSONException {
    if (referral == null) return null;
    // get throws when referral is absent, so a login sent with a referral must report one.
    Object item = value.get("referral");
    if (!(item instanceof JSONObject)) throw new JSONException("Missing login referral receipt");
    JSONObject receipt = (JSONObject) item;
    String status = text(receipt, "status", 13);
    // A missing shopId reads as empty. An explicit empty shopId is still a second key and fails
    // the size check.
    String shopId = receipt.has("shopId") ? text(receipt, "shopId", 22) : "";
    // bound and already_bound need the sent shopId, while skipped may omit it. For example,
    // {"status":"bound"} alone fails and {"status":"skipped"} passes.
    if (!status.matches("bound|already_bound|skipped") || receipt.length() != (shopId.isEmpty() ? 1 : 2)
        || !shopId.isEmpty() && !shopId.equals(referral.shopId) || !status.equals("skipped") && shopId.isEmpty())
      throw new JSONException("Invalid login referral receipt");
    // The result always has both keys, with shopId empty when none was given.
    return new JSONObject().put("status", status).put("shopId", shopId);
  }

  static boolean validView(String value) { return value != null && value.matches("methods|email|phone|phone-code|acceptance|verify|password|result"); }
  static boolean validFocus(String value) {
    // The leading empty alternative accepts an empty focus.
    return value != null && value.matches("|back|retry|apple|google|email|phone|acceptance|submit|"
        + "register|recovery|sign-in|account|language|help|resend|change-email|change-phone|use-email|"
        + "field:(?:account|access-code|email|password|country|phone|phone-code|email-code|new-password|confirm-password)|"
        + "reveal:(?:access-code|password|new-password|confirm-password)");
  }
  static String initialView(String routeId) {
    // routeId must be non-null. C41, C42 and C43 open verify, password and result; any other id
    // opens methods.
    return routeId.equals("C41") ? "verify" : routeId.equals("C42") ? "password" : routeId.equals("C43") ? "result" : "methods";
  }
  static boolean validAccount(String value) { return value != null && NativeContactRules.trim(value).matches("[A-Za-z0-9_-]{3,64}"); }
  /**
   * Length is counted in UTF-16 units, from 1 to 160, and any NUL character rejects the code.
   */
  static boolean validAccessCode(String value) { return value != null && !value.isEmpty() && value.length() <= 160 && value.indexOf(0) < 0; }

  /**
   * Without the origin flag the origin counts as not secure, so a cookie ending in ; Secure is
   * rejected.
   */
  static String sessionCookie(String value) throws JSONException { return sessionCookie(value, false); }
  static String sessionCookie(String value, boolean secureOrigin) throws JSONException {
    // The attributes must appear in exactly this order. Max-Age is 28800 (8 hours) or 2592000 (30
    // days), and Secure is accepted only for a secure origin. The string is returned unchanged.
    if (value == null || !value.matches("no1_ops_session=[a-f0-9]{64}; Path=/api/ops; HttpOnly; SameSite=Strict; Max-Age=(?:28800|2592000)(?:; Secure)?")
        || value.endsWith("; Secure") && !secureOrigin) throw new JSONException("Invalid session cookie");
    return value;
  }

  static String flowCookie(String value, boolean secureOrigin) throws JSONException {
    // Same shape as the session cookie, but scoped to /api/ops/auth with a fixed Max-Age of 1800
    // seconds, which is 30 minutes.
    if (value == null || !value.matches("no1_auth_flow=[a-f0-9]{64}; Path=/api/ops/auth; HttpOnly; SameSite=Strict; Max-Age=1800(?:; Secure)?")
        || value.endsWith("; Secure") && !secureOrigin) throw new JSONException("Invalid auth flow cookie");
    return value;
  }

  static String flowHeader(String value) throws JSONException {
    String flow = "";
    // Scans a semicolon-separated header: "a=1; no1_auth_flow=<64 hex>" returns the trimmed flow
    // pair. A second or malformed flow pair throws, and a null header or one with no flow pair
    // gives an empty string.
    for (String part : value == null ? new String[0] : value.split(";")) {
      String item = part.trim();
      if (item.startsWith("no1_auth_flow=")) {
        if (!flow.isEmpty() || !item.matches("no1_auth_flow=[a-f0-9]{64}"))
          throw new JSONException("Invalid auth flow header");
        flow = item;
      }
    }
    return flow;
  }

  static String emailDestination(String source) {
    String value = source == null ? "" : NativeContactRules.trim(source);
    return value.length() > 254 || !value.matches("[^\\s@]+@[^\\s@]+\\.[^\\s@]+") ? null : value;
  }

  /** Password length in code points after NFC normalization. */
  static int passwordLength(String value) {
    // An e followed by a combining acute is two chars, but only one code point after NFC. A
    // surrogate-pair emoji also counts as one.
    String normalized = Normalizer.normalize(value, Normalizer.Form.NFC);
    return normalized.codePointCount(0, normalized.length());
  }

  static boolean passwordsMatch(String value, String confirmation) {
    // Normalizing both sides lets composed and decomposed spellings match.
    return Normalizer.normalize(value, Normalizer.Form.NFC).equals(Normalizer.normalize(confirmation, Normalizer.Form.NFC));
  }

  static String phoneDestination(String source, String fallbackRegion) {
    String value = source == null ? "" : NativeContactRules.trim(source);
    // A leading + must already be E.164: a nonzero first digit and 7 to 15 digits in all.
    if (value.startsWith("+")) return value.matches("\\+[1-9][0-9]{6,14}") ? value : null;
    // A local number needs an uppercase two-letter region and 3 to 30 digits, spaces, parentheses
    // or hyphens. The Android formatter returns null when it cannot convert, and its result must
    // pass the same E.164 check.
    if (fallbackRegion == null || !fallbackRegion.matches("[A-Z]{2}") || !value.matches("[0-9 ()-]{3,30}")) return null;
    String normalized = PhoneNumberUtils.formatNumberToE164(value, fallbackRegion);
    return normalized != null && normalized.matches("\\+[1-9][0-9]{6,14}") ? normalized : null;
  }

  static boolean policyUrl(String origin, String value) {
    try {
      URI base = new URI(origin), policy = new URI(value);
      if (policy.getHost() == null || policy.getUserInfo() != null) return false;
      // Any https URL with a host and no userinfo passes, whatever the origin.
      if ("https".equalsIgnoreCase(policy.getScheme())) return true;
      return "http".equalsIgnoreCase(base.getScheme()) && "http".equalsIgnoreCase(policy.getScheme())
          && base.getHost() != null && base.getHost().equalsIgnoreCase(policy.getHost())
          && (base.getHost().equals("127.0.0.1") || base.getHost().equalsIgnoreCase("localhost")) && base.getPort() == policy.getPort();
    } catch (URISyntaxException | NullPointerException ignored) { return false; }
  }

  static boolean oauthProvider(String value) { return "apple".equals(value) || "google".equals(value); }

  /** Keeps provider authorization inside HTTPS and rejects userinfo/custom ports. */
  static boolean oauthUrl(String provider, String value) {
    try {
      URI uri = new URI(value);
      // Unlike policyUrl, the scheme check here is case-sensitive, and the query must be present
      // and non-empty.
      if (!oauthProvider(provider) || !"https".equals(uri.getScheme()) || uri.getUserInfo() != null
          || uri.getPort() != -1 || uri.getRawFragment() != null || uri.getRawQuery() == null
          || uri.getRawQuery().isEmpty()) return false;
      // Host and path are fixed for each provider and compared exactly.
      return provider.equals("apple")
          ? "appleid.apple.com".equals(uri.getHost()) && "/auth/authorize".equals(uri.getRawPath())
          : "accounts.google.com".equals(uri.getHost()) && "/o/oauth2/v2/auth".equals(uri.getRawPath());
    } catch (URISyntaxException | NullPointerException ignored) { return false; }
  }

  static String oauthReturnFlow(String value) {
    try {
      URI uri = new URI(value);
      String raw = uri.getRawQuery();
      return "no1".equals(uri.getScheme()) && "auth".equals(uri.getHost()) && uri.getUserInfo() == null
          && uri.getPort() == -1 && "/return".equals(uri.getRawPath()) && uri.getRawFragment() == null
          && raw != null && raw.matches("flow=OAF-[A-F0-9]{32}") ? raw.substring(5) : null;
    } catch (URISyntaxException | NullPointerException ignored) { return null; }
  }

  static long integer(JSONObject value, String field, long max) throws JSONException {
    Object item = value.get(field);
    // Only boxed Integer or Long values pass, so 5.0 parsed as a Double is rejected. The range is
    // 0 to max inclusive. Timestamp callers pass 9_007_199_254_740_991, which is 2^53 − 1.
    if (!(item instanceof Integer) && !(item instanceof Long) || ((Number) item).longValue() < 0
        || ((Number) item).longValue() > max) throw new JSONException("Invalid " + field);
    return ((Number) item).longValue();
  }

  /** The login identity must belong to the requested account. */
  static NativeContactScreen.Identity loginIdentity(JSONObject value, String requestedAccount, String token)
      throws JSONException {
    NativeContactScreen.Identity identity = NativeContactScreen.Identity.parse(value, token);
    // An empty parsed account is always rejected. Any other account must equal the trimmed
    // requested account.
    if (identity.account.isEmpty() || !identity.account.equals(NativeContactRules.trim(requestedAccount)))
      throw new JSONException("Unexpected customer identity");
    return identity;
  }

  static String text(JSONObject value, String field, int max) throws JSONException {
    Object item = value.get(field);
    // Rejects non-strings (JSON null included), values longer than max UTF-16 units, and any NUL.
    // Empty strings pass.
    if (!(item instanceof String) || ((String) item).length() > max || ((String) item).indexOf(0) >= 0)
      throw new JSONException("Invalid " + field);
    return (String) item;
  }

  /** Immutable shop referral carried through the auth flow. */
  static final class Referral {
    final String shopId, code;
    Referral(String shopId, String code) { this.shopId = shopId; this.code = code; }

    static Referral parse(Object value) throws JSONException {
      // A JSON null referral means there is no referral.
      if (value == JSONObject.NULL) return null;
      // Exactly the keys shopId and code are required. The limits 22 and 28 are the lengths of
      // SHP- plus 18 hex and REF- plus 24 hex.
      if (!(value instanceof JSONObject) || ((JSONObject) value).length() != 2)
        throw new JSONException("Invalid auth referral");
      JSONObject item = (JSONObject) value;
      String shopId = text(item, "shopId", 22), code = text(item, "code", 28);
      if (!shopId.matches("SHP-[A-F0-9]{18}") || !code.matches("REF-[A-F0-9]{24}"))
        throw new JSONException("Invalid auth referral");
      return new Referral(shopId, code);
    }

    JSONObject json() throws JSONException {
      return new JSONObject().put("shopId", shopId).put("code", code);
    }
  }

  static final class Capabilities {
    /**
     * Both arrays are indexed by purpose: 0 login, 1 register, 2 recover.
     */
    final boolean[] email = new boolean[3], phone = new boolean[3];
    final int minLength, maxLength; final boolean apple, google;
    final Policy terms, privacy;

    Capabilities(JSONObject value, String publicOrigin) throws JSONException {
      if (!Boolean.TRUE.equals(value.opt("ok"))) throw new JSONException("Invalid auth capabilities");
      String[] purposes = {"login", "register", "recover"};
      JSONObject emailChannel = value.getJSONObject("email"), phoneChannel = value.getJSONObject("phone");
      // Each channel must hold exactly the three purpose keys, each one a Boolean.
      if (emailChannel.length() != 3 || phoneChannel.length() != 3) throw new JSONException("Invalid auth channels");
      for (int i = 0; i < 3; i++) {
        Object emailPurpose = emailChannel.get(purposes[i]), phonePurpose = phoneChannel.get(purposes[i]);
        if (!(emailPurpose instanceof Boolean) || !(phonePurpose instanceof Boolean)) throw new JSONException("Invalid auth channel");
        email[i] = (Boolean) emailPurpose;
        phone[i] = (Boolean) phonePurpose;
      }
      JSONObject password = value.getJSONObject("password");
      minLength = (int) integer(password, "minLength", 160);
      maxLength = (int) integer(password, "maxLength", 160);
      // Both limits are at most 160. The minimum must be at least 15 and not above the maximum.
      if (minLength < 15 || maxLength < minLength) throw new JSONException("Invalid password policy");
      // oauth is optional. When it is absent, apple and google stay false; when present, it must
      // hold exactly two Boolean keys.
      JSONObject oauth = value.has("oauth") ? value.getJSONObject("oauth") : null;
      if (oauth != null && (oauth.length() != 2 || !(oauth.get("apple") instanceof Boolean)
          || !(oauth.get("google") instanceof Boolean))) throw new JSONException("Invalid OAuth capabilities");
      apple = oauth != null && oauth.getBoolean("apple");
      google = oauth != null && oauth.getBoolean("google");
      // isNull is true for a missing key as well as for JSON null, and both leave no policies.
      if (value.isNull("policies")) { terms = null; privacy = null; }
      else {
        JSONObject policies = value.getJSONObject("policies");
        if (policies.length() != 2) throw new JSONException("Invalid policies");
        terms = new Policy(policies.getJSONObject("terms"), publicOrigin);
        privacy = new Policy(policies.getJSONObject("privacy"), publicOrigin);
      }
    }

    boolean available(String route, String kind) {
      // Unknown kinds map to -1 and unknown routes give false. Registering also needs both
      // policies: available("phone","register") is false when policies is null, even if phone[1]
      // is true.
      int index = kind.equals("login") ? 0 : kind.equals("register") ? 1 : kind.equals("recover") ? 2 : -1;
      return index >= 0 && (route.equals("email") ? email[index] : route.equals("phone") && phone[index])
          && (!kind.equals("register") || terms != null && privacy != null);
    }
  }

  final static class Policy {
    final String version, url;
    Policy(JSONObject value, String publicOrigin) throws JSONException {
      version = text(value, "version", 160); url = text(value, "url", 2048);
      // The field reads run first, so a missing version or url throws from text before the size
      // check. After that come exactly two keys, a non-empty version, and a url that passes
      // policyUrl.
      if (value.length() != 2 || version.isEmpty() || !policyUrl(publicOrigin, url))
        throw new JSONException("Invalid auth policy");
    }
  }

  static final class Challenge {
    final String id, channel, destination, purpose; final long expiresAt, retryAfter;
    Challenge(JSONObject value, String route, String target, String action) throws JSONException {
      if (!Boolean.TRUE.equals(value.opt("ok"))) throw new JSONException("Invalid challenge response");
      // challengeId length 36 is CHL- plus 32 hex. expiresAt must be 1 to 2^53 − 1, and retryAfter
      // 0 to 1800.
      id = text(value, "challengeId", 36); expiresAt = integer(value, "expiresAt", 9_007_199_254_740_991L);
      retryAfter = integer(value, "retryAfter", 1_800);
      if (!id.matches("CHL-[A-F0-9]{32}") || expiresAt == 0) throw new JSONException("Invalid challenge");
      // Channel, destination and purpose come from the caller's request, not from the response.
      // matches then tells whether a later request targets the same challenge.
      channel = route; destination = target; purpose = action;
    }

    boolean matches(String route, String target, String action) {
      return channel.equals(route) && destination.equals(target) && purpose.equals(action);
    }
  }

  static final class OAuthStart {
    final String provider, id, continuation, url; final long expiresAt;
    OAuthStart(JSONObject value, String requestedProvider) throws JSONException {
      provider = requestedProvider;
      // Exactly five keys are required: ok, flowId, continuation, authorizationUrl and expiresAt.
      if (value.length() != 5 || !Boolean.TRUE.equals(value.opt("ok"))) throw new JSONException("Invalid OAuth start");
      id = text(value, "flowId", 36); continuation = text(value, "continuation", 64);
      url = text(value, "authorizationUrl", 8_192); expiresAt = integer(value, "expiresAt", 9_007_199_254_740_991L);
      // The authorization URL must pass oauthUrl for the requested provider and must not contain
      // the continuation value.
      if (!id.matches("OAF-[A-F0-9]{32}") || !continuation.matches("[a-f0-9]{64}") || expiresAt == 0
          || !oauthUrl(provider, url) || url.contains(continuation)) throw new JSONException("Invalid OAuth flow");
    }

    /**
     * Builds a two-field body holding flowId and continuation.
     */
    JSONObject body() throws JSONException { return new JSONObject().put("flowId", id).put("continuation", continuation); }
  }

  static final class OAuthStatus {
    final String status; final long expiresAt; final boolean policyRequired;
    OAuthStatus(JSONObject value, OAuthStart exact) throws JSONException {
      if (value.length() != 4 || !Boolean.TRUE.equals(value.opt("ok")))
        throw new JSONException("Invalid OAuth status");
      status = text(value, "status", 9); expiresAt = integer(value, "expiresAt", 9_007_199_254_740_991L);
      Object policy = value.get("policyRequired");
      // expiresAt must equal the expiry of the OAuthStart being polled. policyRequired may be true
      // only when status is ready.
      if (!status.matches("pending|ready|cancelled|failed") || expiresAt == 0 || expiresAt != exact.expiresAt
          || !(policy instanceof Boolean) || !status.equals("ready") && (Boolean) policy)
        throw new JSONException("Invalid OAuth state");
      policyRequired = (Boolean) policy;
    }
  }

  static final class Grant {
    final String value; final long expiresAt; final Challenge challenge;
    Grant(JSONObject item, Challenge active) throws JSONException {
      // The grant and expiry are read before ok is checked, so a missing field throws first. The
      // grant must be 64 lowercase hex.
      value = text(item, "grant", 64); expiresAt = integer(item, "expiresAt", 9_007_199_254_740_991L);
      if (!Boolean.TRUE.equals(item.opt("ok")) || !value.matches("[a-f0-9]{64}") || expiresAt == 0)
        throw new JSONException("Invalid verification grant");
      // Keeps the challenge that this grant answers.
      challenge = active;
    }
  }

  static final class State {
    final String account, session, focus, view; final double scroll; final Referral referral;
    State(String account, String session, double scroll, String focus, String view, Referral referral) {
      this.account = account; this.session = session; this.scroll = scroll;
      this.focus = focus; this.view = view; this.referral = referral;
    }

    /**
     * account and session are compared exactly, and a null owner never matches.
     */
    boolean matches(NativeContactScreen.Identity owner) {
      return owner != null && account.equals(owner.account) && session.equals(owner.session);
    }

    static State parse(JSONObject value) throws JSONException {
      // Five keys are required, or six when a referral was saved. With six keys, the extra one
      // must be referral, or get throws.
      if (value == null || value.length() != 5 && value.length() != 6) throw new JSONException("Invalid auth state");
      // The limits 64 and 22 match the account pattern and SES- plus 18 hex.
      String account = text(value, "accountId", 64), session = text(value, "sessionId", 22);
      String scroll = text(value, "scroll", 20), focus = text(value, "focus", 80);
      String view = text(value, "view", 12);
      // Both ids empty means no signed-in owner; otherwise both must fit their patterns.
      if ((!account.isEmpty() || !session.isEmpty())
          && (!account.matches("[A-Za-z0-9_-]{3,64}") || !session.matches("SES-[A-F0-9]{18}")))
        throw new JSONException("Invalid auth identity");
      // Same scroll rule as the assets state: up to eight integer digits, up to four decimals, and
      // at most 10,000,000.
      if (!scroll.matches("(?:0|[1-9][0-9]{0,7})(?:\\.[0-9]{1,4})?") || Double.parseDouble(scroll) > 10_000_000
          || !validFocus(focus) || !validView(view))
        throw new JSONException("Invalid auth restoration");
      // A saved referral of JSON null restores as null.
      return new State(account, session, Double.parseDouble(scroll), focus, view,
          value.length() == 6 ? Referral.parse(value.get("referral")) : null);
    }
  }
}
