/*
 * Stores one platform message as an ORMLite row in the SystemMessage table, keyed by messageId.
 * The read flag marks whether the message has been seen.
 */
package com.evdavan.sdk.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A message from the platform (system, chat notice or left message).
 */
@DatabaseTable(tableName = "SystemMessage")
public class SystemMessage extends BaseMessage {
    @DatabaseField(id = true)
    private long messageId;
    /**
     * Indexed because SystemMessageDao filters, updates and deletes rows by sessionId.
     */
    @DatabaseField(index = true)
    private long sessionId;
    @DatabaseField
    private int type;
    @DatabaseField
    private boolean read;

    public long getMessageId() {
        return messageId;
    }

    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    public int getType() {
        return type;
    }

    public void setRead(boolean read) {
        this.read = read;
    }
}
