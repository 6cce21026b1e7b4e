/*
 * Translates a firmware-update error code into English text: getMessage matches the code string
 * exactly against "1" to "33" and falls back to the raw code, and the inherited toString shows
 * both, e.g. code "8" gives "CustomError=>code:8,message:Start firmware update error".
 */
package app.protocol.errors;

/**
 * 固件更新错误码转换
 *
 */
public class FirmwareUpdateError extends CodedError {
    public FirmwareUpdateError(String code) {
        super(code);
    }

    /**
     * Called by CodedError.toString as well as directly; a null code makes the switch throw
     * NullPointerException, since a switch on a String calls hashCode on it.
     */
    @Override
    public String getMessage() {
        // Matching is by exact string, so forms such as "01" or " 1" miss every case and reach the
        // default.
        switch (this.getCode()) {
            case "1":
                return "Protocol version mismatch";
            case "2":
                return "System type mismatch";
            case "3":
                return "Wrong operation address";
            case "4":
                return "Wrong data length";
            case "5":
                return "Wrong data content";
            case "6":
                return "Configuration failure";
            case "7":
                return "Control failure";
            case "8":
                return "Start firmware update error";
            case "9":
                return "End firmware update error";
            case "10":
                return "Unsupported firmware update methods";
            case "11":
                return "Total number of firmware packages is wrong";
            case "12":
                return "Only the bootloader exists in the monitoring center";
            case "13":
                return "Unsupported MCU types";
            case "14":
                return "MCU type mismatch";
            case "15":
                return "Unsupported program ID";
            case "16":
                return "Program ID mismatch";
            case "17":
                return "Firmware package data serial number mismatch";
            case "18":
                return "Firmware package data error";
            case "19":
                return "Communication channel not certified";
            case "20":
                return "Firmware package processing failure";
            case "21":
                return "Force stop firmware update";
            case "22":
                return "Flash erase failure";
            case "23":
                return "Failed to get event";
            case "24":
                return "Update burn-in";
            case "25":
                return "Firmware UUID error";
            case "26":
                return "Power on cannot be set";
            case "27":
                return "Disable remote control";
            case "28":
                return "Database operation exception";
            case "29":
                return "Query failure";
            case "30":
                return "Command not supported";
            case "31":
                return "Internal program exceptions";
            case "32":
                return "Device returns error code";
            case "33":
                return "Command operation timeout";

            // Unknown codes, including "0" and anything above "33", return the code itself, so
            // getMessage never returns null for a non-null code and toString then shows the code
            // twice, e.g. "code:40,message:40".
            default:
                return this.getCode();
        }
    }
}
