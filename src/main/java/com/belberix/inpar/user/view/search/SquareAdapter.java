/*
 * Binds Contents items into item_square rows. Each row shows a subject, a detail, the first main
 * image sized from the given width, a like icon that reflects the followed state, and a sound icon
 * shown only when there is an audio link. Like and share taps are passed back to SquareFragment by
 * position. The adapter changes no item itself, so the like icon only updates when the fragment
 * changes the item and refreshes the list.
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

public class SquareAdapter extends AdapterBase<Contents> {
	private Context context;
	/**
	 * The same list is handed to AdapterBase and is read here by position in getView.
	 */
	private List<Contents> list;
	private SquareFragment squareFragment;
	private int itemWidth;
	public SquareAdapter(Context context, List<Contents> list, int itemWidth, SquareFragment squareFragment) {
		super(context, list);
		this.list=list;
		this.context=context;
		this.squareFragment=squareFragment;
		// itemWidth is the full item width in pixels and sizes the main image.
		this.itemWidth=itemWidth;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Rows are reused, so every visibility, image and listener below is set on each call. This
		// keeps a recycled row from showing the previous item's state.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_square, parent, false);
		}

		TextView subject=ActivityUtil.get(convertView, R.id.subject);
		TextView detail=ActivityUtil.get(convertView, R.id.detail);
		ImageView iv_first=ActivityUtil.get(convertView, R.id.iv_first);
		ImageView iv_like=ActivityUtil.get(convertView, R.id.iv_like);
		ImageView iv_share=ActivityUtil.get(convertView, R.id.iv_share);
		ImageView iv_sound=ActivityUtil.get(convertView, R.id.iv_sound);
		
		final Contents contents=list.get(position);

		subject.setText(contents.getSubject());
		detail.setText(contents.getDetail());

		// Image width is itemWidth minus 12dp on each side and height is 60% of that. For example 1080
		// − 2×36 = 1008, giving a height of 604.
		int width=itemWidth-2*ActivityUtil.Dp2Px(context, 12);
		FrameLayout.LayoutParams layoutParamsfirst= new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,(int)(width*0.6));
		// The new LayoutParams replace the ones from the layout file, so the top margin of 10dp
		// has to be set again here.
		layoutParamsfirst.topMargin=ActivityUtil.Dp2Px(context, 10);
		iv_first.setLayoutParams(layoutParamsfirst);

		if(contents.getMainImageLinks().size()==0){//没有主图时隐藏imageView
			iv_first.setVisibility(View.GONE);
		}else{//有主图时显示第一张
			iv_first.setVisibility(View.VISIBLE);
			// Only the first of the main image links is loaded, even when there are several.
			Glide.with(context).load(contents.getMainImageLinks().get(0)).into(iv_first);
		}

		if(contents.isFollowed()){
			iv_like.setImageResource(R.drawable.like_click);
		}else{
			iv_like.setImageResource(R.drawable.like_normal);
		}
		iv_like.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// isFollowed is read at tap time, not bind time, so a change to the item after
				// binding still picks the right call.
				if(contents.isFollowed()){
					squareFragment.cancelFollow(position);
				}else{
					squareFragment.addFollow(position);
				}
			}
		});

		iv_share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				squareFragment.share(position);
			}
		});

		if(TextUtils.isEmpty(contents.getAudioLink())){
			iv_sound.setVisibility(View.GONE);
		}else{
			iv_sound.setVisibility(View.VISIBLE);
		}
		return convertView;
	}
}
