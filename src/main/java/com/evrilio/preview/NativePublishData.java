package com.evrilio.preview;

import android.graphics.BitmapFactory;
import android.util.Base64;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativePublishData {
    static final String CATEGORIES = "dev|source|data|oracle|ai|miner|hashrate|node|power|goods|compliance|legal|tax|transfer|brand|growth|content|media|listing|institution|rebate|liquidity|custody|payment|audit|infra|security|talent|mice|ground|interpret|event";
    static final String STATUSES = "draft|pending|live|returned|off|withdrawn";
    static final String[] UNITS = {"", "/ 月", "/ 年", "/ 项目", "/ 件", "按量报价"};

    static final class State {
        final String account;
        final String session;
        final double scroll;
        final String focus;

        State(String account, String session, double scroll, String focus) {
            this.account = account; this.session = session; this.scroll = scroll; this.focus = focus;
        }

        static State parse(JSONObject data) throws JSONException {
            if (data.length() != 4) throw new JSONException("Invalid publication state");
            String account = text(data, "accountId", 64), session = text(data, "sessionId", 22);
            String scrollText = text(data, "scroll", 20), focus = text(data, "focus", 160);
            boolean empty = account.isEmpty() && session.isEmpty();
            boolean valid = (empty || account.matches("[A-Za-z0-9_-]{3,64}") && session.matches("SES-[A-F0-9]{18}"))
                    && scrollText.matches("(?:0|[1-9][0-9]{0,7})(?:\\.[0-9]{1,4})?") && Double.parseDouble(scrollText) <= 10_000_000
                    && validFocus(focus);
            if (!valid) throw new JSONException("Invalid publication restoration");
            return new State(account, session, Double.parseDouble(scrollText), focus);
        }

        boolean matches(NativeContactScreen.Identity identity) {
            return identity != null && account.equals(identity.account) && session.equals(identity.session);
        }
    }

    static final class Limits {
        final int count, total;
        final Map<String, Integer> bytes = new LinkedHashMap<>();

        Limits(JSONObject data) throws JSONException {
            response(data);
            JSONObject limits = data.getJSONObject("limits");
            long count = integer(limits.get("maxCount"), true);
            long total = integer(limits.get("maxTotalBytes"), true);
            if (count > 9 || total > 24L * 1024 * 1024) throw new JSONException("Unsafe media limits");
            this.count = (int) count;
            this.total = (int) total;
            JSONObject byMime = limits.getJSONObject("maxBytesByMime");
            for (String mime : new String[]{"image/jpeg", "image/png", "video/mp4"}) {
                long size = integer(byMime.get(mime), true);
                long maximum = mime.equals("video/mp4") ? 12L * 1024 * 1024 : 2L * 1024 * 1024;
                if (size > maximum) throw new JSONException("Unsafe media limit");
                bytes.put(mime, (int) size);
            }
            if (byMime.length() != 3) throw new JSONException("Unsafe media limits");
        }
    }

    static final class Asset {
        final String id, mime, type, url;
        final int size;

        Asset(JSONObject value, String routePrefix) throws JSONException {
            id = text(value, "id", 28); mime = text(value, "mime", 12); type = text(value, "type", 5);
            long size = integer(value.get("size"), true);
            long maximum = mime.equals("video/mp4") ? 12L * 1024 * 1024 : 2L * 1024 * 1024;
            if (!id.matches("MED-[A-F0-9]{24}") || !mime.matches("image/jpeg|image/png|video/mp4")
                    || !type.equals(mime.equals("video/mp4") ? "video" : "image") || size > maximum) {
                throw new JSONException("Invalid media");
            }
            this.size = (int) size;
            url = value.has("url") ? text(value, "url", 160) : "/api/ops/plaza/media/" + id;
            if (routePrefix != null && !url.equals(routePrefix + id) || routePrefix == null && !url.equals("/api/ops/plaza/media/" + id)) {
                throw new JSONException("Invalid private media path");
            }
        }
    }

    static final class Post {
        final String id, kind, status, title, description, categoryId, country, location, min, max, price, unit,
                orderMode, shop, cover, reason;
        final long revision, version;
        final boolean locked;
        final NativeOrdersData.Template template;
        final List<Asset> media;

        Post(JSONObject value) throws JSONException {
            id = text(value, "id", 18); kind = text(value, "kind", 7); status = text(value, "status", 10);
            revision = integer(value.get("revision"), true); version = integer(value.get("version"), true);
            title = text(value, "title", 40); description = text(value, "description", 500);
            categoryId = text(value, "categoryId", 40); country = text(value, "country", 8); location = text(value, "location", 20);
            min = money(value, "min"); max = money(value, "max"); price = money(value, "price");
            unit = text(value, "unit", 20); orderMode = kind.equals("product") ? text(value, "orderMode", 10) : "quote";
            shop = optional(value, "shopId", 22); cover = optional(value, "cover", 90_000);
            Object lock = value.get("moderationLocked"); if (!(lock instanceof Boolean)) throw new JSONException("Invalid moderation state");
            locked = (Boolean) lock;
            String directReason = optional(value, "moderationReason", 500);
            JSONObject latestReview = value.optJSONObject("review");
            reason = directReason.isEmpty() && latestReview != null ? optional(latestReview, "reason", 500) : directReason;
            if (!id.matches("post-[0-9]{13}") || !kind.matches("demand|product") || !status.matches(STATUSES)
                    || !(categoryId.isEmpty() || categoryId.matches(CATEGORIES)) || !(country.isEmpty() || country.matches("[A-Z0-9-]{1,8}"))
                    || !unit.matches("|/ 月|/ 年|/ 项目|/ 件|按量报价") || !orderMode.matches("quote|standard")
                    || !(shop.isEmpty() || shop.matches("SHP-[A-F0-9]{18}") && kind.equals("product"))
                    || !"USD".equals(text(value, "currency", 3))) {
                throw new JSONException("Invalid private publication");
            }
            if (!cover.isEmpty()) coverBytes(cover);
            JSONObject template = value.isNull("selfService") ? null : value.getJSONObject("selfService");
            this.template = template == null ? null : new NativeOrdersData.Template(template);
            if (this.template != null && (shop.isEmpty() || !orderMode.equals("standard"))) throw new JSONException("Invalid template association");
            JSONArray rawMedia = value.getJSONArray("media");
            if (rawMedia.length() > 9) throw new JSONException("Invalid media count");
            List<Asset> assets = new ArrayList<>(); Set<String> assetIds = new HashSet<>(); long total = cover.isEmpty() ? 0 : coverBytes(cover);
            for (int index = 0; index < rawMedia.length(); index++) {
                Asset asset = new Asset(rawMedia.getJSONObject(index), "/api/ops/plaza/posts/" + id + "/media/" + revision + "/");
                if (!assetIds.add(asset.id)) throw new JSONException("Duplicate media");
                assets.add(asset); total += asset.size;
            }
            // A legacy cover counts as one media item.
            if (assets.size() + (cover.isEmpty() ? 0 : 1) > 9 || total > 24L * 1024 * 1024) throw new JSONException("Media limit exceeded");
            media = Collections.unmodifiableList(assets);
        }

        boolean editable() { return !status.equals("pending"); }

        boolean allows(String action) {
            if (action.equals("withdraw")) return status.equals("pending");
            if (action.equals("delist")) return status.equals("live");
            return action.equals("relist") && status.equals("off") && !locked;
        }

        static Post parse(JSONObject data, String expectedId) throws JSONException {
            response(data);
            Post post = new Post(data.getJSONObject("post"));
            if (expectedId != null && !post.id.equals(expectedId)) throw new JSONException("Wrong publication");
            return post;
        }
    }

    static final class Page {
        final List<Post> posts;
        final String next;

        Page(JSONObject data) throws JSONException {
            response(data);
            JSONArray rawPosts = data.getJSONArray("posts");
            if (rawPosts.length() > 200) throw new JSONException("Too many posts");
            next = data.isNull("nextBefore") ? null : text(data, "nextBefore", 18);
            if (next != null && !next.matches("post-[0-9]{13}")) throw new JSONException("Invalid publication cursor");
            List<Post> parsed = new ArrayList<>(); Set<String> ids = new HashSet<>();
            for (int index = 0; index < rawPosts.length(); index++) {
                Post post = new Post(rawPosts.getJSONObject(index));
                if (!ids.add(post.id)) throw new JSONException("Duplicate publication");
                parsed.add(post);
            }
            posts = Collections.unmodifiableList(parsed);
        }
    }

    static final class Issue {
        final int step; final String key, message;
        Issue(int step, String key, String message) { this.step = step; this.key = key; this.message = message; }
    }

    static List<Issue> issues(String kind, String title, String description, String categoryId, String country,
                              String min, String max, String price, String unit, String orderMode, boolean required,
                              int field, boolean anyMedia) {
        List<Issue> result = new ArrayList<>();
        boolean product = kind.equals("product"), standard = product && orderMode.equals("standard");
        if (required) {
            if (title.trim().isEmpty()) result.add(new Issue(1, "title", "title"));
            if (categoryId.isEmpty()) result.add(new Issue(1, "category", "category"));
            if (product && country.isEmpty()) result.add(new Issue(1, "country", "country"));
            if (standard && description.trim().isEmpty()) result.add(new Issue(1, "description", "description"));
        }
        if (!product) {
            if (!amount(min)) result.add(new Issue(2, "min", "amount"));
            if (!amount(max)) result.add(new Issue(2, "max", "amount"));
            else if (amount(min) && !min.trim().isEmpty() && !max.trim().isEmpty() && Double.parseDouble(min.trim()) > Double.parseDouble(max.trim())) result.add(new Issue(2, "max", "budget"));
            if (required && country.isEmpty()) result.add(new Issue(2, "country", "country"));
        }
        if (!amount(price)) result.add(new Issue(2, "price", "amount"));
        else if (product && !price.trim().isEmpty() && Double.parseDouble(price.trim()) <= 0) result.add(new Issue(2, "price", "price"));
        else if (required && standard && !price.trim().matches("[0-9]{1,9}(?:\\.[0-9]{1,2})?")) result.add(new Issue(2, "price", "standard-price"));
        if (product) {
            if (!amount(min)) result.add(new Issue(2, "min", "amount"));
            if (!amount(max)) result.add(new Issue(2, "max", "amount"));
            if (required && standard && !unit.matches("/ 月|/ 年|/ 项目|/ 件")) result.add(new Issue(2, "unit", "unit"));
        }
        if (!anyMedia) result.add(new Issue(2, "add-media", "media"));
        if (field != 0) for (int index = result.size() - 1; index >= 0; index--) if (result.get(index).step != field) result.remove(index);
        return result;
    }

    static boolean validFocus(String value) {
        return value != null && value.matches("|back|retry|sign-in|choose-kind|next|previous|title|description|category|country|location|min|max|price|unit|order-mode|template|save|submit|receiving|add-media|filter|type|more|publish|mine|resource|filter:(?:all|draft|pending|live|returned|off|withdrawn)|type:(?:all|demand|product)|(?:post|edit|withdraw|delist|relist):post-[0-9]{13}|media:(?:MED-[A-F0-9]{24}|local-[a-f0-9]{32}|legacy):(?:retry|delete|up|down|view)");
    }

    private static boolean amount(String value) {
        String text = value.trim();
        if (text.isEmpty()) return true;
        try { return text.matches("(?:[0-9]+(?:\\.[0-9]*)?|\\.[0-9]+)(?:[eE][+-]?[0-9]+)?") && Double.isFinite(Double.parseDouble(text)); }
        catch (NumberFormatException ignored) { return false; }
    }

    static Map<String, String[]> categories(JSONObject data) throws JSONException {
        response(data); JSONArray groups = data.getJSONArray("categories"); Map<String, String[]> ids = new LinkedHashMap<>();
        for (int index = 0; index < groups.length(); index++) {
            JSONArray children = groups.getJSONObject(index).getJSONArray("children");
            for (int child = 0; child < children.length(); child++) {
                JSONObject category = children.getJSONObject(child); String id = text(category, "id", 40);
                JSONArray titles = category.getJSONArray("title");
                if (!id.matches(CATEGORIES) || titles.length() != 2 || ids.containsKey(id)) throw new JSONException("Invalid category registry");
                ids.put(id, new String[]{titles.getString(0), titles.getString(1)});
            }
        }
        if (ids.size() != 32) throw new JSONException("Incomplete categories");
        return ids;
    }

    static int coverBytes(String value) throws JSONException {
        try {
            if (!value.matches("data:image/(?:jpeg|png);base64,[A-Za-z0-9+/]+={0,2}")) throw new IllegalArgumentException();
            byte[] bytes = Base64.decode(value.substring(value.indexOf(',') + 1), Base64.DEFAULT);
            BitmapFactory.Options options = new BitmapFactory.Options(); options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            if (bytes.length > 64 * 1024 || options.outWidth < 1 || options.outHeight < 1 || options.outWidth > 512 || options.outHeight > 512) throw new IllegalArgumentException();
            return bytes.length;
        } catch (IllegalArgumentException error) { throw new JSONException("Invalid legacy cover"); }
    }

    static String priceSummary(String kind, String min, String max, String price, String unit, String mode, boolean zh) {
        min = min.trim(); max = max.trim(); price = price.trim();
        if (kind.equals("demand")) {
            if (!min.isEmpty() && !max.isEmpty()) return min + "–" + max + " USD";
            if (!min.isEmpty()) return zh ? min + " USD 起" : "From " + min + " USD";
            if (!max.isEmpty()) return zh ? max + " USD 以内" : "Up to " + max + " USD";
            return zh ? "面议" : "On request";
        }
        if (price.isEmpty()) return mode.equals("quote") ? (zh ? "按需求报价" : "On request") : (zh ? "未填写" : "Not provided");
        String displayUnit = unit;
        if (!zh) displayUnit = unit.equals("/ 月") ? "per month" : unit.equals("/ 年") ? "per year"
                : unit.equals("/ 项目") ? "per project" : unit.equals("/ 件") ? "per item"
                : unit.equals("按量报价") ? "By volume" : "";
        return price + " USD" + (displayUnit.isEmpty() ? "" : " " + displayUnit);
    }

    static String money(JSONObject value, String name) throws JSONException {
        String result = text(value, name, 24);
        if (!result.isEmpty()) {
            if (!result.matches("(?:[0-9]+(?:\\.[0-9]*)?|\\.[0-9]+)(?:[eE][+-]?[0-9]+)?")) throw new JSONException("Invalid money");
            try { if (!Double.isFinite(Double.parseDouble(result))) throw new NumberFormatException(); }
            catch (NumberFormatException error) { throw new JSONException("Invalid money"); }
        }
        return result;
    }

    static String text(JSONObject value, String name, int maximum) throws JSONException {
        Object item = value.get(name);
        if (!(item instanceof String) || ((String) item).length() > maximum || ((String) item).indexOf('\u0000') >= 0) throw new JSONException("Invalid " + name);
        return (String) item;
    }

    static String optional(JSONObject value, String name, int maximum) throws JSONException { return value.isNull(name) ? "" : text(value, name, maximum); }

    static long integer(Object value, boolean strict) throws JSONException { return NativeOrdersData.integer(value, strict); }
    static void response(JSONObject data) throws JSONException { if (!Boolean.TRUE.equals(data.opt("ok"))) throw new JSONException("Invalid response"); }
}
