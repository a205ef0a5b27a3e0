package com.easemob.chat;

/**
 * Stand-in for Easemob's message (Easemob chat is not served): a body, its kind, the user it is
 * for and the time it was made.
 */
public class EMMessage {
    public enum Type {
        TXT, IMAGE
    }

    private final Type type;
    private final long msgTime = System.currentTimeMillis();
    private MessageBody body;
    private String receipt;

    private EMMessage(Type type) {
        this.type = type;
    }

    public static EMMessage createSendMessage(Type type) {
        return new EMMessage(type);
    }

    public void addBody(MessageBody body) {
        this.body = body;
    }

    public MessageBody getBody() {
        return body;
    }

    public Type getType() {
        return type;
    }

    public void setReceipt(String username) {
        this.receipt = username;
    }

    public String getTo() {
        return receipt;
    }

    public long getMsgTime() {
        return msgTime;
    }
}
