/*
 * Translates query mode codes 1 and 2 to Event and TimeDivision and back. Other codes decode as
 * Unknown, and getCode must not be called on Unknown, which has no entry.
 */
package app.protocol2;

import java.util.HashMap;
import java.util.Map;

public enum QueryMode {
  Unknown,
  Event,
  TimeDivision;

  private static final Map<QueryMode, Integer> codeMap = new HashMap<>();
  static {
    codeMap.put(Event, 0x1);
    codeMap.put(TimeDivision, 0x2);
  }

  public static QueryMode fromCode(int code) {
    return codeMap.entrySet().stream()
      .filter(e -> (e.getValue() == code))
      .findFirst()
      .map(Map.Entry::getKey)
      .orElse(Unknown);
  }

  public int getCode() {
    return codeMap.get(this);
  }
}
