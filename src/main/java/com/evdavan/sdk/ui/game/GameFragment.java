/*
 * Shows, in a page sized as a big dialog, when the game passed in the arguments was last started,
 * or a not-started text. onInitData reads and type-checks the game, and onInitView builds a
 * centred text from it.
 */
package com.evdavan.sdk.ui.game;

import android.os.Parcelable;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.evdavan.sdk.bean.Game;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.util.TimeUtil;

/**
 * A game the user played ("extraGame"): when it was last started.
 */
public class GameFragment extends BaseFragment {

    private Game game;

    @Override
    protected void onInitData() {
        setFragmentSize(BIG_FRAGMENT_DIALOG);
        Parcelable extra = getArguments() != null ? getArguments().getParcelable("extraGame") : null;
        // instanceof also rejects null, so a missing or different Parcelable leaves game null and
        // the not-started text shows.
        if (extra instanceof Game) {
            game = (Game) extra;
        }
    }

    @Override
    protected void onInitTitle(boolean isShowTitle) {
        super.onInitTitle(true);
        mTitleLayout.setTitle(getResString("lib_game_title"));
    }

    @Override
    protected View onInitView(View rootView) {
        TextView view = new TextView(mContext);
        view.setGravity(Gravity.CENTER);
        // A start time of 0 or less counts as never started.
        view.setText(game != null && game.getLastStartTime() > 0
                ? getResString("lib_game_last_start") + TimeUtil.formatTime(game.getLastStartTime())
                : getResString("lib_game_not_started"));
        return view;
    }
}
