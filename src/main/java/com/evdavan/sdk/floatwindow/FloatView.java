/*
 * Builds the float ball: a round, labelled TextView with a small red dot, both in a FrameLayout
 * inside a LinearLayout whose orientation follows menuHorizontal. A tap anywhere on the view adds
 * or removes a menu LinearLayout beside the ball. While the view is attached it listens for
 * AccountManager refreshes and re-evaluates the dot on the view's thread. showNextTip takes queued
 * tips from TipsQueueManager one at a time, keeps each for the queue's show duration, and then
 * polls again until the queue returns null. The dot is shown while a tip is held or while
 * CorePlatform reports its UI as active.
 */
package com.evdavan.sdk.floatwindow;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.bean.MessageType;
import com.evdavan.sdk.floatwindow.tips.TipsQueueManager;
import com.evdavan.sdk.manager.AccountManager;
import com.evdavan.sdk.util.ActivityThemeUtils;
import com.evdavan.sdk.util.ResourceUtils;

/**
 * The float ball. A tap opens or closes its menu: the account home, the forum (when the server
 * enables the community) and customer service. A red dot on the ball tells of new tips or unread
 * messages.
 */
public class FloatView extends AbstractFloatView {

	/** The game's server and role, for the pages the menu opens. */
	public static final RoleInfoHolder KEFUINFO = RoleInfoHolder.getInstance();
	/** Set from the server config: the forum entry is shown only when true. */
	public static boolean ISENABLECOMMUNITY = false;

	/**
	 * Holds the ball frame and, while open, the menu; its orientation also sets the menu's
	 * orientation.
	 */
	private final LinearLayout content;
	private final TextView ball;
	private final View badge;
	/**
	 * Null while the menu is closed; a non-null value is the open state that isMenuShown reports.
	 */
	private LinearLayout menu;
	/** The tip shown now, while the red dot is on for it. */
	private MessageType tip;
	/**
	 * Kept as one Runnable instance, so each postDelayed reposts the same object, which calls
	 * showNextTip again and forms the timed chain of tips.
	 */
	private final Runnable nextTip = new Runnable() {
		@Override
		public void run() {
			showNextTip();
		}
	};
	/**
	 * post hands the badge update to the view's UI thread, so the refresh may arrive on any
	 * thread.
	 */
	private final AccountManager.AccountRefreshListener refreshListener = new AccountManager.AccountRefreshListener() {
		@Override
		public void onRefresh() {
			post(new Runnable() {
				@Override
				public void run() {
					updateBadge();
				}
			});
		}
	};

	/**
	 * small picks a 40 dp ball instead of 52 dp; menuHorizontal lays the ball and the menu out
	 * side by side instead of stacked.
	 */
	public FloatView(Context context, boolean small, boolean menuHorizontal) {
		super(context);
		content = new LinearLayout(context);
		content.setOrientation(menuHorizontal ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
		content.setGravity(Gravity.CENTER);
		int size = ActivityThemeUtils.dpToPx(context, small ? 40 : 52);
		ball = new TextView(context);
		ball.setGravity(Gravity.CENTER);
		ball.setTextColor(Color.WHITE);
		ball.setText(ResourceUtils.getString(context, "lib_float_ball"));
		GradientDrawable shape = new GradientDrawable();
		shape.setShape(GradientDrawable.OVAL);
		shape.setColor(0xCC1E88E5);
		ball.setBackground(shape);
		FrameLayout ballFrame = new FrameLayout(context);
		ballFrame.addView(ball, new FrameLayout.LayoutParams(size, size));
		int badgeSize = ActivityThemeUtils.dpToPx(context, 10);
		badge = new View(context);
		GradientDrawable dot = new GradientDrawable();
		dot.setShape(GradientDrawable.OVAL);
		dot.setColor(Color.RED);
		badge.setBackground(dot);
		// The 10 dp dot is anchored to the top-end corner of the frame, so it sits over the ball's
		// corner.
		ballFrame.addView(badge, new FrameLayout.LayoutParams(badgeSize, badgeSize, Gravity.TOP | Gravity.END));
		content.addView(ballFrame);
		addView(content);
		// The listener is on the whole FloatView, not only the ball; menu items have their own
		// listeners.
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleMenu();
			}
		});
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Registration here is paired with removal in onDetachedFromWindow; the immediate
		// updateBadge makes the dot match the current state as soon as the view appears.
		AccountManager.getInstance().addRefreshListener(refreshListener);
		updateBadge();
	}

	@Override
	protected void onDetachedFromWindow() {
		// Removing the listener on detach keeps AccountManager from calling a view that is no
		// longer on screen.
		AccountManager.getInstance().removeRefreshListener(refreshListener);
		super.onDetachedFromWindow();
	}

	void updateBadge() {
		// GONE rather than INVISIBLE, so a hidden dot takes no layout space.
		badge.setVisibility(tip != null || CorePlatform.getInstance().isUiActive(getContext()) ? VISIBLE : GONE);
	}

	/**
	 * Shows the next queued tip (the red dot) for the tips' show time, then the one after it.
	 */
	public void showNextTip() {
		// Each poll replaces the current tip; a null result ends the chain, and the dot then stays
		// only if the UI is active.
		tip = TipsQueueManager.getInstance().pollNext();
		updateBadge();
		if (tip != null) {
			// Schedules the next poll only while a tip is out, so an empty queue leaves nothing
			// posted.
			postDelayed(nextTip, TipsQueueManager.getInstance().getShowDurationMs());
		}
	}

	/**
	 * Reads the view state, so the result reflects the last updateBadge call.
	 */
	public boolean isBadgeShown() {
		return badge.getVisibility() == VISIBLE;
	}

	public boolean isMenuShown() {
		return menu != null;
	}

	void toggleMenu() {
		// A second tap closes the menu by removing its view and clearing the field; no items are
		// kept between opens.
		if (menu != null) {
			content.removeView(menu);
			menu = null;
			return;
		}
		final Context context = getContext();
		menu = new LinearLayout(context);
		// The menu takes the content's orientation, so its items line up along the same axis as
		// the ball and the menu.
		menu.setOrientation(content.getOrientation());
		menu.setBackgroundColor(0xEEFFFFFF);
		addMenuItem("lib_float_account", new Runnable() {
			public void run() {
				EvdavanPlatform.getInstance().startAccountHome(context);
			}
		});
		// The flag is read on every open, so a change from the server config shows the next time
		// the menu opens.
		if (ISENABLECOMMUNITY) {
			addMenuItem("lib_float_forum", new Runnable() {
				public void run() {
					EvdavanPlatform.getInstance().startAccountForum(context);
				}
			});
		}
		addMenuItem("lib_float_customer", new Runnable() {
			public void run() {
				EvdavanPlatform.getInstance().startCustomer(context);
			}
		});
		// With Direction.LEFT the menu goes after the ball at index 1; otherwise it is inserted at
		// index 0, before the ball.
		content.addView(menu, getDirection() == Direction.LEFT ? 1 : 0);
	}

	/**
	 * Requires menu to be non-null; it is called only from toggleMenu after the menu is created.
	 * name is a string resource key.
	 */
	private void addMenuItem(String name, final Runnable action) {
		TextView item = new TextView(getContext());
		int padding = ActivityThemeUtils.dpToPx(getContext(), 10);
		item.setPadding(padding, padding, padding, padding);
		item.setTextColor(0xFF333333);
		item.setText(ResourceUtils.getString(getContext(), name));
		item.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes the menu first (menu is non-null while an item can be clicked), then runs
				// the item's action.
				toggleMenu();
				action.run();
			}
		});
		menu.addView(item);
	}
}
