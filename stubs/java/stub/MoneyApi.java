package stub;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the server's wallet endpoints, which the assets and wallet screens read:
 * GET /api/ops/wallet (the member's NO1 balance and USDT state with the first NO1 ledger page) and
 * GET /api/ops/wallet?before=FND-... (the ledger page after that entry, 100 entries a page).
 * The wallets are the one store of NO1 balances: chat contact and unlock fees are paid from them
 * and refunded to them (see ChatApi), each change an entry of the ledger.
 *
 * Store: "wallets": [{"member", "no1": "<minor units>", "entries": [{"id" FND-<uuid>, "kind"
 * grant|reversal|contact-debit|contact-refund, "currency" NO1, "deltaMinor", "balanceAfterMinor",
 * "originalId", "contactId"?, "side"? sender|recipient, "at"}, ... newest first]}] (a member
 * without a record holds 0 and no entries).
 */
final class MoneyApi {
  static final int PAGE = 100;

  private MoneyApi() {}

  static void register(Stub stub) {
    stub.route("GET", "/api/ops/wallet", MoneyApi::wallet);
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

  /** The member's NO1 balance in minor units. */
  static long balance(Stub stub, String member) {
    synchronized (stub.store) {
      JSONObject wallet = stub.find("wallets", "member", member);
      return wallet == null ? 0 : Long.parseLong(wallet.optString("no1", "0"));
    }
  }

  /**
   * Moves NO1 in or out of the member's wallet for a chat contact and records the ledger entry
   * (newest first); returns the entry's id, which a refund cites as its original.
   */
  static String contact(Stub stub, String member, long delta, String conversation, String side, String original)
      throws JSONException {
    synchronized (stub.store) {
      JSONObject wallet = stub.find("wallets", "member", member);
      if (wallet == null) {
        wallet = new JSONObject().put("member", member).put("no1", "0").put("entries", new JSONArray());
        stub.list("wallets").put(wallet);
      }
      long after = Long.parseLong(wallet.optString("no1", "0")) + delta;
      JSONObject entry = new JSONObject().put("id", "FND-" + UUID.randomUUID()).put("kind", delta < 0 ? "contact-debit" : "contact-refund")
          .put("currency", "NO1").put("deltaMinor", Long.toString(delta)).put("balanceAfterMinor", Long.toString(after))
          .put("originalId", original == null || original.isEmpty() ? JSONObject.NULL : original).put("contactId", conversation).put("side", side)
          .put("at", System.currentTimeMillis());
      JSONArray entries = wallet.optJSONArray("entries"), newest = new JSONArray().put(entry);
      for (int index = 0; entries != null && index < entries.length(); index++) newest.put(entries.get(index));
      wallet.put("no1", Long.toString(after)).put("entries", newest);
      return entry.getString("id");
    }
  }

  private static void wallet(Call call) throws Exception {
    String member = member(call).getString("id");
    JSONObject body;
    synchronized (call.stub.store) {
      JSONObject wallet = call.stub.find("wallets", "member", member);
      body = BrowseApi.page(call.query("before"), OrdersApi.items(wallet == null ? null : wallet.optJSONArray("entries")),
          "entries", PAGE, 400, "invalid_cursor", entry -> entry)
          .put("member", member)
          .put("balances", new JSONObject()
              .put("NO1", new JSONObject().put("status", "available").put("scale", 0)
                  .put("minor", wallet == null ? "0" : wallet.optString("no1", "0")))
              .put("USDT", new JSONObject().put("status", "not_connected").put("scale", 6).put("minor", JSONObject.NULL)));
    }
    call.ok(body);
  }
}
