package com.evrilio.preview;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeSearchData
{
    private static final String DIRECTORY = "[" +
        "{\"id\":\"a16z-frontier\",\"kind\":\"institution\",\"title\":{\"zh\":\"a16z Frontier\",\"en\":\"a16z Frontier\"},\"summary\":{\"zh\":\"\u7531 a16z Crypto \u66f4\u540d\uff0c\u6295\u8d44\u524d\u6cbf\u6280\u672f\",\"en\":\"Formerly a16z Crypto, investing in frontier technology\"},\"category\":{\"zh\":\"\u98ce\u9669\u6295\u8d44\",\"en\":\"Venture capital\"},\"tags\":[{\"zh\":\"Crypto\",\"en\":\"Crypto\"},{\"zh\":\"\u524d\u6cbf\u6280\u672f\",\"en\":\"Frontier technology\"},{\"zh\":\"\u539f a16z Crypto\",\"en\":\"Formerly a16z Crypto\"}],\"ticker\":\"\"}," +
        "{\"id\":\"paradigm\",\"kind\":\"institution\",\"title\":{\"zh\":\"Paradigm\",\"en\":\"Paradigm\"},\"summary\":{\"zh\":\"\u6295\u8d44\u4e0e\u7814\u7a76\u5e76\u884c\u7684\u524d\u6cbf\u6280\u672f\u673a\u6784\",\"en\":\"Frontier technology investing and research\"},\"category\":{\"zh\":\"\u6295\u8d44\u4e0e\u7814\u7a76\",\"en\":\"Investing and research\"},\"tags\":[{\"zh\":\"Crypto\",\"en\":\"Crypto\"},{\"zh\":\"\u7814\u7a76\",\"en\":\"Research\"},{\"zh\":\"\u5f00\u6e90\",\"en\":\"Open source\"}],\"ticker\":\"\"}," +
        "{\"id\":\"pantera-capital\",\"kind\":\"institution\",\"title\":{\"zh\":\"Pantera Capital\",\"en\":\"Pantera Capital\"},\"summary\":{\"zh\":\"\u533a\u5757\u94fe\u4f01\u4e1a\u4e0e\u6570\u5b57\u8d44\u4ea7\u6295\u8d44\u673a\u6784\",\"en\":\"Blockchain-company and digital-asset investment firm\"},\"category\":{\"zh\":\"\u6570\u5b57\u8d44\u4ea7\u6295\u8d44\",\"en\":\"Digital-asset investing\"},\"tags\":[{\"zh\":\"\u98ce\u9669\u80a1\u6743\",\"en\":\"Venture equity\"},{\"zh\":\"\u4ee3\u5e01\",\"en\":\"Tokens\"},{\"zh\":\"\u533a\u5757\u94fe\",\"en\":\"Blockchain\"}],\"ticker\":\"\"}," +
        "{\"id\":\"dragonfly\",\"kind\":\"institution\",\"title\":{\"zh\":\"Dragonfly\",\"en\":\"Dragonfly\"},\"summary\":{\"zh\":\"\u9762\u5411\u5168\u7403\u5e02\u573a\u7684\u52a0\u5bc6\u6295\u8d44\u673a\u6784\",\"en\":\"Crypto investment firm with a global focus\"},\"category\":{\"zh\":\"\u98ce\u9669\u6295\u8d44\",\"en\":\"Venture capital\"},\"tags\":[{\"zh\":\"\u5168\u7403\",\"en\":\"Global\"},{\"zh\":\"Crypto\",\"en\":\"Crypto\"},{\"zh\":\"\u57fa\u7840\u8bbe\u65bd\",\"en\":\"Infrastructure\"}],\"ticker\":\"\"}," +
        "{\"id\":\"electric-capital\",\"kind\":\"institution\",\"title\":{\"zh\":\"Electric Capital\",\"en\":\"Electric Capital\"},\"summary\":{\"zh\":\"\u5173\u6ce8\u5bc6\u7801\u5b66\u4e0e\u5206\u5e03\u5f0f\u7cfb\u7edf\u7684\u6280\u672f\u6295\u8d44\",\"en\":\"Technology investing in cryptography and distributed systems\"},\"category\":{\"zh\":\"\u6280\u672f\u98ce\u9669\u6295\u8d44\",\"en\":\"Technology venture capital\"},\"tags\":[{\"zh\":\"\u5bc6\u7801\u5b66\",\"en\":\"Cryptography\"},{\"zh\":\"\u5206\u5e03\u5f0f\u7cfb\u7edf\",\"en\":\"Distributed systems\"},{\"zh\":\"\u5de5\u7a0b\",\"en\":\"Engineering\"}],\"ticker\":\"\"}," +
        "{\"id\":\"multicoin-capital\",\"kind\":\"institution\",\"title\":{\"zh\":\"Multicoin Capital\",\"en\":\"Multicoin Capital\"},\"summary\":{\"zh\":\"\u4ee5\u7814\u7a76\u8bba\u70b9\u9a71\u52a8\u7684\u52a0\u5bc6\u6295\u8d44\u673a\u6784\",\"en\":\"Thesis-driven crypto investment firm\"},\"category\":{\"zh\":\"\u6570\u5b57\u8d44\u4ea7\u6295\u8d44\",\"en\":\"Digital-asset investing\"},\"tags\":[{\"zh\":\"\u7814\u7a76\u8bba\u70b9\",\"en\":\"Investment theses\"},{\"zh\":\"DeFi\",\"en\":\"DeFi\"},{\"zh\":\"DePIN\",\"en\":\"DePIN\"}],\"ticker\":\"\"}," +
        "{\"id\":\"grayscale-gbtc\",\"kind\":\"fund\",\"title\":{\"zh\":\"Grayscale Bitcoin Trust ETF\",\"en\":\"Grayscale Bitcoin Trust ETF\"},\"summary\":{\"zh\":\"GBTC \u00b7 Grayscale \u6bd4\u7279\u5e01\u4ea7\u54c1\",\"en\":\"GBTC \u00b7 Grayscale bitcoin product\"},\"category\":{\"zh\":\"\u6bd4\u7279\u5e01\u4ea7\u54c1\",\"en\":\"Bitcoin product\"},\"tags\":[{\"zh\":\"GBTC\",\"en\":\"GBTC\"},{\"zh\":\"Bitcoin\",\"en\":\"Bitcoin\"},{\"zh\":\"\u5355\u4e00\u8d44\u4ea7\",\"en\":\"Single asset\"}],\"ticker\":\"GBTC\"}," +
        "{\"id\":\"grayscale-btc\",\"kind\":\"fund\",\"title\":{\"zh\":\"Grayscale Bitcoin Mini Trust ETF\",\"en\":\"Grayscale Bitcoin Mini Trust ETF\"},\"summary\":{\"zh\":\"BTC \u00b7 \u72ec\u7acb\u4e8e GBTC \u7684\u6bd4\u7279\u5e01 Mini \u4ea7\u54c1\",\"en\":\"BTC \u00b7 Bitcoin Mini product, separate from GBTC\"},\"category\":{\"zh\":\"\u6bd4\u7279\u5e01\u4ea7\u54c1\",\"en\":\"Bitcoin product\"},\"tags\":[{\"zh\":\"BTC\",\"en\":\"BTC\"},{\"zh\":\"Bitcoin\",\"en\":\"Bitcoin\"},{\"zh\":\"Mini\",\"en\":\"Mini\"}],\"ticker\":\"BTC\"}," +
        "{\"id\":\"grayscale-ethe\",\"kind\":\"fund\",\"title\":{\"zh\":\"Grayscale Ethereum Staking ETF\",\"en\":\"Grayscale Ethereum Staking ETF\"},\"summary\":{\"zh\":\"ETHE \u00b7 Grayscale \u4ee5\u592a\u574a\u4ea7\u54c1\",\"en\":\"ETHE \u00b7 Grayscale ethereum product\"},\"category\":{\"zh\":\"\u4ee5\u592a\u574a\u4ea7\u54c1\",\"en\":\"Ethereum product\"},\"tags\":[{\"zh\":\"ETHE\",\"en\":\"ETHE\"},{\"zh\":\"Ethereum\",\"en\":\"Ethereum\"},{\"zh\":\"Staking\",\"en\":\"Staking\"}],\"ticker\":\"ETHE\"}," +
        "{\"id\":\"grayscale-eth\",\"kind\":\"fund\",\"title\":{\"zh\":\"Grayscale Ethereum Staking Mini ETF\",\"en\":\"Grayscale Ethereum Staking Mini ETF\"},\"summary\":{\"zh\":\"ETH \u00b7 \u72ec\u7acb\u4e8e ETHE \u7684\u4ee5\u592a\u574a Mini \u4ea7\u54c1\",\"en\":\"ETH \u00b7 Ethereum Mini product, separate from ETHE\"},\"category\":{\"zh\":\"\u4ee5\u592a\u574a\u4ea7\u54c1\",\"en\":\"Ethereum product\"},\"tags\":[{\"zh\":\"ETH\",\"en\":\"ETH\"},{\"zh\":\"Ethereum\",\"en\":\"Ethereum\"},{\"zh\":\"Mini\",\"en\":\"Mini\"}],\"ticker\":\"ETH\"}," +
        "{\"id\":\"chris-dixon\",\"kind\":\"profile\",\"title\":{\"zh\":\"Chris Dixon\",\"en\":\"Chris Dixon\"},\"summary\":{\"zh\":\"@cdixon \u00b7 a16z Frontier \u7ba1\u7406\u5408\u4f19\u4eba\",\"en\":\"@cdixon \u00b7 Managing Partner at a16z Frontier\"},\"category\":{\"zh\":\"\u6295\u8d44\u4e0e\u521b\u4e1a\",\"en\":\"Investing and startups\"},\"tags\":[{\"zh\":\"Crypto\",\"en\":\"Crypto\"},{\"zh\":\"\u7f51\u7edc\",\"en\":\"Networks\"},{\"zh\":\"\u521b\u4e1a\",\"en\":\"Startups\"}],\"ticker\":\"\"}," +
        "{\"id\":\"haseeb-qureshi\",\"kind\":\"profile\",\"title\":{\"zh\":\"Haseeb Qureshi\",\"en\":\"Haseeb Qureshi\"},\"summary\":{\"zh\":\"@hosseeb \u00b7 Dragonfly \u7ba1\u7406\u5408\u4f19\u4eba\",\"en\":\"@hosseeb \u00b7 Managing Partner at Dragonfly\"},\"category\":{\"zh\":\"\u6295\u8d44\u4e0e\u7814\u7a76\",\"en\":\"Investing and research\"},\"tags\":[{\"zh\":\"\u533a\u5757\u94fe\",\"en\":\"Blockchain\"},{\"zh\":\"\u521b\u4e1a\",\"en\":\"Startups\"},{\"zh\":\"\u7814\u7a76\",\"en\":\"Research\"}],\"ticker\":\"\"}," +
        "{\"id\":\"tushar-jain\",\"kind\":\"profile\",\"title\":{\"zh\":\"Tushar Jain\",\"en\":\"Tushar Jain\"},\"summary\":{\"zh\":\"@TusharJain_ \u00b7 Multicoin \u8054\u5408\u521b\u59cb\u4eba\",\"en\":\"@TusharJain_ \u00b7 Multicoin Co-Founder\"},\"category\":{\"zh\":\"\u6295\u8d44\u4e0e\u7814\u7a76\",\"en\":\"Investing and research\"},\"tags\":[{\"zh\":\"DeFi\",\"en\":\"DeFi\"},{\"zh\":\"\u4ee3\u5e01\u7ecf\u6d4e\",\"en\":\"Token economics\"},{\"zh\":\"\u5e02\u573a\",\"en\":\"Markets\"}],\"ticker\":\"\"}," +
        "{\"id\":\"shayon-sengupta\",\"kind\":\"profile\",\"title\":{\"zh\":\"Shayon Sengupta\",\"en\":\"Shayon Sengupta\"},\"summary\":{\"zh\":\"@shayonsengupta \u00b7 Multicoin \u666e\u901a\u5408\u4f19\u4eba\",\"en\":\"@shayonsengupta \u00b7 General Partner at Multicoin\"},\"category\":{\"zh\":\"\u6295\u8d44\u4e0e\u7814\u7a76\",\"en\":\"Investing and research\"},\"tags\":[{\"zh\":\"\u94fe\u4e0a\u91d1\u878d\",\"en\":\"Onchain finance\"},{\"zh\":\"\u8ba1\u7b97\u5e02\u573a\",\"en\":\"Compute markets\"},{\"zh\":\"\u5e94\u7528\",\"en\":\"Applications\"}],\"ticker\":\"\"}," +
        "{\"id\":\"matt-huang\",\"kind\":\"profile\",\"title\":{\"zh\":\"Matt Huang\",\"en\":\"Matt Huang\"},\"summary\":{\"zh\":\"@matthuang \u00b7 Paradigm \u8054\u5408\u521b\u59cb\u4eba\",\"en\":\"@matthuang \u00b7 Paradigm Co-Founder\"},\"category\":{\"zh\":\"\u6295\u8d44\u4e0e\u5efa\u8bbe\",\"en\":\"Investing and building\"},\"tags\":[{\"zh\":\"Paradigm\",\"en\":\"Paradigm\"},{\"zh\":\"\u652f\u4ed8\",\"en\":\"Payments\"},{\"zh\":\"\u7814\u7a76\",\"en\":\"Research\"}],\"ticker\":\"\"}," +
        "{\"id\":\"dan-robinson\",\"kind\":\"profile\",\"title\":{\"zh\":\"Dan Robinson\",\"en\":\"Dan Robinson\"},\"summary\":{\"zh\":\"@danrobinson \u00b7 Paradigm \u7814\u7a76\u5408\u4f19\u4eba\",\"en\":\"@danrobinson \u00b7 Research-focused Partner at Paradigm\"},\"category\":{\"zh\":\"\u534f\u8bae\u7814\u7a76\",\"en\":\"Protocol research\"},\"tags\":[{\"zh\":\"\u534f\u8bae\",\"en\":\"Protocols\"},{\"zh\":\"\u673a\u5236\u8bbe\u8ba1\",\"en\":\"Mechanism design\"},{\"zh\":\"\u7814\u7a76\",\"en\":\"Research\"}],\"ticker\":\"\"}," +
        "{\"id\":\"vitalik-buterin\",\"kind\":\"profile\",\"title\":{\"zh\":\"Vitalik Buterin\",\"en\":\"Vitalik Buterin\"},\"summary\":{\"zh\":\"@VitalikButerin \u00b7 Ethereum \u8054\u5408\u521b\u59cb\u4eba\",\"en\":\"@VitalikButerin \u00b7 Ethereum Co-Founder\"},\"category\":{\"zh\":\"\u534f\u8bae\u7814\u7a76\",\"en\":\"Protocol research\"},\"tags\":[{\"zh\":\"Ethereum\",\"en\":\"Ethereum\"},{\"zh\":\"\u5bc6\u7801\u5b66\",\"en\":\"Cryptography\"},{\"zh\":\"\u533a\u5757\u94fe\",\"en\":\"Blockchain\"}],\"ticker\":\"\"}," +
        "{\"id\":\"cz\",\"kind\":\"profile\",\"title\":{\"zh\":\"CZ\uff08\u8d75\u957f\u9e4f\uff09\",\"en\":\"CZ (Changpeng Zhao)\"},\"summary\":{\"zh\":\"@cz_binance \u00b7 Binance \u8054\u5408\u521b\u59cb\u4eba\u3001\u524d CEO\",\"en\":\"@cz_binance \u00b7 Binance Co-Founder and former CEO\"},\"category\":{\"zh\":\"\u521b\u4e1a\u8005\",\"en\":\"Entrepreneur\"},\"tags\":[{\"zh\":\"Binance\",\"en\":\"Binance\"},{\"zh\":\"\u884c\u4e1a\u89c2\u70b9\",\"en\":\"Industry views\"},{\"zh\":\"\u521b\u4e1a\",\"en\":\"Startups\"}],\"ticker\":\"\"}," +
        "{\"id\":\"brian-armstrong\",\"kind\":\"profile\",\"title\":{\"zh\":\"Brian Armstrong\",\"en\":\"Brian Armstrong\"},\"summary\":{\"zh\":\"@brian_armstrong \u00b7 Coinbase \u8054\u5408\u521b\u59cb\u4eba\u4e0e CEO\",\"en\":\"@brian_armstrong \u00b7 Coinbase Co-Founder and CEO\"},\"category\":{\"zh\":\"\u521b\u4e1a\u8005\",\"en\":\"Entrepreneur\"},\"tags\":[{\"zh\":\"Coinbase\",\"en\":\"Coinbase\"},{\"zh\":\"\u884c\u4e1a\u89c2\u70b9\",\"en\":\"Industry views\"},{\"zh\":\"\u516c\u53f8\u52a8\u6001\",\"en\":\"Company updates\"}],\"ticker\":\"\"}," +
        "{\"id\":\"grayscale-gdlc\",\"kind\":\"fund\",\"title\":{\"zh\":\"Grayscale CoinDesk Crypto 5 ETF\",\"en\":\"Grayscale CoinDesk Crypto 5 ETF\"},\"summary\":{\"zh\":\"GDLC \u00b7 \u591a\u8d44\u4ea7\u4ea7\u54c1\uff0c\u5386\u53f2\u540d\u79f0 Digital Large Cap Fund\",\"en\":\"GDLC \u00b7 Multi-asset product, historically Digital Large Cap Fund\"},\"category\":{\"zh\":\"\u591a\u8d44\u4ea7\u4ea7\u54c1\",\"en\":\"Multi-asset product\"},\"tags\":[{\"zh\":\"GDLC\",\"en\":\"GDLC\"},{\"zh\":\"\u591a\u8d44\u4ea7\",\"en\":\"Multi-asset\"},{\"zh\":\"Digital Large Cap\",\"en\":\"Digital Large Cap\"}],\"ticker\":\"GDLC\"}," +
        "{\"id\":\"coinbase-ventures\",\"kind\":\"institution\",\"title\":{\"zh\":\"Coinbase Ventures\",\"en\":\"Coinbase Ventures\"},\"summary\":{\"zh\":\"\u652f\u6301\u65e9\u671f crypto \u4e0e Web3 \u521b\u4e1a\u56e2\u961f\",\"en\":\"Backing early-stage crypto and Web3 founders\"},\"category\":{\"zh\":\"\u98ce\u9669\u6295\u8d44\",\"en\":\"Venture capital\"},\"tags\":[{\"zh\":\"\u65e9\u671f\u56e2\u961f\",\"en\":\"Early stage\"},{\"zh\":\"Web3\",\"en\":\"Web3\"},{\"zh\":\"\u57fa\u7840\u8bbe\u65bd\",\"en\":\"Infrastructure\"}],\"ticker\":\"\"}]";
    static final String[] SCOPES = new String[]{"all", "market", "plaza", "discover"};
    static final String[] SHORTCUTS = new String[]{
        "assets","deposit","visa","notices","messages","publish","orders"};
    static final String[][] HOT = new String[][]{
        {"BTC","BTC"},{"\u6280\u672f\u5f00\u53d1","Development"},
        {"\u5b89\u5168\u5ba1\u8ba1","Security audits"},{"\u786c\u4ef6\u7b97\u529b","Mining hardware"},
        {"\u94b1\u5305\u4e0e\u652f\u4ed8","Wallets & payments"},{"\u4f01\u4e1a\u670d\u52a1","Business services"},
        {"\u54c1\u724c\u793e\u533a","Marketing & community"}
    };

    static boolean validScope(String value)
    {
        return value != null && value.matches("all|market|plaza|discover");
    }

    static boolean validFocus(String value)
    {
        return value != null && value.matches(
            "|back|query|submit|clear|retry|scope:(?:all|market|plaza|discover)"
            + "|hot:[0-6]|result:[0-9a-f]{16}|favorite:post-[0-9]{13}"
            + "|shortcut:(?:assets|deposit|visa|notices|messages|publish|orders)");
    }

    static boolean validId(String kind, String id)
    {
        if (kind == null || id == null || id.indexOf('\u0000') >= 0) return false;
        final String pattern;
        switch (kind) {
        case "product": case "demand": pattern = "post-[0-9]{13}"; break;
        case "shop": pattern = "SHP-[A-F0-9]{18}"; break;
        case "coin": pattern = "binance:[\\p{L}\\p{N}]{1,60}USDT"; break;
        case "exchange": pattern = "coingecko:[a-z0-9][a-z0-9_-]{0,99}"; break;
        case "institution": case "profile": case "fund":
            pattern = "directory:[a-z0-9][a-z0-9-]{0,99}"; break;
        case "treasury":
            final String prefix = "coingecko:treasury:";
            return id.startsWith(prefix) && id.length() > prefix.length()
                && id.length() <= prefix.length() + 64;
        case "news":
            return id.length() <= 2048 && (id.matches("binance-api:[0-9]{4}-[0-9]{2}-[0-9]{2}")
                || id.matches("(?:ethereum|bitcoin):https://[^\\s]+"));
        default: return false;
        }
        return id.matches(pattern);
    }

    static String normalize(String value)
    {
        final String normal = Normalizer.normalize(value == null ? "" : value, Normalizer.Form.NFKC);
        return NativeContactRules.trim(normal).toLowerCase(Locale.ROOT);
    }

    static boolean matches(String text, String query)
    {
        final String haystack = normalize(text);
        final String needle = normalize(query);
        if (haystack.contains(needle)) return true;
        for (String word : needle.split("[\\s\\p{Z}\\u0085]+")) if (!haystack.contains(word)) return false;
        return true;
    }

    static String key(String kind, String id)
    {
        try {
            final byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest((kind + "|" + id).getBytes(StandardCharsets.UTF_8));
            final StringBuilder out = new StringBuilder();
            for (int index = 0; index < 8; ++index) out.append(String.format(Locale.ROOT, "%02x", digest[index] & 255));
            return out.toString();
        } catch (NoSuchAlgorithmException error) { throw new IllegalStateException(error); }
    }

    static List<Row> listings(JSONObject response, String group, boolean chinese) throws JSONException
    {
        if (!Boolean.TRUE.equals(response.opt("ok"))) throw new JSONException("Invalid listing response");
        final JSONArray posts = response.getJSONArray("posts");
        if (posts.length() > 16) throw new JSONException("Too many listing results");
        final List<Row> rows = new ArrayList<>();
        final Set<String> ids = new HashSet<>();
        for (int index = 0; index < posts.length(); ++index) {
            final JSONObject item = posts.getJSONObject(index);
            final String id = text(item, "id", 18);
            final NativeResourceDetail.Post post = new NativeResourceDetail.Post(item, id);
            if (!ids.add(id)) throw new JSONException("Duplicate result");
            final String kind = post.demand ? (chinese ? "\u516c\u5f00\u9700\u6c42" : "Public request")
                : post.standard
                    ? (post.template != null ? (chinese ? "\u81ea\u52a9\u76f4\u8d2d" : "Self-service")
                        : (chinese ? "\u6807\u51c6\u76f4\u8d2d" : "Standard order"))
                    : (chinese ? "\u6309\u9700\u6c42\u62a5\u4ef7" : "On request");
            final String category = item.getJSONArray("category").getString(chinese ? 0 : 1);
            final String location = optional(item, "location", 20);
            final String detail = kind + (category.isEmpty() ? "" : " \u00b7 " + category)
                + (location.isEmpty() ? "" : " \u00b7 " + location);
            final String price;
            if (!post.demand && !post.price.isEmpty()) {
                String unit = post.unit;
                if (!chinese) {
                    if (unit.equals("/ \u6708")) unit = "/ month";
                    else if (unit.equals("/ \u5e74")) unit = "/ year";
                    else if (unit.equals("/ \u9879\u76ee")) unit = "/ project";
                    else if (unit.equals("/ \u4ef6")) unit = "/ item";
                    else if (unit.equals("\u6309\u91cf\u62a5\u4ef7")) unit = "By volume";
                    else unit = "";
                }
                price = (post.standard ? "" : (chinese ? "\u53c2\u8003\u4ef7 " : "Reference price "))
                    + post.price + " USD" + (unit.isEmpty() ? "" : " " + unit);
            }
            else price = "";
            rows.add(new Row(group, post.demand ? "demand" : "product", id,
                post.primaryTitle(chinese), detail, price, "", ""));
        }
        return rows;
    }

    static List<Row> shops(JSONObject response, boolean chinese) throws JSONException
    {
        if (!Boolean.TRUE.equals(response.opt("ok"))) throw new JSONException("Invalid shop response");
        final JSONArray shops = response.getJSONArray("shops");
        if (shops.length() > 12) throw new JSONException("Too many shops");
        final List<Row> rows = new ArrayList<>();
        final Set<String> ids = new HashSet<>();
        for (int index = 0; index < shops.length(); ++index) {
            final JSONObject item = shops.getJSONObject(index);
            final String id = text(item, "id", 22);
            final NativeShopData.Shop shop = new NativeShopData.Shop(
                new JSONObject().put("ok", true).put("shop", item), id
            );
            if (!ids.add(id)) throw new JSONException("Duplicate shop");
            final String[] zh = {"\u6280\u672f\u5f00\u53d1","\u786c\u4ef6\u7b97\u529b","\u4f01\u4e1a\u670d\u52a1",
                "\u54c1\u724c\u793e\u533a","\u6e20\u9053\u673a\u6784","\u652f\u4ed8\u65b9\u6848",
                "\u5b89\u5168\u57fa\u5efa","\u4eba\u624d\u987e\u95ee"};
            final String[] en = {"Development","Hardware","Business services","Marketing & community",
                "Partnerships","Payments","Security & infrastructure","Talent & advice"};
            String category = "";
            for (int categoryIndex = 0; categoryIndex < NativeShopOwnerData.CATEGORY_IDS.length; ++categoryIndex)
                if (NativeShopOwnerData.CATEGORY_IDS[categoryIndex].equals(shop.info.categoryId))
                    category = chinese ? zh[categoryIndex] : en[categoryIndex];
            rows.add(new Row("plaza", "shop", id, shop.shown("name", chinese ? "zh" : "en").value,
                (chinese ? "\u670d\u52a1\u5546\u5e97\u94fa" : "Provider shop")
                    + (category.isEmpty() ? "" : " \u00b7 " + category), "", "", ""));
        }
        return rows;
    }

    static List<Row> directory(JSONObject live, boolean chinese) throws JSONException
    {
        final NativeDiscoveryData.Content content = live == null
            ? null : NativeDiscoveryData.Content.parse(live);
        final Map<String, JSONObject> published = new HashMap<>();
        if (live != null) {
            final JSONArray liveItems = live.getJSONArray("items");
            for (int index = 0; index < liveItems.length(); ++index) {
                final JSONObject item = liveItems.getJSONObject(index);
                if (!"published".equals(item.optString("status"))) continue;
                published.put(item.getString("kind") + "|" + item.getString("id"), item);
            }
        }
        final JSONArray items = new JSONArray(DIRECTORY);
        final List<Row> rows = new ArrayList<>();
        final String language = chinese ? "zh" : "en";
        for (int index = 0; index < items.length(); ++index) {
            final JSONObject item = items.getJSONObject(index);
            final String kind = item.getString("kind");
            final String id = "directory:" + item.getString("id");
            final JSONObject override = published.get(kind + "|" + id);
            if (!kind.equals("fund") && (content == null
                || content.withdrawn.contains((kind.equals("profile") ? "person" : kind) + "|" + id))) continue;
            final JSONObject title = override == null ? item.getJSONObject("title") : override.getJSONObject("title");
            final JSONObject summary = override == null ? item.getJSONObject("summary") : override.getJSONObject("summary");
            final JSONObject category = override == null ? item.getJSONObject("category") : override.getJSONObject("category");
            final String ticker = item.optString("ticker", "");
            rows.add(new Row("discover", kind, id,
                (ticker.isEmpty() ? "" : ticker + " \u00b7 ") + title.getString(language),
                category.getString(language), "",
                ticker + " " + title.getString("zh") + " " + title.getString("en") + " "
                    + summary.getString("zh") + " " + summary.getString("en") + " "
                    + category.getString("zh") + " " + category.getString("en") + " " + item.getJSONArray("tags").toString(),
                override != null && override.isNull("logoId") ? "" : id));
        }
        return rows;
    }

    static Row overlay(Row directory, JSONObject content, boolean chinese) throws JSONException
    {
        if (content == null || !directory.kind.matches("coin|exchange")) return directory;
        final JSONArray items = content.getJSONArray("items");
        final String language = chinese ? "zh" : "en";
        for (int index = 0; index < items.length(); ++index) {
            final JSONObject item = items.getJSONObject(index);
            if (!directory.id.equals(item.optString("id"))
                    || !directory.kind.equals(item.optString("kind"))
                    || !"published".equals(item.optString("status"))) continue;
            final NativeDiscoveryData.Released released = new NativeDiscoveryData.Released(item);
            final JSONObject category = item.getJSONObject("category");
            return new Row(directory.group, directory.kind, directory.id,
                released.title[chinese ? 0 : 1],
                directory.detail + " \u00b7 " + category.getString(language),
                directory.price,
                directory.terms + " " + item.getJSONObject("title") + " "
                    + item.getJSONObject("summary") + " " + category, released.logo);
        }
        return directory;
    }

    static final class Row
    {
        final String group;
        final String kind;
        final String id;
        final String title;
        final String detail;
        final String price;
        final String terms;
        final String logo;
        final String focus;

        Row(String group, String kind, String id, String title, String detail,
            String price, String terms, String logo) throws JSONException
        {
            if (!validId(kind, id) || title.trim().isEmpty() || title.length() > 500
                    || detail.length() > 2200 || price.length() > 100)
                throw new JSONException("Invalid search row");
            this.group = group;
            this.kind = kind;
            this.id = id;
            this.title = title;
            this.detail = detail;
            this.price = price;
            this.terms = terms;
            this.logo = logo;
            this.focus = "result:" + key(kind, id);
        }

        boolean matches(String query)
        {
            return NativeSearchData.matches(title + " " + detail + " " + terms, query);
        }
    }

    static final class Feed
    {
        final List<Row> rows;
        final boolean partial;

        Feed(List<Row> rows, boolean partial)
        {
            this.rows = Collections.unmodifiableList(rows);
            this.partial = partial;
        }

        static Feed parse(JSONObject payload, String module, boolean chinese) throws JSONException
        {
            final String status = text(payload, "status", 20);
            if (!status.matches("live|stale|unavailable|auth_required"))
                throw new JSONException("Invalid search feed");
            final JSONArray items = payload.getJSONArray("items");
            if (items.length() > 2000) throw new JSONException("Too many search items");
            final List<Row> rows = new ArrayList<>();
            final Set<String> ids = new HashSet<>();
            if (!status.matches("live|stale")) return new Feed(rows, true);
            for (int index = 0; index < items.length(); ++index) {
                final JSONObject item = items.getJSONObject(index);
                final String id = text(item, "id", 2048);
                final String kind = module.equals("markets") ? "coin"
                    : module.equals("exchanges") ? "exchange"
                    : module.equals("institutions") ? "treasury" : "news";
                if (!validId(kind, id)) continue;
                final String title = optional(item, module.equals("news") ? "title" : "name", 500);
                final String symbol = optional(item, "symbol", 64);
                final String pair = optional(item, "pair", 80);
                final String display = title.isEmpty() ? symbol : title;
                if (display.isEmpty() || !ids.add(id)) continue;
                final String cleaned = kind.equals("news")
                    ? display.replaceAll("\\[([^\\]]+)\\]\\([^)]+\\)", "$1")
                        .replaceAll("`([^`]+)`", "$1")
                    : display;
                final String detail = kind.equals("coin") ? (pair.isEmpty() ? symbol : pair)
                    : kind.equals("exchange") ? (chinese ? "\u4ea4\u6613\u6240" : "Exchange")
                    : kind.equals("treasury") ? (chinese ? "\u673a\u6784" : "Institution")
                    : (chinese ? "\u5b98\u65b9\u52a8\u6001" : "Official update");
                final String name = symbol.equals("BTC") ? "\u6bd4\u7279\u5e01"
                    : symbol.equals("ETH") ? "\u4ee5\u592a\u574a"
                    : symbol.equals("BNB") ? "\u5e01\u5b89\u5e01"
                    : symbol.equals("SOL") ? "\u7d22\u62c9\u7eb3"
                    : symbol.equals("USDT") ? "\u6cf0\u8fbe\u5e01"
                    : symbol.equals("DOGE") ? "\u72d7\u72d7\u5e01" : "";
                rows.add(new Row("discover", kind, id, cleaned, detail, "",
                    cleaned + " " + symbol + " " + pair + " "
                        + optional(item, "source", 100) + " " + name,
                    kind.equals("news") ? "" : id));
            }
            return new Feed(rows, !status.equals("live") || Boolean.TRUE.equals(payload.opt("partial")));
        }
    }

    static final class State
    {
        final String account;
        final String session;
        final double scroll;
        final String focus;
        final String query;
        final String scope;

        State(String account, String session, double scroll, String focus, String query, String scope)
        {
            this.account = account;
            this.session = session;
            this.scroll = scroll;
            this.focus = focus;
            this.query = query;
            this.scope = scope;
        }

        static State parse(JSONObject value) throws JSONException
        {
            if (value == null || value.length() != 6) throw new JSONException("Invalid search state");
            final String account = text(value, "accountId", 64);
            final String session = text(value, "sessionId", 22);
            final String scroll = text(value, "scroll", 20);
            final String focus = text(value, "focus", 80);
            final String query = text(value, "query", 200);
            final String scope = text(value, "scope", 10);
            if (!account.isEmpty() || !session.isEmpty())
                if (!account.matches("[A-Za-z0-9_-]{3,64}") || !session.matches("SES-[A-F0-9]{18}"))
                    throw new JSONException("Invalid search identity");
            if (!scroll.matches("(?:0|[1-9][0-9]{0,7})(?:\\.[0-9]{1,4})?")
                    || Double.parseDouble(scroll) > 10_000_000
                    || !validFocus(focus) || !validScope(scope))
                throw new JSONException("Invalid search restoration");
            return new State(account, session, Double.parseDouble(scroll), focus, query, scope);
        }

        boolean matches(NativeContactScreen.Identity identity)
        {
            return identity != null && account.equals(identity.account)
                && session.equals(identity.session);
        }
    }

    static String text(JSONObject value, String name, int max) throws JSONException
    {
        final Object raw = value.get(name);
        if (!(raw instanceof String) || ((String) raw).length() > max
                || ((String) raw).indexOf('\u0000') >= 0)
            throw new JSONException("Invalid " + name);
        return (String) raw;
    }

    static String optional(JSONObject value, String name, int max) throws JSONException
    {
        return value.isNull(name) ? "" : text(value, name, max);
    }
}
