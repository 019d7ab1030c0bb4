/*
 * Lets the user compose and publish a new theme in the forum given by the fid argument, with a
 * title, body text, optional photos and an optional category. Typing in either field re-runs
 * updatePublishEnabled, which turns the title bar's publish button on only when both trimmed
 * fields hold text. Pressing the button validates input and starts a PublishTask, which uploads
 * the photos first and then publishes with the image ids it got back. A LoadCategoriesTask started
 * at init fills categories and builds the category pop-up, and PublishTask later reads the choice
 * made there.
 */
package com.evdavan.sdk.ui.theme;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.api.ThemeApi;
import com.evdavan.sdk.bean.ApiResponse;
import com.evdavan.sdk.bean.Category;
import com.evdavan.sdk.bean.CategoryResult;
import com.evdavan.sdk.bean.GalleryItem;
import com.evdavan.sdk.bean.ImageInfo;
import com.evdavan.sdk.bean.PublishConfig;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.ui.BaseTask;
import com.evdavan.sdk.ui.view.CustomPhotoSelectView;
import com.evdavan.sdk.ui.view.HiddenPopUp;
import com.evdavan.sdk.util.ActivityThemeUtils;
import com.evdavan.sdk.util.StringUtils;
import com.evdavan.sdk.util.ToastUtil;
import com.evdavan.sdk.util.ViewInjector;
import com.evdavan.sdk.manager.ForumCacheManager;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class PublishThemeFragment extends BaseFragment {

    @ViewMapping(str_ID = "lib_function", type = "id")
    private View functionView;

    @ViewMapping(str_ID = "lib_add_picture", type = "id")
    private View addPictureView;

    @ViewMapping(str_ID = "photo_num_tips", type = "id")
    private TextView photoNumTips;

    @ViewMapping(str_ID = "lib_theme_title_edit", type = "id")
    private EditText titleEdit;

    @ViewMapping(str_ID = "lib_content_edit", type = "id")
    private EditText contentEdit;

    @ViewMapping(str_ID = "lib_image_content", type = "id")
    private CustomPhotoSelectView photoSelectView;

    private GalleryAdapter galleryAdapter;
    private ArrayList<GalleryItem> photos;
    private int fid;

    private PublishTask publishTask;

    /**
     * Form state kept across a configuration change: written by saveDataBeforeConfigurationChanged
     * and read back by restoreDataFromLastConfiguration.
     */
    private String savedTitle;
    private String savedContent;
    private boolean savedAddPicture;

    /**
     * Null until LoadCategoriesTask succeeds; PublishTask checks it to decide whether to send a
     * category id.
     */
    private List<Category> categories;
    /**
     * Length limits counted in GBK bytes; the only place here that sets it is the fallback in
     * validateInput (10 to 10000).
     */
    private PublishConfig publishConfig;

    private CategoryAdapter categoryAdapter;

    /**
     * Built in initCategoryPopUp in the same order as categories; while it is null,
     * CategoryAdapter reports zero rows.
     */
    private String[] categoryNames;

    /**
     * Null until the user taps a row in the category pop-up.
     */
    private Category selectedCategory;

    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            updatePublishEnabled();
        }
    };

    @Override
    protected void saveDataBeforeConfigurationChanged() {
        // Empty text is stored as "" so that restore skips setText for it; whether the photo panel
        // is open is kept through addPictureView's selected flag.
        String title;
        String content;
        title = titleEdit.getText().toString();
        content = contentEdit.getText().toString();

        if (!TextUtils.isEmpty(title)) {
            savedTitle = title;
        } else {
            savedTitle = "";
        }

        if (!TextUtils.isEmpty(content)) {
            savedContent = content;
        } else {
            savedContent = "";
        }

        savedAddPicture = addPictureView.isSelected();
    }

    @Override
    protected void restoreDataFromLastConfiguration() {
        // Only non-empty text is written back, then updateLayoutState re-applies the picture-panel
        // state so that the keyboard, photo layout and title bar match it.
        if (!TextUtils.isEmpty(savedTitle)) {
            titleEdit.setText(savedTitle);
        }

        if (!TextUtils.isEmpty(savedContent)) {
            contentEdit.setText(savedContent);
        }

        addPictureView.setSelected(savedAddPicture);

        updateLayoutState();
    }

    @Override
    protected void onInitData() {
        setIsSameLayoutBetweenLandAndPort(false);
        if (getArguments() != null) {
            // Without arguments fid stays 0, and that 0 is what gets sent to getCategories and
            // publishTheme.
            fid = getArguments().getInt("fid");
        }

        mHiddenSectionPopUp = new HiddenPopUp(mContext);

        mPhotoSelector = new PhotoSelector(mContext);
        // The delete handler, the photo count tip and the upload loop all read this reference.
        photos = mPhotoSelector.getPhotos();

        galleryAdapter = new GalleryAdapter(mContext, photos);

        categoryAdapter = new CategoryAdapter();

    }

    @Override
    protected void onInitViewData() {
        titleEdit.setHint(getResString("lib_input_theme_title"));
        contentEdit.setHint(getResString("lib_input_theme_content"));
        ((TextView) addPictureView).setText(getResString("lib_picture"));
    }

    @Override
    protected void onInitTitle(boolean isShowTitle) {
        super.onInitTitle(true);
        mTitleLayout.setTitle(getResString("PublishNewThemeFragment_1"));
        mTitleLayout.setRightTextViewDrawable(getResDrawableId("lib_button_red_background"));
        mTitleLayout.setRightTextViewSize(ActivityThemeUtils.dpToPx(mContext, 55),
                ActivityThemeUtils.dpToPx(mContext, 35));
        mTitleLayout.setRightText(getResString("lib_blank_publish"));
        mTitleLayout.setRightTextViewColor(Color.WHITE);
        // Starts disabled; updatePublishEnabled turns it on once both fields hold non-blank text.
        mTitleLayout.setRightTextViewEnable(false);
        mTitleLayout.setRightListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String title = titleEdit.getText().toString().trim();
                String content = contentEdit.getText().toString().trim();

                // Length limits are checked only here, because the button state covers empty
                // fields alone. A new task starts only if there is none or the last one finished,
                // and onPostExecute sets publishTask back to null, so repeated taps during a
                // publish are ignored.
                if (validateInput(content, title)) {
                    if (publishTask == null || publishTask.isFinished()) {
                        publishTask = new PublishTask(title, content);
                        publishTask.start();
                    }
                }
            }
        });
    }

    @Override
    protected View onInitView(View rootView) {
        View view = mActivity.getLayoutInflater().inflate(getResLayoutId("lib_fragment_publish_new_theme"), null);
        // Injection must come before bindListeners, because the listeners are attached to the
        // @ViewMapping fields that it fills.
        ViewInjector.inject(this, view);
        bindListeners();

        return view;
    }

    @Override
    protected void onInitRequest() {
        // Categories are requested once; the pop-up is built only after this task succeeds.
        new LoadCategoriesTask().start();
    }

    private void bindListeners() {
        functionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap here only closes an open photo panel; while the panel is closed it does
                // nothing.
                if (addPictureView.isSelected()) {
                    togglePhotoSelect();
                }
            }
        });

        addPictureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePhotoSelect();
            }
        });

        galleryAdapter.setOnDeleteListener(new GalleryAdapter.OnDeleteListener() {
            @Override
            public void onDelete(int position) {
                // Removes by adapter position, then refreshes with false because nothing was
                // added.
                photos.remove(position);
                refreshPhotos(false);
            }
        });

        photoSelectView.setAdapter(galleryAdapter);
        photoSelectView.setPhotoSelectListener(mPhotoSelector);

        photoSelectView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Null entries are skipped, so tapping one opens no preview.
                if (photos.get(position) != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("BITMAP_PATH", photos.get(position).getPath());
                    switchFragment(PhotoPreviewFragment.class, bundle);
                }

            }
        });

        titleEdit.addTextChangedListener(textWatcher);
        contentEdit.addTextChangedListener(textWatcher);
    }

    private void refreshPhotos(boolean hasNewPhoto) {
        updatePhotoTips();
        photoSelectView.refreshLayout(hasNewPhoto);
    }

    private void updatePhotoTips() {
        // The tip shows the current photo count; with no photos it is made INVISIBLE, which keeps
        // its space in the layout.
        if (photos.size() > 0) {
            photoNumTips.setVisibility(View.VISIBLE);
            photoNumTips.setText(photos.size() + "");
        } else {
            photoNumTips.setVisibility(View.INVISIBLE);
        }
    }

    private void updatePublishEnabled() {
        String title = titleEdit.getText().toString().trim();
        String content = contentEdit.getText().toString().trim();

        // Checks the trimmed text, so a field of only spaces keeps the button disabled.
        if (StringUtils.isNullOrEmpty(title) || StringUtils.isNullOrEmpty(content)) {
            mTitleLayout.setRightTextViewEnable(false);
        } else {
            mTitleLayout.setRightTextViewEnable(true);
        }
    }

    private void togglePhotoSelect() {
        addPictureView.setSelected(!addPictureView.isSelected());
        updateLayoutState();
    }

    private void updateLayoutState() {
        // The keyboard is hidden before the relayout when the panel opens. The title bar stays
        // hidden for as long as the panel is open and is shown again when it closes.
        if (addPictureView.isSelected()) {
            hiddenInputKeyboard();
        }
        photoSelectView.resetLayout(addPictureView);
        updatePhotoTips();

        if (addPictureView.isSelected()) {
            hideTitle();
        } else {
            showTitle();
        }
    }

    private void hideTitle() {
        mTitleLayout.setVisibility(View.GONE);
    }

    private void showTitle() {
        mTitleLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // Back with any typed text or photos asks for confirmation instead of leaving.
        if (hasUnsavedContent()) {
            confirmExit();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to the photo selector, and the layout is refreshed as if a photo had
        // been added, whatever the requestCode.
        mPhotoSelector.handleResult(requestCode, data);
        refreshPhotos(true);
    }

    private boolean validateInput(String content, String title) {
        if (TextUtils.isEmpty(title) || TextUtils.isEmpty(content)) {
            ToastUtil.show(mContext, getResString("PublishNewThemeFragment_2"));
            return false;
        }

        // With no config set, a default of 10 to 10000 bytes is created once and kept for later
        // presses.
        if (publishConfig == null) {
            publishConfig = new PublishConfig();
            publishConfig.setMaxLength(10000);
            publishConfig.setMinLength(10);
        }

        if (!validateContentLength(content)) {
            return false;
        }
        return true;
    }

    private boolean validateContentLength(String content) {
        try {
            int len = 0;
            // Length is counted in GBK bytes, so a Chinese character counts 2 and an ASCII
            // character 1: "hello" is 5 bytes and fails the default minimum of 10, while five
            // Chinese characters make exactly 10 and pass.
            len = content.getBytes("GBK").length;
            if (len < publishConfig.getMinLength()) {
                ToastUtil.show(mContext, String.format(getResString("PublishNewThemeFragment_3"),
                        publishConfig.getMinLength()));
                return false;
            }

            if (len > publishConfig.getMaxLength()) {
                ToastUtil.show(mContext, String.format(getResString("PublishNewThemeFragment_4"),
                        publishConfig.getMaxLength()));
                return false;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return true;
    }

    private boolean hasUnsavedContent() {
        // Any typed text counts as unsaved. For photos, more than one entry is needed while the
        // picture panel is open, but any entry counts while it is closed.
        return !TextUtils.isEmpty(titleEdit.getText().toString()) || !TextUtils.isEmpty(contentEdit.getText().toString())
                || (addPictureView.isSelected() ? photos != null && photos.size() > 1 : photos != null && !photos.isEmpty());
    }

    private void confirmExit() {
        showConfirmDialog(getResString("PublishNewThemeFragment_5"));
    }

    /**
     * Lists categoryNames for the pop-up and marks as selected the row whose name equals
     * selectedCategory's name.
     */
    private class CategoryAdapter extends BaseAdapter {

        @Override
        public Object getItem(int position) {
            return getCategoryName(position);
        }

        @Override
        public int getCount() {
            // Zero while the names are not built yet; otherwise their length.
            return categoryNames == null ? 0 : (categoryNames.length != 0 ? categoryNames.length : 0);
        }

        public String getCategoryName(int position) {
            return categoryNames[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mActivity.getLayoutInflater().inflate(getResLayoutId("lib_item_theme_category"), null);
                // The tag holds the name TextView, so recycled rows skip findViewById.
                convertView.setTag((TextView) convertView.findViewById(getResViewId("lib_category_name")));
            }

            TextView textView = (TextView) convertView.getTag();
            String str = categoryNames[position];
            textView.setText(str + "");

            // Selection is matched by name, not by id.
            if (selectedCategory != null && selectedCategory.getName().equals(str)) {
                textView.setSelected(true);
            } else {
                textView.setSelected(false);
            }
            return convertView;
        }
    }

    /**
     * Takes the title and content trimmed at click time, so later edits do not change a running
     * publish.
     */
    private class PublishTask extends BaseTask {
        private String title;
        private String content;

        public PublishTask(String title, String content) {
            super(mContext, getResString("PublishNewThemeFragment_6"));
            this.title = title;
            this.content = content;
        }

        protected ApiResponse request(Object... params) {
            ThemeApi api = new ThemeApi(mContext);
            ArrayList<Integer> imageIds = uploadPhotos(api);
            // When no categories were loaded, or the list is empty, the overload without a
            // category id is used.
            if (categories == null || categories.isEmpty()) {
                return api.publishTheme(fid, title, content, imageIds);
            } else {
                int categoryId = 0;
                try {
                    // If no category was picked, getId on null throws, and the caught exception
                    // leaves categoryId at 0.
                    categoryId = selectedCategory.getId();
                } catch (NullPointerException e) {
                }
                return api.publishTheme(fid, categoryId, title, content, imageIds);
            }
        }

        private ArrayList<Integer> uploadPhotos(ThemeApi api) {
            ArrayList<Integer> items = new ArrayList<Integer>();
            if (photos != null && !photos.isEmpty()) {
                for (int i = 0; i < photos.size(); i++) {
                    // Only items of type 0 are uploaded. An upload with a non-zero code, null data
                    // or an id of 0 or less is left out without stopping the others, so a theme
                    // can publish with fewer images than were selected.
                    if (photos.get(i).getType() == 0) {
                        ApiResponse<ImageInfo> response = api.uploadImage(photos.get(i).getPath());
                        if (response.getCode() == 0) {
                            ImageInfo info = response.getData();
                            if (info != null && info.getId() > 0) {
                                items.add(info.getId());
                            }
                        }
                    }
                }
            }
            return items;
        }

        @Override
        protected void onPostExecute(ApiResponse resp) {
            super.onPostExecute(resp);
            // Cleared so that the next click can start a new task.
            publishTask = null;
        }

        @Override
        protected void onFailure(ApiResponse resp) {
            ToastUtil.show(mContext, getResString("PublishNewThemeFragment_12"));
        }

        @Override
        protected void onSuccess(ApiResponse resp) {
            ToastUtil.show(mContext, getResString("lib_publish_card_success"));
            ForumCacheManager.getInstance().setInitialized(true);
            goBack();
        }

        @Override
        protected void onError(ApiResponse resp) {
            int code = resp.getCode();
            // Only this error code is handled here: the server's message is shown and the screen
            // closes. Other codes get no handling in this method.
            if (code == 101161) {
                ToastUtil.show(mContext, resp.getMessage(mContext));
                goBack();
            }

        }

    }

    private void initCategoryPopUp() {
        // With no categories it returns early and the pop-up is never configured.
        if (categories == null || categories.size() == 0) {
            return;
        }

        int size = categories.size();
        // Names follow the order of categories, so the position the user taps indexes straight
        // into categories below.
        categoryNames = new String[size];
        for (int i = 0; i < size; i++) {
            Category category = categories.get(i);
            categoryNames[i] = category.getName();
        }

        mHiddenSectionPopUp.setBackground(getResDrawableId("lib_select_account_pop_window_background"));
        mHiddenSectionPopUp.setListView(getResLayoutId("lib_listview_select_account"));
        mHiddenSectionPopUp.setAdapter(categoryAdapter);
        mHiddenSectionPopUp.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedCategory = categories.get(position);

                mHiddenSectionPopUp.hidePopupWindow();
            }
        });
    }

    private class LoadCategoriesTask extends BaseTask {

        private LoadCategoriesTask() {
            super(mContext, "", false);
        }

        protected ApiResponse request(Object... params) {
            return new ThemeApi(mContext).getCategories(fid);
        }

        @Override
        protected void onSuccess(ApiResponse resp) {
            CategoryResult categoryResult = (CategoryResult) resp.getData();
            // Stores the category list and then builds the pop-up from it.
            categories = categoryResult.getCategories();

            initCategoryPopUp();
        }

    }
}
