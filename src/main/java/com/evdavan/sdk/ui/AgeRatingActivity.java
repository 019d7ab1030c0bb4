/*
 * Shows an age-rating badge over the activity, with the badge image and its link taken from a JSON
 * asset. onInitViews reads and parses the asset and, if that works, finds the image view, sets the
 * badge drawable and a click handler. If any step fails, ageRatingView stays null, so the
 * lifecycle and margin code check it first. The badge is visible only while the activity is
 * resumed. Subclasses can turn the feature off, move the badge clear of the navigation bar, or
 * apply immersive mode.
 */
package com.evdavan.sdk.ui;

import android.content.res.Configuration;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.evdavan.sdk.EvdavanConfig;
import com.evdavan.sdk.api.JsonParser;
import com.evdavan.sdk.bean.AgeRating;
import com.evdavan.sdk.util.ActivityThemeUtils;
import com.evdavan.sdk.util.AppUtil;
import com.evdavan.sdk.util.ResourceUtils;

public abstract class AgeRatingActivity extends BaseActivity {
    /**
     * Null until showAgeRating runs, which needs the feature enabled and an asset that reads and
     * parses.
     */
    protected ImageView ageRatingView;

    @Override
    protected int getLayoutId() {
        return ResourceUtils.getLayoutId(this, "lib_activity_base_age_rating");
    }

    @Override
    protected void onInitViews() {
        if (isAgeRatingEnabled()) {
            // 加载年龄分级数据
            loadAgeRating();
        }
    }

    // 子类可以重写此方法来控制是否显示年龄分级
    protected boolean isAgeRatingEnabled() {
        return true;
    }

    private void loadAgeRating() {
        // 读取年龄分级 JSON
        String json = AppUtil.readAsset(mContext, "wm_age_rating.json");
        // A missing or empty asset skips the badge without notice, as does a parse failure below,
        // whose exception is only printed.
        if (!TextUtils.isEmpty(json)) {
            AgeRating ageRating = null;
            try {
                ageRating = JsonParser.fromJson(json, AgeRating.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (ageRating != null) {
                showAgeRating(ageRating);
            }
        }
    }

    private void showAgeRating(AgeRating ageRating) {
        ageRatingView = findViewById(ResourceUtils.getViewId(this, "lib_iv_age_rating"));
        int drawableId = 0;
        // Only ratings 8, 12 and 16 have drawables; any other value keeps drawableId at 0, so the
        // view gets no image but still gets the click handler.
        switch (ageRating.getRating()) {
            case 8:
                drawableId = ResourceUtils.getDrawableId(this, "lib_age_rating_8");
                break;
            case 12:
                drawableId = ResourceUtils.getDrawableId(this, "lib_age_rating_12");
                break;
            case 16:
                drawableId = ResourceUtils.getDrawableId(this, "lib_age_rating_16");
                break;
            default:
                break;
        }
        ageRatingView.setImageResource(drawableId);

        ageRatingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The URL is read from the parsed rating when the badge is clicked, and the page
                // opens inside ActivityContainer's web screen.
                mActivity.startActivity(ActivityContainer.createWebIntentNoRefresh(mContext, ageRating.getUrl()));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (ageRatingView != null) {
            ageRatingView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (ageRatingView != null) {
            ageRatingView.setVisibility(View.GONE);
        }
    }

    protected void updateMarginForNavBar() {
        // Runs only on API 30 and above. The navigation bar height is added to the current margin
        // rather than assigned, so each call adds it again; landscape grows the right margin,
        // portrait the bottom margin.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (isAgeRatingEnabled() && ageRatingView != null) {
                // The cast requires the badge's layout params to be FrameLayout params.
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) ageRatingView.getLayoutParams();
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    layoutParams.rightMargin += ActivityThemeUtils.getNavigationBarHeight(mContext);
                } else {
                    layoutParams.bottomMargin += ActivityThemeUtils.getNavigationBarHeight(mContext);
                }
                ageRatingView.setLayoutParams(layoutParams);
            }
        }
    }

    protected void applyImmersiveMode() {
        // Immersive mode is applied only when checkFastLogin returns true for this activity.
        if(EvdavanConfig.getInstance().checkFastLogin(this)) {
            ActivityThemeUtils.applyImmersive(getWindow());
        }
    }
}
