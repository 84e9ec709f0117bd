/*
 * Decides whether the program may run and which registration page to show. Each public entry point
 * loads the registration by reading the text file and the encoded file and reconciling the two. It
 * then runs the evaluation time check and writes the result back to both files. The resulting
 * state chooses between returning at once, showing a dialog page and exiting. checkTrial sets
 * startTime before registering ClockSyncHook, which reads it at shutdown.
 */
package app.license;

import java.awt.EventQueue;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigInteger;

import javax.swing.JOptionPane;

/**
Loads, checks and stores registration keys.

<p>The key is kept in two files in the user's home directory: a
tab-separated text file holding the key and the user details, and a
second file holding the key encoded by modular multiplication.  The
modification times of both files carry a check value that has to match
the one inside the key.

<p>Registration states used here: 0 no key stored, 1 invalid,
2 evaluation, 4 full licence.
*/
public class RegistrationManager {
  
  private RegistrationManager() {}
  
  /**
   * The time in epoch seconds at which checkTrial ran; ClockSyncHook measures the session from
   * here.
   */
  static int startTime;
  
  private static int checkCount = 0;
  
  private static File licenseFile = null;
  
  private static File nfaFile = null;
  
  
  /**
   * Exits with status 9, after a message, if the home directory cannot be written. A non-zero
   * buildId clears both cached files first, so the file object is rebuilt on each such call.
   */
  private static synchronized File getLicenseFile(final int buildId) {
    if (buildId != 0) {
      // forget cached files
      licenseFile = null;
      nfaFile = null;
    }
    
    if (licenseFile == null) {
      final File rawhome = new File(System.getProperty("user.home"));
      
      if (!rawhome.canWrite()) {
        
        JOptionPane.showMessageDialog(
            null, "Cannot register or check registration.\n" +
            "You do not have permission to write to\n" +
            "the directory " + rawhome,
            "Error",
            JOptionPane.ERROR_MESSAGE);
        System.exit(9);
      }
      
      
      licenseFile = new File(rawhome, ".wingpath" + buildId + ".reg");
    }
    return licenseFile;
  }
  
  
  /**
   * Builds the encoded file's name from buildId: a .dat name under Windows and a dot-file
   * elsewhere. As in getLicenseFile, both caches are cleared and an unwritable home directory
   * exits.
   */
  private static synchronized File getNfaFile(final int buildId) {
    assert buildId != 0;
    if (buildId != 0) {
      // forget cached files
      licenseFile = null;
      nfaFile = null;
    }
    
    if (nfaFile == null) {
      final File rawhome = new File(System.getProperty("user.home"));
      if (!rawhome.canWrite()) {
        
        JOptionPane.showMessageDialog(
            null, "Cannot register or check registration.\n" +
            "You do not have permission to write to\n" +
            "the directory " + rawhome,
            "Error",
            JOptionPane.ERROR_MESSAGE);
        System.exit(9);
      }
      
      
      final String os = System.getProperty("os.name");
      if (os.indexOf("Windows") != -1) {
        final StringBuilder filename = new StringBuilder();
        filename.append("Nfa");
        filename.append(0x55d5+(buildId*0x135));
        filename.append(".");
        filename.append("dat");
        nfaFile = new File(rawhome, filename.toString());
      } else {
        nfaFile = new File(rawhome, ".nfa" + (0x55d5+(buildId*0x135)));
      }
    }
    return nfaFile;
  }
  
  
  // Returns false once the evaluation period has run out.
  private static boolean checkTrial(final LicenseInfo loaded) {
    // Only evaluation registrations (state 2) are time-limited, and extended licences are exempt.
    if (loaded.state != 2) {
      return true;
    }
    
    if (loaded.license.isExtended()) {
      return true;
    }
    
    startTime = (int)(System.currentTimeMillis() / 1000L);
    
    // Gives the first second after expiryDay in epoch seconds: an expiryDay of 10 gives 11 × 86400
    // = 950400.
    final int expiryTime = (loaded.license.expiryDay + 1) * 24 * 60 * 60;
    
    try {
      ImageResources.loadImage();
      
      // offsetA holds the latest time seen so far. If it is ahead of the clock it is used instead,
      // so setting the clock back regains nothing; otherwise it moves forward to now.
      int hackHourTime = startTime;
      if (ImageResources.offsetA > hackHourTime) {
        hackHourTime = ImageResources.offsetA;
      } else {
        ImageResources.offsetA = hackHourTime;
      }
      
      // offsetB only shrinks here. With an expiry of 950400 and a latest time of 900000 it becomes
      // 50400 if it was 60000, but a stored 40000 stays.
      int offsetTime = expiryTime - hackHourTime;
      if (offsetTime < ImageResources.offsetB) {
        ImageResources.offsetB = offsetTime;
      }
      
      
      // The state is saved before the expiry test, so the reduced values persist even when the
      // check fails.
      ImageResources.saveImage();
      ImageResources.release();
      
      
      if (ImageResources.offsetB <= 0) {
        return false;
      }
      
      
      try {
        // The hook charges this session's running time on exit. addShutdownHook throws
        // IllegalStateException once shutdown has begun, and the check still passes in that case.
        Runtime.getRuntime().addShutdownHook(new Thread(new ClockSyncHook()));
      } catch (IllegalStateException ise) { /* can ignore */ }
      
      return true;
    } catch (Exception e) {
      // Any failure to load or save the image counts as expired.
      return false;
    }
  }
  
  
  private static synchronized LicenseInfo loadRegistration(final int buildId, final boolean verbose) {
    
    
    LicenseInfo user = readLicenseFile(buildId);
    LicenseInfo nfa = readNfaFile(buildId);
    
    
    // The encoded file's copy is passed to activate in these cases: either copy is invalid; only
    // the encoded file has a key; the text file has a key the encoded file lacks and its revision
    // is non-zero; or the two licences differ.
    if (
        user.state == 1
        || nfa.state == 1
        || (user.state == 0 && nfa.state != 0)
        || (user.state != 0 && nfa.state == 0 && user.license.revision != 0)
        || !user.license.equals(nfa.license)
    ) {
      user.activate(nfa);
    } else if (user.state == 3) {
      
      // checkTrial is reached only when the two copies agree and the state is not 3.
      user.activate(user);
    } else if (!checkTrial(user)) {
      user.activate(user);
    }
    
    // Both files are rewritten on every load, which also renews the time stamps that carry the
    // seed.
    saveRegistration(user);
    return user;
  }
  
  
  /**
   * Joins the message with its direct cause: "Access denied" with the cause "disk full" gives
   * "Access denied: disk full". A null message becomes empty.
   */
  private static String describeError(final Throwable throwable) {
    String message = throwable.getMessage();
    if (message == null) {
      message = "";
    }
    
    Throwable nested = throwable.getCause();
    if (nested != null && nested.getMessage() != null) {
      message += ": " + nested.getMessage();
    }
    
    return message;
  }
  
  
  private static synchronized LicenseInfo readLicenseFile(final int buildId) {
    final LicenseInfo user = new LicenseInfo(buildId);
    
    
    final File licenseFile = getLicenseFile(buildId);
    if (!licenseFile.exists()) {
      return user;
    }
    
    BufferedReader reader = null;
    
    try {
      
      // The seed is the file's modification time in seconds modulo 67. Two more seeds, one hour
      // either side, tolerate a stamp that is an hour off. For example, 1000000 seconds gives 25,
      // with 43 and 7 for the neighbouring hours.
      final long fileTime = licenseFile.lastModified();
      final long fileTimeT = fileTime / 1000L;
      user.timeSeed = (int)(fileTimeT % 67L);
      user.timeSeedA = (int)((fileTimeT - 3600L) % 67L);
      user.timeSeedB = (int)((fileTimeT + 3600L) % 67L);
      
      reader = new BufferedReader(new FileReader(licenseFile));
      String line;
      lines: while ((line = reader.readLine()) != null) {
        
        if (line.charAt(0) == '#') {
          continue lines;
        }
        
        
        // Splits on every tab and keeps empty fields, so "K\t\tP" yields three fields with an
        // empty middle one.
        int tabCount = 1;
        for (int i = 0; i < line.length(); i++) {
          if (line.charAt(i) == '\t') {
            tabCount++;
          }
        }
        
        final String[] fields = new String[tabCount];
        int idx = 0;
        int start = 0;
        for (int i = 0; i < line.length(); i++) {
          if (line.charAt(i) == '\t') {
            fields[idx++] = line.substring(start, i);
            start = i+1;
          }
        }
        fields[idx] = line.substring(start);
        
        
        // The first line with at least three fields decides the result, and later lines are never
        // read.
        if (fields.length < 3) {
          continue lines;
        }
        
        user.key = fields[0];
        user.license = new LicenseKey(user.key);
        user.companyName = fields[1];
        user.productName = fields[2];
        
        
        // Three- or four-field lines lack the last two fields, so those are copied from fields 1
        // and 2.
        if (fields.length >= 5) {
          user.userName = fields[3];
          user.productId = fields[4];
        } else {
          user.userName = user.companyName;
          user.productId = user.productName;
        }
        
        // A non-empty key is accepted only when all of these hold: its serial equals the build,
        // its checksum matches fields 1 and 2, it is valid, and its issueDay is within 2 of one of
        // the three seeds. Otherwise the state becomes 1.
        if (user.key.equals("")) {
          user.state = 0;
        } else if (user.license.serial == user.buildId
            && user.license.checksum == KeyCodec.checksum(user.companyName + user.productName)
            && user.license.isValid()
            && (Math.abs(user.license.issueDay - user.timeSeed) <= 2
                || Math.abs(user.license.issueDay - user.timeSeedA) <= 2
                || Math.abs(user.license.issueDay - user.timeSeedB) <= 2))
        {
          user.updateState();
          // The seed becomes the key's issueDay, so writeLicenseFile stamps the file with the
          // value the next read will check against.
          user.timeSeed = user.license.issueDay;
        } else {
          user.state = 1;
        }
        return user;
      }
      
    } catch (IOException e) {
      JOptionPane.showMessageDialog(
          null,
          "Cannot read registration file:\n" + describeError(e),
          "Registration error",
          JOptionPane.ERROR_MESSAGE);
      System.exit(9);
    } finally {
      try {
        if (reader != null) {
          reader.close();
        }
      } catch (IOException e) { /* we abandon or succeed, but do not care! */ }
    }
    
    // no usable line found
    user.state = 1;
    return user;
  }
  
  
  private static synchronized LicenseInfo readNfaFile(final int buildId) {
    final LicenseInfo nfa = new LicenseInfo(buildId);
    
    
    final File nfaFile = getNfaFile(buildId);
    if (!nfaFile.exists()) {
      return nfa;
    }
    
    FileInputStream fis = null;
    
    try {
      
      fis = new FileInputStream(nfaFile);
      // Only what a single read call returns, at most 100 bytes, is decoded. An empty file gives
      // -1 and counts as invalid.
      final byte[] buffer = new byte[100];
      final int bytesRead = fis.read(buffer);
      if (bytesRead < 0) {
        nfa.state = 1;
        return nfa;
      }
      
      
      // This seed counts in minutes modulo 67, with alternatives 60 minutes either side, to match
      // how writeNfaFile stamps the file.
      final long fileTime = nfaFile.lastModified();
      final long fileTimeT = fileTime / (60L*1000L);
      nfa.timeSeed = (int)(fileTimeT % 67L);
      nfa.timeSeedA = (int)((fileTimeT + 60L) % 67L);
      nfa.timeSeedB = (int)((fileTimeT - 60L) % 67L);
      
      nfa.key = decodeKey(buffer, bytesRead);
      nfa.license = new LicenseKey(nfa.key);
      nfa.companyName = "";
      nfa.productName = "";
      nfa.userName = "";
      nfa.productId = "";
      
      // With revision 0 the time stamp is not compared at all. Other revisions must match one of
      // the three seeds exactly, not within 2.
      if (nfa.key.equals("")) {
        nfa.state = 0;
      } else if (nfa.license.serial != nfa.buildId
          || !nfa.license.isValid()) {
        nfa.state = 1;
      } else if (nfa.license.revision == 0) {
        nfa.updateState();
        nfa.timeSeed = nfa.license.issueDay;
      } else if (nfa.license.issueDay != nfa.timeSeed
          && nfa.license.issueDay != nfa.timeSeedA
          && nfa.license.issueDay != nfa.timeSeedB) {
        nfa.state = 1;
      } else {
        nfa.updateState();
        nfa.timeSeed = nfa.license.issueDay;
      }
      return nfa;
    } catch (IOException e) {
      
    } finally {
      try {
        if (fis != null) {
          fis.close();
        }
      } catch (IOException e) { /* we abandon or succeed, but do not care! */ }
    }
    
    // read failed
    nfa.state = 1;
    return nfa;
  }
  
  
  /**
   * The text file is written first, then the encoded file; both set their time stamps from
   * user.timeSeed.
   */
  static synchronized void saveRegistration(final LicenseInfo user) {
    writeLicenseFile(user);
    writeNfaFile(user);
  }
  
  
  /**
   * writeNfaFile stores the key multiplied by KeyCodec.mixer modulo KeyCodec.modulus. This
   * multiplies the stored signed big-endian value by KeyCodec.modInverse under the same modulus,
   * and a zero result means no key.
   */
  private static String decodeKey(final byte[] bytes, final int length) {
    final byte[] trimmed = new byte[length];
    for (int i = 0; i < length; i++) {
      trimmed[i] = bytes[i];
    }
    final BigInteger mixed = new BigInteger(trimmed);
    final BigInteger keyvalue = mixed.multiply(KeyCodec.modInverse).mod(KeyCodec.modulus);
    
    if (keyvalue.signum() == 0) {
      return "";
    }
    return keyvalue.toString();
  }
  
  
  private static synchronized void writeNfaFile(final LicenseInfo user) {
    // Without a key nothing is written, and an existing encoded file keeps its contents and stamp.
    if (user.key.equals("")) {
      return;
    }
    
    FileOutputStream fos = null;
    try {
      final File nfaFile = getNfaFile(user.buildId);
      
      long timeSeed;
      if (nfaFile.exists()) {
        
        timeSeed = nfaFile.lastModified();
      } else {
        
        timeSeed = System.currentTimeMillis() - 8665980000L;
      }
      
      // The base time is cut down to whole blocks of 67 minutes, and the seed is added as a count
      // of minutes plus 17 seconds. A seed of 25 therefore lands 25 min 17 s into a block, and
      // readNfaFile's minutes modulo 67 give 25 again.
      long fileDay = (timeSeed / (67L*60L*1000L));
      
      
      // the seed is encoded in the minute of the file's time stamp
      long fileTime = (fileDay * 67L + user.timeSeed) * 60L*1000L + 17L*1000L;
      
      
      fos = new FileOutputStream(nfaFile);
      final BigInteger key = (user.key.equals("") ? BigInteger.ZERO : new BigInteger(user.key));
      final BigInteger mixed = key.multiply(KeyCodec.mixer).mod(KeyCodec.modulus);
      final byte[] storeKey = mixed.toByteArray();
      fos.write(storeKey);
      fos.close();
      // The stamp is set only after the bytes are written and the stream closed, so the write
      // cannot overwrite it.
      nfaFile.setLastModified(fileTime);
    } catch (IOException e) {
      
    } finally {
      try {
        if (fos != null) {
          fos.close();
        }
      } catch (IOException e) {
        
      }
    }
  }
  
  
  private static synchronized void writeLicenseFile(final LicenseInfo user) {
    try {
      final File licenseFile = getLicenseFile(user.buildId);
      final PrintWriter writer = new PrintWriter(new FileOutputStream(licenseFile));
      // One tab-separated line in the five-field order that readLicenseFile parses.
      writer.println(user.key + "\t" + user.companyName + "\t" + user.productName + "\t" + user.userName + "\t" + user.productId);
      writer.close();
      long fileTime = licenseFile.lastModified();
      fileTime = fileTime - (fileTime % (67L*1000L));  // round down to nearest multiple of 67 seconds
      // Adding the seed in seconds to a multiple of 67 seconds makes the time in seconds leave
      // remainder seed modulo 67, which is the value readLicenseFile recovers.
      fileTime += (user.timeSeed * 1000);
      licenseFile.setLastModified(fileTime);
    } catch (IOException e) {
      JOptionPane.showMessageDialog(
          null,
          "Cannot write registration file:\n" + describeError(e),
          "Registration error",
          JOptionPane.ERROR_MESSAGE);
      System.exit(9);
    }
  }
  
  
  public static boolean promptRegistration(final int buildId, final String productName) {
    // The method builds and shows a Swing dialog, so it refuses to run off the event dispatch
    // thread.
    if (!EventQueue.isDispatchThread()) {
      throw new IllegalStateException("Not event dispatch thread");
    }
    
    
    try {
      ImageResources.openClassPath();
    } catch (FileNotFoundException fnfe) {
      JOptionPane.showMessageDialog(null, fnfe.getMessage(), "File not found", JOptionPane.ERROR_MESSAGE);
      System.exit(9);
    }
    
    
    final LicenseInfo loaded = loadRegistration(28, true);
    
    
    final RegistrationDialog dialog = new RegistrationDialog(productName, loaded);
    // States 3 and 5 open the page tagged "full1", and no key opens evaluation sign-up. A running
    // evaluation opens the page tagged "remind", and a full licence returns true without a dialog.
    // Any other state exits with status 9.
    switch (loaded.state) {
      case 3:
      case 5:
        return dialog.showPage("full1");
      case 0:
        return dialog.showPage("eval1");
      case 2:
        return dialog.showPage("remind");
      case 4:
        return true;
      default:
        System.exit(9);
        return false;  // not executed
    }
  }
  
  
  /**
   * Returns true for a full licence and offers the page tagged "full1" to an evaluation user. Any
   * other state exits with status 9.
   */
  public static boolean requireFullLicense(final int buildId, final String productName) {
    if (!EventQueue.isDispatchThread()) {
      throw new IllegalStateException("Not event dispatch thread");
    }
    
    
    final LicenseInfo loaded = loadRegistration(28, true);
    if (loaded.state == 4) {
      return true;
    }
    
    
    if (loaded.state != 2) {
      System.exit(9);
    }
    
    
    final RegistrationDialog dialog = new RegistrationDialog(productName, loaded);
    return dialog.showPage("full1");
  }
  
  
  /**
   * Exits unless the registration is an evaluation or a full one. A full licence gives five lines,
   * and an evaluation adds a sixth saying "today" when at most one day remains, otherwise, for
   * example, "in 12 days".
   */
  public static String[] getRegistrationDetails(final int buildId) {
    final LicenseInfo loaded = loadRegistration(28, true);
    final LicenseKey licenseKey = loaded.license;
    
    
    if (loaded.state != 2 && loaded.state != 4) {
      System.exit(9);
    }
    
    final String[] details = new String[loaded.state == 4 ? 5 : 6];
    
    details[0] = "Registration details:";
    details[1] = "   Reference: " + licenseKey.edition;
    details[2] = "   License type: " + (loaded.state == 4 ? "Full" : "Evaluation");
    details[3] = "   User: " + loaded.companyName;
    details[4] = "   Company: " + loaded.productName;
    
    if (loaded.state == 2) details[5] = "Registration will expire " + (licenseKey.daysRemaining() <= 1 ? "today" : "in " + licenseKey.daysRemaining() + " days");
    
    return details;
  }

}
