package com.borland.datastore;

import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.Variant;

/**
 * The base of the cursors that move over the rows of another cursor and show its values: the
 * fields keyElements of that cursor, whose values of the current row provideFieldBytes reads into
 * values (the other cursor's RowVariants).
 */
public class SqlNavCursor extends Cursor
{
  RowVariant[] values;

  public SqlNavCursor()
  {
  }

  void init(FieldType[] keyElements, RowVariant[] values)
  {
    this.keyElements = keyElements;
    this.values = values;
  }

  public Variant getValue(int ordinal)
  {
    // A length of -1 reads the whole field, so values[ordinal] holds the current row before it is
    // copied.
    provideFieldBytes(ordinal, -1);
    Variant v = new Variant();
    // Handed out in a new Variant, so the caller does not hold the RowVariant the next read
    // refills.
    v.setVariant(values[ordinal]);
    return v;
  }

  public int getColumnCount()
  {
    return values == null ? 0 : values.length;
  }

  public void close()
  {
  }
}
