package stub;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the server's after-sales endpoints of an order's buyer and seller:
 * GET /api/ops/aftercare?orderId=ORD-…[&before=ASC-…] (the order and its cases, 25 a page, newest
 * first); GET /api/ops/aftercare/{case} (one case as this party sees it);
 * POST /api/ops/aftercare {orderId, category, text, [attachmentId], requestId} (the buyer opens a
 * case); PUT /api/ops/aftercare/{case} {action: add-evidence|report-refund|withdraw,
 * expectedVersion, requestId, ...}; POST /api/ops/aftercare/orders/{order}/attachment (raw file for
 * the case the buyer is about to open) and GET /api/ops/aftercare/{case}/attachment (its bytes).
 *
 * Store: "aftercareCases": [{"id", "orderId", "category", "status", "waitingFor", "version",
 * "createdAt", "updatedAt", "entries": [{"id", "at", "kind", "role", "requestedRole", "text"}],
 * "refunds": [{"id", "status", "amount", "currency", "reference", "reviewNote", "reportedAt",
 * "reviewedAt"}], "attachment", "requests"}] and "aftercareUploads"; orders are OrdersApi's. Each
 * write adds one entry and raises the version, so entry ids stay at or below it.
 */
final class AftercareApi {
  static final String CASE = "(ASC-[A-F0-9]{18})";
  static final int PAGE = 25;

  private AftercareApi() {}

  static void register(Stub stub) {
    stub.route("GET", "/api/ops/aftercare", AftercareApi::list);
    stub.route("POST", "/api/ops/aftercare", AftercareApi::open);
    stub.route("GET", "/api/ops/aftercare/" + CASE, call -> {
      JSONObject found = found(call);
      call.ok(new JSONObject().put("case", detail(call, found, order(call, found.getString("orderId")))));
    });
    stub.route("PUT", "/api/ops/aftercare/" + CASE, AftercareApi::write);
    stub.route("POST", "/api/ops/aftercare/orders/" + OrdersApi.ORDER + "/attachment", AftercareApi::upload);
    stub.route("GET", "/api/ops/aftercare/" + CASE + "/attachment", call -> {
      JSONObject found = found(call);
      JSONObject file = found.optJSONObject("attachment");
      if (file == null || !OrdersApi.role(call, order(call, found.getString("orderId"))).equals("buyer")) throw new Call.Fail(404, "missing_attachment");
      call.raw(200, file.getString("mime"), Base64.getDecoder().decode(file.getString("data")));
    });
  }

  /** True while the order has a case that is not resolved or withdrawn. */
  static boolean open(Stub stub, String orderId) throws JSONException {
    synchronized (stub.store) {
      for (JSONObject item : OrdersApi.items(stub.list("aftercareCases"))) {
        if (item.getString("orderId").equals(orderId) && open(item)) return true;
      }
      return false;
    }
  }

  private static boolean open(JSONObject item) throws JSONException {
    return item.getString("status").matches("submitted|reviewing|needs-info");
  }

  /** The order the signed-in account is party to, or 404 missing_order. */
  private static JSONObject order(Call call, String id) throws Exception {
    String account = call.signedIn().getString("id");
    JSONObject order = call.stub.find("orders", "id", id);
    if (order == null || (!account.equals(order.optString("buyer")) && !account.equals(order.optString("seller")))) {
      throw new Call.Fail(404, "missing_order");
    }
    return order;
  }

  /** The case of the path, when the signed-in account is party to its order. */
  private static JSONObject found(Call call) throws Exception {
    JSONObject found = call.stub.find("aftercareCases", "id", call.group(1));
    if (found == null) throw new Call.Fail(404, "missing_case");
    order(call, found.getString("orderId"));
    return found;
  }

  private static JSONObject orderView(Call call, JSONObject order) throws JSONException {
    return new JSONObject().put("id", order.get("id")).put("title", order.getJSONObject("snapshot").get("title"))
        .put("status", order.get("status")).put("amount", order.get("amount")).put("currency", order.get("currency"))
        .put("role", OrdersApi.role(call, order));
  }

  private static JSONObject summary(JSONObject item) throws JSONException {
    return new JSONObject().put("id", item.get("id")).put("orderId", item.get("orderId")).put("category", item.get("category"))
        .put("status", item.get("status")).put("waitingFor", item.optString("waitingFor").isEmpty() ? JSONObject.NULL : item.get("waitingFor"))
        .put("version", item.get("version")).put("createdAt", item.get("createdAt")).put("updatedAt", item.get("updatedAt"));
  }

  /**
   * A case as one party sees it: the other party's own notes are left out, the seller never
   * sees the buyer's file, and only the seller sees refund references.
   */
  private static JSONObject detail(Call call, JSONObject item, JSONObject order) throws JSONException {
    synchronized (call.stub.store) {
      String role = OrdersApi.role(call, order);
      JSONObject shown = summary(item).put("order", orderView(call, order));
      JSONArray entries = new JSONArray();
      for (JSONObject entry : OrdersApi.items(item.optJSONArray("entries"))) {
        JSONObject seen = new JSONObject().put("id", entry.get("id")).put("at", entry.get("at")).put("kind", entry.get("kind")).put("role", entry.get("role"));
        if (!entry.optString("requestedRole").isEmpty()) seen.put("requestedRole", entry.get("requestedRole"));
        String owner = !entry.optString("requestedRole").isEmpty() ? entry.getString("requestedRole")
            : entry.getString("kind").matches("open|add-evidence") ? entry.getString("role") : "";
        if (!entry.optString("text").isEmpty() && (owner.isEmpty() || owner.equals(role))) seen.put("text", entry.get("text"));
        entries.put(seen);
      }
      JSONArray refunds = new JSONArray();
      for (JSONObject refund : OrdersApi.items(item.optJSONArray("refunds"))) {
        JSONObject seen = new JSONObject(refund.toString());
        if (!role.equals("seller")) seen.remove("reference");
        refunds.put(seen);
      }
      shown.put("entries", entries).put("refunds", refunds);
      if (role.equals("buyer")) {
        JSONObject file = item.optJSONObject("attachment");
        shown.put("hasAttachment", file != null).put("attachment", file == null ? JSONObject.NULL
            : OrdersApi.asset(file, "/api/ops/aftercare/" + item.getString("id") + "/attachment"));
      }
      return shown;
    }
  }

  private static void list(Call call) throws Exception {
    JSONObject order = order(call, call.query("orderId") == null ? "" : call.query("orderId"));
    String before = call.query("before");
    synchronized (call.stub.store) {
      List<JSONObject> cases = new ArrayList<>();
      for (JSONObject item : OrdersApi.items(call.stub.list("aftercareCases"))) {
        if (item.getString("orderId").equals(order.getString("id"))) cases.add(item);
      }
      cases.sort((a, b) -> a.optLong("createdAt") != b.optLong("createdAt") ? Long.compare(b.optLong("createdAt"), a.optLong("createdAt"))
          : b.optString("id").compareTo(a.optString("id")));
      call.ok(BrowseApi.page(before, cases, "cases", PAGE, 400, "invalid_cursor", AftercareApi::summary)
          .put("order", orderView(call, order)));
    }
  }

  private static String text(JSONObject body) throws Call.Fail {
    String text = body.optString("text").trim();
    if (text.isEmpty() || text.length() > 1000) throw new Call.Fail(400, "invalid_text");
    return text;
  }

  private static void open(Call call) throws Exception {
    JSONObject body = call.json();
    JSONObject order = order(call, body.optString("orderId"));
    String requestId = body.optString("requestId");
    if (requestId.isEmpty()) throw new Call.Fail(400, "invalid_request");
    synchronized (call.stub.store) {
      for (JSONObject item : OrdersApi.items(call.stub.list("aftercareCases"))) {
        if (OrdersApi.seen(item, requestId)) {
          call.ok(new JSONObject().put("case", detail(call, item, order)));
          return;
        }
      }
      if (!OrdersApi.role(call, order).equals("buyer")) throw new Call.Fail(403, "forbidden");
      if (open(call.stub, order.getString("id"))) throw new Call.Fail(409, "case_already_open");
      String category = body.optString("category");
      if (!category.matches("payment|delivery|other")) throw new Call.Fail(400, "invalid_category");
      String text = text(body);
      long now = System.currentTimeMillis();
      JSONObject item = new JSONObject().put("id", Stub.id("ASC-", 18)).put("orderId", order.getString("id")).put("category", category)
          .put("status", "submitted").put("waitingFor", "").put("version", 1).put("createdAt", now).put("updatedAt", now)
          .put("entries", new JSONArray().put(new JSONObject().put("id", 1).put("at", now).put("kind", "open").put("role", "buyer").put("text", text)))
          .put("refunds", new JSONArray()).put("requests", new JSONArray().put(requestId));
      if (body.has("attachmentId") && !body.isNull("attachmentId")) item.put("attachment", take(call, order, body.getString("attachmentId")));
      call.stub.list("aftercareCases").put(item);
      call.ok(new JSONObject().put("case", detail(call, item, order)));
    }
  }

  private static JSONObject take(Call call, JSONObject order, String id) throws Exception {
    JSONArray uploads = call.stub.list("aftercareUploads");
    for (int index = 0; index < uploads.length(); index++) {
      JSONObject upload = uploads.getJSONObject(index);
      if (upload.getString("id").equals(id) && upload.getString("order").equals(order.getString("id"))) {
        uploads.remove(index);
        upload.remove("order");
        return upload;
      }
    }
    throw new Call.Fail(400, "invalid_aftercare_attachment");
  }

  private static void upload(Call call) throws Exception {
    JSONObject order = order(call, call.group(1));
    synchronized (call.stub.store) {
      if (!OrdersApi.role(call, order).equals("buyer") || !order.getString("status").matches("confirmed|delivered|completed")) {
        throw new Call.Fail(409, "purchase_unconfirmed");
      }
      if (open(call.stub, order.getString("id"))) throw new Call.Fail(409, "case_already_open");
    }
    JSONObject asset = OrdersApi.stored(call, "aftercare", "ACA-");
    synchronized (call.stub.store) { call.stub.list("aftercareUploads").put(new JSONObject(asset.toString()).put("order", order.getString("id"))); }
    asset.remove("data");
    call.ok(new JSONObject().put("asset", asset));
  }

  private static void write(Call call) throws Exception {
    JSONObject item = found(call);
    JSONObject order = order(call, item.getString("orderId"));
    String role = OrdersApi.role(call, order);
    JSONObject body = call.json();
    String requestId = body.optString("requestId");
    if (requestId.isEmpty()) throw new Call.Fail(400, "invalid_request");
    synchronized (call.stub.store) {
      if (!OrdersApi.seen(item, requestId)) {
        if (item.getLong("version") != body.optLong("expectedVersion", -1)) throw new Call.Fail(409, "revision_conflict");
        if (!open(item)) throw new Call.Fail(409, "invalid_transition");
        long now = System.currentTimeMillis();
        long version = item.getLong("version") + 1;
        JSONObject entry = new JSONObject().put("id", version).put("at", now).put("role", role);
        JSONArray refunds = item.getJSONArray("refunds");
        boolean pending = false;
        for (JSONObject refund : OrdersApi.items(refunds)) pending |= refund.getString("status").equals("reported");
        switch (body.optString("action")) {
          case "add-evidence":
            entry.put("kind", "add-evidence").put("text", text(body));
            // Information from the party support waited for puts the case back under review.
            if (item.getString("status").equals("needs-info") && role.equals(item.optString("waitingFor"))) {
              item.put("status", "reviewing").put("waitingFor", "");
            }
            break;
          case "report-refund": {
            if (!role.equals("seller")) throw new Call.Fail(403, "forbidden");
            if (pending) throw new Call.Fail(409, "refund_pending");
            String amount = body.optString("amount");
            String reference = body.optString("reference");
            if (!amount.matches("(?:0|[1-9][0-9]{0,10})(?:\\.[0-9]{1,2})?") || new BigDecimal(amount).signum() <= 0) throw new Call.Fail(400, "invalid_amount");
            if (!reference.matches("[A-Za-z0-9][A-Za-z0-9._-]{2,79}")) throw new Call.Fail(400, "invalid_reference");
            BigDecimal total = new BigDecimal(amount);
            for (JSONObject refund : OrdersApi.items(refunds)) {
              if (refund.optString("reference").equalsIgnoreCase(reference)) throw new Call.Fail(409, "duplicate_refund_reference");
              if (!refund.getString("status").equals("unverifiable")) total = total.add(new BigDecimal(refund.getString("amount")));
            }
            if (total.compareTo(new BigDecimal(order.getString("amount"))) > 0) throw new Call.Fail(409, "refund_amount_exceeds_order");
            refunds.put(new JSONObject().put("id", Stub.id("RFR-", 18)).put("status", "reported").put("amount", amount).put("currency", "USD")
                .put("reference", reference).put("reportedAt", now).put("reviewedAt", JSONObject.NULL));
            entry.put("kind", "report-refund");
            break;
          }
          case "withdraw":
            if (!role.equals("buyer")) throw new Call.Fail(403, "forbidden");
            if (pending) throw new Call.Fail(409, "refund_pending");
            item.put("status", "withdrawn").put("waitingFor", "");
            entry.put("kind", "withdraw");
            break;
          default:
            throw new Call.Fail(400, "invalid_action");
        }
        item.getJSONArray("entries").put(entry);
        item.put("version", version).put("updatedAt", now);
        OrdersApi.requests(item).put(requestId);
      }
      call.ok(new JSONObject().put("case", detail(call, item, order)));
    }
  }
}
