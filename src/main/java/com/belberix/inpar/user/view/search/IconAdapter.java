/*
 * Grid adapter that turns each IconInfo into a tile made of a drawable resource and a label. The
 * count, item and id come from AdapterBase, and the position it reports is the list index.
 */
package com.belberix.inpar.user.view.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belberix.inpar.user.R;
import com.belberix.inpar.user.bean.home.IconInfo;
import com.belberix.inpar.user.util.ActivityUtil;
import com.belberix.inpar.user.view.AdapterBase;

import java.util.List;

/**
 * Category tiles of the discover grid: an icon above its label. The list order is the order
 * SearchFragment's click handler switches on.
 */
public class IconAdapter extends AdapterBase<IconInfo> {
    private List<IconInfo> list;
    private Context context;

    public IconAdapter(Context context, List<IconInfo> list) {
        super(context, list);
        this.list = list;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are reused, and both views are set on every call, so a recycled tile never shows
        // stale values.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_icon, parent, false);
        }
        ImageView icon = ActivityUtil.get(convertView, R.id.iv_icon);
        TextView name = ActivityUtil.get(convertView, R.id.tv_name);
        IconInfo info = list.get(position);
        // getIcon supplies a resource id, so the icon is set at once, with no image loading.
        icon.setImageResource(info.getIcon());
        name.setText(info.getName());
        return convertView;
    }
}
