/*
 * A ListView adapter for exhibition entries on a home list. Each row shows the subject, the detail
 * text in the location view, and the first main image. Rows are reused through convertView, and
 * the child views are looked up through ActivityUtil.get.
 */
package com.belberix.inpar.user.view.search;

import android.content.Context;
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

public class ExhibitionHomeAdapter extends AdapterBase<Contents> {

    /**
     * The same list is handed to the base class. getView reads rows from it by position.
     */
    private List<Contents> list;
    private Context context;

    public ExhibitionHomeAdapter(Context context, List<Contents> list) {
        super(context, list);
        this.list = list;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated only when there is no recycled view to reuse.
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(R.layout.item_exhibitionhome, parent, false);
        TextView subject = ActivityUtil.get(convertView, R.id.subject);
        TextView location = ActivityUtil.get(convertView, R.id.tv_location);
        TextView time = ActivityUtil.get(convertView, R.id.tv_time);
        ImageView iv_first = ActivityUtil.get(convertView, R.id.iv_first);
        Contents contents = list.get(position);
        subject.setText(contents.getSubject());
        // The location view shows the entry's detail text.
        location.setText(contents.getDetail());
        // Only the first main image is loaded. Rows without one hide the image view.
        if (contents.getMainImageLinks().size() != 0) {
            iv_first.setVisibility(View.VISIBLE);
            Glide.with(context).load(contents.getMainImageLinks().get(0)).into(iv_first);
        } else {
            iv_first.setVisibility(View.GONE);
        }
        return convertView;
    }

}
