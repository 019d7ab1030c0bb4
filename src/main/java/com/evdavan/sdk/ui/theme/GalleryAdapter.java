/*
 * Turns a list of GalleryItem into rows that each show an image and a delete button, decoding each
 * type-0 item's file path into a bitmap at most once. Rows are recycled through a ViewHolder
 * stored as the view tag. Delete taps are passed on by row position to the registered
 * OnDeleteListener.
 */
package com.evdavan.sdk.ui.theme;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.bean.GalleryItem;
import com.evdavan.sdk.common.CommonHelper;
import com.evdavan.sdk.util.BitmapUtils;
import com.evdavan.sdk.util.ViewInjector;

import java.util.ArrayList;
import java.util.HashMap;

public class GalleryAdapter extends BaseAdapter {
    private ArrayList<GalleryItem> items;
    private Context context;
    /**
     * Bitmaps keyed by file path. Nothing in this class removes entries, so each path is decoded
     * once for the adapter's lifetime.
     */
    private HashMap<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();

    private OnDeleteListener listener;

    /**
     * Shared by every getView call and reassigned on each, so it only refers to the row currently
     * being bound.
     */
    private ViewHolder holder;

    public GalleryAdapter(Context context, ArrayList<GalleryItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the item id.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new row inflates the layout and injects its views into a fresh ViewHolder kept as the
        // tag. A recycled row reads that tag back instead.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(CommonHelper.getResourceId(context,
                    "lib_item_gallery", "layout"), null);
            holder = new ViewHolder();
            ViewInjector.inject(holder, convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The label is set on every call, before the null checks, so rows that return early still
        // get it.
        holder.deleteButton.setText(CommonHelper.getString(context, "lib_delete"));
        if (items == null) {
            return convertView;
        }
        GalleryItem item = items.get(position);
        if (item == null) {
            return convertView;
        }
        // Only type 0 gets a delete handler and an image. Other types return the row as inflated
        // or recycled.
        switch (item.getType()) {
            case 0:
                // The listener captures this call's position and is replaced each time the row is
                // bound again.
                holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onDelete(position);
                        }
                    }
                });
                String path = items.get(position).getPath();
                if (!bitmapCache.containsKey(path)) {
                    // Decoded from the path with a requested size of 150 by 150, then stored under
                    // that path so later binds reuse it.
                    Bitmap bitmap = BitmapUtils.decodeSampledBitmap(path, 150, 150);
                    holder.image.setImageBitmap(bitmap);
                    bitmapCache.put(path, bitmap);
                } else {
                    holder.image.setImageBitmap(bitmapCache.get(path));
                }
                break;

            default:
                break;
        }
        return convertView;
    }

    public void setOnDeleteListener(OnDeleteListener listener) {
        this.listener = listener;
    }

    public static interface OnDeleteListener {
        public void onDelete(int position);
    }

    private class ViewHolder {
        @ViewMapping(str_ID = "lib_image", type = "id")
        private ImageView image;

        @ViewMapping(str_ID = "lib_delete", type = "id")
        private TextView deleteButton;
    }
}
