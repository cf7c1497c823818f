/*
 * Fills grid cells with a subject, the first main image or a placeholder, and a sound icon shown
 * only for items with an audio link. It keeps its own references to the list and context given to
 * the AdapterBase constructor and reuses convertView when one is passed in.
 */
package com.belberix.inpar.user.view.search;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.belberix.inpar.user.R;
import com.belberix.inpar.user.bean.home.Contents;
import com.belberix.inpar.user.util.ActivityUtil;
import com.belberix.inpar.user.view.AdapterBase;

import java.util.List;

public class CosHomeAdapter extends AdapterBase<Contents> {
    private List<Contents> list;
    private Context context;

    public CosHomeAdapter(Context context, List<Contents> list) {
        super(context, list);
        this.list = list;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A cell is inflated only when no recycled view is supplied; ActivityUtil.get then finds
        // the child views in either case.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_gridview,parent,false);
        }
        TextView subject = ActivityUtil.get(convertView, R.id.subject);
        ImageView iv_first = ActivityUtil.get(convertView, R.id.iv_first);
        ImageView iv_sound = ActivityUtil.get(convertView, R.id.iv_sound);
        Contents contents = list.get(position);
        subject.setText(contents.getSubject());
        // Only the first main image is loaded. An empty list shows the bundled img drawable, so a
        // recycled cell does not keep an old picture.
        if(contents.getMainImageLinks().size()>0) {
            Glide.with(context).load(contents.getMainImageLinks().get(0)).into(iv_first);
        } else {
            iv_first.setImageResource(R.drawable.img);
        }
        // Visibility is set both ways because cells are reused between items.
        if(TextUtils.isEmpty(contents.getAudioLink())) {
            iv_sound.setVisibility(View.GONE);

        } else {
            iv_sound.setVisibility(View.VISIBLE);
        }

        return convertView;
    }
}
