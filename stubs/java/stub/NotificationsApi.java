package stub;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the server's notification feed:
 * GET /api/ops/notices (the current public announcement, no sign-in),
 * GET /api/ops/notifications (the whole list, for sessions without notificationHistory) or
 * GET /api/ops/notifications?group=&limit=[&before=] (one group's history, newest first, with a
 * cursor, the snapshot's revision and a readThrough marker), and PUT on either path with
 * {"ids":[…]} (mark those read) or {"readThrough":…} (mark the group read up to the marker); the
 * reply is the same list page, and for history the ids it acknowledges.
 *
 * Store: "notifications": [{"account", "id", "type", "read", "at", …the type's fields: targetId,
 * status, orderId, applicationId, decision, level, title, detail}] (chat rows keep "at" for order
 * only); "announcements": [{"id" announcement-N, "title": {zh, en}, "detail": {zh, en},
 * "publishedAt"}], the last one current.
 */
final class NotificationsApi {
  private static final String BEFORE = "no1-notification-history-before:";
  private static final String THROUGH = "no1-notification-read-through:";

  private NotificationsApi() {}

  static void register(Stub stub) {
    stub.route("GET", "/api/ops/notices", call -> {
      synchronized (call.stub.store) { call.ok(new JSONObject().put("announcement", current(call.stub))); }
    });
    stub.route("GET", "/api/ops/notifications", call -> {
      String me = call.signedIn().getString("id");
      synchronized (call.stub.store) { call.ok(page(call, me)); }
    });
    stub.route("PUT", "/api/ops/notifications", NotificationsApi::mark);
  }

  private static void mark(Call call) throws Exception {
    String me = call.signedIn().getString("id");
    JSONObject body = call.json();
    synchronized (call.stub.store) {
      JSONArray acknowledged = new JSONArray();
      JSONArray ids = body.optJSONArray("ids");
      if (ids != null) {
        if (ids.length() < 1 || ids.length() > 512) throw new Call.Fail(400, "invalid_notification_snapshot");
        for (JSONObject row : rows(call.stub, me, "all")) {
          if (QuotesApi.contains(ids, row.getString("id"))) {
            row.put("read", true);
            acknowledged.put(row.getString("id"));
          }
        }
      } else {
        String group = group(call);
        String through = decode(body.optString("readThrough"), THROUGH + group + ":", "invalid_notification_snapshot");
        if (!through.matches("[0-9]{1,18}")) throw new Call.Fail(400, "invalid_notification_snapshot");
        for (JSONObject row : rows(call.stub, me, group)) if (row.optLong("at") <= Long.parseLong(through)) row.put("read", true);
      }
      JSONObject page = page(call, me);
      // Only ids the request sent are acknowledged; a readThrough sends none.
      if (call.query("group") != null) page.put("acknowledgedIds", acknowledged);
      call.ok(page);
    }
  }

  /** The legacy whole list, or one history page when the request names a group. */
  private static JSONObject page(Call call, String account) throws Exception {
    if (call.query("group") == null) {
      JSONArray rows = new JSONArray();
      int unread = 0;
      for (JSONObject row : rows(call.stub, account, "all")) {
        rows.put(view(row));
        if (!row.optBoolean("read")) unread++;
      }
      return new JSONObject().put("unreadCount", unread).put("notifications", rows);
    }
    String group = group(call);
    int limit = QuotesApi.number(call.query("limit"), 0);
    if (limit < 25 || limit > 100) throw new Call.Fail(400, "invalid_notification_filter");
    Object announcement = current(call.stub);
    List<JSONObject> all = new ArrayList<>();
    for (JSONObject row : rows(call.stub, account, group)) {
      // Only the current announcement appears in the history.
      if (!row.getString("type").equals("announcement")
          || announcement != JSONObject.NULL && row.getString("id").equals(((JSONObject) announcement).getString("id"))) all.add(row);
    }
    int start = 0;
    String before = call.query("before");
    if (before != null) {
      String after = decode(before, BEFORE, "invalid_notification_cursor");
      while (start < all.size() && !all.get(start).getString("id").equals(after)) start++;
      if (start == all.size()) throw new Call.Fail(400, "invalid_notification_cursor");
      start++;
    }
    JSONArray rows = new JSONArray();
    int unread = 0;
    long newest = 0;
    for (JSONObject row : all) {
      if (!row.optBoolean("read")) unread++;
      newest = Math.max(newest, row.optLong("at"));
    }
    for (int index = start; index < all.size() && rows.length() < limit; index++) rows.put(view(all.get(index)));
    boolean more = start + rows.length() < all.size();
    return new JSONObject().put("unreadCount", unread).put("totalCount", all.size()).put("hasMore", more)
        .put("nextBefore", more ? encode(BEFORE + rows.getJSONObject(rows.length() - 1).getString("id")) : JSONObject.NULL)
        .put("readThrough", encode(THROUGH + group + ":" + newest))
        .put("revision", all.size() + ":" + newest).put("currentAnnouncement", announcement).put("notifications", rows);
  }

  private static String group(Call call) throws Call.Fail {
    String group = call.query("group") == null ? "all" : call.query("group");
    if (!group.matches("all|activity|support|chat|system")) throw new Call.Fail(400, "invalid_notification_filter");
    return group;
  }

  /** The account's rows of a group, newest first. */
  private static List<JSONObject> rows(Stub stub, String account, String group) {
    List<JSONObject> rows = new ArrayList<>();
    for (JSONObject row : QuotesApi.items(stub.list("notifications"))) {
      if (account.equals(row.optString("account")) && (group.equals("all") || group.equals(group(row.optString("type"))))) rows.add(row);
    }
    rows.sort((a, b) -> Long.compare(b.optLong("at"), a.optLong("at")));
    return rows;
  }

  private static String group(String type) {
    return type.equals("chat") ? "chat" : type.equals("announcement") ? "system"
        : type.matches("listing|order|provider|aftercare") ? "activity" : "support";
  }

  private static JSONObject view(JSONObject stored) throws JSONException {
    JSONObject row = new JSONObject(stored.toString());
    row.remove("account");
    // A chat row names only its conversation.
    if (row.getString("type").equals("chat")) row.remove("at");
    return row;
  }

  private static Object current(Stub stub) throws JSONException {
    JSONArray announcements = stub.list("announcements");
    return announcements.length() == 0 ? JSONObject.NULL : announcements.getJSONObject(announcements.length() - 1);
  }

  private static String encode(String value) {
    return Base64.getUrlEncoder().withoutPadding().encodeToString(value.getBytes(StandardCharsets.UTF_8));
  }

  private static String decode(String token, String prefix, String code) throws Call.Fail {
    try {
      String value = new String(Base64.getUrlDecoder().decode(token), StandardCharsets.UTF_8);
      if (value.startsWith(prefix)) return value.substring(prefix.length());
    } catch (IllegalArgumentException invalid) {
      // falls through to the refusal
    }
    throw new Call.Fail(400, code);
  }
}
