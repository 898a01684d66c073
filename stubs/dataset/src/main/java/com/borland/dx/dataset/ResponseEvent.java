// A replacement for the dataset library's class of this name, written from 001_datastore's calls.
package com.borland.dx.dataset;

import com.borland.jb.util.Dispatch;

import java.util.EventListener;
import java.util.EventObject;

/**
 * A question put to the ResponseListeners of an EventMulticaster; each listener may answer with
 * ok, cancel or ignoreAll, and the last answer stands. The code tells what is asked; the message
 * is the text or exception that goes with it.
 */
public class ResponseEvent extends EventObject implements Dispatch {
  private static final int NONE = 0, OK = 1, CANCEL = 2, IGNORE_ALL = 3;

  private final int code;
  private final Object message;
  private int response = NONE;

  public ResponseEvent(Object source, int code, Object message) {
    super(source);
    this.code = code;
    this.message = message;
  }

  public int getCode() { return code; }

  public Object getMessage() { return message; }

  public void ok() { response = OK; }

  public void cancel() { response = CANCEL; }

  public void ignoreAll() { response = IGNORE_ALL; }

  public boolean isOk() { return response == OK; }

  public boolean isCancel() { return response == CANCEL; }

  public boolean isIgnoreAll() { return response == IGNORE_ALL; }

  public void dispatch(EventListener listener) {
    if (listener instanceof ResponseListener) {
      ((ResponseListener) listener).response(this);
    }
  }
}
