/*
 * Handles Continue on the evaluation details page. It copies the trimmed user and company text
 * into the shared registration. Only when both are non-empty does it save both registration files
 * and switch to the key entry page tagged "eval2".
 */
package app.license;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

final class EvalContinueListener implements ActionListener {
  
  private EvalDetailsPage page;
  
  
  EvalContinueListener(EvalDetailsPage page, RegistrationDialog owner) {
    this.page = page;
  }
  
  
  public final void actionPerformed(final ActionEvent event) {
    page.owner.registration.userName = page.nameField.getText().trim();
    // The company text is kept in registration.productId, which KeyEntryPage later shows in its
    // Company row.
    page.owner.registration.productId = page.companyField.getText().trim();
    
    if (page.owner.registration.userName.equals("")
        || page.owner.registration.productId.equals("")) {
      JOptionPane.showMessageDialog(
          page.owner.dialog,
          "You must enter a user name and a company name",
          "Error",
          JOptionPane.ERROR_MESSAGE);
    } else {
      RegistrationManager.saveRegistration(page.owner.registration);
      page.owner.showPage("eval2");
    }
  }
}
