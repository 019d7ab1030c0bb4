/*
 * Picks a login badge drawable for an account from its platform code and resolves that name to a
 * resource id.
 */
package com.evdavan.sdk.util;

import android.content.Context;
import android.text.TextUtils;

import com.evdavan.sdk.bean.Account;

public class AccountIconHelper {

	public static int getLoginIconId(Context context, Account loginAccount) {
		// -1 is returned for a null account or an unmapped platform; a mapped name that is missing
		// from resources yields 0 from the lookup instead.
		int iconId = -1;
		if (loginAccount == null) {
			return iconId;
		}
		String iconName = null;
		switch (loginAccount.getPlatform()) {
		case -1:
			iconName = "lib_nick_icon_temp";
			break;
		case 0:
			// Platform 0 shows the email icon when the phone is empty or holds the literal text
			// "null", following isNullOrEmpty.
			if (StringUtils.isNullOrEmpty(loginAccount.getPhone())) {
				iconName = "lib_evdavan_email_normal";
			} else {
				iconName = "lib_evdavan_normal";
			}
			break;
		case 1:
			iconName = "lib_qq_normal";
			break;
		case 2:
			iconName = "lib_sina_normal";
			break;
		case 13:
			iconName = "lib_weixin_normal";
			break;
		case 3:
		case 93:
			iconName = "lib_pwrd_normal";
			break;
		default:
			break;
		}
		if (!TextUtils.isEmpty(iconName)) {
			iconId = ResourceUtils.getDrawableId(context, iconName);
		}
		return iconId;
	}
}
