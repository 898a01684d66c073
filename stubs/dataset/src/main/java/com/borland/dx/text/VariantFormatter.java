// A replacement for the dataset library's class of this name, written from 001_datastore's calls.
package com.borland.dx.text;

import com.borland.dx.dataset.Variant;
import com.borland.jb.util.Hex;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * Reads and writes values of one data type as plain text: numbers and booleans as Java writes
 * them, dates as yyyy-mm-dd, times as hh:mm:ss, timestamps as yyyy-mm-dd hh:mm:ss.f, binary data
 * as hex digits.
 */
public class VariantFormatter {
  private final int dataType;

  public VariantFormatter(int dataType) {
    this.dataType = dataType;
  }

  /** Parses text into value, as this formatter's type; empty text (other than a string) is null. */
  public void parse(String text, Variant value) {
    if (text == null || dataType != Variant.STRING && text.trim().isEmpty()) {
      value.setAssignedNull();
      return;
    }
    String s = text.trim();
    switch (dataType) {
      case Variant.BYTE: value.setByte(Byte.parseByte(s)); break;
      case Variant.SHORT: value.setShort(Short.parseShort(s)); break;
      case Variant.INT: value.setInt(Integer.parseInt(s)); break;
      case Variant.LONG: value.setLong(Long.parseLong(s)); break;
      case Variant.FLOAT: value.setFloat(Float.parseFloat(s)); break;
      case Variant.DOUBLE: value.setDouble(Double.parseDouble(s)); break;
      case Variant.BIGDECIMAL: value.setBigDecimal(new BigDecimal(s)); break;
      case Variant.BOOLEAN:
        if (!s.equalsIgnoreCase("true") && !s.equalsIgnoreCase("false")) {
          throw new IllegalArgumentException("Not a boolean: " + s);
        }
        value.setBoolean(s.equalsIgnoreCase("true"));
        break;
      case Variant.DATE: value.setDate(Date.valueOf(s)); break;
      case Variant.TIME: value.setTime(Time.valueOf(s)); break;
      case Variant.TIMESTAMP: value.setTimestamp(Timestamp.valueOf(s)); break;
      case Variant.STRING: value.setString(text); break;
      case Variant.INPUTSTREAM:
        if ((s.length() & 1) != 0) {
          throw new IllegalArgumentException("Odd number of hex digits: " + s);
        }
        byte[] bytes = new byte[s.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
          bytes[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        value.setByteArray(bytes, bytes.length);
        break;
      default:
        throw new IllegalArgumentException("Cannot parse a value of type " + Variant.typeName(dataType));
    }
  }

  /** The value as text, or null for a null value. */
  public String format(Variant value) {
    switch (value.getType()) {
      case Variant.UNASSIGNED_NULL:
      case Variant.ASSIGNED_NULL:
        return null;
      case Variant.BIGDECIMAL:
        return value.getBigDecimal().toPlainString();
      case Variant.INPUTSTREAM:
        byte[] bytes = value.getByteArray();
        StringBuilder hex = new StringBuilder(2 * bytes.length);
        for (byte b : bytes) {
          hex.append(Hex.chars[(b >> 4) & 0xf]).append(Hex.chars[b & 0xf]);
        }
        return hex.toString();
      default:
        return String.valueOf(value.getObject());
    }
  }
}
