package com.evrilio.preview;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The edit model behind NativeProfileForm. It holds the last server profile map (the base) and the
 * draft the person edits on top of it. Values are Strings, Booleans or null, as
 * NativeProfileForm.Snapshot.parse stores them.
 */
final class NativeProfileDraft {
    // The profile form (C04) edits these keys, the privacy form (C05, C40) edits the others.
    private static final List<String> PROFILE_KEYS =
            Arrays.asList("displayName", "avatarId", "countryCode", "interests", "bio");
    private static final List<String> PRIVACY_KEYS = Arrays.asList("showBio", "showCountry",
            "translateIncoming", "messageNotifications", "chatReadingLanguage");
    // Text keys in form order with the same limits as the input filters and Snapshot.parse.
    private static final String[] TEXT_KEYS = {"displayName", "interests", "bio"};
    private static final int[] TEXT_LIMITS = {36, 80, 240};

    private final boolean privacy;
    private Map<String, Object> base = new LinkedHashMap<>();
    private Map<String, Object> draft = new LinkedHashMap<>();

    NativeProfileDraft(boolean privacy) {
        this.privacy = privacy;
    }

    /**
     * Base and draft both become a copy of the server map, so every earlier edit is dropped.
     */
    void adopt(Map<String, Object> server) {
        base = new LinkedHashMap<>(server);
        draft = new LinkedHashMap<>(server);
    }

    /**
     * The edits are replayed on the newer server map. An edit whose key the new map no longer
     * supports is dropped, and one that now equals the server value stops being a change. True
     * means the server map differed from the old base while edits are still kept, which the
     * screen reports as "another device updated the profile".
     */
    boolean merge(Map<String, Object> server) {
        Map<String, Object> kept = changes();
        boolean moved = !base.equals(server);
        adopt(server);
        for (Map.Entry<String, Object> entry : kept.entrySet()) {
            if (supports(entry.getKey())) draft.put(entry.getKey(), entry.getValue());
        }
        return moved && !changes().isEmpty();
    }

    /**
     * The edits to keep across a recreation of the screen: the same keys and values as changes().
     */
    Map<String, Object> dirtyInputs() {
        return changes();
    }

    /**
     * Each supported key whose draft value differs from the base, in base order. A cleared value
     * (countryCode "Not set", chatReadingLanguage following the interface) is kept as null.
     */
    Map<String, Object> changes() {
        Map<String, Object> changes = new LinkedHashMap<>();
        for (String key : base.keySet()) {
            if (supports(key) && !Objects.equals(draft.get(key), base.get(key))) {
                changes.put(key, draft.get(key));
            }
        }
        return changes;
    }

    /**
     * A key is supported when it belongs to this form and the server map holds it. The optional
     * messageNotifications and chatReadingLanguage are therefore supported only when the server
     * sent them.
     */
    boolean supports(String key) {
        return (privacy ? PRIVACY_KEYS : PROFILE_KEYS).contains(key) && base.containsKey(key);
    }

    void set(String key, Object value) {
        draft.put(key, value);
    }

    Object value(String key) {
        return draft.get(key);
    }

    /**
     * The first changed text key, in form order, that is longer than its limit (in UTF-16 units)
     * or holds a control character, or null when all are valid. Only the multi-line bio may hold
     * line breaks.
     */
    static String invalidTextField(Map<String, Object> changes) {
        for (int index = 0; index < TEXT_KEYS.length; index++) {
            String key = TEXT_KEYS[index];
            if (!changes.containsKey(key)) continue;
            Object value = changes.get(key);
            if (!(value instanceof String) || ((String) value).length() > TEXT_LIMITS[index]) {
                return key;
            }
            for (char character : ((String) value).toCharArray()) {
                if (Character.isISOControl(character)
                        && !(key.equals("bio") && character == '\n')) return key;
            }
        }
        return null;
    }
}
