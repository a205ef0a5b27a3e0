package com.easemob.chat;

/**
 * Stand-in for Easemob's message body (Easemob chat is not served).
 */
public abstract class MessageBody {
}
