/*
 * Shared helpers for account screens: tag strings, request maps that carry the current user's uid,
 * lookups that turn a resource name into an id at run time, and binders that fill account text
 * views. Most resource lookups go through Resources.getIdentifier by name and type in the app's
 * package. Styleable entries are read by reflection from the app's R class instead. The binders
 * share one display rule: a masked phone first, then a masked email, and a fallback when neither
 * is set.
 */
package com.evdavan.sdk.common;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.Game;
import com.evdavan.sdk.util.StringUtils;
import com.evdavan.sdk.util.TimeUtil;

import java.lang.reflect.Field;
import java.util.HashMap;

public class CommonHelper {
    /**
     * A field's value does not always match its name; for example, evdavanEmail holds "laohuemail"
     * and tortatixNative holds "wanmeinative", and gameTag and gameName both hold "game". Compare
     * against the field rather than a literal guessed from the name.
     */
    public static String loginWay = "loginway";
    public static String loginPlatform = "loginplatform";
    public static String error = "error";
    public static String qq = "qq";
    public static String weibo = "weibo";
    public static String evdavanEmail = "laohuemail";
    public static String phone = "phone";
    public static String tortatix = "tortatix";
    public static String wechat = "wechat";
    public static String tortatixNative = "wanmeinative";
    public static String oneClick = "oneclick";
    public static String qrCodeLogin = "qrcode";
    public static String token = "token";
    public static String user = "user";
    public static String china = "china";
    public static String other = "other";
    public static String evdavan = "evdavan";
    public static String gameTag = "game";
    public static String login = "login";

    public static String gameName = "game";
    public static String setting = "setting";
    public static String pay = "pay";
    public static String changePhone = "changePhone";
    public static String settingRealname = "setting_realname";

    public static HashMap<String, String> emptyUidMap() {
        HashMap<String, String> param = new HashMap<>();
        param.put("uid", "");
        return param;
    }

    /**
     * Puts uid "" when context is null or no account is found. It calls getAccount twice, once to
     * test for null and once to read the id.
     */
    public static HashMap<String, String> getUidMap(Context context) {
        HashMap<String, String> param = new HashMap<>();
        if (context != null && CorePlatform.getMainHandler().getAccount(context) != null) {
            String uid = CorePlatform.getMainHandler().getAccount(context).getUserId() + "";
            param.put("uid", uid);
        } else {
            param.put("uid", "");
        }
        return param;
    }

    public static HashMap<String, String> getAccountUidMap(Account account) {
        HashMap<String, String> param = new HashMap<>();
        String uid = "";
        if (account != null) {
            uid = account.getUserId() + "";
        }
        param.put("uid", uid);
        return param;
    }

    public static int getStyleId(Context context, String styleId) {
        return getResourceId(context, styleId, "style");
    }

    /**
     * Returns 0 when the app's package has no resource of that name and type, as
     * Resources.getIdentifier does. The getColor and getString wrappers pass that 0 on, and the
     * Resources call then throws Resources.NotFoundException.
     */
    public static int getResourceId(Context context, String resourceName, String resourceType) {
        Resources resources = context.getResources();
        String packageName = context.getPackageName();
        return resources.getIdentifier(resourceName, resourceType, packageName);
    }

    /**
     * Scans the nested classes of <package>.R for one whose simple name equals resourceType, then
     * scans its public fields for resourceName and returns the first match's static value. Any
     * reflection failure, including a missing R class, is caught and printed and gives null, the
     * same as no match.
     */
    public static Object getRFieldValue(Context context, String resourceName, String resourceType) {
        Object resourceValue = null;
        String fullName = context.getPackageName() + ".R";

        Class<?> clazz = null;
        try {
            clazz = Class.forName(fullName);
            Class<?>[] classs = clazz.getClasses();

            for (Class<?> c : classs) {
                if (c.getSimpleName().equals(resourceType)) {

                    Field[] fields = c.getFields();

                    for (Field field : fields) {
                        String name = field.getName();
                        if (name.equals(resourceName)) {
                            System.out.println(name);
                            // field.get(null) reads a static field; the value comes back as an
                            // Integer for an index entry and as an int[] for an array entry.
                            resourceValue = field.get(null);
                            return resourceValue;
                        }

                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return resourceValue;
    }

    /**
     * A null account leaves every view untouched. With neither phone nor email, the whole vAccount
     * view is hidden, but the login-way and id fields are still filled.
     */
    public static void bindAccountInfo(View vAccount, TextView tvAccountName, TextView tvAccountLoginWay, TextView tvAccountId,
                                       Account account) {
        if (account != null) {
            if (!StringUtils.isNullOrEmpty(account.getPhone())) {
                tvAccountName.setText(StringUtils.maskPhone(account.getPhone()));
            } else if (!StringUtils.isNullOrEmpty(account.getEmail())) {
                tvAccountName.setText(StringUtils.maskEmail(account.getEmail()));
            } else {
                vAccount.setVisibility(View.GONE);
            }
            tvAccountLoginWay.setText(String.valueOf(account.getNick()));
            tvAccountId.setText(String.valueOf(account.getUserId()));
        }
    }

    /**
     * Unlike bindAccountInfo, the fallback shows the nick in the name field and hides the
     * login-way view, which otherwise also shows the nick.
     */
    public static void bindAccountName(TextView tvAccountName, TextView tvAccountLoginWay, Account account) {
        if (account != null) {
            tvAccountLoginWay.setVisibility(View.VISIBLE);
            tvAccountLoginWay.setText(String.valueOf(account.getNick()));
            if (!StringUtils.isNullOrEmpty(account.getPhone())) {
                tvAccountName.setText(StringUtils.maskPhone(account.getPhone()));
            } else if (!StringUtils.isNullOrEmpty(account.getEmail())) {
                tvAccountName.setText(StringUtils.maskEmail(account.getEmail()));
            } else {
                tvAccountLoginWay.setVisibility(View.GONE);
                tvAccountName.setText(String.valueOf(account.getNick()));
            }
        }
    }

    /**
     * Same priority as the binders, but returned as a string: a null account gives null.
     */
    public static String getAccountDisplayName(Account account) {
        String accountName = null;
        if (account != null) {
            // 优先User中的phone，再用User中的email

            if (!StringUtils.isNullOrEmpty(account.getPhone())) {
                accountName = StringUtils.maskPhone(account.getPhone());
            } else if (!StringUtils.isNullOrEmpty(account.getEmail())) {
                accountName = StringUtils.maskEmail(account.getEmail());
            } else {
                accountName = String.valueOf(account.getNick());
            }

        }
        return accountName;

    }

    public static int getLayoutId(Context context, String layoutId) {
        return getResourceId(context, layoutId, "layout");
    }

    public static int getDrawableId(Context context, String drawableId) {
        return getResourceId(context, drawableId, "drawable");
    }

    public static int getViewId(Context context, String id) {
        return getResourceId(context, id, "id");
    }

    public static int getColor(Context context, String color) {
        return context.getResources().getColor(getResourceId(context, color, "color"));
    }

    public static int getColorId(Context context, String color) {
        return getResourceId(context, color, "color");
    }

    public static String getString(Context context, String id) {
        return context.getResources().getString(getResourceId(context, id, "string"));
    }

    public static int getRawId(Context context, String rawId) {
        return getResourceId(context, rawId, "raw");
    }

    /**
     * Calls getRFieldValue twice and returns -1 when no field matches. A name that matches an
     * int[] array entry throws ClassCastException; getStyleableArray is the reader for those
     * entries.
     */
    public static int getStyleableId(Context context, String styleableNameId) {
        return getRFieldValue(context, styleableNameId, "styleable") != null ? ((Integer) getRFieldValue(context,
                styleableNameId, "styleable")).intValue() : -1;
    }

    public static int[] getStyleableArray(Context context, String styleableName) {
        // Returns null when no field matches. A name that matches an index entry throws
        // ClassCastException, because that value is an Integer.
        return (int[]) getRFieldValue(context, styleableName, "styleable");
    }

    public static void bindLastLoginTime(TextView tvLastLoginTime, Account account) {
        if (account != null) {
            tvLastLoginTime.setVisibility(View.VISIBLE);

            String time = null;

            if (account.getUserGames() != null && account.getUserGames().size() > 0) {
                // Starts at 0 and keeps the largest game start time. For example, games with 100,
                // 300 and 200 give 300, which TimeUtil then formats.
                long lastLoginTime = 0l;
                for (Game game : account.getUserGames()) {
                    lastLoginTime = lastLoginTime < game.getLastStartTime() ? game.getLastStartTime() : lastLoginTime;
                }
                time = TimeUtil.formatTime(lastLoginTime);
            } else if (account.getLastLoginTime() != null) {
                time = account.getLastLoginTime();
            } else {
                // With neither games nor a last login time the view is hidden, and setText below
                // still runs with null.
                tvLastLoginTime.setVisibility(View.GONE);
            }

            tvLastLoginTime.setText(time);
        }
    }
}
