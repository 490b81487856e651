package stub;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the server's public order reviews of products and shops:
 * GET /api/ops/plaza/public/{post}/reviews?limit=20[&before=] (a publicly live product's) and
 * GET /api/ops/shops/public/{SHP}/reviews?limit=20[&before=] (a published shop's): anonymous
 * {rating, text} rows, newest first, 20 a page, with the target's summary {"count", "rating"} (the
 * average to one decimal, null without reviews), which public posts and shops also carry as
 * "reviewSummary".
 *
 * Store: "reviews": [{"kind" product|shop, "id" (the post-… or SHP-… reviewed), "rating" 1-5,
 * "text" (non-empty, trimmed, up to 1000 characters), "at" (epoch ms)}], only ever appended (a
 * buyer's order review adds one for the product and one for its shop, OrdersApi). Newest first is by "at", the later row first among equals. A
 * page's cursor names its last review by its row in the store: "RVW-" and the 1-based row number
 * in 18 hex digits; it comes only when more reviews follow.
 */
final class ReviewsApi {
  private ReviewsApi() {}

  static void register(Stub stub) {
    stub.route("GET", "/api/ops/plaza/public/(post-[0-9]{13})/reviews", call -> {
      synchronized (call.stub.store) {
        if (!"product".equals(PostsApi.publicly(call.stub, call.group(1)).optString("kind"))) throw new Call.Fail(404, "not_found");
        page(call, "product");
      }
    });
    stub.route("GET", "/api/ops/shops/public/(SHP-[A-F0-9]{18})/reviews", call -> {
      synchronized (call.stub.store) {
        ShopsApi.visible(call.stub, call.group(1));
        page(call, "shop");
      }
    });
  }

  /** The store rows of a target's reviews, newest first. */
  private static List<Integer> rows(Stub stub, String kind, String id) {
    JSONArray all = stub.list("reviews");
    List<Integer> found = new ArrayList<>();
    for (int row = 0; row < all.length(); row++) {
      JSONObject review = all.optJSONObject(row);
      if (review != null && kind.equals(review.optString("kind")) && id.equals(review.optString("id"))) found.add(row);
    }
    found.sort(Comparator.comparingLong((Integer row) -> all.optJSONObject(row).optLong("at")).thenComparingInt(row -> row).reversed());
    return found;
  }

  /** Appends one review. */
  static void add(Stub stub, String kind, String id, int rating, String text, long at) throws JSONException {
    synchronized (stub.store) {
      stub.list("reviews").put(new JSONObject().put("kind", kind).put("id", id).put("rating", rating).put("text", text).put("at", at));
    }
  }

  static int count(Stub stub, String kind, String id) {
    return rows(stub, kind, id).size();
  }

  /** {"count", "rating"}: the average to one decimal (half up), null without reviews. */
  static JSONObject summary(Stub stub, String kind, String id) throws JSONException {
    List<Integer> rows = rows(stub, kind, id);
    long total = 0;
    for (int row : rows) total += stub.list("reviews").getJSONObject(row).getInt("rating");
    return new JSONObject().put("count", rows.size()).put("rating", rows.isEmpty() ? JSONObject.NULL
        : BigDecimal.valueOf(total).divide(BigDecimal.valueOf(rows.size()), 1, RoundingMode.HALF_UP).toPlainString());
  }

  private static String cursor(int row) {
    return String.format(Locale.ROOT, "RVW-%018X", row + 1);
  }

  /** One page of the reviews of the target named by the path's first group. */
  private static void page(Call call, String kind) throws Exception {
    String id = call.group(1);
    int limit = BrowseApi.limit(call, 20, 20);
    List<Integer> rows = rows(call.stub, kind, id);
    int start = 0;
    String before = call.query("before");
    if (before != null) {
      start = -1;
      for (int index = 0; index < rows.size(); index++) if (cursor(rows.get(index)).equals(before)) start = index + 1;
      if (start < 0) throw new Call.Fail(400, "invalid_cursor");
    }
    int end = Math.min(rows.size(), start + limit);
    JSONArray shown = new JSONArray();
    for (int index = start; index < end; index++) {
      JSONObject review = call.stub.list("reviews").getJSONObject(rows.get(index));
      shown.put(new JSONObject().put("rating", review.getInt("rating")).put("text", review.getString("text")));
    }
    call.ok(new JSONObject().put("kind", kind).put("id", id).put("summary", summary(call.stub, kind, id)).put("reviews", shown)
        .put("nextBefore", end < rows.size() ? cursor(rows.get(end - 1)) : JSONObject.NULL));
  }
}
