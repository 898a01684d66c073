// A replacement for the dataset library's class of this name, written from 001_datastore's calls.
package com.borland.dx.dataset;

import com.borland.dx.text.VariantFormatter;

/**
 * Metadata of one column: name, type, size, default and its place in the owning data set. The
 * ordinal is -1 until a data set takes the column (setOrdinal).
 */
public class Column implements Cloneable {
  private String columnName;
  private final int dataType;
  private int ordinal = -1;
  private int precision = -1;
  private int scale = -1;
  private int maxInline = -1;
  private int calcType;
  private String javaClass;
  private String defaultText;
  private boolean required;
  private VariantFormatter formatter;

  /** The caption is not kept; the tree passes null or the name. */
  public Column(String columnName, String caption, int dataType) {
    this.columnName = columnName;
    this.dataType = dataType;
  }

  public Object clone() {
    try {
      return super.clone();
    } catch (CloneNotSupportedException e) {
      throw new InternalError(e);
    }
  }

  public String getColumnName() { return columnName; }

  public void setColumnName(String columnName) { this.columnName = columnName; }

  public int getOrdinal() { return ordinal; }

  /** Called by the owning data set when it takes its columns. */
  void setOrdinal(int ordinal) { this.ordinal = ordinal; }

  public int getDataType() { return dataType; }

  public int getPrecision() { return precision; }

  public void setPrecision(int precision) { this.precision = precision; }

  public int getScale() { return scale; }

  public void setScale(int scale) { this.scale = scale; }

  /** The width in characters or bytes: the precision when one is set, otherwise 0. */
  public int getWidth() { return precision > 0 ? precision : 0; }

  public int getMaxInline() { return maxInline; }

  public void setMaxInline(int maxInline) { this.maxInline = maxInline; }

  public String getJavaClass() { return javaClass; }

  public void setJavaClass(String javaClass) { this.javaClass = javaClass; }

  /** 0 for a data column, 1 for a calculated one, 2 and 3 for aggregate and lookup kinds. */
  public int getCalcType() { return calcType; }

  public boolean isRequired() { return required; }

  public void setRequired(boolean required) { this.required = required; }

  public String getDefault() { return defaultText; }

  /** Sets the default text (null clears it); a text that does not parse for the type throws. */
  public void setDefault(String text) {
    if (text != null && !isNowOrToday(text)) {
      parseDefault(text);
    }
    defaultText = text;
  }

  /** The default as a value, or null without one; "now" and "today" give the current time. */
  public Variant getDefaultValue() {
    if (defaultText == null) {
      return null;
    }
    if (isNowOrToday(defaultText)) {
      Variant now = new Variant();
      now.setTimestamp(System.currentTimeMillis(), 0);
      if (dataType == Variant.DATE) {
        now.setAsDate(now);
      } else if (dataType == Variant.TIME) {
        now.setAsTime(now);
      }
      return now;
    }
    return parseDefault(defaultText);
  }

  private boolean isNowOrToday(String text) {
    return dataType >= Variant.DATE && dataType <= Variant.TIMESTAMP
        && (text.equalsIgnoreCase("now") || text.equalsIgnoreCase("today"));
  }

  private Variant parseDefault(String text) {
    Variant value = new Variant();
    try {
      getExportFormatter().parse(text, value);
    } catch (RuntimeException e) {
      throw new DataSetException(DataSetException.INVALID_DEFAULT,
          "Invalid default " + text + " for column " + columnName, e);
    }
    return value;
  }

  /** The value as text, in the plain form of this column's type. */
  public String format(Variant value) {
    return getExportFormatter().format(value);
  }

  /** The formatter that reads and writes this column's values as plain text. */
  public VariantFormatter getExportFormatter() {
    if (formatter == null) {
      formatter = new VariantFormatter(dataType);
    }
    return formatter;
  }
}
