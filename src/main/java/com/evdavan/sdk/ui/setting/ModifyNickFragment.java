/*
 * Lets the user edit the current account's nickname. onInitData loads the account, its user id and
 * nick. onInitView puts the nick in the edit box and wires the confirm button. The button trims
 * the input and leaves the screen at once if it equals the stored nick. Otherwise it sends the
 * nick through AccountManagerTasks.updateNickname and leaves only when the listener reports code
 * 0. The nick field also carries unsaved text across a configuration change through the save and
 * restore pair.
 */
package com.evdavan.sdk.ui.setting;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.ui.setting.task.AccountManagerTasks;
import com.evdavan.sdk.util.NetworkUtil;
import com.evdavan.sdk.util.ViewInjector;

public class ModifyNickFragment extends BaseFragment {

    @ViewMapping(str_ID = "lib_nick", type = "id")
    private EditText nickEditText;
    @ViewMapping(str_ID = "lib_confirm", type = "id")
    private Button confirmButton;

    private Account account;

    private String nick;
    private long userId;

    /**
     * Keeps the typed text so restoreDataFromLastConfiguration can put it back; an empty box is
     * stored as "" so the restore skips setText.
     */
    @Override
    protected void saveDataBeforeConfigurationChanged() {
        if (!TextUtils.isEmpty(nickEditText.getText())) {
            nick = nickEditText.getText().toString();
        } else {
            nick = "";
        }
    }

    @Override
    protected void restoreDataFromLastConfiguration() {
        if (!TextUtils.isEmpty(nick)) {
            nickEditText.setText(nick);
        }
        // Focus is requested even when no text was restored.
        nickEditText.requestFocus();
    }

    @Override
    protected void onInitData() {
        // With no account, userId and nick keep their earlier values, and the click handler does
        // nothing because it requires a non-null account.
        account = mCorePlatform.getAccount(mContext);
        if (account != null) {
            userId = account.getUserId();
            nick = account.getNick();
        }
    }

    @Override
    protected View onInitView(View rootView) {
        View view = mActivity.getLayoutInflater().inflate(getResId("lib_fragment_modifynick", "layout"), null);
        ViewInjector.inject(this, view);

        if (!TextUtils.isEmpty(nick)) {
            nickEditText.setText(nick);
            nickEditText.requestFocus();
            // Places the cursor after the last character, so a 5-character nick gets selection 5.
            nickEditText.setSelection(nick.length());
        }

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (NetworkUtil.getInstance(mContext).isNetworkAvailable() && (account != null)) {
                    // Trimming means " abc " is compared and sent as "abc".
                    final String newNick = nickEditText.getText().toString().trim();
                    // An unchanged nick sends no request and just leaves the screen.
                    if (newNick.equals(account.getNick())) {
                        goBack();
                    } else {
                        updateNick(mContext, newNick, new EvdavanPlatform.OnAccountInfoUpdateListener() {
                            @Override
                            public void onComplete(int code) {
                                switch (code) {
                                    // AccountManagerTasks reports 0 for success, 1 for failure and
                                    // 2 for an invalid token; any code but 0 keeps the screen
                                    // open.
                                    case 0:
                                        goBack();
                                        break;

                                    default:
                                        break;
                                }
                            }
                        });

                    }

                }

            }
        });

        return view;
    }

    @Override
    protected void onInitTitle(boolean isShowTitle) {
        super.onInitTitle(true);
        mTitleLayout.setTitle(getResString("ModifyNickFragment_1"));
    }

    public void updateNick(Context context, String newNick, EvdavanPlatform.OnAccountInfoUpdateListener listener) {
        // Reads the account again from the main handler rather than the field, and returns
        // silently when there is no account or no network, so the listener is never called in
        // those cases.
        Account account = CorePlatform.getMainHandler().getAccount(context);
        if (account == null) {
            return;
        }

        if (!NetworkUtil.getInstance(context).isNetworkAvailable()) {
            return;
        }

        AccountManagerTasks task = new AccountManagerTasks(context);
        // true asks for a loading message while the request runs.
        task.updateNickname(account, newNick, true, listener);
    }

}
