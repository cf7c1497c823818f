/*
 * Binds TCInfo items to item_tc rows, showing the title, the content, the reply count and the
 * first image when there is one.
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

public class TCAdapter extends AdapterBase<TCInfo> {

    private List<TCInfo> list;
	private Context context;

    /**
     * Keeps its own reference to the list it is given, so each row shows what that list holds when
     * getView runs.
     */
    public TCAdapter(Context context, List<TCInfo> list) {
        super(context, list);
        this.list = list;
		this.context = context;
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflates a row only when no recycled view is passed in.
		if (null == convertView) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_tc, parent,
					false);
		}
		TextView subject = ActivityUtil.get(convertView, R.id.subject);
		TextView detail = ActivityUtil.get(convertView, R.id.detail);
		TextView number = ActivityUtil.get(convertView, R.id.number);
		ImageView image = ActivityUtil.get(convertView, R.id.image);

        TCInfo contents = list.get(position);
		subject.setText(contents.getTitle());
		detail.setText(contents.getContent());
		// The reply count is followed by the tcnum string resource.
		number.setText(contents.getReplyCount() + context.getString(R.string.tcnum));
		// The GONE branch matters because a recycled row may still show a picture from an earlier
		// item.
		if(contents.getImgsList()!=null&&contents.getImgsList().size()>0){
			image.setVisibility(View.VISIBLE);
			Glide.with(context).load(contents.getImgsList().get(0)).into(image);
		}else {
			image.setVisibility(View.GONE);
		}
		return convertView;
	}

}
