package burnstep;

/** Stage of a firmware burn; BasePort matches it by ordinal, so None (no stage yet) is 0 and Transfer 1. */
public enum BurnStep {
    None, Transfer, Start, UpBaudRate, Fire, DownBaudRate, Done, Fail, Cancel
}
