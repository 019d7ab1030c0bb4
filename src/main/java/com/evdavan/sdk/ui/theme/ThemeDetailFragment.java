/*
 * Shows one forum theme, its main post and comments, in a web view and lets the user reply,
 * praise, collect, re-sort and filter it. Loads run as ThemeLoadTask subclasses that call ThemeApi
 * and then render through ThemeRenderer: page 1 replaces the whole page, and later pages and new
 * replies are pushed in as JavaScript calls made by runJs. The tasks, the menu handlers and the
 * link handlers share state: themeData, currentPage, maxPage, lastReply, replyToId and the
 * descOrder and onlyAuthor toggles. Links clicked in the page are caught in
 * shouldOverrideUrlLoading and decoded into reply targets, praise requests, next-page loads or
 * image previews. When no theme can be shown, because the first load fails or is cancelled or the
 * theme is deleted, the screen goes back after 500 ms.
 */
package com.evdavan.sdk.ui.theme;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.api.ThemeApi;
import com.evdavan.sdk.bean.ApiResponse;
import com.evdavan.sdk.bean.Comment;
import com.evdavan.sdk.bean.GalleryItem;
import com.evdavan.sdk.bean.ImageInfo;
import com.evdavan.sdk.bean.PublishConfig;
import com.evdavan.sdk.bean.Section;
import com.evdavan.sdk.bean.Theme;
import com.evdavan.sdk.bean.ThemeComments;
import com.evdavan.sdk.common.CommonHelper;
import com.evdavan.sdk.manager.ForumCacheManager;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.ui.BaseTask;
import com.evdavan.sdk.ui.view.CustomPhotoSelectView;
import com.evdavan.sdk.ui.view.CustomWebView;
import com.evdavan.sdk.util.Logger;
import com.evdavan.sdk.util.NetworkUtil;
import com.evdavan.sdk.util.ToastUtil;
import com.evdavan.sdk.util.ViewInjector;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ThemeDetailFragment extends BaseFragment {
    @ViewMapping(str_ID = "lib_refresh_textview", type = "id")
    private TextView refreshButton;
    @ViewMapping(str_ID = "lib_goback", type = "id")
    private TextView goBackButton;
    @ViewMapping(str_ID = "lib_title", type = "id")
    private TextView titleView;
    @ViewMapping(str_ID = "lib_top_more_layout", type = "id")
    private View topMoreLayout;
    /**
     * The page is built once by renderTheme and then grows only through runJs calls. Message 100
     * on handler scrolls it to the bottom.
     */
    @ViewMapping(str_ID = "lib_comment_webview", type = "id")
    private volatile CustomWebView webView;
    @ViewMapping(str_ID = "progress", type = "id")
    private ProgressBar progressBar;

    @ViewMapping(str_ID = "lib_reply_edit", type = "id")
    private EditText replyEdit;
    @ViewMapping(str_ID = "lib_image_camera", type = "id")
    private View cameraButton;
    @ViewMapping(str_ID = "photo_num_tips", type = "id")
    private TextView photoNumTips;
    @ViewMapping(str_ID = "lib_reply_button", type = "id")
    private Button replyButton;
    @ViewMapping(str_ID = "lib_image_content", type = "id")
    private CustomPhotoSelectView photoSelectView;

    /**
     * Holds the response of the last refresh load. Later pages and posted replies are appended to
     * its comment list, so list positions line up with the start offsets given to renderComments.
     * It stays null until the first successful load, and several handlers check for that.
     */
    private ThemeComments themeData;

    // 更多菜单
    @ViewMapping(str_ID = "lib_top_more_framelayout", type = "id")
    private FrameLayout topMoreFrame;
    @ViewMapping(str_ID = "lib_top_more_linearlayout", type = "id")
    private LinearLayout topMoreLinear;
    @ViewMapping(str_ID = "lib_theme_detail_refresh", type = "id")
    private RelativeLayout refreshLayout;
    @ViewMapping(str_ID = "lib_theme_detail_collect", type = "id")
    private RelativeLayout collectLayout;
    @ViewMapping(str_ID = "lib_collect_imageview", type = "id")
    private ImageView collectIcon;
    @ViewMapping(str_ID = "lib_collect_textview", type = "id")
    private TextView collectText;
    @ViewMapping(str_ID = "lib_theme_detail_desc_order", type = "id")
    private RelativeLayout descOrderLayout;
    @ViewMapping(str_ID = "lib_order_imageview", type = "id")
    private ImageView orderIcon;
    @ViewMapping(str_ID = "lib_desc_order_textview", type = "id")
    private TextView descOrderText;
    @ViewMapping(str_ID = "lib_theme_detail_seewho_layout", type = "id")
    private RelativeLayout seeWhoLayout;
    @ViewMapping(str_ID = "lib_seewho_imageview", type = "id")
    private ImageView seeWhoIcon;
    @ViewMapping(str_ID = "lib_seewho_textview", type = "id")
    private TextView seeWhoText;

    private Section section;
    private Theme theme;
    private ThemeRenderer themeRenderer;
    private GalleryAdapter photoAdapter;
    private ArrayList<GalleryItem> photos;
    /**
     * Both toggles are sent with every request in requestTheme. The menu handlers flip them before
     * loading and flip them back in onFailure.
     */
    private boolean descOrder = true;
    private boolean onlyAuthor = true;
    private boolean loaded = true;
    private boolean collecting = false;
    /**
     * Set when a reply is posted and cleared when message 100 scrolls. It tells onPageFinished to
     * wait for content before scrolling.
     */
    private boolean scrollToNewReply = false;
    /**
     * Taken from the first response's page count only while it is 0, and never below 1. resetState
     * sets it back to 0 so the next load reads a fresh count.
     */
    private int maxPage; //总页数
    private int currentPage = 1;
    /**
     * If still null at the first validation, it gets defaults of 10 to 10000, counted in GBK
     * bytes.
     */
    private PublishConfig replyLimit; //评论限制字数
    private ReplyTask replyTask;
    /**
     * Last comment of the most recent response that had any. It is the anchor that non-refresh
     * loads send to ask for the next batch.
     */
    private Comment lastReply;
    /**
     * 0 is the default target. resetReplyTarget restores it together with the same hint that
     * handleReplyJump uses for the main post.
     */
    private int replyToId = 0;
    private Timer timer = new Timer();
    private boolean leaving = false;
    /**
     * Timer runs its tasks on its own background thread, so goBack is posted through handler to
     * run on the thread the handler's looper belongs to.
     */
    private TimerTask scrollTask = new TimerTask() {
        @Override
        public void run() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    goBack();
                }
            });
        }
    };

    /**
     * Message 100 is sent 500 ms after a reply is appended, and by the content-height poll in
     * onPageFinished. Handling it clears scrollToNewReply so later page loads do not scroll.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 100:
                    // 滚动到最底部
                    webView.pageDown(true);
                    scrollToNewReply = false;
                    break;
            }
            return false;
        }
    });
    private boolean savedCameraSelected;
    private String savedReplyText = "";

    @Override
    protected void saveDataBeforeConfigurationChanged() {
        savedCameraSelected = cameraButton.isSelected();
        savedReplyText = replyEdit.getText().toString();
    }

    @Override
    protected void restoreDataFromLastConfiguration() {
        // The draft goes back first, so hasUnsavedContent sees it again even before the theme is
        // re-rendered.
        replyEdit.setText(savedReplyText);
        if (themeData != null) {
            // The new web view is empty, so the theme is rendered whole whatever page came last.
            int page = currentPage;
            currentPage = 1;
            showDetail(themeData);
            currentPage = page;
        }
        // The panel state is restored before refreshPhotoLayout so the photo view lays out open or
        // closed to match, and the count badge is redrawn.
        cameraButton.setSelected(savedCameraSelected);
        refreshPhotoLayout();
    }

    @Override
    protected void onInitData() {
        setIsSameLayoutBetweenLandAndPort(false);
        if (getArguments() != null) {
            // A missing section is not an error. ThemeLoadTask.onSuccess builds one from the
            // response's section id and name.
            section = getArguments().getParcelable("subject");
            theme = getArguments().getParcelable("theme");
            theme = Theme.from(theme);
        }

        themeRenderer = new ThemeRenderer(mContext, theme, mCorePlatform);
        mPhotoSelector = new PhotoSelector(mContext);
        // The adapter and the photos field both take the selector's getPhotos() result. Deletes,
        // the badge count and clearReplyInput all work through photos.
        photoAdapter = new GalleryAdapter(mContext, mPhotoSelector.getPhotos());
        photos = mPhotoSelector.getPhotos();
    }

    @Override
    protected View onInitView(View rootView) {
        // Inflated by resource name. Injection has to come before initWebView and
        // bindClickListeners, because both dereference injected fields.
        View view = mActivity.getLayoutInflater().inflate(getResId("lib_fragment_theme_detail", "layout"), null);
        ViewInjector.inject(this, view);
        // The more panel starts hidden. onBackPressed and toggleMorePanel decide what to do from
        // its visibility.
        topMoreFrame.setVisibility(View.GONE);

        initWebView();
        bindClickListeners();
        return view;
    }

    @Override
    protected void onInitViewData() {
        seeWhoText.setText(getResString("lib_theme_only_author"));
        refreshButton.setText(getResString("lib_theme_refresh_card"));
        collectText.setText(getResString("lib_theme_save_card"));
        descOrderText.setText(getResString("lib_theme_reverse_order_view"));
        ((TextView) cameraButton).setText(getResString("lib_picture"));
        replyEdit.setHint(getResString("lib_reply_subject"));
        replyButton.setText(getResString("lib_reply"));
    }

    private void initWebView() {
        // JavaScript must be on: next pages, new replies, praise counts and the next-page button
        // are all driven by calling page functions through runJs.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setWebViewClient(new ThemeViewClient());
        webView.setWebChromeClient(new ThemeChromeClient());
        // The go-back width is a third of the display width, for example 360 for a 1080-pixel-wide
        // display. The finish callback goes through onBackPressed, so the unsaved-draft check
        // still applies to that gesture.
        webView.setGobackWidth(mActivity.getWindowManager().getDefaultDisplay().getWidth() / 3);
        webView.setGoBackListener(new CustomWebView.IGoBackListener() {
            @Override
            public void finish() {
                onBackPressed();
            }
        });
        webView.setScrollListener(new CustomWebView.IScrollListener() {
            @Override
            public void onScroll() {
                hiddenInputKeyboard();
            }
        });
        webView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hiddenInputKeyboard();
            }
        });
    }

    /**
     * Checks run in order. An open more panel is only closed; otherwise a draft asks for
     * confirmation; otherwise the screen goes back. With the panel open and a draft typed, the
     * first back press only closes the panel.
     */
    @Override
    public void onBackPressed() {
        if (topMoreFrame.getVisibility() == View.VISIBLE) {
            topMoreFrame.setVisibility(View.GONE);
        } else if (hasUnsavedContent()) {
            confirmExit();
        } else {
            goBack();
        }
    }

    private void bindClickListeners() {
        // Removes the photo from the shared list, then refreshes the badge and layout without
        // scrolling.
        photoAdapter.setOnDeleteListener(new GalleryAdapter.OnDeleteListener() {
            @Override
            public void onDelete(int position) {
                photos.remove(position);
                refreshPhotoList(false);
            }
        });
        photoSelectView.setAdapter(photoAdapter);
        photoSelectView.setPhotoSelectListener(mPhotoSelector);
        photoSelectView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                GalleryItem item = mPhotoSelector.getPhotos().get(position);
                if (item != null) {
                    Bundle bundle = new Bundle();
                    // Opens the preview with the tapped photo's path under BITMAP_PATH.
                    bundle.putString("BITMAP_PATH", photos.get(position).getPath());
                    switchFragment(PhotoPreviewFragment.class, bundle);
                }
            }
        });
        goBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        refreshLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // resetState zeroes maxPage so the page count is re-read. The refresh task loads
                // from page 1 with no anchor, replaces themeData and re-renders the whole page.
                resetState();
                new ThemeLoadTask(true) {
                    @Override
                    void onLoaded() {
                    }
                }.start();
                topMoreFrame.setVisibility(View.GONE);
            }
        });
        topMoreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMorePanel();
            }
        });
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleCamera();
            }
        });
        replyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Offline taps do nothing. Only one ReplyTask can run at a time: a new one starts
                // only when none exists or the last has finished, and onFinished also clears the
                // field.
                if (!NetworkUtil.getInstance(mContext).isNetworkAvailable()) {
                    return;
                }
                String content = replyEdit.getText().toString().trim();
                if (validateReply(content)) {
                    if (replyTask == null || replyTask.isFinished()) {
                        replyTask = new ReplyTask(content);
                        replyTask.start();
                    }
                }
            }
        });
        topMoreFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                topMoreFrame.setVisibility(View.GONE);
            }
        });
        collectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Needs a loaded theme and a network connection. The subclass calls the base
                // success toast first, then marks the menu entry as collected.
                if (themeData != null && !collecting && NetworkUtil.getInstance(mContext).isNetworkAvailable()) {
                    new CollectTask() {
                        @Override
                        protected void onSuccess(ApiResponse response) {
                            super.onSuccess(response);
                            collectIcon.setSelected(true);
                            collectText.setText(getResString("lib_theme_has_saved"));
                        }
                    }.start();
                }
                topMoreFrame.setVisibility(View.GONE);
            }
        });
        descOrderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // descOrder is flipped before the task starts, because requestTheme reads it. A
                // failure flips it back, and the icon and text change only after a successful
                // load.
                resetState();
                if (NetworkUtil.getInstance(mContext).isNetworkAvailable()) {
                    descOrder = !descOrder;
                    new ThemeLoadTask(true) {
                        @Override
                        void onLoaded() {
                            orderIcon.setSelected(!descOrder);
                            descOrderText.setText(descOrder ? getResString("ThemeDetailFragment_3") : getResString("ThemeDetailFragment_4"));
                        }

                        @Override
                        protected void onFailure(ApiResponse response) {
                            super.onFailure(response);
                            descOrder = !descOrder;
                        }
                    }.start();
                }
                topMoreFrame.setVisibility(View.GONE);
            }
        });
        seeWhoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // There is no network check here. When offline, ThemeLoadTask.beforeExecute calls
                // onFailure, and that flips onlyAuthor back.
                resetState();
                onlyAuthor = !onlyAuthor;
                new ThemeLoadTask(true) {

                    @Override
                    void onLoaded() {
                        seeWhoIcon.setSelected(!onlyAuthor);
                        seeWhoText.setText(onlyAuthor ? getResString("lib_theme_only_author") : getResString("lib_theme_view_all"));
                    }

                    @Override
                    protected void onFailure(ApiResponse response) {
                        super.onFailure(response);
                        onlyAuthor = !onlyAuthor;
                    }
                }.start();
                topMoreFrame.setVisibility(View.GONE);
            }
        });
        replyEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    /**
     * Clears the reply target and zeroes maxPage so the next successful load takes its page count
     * from the response.
     */
    private void resetState() {
        resetReplyTarget();
        maxPage = 0;
    }

    private void resetReplyTarget() {
        replyToId = 0;
        replyEdit.setHint(getResString("ThemeDetailFragment_7"));
    }

    /**
     * The button's selected state marks the photo panel as open, which is what hasUnsavedContent
     * and refreshPhotoLayout read.
     */
    private void toggleCamera() {
        cameraButton.setSelected(!cameraButton.isSelected());
        refreshPhotoLayout();
    }

    /**
     * Used after adding or deleting photos; needScroll is true only after the picker returns.
     */
    private void refreshPhotoList(boolean needScroll) {
        updateReplyCount();
        photoSelectView.refreshLayout(needScroll);
    }

    /**
     * Shows the photo count, for example "3" for three photos. With none, the badge is made
     * INVISIBLE so it keeps its space.
     */
    private void updateReplyCount() {
        if (photos.size() > 0) {
            photoNumTips.setVisibility(View.VISIBLE);
            photoNumTips.setText("" + photos.size());
        } else {
            photoNumTips.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onInitRequest() {
        super.onInitRequest();
        // First load of the screen: a refresh load for page 1 whose onLoaded does nothing.
        new ThemeRefreshTask(this, true).start();
    }

    /**
     * Length is counted in GBK bytes, where each common Chinese character takes two bytes. So five
     * Chinese characters give 10 bytes and meet the default minimum of 10, while five ASCII
     * letters give 5 and are rejected. If GBK is unavailable the result stays false and no toast
     * is shown.
     */
    private boolean validateReply(String content) {
        //1.判断评论限制字数
        boolean result = false;

        // Content is already trimmed by the caller, so input of only spaces reaches the
        // empty-content toast.
        if (!TextUtils.isEmpty(content)) {
            //未设置限制时默认为 10-10000
            if (replyLimit == null) {
                replyLimit = new PublishConfig();
                replyLimit.setMaxLength(10000);
                replyLimit.setMinLength(10);
            }
            try {
                int commentNumber = content.getBytes("GBK").length;
                if (commentNumber < replyLimit.getMinLength()) {
                    ToastUtil.show(mContext, String.format(getResString("ThemeDetailFragment_11"), replyLimit.getMinLength()));
                } else if (commentNumber > replyLimit.getMaxLength()) {
                    ToastUtil.show(mContext, String.format(getResString("ThemeDetailFragment_12"), replyLimit.getMaxLength()));
                } else {
                    result = true;
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

        } else {
            ToastUtil.show(mContext, getResString("ThemeDetailFragment_13"));
        }
        return result;
    }

    protected void toggleMorePanel() {
        // The panel slides in from one width to the right and one height up to its place over 300
        // ms; hiding runs the same path in reverse.
        TranslateAnimation showAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 1f,
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF,
                0f);
        showAnimation.setDuration(300);
        TranslateAnimation hideAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 1f,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
                -1f);
        hideAnimation.setDuration(300);
        // The frame's visibility is set before animating, so both the GONE and the INVISIBLE state
        // count as closed.
        if (topMoreFrame.getVisibility() == View.GONE || topMoreFrame.getVisibility() == View.INVISIBLE) {
            topMoreFrame.setVisibility(View.VISIBLE);
            topMoreLinear.startAnimation(showAnimation);
        } else {
            topMoreFrame.setVisibility(View.GONE);
            topMoreLinear.startAnimation(hideAnimation);
        }
    }

    private void scheduleNextLoad() {
        // A timer task runs once; a later failure while the screen is leaving changes nothing.
        if (!leaving) {
            leaving = true;
            timer.schedule(scrollTask, 500);
        }
    }

    /**
     * Collects theme.getId() on the server, showing the progress text passed to BaseTask.
     * onSuccess here only toasts, and the click handler adds the icon change.
     */
    private class CollectTask extends BaseTask {

        @Override
        protected ApiResponse request(Object... params) {
            return requestCollect(params);
        }

        private CollectTask() {
            super(ThemeDetailFragment.this.mContext, ThemeDetailFragment.this.getResString("ThemeDetailFragment_17"));
        }

        protected ApiResponse requestCollect(Object... params) {
            ThemeApi api = new ThemeApi(mContext);
            return api.collectTheme(theme.getId());
        }

        @Override
        protected void onSuccess(ApiResponse response) {
            ToastUtil.show(mContext, getResString("ThemeDetailFragment_18"));
        }
    }

    private class PraiseTask extends BaseTask {

        /**
         * type is 1 for the main post, 2 for a floor reply and 3 for a comment, as
         * handlePraiseJump normalizes it.
         */
        private final int commentId;
        private final int type;

        @Override
        protected ApiResponse request(Object... params) {
            return requestPraise(params);
        }

        public PraiseTask(int commentId, int type) {
            super(ThemeDetailFragment.this.mContext, CommonHelper.getString(ThemeDetailFragment.this.mContext, "lib_theme_is_praising"));
            this.commentId = commentId;
            this.type = type;
        }

        protected ApiResponse requestPraise(Object... params) {
            ThemeApi api = new ThemeApi(mContext);
            // Both ids are sent as strings, for example theme 12 and comment 57 as "12" and "57".
            return api.praise("" + theme.getId(), "" + commentId);

        }

        @Override
        protected void onSuccess(ApiResponse response) {
            super.onSuccess(response);
            notifyPraise();
        }


        private void notifyPraise() {
            // Only type 1 maps to "post". Type 2, comment 57 gives
            // javascript:praisePlus('57','comment'), which updates the count in the page without a
            // reload.
            String t = type == 1 ? "post" : "comment";
            runJs("javascript:praisePlus('" + commentId + "','" + t + "')");
        }

        @Override
        protected void onFailure(ApiResponse response) {
            super.onFailure(response);
            // The failure toast shows the response data cast to a String.
            ToastUtil.show(mContext, (String) response.getData());
        }
    }

    /**
     * A page load whose subclass supplies onLoaded, which runs after the data has been stored and
     * rendered. refresh true replaces themeData and renders page 1; false appends the next batch
     * after lastReply.
     */
    abstract class ThemeLoadTask extends BaseTask {

        /**
         * Stays 1 unless the two-argument constructor is used, which only loadNextPage does.
         * onSuccess copies it to currentPage.
         */
        private int page = 1;
        private boolean refresh;
        private List<Comment> comments;

        @Override
        protected ApiResponse request(Object... params) {
            return requestTheme(params);
        }

        public ThemeLoadTask(int page, boolean refresh) {
            super(ThemeDetailFragment.this.mContext, ThemeDetailFragment.this.getResString("ThemeDetailFragment_19"));
            this.page = page;
            this.refresh = refresh;
        }

        public ThemeLoadTask(boolean refresh) {
            super(ThemeDetailFragment.this.mContext, ThemeDetailFragment.this.getResString("ThemeDetailFragment_19"));
            this.refresh = refresh;
        }

        @Override
        protected boolean beforeExecute() {
            // Once the activity is gone or finishing, the task is only marked cancelled, so no
            // result touches dead views.
            if (ThemeDetailFragment.this.getActivity() == null || ThemeDetailFragment.this.getActivity().isFinishing()) {
                setCancelled(true);
                return true;
            }
            // Offline, the task is cancelled and onFailure(null) runs, so subclasses can undo
            // their flipped toggle and an empty screen can still go back.
            if (!NetworkUtil.getInstance(mContext).isNetworkAvailable()) {
                setCancelled(true);
                onFailure(null);
                return true;
            }
            return super.beforeExecute();
        }

        /**
         * A cancelled load leaves the screen only when there is still nothing to show.
         */
        @Override
        protected void onCancel() {
            updateLoadingState();
        }

        protected ApiResponse requestTheme(Object... params) {
            ThemeApi api = new ThemeApi(mContext);
            // uid is "" before any load and otherwise the main post's author id, for example "42".
            // It goes with onlyAuthor to the server.
            String uid = "";
            if (themeData != null && themeData.getMainPost() != null) {
                uid += themeData.getMainPost().getAuthorId();
            }
            // The page argument is always -1. Paging is carried by the lastReply anchor: null on
            // refresh, the last loaded comment otherwise. A non-refresh load needs an existing
            // comment list, or no request is made.
            if (refresh) {
                return api.getThemeDetail(theme.getId(), -1, descOrder, onlyAuthor, uid, null);
            } else if (themeData != null && themeData.getComments() != null) {
                return api.getThemeDetail(theme.getId(), -1, descOrder, onlyAuthor, uid, lastReply);
            }
            return null;
        }

        @Override
        protected void onSuccess(ApiResponse response) {
            ThemeComments data = (ThemeComments) response.getData();
            // The detail is copied onto the shared theme object before anything else reads it.
            theme.setDetail(data.getDetail());
            comments = data.getComments();
            if (section == null) {
                Section s = new Section();
                s.setId(data.getSectionId());
                s.setName(data.getSectionName());
                section = s;
            }
            // For example, a first response with page count 0 leaves maxPage at 1, and a later
            // response saying 5 is ignored until resetState.
            if (maxPage == 0) {
                maxPage = data.getPageCount();
            }
            if (maxPage <= 0) {
                maxPage = 1;
            }
            // An empty batch keeps the old anchor, so the next "next page" asks from the same
            // point again.
            lastReply = (data.getComments() == null || data.getComments().isEmpty()) ? lastReply : data.getComments().get(data.getComments().size() - 1);
            // Refresh loads, and any response without a comment list, replace themeData. The
            // collected state is only ever switched on here, never off.
            if (refresh || comments == null) {
                themeData = data;
                //显示收藏状态
                if (themeData.isCollected()) {
                    collectIcon.setSelected(true);
                    collectText.setText(getResString("lib_theme_has_saved"));
                }
            } else {
                // The batch is appended before showDetail runs, because showDetail works out its
                // start index from the grown list.
                themeData.getComments().addAll(comments);
            }
            // currentPage is updated before showDetail because showDetail picks a full render or
            // an append from it. A deleted theme is not shown, and the screen goes back if it is
            // the only data.
            if (!themeData.isDeleted()) {
                currentPage = page;
                showDetail(data);
            } else {
                updateLoadingState();
            }
            onLoaded();
        }

        @Override
        protected void onFailure(ApiResponse response) {
            super.onFailure(response);
            updateLoadingState();
        }

        /**
         * Goes back through scheduleNextLoad only when there is no data or the theme is deleted.
         * Failed later pages leave the loaded page in place.
         */
        private void updateLoadingState() {
            if (themeData == null || themeData.isDeleted()) {
                scheduleNextLoad();
            }
        }

        abstract void onLoaded();
    }

    /**
     * Page 1 re-renders everything. Other pages append only the new batch, with a start index
     * taken from themeData, which already includes it: with 20 comments loaded and 20 new ones the
     * list holds 40, so the batch starts at 20.
     */
    private void showDetail(ThemeComments data) {
        if (currentPage == 1) {
            renderTheme(data);
        } else {
            List<Comment> comments = themeData.getComments();
            appendReplyScript(currentPage, maxPage, themeRenderer.renderComments(data.getComments(), comments.size() - data.getComments().size()));
        }
    }

    /**
     * Uploads any selected photos, then posts the reply to replyToId and appends it to the page
     * without reloading.
     */
    private class ReplyTask extends BaseTask {

        private String content;
        private ArrayList<Comment> newReplies;

        @Override
        protected ApiResponse request(Object... params) {
            return requestReply(params);
        }

        public ReplyTask(String content) {
            super(ThemeDetailFragment.this.mContext, ThemeDetailFragment.this.getResString("ThemeDetailFragment_14"));
            this.content = content;
        }

        protected ApiResponse requestReply(Object... args) {
            ThemeApi api = new ThemeApi(mContext);
            // Photos are uploaded one by one inside request, before the reply call. Failed uploads
            // are skipped, so three photos with one failure still post the reply with two image
            // ids.
            ArrayList<Integer> photoIds = collectPhotoIds(api);
            return api.replyTheme(theme.getId(), content, replyToId, photoIds);
        }

        private ArrayList<Integer> collectPhotoIds(ThemeApi themeApi) {
            ArrayList<Integer> photoIds = new ArrayList<Integer>();
            if (mPhotoSelector.getPhotos() != null && !mPhotoSelector.getPhotos().isEmpty()) {
                for (GalleryItem galleryItem : mPhotoSelector.getPhotos()) {
                    ApiResponse<ImageInfo> resp = themeApi.uploadImage(galleryItem.getPath());
                    // Only code 0 with a positive image id is kept.
                    if (resp.getCode() == 0) {
                        ImageInfo image = resp.getData();
                        if (image != null && image.getId() > 0) {
                            photoIds.add(image.getId());
                        }
                    }
                }
            }
            return photoIds;
        }

        @Override
        protected void onFinished() {
            super.onFinished();
            // Clearing the field lets the reply button start a new task.
            replyTask = null;
        }

        @Override
        protected void onSuccess(ApiResponse response) {
            Comment o = (Comment) response.getData();
            if (o != null) {
                o.setMine(true);
                o.setLabel(getResString("lib_theme_my_reply"));
                newReplies = new ArrayList<Comment>();
                newReplies.add(o);
            }
            // The flag is set before appending. The scroll message clears it again, and the
            // onPageFinished poll also checks it.
            scrollToNewReply = true;
            // appendReplies runs before the reply is added to themeData, so the list size it reads
            // is the new reply's index.
            appendReplies(newReplies);
            afterReplyPosted();
            if (themeData.getComments() == null) {
                List<Comment> lst = new ArrayList<Comment>();
                lst.add(o);
                themeData.setComments(lst);
            } else {
                themeData.getComments().add(o);
            }
            ToastUtil.show(mContext, getResString("ThemeDetailFragment_16"));
            ForumCacheManager.getInstance().setInitialized(true);
        }

        @Override
        protected void onFailure(ApiResponse response) {
            // Only code 101245 clears the draft and shows the server message. Other failures keep
            // the text and photos untouched.
            if (response.getCode() == 101245) {
                afterReplyPosted();
                ToastUtil.show(mContext, response.getMessage(mContext));
            }
        }

        /**
         * Resets the target and hint first, then the text, then the photos and the panel.
         */
        private void afterReplyPosted() {
            resetReplyTarget();
            replyEdit.setText("");
            clearReplyInput();
        }

        private void clearReplyInput() {
            // Clears the shared photo list and closes the panel, so hasUnsavedContent reports
            // nothing left.
            photos.clear();
            cameraButton.setSelected(false);
            refreshPhotoLayout();
        }
    }

    private void appendReplies(List<Comment> newReplies) {
        // The new reply's links index it after the loaded comments, where onSuccess adds it.
        // commentCountPlus bumps the count shown in the page.
        String replyScript = themeRenderer.renderComments(newReplies,
                themeData.getComments() == null ? 0 : themeData.getComments().size());
        // currentPage and maxPage go along so the page's last-page flag matches the loading state.
        appendReplyScript(currentPage, maxPage, replyScript);
        // Scrolls to the bottom 500 ms after the append. The poll in onPageFinished covers the
        // case where a page load is under way.
        handler.sendEmptyMessageDelayed(100, 500);
        runJs("javascript:commentCountPlus();");
    }

    private void renderTheme(ThemeComments data) {
        if (currentPage == 1) {
            // An empty render leaves the current page and title unchanged. The HTML is loaded with
            // a null base URL as UTF-8 text.
            String content = themeRenderer.renderTheme(data);
            if (!TextUtils.isEmpty(content)) {
                webView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
                // The section was either passed in or built from the response in onSuccess.
                titleView.setText(section.getName());
            }
        }
    }

    private void appendReplyScript(int currentPage, int maxPage, String content) {
        // Raw line breaks would end the single-quoted JavaScript string, so carriage returns,
        // newlines and backspaces are stripped.
        content = content.replace("\r", "");
        content = content.replace("\n", "");
        content = content.replace("\b", "");
        // 先转义反斜杠，避免内容跳出 JS 字符串
        content = content.replace("\\", "\\\\");
        // For example it's becomes it\'s, and a\b first becomes a\\b.
        content = content.replace("'", "\\'");
        // The flag is true on the last page, for example page 3 of 3; page 2 of 3 gives false.
        String js = "javascript:fullReplayAdd('" + content + "'," + (currentPage >= maxPage) + ")";
        runJs(js);
    }

    /**
     * evaluateJavascript exists from KitKat on; older devices run the same javascript: URL through
     * loadUrl. Results are ignored either way.
     */
    @SuppressLint("NewApi")
    private void runJs(String js) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            webView.loadUrl(js);
        } else {
            webView.evaluateJavascript(js, null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the wait for the page's height, which a page that never gets one would keep up.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Every result goes to the selector whatever the request code, then the list is redrawn and
     * scrolled.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mPhotoSelector.handleResult(requestCode, data);
        refreshPhotoList(true);
    }

    /**
     * With the panel closed, any photo counts as unsaved. With it open, photos count only when
     * there are two or more. Untrimmed text counts too, so a single space is enough.
     */
    private boolean hasUnsavedContent() {
        if (photos != null) {
            if (!cameraButton.isSelected()) { //收起状态,有照片即有内容
                if (photos != null && !photos.isEmpty()) {
                    return true;
                }
            } else if (photos != null && photos.size() > 1) {
                return true;
            }
        }
        return !TextUtils.isEmpty(replyEdit.getText().toString()); //有文字内容
    }

    private void confirmExit() {
        String exitTips = getResString("ThemeDetailFragment_20");
        showConfirmDialog(exitTips);
    }

    /**
     * Replaces the web page's alert dialog with a native one.
     */
    private class ThemeChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            AlertDialog.Builder b = new AlertDialog.Builder(mContext);
            b.setTitle(getResString("ThemeDetailFragment_9")).setMessage(message).setPositiveButton(getResString("ThemeDetailFragment_11"), null);
            b.create().show();
            // The alert is confirmed at once so the page's script goes on, and returning true
            // tells WebView the dialog was handled here.
            result.confirm();
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            new AlertDialog.Builder(mContext)
                    .setTitle(getResString("ThemeDetailFragment_9")).setMessage(message)
                    .setPositiveButton(getResString("ThemeDetailFragment_10"), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        }
                    });
            // Returns the default handling's result.
            return super.onJsConfirm(view, url, message, result);
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }
    }

    private void refreshPhotoLayout() {
        // Hides the keyboard when the panel is open so the photo view can take its place.
        if (cameraButton.isSelected()) {
            hiddenInputKeyboard();
        }
        photoSelectView.resetLayout(cameraButton);
        updateReplyCount();
    }

    private class ThemeViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            progressBar.setVisibility(View.VISIBLE);
        }

        /**
         * Hides the progress bar and sets the next-page button from themeData's page count. For
         * example, currentPage 1 of 3 shows it and 3 of 3 hides it.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progressBar.setVisibility(View.INVISIBLE);
            if (themeData != null && currentPage < themeData.getPageCount()) {
                runJs("javascript:nextBtnShow();");
            } else {
                runJs("javascript:nextBtnHide();");
            }
            // Polls on the UI thread, which alone may call the web view, every 200 ms until the page
            // has height, because scrolling an empty page does nothing. It then scrolls 500 ms later
            // through message 100.
            if (scrollToNewReply) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (webView.getContentHeight() == 0) {
                            handler.postDelayed(this, 200);
                        } else {
                            handler.sendEmptyMessageDelayed(100, 500);
                        }
                    }
                });
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            try {
                url = URLDecoder.decode(url, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            if (url.contains("http://replyindex=")) { //点击回复的js链接
                handleReplyJump(url);
            } else if (url.contains("http://praiseindex")) {
                handlePraiseJump(url);
            } else if (url.contains("http://imageindex=")) {  //不做处理
            } else if (url.contains("type=nextpage")) { //点击加载下一页
                loadNextPage();
            } else if (url.contains("http://imageurl=")) { //点击图片打开原图，地址可能以 http// 开头
                openImagePreview(url);
            } else if (url.contains("http://")) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
            return true;
        }

        private void openImagePreview(String url) {
            String realPath = url.substring(url.indexOf('=') + 1);
            if (realPath.startsWith("http//")) {
                realPath = realPath.replaceFirst("http//", "http://");
            }
            Bundle bundle = PhotoPreviewFragment.createArguments(PhotoPreviewFragment.PhotoSource.NET_PHOTO);
            bundle.putString("BITMAP_PATH", realPath);
            switchFragment(PhotoPreviewFragment.class, bundle);
        }

        private void loadNextPage() {
            // Appends the page after currentPage, anchored at lastReply; onSuccess sets
            // currentPage only when the load succeeds.
            new ThemeLoadTask(currentPage + 1, false) {
                @Override
                void onLoaded() {
                }
            }.start();
        }

        private void handleReplyJump(String url) {
            try {
                List<String> matches = findMatches("(?<=http://replyindex=)-?(\\d+?)&&type=(\\d+?)", url, true);
                // Each match adds two entries, so exactly one match is required.
                if (matches.size() == 2) {
                    int type = Integer.parseInt(matches.get(1));
                    Comment comment;
                    switch (type) {
                        case 1: //楼主
                            comment = themeData.getMainPost();
                            break;
                        case 2:
                            comment = commentAt(themeData.getFloorReplies(), matches.get(0));
                            break;
                        default:
                            comment = commentAt(themeData.getComments(), matches.get(0));
                    }
                    if (comment == null) {
                        return;
                    }
                    replyToId = comment.getId();
                    // Replying to the main post keeps the default hint; any other target names its
                    // author in the hint.
                    if (themeData != null && replyToId == themeData.getMainPost().getId()) {
                        replyEdit.setHint(getResString("ThemeDetailFragment_7"));
                    } else {
                        replyEdit.setHint(String.format(getResString("ThemeDetailFragment_6"), comment.getAuthorName()));
                    }
                    replyEdit.requestFocus();
                    // Focuses the reply box and opens the keyboard for the chosen target.
                    mInputMethodManager.showSoftInput(replyEdit, 0);
                }
            } catch (NumberFormatException e) {
                Logger.logError("ThemeDetailFragment", "error when try to jump to url:" + url + "\n, error:" + e.getMessage());
                ToastUtil.showErrorToast(mContext, getResString("ThemeDetailFragment_8"));
            }
        }

        /**
         * A null list or an out-of-range index gives null, and the caller then returns without a
         * message. For example, with 4 comments, index "4" gives null.
         */
        private Comment commentAt(List<Comment> list, String index) {
            int i = Integer.parseInt(index);
            if (list == null || i < 0 || i >= list.size()) {
                return null;
            }
            return list.get(i);
        }

        private List<String> findMatches(String regex, String input, boolean ignoreCase) {
            List<String> matches = new ArrayList<String>();
            // Flag 2 is Pattern.CASE_INSENSITIVE.
            Pattern pattern = Pattern.compile(regex, 2);
            Matcher matcher = pattern.matcher(input);
            while (matcher.find()) {
                matches.add(matcher.group(1));
                matches.add(matcher.group(2));
            }
            return matches;
        }

        /**
         * Same link form as replies, with a praiseindex prefix. The type is normalized to 1, 2 or
         * 3 before PraiseTask receives it.
         */
        private void handlePraiseJump(String url) {
            try {
                List<String> matches = findMatches("(?<=http://praiseindex=)-?(\\d+?)&&type=(\\d+?)", url, true);
                if (matches.size() == 2) {
                    int type = Integer.parseInt(matches.get(1));
                    Comment comment;
                    int commentId;
                    switch (type) {
                        case 1: //楼主
                            comment = themeData.getMainPost();
                            type = 1;
                            break;
                        case 2:
                            comment = commentAt(themeData.getFloorReplies(), matches.get(0));
                            type = 2;
                            break;
                        default:
                            comment = commentAt(themeData.getComments(), matches.get(0));
                            type = 3;
                    }
                    if (comment == null) {
                        return;
                    }
                    commentId = comment.getId();
                    PraiseTask praiseTask = new PraiseTask(commentId, type);
                    praiseTask.start();
                }
            } catch (NumberFormatException e) {
                Logger.logError("ThemeDetailFragment", "error when try to jump to url:" + url + "\n, error:" + e.getMessage());
                ToastUtil.showErrorToast(mContext, getResString("ThemeDetailFragment_8"));
            }
        }
    }
}
