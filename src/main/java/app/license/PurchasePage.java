/*
 * Builds a BorderLayout panel: an HTML prompt and two labelled text fields in a GridBagLayout at
 * the centre, and a ButtonBar at the foot. refresh copies the typed names from the owner's record
 * into the fields each time the page is shown, so moving between pages keeps them. Continue hands
 * the page to FullContinueListener. Cancel uses the owner's cancelAction, which the other pages
 * and the window close also use.
 */
package app.license;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * First page of the purchase flow, shown under the name "full1". It collects the user and company
 * names for the licence; FullContinueListener saves them before moving on to "full2".
 */
final class PurchasePage implements Page {
  
  private JPanel panel;
  private JButton continueButton;
  
  /**
   * These fields are package-visible so that FullContinueListener can read the entered text.
   */
  JTextField nameField;
  JTextField companyField;
  
  final RegistrationDialog owner;
  
  
  PurchasePage(RegistrationDialog owner) {
    this.owner = owner;
    
    panel = new JPanel();
    panel.setLayout(new BorderLayout());
    
    ButtonBar buttonBar = new ButtonBar(owner);
    panel.add(buttonBar, BorderLayout.SOUTH);
    
    JPanel actionPanel = new JPanel();
    panel.add(actionPanel, BorderLayout.CENTER);
    actionPanel.setLayout(new GridBagLayout());
    
    // Row 0 spans both columns, so the prompt sits above the label and field pairs.
    GridBagConstraints constraints = RegistrationDialog.createConstraints(0);
    constraints.gridwidth = 2;
    actionPanel.add(new JLabel("<html>" +
        "<br>" +
        "To buy a licence for " + owner.productName + ", please enter<br>" +
        "the user and company names that the licence is for<br>" +
        "(enter 'None' for the company name if you are a<br>" +
        "private individual), and click the 'Continue' button.<br>"), constraints);
    
    // The fields take rows 1 and 2, below the prompt's row 0.
    nameField = addField(actionPanel, "User", 1);
    companyField = addField(actionPanel, "Company", 2);
    
    continueButton = buttonBar.addButton("Continue", new FullContinueListener(this, owner));
    buttonBar.addButton("Cancel", owner.cancelAction);
  }
  
  
  /**
   * setLabelFor ties each label to its field. Changing gridx after the label is added does not
   * move the label, because GridBagLayout keeps its own copy of the constraints, so the field
   * lands one column to the right on the same row.
   */
  private static JTextField addField(final JPanel actionPanel, final String text, final int y) {
    JLabel label = new JLabel(text);
    JTextField field = new JTextField(20);
    label.setLabelFor(field);
    
    GridBagConstraints constraints = RegistrationDialog.createConstraints(y);
    actionPanel.add(label, constraints);
    constraints.gridx = 1;
    actionPanel.add(field, constraints);
    return field;
  }
  
  
  public final void refresh() {
    nameField.setText(owner.registration.userName);
    // The company field shows productId, which holds the typed company name.
    companyField.setText(owner.registration.productId);
    // Focus goes to the user field, so typing starts there.
    nameField.requestFocusInWindow();
  }
  
  public final JPanel getPanel() {
    return panel;
  }
  
  public final String getName() {
    return "full1";
  }
  
  public final JButton getDefaultButton() {
    return continueButton;
  }
}
