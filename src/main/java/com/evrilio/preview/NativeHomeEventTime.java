/*
 * Picks which event to highlight from parallel arrays. Items whose format is "nomad", or whose
 * phase is neither upcoming nor ongoing, are skipped. Among the rest, the method tracks the
 * earliest start overall and the earliest in-person start, and prefers the in-person one.
 * startMillis turns each start, or its fallback date, into epoch milliseconds.
 */
package com.evrilio.preview;

import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;

final class NativeHomeEventTime {
  /**
   * A null or empty start falls back to the date. A ten-character value is read as an ISO date at
   * UTC midnight, and anything longer must be an ISO date-time with an offset. A parse failure
   * throws DateTimeException.
   */
  static long startMillis(String start, String fallback) {
    String value = start == null || start.isEmpty() ? fallback : start;
    Instant instant = value.length() == 10
        ? LocalDate.parse(value).atStartOfDay().toInstant(ZoneOffset.UTC)
        : OffsetDateTime.parse(value).toInstant();
    return instant.toEpochMilli();
  }

  /** Formats, phases, starts, and fallback dates must be aligned by array index. */
  static int highlightedIndex(
      String[] formats,
      String[] phases,
      String[] starts,
      String[] fallbackDates) {
    if (formats.length != phases.length
        || formats.length != starts.length
        || formats.length != fallbackDates.length) {
      throw new IllegalArgumentException("Mismatched event fields");
    }
    int fallback = -1;
    long fallbackTime = Long.MAX_VALUE;
    int inPerson = -1;
    long inPersonTime = Long.MAX_VALUE;
    for (int index = 0; index < formats.length; index += 1) {
      if ("nomad".equals(formats[index])
          || (!"upcoming".equals(phases[index]) && !"ongoing".equals(phases[index]))) {
        continue;
      }
      long time = startMillis(starts[index], fallbackDates[index]);
      // Strict less-than keeps the earlier index when two starts are equal.
      if (fallback < 0 || time < fallbackTime) {
        fallback = index;
        fallbackTime = time;
      }
      if ("in-person".equals(formats[index])
          && (inPerson < 0 || time < inPersonTime)) {
        inPerson = index;
        inPersonTime = time;
      }
    }
    // Returns -1 when every item was skipped.
    return inPerson < 0 ? fallback : inPerson;
  }
}
