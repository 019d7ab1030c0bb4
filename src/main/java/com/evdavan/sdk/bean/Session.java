/*
 * A chat session row. Its last message is kept in memory as a Message but stored by ORMLite as
 * JSON text in the lastMessage column. Because that column uses useGetSet, ORMLite writes through
 * getLastMessageJson and reads through setLastMessageJson, so the stored text is always produced
 * from lastMessage at write time. Parcels carry the whole session as JSON, written by the base
 * class's writeToParcel and read by this CREATOR.
 */
package com.evdavan.sdk.bean;

import android.os.Parcel;
import com.evdavan.sdk.api.JsonParser;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A chat session with a user. The last message is stored as its JSON text.
 */
@DatabaseTable(tableName = "Session")
public class Session extends BaseSession {
    /**
     * The primary key is set by the caller (id = true, not generated), so it must be filled in
     * before the row is created.
     */
    @DatabaseField(id = true)
    private long sessionId;
    @DatabaseField
    private String subject;
    @DatabaseField
    private String toUserName;
    @DatabaseField
    private boolean top;
    @DatabaseField
    private long topTime;
    /**
     * Has no column of its own; it reaches the database only through the lastMessage JSON column
     * below.
     */
    private Message lastMessage;
    /**
     * With useGetSet, ORMLite calls getLastMessageJson and setLastMessageJson instead of reading
     * or writing this field directly.
     */
    @DatabaseField(columnName = "lastMessage", useGetSet = true)
    private String lastMessageJson;

    public long getSessionId() {
        return sessionId;
    }

    public String getSubject() {
        return subject;
    }

    public String getToUserName() {
        return toUserName;
    }

    public boolean isTop() {
        return top;
    }

    public void setTop(boolean top) {
        this.top = top;
    }

    public long getTopTime() {
        return topTime;
    }

    public void setTopTime(long topTime) {
        this.topTime = topTime;
    }

    public Message getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(Message lastMessage) {
        this.lastMessage = lastMessage;
    }

    public String getLastMessageJson() {
        // A null last message is stored as a null column; otherwise the column holds that Message
        // serialised to JSON.
        return lastMessage == null ? null : JsonParser.toJson(lastMessage);
    }

    public void setLastMessageJson(String lastMessageJson) {
        // Reading a row parses the text into a new Message, and a null column leaves lastMessage
        // null. For example, a stored message read back gives an equal but separate Message
        // instance.
        lastMessage = lastMessageJson == null ? null : JsonParser.fromJson(lastMessageJson, Message.class);
    }

    @Override
    public boolean isSystemSession() {
        // Always false for a chat session, which tells it apart from the system sessions that
        // share BaseSession.
        return false;
    }

    public static final Creator<Session> CREATOR = new Creator<Session>() {
        @Override
        public Session createFromParcel(Parcel source) {
            // Reads the single JSON string that BaseSession.writeToParcel wrote and builds a new
            // Session from it.
            return JsonParser.fromJson(source.readString(), Session.class);
        }

        @Override
        public Session[] newArray(int size) {
            return new Session[size];
        }
    };
}
