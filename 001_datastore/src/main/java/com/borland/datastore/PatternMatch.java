package com.borland.datastore;

/**
 * Matches names against a pattern with a many-character wildcard (default '*'), a one-character
 * wildcard (default '?') and an optional escape character that makes the next character literal.
 */
public class PatternMatch {
  private String pattern = "";
  private char multiChar = '*';
  private char singleChar = '?';
  private char escapeChar;

  public PatternMatch() {
  }

  public void setPattern(String pattern) {
    this.pattern = pattern == null ? "" : pattern;
  }

  public void setMultiChar(char c) {
    multiChar = c;
  }

  public void setSingleChar(char c) {
    singleChar = c;
  }

  /** '\u0000' means no escape character. */
  public void setEscapeChar(char c) {
    escapeChar = c;
  }

  /**
   * -1 when the pattern is valid, else the offset of its fault: an escape with nothing, or with
   * something other than a wildcard or the escape itself, after it.
   */
  public int validate() {
    if (escapeChar == 0)
      return -1;
    for (int i = 0; i < pattern.length(); i++) {
      if (pattern.charAt(i) == escapeChar) {
        if (i + 1 >= pattern.length())
          return i;
        char next = pattern.charAt(i + 1);
        if (next != multiChar && next != singleChar && next != escapeChar)
          return i;
        i++;
      }
    }
    return -1;
  }

  public boolean match(String value) {
    return value != null && match(value, 0, 0);
  }

  private boolean match(String value, int v, int p) {
    while (p < pattern.length()) {
      char c = pattern.charAt(p);
      if (escapeChar != 0 && c == escapeChar && p + 1 < pattern.length()) {
        if (v >= value.length() || value.charAt(v) != pattern.charAt(p + 1))
          return false;
        v++;
        p += 2;
      } else if (c == multiChar) {
        // collapse runs of the wildcard, then try every split of the rest
        while (p < pattern.length() && pattern.charAt(p) == multiChar)
          p++;
        if (p == pattern.length())
          return true;
        for (int i = v; i <= value.length(); i++)
          if (match(value, i, p))
            return true;
        return false;
      } else if (c == singleChar) {
        if (v >= value.length())
          return false;
        v++;
        p++;
      } else {
        if (v >= value.length() || value.charAt(v) != c)
          return false;
        v++;
        p++;
      }
    }
    return v == value.length();
  }
}
