/*
 * Base for protocol errors holding a string code; subclasses map codes to text via getMessage,
 * which toString combines with the code.
 */
package app.protocol.errors;

public abstract class CodedError extends Error {
    private String code;
    private String message;

    public CodedError(String code) {
        this.code = code;
    }

    public String getCode() {
        return this.code;
    }

    @Override
    public String toString() {
        if (this.code.equals("-1")) {
            return "CustomError Uninitialized";
        }
        return "CustomError=>code:" + this.code + ",message:" + getMessage();
    }
}
