/*
 * Parses a status-line string into a numeric code and a reason, and formats one back with
 * toString. Prefixes and error texts come from STRINGS, built once in the static block by decode.
 * parse accepts two prefixes: one whose code starts at index 9 after a required space at index 8,
 * and one whose code starts at index 4. In both cases it then reads exactly three digits and an
 * optional reason.
 */
package com.apptimize;

import java.net.ProtocolException;

public final class StatusLine {

  /**
   * Any three-digit value that Integer.parseInt accepts; parse does not check the range.
   */
  public final int statusCode;

  /** The response status message, or null if it was unspecified. */
  public final String reason;

  private static final String[] STRINGS;

  static {
    // Encoded string table, decoded once when the class loads
    String[] encoded = { "", "", "", "", "", "", "" };
    STRINGS = new String[encoded.length];
    for (int index = 0; index < encoded.length; index++) {
      STRINGS[index] = decode(encoded[index]);
    }
  }

  /**
   * XORs each char with a key picked by index mod 5 (index 7 gives 7 % 5 = 2, so key 10), then
   * interns the result, so equal entries share one instance.
   */
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int index = 0; index < chars.length; index++) {
      int key;
      switch (index % 5) {
        case 0:
          key = 97;
          break;
        case 1:
          key = 12;
          break;
        case 2:
          key = 10;
          break;
        case 3:
          key = 77;
          break;
        default:
          key = 57;
          break;
      }
      chars[index] = (char) (chars[index] ^ key);
    }
    return new String(chars).intern();
  }

  public StatusLine(int statusCode, String reason) {
    this.statusCode = statusCode;
    this.reason = reason;
  }

  /** Parses a status line into its status code and reason. */
  public static StatusLine parse(String statusLine) throws ProtocolException {
	// A null line yields null rather than an exception, so callers must check the result.
	if (statusLine == null)
		return null;
    int statusCodeStart;
    if (statusLine.startsWith(STRINGS[1])) {
      if (statusLine.length() < 9
          || statusLine.charAt(8) != ' ') {
        throw new ProtocolException(STRINGS[3] + statusLine);
      }
      statusCodeStart = 9;
    } else if (statusLine.startsWith(STRINGS[6])) {
      statusCodeStart = 4;
    } else {
      throw new ProtocolException(STRINGS[2] + statusLine);
    }

    // Needs three chars for the code. With a start of 9 the line must be at least 12 long.
    if (statusLine.length() < statusCodeStart + 3) {
      throw new ProtocolException(STRINGS[5] + statusLine);
    }
    int statusCode;
    try {
      statusCode = Integer.parseInt(statusLine.substring(statusCodeStart, statusCodeStart + 3));
    } catch (NumberFormatException e) {
      throw new ProtocolException(STRINGS[0] + statusLine);
    }

    // A line that ends right after the code, such as length 12 with a start of 9, gets an empty
    // reason, never null.
    String reason = "";
    if (statusLine.length() > statusCodeStart + 3) {
      // Any text after the code must be split off by one space. The reason is everything after
      // that space, with inner spaces kept.
      if (statusLine.charAt(statusCodeStart + 3) != ' ') {
        throw new ProtocolException(STRINGS[4] + statusLine);
      }
      reason = statusLine.substring(statusCodeStart + 4);
    }

    return new StatusLine(statusCode, reason);
  }

  @Override public String toString() {
    StringBuilder result = new StringBuilder();
    result.append(statusCode);
    // The constructor accepts null, and then only the code is printed.
    if (reason != null) {
      result.append(' ').append(reason);
    }
    return result.toString();
  }
}
