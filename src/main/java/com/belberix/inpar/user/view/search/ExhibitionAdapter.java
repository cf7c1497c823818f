/*
 * A ListView adapter for exhibition entries. Each row shows the subject, the detail and the first
 * main image, and the image view is hidden when an entry has no main images. Rows are reused
 * through convertView, and the child views are looked up through ActivityUtil.get.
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

public class ExhibitionAdapter extends AdapterBase<Contents> {

    /**
     * The same list is handed to the base class. getView reads rows from it by position.
     */
    private List<Contents> list;
    private Context context;

    public ExhibitionAdapter(Context context, List<Contents> list) {
        super(context, list);
        this.list = list;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated only when there is no recycled view to reuse.
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(R.layout.item_exhibition, parent, false);
        TextView subject = ActivityUtil.get(convertView, R.id.subject);
        TextView detail = ActivityUtil.get(convertView, R.id.detail);
        ImageView iv_first = ActivityUtil.get(convertView, R.id.iv_first);
        Contents contents = list.get(position);
        subject.setText(contents.getSubject());
        detail.setText(contents.getDetail());
        // Only the first main image link is loaded. Rows with no main images hide the image view.
        if (contents.getMainImageLinks().size() == 0) {
            iv_first.setVisibility(View.GONE);
        } else {
            iv_first.setVisibility(View.VISIBLE);
            Glide.with(context).load(contents.getMainImageLinks().get(0)).into(iv_first);
        }
        return convertView;
    }

}
