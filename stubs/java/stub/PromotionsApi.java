package stub;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the server's promotion and referral endpoints, which the promotions screen calls:
 * GET /api/ops/promotions?kind=listing|shop&limit=25[&before=PRM-...] (my applications of a kind),
 * GET /api/ops/promotions/PRM-... (one of mine), POST /api/ops/promotions (apply to promote one of
 * my publicly live products or my published shop), PUT /api/ops/promotions/PRM-... (withdraw),
 * GET /api/ops/referrals/self[?before=RFB-...] (my shop's referral link and the sign-ups bound to
 * it, 25 a page) and POST /api/ops/referrals/self (create, rotate or disable the link). The
 * screen's listing candidates and shop are PostsApi's and ShopsApi's.
 *
 * Writes need the session and a requestId; a retry with the same requestId answers the first
 * outcome again. (The app's Origin header is not checked: the host's HttpURLConnection drops it.)
 *
 * Store: "promotions": [{"id" PRM-…, "account", "kind" listing|shop, "status"
 * submitted|returned|withdrawn|…, "purpose", "details", "reason", "version", "createdAt",
 * "updatedAt", "reviewedAt", "target": {"id", "title", "revision"?, "shopId"?}, "requestIds"}];
 * "referralLinks": [{"id" RFL-…, "shopId", "code" REF-…, "state" active|disabled, "version",
 * "createdAt", "updatedAt", "requestIds"}] (one per shop; AuthApi and ShopsApi read it);
 * "referralBindings": [{"id" RFB-…, "shopId", "linkId", "linkVersion", "boundAt", "account"}]
 * (written by sign-ins with a referral, AuthApi). Posts, shops and provider levels are PostsApi's,
 * ShopsApi's and ProviderApi's.
 */
final class PromotionsApi {
  private PromotionsApi() {}

  static void register(Stub stub) {
    stub.route("GET", "/api/ops/promotions", PromotionsApi::applications);
    stub.route("POST", "/api/ops/promotions", PromotionsApi::apply);
    stub.route("GET", "/api/ops/promotions/(PRM-[A-F0-9]{18})", call -> {
      JSONObject account = MoneyApi.member(call);
      synchronized (call.stub.store) { call.ok(new JSONObject().put("application", wire(mine(call, account, call.group(1))))); }
    });
    stub.route("PUT", "/api/ops/promotions/(PRM-[A-F0-9]{18})", PromotionsApi::withdraw);
    stub.route("GET", "/api/ops/referrals/self", call -> {
      JSONObject account = MoneyApi.member(call);
      synchronized (call.stub.store) { call.ok(referrals(call, account, call.query("before"))); }
    });
    stub.route("POST", "/api/ops/referrals/self", PromotionsApi::link);
  }

  private static JSONObject without(JSONObject record, String... keys) throws JSONException {
    JSONObject copy = new JSONObject(record.toString());
    for (String key : keys) copy.remove(key);
    return copy;
  }

  private static boolean has(JSONArray values, String value) {
    for (int index = 0; index < values.length(); index++) if (value.equals(values.opt(index))) return true;
    return false;
  }

  private static JSONObject wire(JSONObject application) throws JSONException {
    return without(application, "account", "requestIds");
  }

  private static JSONObject mine(Call call, JSONObject account, String id) throws Call.Fail {
    JSONObject application = call.stub.find("promotions", "id", id);
    if (application == null || !account.optString("id").equals(application.optString("account"))) {
      throw new Call.Fail(404, "missing_application");
    }
    return application;
  }

  private static int limit(Call call, int most) throws Call.Fail {
    try {
      int limit = call.query("limit") == null ? most : Integer.parseInt(call.query("limit"));
      if (limit < 1) throw new NumberFormatException();
      return Math.min(limit, most);
    } catch (NumberFormatException malformed) {
      throw new Call.Fail(400, "invalid_limit");
    }
  }

  private static void applications(Call call) throws Exception {
    JSONObject account = MoneyApi.member(call);
    String kind = call.query("kind");
    if (kind == null || !kind.matches("listing|shop")) throw new Call.Fail(400, "invalid_filter");
    int limit = limit(call, 25);
    List<JSONObject> rows = new ArrayList<>();
    synchronized (call.stub.store) {
      JSONArray all = call.stub.list("promotions");
      for (int index = 0; index < all.length(); index++) {
        JSONObject application = all.getJSONObject(index);
        if (kind.equals(application.optString("kind")) && account.getString("id").equals(application.optString("account"))) {
          rows.add(wire(application));
        }
      }
    }
    // The latest application first.
    rows.sort((a, b) -> a.optLong("createdAt") != b.optLong("createdAt") ? Long.compare(b.optLong("createdAt"), a.optLong("createdAt"))
        : b.optString("id").compareTo(a.optString("id")));
    call.ok(BrowseApi.page(call.query("before"), rows, "applications", limit, 400, "invalid_cursor", row -> row));
  }

  /** The request's requestId; a write without one cannot be retried safely and is refused. */
  private static String requestId(JSONObject body) throws Call.Fail {
    String id = body.optString("requestId");
    if (!id.matches("[0-9a-f-]{36}")) throw new Call.Fail(400, "invalid_request");
    return id;
  }

  private static void apply(Call call) throws Exception {
    JSONObject account = MoneyApi.member(call);
    String owner = account.getString("id");
    JSONObject body = call.json();
    String requestId = requestId(body);
    String kind = body.optString("kind"), targetId = body.optString("targetId");
    String purpose = body.optString("purpose").trim(), details = body.optString("details").trim();
    if (!kind.matches("listing|shop") || purpose.isEmpty() || purpose.length() > 80
        || details.isEmpty() || details.length() > 1000) {
      throw new Call.Fail(400, "invalid_request");
    }
    synchronized (call.stub.store) {
      JSONArray all = call.stub.list("promotions");
      for (int index = 0; index < all.length(); index++) {
        JSONObject earlier = all.getJSONObject(index);
        if (owner.equals(earlier.optString("account")) && has(earlier.getJSONArray("requestIds"), requestId)) {
          call.ok(new JSONObject().put("application", wire(earlier)));
          return;
        }
      }
      JSONObject target;
      if (kind.equals("listing")) {
        JSONObject post = call.stub.find("posts", "id", targetId);
        if (post == null || !owner.equals(post.optString("account")) || !"product".equals(post.optString("kind"))
            || !PostsApi.publiclyLive(call.stub, post)) {
          throw new Call.Fail(404, "missing_target");
        }
        target = new JSONObject().put("id", targetId).put("title", post.getString("title")).put("revision", post.getLong("revision"));
        if (!post.optString("shopId").isEmpty()) target.put("shopId", post.getString("shopId"));
      } else {
        // A shop may be promoted (and share a referral link) once published with a provider level.
        JSONObject shop = shop(call, account);
        if (shop == null || !shop.getString("id").equals(targetId)) throw new Call.Fail(404, "missing_shop");
        if (!ShopsApi.published(call.stub, shop)) throw new Call.Fail(403, "shop_ineligible");
        target = new JSONObject().put("id", targetId).put("title", shop.getJSONObject("published").getString("name"));
      }
      for (int index = 0; index < all.length(); index++) {
        JSONObject earlier = all.getJSONObject(index);
        if ("submitted".equals(earlier.optString("status")) && targetId.equals(earlier.getJSONObject("target").optString("id"))) {
          throw new Call.Fail(409, "application_pending");
        }
      }
      long now = System.currentTimeMillis();
      JSONObject application = new JSONObject().put("id", Stub.id("PRM-", 18)).put("account", owner).put("kind", kind)
          .put("status", "submitted").put("purpose", purpose).put("details", details).put("reason", JSONObject.NULL)
          .put("version", 1).put("createdAt", now).put("updatedAt", now).put("reviewedAt", JSONObject.NULL)
          .put("target", target).put("requestIds", new JSONArray().put(requestId));
      all.put(application);
      call.ok(new JSONObject().put("application", wire(application)));
    }
  }

  private static void withdraw(Call call) throws Exception {
    JSONObject account = MoneyApi.member(call);
    JSONObject body = call.json();
    String requestId = requestId(body);
    if (!"withdraw".equals(body.optString("action"))) throw new Call.Fail(400, "invalid_request");
    synchronized (call.stub.store) {
      JSONObject application = mine(call, account, call.group(1));
      JSONArray requests = application.getJSONArray("requestIds");
      if (!has(requests, requestId)) {
        if (body.optLong("expectedVersion", -1) != application.getLong("version")) throw new Call.Fail(409, "revision_conflict");
        if ("withdrawn".equals(application.getString("status"))) throw new Call.Fail(409, "invalid_transition");
        application.put("status", "withdrawn").put("version", application.getLong("version") + 1)
            .put("updatedAt", System.currentTimeMillis());
        requests.put(requestId);
      }
      call.ok(new JSONObject().put("application", wire(application)));
    }
  }

  /** The account's own shop record, or null. */
  private static JSONObject shop(Call call, JSONObject account) {
    return ShopsApi.own(call.stub, account.optString("id"));
  }

  private static JSONObject referrals(Call call, JSONObject account, String before) throws Exception {
    JSONObject shop = shop(call, account);
    if (shop == null) throw new Call.Fail(404, "missing_shop");
    String shopId = shop.getString("id");
    JSONObject link = call.stub.find("referralLinks", "shopId", shopId);
    List<JSONObject> rows = new ArrayList<>();
    JSONArray all = call.stub.list("referralBindings");
    for (int index = 0; index < all.length(); index++) {
      if (shopId.equals(all.getJSONObject(index).optString("shopId"))) rows.add(without(all.getJSONObject(index), "account"));
    }
    // The latest sign-up first.
    rows.sort((a, b) -> Long.compare(b.optLong("boundAt"), a.optLong("boundAt")));
    return BrowseApi.page(before, rows, "bindings", 25, 400, "invalid_cursor", row -> row).put("shopId", shopId).put("eligible", ShopsApi.published(call.stub, shop))
        .put("link", link == null ? JSONObject.NULL : without(link, "requestIds"));
  }

  private static void link(Call call) throws Exception {
    JSONObject account = MoneyApi.member(call);
    JSONObject body = call.json();
    String requestId = requestId(body), action = body.optString("action");
    synchronized (call.stub.store) {
      JSONObject shop = shop(call, account);
      if (shop == null) throw new Call.Fail(404, "missing_shop");
      JSONObject link = call.stub.find("referralLinks", "shopId", shop.getString("id"));
      if (link == null || !has(link.getJSONArray("requestIds"), requestId)) {
        long version = link == null ? 0 : link.getLong("version");
        boolean active = link != null && "active".equals(link.getString("state"));
        if (!action.matches("create|rotate|disable")) throw new Call.Fail(400, "invalid_request");
        if (body.optLong("expectedVersion", -1) != version) throw new Call.Fail(409, "revision_conflict");
        if (!action.equals("disable") && !ShopsApi.published(call.stub, shop)) throw new Call.Fail(403, "referral_ineligible");
        if (action.equals("create") == active) throw new Call.Fail(409, "invalid_transition");
        long now = System.currentTimeMillis();
        if (link == null) {
          link = new JSONObject().put("id", Stub.id("RFL-", 24)).put("shopId", shop.getString("id"))
              .put("createdAt", now).put("requestIds", new JSONArray());
          call.stub.list("referralLinks").put(link);
        }
        // A new or rotated link gets a new code; the old code stops working.
        if (!action.equals("disable")) link.put("code", Stub.id("REF-", 24));
        link.put("state", action.equals("disable") ? "disabled" : "active").put("version", version + 1).put("updatedAt", now);
        link.getJSONArray("requestIds").put(requestId);
      }
      call.ok(referrals(call, account, null));
    }
  }
}
