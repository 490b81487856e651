package stub;

import java.time.Instant;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the server's account endpoints:
 * GET/PUT /api/ops/account/profile (the signed-in account's profile and privacy settings) and
 * GET/PUT /api/ops/favorites (the account's saved items, up to 200, while the session offers
 * feature "favorites"; the account and discovery screens, the catalogue and search save here).
 *
 * Store: "countryCodes": ["CN", ...]; "profiles": [{"account", "revision", "updatedAt",
 * "profile": {"displayName", "avatarId", "interests", "bio", "showBio", "showCountry",
 * "translateIncoming", "countryCode", "languageTag"[, "chatReadingLanguage"][, "messageNotifications"]}}];
 * "favorites": [{"account", "revision", "items": [{"kind", "id"}]}]. A saved product's status and
 * order mode come from its record in "posts" (see PostsApi): publicly live is active, withdrawn is
 * archived, anything else (or no record) is unavailable.
 */
final class AccountApi {
  private static final List<String> AVATARS = Arrays.asList("default", "orbit", "spark", "wave");
  private static final List<String> KINDS = Arrays.asList("product", "coin", "exchange", "institution", "profile", "fund");

  private AccountApi() {}

  static void register(Stub stub) {
    stub.route("GET", "/api/ops/account/profile", call -> call.ok(profile(call.stub, call.signedIn().getString("id"))));
    stub.route("PUT", "/api/ops/account/profile", AccountApi::saveProfile);
    stub.route("GET", "/api/ops/favorites", call -> call.ok(favorites(call.stub, favoritesMember(call))));
    stub.route("PUT", "/api/ops/favorites", AccountApi::saveFavorite);
  }

  /**
   * The account's profile record. One it lacks is made from the account: its display name, and its
   * avatar and country (which chat and friends show) where the profile takes them.
   */
  private static JSONObject record(Stub stub, String account) throws JSONException {
    synchronized (stub.store) {
      JSONObject record = stub.find("profiles", "account", account);
      if (record != null) return record;
      JSONObject owner = stub.find("accounts", "id", account);
      Object avatar = owner == null ? null : owner.opt("avatarId"), country = owner == null ? null : owner.opt("countryCode");
      record = new JSONObject().put("account", account).put("revision", 0).put("updatedAt", JSONObject.NULL)
          .put("profile", new JSONObject().put("displayName", owner == null ? "" : owner.optString("displayName"))
              .put("avatarId", valid(stub, "avatarId", avatar) ? avatar : "default")
              .put("interests", "").put("bio", "").put("showBio", true)
              .put("showCountry", false).put("translateIncoming", true)
              .put("countryCode", valid(stub, "countryCode", country) ? country : JSONObject.NULL)
              .put("languageTag", JSONObject.NULL));
      stub.list("profiles").put(record);
      return record;
    }
  }

  private static JSONObject profile(Stub stub, String account) throws JSONException {
    synchronized (stub.store) {
      JSONObject record = record(stub, account);
      return new JSONObject().put("revision", record.getLong("revision")).put("updatedAt", record.get("updatedAt"))
          .put("countryCodes", new JSONArray(stub.list("countryCodes").toString()))
          .put("profile", new JSONObject(record.getJSONObject("profile").toString()));
    }
  }

  private static void saveProfile(Call call) throws Exception {
    String account = call.signedIn().getString("id");
    JSONObject body = call.json();
    JSONObject changes = body.optJSONObject("changes");
    if (changes == null || !(body.opt("expectedRevision") instanceof Number)) throw new Call.Fail(400, "invalid_profile");
    synchronized (call.stub.store) {
      JSONObject record = record(call.stub, account);
      if (body.getLong("expectedRevision") != record.getLong("revision")) throw new Call.Fail(409, "profile_revision_conflict");
      JSONObject profile = record.getJSONObject("profile");
      for (Iterator<String> keys = changes.keys(); keys.hasNext(); ) {
        String key = keys.next();
        Object value = changes.get(key);
        if (!profile.has(key) || !valid(call.stub, key, value)) throw new Call.Fail(400, "invalid_profile");
        // Contact details stay off the profile: e-mail addresses, links and phone numbers.
        if (value instanceof String && ((String) value).matches("(?s).*(\\S+@\\S+\\.\\S+|https?://|www\\.|\\d[\\d -]{6,}\\d).*")) {
          throw new Call.Fail(400, "profile_contact_disallowed");
        }
      }
      for (Iterator<String> keys = changes.keys(); keys.hasNext(); ) {
        String key = keys.next();
        profile.put(key, changes.get(key));
      }
      record.put("revision", record.getLong("revision") + 1).put("updatedAt", Instant.now().toString());
    }
    call.ok(profile(call.stub, account));
  }

  private static boolean valid(Stub stub, String key, Object value) {
    switch (key) {
      case "displayName": return value instanceof String && ((String) value).length() <= 36;
      case "interests": return value instanceof String && ((String) value).length() <= 80;
      case "bio": return value instanceof String && ((String) value).length() <= 240;
      case "avatarId": return AVATARS.contains(value);
      case "showBio": case "showCountry": case "translateIncoming": case "messageNotifications":
        return value instanceof Boolean;
      case "countryCode":
        if (value == JSONObject.NULL) return true;
        JSONArray codes = stub.list("countryCodes");
        for (int index = 0; index < codes.length(); index++) if (codes.opt(index).equals(value)) return true;
        return false;
      case "languageTag":
        return value == JSONObject.NULL || value instanceof String && ((String) value).matches("[a-z]{2,3}(-[A-Za-z0-9]{2,8}){0,4}");
      case "chatReadingLanguage": return value == JSONObject.NULL || "zh".equals(value) || "en".equals(value);
      default: return false;
    }
  }

  /** The signed-in account's id (see MoneyApi.member), while the session offers saved items. */
  private static String favoritesMember(Call call) throws Exception {
    String account = MoneyApi.member(call).getString("id");
    if (!ChatApi.feature(call.stub, "favorites")) throw new Call.Fail(503, "favorites_feature_unavailable");
    return account;
  }

  /** The account's saved-items record, created empty when it has none. */
  private static JSONObject saved(Stub stub, String account) throws JSONException {
    synchronized (stub.store) {
      JSONObject record = stub.find("favorites", "account", account);
      if (record == null) {
        record = new JSONObject().put("account", account).put("revision", 0).put("items", new JSONArray());
        stub.list("favorites").put(record);
      }
      return record;
    }
  }

  private static JSONObject favorites(Stub stub, String account) throws JSONException {
    synchronized (stub.store) {
      JSONObject record = saved(stub, account);
      JSONArray items = new JSONArray();
      JSONArray stored = record.getJSONArray("items");
      for (int index = 0; index < stored.length(); index++) {
        JSONObject item = stored.getJSONObject(index);
        JSONObject value = new JSONObject().put("kind", item.getString("kind")).put("id", item.getString("id")).put("status", "active");
        if (item.getString("kind").equals("product")) {
          JSONObject post = stub.find("posts", "id", item.getString("id"));
          String status = post == null ? "" : post.optString("status");
          value.put("status", post != null && PostsApi.publiclyLive(stub, post) ? "active" : status.equals("withdrawn") ? "archived" : "unavailable");
          if (post != null && post.has("orderMode")) value.put("orderMode", post.get("orderMode"));
        }
        items.put(value);
      }
      return new JSONObject().put("revision", record.getLong("revision")).put("items", items);
    }
  }

  private static void saveFavorite(Call call) throws Exception {
    String account = favoritesMember(call);
    JSONObject body = call.json();
    String kind = body.optString("kind");
    String id = body.optString("id");
    if (!KINDS.contains(kind) || id.isEmpty() || id.length() > 120 || !(body.opt("saved") instanceof Boolean)
        || !(body.opt("expectedRevision") instanceof Number) || kind.equals("product") && !id.matches("post-\\d{13}")) {
      throw new Call.Fail(400, "invalid_request");
    }
    synchronized (call.stub.store) {
      JSONObject record = saved(call.stub, account);
      if (body.getLong("expectedRevision") != record.getLong("revision")) throw new Call.Fail(409, "favorite_revision_conflict");
      JSONArray items = record.getJSONArray("items");
      int found = -1;
      for (int index = 0; index < items.length(); index++) {
        JSONObject item = items.getJSONObject(index);
        if (item.getString("kind").equals(kind) && item.getString("id").equals(id)) found = index;
      }
      boolean saved = body.getBoolean("saved");
      if (saved && found < 0 && items.length() >= 200) throw new Call.Fail(409, "favorites_full");
      if (saved && found < 0) items.put(new JSONObject().put("kind", kind).put("id", id));
      if (!saved && found >= 0) items.remove(found);
      if (saved == (found < 0)) record.put("revision", record.getLong("revision") + 1);
    }
    call.ok(favorites(call.stub, account));
  }
}
