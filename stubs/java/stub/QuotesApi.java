/*
 * Each handler reads the signed-in account and does its work while holding the store lock, so
 * lookups, checks and writes in one request see one consistent store. A quote's versions are kept
 * newest first, so index 0 always holds the current terms; a revise builds a new array with the
 * new version in front, and the expired status is worked out at read time from that version's
 * expiry rather than stored. Writes are made repeatable through the quote's "requests" list:
 * create looks for the requestId across all quotes, change only in the addressed quote, and a
 * match answers the current quote without doing anything else. Before acting, change checks the
 * caller's role (seller may revise or withdraw, buyer may accept or reject), then the
 * expectedVersion against the current version, then that the quote is still published. Listing
 * walks the stored array from its end, and the next cursor is the last id on a full page unless
 * that id is the oldest stored record.
 */
package stub;

import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the server's custom quotes between a seller and a buyer in a chat conversation:
 * GET /api/ops/quotes?conversationId=CHT-…[&before=QTE-…] (25 a page, newest first),
 * GET /api/ops/quotes/{QTE}, POST /api/ops/quotes (the seller publishes one for a publicly live
 * quote-mode product of theirs), PUT /api/ops/quotes/{QTE} {action revise|withdraw|reject|accept,
 * expectedVersion}; accepting creates an order awaiting payment in OrdersApi's "orders", which
 * serves it. The quote screen's product choice reads the seller's own posts from PostsApi.
 *
 * Store: "quotes": [{"id" QTE-…, "conversationId", "publicationId", "seller", "buyer", "status"
 * published|accepted|rejected|withdrawn (expired is read from the current version), "orderId",
 * "createdAt", "updatedAt", "requests": [requestId…], "versions": [{"version",
 * "publicationRevision", "expiresAt", "publishedAt", "listingTitle", "scope", "delivery",
 * "amount"}, … newest first]}]. The conversation is ChatApi's (its sender and recipient are the
 * two parties), the product a PostsApi post, and an accepted quote's order is an OrdersApi order
 * whose snapshot carries the quote {"id", "version", "expiresAt", "scope", "delivery"}.
 */
final class QuotesApi {
  private QuotesApi() {}

  static void register(Stub stub) {
    stub.route("GET", "/api/ops/quotes", QuotesApi::list);
    stub.route("POST", "/api/ops/quotes", QuotesApi::create);
    stub.route("GET", "/api/ops/quotes/(QTE-[A-F0-9]{18})", call -> {
      JSONObject account = call.signedIn();
      synchronized (call.stub.store) {
        call.ok(new JSONObject().put("quote", view(visible(call.stub, call.group(1), account), account, true)));
      }
    });
    stub.route("PUT", "/api/ops/quotes/(QTE-[A-F0-9]{18})", QuotesApi::change);
  }

  private static void list(Call call) throws Exception {
    JSONObject account = call.signedIn();
    String me = account.getString("id");
    synchronized (call.stub.store) {
      String conversation = call.query("conversationId");
      member(call.stub, conversation, me);
      JSONArray all = new JSONArray();
      for (JSONObject quote : items(call.stub.list("quotes"))) {
        if (quote.optString("conversationId").equals(conversation)
            && (me.equals(quote.optString("seller")) || me.equals(quote.optString("buyer")))) all.put(quote);
      }
      JSONArray page = page(all, call.query("before"), 25);
      JSONArray quotes = new JSONArray();
      for (int index = 0; index < page.length(); index++) quotes.put(view(page.getJSONObject(index), account, false));
      call.ok(new JSONObject().put("quotes", quotes).put("nextBefore", next(all, page, 25)));
    }
  }

  private static void create(Call call) throws Exception {
    JSONObject account = call.signedIn();
    String me = account.getString("id");
    JSONObject body = call.json();
    synchronized (call.stub.store) {
      JSONObject repeated = repeated(call.stub, body.optString("requestId"));
      if (repeated != null) {
        call.ok(new JSONObject().put("quote", view(repeated, account, true)));
        return;
      }
      JSONObject conversation = member(call.stub, body.optString("conversationId"), me);
      JSONObject post = offer(call.stub, body.optString("publicationId"), me, body.opt("publicationRevision"));
      String buyer = ChatApi.other(conversation, me);
      long now = System.currentTimeMillis();
      JSONObject version = terms(body, post, 1, now);
      JSONObject quote = new JSONObject().put("id", Stub.id("QTE-", 18)).put("conversationId", conversation.getString("id"))
          .put("publicationId", post.getString("id")).put("seller", me).put("buyer", buyer).put("status", "published")
          .put("orderId", JSONObject.NULL).put("createdAt", now).put("updatedAt", now)
          .put("requests", new JSONArray().put(body.optString("requestId")))
          .put("versions", new JSONArray().put(version));
      call.stub.list("quotes").put(quote);
      call.ok(new JSONObject().put("quote", view(quote, account, true)));
    }
  }

  private static void change(Call call) throws Exception {
    JSONObject account = call.signedIn();
    String me = account.getString("id");
    JSONObject body = call.json();
    synchronized (call.stub.store) {
      JSONObject quote = visible(call.stub, call.group(1), account);
      if (contains(quote.optJSONArray("requests"), body.optString("requestId"))) {
        call.ok(new JSONObject().put("quote", view(quote, account, true)));
        return;
      }
      String action = body.optString("action");
      boolean seller = me.equals(quote.getString("seller"));
      if (!(seller ? action.matches("revise|withdraw") : action.matches("accept|reject"))) throw new Call.Fail(403, "forbidden");
      JSONObject current = quote.getJSONArray("versions").getJSONObject(0);
      if (body.optLong("expectedVersion", -1) != current.getLong("version")) throw new Call.Fail(409, "revision_conflict");
      String status = status(quote);
      if (status.equals("expired")) throw new Call.Fail(409, "quote_expired");
      if (!status.equals("published")) throw new Call.Fail(409, "invalid_transition");
      long now = System.currentTimeMillis();
      if (action.equals("revise")) {
        JSONObject post = offer(call.stub, quote.getString("publicationId"), me, body.opt("publicationRevision"));
        JSONArray versions = new JSONArray().put(terms(body, post, current.getLong("version") + 1, now));
        for (int index = 0; index < quote.getJSONArray("versions").length(); index++) versions.put(quote.getJSONArray("versions").get(index));
        quote.put("versions", versions);
      } else if (action.equals("accept")) {
        JSONObject post = call.stub.find("posts", "id", quote.getString("publicationId"));
        String order = Stub.id("ORD-", 18);
        JSONObject snapshot = new JSONObject().put("publicationId", quote.getString("publicationId"))
            .put("publicationRevision", current.getLong("publicationRevision")).put("title", current.getString("listingTitle"))
            .put("description", post == null ? "" : post.optString("description")).put("categoryId", post == null ? "" : post.optString("categoryId"))
            .put("unit", "").put("unitPrice", current.getString("amount")).put("selfService", JSONObject.NULL)
            .put("quote", new JSONObject().put("id", quote.getString("id")).put("version", current.getLong("version"))
                .put("expiresAt", current.getLong("expiresAt")).put("scope", current.getString("scope"))
                .put("delivery", current.getString("delivery")));
        OrdersApi.shop(call.stub, snapshot, post == null ? "" : post.optString("shopId", ""));
        call.stub.list("orders").put(new JSONObject().put("id", order).put("buyer", me).put("seller", quote.getString("seller"))
            .put("version", 1).put("status", "awaiting-payment").put("amount", current.getString("amount")).put("currency", "USD")
            .put("quantity", 1).put("createdAt", now).put("updatedAt", now).put("snapshot", snapshot)
            .put("conversationId", quote.getString("conversationId")).put("requests", new JSONArray()));
        quote.put("status", "accepted").put("orderId", order);
      } else {
        quote.put("status", action.equals("withdraw") ? "withdrawn" : "rejected");
      }
      quote.put("updatedAt", now);
      quote.getJSONArray("requests").put(body.optString("requestId"));
      call.ok(new JSONObject().put("quote", view(quote, account, true)));
    }
  }

  /** The chat conversation when the account is one of its two parties. */
  private static JSONObject member(Stub stub, String id, String account) throws Exception {
    JSONObject conversation = stub.find("conversations", "id", id);
    if (conversation == null || !account.equals(conversation.optString("sender")) && !account.equals(conversation.optString("recipient"))) {
      throw new Call.Fail(409, "conversation_unavailable");
    }
    return conversation;
  }

  /** The seller's publicly live quote-mode product at the revision the request names. */
  private static JSONObject offer(Stub stub, String id, String account, Object revision) throws Exception {
    JSONObject post = stub.find("posts", "id", id);
    if (post == null || !account.equals(post.optString("account")) || !"product".equals(post.optString("kind"))
        || !PostsApi.publiclyLive(stub, post) || !"quote".equals(post.optString("orderMode"))
        || !(revision instanceof Number) || ((Number) revision).longValue() != post.optLong("revision")) {
      throw new Call.Fail(409, "offer_unavailable");
    }
    return post;
  }

  /** A quote version from a create or revise request, checked as the server checks it. */
  private static JSONObject terms(JSONObject body, JSONObject post, long version, long now) throws Exception {
    String amount = body.optString("amount");
    if (!amount.matches("(?:0|[1-9][0-9]{0,8})\\.[0-9]{2}") || new BigDecimal(amount).signum() <= 0) throw new Call.Fail(400, "invalid_amount");
    String scope = body.optString("scope").trim();
    if (scope.isEmpty() || scope.length() > 1000) throw new Call.Fail(400, "invalid_scope");
    String delivery = body.optString("delivery").trim();
    if (delivery.isEmpty() || delivery.length() > 500) throw new Call.Fail(400, "invalid_delivery");
    Object expires = body.opt("expiresAt");
    if (!(expires instanceof Number) || ((Number) expires).longValue() <= now) throw new Call.Fail(400, "invalid_expiry");
    return new JSONObject().put("version", version).put("publicationRevision", post.getLong("revision"))
        .put("expiresAt", ((Number) expires).longValue()).put("publishedAt", now).put("listingTitle", post.getString("title"))
        .put("scope", scope).put("delivery", delivery).put("amount", amount);
  }

  private static JSONObject visible(Stub stub, String id, JSONObject account) throws Exception {
    JSONObject quote = stub.find("quotes", "id", id);
    String me = account.getString("id");
    if (quote == null || !me.equals(quote.optString("seller")) && !me.equals(quote.optString("buyer"))) {
      throw new Call.Fail(404, "missing_quote");
    }
    return quote;
  }

  private static JSONObject repeated(Stub stub, String request) {
    for (JSONObject quote : items(stub.list("quotes"))) {
      if (contains(quote.optJSONArray("requests"), request)) return quote;
    }
    return null;
  }

  /** A published quote past its expiry reads as expired. */
  private static String status(JSONObject quote) throws JSONException {
    String status = quote.getString("status");
    long expires = quote.getJSONArray("versions").getJSONObject(0).getLong("expiresAt");
    return status.equals("published") && expires <= System.currentTimeMillis() ? "expired" : status;
  }

  /** The quote as the account sees it: the current version's terms, with the history on detail. */
  private static JSONObject view(JSONObject quote, JSONObject account, boolean detail) throws JSONException {
    JSONArray versions = quote.getJSONArray("versions");
    JSONObject view = version(versions.getJSONObject(0)).put("id", quote.getString("id"))
        .put("publicationId", quote.getString("publicationId")).put("conversationId", quote.getString("conversationId"))
        .put("role", account.getString("id").equals(quote.getString("seller")) ? "seller" : "buyer")
        .put("status", status(quote)).put("orderId", quote.opt("orderId"))
        .put("createdAt", quote.getLong("createdAt")).put("updatedAt", quote.getLong("updatedAt"));
    if (detail) {
      JSONArray history = new JSONArray();
      for (int index = 0; index < versions.length(); index++) history.put(version(versions.getJSONObject(index)));
      view.put("versions", history);
    }
    return view;
  }

  private static JSONObject version(JSONObject stored) throws JSONException {
    return new JSONObject(stored.toString()).put("currency", "USD");
  }

  /** Up to limit records after the one whose id is before, newest (last stored) first. */
  static JSONArray page(JSONArray all, String before, int limit) throws JSONException {
    JSONArray page = new JSONArray();
    boolean started = before == null || before.isEmpty();
    for (int index = all.length() - 1; index >= 0 && page.length() < limit; index--) {
      JSONObject item = all.getJSONObject(index);
      if (started) page.put(item);
      else if (item.optString("id").equals(before)) started = true;
    }
    return page;
  }

  /** The cursor after a full page when older records remain, else null. */
  static Object next(JSONArray all, JSONArray page, int limit) throws JSONException {
    if (page.length() < limit) return JSONObject.NULL;
    String last = page.getJSONObject(page.length() - 1).getString("id");
    return all.getJSONObject(0).optString("id").equals(last) ? JSONObject.NULL : last;
  }

  static java.util.List<JSONObject> items(JSONArray array) {
    java.util.List<JSONObject> items = new java.util.ArrayList<>();
    for (int index = 0; index < array.length(); index++) {
      if (array.optJSONObject(index) != null) items.add(array.optJSONObject(index));
    }
    return items;
  }

  static boolean contains(JSONArray array, String value) {
    if (array == null || value == null || value.isEmpty()) return false;
    for (int index = 0; index < array.length(); index++) if (value.equals(array.optString(index))) return true;
    return false;
  }

  static int number(String value, int otherwise) {
    try { return value == null ? otherwise : Integer.parseInt(value); } catch (NumberFormatException invalid) { return otherwise; }
  }
}
