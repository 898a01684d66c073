// A replacement for the dataset library's interface of this name, written from 001_datastore's calls.
package com.borland.dx.dataset;

import java.util.EventListener;

/** Only held and passed on by the store. */
public interface CalcFieldsListener extends EventListener {
}
