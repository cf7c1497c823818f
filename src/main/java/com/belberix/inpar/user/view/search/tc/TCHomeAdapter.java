/*
 * List adapter for topics. Each TCInfo fills an item_tc row with its title, its content, its reply
 * count followed by the tcnum string, and an optional thumbnail from its first image URL loaded by
 * Glide. The count, item and id come from AdapterBase.
 */
package com.belberix.inpar.user.view.search.tc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.belberix.inpar.user.R;
import com.belberix.inpar.user.bean.tc.TCInfo;
import com.belberix.inpar.user.util.ActivityUtil;
import com.belberix.inpar.user.view.AdapterBase;

import java.util.List;

/**
 * Topic rows for the discover home: title, reply count and the first image as thumbnail.
 */
public class TCHomeAdapter extends AdapterBase<TCInfo> {

    /**
     * These hold the same references as the base fields, kept here because those fields are
     * private.
     */
    private List<TCInfo> list;
    private Context context;

    public TCHomeAdapter(Context context, List<TCInfo> list) {
        super(context, list);
        this.list = list;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_tc, parent, false);
        }
        TextView subject = ActivityUtil.get(convertView, R.id.subject);
        TextView detail = ActivityUtil.get(convertView, R.id.detail);
        TextView number = ActivityUtil.get(convertView, R.id.number);
        ImageView image = ActivityUtil.get(convertView, R.id.image);

        TCInfo info = list.get(position);
        subject.setText(info.getTitle());
        detail.setText(info.getContent());
        // The count and the string resource are joined with no separator; for example, a count of
        // 5 gives "5" directly followed by the tcnum text.
        number.setText(info.getReplyCount() + context.getString(R.string.tcnum));
        // Both branches set visibility so a reused row does not keep another row's thumbnail.
        if (info.getImgsList() != null && info.getImgsList().size() > 0) {
            image.setVisibility(View.VISIBLE);
            // Only the first URL is loaded; the rest of the image list is not used in this row.
            Glide.with(context).load(info.getImgsList().get(0)).into(image);
        } else {
            image.setVisibility(View.GONE);
        }
        return convertView;
    }
}
