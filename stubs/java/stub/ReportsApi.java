package stub;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the server's reports and feedback, three families with the same endpoints:
 * /api/ops/reports (reports of a post, shop, conversation or a general concern),
 * /api/ops/translation-feedback (a post's published translation) and /api/ops/event-feedback (an
 * event's translation or link). For each: GET <family>[?before=<id>] (my items, 25 a page, newest
 * first), GET <family>/{id} (one of mine, with description and staff response) and POST <family>
 * (file one; a repeated requestId answers the item it made).
 *
 * Store: "reports": [{"id" RPT-…, "account", "status" submitted|reviewing|resolved, "version",
 * "createdAt", "updatedAt", "description", "response"?, "requestId", "kind", "targetId", "reason",
 * "messageIds"?}]; "translationFeedback": [{… TFB-…, "postId", "revision", "translationVersion",
 * "language"}]; "eventFeedback": [{… EFB-…, "kind" translation|link, "eventId",
 * "publicationVersion", "language"? | "linkKind"?}].
 */
final class ReportsApi {
  private ReportsApi() {}

  static void register(Stub stub) {
    family(stub, "reports", "reports", "RPT-", "report", "reports");
    family(stub, "translation-feedback", "translationFeedback", "TFB-", "item", "items");
    family(stub, "event-feedback", "eventFeedback", "EFB-", "item", "items");
  }

  private static void family(Stub stub, String path, String key, String prefix, String one, String many) {
    stub.route("GET", "/api/ops/" + path, call -> {
      String me = call.signedIn().getString("id");
      synchronized (call.stub.store) {
        JSONArray mine = new JSONArray();
        for (JSONObject item : QuotesApi.items(call.stub.list(key))) if (me.equals(item.optString("account"))) mine.put(item);
        JSONArray page = QuotesApi.page(mine, call.query("before"), 25);
        JSONArray items = new JSONArray();
        for (int index = 0; index < page.length(); index++) items.put(view(page.getJSONObject(index), false));
        call.ok(new JSONObject().put(many, items).put("nextBefore", QuotesApi.next(mine, page, 25)));
      }
    });
    stub.route("GET", "/api/ops/" + path + "/(" + prefix + "[A-F0-9]{18})", call -> {
      String me = call.signedIn().getString("id");
      synchronized (call.stub.store) {
        JSONObject item = call.stub.find(key, "id", call.group(1));
        if (item == null || !me.equals(item.optString("account"))) throw new Call.Fail(404, "missing_report");
        call.ok(new JSONObject().put(one, view(item, true)));
      }
    });
    stub.route("POST", "/api/ops/" + path, call -> {
      String me = call.signedIn().getString("id");
      JSONObject body = call.json();
      synchronized (call.stub.store) {
        for (JSONObject item : QuotesApi.items(call.stub.list(key))) {
          if (me.equals(item.optString("account")) && body.optString("requestId").equals(item.optString("requestId"))) {
            call.ok(new JSONObject().put(one, view(item, true)));
            return;
          }
        }
        String description = body.optString("description").trim();
        if (description.isEmpty() || description.length() > 1000) throw new Call.Fail(400, "invalid_description");
        long now = System.currentTimeMillis();
        JSONObject item = new JSONObject().put("id", Stub.id(prefix, 18)).put("account", me).put("status", "submitted")
            .put("version", 1).put("createdAt", now).put("updatedAt", now).put("description", description)
            .put("requestId", body.optString("requestId"));
        if (key.equals("reports")) report(body, item);
        else if (key.equals("translationFeedback")) translation(body, item);
        else event(body, item);
        call.stub.list(key).put(item);
        call.ok(new JSONObject().put(one, view(item, true)));
      }
    });
  }

  private static void report(JSONObject body, JSONObject item) throws Exception {
    String kind = body.optString("kind");
    String target = body.optString("targetId");
    if (!(kind.equals("general") ? target.isEmpty() : kind.equals("publication") ? target.matches("post-[0-9]{13}")
        : kind.equals("shop") ? target.matches("SHP-[A-F0-9]{18}") : kind.equals("conversation") && target.matches("CHT-[A-F0-9]{18}"))) {
      throw new Call.Fail(400, "invalid_report_target");
    }
    if (!body.optString("reason").matches("spam|fraud|abuse|other")) throw new Call.Fail(400, "invalid_report_reason");
    JSONArray messages = body.optJSONArray("messageIds");
    if (messages != null) {
      // Messages go only with a conversation report: one to three of its message ids.
      if (!kind.equals("conversation") || messages.length() < 1 || messages.length() > 3) throw new Call.Fail(400, "invalid_report_evidence");
      for (int index = 0; index < messages.length(); index++) {
        if (!messages.optString(index).matches("MSG-[A-F0-9]{18}")) throw new Call.Fail(400, "invalid_report_evidence");
      }
      item.put("messageIds", messages);
    }
    item.put("kind", kind).put("targetId", target).put("reason", body.optString("reason"));
  }

  private static void translation(JSONObject body, JSONObject item) throws Exception {
    if (!body.optString("postId").matches("post-[0-9]{13}") || body.optLong("revision") < 1
        || body.optLong("translationVersion") < 1 || !body.optString("language").matches("zh|en")) {
      throw new Call.Fail(400, "translation_feedback_target_unavailable");
    }
    item.put("postId", body.getString("postId")).put("revision", body.getLong("revision"))
        .put("translationVersion", body.getLong("translationVersion")).put("language", body.getString("language"));
  }

  private static void event(JSONObject body, JSONObject item) throws Exception {
    String kind = body.optString("kind");
    if (!body.optString("eventId").matches("[a-z0-9]+(?:-[a-z0-9]+)*") || body.optLong("publicationVersion") < 1) {
      throw new Call.Fail(400, "event_feedback_target_unavailable");
    }
    item.put("kind", kind).put("eventId", body.getString("eventId")).put("publicationVersion", body.getLong("publicationVersion"));
    if (kind.equals("translation")) {
      String language = body.optString("language");
      if (!language.matches("[A-Za-z]{2,8}(?:-[A-Za-z0-9]{1,8})*")) throw new Call.Fail(400, "invalid_event_feedback_language");
      item.put("language", Locale.forLanguageTag(language).toLanguageTag());
    } else if (kind.equals("link")) {
      if (!body.optString("linkKind").matches("site|registration|contact|cover")) throw new Call.Fail(400, "invalid_event_feedback_link");
      item.put("linkKind", body.getString("linkKind"));
    } else {
      throw new Call.Fail(400, "invalid_event_feedback_link");
    }
  }

  /** The customer's projection: the list form leaves out the description and staff response. */
  private static JSONObject view(JSONObject stored, boolean detail) throws JSONException {
    JSONObject view = new JSONObject(stored.toString());
    for (String key : new String[] {"account", "requestId", "messageIds"}) view.remove(key);
    if (!detail) {
      view.remove("description");
      view.remove("response");
    }
    return view;
  }
}
