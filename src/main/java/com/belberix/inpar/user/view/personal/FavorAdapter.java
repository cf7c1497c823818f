/*
 * Binds each favorite to a reused item_exhibition row showing its title, its subtitle and, when it
 * has images, the first image loaded with Glide. It reads from the list object passed in, which
 * FavorActivity changes in place before calling notifyDataSetChanged.
 */
package com.belberix.inpar.user.view.personal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.belberix.inpar.user.R;
import com.belberix.inpar.user.bean.home.FavorInfo;
import com.belberix.inpar.user.util.ActivityUtil;
import com.belberix.inpar.user.view.AdapterBase;

import java.util.List;

public class FavorAdapter extends AdapterBase<FavorInfo> {
    /**
     * This is the caller's list object, not a copy, so changes made by the activity appear on the
     * next getView.
     */
    private List<FavorInfo> list;
    private Context context;
    public FavorAdapter(Context context, List<FavorInfo> list) {
        super(context, list);
        this.list = list;
        this.context=context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row is inflated only when no recycled view is given; otherwise the old row is rebound
        // to the new item.
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(R.layout.item_exhibition, parent, false);
        TextView subject = ActivityUtil.get(convertView, R.id.subject);
        TextView detail = ActivityUtil.get(convertView, R.id.detail);
        ImageView iv_first=ActivityUtil.get(convertView, R.id.iv_first);

        FavorInfo contents = list.get(position);

        subject.setText(contents.getTitle());
        detail.setText(contents.getSubTitle());


        // Visibility is set in both branches because a recycled row may still carry the previous
        // item's GONE or VISIBLE state.
        if(contents.getImgsList().size()==0){
            iv_first.setVisibility(View.GONE);
        } else {
            iv_first.setVisibility(View.VISIBLE);
            Glide.with(context).load(contents.getImgsList().get(0)).into(iv_first);

        }

        return convertView;
    }
}
