/*
 * Holds one registration: its fields, its state code and the time seeds of the two key files.
 * updateState derives the state from the key, activate copies the key from another record, and
 * buildRequestCode joins the build number with the checksum of the typed names.
 */
package app.license;

/**
 * One registration record as read from, or written to, the two key files. companyName and
 * productName are the registered user and company; userName and productId are the ones typed on
 * the pages.
 */
final class LicenseInfo {
  final int buildId;
  /**
   * 0 is the starting state before any key is read; updateState and activate set values 2 to 5.
   */
  int state = 0;
  String key = "";
  /**
   * Starts as an empty key, which parses to 0 and so is not valid.
   */
  LicenseKey license = new LicenseKey("");
  String companyName = "";
  String productName = "";
  String userName = "";
  String productId = "";
  int timeSeed;
  int timeSeedA;
  int timeSeedB;
  
  
  LicenseInfo(final int buildId) {
    this.buildId = buildId;
  }
  
  /**
   * A key with no expiry day is a full licence (4); otherwise an evaluation (2) while days remain,
   * and over (3) after.
   */
  final void updateState() {
    if (license.expiryDay == 0) {
      state = 4;
    } else if (license.daysRemaining() > 0) {
      state = 2;
    } else {
      state = 3;
    }
  }
  
  /**
   * Takes over the source's key. The state becomes 5 (enter the licence again) when the source held
   * a full licence, else 3; both lead to the purchase page.
   */
  final void activate(final LicenseInfo source) {
    key = source.key;
    license = source.license;
    timeSeed = source.timeSeed;
    state = source.state == 4 ? 5 : 3;
  }
  
  /**
   * Shown as Product ID on the key pages.
   */
  final String buildRequestCode() {
    // For build 28 with the names "Ann" and "None", this gives "28-" followed by the checksum of
    // "AnnNone", as the dialog test expects.
    return buildId + "-" + KeyCodec.checksum(userName + productId);
  }
}
