/*
 * Shows a warning with two buttons, whose labels and left-button action depend on a tips type
 * passed in the arguments. onInitData reads the type, the message and a before-login flag, and
 * onInitView inflates the layout and sets up the buttons. The right button and the back key both
 * just go back. The left button either closes the activity or, for the exit types, clears the
 * login session, may log out locally and close every activity, and then reopens the login page.
 */
package com.evdavan.sdk.ui.login;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.bean.LoginSession;
import com.evdavan.sdk.manager.LoginManager;
import com.evdavan.sdk.ui.ActivityStackManager;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.util.ViewInjector;

/**
 * 警告
 */
public class WarnTipsFragment extends BaseFragment {

    // 类型 每个值代表不同的含义
    public static short TYPE_CONFIRM_EXIT = 2;
    /**
     * Any other value leaves the buttons with their layout text, and the left button then does
     * nothing unless CorePlatform reports the login tip as shown.
     */
    public static short TYPE_NEXT_STEP    = 3;
    public static short TYPE_EXIT_ACCOUNT = 4;

    /**
     * Argument keys that callers put in the bundle; the before-login flag uses the literal key
     * "EXTRA_IS_BEFORE_LOGIN".
     */
    public static String ARG_TIPS_TYPE = "type_of_tips";
    public static String ARG_TIPS_CONTENT = "content_of_tips";

    private short tipsType;
    private String tipsContent;
    private boolean isBeforeLogin;

    @ViewMapping(str_ID = "tipsWarnTextView", type = "id")
    private TextView warnText;
    @ViewMapping(str_ID = "leftBtn", type = "id")
    private Button leftButton;
    @ViewMapping(str_ID = "rightBtn", type = "id")
    private Button rightButton;

    @Override
    protected void onInitData() {
        setIsSameLayoutBetweenLandAndPort(false);
        if (getArguments() != null){
            // With no arguments the type stays 0, which matches no constant, and the content stays
            // null.
            tipsType = getArguments().getShort(ARG_TIPS_TYPE);
            tipsContent = getArguments().getString(ARG_TIPS_CONTENT);
            isBeforeLogin = getArguments().getBoolean("EXTRA_IS_BEFORE_LOGIN");
        }
    }

    @Override
    protected View onInitView(View rootView) {
        setBackgroundHalfTransparent();
        View view = LayoutInflater.from(mContext).inflate(getResLayoutId("lib_fragment_tips_warn"),null);
        ViewInjector.inject(this, view);
        setupButtons();
        return view;
    }

    private void setupButtons(){
        warnText.setText(tipsContent);
        if (tipsType == TYPE_CONFIRM_EXIT){
            leftButton.setText(getResString("lib_confirm_and_exit"));
            rightButton.setText(getResString("lib_continue_auth"));
        } else if (tipsType == TYPE_NEXT_STEP){
            leftButton.setText(getResString("lib_next_complete"));
            rightButton.setText(getResString("lib_continue_complete_info"));
        } else if (tipsType == TYPE_EXIT_ACCOUNT){
            leftButton.setText(getResString("lib_exit_account"));
            rightButton.setText(getResString("lib_continue_complete"));
        }
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleLeftButtonClick();
            }
        });
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
    }

    private void handleLeftButtonClick(){
        // When isLoginTipShown is true, the activity just closes, whatever the type.
        if (CorePlatform.getInstance().isLoginTipShown()){
            finishActivity();
        } else {
            if (tipsType == TYPE_NEXT_STEP) {
                finishActivity();
            } else if (tipsType == TYPE_CONFIRM_EXIT || tipsType == TYPE_EXIT_ACCOUNT) {
                // The precheck is read before the session is cleared, so the reopened login page
                // keeps the same normal or non-normal mode.
                boolean isNormal = ((LoginManager.LoginPrecheck) getActivity()).check();
                LoginManager.getInstance().setLoginInfo((LoginSession) null);
                // A local logout and the closing of every activity happen only when this warning
                // comes after login; before login only the session info is cleared.
                if (!isBeforeLogin){
                    CorePlatform.getInstance().logoutLocal(mContext);
                    ActivityStackManager.getInstance().finishAll();
                }
                LoginManager.getInstance().startLoginPage(mContext, isNormal);
                // This activity is closed after the login page is started.
                finishActivity();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The back key does the same as the right button, so neither one logs out.
        goBack();
    }

}
