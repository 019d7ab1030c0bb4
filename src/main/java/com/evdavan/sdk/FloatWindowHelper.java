package com.evdavan.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.WindowInsets;

import com.evdavan.sdk.api.NetworkRequest;
import com.evdavan.sdk.api.RequestExecutor;
import com.evdavan.sdk.api.ThemeApi;
import com.evdavan.sdk.bean.FloatConfig;
import com.evdavan.sdk.bean.NetworkResult;
import com.evdavan.sdk.floatwindow.AbstractFloatView;
import com.evdavan.sdk.floatwindow.FloatWindowController;

/**
 * The float view settings the game makes (side, height, size, menu layout, dragging, cutout) and
 * the float view across the game activity's lifecycle.
 */
public class FloatWindowHelper {

	private static final FloatWindowHelper INSTANCE = new FloatWindowHelper();

	private AbstractFloatView.Direction direction = AbstractFloatView.Direction.LEFT;
	private float directionY = 0.3f;
	private boolean canAdsorbMove = true;
	private boolean useSmallFloatView;
	private boolean floatViewMenuHorizontal = true;
	private boolean supportCutout;
	private boolean hidden;

	public static FloatWindowHelper getInstance() {
		return INSTANCE;
	}

	/**
	 * The activity that initialises the SDK is the first host of the float view.
	 */
	public void init(Activity activity) {
		FloatWindowController.getInstance().setHost(activity);
	}

	/**
	 * Hides the view, or shows it (as the game asks after a login) in this activity. Once shown,
	 * the view follows the game activity until it is hidden, the account logs out or a payment
	 * starts.
	 */
	public void setHidden(Activity activity, boolean hide, boolean forceShow) {
		hidden = hide;
		FloatWindowController controller = FloatWindowController.getInstance();
		if (hide) {
			controller.detach();
		} else if (forceShow || controller.getFloatView() == null) {
			controller.show(activity);
		}
	}

	public boolean isHidden() {
		return hidden;
	}

	public void showFloatView(Activity activity) {
		FloatWindowController.getInstance().attach(activity);
	}

	/**
	 * The view leaves the paused activity; hide also keeps it away until it is shown again.
	 */
	public void pauseFloatView(Activity activity, boolean hide) {
		FloatWindowController controller = FloatWindowController.getInstance();
		controller.detach();
		if (hide) {
			controller.setVisible(false);
		}
	}

	/**
	 * Asks the platform server for the float config: the tips the view shows and for how long.
	 */
	public void requestFloatConfig(final Context context) {
		FloatConfigCallback callback = new FloatConfigCallback();
		callback.context = context;
		RequestExecutor.getInstance().executeShowError(context, new NetworkRequest.Builder()
				.setNetworkInterface(new RequestExecutor.NetworkInterface() {
					@Override
					public NetworkResult<FloatConfig> onExecuteEvdavanNetworkInterface() {
						return new ThemeApi(context).getFloatConfig();
					}
				}).setCallback(callback).build(), false);
	}

	public void setCanAdsorbMove(boolean canAdsorbMove) {
		this.canAdsorbMove = canAdsorbMove;
	}

	public boolean getCanAdsorbMove() {
		return canAdsorbMove;
	}

	public void setDirection(AbstractFloatView.Direction direction) {
		this.direction = direction;
	}

	public AbstractFloatView.Direction getDirection() {
		return direction;
	}

	public void setDirectionY(float directionY) {
		this.directionY = directionY;
	}

	public float getDirectionY() {
		return directionY;
	}

	public void setUseSmallFloatView(boolean useSmallFloatView) {
		this.useSmallFloatView = useSmallFloatView;
	}

	public boolean isUseSmallFloatView() {
		return useSmallFloatView;
	}

	public void setFloatViewMenuHorizontal(Context context, boolean horizontal) {
		this.floatViewMenuHorizontal = horizontal;
	}

	public boolean isFloatViewMenuHorizontal() {
		return floatViewMenuHorizontal;
	}

	public void setSupportCutout(boolean supportCutout) {
		this.supportCutout = supportCutout;
	}

	public boolean isSupportCutout() {
		return supportCutout;
	}

	/**
	 * The width the display cutout takes at the side, so the view stays clear of it.
	 */
	public int getCutoutInset(Activity activity) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
			return 0;
		}
		WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
		DisplayCutout cutout = insets == null ? null : insets.getDisplayCutout();
		return cutout == null ? 0 : Math.max(cutout.getSafeInsetLeft(), cutout.getSafeInsetRight());
	}
}
