package com.borland.datastore.info;

import java.awt.Frame;

/**
 * The licence manager dialog. It is another program's class, loaded by name when it is there
 * (JDataStoreInfo.showInfoDialog); it shows the licence file of the store it is given.
 */
public interface LicenseManagerUI
{
  /**
   * store is the licence file the dialog shows; the dialog does not read a path of its own.
   */
  void show(Frame frame, InfoStore store);
}
