package stub;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the server's public browse endpoints (catalogue, plaza feed, search, events):
 * GET /api/ops/catalogue/categories (the category registry),
 * GET /api/ops/catalogue/products?limit[&categoryId=<group>][&q=][&before=post-…] (live products),
 * GET /api/ops/plaza/public?limit[&kind][&sort][&categoryId=<fine>][&country][&shop][&q][&before]
 *   (live posts), GET /api/ops/plaza/public/<post> (one live post),
 * GET /api/ops/plaza/public/<post>/media/<revision>/<MED> (the stored bytes of a post's media),
 * GET /api/ops/plaza/public/<post>/reviews?limit=20[&before=] (anonymous reviews of a product),
 * GET /api/ops/shops/public?limit[&categoryId=<group>][&country][&q][&before=SHP-…] (public shops),
 * GET /api/ops/event-publications/public (published events, phase worked out from today's date).
 *
 * Store: "categories": {"version", "categories": [{"id", "title": [zh, en], "children": [{"id", "title"}]}]};
 * "posts": [{"id", "revision", "kind", "status" (only "live" is public), "title", "description",
 * "categoryId" (fine), "country", "location", "unit", "price", "min", "max", "orderMode", "shopId",
 * "translation", "media": [{"id", "mime", "data": base64}]}] (category labels, the catalogue group, media
 * urls and sizes and the review summary are worked out); "shops": [{public shop fields, "state"}]
 * ("published" or missing is public); "reviews": [{"kind": "product"|"shop", "id", "rating", "text",
 * "at"}]; "events": [{published event fields, "cancelled"?}].
 * Lists are newest first (by id; plaza "recommended" puts the most reviewed first) and page with
 * "before" = the last id of the previous page.
 */
final class BrowseApi {
  private static final String[] PUBLIC_POST = {"id", "revision", "kind", "status", "title", "description", "categoryId",
      "country", "location", "unit", "price", "min", "max", "shopId", "cover", "selfService", "translation",
      "placement", "placementExpiresAt"};
  private static final String[] PUBLIC_SHOP = {"id", "name", "description", "categoryId", "approvedLevel", "country",
      "sourceLanguage", "selected", "avatar", "theme", "translations", "localizedNames", "completedOrderCount"};

  private BrowseApi() {}

  static void register(Stub stub) {
    stub.route("GET", "/api/ops/catalogue/categories", call -> {
      synchronized (call.stub.store) {
        JSONObject registry = call.stub.store.optJSONObject("categories");
        if (registry == null) throw new Call.Fail(503, "catalogue_unavailable");
        call.ok(new JSONObject(registry.toString()));
      }
    });
    stub.route("GET", "/api/ops/catalogue/products", BrowseApi::products);
    stub.route("GET", "/api/ops/plaza/public", BrowseApi::plaza);
    stub.route("GET", "/api/ops/plaza/public/(post-\\d{13})", call -> {
      synchronized (call.stub.store) {
        call.ok(new JSONObject().put("post", present(call.stub, live(call.stub, call.group(1)))));
      }
    });
    stub.route("GET", "/api/ops/plaza/public/(post-\\d{13})/media/(\\d+)/(MED-[A-F0-9]{24})", BrowseApi::media);
    stub.route("GET", "/api/ops/plaza/public/(post-\\d{13})/reviews", BrowseApi::reviews);
    stub.route("GET", "/api/ops/shops/public", BrowseApi::shops);
    stub.route("GET", "/api/ops/event-publications/public", BrowseApi::events);
  }

  // ---- posts ---------------------------------------------------------------------------------

  private static void products(Call call) throws Exception {
    String group = call.query("categoryId");
    if (group != null && group(call.stub, group) == null) throw new Call.Fail(400, "invalid_category");
    String q = call.query("q");
    synchronized (call.stub.store) {
      List<JSONObject> posts = posts(call.stub, post -> post.optString("kind").equals("product")
          && (group == null || group.equals(groupOf(call.stub, post.optString("categoryId"))))
          && (q == null || matches(call.stub, post, q)));
      page(call, posts, "posts", post -> post.optString("id"), limit(call, 20), 400, "invalid_cursor",
          post -> present(call.stub, post));
    }
  }

  private static void plaza(Call call) throws Exception {
    String kind = call.query("kind"), sort = call.query("sort"), category = call.query("categoryId");
    String country = call.query("country"), shop = call.query("shop"), q = call.query("q");
    if (kind != null && !kind.matches("demand|product") || sort != null && !sort.matches("recommended|latest")) {
      throw new Call.Fail(400, "invalid_request");
    }
    synchronized (call.stub.store) {
      List<JSONObject> posts = posts(call.stub, post -> (kind == null || kind.equals(post.optString("kind")))
          && (category == null || category.equals(post.optString("categoryId")))
          && (country == null || country.equals(post.optString("country")))
          && (shop == null || shop.equals(post.optString("shopId")))
          && (q == null || matches(call.stub, post, q)));
      // Recommended: the most reviewed first, newest among equals (the sort is stable).
      if ("recommended".equals(sort)) posts.sort(Comparator.comparingInt(post -> -reviewsOf(call.stub, "product", post.optString("id")).size()));
      page(call, posts, "posts", post -> post.optString("id"), limit(call, 100), 409, "listing_changed",
          post -> present(call.stub, post));
    }
  }

  /** Live posts that pass the filter, newest (highest id) first. */
  private static List<JSONObject> posts(Stub stub, Predicate<JSONObject> filter) {
    List<JSONObject> found = new ArrayList<>();
    JSONArray posts = stub.list("posts");
    for (int index = 0; index < posts.length(); index++) {
      JSONObject post = posts.optJSONObject(index);
      if (post != null && "live".equals(post.optString("status")) && filter.test(post)) found.add(post);
    }
    found.sort(Comparator.comparing((JSONObject post) -> post.optString("id")).reversed());
    return found;
  }

  private static JSONObject live(Stub stub, String id) throws Call.Fail {
    JSONObject post = stub.find("posts", "id", id);
    if (post == null || !"live".equals(post.optString("status"))) throw new Call.Fail(404, "not_found");
    return post;
  }

  /** The public form of a stored post. */
  static JSONObject present(Stub stub, JSONObject post) throws JSONException {
    JSONObject out = new JSONObject();
    for (String key : PUBLIC_POST) if (post.has(key)) out.put(key, post.get(key));
    boolean product = post.optString("kind").equals("product");
    for (String key : new String[] {"location", "unit", "price", "min", "max"}) if (!out.has(key)) out.put(key, "");
    if (out.optString("shopId").isEmpty()) out.remove("shopId");
    out.put("currency", "USD");
    String fine = post.optString("categoryId");
    JSONObject group = group(stub, groupOf(stub, fine));
    out.put("category", child(group, fine).getJSONArray("title"));
    if (product) {
      out.put("orderMode", post.optString("orderMode", "quote"));
      out.put("catalogueCategoryId", group.getString("id")).put("catalogueCategory", group.getJSONArray("title"));
      out.put("reviewSummary", summary(reviewsOf(stub, "product", post.getString("id"))));
    }
    JSONArray media = new JSONArray();
    JSONArray stored = post.optJSONArray("media");
    for (int index = 0; stored != null && index < stored.length(); index++) {
      JSONObject item = stored.getJSONObject(index);
      String mime = item.getString("mime");
      media.put(new JSONObject().put("id", item.getString("id")).put("mime", mime)
          .put("type", mime.startsWith("video/") ? "video" : "image")
          .put("size", item.has("data") ? bytes(item).length : item.optLong("size"))
          .put("url", "/api/ops/plaza/public/" + post.getString("id") + "/media/" + post.getLong("revision") + "/" + item.getString("id")));
    }
    return out.put("media", media);
  }

  private static void media(Call call) throws Exception {
    byte[] data;
    String mime;
    synchronized (call.stub.store) {
      JSONObject post = live(call.stub, call.group(1));
      if (post.getLong("revision") != Long.parseLong(call.group(2))) throw new Call.Fail(404, "not_found");
      JSONObject item = null;
      JSONArray media = post.optJSONArray("media");
      for (int index = 0; media != null && index < media.length(); index++) {
        if (call.group(3).equals(media.getJSONObject(index).optString("id"))) item = media.getJSONObject(index);
      }
      // Media the seed holds no bytes for is refused.
      if (item == null || !item.has("data")) throw new Call.Fail(404, "not_found");
      data = bytes(item);
      mime = item.getString("mime");
    }
    call.raw(200, mime, data);
  }

  private static byte[] bytes(JSONObject item) {
    return Base64.getDecoder().decode(item.optString("data"));
  }

  /** The query's words all occur in the title, description, translation or category labels. */
  private static boolean matches(Stub stub, JSONObject post, String q) {
    StringBuilder text = new StringBuilder(post.optString("title")).append(' ').append(post.optString("description"));
    JSONObject translation = post.optJSONObject("translation");
    if (translation != null) text.append(' ').append(translation.optString("title")).append(' ').append(translation.optString("description"));
    JSONObject group = group(stub, groupOf(stub, post.optString("categoryId")));
    if (group != null) text.append(' ').append(group.optJSONArray("title")).append(' ').append(child(group, post.optString("categoryId")).optJSONArray("title"));
    return words(text.toString(), q);
  }

  private static boolean words(String text, String q) {
    String haystack = text.toLowerCase(Locale.ROOT);
    for (String word : q.toLowerCase(Locale.ROOT).trim().split("\\s+")) if (!haystack.contains(word)) return false;
    return true;
  }

  // ---- categories ----------------------------------------------------------------------------

  private static JSONObject group(Stub stub, String id) {
    JSONObject registry = stub.store.optJSONObject("categories");
    JSONArray groups = registry == null ? new JSONArray() : registry.optJSONArray("categories");
    for (int index = 0; groups != null && index < groups.length(); index++) {
      JSONObject group = groups.optJSONObject(index);
      if (group != null && group.optString("id").equals(id)) return group;
    }
    return null;
  }

  /** The group that holds a fine category, or null. */
  private static String groupOf(Stub stub, String fine) {
    JSONObject registry = stub.store.optJSONObject("categories");
    JSONArray groups = registry == null ? new JSONArray() : registry.optJSONArray("categories");
    for (int index = 0; groups != null && index < groups.length(); index++) {
      if (child(groups.optJSONObject(index), fine) != null) return groups.optJSONObject(index).optString("id");
    }
    return null;
  }

  private static JSONObject child(JSONObject group, String fine) {
    JSONArray children = group == null ? null : group.optJSONArray("children");
    for (int index = 0; children != null && index < children.length(); index++) {
      JSONObject child = children.optJSONObject(index);
      if (child != null && child.optString("id").equals(fine)) return child;
    }
    return null;
  }

  // ---- reviews -------------------------------------------------------------------------------

  /** A target's reviews, newest first. */
  private static List<JSONObject> reviewsOf(Stub stub, String kind, String id) {
    List<JSONObject> found = new ArrayList<>();
    JSONArray reviews = stub.list("reviews");
    for (int index = 0; index < reviews.length(); index++) {
      JSONObject review = reviews.optJSONObject(index);
      if (review != null && kind.equals(review.optString("kind")) && id.equals(review.optString("id"))) found.add(review);
    }
    found.sort(Comparator.comparingLong((JSONObject review) -> review.optLong("at")).reversed());
    return found;
  }

  /** {"count", "rating"}: the average to one decimal, null without reviews. */
  private static JSONObject summary(List<JSONObject> reviews) throws JSONException {
    long total = 0;
    for (JSONObject review : reviews) total += review.getInt("rating");
    return new JSONObject().put("count", reviews.size()).put("rating", reviews.isEmpty() ? JSONObject.NULL
        : BigDecimal.valueOf(total).divide(BigDecimal.valueOf(reviews.size()), 1, RoundingMode.HALF_UP).toPlainString());
  }

  private static void reviews(Call call) throws Exception {
    String before = call.query("before");
    if (before != null && !before.matches("\\d{1,18}")) throw new Call.Fail(400, "invalid_cursor");
    int limit = limit(call, 20);
    synchronized (call.stub.store) {
      JSONObject post = live(call.stub, call.group(1));
      if (!post.optString("kind").equals("product")) throw new Call.Fail(404, "not_found");
      List<JSONObject> all = reviewsOf(call.stub, "product", post.getString("id"));
      JSONArray rows = new JSONArray();
      String next = null;
      for (JSONObject review : all) {
        if (before != null && review.optLong("at") >= Long.parseLong(before)) continue;
        if (rows.length() == limit) { next = Long.toString(rows.getJSONObject(limit - 1).getLong("at")); break; }
        rows.put(review);
      }
      JSONArray shown = new JSONArray();
      for (int index = 0; index < rows.length(); index++) {
        shown.put(new JSONObject().put("rating", rows.getJSONObject(index).getInt("rating")).put("text", rows.getJSONObject(index).getString("text")));
      }
      call.ok(new JSONObject().put("kind", "product").put("id", post.getString("id")).put("summary", summary(all))
          .put("reviews", shown).put("nextBefore", next == null ? JSONObject.NULL : next));
    }
  }

  // ---- shops ---------------------------------------------------------------------------------

  private static void shops(Call call) throws Exception {
    String category = call.query("categoryId"), country = call.query("country"), q = call.query("q");
    synchronized (call.stub.store) {
      List<JSONObject> found = new ArrayList<>();
      JSONArray shops = call.stub.list("shops");
      for (int index = 0; index < shops.length(); index++) {
        JSONObject shop = shops.optJSONObject(index);
        if (shop == null || !shop.optString("state", "published").equals("published")) continue;
        if ((category == null || category.equals(shop.optString("categoryId")))
            && (country == null || country.equals(shop.optString("country")))
            && (q == null || words(shop.optString("name") + " " + shop.optString("description") + " " + shop.optJSONObject("translations"), q))) {
          found.add(shop);
        }
      }
      page(call, found, "shops", shop -> shop.optString("id"), limit(call, 100), 409, "listing_changed", shop -> {
        JSONObject out = new JSONObject();
        for (String key : PUBLIC_SHOP) if (shop.has(key)) out.put(key, shop.get(key));
        return out.put("reviewSummary", summary(reviewsOf(call.stub, "shop", shop.getString("id"))));
      });
    }
  }

  // ---- events --------------------------------------------------------------------------------

  /**
   * Each stored event with its phase worked out from today's date (nomad bases are "current", a
   * "cancelled" one is cancelled) and registrationAvailable from its registration link, whether
   * registration closed, its source status and phase.
   */
  private static void events(Call call) throws Exception {
    String today = LocalDate.now(ZoneOffset.UTC).toString();
    JSONArray items = new JSONArray();
    synchronized (call.stub.store) {
      JSONArray events = call.stub.list("events");
      for (int index = 0; index < events.length(); index++) {
        JSONObject event = new JSONObject(events.getJSONObject(index).toString());
        boolean cancelled = event.optBoolean("cancelled");
        event.remove("cancelled");
        JSONArray dates = event.optJSONArray("dates");
        String phase = cancelled ? "cancelled" : dates == null ? "current"
            : today.compareTo(dates.getString(0)) < 0 ? "upcoming" : today.compareTo(dates.getString(1)) > 0 ? "ended" : "ongoing";
        boolean closed = event.optBoolean("registrationClosed");
        items.put(event.put("phase", phase).put("registrationClosed", closed)
            .put("registrationAvailable", !event.optString("registration").isEmpty() && !closed
                && event.optString("sourceStatus").equals("current") && !phase.matches("ended|cancelled")));
      }
    }
    call.setHeader("Cache-Control", "no-store");
    call.ok(new JSONObject().put("items", items));
  }

  // ---- paging --------------------------------------------------------------------------------

  interface Shape { JSONObject of(JSONObject item) throws JSONException; }

  /** The "limit" parameter: 1 to max, max when missing. */
  private static int limit(Call call, int max) throws Call.Fail {
    String value = call.query("limit");
    if (value == null) return max;
    if (!value.matches("\\d{1,3}") || Integer.parseInt(value) < 1 || Integer.parseInt(value) > max) throw new Call.Fail(400, "invalid_request");
    return Integer.parseInt(value);
  }

  /**
   * Answers {key: [limit items after the "before" item], "nextBefore": the last id shown or null}.
   * A "before" that names no item of the list fails with failStatus/failCode.
   */
  private static void page(Call call, List<JSONObject> items, String key, Function<JSONObject, String> id, int limit,
                           int failStatus, String failCode, Shape shape) throws Exception {
    int start = 0;
    String before = call.query("before");
    if (before != null) {
      start = -1;
      for (int index = 0; index < items.size(); index++) if (id.apply(items.get(index)).equals(before)) start = index + 1;
      if (start < 0) throw new Call.Fail(failStatus, failCode);
    }
    int end = Math.min(items.size(), start + limit);
    JSONArray rows = new JSONArray();
    for (int index = start; index < end; index++) rows.put(shape.of(items.get(index)));
    call.ok(new JSONObject().put(key, rows).put("nextBefore", end < items.size() ? id.apply(items.get(end - 1)) : JSONObject.NULL));
  }
}
