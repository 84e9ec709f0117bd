/*
 * Parses a key once, in the constructor, into its value and six digit fields, using division and
 * remainder. Equality therefore follows the parsed number, not the text. isValid, isExtended and
 * daysRemaining read only these fields.
 */
package app.license;

/**
 * A registration key: a decimal number whose digits, from the lowest up, hold the checksum (4),
 * the serial (2), the revision (1), the issue day (2), the expiry day (5, days since 1970-01-01,
 * 0 for no expiry) and, above those, the edition. Empty or non-numeric text gives the value 0.
 */
final class LicenseKey {
  private final long value;
  
  int checksum;
  int serial;
  int revision;
  int issueDay;
  int expiryDay;
  int edition;
  
  
  LicenseKey(final String key) {
    long parsed;
    try {
      parsed = Long.parseLong(key);
    } catch (NumberFormatException e) {
      parsed = 0L;
    }
    value = parsed;
    
    // Worked through for 300050421123456: %10000 gives 3456, /10^4 %100 gives 12, /10^6 %10 gives
    // 1, /10^7 %100 gives 42, /10^9 %100000 gives 50, and /10^14 gives 3.
    checksum = (int)(parsed % 10000L);
    serial = (int)(parsed / 10000L % 100L);
    revision = (int)(parsed / 1000000L % 10L);
    issueDay = (int)(parsed / 10000000L % 100L);
    expiryDay = (int)(parsed / 1000000000L % 100000L);
    edition = (int)(parsed / 100000000000000L);
  }
  
  /**
   * The time stamps carry values mod 67 only, so a larger issue day can never check.
   */
  final boolean isValid() {
    // A negative number, such as a key typed with a minus sign, fails the value > 0 test.
    return value > 0L && issueDay < 67;
  }
  
  /**
   * A key issued again to extend an evaluation; the evaluation clock no longer applies to it.
   */
  final boolean isExtended() {
    return revision > 1;
  }
  
  /**
   * The key is usable through the whole of its expiry day.
   */
  final int daysRemaining() {
    // Whole days since the epoch are taken from the current millis, so an expiry day equal to
    // today gives 1.
    return expiryDay + 1 - (int)(System.currentTimeMillis() / (24L * 60L * 60L * 1000L));
  }
  
  public final boolean equals(final Object other) {
    return other instanceof LicenseKey && ((LicenseKey)other).value == value;
  }
  
  public final int hashCode() {
    return Long.hashCode(value);
  }
}
