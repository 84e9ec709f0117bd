/*
 * Reads and writes two ints in the file .nfaclock under user.home: the latest time seen and the
 * seconds left. It also checks that image/icon.png is on the class path. loadImage must come
 * first, because it opens the file that saveImage and release then use, and the file stays open
 * between those calls.
 */
package app.license;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Keeps the evaluation clock between runs in a small file in the user's home directory, and checks
 * that the dialog's images are on the class path. offsetA is the latest time ever seen (seconds
 * since the epoch), offsetB the seconds of evaluation left.
 */
final class ImageResources {
  
  private ImageResources() {}
  
  static int offsetA;
  static int offsetB;
  
  private static RandomAccessFile imageFile = null;
  
  
  /**
   * Throws FileNotFoundException naming the first image that is missing.
   */
  static void openClassPath() throws FileNotFoundException {
    final String name = "image/icon.png";
    if (ImageResources.class.getClassLoader().getResource(name) == null) {
      throw new FileNotFoundException("Cannot find " + name + " on the class path");
    }
  }
  
  /**
   * Opens the file and reads both values. A missing or empty file gives offsetA 0 and offsetB
   * Integer.MAX_VALUE, so checkTrial lowers offsetB to the time to expiry.
   */
  static void loadImage() throws IOException {
    final File home = new File(System.getProperty("user.home"));
    // Mode "rw" creates the file when it is absent, so a first run sees a length of 0.
    imageFile = new RandomAccessFile(new File(home, ".nfaclock"), "rw");
    // Fewer than 8 bytes cannot hold two ints, so a truncated file is treated like a new one.
    if (imageFile.length() < 8) {
      offsetA = 0;
      offsetB = Integer.MAX_VALUE;
    } else {
      offsetA = imageFile.readInt();
      offsetB = imageFile.readInt();
    }
  }
  
  static void saveImage() throws IOException {
    // Seeking to 0 overwrites the two values in place; the file is never shortened.
    imageFile.seek(0);
    imageFile.writeInt(offsetA);
    imageFile.writeInt(offsetB);
  }
  
  static void release() throws IOException {
    imageFile.close();
  }
}
