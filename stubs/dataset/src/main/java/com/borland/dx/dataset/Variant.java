// A replacement for the dataset library's class of this name, written from 001_datastore's calls.
package com.borland.dx.dataset;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.TimeZone;

/**
 * A value of one of the type codes below, or one of the two nulls. Typed getters return the held
 * value (0, false or null for a null) and fail on another type; the getAs and setAs members convert.
 * Binary values are held either as a byte array (store type BYTE_ARRAY) or as a stream.
 */
public class Variant {
  public static final int UNASSIGNED_NULL = 0;
  public static final int ASSIGNED_NULL = 1;
  public static final int BYTE = 2;
  public static final int SHORT = 3;
  public static final int INT = 4;
  public static final int LONG = 5;
  public static final int FLOAT = 6;
  public static final int DOUBLE = 7;
  public static final int BIGDECIMAL = 10;
  public static final int BOOLEAN = 11;
  public static final int INPUTSTREAM = 12;
  public static final int DATE = 13;
  public static final int TIME = 14;
  public static final int TIMESTAMP = 15;
  public static final int STRING = 16;
  public static final int OBJECT = 17;
  public static final int BYTE_ARRAY = 18;

  private static final String[] NAMES = {"UNASSIGNED_NULL", "ASSIGNED_NULL", "BYTE", "SHORT", "INT",
      "LONG", "FLOAT", "DOUBLE", null, null, "BIGDECIMAL", "BOOLEAN", "INPUTSTREAM", "DATE", "TIME",
      "TIMESTAMP", "STRING", "OBJECT", "BYTE_ARRAY"};

  /** An assigned null; setVariant(nullVariant) makes a value null. */
  public static final Variant nullVariant = new Variant(ASSIGNED_NULL);

  private int type;
  private int storeType;  // how the value is held: BYTE_ARRAY, INPUTSTREAM, or OBJECT for a live object
  private long l;         // BYTE, SHORT, INT, LONG, BOOLEAN (0/1)
  private double d;       // FLOAT, DOUBLE
  private Object o;       // every other type; a byte[] when storeType is BYTE_ARRAY
  private int length;     // valid length of the byte array

  public Variant() {
  }

  /** A variant of the given type that holds no value yet (0, false or null). */
  public Variant(int dataType) {
    type = storeType = dataType;
  }

  public static String typeName(int type) {
    String name = type >= 0 && type < NAMES.length ? NAMES[type] : null;
    return name != null ? name : "UNKNOWN(" + type + ")";
  }

  /** The time zone offset to add to a value stored without one: minus the default zone's raw offset. */
  public static long getTimeZoneOffset() {
    return -TimeZone.getDefault().getRawOffset();
  }

  public int getType() { return type; }

  public int getStoreType() { return storeType; }

  public boolean isNull() { return type <= ASSIGNED_NULL; }

  public boolean isAssignedNull() { return type == ASSIGNED_NULL; }

  public boolean isUnassignedNull() { return type == UNASSIGNED_NULL; }

  public void setNull(int nullType) {
    if (nullType > ASSIGNED_NULL) {
      throw mismatch(nullType);
    }
    set(nullType, null);
  }

  public void setAssignedNull() { set(ASSIGNED_NULL, null); }

  public void setUnassignedNull() { set(UNASSIGNED_NULL, null); }

  public void setVariant(Variant v) {
    type = v.type;
    storeType = v.storeType;
    l = v.l;
    d = v.d;
    // a held Date is copied, since setDate(long) and the like change the held object in place
    o = v.o instanceof java.util.Date ? ((java.util.Date) v.o).clone() : v.o;
    length = v.length;
  }

  private void set(int t, Object value) {
    type = storeType = t;
    o = value;
  }

  private void setObjectValue(int t, Object value) {
    if (value == null) {
      setAssignedNull();
    } else {
      set(t, value);
    }
  }

  private DataSetException mismatch(int wanted) {
    return new DataSetException(DataSetException.TYPE_MISMATCH,
        "Variant of type " + typeName(type) + " used as " + typeName(wanted));
  }

  private boolean is(int t) {
    if (type == t) {
      return true;
    }
    if (!isNull()) {
      throw mismatch(t);
    }
    return false;
  }

  // ---- typed setters and getters

  public void setByte(byte value) { set(BYTE, null); l = value; }

  public void setShort(short value) { set(SHORT, null); l = value; }

  public void setInt(int value) { set(INT, null); l = value; }

  public void setLong(long value) { set(LONG, null); l = value; }

  public void setBoolean(boolean value) { set(BOOLEAN, null); l = value ? 1 : 0; }

  public void setFloat(float value) { set(FLOAT, null); d = value; }

  public void setDouble(double value) { set(DOUBLE, null); d = value; }

  public void setBigDecimal(BigDecimal value) { setObjectValue(BIGDECIMAL, value); }

  public void setString(String value) { setObjectValue(STRING, value); }

  public void setDate(Date value) { setObjectValue(DATE, value); }

  public void setTime(Time value) { setObjectValue(TIME, value); }

  public void setTimestamp(Timestamp value) { setObjectValue(TIMESTAMP, value); }

  /** Reuses the held Date, if any; setDate(null) first detaches it. */
  public void setDate(long millis) {
    if (type == DATE && o != null) {
      ((Date) o).setTime(millis);
    } else {
      set(DATE, new Date(millis));
    }
  }

  /** Reuses the held Time, if any; setTime(null) first detaches it. */
  public void setTime(long millis) {
    if (type == TIME && o != null) {
      ((Time) o).setTime(millis);
    } else {
      set(TIME, new Time(millis));
    }
  }

  /** Reuses the held Timestamp, if any; setTimestamp(null) first detaches it. */
  public void setTimestamp(long millis, int nanos) {
    if (type != TIMESTAMP || o == null) {
      set(TIMESTAMP, new Timestamp(millis));
    } else {
      ((Timestamp) o).setTime(millis);
    }
    if (nanos != 0) {
      ((Timestamp) o).setNanos(nanos);
    }
  }

  public byte getByte() { return is(BYTE) ? (byte) l : 0; }

  public short getShort() { return is(SHORT) ? (short) l : 0; }

  public int getInt() { return is(INT) ? (int) l : 0; }

  public long getLong() { return is(LONG) ? l : 0; }

  public boolean getBoolean() { return is(BOOLEAN) && l != 0; }

  public float getFloat() { return is(FLOAT) ? (float) d : 0; }

  public double getDouble() { return is(DOUBLE) ? d : 0; }

  public BigDecimal getBigDecimal() { return is(BIGDECIMAL) ? (BigDecimal) o : null; }

  public String getString() { return is(STRING) ? (String) o : null; }

  public Date getDate() { return is(DATE) ? (Date) o : null; }

  public Time getTime() { return is(TIME) ? (Time) o : null; }

  public Timestamp getTimestamp() { return is(TIMESTAMP) ? (Timestamp) o : null; }

  // ---- binary values and objects

  /** A binary value held as the first len bytes of buf. */
  public void setByteArray(byte[] buf, int len) {
    setObjectValue(INPUTSTREAM, buf);
    if (buf != null) {
      storeType = BYTE_ARRAY;
      length = len;
    }
  }

  public void setInputStream(InputStream in) { setObjectValue(INPUTSTREAM, in); }

  /** An object in serialized form; getObject deserializes it. */
  public void setObject(byte[] serialized, int len) {
    setByteArray(serialized, len);
    if (serialized != null) {
      type = OBJECT;
    }
  }

  /** A live object; isSetAsObject then reports true. */
  public void setObject(Object value) {
    setObjectValue(OBJECT, value);
  }

  public boolean isSetAsObject() { return type == OBJECT && storeType == OBJECT; }

  public int getArrayLength() { return storeType == BYTE_ARRAY ? length : 0; }

  private boolean isBinary() {
    if (storeType == BYTE_ARRAY || storeType == INPUTSTREAM) {
      return o != null;
    }
    if (!isNull()) {
      throw mismatch(INPUTSTREAM);
    }
    return false;
  }

  /** The bytes of a binary value; a stream is read to its end once and then held as an array. */
  public byte[] getByteArray() {
    if (!isBinary()) {
      return null;
    }
    if (storeType == INPUTSTREAM) {
      InputStream in = (InputStream) o;
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      try {
        try {
          in.reset();
        } catch (IOException notMarked) {
          // not every stream can rewind; it is read from where it stands
        }
        in.transferTo(out);
      } catch (IOException e) {
        DataSetException.IOException(e);
      }
      o = out.toByteArray();
      length = out.size();
      storeType = BYTE_ARRAY;
    }
    byte[] bytes = (byte[]) o;
    if (bytes.length != length) {
      byte[] exact = new byte[length];
      System.arraycopy(bytes, 0, exact, 0, length);
      o = bytes = exact;
    }
    return bytes;
  }

  /** A binary value as a stream; for an array the stream can be rewound with reset(). */
  public InputStream getInputStream() {
    if (!isBinary()) {
      return null;
    }
    return storeType == INPUTSTREAM ? (InputStream) o : new ByteArrayInputStream((byte[]) o, 0, length);
  }

  /** The value as an object; a serialized object is deserialized. */
  public Object getObject() {
    switch (type) {
      case UNASSIGNED_NULL:
      case ASSIGNED_NULL:
        return null;
      case BYTE: return Byte.valueOf((byte) l);
      case SHORT: return Short.valueOf((short) l);
      case INT: return Integer.valueOf((int) l);
      case LONG: return Long.valueOf(l);
      case BOOLEAN: return Boolean.valueOf(l != 0);
      case FLOAT: return Float.valueOf((float) d);
      case DOUBLE: return Double.valueOf(d);
      case OBJECT:
        if (storeType != OBJECT) {
          try (ObjectInputStream in = new ObjectInputStream(getInputStream())) {
            return in.readObject();
          } catch (IOException e) {
            DataSetException.IOException(e);
          } catch (ClassNotFoundException e) {
            DataSetException.throwExceptionChain(e);
          }
        }
        return o;
      default:
        return storeType == BYTE_ARRAY ? getByteArray() : o;
    }
  }

  /** The value as text, for logs: "null" for a null, the type name for a binary value. */
  @Override
  public String toString() {
    return storeType == BYTE_ARRAY || storeType == INPUTSTREAM ? typeName(type) : String.valueOf(getObject());
  }

  // ---- conversions

  private boolean isText() {
    return type == STRING;
  }

  public long getAsLong() {
    switch (type) {
      case BYTE: case SHORT: case INT: case LONG: case BOOLEAN:
        return l;
      case FLOAT: case DOUBLE:
        return (long) d;
      case DATE: case TIME: case TIMESTAMP:
        return ((java.util.Date) o).getTime();
      case UNASSIGNED_NULL: case ASSIGNED_NULL:
        return 0;
      default:
        return getAsBigDecimal().longValue();
    }
  }

  public int getAsInt() { return (int) getAsLong(); }

  public short getAsShort() { return (short) getAsLong(); }

  public double getAsDouble() {
    switch (type) {
      case FLOAT: case DOUBLE:
        return d;
      case BIGDECIMAL:
        return ((BigDecimal) o).doubleValue();
      case STRING:
        return Double.parseDouble(((String) o).trim());
      default:
        return getAsLong();
    }
  }

  public float getAsFloat() { return (float) getAsDouble(); }

  public BigDecimal getAsBigDecimal() {
    switch (type) {
      case BIGDECIMAL:
        return (BigDecimal) o;
      case FLOAT: case DOUBLE:
        return BigDecimal.valueOf(d);
      case STRING:
        return new BigDecimal(((String) o).trim());
      case UNASSIGNED_NULL: case ASSIGNED_NULL:
        return null;
      case BYTE: case SHORT: case INT: case LONG: case BOOLEAN:
      case DATE: case TIME: case TIMESTAMP:
        return BigDecimal.valueOf(getAsLong());
      default:
        throw mismatch(BIGDECIMAL);
    }
  }

  public boolean getAsBoolean() {
    if (isText()) {
      return Boolean.parseBoolean(((String) o).trim());
    }
    return type == BIGDECIMAL ? ((BigDecimal) o).signum() != 0 : getAsDouble() != 0;
  }

  /** Sets this to v's value as a DATE (the time of day dropped); v may be this variant. */
  public void setAsDate(Variant v) {
    if (v.isNull()) {
      setNull(v.type);
    } else if (v.isText()) {
      setDate(Date.valueOf(((String) v.o).trim()));
    } else {
      setDate(Date.valueOf(new Date(v.getAsLong()).toString()));
    }
  }

  /** Sets this to v's value as a TIME (the date and milliseconds dropped); v may be this variant. */
  public void setAsTime(Variant v) {
    if (v.isNull()) {
      setNull(v.type);
    } else if (v.isText()) {
      setTime(Time.valueOf(((String) v.o).trim()));
    } else {
      setTime(Time.valueOf(new Time(v.getAsLong()).toString()));
    }
  }

  /** Sets this to v's value as a TIMESTAMP; v may be this variant. */
  public void setAsTimestamp(Variant v) {
    if (v.isNull()) {
      setNull(v.type);
    } else if (v.isText()) {
      setTimestamp(Timestamp.valueOf(((String) v.o).trim()));
    } else {
      int nanos = v.type == TIMESTAMP ? ((Timestamp) v.o).getNanos() : 0;
      long millis = v.getAsLong();
      setTimestamp(null);
      setTimestamp(millis, nanos);
    }
  }

  private static boolean isNumeric(int t) {
    return t >= BYTE && t <= DOUBLE || t == BIGDECIMAL || t == BOOLEAN;
  }

  /** result = this + v, in the wider of the two numeric types; null if either is null. */
  public void add(Variant v, Variant result) {
    if (isNull() || v.isNull()) {
      result.setAssignedNull();
      return;
    }
    if (!isNumeric(type) || !isNumeric(v.type)) {
      throw mismatch(v.type);
    }
    int t = type == BOOLEAN ? v.type : v.type == BOOLEAN ? type : Math.max(type, v.type);
    switch (t) {
      case BYTE: result.setByte((byte) (getAsLong() + v.getAsLong())); break;
      case SHORT: result.setShort((short) (getAsLong() + v.getAsLong())); break;
      case INT: result.setInt((int) (getAsLong() + v.getAsLong())); break;
      case LONG: case BOOLEAN: result.setLong(getAsLong() + v.getAsLong()); break;
      case FLOAT: result.setFloat((float) (getAsDouble() + v.getAsDouble())); break;
      case DOUBLE: result.setDouble(getAsDouble() + v.getAsDouble()); break;
      default: result.setBigDecimal(getAsBigDecimal().add(v.getAsBigDecimal()));
    }
  }

  /** Orders two values of comparable types; a null comes before any value. */
  public int compareTo(Variant v) {
    if (isNull() || v.isNull()) {
      return (isNull() ? 0 : 1) - (v.isNull() ? 0 : 1);
    }
    if (isNumeric(type) && isNumeric(v.type)) {
      if (type == BIGDECIMAL || v.type == BIGDECIMAL) {
        return getAsBigDecimal().compareTo(v.getAsBigDecimal());
      }
      if (type == FLOAT || type == DOUBLE || v.type == FLOAT || v.type == DOUBLE) {
        return Double.compare(getAsDouble(), v.getAsDouble());
      }
      return Long.compare(l, v.l);
    }
    if (type == STRING && v.type == STRING) {
      return ((String) o).compareTo((String) v.o);
    }
    if (type >= DATE && type <= TIMESTAMP && v.type >= DATE && v.type <= TIMESTAMP) {
      int c = Long.compare(getAsLong(), v.getAsLong());
      if (c == 0 && type == TIMESTAMP && v.type == TIMESTAMP) {
        c = Integer.compare(((Timestamp) o).getNanos(), ((Timestamp) v.o).getNanos());
      }
      return c;
    }
    throw mismatch(v.type);
  }
}
