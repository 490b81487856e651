/*
 * Serves the order routes from an in-memory JSON store. Each route for one order first gets it
 * through party, which answers 404 unless the signed-in account is its buyer or seller; role then
 * treats any party that is not the buyer as the seller. A change goes through write: under the
 * store's lock, a requestId already seen is replayed without change, otherwise expectedVersion
 * must match, apply switches on the action, then the version goes up and the requestId is
 * recorded. Attachments take two steps: upload checks a file and parks it in orderUploads, and a
 * later submit-evidence or record-delivery removes it through take and binds it to the order.
 * Order replies come from view, which hides the evidence's reference, reason and file from the
 * seller and leaves the intake values out of list items.
 */
package stub;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the server's order endpoints (buyer and seller side):
 * GET /api/ops/orders?status=S[&before=ORD-…] (my orders, 20 a page, newest first);
 * GET /api/ops/orders/{id} (detail as the signed-in party sees it, standard and quote orders alike);
 * POST /api/ops/orders (order a publicly live standard listing);
 * PUT /api/ops/orders/{id} {action: cancel|confirm-payment|submit-evidence|submit-intake|
 * record-delivery|accept|review, expectedVersion, requestId, ...};
 * GET /api/ops/orders/{id}/evidence/history[?before=OHC1.n] (earlier evidence reviews, buyer);
 * POST /api/ops/orders/{id}/delivery/attachment and /evidence/attachment (raw file, name in
 * X-No1-File-Name) and GET /api/ops/orders/{id}/delivery/attachment,
 * /evidence/{attempt}/attachment and /receiving/qr (the stored bytes). The checkout reads the
 * listing through BrowseApi's public post; the reviews the buyers write are ReviewsApi's.
 *
 * Store: "orders": [{"id" ORD-…, "buyer", "seller", "version", "status"
 * awaiting-payment|cancelled|confirmed|delivered|completed, "amount", "currency", "quantity",
 * "createdAt", "updatedAt", "snapshot": {"publicationId", "publicationRevision", "title",
 * "description", "categoryId", "unit", "unitPrice", "shopId" (null or SHP-…), "shopIdentity"?
 * {"id", "name", "sourceLanguage", "localizedNames"}, "quote" (null, or for an accepted quote
 * {"id", "version", "expiresAt", "scope", "delivery"}, QuotesApi), "selfService" (null or the
 * template), "fee"?, "receivingProfile"? {"version", "qrAssetId"}}, "evidence" (with "note" and
 * "attachment"), "evidenceHistory", "purchase", "fulfillment" {"intake", "delivery",
 * "acceptedAt", "review" {"at", "rating", "text"}}, "deliveryAttachment", "conversationId",
 * "receiving" {"version", "sourceLanguage", "instructions", "qr" (a file)}, "requests"}];
 * "orderUploads" (files not yet bound to a delivery or evidence). Files are {"id", "name"?,
 * "mime", "size", "data" (base64)}. Listings are PostsApi's "posts" (the seller is the post's
 * "account"), payment details ReceivingApi's (frozen into new orders), and a review appends to
 * ReviewsApi's "reviews". Open cases in AftercareApi's "aftercareCases" hold acceptance and reviews.
 */
final class OrdersApi {
  static final String ORDER = "(ORD-[A-F0-9]{18})";
  static final String[] TYPES = {"application/pdf", "image/jpeg", "image/png", "image/webp"};
  static final int PAGE = 20;
  static final int MAX_FILE = 5 * 1024 * 1024;

  private OrdersApi() {}

  static void register(Stub stub) {
    stub.route("GET", "/api/ops/orders", OrdersApi::list);
    stub.route("POST", "/api/ops/orders", OrdersApi::create);
    stub.route("GET", "/api/ops/orders/" + ORDER, call -> call.ok(new JSONObject().put("order", view(call, party(call), true))));
    stub.route("PUT", "/api/ops/orders/" + ORDER, OrdersApi::write);
    stub.route("GET", "/api/ops/orders/" + ORDER + "/evidence/history", OrdersApi::history);
    stub.route("POST", "/api/ops/orders/" + ORDER + "/(delivery|evidence)/attachment", OrdersApi::upload);
    stub.route("GET", "/api/ops/orders/" + ORDER + "/delivery/attachment", call -> {
      JSONObject order = party(call);
      file(call, order.optJSONObject("deliveryAttachment"));
    });
    stub.route("GET", "/api/ops/orders/" + ORDER + "/evidence/([1-9][0-9]{0,8})/attachment", call -> {
      JSONObject order = party(call);
      JSONObject evidence = order.optJSONObject("evidence");
      // Private evidence is the buyer's, and only the current attempt's file is kept.
      if (!role(call, order).equals("buyer") || evidence == null || evidence.getLong("attempt") != Long.parseLong(call.group(2))) {
        throw new Call.Fail(404, "missing_evidence_attachment");
      }
      file(call, evidence.optJSONObject("attachment"));
    });
    stub.route("GET", "/api/ops/orders/" + ORDER + "/receiving/qr", call -> {
      JSONObject receiving = party(call).optJSONObject("receiving");
      file(call, receiving == null ? null : receiving.getJSONObject("qr"));
    });
  }

  // ---- reads ------------------------------------------------------------------------------------

  private static void list(Call call) throws Exception {
    String account = call.signedIn().getString("id");
    String status = call.query("status") == null ? "all" : call.query("status");
    if (!status.matches("all|awaiting-payment|cancelled|confirmed|delivered|completed")) throw new Call.Fail(400, "invalid_status");
    String before = call.query("before");
    synchronized (call.stub.store) {
      List<JSONObject> mine = new ArrayList<>();
      for (JSONObject order : items(call.stub.list("orders"))) {
        if ((account.equals(order.optString("buyer")) || account.equals(order.optString("seller")))
            && (status.equals("all") || status.equals(order.getString("status")))) mine.add(order);
      }
      // Newest first; the cursor is the last id of the page before.
      mine.sort((a, b) -> a.optLong("createdAt") != b.optLong("createdAt") ? Long.compare(b.optLong("createdAt"), a.optLong("createdAt"))
          : b.optString("id").compareTo(a.optString("id")));
      call.ok(BrowseApi.page(before, mine, "orders", PAGE, 400, "invalid_cursor", order -> view(call, order, false)));
    }
  }

  private static void history(Call call) throws Exception {
    JSONObject order = party(call);
    if (!role(call, order).equals("buyer")) throw new Call.Fail(403, "forbidden");
    synchronized (call.stub.store) {
      JSONObject evidence = order.optJSONObject("evidence");
      long current = evidence == null ? 0 : evidence.getLong("attempt");
      long after = 0;
      String before = call.query("before");
      if (before != null) {
        if (!before.matches("OHC1\\.[1-9][0-9]{0,8}")) throw new Call.Fail(400, "invalid_cursor");
        after = Long.parseLong(before.substring(5));
      }
      // Earlier reviews in rising attempt order; the cursor names the last attempt sent.
      List<JSONObject> rows = new ArrayList<>();
      for (JSONObject row : items(order.optJSONArray("evidenceHistory"))) {
        if (row.getLong("attempt") > after && row.getLong("attempt") < current) rows.add(row);
      }
      rows.sort((a, b) -> Long.compare(a.optLong("attempt"), b.optLong("attempt")));
      JSONArray page = new JSONArray();
      for (int index = 0; index < Math.min(PAGE, rows.size()); index++) {
        JSONObject row = rows.get(index);
        page.put(new JSONObject().put("attempt", row.getLong("attempt")).put("reviewedAt", row.getLong("reviewedAt"))
            .put("status", row.getString("status")).put("reason", row.optString("reason")));
      }
      Object next = rows.size() > PAGE ? "OHC1." + rows.get(PAGE - 1).getLong("attempt") : JSONObject.NULL;
      call.ok(new JSONObject().put("orderId", order.getString("id")).put("version", order.getLong("version"))
          .put("currentAttempt", current).put("history", page).put("nextBefore", next));
    }
  }

  private static void file(Call call, JSONObject file) throws Exception {
    if (file == null) throw new Call.Fail(404, "missing_attachment");
    call.raw(200, file.getString("mime"), Base64.getDecoder().decode(file.getString("data")));
  }

  // ---- writes -----------------------------------------------------------------------------------

  private static void create(Call call) throws Exception {
    String account = call.signedIn().getString("id");
    JSONObject body = call.json();
    String requestId = body.optString("requestId");
    if (requestId.isEmpty()) throw new Call.Fail(400, "invalid_request");
    synchronized (call.stub.store) {
      // The same request sent again gets the order it made.
      for (JSONObject order : items(call.stub.list("orders"))) {
        if (account.equals(order.optString("buyer")) && seen(order, requestId)) {
          call.ok(new JSONObject().put("order", view(call, order, true)));
          return;
        }
      }
      JSONObject post = call.stub.find("posts", "id", body.optString("publicationId"));
      if (post == null || !PostsApi.publiclyLive(call.stub, post) || !"product".equals(post.optString("kind"))
          || !"standard".equals(post.optString("orderMode"))) throw new Call.Fail(409, "offer_unavailable");
      if (post.getLong("revision") != body.optLong("publicationRevision")) throw new Call.Fail(409, "revision_conflict");
      String seller = post.getString("account");
      if (account.equals(seller)) throw new Call.Fail(409, "self_purchase");
      Object template = PostsApi.template(call.stub, post);
      int quantity = body.optInt("quantity");
      if (quantity < 1 || quantity > 99 || (template != JSONObject.NULL && quantity != 1)) throw new Call.Fail(400, "invalid_quantity");
      long now = System.currentTimeMillis();
      String shopId = post.optString("shopId", "");
      JSONObject snapshot = new JSONObject().put("publicationId", post.getString("id")).put("publicationRevision", post.getLong("revision"))
          .put("title", post.getString("title")).put("description", post.getString("description"))
          .put("categoryId", post.getString("categoryId")).put("unit", post.getString("unit")).put("unitPrice", post.getString("price"))
          .put("quote", JSONObject.NULL).put("selfService", template);
      shop(call.stub, snapshot, shopId);
      JSONObject order = new JSONObject().put("id", Stub.id("ORD-", 18)).put("buyer", account).put("seller", seller)
          .put("version", 1).put("status", "awaiting-payment")
          .put("amount", new BigDecimal(post.getString("price")).multiply(BigDecimal.valueOf(quantity)).setScale(2, RoundingMode.UNNECESSARY).toPlainString())
          .put("currency", "USD").put("quantity", quantity).put("createdAt", now).put("updatedAt", now).put("snapshot", snapshot)
          .put("requests", new JSONArray().put(requestId));
      // The seller's payment details in force now are frozen into the order.
      JSONObject receiving = ReceivingApi.frozen(call.stub, seller);
      if (receiving != null) {
        snapshot.put("receivingProfile", new JSONObject().put("version", receiving.getLong("version"))
            .put("qrAssetId", receiving.getJSONObject("qr").getString("id")));
        order.put("receiving", receiving);
      }
      call.stub.list("orders").put(order);
      call.ok(new JSONObject().put("order", view(call, order, true)));
    }
  }

  private static void write(Call call) throws Exception {
    JSONObject order = party(call);
    JSONObject body = call.json();
    String role = role(call, order);
    String requestId = body.optString("requestId");
    if (requestId.isEmpty()) throw new Call.Fail(400, "invalid_request");
    synchronized (call.stub.store) {
      if (!seen(order, requestId)) {
        if (order.getLong("version") != body.optLong("expectedVersion", -1)) throw new Call.Fail(409, "revision_conflict");
        apply(call, order, role, body);
        order.put("version", order.getLong("version") + 1).put("updatedAt", System.currentTimeMillis());
        requests(order).put(requestId);
      }
      call.ok(new JSONObject().put("order", view(call, order, true)));
    }
  }

  private static void apply(Call call, JSONObject order, String role, JSONObject body) throws Exception {
    String action = body.optString("action");
    String status = order.getString("status");
    JSONObject evidence = order.optJSONObject("evidence");
    JSONObject fulfillment = order.optJSONObject("fulfillment");
    JSONObject template = order.getJSONObject("snapshot").optJSONObject("selfService");
    long now = System.currentTimeMillis();
    boolean writable = role.equals("buyer") && status.equals("awaiting-payment") && (evidence == null || evidence.getString("status").equals("returned"));
    switch (action) {
      case "cancel":
        if (!writable) throw new Call.Fail(409, "invalid_transition");
        order.put("status", "cancelled");
        return;
      case "confirm-payment":
        if (!role.equals("seller") || !status.equals("awaiting-payment") || order.optJSONObject("purchase") != null) {
          throw new Call.Fail(409, "invalid_transition");
        }
        if (!body.optBoolean("confirm")) throw new Call.Fail(400, "consent_required");
        order.put("status", "confirmed")
            .put("purchase", new JSONObject().put("basis", "seller").put("at", now)
                .put("review", new JSONObject().put("status", "unreviewed").put("at", JSONObject.NULL)))
            .put("fulfillment", new JSONObject().put("intake", JSONObject.NULL).put("delivery", JSONObject.NULL)
                .put("acceptedAt", JSONObject.NULL).put("review", JSONObject.NULL));
        return;
      case "submit-evidence": {
        if (!writable) throw new Call.Fail(409, "invalid_transition");
        String reference = body.optString("reference").trim();
        String note = body.optString("note").trim();
        JSONObject file = null;
        if (body.has("attachmentId")) {
          file = take(call, order, "evidence", body.optString("attachmentId"));
          if (note.length() > 1000) throw new Call.Fail(400, "invalid_evidence_note");
          reference = "";
        } else if (reference.isEmpty() || reference.length() > 120) throw new Call.Fail(400, "invalid_reference");
        // The returned submission goes to the history the buyer can page through.
        if (evidence != null) {
          JSONArray history = order.optJSONArray("evidenceHistory");
          if (history == null) order.put("evidenceHistory", history = new JSONArray());
          history.put(new JSONObject().put("attempt", evidence.getLong("attempt")).put("reviewedAt", evidence.optLong("reviewedAt"))
              .put("status", evidence.getString("status")).put("reason", evidence.optString("reason")));
        }
        order.put("evidence", new JSONObject().put("status", "submitted").put("attempt", evidence == null ? 1 : evidence.getLong("attempt") + 1)
            .put("submittedAt", now).put("reviewedAt", JSONObject.NULL).put("reference", reference).put("reason", "")
            .put("note", file == null ? "" : note).put("attachment", file == null ? JSONObject.NULL : file));
        return;
      }
      case "submit-intake": {
        if (!role.equals("buyer") || !status.equals("confirmed") || template == null || fulfillment == null || !fulfillment.isNull("intake")) {
          throw new Call.Fail(409, "invalid_transition");
        }
        JSONObject values = body.optJSONObject("values");
        JSONArray fields = template.getJSONArray("fields");
        if (values == null || values.length() != fields.length()) throw new Call.Fail(400, "invalid_intake");
        for (JSONObject field : items(fields)) {
          String value = values.optString(field.getString("id"));
          if (value.isEmpty() || !value.equals(value.trim()) || value.length() > 500) throw new Call.Fail(400, "invalid_intake");
          if (template.getString("id").equals("tp") && field.getString("id").equals("logo") && !value.matches("https://[^\\s/@]+(/\\S*)?")) {
            throw new Call.Fail(400, "invalid_intake_url");
          }
        }
        fulfillment.put("intake", new JSONObject().put("at", now).put("count", fields.length()).put("values", values));
        return;
      }
      case "record-delivery": {
        if (!role.equals("seller") || !status.equals("confirmed") || fulfillment == null || !fulfillment.isNull("delivery")
            || (template != null && fulfillment.isNull("intake"))) throw new Call.Fail(409, "invalid_transition");
        String text = body.optString("text").trim();
        if (text.isEmpty() || text.length() > 1000) throw new Call.Fail(400, "invalid_text");
        if (body.has("attachmentId") && !body.isNull("attachmentId")) {
          order.put("deliveryAttachment", take(call, order, "delivery", body.getString("attachmentId")));
        }
        order.put("status", "delivered");
        fulfillment.put("delivery", new JSONObject().put("at", now).put("text", text));
        return;
      }
      case "accept":
        if (!role.equals("buyer") || !status.equals("delivered")) throw new Call.Fail(409, "invalid_transition");
        if (AftercareApi.open(call.stub, order.getString("id"))) throw new Call.Fail(409, "aftercare_open");
        if (!body.optBoolean("confirm")) throw new Call.Fail(400, "consent_required");
        order.put("status", "completed");
        fulfillment.put("acceptedAt", now);
        return;
      case "review": {
        if (!role.equals("buyer") || !status.equals("completed") || !fulfillment.isNull("review")) throw new Call.Fail(409, "invalid_transition");
        if (AftercareApi.open(call.stub, order.getString("id"))) throw new Call.Fail(409, "aftercare_open");
        int rating = body.optInt("rating");
        String text = body.optString("text").trim();
        if (rating < 1 || rating > 5) throw new Call.Fail(400, "invalid_rating");
        if (text.isEmpty() || text.length() > 1000) throw new Call.Fail(400, "invalid_text");
        if (!body.optBoolean("consent")) throw new Call.Fail(400, "consent_required");
        fulfillment.put("review", new JSONObject().put("at", now).put("rating", rating).put("text", text));
        // The review shows, anonymously, among the product's and its shop's public reviews.
        JSONObject snapshot = order.getJSONObject("snapshot");
        ReviewsApi.add(call.stub, "product", snapshot.getString("publicationId"), rating, text, now);
        if (!snapshot.isNull("shopId")) ReviewsApi.add(call.stub, "shop", snapshot.getString("shopId"), rating, text, now);
        return;
      }
      default:
        throw new Call.Fail(400, "invalid_action");
    }
  }

  /** Removes an uploaded file of this order, kind and account from the pending uploads. */
  private static JSONObject take(Call call, JSONObject order, String kind, String id) throws Exception {
    JSONArray uploads = call.stub.list("orderUploads");
    for (int index = 0; index < uploads.length(); index++) {
      JSONObject upload = uploads.getJSONObject(index);
      if (upload.getString("id").equals(id) && upload.getString("order").equals(order.getString("id"))
          && upload.getString("kind").equals(kind) && upload.getString("account").equals(call.account().getString("id"))) {
        uploads.remove(index);
        return new JSONObject().put("id", id).put("name", upload.getString("name")).put("mime", upload.getString("mime"))
            .put("size", upload.getInt("size")).put("data", upload.getString("data"));
      }
    }
    throw new Call.Fail(400, "invalid_" + kind + "_attachment");
  }

  private static void upload(Call call) throws Exception {
    JSONObject order = party(call);
    String kind = call.group(2);
    String role = role(call, order);
    synchronized (call.stub.store) {
      String status = order.getString("status");
      JSONObject evidence = order.optJSONObject("evidence");
      JSONObject fulfillment = order.optJSONObject("fulfillment");
      boolean allowed = kind.equals("evidence")
          ? role.equals("buyer") && status.equals("awaiting-payment") && (evidence == null || evidence.getString("status").equals("returned"))
          : role.equals("seller") && status.equals("confirmed") && fulfillment != null && fulfillment.isNull("delivery");
      if (!allowed) throw new Call.Fail(409, "invalid_transition");
    }
    JSONObject asset = stored(call, kind, kind.equals("evidence") ? "OEA-" : "ODA-");
    synchronized (call.stub.store) {
      call.stub.list("orderUploads").put(new JSONObject(asset.toString()).put("order", order.getString("id")).put("kind", kind)
          .put("account", call.account().getString("id")));
    }
    asset.remove("data");
    call.ok(new JSONObject().put("asset", asset));
  }

  /**
   * Reads a raw file upload: a PDF, JPEG, PNG or WebP of 1 byte to 5 MiB whose content starts as
   * its type does and whose name (X-No1-File-Name, percent-encoded) ends as its type does. Errors
   * are "<kind>_attachment_too_large", "unsupported_<kind>_attachment_type" and
   * "invalid_<kind>_attachment". Returns {"id", "name", "mime", "size", "data"}.
   */
  static JSONObject stored(Call call, String kind, String prefix) throws Exception {
    String mime = call.header("Content-Type") == null ? "" : call.header("Content-Type").split(";")[0].trim().toLowerCase(Locale.ROOT);
    if (!List.of(TYPES).contains(mime)) throw new Call.Fail(415, "unsupported_" + kind + "_attachment_type");
    byte[] bytes = call.bytes();
    if (bytes.length > MAX_FILE) throw new Call.Fail(413, kind + "_attachment_too_large");
    String raw = call.header("X-No1-File-Name");
    String name = raw == null ? "" : URLDecoder.decode(raw.replace("+", "%2B"), StandardCharsets.UTF_8);
    String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
    String head = new String(bytes, 0, Math.min(12, bytes.length), StandardCharsets.ISO_8859_1);
    boolean fits = mime.equals("application/pdf") ? extension.equals("pdf") && head.startsWith("%PDF")
        : mime.equals("image/png") ? extension.equals("png") && head.startsWith("\u0089PNG")
        : mime.equals("image/jpeg") ? extension.matches("jpe?g") && head.startsWith("\u00ff\u00d8\u00ff")
        : extension.equals("webp") && head.startsWith("RIFF") && head.endsWith("WEBP");
    if (bytes.length == 0 || !fits || name.length() > 255 || !name.equals(name.trim()) || name.matches(".*[\\\\/:*?\"<>|\\p{Cntrl}].*")) {
      throw new Call.Fail(400, "invalid_" + kind + "_attachment");
    }
    return new JSONObject().put("id", Stub.id(prefix, 18)).put("name", name).put("mime", mime).put("size", bytes.length)
        .put("data", Base64.getEncoder().encodeToString(bytes));
  }

  // ---- projections ------------------------------------------------------------------------------

  /**
   * Puts a listing's shop into an order snapshot: its id ("" is none) and, while the shop is
   * published, its name as the order keeps it (source language and translated names).
   */
  static void shop(Stub stub, JSONObject snapshot, String shopId) throws JSONException {
    snapshot.put("shopId", shopId.isEmpty() ? JSONObject.NULL : shopId);
    JSONObject shop = shopId.isEmpty() ? null : stub.find("shops", "id", shopId);
    if (!ShopsApi.published(stub, shop)) return;
    JSONObject profile = shop.getJSONObject("published"), names = new JSONObject();
    JSONObject translations = profile.optJSONObject("translations");
    for (String language : new String[] {"zh", "en"}) {
      JSONObject translation = translations == null ? null : translations.optJSONObject(language);
      if (translation != null && translation.has("name")) names.put(language, translation.getString("name"));
    }
    snapshot.put("shopIdentity", new JSONObject().put("id", shopId).put("name", profile.getString("name"))
        .put("sourceLanguage", profile.has("sourceLanguage") ? profile.get("sourceLanguage") : JSONObject.NULL).put("localizedNames", names));
  }

  /** The order of the path that the signed-in account is party to, or 404 missing_order. */
  static JSONObject party(Call call) throws Exception {
    String account = call.signedIn().getString("id");
    JSONObject order = call.stub.find("orders", "id", call.group(1));
    if (order == null || (!account.equals(order.optString("buyer")) && !account.equals(order.optString("seller")))) {
      throw new Call.Fail(404, "missing_order");
    }
    return order;
  }

  static String role(Call call, JSONObject order) {
    return call.account().optString("id").equals(order.optString("buyer")) ? "buyer" : "seller";
  }

  /** An order as its buyer or seller sees it: the list item, or the detail with private parts. */
  static JSONObject view(Call call, JSONObject order, boolean detail) throws JSONException {
    synchronized (call.stub.store) {
      String role = role(call, order);
      String id = order.getString("id");
      String status = order.getString("status");
      boolean buyer = role.equals("buyer");
      JSONObject shown = new JSONObject();
      for (String key : new String[] {"id", "version", "status", "amount", "currency", "quantity", "createdAt", "updatedAt", "snapshot"}) {
        shown.put(key, order.get(key));
      }
      shown.put("role", role);
      JSONObject evidence = order.optJSONObject("evidence");
      if (evidence != null) {
        JSONObject seen = new JSONObject().put("status", evidence.get("status")).put("attempt", evidence.get("attempt"))
            .put("submittedAt", evidence.get("submittedAt"))
            .put("reviewedAt", evidence.opt("reviewedAt") == null ? JSONObject.NULL : evidence.get("reviewedAt"));
        // The seller sees that evidence exists, not its reference or the review's reason.
        if (buyer && !evidence.optString("reference").isEmpty()) seen.put("reference", evidence.getString("reference"));
        if (buyer && !evidence.optString("reason").isEmpty()) seen.put("reason", evidence.getString("reason"));
        shown.put("evidence", seen);
      } else shown.put("evidence", JSONObject.NULL);
      JSONObject purchase = order.optJSONObject("purchase");
      shown.put("purchase", purchase == null ? JSONObject.NULL : purchase);
      JSONObject fulfillment = order.optJSONObject("fulfillment");
      if (fulfillment != null && status.matches("confirmed|delivered|completed")) {
        JSONObject template = order.getJSONObject("snapshot").optJSONObject("selfService");
        boolean aftercare = AftercareApi.open(call.stub, id);
        JSONObject intake = fulfillment.optJSONObject("intake");
        if (intake != null && !detail) intake = new JSONObject().put("at", intake.get("at")).put("count", intake.get("count"));
        boolean undelivered = fulfillment.isNull("delivery");
        shown.put("fulfillment", new JSONObject().put("intake", intake == null ? JSONObject.NULL : intake)
            .put("delivery", fulfillment.get("delivery")).put("acceptedAt", fulfillment.get("acceptedAt")).put("review", fulfillment.get("review"))
            .put("canSubmitIntake", buyer && status.equals("confirmed") && template != null && intake == null)
            .put("canRecordDelivery", !buyer && status.equals("confirmed") && undelivered && (template == null || intake != null))
            .put("canAccept", buyer && status.equals("delivered") && !aftercare)
            .put("canReview", buyer && status.equals("completed") && fulfillment.isNull("review") && !aftercare)
            .put("aftercareOpen", aftercare));
      } else shown.put("fulfillment", JSONObject.NULL);
      if (!detail) return shown;
      if (purchase != null) shown.put("conversationId", order.isNull("conversationId") ? JSONObject.NULL : order.get("conversationId"));
      JSONObject receiving = order.optJSONObject("receiving");
      if (receiving != null) {
        JSONObject qr = receiving.getJSONObject("qr");
        shown.put("receiving", new JSONObject().put("version", receiving.get("version")).put("sourceLanguage", receiving.get("sourceLanguage"))
            .put("instructions", receiving.get("instructions")).put("qr", new JSONObject().put("id", qr.get("id")).put("mime", qr.get("mime"))
            .put("size", qr.get("size")).put("url", "/api/ops/orders/" + id + "/receiving/qr")));
      }
      JSONObject delivery = order.optJSONObject("deliveryAttachment");
      shown.put("deliveryHasAttachment", delivery != null).put("deliveryAttachment",
          delivery == null ? JSONObject.NULL : asset(delivery, "/api/ops/orders/" + id + "/delivery/attachment"));
      if (buyer) {
        JSONObject file = evidence == null ? null : evidence.optJSONObject("attachment");
        shown.put("evidenceHasAttachment", file != null)
            .put("evidenceAttachment", file == null ? JSONObject.NULL
                : asset(file, "/api/ops/orders/" + id + "/evidence/" + evidence.getLong("attempt") + "/attachment"))
            .put("evidenceNote", file == null ? "" : evidence.optString("note"));
      }
      return shown;
    }
  }

  /** A stored file as the detail shows it: id, name, mime, size and its download path. */
  static JSONObject asset(JSONObject file, String url) throws JSONException {
    return new JSONObject().put("id", file.get("id")).put("name", file.get("name")).put("mime", file.get("mime")).put("size", file.get("size")).put("url", url);
  }

  static JSONArray requests(JSONObject record) throws JSONException {
    JSONArray requests = record.optJSONArray("requests");
    if (requests == null) record.put("requests", requests = new JSONArray());
    return requests;
  }

  /** True when a write with this requestId was already applied to the record. */
  static boolean seen(JSONObject record, String requestId) throws JSONException {
    JSONArray requests = requests(record);
    for (int index = 0; index < requests.length(); index++) if (requestId.equals(requests.getString(index))) return true;
    return false;
  }

  static List<JSONObject> items(JSONArray array) throws JSONException {
    List<JSONObject> items = new ArrayList<>();
    if (array != null) for (int index = 0; index < array.length(); index++) items.add(array.getJSONObject(index));
    return items;
  }
}
