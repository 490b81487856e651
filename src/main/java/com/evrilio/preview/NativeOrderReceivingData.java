package com.evrilio.preview;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Strict parsers for the seller's order payment details (instructions and a QR image). The editor
 * reads and saves them through /api/ops/order-receiving/self, uploads the QR image to
 * /api/ops/order-receiving/self/qr and reads it back from /api/ops/order-receiving/self/qr/{id};
 * an order detail carries the frozen copy under "receiving".
 *
 * No caller fixes the response keys, so they mirror the save request:
 * GET/PUT /api/ops/order-receiving/self answers
 * {"ok":true,"version":3,"profile":null|{"enabled":true,"sourceLanguage":"zh",
 * "instructions":{"zh":"…","en":""},"qr":{"id":"ORQ-…","mime":"image/png","size":12345}}}
 * (version 0 and a null profile before the first save); POST …/self/qr answers
 * {"ok":true,"asset":{"id":"ORQ-…","mime":"image/png","size":12345}}. An order's snapshot points at
 * the frozen profile with "receivingProfile":{"version":3,"qrAssetId":"ORQ-…"}, and the order
 * detail's "receiving" is {"version":3,"sourceLanguage":"zh","instructions":{"zh":"…","en":""},
 * "qr":{"id":"ORQ-…","mime":"image/png","size":12345,"url":"/api/ops/orders/{orderId}/receiving/qr"}}.
 */
final class NativeOrderReceivingData {
    /**
     * Only PNG and JPEG originals are accepted. A null MIME type, as BitmapFactory reports for an
     * unreadable image, is rejected.
     */
    static boolean mime(String value) { return "image/png".equals(value) || "image/jpeg".equals(value); }

    private static String text(JSONObject object, String key, int maximum) throws JSONException {
        Object raw = object.get(key); if (!(raw instanceof String)) throw new JSONException("Invalid " + key);
        // Length counts UTF-16 units. Any NUL character rejects the value even when it is within
        // the limit.
        String value = (String)raw; if (value.length() <= maximum && value.indexOf(0) < 0) return value;
        throw new JSONException("Invalid " + key);
    }

    private static long integer(Object raw, boolean positive) throws JSONException {
        if (!(raw instanceof Number)) throw new JSONException("Expected integer");
        Number number = (Number)raw; long value = number.longValue();
        // The upper bound is 2^53-1, the largest integer a double holds exactly. The double
        // comparison rejects fractions: 1.5 gives longValue 1 but doubleValue 1.5.
        if (value < (positive ? 1L : 0L) || value > 9_007_199_254_740_991L || number.doubleValue() != (double)value) throw new JSONException("Invalid integer");
        return value;
    }

    private static boolean bool(JSONObject object, String key) throws JSONException {
        Object raw = object.get(key); if (raw instanceof Boolean) return (Boolean)raw; throw new JSONException("Invalid flag");
    }

    static final class Asset {
        final String id, mime; final int size;
        /**
         * An uploaded QR original: exactly id, mime and size. The id goes into the path
         * /api/ops/order-receiving/self/qr/{id}, so only the fixed ORQ- form passes. The size is the
         * exact byte count, 1 to 2 MiB (2,097,152 bytes), the upload and download cap.
         */
        Asset(JSONObject object) throws JSONException { this(object, 3); }
        private Asset(JSONObject object, int keys) throws JSONException {
            if (object.length() != keys) throw new JSONException("Invalid receiving QR fields");
            id = text(object, "id", 22); mime = text(object, "mime", 10); long stored = integer(object.get("size"), true);
            if (!id.matches("ORQ-[A-F0-9]{18}") || !mime(mime) || stored > 2 * 1024 * 1024) throw new JSONException("Invalid receiving QR");
            size = (int)stored;
        }
    }

    static final class Copy {
        final String source, zh, en;
        /**
         * Reads "sourceLanguage" and "instructions" ({"zh", "en"} and nothing else) from the given
         * object. Each text is at most 1000 characters, as the editor allows, and already trimmed,
         * as the editor saves it. The text in the source language must not be empty; the other
         * may be.
         */
        Copy(JSONObject object) throws JSONException {
            source = text(object, "sourceLanguage", 2); JSONObject instructions = object.getJSONObject("instructions");
            if (!source.matches("zh|en") || instructions.length() != 2) throw new JSONException("Invalid receiving instructions");
            zh = text(instructions, "zh", 1000); en = text(instructions, "en", 1000);
            if (!zh.equals(NativeContactRules.trim(zh)) || !en.equals(NativeContactRules.trim(en)) || (source.equals("zh") ? zh : en).isEmpty()) throw new JSONException("Invalid receiving instructions");
        }
        /**
         * The text in the display language, or the original when that language was left empty.
         */
        String shown(boolean chinese) { String value = chinese ? zh : en; return value.isEmpty() ? (source.equals("zh") ? zh : en) : value; }
        /**
         * True when shown had to use the original because the display language has no text.
         */
        boolean fallback(boolean chinese) { return !source.equals(chinese ? "zh" : "en") && (chinese ? zh : en).isEmpty(); }
    }

    static final class Profile {
        final boolean enabled; final Copy copy; final Asset qr;
        /**
         * Exactly enabled, sourceLanguage, instructions and qr. A saved profile always has its QR,
         * because the editor refuses to save without one.
         */
        Profile(JSONObject object) throws JSONException {
            if (object.length() != 4) throw new JSONException("Invalid receiving profile fields");
            enabled = bool(object, "enabled"); copy = new Copy(object); qr = new Asset(object.getJSONObject("qr"));
        }
    }

    static final class Snapshot {
        final long version; final Profile profile;
        /**
         * The whole response of GET or PUT /api/ops/order-receiving/self. Only a JSON boolean true
         * passes as "ok". version is 0 or more (0 before the first save); a missing or null profile
         * means none has been saved yet.
         */
        Snapshot(JSONObject object) throws JSONException {
            if (!Boolean.TRUE.equals(object.opt("ok"))) throw new JSONException("Invalid receiving response");
            version = integer(object.get("version"), false);
            profile = object.isNull("profile") ? null : new Profile(object.getJSONObject("profile"));
        }
    }

    static final class Pointer {
        final long version; final String qr;
        /**
         * An order snapshot's "receivingProfile": the profile version and QR asset frozen when the
         * order was created, exactly these two keys.
         */
        Pointer(JSONObject object) throws JSONException {
            if (object.length() != 2) throw new JSONException("Invalid receiving pointer fields");
            version = integer(object.get("version"), true); qr = text(object, "qrAssetId", 22);
            if (!qr.matches("ORQ-[A-F0-9]{18}")) throw new JSONException("Invalid receiving pointer");
        }
    }

    static final class Order {
        final Copy copy; final String url, mime; final int size;
        /**
         * An order's frozen payment details: exactly version, sourceLanguage, instructions and qr,
         * where qr is an asset plus its url. The details must be the ones the order's snapshot
         * points at (same version and QR asset), so an order without a pointer cannot carry them.
         * The url must be the QR path bound to this order, which the section appends to the origin.
         */
        Order(JSONObject object, String orderId, Pointer pointer) throws JSONException {
            if (object.length() != 4) throw new JSONException("Invalid order receiving fields");
            long version = integer(object.get("version"), true); copy = new Copy(object);
            JSONObject qr = object.getJSONObject("qr"); Asset asset = new Asset(qr, 4); url = text(qr, "url", 80);
            if (pointer == null || version != pointer.version || !asset.id.equals(pointer.qr)) throw new JSONException("Unbound order receiving details");
            if (!url.equals("/api/ops/orders/" + orderId + "/receiving/qr")) throw new JSONException("Wrong order receiving QR URL");
            mime = asset.mime; size = asset.size;
        }
    }
}
