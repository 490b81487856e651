package com.evrilio.preview;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeThreadData {
  static final int MAX_ATTACHMENT = 10 * 1024 * 1024;
  static boolean chatId(String value) { return value != null && value.matches("CHT-[A-F0-9]{18}");
  }
  static boolean messageId(String value) { return value != null && value.matches("MSG-[A-F0-9]{18}"); }
  static boolean postId(String value) {
    return value != null && value.matches("post-[0-9]{13}");
  }
  static boolean shopId(String value) { return value != null && value.matches("SHP-[A-F0-9]{18}");
  }
  static String string(Object value) throws JSONException {
    if (!(value instanceof String)) throw new JSONException("Expected string");
    return (String) value;
  }
  static long integer(Object value) throws JSONException {
    if (!(value instanceof Number)) throw new JSONException("Expected integer");
    Number number = (Number) value;
    double decimal = number.doubleValue();
  
    // Only whole, non-negative values within the JavaScript safe-integer range are accepted.
    if (!Double.isFinite(decimal) || decimal < 0 || decimal > 9007199254740991D
        || Math.floor(decimal) != decimal)
      throw new JSONException("Invalid integer");
   
    return number.longValue();
  }
  static boolean bool(Object value) throws JSONException {
    if (!(value instanceof Boolean)) throw new JSONException("Expected boolean");
    return (Boolean) value;
  }
  static void keys(JSONObject object, String... names) throws JSONException {
    Set<String> allowed = new HashSet<>(Arrays.asList(names));
    if (object.length() != allowed.size()) throw new JSONException("Unexpected fields");
    Iterator<String> foundKeys = object.keys();
    while (foundKeys.hasNext()) if (!allowed.contains(foundKeys.next())) throw new JSONException("Unexpected field");
  }
  static <T> List<T> immutable(List<T> source) {
    return Collections.unmodifiableList(new ArrayList<>(source));
  }
  static String trim(String value) {
    return NativeContactRules.trim(value);
  }
  static boolean validText(String value) {
    String clean = trim(value); return !clean.isEmpty() && clean.length() <= 1000 && clean.indexOf('\u0000') < 0;
  }
  static List<Message> messages(JSONArray array, int maximum) throws JSONException {
    if (array.length() > maximum) throw new JSONException("Too many messages");
    List<Message> result = new ArrayList<>(); Set<String> ids = new HashSet<>();
    for (int i = 0; i < array.length(); i++) { Message message = new Message(array.getJSONObject(i));
      if (!ids.add(message.id)) throw new JSONException("Duplicate message");
      result.add(message); }
    return immutable(result);
  }
  static String cursor(JSONObject object, String name, boolean message) throws JSONException {
    Object value = object.get(name); if (value == JSONObject.NULL) return null;
    String text = string(value); if (message ? !messageId(text) : !postId(text))
      throw new JSONException("Invalid cursor"); return text;
  }

  static final class Identity { final String account; final String session; final String cookie;
    final Set<String> features;
    Identity(String account, String session, String cookie, Set<String> features) {
      this.account = account; this.session = session; this.cookie = cookie;
      this.features = Collections.unmodifiableSet(new HashSet<>(features));
    }
    boolean same(Identity other) { return other != null
        && account.equals(other.account) && session.equals(other.session) && cookie.equals(other.cookie); }
    boolean has(String feature) { return features.contains(feature); }
    boolean signedIn() { return !account.isEmpty(); }
    static Identity parse(JSONObject body, String cookie) throws JSONException {
      if (!Boolean.TRUE.equals(body.opt("ok")) || !body.has("session")) throw new JSONException("Invalid session");
      JSONArray featureArray = body.getJSONArray("features");
      Set<String> features = new HashSet<>();
      for (int i = 0; i < featureArray.length(); i++) features.add(string(featureArray.get(i)));
      if (body.isNull("session")) return new Identity("", "", cookie, features);
      JSONObject identity = body.getJSONObject("session");
      if (!"customer".equals(string(identity.get("role")))) return new Identity("", "", cookie, features);
      String account = string(identity.get("subject")); String session = string(body.get("sessionId"));
      if (!account.matches("[A-Za-z0-9_-]{3,64}") || !session.matches("SES-[A-F0-9]{18}")) throw new JSONException("Invalid identity");
      return new Identity(account, session, cookie, features);
    }
  }
  static final class Policy { final boolean enabled; final long fee; final long version;
    Policy(boolean enabled, long fee, long version) { this.enabled = enabled; this.fee = fee;
      this.version = version; }
    long effectiveFee() { return enabled ? fee : 0; }
    static Policy parse(JSONObject body) throws JSONException {
      JSONObject policy = body.getJSONObject("policy"); return new Policy(bool(policy.get("enabled")),
          integer(policy.get("fee")), integer(policy.get("version")));
    }
  }
  static final class Preferences { final boolean muted;
    final long revision; final boolean effectiveBilingual;
    final Boolean bilingual; Preferences(JSONObject object) throws JSONException {
      revision = integer(object.get("revision")); muted = bool(object.get("muted"));
      effectiveBilingual = bool(object.get("effectiveBilingual")); Object value = object.get("bilingual");
      bilingual = value == JSONObject.NULL ? null : bool(value); }
  }
  static final class Peer {
    final String displayName;
   
    final String avatarId;
    final String countryCode;
    final String bio;
    final Shop shop;
    Peer(JSONObject object) throws JSONException {
      displayName = string(object.get("displayName"));
      avatarId = string(object.get("avatarId"));
      if (displayName.length() > 36 || avatarId.length() > 32) throw new JSONException("Invalid peer");
      countryCode = object.opt("countryCode") instanceof String ? object.getString("countryCode") : "";
      bio = object.opt("bio") instanceof String ? object.getString("bio") : "";
      if (!countryCode.isEmpty() && !countryCode.matches("[A-Z]{2}") || bio.length() > 240)
        throw new JSONException("Invalid peer detail");
      shop = object.optJSONObject("shop") == null ? null : new Shop(object.getJSONObject("shop"));
    }
  }
  static final class Shop {
    final String id;
    final String name;
    final String sourceLang;
    private final Map<String, String> localizedNames;
    final String translatedName;
    Shop(JSONObject object) throws JSONException {
      id = string(object.get("id"));
      name = string(object.get("name"));
      if (!shopId(id) || name.trim().isEmpty() || name.length() > 80) throw new JSONException("Invalid shop");
      String source = object.opt("sourceLanguage") instanceof String ? object.getString("sourceLanguage") : "";
      sourceLang = source.matches("[a-z]{2,3}(?:-[A-Za-z0-9]{2,8}){0,4}") ? source : "";
      Map<String, String> localized = new LinkedHashMap<>();
      JSONObject names = object.optJSONObject("localizedNames");
      if (names != null) for (String language : Arrays.asList("zh", "en")) {
        Object value = names.opt(language);
        if (value instanceof String && !((String)value).trim().isEmpty() && ((String)value).length() <= 80) localized.put(language, (String)value);
      }
      localizedNames = Collections.unmodifiableMap(localized);
      translatedName = localized.containsKey("en") ? localized.get("en") : localized.containsKey("zh") ? localized.get("zh") : "";
    }
    String title(boolean chinese) {
      String language = chinese ? "zh" : "en";
      return !language.equals(sourceLang) && localizedNames.containsKey(language) ? localizedNames.get(language) : name;
    }
  }
  static final class Reply {
    final String id; final String kind; final String text; final boolean own;
    final boolean available;
    Reply(String id, String kind, String text, boolean own, boolean available) {
      this.id = id; this.kind = kind; this.text = text; this.own = own; this.available = available;
    }
    static Reply parse(JSONObject object) throws JSONException {
      String id = string(object.get("id")); String kind = string(object.get("kind")); boolean own = bool(object.get("own"));
      if (!messageId(id) || !Arrays.asList("text", "product", "attachment").contains(kind))
        throw new JSONException("Invalid reply");
      String text = "text".equals(kind) ? string(object.get("text")) : "";
      if (text.codePointCount(0, text.length()) > 160 || text.indexOf('\u0000') >= 0) throw new JSONException("Invalid reply excerpt");
      return new Reply(id, kind, text, own, "product".equals(kind) && bool(object.get("available")));
    }
    JSONObject json() throws JSONException { JSONObject object = new JSONObject().put("id", id)
          .put("own", own).put("kind", kind);
      if (kind.equals("text")) object.put("text", text); if (kind.equals("product")) object.put("available", available);
      return object;
    }
  }
  static final class Product {
    final String id; final String shopId; final long revision;
     final String title;
    final String price; final String currency; final String orderMode; final String unit;
    final String translatedTitle; final String sourceLang;
    Product(JSONObject object) throws JSONException {
      id = string(object.get("id")); shopId = string(object.get("shopId"));
      revision = integer(object.get("revision")); title = string(object.get("title"));
      price = string(object.get("price")); currency = string(object.get("currency"));
      orderMode = string(object.get("orderMode")); unit = string(object.get("unit"));
   
      if (!postId(id) || !shopId(shopId) || revision < 1 || title.trim().isEmpty() || title.length() > 160
          || !"USD".equals(currency) || (!"standard".equals(orderMode) && !"quote".equals(orderMode))
          || !Arrays.asList("", "/ 月", "/ 年", "/ 项目", "/ 件", "按量报价").contains(unit))
        throw new JSONException("Invalid chat product");
      if ("standard".equals(orderMode) && (!price.matches("[0-9]{1,9}(?:\\.[0-9]{1,2})?") || !positivePrice(price))
          || "quote".equals(orderMode) && !price.isEmpty() && (!price.matches("(?i)(?:[0-9]+(?:\\.[0-9]*)?|\\.[0-9]+)(?:e[+-]?[0-9]+)?") || price.length() > 24 || !positivePrice(price)))
        throw new JSONException("Invalid chat price");
      String title = "";
      String source = "";
      JSONObject translation = object.optJSONObject("translation");
      if (translation != null) try { if (translation.opt("revision") instanceof Number
          && integer(translation.get("revision")) == revision
          && translation.opt("sourceLang") instanceof String
          && Arrays.asList("zh", "en").contains(translation.getString("sourceLang"))
          && translation.opt("title") instanceof String
          && !translation.getString("title").trim().isEmpty()
          && translation.getString("title").length() <= 160) { title = translation.getString("title");
          source = translation.getString("sourceLang"); } } catch (JSONException ignored) { title = ""; source = ""; }
      translatedTitle = title; sourceLang = source;
    }
    private static boolean positivePrice(String value) {
      try { double price = Double.parseDouble(value); return Double.isFinite(price) && price > 0; }
      catch (NumberFormatException invalid) { return false; }
    }
    String title(boolean chinese) {
      String language = chinese ? "zh" : "en";
      return !translatedTitle.isEmpty() && !sourceLang.equals(language) ? translatedTitle : title;
    }
  }
  static final class Message {
    final String id; final boolean own;
    final long at; final boolean readSupplied;
    boolean read; final boolean productUnavailable;
    final Product product; final String text; final Attachment attachment; final Reply replyTo;
    Message(JSONObject object) throws JSONException {
      id = string(object.get("id")); own = bool(object.get("own")); at = integer(object.get("at"));
      if (!messageId(id)) throw new JSONException("Invalid message id");
      readSupplied = object.has("read"); if (readSupplied && !own) throw new JSONException("Invalid incoming read receipt");
      read = readSupplied && bool(object.get("read"));
      JSONObject product = object.optJSONObject("product");
      productUnavailable = product != null && "unavailable".equals(product.optString("status"));
      if (product != null && !productUnavailable && !"available".equals(product.optString("status")))
        throw new JSONException("Invalid product status");
      this.product = product == null || productUnavailable ? null : new Product(product);
      text = product == null ? string(object.get("text")) : "";
      if (text.length() > 1000 || text.indexOf('\u0000') >= 0) throw new JSONException("Invalid message text");
      attachment = object.optJSONObject("attachment") == null ? null : new Attachment(object.getJSONObject("attachment"));
      if (product != null && attachment != null)
        throw new JSONException("Mixed message kinds");
      replyTo = object.optJSONObject("replyTo") == null ? null : Reply.parse(object.getJSONObject("replyTo"));
    }
    boolean reportable() { return product == null && !productUnavailable && attachment == null && !trim(text).isEmpty(); }
    Reply reply() { String kind = product != null || productUnavailable ? "product"
          : attachment != null ? "attachment" : "text";
      String source = text.substring(0, text.offsetByCodePoints(0, Math.min(160, text.codePointCount(0, text.length()))));
      return new Reply(id, kind, source, own, product != null);
    }
  }
  static final class Attachment { final String name; final String mime; final long size;
    Attachment(String name, String mime, long size) throws JSONException { this.name = name; this.mime = mime; this.size = size; if (name.isEmpty() || name.length() > 255 || size < 1 || size > MAX_ATTACHMENT || !Arrays.asList("image/jpeg", "image/png", "image/webp", "application/pdf", "text/plain").contains(mime)) throw new JSONException("Invalid attachment"); }
    Attachment(JSONObject object) throws JSONException { this(string(object.get("name")), string(object.get("mime")), integer(object.get("size"))); }
  
    boolean image() { return mime.startsWith("image/"); }
    static String uploadName(String picked, String mime) throws JSONException {
      String name = Normalizer.normalize(picked, Normalizer.Form.NFC); int separator = name.lastIndexOf('.');
      String extension = separator >= 0 ? name.substring(separator + 1).toLowerCase(Locale.ROOT) : "";
      String allowed = "image/jpeg".equals(mime) ? "jpg,jpeg" : "image/png".equals(mime) ? "png" : "image/webp".equals(mime) ? "webp" : "application/pdf".equals(mime) ? "pdf" : "text/plain".equals(mime) ? "txt" : "";
      if (name.isEmpty() || !name.equals(trim(name))
          || name.getBytes(StandardCharsets.UTF_8).length > 255
          || name.matches("(?s).*[\\\\/:*?\"<>|\\p{Cc}\\u061C\\u200E\\u200F\\u202A-\\u202E\\u2066-\\u2069].*")
          || !Arrays.asList(allowed.split(",")).contains(extension)) throw new JSONException("Invalid attachment name");
      return name;
    }
  }
  static final class SendJob { final String key; final String requestId; final String kind; final String state;
    final String text; final Product product; final AttachmentDraft attachment; final Reply reply; final Failure failure;
    final boolean reselectProduct; final boolean reselectAttachment; final boolean retryable;
    SendJob(String key, String requestId, String kind, String state, String text, Product product,
        AttachmentDraft attachment, Reply reply, Failure failure) {
      this.key = key; this.requestId = requestId; this.kind = kind; this.state = state; this.text = text;
      this.product = product; this.attachment = attachment; this.reply = reply; this.failure = failure;
      reselectProduct = failure != null && Arrays.asList("chat_product_unavailable",
          "chat_product_revision_conflict", "chat_shop_unavailable").contains(failure.code);
      reselectAttachment = failure != null && Arrays.asList("invalid_chat_attachment",
          "unsupported_chat_attachment_type", "chat_attachment_too_large", "chat_attachment_quota_exceeded")
          .contains(failure.code);
      retryable = state.equals("failed") && !reselectProduct && !reselectAttachment;
    }
  }
  static final class AttachmentDraft { final String id; final String name; final String mime; final long size;
    final File file; final String stage; final Failure failure;
    AttachmentDraft(String id, String name, String mime, long size, File file, String stage, Failure failure) {
      this.id = id; this.name = name; this.mime = mime; this.size = size; this.file = file;
      this.stage = stage; this.failure = failure;
    }
  }
  static final class Products { final List<Shop> shops; final String shopId; final List<Product> items;
    final String before;
    Products(JSONObject object) throws JSONException { this(object, false); }
    Products(JSONObject object, boolean unlimited) throws JSONException {
      JSONArray shopArray = object.getJSONArray("shops"); JSONArray itemArray = object.getJSONArray("items");
      if (shopArray.length() > 2 || !unlimited && itemArray.length() > 25) throw new JSONException("Invalid products page");
      List<Shop> shopList = new ArrayList<>(); Set<String> ids = new HashSet<>();
      for (int i = 0; i < shopArray.length(); i++) { Shop shop = new Shop(shopArray.getJSONObject(i));
        if (!ids.add(shop.id)) throw new JSONException("Duplicate shop");
        shopList.add(shop); }
      shops = immutable(shopList);
      shopId = object.isNull("shopId") ? null : string(object.get("shopId"));
      if (shopId == null && (!shopList.isEmpty() || itemArray.length() != 0) || shopId != null && !ids.contains(shopId))
        throw new JSONException("Invalid selected shop");
      List<Product> itemList = new ArrayList<>(); ids.clear();
      for (int i = 0; i < itemArray.length(); i++) { Product product = new Product(itemArray.getJSONObject(i));
        if (!product.shopId.equals(shopId) || !ids.add(product.id)) throw new JSONException("Invalid product relation");
        itemList.add(product); }
      items = immutable(itemList);
      before = cursor(object, "nextBefore", false);
    }
  }
  static final class MessagePage { final List<Message> messages; final String before; final String after;
    MessagePage(JSONObject object) throws JSONException {
      messages = NativeThreadData.messages(object.getJSONArray("messages"), 50);
      before = cursor(object, "nextBefore", true); after = cursor(object, "nextAfter", true);
    }
  }
  static final class Conversation { final String id; final String state; final boolean online; final String role;
    final String listingTitle; final List<Message> messages; final long expiresAt; final boolean refunded;
    final long unreadCount; final Preferences preferences; final Peer peer;
    Conversation(JSONObject object, String expectedId) throws JSONException {
      id = string(object.get("id")); state = string(object.get("state"));
      if (!id.equals(expectedId) || !chatId(id) || !Arrays.asList("locked", "pending", "expired", "unlocked").contains(state))
        throw new JSONException("Invalid conversation");
      online = NativePresence.online(object, state.equals("unlocked"));
      if (!state.equals("locked") && (!state.equals("expired") || object.has("role"))) {
        role = string(object.get("role")); listingTitle = string(object.get("listingTitle"));
        if (!Arrays.asList("sender", "recipient").contains(role) || listingTitle.indexOf('\u0000') >= 0
            || listingTitle.length() > 160) throw new JSONException("Invalid conversation role");
        messages = NativeThreadData.messages(object.getJSONArray("messages"), 100);
        if (state.equals("unlocked")) {
          expiresAt = 0; refunded = false; unreadCount = integer(object.get("unreadCount"));
          preferences = new Preferences(object.getJSONObject("preferences"));
          peer = object.optJSONObject("peer") == null ? null : new Peer(object.getJSONObject("peer"));
        } else {
          // Locked threads are anonymous and only carry the sender's own plain messages.
          if (!role.equals("sender")) throw new JSONException("Non-anonymous recipient");
          for (Message message : messages) if (!message.own || message.readSupplied || message.product != null
              || message.attachment != null || message.replyTo != null) throw new JSONException("Invalid pending message");
          expiresAt = integer(object.get("expiresAt"));
          refunded = state.equals("expired") && bool(object.get("refunded"));
          unreadCount = 0; preferences = null; peer = null;
        }
        return;
      }
      keys(object, "id", "state");
      listingTitle = ""; role = ""; messages = Collections.emptyList(); unreadCount = 0; expiresAt = 0;
      refunded = false; peer = null; preferences = null;
    }
  }
  static final class Failure extends IOException { final int status; final String code;
    Failure(int status, String code) { super(code); this.status = status; this.code = code; }
    static Failure from(Exception error) { return error instanceof Failure ? (Failure) error : new Failure(0, "request_failed"); }
    boolean auth() { return status == 401 || status == 403; }
  }
  static final class Snapshot { final Identity identity; final Conversation conversation;
    final Policy policy; final String phase; final String draft; final String feedback;
    final Reply reply;
    final AttachmentDraft attachment; final List<Message> messages; final List<Message> latest;
    final List<Message> search;
    final List<SendJob> pending;
    final Products products;
    final String historyMode; final String historyAnchor; final String historyQuery;
    final String historyBefore; final String historyAfter; final String searchBefore;
    final double scroll; final String focus;
    final boolean loading; final boolean posting; final boolean historyLoading;
    final boolean searchLoading;
    final boolean productsLoading; final boolean preferenceSaving;
    final boolean preferenceNeedsLatest; final Failure failure; final Failure historyFailure;
    final Failure searchFailure;
    final Failure productsFailure;
    final Failure preferenceFailure;
    final String pendingReplyId;
    final String composerBlock;
    Snapshot(Identity identity, Conversation conversation, Policy policy, String phase, String draft,
        String feedback, Reply reply, AttachmentDraft attachment, List<Message> messages, List<Message> search,
        List<SendJob> pending, Products products, String historyMode, String historyAnchor,
        String historyQuery, String historyBefore, String historyAfter, String searchBefore, double scroll,
        String focus, boolean loading, boolean posting, boolean historyLoading,
        boolean searchLoading, boolean productsLoading, boolean preferenceSaving,
        boolean preferenceNeedsLatest,
        
         Failure failure,
        Failure historyFailure, Failure searchFailure, Failure productsFailure, Failure preferenceFailure,
        String pendingReplyId) {
      this.identity = identity; this.conversation = conversation; this.policy = policy; this.phase = phase;
      this.draft = draft; this.feedback = feedback; this.reply = reply;
      this.attachment = attachment; this.messages = messages;
      this.latest = conversation == null ? Collections.emptyList() : conversation.messages;
      this.search = search; this.pending = pending; this.products = products;
      this.historyMode = historyMode; this.historyAnchor = historyAnchor;
      this.historyQuery = historyQuery; this.historyBefore = historyBefore;
      this.historyAfter = historyAfter; this.searchBefore = searchBefore;
      this.scroll = scroll; this.focus = focus;
      this.loading = loading; this.posting = posting; this.historyLoading = historyLoading;
      this.searchLoading = searchLoading;
      this.productsLoading = productsLoading; this.preferenceSaving = preferenceSaving;
      this.preferenceNeedsLatest = preferenceNeedsLatest; this.failure = failure;
      this.historyFailure = historyFailure; this.searchFailure = searchFailure;
      this.productsFailure = productsFailure;
      this.preferenceFailure = preferenceFailure;
      this.pendingReplyId = pendingReplyId;
      composerBlock = identity == null || !identity.signedIn() ? "sign-in"
          : !identity.has("chat") ? "unavailable" : conversation == null ? "loading"
          : !"unlocked".equals(conversation.state) ? conversation.state
          : posting ? "sending" : !pendingReplyId.isEmpty() ? "reply-loading" : "";
    }
    boolean has(String feature) { return identity != null && identity.has(feature); }
    boolean unlocked() { return conversation != null && "unlocked".equals(conversation.state); }
  }
}
