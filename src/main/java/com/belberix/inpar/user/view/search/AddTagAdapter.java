/*
 * Shows each string of the shared list as the text of an item_add_tag row. The count, item and id
 * come from AdapterBase.
 */
package com.belberix.inpar.user.view.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belberix.inpar.user.R;
import com.belberix.inpar.user.util.ActivityUtil;
import com.belberix.inpar.user.view.AdapterBase;

import java.util.List;

/**
 * Preset tags, one per row.
 */
public class AddTagAdapter extends AdapterBase<String> {
    /**
     * Kept here as well as in the base class, because the base fields are private.
     */
    private List<String> list;
    private Context context;

    public AddTagAdapter(Context context, List<String> list) {
        super(context, list);
        this.list = list;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a null convertView is inflated; a recycled row just gets new text.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_add_tag, parent, false);
        }
        TextView name = ActivityUtil.get(convertView, R.id.tv_name);
        name.setText(list.get(position));
        return convertView;
    }
}
