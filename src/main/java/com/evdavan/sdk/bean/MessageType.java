/*
 * A read-only entry of FloatConfig's message list, made of a type, a message id, a priority and an
 * ignored flag.
 */
package com.evdavan.sdk.bean;

public class MessageType {
    private int type;
    private int messageId;
    private int priority;
    private boolean ignored;

    public int getType() {
        return type;
    }

    public int getMessageId() {
        return messageId;
    }

    public int getPriority() {
        return priority;
    }

    public boolean isIgnored() {
        return ignored;
    }
}
