/*
 * Reads and writes chat sessions. getRecentSessions returns the pinned sessions by topTime, newest
 * first. getAllSessions returns the unpinned ones in no set order. The new-message flag and the
 * last message can be changed in place without loading the session.
 */
package com.evdavan.sdk.db;

import com.evdavan.sdk.bean.Session;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.List;

/**
 * Chat sessions by sessionId. Pinned sessions (top) are the recent ones, newest pin first; the
 * others are listed apart from them.
 */
public class SessionDao {

	private Dao<Session, Long> dao;

	public SessionDao(ChatDBHelper helper) throws SQLException {
		dao = helper.getDao(Session.class);
	}

	public Session getSession(long sessionId) throws SQLException {
		return dao.queryForId(sessionId);
	}

	public void saveSession(Session session) throws SQLException {
		dao.createOrUpdate(session);
	}

	public int deleteBySessionIds(List<Long> sessionIds) throws SQLException {
		if (sessionIds.isEmpty()) {
			return 0;
		}
		DeleteBuilder<Session, Long> builder = dao.deleteBuilder();
		builder.where().in("sessionId", sessionIds);
		return builder.delete();
	}

	public List<Session> getAllSessions() throws SQLException {
		// Returns only sessions whose top is false; pinned ones come from getRecentSessions.
		return dao.queryBuilder().where().eq("top", false).query();
	}

	public List<Session> getRecentSessions() throws SQLException {
		return dao.queryBuilder().orderBy("topTime", false).where().eq("top", true).query();
	}

	public int updateHasNewMessage(long sessionId, boolean hasNew) throws SQLException {
		UpdateBuilder<Session, Long> builder = dao.updateBuilder();
		builder.updateColumnValue("hasNewMessage", hasNew);
		builder.where().eq("sessionId", sessionId);
		// Returns the number of rows changed, 0 when no session has that id.
		return builder.update();
	}

	/**
	 * lastMessageJson is the Gson text of the message, stored as it is.
	 */
	public int updateLastMessage(long sessionId, String lastMessageJson) throws SQLException {
		// Raw SQL writes the lastMessage column directly, so the caller's text is stored as given;
		// the id is bound as a string argument.
		return dao.updateRaw("UPDATE Session SET lastMessage = ? WHERE sessionId = ?", lastMessageJson,
				String.valueOf(sessionId));
	}
}
