/*
 * Starts a RegistrationManager entry point on the event dispatch thread. From the test thread it
 * then finds the showing dialog, reads which card is visible, fills fields and clicks buttons by
 * their text. A security manager installed for the whole class records the status of any
 * System.exit and throws instead, and onEdt swallows that exception, so a test can assert the
 * status without the JVM ending. After each test every window is disposed, so the next search
 * finds only the next test's dialog.
 */
package app.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the real dialog from the test thread, as a user would, on a temporary home directory.
 * System.exit is caught (JDK 17) and its status kept. No key used here checks for build 28.
 */
public class RegistrationDialogTest {
  
  /**
   * Card names in the order the content pane holds them; page maps the index of the visible card
   * to one of these.
   */
  private static final String[] PAGES = {"eval1", "eval2", "full1", "full2", "remind"};
  
  /**
   * Volatile because checkExit writes it on the event dispatch thread and the test thread reads
   * it.
   */
  private static volatile Integer exitStatus;
  
  @Rule
  public TemporaryFolder home = new TemporaryFolder();
  
  @BeforeClass
  public static void catchExit() {
    System.setSecurityManager(new SecurityManager() {
      // Granting every other permission stops unrelated checks, such as reading files or setting
      // user.home, from failing the tests.
      public void checkPermission(final Permission permission) {}
      
      public void checkExit(final int status) {
        exitStatus = status;
        // Throwing stops the exit; the exception comes out of invokeAndWait, and onEdt drops it.
        throw new SecurityException("exit " + status);
      }
    });
  }
  
  @AfterClass
  public static void releaseExit() {
    System.setSecurityManager(null);
  }
  
  @Before
  public void useTemporaryHome() {
    System.setProperty("user.home", home.getRoot().getPath());
    // Cleared so that a status left by an earlier test cannot pass this one.
    exitStatus = null;
  }
  
  @After
  public void closeWindows() throws Exception {
    onEdt(() -> {
      for (Window window : Window.getWindows()) {
        window.dispose();
      }
    });
  }
  
  @Test
  public void firstRunSignsUpForEvaluationAndRefusesAWrongKey() throws Exception {
    // invokeLater leaves the test thread free to find and drive the dialog while
    // promptRegistration runs.
    EventQueue.invokeLater(() -> RegistrationManager.promptRegistration(28, "Test"));
    final JDialog dialog = registrationDialog();
    assertEquals("eval1", page(dialog));
    
    List<JTextComponent> fields = fields(dialog);
    fields.get(0).setText("Ann Tester");
    // The company field is still empty here, so Continue is refused with a message and the page
    // stays.
    click(dialog, "Continue");
    assertEquals("You must enter a user name and a company name", closeMessage());
    assertEquals("eval1", page(dialog));
    
    fields.get(1).setText("None");
    click(dialog, "Continue");
    // An empty task queued after the click only runs once the click's events have run.
    onEdt(() -> {});
    assertEquals("eval2", page(dialog));
    final File text = new File(home.getRoot(), ".wingpath28.reg");
    // While no key is held, the line starts with three tabs, so its leading fields are empty and
    // the names follow.
    assertEquals("\t\t\tAnn Tester\tNone", Files.readAllLines(text.toPath()).get(0));
    
    fields = fields(dialog);
    assertEquals("Ann Tester", fields.get(0).getText());
    assertEquals("None", fields.get(1).getText());
    // After the two names come the request code, "28-" plus the checksum of the joined names, and
    // then the key field.
    assertEquals("28-" + KeyCodec.checksum("Ann TesterNone"), fields.get(2).getText());
    
    // This key's serial is 12, not 28, so it is refused.
    fields.get(3).setText("300050421123456");
    click(dialog, "Register");
    assertEquals("The registration key is not valid", closeMessage());
    assertEquals("eval2", page(dialog));
    // A refused key leaves the first field of the text file empty, and no encoded file is written.
    assertTrue(Files.readAllLines(text.toPath()).get(0).startsWith("\t"));
    assertFalse(new File(home.getRoot(), ".nfa30625").exists());
  }
  
  @Test
  public void keyThatDoesNotCheckLeadsToPurchase() throws Exception {
    final File text = new File(home.getRoot(), ".wingpath28.reg");
    try (PrintWriter writer = new PrintWriter(text)) {
      // A text file key whose serial is not 28 sends the dialog straight to the purchase page,
      // filled with the stored names.
      writer.println("300050421123456\tAnn\tNone");
    }
    EventQueue.invokeLater(() -> RegistrationManager.promptRegistration(28, "Test"));
    final JDialog dialog = registrationDialog();
    assertEquals("full1", page(dialog));
    assertEquals("Ann", fields(dialog).get(0).getText());
    
    click(dialog, "Continue");
    onEdt(() -> {});
    assertEquals("full2", page(dialog));
    assertEquals("28-" + KeyCodec.checksum("AnnNone"), fields(dialog).get(2).getText());
  }
  
  @Test
  public void encodedFileKeyReplacesTextKeyThatDoesNotCheck() throws Exception {
    final LicenseInfo info = new LicenseInfo(28);
    info.key = "300050421123456";
    info.companyName = "Ann";
    info.productName = "None";
    // Saving this record writes the encoded file; the text file is then overwritten with a key
    // that differs in its last digit.
    RegistrationManager.saveRegistration(info);
    final File text = new File(home.getRoot(), ".wingpath28.reg");
    try (PrintWriter writer = new PrintWriter(text)) {
      writer.println("300050421123457\tAnn\tNone");
    }
    
    onEdt(() -> RegistrationManager.requireFullLicense(28, "Test"));
    assertEquals(Integer.valueOf(9), exitStatus);
    // The exit is still 9, since neither key is for build 28, but the text file's key has been
    // replaced by the encoded file's.
    assertTrue(Files.readAllLines(text.toPath()).get(0).startsWith("300050421123456\t"));
  }
  
  @Test
  public void withoutKeyCancelAndCloseExitOneAndTheOtherCallsNine() throws Exception {
    EventQueue.invokeLater(() -> RegistrationManager.promptRegistration(28, "Test"));
    final JDialog dialog = registrationDialog();
    click(dialog, "Cancel");
    // The click was queued with invokeLater, so exitStatus is read only after this empty task lets
    // the click run.
    onEdt(() -> {});
    assertEquals(Integer.valueOf(1), exitStatus);
    
    exitStatus = null;
    // A closing event is expected to end the same way as Cancel, with status 1.
    onEdt(() -> dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING)));
    assertEquals(Integer.valueOf(1), exitStatus);
    
    exitStatus = null;
    onEdt(() -> RegistrationManager.requireFullLicense(28, "Test"));
    assertEquals(Integer.valueOf(9), exitStatus);
    
    exitStatus = null;
    onEdt(() -> RegistrationManager.getRegistrationDetails(28));
    assertEquals(Integer.valueOf(9), exitStatus);
    
    exitStatus = null;
    // A home directory that does not exist leaves the registration files unusable, so an error
    // message comes first and the exit follows once it is closed.
    System.setProperty("user.home", new File(home.getRoot(), "missing").getPath());
    EventQueue.invokeLater(() -> RegistrationManager.getRegistrationDetails(28));
    assertTrue(closeMessage().startsWith("Cannot register or check registration."));
    onEdt(() -> {});
    assertEquals(Integer.valueOf(9), exitStatus);
  }
  
  
  /** Runs on the event dispatch thread and waits; an exit caught there ends the call. */
  private static void onEdt(final Runnable task) throws Exception {
    // InvocationTargetException wraps whatever the task threw; only the SecurityException from
    // checkExit is dropped, so other failures still fail the test.
    try {
      EventQueue.invokeAndWait(task);
    } catch (InvocationTargetException e) {
      if (!(e.getCause() instanceof SecurityException)) {
        throw e;
      }
    }
  }
  
  private static JDialog showing(final Class<?> contentType) throws Exception {
    // Polls up to 100 times at 50 ms, about five seconds, because a dialog started with
    // invokeLater appears later.
    for (int tries = 0; tries < 100; tries++) {
      for (Window window : Window.getWindows()) {
        if (window instanceof JDialog && window.isShowing()
            && contentType.isInstance(((JDialog)window).getContentPane().getComponent(0))) {
          return (JDialog)window;
        }
      }
      Thread.sleep(50);
    }
    throw new AssertionError("no dialog showing");
  }
  
  private static JDialog registrationDialog() throws Exception {
    return showing(JPanel.class);
  }
  
  /** Closes the showing error message and returns its text. */
  private static String closeMessage() throws Exception {
    final JDialog message = showing(JOptionPane.class);
    final JOptionPane pane = (JOptionPane)message.getContentPane().getComponent(0);
    // Hiding the modal message lets showMessageDialog return; its text is read from the pane
    // fetched before.
    onEdt(() -> message.setVisible(false));
    return pane.getMessage().toString();
  }
  
  private static Container visibleCard(final JDialog dialog) {
    for (Component card : dialog.getContentPane().getComponents()) {
      // The cards are the content pane's children, and the first visible one is taken as the
      // current page.
      if (card.isVisible()) {
        return (Container)card;
      }
    }
    throw new AssertionError("no page showing");
  }
  
  private static String page(final JDialog dialog) {
    final List<Component> cards = Arrays.asList(dialog.getContentPane().getComponents());
    // A visible card at index 2 gives "full1".
    return PAGES[cards.indexOf(visibleCard(dialog))];
  }
  
  private static List<JTextComponent> fields(final JDialog dialog) {
    // Fields come back in depth-first component order, which is the order the tests index them by.
    return find(visibleCard(dialog), JTextComponent.class);
  }
  
  private static void click(final JDialog dialog, final String text) {
    for (AbstractButton button : find(visibleCard(dialog), AbstractButton.class)) {
      if (button.getText().equals(text)) {
        // The click is queued and not waited for, since it may open a modal message; callers wait
        // with onEdt or closeMessage.
        EventQueue.invokeLater(button::doClick);
        return;
      }
    }
    throw new AssertionError("no button " + text);
  }
  
  private static <T> List<T> find(final Container container, final Class<T> type) {
    final List<T> found = new ArrayList<T>();
    for (Component child : container.getComponents()) {
      if (type.isInstance(child)) {
        found.add(type.cast(child));
      }
      // Every JComponent is a Container, so this also walks into buttons and fields; a match is
      // added before its own children.
      if (child instanceof Container) {
        found.addAll(find((Container)child, type));
      }
    }
    return found;
  }
}
