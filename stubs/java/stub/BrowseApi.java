package stub;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the server's public browse endpoints (catalogue, plaza feed, search, events):
 * GET /api/ops/catalogue/categories (the category registry),
 * GET /api/ops/catalogue/products?limit[&categoryId=<group>][&q=][&before=post-…] (publicly live
 * products, 20 a page),
 * GET /api/ops/plaza/public?limit[&kind][&sort][&categoryId=<fine>][&country][&shop=SHP-…][&q][&before]
 * (publicly live posts, 100 a page; with shop= only a published shop's, 25 a page),
 * GET /api/ops/plaza/public/<post> (one publicly live post),
 * GET /api/ops/shops/public?limit[&categoryId=<group>][&country][&q][&before=SHP-…] (published
 * shops, as ShopsApi shows them),
 * GET /api/ops/event-publications/public (published events, phase worked out from today's date) and
 * GET /design/assets/home-events/{london,oslo,dubai}.jpg (the city artwork for an event without a
 * poster, as plain placeholders).
 * A post's media and reviews are served by PostsApi and ReviewsApi.
 *
 * Store: "categories": {"version", "categories": [8 groups {"id", "title": [zh, en], "children":
 * [{"id" (fine), "title"}]}]}; "posts", "media" as in PostsApi (public view: PostsApi.publicPost);
 * "shops" as in ShopsApi (a shop is listed while published, its owner holding a ProviderApi level);
 * "reviews" as in ReviewsApi;
 * "events": [{published event fields, "cancelled"?}].
 * Post lists are newest first (by id; plaza "recommended" puts the most reviewed first), shops in
 * store order; lists page with "before" = the last id of the previous page.
 */
final class BrowseApi {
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
    stub.route("GET", "/api/ops/plaza/public/(post-[0-9]{13})", call -> {
      synchronized (call.stub.store) {
        call.ok(new JSONObject().put("post", PostsApi.publicPost(call.stub, PostsApi.publicly(call.stub, call.group(1)))));
      }
    });
    stub.route("GET", "/api/ops/shops/public", BrowseApi::shops);
    stub.route("GET", "/api/ops/event-publications/public", BrowseApi::events);
    stub.route("GET", "/design/assets/home-events/(london|oslo|dubai)\\.jpg", call -> DiscoveryApi.placeholder(call, "jpg"));
  }

  // ---- posts ---------------------------------------------------------------------------------

  private static void products(Call call) throws Exception {
    String group = call.query("categoryId");
    if (group != null && group(call.stub, group) == null) throw new Call.Fail(400, "invalid_category");
    String q = call.query("q");
    int limit = limit(call, 20, 20);
    synchronized (call.stub.store) {
      List<JSONObject> posts = PostsApi.posts(call.stub, post -> PostsApi.publiclyLive(call.stub, post)
          && post.optString("kind").equals("product")
          && (group == null || group.equals(groupOf(call.stub, post.optString("categoryId"))))
          && (q == null || matches(call.stub, post, q)));
      call.ok(page(call, posts, "posts", limit, 400, "invalid_cursor", post -> PostsApi.publicPost(call.stub, post)));
    }
  }

  /** The plaza feed, the search's plaza rows and a shop page's products. */
  private static void plaza(Call call) throws Exception {
    String kind = call.query("kind"), sort = call.query("sort"), category = call.query("categoryId");
    String country = call.query("country"), shop = call.query("shop"), q = call.query("q");
    if (kind != null && !kind.matches("demand|product") || sort != null && !sort.matches("recommended|latest")) {
      throw new Call.Fail(400, "invalid_request");
    }
    int limit = limit(call, 25, shop == null ? 100 : 25);
    synchronized (call.stub.store) {
      if (shop != null) ShopsApi.visible(call.stub, shop);
      List<JSONObject> posts = PostsApi.posts(call.stub, post -> PostsApi.publiclyLive(call.stub, post)
          && (kind == null || kind.equals(post.optString("kind")))
          && (category == null || category.equals(post.optString("categoryId")))
          && (country == null || country.equals(post.optString("country")))
          && (shop == null || shop.equals(post.optString("shopId")))
          && (q == null || matches(call.stub, post, q)));
      // Recommended: the most reviewed first, newest among equals (the sort is stable).
      if ("recommended".equals(sort)) posts.sort(Comparator.comparingInt(post -> -ReviewsApi.count(call.stub, "product", post.optString("id"))));
      call.ok(page(call, posts, "posts", limit, 409, "listing_changed", post -> PostsApi.publicPost(call.stub, post)));
    }
  }

  /** The query's words all occur in the title, description, translation or category labels. */
  private static boolean matches(Stub stub, JSONObject post, String q) {
    StringBuilder text = new StringBuilder(post.optString("title")).append(' ').append(post.optString("description"));
    JSONObject translation = post.optJSONObject("translation");
    if (translation != null) text.append(' ').append(translation.optString("title")).append(' ').append(translation.optString("description"));
    JSONObject[] category = category(stub, post.optString("categoryId"));
    if (category != null) text.append(' ').append(category[0].optJSONArray("title")).append(' ').append(category[1].optJSONArray("title"));
    return words(text.toString(), q);
  }

  private static boolean words(String text, String q) {
    String haystack = text.toLowerCase(Locale.ROOT);
    for (String word : q.toLowerCase(Locale.ROOT).trim().split("\\s+")) if (!haystack.contains(word)) return false;
    return true;
  }

  // ---- categories ----------------------------------------------------------------------------

  private static JSONArray groups(Stub stub) {
    JSONObject registry = stub.store.optJSONObject("categories");
    JSONArray groups = registry == null ? null : registry.optJSONArray("categories");
    return groups == null ? new JSONArray() : groups;
  }

  /** A category group of the registry, or null. */
  static JSONObject group(Stub stub, String id) {
    JSONArray groups = groups(stub);
    for (int index = 0; index < groups.length(); index++) {
      JSONObject group = groups.optJSONObject(index);
      if (group != null && group.optString("id").equals(id)) return group;
    }
    return null;
  }

  /** {group, child} of a fine category in the registry, or null. */
  static JSONObject[] category(Stub stub, String fine) {
    JSONArray groups = groups(stub);
    for (int index = 0; index < groups.length(); index++) {
      JSONObject group = groups.optJSONObject(index);
      JSONArray children = group == null ? null : group.optJSONArray("children");
      for (int child = 0; children != null && child < children.length(); child++) {
        JSONObject item = children.optJSONObject(child);
        if (item != null && item.optString("id").equals(fine)) return new JSONObject[] {group, item};
      }
    }
    return null;
  }

  /** The group that holds a fine category, or null. */
  private static String groupOf(Stub stub, String fine) {
    JSONObject[] category = category(stub, fine);
    return category == null ? null : category[0].optString("id");
  }

  // ---- shops ---------------------------------------------------------------------------------

  private static void shops(Call call) throws Exception {
    String category = call.query("categoryId"), country = call.query("country"), q = call.query("q");
    int limit = limit(call, 100, 100);
    synchronized (call.stub.store) {
      List<JSONObject> found = new ArrayList<>();
      JSONArray shops = call.stub.list("shops");
      for (int index = 0; index < shops.length(); index++) {
        JSONObject shop = shops.optJSONObject(index);
        if (!ShopsApi.published(call.stub, shop)) continue;
        JSONObject profile = shop.getJSONObject("published");
        if ((category == null || category.equals(profile.optString("categoryId")))
            && (country == null || country.equals(profile.optString("country")))
            && (q == null || words(profile.optString("name") + " " + profile.optString("description") + " " + profile.optJSONObject("translations"), q))) {
          found.add(shop);
        }
      }
      call.ok(page(call, found, "shops", limit, 409, "listing_changed", shop -> ShopsApi.publicShop(call.stub, shop)));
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

  /** The "limit" parameter: 1 to max, fallback when missing; anything else is a 400 invalid_limit. */
  static int limit(Call call, int fallback, int max) throws Call.Fail {
    String value = call.query("limit");
    if (value == null) return fallback;
    if (!value.matches("[0-9]{1,3}") || Integer.parseInt(value) < 1 || Integer.parseInt(value) > max) throw new Call.Fail(400, "invalid_limit");
    return Integer.parseInt(value);
  }

  /**
   * {key: [limit items after the "before" item], "nextBefore": the last id shown when more follow,
   * else null}. A "before" that names no item of the list fails with failStatus/failCode.
   */
  static JSONObject page(Call call, List<JSONObject> items, String key, int limit, int failStatus, String failCode, Shape shape)
      throws Exception {
    return page(call.query("before"), items, key, limit, failStatus, failCode, shape);
  }

  static JSONObject page(String before, List<JSONObject> items, String key, int limit, int failStatus, String failCode, Shape shape)
      throws Exception {
    int start = 0;
    if (before != null) {
      start = -1;
      for (int index = 0; index < items.size(); index++) if (items.get(index).optString("id").equals(before)) start = index + 1;
      if (start < 0) throw new Call.Fail(failStatus, failCode);
    }
    int end = Math.min(items.size(), start + limit);
    JSONArray rows = new JSONArray();
    for (int index = start; index < end; index++) rows.put(shape.of(items.get(index)));
    return new JSONObject().put(key, rows).put("nextBefore", end < items.size() ? items.get(end - 1).optString("id") : JSONObject.NULL);
  }
}
