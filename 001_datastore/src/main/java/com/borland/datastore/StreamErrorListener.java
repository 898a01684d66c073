package com.borland.datastore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Date;

/**
 * Appends text entries to an error log file. Every logging call does nothing unless open or create
 * succeeded, and opening needs setFileName first.
 */
class StreamErrorListener {

  private PrintWriter writer;
  private String fileName;
  private boolean opened;
  private Date timestamp = new Date();

  public StreamErrorListener() {
  }

  /**
   * Logs that the log is being truncated.
   * @param fileName String
   * @param startBlock int
   * @param lastBlock int
   */
  public void truncateLog(String fileName, int startBlock, int lastBlock) {
    if (opened) {
      writeText("TRUNCATE_LOG ");
      writeTimestamp();
      writeLine("file:  " + fileName + " start block:  " + startBlock + " last block:  " +
                lastBlock);
    }
  }

  /**
   * Logs that log blocks are being cleared.
   * @param fileName String
   * @param startBlock int
   * @param blockCount int
   */
  public void clearBlocks(String fileName, int startBlock, int blockCount) {
    if (opened) {
      writeText("CLEAR_LOG_BLOCKS ");
      writeTimestamp();
      writeLine("file:  " + fileName + " start block:  " + startBlock +
                " block count:  " + blockCount);
    }
  }

  /**
   * Logs a failed operation with its stack trace.
   * @param fileName String
   * @param e Exception
   */
  public void operationFailed(String fileName, Exception e) {
    if (opened) {
      writeErrorPrefix();
      writeText("OPERATION_FAILED ");
      writeTimestamp();
      writeLine("file:  " + fileName);
      writeStackTrace(e);
    }
  }

  /**
   * Logs that a duplex log was repaired.
   * @param fileName String
   */
  public void repairedDuplexLog(String fileName) {
    writeEntry("REPAIRED_DUPLEX_LOG", fileName);
  }

  /**
   * Logs that a duplex log is being repaired.
   * @param sourceName String
   * @param targetName String
   * @param startBlock int
   * @param endBlock int
   */
  public void repairingDuplexLog(String sourceName, String targetName, int startBlock, int endBlock) {
    writeEntry("REPAIRING_DUPLEX_LOG", "source:  " + sourceName + " destination:  " + targetName + " start block: " + startBlock + " endBlock:  " + endBlock);
  }

  /**
   * Logs that the ping pong block is being rewritten.
   * @param fileName String
   * @param targetBlock int
   */
  public void pingPongRewrite(String fileName, int targetBlock) {
    writeEntry("REWRITING_PING_PONG", fileName + " target block:  " + targetBlock);
  }

  /**
   * Logs that the ping pong block is being repaired.
   * @param fileName String
   * @param targetBlock int
   */
  public void pingPongRepair(String fileName, int targetBlock) {
    writeEntry("REPAIRING_PING_PONG", fileName + " target block:  " + targetBlock);
  }

  /**
   * Logs that shutdown has completed.
   * @param fileNameInfo String
   */
  public void shutDownEnd(String fileNameInfo) {
    writeEntry("SHUTDOWN", fileNameInfo);
  }

  /**
   * Logs that shutdown is beginning.
   * @param fileNameInfo String
   */
  public void shutDownBegin(String fileNameInfo) {
    writeEntry("SHUTTING_DOWN", fileNameInfo);
  }

  /**
   * Logs that restart has completed.
   * @param fileNameInfo String
   */
  public void restartEnd(String fileNameInfo) {
    writeEntry("RESTARTED", fileNameInfo);
  }

  /**
   * Logs that restart is beginning.
   * @param fileNameInfo String
   */
  public void restartBegin(String fileNameInfo) {
    writeEntry("RESTARTING", fileNameInfo);
  }

  /**
   * Logs an error that is being retried.
   * @param fileName String
   * @param e  Exception
   */
  public void errorRetry(String fileName, Exception e) {
    if (opened) {
      writeText("RETRYING");
      writeTimestamp();
      writeLine("file:  " + fileName + " Exception:  " + e);
    }
  }

  /**
   * Logs a file length error with its stack trace.
   * @param fileName String
   * @param e Exception
   */
  public void fileLengthError(String fileName, Exception e) {
    if (opened) {
      writeErrorPrefix();
      writeText("FILE_LENGTH ");
      writeTimestamp();
      writeLine("file:  " + fileName);
      writeStackTrace(e);
    }
  }

  /**
   * Logs a file exists error.
   * @param fileName String
   */
  public void fileExistsError(String fileName) {
    if (opened) {
      writeErrorPrefix();
      writeText("FILE_EXISTS ");
      writeTimestamp();
      writeLine("file:  " + fileName);
    }
  }

  /**
   * Logs a failed read with its stack trace.
   * @param fileName String
   * @param pos long
   * @param off int
   * @param len int
   * @param e Exception
   */
  public void readError(String fileName, long pos, int off, int len, Exception e) {
    if (opened) {
      writeErrorPrefix();
      writeText("READ ");
      writeTimestamp();
      writeLine("file:  " + fileName + " pos: " + pos + " off: " + off +
                " length: " + len);
      writeStackTrace(e);
    }
  }

  /**
   * Logs a failed or retried write with its stack trace.
   * @param fileName String
   * @param pos long
   * @param off int
   * @param len int
   * @param retry boolean
   * @param e Exception
   */
  public void writeError(String fileName, long pos, int off, int len, boolean retry, Exception e) {
    if (opened) {
      if (retry) {
        writeText("RETRIED_WRITE");
      } else {
        writeText("WRITE_ERROR ");
      }
      writeTimestamp();
      writeLine("file:  " + fileName + " pos: " + pos + " off: " + off +
                " length: " + len);
      writeStackTrace(e);
    }
  }

  // Helper methods

  private final void writeEntry(String key, String fileNameInfo) {
    // One entry: the key, a timestamp, then the file information, all on one line.
    if (opened) {
      writeText(key + " ");
      writeTimestamp();
      writeLine("file:  " + fileNameInfo);
    }
  }

  private final void writeStackTrace(Exception e) {
    e.printStackTrace(writer);
  }

  private final void writeNewline() {
    writer.println();
  }

  private final void writeLine(String string) {
    writer.println(string);
  }

  private final void writeErrorPrefix() {
    writer.print("ERROR ");
  }

  private final void writeText(String string) {
    writer.print(string);
  }

  /**
   * Writes the current time, readable and in hex.
   */
  private final void writeTimestamp() {
    // Each entry reuses one Date and shows the time both readable and as hexadecimal milliseconds.
    long now = System.currentTimeMillis();
    timestamp.setTime(now);
    writeText(timestamp.toString() + " (" + Long.toHexString(now) + ") ");
  }

  /**
   * Closes the error log if it is open.
   */
  public void close() {
    // opened is cleared first so later calls write nothing, and a second close does no harm.
    if (opened) {
      opened = false;
      writer.close();
    }
  }

  /**
   * Creates the error log, replacing any existing file.
   */
  public void create() {
    try {
      // Without append mode, an existing file is truncated. Autoflush writes out each println. If
      // opening fails, opened stays false and logging stays off without any error.
      writer = new PrintWriter(new FileOutputStream(fileName), true);
      opened = true;
    }
    catch (Exception ignored) {}
  }

  /**
   * Opens the error log for appending, creating it if it does not exist.
   */
  public void open() {
    // A missing file is created; an existing one is appended to.
    if (!( (new File(fileName).exists()))) {
      create();
    }
    else {
      try {
        writer = new PrintWriter(new FileOutputStream(fileName, true), true);
        // A blank line separates this session's entries from earlier ones.
        writer.println();
        opened = true;
      }
      catch (Exception ignored) {}
    }
  }

  /**
   * Sets the file name for the error log.
   *
   * @param fileName String
   */
  public void setFileName(String fileName) {
    this.fileName = fileName;
  }
}
