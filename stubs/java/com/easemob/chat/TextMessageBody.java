package com.easemob.chat;

/**
 * Stand-in for Easemob's text body (Easemob chat is not served).
 */
public class TextMessageBody extends MessageBody {
    private final String message;

    public TextMessageBody(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
