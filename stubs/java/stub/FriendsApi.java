package stub;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the server's friends and contacts endpoints:
 * GET /api/ops/chat/friends (relationships, newest first, paged by FRD id),
 * POST /api/ops/chat/friends/lookup and POST /api/ops/chat/friends (find a person by account id or
 * friend QR code; ask them to be friends), PUT /api/ops/chat/friends/{FRD} (accept or reject an
 * incoming request), POST /api/ops/chat/friends/qr (a fresh friend code of one's own) and
 * GET /api/ops/chat/contacts (the directory: conversations and friends, with search, filters,
 * presence and paging).
 *
 * Store: "friendships": [{"id","requester","addressee","status" (pending|accepted|rejected),
 * "updatedAt"}], "friendCodes": [{"code","account","expiresAt"}]; people are "accounts" (see
 * ChatApi), conversations and presence are ChatApi's.
 */
final class FriendsApi {
  static final long CODE_MS = 10L * 60 * 1000;

  private FriendsApi() {}

  static void register(Stub stub) {
    stub.route("GET", "/api/ops/chat/friends", FriendsApi::list);
    stub.route("POST", "/api/ops/chat/friends/lookup", call -> {
      String me = friends(call);
      JSONObject body = call.json();
      synchronized (call.stub.store) {
        String peer = target(call.stub, body, me);
        JSONObject friendship = between(call.stub, me, peer);
        call.ok(new JSONObject().put("peer", peer(call.stub, peer))
            .put("relationship", friendship == null ? JSONObject.NULL : relationship(call.stub, friendship, me)));
      }
    });
    stub.route("POST", "/api/ops/chat/friends", call -> {
      String me = friends(call);
      JSONObject body = call.json();
      synchronized (call.stub.store) {
        String peer = target(call.stub, body, me);
        JSONObject friendship = between(call.stub, me, peer);
        if (friendship != null && !"rejected".equals(friendship.optString("status"))) throw new Call.Fail(409, "friend_request_conflict");
        if (friendship == null) {
          friendship = new JSONObject().put("id", Stub.id("FRD-", 18));
          call.stub.list("friendships").put(friendship);
        }
        friendship.put("requester", me).put("addressee", peer).put("status", "pending").put("updatedAt", System.currentTimeMillis());
        call.ok(new JSONObject().put("relationship", relationship(call.stub, friendship, me)));
      }
    });
    stub.route("PUT", "/api/ops/chat/friends/(FRD-[A-F0-9]{18})", call -> {
      String me = friends(call);
      String action = call.json().optString("action");
      if (!action.equals("accept") && !action.equals("reject")) throw new Call.Fail(400, "invalid_request");
      synchronized (call.stub.store) {
        JSONObject friendship = call.stub.find("friendships", "id", call.group(1));
        if (friendship == null || !me.equals(friendship.optString("requester")) && !me.equals(friendship.optString("addressee"))) {
          throw new Call.Fail(404, "missing_friendship");
        }
        // Only the person asked answers a request, and only once.
        if (!me.equals(friendship.optString("addressee")) || !"pending".equals(friendship.optString("status"))) {
          throw new Call.Fail(409, "friend_request_conflict");
        }
        friendship.put("status", action.equals("accept") ? "accepted" : "rejected").put("updatedAt", System.currentTimeMillis());
        call.ok(new JSONObject().put("relationship", relationship(call.stub, friendship, me)));
      }
    });
    stub.route("POST", "/api/ops/chat/friends/qr", call -> {
      String me = friends(call);
      long expires = System.currentTimeMillis() + CODE_MS;
      String code = "NO1-FRIEND:" + Stub.id("FRQ-", 32);
      synchronized (call.stub.store) {
        call.stub.list("friendCodes").put(new JSONObject().put("code", code).put("account", me).put("expiresAt", expires));
      }
      call.ok(new JSONObject().put("qrCode", code).put("expiresAt", expires));
    });
    stub.route("GET", "/api/ops/chat/contacts", FriendsApi::contacts);
  }

  private static String friends(Call call) throws Call.Fail, JSONException {
    String me = ChatApi.chat(call);
    if (!ChatApi.feature(call.stub, "chatFriends")) throw new Call.Fail(503, "friends_unavailable");
    return me;
  }

  /** The account a lookup or request names by {"accountId"} or {"qrCode"}. */
  private static String target(Stub stub, JSONObject body, String me) throws Call.Fail, JSONException {
    String peer;
    if (body.length() == 1 && body.opt("accountId") instanceof String) {
      JSONObject account = stub.find("accounts", "id", body.getString("accountId"));
      if (account == null || account.optBoolean("restricted")) throw new Call.Fail(404, "friend_unavailable");
      peer = account.getString("id");
    } else if (body.length() == 1 && body.opt("qrCode") instanceof String) {
      JSONObject code = stub.find("friendCodes", "code", body.getString("qrCode"));
      if (code == null || code.optLong("expiresAt") < System.currentTimeMillis()) throw new Call.Fail(404, "friend_qr_unavailable");
      peer = code.getString("account");
    } else {
      throw new Call.Fail(400, "invalid_friend_target");
    }
    if (peer.equals(me)) throw new Call.Fail(409, "self_friend");
    return peer;
  }

  private static JSONObject between(Stub stub, String me, String peer) {
    JSONArray all = stub.list("friendships");
    for (int index = 0; index < all.length(); index++) {
      JSONObject friendship = all.optJSONObject(index);
      String requester = friendship.optString("requester");
      String addressee = friendship.optString("addressee");
      if (requester.equals(me) && addressee.equals(peer) || requester.equals(peer) && addressee.equals(me)) return friendship;
    }
    return null;
  }

  /** A person as friends see them: name, avatar, country and business summary. */
  private static JSONObject peer(Stub stub, String id) throws JSONException {
    JSONObject account = stub.find("accounts", "id", id);
    JSONObject peer = new JSONObject().put("displayName", account == null ? id : account.optString("displayName", id))
        .put("avatarId", account == null ? "" : account.optString("avatarId", ""));
    if (account != null && !account.optString("countryCode").isEmpty()) peer.put("countryCode", account.getString("countryCode"));
    if (account != null && !account.optString("businessSummary").isEmpty()) peer.put("businessSummary", account.getString("businessSummary"));
    return peer;
  }

  private static JSONObject relationship(Stub stub, JSONObject friendship, String me) throws JSONException {
    boolean outgoing = me.equals(friendship.optString("requester"));
    return new JSONObject().put("id", friendship.getString("id")).put("status", friendship.getString("status"))
        .put("direction", outgoing ? "outgoing" : "incoming")
        .put("peer", peer(stub, outgoing ? friendship.optString("addressee") : friendship.optString("requester")))
        .put("updatedAt", friendship.optLong("updatedAt"));
  }

  /** Pending and accepted relationships, newest first. */
  private static void list(Call call) throws Exception {
    String me = friends(call);
    int limit = ChatApi.limit(call, 100);
    synchronized (call.stub.store) {
      List<JSONObject> rows = new ArrayList<>();
      JSONArray all = call.stub.list("friendships");
      for (int index = 0; index < all.length(); index++) {
        JSONObject friendship = all.getJSONObject(index);
        if ("rejected".equals(friendship.optString("status"))) continue;
        if (me.equals(friendship.optString("requester")) || me.equals(friendship.optString("addressee"))) rows.add(friendship);
      }
      rows.sort((a, b) -> Long.compare(b.optLong("updatedAt"), a.optLong("updatedAt")));
      String before = call.query("before");
      if (before != null) {
        int at = -1;
        for (int index = 0; index < rows.size(); index++) if (before.equals(rows.get(index).optString("id"))) at = index;
        if (at < 0) throw new Call.Fail(400, "invalid_cursor");
        rows = rows.subList(at + 1, rows.size());
      }
      JSONArray page = new JSONArray();
      for (int index = 0; index < Math.min(limit, rows.size()); index++) page.put(relationship(call.stub, rows.get(index), me));
      call.ok(new JSONObject().put("relationships", page)
          .put("nextBefore", rows.size() > limit ? rows.get(limit - 1).getString("id") : JSONObject.NULL));
    }
  }

  /**
   * The directory: every conversation (newest first), then accepted friends without one. A
   * conversation still locked to the account shows its peer without a name. Filters: locked (no
   * conversation), open (a conversation) and online (a conversation whose peer is present).
   */
  private static void contacts(Call call) throws Exception {
    String me = ChatApi.chat(call);
    if (!ChatApi.feature(call.stub, "chatContacts")) throw new Call.Fail(503, "contacts_unavailable");
    int limit = ChatApi.limit(call, 100);
    String q = call.query("q") == null ? "" : call.query("q");
    String filter = call.query("filter") == null ? "" : call.query("filter");
    if (!filter.matches("all|online|locked|open") || q.length() > 200) throw new Call.Fail(400, "invalid_request");
    boolean presence = "1".equals(call.query("presence"));
    if (filter.equals("online") && (!presence || !ChatApi.feature(call.stub, "chatContactOnlineFilter"))) {
      throw new Call.Fail(503, "online_filter_unavailable");
    }
    // With a language the search also reads the country code and business summary.
    boolean business = call.query("lang") != null && ChatApi.feature(call.stub, "chatContactBusinessSearch");
    String query = ChatApi.fold(q);
    synchronized (call.stub.store) {
      List<JSONObject> rows = new ArrayList<>();
      List<String> peers = new ArrayList<>();
      for (JSONObject conversation : ChatApi.conversations(call.stub, me)) {
        String other = ChatApi.other(conversation, me);
        peers.add(other);
        String state = ChatApi.state(conversation, me);
        boolean anonymous = state.equals("locked") || state.equals("expired") && !me.equals(conversation.optString("sender"));
        JSONObject friendship = between(call.stub, me, other);
        JSONObject contact = new JSONObject().put("id", conversation.getString("id")).put("conversationId", conversation.getString("id"))
            .put("friendshipId", friendship != null && "accepted".equals(friendship.optString("status")) ? friendship.getString("id") : JSONObject.NULL)
            .put("peer", anonymous ? new JSONObject().put("displayName", "").put("avatarId", "") : peer(call.stub, other));
        boolean online = !anonymous && ChatApi.online(call.stub, other);
        if (presence) contact.put("online", online);
        if (filter.equals("locked") || filter.equals("online") && !online) continue;
        if (!anonymous && matches(call.stub, other, query, business) || query.isEmpty()) rows.add(contact);
      }
      if (!filter.equals("open") && !filter.equals("online")) {
        JSONArray all = call.stub.list("friendships");
        List<JSONObject> friends = new ArrayList<>();
        for (int index = 0; index < all.length(); index++) {
          JSONObject friendship = all.getJSONObject(index);
          if (!"accepted".equals(friendship.optString("status"))) continue;
          if (me.equals(friendship.optString("requester")) || me.equals(friendship.optString("addressee"))) friends.add(friendship);
        }
        friends.sort((a, b) -> Long.compare(b.optLong("updatedAt"), a.optLong("updatedAt")));
        for (JSONObject friendship : friends) {
          String other = me.equals(friendship.optString("requester")) ? friendship.optString("addressee") : friendship.optString("requester");
          if (peers.contains(other) || !query.isEmpty() && !matches(call.stub, other, query, business)) continue;
          rows.add(new JSONObject().put("id", friendship.getString("id")).put("conversationId", JSONObject.NULL)
              .put("friendshipId", friendship.getString("id")).put("peer", peer(call.stub, other)));
        }
      }
      String scope = me + "\u0000" + query + "\u0000" + filter;
      List<JSONObject> rest = ChatApi.after(rows, call.query("before"), "CTC1", scope);
      JSONArray page = new JSONArray();
      for (int index = 0; index < Math.min(limit, rest.size()); index++) page.put(rest.get(index));
      String next = rest.size() > limit ? ChatApi.cursor("CTC1", rest.get(limit - 1).getString("id"), scope) : null;
      call.ok(new JSONObject().put("query", q).put("filter", filter).put("contacts", page)
          .put("nextBefore", next == null ? JSONObject.NULL : next));
    }
  }

  private static boolean matches(Stub stub, String account, String query, boolean business) throws JSONException {
    JSONObject peer = peer(stub, account);
    return ChatApi.fold(peer.optString("displayName")).contains(query) || ChatApi.fold(account).contains(query)
        || business && (ChatApi.fold(peer.optString("countryCode")).contains(query)
            || ChatApi.fold(peer.optString("businessSummary")).contains(query));
  }
}
