/*
 * Reads and writes chat messages in a user's chat database. Saving creates or updates by id.
 * Deleting works by message id, by one session, or by a list of sessions. getMessages pages back
 * through a session up to twenty messages at a time, newest first, leaving out failed sends.
 * getFailedMessages returns only the failed sends, oldest first by time.
 */
package com.evdavan.sdk.db;

import com.evdavan.sdk.bean.Message;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.List;

/**
 * Chat messages by messageId. A message whose sending failed (status 1) is kept apart from the
 * conversation pages.
 */
public class MessageDao {

	/**
	 * The row limit of one getMessages page.
	 */
	private static final long PAGE_SIZE = 20;
	private static final int STATE_FAILED = 1;

	private Dao<Message, Long> dao;

	public MessageDao(ChatDBHelper helper) throws SQLException {
		dao = helper.getDao(Message.class);
	}

	public void saveMessage(Message message) throws SQLException {
		dao.createOrUpdate(message);
	}

	public int deleteBySessionIds(List<Long> sessionIds) throws SQLException {
		// Returns early for an empty list, so no delete is run.
		if (sessionIds.isEmpty()) {
			return 0;
		}
		DeleteBuilder<Message, Long> builder = dao.deleteBuilder();
		builder.where().in("sessionId", sessionIds);
		return builder.delete();
	}

	public boolean deleteBySessionId(long sessionId) throws SQLException {
		DeleteBuilder<Message, Long> builder = dao.deleteBuilder();
		builder.where().eq("sessionId", sessionId);
		// True when at least one message was removed.
		return builder.delete() > 0;
	}

	/**
	 * A page of the session's messages before startId (the newest page for 0), newest first,
	 * without the failed ones.
	 */
	public List<Message> getMessages(long sessionId, long startId) throws SQLException {
		QueryBuilder<Message, Long> builder = dao.queryBuilder();
		Where<Message, Long> where = builder.where();
		where.eq("sessionId", sessionId).and().ne("status", STATE_FAILED);
		// Example: startId 500 returns up to 20 messages with ids below 500; passing the smallest
		// id of that page then fetches the next older page.
		if (startId != 0) {
			where.and().lt("messageId", startId);
		}
		return builder.orderBy("messageId", false).limit(PAGE_SIZE).query();
	}

	public List<Message> getMessagesBySessionId(long sessionId) throws SQLException {
		return dao.queryForEq("sessionId", sessionId);
	}

	public List<Message> getFailedMessages(long sessionId) throws SQLException {
		// Orders by time ascending, unlike getMessages, which orders by descending messageId.
		return dao.queryBuilder().orderBy("time", true).where().eq("sessionId", sessionId).and()
				.eq("status", STATE_FAILED).query();
	}

	public boolean hasMessages(long sessionId) throws SQLException {
		return dao.queryBuilder().where().eq("sessionId", sessionId).countOf() > 0;
	}

	public int deleteMessage(long messageId) throws SQLException {
		return dao.deleteById(messageId);
	}
}
