/*
 * Holds one mutable static integer shared across the program, starting at zero.
 */
package app.support;

public class GlobalState {
    public static int state = 0;
}
