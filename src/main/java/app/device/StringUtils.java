/*
 * Holds one helper that appends an integer index to a name.
 */
package app.device;

public final class StringUtils {

    /** 原封不动拼接 name + index */
    public static String concatWithIndex(String name, int index) {
        return name + index;
    }
}
