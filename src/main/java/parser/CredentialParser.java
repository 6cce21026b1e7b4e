package parser;

/**
 * The login value of a CONTROL_SEND (key 0x1000): user and password separated by '&', each in a
 * zero-padded field, as the terminal keeps them (CommandPort key 30).
 */
public class CredentialParser extends AbstractParser<String[]> {
    @Override
    public String[] parse(byte[] payload) {
        String[] fields = new String(new ControlDataParser().parse(payload).getPayload()).split("&");
        for (int i = 0; i < fields.length; i++) {
            fields[i] = fields[i].trim();
        }
        return fields;
    }
}
