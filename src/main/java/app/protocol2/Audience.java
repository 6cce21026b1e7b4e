/*
 * Maps Audience values to the codes 0 to 3 and back; fromCode returns Unknown for any other code.
 */
package app.protocol2;

import java.util.HashMap;
import java.util.Map;

public enum Audience {
  Unknown,
  User,
  CarFactory,
  TBB,
  ALL;

  private static final Map<Audience, Integer> codeMap = new HashMap<>();
  static {
    codeMap.put(User, 0x0);
    codeMap.put(CarFactory, 0x1);
    codeMap.put(TBB, 0x2);
    codeMap.put(ALL, 0x3);
  }

  public static Audience fromCode(int code) {
    return codeMap.entrySet().stream()
      .filter(e -> (e.getValue() == code))
      .findFirst()
      .map(Map.Entry::getKey)
      .orElse(Unknown);
  }

  /**
   * Unknown has no entry in codeMap, so calling this on it unboxes null and throws.
   */
  public int getCode() {
    return codeMap.get(this);
  }
}
