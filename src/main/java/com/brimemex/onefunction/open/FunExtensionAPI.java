/*
 * Shows a title-less terms dialog over the caller's activity. Its layout and its two button ids
 * are looked up by name at run time, so the host app's resources supply them. Each button
 * dismisses the dialog first and then passes the answer to the UserTermConfig callback if one is
 * set. Without a callback, agree starts the configured game activity and finishes the current one,
 * and disagree just finishes it.
 */
package com.brimemex.onefunction.open;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.Window;

import com.brimemex.onefunction.open.bean.UserTermConfig;

/**
 * The extension functions of OneFunctionSDK: the user-terms screen, a dialog over the given activity (layout
 * onefunction_user_term) that can't be dismissed without an answer.
 */
public class FunExtensionAPI {

    public void openUserTerm(final Activity activity, final UserTermConfig config) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back presses and outside taps can't close the dialog, so one of the two buttons has to
        // be pressed.
        dialog.setCancelable(false);
        dialog.setContentView(resId(activity, "layout", "onefunction_user_term"));
        dialog.findViewById(resId(activity, "id", "onefunction_term_agree")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The callback takes precedence: getGameActivityClass is read only when no agree
                // callback is set, so it must then be non-null.
                if (config.getAgreeUserTermCallback() != null) {
                    config.getAgreeUserTermCallback().agree();
                } else {
                    // The host activity is finished after the game activity starts, so back does
                    // not return to the terms screen.
                    activity.startActivity(new Intent(activity, config.getGameActivityClass()));
                    activity.finish();
                }
            }
        });
        dialog.findViewById(resId(activity, "id", "onefunction_term_disagree")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (config.getDisAgreeUserTermCallback() != null) {
                    config.getDisAgreeUserTermCallback().disagree();
                } else {
                    activity.finish();
                }
            }
        });
        dialog.show();
    }

    /**
     * getIdentifier returns 0 when no resource of that type and name exists in the activity's
     * package.
     */
    private static int resId(Activity activity, String type, String name) {
        return activity.getResources().getIdentifier(name, type, activity.getPackageName());
    }
}
