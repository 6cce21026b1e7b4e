package burnstep;

/** Stage of a firmware burn; BasePort matches it by ordinal (0 is no stage yet). */
public enum BurnStep {
    Transfer, Start, UpBaudRate, Fire, DownBaudRate, Done, Fail, Cancel
}
