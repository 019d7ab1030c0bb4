/*
 * Reads and writes system messages. Messages are saved by id, listed per session newest first,
 * deleted per session, and marked read or unread for a whole session at once.
 */
package com.evdavan.sdk.db;

import com.evdavan.sdk.bean.SystemMessage;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.List;

/**
 * System messages by messageId; read is false for a message not seen yet.
 */
public class SystemMessageDao {

	private Dao<SystemMessage, Long> dao;

	public SystemMessageDao(ChatDBHelper helper) throws SQLException {
		dao = helper.getDao(SystemMessage.class);
	}

	public void saveMessage(SystemMessage message) throws SQLException {
		dao.createOrUpdate(message);
	}

	public SystemMessage getMessage(long messageId) throws SQLException {
		return dao.queryForId(messageId);
	}

	/**
	 * Newest first.
	 */
	public List<SystemMessage> getMessagesBySessionId(long sessionId) throws SQLException {
		// Sorts by descending messageId, so a higher id counts as newer.
		return dao.queryBuilder().orderBy("messageId", false).where().eq("sessionId", sessionId).query();
	}

	/**
	 * Marks the session's messages unread (hasNew) or read.
	 */
	public int updateHasNewMessage(long sessionId, boolean hasNew) throws SQLException {
		UpdateBuilder<SystemMessage, Long> builder = dao.updateBuilder();
		// Inverted mapping: for example, updateHasNewMessage(3, false) sets read to true on every
		// message of session 3 and returns how many rows changed.
		builder.updateColumnValue("read", !hasNew);
		builder.where().eq("sessionId", sessionId);
		return builder.update();
	}

	public boolean deleteBySessionId(long sessionId) throws SQLException {
		DeleteBuilder<SystemMessage, Long> builder = dao.deleteBuilder();
		builder.where().eq("sessionId", sessionId);
		// True when at least one row was deleted.
		return builder.delete() > 0;
	}
}
