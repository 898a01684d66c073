/*
 * Converts a Variant's value to another Variant type in place, dispatching on the target type in
 * convertVariant and reading the source through asString, asDouble, asDecimal and checkRange.
 * Integer targets go through checkRange, which truncates fractional values toward zero before
 * checking the bounds, so overflow and an unconvertible source raise different QueryErrors.
 * Failures thrown by Variant or by the parsers are caught and reported at pos. A source and target
 * pair that the switch does not handle leaves the switch and ends in a cannot-cast error.
 */
package com.borland.datastore.sql;

import com.borland.dx.dataset.Variant;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * Converts a Variant in place to another Variant type, for parameters, computed columns, CAST
 * and the JDBC getters. A value that cannot be converted raises a QueryError at pos.
 */
public class ConvertVariant {

  /**
   * Converts v to targetType. scale (decimals only) is the scale of the result; -1 keeps the
   * scale of the value. A null stays a null.
   */
  public static void convertVariant(Variant v, int targetType, int scale, int pos) {
    // The source type is read before the switch, so the errors raised in the catch blocks report
    // the type v had on entry.
    int source = v.getType();
    // Nulls and same-type values are left untouched, except a BIGDECIMAL asked for a given scale,
    // which still runs so that the scale is applied; e.g. 1.5 to BIGDECIMAL with scale 0 goes on
    // and becomes 2.
    if (v.isNull() || source == targetType && (targetType != Variant.BIGDECIMAL || scale < 0)) {
      return;
    }
    try {
      switch (targetType) {
        case Variant.UNASSIGNED_NULL:
        case Variant.ASSIGNED_NULL:
          v.setAssignedNull();
          return;
        case Variant.BYTE:
          v.setByte((byte) checkRange(v, Byte.MIN_VALUE, Byte.MAX_VALUE, pos));
          return;
        case Variant.SHORT:
          v.setShort((short) checkRange(v, Short.MIN_VALUE, Short.MAX_VALUE, pos));
          return;
        case Variant.INT:
          v.setInt((int) checkRange(v, Integer.MIN_VALUE, Integer.MAX_VALUE, pos));
          return;
        case Variant.LONG:
          v.setLong(checkRange(v, Long.MIN_VALUE, Long.MAX_VALUE, pos));
          return;
        case Variant.FLOAT:
          v.setFloat((float) asDouble(v));
          return;
        case Variant.DOUBLE:
          v.setDouble(asDouble(v));
          return;
        case Variant.BIGDECIMAL: {
          BigDecimal d = asDecimal(v);
          if (scale >= 0) {
            // HALF_UP rounds ties away from zero: 2.345 with scale 2 becomes 2.35, and -2.345
            // becomes -2.35.
            d = d.setScale(scale, java.math.RoundingMode.HALF_UP);
          }
          v.setBigDecimal(d);
          return;
        }
        case Variant.BOOLEAN:
          // A string is accepted only as true, false, 1 or 0, with the words case-insensitive and
          // surrounding blanks ignored; any other text is a cast error rather than a silent false.
          if (source == Variant.STRING) {
            String s = v.getString().trim();
            if (s.equalsIgnoreCase("true") || s.equals("1")) {
              v.setBoolean(true);
            } else if (s.equalsIgnoreCase("false") || s.equals("0")) {
              v.setBoolean(false);
            } else {
              QueryError.throwCannotCastTypes(pos, source, targetType);
            }
          } else {
            v.setBoolean(v.getAsBoolean());
          }
          return;
        case Variant.INPUTSTREAM:
          if (source == Variant.STRING) {
            // A string becomes a stream over its UTF-8 bytes; every other source breaks out to the
            // cast error after the switch.
            byte[] b = v.getString().getBytes("UTF-8");
            v.setInputStream(new ByteArrayInputStream(b));
            return;
          }
          break;
        case Variant.BYTE_ARRAY:
          // Only a stream source is accepted, and its bytes are read through getByteArray; the
          // full array length is stored as the length.
          if (source == Variant.INPUTSTREAM) {
            byte[] b = v.getByteArray();
            v.setByteArray(b, b.length);
            return;
          }
          break;
        case Variant.DATE:
          if (source == Variant.STRING || source == Variant.TIME || source == Variant.TIMESTAMP || source == Variant.DATE) {
            v.setAsDate(v);
            return;
          }
          break;
        case Variant.TIME:
          if (source == Variant.STRING || source == Variant.DATE || source == Variant.TIMESTAMP) {
            v.setAsTime(v);
            return;
          }
          break;
        case Variant.TIMESTAMP:
          if (source == Variant.STRING) {
            // Timestamp.valueOf needs the JDBC escape form yyyy-mm-dd hh:mm:ss[.f...]; text in any
            // other form throws IllegalArgumentException, which the general catch turns into a
            // cast error.
            v.setTimestamp(Timestamp.valueOf(v.getString().trim()));
            return;
          }
          if (source == Variant.DATE || source == Variant.TIME) {
            // Builds the timestamp from the long that getAsLong returns, which the Timestamp
            // constructor reads as milliseconds.
            v.setTimestamp(new Timestamp(v.getAsLong()));
            return;
          }
          break;
        case Variant.STRING:
          v.setString(asString(v));
          return;
        case Variant.OBJECT:
          v.setObject(v.getObject());
          return;
      }
    } catch (QueryError e) {
      // A QueryError already raised inside the switch, such as a range or boolean-text error, is
      // passed on unchanged; without this catch the general Exception catch below would turn it
      // into a plain cast error.
      throw e;
    } catch (ArithmeticException e) {
      // Arithmetic failures during a conversion are reported as numeric overflow rather than as a
      // cast error.
      QueryError.throwNumericOverflow(pos);
    } catch (Exception e) {
      QueryError.throwCannotCastTypes(pos, source, targetType);
    }
    // Reached by every break in the switch and by any target type the switch has no case for.
    QueryError.throwCannotCastTypes(pos, source, targetType);
  }

  /**
   * BigDecimal uses toPlainString, so 1E+3 reads as 1000 rather than in exponent form; types with
   * no case use the object's toString, and a null object gives null.
   */
  static String asString(Variant v) {
    switch (v.getType()) {
      case Variant.STRING:
        return v.getString();
      case Variant.BIGDECIMAL:
        return v.getBigDecimal().toPlainString();
      case Variant.BOOLEAN:
        return v.getBoolean() ? "true" : "false";
      case Variant.DATE:
        return v.getDate().toString();
      case Variant.TIME:
        return v.getTime().toString();
      case Variant.TIMESTAMP:
        return v.getTimestamp().toString();
      case Variant.FLOAT:
        return Float.toString(v.getFloat());
      case Variant.DOUBLE:
        return Double.toString(v.getDouble());
      default:
        Object o = v.getObject();
        return o == null ? null : o.toString();
    }
  }

  /**
   * A string is trimmed and parsed, so ' 1e3 ' gives 1000.0; a malformed string throws
   * NumberFormatException, which convertVariant turns into a cast error.
   */
  static double asDouble(Variant v) {
    if (v.getType() == Variant.STRING) {
      return Double.parseDouble(v.getString().trim());
    }
    return v.getAsDouble();
  }

  /**
   * Floating values go through Double.toString, so 0.1 becomes the decimal 0.1 instead of the long
   * exact binary expansion that new BigDecimal(double) would give.
   */
  static BigDecimal asDecimal(Variant v) {
    switch (v.getType()) {
      case Variant.STRING:
        return new BigDecimal(v.getString().trim());
      case Variant.FLOAT:
      case Variant.DOUBLE:
        return new BigDecimal(Double.toString(v.getAsDouble()));
      default:
        return v.getAsBigDecimal();
    }
  }

  /**
   * Returns the value as a long within [min, max]. Strings and fractional types are truncated
   * toward zero and compared as BigDecimal, so values beyond the long range are caught before
   * longValue could wrap; e.g. '300.9' to BYTE truncates to 300 and fails the 127 bound, while
   * '-1.9' becomes -1. Booleans map to 1 and 0.
   */
  private static long checkRange(Variant v, long min, long max, int pos) {
    int t = v.getType();
    long l;
    if (t == Variant.STRING || t == Variant.BIGDECIMAL || t == Variant.FLOAT || t == Variant.DOUBLE) {
      BigDecimal d = t == Variant.STRING ? new BigDecimal(v.getString().trim()) : asDecimal(v);
      d = d.setScale(0, java.math.RoundingMode.DOWN);
      if (d.compareTo(BigDecimal.valueOf(min)) < 0 || d.compareTo(BigDecimal.valueOf(max)) > 0) {
        QueryError.throwNumericOverflow(pos);
      }
      l = d.longValue();
    } else if (t == Variant.BOOLEAN) {
      l = v.getBoolean() ? 1 : 0;
    } else if (t >= Variant.BYTE && t <= Variant.LONG) {
      l = v.getAsLong();
    } else {
      QueryError.throwCannotCastTypes(pos, t, Variant.INT);
      return 0;
    }
    // Catches integral sources out of range, e.g. an INT 40000 converted to SHORT exceeds 32767.
    if (l < min || l > max) {
      QueryError.throwNumericOverflow(pos);
    }
    return l;
  }
}
