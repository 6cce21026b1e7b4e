/*
 * Decodes task state codes: 0x01 is Done, 0x02 is Start, and any other code is Unknown. Only
 * fromCode reads the map, so there is no encoding direction.
 */
package app.protocol2;

import java.util.HashMap;
import java.util.Map;

public enum TaskState {
  Unknown,
  Done,
  Start;

  private static final Map<TaskState, Integer> codeMap = new HashMap<>();

  static {
    codeMap.put(Done, 0x01);
    codeMap.put(Start, 0x02);
  }

  public static TaskState fromCode(int code) {
    return codeMap.entrySet().stream()
      .filter(e -> (e.getValue() == code))
      .findFirst()
      .map(Map.Entry::getKey)
      .orElse(Unknown);
  }
}
