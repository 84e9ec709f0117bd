/*
 * Builds the page tagged "eval2", where a key is entered. Read-only rows show the user, the
 * company and the request code derived from the registration, followed by instructions and an
 * editable key field. The user takes these details elsewhere to obtain a key, types it in and
 * presses Register, which KeySubmitListener handles by reading the package-visible keyField.
 * Cancel shares the dialog's cancel action.
 */
package app.license;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

final class KeyEntryPage implements Page {
  private JPanel panel;
  private JButton registerButton;
  
  private JTextField nameField;
  private JTextField companyField;
  private JTextField productIdField;
  JTextField keyField;
  
  final RegistrationDialog owner;
  
  
  KeyEntryPage(RegistrationDialog owner) {
    this.owner = owner;
    
    panel = new JPanel();
    panel.setLayout(new BorderLayout());
    
    ButtonBar buttonBar = new ButtonBar(owner);
    panel.add(buttonBar, BorderLayout.SOUTH);
    
    JPanel actionPanel = new JPanel();
    panel.add(actionPanel, BorderLayout.CENTER);
    actionPanel.setLayout(new GridBagLayout());
    
    GridBagConstraints constraints;
    {
      JLabel label = new JLabel("User");
      JTextField field = new JTextField(20);
      // The three rows above the key are read-only: they only echo what was entered on the
      // previous page and are reloaded by refresh.
      field.setEditable(false);
      label.setLabelFor(field);
      
      constraints = RegistrationDialog.createConstraints(0);
      actionPanel.add(label, constraints);
      
      constraints.gridx = 1;
      actionPanel.add(field, constraints);
      
      nameField = field;
    }
    
    {
      JLabel label = new JLabel("Company");
      JTextField field = new JTextField(20);
      field.setEditable(false);
      label.setLabelFor(field);
      
      constraints = RegistrationDialog.createConstraints(1);
      actionPanel.add(label, constraints);
      
      constraints.gridx = 1;
      actionPanel.add(field, constraints);
      
      companyField = field;
    }
    
    {
      JLabel label = new JLabel("Product ID");
      JTextField field = new JTextField(20);
      field.setEditable(false);
      label.setLabelFor(field);
      
      constraints = RegistrationDialog.createConstraints(2);
      actionPanel.add(label, constraints);
      
      constraints.gridx = 1;
      actionPanel.add(field, constraints);
      
      productIdField = field;
    }
    
    {
      JLabel label = new JLabel(
          "<html>" +
          "<br>" +
          "Please go to the 'Register' page of the Examplesoft<br>" +
          "web site (examplesoft.example/register.php)<br>" +
          "and use the details displayed above to obtain a<br>" +
          "registration key.<br><br>" +
          "Enter the key below and then click 'Register'.<br>"
      );
      
      constraints = RegistrationDialog.createConstraints(3);
      // Row 3 spans both columns, so the instructions sit between the details and the key row at
      // full width.
      constraints.gridwidth = 2;
      actionPanel.add(label, constraints);
    }
    
    {
      JLabel label = new JLabel("Key");
      JTextField field = new JTextField(20);
      field.setEditable(true);
      label.setLabelFor(field);
      
      constraints = RegistrationDialog.createConstraints(4);
      actionPanel.add(label, constraints);
      
      constraints.gridx = 1;
      actionPanel.add(field, constraints);
      
      keyField = field;
    }
    
    // getDefaultButton hands this button to the dialog, so pressing Enter in the key field submits
    // the key.
    registerButton = buttonBar.addButton("Register", new KeySubmitListener(this, owner));
    buttonBar.addButton("Cancel", owner.cancelAction);
  }
  
  /**
   * Runs on every showing. The product ID row is recomputed with buildRequestCode rather than read
   * from a stored field, so it reflects the registration as it is now. Focus goes straight to the
   * key field.
   */
  public final void refresh() {
    nameField.setText(owner.registration.userName);
    companyField.setText(owner.registration.productId);
    productIdField.setText(owner.registration.buildRequestCode());
    keyField.requestFocusInWindow();
  }
  
  public final JPanel getPanel() {
    return panel;
  }
  
  public final String getName() {
    return "eval2";
  }
  
  public final JButton getDefaultButton() {
    return registerButton;
  }
}
