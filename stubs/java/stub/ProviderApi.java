package stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the server's provider verification endpoints:
 * GET /api/ops/providers/self (the account's approved level and latest application),
 * POST /api/ops/providers/applications (apply for a level) and
 * GET /api/ops/providers/applications/{id} (one of the account's applications).
 *
 * Store: "providerApplications": [{"id" PROV-…, "accountId", "level" basic|advanced, "status"
 * pending|approved|rejected, "priorLevel", "reason", "revision", "submittedAt", "decidedAt",
 * "requestId"}]. An account's provider level is its highest approved application's ({@link #level}),
 * which shops, their public pages and promotions read too. A new application waits as pending; its
 * review is the server staff's work, so the stub logs it and leaves it pending.
 */
final class ProviderApi {
  private ProviderApi() {}

  static void register(Stub stub) {
    stub.route("GET", "/api/ops/providers/self", call -> call.ok(certification(call.stub, call.signedIn().getString("id"))));
    stub.route("POST", "/api/ops/providers/applications", ProviderApi::apply);
    stub.route("GET", "/api/ops/providers/applications/(PROV-[A-F0-9]{18})", call -> {
      String account = call.signedIn().getString("id");
      JSONObject application = call.stub.find("providerApplications", "id", call.group(1));
      if (application == null || !account.equals(application.optString("accountId"))) throw new Call.Fail(404, "missing_application");
      call.ok(new JSONObject().put("application", describe(application)));
    });
  }

  private static int rank(String level) {
    return "advanced".equals(level) ? 1 : "basic".equals(level) ? 0 : -1;
  }

  /** The account's provider level: its highest approved application's, or "" without one. */
  static String level(Stub stub, String account) {
    synchronized (stub.store) {
      String approved = "";
      JSONArray applications = stub.list("providerApplications");
      for (int index = 0; index < applications.length(); index++) {
        JSONObject application = applications.optJSONObject(index);
        if (application != null && account.equals(application.optString("accountId")) && "approved".equals(application.optString("status"))
            && rank(application.optString("level")) > rank(approved)) approved = application.optString("level");
      }
      return approved;
    }
  }

  /** The body of /self: the account's level and its latest application. */
  static JSONObject certification(Stub stub, String account) throws JSONException {
    synchronized (stub.store) {
      JSONObject latest = null;
      JSONArray applications = stub.list("providerApplications");
      for (int index = 0; index < applications.length(); index++) {
        JSONObject application = applications.getJSONObject(index);
        if (!account.equals(application.optString("accountId"))) continue;
        if (latest == null || application.getLong("submittedAt") >= latest.getLong("submittedAt")) latest = application;
      }
      String approved = level(stub, account);
      return new JSONObject().put("certification", new JSONObject().put("accountId", account)
          .put("approvedLevel", approved.isEmpty() ? JSONObject.NULL : approved)
          .put("application", latest == null ? JSONObject.NULL : describe(latest)));
    }
  }

  private static JSONObject describe(JSONObject application) throws JSONException {
    JSONObject value = new JSONObject();
    for (String key : new String[] {"id", "accountId", "level", "status", "priorLevel", "reason", "revision", "submittedAt", "decidedAt"}) {
      value.put(key, application.has(key) ? application.get(key) : JSONObject.NULL);
    }
    return value;
  }

  private static void apply(Call call) throws Exception {
    String account = call.signedIn().getString("id");
    JSONObject body = call.json();
    String level = body.optString("level");
    String request = body.optString("requestId");
    if (rank(level) < 0 || !request.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")) {
      throw new Call.Fail(400, "invalid_request");
    }
    synchronized (call.stub.store) {
      JSONObject earlier = call.stub.find("providerApplications", "requestId", request);
      // A repeated request id answers the application it made, so a retried POST applies once.
      if (earlier != null) {
        if (!account.equals(earlier.optString("accountId")) || !level.equals(earlier.optString("level"))) {
          throw new Call.Fail(409, "request_conflict");
        }
        call.ok(certification(call.stub, account));
        return;
      }
      JSONObject current = certification(call.stub, account).getJSONObject("certification");
      JSONObject latest = current.optJSONObject("application");
      if (latest != null && "pending".equals(latest.optString("status"))) throw new Call.Fail(409, "application_pending");
      String approved = current.isNull("approvedLevel") ? null : current.getString("approvedLevel");
      if (rank(level) <= rank(approved)) throw new Call.Fail(409, "already_approved");
      JSONObject application = new JSONObject().put("id", Stub.id("PROV-", 18)).put("accountId", account)
          .put("level", level).put("status", "pending").put("priorLevel", approved == null ? JSONObject.NULL : approved)
          .put("reason", JSONObject.NULL).put("revision", 0).put("submittedAt", System.currentTimeMillis())
          .put("decidedAt", JSONObject.NULL).put("requestId", request);
      call.stub.list("providerApplications").put(application);
      call.stub.log("provider application " + application.getString("id") + " (" + level + ") waits for review");
    }
    call.ok(certification(call.stub, account));
  }
}
