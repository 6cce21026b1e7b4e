/*
 * Maps a parameter error code to English text, covering only the codes "5" through "15";
 * CodedError.toString prints the code with this text.
 */
package app.protocol.errors;

/**
 * 错误码转换
 *
 */
public class ParameterError extends CodedError {
    public ParameterError(String code) {
        super(code);
    }

    @Override
    public String getMessage() {
        switch (this.getCode()) {
            case "5":
                return "Function code error";
            case "6":
                return "Wrong address";
            case "7":
                return "Wrong length";
            case "8":
                return "Content error";
            case "9":
                return "Loss of data";
            case "10":
                return "Time out";
            case "11":
                return "Other error";
            case "12":
                return "Serial number error";
            case "13":
                return "Channel definition error";
            case "14":
                return "Chip_ID error";
            case "15":
                return "The number of received bytes does not match the number of keys";
            // Codes "1" to "4" and any other unlisted string fall through here and are returned
            // unchanged, so code "3" yields message "3".
            default:
                return this.getCode();
        }
    }
}
