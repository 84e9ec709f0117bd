/*
 * Wraps a KeyEntryPage and passes every Page call on to it, changing only the name to "full2", so
 * the purchase flow reuses the key entry page under a card name of its own.
 */
package app.license;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Second purchase page, shown under the name "full2": the key entry page of its own, with the
 * details, the request code and the key field.
 */
final class RegisterPage implements Page {
  
  private final KeyEntryPage keyEntryPage;
  
  
  RegisterPage(RegistrationDialog owner) {
    keyEntryPage = new KeyEntryPage(owner);
  }
  
  public final void refresh() {
    keyEntryPage.refresh();
  }
  
  public final JPanel getPanel() {
    return keyEntryPage.getPanel();
  }
  
  public final String getName() {
    return "full2";
  }
  
  public final JButton getDefaultButton() {
    return keyEntryPage.getDefaultButton();
  }
}
