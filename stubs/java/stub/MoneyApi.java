package stub;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the server's wallet endpoints, which the assets and wallet screens read:
 * GET /api/ops/wallet (the member's NO1 balance and USDT state with the first NO1 ledger page) and
 * GET /api/ops/wallet?before=FND-... (the ledger page after that entry, 100 entries a page).
 * Also a minimal GET /api/ops/chat/inbox?summary=1 (the unread total for the Messages badge), for
 * the assets test; the chat stand-in serves the inbox itself.
 *
 * Store: "wallets": [{"member", "no1": "<minor units>", "entries": [ledger entries, newest first]}]
 * (a member without a record holds 0 and no entries); "conversations": [{"id", "unread":
 * {"<account>": n}}].
 */
final class MoneyApi {
  static final int PAGE = 100;

  private MoneyApi() {}

  static void register(Stub stub) {
    stub.route("GET", "/api/ops/wallet", MoneyApi::wallet);
    stub.route("GET", "/api/ops/chat/inbox", MoneyApi::inboxSummary);
  }

  /**
   * The signed-in account; the account headers, when sent, must name the cookie's session, so a
   * page of one session is never read under another.
   */
  static JSONObject member(Call call) throws Call.Fail {
    JSONObject account = call.signedIn();
    String named = call.header("X-No1-Account"), session = call.header("X-No1-Session");
    if (named != null && !named.equals(account.optString("id"))
        || session != null && !session.equals(call.session().optString("id"))) {
      throw new Call.Fail(403, "session_mismatch");
    }
    return account;
  }

  private static void wallet(Call call) throws Exception {
    String member = member(call).getString("id");
    String before = call.query("before");
    JSONObject body = new JSONObject();
    synchronized (call.stub.store) {
      JSONObject wallet = call.stub.find("wallets", "member", member);
      JSONArray entries = wallet == null ? new JSONArray() : wallet.optJSONArray("entries");
      if (entries == null) entries = new JSONArray();
      int start = 0;
      if (before != null) {
        start = -1;
        for (int index = 0; index < entries.length(); index++) {
          if (before.equals(entries.getJSONObject(index).optString("id"))) start = index + 1;
        }
        if (start < 0) throw new Call.Fail(400, "invalid_cursor");
      }
      JSONArray page = new JSONArray();
      for (int index = start; index < entries.length() && page.length() < PAGE; index++) page.put(entries.get(index));
      boolean more = start + page.length() < entries.length();
      body.put("member", member)
          .put("balances", new JSONObject()
              .put("NO1", new JSONObject().put("status", "available").put("scale", 0)
                  .put("minor", wallet == null ? "0" : wallet.optString("no1", "0")))
              .put("USDT", new JSONObject().put("status", "not_connected").put("scale", 6).put("minor", JSONObject.NULL)))
          .put("entries", page)
          .put("nextBefore", more ? page.getJSONObject(page.length() - 1).get("id") : JSONObject.NULL);
    }
    call.ok(body);
  }

  private static void inboxSummary(Call call) throws Exception {
    if (!"1".equals(call.query("summary"))) throw new Call.Fail(404, "not_found");
    String member = member(call).getString("id");
    long unread = 0;
    synchronized (call.stub.store) {
      JSONArray conversations = call.stub.list("conversations");
      for (int index = 0; index < conversations.length(); index++) {
        JSONObject counts = conversations.getJSONObject(index).optJSONObject("unread");
        if (counts != null) unread += counts.optLong(member);
      }
    }
    call.ok(new JSONObject().put("unreadCount", unread));
  }
}
