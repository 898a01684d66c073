// A replacement for the dataset library's interface of this name, written from 001_datastore's calls.
package com.borland.dx.dataset;

/** Marks a component that can be set up at design time. */
public interface Designable {
}
