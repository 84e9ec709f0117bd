/*
 * Hosts the modal registration window. Its pages are stacked in a card layout and looked up by
 * tag. Each page receives this object and uses its shared registration, its cancel action and
 * showPage to move between cards. showPage blocks until a listener or the cancel action hides the
 * dialog, then returns the accepted flag.
 */
package app.license;

import java.awt.CardLayout;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Action;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

class RegistrationDialog {
  String productName;
  LicenseInfo registration;

  JDialog dialog;
  private Container contentPane;
  private CardLayout cardLayout;
  private Map<String, Page> pages;
  Action cancelAction;
  /**
   * Set by CancelAction; showPage clears it before each showing and returns it once the dialog is
   * hidden.
   */
  boolean accepted;

  RegistrationDialog(final String productName, final LicenseInfo registration) {
    this.productName = productName;
    this.registration = registration;

    dialog = new JDialog((Frame)null, true);

    final java.net.URL iconurl = getClass().getClassLoader().getResource("image/icon.png");

    dialog.setTitle(productName + " Registration - Examplesoft");
    if (iconurl != null) {
      dialog.setIconImage(new javax.swing.ImageIcon(iconurl).getImage());
    }
    dialog.setAlwaysOnTop(true);

    contentPane = dialog.getContentPane();

    cardLayout = new CardLayout();
    contentPane.setLayout(cardLayout);

    cancelAction = new CancelAction(this, registration);

    // Closing the window goes to WindowCloseAdapter instead of disposing the dialog. Escape,
    // mapped below, fires the same cancel action as the Cancel buttons.
    dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    dialog.addWindowListener(new WindowCloseAdapter(this));

    JRootPane rootPane = dialog.getRootPane();
    final InputMap inputMap = rootPane.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
    rootPane.getActionMap().put("cancel", cancelAction);

    pages = new HashMap<>();

    addPage(new EvalDetailsPage(this));
    addPage(new KeyEntryPage(this));
    addPage(new PurchasePage(this));
    addPage(new RegisterPage(this));
    addPage(new RemindPanel(this));

    // pack runs after every page is added, because a card layout sizes the window to fit its
    // largest card.
    dialog.pack();
    dialog.setLocationRelativeTo(null);
  }

  private void addPage(final Page page) {
    contentPane.add(page.getPanel(), page.getName());
    pages.put(page.getName(), page);
  }

  /**
   * Throws for an unknown tag. The card is switched and refreshed, and the default button set,
   * before setVisible, because this modal call does not return until the dialog is hidden.
   */
  final boolean showPage(final String tag) {
    Page page = pages.get(tag);
    if (page == null) {
      throw new IllegalArgumentException("Bad tag: " + tag);
    }

    cardLayout.show(contentPane, page.getName());
    page.refresh();
    dialog.getRootPane().setDefaultButton(page.getDefaultButton());
    accepted = false;
    dialog.setVisible(true); // modal: blocks until the dialog is hidden
    return accepted;
  }

  /**
   * Every cell starts in column 0 of row y. It is one cell wide, has 5-pixel insets, is anchored
   * top-left and is not stretched; callers change gridx or gridwidth afterwards.
   */
  static GridBagConstraints createConstraints(final int y) {
    GridBagConstraints constraints = new GridBagConstraints();

    constraints.gridx = 0;
    constraints.gridy = y;
    constraints.gridwidth = 1;
    constraints.gridheight = 1;
    constraints.weightx = 0d;
    constraints.weighty = 0d;
    constraints.insets = new Insets(5, 5, 5, 5);

    constraints.anchor = GridBagConstraints.NORTHWEST;
    constraints.fill = GridBagConstraints.NONE;

    return constraints;
  }

}
