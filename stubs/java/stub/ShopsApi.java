package stub;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the server's provider shops:
 * GET/POST/PUT /api/ops/shops/self (my shop: create, save the draft, publish, unpublish),
 * GET /api/ops/shops/public/{SHP} (a published shop) and GET /api/ops/referrals/public/{REF}?shop=
 * (whether a referral code is an active link of that shop). The public shop list is BrowseApi's, a
 * shop's products are the plaza list's (?shop=) and its reviews are ReviewsApi's; all show a shop
 * through {@link #publicShop} and only while {@link #published}.
 *
 * Store: "shops": [{"id" SHP-…, "account", "version", "state" draft|published|suspended,
 * "moderationReason", "selected", "draft": PROFILE, "published": PROFILE|null,
 * "completedOrderCount"? (shown when present)}], where PROFILE is {name, description, categoryId
 * (one of the 8 groups), country?, avatar?, sourceLanguage?, theme?, translations?}; the owner's
 * provider level is ProviderApi's (from "providerApplications"; an account without an approved
 * application has none); referral links are PromotionsApi's "referralLinks".
 */
final class ShopsApi {
  static final String GROUPS = "technology|hardware|business|marketing|channels|payments|security|talent";

  private ShopsApi() {}

  static void register(Stub stub) {
    stub.route("GET", "/api/ops/shops/self", call -> {
      JSONObject account = call.signedIn();
      synchronized (call.stub.store) { call.ok(self(call.stub, account)); }
    });
    stub.route("POST", "/api/ops/shops/self", ShopsApi::create);
    stub.route("PUT", "/api/ops/shops/self", ShopsApi::change);
    stub.route("GET", "/api/ops/shops/public/(SHP-[A-F0-9]{18})", call -> {
      synchronized (call.stub.store) {
        call.ok(new JSONObject().put("shop", publicShop(call.stub, visible(call.stub, call.group(1)))));
      }
    });
    stub.route("GET", "/api/ops/referrals/public/(REF-[A-F0-9]{24})", call -> {
      synchronized (call.stub.store) {
        JSONObject link = call.stub.find("referralLinks", "code", call.group(1));
        String shop = call.query("shop");
        if (link == null || shop == null || !shop.equals(link.optString("shopId")) || !"active".equals(link.optString("state"))) {
          throw new Call.Fail(404, "referral_unavailable");
        }
        visible(call.stub, shop);
        call.ok(new JSONObject().put("shopId", shop));
      }
    });
  }

  /** The account's shop record, or null. */
  static JSONObject own(Stub stub, String account) {
    synchronized (stub.store) {
      JSONArray shops = stub.list("shops");
      for (int index = 0; index < shops.length(); index++) {
        JSONObject shop = shops.optJSONObject(index);
        if (shop != null && account.equals(shop.optString("account"))) return shop;
      }
      return null;
    }
  }

  /** True for a published shop record whose owner still holds a provider level. */
  static boolean published(Stub stub, JSONObject shop) {
    return shop != null && "published".equals(shop.optString("state")) && shop.optJSONObject("published") != null
        && !ProviderApi.level(stub, shop.optString("account")).isEmpty();
  }

  /** A published shop; otherwise a 404 shop_unavailable. */
  static JSONObject visible(Stub stub, String id) throws Call.Fail {
    JSONObject shop = stub.find("shops", "id", id);
    if (!published(stub, shop)) throw new Call.Fail(404, "shop_unavailable");
    return shop;
  }

  private static JSONObject self(Stub stub, JSONObject account) throws JSONException {
    JSONObject shop = own(stub, account.getString("id"));
    JSONObject body = new JSONObject().put("approvedLevel", ProviderApi.level(stub, account.getString("id")));
    if (shop == null) return body.put("shop", JSONObject.NULL);
    return body.put("shop", new JSONObject().put("id", shop.getString("id")).put("version", shop.getLong("version"))
        .put("state", shop.getString("state")).put("moderationReason", shop.opt("moderationReason") == null ? JSONObject.NULL : shop.get("moderationReason"))
        .put("selected", shop.optBoolean("selected")).put("draft", shop.getJSONObject("draft"))
        .put("published", shop.optJSONObject("published") == null ? JSONObject.NULL : shop.getJSONObject("published")));
  }

  private static void create(Call call) throws Exception {
    JSONObject account = call.signedIn();
    JSONObject body = call.json();
    synchronized (call.stub.store) {
      if (!"save".equals(body.optString("action"))) throw new Call.Fail(400, "invalid_request");
      if (ProviderApi.level(call.stub, account.getString("id")).isEmpty()) throw new Call.Fail(403, "certification_required");
      if (own(call.stub, account.getString("id")) != null) throw new Call.Fail(409, "shop_exists");
      JSONObject profile = profile(body.optJSONObject("shop"));
      JSONObject shop = new JSONObject().put("id", Stub.id("SHP-", 18)).put("account", account.getString("id"))
          .put("version", 1).put("state", "draft").put("moderationReason", JSONObject.NULL).put("selected", false)
          .put("draft", profile).put("published", JSONObject.NULL);
      call.stub.list("shops").put(shop);
      call.ok(self(call.stub, account));
    }
  }

  private static void change(Call call) throws Exception {
    JSONObject account = call.signedIn();
    JSONObject body = call.json();
    synchronized (call.stub.store) {
      JSONObject shop = own(call.stub, account.getString("id"));
      if (shop == null) throw new Call.Fail(404, "missing_shop");
      if (ProviderApi.level(call.stub, account.getString("id")).isEmpty()) throw new Call.Fail(403, "certification_required");
      if (!(body.opt("expectedVersion") instanceof Number) || body.getLong("expectedVersion") != shop.getLong("version")) {
        throw new Call.Fail(409, "revision_conflict");
      }
      String action = body.optString("action");
      boolean suspended = shop.getString("state").equals("suspended");
      switch (action) {
        case "save":
          shop.put("draft", profile(body.optJSONObject("shop")));
          break;
        case "publish":
          if (suspended) throw new Call.Fail(403, "shop_suspended");
          // Publishing copies the saved draft; an unchanged published shop has nothing to publish.
          if (shop.getString("state").equals("published") && shop.getJSONObject("draft").toString().equals(String.valueOf(shop.optJSONObject("published")))) {
            throw new Call.Fail(409, "invalid_transition");
          }
          shop.put("published", new JSONObject(shop.getJSONObject("draft").toString())).put("state", "published");
          break;
        case "unpublish":
          if (suspended) throw new Call.Fail(403, "shop_suspended");
          if (!shop.getString("state").equals("published")) throw new Call.Fail(409, "invalid_transition");
          shop.put("published", JSONObject.NULL).put("state", "draft");
          break;
        default:
          throw new Call.Fail(400, "invalid_request");
      }
      shop.put("version", shop.getLong("version") + 1);
      call.ok(self(call.stub, account));
    }
  }

  /**
   * A shop profile as the editor sends it, checked and stored without its empty optional fields:
   * name up to 80 and description up to 1200 characters (neither blank), one of the 8 category
   * groups, a 2-letter country, a PNG or JPEG data URL avatar, source language zh or en and
   * translations only into the other language(s).
   */
  static JSONObject profile(JSONObject sent) throws Call.Fail, JSONException {
    if (sent == null) throw new Call.Fail(400, "invalid_shop_profile");
    String name = string(sent, "name", 80), description = string(sent, "description", 1200);
    String category = string(sent, "categoryId", 40), country = string(sent, "country", 2), avatar = string(sent, "avatar", 90000);
    String source = string(sent, "sourceLanguage", 2), theme = sent.has("theme") ? string(sent, "theme", 4) : "";
    if (name.trim().isEmpty() || description.trim().isEmpty() || !category.matches(GROUPS) || !country.matches("|[A-Z]{2}")
        || !avatar.matches("|data:image/(?:png|jpeg);base64,[A-Za-z0-9+/]+={0,2}") || !source.matches("|zh|en")
        || !theme.matches("|grid|mint|blue")) throw new Call.Fail(400, "invalid_shop_profile");
    JSONObject profile = new JSONObject().put("name", name).put("description", description).put("categoryId", category);
    if (!country.isEmpty()) profile.put("country", country);
    if (!avatar.isEmpty()) profile.put("avatar", avatar);
    if (!source.isEmpty()) profile.put("sourceLanguage", source);
    if (!theme.isEmpty()) profile.put("theme", theme);
    JSONObject translations = sent.optJSONObject("translations"), kept = new JSONObject();
    if (translations != null) {
      for (Iterator<String> languages = translations.keys(); languages.hasNext(); ) {
        String language = languages.next();
        JSONObject item = translations.optJSONObject(language);
        if (!language.matches("zh|en") || language.equals(source) || item == null) throw new Call.Fail(400, "invalid_shop_profile");
        JSONObject copy = new JSONObject();
        for (Iterator<String> fields = item.keys(); fields.hasNext(); ) {
          String field = fields.next();
          if (!field.matches("name|description")) throw new Call.Fail(400, "invalid_shop_profile");
          String value = string(item, field, field.equals("name") ? 80 : 1200).trim();
          if (!value.isEmpty()) copy.put(field, value);
        }
        if (copy.length() > 0) kept.put(language, copy);
      }
    }
    if (kept.length() > 0) profile.put("translations", kept);
    return profile;
  }

  /** A string field, "" when missing or null; anything else is a 400. */
  private static String string(JSONObject object, String key, int limit) throws Call.Fail {
    Object value = object.opt(key);
    if (value == null || value == JSONObject.NULL) return "";
    if (!(value instanceof String) || ((String) value).length() > limit || ((String) value).indexOf(0) >= 0) {
      throw new Call.Fail(400, "invalid_shop_profile");
    }
    return (String) value;
  }

  /** The public shop object of a published shop record: its published profile and what the server adds. */
  static JSONObject publicShop(Stub stub, JSONObject shop) throws JSONException {
    JSONObject value = new JSONObject(shop.getJSONObject("published").toString()).put("id", shop.getString("id"))
        .put("approvedLevel", ProviderApi.level(stub, shop.getString("account"))).put("selected", shop.optBoolean("selected"))
        .put("reviewSummary", ReviewsApi.summary(stub, "shop", shop.getString("id")));
    if (shop.has("completedOrderCount")) value.put("completedOrderCount", shop.get("completedOrderCount"));
    return value;
  }
}
