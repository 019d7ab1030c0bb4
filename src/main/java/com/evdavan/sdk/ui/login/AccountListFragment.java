/*
 * Shows a quick-login screen built from saved accounts. onInitData takes the current account from
 * AccountManager, and onInitView injects the views before bindViews wires the header, the account
 * popup and the two buttons. Each onResume reloads saved accounts from AccountDbManager, appends a
 * create-new placeholder and gives the list to the popup adapter. Picking a popup row replaces
 * currentAccount and redraws the header; picking the placeholder leaves for AccountLoginFragment.
 * The login button checks the account token and, on failure, falls back to a login screen chosen
 * by the account's platform value.
 */
package com.evdavan.sdk.ui.login;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evdavan.pay.util.Analytics;
import com.evdavan.sdk.EvdavanConfig;
import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.NetworkResult;
import com.evdavan.sdk.common.CommonHelper;
import com.evdavan.sdk.common.RequestParams;
import com.evdavan.sdk.db.AccountDbManager;
import com.evdavan.sdk.lite.LoginHandlerRegistry;
import com.evdavan.sdk.manager.AccountManager;
import com.evdavan.sdk.manager.LoginManager;
import com.evdavan.sdk.ui.login.task.CheckTokenTask;
import com.evdavan.sdk.ui.view.AlertTitleDialog;
import com.evdavan.sdk.ui.view.HiddenPopUp;
import com.evdavan.sdk.util.AccountIconHelper;
import com.evdavan.sdk.util.ActivityThemeUtils;
import com.evdavan.sdk.util.ClickChecker;
import com.evdavan.sdk.util.Logger;
import com.evdavan.sdk.util.NetworkUtil;
import com.evdavan.sdk.util.StringUtils;
import com.evdavan.sdk.util.ToastUtil;
import com.evdavan.sdk.util.ViewInjector;

import java.util.List;

public class AccountListFragment extends LoginOptionsBaseFragment {
	
	@ViewMapping(str_ID = "login_logo")
	private View loginLogo;
	@ViewMapping(str_ID = "lib_selected_account_layout")
	private View selectedAccountLayout;
	@ViewMapping(str_ID = "lib_platform_tip")
	private ImageView platformIcon;
	@ViewMapping(str_ID = "lib_name")
	private TextView nameText;
	@ViewMapping(str_ID = "lib_login_nickname")
	private TextView nicknameText;
	@ViewMapping(str_ID = "lib_last_login_time")
	private TextView lastLoginText;
	@ViewMapping(str_ID = "lib_popup_window_anchor")
	private View anchorView;
	@ViewMapping(str_ID = "lib_login_layout")
	private View loginLayout;
	@ViewMapping(str_ID = "lib_other_login_method_layout")
	private View otherLoginLayout;

	protected HiddenPopUp accountPopUp;
	private AccountAdapter accountAdapter;
	private boolean isAccountListShown;
	/**
	 * Stays null until onResume gets a non-null list from the database. After that the same list
	 * object is cleared and refilled, with the placeholder appended after the real accounts.
	 */
	private List<Account> accounts;
	/**
	 * The account shown in the header and used by fastLogin. When it is null, fastLogin only shows
	 * a toast.
	 */
	private Account currentAccount;
	
	private static final String TAG2 = AccountListFragment.class.getCanonicalName();
	
	@Override
	protected void onInitData() {
		super.onInitData();
		setIsSameLayoutBetweenLandAndPort(false);
		setFragmentSize(4);
		accountPopUp = new HiddenPopUp(mContext);
		// Read once here. Afterwards it changes only on a popup selection or in
		// refreshAfterRemoval.
		currentAccount = AccountManager.getInstance().getCurrentAccount(mContext);
		isAccountListShown = false;
	}

	
	@Override
	protected View onInitView(View rootView) {
		View view = mActivity.getLayoutInflater().inflate(
				getResLayoutId("lib_fragment_select_account"), null);//既然是view加载，就和rootView没关系
		// Fills the @ViewMapping fields. It must run before bindViews, which dereferences them.
		ViewInjector.inject(this, view, 2);
		bindViews();
		return view;
	}
	
	private void bindViews() {
		// 界面打开时的埋点
		Analytics.getInstance().trackEvent(mContext, 1, "openFastLoginView", CommonHelper.emptyUidMap());
		
		// 更新当前账号显示
		refreshCurrentAccount();
		
		// 设置历史帐号选择框
		setupAccountPopUp();
		initLogo(loginLogo);
		// 单击选择
		selectedAccountLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The flag flips on every header tap but only decides whether the open-list event
				// is tracked, because showAccountPopUp runs either way.
				if (isAccountListShown) {
					isAccountListShown = false;
				} else {
					// 打开账户列表的埋点
					Analytics.getInstance().trackEvent(mContext, 1, "openFastLoginListView", CommonHelper.emptyUidMap());
					isAccountListShown = true;
				}
				showAccountPopUp();
			}
		});

		// 快速登入
		loginLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				fastLogin();
			}
		});
		// 其他登入方式
		otherLoginLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Analytics.getInstance().trackEvent(mContext, 1, "clickFastOtherLoginButton", CommonHelper.emptyUidMap());
				// With fast login enabled, this goes to one-key login; otherwise it opens the
				// account login page. The host activity must implement LoginManager.LoginPrecheck
				// for the cast to work.
				boolean showFastLogin = EvdavanConfig.getInstance().checkFastLogin(mContext);
				Logger.logInfo(TAG2, "restore: showFastLogin = " + showFastLogin);
				// 是否显示快速登陆
				if (showFastLogin) {
					boolean precheck = ((LoginManager.LoginPrecheck) getActivity()).check();
					LoginManager.getInstance().oneKeyLogin(mActivity, precheck,2);
				} else {
					// 快速登入不可用，则显示登入页
					Bundle args = null;
					// Arguments are built only when translucent, so a non-translucent switch
					// passes null.
					if (isTranslucent) {
						args = new Bundle();
						args.putBoolean("login_translucent", isTranslucent);
					}
					switchFragment(AccountLoginFragment.class, args, 1);
				}
			}
		});
	}
	
	/**
	 * There are three outcomes: a create-new entry leaves this screen at once; a real account
	 * fills the icon, names and last-login time; null shows a selection prompt and hides the time
	 * and nickname rows.
	 */
	private void refreshCurrentAccount() {
		if (currentAccount != null && currentAccount.isCreateNew()) {
			// 切换到新账号的交互埋点
			Analytics.getInstance().trackEvent(mContext, 1, "clickNewLoginButton", CommonHelper.emptyUidMap());
			switchFragment(AccountLoginFragment.class, null);
		} else {
			if (currentAccount != null) {
				platformIcon.setImageResource(AccountIconHelper.getLoginIconId(mContext, currentAccount));
				nicknameText.setVisibility(View.VISIBLE);
				CommonHelper.bindAccountName(nameText, nicknameText, currentAccount);
				CommonHelper.bindLastLoginTime(lastLoginText, currentAccount);
			} else {
				nameText.setText(getResString("lib_select_account"));//提示用户选择以前的帐号
				lastLoginText.setVisibility(View.GONE);
				nicknameText.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 设置账号多选窗口
	 */
	private void setupAccountPopUp() {
		accountPopUp.setListView(getResLayoutId("lib_listview_select_account"));//先设置布局
		accountPopUp.setBackground(getResDrawableId("evdavan_account_manage_bg"));//设置背景
		accountPopUp.setOnItemClickListener(new AdapterView.OnItemClickListener() {//设置监听
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				//position是index
				if (accounts != null) {
					// Position indexes straight into accounts. The last row is the placeholder, so
					// choosing it makes refreshCurrentAccount switch to AccountLoginFragment.
					currentAccount = accounts.get(position);
					refreshCurrentAccount();
					accountPopUp.hidePopupWindow();//隐藏窗口
				}
			}
		});
		accountPopUp.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				// Resetting the height stops a capped height from carrying over, because
				// showAccountPopUp sets a height only when the row cap is reached.
				accountPopUp.setPopupWindowHeight(0);
			}
		});
	}

	/**
	 * 显示账号多选窗口
	 */
	private void showAccountPopUp() {
		// Width matches the header, and dpToPx of 0 adds nothing. Height is capped at 5 rows of
		// 56dp in portrait and 3 in landscape, and counts include the placeholder. For example, 4
		// saved accounts make 5 entries, so portrait uses 5 × 56dp = 280dp.
		if (accounts != null && accounts.size() > 0) {
			accountPopUp.setPopupWindowWidth(selectedAccountLayout.getWidth() + ActivityThemeUtils.dpToPx(mContext, 0));//设置宽度
			if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
				if (accounts != null && accounts.size() >= 5) {
					accountPopUp.setPopupWindowHeight(ActivityThemeUtils.dpToPx(mContext, 56) * 5);//根据数量设置高度
				}
			} else if (accounts != null && accounts.size() >= 3) {
				accountPopUp.setPopupWindowHeight(ActivityThemeUtils.dpToPx(mContext, 56) * 3);
			}
			accountPopUp.showAndHideInMiddle(anchorView);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// 查询数据
		List<Account> list = AccountDbManager.getInstance(mContext).getAccountList();
		if (list != null) {
			if (accounts == null) {
				accounts = list;
			} else {
				accounts.clear();
				accounts.addAll(list);
			}
			// 添加"切换账号"按钮
			Account createNewAccount = new Account();
			createNewAccount.setIsCreateNew(true);
			accounts.add(createNewAccount);
			// Adapter
			setupAccountAdapter();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The popup's size and anchor were computed for the old orientation, so it is hidden
		// instead of being kept.
		if (accountPopUp != null && accountPopUp.isShowing()) {
			accountPopUp.hidePopupWindow();
		}
	}

	@Override
	protected void showConfirmDialog(String message, View.OnClickListener onClickListener) {
		AlertTitleDialog.Builder builder = new AlertTitleDialog.Builder(mContext, getResStyleId("LibDialog"));
		builder.setAlertMessage(message);
		builder.setPositiveButton(getResString("lib_dialog_confirm"), onClickListener);
		builder.setNegativeButton(getResString("lib_dialog_cancel"), new View.OnClickListener() {
			public void onClick(View v) {

			}
		});
		// Kept in the base class's mConfirmDialog, and its window is styled before show().
		mConfirmDialog = builder.create();
		ActivityThemeUtils.applyWindowStyle(mConfirmDialog.getWindow());
		mConfirmDialog.show();
	}

	/**
	 * 设置账号适配器
	 */
	private void setupAccountAdapter() {
		// The adapter and delete listener are created once; later calls only hand the list over
		// again through setAccounts.
		if (accountAdapter == null) {
			accountAdapter = new AccountAdapter(mContext, accounts);
			accountAdapter.setOnDeleteListener(new AccountAdapter.OnDeleteClickListener() {
				@Override
				public void onDelete(final Account account) {
					// ClickChecker.isFastClick ignores rapid repeat taps, so repeated taps do not
					// stack confirm dialogs.
					if (!ClickChecker.isFastClick()) {
						showConfirmDialog(getResString("lib_AccountAdapter_dialog_alert1")
								+ CommonHelper.getAccountDisplayName(account)
								+ getResString("lib_AccountAdapter_dialog_alert2"), new View.OnClickListener() {
							public void onClick(View v) {
								// 删除账号
								Analytics.getInstance().trackEvent(mContext, 1, "deleteAccount", CommonHelper.emptyUidMap());
								Account currAccount = mCorePlatform.getAccount(mContext);
								// 如果删除的是当前账号，那么需要注销当前账号
								if (currAccount != null && currAccount.getUserId() == account.getUserId()) {
									CorePlatform.getInstance().logoutLocal(mContext);
								}
								AccountDbManager.getInstance(mContext).deleteAccount(account.getUserId());
								accounts.remove(account);
								accountAdapter.notifyDataSetChanged();
								// 刷新当前账号状态
								refreshAfterRemoval(account);
							}
						});
					}
				}
			});
			accountPopUp.setAdapter(accountAdapter);
		} else {
			accountAdapter.setAccounts(accounts);
		}
	}

	/**
	 * 删除账号后刷新账号显示
	 */
	private void refreshAfterRemoval(Account account) {
		// If the shown account was deleted, the header moves to the first remaining entry. For
		// example, 2 saved accounts plus the placeholder make 3 entries; deleting the shown one
		// leaves 2, and the other saved account is shown. With no saved accounts left, entry 0 is
		// the placeholder.
		if (currentAccount != null && currentAccount.getUserId() == account.getUserId()) {
			if (accounts.size() >= 1) {
				platformIcon.setImageResource(AccountIconHelper.getLoginIconId(mContext, accounts.get(0)));
				CommonHelper.bindAccountName(nameText, nicknameText, accounts.get(0));
				CommonHelper.bindLastLoginTime(lastLoginText, accounts.get(0));
				// 记下当前选中的用户
				currentAccount = accounts.get(0);
			}
		}
		showAccountPopUp();
		if (!accountPopUp.isShowing()) {
			showAccountPopUp();
		}
		// 所有账号删除后，关闭多选框，进去账号密码的登入页面
		if (accounts == null || accounts.size() == 1) {
			accountPopUp.hidePopupWindow();
			Bundle args = new Bundle();
			args.putBoolean("login_go_back", true);
			switchFragment(AccountLoginFragment.class, args);
		}
	}

	/**
	 * 快速登入
	 */
	private void fastLogin() {
		Analytics.getInstance().trackEvent(mContext, "clickFastLoginButton", CommonHelper.emptyUidMap());
		// Without a network connection nothing further happens.
		if (currentAccount == null) {
			ToastUtil.show(mContext, getResString("lib_select_account"));
		} else {
			if (NetworkUtil.getInstance(mContext).isNetworkAvailable()) {
				LoginHandlerRegistry.getInstance().checkAccountToken(mContext, currentAccount, 
						true, true,
						new CheckTokenTask.Callback() {
							@Override
							public void onSuccess() {
								// The token is read from the shared CommonHelper.token at the
								// moment of success.
								finishLogin(CommonHelper.token);
							}

							@Override
							public void onFailure(NetworkResult<Object> result) {
								if (!StringUtils.isNullOrEmpty(result.getMessage())) {
									ToastUtil.show(mContext, result.getMessage());
								}
								// Code 9 sends the user to account login with login_go_back. Every
								// other code first reports the failure and then takes the platform
								// fallback.
								switch (result.getCode()) {
									case 9: {
										Bundle args = new Bundle();
										args.putBoolean("login_go_back", true);
										switchFragment(AccountLoginFragment.class, args);
										break;
									}
									default: {
										// 登陆失败埋点
										LoginManager.getInstance().reportLoginFailure(mContext, RequestParams.getPlatformName(currentAccount), 
												CommonHelper.token, result);
										boolean showFastLogin = EvdavanConfig.getInstance().checkFastLogin(mContext);
										// The host activity must be an ActivityStartAccount for
										// this cast to work.
										boolean isAutoLogin = ((ActivityStartAccount) getActivity()).isAutoLogin();
										// Retries by platform. 0 reopens local login by phone, or
										// by user name when no phone is saved. -1 only shows a
										// toast. 1, 2 and 13 go through loginWithThirdParty. 3
										// opens NativeAccountLoginFragment. Any other value does
										// nothing after the failure report.
										if (currentAccount.getPlatform() == 0) {
											if (!StringUtils.isNullOrEmpty(currentAccount.getPhone())) {
												ActivityLogin.startLogin(mContext, LocalLoginFragment.class,
														currentAccount.getPlatform(), currentAccount.getPhone(),
														isAutoLogin, showFastLogin);
											} else {
												ActivityLogin.startLogin(mContext, EvdavanEmailLoginFragment.class,
														currentAccount.getPlatform(), currentAccount.getUserName(),
														isAutoLogin, showFastLogin);
											}
										} else if (currentAccount.getPlatform() == -1) {
											ToastUtil.show(mContext, getResString("lib_login_failed"));
										} else if (currentAccount.getPlatform() == 1) {
											loginWithThirdParty((short) 1);
										} else if (currentAccount.getPlatform() == 2) {
											loginWithThirdParty((short) 2);
										} else if (currentAccount.getPlatform() == 13) {
											loginWithThirdParty((short) 13);
										} else if (currentAccount.getPlatform() == 3) {
											ActivityLogin.startLogin(mContext, NativeAccountLoginFragment.class,
													(short) 93, ((LoginManager.LoginPrecheck) getActivity()).check(),
													false,
													showFastLogin);
										}
										break;
									}
								}
							}

							/**
							 * 最终登陆
							 * @param token
							 */
							private void finishLogin(String token) {
								// 快速登陆成功埋点
								LoginManager.getInstance().reportLoginSuccess(mContext, token);
								// The success report is sent before this check, and the check
								// stops a detached fragment from going further. The activity's
								// precheck result chooses between resuming and refreshing the
								// current account.
								if (getActivity() != null) {
									boolean isResume = ((LoginManager.LoginPrecheck) getActivity()).check();
									if (isResume) {
										LoginManager.getInstance().resumeCurrentAccount(mContext);
									} else {
										LoginManager.getInstance().refreshCurrentAccount(mContext);
									}
								}
							}
						});
			}
		}
	}
}
