package parser;

import app.protocol.DataFrame;
import app.protocol.EncryptedDataFrame;
import app.util.Digests;

/** CONFIG_SEND body: laid out as a control body, the value scrambled with the session key of CONNECT. */
public class ConfigDataParser extends ControlDataParser {
    @Override
    public DataFrame parse(byte[] payload) {
        DataFrame plain = super.parse(payload);
        byte[] value = Digests.unscramble(plain.getPayload(), hints.sessionKey);
        return new EncryptedDataFrame(plain.getId(), (short) plain.getLength(), value);
    }
}
