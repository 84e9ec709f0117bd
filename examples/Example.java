/*
 * Runs one of RegistrationManager's three entry points for build 28 on the event dispatch thread,
 * chosen by the first argument, and prints what it returns. invokeAndWait keeps main waiting until
 * the check ends, so System.exit only runs afterwards.
 */
import java.awt.EventQueue;

import app.license.RegistrationManager;

/**
 * The calling program's part: checks the registration on the event dispatch thread before the
 * program starts, prints what came back, and exits so that the library's exit hook runs.
 * Run as: java -cp target/classes examples/Example.java [full|details]
 */
public class Example {
  public static void main(final String[] args) throws Exception {
    // With no argument the mode is empty, and the plain registration prompt runs.
    final String mode = args.length > 0 ? args[0] : "";
    EventQueue.invokeAndWait(() -> {
      if (mode.equals("details")) {
        for (String line : RegistrationManager.getRegistrationDetails(28)) {
          System.out.println(line);
        }
      } else if (mode.equals("full")) {
        System.out.println("Full licence accepted: " + RegistrationManager.requireFullLicense(28, "Example"));
      } else {
        System.out.println("Registration accepted: " + RegistrationManager.promptRegistration(28, "Example"));
      }
    });
    System.exit(0);
  }
}
