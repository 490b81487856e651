package stub;

import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the server's order payment details of a seller (order receiving):
 * GET/PUT /api/ops/order-receiving/self (read; save with expectedVersion),
 * POST /api/ops/order-receiving/self/qr (upload the original QR image, raw PNG or JPEG up to
 * 2 MiB and 4096 px a side) and GET /api/ops/order-receiving/self/qr/{ORQ} (read it back).
 *
 * Store: "orderReceiving": [{"account", "version", "profile": null | {"enabled", "sourceLanguage",
 * "instructions": {"zh", "en"}, "qr": {"id", "mime", "size"}}}];
 * "receivingQr": [{"id" ORQ-…, "account", "mime", "size", "data" base64}]. A new order freezes the
 * seller's enabled details with their QR bytes ({@link #frozen}, OrdersApi).
 */
final class ReceivingApi {
  static final int QR_BYTES = 2 * 1024 * 1024;

  private ReceivingApi() {}

  static void register(Stub stub) {
    stub.route("GET", "/api/ops/order-receiving/self", call -> {
      JSONObject account = call.signedIn();
      synchronized (call.stub.store) { call.ok(snapshot(record(call.stub, account.getString("id"), false))); }
    });
    stub.route("PUT", "/api/ops/order-receiving/self", ReceivingApi::save);
    stub.route("POST", "/api/ops/order-receiving/self/qr", ReceivingApi::upload);
    stub.route("GET", "/api/ops/order-receiving/self/qr/(ORQ-[A-F0-9]{18})", call -> {
      JSONObject account = call.signedIn();
      synchronized (call.stub.store) {
        JSONObject qr = call.stub.find("receivingQr", "id", call.group(1));
        if (qr == null || !account.getString("id").equals(qr.optString("account"))) throw new Call.Fail(404, "missing_receiving_qr");
        call.raw(200, qr.getString("mime"), Base64.getDecoder().decode(qr.getString("data")));
      }
    });
  }

  /** The account's record, created (version 0, no profile) when create is set; else maybe null. */
  static JSONObject record(Stub stub, String account, boolean create) throws JSONException {
    JSONObject found = stub.find("orderReceiving", "account", account);
    if (found == null && create) {
      found = new JSONObject().put("account", account).put("version", 0).put("profile", JSONObject.NULL);
      stub.list("orderReceiving").put(found);
    }
    return found;
  }

  /**
   * The seller's payment details in force, as an order freezes them: {version, sourceLanguage,
   * instructions, qr: {id, mime, size, data}}; null when they have none enabled.
   */
  static JSONObject frozen(Stub stub, String account) throws JSONException {
    JSONObject record = stub.find("orderReceiving", "account", account);
    JSONObject profile = record == null ? null : record.optJSONObject("profile");
    if (profile == null || !profile.optBoolean("enabled")) return null;
    JSONObject qr = stub.find("receivingQr", "id", profile.getJSONObject("qr").getString("id"));
    if (qr == null) return null;
    return new JSONObject().put("version", record.getLong("version")).put("sourceLanguage", profile.getString("sourceLanguage"))
        .put("instructions", new JSONObject(profile.getJSONObject("instructions").toString()))
        .put("qr", new JSONObject().put("id", qr.getString("id")).put("mime", qr.getString("mime")).put("size", qr.getLong("size"))
            .put("data", qr.getString("data")));
  }

  private static JSONObject snapshot(JSONObject record) throws JSONException {
    if (record == null) return new JSONObject().put("version", 0).put("profile", JSONObject.NULL);
    Object profile = record.opt("profile");
    return new JSONObject().put("version", record.getLong("version"))
        .put("profile", profile instanceof JSONObject ? new JSONObject(profile.toString()) : JSONObject.NULL);
  }

  private static void save(Call call) throws Exception {
    JSONObject account = call.signedIn();
    JSONObject body = call.json();
    synchronized (call.stub.store) {
      if (!"save".equals(body.optString("action"))) throw new Call.Fail(400, "invalid_request");
      JSONObject record = record(call.stub, account.getString("id"), true);
      if (!(body.opt("expectedVersion") instanceof Number) || body.getLong("expectedVersion") != record.getLong("version")) {
        throw new Call.Fail(409, "revision_conflict");
      }
      JSONObject sent = body.optJSONObject("profile");
      JSONObject instructions = sent == null ? null : sent.optJSONObject("instructions");
      if (instructions == null || !(sent.opt("enabled") instanceof Boolean) || !sent.optString("sourceLanguage").matches("zh|en")
          || instructions.length() != 2 || !(instructions.opt("zh") instanceof String) || !(instructions.opt("en") instanceof String)) {
        throw new Call.Fail(400, "invalid_receiving_profile");
      }
      String zh = instructions.getString("zh"), en = instructions.getString("en"), source = sent.getString("sourceLanguage");
      // Texts up to 1000 characters, already trimmed; the original (source language) is required.
      if (zh.length() > 1000 || en.length() > 1000 || !zh.equals(zh.trim()) || !en.equals(en.trim())
          || (source.equals("zh") ? zh : en).isEmpty()) throw new Call.Fail(400, "invalid_receiving_profile");
      JSONObject qr = call.stub.find("receivingQr", "id", sent.optString("qrAssetId"));
      if (qr == null || !account.getString("id").equals(qr.optString("account"))) throw new Call.Fail(400, "invalid_receiving_qr");
      record.put("profile", new JSONObject().put("enabled", sent.getBoolean("enabled")).put("sourceLanguage", source)
          .put("instructions", new JSONObject().put("zh", zh).put("en", en))
          .put("qr", new JSONObject().put("id", qr.getString("id")).put("mime", qr.getString("mime")).put("size", qr.getLong("size"))));
      record.put("version", record.getLong("version") + 1);
      call.ok(snapshot(record));
    }
  }

  private static void upload(Call call) throws Exception {
    JSONObject account = call.signedIn();
    String type = call.header("Content-Type");
    String mime = type == null ? "" : type.split(";")[0].trim();
    if (!mime.matches("image/png|image/jpeg")) throw new Call.Fail(415, "unsupported_media_type");
    byte[] bytes = call.bytes();
    if (bytes.length > QR_BYTES) throw new Call.Fail(413, "receiving_qr_too_large");
    if (!image(bytes, mime.equals("image/png") ? "png" : "jpeg")) throw new Call.Fail(400, "invalid_receiving_qr");
    JSONObject qr = new JSONObject().put("id", Stub.id("ORQ-", 18)).put("account", account.getString("id")).put("mime", mime)
        .put("size", bytes.length).put("data", Base64.getEncoder().encodeToString(bytes));
    synchronized (call.stub.store) { call.stub.list("receivingQr").put(qr); }
    call.ok(new JSONObject().put("asset", new JSONObject().put("id", qr.getString("id")).put("mime", mime).put("size", bytes.length)));
  }

  /** True when the bytes are an image of that format, 1 to 4096 pixels a side. */
  private static boolean image(byte[] bytes, String format) {
    try (ImageInputStream input = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
      Iterator<ImageReader> readers = ImageIO.getImageReaders(input);
      if (!readers.hasNext()) return false;
      ImageReader reader = readers.next();
      try {
        reader.setInput(input);
        int width = reader.getWidth(0), height = reader.getHeight(0);
        return reader.getFormatName().equalsIgnoreCase(format) && width >= 1 && height >= 1 && width <= 4096 && height <= 4096;
      } finally {
        reader.dispose();
      }
    } catch (Exception unreadable) {
      return false;
    }
  }
}
