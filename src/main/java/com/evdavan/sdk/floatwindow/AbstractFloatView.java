package com.evdavan.sdk.floatwindow;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * A view floating over the game at one side of the screen. With adsorb-move on, the player drags it
 * and it settles at the nearer side when let go.
 */
public abstract class AbstractFloatView extends FrameLayout {

	public enum Direction {
		LEFT, RIGHT
	}

	private Direction direction = Direction.LEFT;
	/** Vertical position as a fraction of the free height, 0 at the top. */
	private float directionY = 0.3f;
	private boolean canAdsorbMove = true;

	private float downRawX;
	private float downRawY;
	private float downX;
	private float downY;
	private boolean dragging;

	public AbstractFloatView(Context context) {
		super(context);
	}

	public Direction getDirection() {
		return direction;
	}

	public void setDirection(Direction direction) {
		this.direction = direction;
		requestPosition();
	}

	public void setDirectionY(float directionY) {
		this.directionY = Math.max(0f, Math.min(1f, directionY));
		requestPosition();
	}

	public void setCanAdsorbMove(boolean canAdsorbMove) {
		this.canAdsorbMove = canAdsorbMove;
	}

	/**
	 * Places the view at its side and height within the parent.
	 */
	protected void requestPosition() {
		View parent = (View) getParent();
		if (parent == null || parent.getWidth() == 0) {
			return;
		}
		setX(direction == Direction.LEFT ? 0 : parent.getWidth() - getWidth());
		setY(directionY * (parent.getHeight() - getHeight()));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (!dragging) {
			requestPosition();
		}
	}

	/**
	 * Taps reach the children (the menu items); a drag is taken over by this view.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!canAdsorbMove) {
			return false;
		}
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			startDrag(ev);
			return false;
		}
		return ev.getActionMasked() == MotionEvent.ACTION_MOVE && beyondSlop(ev);
	}

	private void startDrag(MotionEvent event) {
		downRawX = event.getRawX();
		downRawY = event.getRawY();
		downX = getX();
		downY = getY();
		dragging = false;
	}

	private boolean beyondSlop(MotionEvent event) {
		int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
		return Math.abs(event.getRawX() - downRawX) > slop || Math.abs(event.getRawY() - downRawY) > slop;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		View parent = (View) getParent();
		if (!canAdsorbMove || parent == null) {
			return super.onTouchEvent(event);
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			startDrag(event);
			return true;
		case MotionEvent.ACTION_MOVE:
			if (dragging || beyondSlop(event)) {
				dragging = true;
				float x = downX + event.getRawX() - downRawX;
				float y = downY + event.getRawY() - downRawY;
				setX(Math.max(0, Math.min(parent.getWidth() - getWidth(), x)));
				setY(Math.max(0, Math.min(parent.getHeight() - getHeight(), y)));
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (dragging) {
				dragging = false;
				direction = getX() + getWidth() / 2f < parent.getWidth() / 2f ? Direction.LEFT : Direction.RIGHT;
				int freeHeight = parent.getHeight() - getHeight();
				directionY = freeHeight > 0 ? getY() / freeHeight : 0f;
				requestPosition();
			} else {
				performClick();
			}
			return true;
		default:
			dragging = false;
			return true;
		}
	}
}
