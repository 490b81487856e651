/*
 * Loads a size-limited JSON directory of phone dialling regions, validates every entry and the
 * list as a whole, and answers lookups by ISO code and free-text searches. read buffers at most
 * 128 KiB and requires a root holding exactly "version" equal to 1 and "regions". Each entry
 * becomes a Region whose constructor checks code, dial prefix and both labels, and the directory
 * constructor rejects empty, oversize or duplicate-code lists. Any JSON or validation failure
 * reaches the caller as an IOException. search folds accents and case, filters by text or dial
 * prefix, and sorts the matches for the chosen language.
 */
package com.evrilio.preview;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.Collator;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativePhoneRegions {
  static final class Region {
    final String iso, dial, zh, en;

    Region(String iso, String dial, String zh, String en) {
      // The code must be two uppercase letters, and the dial prefix must be "+" followed by one to
      // three digits with no leading zero, such as "+1" or "+852". Both labels must pass name(),
      // and neither label may simply repeat the code.
      if (iso == null || !iso.matches("[A-Z]{2}") ||
          dial == null || !dial.matches("\\+[1-9][0-9]{0,2}") ||
          !name(zh) || !name(en) || iso.equals(zh) || iso.equals(en)) {
        throw new IllegalArgumentException("Invalid phone region");
      }
      this.iso = iso;
      this.dial = dial;
      this.zh = zh;
      this.en = en;
    }

    String label(boolean chinese) {
      return chinese ? zh : en;
    }

    /**
     * A label must be non-blank, at most 160 characters, and free of any character from 0x00 to
     * 0x1F and of DEL; (?s) lets the pattern reach a control character that comes after a line
     * break.
     */
    private static boolean name(String value) {
      return value != null && !value.trim().isEmpty() && value.length() <= 160 &&
          !value.matches("(?s).*[\\x00-\\x1f\\x7f].*");
    }
  }

  final List<Region> regions;

  NativePhoneRegions(List<Region> regions) {
    // A list must hold between 1 and 300 regions; a null entry is reported the same way as a
    // repeated code.
    if (regions == null || regions.isEmpty() || regions.size() > 300) {
      throw new IllegalArgumentException("Invalid phone region directory");
    }
    Set<String> seen = new HashSet<>();
    for (Region region : regions) {
      if (region == null || !seen.add(region.iso)) {
        throw new IllegalArgumentException("Duplicate phone region");
      }
    }
    // The list is copied before wrapping, so later edits to the caller's list cannot change the
    // directory.
    this.regions = Collections.unmodifiableList(new ArrayList<>(regions));
  }

  static NativePhoneRegions read(InputStream source) throws IOException {
    // Try-with-resources closes the caller's stream on both success and failure.
    try (InputStream input = source; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] chunk = new byte[4096];
      int count;
      while ((count = input.read(chunk)) != -1) {
        // The limit is checked before each write: exactly 131072 bytes are accepted, and one more
        // byte fails.
        if (output.size() + count > 128 * 1024) {
          throw new IOException("Phone region directory too large");
        }
        output.write(chunk, 0, count);
      }

      JSONObject root = new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
      Object version = root.get("version");
      // A missing "version" key throws from get; a non-integer number such as 1.0 fails the
      // instanceof check.
      if (root.length() != 2 || !(version instanceof Integer) || (int) version != 1) {
        throw new JSONException("Invalid directory version");
      }
      JSONArray entries = root.getJSONArray("regions");
      List<Region> regions = new ArrayList<>();
      for (int index = 0; index < entries.length(); index++) {
        JSONObject entry = entries.getJSONObject(index);
        // Combined with string() requiring iso, dial, zh and en, exactly four keys means no extra
        // field is allowed.
        if (entry.length() != 4) {
          throw new JSONException("Invalid region fields");
        }
        regions.add(new Region(string(entry, "iso"), string(entry, "dial"),
            string(entry, "zh"), string(entry, "en")));
      }
      return new NativePhoneRegions(regions);
    } catch (JSONException | IllegalArgumentException exception) {
      throw new IOException("Invalid phone region directory", exception);
    }
  }

  private static String string(JSONObject object, String key) throws JSONException {
    Object value = object.get(key);
    if (!(value instanceof String)) throw new JSONException("Invalid region text");
    return (String) value;
  }

  /**
   * Linear, case-sensitive scan; returns null when no region matches, including when iso is null.
   */
  Region find(String iso) {
    for (Region region : regions) {
      if (region.iso.equals(iso)) return region;
    }
    return null;
  }

  List<Region> search(String query, boolean chinese) {
    String normalizedQuery = fold(query == null ? "" : query.trim());
    if (normalizedQuery.length() > 256) return Collections.emptyList();
    // An empty query yields no terms, so every region matches and is only sorted.
    String[] terms = normalizedQuery.isEmpty() ? new String[0] : normalizedQuery.split("\\s+");
    List<Region> matches = new ArrayList<>();
    for (Region region : regions) {
      String text = fold(region.iso + " " + region.zh + " " + region.en);
      boolean matched = true;
      for (String term : terms) {
        // Digit terms are compared with the dial prefix: "86" and "+86" both become "+86", and
        // "+8" matches both +86 and +852. Every other term must appear as a substring of the
        // folded code and labels.
        if (term.matches("\\+?[0-9]+")) {
          String normalized = term.startsWith("+") ? term : "+" + term;
          if (!region.dial.startsWith(normalized)) {
            matched = false;
            break;
          }
        } else if (!text.contains(term)) {
          matched = false;
          break;
        }
      }
      if (matched) matches.add(region);
    }
    Collator collator = Collator.getInstance(chinese ? Locale.SIMPLIFIED_CHINESE : Locale.ENGLISH);
    // PRIMARY strength ignores case and accent differences; when labels compare equal, the ISO
    // code breaks the tie.
    collator.setStrength(Collator.PRIMARY);
    matches.sort((left, right) -> {
      // A region whose code equals the whole folded query sorts first, so "us" places US ahead of
      // any label match.
      boolean leftExact = left.iso.equalsIgnoreCase(normalizedQuery);
      boolean rightExact = right.iso.equalsIgnoreCase(normalizedQuery);
      if (leftExact != rightExact) return leftExact ? -1 : 1;
      int byLabel = collator.compare(left.label(chinese), right.label(chinese));
      return byLabel != 0 ? byLabel : left.iso.compareTo(right.iso);
    });
    return Collections.unmodifiableList(matches);
  }

  /**
   * NFD splits "é" into "e" plus a combining mark, the mark is removed, and ROOT lowercasing
   * avoids locale-specific mappings.
   */
  private static String fold(String value) {
    return Normalizer.normalize(value, Normalizer.Form.NFD)
        .replaceAll("\\p{M}+", "")
        .toLowerCase(Locale.ROOT);
  }
}
