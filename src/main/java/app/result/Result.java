/*
 * Declares a read-only contract: a validity flag plus text and raw strings.
 */
package app.result;

public interface Result {

    boolean isValid();

    String getText();

    String getRaw();
}
