package stub;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the server's chat endpoints:
 * GET /api/ops/chat/policy (the contact and unlock fee),
 * GET /api/ops/chat/inbox (?summary=1 for the Messages badge, ?filter=..., ?q=...: the
 * conversation list),
 * GET /api/ops/chat/contact (?publicationId= | shopId= | friendshipId=: is there a conversation yet),
 * POST /api/ops/chat/conversations (first contact), GET and PUT /api/ops/chat/conversations/{CHT}
 * (read; unlock, send, send-product, mark-read, set-preferences), GET .../messages (history and
 * search), GET .../products (product cards to send), POST .../attachments (upload), GET and HEAD
 * .../attachments/{MSG} (download) and PUT /api/ops/chat/presence (the app is open). The contact
 * screen's public reads of a post and a shop are BrowseApi's and ShopsApi's.
 *
 * Store: "chatPolicy": {"enabled", "fee", "version"}; accounts add "displayName", "avatarId",
 * "countryCode", "bio", "businessSummary", "chatBilingual"; "conversations": [{"id" CHT-…,
 * "sender", "recipient", "state" (pending|unlocked|expired), "target" (post-…, SHP-… or FRD-…),
 * "listingTitle", "fee", "feeEntry"? (the sender's ledger entry), "createdAt", "expiresAt",
 * "refunded", "requestId", "readThrough": {account: MSG}, "preferences": {account: {"revision",
 * "muted", "bilingual"}}, "messages": [{"id" MSG-…, "from", "at", "text", "product"? (a card),
 * "attachment"? {"name", "mime", "size", "data" (base64)}, "replyTo"?, "requestId"?}]}];
 * "presence": {account: last beat ms}. Posts are PostsApi's (a contactable one is publicly live,
 * its owner the post's "account"; product cards are shop products), shops ShopsApi's (a peer's shop
 * is their published one), and fees are paid from and refunded to MoneyApi's wallets. Orders and
 * quotes that name a "conversationId" put it under the inbox's orders filter.
 */
final class ChatApi {
  static final long PENDING_MS = 24L * 3600 * 1000;
  static final long PRESENT_MS = 90_000;
  static final int MAX_ATTACHMENT = 10 * 1024 * 1024;
  private static final String CHT = "/api/ops/chat/conversations/(CHT-[A-F0-9]{18})";

  private ChatApi() {}

  static void register(Stub stub) {
    stub.route("GET", "/api/ops/chat/policy", call -> {
      chat(call);
      call.ok(new JSONObject().put("policy", policy(call.stub)));
    });
    stub.route("PUT", "/api/ops/chat/presence", call -> {
      JSONObject account = call.signedIn();
      synchronized (call.stub.store) { presence(call.stub).put(account.getString("id"), System.currentTimeMillis()); }
      call.ok();
    });
    stub.route("GET", "/api/ops/chat/inbox", ChatApi::inbox);
    stub.route("GET", "/api/ops/chat/contact", ChatApi::contact);
    stub.route("POST", "/api/ops/chat/conversations", ChatApi::start);
    stub.route("GET", CHT, call -> {
      String me = chat(call);
      synchronized (call.stub.store) {
        call.ok(new JSONObject().put("conversation", view(call.stub, conversation(call, me), me, "1".equals(call.query("presence")))));
      }
    });
    stub.route("PUT", CHT, ChatApi::change);
    stub.route("GET", CHT + "/messages", ChatApi::messages);
    stub.route("GET", CHT + "/products", ChatApi::products);
    stub.route("POST", CHT + "/attachments", ChatApi::upload);
    Stub.Handler download = ChatApi::download;
    stub.route("GET", CHT + "/attachments/(MSG-[A-F0-9]{18})", download);
    stub.route("HEAD", CHT + "/attachments/(MSG-[A-F0-9]{18})", download);
  }

  // ---- shared rules ----------------------------------------------------------------------------

  /** The signed-in account id; the session must offer feature "chat". */
  static String chat(Call call) throws Call.Fail, JSONException {
    JSONObject account = call.signedIn();
    if (!feature(call.stub, "chat")) throw new Call.Fail(503, "chat_unavailable");
    return account.getString("id");
  }

  static boolean feature(Stub stub, String name) {
    synchronized (stub.store) {
      JSONObject features = stub.store.optJSONObject("features");
      JSONArray list = features == null ? null : features.optJSONArray("signedIn");
      for (int index = 0; list != null && index < list.length(); index++) if (name.equals(list.optString(index))) return true;
      return false;
    }
  }

  static JSONObject policy(Stub stub) throws JSONException {
    synchronized (stub.store) {
      JSONObject policy = stub.store.optJSONObject("chatPolicy");
      if (policy == null) stub.store.put("chatPolicy", policy = new JSONObject().put("enabled", true).put("fee", 0).put("version", 1));
      return new JSONObject(policy.toString());
    }
  }

  static JSONObject presence(Stub stub) throws JSONException {
    JSONObject presence = stub.store.optJSONObject("presence");
    if (presence == null) stub.store.put("presence", presence = new JSONObject());
    return presence;
  }

  static boolean online(Stub stub, String account) throws JSONException {
    return presence(stub).optLong(account, 0) + PRESENT_MS > System.currentTimeMillis();
  }

  static String other(JSONObject conversation, String me) {
    return me.equals(conversation.optString("sender")) ? conversation.optString("recipient") : conversation.optString("sender");
  }

  /** The stored conversation of the path, which the signed-in account must take part in. */
  private static JSONObject conversation(Call call, String me) throws Call.Fail, JSONException {
    JSONObject conversation = call.stub.find("conversations", "id", call.group(1));
    if (conversation == null || !me.equals(conversation.optString("sender")) && !me.equals(conversation.optString("recipient"))) {
      throw new Call.Fail(404, "conversation_unavailable");
    }
    expire(call.stub, conversation);
    return conversation;
  }

  /** A pending conversation past its deadline expires, and the sender's fee goes back. */
  static void expire(Stub stub, JSONObject conversation) throws JSONException {
    if (!"pending".equals(conversation.optString("state")) || conversation.optLong("expiresAt") > System.currentTimeMillis()) return;
    conversation.put("state", "expired");
    long fee = conversation.optLong("fee");
    if (fee > 0) MoneyApi.contact(stub, conversation.optString("sender"), fee, conversation.getString("id"), "sender", conversation.optString("feeEntry"));
    conversation.put("refunded", fee > 0);
  }

  /** The state the account sees: a pending conversation is locked to its recipient. */
  static String state(JSONObject conversation, String me) {
    String state = conversation.optString("state");
    return state.equals("pending") && !me.equals(conversation.optString("sender")) ? "locked" : state;
  }

  static JSONArray messages(JSONObject conversation) throws JSONException {
    JSONArray messages = conversation.optJSONArray("messages");
    if (messages == null) conversation.put("messages", messages = new JSONArray());
    return messages;
  }

  private static int index(JSONArray messages, String id) {
    for (int index = 0; index < messages.length(); index++) if (id.equals(messages.optJSONObject(index).optString("id"))) return index;
    return -1;
  }

  /** Incoming messages after the account's read mark. */
  static long unread(JSONObject conversation, String me) throws JSONException {
    JSONArray messages = messages(conversation);
    JSONObject marks = conversation.optJSONObject("readThrough");
    int read = marks == null ? -1 : index(messages, marks.optString(me));
    long count = 0;
    for (int index = read + 1; index < messages.length(); index++) if (!me.equals(messages.getJSONObject(index).optString("from"))) count++;
    return count;
  }

  static long lastAt(JSONObject conversation) throws JSONException {
    JSONArray messages = messages(conversation);
    return messages.length() == 0 ? conversation.optLong("createdAt") : messages.getJSONObject(messages.length() - 1).optLong("at");
  }

  /** The chat peer of an account: the thread's peer shape, with the account's shop. */
  static JSONObject peer(Stub stub, String id) throws JSONException {
    JSONObject account = stub.find("accounts", "id", id);
    JSONObject peer = new JSONObject().put("displayName", account == null ? id : account.optString("displayName", id))
        .put("avatarId", account == null ? "" : account.optString("avatarId", ""));
    if (account != null && !account.optString("countryCode").isEmpty()) peer.put("countryCode", account.getString("countryCode"));
    if (account != null && !account.optString("bio").isEmpty()) peer.put("bio", account.getString("bio"));
    JSONObject shop = shopOf(stub, id);
    if (shop != null) peer.put("shop", new JSONObject().put("id", shop.getString("id")).put("name", name(shop)));
    return peer;
  }

  /** The account's published shop, or null. */
  static JSONObject shopOf(Stub stub, String owner) {
    JSONObject shop = ShopsApi.own(stub, owner);
    return ShopsApi.published(stub, shop) ? shop : null;
  }

  static String name(JSONObject shop) {
    return shop.optJSONObject("published").optString("name");
  }

  /** A publicly live shop product as a chat product card, or null when it is gone. */
  static JSONObject product(Stub stub, String id) throws JSONException {
    JSONObject post = stub.find("posts", "id", id);
    if (post == null || !PostsApi.publiclyLive(stub, post) || !"product".equals(post.optString("kind"))
        || post.optString("shopId").isEmpty()) return null;
    JSONObject card = new JSONObject().put("id", id).put("shopId", post.getString("shopId")).put("revision", post.getLong("revision"))
        .put("title", post.optString("title")).put("price", post.optString("price")).put("currency", "USD")
        .put("orderMode", post.optString("orderMode", "quote")).put("unit", post.optString("unit"));
    if (post.has("translation")) card.put("translation", post.get("translation"));
    return card;
  }

  static JSONObject preferences(JSONObject conversation, String me) throws JSONException {
    JSONObject all = conversation.optJSONObject("preferences");
    if (all == null) conversation.put("preferences", all = new JSONObject());
    JSONObject mine = all.optJSONObject(me);
    if (mine == null) all.put(me, mine = new JSONObject().put("revision", 1).put("muted", false).put("bilingual", JSONObject.NULL));
    return mine;
  }

  /** One message as the account sees it. */
  static JSONObject message(Stub stub, JSONObject conversation, JSONObject stored, String me) throws JSONException {
    boolean own = me.equals(stored.optString("from"));
    JSONObject value = new JSONObject().put("id", stored.getString("id")).put("own", own).put("at", stored.getLong("at"));
    JSONObject product = stored.optJSONObject("product");
    if (product != null) {
      JSONObject current = product(stub, product.getString("id"));
      value.put("product", current == null ? new JSONObject().put("status", "unavailable")
          : new JSONObject(product.toString()).put("status", "available"));
    } else {
      value.put("text", stored.optString("text"));
    }
    JSONObject attachment = stored.optJSONObject("attachment");
    if (attachment != null) {
      value.put("attachment", new JSONObject().put("name", attachment.getString("name")).put("mime", attachment.getString("mime"))
          .put("size", attachment.getLong("size")));
    }
    if (own && "unlocked".equals(conversation.optString("state"))) {
      JSONObject marks = conversation.optJSONObject("readThrough");
      JSONArray messages = messages(conversation);
      if (marks != null && index(messages, marks.optString(other(conversation, me))) >= index(messages, stored.getString("id"))) value.put("read", true);
    }
    String reply = stored.optString("replyTo");
    if (!reply.isEmpty()) {
      JSONArray messages = messages(conversation);
      int at = index(messages, reply);
      if (at >= 0) {
        JSONObject target = messages.getJSONObject(at);
        String kind = target.has("product") ? "product" : target.has("attachment") ? "attachment" : "text";
        JSONObject quote = new JSONObject().put("id", reply).put("kind", kind).put("own", me.equals(target.optString("from")));
        if (kind.equals("text")) {
          String text = target.optString("text");
          quote.put("text", text.substring(0, text.offsetByCodePoints(0, Math.min(160, text.codePointCount(0, text.length())))));
        }
        if (kind.equals("product")) quote.put("available", product(stub, target.getJSONObject("product").getString("id")) != null);
        value.put("replyTo", quote);
      }
    }
    return value;
  }

  /** The conversation as the account sees it; presence adds the peer's "online" when unlocked. */
  static JSONObject view(Stub stub, JSONObject conversation, String me, boolean presence) throws JSONException {
    String state = state(conversation, me);
    JSONObject value = new JSONObject().put("id", conversation.getString("id")).put("state", state);
    boolean sender = me.equals(conversation.optString("sender"));
    // A locked conversation, and an expired one to its recipient, stay anonymous.
    if (state.equals("locked") || state.equals("expired") && !sender) return value;
    value.put("role", sender ? "sender" : "recipient").put("listingTitle", conversation.optString("listingTitle"));
    JSONArray stored = messages(conversation);
    JSONArray messages = new JSONArray();
    for (int index = Math.max(0, stored.length() - 100); index < stored.length(); index++) {
      messages.put(message(stub, conversation, stored.getJSONObject(index), me));
    }
    value.put("messages", messages);
    if (!state.equals("unlocked")) {
      value.put("expiresAt", conversation.optLong("expiresAt"));
      if (state.equals("expired")) value.put("refunded", conversation.optBoolean("refunded"));
      return value;
    }
    JSONObject mine = preferences(conversation, me);
    JSONObject account = stub.find("accounts", "id", me);
    boolean fallback = account != null && account.optBoolean("chatBilingual");
    value.put("unreadCount", unread(conversation, me)).put("peer", peer(stub, other(conversation, me)))
        .put("preferences", new JSONObject().put("revision", mine.getLong("revision")).put("muted", mine.getBoolean("muted"))
            .put("effectiveBilingual", mine.isNull("bilingual") ? fallback : mine.getBoolean("bilingual"))
            .put("bilingual", mine.opt("bilingual")));
    if (presence) value.put("online", online(stub, other(conversation, me)));
    return value;
  }

  /** A cursor naming a row: PREFIX.ID.<43 chars bound to the listing>. */
  static String cursor(String prefix, String id, String scope) {
    try {
      byte[] digest = MessageDigest.getInstance("SHA-256").digest((prefix + id + scope).getBytes(StandardCharsets.UTF_8));
      return prefix + "." + id + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
    } catch (java.security.NoSuchAlgorithmException impossible) {
      throw new IllegalStateException(impossible);
    }
  }

  /** The rows after a cursor's row, or 400 invalid_cursor for a cursor of another listing. */
  static List<JSONObject> after(List<JSONObject> rows, String before, String prefix, String scope) throws Call.Fail {
    if (before == null) return rows;
    String[] parts = before.split("\\.");
    if (parts.length != 3 || !before.equals(cursor(prefix, parts[1], scope))) throw new Call.Fail(400, "invalid_cursor");
    for (int index = 0; index < rows.size(); index++) {
      if (parts[1].equals(rows.get(index).optString("id"))) return rows.subList(index + 1, rows.size());
    }
    throw new Call.Fail(400, "invalid_cursor");
  }

  static int limit(Call call, int maximum) throws Call.Fail {
    try {
      int limit = Integer.parseInt(call.query("limit"));
      if (limit < 1 || limit > maximum) throw new Call.Fail(400, "invalid_limit");
      return limit;
    } catch (NumberFormatException invalid) {
      throw new Call.Fail(400, "invalid_limit");
    }
  }

  static String fold(String value) {
    return Normalizer.normalize(value.trim(), Normalizer.Form.NFKC).toLowerCase(Locale.ROOT);
  }

  /** Conversations of the account, newest activity first. */
  static List<JSONObject> conversations(Stub stub, String me) throws JSONException {
    List<JSONObject> mine = new ArrayList<>();
    JSONArray all = stub.list("conversations");
    for (int index = 0; index < all.length(); index++) {
      JSONObject conversation = all.getJSONObject(index);
      if (!me.equals(conversation.optString("sender")) && !me.equals(conversation.optString("recipient"))) continue;
      expire(stub, conversation);
      mine.add(conversation);
    }
    List<Object[]> keyed = new ArrayList<>();
    for (JSONObject conversation : mine) keyed.add(new Object[] {lastAt(conversation), conversation});
    keyed.sort((a, b) -> Long.compare((Long) b[0], (Long) a[0]));
    List<JSONObject> sorted = new ArrayList<>();
    for (Object[] item : keyed) sorted.add((JSONObject) item[1]);
    return sorted;
  }

  // ---- inbox -----------------------------------------------------------------------------------

  private static void inbox(Call call) throws Exception {
    String me = chat(call);
    synchronized (call.stub.store) {
      List<JSONObject> all = conversations(call.stub, me);
      if ("1".equals(call.query("summary"))) {
        long unread = 0;
        for (JSONObject conversation : all) {
          String state = state(conversation, me);
          if (state.equals("locked") || state.equals("unlocked")) unread += unread(conversation, me);
        }
        call.ok(new JSONObject().put("unreadCount", unread));
        return;
      }
      int limit = limit(call, 100);
      boolean presence = "1".equals(call.query("presence"));
      String q = call.query("q");
      String filter = call.query("filter");
      List<JSONObject> rows = new ArrayList<>();
      String prefix;
      String scope;
      JSONObject reply = new JSONObject();
      if (q != null) {
        if (!feature(call.stub, "chatInboxSearch")) throw new Call.Fail(503, "chat_search_unavailable");
        String query = fold(q);
        if (query.isEmpty() || query.length() > 200) throw new Call.Fail(400, "invalid_query");
        for (JSONObject conversation : all) if (state(conversation, me).equals("unlocked") && matches(call.stub, conversation, me, query)) rows.add(conversation);
        prefix = "CSC1";
        scope = me + "\u0000q\u0000" + query;
        reply.put("query", q);
      } else {
        if (filter == null || !filter.matches("all|unread|orders")) throw new Call.Fail(400, "invalid_filter");
        if (!filter.equals("all") && !feature(call.stub, "chatInboxSearch") || filter.equals("orders") && !feature(call.stub, "orders")) {
          throw new Call.Fail(503, "chat_filter_unavailable");
        }
        for (JSONObject conversation : all) {
          String state = state(conversation, me);
          if (filter.equals("unread") && !(state.equals("locked") || state.equals("unlocked") && unread(conversation, me) > 0)) continue;
          if (filter.equals("orders") && !(state.equals("unlocked") && ordered(call.stub, conversation.getString("id")))) continue;
          rows.add(conversation);
        }
        prefix = "CFC1";
        scope = me + "\u0000f\u0000" + filter;
        reply.put("filter", filter);
      }
      List<JSONObject> rest = after(rows, call.query("before"), prefix, scope);
      JSONArray page = new JSONArray();
      for (int index = 0; index < Math.min(limit, rest.size()); index++) page.put(row(call.stub, rest.get(index), me, presence));
      String next = rest.size() > limit ? cursor(prefix, rest.get(limit - 1).getString("id"), scope) : null;
      call.ok(reply.put("conversations", page).put("nextBefore", next == null ? JSONObject.NULL : next));
    }
  }

  /** A search hit: the listing title, the peer's name or any text message. */
  private static boolean matches(Stub stub, JSONObject conversation, String me, String query) throws JSONException {
    if (fold(conversation.optString("listingTitle")).contains(query)) return true;
    if (fold(peer(stub, other(conversation, me)).optString("displayName")).contains(query)) return true;
    JSONArray messages = messages(conversation);
    for (int index = 0; index < messages.length(); index++) if (fold(messages.getJSONObject(index).optString("text")).contains(query)) return true;
    return false;
  }

  /** True when an order or a quote of the store names the conversation. */
  private static boolean ordered(Stub stub, String id) {
    for (String list : new String[] {"orders", "quotes"}) if (stub.find(list, "conversationId", id) != null) return true;
    return false;
  }

  private static JSONObject row(Stub stub, JSONObject conversation, String me, boolean presence) throws JSONException {
    String state = state(conversation, me);
    JSONObject row = new JSONObject().put("id", conversation.getString("id")).put("state", state)
        .put("unreadCount", state.equals("locked") || state.equals("unlocked") ? unread(conversation, me) : 0).put("at", lastAt(conversation));
    if (state.equals("locked")) return row;
    row.put("listingTitle", conversation.optString("listingTitle"));
    JSONArray messages = messages(conversation);
    if (messages.length() > 0 && !(state.equals("expired") && !me.equals(conversation.optString("sender")))) {
      JSONObject last = messages.getJSONObject(messages.length() - 1);
      String text = last.has("product") ? last.getJSONObject("product").optString("title")
          : last.has("attachment") ? last.getJSONObject("attachment").optString("name") : last.optString("text");
      if (!text.isEmpty()) row.put("preview", text.length() > 160 ? text.substring(0, 160) : text);
    }
    if (state.equals("unlocked")) {
      JSONObject peer = peer(stub, other(conversation, me));
      if (peer.optString("displayName").length() > 36) peer.put("displayName", peer.getString("displayName").substring(0, 36));
      row.put("peer", peer);
      if (presence) row.put("online", online(stub, other(conversation, me)));
    }
    return row;
  }

  // ---- first contact ---------------------------------------------------------------------------

  /** The contact target named by the query or body: post-…, SHP-… or FRD-…. */
  private static String[] target(Call call, JSONObject source, String me) throws Call.Fail, JSONException {
    String key = null;
    String value = null;
    for (String name : new String[] {"publicationId", "shopId", "friendshipId"}) {
      String given = source == null ? call.query(name) : source.optString(name, null);
      if (given == null) continue;
      if (key != null) throw new Call.Fail(400, "invalid_target");
      key = name;
      value = given;
    }
    if (key == null) throw new Call.Fail(400, "invalid_target");
    String peer;
    String title;
    if (key.equals("friendshipId")) {
      if (!feature(call.stub, "chatFriends")) throw new Call.Fail(503, "friends_unavailable");
      JSONObject friendship = call.stub.find("friendships", "id", value);
      if (friendship == null || !"accepted".equals(friendship.optString("status"))
          || !me.equals(friendship.optString("requester")) && !me.equals(friendship.optString("addressee"))) {
        throw new Call.Fail(404, "target_unavailable");
      }
      peer = me.equals(friendship.optString("requester")) ? friendship.optString("addressee") : friendship.optString("requester");
      title = "";
    } else {
      if (key.equals("publicationId") ? !value.matches("post-[0-9]{13}") : !value.matches("SHP-[A-F0-9]{18}")) throw new Call.Fail(400, "invalid_target");
      boolean shop = key.equals("shopId");
      JSONObject record = call.stub.find(shop ? "shops" : "posts", "id", value);
      if (record == null || !(shop ? ShopsApi.published(call.stub, record) : PostsApi.publiclyLive(call.stub, record))) {
        throw new Call.Fail(404, "target_unavailable");
      }
      peer = record.getString("account");
      title = shop ? name(record) : record.optString("title");
    }
    if (peer.equals(me)) throw new Call.Fail(409, "self_contact");
    return new String[] {key, value, peer, title};
  }

  /** The newest conversation between two accounts, or null. */
  private static JSONObject between(Stub stub, String me, String peer) throws JSONException {
    for (JSONObject conversation : conversations(stub, me)) if (other(conversation, me).equals(peer)) return conversation;
    return null;
  }

  private static void contact(Call call) throws Exception {
    String me = chat(call);
    synchronized (call.stub.store) {
      String[] target = target(call, null, me);
      JSONObject existing = between(call.stub, me, target[2]);
      if (existing == null) {
        call.ok(new JSONObject().put("state", "new"));
        return;
      }
      String state = existing.optString("state");
      String entry = state.equals("unlocked") ? "open" : state.equals("expired") ? "expired"
          : me.equals(existing.optString("sender")) ? "waiting" : "open";
      call.ok(new JSONObject().put("state", entry).put("conversationId", existing.getString("id")));
    }
  }

  private static void start(Call call) throws Exception {
    String me = chat(call);
    JSONObject body = call.json();
    synchronized (call.stub.store) {
      String[] target = target(call, body, me);
      String requestId = body.optString("requestId");
      if (requestId.isEmpty() || requestId.length() > 80) throw new Call.Fail(400, "invalid_request");
      JSONArray all = call.stub.list("conversations");
      for (int index = 0; index < all.length(); index++) {
        JSONObject done = all.getJSONObject(index);
        // A repeated request is answered with the conversation it made.
        if (me.equals(done.optString("sender")) && requestId.equals(done.optString("requestId"))) {
          call.ok(new JSONObject().put("conversation", brief(done, me)).put("disposition", "sent"));
          return;
        }
      }
      JSONObject existing = between(call.stub, me, target[2]);
      if (existing != null && !existing.optString("state").equals("expired")) {
        call.ok(new JSONObject().put("conversation", brief(existing, me)));
        return;
      }
      JSONObject policy = policy(call.stub);
      if (!(body.opt("expectedPolicyVersion") instanceof Number) || body.getLong("expectedPolicyVersion") != policy.getLong("version")) {
        throw new Call.Fail(409, "policy_conflict");
      }
      String text = body.optString("text").trim();
      if (text.isEmpty() || text.length() > 1000 || text.indexOf('\u0000') >= 0) throw new Call.Fail(400, "invalid_text");
      long fee = policy.getBoolean("enabled") ? policy.getLong("fee") : 0;
      if (MoneyApi.balance(call.stub, me) < fee) throw new Call.Fail(409, "insufficient_no1");
      long now = System.currentTimeMillis();
      String id = Stub.id("CHT-", 18);
      JSONObject conversation = new JSONObject().put("id", id).put("sender", me).put("recipient", target[2])
          .put("state", "pending").put("target", target[1]).put("listingTitle", target[3]).put("fee", fee)
          .put("createdAt", now).put("expiresAt", now + PENDING_MS).put("refunded", false).put("requestId", requestId)
          .put("messages", new JSONArray().put(new JSONObject().put("id", Stub.id("MSG-", 18)).put("from", me).put("at", now).put("text", text)));
      // The sender pays the contact fee; it comes back if the conversation expires unopened.
      if (fee > 0) conversation.put("feeEntry", MoneyApi.contact(call.stub, me, -fee, id, "sender", null));
      all.put(conversation);
      call.ok(new JSONObject().put("conversation", brief(conversation, me)).put("disposition", "sent"));
    }
  }

  private static JSONObject brief(JSONObject conversation, String me) throws JSONException {
    return new JSONObject().put("id", conversation.getString("id")).put("state", state(conversation, me))
        .put("role", me.equals(conversation.optString("sender")) ? "sender" : "recipient");
  }

  // ---- one conversation ------------------------------------------------------------------------

  private static void change(Call call) throws Exception {
    String me = chat(call);
    JSONObject body = call.json();
    synchronized (call.stub.store) {
      JSONObject conversation = conversation(call, me);
      String action = body.optString("action");
      String state = state(conversation, me);
      JSONObject reply = new JSONObject();
      if (action.equals("unlock")) {
        if (!state.equals("locked")) throw new Call.Fail(409, "invalid_transition");
        JSONObject policy = policy(call.stub);
        if (!(body.opt("expectedPolicyVersion") instanceof Number) || body.getLong("expectedPolicyVersion") != policy.getLong("version")) {
          throw new Call.Fail(409, "policy_conflict");
        }
        long fee = policy.getBoolean("enabled") ? policy.getLong("fee") : 0;
        if (MoneyApi.balance(call.stub, me) < fee) throw new Call.Fail(409, "insufficient_no1");
        if (fee > 0) MoneyApi.contact(call.stub, me, -fee, conversation.getString("id"), "recipient", null);
        conversation.put("state", "unlocked");
      } else if (action.equals("send") || action.equals("send-product")) {
        if (!state.equals("unlocked")) throw new Call.Fail(409, "invalid_transition");
        JSONObject done = repeated(conversation, me, body.optString("requestId"));
        if (done == null) {
          JSONObject message = new JSONObject();
          if (action.equals("send")) {
            String text = body.optString("text");
            if (text.trim().isEmpty() || text.length() > 1000 || text.indexOf('\u0000') >= 0) throw new Call.Fail(400, "invalid_text");
            message.put("text", text);
          } else {
            JSONObject product = product(call.stub, body.optString("publicationId"));
            if (product == null) throw new Call.Fail(409, "chat_product_unavailable");
            String shop = product.getString("shopId");
            JSONObject mine = shopOf(call.stub, me);
            JSONObject theirs = shopOf(call.stub, other(conversation, me));
            if (!(mine != null && shop.equals(mine.optString("id")) || theirs != null && shop.equals(theirs.optString("id")))) {
              throw new Call.Fail(409, "chat_shop_unavailable");
            }
            if (body.optLong("publicationRevision") != product.getLong("revision")) throw new Call.Fail(409, "chat_product_revision_conflict");
            message.put("product", product);
          }
          done = add(conversation, me, message, body.optString("requestId"), body.optString("replyToMessageId", null));
        }
        reply.put("receipt", new JSONObject().put("messageId", done.getString("id")).put("at", done.getLong("at")));
      } else if (action.equals("mark-read")) {
        if (!state.equals("unlocked")) throw new Call.Fail(409, "invalid_transition");
        JSONArray messages = messages(conversation);
        int through = index(messages, body.optString("throughMessageId"));
        if (through < 0) throw new Call.Fail(400, "invalid_message");
        JSONObject marks = conversation.optJSONObject("readThrough");
        if (marks == null) conversation.put("readThrough", marks = new JSONObject());
        // The mark only moves forward.
        if (index(messages, marks.optString(me)) < through) marks.put(me, messages.getJSONObject(through).getString("id"));
      } else if (action.equals("set-preferences")) {
        if (!state.equals("unlocked")) throw new Call.Fail(409, "invalid_transition");
        JSONObject mine = preferences(conversation, me);
        JSONObject changes = body.optJSONObject("changes");
        if (changes == null || changes.length() == 0) throw new Call.Fail(400, "invalid_preferences");
        if (body.optLong("expectedRevision", -1) != mine.getLong("revision")) throw new Call.Fail(409, "chat_preferences_conflict");
        for (Iterator<String> keys = changes.keys(); keys.hasNext(); ) {
          String key = keys.next();
          Object value = changes.get(key);
          if (key.equals("muted") && value instanceof Boolean || key.equals("bilingual") && (value instanceof Boolean || value == JSONObject.NULL)) {
            mine.put(key, value);
          } else {
            throw new Call.Fail(400, "invalid_preferences");
          }
        }
        mine.put("revision", mine.getLong("revision") + 1);
      } else {
        throw new Call.Fail(400, "invalid_action");
      }
      call.ok(reply.put("conversation", view(call.stub, conversation, me, false)));
    }
  }

  /** The message an earlier try of the same request already added, or null. */
  private static JSONObject repeated(JSONObject conversation, String me, String requestId) throws Call.Fail, JSONException {
    if (requestId.isEmpty() || requestId.length() > 80) throw new Call.Fail(400, "invalid_request");
    JSONArray messages = messages(conversation);
    for (int index = 0; index < messages.length(); index++) {
      JSONObject message = messages.getJSONObject(index);
      if (me.equals(message.optString("from")) && requestId.equals(message.optString("requestId"))) return message;
    }
    return null;
  }

  private static JSONObject add(JSONObject conversation, String me, JSONObject message, String requestId, String replyTo)
      throws Call.Fail, JSONException {
    JSONArray messages = messages(conversation);
    if (replyTo != null) {
      if (index(messages, replyTo) < 0) throw new Call.Fail(409, "reply_target_unavailable");
      message.put("replyTo", replyTo);
    }
    long at = Math.max(System.currentTimeMillis(), lastAt(conversation) + 1);
    message.put("id", Stub.id("MSG-", 18)).put("from", me).put("at", at).put("requestId", requestId);
    messages.put(message);
    return message;
  }

  private static void messages(Call call) throws Exception {
    String me = chat(call);
    if (!feature(call.stub, "chatHistory")) throw new Call.Fail(503, "chat_history_unavailable");
    int limit = limit(call, 50);
    synchronized (call.stub.store) {
      JSONObject conversation = conversation(call, me);
      if (!state(conversation, me).equals("unlocked")) throw new Call.Fail(409, "invalid_transition");
      JSONArray stored = messages(conversation);
      String q = call.query("q");
      String before = call.query("before");
      String after = call.query("after");
      String around = call.query("around");
      int from;
      int to;
      JSONArray page = new JSONArray();
      Object nextBefore = JSONObject.NULL;
      Object nextAfter = JSONObject.NULL;
      if (q != null) {
        String query = fold(q);
        if (query.isEmpty() || query.length() > 100) throw new Call.Fail(400, "invalid_query");
        int end = before == null ? stored.length() : index(stored, before);
        if (end < 0) throw new Call.Fail(400, "invalid_cursor");
        List<JSONObject> hits = new ArrayList<>();
        for (int index = end - 1; index >= 0; index--) {
          JSONObject message = stored.getJSONObject(index);
          if (!message.has("product") && !message.has("attachment") && fold(message.optString("text")).contains(query)) hits.add(message);
        }
        for (int index = 0; index < Math.min(limit, hits.size()); index++) page.put(message(call.stub, conversation, hits.get(index), me));
        if (hits.size() > limit) nextBefore = hits.get(limit - 1).getString("id");
        call.ok(new JSONObject().put("messages", page).put("nextBefore", nextBefore).put("nextAfter", nextAfter));
        return;
      }
      String anchor = before != null ? before : after != null ? after : around;
      int at = anchor == null ? -1 : index(stored, anchor);
      if (at < 0) throw new Call.Fail(400, "invalid_cursor");
      if (before != null) {
        to = at;
        from = Math.max(0, to - limit);
      } else if (after != null) {
        from = at + 1;
        to = Math.min(stored.length(), from + limit);
      } else {
        from = Math.max(0, at - limit / 2);
        to = Math.min(stored.length(), from + limit);
        from = Math.max(0, to - limit);
      }
      for (int index = from; index < to; index++) page.put(message(call.stub, conversation, stored.getJSONObject(index), me));
      if (from > 0 && to > from) nextBefore = stored.getJSONObject(from).getString("id");
      if (to < stored.length() && to > from) nextAfter = stored.getJSONObject(to - 1).getString("id");
      call.ok(new JSONObject().put("messages", page).put("nextBefore", nextBefore).put("nextAfter", nextAfter));
    }
  }

  /** Live posts of the participants' shops (the account's own first), newest first. */
  private static void products(Call call) throws Exception {
    String me = chat(call);
    int limit = limit(call, 25);
    synchronized (call.stub.store) {
      JSONObject conversation = conversation(call, me);
      if (!state(conversation, me).equals("unlocked")) throw new Call.Fail(409, "invalid_transition");
      JSONArray shops = new JSONArray();
      for (String owner : new String[] {me, other(conversation, me)}) {
        JSONObject shop = shopOf(call.stub, owner);
        if (shop != null) shops.put(new JSONObject().put("id", shop.getString("id")).put("name", name(shop)));
      }
      String shopId = call.query("shopId");
      if (shopId != null) {
        boolean known = false;
        for (int index = 0; index < shops.length(); index++) known |= shopId.equals(shops.getJSONObject(index).getString("id"));
        if (!known) throw new Call.Fail(404, "chat_shop_unavailable");
      } else if (shops.length() > 0) {
        shopId = shops.getJSONObject(0).getString("id");
      }
      String q = call.query("q") == null ? "" : fold(call.query("q"));
      List<JSONObject> items = new ArrayList<>();
      JSONArray posts = call.stub.list("posts");
      for (int index = 0; shopId != null && index < posts.length(); index++) {
        JSONObject post = posts.getJSONObject(index);
        JSONObject card = shopId.equals(post.optString("shopId")) ? product(call.stub, post.getString("id")) : null;
        if (card == null || !q.isEmpty() && !fold(post.optString("title")).contains(q)) continue;
        items.add(card);
      }
      items.sort((a, b) -> b.optString("id").compareTo(a.optString("id")));
      String before = call.query("before");
      if (before != null) {
        int at = -1;
        for (int index = 0; index < items.size(); index++) if (before.equals(items.get(index).optString("id"))) at = index;
        if (at < 0) throw new Call.Fail(400, "invalid_cursor");
        items = items.subList(at + 1, items.size());
      }
      JSONArray page = new JSONArray();
      for (int index = 0; index < Math.min(limit, items.size()); index++) page.put(items.get(index));
      call.ok(new JSONObject().put("shops", shops).put("shopId", shopId == null ? JSONObject.NULL : shopId).put("items", page)
          .put("nextBefore", items.size() > limit ? items.get(limit - 1).getString("id") : JSONObject.NULL));
    }
  }

  private static void upload(Call call) throws Exception {
    String me = chat(call);
    if (!feature(call.stub, "chatAttachments")) throw new Call.Fail(503, "chat_attachments_unavailable");
    String mime = call.header("Content-Type") == null ? "" : call.header("Content-Type").split(";")[0].trim();
    String name = URLDecoder.decode(call.header("X-No1-File-Name") == null ? "" : call.header("X-No1-File-Name").replace("+", "%2B"), StandardCharsets.UTF_8);
    String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
    String allowed = mime.equals("image/jpeg") ? "jpg jpeg" : mime.equals("image/png") ? "png" : mime.equals("image/webp") ? "webp"
        : mime.equals("application/pdf") ? "pdf" : mime.equals("text/plain") ? "txt" : null;
    if (allowed == null) throw new Call.Fail(415, "unsupported_chat_attachment_type");
    byte[] bytes = call.bytes();
    if (bytes.length > MAX_ATTACHMENT) throw new Call.Fail(413, "chat_attachment_too_large");
    if (bytes.length == 0 || name.isEmpty() || name.length() > 255 || !name.contains(".") || !allowed.contains(extension)) {
      throw new Call.Fail(400, "invalid_chat_attachment");
    }
    synchronized (call.stub.store) {
      JSONObject conversation = conversation(call, me);
      if (!state(conversation, me).equals("unlocked")) throw new Call.Fail(409, "invalid_transition");
      String requestId = call.header("X-No1-Request-Id") == null ? "" : call.header("X-No1-Request-Id");
      JSONObject done = repeated(conversation, me, requestId);
      if (done == null) {
        JSONObject attachment = new JSONObject().put("name", name).put("mime", mime).put("size", bytes.length)
            .put("data", Base64.getEncoder().encodeToString(bytes));
        done = add(conversation, me, new JSONObject().put("text", "").put("attachment", attachment), requestId, call.header("X-No1-Reply-To"));
      }
      call.ok(new JSONObject().put("conversation", view(call.stub, conversation, me, false))
          .put("receipt", new JSONObject().put("messageId", done.getString("id")).put("at", done.getLong("at"))));
    }
  }

  private static void download(Call call) throws Exception {
    String me = chat(call);
    JSONObject attachment;
    synchronized (call.stub.store) {
      JSONObject conversation = conversation(call, me);
      if (!state(conversation, me).equals("unlocked")) throw new Call.Fail(409, "invalid_transition");
      JSONArray messages = messages(conversation);
      int at = index(messages, call.group(2));
      attachment = at < 0 ? null : messages.getJSONObject(at).optJSONObject("attachment");
      if (attachment == null) throw new Call.Fail(404, "attachment_unavailable");
    }
    byte[] bytes = Base64.getDecoder().decode(attachment.getString("data"));
    call.setHeader("Content-Disposition", "attachment; filename=\"" + attachment.getString("name").replace("\"", "") + "\"");
    call.raw(200, attachment.getString("mime"), bytes);
  }
}
