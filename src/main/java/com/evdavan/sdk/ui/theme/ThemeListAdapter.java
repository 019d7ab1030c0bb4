/*
 * Shows ThemeItem rows for theme lists, optionally preceded by a second list of extra items. The
 * adapter copies the main data, and setData replaces that copy wholesale. Extra items are held by
 * reference and shown only while showExtra is true; positions cover the extras first and then the
 * main items. Each row shows status icons, the author, a relative publish time, view and comment
 * counts, and a title colored by its highlight flag, with views found by resource name at run
 * time.
 */
package com.evdavan.sdk.ui.theme;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdavan.sdk.api.ImageCacheManager;
import com.evdavan.sdk.bean.ThemeItem;
import com.evdavan.sdk.common.CommonHelper;
import com.evdavan.sdk.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ThemeListAdapter<T extends ThemeItem> extends BaseAdapter {

    private List<T> items = new ArrayList<T>();
    /**
     * Held by reference, unlike items; null means there are no extras.
     */
    private List<T> extraItems;

    private boolean showExtra = false;

    private Context context;

    public ThemeListAdapter(Context context, List<T> data) {
        this.context = context;
        // The data is copied, so later changes to the caller's list show only after setData.
        items.addAll(data);
    }

    public ThemeListAdapter(Context context, List<T> data, List<T> extraData, boolean showExtra) {
        this.context = context;
        this.showExtra = showExtra;
        extraItems = extraData;
        items.addAll(data);
    }

    public void setData(List<T> data) {
        items.clear();
        items.addAll(data);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Extras count only when they exist and showExtra is on; for example, 2 extras and 5 items
        // give 7 rows.
        return (extraItems != null && showExtra) ? extraItems.size() + items.size() : items.size();
    }

    @Override
    public Object getItem(int position) {
        return getThemeItem(position);
    }

    public ThemeItem getThemeItem(int position) {
        if (extraItems != null && showExtra) {
            // With 2 extras, position 1 is extraItems.get(1) and position 3 maps to items.get(3 -
            // 2), which is items.get(1).
            return position < extraItems.size() ? extraItems.get(position) : items.get(position
                    - extraItems.size());
        }
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        // Views are looked up only when a row is first inflated; recycled rows reuse the
        // ViewHolder stored as the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(getResId("lib_theme_list_item", "layout"), null);
            holder = new ViewHolder();
            holder.topedIcon = (ImageView) convertView.findViewById(getResId("topedIcon", "id"));
            holder.essenceIcon = (ImageView) convertView.findViewById(getResId("essenceIcon", "id"));
            holder.hotedIcon = (ImageView) convertView.findViewById(getResId("hotedIcon", "id"));
            holder.closedIcon = (ImageView) convertView.findViewById(getResId("closedIcon", "id"));
            holder.title = (TextView) convertView.findViewById(getResId("lib_theme_title", "id"));
            holder.avatar = (ImageView) convertView.findViewById(getResId("lib_avatarImageView", "id"));
            holder.publishName = (TextView) convertView.findViewById(getResId("lib_publishname", "id"));
            holder.publishTime = (TextView) convertView.findViewById(getResId("lib_publish_time", "id"));
            holder.sawNum = (TextView) convertView.findViewById(getResId("lib_saw_num", "id"));
            holder.commentNum = (TextView) convertView.findViewById(getResId("lib_comment_num", "id"));

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final ThemeItem item = getThemeItem(position);
        if (item.isTop()) {
            holder.topedIcon.setVisibility(View.VISIBLE);
        } else {
            holder.topedIcon.setVisibility(View.GONE);
        }

        if (item.isHot()) {
            holder.hotedIcon.setVisibility(View.VISIBLE);
        } else {
            holder.hotedIcon.setVisibility(View.GONE);
        }

        if (item.isEssence()) {
            holder.essenceIcon.setVisibility(View.VISIBLE);
        } else {
            holder.essenceIcon.setVisibility(View.GONE);
        }

        if (item.isClosed()) {
            holder.closedIcon.setVisibility(View.VISIBLE);
        } else {
            holder.closedIcon.setVisibility(View.GONE);
        }

        // The item is also stored under the lib_tag_key id, so code holding the row view can get
        // its item back with that key while the unkeyed tag keeps the ViewHolder.
        convertView.setTag(CommonHelper.getResourceId(context, "lib_tag_key", "id"), item);
        holder.sawNum.setText(item.getSawNum() + "");
        holder.commentNum.setText(item.getCommentNum() + "");

        // With an empty or null avatar URL, the avatar view is hidden instead of showing a stale
        // image from a recycled row.
        if (!StringUtils.isNullOrEmpty(item.getAvatarUrl())) {
            holder.avatar.setVisibility(View.VISIBLE);
            ImageCacheManager.getInstance(context).showHeadImage(holder.avatar, item.getAvatarUrl());
        } else {
            holder.avatar.setVisibility(View.GONE);
        }

        holder.publishName.setText(item.getPublishName());
        holder.publishTime.setText(formatDate(item.getPublishTime()));
        holder.title.setText(item.getTitle());

        // Only a highlight value of exactly 1 gets the highlight color; any other value gets the
        // normal color.
        if (item.getHighlight() == 1) {
            holder.title.setTextColor(getColorValue("lib_title_highlight", "color"));
        } else {
            holder.title.setTextColor(getColorValue("lib_title_not_highlight", "color"));
        }

        return convertView;
    }

    /**
     * getIdentifier returns 0 when no resource of that name and type exists in the app package.
     */
    private int getResId(String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    private int getColorValue(String name, String type) {
        return context.getResources().getColor(context.getResources().getIdentifier(name, type, context.getPackageName()));
    }

    private static String formatDate(long timeInMillis) {
        // Example: a delta of 90 minutes falls in the hour branch, and toHours truncates it to 1;
        // 45 days falls through to the yyyy-MM-dd date. A future time gives a negative delta,
        // which is under one minute and so gets the first label.
        long delta = System.currentTimeMillis() - timeInMillis;

        if (delta < TimeUnit.MINUTES.toMillis(1)) {
            return "刚刚";
        } else if (delta < TimeUnit.HOURS.toMillis(1)) {
            return TimeUnit.MILLISECONDS.toMinutes(delta) + "分钟前";
        } else if (delta < TimeUnit.DAYS.toMillis(1)) {
            return TimeUnit.MILLISECONDS.toHours(delta) + "小时前";
        } else if (delta < TimeUnit.DAYS.toMillis(30)) {
            return TimeUnit.MILLISECONDS.toDays(delta) + "天前";
        }

        // Uses the device's default locale and time zone.
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(timeInMillis));
    }

    /**
     * Does not call notifyDataSetChanged, so the row count changes only when the list next asks
     * the adapter.
     */
    public void setShowExtra(boolean showExtra) {
        this.showExtra = showExtra;
    }

    public boolean isShowExtra() {
        return showExtra;
    }

    static class ViewHolder {
        private ImageView topedIcon;
        private ImageView essenceIcon;
        private ImageView hotedIcon;
        private ImageView closedIcon;
        private TextView title;
        private ImageView avatar;
        private TextView publishName;
        private TextView publishTime;
        private TextView sawNum;
        private TextView commentNum;
    }
}
