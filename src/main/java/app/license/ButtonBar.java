/*
 * A right-aligned FlowLayout panel to which a page adds its buttons in order, each wired to its
 * listener, so the first one added sits leftmost.
 */
package app.license;

import java.awt.FlowLayout;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * The row of right-aligned buttons at the foot of a page.
 */
final class ButtonBar extends JPanel {
  
  ButtonBar(RegistrationDialog owner) {
    super(new FlowLayout(FlowLayout.RIGHT));
  }
  
  final JButton addButton(final String text, final ActionListener listener) {
    JButton button = new JButton(text);
    button.addActionListener(listener);
    add(button);
    // The button is returned so a page can keep it as its default button.
    return button;
  }
}
