package stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the server's saved items ("favorites") of the signed-in account:
 * GET /api/ops/favorites (the snapshot) and
 * PUT /api/ops/favorites {"kind", "id", "saved", "expectedRevision"} (save or remove one item,
 * answering the new snapshot; a stale expectedRevision is a 409 favorite_revision_conflict).
 *
 * Store: "favorites": {"<account>": {"revision", "items": [{"kind", "id"}]}}. A snapshot is
 * {"revision", "items": [{"kind", "id", "status", "orderMode"?}]}: a product is "active" while its
 * post (store "posts") is live, otherwise "unavailable", and carries the post's orderMode.
 */
final class FavoritesApi {
  private FavoritesApi() {}

  static void register(Stub stub) {
    stub.route("GET", "/api/ops/favorites", call -> {
      JSONObject account = call.signedIn();
      synchronized (call.stub.store) { call.ok(snapshot(call.stub, list(call.stub, account.getString("id")))); }
    });
    stub.route("PUT", "/api/ops/favorites", FavoritesApi::put);
  }

  private static void put(Call call) throws Exception {
    JSONObject account = call.signedIn();
    JSONObject body = call.json();
    String kind = body.optString("kind"), id = body.optString("id");
    Object saved = body.opt("saved");
    if (!valid(kind, id) || !(saved instanceof Boolean) || !(body.opt("expectedRevision") instanceof Number)) {
      throw new Call.Fail(400, "invalid_request");
    }
    synchronized (call.stub.store) {
      JSONObject list = list(call.stub, account.getString("id"));
      if (body.getLong("expectedRevision") != list.getLong("revision")) throw new Call.Fail(409, "favorite_revision_conflict");
      JSONArray items = list.getJSONArray("items");
      int at = -1;
      for (int index = 0; index < items.length(); index++) {
        JSONObject item = items.getJSONObject(index);
        if (kind.equals(item.optString("kind")) && id.equals(item.optString("id"))) at = index;
      }
      if ((Boolean) saved && at < 0) {
        if (kind.equals("product") && !"live".equals(post(call.stub, id).optString("status"))) throw new Call.Fail(404, "missing_post");
        if (items.length() >= 200) throw new Call.Fail(409, "favorites_full");
        items.put(new JSONObject().put("kind", kind).put("id", id));
        list.put("revision", list.getLong("revision") + 1);
      } else if (!(Boolean) saved && at >= 0) {
        items.remove(at);
        list.put("revision", list.getLong("revision") + 1);
      }
      call.ok(snapshot(call.stub, list));
    }
  }

  private static boolean valid(String kind, String id) {
    switch (kind) {
      case "product": return id.matches("post-\\d{13}");
      case "coin": return id.matches("binance:[\\p{L}\\p{N}]{1,60}USDT");
      case "exchange": return id.matches("coingecko:[a-z0-9][a-z0-9_-]{0,99}");
      case "institution": case "profile": case "fund": return id.matches("directory:[a-z0-9][a-z0-9-]{0,99}");
      default: return false;
    }
  }

  /** The account's stored list, created empty. */
  private static JSONObject list(Stub stub, String account) throws JSONException {
    JSONObject all = stub.store.optJSONObject("favorites");
    if (all == null) stub.store.put("favorites", all = new JSONObject());
    JSONObject list = all.optJSONObject(account);
    if (list == null) all.put(account, list = new JSONObject().put("revision", 0).put("items", new JSONArray()));
    return list;
  }

  private static JSONObject post(Stub stub, String id) {
    JSONObject post = stub.find("posts", "id", id);
    return post == null ? new JSONObject() : post;
  }

  private static JSONObject snapshot(Stub stub, JSONObject list) throws JSONException {
    JSONArray items = new JSONArray();
    JSONArray stored = list.getJSONArray("items");
    for (int index = 0; index < stored.length(); index++) {
      JSONObject item = stored.getJSONObject(index);
      JSONObject out = new JSONObject().put("kind", item.getString("kind")).put("id", item.getString("id"));
      if (item.getString("kind").equals("product")) {
        JSONObject post = post(stub, item.getString("id"));
        out.put("status", "live".equals(post.optString("status")) ? "active" : "unavailable");
        if (post.has("orderMode")) out.put("orderMode", post.getString("orderMode"));
      } else {
        out.put("status", item.optString("status", "active"));
      }
      items.put(out);
    }
    return new JSONObject().put("revision", list.getLong("revision")).put("items", items);
  }
}
