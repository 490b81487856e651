package com.evrilio.preview;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeDiscoveryData {
    private static final String[][] DIRECTORY = {
            {"institution", "directory:a16z-frontier", "a16z Frontier", "a16z Frontier",
                    "由 a16z Crypto 更名，投资前沿技术",
                    "Formerly a16z Crypto, investing in frontier technology"},
            {"institution", "directory:paradigm", "Paradigm", "Paradigm",
                    "投资与研究并行的前沿技术机构",
                    "Frontier technology investing and research"},
            {"institution", "directory:pantera-capital", "Pantera Capital", "Pantera Capital",
                    "区块链企业与数字资产投资机构",
                    "Blockchain-company and digital-asset investment firm"},
            {"institution", "directory:dragonfly", "Dragonfly", "Dragonfly",
                    "面向全球市场的加密投资机构",
                    "Crypto investment firm with a global focus"},
            {"institution", "directory:electric-capital", "Electric Capital", "Electric Capital",
                    "关注密码学与分布式系统的技术投资",
                    "Technology investing in cryptography and distributed systems"},
            {"institution", "directory:multicoin-capital", "Multicoin Capital", "Multicoin Capital",
                    "以研究论点驱动的加密投资机构",
                    "Thesis-driven crypto investment firm"},
            {"person", "directory:chris-dixon", "Chris Dixon", "Chris Dixon",
                    "@cdixon · a16z Frontier 管理合伙人",
                    "@cdixon · Managing Partner at a16z Frontier"},
            {"person", "directory:haseeb-qureshi", "Haseeb Qureshi", "Haseeb Qureshi",
                    "@hosseeb · Dragonfly 管理合伙人",
                    "@hosseeb · Managing Partner at Dragonfly"},
            {"person", "directory:tushar-jain", "Tushar Jain", "Tushar Jain",
                    "@TusharJain_ · Multicoin 联合创始人",
                    "@TusharJain_ · Multicoin Co-Founder"},
            {"person", "directory:shayon-sengupta", "Shayon Sengupta", "Shayon Sengupta",
                    "@shayonsengupta · Multicoin 普通合伙人",
                    "@shayonsengupta · General Partner at Multicoin"},
            {"person", "directory:matt-huang", "Matt Huang", "Matt Huang",
                    "@matthuang · Paradigm 联合创始人",
                    "@matthuang · Paradigm Co-Founder"},
            {"person", "directory:dan-robinson", "Dan Robinson", "Dan Robinson",
                    "@danrobinson · Paradigm 研究合伙人",
                    "@danrobinson · Research-focused Partner at Paradigm"},
            {"person", "directory:vitalik-buterin", "Vitalik Buterin", "Vitalik Buterin",
                    "@VitalikButerin · Ethereum 联合创始人",
                    "@VitalikButerin · Ethereum Co-Founder"},
            {"person", "directory:cz", "CZ（赵长鹏）", "CZ (Changpeng Zhao)",
                    "@cz_binance · Binance 联合创始人、前 CEO",
                    "@cz_binance · Binance Co-Founder and former CEO"},
            {"person", "directory:brian-armstrong", "Brian Armstrong", "Brian Armstrong",
                    "@brian_armstrong · Coinbase 联合创始人与 CEO",
                    "@brian_armstrong · Coinbase Co-Founder and CEO"},
            {"institution", "directory:coinbase-ventures", "Coinbase Ventures", "Coinbase Ventures",
                    "支持早期 crypto 与 Web3 创业团队",
                    "Backing early-stage crypto and Web3 founders"}
    };

    static final class Logo {
        final String path;
        final String mime;
        final String sha;
        final String background;
        final boolean wide;

        Logo(JSONObject logo) throws JSONException {
            String selectedPath = text(logo, "path", 240);
            String selectedMime = optional(logo, "mime", 30);
            String selectedSha = optional(logo, "sha256", 64);
            if (selectedPath.endsWith(".svg")) {
                // SVG 改用可选的 penPath PNG。
                selectedPath = optional(logo, "penPath", 240);
                selectedSha = optional(logo, "penSha256", 64);
                selectedMime = "image/png";
            }
            if (!selectedPath.matches(
                    "/design/assets/discovery/logos/[A-Za-z0-9/_-]+\\.(?:png|jpg|jpeg|webp)")
                    || !selectedMime.matches("image/(?:png|jpeg|webp)")) {
                throw new JSONException("Invalid logo path");
            }
            path = selectedPath;
            mime = selectedMime;
            sha = selectedSha;
            background = logo.isNull("displayBackground")
                    ? optional(logo, "background", 30)
                    : text(logo, "displayBackground", 30);
            wide = "wordmark".equals(logo.optString("displayShape"));
        }
    }

    static final class Favorites {
        final long revision;
        final Set<String> active;

        private Favorites(long revision, Set<String> active) {
            this.revision = revision;
            this.active = Collections.unmodifiableSet(active);
        }

        static Favorites parse(JSONObject payload) throws JSONException {
            if (!Boolean.TRUE.equals(payload.opt("ok"))) throw new JSONException("Invalid watchlist");
            long rev = integer(payload.get("revision"), false);
            JSONArray values = payload.getJSONArray("items");
            if (values.length() > 200) throw new JSONException("Too many preferences");
            Set<String> keys = new HashSet<>();
            Set<String> selected = new HashSet<>();
            for (int i = 0; i < values.length(); i++) {
                JSONObject item = values.getJSONObject(i);
                String kind = text(item, "kind", 20);
                String id = text(item, "id", 120);
                String status = text(item, "status", 20);
                if (!kind.matches("product|coin|exchange|institution|profile|fund") || !status.matches("active|archived|unavailable")
                        || !keys.add(kind + "|" + id)) throw new JSONException("Invalid preference");
                if (!kind.equals("product") && !kind.equals("fund") && !validId(kind, id)) throw new JSONException("Invalid preference ID");
                if (status.equals("active")) selected.add(kind + "|" + id);
            }
            return new Favorites(rev, selected);
        }

        boolean contains(Row row) {
            return active.contains((row.kind.equals("person") ? "profile" : row.kind) + "|" + row.id);
        }
    }

    static final class Content {
        final Map<String, Released> published;
        final Set<String> withdrawn;
        final long revision;

        private Content(Map<String, Released> published, Set<String> withdrawn, long revision) {
            this.published = Collections.unmodifiableMap(published);
            this.withdrawn = Collections.unmodifiableSet(withdrawn);
            this.revision = revision;
        }

        static Content parse(JSONObject payload) throws JSONException {
            if (!Boolean.TRUE.equals(payload.opt("ok"))) throw new JSONException("Invalid public content");
            long rev = integer(payload.get("revision"), false);
            JSONArray items = payload.getJSONArray("items");
            if (items.length() > 3000) throw new JSONException("Too many profiles");
            Map<String, Released> active = new LinkedHashMap<>();
            Set<String> seen = new HashSet<>();
            Set<String> gone = new HashSet<>();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                String kind = text(item, "kind", 20);
                String id = text(item, "id", 120);
                String status = text(item, "status", 12);
                String directoryKey = kind + "|" + id;
                if (!validId(kind, id) || !seen.add(directoryKey) || !status.matches("published|withdrawn")) {
                    throw new JSONException("Invalid profile publication");
                }
                integer(item.get("version"), true);
                if (status.equals("published")) {
                    Released released = new Released(item);
                    active.put(released.kind + "|" + id, released);
                } else {
                    // 撤回的 profile 按 person 记录。
                    String normalized = kind.equals("profile") ? "person" : kind;
                    gone.add(normalized + "|" + id);
                }
            }
            return new Content(active, gone, rev);
        }

        List<Row> directory(boolean people) {
            List<Row> rows = new ArrayList<>();
            String kind = people ? "person" : "institution";
            for (String[] source : DIRECTORY) {
                String activeKey = source[0] + "|" + source[1];
                if (!source[0].equals(kind) || withdrawn.contains(activeKey)) continue;
                Released released = published.get(activeKey);
                rows.add(released != null ? released.row() : new Row(source[1], kind, "", "", "", Double.NaN,
                        "", "", "", -1, new String[]{source[2], source[3]}, new String[]{source[4], source[5]}));
            }
            return rows;
        }

        Row overlay(Row base) {
            return base.overlay(published.get(base.kind + "|" + base.id));
        }
    }

    static final class Released {
        final String id;
        final String kind;
        final long version;
        final String[] title;
        final String[] summary;
        final String logo;

        Released(JSONObject item) throws JSONException {
            id = text(item, "id", 120);
            String itemKind = text(item, "kind", 20);
            kind = itemKind.equals("profile") ? "person" : itemKind;
            if (!validId(kind, id)) throw new JSONException("Invalid public profile");
            version = integer(item.get("version"), true);
            title = NativeDiscoveryData.pair(item.getJSONObject("title"), 240);
            summary = NativeDiscoveryData.pair(item.getJSONObject("summary"), 1000);
            JSONObject category = item.getJSONObject("category");
            if (!text(category, "id", 64).matches("[a-z0-9-]{1,64}")) throw new JSONException("Invalid category");
            NativeDiscoveryData.pair(category, 160);
            logo = item.isNull("logoId") ? "" : text(item, "logoId", 120);
            if (!logo.isEmpty() && !logo.equals(id)) throw new JSONException("Wrong profile logo");
            integer(item.get("publishedAt"), true);
        }

        Row row() {
            return new Row(id, kind, "", "", "", Double.NaN, "", "", "", -1, title, summary);
        }
    }

    static final class MarketPage {
        final List<Row> rows;
        final String status;
        final String source;
        final String asOf;
        final String fetchedAt;
        final boolean partial;

        private MarketPage(List<Row> rows, String status, String source, String asOf,
                           String fetchedAt, boolean partial) {
            this.rows = Collections.unmodifiableList(rows);
            this.status = status;
            this.source = source;
            this.asOf = asOf;
            this.fetchedAt = fetchedAt;
            this.partial = partial;
        }

        static MarketPage parse(JSONObject payload, boolean exchanges) throws JSONException {
            String status = text(payload, "status", 20);
            String source = optional(payload, "source", 100);
            String asOf = optional(payload, "asOf", 80);
            String fetchedAt = optional(payload, "fetchedAt", 80);
            if (!status.matches("live|stale|unavailable|auth_required")) throw new JSONException("Invalid market status");
            JSONArray values = payload.getJSONArray("items");
            if (values.length() > (exchanges ? 100 : 2000)) throw new JSONException("Too many markets");
            List<Row> parsed = new ArrayList<>();
            Set<String> ids = new HashSet<>();
            if (status.equals("live") || status.equals("stale")) {
                // 只有 live/stale 时才校验来源与货币并解析行。
                if (!source.equals(exchanges ? "CoinGecko" : "Binance")) {
                    throw new JSONException("Wrong quote source");
                }
                if (!exchanges && !"USDT".equals(payload.optString("priceCurrency",
                        payload.optString("currency")))) throw new JSONException("Wrong quote currency");
                for (int i = 0; i < values.length(); i++) {
                    Row row = Row.market(values.getJSONObject(i), exchanges);
                    if (!ids.add(row.id)) throw new JSONException("Duplicate market");
                    parsed.add(row);
                }
            }
            return new MarketPage(parsed, status, source, asOf, fetchedAt,
                    Boolean.TRUE.equals(payload.opt("partial")));
        }

        boolean usable(long currentMillis) {
            if (!status.equals("live") && !status.equals("stale")) {
                return false;
            }
            // 空页和交易所页不做 asOf/fetchedAt 时效检查。
            if (rows.isEmpty() || rows.get(0).kind.equals("exchange")) {
                return true;
            }
            try {
                long asOfMillis = Instant.parse(asOf).toEpochMilli();
                long fetched = Instant.parse(fetchedAt).toEpochMilli();
                return currentMillis >= asOfMillis && currentMillis >= fetched
                        && currentMillis - asOfMillis <= 10 * 60_000L
                        && currentMillis - fetched <= 10 * 60_000L;
            } catch (RuntimeException expired) {
                return false;
            }
        }
    }

    static final class Row {
        final String id;
        final String kind;
        final String symbol;
        final String pair;
        final String price;
        final double change;
        final String volume;
        final String volumeCurrency;
        final String trustScore;
        final long rank;
        final String[] title;
        final String[] summary;

        private Row(String id, String kind, String symbol, String pair, String price, double change,
                    String volume, String volumeCurrency, String trustScore, long rank,
                    String[] title, String[] summary) {
            this.id = id;
            this.kind = kind;
            this.symbol = symbol;
            this.pair = pair;
            this.price = price;
            this.change = change;
            this.volume = volume;
            this.volumeCurrency = volumeCurrency;
            this.trustScore = trustScore;
            this.rank = rank;
            this.title = title;
            this.summary = summary;
        }

        static Row market(JSONObject item, boolean exchange) throws JSONException {
            String itemKind = exchange ? "exchange" : "coin";
            String id = text(item, "id", 120);
            if (!validId(itemKind, id)) throw new JSONException("Invalid market identity");
            String rawName = exchange ? text(item, "name", 160) : optional(item, "name", 160);
            String rawSymbol = exchange ? "" : text(item, "symbol", 64);
            String rawPair = exchange ? "" : text(item, "pair", 80);
            String rawPrice = exchange ? "" : number(item, "price", false);
            String rawVolume = number(item, "volume24h", false);
            String rawTrust = exchange ? number(item, "trustScore", true) : "";
            double rawChange = exchange || item.isNull("change24h")
                    ? Double.NaN : finite(item.get("change24h"));
            if ((exchange ? rawName.trim().isEmpty() : rawSymbol.isEmpty() || !rawPair.equals(rawSymbol + "/USDT")) ||
                    !rawTrust.isEmpty() && Double.parseDouble(rawTrust) > 10) {
                throw new JSONException("Invalid market row");
            }
            long rank = item.isNull("rank") ? -1 : integer(item.get("rank"), true);
            String fallback = rawName.isEmpty() ? rawSymbol : rawName;
            return new Row(id, itemKind, rawSymbol, rawPair, rawPrice, rawChange, rawVolume, exchange ? "BTC" : "USDT", rawTrust,
                    rank, new String[]{fallback, fallback}, new String[]{"", ""});
        }

        Row overlay(Released release) {
            if (release == null) return this;
            return new Row(id, kind, symbol, pair, price, change, volume, volumeCurrency, trustScore, rank,
                    release.title, release.summary);
        }

        String title(boolean chinese) {
            return title[chinese ? 0 : 1];
        }

        String summary(boolean chinese) {
            return summary[chinese ? 0 : 1];
        }
    }

    static final class State {
        final String account;
        final String session;
        final double scroll;
        final String focus;
        final int tab;
        final String mode;

        State(String account, String session, double scroll, String focus, int tab, String mode) {
            this.account = account;
            this.session = session;
            this.scroll = scroll;
            this.focus = focus;
            this.tab = tab;
            this.mode = mode;
        }

        static State parse(JSONObject payload) throws JSONException {
            // 恢复状态必须恰好包含六个字段。
            if (payload.length() != 6) {
                throw new JSONException("Invalid discovery state");
            }
            String account = text(payload, "accountId", 64);
            String session = text(payload, "sessionId", 22);
            String rawScroll = text(payload, "scroll", 20);
            String focus = text(payload, "focus", 200);
            String mode = text(payload, "mode", 12);
            long oneBasedTab = integer(payload.get("tab"), false);
            if (!account.isEmpty() || !session.isEmpty()) {
                if (!account.matches("[A-Za-z0-9_-]{3,64}") || !session.matches("SES-[A-F0-9]{18}")) {
                    throw new JSONException("Invalid discovery owner");
                }
            }
            if (oneBasedTab > 7 || !validTab((int) oneBasedTab)
                    || !mode.matches("spot|gainers|losers|watchlist")
                    || !validFocus(focus)
                    || !rawScroll.matches("(?:0|[1-9][0-9]{0,7})(?:\\.[0-9]{1,4})?")
                    || Double.parseDouble(rawScroll) > 10_000_000) {
                throw new JSONException("Invalid discovery restoration");
            }
            return new State(account, session, Double.parseDouble(rawScroll), focus, (int) oneBasedTab, mode);
        }

        boolean matches(NativeContactScreen.Identity identity) {
            return identity != null && account.equals(identity.account) && session.equals(identity.session);
        }
    }

    static boolean validId(String kind, String id) {
        if (id == null) return false;
        if (kind.equals("coin")) return id.matches("binance:[\\p{L}\\p{N}]{1,60}USDT");
        if (kind.equals("exchange")) return id.matches("coingecko:[a-z0-9][a-z0-9_-]{0,99}");
        return (kind.equals("institution") || kind.equals("person") || kind.equals("profile")) && id.matches("directory:[a-z0-9][a-z0-9-]{0,99}");
    }

    static boolean validFocus(String focus) {
        return focus != null && focus.length() <= 200
                && (focus.isEmpty()
                || focus.matches("search|retry|more|sign-in|tab:(?:0|1|5|7)"
                + "|mode:(?:spot|gainers|losers|watchlist)"
                + "|section:(?:treasury|funds)"
                + "|nav:(?:C07|C36|C16|C58)"
                + "|row:(?:coin|exchange|institution|person):[\\p{L}\\p{N}:_-]{1,120}"));
    }

    static boolean validTab(int tab) {
        return tab == 0 || tab == 1 || tab == 5 || tab == 7;
    }

    static Map<String, Logo> logos(JSONObject catalog) throws JSONException {
        JSONObject values = catalog.getJSONObject("logos");
        JSONObject issues = catalog.optJSONObject("identityIssues");
        Map<String, Logo> parsed = new HashMap<>();
        Iterator<String> keys = values.keys();
        while (keys.hasNext()) {
            String id = keys.next();
            JSONObject entry = values.optJSONObject(id);
            if (entry == null || !id.equals(entry.optString("key"))
                    || !"downloaded_verified_magic".equals(entry.optString("technicalStatus"))
                    // 有身份问题的 logo 不使用。
                    || issues != null && issues.has(id)) continue;
            try {
                parsed.put(id, new Logo(entry));
            } catch (JSONException ignored) {
                // 跳过无效的单个 logo，不影响其余条目。
            }
        }
        return parsed;
    }

    private static String[] pair(JSONObject values, int maximum) throws JSONException {
        return new String[]{text(values, "zh", maximum), text(values, "en", maximum)};
    }

    static String text(JSONObject values, String key, int maximum) throws JSONException {
        Object value = values.get(key);
        if (!(value instanceof String) || ((String) value).contains("\u0000") || ((String) value).length() > maximum) {
            throw new JSONException("Invalid " + key);
        }
        return (String) value;
    }

    private static String optional(JSONObject values, String key, int maximum) throws JSONException {
        return values.isNull(key) ? "" : text(values, key, maximum);
    }

    private static double finite(Object value) throws JSONException {
        if (!(value instanceof Number) || !Double.isFinite(((Number) value).doubleValue())) throw new JSONException("Invalid number");
        return ((Number) value).doubleValue();
    }

    private static String number(JSONObject values, String key, boolean optional) throws JSONException {
        if (optional && values.isNull(key)) return "";
        Object raw = values.get(key);
        if (finite(raw) < 0) throw new JSONException("Negative market value");
        return raw.toString();
    }

    static long integer(Object value, boolean positive) throws JSONException {
        if (!(value instanceof Number)) throw new JSONException("Expected integer");
        long decoded = ((Number) value).longValue();
        if (((Number) value).doubleValue() != decoded || decoded < (positive ? 1 : 0)
                || decoded > 9_007_199_254_740_991L) throw new JSONException("Invalid integer");
        return decoded;
    }
}
