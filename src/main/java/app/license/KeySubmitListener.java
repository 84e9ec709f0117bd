/*
 * Handles the key page's submit button. It reaches the record and the typed key through the page's
 * owner and checks the key against the build and the names. On success it fills the record, saves
 * it through RegistrationManager and hides the dialog.
 */
package app.license;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

final class KeySubmitListener implements ActionListener {
  
  private KeyEntryPage page;
  
  
  /**
   * The owner is not kept; the listener reaches the dialog through page.owner.
   */
  KeySubmitListener(KeyEntryPage page, RegistrationDialog owner) {
    this.page = page;
  }
  
  
  /**
   * The trimmed key is accepted under the checks readLicenseFile makes: its serial is the build,
   * its checksum matches the typed names, and it is valid. A key that fails shows an error and the
   * page stays. A good one is saved to both files with timeSeed = issueDay, so the time stamps
   * carry it, and the dialog hides, accepted for an evaluation or full licence.
   */
  public final void actionPerformed(final ActionEvent event) {
    final LicenseInfo registration = page.owner.registration;
    // Trimming means that spaces pasted around a key do not make Long.parseLong fail.
    final String key = page.keyField.getText().trim();
    final LicenseKey license = new LicenseKey(key);
    
    if (license.serial != registration.buildId
        || license.checksum != KeyCodec.checksum(registration.userName + registration.productId)
        || !license.isValid()) {
      JOptionPane.showMessageDialog(
          page.owner.dialog,
          "The registration key is not valid",
          "Error",
          JOptionPane.ERROR_MESSAGE);
      return;
    }
    
    registration.key = key;
    registration.license = license;
    // The typed names become the registered names, so the saved record ties the key to them.
    registration.companyName = registration.userName;
    registration.productName = registration.productId;
    registration.updateState();
    registration.timeSeed = license.issueDay;
    RegistrationManager.saveRegistration(registration);
    
    // State 3, an evaluation that is already over, is saved but not accepted.
    page.owner.accepted = registration.state == 2 || registration.state == 4;
    page.owner.dialog.setVisible(false);
  }
}
