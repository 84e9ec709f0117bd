/*
 * Runs at shutdown. It subtracts the session's length in seconds from the stored offsetB, raises
 * offsetA to the exit time if that is later, and saves the image state. Any failure is silently
 * dropped.
 */
package app.license;

final class ClockSyncHook implements Runnable {

  ClockSyncHook() {}

  public final void run() {
    int endTime = (int)(System.currentTimeMillis() / 1000L);
    int delta = endTime - RegistrationManager.startTime;
    try {
      ImageResources.loadImage();
      ImageResources.offsetB -= delta;
      if (endTime > ImageResources.offsetA) {
        ImageResources.offsetA = endTime;
      }
      ImageResources.saveImage();
      ImageResources.release();
    } catch (Exception e) {
      return;
    }
  }
}
