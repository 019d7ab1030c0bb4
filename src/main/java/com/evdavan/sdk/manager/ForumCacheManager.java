/*
 * Keeps one shared forum configuration in memory, backed by a per-account preference store, and
 * fetches it from the server through ThemeApi when neither memory nor the store has one. After a
 * successful fetch it saves the config and refreshes a local script file, downloading the script
 * only when its URL's last path segment differs from the one last written. The same singleton also
 * holds a profile object and an initialized flag, which reset() clears together.
 */
package com.evdavan.sdk.manager;

import android.content.Context;
import android.text.TextUtils;

import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.api.ThemeApi;
import com.evdavan.sdk.bean.ApiResponse;
import com.evdavan.sdk.bean.ForumConfig;
import com.evdavan.sdk.bean.FaceVerifyInfo;
import com.evdavan.sdk.util.Logger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class ForumCacheManager
{
  private static final String TAG = ForumCacheManager.class.getSimpleName();
  /**
   * Created eagerly when the class loads, so getInstance() never returns null.
   */
  private static ForumCacheManager INSTANCE = new ForumCacheManager();
  private FaceVerifyInfo profile = null;
  private ForumConfig forumConfig = null;
  private String forumJsPath = "";
  /**
   * Volatile so a flag set on one thread is seen by readers on others.
   */
  private volatile boolean initialized = false;

  private ForumCacheManager()
  {
  }

  public ApiResponse<ForumConfig> loadForumConfig(Context paramContext)
  {
    ApiResponse localApiResponse = new ApiResponse<ForumConfig>();
    // With no signed-in account this returns null rather than a response, so callers must check
    // for null before reading a code.
    if (CorePlatform.getMainHandler().getAccount(paramContext) == null)
      return null;
    else if (getForumConfig(paramContext) == null)
    {
      // The locally built response is replaced by the server's; on a non-zero code it is returned
      // as is and nothing is cached, so the next call fetches again.
      localApiResponse = new ThemeApi(paramContext).fetchForumConfig();
      if (localApiResponse.getCode() == 0)
      {
        ForumConfig localForumConfig = (ForumConfig)localApiResponse.getData();
        forumConfig = localForumConfig;
        // forumConfig must be assigned before these two calls, because both read the field rather
        // than taking the config as an argument.
        saveForumConfig(paramContext);
        updateForumJavaScript(paramContext);
      }
    }
    else
      localApiResponse.setData(this.forumConfig);
    return localApiResponse;
  }

  private void saveForumConfig(Context paramContext)
  {
    PreferenceManager.getInstance().getForumStore().saveForumConfig(paramContext, forumConfig);
  }

  private void updateForumJavaScript(Context paramContext)
  {
    // The file sits one level above the app's files directory, beside it rather than inside it.
    String str = paramContext.getFilesDir().getParent() + File.separator + "themedetail.js";
    this.forumJsPath = ("file://" + str);
    Logger.logVerbose(TAG, "mForumJSPath = " + this.forumJsPath);
    try
    {
      File localFile = new File(str);
      // The file is created even when there is no script to download, so a page loading
      // forumJsPath finds an empty file instead of a missing one.
      if (!localFile.exists())
        localFile.createNewFile();
      // No config, script flag off, or empty script URL: stop after making sure the file exists.
      if ((this.forumConfig == null) || (!this.forumConfig.hasForumJs()) || (TextUtils.isEmpty(this.forumConfig.getForumJsUrl())))
        return;
      writeForumJavaScript(paramContext, this.forumConfig.getForumJsUrl(), str);
      return;
    }
    catch (IOException localIOException)
    {
      // Failure to create the file is logged and swallowed, so loadForumConfig still returns the
      // fetched config.
      Logger.logDebug(TAG, "updateForumJavaScript " + localIOException.getMessage());
    }
  }

  // Downloads the forum script and writes it to the local file when its name has changed
  private void writeForumJavaScript(Context paramContext, String paramString1, String paramString2)
  {
    if (!PreferenceManager.getInstance().getForumStore().isForumJsChanged(paramContext, paramString1))
      return;
    ThemeApi localThemeApi = new ThemeApi(paramContext);
    String str = localThemeApi.downloadText(paramString1);
    // An empty download leaves the old file in place and the name unsaved, so the next refresh
    // tries again.
    if (TextUtils.isEmpty(str))
      return;
    File localFile = new File(paramString2);
    FileWriter localFileWriter = null;
    try
    {
      localFileWriter = new FileWriter(localFile);
      localFileWriter.write(str.toCharArray());
      localFileWriter.flush();
      // The name is recorded only after the write succeeded; a failed write leaves the old name,
      // so the download is retried.
      PreferenceManager.getInstance().getForumStore().saveForumJsName(paramContext, paramString1);
    }
    catch (IOException localIOException2)
    {
      localIOException2.printStackTrace();
    }
    finally
    {
      if (localFileWriter != null)
      {
        try
        {
          localFileWriter.close();
        }
        catch (IOException localIOException1)
        {
          localIOException1.printStackTrace();
        }
      }
    }
  }

  public ForumConfig getForumConfig(Context paramContext)
  {
    // Lazily filled from the store; if the store has nothing for the current account, the field
    // stays null and each call reads the store again.
    if (this.forumConfig == null)
      this.forumConfig = PreferenceManager.getInstance().getForumStore().loadForumConfig(paramContext);
    return this.forumConfig;
  }

  public static ForumCacheManager getInstance()
  {
    return INSTANCE;
  }

  public FaceVerifyInfo getProfile()
  {
    return this.profile;
  }

  public boolean isInitialized()
  {
    return this.initialized;
  }

  /**
   * Leaves the forum config untouched; only clearForumConfig drops it as well.
   */
  public void reset()
  {
    setProfile(null);
    this.initialized = false;
  }

  public void setInitialized(boolean paramBoolean)
  {
    this.initialized = paramBoolean;
  }

  public void setProfile(FaceVerifyInfo paramUserProfile)
  {
    this.profile = paramUserProfile;
  }

  public void clearForumConfig(Context paramContext) {
      // Removes the stored config for the current account before clearing memory, so the next
      // getForumConfig cannot reload the old one.
      PreferenceManager.getInstance().getForumStore().clearForumConfig(paramContext);
      this.forumConfig = null;
      reset();
  }
}
