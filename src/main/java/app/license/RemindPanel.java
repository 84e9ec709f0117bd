/*
 * Builds a panel with a message label and three buttons. refresh rewrites the message from the
 * days left on the owner's key each time the page is shown. Continue marks the dialog accepted and
 * hides it, Purchase switches to "full1", and Cancel uses the owner's cancelAction.
 */
package app.license;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The evaluation reminder, shown under the name "remind". Continue accepts the evaluation,
 * Purchase moves on to "full1".
 */
final class RemindPanel implements Page {
  
  private JPanel panel;
  private JButton continueButton;
  private JLabel messageLabel;
  
  final RegistrationDialog owner;
  
  
  RemindPanel(final RegistrationDialog owner) {
    this.owner = owner;
    
    panel = new JPanel();
    panel.setLayout(new BorderLayout());
    
    ButtonBar buttonBar = new ButtonBar(owner);
    panel.add(buttonBar, BorderLayout.SOUTH);
    
    messageLabel = new JLabel();
    // The five-pixel empty border keeps the HTML text off the panel's edges.
    messageLabel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    panel.add(messageLabel, BorderLayout.CENTER);
    
    continueButton = buttonBar.addButton("Continue", new ActionListener() {
      public void actionPerformed(final ActionEvent event) {
        // accepted is set before the dialog hides, the same order KeySubmitListener uses.
        owner.accepted = true;
        owner.dialog.setVisible(false);
      }
    });
    buttonBar.addButton("Purchase", new ActionListener() {
      public void actionPerformed(final ActionEvent event) {
        owner.showPage("full1");
      }
    });
    buttonBar.addButton("Cancel", owner.cancelAction);
  }
  
  
  /**
   * A daysRemaining value of 1 or less is worded "today", as in getRegistrationDetails.
   */
  public final void refresh() {
    // The value is read on each refresh, so it follows the clock. An expiry day of 50 read on day
    // 47 gives 4, shown as "in 4 days"; on day 50 it gives 1, shown as "today".
    final int days = owner.registration.license.daysRemaining();
    messageLabel.setText("<html><br>Your evaluation of " + owner.productName + " will expire "
        + (days <= 1 ? "today" : "in " + days + " days") + ".<br><br>"
        + "Click 'Purchase' to buy a licence, or 'Continue' to go on evaluating.<br>");
  }
  
  public final JPanel getPanel() {
    return panel;
  }
  
  public final String getName() {
    return "remind";
  }
  
  public final JButton getDefaultButton() {
    return continueButton;
  }
}
