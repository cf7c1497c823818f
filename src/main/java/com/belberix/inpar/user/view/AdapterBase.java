package com.belberix.inpar.user.view;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * List adapter over a list the owner keeps and changes in place; the owner calls
 * notifyDataSetChanged afterwards. Subclasses only supply getView.
 */
public abstract class AdapterBase<T> extends BaseAdapter {
    private Context context;
    private List<T> list;

    public AdapterBase(Context context, List<T> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
