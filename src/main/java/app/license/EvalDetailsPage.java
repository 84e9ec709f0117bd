/*
 * Builds the first evaluation page, tagged "eval1": an instruction label above editable user and
 * company fields, with Continue and Cancel buttons below. The dialog switches to it through its
 * card layout, calls refresh to fill the fields from the shared registration, and makes Continue
 * the default button. EvalContinueListener reads the two package-visible fields when Continue is
 * pressed.
 */
package app.license;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

final class EvalDetailsPage implements Page {
  
  private JPanel panel;
  private JButton continueButton;
  
  JTextField nameField;
  JTextField companyField;
  
  final RegistrationDialog owner;
  
  
  EvalDetailsPage(RegistrationDialog owner) {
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
      JLabel label = new JLabel("<html>" +
          "<br>" +
          "Before you can use " + owner.productName + " you need to obtain<br>" +
          "a registration key (evaluation keys are free).<br><br>" +
          "Please enter your name and company name (enter<br>" +
          "'None' for the company name if you are a private<br>" +
          "individual), and click the 'Continue' button.<br>");
      
      // Row 0 spans both grid columns, so the long instruction text is not squeezed into the
      // narrow label column.
      constraints = RegistrationDialog.createConstraints(0);
      constraints.gridwidth = 2;
      actionPanel.add(label, constraints);
    }
    
    {
      JLabel label = new JLabel("User");
      JTextField field = new JTextField(20);
      field.setEditable(true);
      label.setLabelFor(field);
      
      constraints = RegistrationDialog.createConstraints(1);
      actionPanel.add(label, constraints);
      
      // One constraints object serves both cells because GridBagLayout copies constraints when a
      // component is added. Changing gridx afterwards therefore moves only the field, into column
      // 1 of the same row.
      constraints.gridx = 1;
      actionPanel.add(field, constraints);
      
      nameField = field;
    }
    
    {
      JLabel label = new JLabel("Company");
      JTextField field = new JTextField(20);
      field.setEditable(true);
      label.setLabelFor(field);
      
      constraints = RegistrationDialog.createConstraints(2);
      actionPanel.add(label, constraints);
      
      constraints.gridx = 1;
      actionPanel.add(field, constraints);
      
      companyField = field;
    }
    
    continueButton = buttonBar.addButton("Continue", new EvalContinueListener(this, owner));
    buttonBar.addButton("Cancel", owner.cancelAction);
  }
  
  
  /**
   * Called by showPage on every showing, so any text left from an earlier visit is replaced by the
   * stored values. Focus then goes to the user field.
   */
  public final void refresh() {
    nameField.setText(owner.registration.userName);
    companyField.setText(owner.registration.productId);
    nameField.requestFocusInWindow();
  }
  
  public final JPanel getPanel() {
    return panel;
  }
  
  public final String getName() {
    return "eval1";
  }
  
  public final JButton getDefaultButton() {
    return continueButton;
  }
}
