/*
 * Maps a response status code to English text for "1", "2", "3" and "5"; CodedError.toString
 * prints it alongside the code.
 */
package app.protocol.errors;

/**
 * 错误码转换
 *
 */
public class ResponseStatusError extends CodedError {
    public ResponseStatusError(String code) {
        super(code);
    }

    @Override
    public String getMessage() {
        switch (this.getCode()) {
            case "1":
                return "Unsupported function codes";
            case "2":
                return "Incorrect start address or incorrect start address plus data length";
            case "3":
                return "The data length of the query instruction is wrong or the setting control content in the setting " +
                        "control instruction exceeds the limit.";
            case "5":
                return "Disable current parameter settings";
            // "4" has no case, so like any unlisted code it comes back as its own message.
            default:
                return this.getCode();
        }
    }
}
