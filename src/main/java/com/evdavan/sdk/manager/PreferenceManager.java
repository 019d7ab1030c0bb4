/*
 * Wraps Android SharedPreferences files behind one singleton: a shared app-info file for app ids,
 * keys, login settings and flags, a country-code file, a last-login file, and per-account files
 * handled by the inner ForumStore and MessageStore. Per-account stores build file names from the
 * signed-in account's user id and open them through PreferencesCache. The other methods mostly
 * call Context.getSharedPreferences directly. Most writes use commit(), which writes
 * synchronously; the terms, protocol, activation, clipboard, pay-config and cache-duration writes
 * use apply(), which returns before the disk write finishes.
 */
package com.evdavan.sdk.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import com.evdavan.pay.storage.PreferencesCache;
import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.AppInfo;
import com.evdavan.sdk.bean.CountryCode;
import com.evdavan.sdk.bean.ForumConfig;
import com.evdavan.sdk.bean.WebViewConfig;
import com.evdavan.sdk.util.LoginOptionUtil;
import com.evdavan.sdk.util.StringUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class PreferenceManager {
	/**
	 * Both stores are inner (non-static) classes, so they are tied to this singleton and created
	 * lazily by the synchronized getters below.
	 */
	private MessageStore messageStore;
	private ForumStore forumStore;
	private static final PreferenceManager INSTANCE = new PreferenceManager();

	private PreferenceManager() {

	}

	public static PreferenceManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Synchronized so two threads asking at once cannot each create a separate store.
	 */
	public synchronized MessageStore getMessageStore() {
		if (this.messageStore != null)
			return messageStore;
		messageStore = new MessageStore();
		return messageStore;
	}

	public synchronized ForumStore getForumStore() {
		if (this.forumStore != null)
			return forumStore;
		this.forumStore = new ForumStore();
		return forumStore;
	}

	/**
	 * Every per-account read and write in ForumStore and MessageStore goes through this method.
	 */
	public SharedPreferences getPreferences(Context activity, String paramString) {
		return PreferencesCache.getInstance().getSharedPreferences(activity,
						paramString);
	}

	public void saveCountryCodes(Context context,
			ArrayList<CountryCode> countryCodes) {
		// A null context or null list writes nothing; otherwise the whole list is stored as one
		// JSON string.
		if (context != null && countryCodes != null) {
			SharedPreferences localSharedPreferences = context
					.getApplicationContext().getSharedPreferences(
							"country_code_config", 0);
			Gson localGson = new Gson();
			localSharedPreferences.edit()
					.putString("country_code", localGson.toJson(countryCodes))
					.commit();
		}

	}

	public ArrayList<CountryCode> loadCountryCodes(Context context) {
		if (context != null) {
			String str = context.getApplicationContext()
					.getSharedPreferences("country_code_config", 0)
					.getString("country_code", "");

			// Null means either nothing was saved or the stored JSON could not be parsed; parse
			// errors are printed, not thrown.
			if (!TextUtils.isEmpty(str)) {
				try {

					ArrayList<CountryCode> list = new Gson().fromJson(str,
							new TypeToken<ArrayList<CountryCode>>() {
							}.getType());
					return list;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	public void saveAppInfo(Context context, AppInfo appInfo) {
		Editor editor = context.getSharedPreferences(
				"evdavan_preference_app_info", Context.MODE_PRIVATE).edit();
		editor.putInt("evdavan_preference_app_id", appInfo.getAppId());
		editor.putString("evdavan_preference_app_key", appInfo.getAppKey());
		editor.putInt("evdavan_preference_app_channel_id", appInfo.getChannelId());
		editor.commit();
	}

	public AppInfo loadAppInfo(Context context) {
		SharedPreferences sharedPreferences = context
				.getApplicationContext().getSharedPreferences(
						"evdavan_preference_app_info", Context.MODE_PRIVATE);
		AppInfo entry = null;
		// The app id key alone decides whether anything was saved; when present, a missing key
		// falls back to null and a missing channel id falls back to 0.
		if (sharedPreferences.contains("evdavan_preference_app_id")) {
			entry = new AppInfo();
			entry.setAppId(sharedPreferences.getInt("evdavan_preference_app_id", 0));
			entry.setAppKey(sharedPreferences.getString("evdavan_preference_app_key",
					null));
			entry.setChannelId(sharedPreferences.getInt("evdavan_preference_app_channel_id",
					0));
		}
		return entry;
	}

	public void saveQqAppId(Context context, String id) {
		Editor editor = context.getSharedPreferences(
				"evdavan_preference_app_info", Context.MODE_PRIVATE).edit();
		// An empty or null id skips the put but still commits, so a previously saved id is kept
		// rather than cleared.
		if (!StringUtils.isNullOrEmpty(id)) {
			editor.putString("evdavan_preference_qq_app_id", id);
		}
		editor.commit();
	}

	public String getQqAppId(Context activity) {
		SharedPreferences localSharedPreferences = activity
				.getApplicationContext().getSharedPreferences(
						"evdavan_preference_app_info", 0);
		// Null when no id has been saved.
		return localSharedPreferences.getString(
				"evdavan_preference_qq_app_id", null);
	}

	public void saveWeixinAppId(Context context, String id) {
		Editor editor = context.getSharedPreferences(
				"evdavan_preference_app_info", Context.MODE_PRIVATE).edit();
		if (!StringUtils.isNullOrEmpty(id)) {
			editor.putString("evdavan_preference_weixin_app_id", id);
		}
		editor.commit();
	}

	public String getWeixinAppId(Context context) {
		SharedPreferences sharedPreferences = context
				.getApplicationContext().getSharedPreferences(
						"evdavan_preference_app_info", 0);
		return sharedPreferences.getString(
				"evdavan_preference_weixin_app_id", null);
	}

	public void saveSinaAppKey(Context context, String key) {
		Editor editor = context.getSharedPreferences(
				"evdavan_preference_app_info", Context.MODE_PRIVATE).edit();
		// As with the other ids, an empty key leaves the stored value unchanged.
		if (!StringUtils.isNullOrEmpty(key))
			editor.putString("evdavan_preference_sina_app_key", key);
		editor.commit();
	}

	public String getSinaAppKey(Context context) {
		// Unlike the other ids, the default here is the string "-1" rather than null.
		return context
				.getApplicationContext()
				.getSharedPreferences("evdavan_preference_app_info",
						Context.MODE_PRIVATE).getString("evdavan_preference_sina_app_key",
						"-1");
	}



    public void saveQrAccountPlatform(Context context, int platform) {
        Editor editor =  context.getSharedPreferences(
				"evdavan_preference_app_info", Context.MODE_PRIVATE).edit();
        editor.putInt("evdavan_preference_QR_code_account_platform",platform);
		editor.commit();
    }

    public int getQrAccountPlatform(Context activity){
        // With fast login disabled this returns 0 whatever is stored; the saved value itself is
        // kept.
        if(CorePlatform.getMainHandler().isFastLoginEnabled()){
            return activity.getApplicationContext().getSharedPreferences(
                    "evdavan_preference_app_info", Context.MODE_PRIVATE).getInt("evdavan_preference_QR_code_account_platform",0);
        }else {
            return 0;
        }
    }

    public void saveQrAccountAppId(Context context, int id) {
        Editor editor =  context.getSharedPreferences(
                "evdavan_preference_app_info", Context.MODE_PRIVATE).edit();
        editor.putInt("evdavan_preference_QR_code_account_app_id",id);
        editor.commit();
    }

    public int getQrAccountAppId(Context activity){
        if(CorePlatform.getMainHandler().isFastLoginEnabled()){
            return activity.getApplicationContext().getSharedPreferences(
                    "evdavan_preference_app_info", Context.MODE_PRIVATE).getInt("evdavan_preference_QR_code_account_app_id",0);
        }else {
            return 0;
        }
    }


    /**
     * These generic accessors use the same app-info file as the named keys above, so a
     * caller-chosen key can read or overwrite any of them.
     */
    public boolean getBoolean(Context activity, String key, boolean defaultBoolean) {
        return activity.getApplicationContext().getSharedPreferences("evdavan_preference_app_info", Context.MODE_PRIVATE).getBoolean(key, defaultBoolean);
    }

    public void putBoolean(Context activity, String key, boolean value){
        Editor editor = activity.getApplicationContext().getSharedPreferences("evdavan_preference_app_info", Context.MODE_PRIVATE).edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public int getInt(Context activity, String key, int defaultInt) {
        return activity.getApplicationContext().getSharedPreferences("evdavan_preference_app_info", Context.MODE_PRIVATE).getInt(key, defaultInt);
    }

    public void putInt(Context activity, String key, int value){
        Editor editor = activity.getApplicationContext().getSharedPreferences("evdavan_preference_app_info", Context.MODE_PRIVATE).edit();
        editor.putInt(key, value);
        editor.commit();
    }


    public void saveWebViewConfig(Context context,WebViewConfig webViewConfig) {
		// A null config writes nothing; otherwise the whole config is stored as JSON under this
		// one key.
		if (webViewConfig!=null){
			SharedPreferences.Editor editor = context.getApplicationContext().getSharedPreferences("evdavan_preference_app_info",Context.MODE_PRIVATE).edit();
			Gson gson = new Gson();
			editor.putString("preference_webview_url",gson.toJson(webViewConfig));
			editor.commit();
        }
	}

	public void saveLoginOptions(Context context, ArrayList loginOptions) {
		Editor editor = context.getApplicationContext().getSharedPreferences("evdavan_preference_app_info",Context.MODE_PRIVATE).edit();
		// A null list still commits an empty edit, leaving any earlier options in place.
		if(loginOptions != null){
			editor.putString("KEY_LOGIN_OPTION_CONFIG", LoginOptionUtil.serialize(loginOptions));
		}
		editor.commit();
	}

	public int[] loadLoginOptions(Context context){
		SharedPreferences sharedPreferences = context
				.getApplicationContext().getSharedPreferences(
						"evdavan_preference_app_info", Context.MODE_PRIVATE);
		String str = sharedPreferences.getString("KEY_LOGIN_OPTION_CONFIG", "");
		// Null means no options were saved; otherwise the stored text is parsed and converted to
		// an int array.
		if(StringUtils.isNullOrEmpty(str)){
			return null;
		}
		int[] loginOptions = LoginOptionUtil.toIntArray(LoginOptionUtil.parse(str));
		return loginOptions;
	}


	public void saveLastLoginUserId(Context context,Long id){
		Editor editor = context.getSharedPreferences("lastLoginAccount", Context.MODE_PRIVATE).edit();
		editor.putLong("lastLoginUserID",id);
		editor.commit();
	}

	public Long getLastLoginUserId(Context context){
		SharedPreferences sharedPreferences = context.getSharedPreferences("lastLoginAccount", Context.MODE_PRIVATE);
		// Returns 0 when no id has been saved.
		return sharedPreferences.getLong("lastLoginUserID",0);
	}

	public void saveTermsStatus(Context context, boolean status) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"evdavan_preference_app_info", Context.MODE_PRIVATE);
		Editor edit = sharedPreferences.edit();
		edit.putBoolean("user_terms_status", status);
		// apply() rather than commit(), so a read straight after sees the new value in memory even
		// before it reaches disk.
		edit.apply();
	}

	public boolean getTermsStatus(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"evdavan_preference_app_info", Context.MODE_PRIVATE);
		return sharedPreferences.getBoolean("user_terms_status", false);
	}

	public void saveThirdLoginProtocolStatus(Context context, boolean status) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"evdavan_preference_app_info", Context.MODE_PRIVATE);
		Editor edit = sharedPreferences.edit();
		edit.putBoolean("third_login_protocol_status", status);
		edit.apply();
	}

	public boolean getThirdLoginProtocolStatus(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"evdavan_preference_app_info", Context.MODE_PRIVATE);
		return sharedPreferences.getBoolean("third_login_protocol_status", false);
	}
	public void saveActivated(Context context, boolean activated) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"evdavan_preference_app_info", Context.MODE_PRIVATE);
		Editor edit = sharedPreferences.edit();
		edit.putBoolean("evdavan_activated", activated);
		edit.apply();
	}

	public boolean getActivated(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"evdavan_preference_app_info", Context.MODE_PRIVATE);
		return sharedPreferences.getBoolean("evdavan_activated", false);
	}
	/**
	 * 保存用户是否同意访问剪切板
	 * @param context
	 * @param isAgree
	 */
	public void saveClipboardAgreement(Context context, boolean isAgree) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"evdavan_preference_app_info", Context.MODE_PRIVATE);
		Editor edit = sharedPreferences.edit();
		edit.putBoolean("evdavan_agree_clipboard", isAgree);
		edit.apply();
	}


	public void savePayConfig(Context context, String value) {
		// Stored as a raw string in the shared app-info file; no format is checked here.
		saveAppInfoString(context, "evdavan_pay_config", value);
	}

	private void saveAppInfoString(Context context, String key, String value) {
		context.getApplicationContext().getSharedPreferences("evdavan_preference_app_info", Context.MODE_PRIVATE)
				.edit().putString(key, value).apply();
	}

	public boolean getClipboardAgreement(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"evdavan_preference_app_info", Context.MODE_PRIVATE);
		return sharedPreferences.getBoolean("evdavan_agree_clipboard", false);
	}

	public class ForumStore {
		public ForumStore() {

		}

		private String getJsPrefsName() {
			return "forumJS";
		}

		/**
		 * One file per account; user id 42 gives "forumAccount_42".
		 */
		private String getUserForumName(long paramLong) {
			return String.format("forumAccount_%d", new Object[] { Long
					.valueOf(paramLong) });
		}

		public void saveForumConfig(Context paramContext,
				ForumConfig paramLHForum) {
			Account account = CorePlatform.getMainHandler().getAccount(
					paramContext);
			// Without an account or a config nothing is written, so a stale stored config stays.
			if ((account == null) || (paramLHForum == null))
				return;
			SharedPreferences preferences = getPreferences(paramContext,
					getUserForumName(account.getUserId()));
			Gson gson = new Gson();
			preferences.edit()
					.putString("forumAccount", gson.toJson(paramLHForum))
					.commit();
		}

		public ForumConfig loadForumConfig(Context paramContext) {
			ForumConfig localForumConfig = null;
			Account localAccount = CorePlatform.getMainHandler().getAccount(
					paramContext);
			if (localAccount == null)
				return localForumConfig;
			SharedPreferences localSharedPreferences = getPreferences(
					paramContext, getUserForumName(localAccount.getUserId()));
			Gson localGson = new Gson();
			// When nothing is stored, the empty default makes Gson return null, which callers
			// treat as no cached config.
			localForumConfig = (ForumConfig) localGson.fromJson(
					localSharedPreferences.getString("forumAccount", ""),
					new TypeToken<ForumConfig>() {
					}.getType());
			return localForumConfig;
		}

		public void clearForumConfig(Context paramContext) {
			Account localAccount = CorePlatform.getMainHandler().getAccount(
					paramContext);
			// Only the current account's config key is removed; other accounts' files and the
			// script name are untouched.
			if (localAccount != null) {
				SharedPreferences localSharedPreferences = getPreferences(
						paramContext, getUserForumName(localAccount
								.getUserId()));
				localSharedPreferences.edit().remove("forumAccount").commit();
			}
		}

		public boolean isForumJsChanged(Context paramContext,
				String paramString) {
			boolean bool = true;
			SharedPreferences localSharedPreferences = paramContext
					.getApplicationContext().getSharedPreferences(
							getJsPrefsName(), 0);
			// Takes the text after the last slash; ".../js/forum_v2.js" gives "forum_v2.js", and a
			// URL with no slash is used whole.
			String str1 = paramString.substring(paramString.lastIndexOf("/")
					+ 1);
			String str2 = localSharedPreferences.getString("forumJsName", "");
			// Changed only when the name is non-empty and differs from the stored one; a URL
			// ending in a slash yields an empty name and so never triggers a download.
			if ((!TextUtils.isEmpty(str1)) && (!str1.equals(str2)))
				return bool;
			bool = false;
			return bool;
		}

		public void saveForumJsName(Context paramContext, String paramString) {
			SharedPreferences localSharedPreferences = paramContext
					.getApplicationContext().getSharedPreferences(
							getJsPrefsName(), 0);
			// Stores the same last segment that isForumJsChanged compares against.
			String str = paramString.substring(paramString.lastIndexOf("/") + 1);
			SharedPreferences.Editor localEditor = localSharedPreferences.edit();
			localEditor.putString("forumJsName", str);
			localEditor.commit();
		}
	}

	public class MessageStore {
		public MessageStore() {

		}

		/**
		 * Message flags and the tip time for user 42 live in "message_42".
		 */
		private String messagePrefsName(long paramLong) {
			return String.format("message_%d", new Object[] { Long
					.valueOf(paramLong) });
		}

        private String draftPrefsName(long paramLong) {
            return String.format("preference_session_draft_%d", new Object[] { Long
                    .valueOf(paramLong) });
        }


        /**
         * One file per account and peer, so account 42 talking to user 7 uses
         * "preference_message_new_mark_42_7".
         */
        private String newMarkPrefsName(long paramLong1,long paramLong2) {
            return String.format("preference_message_new_mark_%d_%d", new Object[] { Long
                    .valueOf(paramLong1),Long
                    .valueOf(paramLong2) });
        }


		/**
		 * Synchronized on this store; returns false when no account is signed in.
		 */
		public synchronized boolean hasNewMessage(Context paramContext) {
			boolean bool = false;
			Account account = CorePlatform.getMainHandler().getAccount(
					paramContext);
			if (account != null) {
				SharedPreferences shared = getPreferences(paramContext,
						messagePrefsName(account.getUserId()));
				bool = shared.getBoolean("newMessageState", false);
			}
			return bool;
		}

		public synchronized long getNewMessageTipTime(Context paramContext) {
			long tempLong = -1;
			Account account = CorePlatform.getMainHandler().getAccount(
					paramContext);
			if (account != null) {
				SharedPreferences shared = getPreferences(paramContext,
						messagePrefsName(account.getUserId()));
				// -1 means either no account or no tip time recorded yet.
				tempLong = shared.getLong("newMessageTipTime", -1L);
			}
			return tempLong;
		}

		public synchronized void setNewMessageTipTime(Context paramContext,
				long paramLong) {
			Account account = CorePlatform.getMainHandler().getAccount(
					paramContext);
			if (account != null) {
				Editor editor = getPreferences(paramContext,
						messagePrefsName(account.getUserId())).edit();
				editor.putLong("newMessageTipTime", paramLong);
				editor.commit();
			}
		}

		public synchronized void setNewMessageState(Context paramContext,
				boolean paramBoolean) {
			Account localAccount = CorePlatform.getMainHandler().getAccount(
					paramContext);
			if (localAccount != null) {
				SharedPreferences localSharedPreferences = getPreferences(
						paramContext, messagePrefsName(localAccount.getUserId()));
				// Reads through hasNewMessage, which takes the same lock again (Java locks are
				// reentrant), and writes only when the value actually changes.
				if (paramBoolean != hasNewMessage(paramContext)) {
					Editor localEditor = localSharedPreferences.edit();
					localEditor.putBoolean("newMessageState", paramBoolean);
					localEditor.commit();
				}
			}
		}

		public synchronized boolean hasSystemNewMessage(Context paramContext) {
			boolean bool = false;
			Account localAccount = CorePlatform.getMainHandler().getAccount(
					paramContext);
			if (localAccount != null) {
				SharedPreferences localSharedPreferences = getPreferences(
						paramContext, messagePrefsName(localAccount.getUserId()));
				bool = localSharedPreferences.getBoolean(
						"systemNewMessageState", false);
			}
			return bool;
		}

		public synchronized void setSystemNewMessageState(Context paramContext,
				boolean paramBoolean) {
			Account localAccount = CorePlatform.getMainHandler().getAccount(
					paramContext);
			if (localAccount != null) {
				SharedPreferences localSharedPreferences = getPreferences(
						paramContext, messagePrefsName(localAccount.getUserId()));
				if (paramBoolean != hasSystemNewMessage(paramContext)) {
					Editor localEditor = localSharedPreferences.edit();
					localEditor
							.putBoolean("systemNewMessageState", paramBoolean);
					localEditor.commit();
				}
				// The refresh is sent whenever an account exists, even when the stored value did
				// not change.
				AccountManager.getInstance().notifyRefresh();
			}
		}

		/**
		 * The new-tips mark of the current account (the float window shows it), set when tips arrive.
		 */
		public synchronized boolean isFullScreen(Context paramContext) {
			Account account = CorePlatform.getMainHandler().getAccount(paramContext);
			// False without an account; otherwise false until the flag has been set.
			return account != null && getPreferences(paramContext, messagePrefsName(account.getUserId()))
					.getBoolean("newTipsState", false);
		}

		public synchronized void setFullScreen(Context paramContext, boolean state) {
			Account account = CorePlatform.getMainHandler().getAccount(paramContext);
			if (account != null) {
				getPreferences(paramContext, messagePrefsName(account.getUserId())).edit()
						.putBoolean("newTipsState", state).commit();
			}
		}

		/**
		 * True while the current account has unread chat or system messages.
		 */
		public boolean isActive(Context paramContext) {
			// Not synchronized itself, so the two reads may see states from different moments.
			return hasNewMessage(paramContext) || hasSystemNewMessage(paramContext);
		}

		/**
		 * How long, in seconds, the server lets shown tips be remembered.
		 */
		public long getCacheDuration(Context paramContext) {
			// Kept in the shared app-info file rather than per account, so all accounts share one
			// value; 0 when never set.
			return paramContext.getApplicationContext().getSharedPreferences("evdavan_preference_app_info",
					Context.MODE_PRIVATE).getLong("tips_cache_duration", 0L);
		}

		public void setCacheDuration(Context paramContext, long cacheDuration) {
			paramContext.getApplicationContext().getSharedPreferences("evdavan_preference_app_info",
					Context.MODE_PRIVATE).edit().putLong("tips_cache_duration", cacheDuration).apply();
		}

        /**
         * The file is chosen by the signed-in account, while the userId argument is only the key,
         * so each account keeps separate drafts per peer; with no account the draft is dropped.
         */
        public void saveDraft(Context paramContext, long userId, String draft) {
            Account account = CorePlatform.getMainHandler().getAccount(paramContext);
            if (account == null)
                return;
            SharedPreferences shared = getPreferences(paramContext, draftPrefsName(account.getUserId()));
            Editor editor = shared.edit();
            editor.putString(Long.toString(userId), draft);
            editor.commit();
        }

        public String getDraft(Context paramContext, long userId) {
            Account account = CorePlatform.getMainHandler().getAccount(paramContext);
            // Null means no account; an empty string means no draft is saved for that peer.
            if (account == null)
                return null;
            SharedPreferences shared = getPreferences(paramContext, draftPrefsName(account.getUserId()));
            return shared.getString(Long.toString(userId), "");
        }

        public void saveLastMessageId(Context paramContext, long userId,long currentId) {
        Account account = CorePlatform.getMainHandler().getAccount(
                paramContext);
        // A zero peer id or message id is ignored, as is a call with no account, so the stored id
        // is not overwritten with 0.
        if ((account != null) && (userId != 0L) && (currentId != 0L)) {
            SharedPreferences shared = getPreferences(paramContext,
                    newMarkPrefsName(account.getUserId(),userId) );
            Editor editor = shared.edit();
            editor.putLong("current_id",currentId);
            editor.commit();
        }
    }

	}
}
