/*
 * A ListView adapter for daily entries. Each row shows the subject, the detail, the first main
 * image and a sound icon. getView reuses convertView when it can, looks up the child views through
 * ActivityUtil.get and sizes the image from the row width.
 */
package com.belberix.inpar.user.view.search;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.belberix.inpar.user.R;
import com.belberix.inpar.user.bean.home.Contents;
import com.belberix.inpar.user.util.ActivityUtil;
import com.belberix.inpar.user.view.AdapterBase;

import java.util.List;

/**
 * List adapter for daily items. itemWidth is the row width in pixels, and the fragment passes the
 * screen width.
 */
public class DailyAdapter extends AdapterBase<Contents> {

    /**
     * The same list is handed to the base class. getView reads rows from it by position.
     */
    private List<Contents> list;
    private int itemWidth;
    private Context context;

    public DailyAdapter(Context context, List<Contents> list, int itemWidth) {
        super(context, list);
        this.list = list;
        this.context = context;
        this.itemWidth = itemWidth;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated only when there is no recycled view to reuse.
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(R.layout.item_daily, parent, false);
        TextView subject = ActivityUtil.get(convertView, R.id.subject);
        TextView detail = ActivityUtil.get(convertView, R.id.detail);
        ImageView iv_first = ActivityUtil.get(convertView, R.id.iv_first);
        ImageView iv_sound = ActivityUtil.get(convertView, R.id.iv_sound);
        Contents contents = list.get(position);
        subject.setText(contents.getSubject());
        detail.setText(contents.getDetail());
        // The image width is the row width minus 12 dp on each side, and the height is 60% of
        // that. For example, itemWidth 1080 with Dp2Px giving 36 px leaves 1008, and (int)(1008 *
        // 0.6) is 604 px.
        int width = itemWidth - ActivityUtil.Dp2Px(context, 12) * 2;
        FrameLayout.LayoutParams layoutParamsfirst = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) (width * 0.6));
        // Adds a 10 dp gap above the image.
        layoutParamsfirst.topMargin = ActivityUtil.Dp2Px(context, 10);
        iv_first.setLayoutParams(layoutParamsfirst);
        // Rows with no main image links hide the image view. Other rows load only the first link.
        if (contents.getMainImageLinks().size() == 0) {
            iv_first.setVisibility(View.GONE);
        } else {
            iv_first.setVisibility(View.VISIBLE);
            Glide.with(context).load(contents.getMainImageLinks().get(0)).into(iv_first);
        }
        // The sound icon shows only when the entry has an audio link.
        if (TextUtils.isEmpty(contents.getAudioLink())) {
            iv_sound.setVisibility(View.GONE);
        } else {
            iv_sound.setVisibility(View.VISIBLE);
        }

        return convertView;
    }
}
