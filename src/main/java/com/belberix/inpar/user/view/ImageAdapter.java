/*
 * Shows each image URL in the shared list as a row, loading the picture into it with Glide.
 * AdapterBase supplies the count, item and id, so this class only builds the row view.
 */
package com.belberix.inpar.user.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.belberix.inpar.user.R;
import com.belberix.inpar.user.util.ActivityUtil;

import java.util.List;

/**
 * One full-width image per row; the item of a row is its image URL.
 */
public class ImageAdapter extends AdapterBase<String> {
    /**
     * These hold the same list and context passed to the base class, which keeps its own fields
     * private.
     */
    private List<String> list;
    private Context context;

    public ImageAdapter(Context context, List<String> list) {
        super(context, list);
        this.list = list;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_image, parent, false);
        }
        ImageView image = ActivityUtil.get(convertView, R.id.image);
        Glide.with(context).load(list.get(position)).into(image);
        return convertView;
    }
}
