package stub;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the discovery sources that search reads:
 * GET /api/ops/discovery/content/public (published directory and coin/exchange content) and
 * GET /api/discovery/{markets|exchanges|institutions|news} (the live feeds, as {"status", "items"}).
 *
 * Store: "discoveryContent": {"revision", "items": [...]}; "discoveryFeeds": {"<topic>": [items]}.
 * A topic the store has no feed for answers status "unavailable" with no items.
 */
final class DiscoveryFeedApi {
  private DiscoveryFeedApi() {}

  static void register(Stub stub) {
    stub.route("GET", "/api/ops/discovery/content/public", call -> {
      synchronized (call.stub.store) {
        JSONObject content = call.stub.store.optJSONObject("discoveryContent");
        call.ok(content == null ? new JSONObject().put("revision", 0).put("items", new JSONArray()) : new JSONObject(content.toString()));
      }
    });
    stub.route("GET", "/api/discovery/(markets|exchanges|institutions|news)", call -> {
      synchronized (call.stub.store) {
        JSONObject feeds = call.stub.store.optJSONObject("discoveryFeeds");
        JSONArray items = feeds == null ? null : feeds.optJSONArray(call.group(1));
        call.ok(new JSONObject().put("status", items == null ? "unavailable" : "live")
            .put("items", items == null ? new JSONArray() : new JSONArray(items.toString())));
      }
    });
  }
}
