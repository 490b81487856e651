/*
 * Validates and builds the JSON used to read and change an account's display language, and the
 * saved record used to restore the language screen. changes turns a short language code and an
 * expected revision into an update body, Profile reads the revision and stored language tag back
 * from a profile payload, and State checks a four-field restoration record that matches then
 * compares with the current identity.
 */
package com.evrilio.preview;

import org.json.JSONException;
import org.json.JSONObject;

final class NativeLanguageData {
    static boolean validFocus(String token) {
        return token != null && (token.isEmpty()
            || token.matches("back|retry|language:zh|language:en|index:C|index:U"));
    }

    /**
     * Maps the two short codes to the tags stored in a profile; any other code, null included,
     * throws, so changes and Profile.matches also throw for it.
     */
    static String tag(String language) {
        if ("zh".equals(language)) return "zh-CN";
        if ("en".equals(language)) return "en";
        throw new IllegalArgumentException("Invalid language");
    }

    static JSONObject changes(String language, long expectedRevision)
        throws JSONException {
        // The upper bound is 2^53 − 1, the largest integer a double holds exactly; out-of-range
        // revisions are refused before any JSON is built.
        if (expectedRevision < 0 || expectedRevision > 9007199254740991L)
            throw new JSONException("Invalid revision");
        return new JSONObject()
            .put("expectedRevision", expectedRevision)
            .put("changes", new JSONObject().put("languageTag", tag(language)));
    }

    static final class Profile {
        final long revision;
        final String language;

        Profile(JSONObject payload) throws JSONException {
            revision = NativeProfileForm.Snapshot.parse(payload).revision;
            JSONObject profile = payload.getJSONObject("profile");
            Object value = profile.get("languageTag");
            // A JSON null means no language is set and becomes the empty string; any other
            // non-string value throws from string.
            language = value == JSONObject.NULL ? ""
                : NativeMeData.string(value);
            if (!language.isEmpty() && !language.equals("zh-CN")
                && !language.equals("en")) {
                throw new JSONException("Unsupported language");
            }
        }

        boolean matches(String language) {
            return this.language.equals(tag(language));
        }
    }

    static final class State {
        final String account;
        final String session;
        final double scroll;
        final String focus;

        State(String account, String session, double scroll, String focus) {
            this.account = account;
            this.session = session;
            this.scroll = scroll;
            this.focus = focus;
        }

        static State parse(JSONObject value) throws JSONException {
            // Exactly four keys are required, so an extra key fails here and a missing one throws
            // from get below.
            if (value == null || value.length() != 4)
                throw new JSONException("Invalid language state");
            String accountId = NativeMeData.string(value.get("accountId"));
            String sessionId = NativeMeData.string(value.get("sessionId"));
            String scroll = NativeMeData.string(value.get("scroll"));
            String focus = NativeMeData.string(value.get("focus"));
            // Both ids empty marks an anonymous owner and skips the format checks; only one of
            // them empty still fails those checks.
            boolean anonymous = accountId.isEmpty() && sessionId.isEmpty();
            if (!anonymous && (!accountId.matches("[A-Za-z0-9_-]{3,64}")
                || !sessionId.matches("SES-[A-F0-9]{18}"))) {
                throw new JSONException("Invalid language owner");
            }
            // Scroll must be a plain unsigned decimal with at most eight integer and four
            // fractional digits and no leading zeros, for example 12.5 passes while 012 or 1e3
            // fail, and values above 10000000 are rejected after parsing.
            if (!scroll.matches("(?:0|[1-9][0-9]{0,7})(?:\\.[0-9]{1,4})?")
                || Double.parseDouble(scroll) > 10000000d
                || !validFocus(focus)) {
                throw new JSONException("Invalid language restoration");
            }
            return new State(accountId, sessionId, Double.parseDouble(scroll), focus);
        }

        /**
         * An anonymous state matches only an identity whose account and session are empty strings.
         */
        boolean matches(NativeContactScreen.Identity identity) {
            return identity != null && account.equals(identity.account)
                && session.equals(identity.session);
        }
    }
}
