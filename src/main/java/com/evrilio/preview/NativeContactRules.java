/*
 * Holds the text rules for contact messages and a record of one send attempt. trim strips a fixed
 * set of whitespace characters from both ends. validText accepts the trimmed text only if it is
 * non-empty, at most 1000 chars and free of NUL. Attempt stores trimmed text, so later comparisons
 * ignore surrounding whitespace.
 */
package com.evrilio.preview;

import java.util.UUID;

final class NativeContactRules {
  private NativeContactRules() {
  }

  /**
   * Scans inward from both ends; an all-whitespace string ends with start == end and returns an
   * empty string.
   */
  static String trim(String value) {
    int start = 0;
    int end = value.length();
    while (start < end && whitespace(value.charAt(start))) {
      start++;
    }
    while (end > start && whitespace(value.charAt(end - 1))) {
      end--;
    }
    return value.substring(start, end);
  }

  // Characters stripped from both ends of a message before validation.
  private static boolean whitespace(char value) {
    return value == '\t' || value == '\n' || value == 0x0B || value == '\f'
        || value == '\r' || value == ' ' || value == 0x00A0 || value == 0x1680
        || value >= 0x2000 && value <= 0x200A || value == 0x2028
        || value == 0x2029 || value == 0x202F || value == 0x205F
        || value == 0x3000 || value == 0xFEFF;
  }

  static boolean validText(String value) {
    String trimmed = trim(value);
    // Length counts UTF-16 code units, so a character outside the Basic Multilingual Plane uses
    // two of the 1000.
    return !trimmed.isEmpty() && trimmed.length() <= 1000
        && trimmed.indexOf(0) < 0;
  }

  static final class Attempt {
    final String accountId;
    final String sessionId;
    final String target;
    final String text;
    final long version;
    final String requestId;

    Attempt(
        String accountId,
        String sessionId,
        String target,
        String text,
        long version) {
      this.accountId = accountId;
      this.sessionId = sessionId;
      this.target = target;
      this.text = trim(text);
      this.version = version;
      // Each attempt gets a fresh random request id, which matches does not compare.
      this.requestId = UUID.randomUUID().toString();
    }

    boolean matches(
        String expectedAccountId,
        String expectedSessionId,
        String expectedTarget,
        String expectedText,
        long expectedVersion) {
      // The expected text is trimmed the same way as the stored text, so 'hi ' matches an attempt
      // made with ' hi'.
      return accountId.equals(expectedAccountId)
          && sessionId.equals(expectedSessionId)
          && target.equals(expectedTarget)
          && text.equals(trim(expectedText))
          && version == expectedVersion;
    }
  }
}
