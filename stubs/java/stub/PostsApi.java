package stub;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the server's publications (plaza posts) as their author sees them, their media, and
 * the one public view of a post that every public read shows:
 * GET/POST /api/ops/plaza/posts (my posts, by status or by my shop, 25 a page; create one, saved or
 * submitted), GET/PUT /api/ops/plaza/posts/{post} (read; save, submit, withdraw, delist, relist),
 * GET/POST /api/ops/plaza/media (limits; upload raw bytes), GET /api/ops/plaza/media/{MED} and
 * GET /api/ops/plaza/posts/{post}/media/{revision}/{MED} (my media),
 * GET /api/ops/plaza/public/{post}/media/{revision}/{MED} (a publicly live post's media) and
 * GET /api/ops/self-service/templates?shop={SHP} (self-service templates for my shop's offers).
 * The publish, promotions and quotes screens read my posts here; the public lists and reads of
 * posts are BrowseApi's; their reviews are ReviewsApi's; orders and chat product cards name them.
 *
 * Store: "posts": [{"id" post-<13 digits>, "account", "kind" demand|product, "status"
 * draft|pending|live|returned|off|withdrawn, "revision" (content, up on save and submit),
 * "version" (up on every write), "title", "description", "categoryId" (fine), "country",
 * "location", "min", "max" (demand), "price", "unit", "orderMode" quote|standard (product),
 * "shopId" (product, "" or SHP-…), "moderationLocked", "moderationReason",
 * "selfServiceTemplateId" (null or a template id), "media": [MED ids], "requestId"?, and optional
 * public extras the editor does not write: "translation" {revision, version, sourceLang, title,
 * description}, "cover" (data URL), "placement" pinned|recommended with "placementExpiresAt"}].
 * A post is publicly live when it is live and, for a shop's product, its shop is published
 * (ShopsApi.published).
 * "media": [{"id" MED-…, "account", "mime", "size" (bytes), "data" base64}];
 * "templates": [{"id", "version", "title", "fields"}]; categories as in BrowseApi.
 */
final class PostsApi {
  static final String STATUSES = "draft|pending|live|returned|off|withdrawn";
  static final String UNITS = "|/ 月|/ 年|/ 项目|/ 件|按量报价";
  static final long IMAGE_BYTES = 2L * 1024 * 1024, VIDEO_BYTES = 12L * 1024 * 1024, TOTAL_BYTES = 24L * 1024 * 1024;

  private PostsApi() {}

  static void register(Stub stub) {
    stub.route("GET", "/api/ops/self-service/templates", call -> {
      JSONObject account = call.signedIn();
      synchronized (call.stub.store) {
        JSONObject shop = call.stub.find("shops", "id", call.query("shop"));
        if (shop == null || !account.getString("id").equals(shop.optString("account"))) throw new Call.Fail(403, "forbidden");
        call.ok(new JSONObject().put("templates", new JSONArray(call.stub.list("templates").toString())));
      }
    });
    stub.route("GET", "/api/ops/plaza/posts", PostsApi::mine);
    stub.route("POST", "/api/ops/plaza/posts", PostsApi::create);
    stub.route("GET", "/api/ops/plaza/posts/(post-[0-9]{13})", call -> {
      JSONObject account = call.signedIn();
      synchronized (call.stub.store) { call.ok(new JSONObject().put("post", privatePost(call.stub, owned(call, account, call.group(1))))); }
    });
    stub.route("PUT", "/api/ops/plaza/posts/(post-[0-9]{13})", PostsApi::change);
    stub.route("GET", "/api/ops/plaza/media", call -> {
      call.signedIn();
      call.ok(new JSONObject().put("limits", new JSONObject().put("maxCount", 9).put("maxTotalBytes", TOTAL_BYTES)
          .put("maxBytesByMime", new JSONObject().put("image/jpeg", IMAGE_BYTES).put("image/png", IMAGE_BYTES).put("video/mp4", VIDEO_BYTES))));
    });
    stub.route("POST", "/api/ops/plaza/media", PostsApi::upload);
    stub.route("GET", "/api/ops/plaza/media/(MED-[A-F0-9]{24})", call -> {
      JSONObject account = call.signedIn();
      synchronized (call.stub.store) {
        JSONObject media = call.stub.find("media", "id", call.group(1));
        if (media == null || !account.getString("id").equals(media.optString("account"))) throw new Call.Fail(404, "media_unavailable");
        serve(call, media);
      }
    });
    stub.route("GET", "/api/ops/plaza/posts/(post-[0-9]{13})/media/([0-9]+)/(MED-[A-F0-9]{24})", call -> {
      JSONObject account = call.signedIn();
      synchronized (call.stub.store) { serve(call, postMedia(call, owned(call, account, call.group(1)))); }
    });
    stub.route("GET", "/api/ops/plaza/public/(post-[0-9]{13})/media/([0-9]+)/(MED-[A-F0-9]{24})", call -> {
      synchronized (call.stub.store) { serve(call, postMedia(call, publicly(call.stub, call.group(1)))); }
    });
  }

  // ---- reading --------------------------------------------------------------------------------

  /** The account's own post, or 404 missing_post / 403 forbidden. */
  private static JSONObject owned(Call call, JSONObject account, String id) throws Call.Fail {
    JSONObject post = call.stub.find("posts", "id", id);
    if (post == null) throw new Call.Fail(404, "missing_post");
    if (!account.optString("id").equals(post.optString("account"))) throw new Call.Fail(403, "forbidden");
    return post;
  }

  /** The media of a media path (groups 2 and 3) when it is the post's current revision's. */
  private static JSONObject postMedia(Call call, JSONObject post) throws Call.Fail {
    if (!call.group(2).equals(Long.toString(post.optLong("revision"))) || !contains(post.optJSONArray("media"), call.group(3))) {
      throw new Call.Fail(404, "media_unavailable");
    }
    JSONObject media = call.stub.find("media", "id", call.group(3));
    if (media == null) throw new Call.Fail(404, "media_unavailable");
    return media;
  }

  private static void serve(Call call, JSONObject media) throws Exception {
    call.raw(200, media.getString("mime"), Base64.getDecoder().decode(media.getString("data")));
  }

  private static boolean contains(JSONArray values, String value) {
    if (values == null) return false;
    for (int index = 0; index < values.length(); index++) if (value.equals(values.optString(index))) return true;
    return false;
  }

  /** The one rule for public posts: live, and for a shop's product, while its shop is published. */
  static boolean publiclyLive(Stub stub, JSONObject post) {
    if (!"live".equals(post.optString("status"))) return false;
    String shop = post.optString("shopId", "");
    return shop.isEmpty() || ShopsApi.published(stub, stub.find("shops", "id", shop));
  }

  /** A publicly live post, or a 404 not_found. */
  static JSONObject publicly(Stub stub, String id) throws Call.Fail {
    JSONObject post = stub.find("posts", "id", id);
    if (post == null || !publiclyLive(stub, post)) throw new Call.Fail(404, "not_found");
    return post;
  }

  /** Posts matching a test, newest (highest id) first. */
  static List<JSONObject> posts(Stub stub, java.util.function.Predicate<JSONObject> test) {
    List<JSONObject> found = new ArrayList<>();
    JSONArray all = stub.list("posts");
    for (int index = 0; index < all.length(); index++) {
      JSONObject post = all.optJSONObject(index);
      if (post != null && test.test(post)) found.add(post);
    }
    found.sort((a, b) -> b.optString("id").compareTo(a.optString("id")));
    return found;
  }

  private static void mine(Call call) throws Exception {
    JSONObject account = call.signedIn();
    String me = account.getString("id");
    synchronized (call.stub.store) {
      String status = call.query("status") == null ? "all" : call.query("status");
      String shop = call.query("shop");
      if (!status.matches("all|" + STATUSES)) throw new Call.Fail(400, "invalid_status");
      if (shop != null) {
        JSONObject record = call.stub.find("shops", "id", shop);
        if (record == null || !me.equals(record.optString("account"))) throw new Call.Fail(403, "forbidden");
      }
      List<JSONObject> found = posts(call.stub, post -> me.equals(post.optString("account"))
          && (status.equals("all") || status.equals(post.optString("status"))) && (shop == null || shop.equals(post.optString("shopId"))));
      call.ok(BrowseApi.page(call, found, "posts", BrowseApi.limit(call, 25, 200), 400, "invalid_cursor", post -> privatePost(call.stub, post)));
    }
  }

  /** The author's view of a post. */
  static JSONObject privatePost(Stub stub, JSONObject post) throws JSONException {
    String id = post.getString("id");
    boolean product = post.getString("kind").equals("product");
    JSONObject value = new JSONObject().put("id", id).put("kind", post.getString("kind")).put("status", post.getString("status"))
        .put("revision", post.getLong("revision")).put("version", post.getLong("version"));
    for (String key : new String[] {"title", "description", "categoryId", "country", "location", "min", "max", "price", "unit"}) {
      value.put(key, post.optString(key, ""));
    }
    if (product) value.put("orderMode", post.optString("orderMode", "quote")).put("shopId", post.optString("shopId", ""));
    value.put("moderationLocked", post.optBoolean("moderationLocked")).put("currency", "USD");
    if (!post.optString("moderationReason", "").isEmpty()) value.put("moderationReason", post.getString("moderationReason"));
    value.put("selfService", template(stub, post));
    value.put("media", media(stub, post, "/api/ops/plaza/posts/" + id + "/media/" + post.getLong("revision") + "/"));
    if (product && !post.optString("shopId", "").isEmpty()) value.put("shopVisible", publiclyLive(stub, post));
    return value;
  }

  /**
   * The public view of a publicly live post, the same in every public list and read: the category
   * labels, for a product its catalogue group, order mode, shop, self-service template and review
   * summary, the stored public extras, and media urls under the public path.
   */
  static JSONObject publicPost(Stub stub, JSONObject post) throws JSONException {
    String id = post.getString("id");
    boolean product = post.getString("kind").equals("product");
    JSONObject value = new JSONObject().put("id", id).put("revision", post.getLong("revision")).put("kind", post.getString("kind"))
        .put("status", "live");
    for (String key : new String[] {"title", "description", "categoryId"}) value.put(key, post.optString(key, ""));
    JSONObject[] category = BrowseApi.category(stub, post.optString("categoryId"));
    value.put("category", category == null ? new JSONArray().put("").put("") : category[1].getJSONArray("title"));
    for (String key : new String[] {"country", "location"}) value.put(key, post.optString(key, ""));
    value.put("currency", "USD");
    for (String key : new String[] {"unit", "price", "min", "max"}) value.put(key, post.optString(key, ""));
    if (product) {
      value.put("orderMode", post.optString("orderMode", "quote"));
      if (category != null) value.put("catalogueCategoryId", category[0].getString("id")).put("catalogueCategory", category[0].getJSONArray("title"));
      if (!post.optString("shopId", "").isEmpty()) value.put("shopId", post.getString("shopId"));
      Object template = template(stub, post);
      if (template != JSONObject.NULL) value.put("selfService", template);
      value.put("reviewSummary", ReviewsApi.summary(stub, "product", id));
    }
    for (String key : new String[] {"translation", "cover", "placement", "placementExpiresAt"}) if (post.has(key)) value.put(key, post.get(key));
    value.put("media", media(stub, post, "/api/ops/plaza/public/" + id + "/media/" + post.getLong("revision") + "/"));
    return value;
  }

  /** The self-service template a standard shop offer names, or null. */
  static Object template(Stub stub, JSONObject post) throws JSONException {
    String id = post.optString("selfServiceTemplateId", "");
    if (id.isEmpty() || post.optString("shopId", "").isEmpty() || !"standard".equals(post.optString("orderMode"))) return JSONObject.NULL;
    JSONObject template = stub.find("templates", "id", id);
    return template == null ? JSONObject.NULL : new JSONObject(template.toString());
  }

  private static JSONArray media(Stub stub, JSONObject post, String prefix) throws JSONException {
    JSONArray ids = post.optJSONArray("media"), out = new JSONArray();
    for (int index = 0; ids != null && index < ids.length(); index++) {
      JSONObject media = stub.find("media", "id", ids.getString(index));
      if (media == null) continue;
      JSONObject item = new JSONObject().put("id", media.getString("id")).put("mime", media.getString("mime"))
          .put("type", media.getString("mime").equals("video/mp4") ? "video" : "image").put("size", media.getLong("size"))
          .put("url", prefix + media.getString("id"));
      out.put(item);
    }
    return out;
  }

  // ---- writing --------------------------------------------------------------------------------

  private static void upload(Call call) throws Exception {
    JSONObject account = call.signedIn();
    String type = call.header("Content-Type");
    String mime = type == null ? "" : type.split(";")[0].trim();
    if (!mime.matches("image/jpeg|image/png|video/mp4")) throw new Call.Fail(415, "invalid_media");
    byte[] bytes = call.bytes();
    if (bytes.length == 0 || bytes.length > (mime.equals("video/mp4") ? VIDEO_BYTES : IMAGE_BYTES)) throw new Call.Fail(413, "invalid_media");
    // The bytes must be what the type says: a JPEG or PNG signature, or an MP4 "ftyp" box.
    boolean real = mime.equals("image/png") ? bytes.length > 8 && (bytes[0] & 0xff) == 0x89 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G'
        : mime.equals("image/jpeg") ? bytes.length > 3 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8
        : bytes.length > 8 && bytes[4] == 'f' && bytes[5] == 't' && bytes[6] == 'y' && bytes[7] == 'p';
    if (!real) throw new Call.Fail(400, "invalid_media");
    JSONObject media = new JSONObject().put("id", Stub.id("MED-", 24)).put("account", account.getString("id")).put("mime", mime)
        .put("size", bytes.length).put("data", Base64.getEncoder().encodeToString(bytes));
    synchronized (call.stub.store) { call.stub.list("media").put(media); }
    call.ok(new JSONObject().put("asset", new JSONObject().put("id", media.getString("id")).put("mime", mime)
        .put("type", mime.equals("video/mp4") ? "video" : "image").put("size", bytes.length).put("url", "/api/ops/plaza/media/" + media.getString("id"))));
  }

  private static void create(Call call) throws Exception {
    JSONObject account = call.signedIn();
    JSONObject body = call.json();
    synchronized (call.stub.store) {
      String action = body.optString("action");
      if (!action.matches("save|submit") || !(body.opt("post") instanceof JSONObject)) throw new Call.Fail(400, "invalid_request");
      // A repeated request (same requestId) gets the post it created the first time.
      String requestId = body.optString("requestId", "");
      JSONObject done = requestId.isEmpty() ? null : call.stub.find("posts", "requestId", requestId);
      if (done != null && account.getString("id").equals(done.optString("account"))) {
        call.ok(new JSONObject().put("post", privatePost(call.stub, done)));
        return;
      }
      JSONObject sent = body.getJSONObject("post");
      String kind = sent.optString("kind");
      if (!kind.matches("demand|product")) throw new Call.Fail(400, "invalid_post");
      String shop = kind.equals("product") ? sent.optString("shopId", "") : "";
      if (!shop.isEmpty()) {
        JSONObject record = call.stub.find("shops", "id", shop);
        if (record == null || !account.getString("id").equals(record.optString("account"))) throw new Call.Fail(403, "forbidden");
      }
      // Post ids are the creation time in milliseconds, unique.
      String id;
      do { id = "post-" + System.currentTimeMillis(); } while (call.stub.find("posts", "id", id) != null && sleep());
      JSONObject post = new JSONObject().put("id", id).put("account", account.getString("id")).put("kind", kind).put("revision", 0)
          .put("version", 0).put("shopId", shop).put("moderationLocked", false).put("moderationReason", "")
          .put("selfServiceTemplateId", JSONObject.NULL).put("media", new JSONArray()).put("orderMode", "quote");
      apply(call.stub, account, post, sent, action);
      if (!requestId.isEmpty()) post.put("requestId", requestId);
      call.stub.list("posts").put(post);
      call.ok(new JSONObject().put("post", privatePost(call.stub, post)));
    }
  }

  private static boolean sleep() {
    try { Thread.sleep(1); } catch (InterruptedException stop) { Thread.currentThread().interrupt(); }
    return true;
  }

  private static void change(Call call) throws Exception {
    JSONObject account = call.signedIn();
    JSONObject body = call.json();
    synchronized (call.stub.store) {
      JSONObject post = owned(call, account, call.group(1));
      if (!(body.opt("expectedVersion") instanceof Number) || body.getLong("expectedVersion") != post.getLong("version")) {
        throw new Call.Fail(409, "revision_conflict");
      }
      String action = body.optString("action"), status = post.getString("status");
      switch (action) {
        case "save":
        case "submit":
          if (!(body.opt("post") instanceof JSONObject)) throw new Call.Fail(400, "invalid_request");
          // A post under review cannot be edited; a locked one can no longer be resubmitted.
          if (status.equals("pending") || post.optBoolean("moderationLocked")) throw new Call.Fail(409, "invalid_transition");
          JSONObject sent = body.getJSONObject("post");
          if (!post.getString("kind").equals(sent.optString("kind"))) throw new Call.Fail(400, "invalid_post");
          apply(call.stub, account, post, sent, action);
          break;
        case "withdraw":
          transition(post, "pending", "withdrawn");
          break;
        case "delist":
          transition(post, "live", "off");
          break;
        case "relist":
          if (post.optBoolean("moderationLocked")) throw new Call.Fail(409, "invalid_transition");
          transition(post, "off", "live");
          break;
        default:
          throw new Call.Fail(400, "invalid_request");
      }
      call.ok(new JSONObject().put("post", privatePost(call.stub, post)));
    }
  }

  private static void transition(JSONObject post, String from, String to) throws Exception {
    if (!post.getString("status").equals(from)) throw new Call.Fail(409, "invalid_transition");
    post.put("status", to).put("version", post.getLong("version") + 1);
  }

  /**
   * Writes a saved or submitted post body onto the record: a save keeps a draft as it is, a submit
   * needs the complete post (title, category and region; a standard offer also its delivery
   * scope, a fixed price and a fixed unit) and sends it for review.
   */
  private static void apply(Stub stub, JSONObject account, JSONObject post, JSONObject sent, String action) throws Exception {
    boolean product = post.getString("kind").equals("product");
    String title = text(sent, "title", 40), description = text(sent, "description", 500), category = text(sent, "categoryId", 40);
    String country = text(sent, "country", 8), location = text(sent, "location", 20), unit = text(sent, "unit", 20);
    String min = amount(sent, "min"), max = amount(sent, "max"), price = amount(sent, "price");
    String mode = product ? sent.optString("orderMode", post.optString("orderMode", "quote")) : "quote";
    if (!"USD".equals(sent.optString("currency", "USD")) || !(category.isEmpty() || BrowseApi.category(stub, category) != null)
        || !country.matches("|[A-Z0-9-]{1,8}") || !unit.matches(UNITS) || !mode.matches("quote|standard")) throw new Call.Fail(400, "invalid_post");
    if (product && (!min.isEmpty() || !max.isEmpty()) || !product && (!price.isEmpty() || !unit.isEmpty())) throw new Call.Fail(400, "invalid_post");
    if (!min.isEmpty() && !max.isEmpty() && Double.parseDouble(min) > Double.parseDouble(max)) throw new Call.Fail(400, "invalid_price");
    if (product && !price.isEmpty() && Double.parseDouble(price) <= 0) throw new Call.Fail(400, "invalid_price");
    if (action.equals("submit")) {
      if (title.trim().isEmpty() || category.isEmpty() || country.isEmpty()) throw new Call.Fail(400, "incomplete_post");
      if (mode.equals("standard")) {
        if (description.trim().isEmpty() || !unit.matches("/ 月|/ 年|/ 项目|/ 件")) throw new Call.Fail(400, "incomplete_standard_offer");
        if (!price.matches("[0-9]{1,9}(?:\\.[0-9]{1,2})?")) throw new Call.Fail(400, "invalid_price");
      }
    }
    JSONArray media = post.getJSONArray("media");
    if (sent.has("mediaIds")) {
      JSONArray ids = sent.optJSONArray("mediaIds");
      if (ids == null || ids.length() > 9) throw new Call.Fail(400, "invalid_media_ids");
      Set<String> seen = new HashSet<>();
      long total = 0;
      for (int index = 0; index < ids.length(); index++) {
        JSONObject item = stub.find("media", "id", ids.optString(index));
        if (item == null || !account.getString("id").equals(item.optString("account")) || !seen.add(item.getString("id"))) {
          throw new Call.Fail(400, "invalid_media_ids");
        }
        total += item.getLong("size");
      }
      if (total > TOTAL_BYTES) throw new Call.Fail(400, "invalid_media_ids");
      media = new JSONArray(ids.toString());
    }
    Object template = post.opt("selfServiceTemplateId");
    if (sent.has("selfServiceTemplateId")) {
      template = sent.get("selfServiceTemplateId");
      if (template != JSONObject.NULL && (!(template instanceof String) || stub.find("templates", "id", (String) template) == null
          || post.optString("shopId", "").isEmpty() || !mode.equals("standard"))) throw new Call.Fail(400, "invalid_post");
    }
    post.put("title", title).put("description", description).put("categoryId", category).put("country", country)
        .put("location", location).put("min", min).put("max", max).put("price", price).put("unit", unit).put("orderMode", mode)
        .put("media", media).put("selfServiceTemplateId", template == null ? JSONObject.NULL : template)
        .put("status", action.equals("submit") ? "pending" : "draft").put("moderationReason", "")
        .put("revision", post.getLong("revision") + 1).put("version", post.getLong("version") + 1);
  }

  private static String text(JSONObject object, String key, int limit) throws Call.Fail {
    Object value = object.opt(key);
    if (value == null) return "";
    if (!(value instanceof String) || ((String) value).length() > limit || ((String) value).indexOf(0) >= 0) throw new Call.Fail(400, "invalid_post");
    return ((String) value).trim();
  }

  /** "" or an unsigned decimal (with an optional exponent) that is finite. */
  private static String amount(JSONObject object, String key) throws Call.Fail {
    String value = text(object, key, 24);
    if (value.isEmpty()) return value;
    if (!value.matches("(?:[0-9]+(?:\\.[0-9]*)?|\\.[0-9]+)(?:[eE][+-]?[0-9]+)?") || !Double.isFinite(Double.parseDouble(value))) {
      throw new Call.Fail(400, "invalid_price");
    }
    return value;
  }
}
