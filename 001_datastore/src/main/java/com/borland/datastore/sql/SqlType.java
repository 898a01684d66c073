package com.borland.datastore.sql;

import com.borland.dx.dataset.Variant;

/**
 * Type code, precision and origin flags of a SQL expression.
 */
class SqlType {

  int precision;
  int flags;
  int typeCode;

  /**
   * Types 16 and 10 give kind 2; every other type gives 0.
   */
  static int kindOf(int typeCode) {
    switch (typeCode) {
      case 16:
      case 10:
        return 2;
    }
    return 0;
  }

  static boolean isBooleanType(int typeCode) {
    return typeCode == 11;
  }

  /**
   * Returns the type code for a type token; for token 1 the type code is
   * taken from the Java class name.
   *
   * @param token int
   *
   * @param javaClass InternedString
   *
   * @return int - type code, 0 if unknown
   */
  static int typeCodeFor(int token, InternedString javaClass) {
    switch (token) {
      case 36:
      case 37:
      case 38:
        return 16;
      case 39:
        return 7;
      case 40:
      case 111:
        return 6;
      case 41:
      case 42:
        return 4;
      case 43:
        return 3;
      case 44:
      case 45:
      case 46:
        return 10;
      case 47:
        return 13;
      case 48:
        return 14;
      case 49:
        return 15;
      case 110:
        return 11;
      case 112:
        return 12;
    }
    // Token 1 maps by identity of the interned class name, compared on offset. Unknown classes
    // fall through to 0.
    if (token == 1) {
      if (javaClass.offset == InternedString.booleanType.offset)
        return 11;
      if (javaClass.offset == InternedString.byteType.offset)
        return 2;
      if (javaClass.offset == InternedString.shortType.offset)
        return 3;
      if (javaClass.offset == InternedString.longType.offset)
        return 5;
      if (javaClass.offset == InternedString.bigIntType.offset)
        return 5;
      if (javaClass.offset == InternedString.bigDecimalType.offset)
        return 10;
      if (javaClass.offset == InternedString.inputStreamType.offset)
        return 12;
      if (javaClass.offset == InternedString.stringType.offset)
        return 16;
      if (javaClass.offset == InternedString.objectType.offset)
        return 17;
    }
    return 0;
  }

  /**
   * Sets the common type of two values: a non-numeric first value keeps its
   * type, numeric values give 7 if one of them is 6 or 7, else 10.
   *
   * @param value SqlType - first value
   * @param other SqlType - second value
   */
  final void setCommonType(SqlType value, SqlType other) {
    // A non-numeric first value keeps its own type even when the second is numeric. Precision is
    // kept only for result type 10, as the largest precision of the type 10 inputs. For example,
    // 10 with precision 4 and 10 with precision 6 give 10 with precision 6.
    if (!value.isNumeric())
      typeCode = value.typeCode;
    else if
      (value.typeCode == 6 || value.typeCode == 7
       || other.typeCode == 6 || other.typeCode == 7)
      typeCode = 7;
    else
      typeCode = 10;
    precision = 0;
    if (typeCode == 10) {
      if (value.typeCode == 10 && precision < value.precision)
        precision = value.precision;
      if (other.typeCode == 10 && precision < other.precision)
        precision = other.precision;
    }
  }

  final String getDisplayName() {
    if (typeCode >= 2 && typeCode <= 10)
      return "NUMERIC";
    return Variant.typeName(typeCode);
  }

  final String getTypeName() {
    return Variant.typeName(typeCode);
  }

  /**
   * Returns whether the SqlType of the current object can be compared with
   * the SqlType of the <code>value</code> SqlType.
   * @param value  the SqlType of the value to compare with
   *
   * @return true if both types are equal, one of them is 1 or lower, or both are numeric
   */
  final boolean isComparableWith(SqlType value) {
    // Types 1 or lower are treated as untyped, so they compare with anything. Otherwise both must
    // be in the numeric range 2 to 10.
    if (typeCode == value.typeCode)
      return true;
    if (typeCode > 1 && value.typeCode > 1) {
      if (typeCode <= 10 && value.typeCode <= 10)
        return true;
      return false;
    }
    return true;
  }

  final boolean combineTypes(SqlType left, SqlType right, int command) {
    copyFrom(left);
    return widenWith(right, command);
  }

  /**
   * Combines the SqlType of the current object with the SqlType of value for
   * the operations 9 and 10 when one of them has a type code from 13 to 15.
   * @param value  the SqlType object to combine with
   *
   * @return true if the combination is allowed
   * @return false if the combination could not be done
   */
  final boolean promoteWith(SqlType value, int command) {
    // Returns false unless one side is a type from 13 to 15. Command 9 accepts a 13 to 15 type
    // plus a numeric type of 5 or lower, or 10, on either side. Command 10 accepts a 13 to 15 type
    // on the left with such a numeric type on the right. Two equal 13 to 15 types also pass,
    // giving 4, or 10 with precision 6 for type 15.
    boolean bigDateTimeL = (typeCode >= 13 && typeCode <= 15);
    boolean bigDateTimeR = (value.typeCode >= 13 && value.typeCode <= 15);
    boolean continueL = (typeCode <= 5 || typeCode == 10);
    boolean continueR = (value.typeCode <= 5 || value.typeCode == 10);
    precision = 0;
    if (!bigDateTimeL && !bigDateTimeR)
      return false;
    if (typeCode <= 1)
      typeCode = value.typeCode;
    else if (value.typeCode <= 1)
      typeCode = typeCode;
    else if (command == 9) {
      if (bigDateTimeR && continueL)
        typeCode = value.typeCode;
      else if (!bigDateTimeL || !continueR)
        return false;
    }
    else if (command == 10) {
      if (!bigDateTimeL || !continueR) {
        if (!bigDateTimeR || !bigDateTimeL)
          return false;
        if (typeCode != value.typeCode)
          return false;
        if (typeCode != 15)
          typeCode = 4;
        else {
          typeCode = 10;
          precision = 6;
        }
      }
    }
    else
      return false;
    mergeFlags(value);
    return true;
  }

  /**
   * Widens SqlType of current object with SqlType of value if necessary.
   * Does not care for possible loss of precision.
   * @param value  the SqlType object to widen with
   *
   * @return true if widening was successful
   * @return false if widening could not be done
   */
  final boolean widenWith(SqlType value, int op) {
    // Op 12 always goes through the widening path even for equal types, and it forces type 10 for
    // numeric types below 6 and precision 15. Op 11 adds precisions; other ops keep the maximum.
    // Precision stays only for type 10 or op 12.
    if (typeCode != value.typeCode || op == 12) {
      if (typeCode <= 1)
        typeCode = value.typeCode;
      else if (value.typeCode <= 1)
        typeCode = typeCode;
      else if (typeCode == 17 || value.typeCode == 17) {
        // Type 17 absorbs only 18 or 12; type 12 absorbs only 18. Any other mix is rejected.
        if (typeCode == 18 ||
            typeCode == 12 || value.typeCode == 18 ||
            value.typeCode == 12)
          typeCode = 17;
        else
          return false;
      }
      else if (typeCode == 12 || value.typeCode == 12) {
        if (typeCode == 18 || value.typeCode == 18)
          typeCode = 12;
        else
          return false;
      }
      else if (typeCode <= 10 && value.typeCode <= 10) {
        if (typeCode == 6 || value.typeCode == 6
            || typeCode == 7 || value.typeCode == 7)
          typeCode = 7;
        else
          typeCode = (op == 12) ? 10 : Math.max(typeCode, value.typeCode);
      }
      else
        return false;
    }
    mergeFlags(value);
    if (typeCode == 10 || op == 12) {
      switch (op) {
        case 11:
          precision += value.precision;
          break;
        case 12:
          precision = 15;
          break;
        default:
          precision = Math.max(precision, value.precision);
      }
    }
    else
      precision = 0;
    return true;
  }

  /* keeps up to two origin table numbers in the low bytes; with more
     origins the value is marked 0x04000000 */
  final void mergeFlags(SqlType source) {
    if (flags != source.flags) {
      int x = flags & 0x3FFFFFFF;
      int y = source.flags & 0x3FFFFFFF;
      if (x == 0)
        x = y;
      else if (y != 0 && y != x) {
        int scopeX = x & 0x07000000;
        int scopeY = y & 0x07000000;
        if (scopeX <= 0x02000000 && scopeY <= 0x02000000) {
          int first = x & 0xFF;
          int second = scopeX == 0x02000000 ? (x & 0xFF00) >> 8 : -1;
          int firstY = y & 0xFF;
          int secondY = scopeY == 0x02000000 ? (y & 0xFF00) >> 8 : -1;
          if (firstY != first && firstY != second) {
            scopeX += 0x01000000;
            second = firstY;
          }
          if (secondY != first && secondY != second && secondY != -1) {
            scopeX += 0x01000000;
            second = secondY;
          }
          if (scopeX > 0x02000000)
            x = 0x04000000;
          else
            x = scopeX | first | second << 8;
        }
        else
          x = 0x04000000;
      }
      flags = ( (flags | source.flags) & 0xC0000000) + x;
    }
  }

  final void setOrigin(int tno) {
    flags = 0x01000000 + tno;
  }

  final int getSourceColumn() {
    return flags & 0xFF;
  }

  /**
   * Set exactly when bit 31 is set, which makes the int negative.
   */
  final boolean isFlagged() {
    return flags < 0;
  }

  final boolean isMultiSource() {
    return (flags & 0x07000000) >= 0x02000000;
  }

  final boolean isSingleSource() {
    return (flags & 0x01000000) != 0;
  }

  final boolean hasNoOrigin() {
    return (flags & 0x7FFFFFFF) == 0;
  }

  final boolean hasTimePart() {
    return (typeCode == 14 || typeCode == 15);
  }

  final boolean hasDatePart() {
    return (typeCode == 13 || typeCode == 15);
  }

  final boolean isExactNumeric() {
    if (2 <= typeCode && typeCode <= 5)
      return true;
    if (typeCode == 10)
      return precision == 0;
    return false;
  }

  final static boolean isNumericType(int t) {
    return (2 <= t && t <= 10);
  }

  final boolean isNumeric() {
    return isNumericType(typeCode);
  }

  final boolean isTextType() {
    return typeCode == 16;
  }

  final boolean isValueType() {
    return typeCode != 12 && typeCode != 11;
  }

  final boolean isStreamType() {
    return typeCode == 12;
  }

  final boolean isConvertibleTo(SqlType t) {
    if (typeCode != t.typeCode) {
      if (typeCode > 1 && t.typeCode > 1) {
        if (typeCode <= 10)
          return t.typeCode <= 10;
        else
          return false;
      }
    }
    return true;
  }

  final void copyFrom(SqlType t) {
    flags = t.flags;
    typeCode = t.typeCode;
    precision = t.precision;
  }

  SqlType(int flags, int typeCode, int precision) {
    this.flags = flags;
    this.typeCode = typeCode;
    // Precision is kept only for type code 10 and forced to 0 otherwise.
    this.precision = typeCode == 10? precision : 0;
  }

  SqlType() {}

}
