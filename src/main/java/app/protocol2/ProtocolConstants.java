/*
 * Static, non-final numbers that Frame relies on: frame-type values that double as data-section
 * lengths, the prefix and suffix sizes, and the defaults applied by prepare.
 */
package app.protocol2;

public class ProtocolConstants {
  public static short MAX_FRAME_SIZE = 2000;
  public static short DEFAULT_FRAME_LENGTH = 18;
  // frame_type
  public static short FRAME_TYPE_EXTENDED = 18;
  public static short FRAME_TYPE_SHORT = 9;

  public static short PREFIX_LENGTH = 3;
  public static short SUFFIX_LENGTH = 3;
  public static short getFixedHeaderSize() {
    return (short)(PREFIX_LENGTH + SUFFIX_LENGTH);
  }

  /**
   * 9 + 6 = 15, the smallest unescaped frame length that decode accepts with a short data section.
   */
  public static short getShortHeaderSize() {
    return (short)(FRAME_TYPE_SHORT + getFixedHeaderSize());
  }

  public static int DEFAULT_SEQUENCE_NUMBER = 0x00000000;
  public static short DEFAULT_SOURCE_ID = 0xfe;
  public static short DEFAULT_DESTINATION_ID = 0xfe;
  /** System type the host gives MainService (intent extra "sysType"). */
  public static int sysType;
}
