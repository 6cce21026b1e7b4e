package app.device;

public final class MessageBuilder {

    /** Starts a log message with the given text. */
    public static StringBuilder create(String text) {
        return new StringBuilder(text);
    }
}
