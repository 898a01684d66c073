// A replacement for the dataset library's interface of this name, written from 001_datastore's calls.
package com.borland.dx.dataset;

/** The data behind a set of indexes, as MatrixData.getIndexData hands it out; a type only. */
public interface IndexData {
}
