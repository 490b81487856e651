package stub;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the server's discovery endpoints, which the discovery list and detail screens read:
 * the market data it relays from Binance and CoinGecko, the official news feeds, on-chain holders
 * and SEC filings (all GET /api/discovery/...: markets?view=spot-first|spot and without a view
 * (metadata), exchanges, exchange-detail, exchange-markets, coin-info, candles, order-book,
 * recent-trades, news, holders, institutions, fund-disclosures); the published discovery content
 * (GET /api/ops/discovery/content/public); and the logo manifest and logo images under
 * /design/assets/discovery/ (and its tether.png). Search reads the same four feeds (markets
 * without a view, exchanges, institutions and news) and the content. The saved items are
 * AccountApi's.
 *
 * Relayed data is stamped as fetched now, quotes as of "marketsAsOf" when the store has one (the
 * last time the relay reached the exchange); a quote's 24-hour window ends then. A candle series is
 * the store's recent price path, laid on the requested interval's grid so that its last candle is
 * the last closed one. A feed whose list the store lacks ("markets", "exchanges",
 * "institutions" or "news") answers status unavailable, as when the relay cannot reach its source.
 *
 * Store: "markets": [{"id", "symbol", "name", "price", "change24h", "volume24h", "rank", "high24h",
 * "low24h", "baseVolume24h", "metadataAssetId", "circulatingSupply", "totalSupply", "maxSupply",
 * "marketCap", "marketCapRank", "newsFeed"?, "info"?: coin-info data, "candles"?: [[open, high,
 * low, close, volume], ...] oldest first, "book"?: {"buy": [[price, qty]], "sell": [...]},
 * "trades"?: [{"side", "price", "quantity", "time", "id"}], "holders"?: {context and "items"}}];
 * "exchanges": [{"id", "name", "volume24h", "trustScore", "rank", "newsFeed"?, "detail"?,
 * "pairs"?: [{"base", "target", "volumeUsd", "lastTradedAt", "tradeUrl", "isStale",
 * "isAnomaly"}]}]; "news": [{"feed", "id", "url", "title", "source", "publishedAt", "language"}],
 * newest first; "institutions": [{"id", "name", "symbol", "country", "holdings", ...}];
 * "fundDisclosures": {"<ticker>": filing}; "discoveryContent": {"revision", "items"}; "logos":
 * the manifest; "marketsAsOf"? (epoch ms).
 */
final class DiscoveryApi {
  private DiscoveryApi() {}

  static void register(Stub stub) {
    stub.route("GET", "/api/discovery/markets", DiscoveryApi::markets);
    stub.route("GET", "/api/discovery/exchanges", call -> {
      JSONArray items = new JSONArray();
      synchronized (call.stub.store) {
        if (missing(call, "exchanges")) return;
        for (JSONObject exchange : sorted(call.stub.list("exchanges"), "rank")) {
          items.put(pick(exchange, "id", "name", "volume24h", "trustScore", "rank"));
        }
      }
      call.json(200, live("CoinGecko", items));
    });
    stub.route("GET", "/api/discovery/exchange-detail", call -> profile(call, "exchanges", "exchange", "detail"));
    stub.route("GET", "/api/discovery/coin-info", call -> profile(call, "markets", "asset", "info"));
    stub.route("GET", "/api/discovery/exchange-markets", DiscoveryApi::pairs);
    stub.route("GET", "/api/discovery/candles", DiscoveryApi::candles);
    stub.route("GET", "/api/discovery/order-book", call -> activity(call, false));
    stub.route("GET", "/api/discovery/recent-trades", call -> activity(call, true));
    stub.route("GET", "/api/discovery/news", DiscoveryApi::news);
    stub.route("GET", "/api/discovery/holders", DiscoveryApi::holders);
    stub.route("GET", "/api/discovery/institutions", call -> {
      JSONArray items = new JSONArray();
      synchronized (call.stub.store) {
        if (missing(call, "institutions")) return;
        for (JSONObject company : sorted(call.stub.list("institutions"), "holdings")) items.put(company);
      }
      call.json(200, live("CoinGecko", items).put("scope", "public_company_bitcoin_treasuries")
          .put("holdingsCurrency", "BTC").put("valueCurrency", "USD"));
    });
    stub.route("GET", "/api/discovery/fund-disclosures", call -> {
      JSONObject filing;
      synchronized (call.stub.store) {
        JSONObject funds = call.stub.store.optJSONObject("fundDisclosures");
        filing = funds == null || call.query("fund") == null ? null : funds.optJSONObject(call.query("fund"));
      }
      call.json(200, filing == null ? unavailable("fund_not_covered")
          : live("SEC EDGAR", new JSONArray().put(filing)).put("scope", "regulatory_filing_snapshot"));
    });
    stub.route("GET", "/api/ops/discovery/content/public", call -> {
      synchronized (call.stub.store) {
        JSONObject content = call.stub.store.optJSONObject("discoveryContent");
        call.ok(content == null ? new JSONObject().put("revision", 0).put("items", new JSONArray())
            : new JSONObject(content.toString()));
      }
    });
    stub.route("GET", "/design/assets/discovery/logos/manifest.json", call -> {
      synchronized (call.stub.store) {
        JSONObject manifest = call.stub.store.optJSONObject("logos");
        call.json(200, manifest == null ? new JSONObject().put("logos", new JSONObject()) : new JSONObject(manifest.toString()));
      }
    });
    stub.route("GET", "/design/assets/discovery/logos/.+", DiscoveryApi::logo);
    stub.route("GET", "/design/assets/discovery/tether.png", call -> call.raw(200, "image/png", image(new Color(38, 161, 123), "png")));
  }

  // ---- envelopes -------------------------------------------------------------------------------

  static String now() {
    return Instant.ofEpochMilli(System.currentTimeMillis()).toString();
  }

  /** A relayed answer: live, from source, fetched now. */
  static JSONObject live(String source, JSONArray items) throws JSONException {
    String now = now();
    return new JSONObject().put("status", "live").put("source", source).put("asOf", now).put("fetchedAt", now).put("items", items);
  }

  static JSONObject unavailable(String code) throws JSONException {
    return new JSONObject().put("status", "unavailable").put("code", code).put("items", new JSONArray());
  }

  /** True, with the unavailable answer sent, when the store has no list for a feed. */
  static boolean missing(Call call, String key) throws Exception {
    if (call.stub.store.optJSONArray(key) != null) return false;
    call.json(200, unavailable("source_unavailable"));
    return true;
  }

  static JSONObject pick(JSONObject record, String... keys) throws JSONException {
    JSONObject out = new JSONObject();
    for (String key : keys) if (record.has(key)) out.put(key, record.get(key));
    return out;
  }

  /** The records in order of key: the most holdings first, the lowest rank first; none last. */
  static List<JSONObject> sorted(JSONArray records, String key) throws JSONException {
    List<JSONObject> list = new ArrayList<>();
    for (int index = 0; index < records.length(); index++) list.add(records.getJSONObject(index));
    boolean descending = key.equals("holdings");
    list.sort((a, b) -> a.isNull(key) || b.isNull(key) ? Boolean.compare(a.isNull(key), b.isNull(key))
        : descending ? Double.compare(b.optDouble(key), a.optDouble(key)) : Double.compare(a.optDouble(key), b.optDouble(key)));
    return list;
  }

  static JSONObject market(Call call, String id) {
    return id == null ? null : call.stub.find("markets", "id", id);
  }

  // ---- markets ---------------------------------------------------------------------------------

  private static void markets(Call call) throws Exception {
    String view = call.query("view");
    if (view != null && !view.matches("spot|spot-first")) throw new Call.Fail(400, "invalid_view");
    JSONArray items = new JSONArray();
    synchronized (call.stub.store) {
      if (missing(call, "markets")) return;
      long now = call.stub.store.optLong("marketsAsOf", System.currentTimeMillis()) / 1000 * 1000;
      String updated = Instant.ofEpochMilli(now).toString(), window = Instant.ofEpochMilli(now - 86_400_000L).toString();
      List<JSONObject> rows = sorted(call.stub.list("markets"), "rank");
      // The first batch is the top of the list by rank.
      boolean first = "spot-first".equals(view);
      for (JSONObject row : first ? rows.subList(0, Math.min(20, rows.size())) : rows) {
        if (view == null) {
          items.put(pick(row, "id", "symbol", "metadataAssetId", "name", "circulatingSupply", "totalSupply", "maxSupply",
              "marketCap", "marketCapRank").put("metadataStatus", "live").put("metadataUpdatedAt", updated)
              .put("marketCapCurrency", "USD"));
        } else {
          String symbol = row.getString("symbol");
          items.put(pick(row, "id", "symbol", "name", "price", "change24h", "volume24h", "rank", "high24h", "low24h",
              "baseVolume24h", "metadataAssetId").put("pair", symbol + "/USDT").put("priceCurrency", "USDT")
              .put("volumeCurrency", "USDT").put("baseVolumeCurrency", symbol).put("updatedAt", updated)
              .put("windowStartAt", window));
        }
      }
      JSONObject body = live(view == null ? "CoinGecko" : "Binance", items).put("asOf", updated).put("fetchedAt", updated);
      if (view != null) body.put("priceCurrency", "USDT").put("partial", first && items.length() < rows.size());
      call.json(200, body);
    }
  }

  /** The profile data of one market or exchange, as its data object. */
  private static void profile(Call call, String list, String parameter, String key) throws Exception {
    synchronized (call.stub.store) {
      JSONObject record = call.stub.find(list, "id", call.query(parameter));
      JSONObject data = record == null ? null : record.optJSONObject(key);
      call.json(200, data == null ? unavailable("profile_not_covered")
          : live("CoinGecko", new JSONArray()).put("data", new JSONObject(data.toString()).put("id", record.getString("id"))));
    }
  }

  private static void pairs(Call call) throws Exception {
    String exchange = call.query("exchange");
    int page;
    try {
      page = Integer.parseInt(call.query("page"));
    } catch (NumberFormatException | NullPointerException malformed) {
      throw new Call.Fail(400, "invalid_page");
    }
    if (page < 1 || page > 10) throw new Call.Fail(400, "invalid_page");
    synchronized (call.stub.store) {
      JSONObject record = call.stub.find("exchanges", "id", exchange);
      JSONArray all = record == null ? null : record.optJSONArray("pairs");
      if (all == null) {
        call.json(200, unavailable("pairs_not_covered"));
        return;
      }
      JSONArray items = new JSONArray();
      for (int index = (page - 1) * 100; index < Math.min(all.length(), page * 100); index++) {
        JSONObject pair = new JSONObject(all.getJSONObject(index).toString());
        items.put(pair.put("id", exchange + ":" + pair.getString("base") + "-" + pair.getString("target")));
      }
      call.json(200, live("CoinGecko", items).put("exchange", exchange).put("page", page).put("scope", "exchange_tickers")
          .put("volumeCurrency", "USD").put("priceIncluded", false));
    }
  }

  private static long seconds(String interval) {
    switch (interval) {
      case "1m": return 60;
      case "5m": return 300;
      case "15m": return 900;
      case "1h": return 3_600;
      case "4h": return 14_400;
      case "1d": return 86_400;
      case "1w": return 604_800;
      default: return -1;
    }
  }

  private static void candles(Call call) throws Exception {
    String asset = call.query("asset"), interval = String.valueOf(call.query("interval"));
    long period = seconds(interval);
    if (period < 0) throw new Call.Fail(400, "invalid_interval");
    synchronized (call.stub.store) {
      JSONObject row = market(call, asset);
      JSONArray path = row == null ? null : row.optJSONArray("candles");
      if (path == null) {
        call.json(200, unavailable("candles_not_covered"));
        return;
      }
      long now = System.currentTimeMillis();
      // Weekly buckets start on Monday; the epoch fell on a Thursday.
      long origin = interval.equals("1w") ? 345_600 : 0;
      long last = Math.floorDiv(now / 1000 - origin, period) * period + origin - period;
      JSONArray items = new JSONArray();
      for (int index = 0; index < path.length(); index++) {
        JSONArray bar = path.getJSONArray(index);
        items.put(new JSONObject().put("time", last - (path.length() - 1 - index) * period).put("open", bar.get(0))
            .put("high", bar.get(1)).put("low", bar.get(2)).put("close", bar.get(3)).put("volume", bar.get(4)));
      }
      String symbol = row.getString("symbol");
      call.json(200, live("Binance", items).put("asOf", Instant.ofEpochMilli(now).toString()).put("asset", asset)
          .put("interval", interval).put("closedOnly", true).put("timeZone", "UTC").put("priceCurrency", "USDT")
          .put("volumeCurrency", symbol).put("symbol", symbol + "/USDT"));
    }
  }

  /** The order book (best ten each side) or the latest thirty trades of a market. */
  private static void activity(Call call, boolean trades) throws Exception {
    String asset = call.query("asset");
    synchronized (call.stub.store) {
      JSONObject row = market(call, asset);
      JSONArray items = new JSONArray();
      if (row == null || (trades ? row.optJSONArray("trades") : row.optJSONObject("book")) == null) {
        call.json(200, unavailable("market_not_covered"));
        return;
      }
      if (trades) {
        List<JSONObject> list = new ArrayList<>();
        for (int index = 0; index < row.getJSONArray("trades").length(); index++) list.add(row.getJSONArray("trades").getJSONObject(index));
        // Newest first; within one millisecond, the higher id first.
        list.sort((a, b) -> a.optLong("time") != b.optLong("time") ? Long.compare(b.optLong("time"), a.optLong("time"))
            : Long.compare(b.optLong("id"), a.optLong("id")));
        for (JSONObject trade : list.subList(0, Math.min(30, list.size()))) items.put(trade);
      } else {
        for (String side : new String[] {"buy", "sell"}) {
          List<JSONArray> levels = new ArrayList<>();
          JSONArray stored = row.getJSONObject("book").getJSONArray(side);
          for (int index = 0; index < stored.length(); index++) levels.add(stored.getJSONArray(index));
          // Bids from the highest price down, asks from the lowest up.
          levels.sort((a, b) -> side.equals("buy") ? new BigDecimal(b.optString(0)).compareTo(new BigDecimal(a.optString(0)))
              : new BigDecimal(a.optString(0)).compareTo(new BigDecimal(b.optString(0))));
          for (JSONArray level : levels.subList(0, Math.min(10, levels.size()))) {
            items.put(new JSONObject().put("side", side).put("price", level.getString(0)).put("quantity", level.getString(1)));
          }
        }
      }
      String symbol = row.getString("symbol");
      call.json(200, live("Binance", items).put("asset", asset).put("symbol", symbol + "/USDT")
          .put("priceCurrency", "USDT").put("quantityCurrency", symbol));
    }
  }

  /** The official feed of a coin or an exchange, or every feed without either. */
  private static void news(Call call) throws Exception {
    synchronized (call.stub.store) {
      if (missing(call, "news")) return;
      String feed = null;
      if (call.query("asset") != null || call.query("exchange") != null) {
        JSONObject record = call.query("asset") != null ? market(call, call.query("asset"))
            : call.stub.find("exchanges", "id", call.query("exchange"));
        feed = record == null ? null : record.optString("newsFeed", null);
        if (feed == null) {
          call.json(200, unavailable("official_feed_not_mapped"));
          return;
        }
      }
      JSONArray items = new JSONArray();
      JSONArray all = call.stub.list("news");
      for (int index = 0; index < all.length() && items.length() < 200; index++) {
        JSONObject item = all.getJSONObject(index);
        if (feed == null || feed.equals(item.optString("feed"))) {
          items.put(pick(item, "id", "url", "title", "source", "publishedAt", "language"));
        }
      }
      call.json(200, live("Official feeds", items));
    }
  }

  private static void holders(Call call) throws Exception {
    String asset = call.query("asset");
    synchronized (call.stub.store) {
      JSONObject row = market(call, asset);
      JSONObject holders = row == null ? null : row.optJSONObject("holders");
      if (holders == null) {
        call.json(200, unavailable("holders_not_supported"));
        return;
      }
      JSONObject body = new JSONObject(holders.toString());
      List<JSONObject> rows = new ArrayList<>();
      for (int index = 0; index < body.getJSONArray("items").length(); index++) rows.add(body.getJSONArray("items").getJSONObject(index));
      // Largest balance first.
      rows.sort((a, b) -> new BigInteger(b.optString("balanceRaw")).compareTo(new BigInteger(a.optString("balanceRaw"))));
      JSONObject answer = live("Blockscout", new JSONArray(rows)).put("asset", asset);
      for (Iterator<String> keys = body.keys(); keys.hasNext(); ) {
        String key = keys.next();
        if (!key.equals("items")) answer.put(key, body.get(key));
      }
      call.json(200, answer);
    }
  }

  // ---- logos -----------------------------------------------------------------------------------

  /** A logo named in the manifest, drawn as a plain mark in the logo's colour. */
  private static void logo(Call call) throws Exception {
    JSONObject entry = null;
    synchronized (call.stub.store) {
      JSONObject manifest = call.stub.store.optJSONObject("logos");
      JSONObject logos = manifest == null ? null : manifest.optJSONObject("logos");
      for (Iterator<String> keys = logos == null ? null : logos.keys(); keys != null && keys.hasNext(); ) {
        JSONObject logo = logos.getJSONObject(keys.next());
        if (call.path.equals(logo.optString("path"))) entry = logo;
      }
    }
    if (entry == null || !"image/png".equals(entry.optString("mime"))) throw new Call.Fail(404, "not_found");
    placeholder(call, "png");
  }

  /** Answers with placeholder art in a colour worked out from the requested path. */
  static void placeholder(Call call, String format) throws IOException {
    call.raw(200, format.equals("png") ? "image/png" : "image/jpeg", image(new Color(Math.abs(call.path.hashCode()) % 0xffffff), format));
  }

  /** Placeholder art: one solid disc in the colour, as "png" (clear around it) or "jpg" (black: a JPEG has no alpha). */
  static byte[] image(Color color, String format) throws IOException {
    BufferedImage image = new BufferedImage(64, 64, format.equals("png") ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
    Graphics2D pen = image.createGraphics();
    pen.setColor(color);
    pen.fillOval(0, 0, 64, 64);
    pen.dispose();
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ImageIO.write(image, format, bytes);
    return bytes.toByteArray();
  }
}
