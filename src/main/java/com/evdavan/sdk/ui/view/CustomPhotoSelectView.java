/*
 * Provides a panel with take-picture and choose-from-album actions above a horizontal strip of
 * photos. The constructors inflate the layout into this view and ViewInjector fills the
 * @ViewMapping fields, so those fields can be used only after construction. setPhotoSelectListener
 * must be called to set the button texts and route clicks to the PhotoSelector, and the camera is
 * opened only after the camera permission is granted. resetLayout shows or hides the panel from
 * another view's selected state, and update switches between the photo strip and a tip based on
 * the adapter's item count.
 */
package com.evdavan.sdk.ui.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.common.CommonHelper;
import com.evdavan.sdk.ui.theme.PhotoSelector;
import com.evdavan.sdk.util.PermissionHelper;
import com.evdavan.sdk.util.ViewInjector;

public class CustomPhotoSelectView extends LinearLayout {


    /**
     * Each annotated field is found in the inflated layout by the id named in its annotation.
     */
    @ViewMapping(str_ID = "image_content", type = "id")
    private CustomHorizontalView mPhotoContentView;
    @ViewMapping(str_ID = "phone_total_num_tips", type = "id")
    private View mDefaultTipsView;
    @ViewMapping(str_ID = "take_picture", type = "id")
    private TextView mTakePictureView;
    @ViewMapping(str_ID = "select_album", type = "id")
    private TextView mSelectAlbumView;
    private Context mContext;
    private BaseAdapter mAdapter;

    @TargetApi(11)
    public CustomPhotoSelectView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initProperty(context);
        initView();
    }

    public CustomPhotoSelectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initProperty(context);
        initView();
    }

    public CustomPhotoSelectView(Context context) {
        super(context);
        initProperty(context);
        initView();
    }

    private void initProperty(Context context) {
        mContext = context;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Relies on the injected strip and lays it out again with false passed as the
        // scroll-to-end flag.
        mPhotoContentView.refreshLayout(false);
    }

    private void initView() {
        LayoutInflater mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this view as root with attach set to true makes the inflated layout a child of
        // this LinearLayout.
        View view = mInflater.inflate(CommonHelper.getResourceId(mContext, "lib_custom_photo_select_view", "layout"), this, true);
        ViewInjector.inject(this, view);
    }

    public void setPhotoSelectListener(final PhotoSelector photoSelector) {
        mTakePictureView.setText(CommonHelper.getString(mContext, "lib_select_photo_from_takepicture"));
        mSelectAlbumView.setText(CommonHelper.getString(mContext, "lib_select_from_album"));
        ((TextView)mDefaultTipsView).setText(CommonHelper.getString(mContext, "lib_photo_total_num_tips"));
        mTakePictureView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The camera launch waits for the permission callback; a refusal does nothing.
                PermissionHelper.requestCameraPermission(mContext, new PermissionHelper.ResultListener() {
                    @Override
                    public void onPermissionResult(boolean agree) {
                        if (agree) {
                            photoSelector.launch(PhotoSelector.PhotoSource.LAUNCH_CAMERA);
                        }
                    }
                });
            }
        });
        mSelectAlbumView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                photoSelector.launch(PhotoSelector.PhotoSource.LAUNCH_ALBUM);
            }
        });
    }

    public void setAdapter(BaseAdapter adapter) {
    	mAdapter = adapter;
        mPhotoContentView.setAdapter(mAdapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        mPhotoContentView.setOnItemClickListener(onItemClickListener);
    }

    public void resetLayout(View view) {
        // A selected trigger view opens the panel and refreshes it; an unselected one hides the
        // panel with GONE, so it takes no space.
        if (view.isSelected()) {
            showLayout();
        } else {
            hiddenLayout();
        }
    }
    
    private void showLayout() {
    	setVisibility(View.VISIBLE);
    	update(false);
    }

    private void update(boolean isScrollToEnd) {
    	// Without an adapter, the strip and the tip keep their current visibility; INVISIBLE
    	// rather than GONE keeps the hidden one's space in layout.
    	if (mAdapter != null) {
            if (mAdapter.getCount() > 0) {
                mPhotoContentView.setVisibility(View.VISIBLE);
                mDefaultTipsView.setVisibility(View.INVISIBLE);
                mPhotoContentView.refreshLayout(isScrollToEnd);
            } else {
                mPhotoContentView.setVisibility(View.INVISIBLE);
                mDefaultTipsView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void hiddenLayout() {
        setVisibility(View.GONE);
    }

    /**
     * Passes the flag through to the strip's refreshLayout when the adapter has items, and
     * otherwise only shows the tip.
     */
    public void refreshLayout(boolean isScrollToEnd) {
    	update(isScrollToEnd);
    }

}
