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
    int source = v.getType();
    if (v.isNull() || source == targetType && (targetType != 10 || scale < 0)) {
      return;
    }
    try {
      switch (targetType) {
        case 0:
        case 1:
          v.setAssignedNull();
          return;
        case 2:
          v.setByte((byte) checkRange(v, Byte.MIN_VALUE, Byte.MAX_VALUE, pos));
          return;
        case 3:
          v.setShort((short) checkRange(v, Short.MIN_VALUE, Short.MAX_VALUE, pos));
          return;
        case 4:
          v.setInt((int) checkRange(v, Integer.MIN_VALUE, Integer.MAX_VALUE, pos));
          return;
        case 5:
          v.setLong(checkRange(v, Long.MIN_VALUE, Long.MAX_VALUE, pos));
          return;
        case 6:
          v.setFloat((float) asDouble(v));
          return;
        case 7:
          v.setDouble(asDouble(v));
          return;
        case 10: {
          BigDecimal d = asDecimal(v);
          if (scale >= 0) {
            d = d.setScale(scale, java.math.RoundingMode.HALF_UP);
          }
          v.setBigDecimal(d);
          return;
        }
        case 11:
          if (source == 16) {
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
        case 12:
          if (source == 16) {
            byte[] b = v.getString().getBytes("UTF-8");
            v.setInputStream(new ByteArrayInputStream(b));
            return;
          }
          break;
        case 18:
          if (source == 12) {
            byte[] b = v.getByteArray();
            v.setByteArray(b, b.length);
            return;
          }
          break;
        case 13:
          if (source == 16 || source == 14 || source == 15 || source == 13) {
            v.setAsDate(v);
            return;
          }
          break;
        case 14:
          if (source == 16 || source == 13 || source == 15) {
            v.setAsTime(v);
            return;
          }
          break;
        case 15:
          if (source == 16) {
            v.setTimestamp(Timestamp.valueOf(v.getString().trim()));
            return;
          }
          if (source == 13 || source == 14) {
            v.setTimestamp(new Timestamp(v.getAsLong()));
            return;
          }
          break;
        case 16:
          v.setString(asString(v));
          return;
        case 17:
          v.setObject(v.getObject());
          return;
      }
    } catch (QueryError e) {
      throw e;
    } catch (ArithmeticException e) {
      QueryError.throwNumericOverflow(pos);
    } catch (Exception e) {
      QueryError.throwCannotCastTypes(pos, source, targetType);
    }
    QueryError.throwCannotCastTypes(pos, source, targetType);
  }

  static String asString(Variant v) {
    switch (v.getType()) {
      case 16:
        return v.getString();
      case 10:
        return v.getBigDecimal().toPlainString();
      case 11:
        return v.getBoolean() ? "true" : "false";
      case 13:
        return v.getDate().toString();
      case 14:
        return v.getTime().toString();
      case 15:
        return v.getTimestamp().toString();
      case 6:
        return Float.toString(v.getFloat());
      case 7:
        return Double.toString(v.getDouble());
      default:
        Object o = v.getObject();
        return o == null ? null : o.toString();
    }
  }

  static double asDouble(Variant v) {
    if (v.getType() == 16) {
      return Double.parseDouble(v.getString().trim());
    }
    return v.getAsDouble();
  }

  static BigDecimal asDecimal(Variant v) {
    switch (v.getType()) {
      case 16:
        return new BigDecimal(v.getString().trim());
      case 6:
      case 7:
        return new BigDecimal(Double.toString(v.getAsDouble()));
      default:
        return v.getAsBigDecimal();
    }
  }

  private static long checkRange(Variant v, long min, long max, int pos) {
    int t = v.getType();
    long l;
    if (t == 16 || t == 10 || t == 6 || t == 7) {
      BigDecimal d = t == 16 ? new BigDecimal(v.getString().trim()) : asDecimal(v);
      d = d.setScale(0, java.math.RoundingMode.DOWN);
      if (d.compareTo(BigDecimal.valueOf(min)) < 0 || d.compareTo(BigDecimal.valueOf(max)) > 0) {
        QueryError.throwNumericOverflow(pos);
      }
      l = d.longValue();
    } else if (t == 11) {
      l = v.getBoolean() ? 1 : 0;
    } else if (t >= 2 && t <= 5) {
      l = v.getAsLong();
    } else {
      QueryError.throwCannotCastTypes(pos, t, 4);
      return 0;
    }
    if (l < min || l > max) {
      QueryError.throwNumericOverflow(pos);
    }
    return l;
  }
}
