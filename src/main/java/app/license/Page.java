/*
 * Lets the dialog hold each page under getName, refresh it before it is shown, and ask it for its
 * default button.
 */
package app.license;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * One card of the registration dialog. getName is both the card name and the showPage tag.
 */
interface Page {
  
  JPanel getPanel();
  
  String getName();
  
  /**
   * Runs on every showPage for this page, before the dialog is shown.
   */
  void refresh();
  
  JButton getDefaultButton();
}
