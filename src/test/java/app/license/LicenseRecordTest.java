/*
 * Tests the key's digit fields, its validity and equality, the time stamp on the text file, and
 * the clock file's round trip through ClockSyncHook. Before each test, user.home points at a fresh
 * temporary folder, so the key and clock files are written there and start out absent.
 */
package app.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The key's fields, the stored record's time stamps and the evaluation clock. No key used here
 * checks for build 28.
 */
public class LicenseRecordTest {
  
  @Rule
  public TemporaryFolder home = new TemporaryFolder();
  
  @Before
  public void useTemporaryHome() {
    // This runs in @Before, after the rule has created the folder, so getRoot is valid.
    System.setProperty("user.home", home.getRoot().getPath());
  }
  
  @Test
  public void keyFieldsAreReadFromTheLowestDigitsUp() {
    final LicenseKey key = new LicenseKey("300050421123456");
    assertEquals(3456, key.checksum);
    assertEquals(12, key.serial);
    assertEquals(1, key.revision);
    assertEquals(42, key.issueDay);
    assertEquals(50, key.expiryDay);
    assertEquals(3, key.edition);
    assertTrue(key.isValid());
    assertFalse(key.isExtended());
    assertTrue(new LicenseKey("300050422123456").isExtended());
    
    // an issue day of 67 or more cannot be carried by the time stamps
    assertFalse(new LicenseKey("300050671123456").isValid());
    assertFalse(new LicenseKey("").isValid());
    // Text containing a letter cannot be parsed, so the value is 0.
    assertFalse(new LicenseKey("12a4").isValid());
    assertFalse(new LicenseKey("-300050421123456").isValid());
  }
  
  @Test
  public void keysAreEqualByValue() {
    // Both texts fail to parse and give 0, so they compare equal.
    assertEquals(new LicenseKey(""), new LicenseKey("not a number"));
    // Leading zeros parse to the same number, 42.
    assertEquals(new LicenseKey("0042"), new LicenseKey("42"));
    assertEquals(new LicenseKey("0042").hashCode(), new LicenseKey("42").hashCode());
    assertNotEquals(new LicenseKey("42"), new LicenseKey("43"));
  }
  
  @Test
  public void textFileStampCarriesTimeSeedAndEmptyKeyWritesNoEncodedFile() {
    final LicenseInfo info = new LicenseInfo(28);
    info.userName = "Ann";
    info.productId = "None";
    info.timeSeed = 42;
    RegistrationManager.saveRegistration(info);
    
    final File text = new File(home.getRoot(), ".wingpath28.reg");
    // The stamp is read back as seconds mod 67; saveRegistration is expected to set the
    // modification time so that this equals timeSeed 42.
    assertEquals(42, text.lastModified() / 1000L % 67L);
    assertFalse(new File(home.getRoot(), ".nfa30625").exists());
  }
  
  @Test
  public void clockHookChargesTheSessionAndRaisesTheLatestTime() throws Exception {
    ImageResources.loadImage();
    assertEquals(0, ImageResources.offsetA);
    assertEquals(Integer.MAX_VALUE, ImageResources.offsetB);
    ImageResources.offsetA = 1000;
    ImageResources.offsetB = 5000;
    ImageResources.saveImage();
    ImageResources.release();
    
    final int now = (int)(System.currentTimeMillis() / 1000L);
    // The session is made to have started 100 seconds ago.
    RegistrationManager.startTime = now - 100;
    new ClockSyncHook().run();
    
    ImageResources.loadImage();
    ImageResources.release();
    // The latest time is raised from 1000 to at least now.
    assertTrue(ImageResources.offsetA >= now);
    // About 100 seconds should come off the 5000 left; the ten-second margin allows for a slow
    // run.
    assertTrue(ImageResources.offsetB <= 4900 && ImageResources.offsetB >= 4890);
  }
}
