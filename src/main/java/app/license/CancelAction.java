/*
 * Handles cancelling the registration dialog. The process exits unless the registration is an
 * evaluation or a full one. Otherwise the dialog is hidden, and showPage reports whether the
 * registration is full.
 */
package app.license;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class CancelAction extends AbstractAction {
  
  private LicenseInfo registration;
  private RegistrationDialog dialog;
  
  
  CancelAction(RegistrationDialog dialog, LicenseInfo registration) {
    this.dialog = dialog;
    this.registration = registration;
  }
  
  
  public final void actionPerformed(final ActionEvent event) {
    // evaluation (2) or full (4) registrations may continue
    final boolean trial = registration.state == 2
        || registration.state == 4;
    if (!trial) {
      System.exit(1);
    }
    
    // The accepted flag is read by showPage as its return value once the modal dialog has been
    // hidden.
    dialog.accepted = registration.state == 4;
    dialog.dialog.setVisible(false);
  }
}
