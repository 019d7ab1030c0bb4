/*
 * Reads and writes system sessions. It holds Dao objects for both the session and the message
 * tables from the same helper, so it can also find a session's newest stored message.
 */
package com.evdavan.sdk.db;

import com.evdavan.sdk.bean.SystemMessage;
import com.evdavan.sdk.bean.SystemSession;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.List;

/**
 * System sessions by sessionId, one per kind of system message.
 */
public class SystemSessionDao {

	private Dao<SystemSession, Long> dao;
	private Dao<SystemMessage, Long> messageDao;

	public SystemSessionDao(ChatDBHelper helper) throws SQLException {
		dao = helper.getDao(SystemSession.class);
		messageDao = helper.getDao(SystemMessage.class);
	}

	public void saveSession(SystemSession session) throws SQLException {
		dao.createOrUpdate(session);
	}

	public SystemSession getSession(long sessionId) throws SQLException {
		return dao.queryForId(sessionId);
	}

	public List<SystemSession> getAllSessions() throws SQLException {
		return dao.queryForAll();
	}

	/**
	 * The stored message of the session with the highest id, or null.
	 */
	public SystemMessage getLatestMessage(int sessionId) throws SQLException {
		// The int id is widened to long to match the sessionId column; with messageId sorted
		// descending, the first row has the highest id.
		return messageDao.queryBuilder().orderBy("messageId", false).where().eq("sessionId", (long) sessionId)
				.queryForFirst();
	}

	public int updateHasNewMessage(long sessionId, boolean hasNew) throws SQLException {
		UpdateBuilder<SystemSession, Long> builder = dao.updateBuilder();
		builder.updateColumnValue("hasNewMessage", hasNew);
		builder.where().eq("sessionId", sessionId);
		// Returns the number of sessions updated, 0 when the id is unknown.
		return builder.update();
	}
}
