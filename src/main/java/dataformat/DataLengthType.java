package dataformat;

/** How a data length is coded: SHORT in the 1-byte info form, LONG as a 4-byte length. */
public enum DataLengthType {
    SHORT,
    LONG
}
