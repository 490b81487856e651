package stub;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the server's public home content:
 * GET /api/ops/home-content/public (the home page's slots in force now: hot topics, hero slides,
 * featured providers and onboarding).
 *
 * Store: "homeContent": [{"id" ("hot-1".."hot-6", "hero-1".."hero-3", "featured-1".."featured-4" or
 * "onboarding"), "kind", "version", "content"[, "from"][, "until"]}]. A slot is shown from "from"
 * until "until" (epoch milliseconds, either may be left out); nextChangeAt is the next time a slot
 * starts or ends, or null when none will.
 */
final class HomeApi {
  private HomeApi() {}

  static void register(Stub stub) {
    stub.route("GET", "/api/ops/home-content/public", HomeApi::content);
  }

  private static void content(Call call) throws Exception {
    long now = System.currentTimeMillis();
    long next = Long.MAX_VALUE;
    JSONArray items = new JSONArray();
    synchronized (call.stub.store) {
      JSONArray slots = call.stub.list("homeContent");
      for (int index = 0; index < slots.length(); index++) {
        JSONObject slot = slots.getJSONObject(index);
        long from = slot.optLong("from", Long.MIN_VALUE), until = slot.optLong("until", Long.MAX_VALUE);
        if (from > now) next = Math.min(next, from);
        if (until > now) next = Math.min(next, until);
        if (from > now || until <= now) continue;
        items.put(new JSONObject().put("id", slot.getString("id")).put("kind", slot.getString("kind"))
            .put("version", slot.getLong("version")).put("content", new JSONObject(slot.getJSONObject("content").toString())));
      }
    }
    call.setHeader("Cache-Control", "no-store");
    call.ok(new JSONObject().put("asOf", now).put("nextChangeAt", next == Long.MAX_VALUE ? JSONObject.NULL : next).put("items", items));
  }
}
