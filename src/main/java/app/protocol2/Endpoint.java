/*
 * Maps message endpoints to one-byte codes. fromCode returns UNKNOWN both for 0xff and for any
 * unlisted code, so a round trip through toCode turns every unlisted code into 0xff.
 */
package app.protocol2;

import java.util.HashMap;
import java.util.Map;

public enum Endpoint {
  SERVER,
  MICROCONTROLLER,
  APP,
  UNKNOWN;

  private static final Map<Endpoint, Integer> codeMap = new HashMap<>();
  static {
    codeMap.put(SERVER, 0x0);
    codeMap.put(MICROCONTROLLER, 0x1);
    codeMap.put(APP, 0x2);
    codeMap.put(UNKNOWN, 0xff);
  }

  public static Endpoint fromCode(int code) {
    return codeMap.entrySet().stream()
      .filter(e -> (e.getValue() == code))
      .findFirst()
      .map(Map.Entry::getKey)
      .orElse(UNKNOWN);
  }

  public static int toCode(Endpoint item) {
    return codeMap.get(item);
  }
}
