package com.evdavan.sdk.ui.portal;

import com.evdavan.sdk.ui.setting.AccountManagerFragment;

/**
 * Home of the user centre: the account page (nick, avatar, email, phone, passport, password),
 * opened under its own name from the user-centre entry.
 */
public class AccountHomeFragment extends AccountManagerFragment {
}
