/*
 * Per-user chat storage for ordinary chat sessions and their messages, and for system sessions and
 * their notices. Each public method takes an Account and first calls openUserDatabase, which
 * points the shared singleton's database handle and DAO fields at that user's SQLite database,
 * then delegates to the DAOs. Every public instance method is synchronized on the one instance, so
 * those fields, which a user switch replaces, are read and written only under that lock.
 * Multi-step writes run in a transaction on the shared handle and end it through
 * endTransactionIfNeeded in a finally block. Exceptions are printed and become null, false, zero,
 * an empty list or a plain return.
 */
package com.evdavan.sdk.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.Message;
import com.evdavan.sdk.bean.Session;
import com.evdavan.sdk.bean.SystemMessage;
import com.evdavan.sdk.bean.SystemSession;
import com.evdavan.sdk.manager.PreferenceManager;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatDbManager {

	private MessageDao messageDao;
	private SessionDao sessionDao;
	private SystemMessageDao systemMessageDao;
	private SystemSessionDao systemSessionDao;
	private SQLiteDatabase database;
	private Context context;
	/**
	 * Keyed by the name DbNameUtil derives from the user id; weak references let a helper that is
	 * no longer the current one be collected, while currentHelper keeps the active one strongly
	 * reachable.
	 */
	private Map<String, WeakReference<ChatDBHelper>> helperCache = new HashMap<String, WeakReference<ChatDBHelper>>();
	/**
	 * currentHelper and currentDbName identify the database that the four DAO fields and the
	 * database handle point at.
	 */
	private ChatDBHelper currentHelper;
	private String currentDbName;

	private static ChatDbManager instance;

	/**
	 * Lazily creates the single manager and rebinds the context on every call, so the last
	 * caller's context wins; a null context throws when bindContext calls getApplicationContext.
	 */
	public static synchronized ChatDbManager getInstance(Context context) {
		if (instance == null) {
			instance = new ChatDbManager();
		}
		instance.bindContext(context);
		return instance;
	}

	private void bindContext(Context context) {
		// Only the application context is stored, so an Activity passed in is not held by the
		// singleton.
		this.context = context.getApplicationContext();
	}

	/**
	 * Reuses the cached helper for this user when it is still reachable, otherwise creates and
	 * caches one. The four DAOs are rebuilt on every call, even when the user has not changed.
	 */
	private synchronized void openUserDatabase(Account account) throws Exception {
		String userId = DbNameUtil.getDbName(account.getUserId());
		WeakReference<ChatDBHelper> weakReference = helperCache.get(userId);
		ChatDBHelper chatDBHelper = weakReference != null ? weakReference.get() : null;
		// The cached helper may have been collected; open it again instead of keeping another user's DAOs
		if (chatDBHelper == null) {
			chatDBHelper = new ChatDBHelper(context, userId);
			helperCache.put(userId, new WeakReference<ChatDBHelper>(chatDBHelper));
		}
		// Switching users closes the previous helper and drops its cache entry, so returning to
		// that user later builds a fresh helper; reopening the same user leaves the current
		// helper, and any open transaction on it, untouched.
		if (currentHelper != null && currentHelper != chatDBHelper) {
			currentHelper.close();
			helperCache.remove(currentDbName);
		}
		currentHelper = chatDBHelper;
		currentDbName = userId;
		database = chatDBHelper.getWritableDatabase();
		sessionDao = new SessionDao(chatDBHelper);
		messageDao = new MessageDao(chatDBHelper);
		systemSessionDao = new SystemSessionDao(chatDBHelper);
		systemMessageDao = new SystemMessageDao(chatDBHelper);
	}

	// Message
	// ////////////////////////////////////////////////////////////////////////////
	public synchronized void saveSession(Account account, Session session) {
		if (account == null || session == null) {
			return;
		}

		try {
			openUserDatabase(account);
			database.beginTransaction();
			Session existSession = sessionDao.getSession(session.getSessionId());
			if (existSession != null) {
				session.setTop(existSession.isTop());
				session.setTopTime(existSession.getTopTime());
			}
			sessionDao.saveSession(session);
			database.setTransactionSuccessful();
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			endTransactionIfNeeded();
		}
	}

	/**
	 * Rewrites the listed sessions in one transaction. For sessions A and B where A is stored as
	 * pinned, A gets its top flag and time back, then every message of A and B is deleted, both
	 * session rows are deleted, and both are inserted again. Messages of these sessions are not
	 * restored here.
	 */
	public synchronized void saveSessions(Account account, List<Session> sessions) {
		if (account == null || sessions == null) {
			return;
		}

		try {
			openUserDatabase(account);
			database.beginTransaction();
			List<Long> sessionIds = new ArrayList<Long>();
			for (Session session : sessions) {
				Session existSession = sessionDao.getSession(session.getSessionId());
				if (existSession != null) {
					session.setTop(existSession.isTop());
					session.setTopTime(existSession.getTopTime());
				}
				sessionIds.add(session.getSessionId());
			}
			// Pin state must be read in the loop above before this delete, because the session
			// rows are removed next.
			messageDao.deleteBySessionIds(sessionIds);

			sessionDao.deleteBySessionIds(sessionIds);
			for (Session session : sessions) {
				sessionDao.saveSession(session);
			}
			database.setTransactionSuccessful();
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			endTransactionIfNeeded();
		}
	}

	/**
	 * Null means a null account or a failure; otherwise the DAO's list is returned unchanged.
	 */
	public synchronized List<Session> getSessions(Account account) {
		if (account == null) {
			return null;
		}
		try {
			openUserDatabase(account);
			return sessionDao.getAllSessions();
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public synchronized List<Session> getRecentSessions(Account account) {
		if (account == null) {
			return null;
		}
		try {
			openUserDatabase(account);
			return sessionDao.getRecentSessions();
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Saves the whole session with the new flag, then updates the flag column by id. The
	 * transaction commits only when that update changed at least one row; otherwise the earlier
	 * save is rolled back as well and false is returned.
	 */
	public synchronized boolean setHasNewMessage(Account account, Session session, boolean hasNew) {
		if (account == null || session == null) {
			return false;
		}

		try {
			openUserDatabase(account);
			database.beginTransaction();
			session.setHasNewMessage(hasNew);
			sessionDao.saveSession(session);
			boolean result = sessionDao.updateHasNewMessage(session.getSessionId(), hasNew) > 0;
			if (result) {
				database.setTransactionSuccessful();
			}
			return result;
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			endTransactionIfNeeded();
		}
		return false;
	}

	/**
	 * The last message is stored as its Gson JSON form; as in setHasNewMessage, the session save
	 * is committed only when the column update changed a row.
	 */
	public synchronized boolean updateSessionLastMessage(Account account, Session session, Message lastMessage) {
		if (account == null || session == null || lastMessage == null) {
			return false;
		}

		try {
			openUserDatabase(account);
			database.beginTransaction();
			sessionDao.saveSession(session);
			Gson gson = new Gson();
			boolean result = sessionDao.updateLastMessage(session.getSessionId(), gson.toJson(lastMessage)) > 0;
			if (result) {
				database.setTransactionSuccessful();
			}
			return result;
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			endTransactionIfNeeded();
		}
		return false;

	}

	/**
	 * Ends the transaction only when one is open, so finally blocks are harmless when
	 * openUserDatabase threw before beginTransaction, or when no database was ever opened. Ending
	 * without setTransactionSuccessful rolls the work back.
	 */
	private void endTransactionIfNeeded() {
		if (database != null && database.inTransaction()) {
			database.endTransaction();
		}
	}

	public synchronized void saveMessage(Account account, Message message) {
		if (account == null || message == null) {
			return;
		}

		try {
			openUserDatabase(account);
			messageDao.saveMessage(message);
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * No transaction is used, so an exception part way through keeps the messages already saved
	 * and skips the rest.
	 */
	public synchronized void saveMessages(Account account, List<Message> messages) {
		if (account == null || messages == null) {
			return;
		}

		try {
			openUserDatabase(account);
			for (Message message : messages) {
				messageDao.saveMessage(message);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 
	 * 删除某会话的所有消息
	 * 
	 */
	public synchronized boolean deleteSessionMessages(Account account, Session session) {
		if (account == null || session == null) {
			return false;
		}
		try {
			openUserDatabase(account);
			// Returns the DAO's result, or false on null input or failure.
			return messageDao.deleteBySessionId(session.getSessionId());
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 获取某聊天的消息记录，按消息 ID 升序排列
	 * 
	 */
	public synchronized List<Message> getMessages(Account account, Session session, long startId) {
		if (account == null || session == null) {
			return null;
		}
		try {
			openUserDatabase(account);
			List<Message> messages = messageDao.getMessages(session.getSessionId(), startId);
			if (messages != null) {
				// Sorts the DAO's list in place; a null list is returned as is.
				Collections.sort(messages, new Comparator<Message>() {
					@Override
					public int compare(Message lhs, Message rhs) {
						return compareById(lhs, rhs);
					}

					public int compareById(Message lhs, Message rhs) {

						// Explicit comparisons are used because the difference of two long ids
						// cannot be returned as an int without overflow.
						if (lhs.getMessageId() > rhs.getMessageId()) {
							return 1;
						} else if (lhs.getMessageId() < rhs.getMessageId()) {
							return -1;
						} else {
							return 0;
						}
					}
				});
			}
			return messages;
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * False covers a null argument, an empty session and a failure alike.
	 */
	public synchronized boolean hasMessages(Account account, Session session) {
		if (account == null || session == null) {
			return false;
		}
		try {
			openUserDatabase(account);
			return messageDao.hasMessages(session.getSessionId());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * The session's messages whose sending failed, oldest first.
	 */
	public synchronized List<Message> queryFailedMessages(Account account, Session session) {
		if (account == null || session == null) {
			return null;
		}
		try {
			openUserDatabase(account);
			// The DAO's list is returned without any sorting here; null means a null argument or a
			// failure.
			return messageDao.getFailedMessages(session.getSessionId());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 获取某聊天的所有消息记录
	 * 
	 */
	public synchronized List<Message> getMessagesBySession(Account account, Session session) {
		if (account == null || session == null) {
			return null;
		}
		try {
			openUserDatabase(account);
			return messageDao.getMessagesBySessionId(session.getSessionId());
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 删除某条消息
	 * 
	 */
	public synchronized void deleteMessage(Account account, Message message) {
		if (account == null || message == null) {
			return;
		}
		try {
			openUserDatabase(account);
			// Deletes by message id alone; the message's session is not checked.
			messageDao.deleteMessage(message.getMessageId());
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// SystemMessage
	// ////////////////////////////////////////////////////////////////////////////
	public synchronized void saveSystemSessions(Account account, List<SystemSession> systemSessions) {
		if (account == null || systemSessions == null) {
			return;
		}

		try {
			openUserDatabase(account);
			database.beginTransaction();
			boolean notification = false;
			for (SystemSession systemSession : systemSessions) {
				List<SystemMessage> messages = systemSession.getSysMessageList();
				if (messages == null || messages.isEmpty()) {
					continue;
				}
				// These lookups go through the public synchronized methods; the monitor is
				// reentrant, and reopening the same account keeps the current helper, so the open
				// transaction survives, though the DAOs are rebuilt.
				SystemSession existSession = getSystemSession(account, systemSession.getSessionId());
				if (existSession != null) {
					int originalSize = messages.size();
					// More than one incoming message always marks an existing session as new,
					// whatever their ids.
					if (originalSize > 1) {
						systemSession.setHasNewMessage(true);
					} else if (originalSize == 1) {
						SystemMessage originalLastMessage = messages.get(0);
						// With exactly one message, it counts as new when its id is not stored
						// yet. Otherwise the stored messages are deleted and saved again below,
						// without marking the session new.
						boolean hasNewSystemMessage = getSystemMessage(account, originalLastMessage.getMessageId()) == null;
						if (hasNewSystemMessage) {
							systemSession.setHasNewMessage(true);
						} else {
							deleteSystemMessages(account, systemSession);
						}
					}
				} else {
					systemSession.setHasNewMessage(true);
				}

				// Becomes true once any session in the batch is new, including one whose incoming
				// object already carried the flag.
				notification = notification || systemSession.isHasNewMessage();

				// The last message is element 0 of the incoming list, whatever its time.
				systemSession.setLastMessage(messages.get(0));
				systemSessionDao.saveSession(systemSession);

				for (SystemMessage systemMessage : messages) {
					systemMessage.setSessionId(systemSession.getSessionId());
					// Messages are forced unread only in a new session; otherwise their read state
					// is saved as given.
					if (systemSession.isHasNewMessage()) {
						systemMessage.setRead(false);
					}
					systemMessageDao.saveMessage(systemMessage);
				}
			}

			if (notification) {
				// Written once after the loop, before the transaction commits.
				PreferenceManager.getInstance().getMessageStore().setSystemNewMessageState(context, true);
			}
			database.setTransactionSuccessful();
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			endTransactionIfNeeded();
		}
	}

	public synchronized SystemSession getSystemSession(Account account, long sessionId) {
		if (account == null) {
			return null;
		}
		try {
			openUserDatabase(account);
			return systemSessionDao.getSession(sessionId);
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public synchronized SystemMessage getSystemMessage(Account account, long messageId) {
		if (account == null) {
			return null;
		}
		try {
			openUserDatabase(account);
			return systemMessageDao.getMessage(messageId);
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Never returns null: a null account, a null DAO result or a failure gives an empty list.
	 */
	public synchronized List<SystemSession> getSystemSessions(Account account) {
		List<SystemSession> systemSessions = new ArrayList<SystemSession>();
		if (account == null) {
			return systemSessions;
		}
		try {
			openUserDatabase(account);
			List<SystemSession> storedSessions = systemSessionDao.getAllSessions();
			if (storedSessions != null) {
				Collections.sort(storedSessions, new Comparator<SystemSession>() {
					@Override
					public int compare(SystemSession lhs, SystemSession rhs) {
						return compareByLastMessageTime(lhs, rhs);
					}

					// Orders by last message time, newest first; sessions without a last message
					// go after those with one, and two without compare equal. Times 100 and 200
					// put the 200 session first.
					public int compareByLastMessageTime(SystemSession lhs, SystemSession rhs) {
						int r = 0;
						SystemMessage lm = lhs.getLastMessage();
						SystemMessage rm = rhs.getLastMessage();
						if (lm != null || rm != null) {
							if (lm == null) {
								r = 1;
							} else if (rm == null) {
								r = -1;
							} else if (lm.getTime() < rm.getTime()) {
								r = 1;
							} else if (lm.getTime() > rm.getTime()) {
								r = -1;
							}
						}
						return r;
					}
				});
				return storedSessions;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return systemSessions;
	}

	/**
	 * Returns the id of the latest stored message that the session DAO finds for cid, or 0 when
	 * there is none, the account is null or the query fails, so 0 cannot tell those cases apart.
	 */
	public synchronized long getSystemMessageId(Account account, int cid) {
		long mid = 0;
		if (account == null) {
			return mid;
		}
		try {
			openUserDatabase(account);
			SystemMessage systemMessage = systemSessionDao.getLatestMessage(cid);
			if (systemMessage != null) {
				mid = systemMessage.getMessageId();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mid;
	}

	/**
	 * Unlike setHasNewMessage, this commits even when the update changed no rows, so the session
	 * save is kept while false is returned.
	 */
	public synchronized boolean setSystemSessionHasNewMessage(Account account, SystemSession systemSession, boolean hasNew) {
		if (account == null || systemSession == null) {
			return false;
		}

		try {
			openUserDatabase(account);
			database.beginTransaction();
			systemSession.setHasNewMessage(hasNew);
			systemSessionDao.saveSession(systemSession);
			boolean result = systemSessionDao.updateHasNewMessage(systemSession.getSessionId(), hasNew) > 0;
			database.setTransactionSuccessful();
			return result;
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			endTransactionIfNeeded();
		}
		return false;
	}

	/**
	 * A single DAO update with no transaction; true when at least one message row changed.
	 */
	public synchronized boolean setSystemMessagesHasNew(Account account, SystemSession systemSession, boolean hasNew) {
		boolean result = false;
		if (account == null || systemSession == null) {
			return result;
		}
		try {
			openUserDatabase(account);
			result = systemMessageDao.updateHasNewMessage(systemSession.getSessionId(), hasNew) > 0;
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public synchronized List<SystemMessage> getSystemMessages(Account account, SystemSession systemSession) {
		if (account == null || systemSession == null) {
			return null;
		}
		try {
			openUserDatabase(account);
			return systemMessageDao.getMessagesBySessionId(systemSession.getSessionId());
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 删除某系统会话的所有消息
	 * 
	 */
	public synchronized boolean deleteSystemMessages(Account account, SystemSession systemSession) {
		if (account == null || systemSession == null) {
			return false;
		}
		try {
			openUserDatabase(account);
			return systemMessageDao.deleteBySessionId(systemSession.getSessionId());
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

}
