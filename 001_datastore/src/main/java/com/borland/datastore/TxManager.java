package com.borland.datastore;

import com.borland.dx.dataset.Designable;
import com.borland.jb.util.EventMulticaster;

/**
 * <p>Configures the transaction and recovery log behavior of a store.</p>
 * <p>Settings made while the manager is closed are held as pending settings
 * and are copied to the active settings when it is opened.</p>
 * <p>While open, a background thread runs a checkpoint once the log has grown
 * by more than the check frequency since the last checkpoint.</p>
 */
public class TxManager implements Designable, Runnable {

  private EventMulticaster listeners;

  /** true if the underlying store is opened in readOnly mode */
  boolean readOnly;
  long logSize;
  /** settings reported by the log store when this manager was opened */
  TxState status;
  /** copy of the pending settings taken when this manager was opened */
  TxState activeSettings = null;
  /** the store's log handle */
  TxHandle logStore;
  /** true while this manager is open */
  boolean open;
  /** reader-writer for the log-file */
  FileMetrics logWriter;
  /** shutdown listener */
  private StreamErrorListener shutdownListener;

  /** checkpoint thread to force the checkpoint */
  private Thread checkpointThread;
  private boolean checkpointing;
  /** Log position of the last checkpoint. */
  private long lastCheckpoint;
  /**
   * Log position the store has to pass before the next checkpoint is taken.
   */
  private long checkpointThreshold;


  /**
   * Holder object for the pending settings of this manager.  These settings
   * are applied when the manager is opened.
   */
  private TxState pendingSettings = new TxState();
  /** cipher passed in when this manager is opened */
  private transient BlockCipher cipher;

  /** second log directory. */
  private String bLogDir;
  /** highest allowed check frequency. */
  public static final int MAX_CHECK_FREQUENCY=0x7fffffff;
  /** lowest allowed check frequency. */
  public static final int MIN_CHECK_FREQUENCY=0x2000;
  /**
   * Default amount of log written between two checkpoints.
   */
  public static final int DEFAULT_CHECK_FREQUENCY=0xc00000;
  /**
   * Maximum log block size.
   * The block size is in K.
   */
  public static final int MAX_LOG_BLOCK_SIZE=16;
  /**
   * Minimum log block size.
   * The block size is in K.
   */
  public static final int MIN_LOG_BLOCK_SIZE=4;
  /** The log block size to use if no other size is specified. */
  public static final int DEFAULT_LOG_BLOCK_SIZE=0x4;
  /**
   * Maximum number of open log files.
   */
  public static final int MAX_OPEN_LOGS=16;
  /**
   * Minimum number of open log files.
   */
  public static final int MIN_OPEN_LOGS=2;

  /** The number of open log files to use if no other number is specified. */
  public static final int DEFAULT_OPEN_LOGS=0x2;

  /** The default maximum size of a log file. */
  public static final int DEFAULT_LOG_SIZE=0x4000000;
  /** Minimum log file size. */
  public static final int MIN_LOG_SIZE=0x20000;

  final BlockCipher getCipher() {
    return cipher;
  }


  /**
   * While the transaction manager is open, the active settings are returned.
   * Otherwise, the pending settings are returned.
   * @return the current settings
   */
  private final TxState currentSettings() {
    // activeSettings is non-null whenever open is true: open() assigns it before setting open, and
    // shutdown() clears open before nulling it.
    return open ? activeSettings : pendingSettings;
  }

  /**
   * Returns the pending settings of the TxManager, which are applied
   * the next time it is opened.
   */
  final TxState getPendingSettings() {
    return pendingSettings;
  }

  /**
   * Returns the raw enabled state of the pending settings.
   */
  final int getEnabledState() {
    return pendingSettings.enabledState;
  }


  /**
   * Use this method only to reinstate the state previously returned by
   * getEnabledState().
   * @param enableTx as returned by getEnabledState()
   */
  final void setEnabledState(int enableTx) {
    pendingSettings.enabledState = enableTx;
  }

  /**
   * @return false if this transaction manager is disabled.
   */
  public final boolean isEnabled() {
    // Only the value 1 counts as disabled; 0 or any other restored value reads as enabled.
    return pendingSettings.enabledState != 1;
  }

  /**
   * Enables or disables this transaction manager.
   * @param enable true to enable the transaction manager.
   */
  public final void setEnabled(boolean enable) {
    if(enable) {
      pendingSettings.enabledState = 0;
    } else {
      pendingSettings.enabledState = 1;
    }
    // Only pending settings change; while open, the store is asked to reopen.
    refreshLogStore();
  }


  /** run a background checkpoint */
  public void run() {

    long nextCheckSpot;

    // Local copy, because shutdown() may null logStore while this thread runs.
    TxHandle store = logStore;
    if (store != null) {
      // Checks the store's position against the threshold again, since the log may have moved
      // after the thread was started.
      if (store.writeBuffer(null) > checkpointThreshold) {
        try {
          store.attachManager(this);
        } catch (Exception ex) {
          // The store's blocks were not all written: the log and the baseline stay as they are.
          checkpointThread = null;
          return;
        }
        // Position is read again after attachManager, which may have moved it.
        nextCheckSpot = store.writeBuffer(null);
        boolean isPreallocated = store.isStoreReady();
        // Same lock as shutdown(), which nulls logWriter, so the open check and writer use stay
        // consistent.
        synchronized (this) {
          if (open) {
            // never go past the committed position
            if (nextCheckSpot > activeSettings.committedAt)
              nextCheckSpot = activeSettings.committedAt;

            try {
              if (isPreallocated) {
                logWriter.truncate(nextCheckSpot);
              }
            } catch (Exception ex) {
            }
            // Both the baseline and the threshold move to the writer's position, so the next run
            // needs new log beyond this point.
            lastCheckpoint = logWriter.position();
            checkpointThreshold = lastCheckpoint;
          }
        }
      } else {
        // Premature run: only the baseline moves and the threshold is left as it was.
        synchronized (this) {
          if (open) {
            // checkpoint was executed prematurely. go again later.
            lastCheckpoint = logWriter.position();
          }
        }
      }
    }
    // Clearing this lets startCheckpointIfDue start the next checkpoint; until then no second
    // thread is started.
    checkpointThread = null;
  }


  /**
   * Starts a checkpoint thread if more log than the check frequency has been
   * written since the last checkpoint.
   */
  final synchronized void startCheckpointIfDue() {
    // At most one checkpoint thread, and none when closed or read-only.
    if (!open || readOnly || checkpointThread != null)
      return;
    // Flushed first so the position includes buffered log.
    logWriter.flush();
    // Max log size serves as the file length; the check frequency is the trigger distance.
    if (logDistance(activeSettings.maxLogSize,logWriter.position(),lastCheckpoint) > activeSettings.checkFrequency) {
      checkpointThread = new Thread(this,"CheckPoint");
      checkpointThread.start();
    }
  }


  /**
   * Distance between two log positions.  The high 32 bits of a position hold the
   * log file number, the low 32 bits the offset within that file.
   */
  private final long logDistance(long fileSize, long target, long start) {
    int targetLog = (int)(target>>32);
    int startLog = (int)(start>>32);
    // A start past the target gives 0, so no checkpoint is triggered.
    if (start > target){
      return 0;
    }else if (targetLog == startLog) {
      return target - start;
    } else {
      // fileSize is long, so the product can't overflow int. Example with file size
      // 0x4000000: target file 2 offset 0x1000, start file 1 offset 0x3000 gives 0x4000000 +
      // 0x1000 - 0x3000 = 0x3FFE000.
      return (targetLog - startLog) * fileSize +
          (target & 0xffffffffL) - (start & 0xffffffffL);
    }
  }



  final void setListeners(EventMulticaster multicaster) {
    listeners = multicaster;
  }

  /**
   * @return the file name of the log store
   */
  final String getStoreLocation() {
    // Requires logStore to be set; shutdown() clears it.
    return logStore.getFileName();
  }

  /**
   * Closes the log writer and notifies the shutdown listener, if any.
   * @param sysTimeMillis passed on to the log writer.
   */
  synchronized void shutdown(long sysTimeMillis ) {
    // Must run before logStore is cleared below, since getStoreLocation reads it.
    if (open && shutdownListener!=null) {
      shutdownListener.shutDownBegin(getStoreLocation());
    }
    // The writer is closed even if the manager is not open.
    if (logWriter!=null) {
      logWriter.close(sysTimeMillis);
      logWriter = null;
    }
    if (open) {
      open = false;
      if (shutdownListener!=null) {
        // The end notice comes after the writer is closed.
        shutdownListener.shutDownEnd(getStoreLocation());
        shutdownListener.close();
      }
    }
    // cipher and status are kept after shutdown.
    shutdownListener = null;
    logStore = null;
    activeSettings = null;
  }

  /**
   * Opens this transaction manager: copies the pending settings to the active
   * settings and creates the log writer for the log store.
   * @param encryption the cipher kept for this manager.
   */
  synchronized void open(BlockCipher encryption) {
    if (!open) {
      // A read-only store with no max log size gets MIN_LOG_SIZE written into the pending
      // settings, so it persists to later opens; no reopen happens because open is still false.
      if (readOnly && pendingSettings.maxLogSize==0) {
        setMaxLogSize(TxManager.MIN_LOG_SIZE);
      }
      // Copied so later setters change only the pending settings until the next open.
      activeSettings = pendingSettings.copy();
      // setLogStore must have been called before open.
      status = logStore.currentTx();
      logWriter = new FileMetrics();
      if (!readOnly) {
        if (isRecordStatus() || status.isRecordStatus()) {
          shutdownListener = new StreamErrorListener();
        }
        // May pass null when record status is off in both the pending and the store settings.
        logWriter.setShutdownListener(shutdownListener);
      }
      // The writer is bound to the store and given this manager before it is opened.
      logStore.bindTx(logWriter);
      logWriter.setManager(this);
      cipher = encryption;
      logWriter.open();
      // Checkpoint distance is measured from the committed position at open.
      lastCheckpoint = activeSettings.committedAt;
      checkpointThreshold = lastCheckpoint;
      // Set last, so currentSettings and the checkpoint thread see completed active settings.
      open = true;
    }
  }
  final boolean isOpen() {
    return open;
  }
  synchronized void setLogStore(TxHandle store) {
    logStore = store;
  }

  /**
   * Asks the log store to reopen if this manager is open.
   */
  private final void refreshLogStore() {
    if (open) {
      logStore.reopenStore();
    }
  }

  public boolean isSoftCommit() {
    return currentSettings().softCommit == 1;
  }

  public synchronized void setSoftCommit(boolean softCommit) {
    if (softCommit)
      pendingSettings.softCommit = 1;
    else
      pendingSettings.softCommit = 0;
    refreshLogStore();
  }

  /**
   * Amount of log written between two checkpoints.
   */
  public int getCheckFrequency() {
    // A pending value of 0 means unset and reads as the default; while open, the active value is
    // returned as copied, without that substitution.
    return open ? activeSettings.checkFrequency :
      pendingSettings.checkFrequency == 0 ? DEFAULT_CHECK_FREQUENCY :
      pendingSettings.checkFrequency;
  }

  /**
   * No range check against MIN/MAX_CHECK_FREQUENCY here.
   */
  public synchronized void setCheckFrequency(int checkFrequency) {
    pendingSettings.checkFrequency = checkFrequency;
    refreshLogStore();
  }

  public final boolean isRecordStatus() {
    return currentSettings().recordStatus == 1;
  }

  /**
   * Set recordStatus to true in order to enable record status logging.
   */
  public final synchronized void setRecordStatus(boolean logChanges) {
    if (logChanges)
      pendingSettings.recordStatus = 1;
    else
      pendingSettings.recordStatus = 0;
    refreshLogStore();
  }

  /**
   * Maximum size of a log file. */
  public int getMaxLogSize() {
    // A pending value of 0 reads as DEFAULT_LOG_SIZE; the active value is returned as copied.
    return open ? activeSettings.maxLogSize :
      pendingSettings.maxLogSize == 0 ? DEFAULT_LOG_SIZE :
      pendingSettings.maxLogSize;
  }

  /**
   * Maximum size of a log file.
   * @param size maximum log file size
   */
  public synchronized void setMaxLogSize(int size) {
    pendingSettings.maxLogSize = size;
    refreshLogStore();
  }

  /** Maximum number of open log files */
  public int getMaxOpenLogs() {
    // A pending value of 0 reads as DEFAULT_OPEN_LOGS.
    return open ? activeSettings.maxOpenLogs :
    pendingSettings.maxOpenLogs == 0 ? TxManager.DEFAULT_OPEN_LOGS : pendingSettings.maxOpenLogs;
  }

  /**
   * Maximum number of open log files.
   * @param simultaneous maximum number of open log files
   */
  public synchronized void setMaxOpenLogs(int simultaneous) {
    pendingSettings.maxOpenLogs = simultaneous;
    refreshLogStore();
  }

  /**
   * The second log directory.
   */
  public final String getBLogDir() {
    return bLogDir;
  }

  /**
   * The first log directory.
   */
  public final String getALogDir() {
    return currentSettings().aLogDir;
  }
  /**
   * The second log directory.
   */
  public synchronized void setBLogDir(String dir ) {
    // Not held in the pending settings, so it changes at once rather than at the next open.
    bLogDir = dir;
    pendingSettings.readOnly = true;
    refreshLogStore();
  }

  /**
   * The first log directory.
   */
  public synchronized void setALogDir(String dir ) {
    pendingSettings.aLogDir = dir;
    pendingSettings.readOnly = true;
    refreshLogStore();
  }

  /**
   * @return log block size in Kbytes.
   */
  public final int getLogBlockSize() {
    // Stored in bytes and returned in K with integer division, e.g. the default 4 * 1024 = 4096
    // gives 4.
    return (open ? activeSettings.logBlockSize :
             pendingSettings.logBlockSize == 0 ? DEFAULT_LOG_BLOCK_SIZE * 1024 :
            pendingSettings.logBlockSize) /1024;
  }

  /**
   * Sets the log block size.
   * @param blockSizeK log block size in Kbytes.
   */
  public final void setLogBlockSize(int blockSizeK) {
    // Stored in bytes, e.g. 8 becomes 8192; no range check here and no store refresh.
    pendingSettings.logBlockSize = blockSizeK*1024;
  }
}
