package stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the server's session endpoints:
 * GET /api/ops/session (who is signed in, with the features on offer),
 * POST /api/ops/session (a provisioned account's id with its access code, with the receipt of
 * a shop referral sent along),
 * DELETE /api/ops/session (sign out), and the account's signed-in devices:
 * GET /api/ops/sessions, DELETE /api/ops/sessions (all) and DELETE /api/ops/sessions/{id}.
 *
 * Store: "accounts": [{"id", "accessCode", ...}], "sessions": [{"token", "id", "account",
 * "device", "issuedAt", "expiresAt"}], "features": {"signedIn": [...], "signedOut": [...]}.
 */
final class SessionApi {
  static final long HOURS_8 = 8L * 3600 * 1000;

  private SessionApi() {}

  static void register(Stub stub) {
    stub.route("GET", "/api/ops/session", call -> call.ok(describe(call.stub, call.session())));
    stub.route("POST", "/api/ops/session", SessionApi::signIn);
    stub.route("DELETE", "/api/ops/session", call -> {
      JSONObject session = call.session();
      if (session != null) remove(call.stub, session.getString("id"));
      call.ok(new JSONObject().put("session", JSONObject.NULL));
    });
    stub.route("GET", "/api/ops/sessions", call -> call.ok(devices(call.stub, signedInSession(call))));
    stub.route("DELETE", "/api/ops/sessions", call -> {
      JSONObject session = signedInSession(call);
      synchronized (call.stub.store) {
        JSONArray sessions = call.stub.list("sessions");
        for (int index = sessions.length() - 1; index >= 0; index--) {
          if (session.getString("account").equals(sessions.getJSONObject(index).optString("account"))) sessions.remove(index);
        }
      }
      call.ok(new JSONObject().put("session", JSONObject.NULL));
    });
    stub.route("DELETE", "/api/ops/sessions/(SES-[A-F0-9]{18})", call -> {
      JSONObject session = signedInSession(call);
      JSONObject target = call.stub.find("sessions", "id", call.group(1));
      // Only the account's own sessions can be signed out; ending this one signs the caller out.
      if (target == null || !session.getString("account").equals(target.optString("account"))) {
        throw new Call.Fail(404, "session_not_found");
      }
      remove(call.stub, target.getString("id"));
      call.ok(target.getString("id").equals(session.getString("id")) ? new JSONObject().put("session", JSONObject.NULL) : devices(call.stub, session));
    });
  }

  private static JSONObject signedInSession(Call call) throws Call.Fail {
    JSONObject session = call.session();
    if (session == null) throw new Call.Fail(401, "sign_in_required");
    return session;
  }

  /** The body of GET /api/ops/sessions: the live sessions of the caller's account. */
  static JSONObject devices(Stub stub, JSONObject current) throws JSONException {
    JSONArray list = new JSONArray();
    long now = System.currentTimeMillis();
    synchronized (stub.store) {
      JSONArray sessions = stub.list("sessions");
      for (int index = 0; index < sessions.length(); index++) {
        JSONObject session = sessions.getJSONObject(index);
        if (!current.getString("account").equals(session.optString("account")) || session.optLong("expiresAt") < now) continue;
        list.put(new JSONObject().put("id", session.getString("id")).put("device", session.opt("device") == null ? JSONObject.NULL : session.get("device"))
            .put("issuedAt", session.opt("issuedAt") == null ? JSONObject.NULL : session.get("issuedAt"))
            .put("expiresAt", session.getLong("expiresAt")).put("current", session.getString("id").equals(current.getString("id"))));
      }
    }
    return new JSONObject().put("currentSessionId", current.getString("id")).put("sessions", list);
  }

  /** The live session record of a session token, or null. */
  static JSONObject session(Stub stub, String token) {
    if (token == null) return null;
    JSONObject session = stub.find("sessions", "token", token);
    return session == null || session.optLong("expiresAt") < System.currentTimeMillis() ? null : session;
  }

  /** The body of GET /api/ops/session for a session record or null. */
  static JSONObject describe(Stub stub, JSONObject session) throws JSONException {
    synchronized (stub.store) {
      JSONObject features = stub.store.optJSONObject("features");
      JSONArray list = features == null ? new JSONArray()
          : features.optJSONArray(session == null ? "signedOut" : "signedIn");
      JSONObject body = new JSONObject().put("features", list == null ? new JSONArray() : new JSONArray(list.toString()));
      if (session == null) return body.put("session", JSONObject.NULL);
      return body.put("session", new JSONObject().put("role", "customer").put("subject", session.getString("account")))
          .put("sessionId", session.getString("id"));
    }
  }

  /** Creates a session for an account, sets its cookie on the reply and returns the record. */
  static JSONObject open(Call call, String account) throws JSONException {
    String token = Stub.hex(64);
    long now = System.currentTimeMillis();
    JSONObject session = new JSONObject().put("token", token).put("id", Stub.id("SES-", 18))
        .put("account", account).put("device", "android").put("issuedAt", now).put("expiresAt", now + HOURS_8);
    synchronized (call.stub.store) { call.stub.list("sessions").put(session); }
    call.setCookie("no1_ops_session=" + token + "; Path=/api/ops; HttpOnly; SameSite=Strict; Max-Age=28800");
    return session;
  }

  static void remove(Stub stub, String id) {
    synchronized (stub.store) {
      JSONArray sessions = stub.list("sessions");
      for (int index = sessions.length() - 1; index >= 0; index--) {
        if (id.equals(sessions.optJSONObject(index).optString("id"))) sessions.remove(index);
      }
    }
  }

  private static void signIn(Call call) throws Exception {
    JSONObject body = call.json();
    if (!"customer".equals(body.optString("realm"))) throw new Call.Fail(400, "invalid_request");
    String subject = body.optString("subject").trim();
    JSONObject account = call.stub.find("accounts", "id", subject);
    // The access code must match the provisioned account's; both failures look the same. 403, not
    // 401: the JVM's HttpURLConnection (the host's, unlike Android's) drops the body of a 401 to a streamed POST.
    if (account == null || !body.optString("token").equals(account.optString("accessCode", null))) {
      throw new Call.Fail(403, "invalid_credentials");
    }
    if (account.optBoolean("restricted")) throw new Call.Fail(403, "account_restricted");
    JSONObject reply = describe(call.stub, open(call, subject));
    // A shop referral sent with the sign-in gets its receipt in the reply.
    if (body.has("shopReferral")) reply.put("referral", AuthApi.referral(call.stub, subject, body.optJSONObject("shopReferral")));
    call.ok(reply);
  }
}
