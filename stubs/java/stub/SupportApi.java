/*
 * Registers the support routes on the Stub, which serves them from its shared JSON store, and
 * every handler reads or changes that store only while holding its lock. Writes remember the
 * caller's requestId on the record they touch, so a repeated request is answered from the stored
 * record instead of acting again. Stored tickets and applications are copied into response shapes
 * by ticket and application, which leave out the request list, and ticket adds attachment download
 * links only in the detail view.
 */
package stub;

import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the server's help centre and support desk:
 * GET /api/ops/help-status/public (published help articles and service status, no sign-in);
 * GET /api/ops/tickets (my tickets), POST /api/ops/tickets {topic, description, attachment?}
 * (a PNG or JPEG up to 512 KiB, base64), GET /api/ops/tickets/{SUP} (detail with its history),
 * GET /api/ops/tickets/{SUP}/attachments/{TFA} (the image bytes),
 * POST /api/ops/tickets/{SUP}/supplement|reopen {description, expectedVersion, attachment?};
 * block-trading qualifications: GET /api/ops/block-qualifications/self?limit=&before=,
 * POST /api/ops/block-qualifications/self (apply; opens a linked ticket),
 * GET /api/ops/block-qualifications/{BQA}, PUT /api/ops/block-qualifications/{BQA}
 * {action withdraw, expectedVersion}. A repeated requestId answers what it made before.
 *
 * Store: "help": {"localePack"?, "published": {revision, publishedAt, status, articles,
 * maintenance} | null, "maintenancePhase"?} ("asOf" is the time of the request);
 * "tickets": [{"id" SUP-…, "account", "topic", "status", "qualificationId", "createdAt",
 * "updatedAt", "description", "reply", "requests": […], "workflow": {"version", "responseDueAt",
 * "firstResponseAt", "attachment": {"id" TFA-…, "mime", "size"} | null, "events": [{"kind",
 * "text", "at", "attachment"?}]}, "files": {TFA-…: base64}}]; "qualificationThresholds":
 * {"minimumUsdCents", "strictlyMoreThanSeconds"}; "qualifications": [{"id" BQA-…, "account",
 * "ticketId", "status", "version", "createdAt", "updatedAt", "followUpReason", "observation",
 * "requests": […]}].
 */
final class SupportApi {
  private static final long DAY = 24L * 3600 * 1000;

  private SupportApi() {}

  static void register(Stub stub) {
    stub.route("GET", "/api/ops/help-status/public", call -> {
      synchronized (call.stub.store) {
        JSONObject help = call.stub.store.optJSONObject("help");
        call.ok(new JSONObject(help == null ? "{\"published\":null}" : help.toString()).put("asOf", System.currentTimeMillis()));
      }
    });
    stub.route("GET", "/api/ops/tickets", call -> {
      String me = call.signedIn().getString("id");
      synchronized (call.stub.store) {
        JSONArray tickets = new JSONArray();
        JSONArray all = call.stub.list("tickets");
        for (int index = all.length() - 1; index >= 0; index--) {
          JSONObject ticket = all.getJSONObject(index);
          if (me.equals(ticket.optString("account"))) tickets.put(ticket(ticket, false));
        }
        call.ok(new JSONObject().put("tickets", tickets).put("nextBefore", JSONObject.NULL));
      }
    });
    stub.route("POST", "/api/ops/tickets", SupportApi::open);
    stub.route("GET", "/api/ops/tickets/(SUP-[A-F0-9]{18})", call -> {
      JSONObject account = call.signedIn();
      synchronized (call.stub.store) { call.ok(new JSONObject().put("ticket", ticket(own(call, account), true))); }
    });
    stub.route("GET", "/api/ops/tickets/(SUP-[A-F0-9]{18})/attachments/(TFA-[A-F0-9]{18})", call -> {
      JSONObject account = call.signedIn();
      byte[] bytes;
      String mime;
      synchronized (call.stub.store) {
        JSONObject ticket = own(call, account);
        JSONObject files = ticket.optJSONObject("files");
        if (files == null || !files.has(call.group(2))) throw new Call.Fail(404, "missing_attachment");
        mime = files.getJSONObject(call.group(2)).getString("mime");
        bytes = Base64.getDecoder().decode(files.getJSONObject(call.group(2)).getString("data"));
      }
      call.raw(200, mime, bytes);
    });
    stub.route("POST", "/api/ops/tickets/(SUP-[A-F0-9]{18})/(supplement|reopen)", SupportApi::followUp);
    stub.route("GET", "/api/ops/block-qualifications/self", call -> {
      String me = call.signedIn().getString("id");
      synchronized (call.stub.store) {
        JSONArray mine = new JSONArray();
        for (JSONObject item : QuotesApi.items(call.stub.list("qualifications"))) if (me.equals(item.optString("account"))) mine.put(item);
        int limit = Math.max(1, Math.min(25, QuotesApi.number(call.query("limit"), 25)));
        JSONArray page = QuotesApi.page(mine, call.query("before"), limit);
        JSONArray applications = new JSONArray();
        for (int index = 0; index < page.length(); index++) applications.put(application(page.getJSONObject(index)));
        call.ok(new JSONObject().put("thresholds", thresholds(call.stub)).put("applications", applications)
            .put("nextBefore", QuotesApi.next(mine, page, limit)));
      }
    });
    stub.route("POST", "/api/ops/block-qualifications/self", SupportApi::apply);
    stub.route("GET", "/api/ops/block-qualifications/(BQA-[A-F0-9]{18})", call -> {
      JSONObject account = call.signedIn();
      synchronized (call.stub.store) {
        call.ok(new JSONObject().put("thresholds", thresholds(call.stub)).put("application", application(qualification(call, account))));
      }
    });
    stub.route("PUT", "/api/ops/block-qualifications/(BQA-[A-F0-9]{18})", call -> {
      JSONObject account = call.signedIn();
      JSONObject body = call.json();
      synchronized (call.stub.store) {
        JSONObject item = qualification(call, account);
        if (!QuotesApi.contains(item.optJSONArray("requests"), body.optString("requestId"))) {
          if (!"withdraw".equals(body.optString("action"))) throw new Call.Fail(400, "invalid_transition");
          if (body.optLong("expectedVersion", -1) != item.getLong("version")) throw new Call.Fail(409, "revision_conflict");
          if (!item.getString("status").matches("submitted|reviewing|needs-info")) throw new Call.Fail(409, "invalid_transition");
          item.put("status", "withdrawn").put("version", item.getLong("version") + 1).put("updatedAt", System.currentTimeMillis())
              .put("observation", JSONObject.NULL).put("followUpReason", JSONObject.NULL);
          requests(item).put(body.optString("requestId"));
        }
        call.ok(new JSONObject().put("thresholds", thresholds(call.stub)).put("application", application(item)));
      }
    });
  }

  private static void open(Call call) throws Exception {
    String me = call.signedIn().getString("id");
    JSONObject body = call.json();
    synchronized (call.stub.store) {
      for (JSONObject ticket : QuotesApi.items(call.stub.list("tickets"))) {
        if (me.equals(ticket.optString("account")) && QuotesApi.contains(ticket.optJSONArray("requests"), body.optString("requestId"))) {
          call.ok(new JSONObject().put("ticket", ticket(ticket, false)));
          return;
        }
      }
      if (!body.optString("topic").matches("account|order|credits|block-trading-access|other")) throw new Call.Fail(400, "invalid_topic");
      String description = description(body);
      long now = System.currentTimeMillis();
      JSONObject ticket = new JSONObject().put("id", Stub.id("SUP-", 18)).put("account", me).put("topic", body.getString("topic"))
          .put("status", "submitted").put("qualificationId", JSONObject.NULL).put("createdAt", now).put("updatedAt", now)
          .put("description", description).put("reply", "").put("requests", new JSONArray().put(body.optString("requestId")))
          .put("workflow", new JSONObject().put("version", 1).put("responseDueAt", now + DAY).put("firstResponseAt", JSONObject.NULL)
              .put("events", new JSONArray()));
      ticket.getJSONObject("workflow").put("attachment", attachment(ticket, body));
      call.stub.list("tickets").put(ticket);
      call.ok(new JSONObject().put("ticket", ticket(ticket, false)));
    }
  }

  private static void followUp(Call call) throws Exception {
    JSONObject account = call.signedIn();
    JSONObject body = call.json();
    synchronized (call.stub.store) {
      JSONObject ticket = own(call, account);
      if (!QuotesApi.contains(ticket.optJSONArray("requests"), body.optString("requestId"))) {
        JSONObject workflow = ticket.optJSONObject("workflow");
        if (workflow == null || !ticket.isNull("qualificationId")) throw new Call.Fail(409, "invalid_transition");
        String description = description(body);
        if (body.optLong("expectedVersion", -1) != workflow.getLong("version")) throw new Call.Fail(409, "revision_conflict");
        boolean reopen = call.group(2).equals("reopen");
        // A resolved ticket can be reopened; an unresolved one takes more information.
        if (reopen != ticket.getString("status").equals("resolved")) throw new Call.Fail(409, "invalid_transition");
        if (workflow.getJSONArray("events").length() >= 100) throw new Call.Fail(409, "ticket_history_full");
        long now = System.currentTimeMillis();
        workflow.getJSONArray("events").put(new JSONObject().put("kind", call.group(2)).put("text", description).put("at", now)
            .put("attachment", attachment(ticket, body)));
        workflow.put("version", workflow.getLong("version") + 1);
        ticket.put("updatedAt", now);
        if (reopen) ticket.put("status", "submitted");
        requests(ticket).put(body.optString("requestId"));
      }
      call.ok(new JSONObject().put("ticket", ticket(ticket, false)));
    }
  }

  private static void apply(Call call) throws Exception {
    String me = call.signedIn().getString("id");
    JSONObject body = call.json();
    synchronized (call.stub.store) {
      for (JSONObject item : QuotesApi.items(call.stub.list("qualifications"))) {
        if (!me.equals(item.optString("account"))) continue;
        if (QuotesApi.contains(item.optJSONArray("requests"), body.optString("requestId"))) {
          call.ok(new JSONObject().put("thresholds", thresholds(call.stub)).put("application", application(item)));
          return;
        }
        if (item.getString("status").matches("submitted|reviewing|needs-info")) throw new Call.Fail(409, "application_pending");
      }
      long now = System.currentTimeMillis();
      String id = Stub.id("BQA-", 18);
      JSONObject ticket = new JSONObject().put("id", Stub.id("SUP-", 18)).put("account", me).put("topic", "block-trading-access")
          .put("status", "submitted").put("qualificationId", id).put("createdAt", now).put("updatedAt", now)
          .put("description", "Block trading qualification application.").put("reply", "").put("requests", new JSONArray());
      call.stub.list("tickets").put(ticket);
      JSONObject item = new JSONObject().put("id", id).put("account", me).put("ticketId", ticket.getString("id"))
          .put("status", "submitted").put("version", 1).put("createdAt", now).put("updatedAt", now)
          .put("followUpReason", JSONObject.NULL).put("observation", JSONObject.NULL)
          .put("requests", new JSONArray().put(body.optString("requestId")));
      call.stub.list("qualifications").put(item);
      call.ok(new JSONObject().put("thresholds", thresholds(call.stub)).put("application", application(item)));
    }
  }

  private static String description(JSONObject body) throws Call.Fail {
    String description = body.optString("description").trim();
    if (description.isEmpty() || description.length() > 300) throw new Call.Fail(400, "invalid_description");
    return description;
  }

  /** Keeps a request's image on the ticket and returns its reference, or null without one. */
  private static Object attachment(JSONObject ticket, JSONObject body) throws Exception {
    JSONObject attachment = body.optJSONObject("attachment");
    if (attachment == null) return JSONObject.NULL;
    String mime = attachment.optString("mime");
    byte[] bytes;
    try {
      bytes = Base64.getDecoder().decode(attachment.optString("data"));
    } catch (IllegalArgumentException invalid) {
      throw new Call.Fail(400, "invalid_attachment");
    }
    boolean png = bytes.length >= 24 && (bytes[0] & 255) == 0x89 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G';
    boolean jpeg = bytes.length >= 4 && (bytes[0] & 255) == 0xFF && (bytes[1] & 255) == 0xD8
        && (bytes[bytes.length - 2] & 255) == 0xFF && (bytes[bytes.length - 1] & 255) == 0xD9;
    if (bytes.length > 512 * 1024 || !(mime.equals("image/png") ? png : mime.equals("image/jpeg") && jpeg)) {
      throw new Call.Fail(400, "invalid_attachment");
    }
    String id = Stub.id("TFA-", 18);
    if (ticket.optJSONObject("files") == null) ticket.put("files", new JSONObject());
    ticket.getJSONObject("files").put(id, new JSONObject().put("mime", mime).put("data", attachment.optString("data")));
    return new JSONObject().put("id", id).put("mime", mime).put("size", bytes.length);
  }

  private static JSONObject own(Call call, JSONObject account) throws Call.Fail {
    JSONObject ticket = call.stub.find("tickets", "id", call.group(1));
    if (ticket == null || !account.optString("id").equals(ticket.optString("account"))) throw new Call.Fail(404, "missing_ticket");
    return ticket;
  }

  private static JSONObject qualification(Call call, JSONObject account) throws Call.Fail {
    JSONObject item = call.stub.find("qualifications", "id", call.group(1));
    if (item == null || !account.optString("id").equals(item.optString("account"))) throw new Call.Fail(404, "missing_application");
    return item;
  }

  private static JSONArray requests(JSONObject record) throws JSONException {
    if (record.optJSONArray("requests") == null) record.put("requests", new JSONArray());
    return record.getJSONArray("requests");
  }

  private static JSONObject thresholds(Stub stub) throws JSONException {
    JSONObject thresholds = stub.store.optJSONObject("qualificationThresholds");
    return thresholds != null ? thresholds
        : new JSONObject().put("minimumUsdCents", "50000000").put("strictlyMoreThanSeconds", 604800);
  }

  /** A ticket as its owner reads it; the detail adds the text, reply, follow-up rights and history. */
  private static JSONObject ticket(JSONObject stored, boolean detail) throws JSONException {
    String id = stored.getString("id");
    JSONObject ticket = new JSONObject().put("id", id).put("accountId", stored.getString("account"))
        .put("topic", stored.getString("topic")).put("status", stored.getString("status"))
        .put("qualificationId", stored.opt("qualificationId")).put("createdAt", stored.getLong("createdAt"))
        .put("updatedAt", stored.getLong("updatedAt"));
    if (detail) ticket.put("description", stored.optString("description")).put("reply", stored.optString("reply"));
    JSONObject flow = stored.optJSONObject("workflow");
    if (flow == null) return ticket;
    JSONObject workflow = new JSONObject().put("version", flow.getLong("version")).put("responseDueAt", flow.opt("responseDueAt"))
        .put("firstResponseAt", flow.opt("firstResponseAt"));
    if (detail) {
      boolean resolved = stored.getString("status").equals("resolved");
      JSONArray events = new JSONArray();
      JSONArray source = flow.optJSONArray("events");
      for (int index = 0; source != null && index < source.length(); index++) {
        JSONObject event = new JSONObject(source.getJSONObject(index).toString());
        events.put(event.put("attachment", link(id, event.optJSONObject("attachment"))));
      }
      workflow.put("canSupplement", !resolved).put("canReopen", resolved)
          .put("attachment", link(id, flow.optJSONObject("attachment"))).put("events", events);
    }
    return ticket.put("workflow", workflow);
  }

  private static Object link(String ticket, JSONObject attachment) throws JSONException {
    if (attachment == null) return JSONObject.NULL;
    return new JSONObject(attachment.toString()).put("url", "/api/ops/tickets/" + ticket + "/attachments/" + attachment.getString("id"));
  }

  private static JSONObject application(JSONObject stored) throws JSONException {
    JSONObject application = new JSONObject(stored.toString());
    application.remove("account");
    application.remove("requests");
    return application;
  }
}
