// A replacement for the dataset library's class of this name, written from 001_datastore's calls.
package com.borland.jb.util;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.ResourceBundle;

/**
 * A resource bundle over an array of messages, indexed by number. A subclass fills strings; the
 * keys are the indexes as decimal text. Messages take {n} placeholders; a single quote is literal.
 */
public abstract class StringArrayResourceBundle extends ResourceBundle {
  protected String[] strings;

  public StringArrayResourceBundle() {
  }

  public String getString(int index) {
    return strings[index];
  }

  public String format(int index, Object arg) {
    return format(index, new Object[] {arg});
  }

  public String format(int index, Object arg1, Object arg2) {
    return format(index, new Object[] {arg1, arg2});
  }

  public String format(int index, Object arg1, Object arg2, Object arg3) {
    return format(index, new Object[] {arg1, arg2, arg3});
  }

  public String format(int index, Object[] args) {
    return new MessageFormat(strings[index].replace("'", "''")).format(args);
  }

  protected Object handleGetObject(String key) {
    try {
      int index = Integer.parseInt(key);
      return index >= 0 && index < strings.length ? strings[index] : null;
    } catch (NumberFormatException e) {
      return null;
    }
  }

  public Enumeration<String> getKeys() {
    String[] keys = new String[strings.length];
    for (int i = 0; i < keys.length; i++) {
      keys[i] = Integer.toString(i);
    }
    return Collections.enumeration(Arrays.asList(keys));
  }
}
