/*
 * Persists one system session as an ORMLite row in the SystemSession table, keyed by sessionId.
 * The lastMessage object is not a column itself: useGetSet makes ORMLite fill the lastMessage
 * column through getLastMessageJson and setLastMessageJson, which convert between the object and
 * JSON text with JsonParser. A parcel is turned back into a session by parsing one JSON string.
 */
package com.evdavan.sdk.bean;

import android.os.Parcel;
import com.evdavan.sdk.api.JsonParser;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import java.util.List;

/**
 * The session of one kind of platform messages.
 */
@DatabaseTable(tableName = "SystemSession")
public class SystemSession extends BaseSession {
    @DatabaseField(id = true)
    private long sessionId;
    @DatabaseField
    private String sessionTitle;
    /**
     * Not annotated, so this list is never stored in the session's table.
     */
    private List<SystemMessage> sysMessageList;
    private SystemMessage lastMessage;
    @DatabaseField(columnName = "lastMessage", useGetSet = true)
    private String lastMessageJson;

    public long getSessionId() {
        return sessionId;
    }

    public String getSessionTitle() {
        return sessionTitle;
    }

    public List<SystemMessage> getSysMessageList() {
        return sysMessageList;
    }

    public SystemMessage getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(SystemMessage lastMessage) {
        this.lastMessage = lastMessage;
    }

    /**
     * ORMLite calls this when writing the lastMessage column; a null message is stored as SQL
     * null, not as JSON text.
     */
    public String getLastMessageJson() {
        return lastMessage == null ? null : JsonParser.toJson(lastMessage);
    }

    /**
     * ORMLite calls this when loading a row; the JSON replaces the in-memory message, and null
     * clears it.
     */
    public void setLastMessageJson(String lastMessageJson) {
        lastMessage = lastMessageJson == null ? null : JsonParser.fromJson(lastMessageJson, SystemMessage.class);
    }

    @Override
    public boolean isSystemSession() {
        return true;
    }

    public static final Creator<SystemSession> CREATOR = new Creator<SystemSession>() {
        @Override
        public SystemSession createFromParcel(Parcel source) {
            // Expects the parcel to hold exactly one JSON string for the whole session.
            return JsonParser.fromJson(source.readString(), SystemSession.class);
        }

        @Override
        public SystemSession[] newArray(int size) {
            return new SystemSession[size];
        }
    };
}
