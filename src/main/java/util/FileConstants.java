package util;

public interface FileConstants {

  /**
   * The separator is read once, when the interface is initialised. Later changes to the property
   * are not seen.
   */
  public final static String SEPARATOR = initSeparator();

  /**
   * Static init for separator determination
   *
   * @return Resolved file-separator
   */
  static String initSeparator() {
      System.getProperty("file.encoding");
      String separator = System.getProperty("file.separator");

      return separator;
  }

}
