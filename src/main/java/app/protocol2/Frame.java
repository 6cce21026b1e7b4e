/*
 * Builds and parses one protocol frame. prepare fills the fields for an outgoing frame, encode
 * serialises them into a marked, escaped byte array with a checksum, and decode fills the same
 * fields from received bytes. dataLength selects one of two layouts, an 18-byte extended data
 * section or a 9-byte short one, and both encode and decode branch on it. encode generates header
 * bytes only when the array is empty, which prepare arranges; decode and copy carry existing
 * headers over. A Frame from the constructor has no header array, so prepare or decode must run
 * before encode.
 */
package app.protocol2;

import app.util.ByteUtils;
import app.util.Checksum;
import app.util.EscapeCodec;
import java.util.Arrays;
import java.util.Random;

public class Frame {
  private Object context = "reactive";
  private short startByte;
  /**
   * encode sets this to the escaped size of the data section plus payload and checksum. decode
   * reads it from bytes 1 and 2 of the unescaped frame and uses it no further.
   */
  private short encodedLength; // data field length
  /**
   * Counts the whole data section, including its own two bytes. Extended: 2 + 4 header + 2 source
   * + 4 sequence + 4 timestamp + 2 command = 18. Short: 2 + 5 header + 2 command = 9.
   */
  private short dataLength; // length of the header section, also selects the frame type
  private short sourceId;
  private byte[] sourceIdBytes;
  private int sequenceNumber;
  private byte[] sequenceNumberBytes;
  private byte[] headerBytes;
  private String headerHex;
  private short command;
  private byte[] payload;
  private short checksum;
  private short endByte;
  private byte[] encodedFrame;

  private int timestamp;

  private Endpoint endpointType = Endpoint.SERVER;

  public Frame() {}

  /**
   * Extended frames get the endpoint code plus three random bytes, four in all. Short frames get
   * one random byte plus the four-byte timestamp, five in all, which is why encode stores the
   * timestamp before calling this.
   */
  private byte[] buildHeader(Endpoint type) {
    byte[] endpointBytes, randomBytes;
    if (isShortFrame()) {
      endpointBytes = new byte[1];
      Random random = new Random();
      random.nextBytes(endpointBytes);
      return ByteUtils.concat(endpointBytes, ByteUtils.intToBytes(timestamp));
    }
    endpointBytes = new byte[] { (byte) Endpoint.toCode(type)};
    randomBytes = new byte[3];
    Random random = new Random();
    random.nextBytes(randomBytes);
    return new byte[] {endpointBytes[0], randomBytes[0], randomBytes[1], randomBytes[2]};
  }

  /**
   * The arrays are shared with the original, not duplicated. checksum and encodedFrame are left
   * unset because encode computes them again.
   */
  public Frame copy() {
    Frame result = new Frame();
    result.context = this.context;
    result.startByte = this.startByte;
    result.encodedLength = this.encodedLength;
    result.sourceIdBytes = this.sourceIdBytes;
    result.dataLength = this.dataLength;
    result.headerBytes = this.headerBytes;
    result.headerHex = this.headerHex;
    result.sourceId = this.sourceId;
    result.sequenceNumberBytes = this.sequenceNumberBytes;
    result.sequenceNumber = this.sequenceNumber;
    result.timestamp = this.timestamp;
    result.command = this.command;
    result.payload = this.payload;
    result.endByte = this.endByte;
    result.endpointType = this.endpointType;
    return result;
  }

  public byte[] getPayload() {
    return payload;
  }

  public short getCommand() {
    return command;
  }

  public short getSourceId() {
    return sourceId;
  }

  public byte[] getHeaderBytes() {
    return headerBytes;
  }

  public String getHeaderHex() {
    return headerHex;
  }

  public int getTimestamp() {
    return timestamp;
  }
  public int getSequenceNumber() {
    return sequenceNumber;
  }

  public void prepare(Object context, short command, byte[] payload, Endpoint endpointType) {
    this.context = context;
    this.command = command;
    this.payload = payload;
    this.sequenceNumber = ProtocolConstants.DEFAULT_SEQUENCE_NUMBER;
    this.sequenceNumberBytes = ByteUtils.intToBytes(ProtocolConstants.DEFAULT_SEQUENCE_NUMBER);
    this.sourceId = ProtocolConstants.MAX_FRAME_SIZE;
    this.sourceIdBytes = ByteUtils.shortToBytes(ProtocolConstants.MAX_FRAME_SIZE);
    this.endpointType = endpointType;

    this.headerBytes = new byte[0]; // empty, so that encode() builds a new header
    this.headerHex = ByteUtils.bytesToHex(this.headerBytes);

    // 18 equals FRAME_TYPE_EXTENDED, so a prepared frame encodes in the extended layout unless
    // setDataLength(9) follows.
    this.dataLength = ProtocolConstants.DEFAULT_FRAME_LENGTH;
    this.startByte = ProtocolConstants.DEFAULT_SOURCE_ID;
    this.endByte = ProtocolConstants.DEFAULT_DESTINATION_ID;
  }

  /**
   * Reads the unescaped frame as three prefix bytes (length at 1 and 2), a data section from index
   * 3 whose size sits at 3 and 4, the payload, and three suffix bytes whose first two hold the
   * checksum.
   */
  public void decode(byte[] rawFrame) {
    if (rawFrame == null || rawFrame.length < 2) {
      throw new IllegalArgumentException("Frame too short");
    }
    int rawFrameLength = rawFrame.length;
    startByte = rawFrame[0];
    endByte = rawFrame[rawFrameLength - 1];
    byte[] frame = EscapeCodec.unescapeBytes(rawFrame, 1, rawFrameLength - 1);
    int frameLength = frame.length;
    if (frameLength < 5) {
      throw new IllegalArgumentException("Frame too short");
    }
    encodedLength = ByteUtils.bytesToShort(Arrays.copyOfRange(frame, 1, 3));

    dataLength = ByteUtils.bytesToShort(Arrays.copyOfRange(frame, 3, 5));
    // Rejects a data section that would overlap the six fixed bytes. For an unescaped length of 20
    // the limit is 14, so an extended value of 18 fails.
    if (dataLength < 0 || dataLength > frameLength - ProtocolConstants.getFixedHeaderSize()) {
      throw new IllegalArgumentException("Invalid frame data length: " + dataLength);
    }
    byte[] data = Arrays.copyOfRange(
      frame, ProtocolConstants.PREFIX_LENGTH, dataLength + ProtocolConstants.PREFIX_LENGTH);

    if (isExtendedFrame()) {
      headerBytes = Arrays.copyOfRange(data, 2, 6);
      // headerBytes[0] is a signed byte, so a code byte of 0xff arrives as -1; it matches no entry
      // and yields UNKNOWN, just as 0xff would.
      endpointType = Endpoint.fromCode(headerBytes[0]);
      headerHex = ByteUtils.bytesToHex(headerBytes).toUpperCase();
      sourceIdBytes = Arrays.copyOfRange(data, 6, 8);
      sourceId = ByteUtils.bytesToShort(sourceIdBytes);
      sequenceNumberBytes = Arrays.copyOfRange(data, 8, 12);
      sequenceNumber = ByteUtils.bytesToInt(sequenceNumberBytes);
      this.timestamp = ByteUtils.bytesToInt(Arrays.copyOfRange(data, 12, 16));
      command = ByteUtils.bytesToShort(Arrays.copyOfRange(data, 16, 18));
    } else if (isShortFrame()) {
      headerBytes = Arrays.copyOfRange(data, 2, 7);
      headerHex = ByteUtils.bytesToHex(headerBytes).toUpperCase();
      timestamp = ByteUtils.bytesToInt(Arrays.copyOfRange(headerBytes, 1, 5));
      command = ByteUtils.bytesToShort(Arrays.copyOfRange(data, 7, 9));
      sourceIdBytes = new byte[2];
      sourceId = ByteUtils.bytesToShort(sourceIdBytes);
      sequenceNumberBytes = new byte[4];
      sequenceNumber = ByteUtils.bytesToInt(sequenceNumberBytes);
    }
    // Example: an unescaped length of 30 with an extended data section gives 30 - 18 - 6 = 6
    // payload bytes at indexes 21 to 26, and the checksum at 27 and 28.
    int remaining = frameLength - dataLength - ProtocolConstants.getFixedHeaderSize();
    payload = Arrays.copyOfRange(
      frame,
      ProtocolConstants.PREFIX_LENGTH + dataLength,
      ProtocolConstants.PREFIX_LENGTH + dataLength + remaining
    );
    checksum = ByteUtils.bytesToShort(Arrays.copyOfRange(frame, frameLength - 3, frameLength - 1));
  }

  public boolean hasNoHeader() {
    return this.headerBytes.length == 0;
  }

  public boolean isExtendedFrame() {
    return this.dataLength == ProtocolConstants.FRAME_TYPE_EXTENDED;
  }

  public boolean isShortFrame() {
    return this.dataLength == ProtocolConstants.FRAME_TYPE_SHORT;
  }

  public void setPayload(byte[] bytes) {
    this.payload = bytes;
  }

  public void setCommand(short command) {
    this.command = command;
  }

  public void setDataLength(short length) {
    this.dataLength = length;
  }

  public void setSourceId(short source) {
     this.sourceId = source;
  }

  public void setSequenceNumber(int sequenceNumber) {
    this.sequenceNumber = sequenceNumber;
  }

  public byte[] encode(int timestamp) {
    this.timestamp = timestamp;
    byte[] encoded = new byte[0];
    // Only an empty header is regenerated, so decoded or copied frames keep theirs. For a short
    // frame this also keeps the old timestamp inside the header while the timestamp field changes.
    if (hasNoHeader()) {
      this.headerBytes = buildHeader(this.endpointType);
      this.headerHex = ByteUtils.bytesToHex(this.headerBytes);
    }
    if (isExtendedFrame()) {
      encoded = ByteUtils.concat(
        ByteUtils.shortToBytes(this.dataLength),
        this.headerBytes,
        ByteUtils.shortToBytes(this.sourceId),
        ByteUtils.intToBytes(this.sequenceNumber),
        ByteUtils.intToBytes(this.timestamp),
        ByteUtils.shortToBytes(this.command),
        this.payload
      );
    } else if (isShortFrame()) {
      encoded = ByteUtils.concat(
        ByteUtils.shortToBytes(this.dataLength),
        this.headerBytes,
        ByteUtils.shortToBytes(this.command),
        this.payload
      );
    }
    this.checksum = Checksum.compute(encoded, encoded.length);
    byte[] payload = ByteUtils.concat(encoded, ByteUtils.shortToBytes(this.checksum));
    byte[] escapedFrame = EscapeCodec.escapeBytes(payload, 0, payload.length);
    // Counts escaped bytes, so it can exceed the unescaped size. Example: 26 bytes with nothing to
    // escape give 26 here, and a 30-byte frame once the markers and a two-byte length are added.
    this.encodedLength = (short)escapedFrame.length;
    // The length field is escaped separately and may take more than two bytes, so finalFrame is
    // sized from its escaped length.
    byte[] encodedLengthArray = EscapeCodec.escapeBytes(
      ByteUtils.shortToBytes(this.encodedLength), 0, 2);
    byte[] finalFrame = new byte[(this.encodedLength + encodedLengthArray.length + 2)];
    finalFrame[0] = (byte)this.startByte;
    finalFrame[finalFrame.length-1] = (byte)this.endByte;
    System.arraycopy(encodedLengthArray, 0, finalFrame, 1, encodedLengthArray.length);
    for (int i = 0; i < this.encodedLength; i++) {
      finalFrame[1 + encodedLengthArray.length + i] = escapedFrame[i];
    }
    this.encodedFrame = finalFrame;
    return finalFrame;
  }
}
