// A replacement for the library's I/O test hook of this name, written from 001_datastore's calls
// (BlockStream): while pauseFile names a file, writes to that file wait until it is cleared;
// ignorePulse makes BlockStream skip its file syncs. Both are off by default.
package com.borland.diag;

import java.io.File;

public final class IOMonitor {
  public static volatile boolean ignorePulse;
  public static volatile String pauseFile;

  private IOMonitor() {
  }

  /** Called after a write of size bytes at offset of path; waits while path is the paused file. */
  public static void pauseWrites(String path, long offset, int size, long counter) {
    while (isPaused(path)) {
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return;
      }
    }
  }

  private static boolean isPaused(String path) {
    String paused = pauseFile;
    return paused != null && path != null
        && new File(paused).getAbsoluteFile().equals(new File(path).getAbsoluteFile());
  }
}
