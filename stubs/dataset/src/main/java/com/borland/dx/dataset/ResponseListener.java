// An interface of the replacement for the dataset library, written from 001_datastore's calls.
package com.borland.dx.dataset;

import java.util.EventListener;

/** Answers the ResponseEvents dispatched to it. */
public interface ResponseListener extends EventListener {
  void response(ResponseEvent event);
}
