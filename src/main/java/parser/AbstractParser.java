package parser;

import app.message.MessageContext;
import message.Message2;

public abstract class AbstractParser<T> {
    protected MessageContext hints;
    /**
     * Hints are stored before parse runs so a subclass can read them. Any exception is printed and
     * turned into null, so callers must check for null.
     */
    public T parseWith(Message2 request, MessageContext hints) {
        try {
            this.hints = hints;
            return parse(request.getPayload());
        }
        catch (Exception e) {
            System.out.println(e);
            return null;
        }
    }
    /**
     * Parses a raw payload into the representation type T.
     * @param payload the raw bytes of the message
     * @return A representation of the payload
     */
    public abstract T parse(byte[] payload);
}
