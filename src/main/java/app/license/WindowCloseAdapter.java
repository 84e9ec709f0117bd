/*
 * Turns a window-closing event into an ActionEvent with the command "cancel" and passes it to the
 * owner's cancelAction. Closing the dialog therefore takes the Cancel path, and the dialog test
 * expects exit status 1 for both.
 */
package app.license;

import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Closing the window runs the dialog's cancelAction, the same as Cancel and Escape.
 */
final class WindowCloseAdapter extends WindowAdapter {
  
  private RegistrationDialog owner;
  
  
  WindowCloseAdapter(RegistrationDialog owner) {
    this.owner = owner;
  }
  
  public final void windowClosing(final WindowEvent event) {
    owner.cancelAction.actionPerformed(
        new ActionEvent(event.getSource(), ActionEvent.ACTION_PERFORMED, "cancel"));
  }
}
