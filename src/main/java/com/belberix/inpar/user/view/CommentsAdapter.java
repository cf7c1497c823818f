/*
 * Binds a list of comments to rows showing author name, time, text and avatar, plus an embedded
 * list of replies that gets its own ReplyCommentAdapter in each row. Each adapter reports to one
 * host, the DetailActivity or ProductInfoFragment passed to whichever constructor was used, and
 * every click is routed to that host. Tapping a comment or a reply passes the comment id, the
 * clicked author's user id, the clicked text and the id to delete to the host's openDelete.
 * Tapping the avatar calls the host's toUserHome with the comment author's id.
 */
package com.belberix.inpar.user.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.belberix.inpar.user.R;
import com.belberix.inpar.user.bean.home.Comment;
import com.belberix.inpar.user.bean.home.ReplyComment;
import com.belberix.inpar.user.util.ActivityUtil;
import com.belberix.inpar.user.view.search.ProductInfoFragment;
import com.belberix.inpar.user.view.search.ReplyCommentAdapter;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class CommentsAdapter extends AdapterBase<Comment> {
	private List<Comment> list;
	private Context context;
	private int mScreenWidth;
	/**
	 * Only one of activity and fragment is set, depending on the constructor, while the other
	 * stays null; open() and the avatar click check activity first.
	 */
	private DetailActivity activity;
	private ProductInfoFragment fragment;

	public CommentsAdapter(Context context, List<Comment> list,int mScreenWidth,DetailActivity activity) {
		super(context, list);
		this.list=list;
		this.context=context;
		this.mScreenWidth=mScreenWidth;
		this.activity = activity;
	}

	public CommentsAdapter(Context context, List<Comment> list,int mScreenWidth,ProductInfoFragment fragment) {
		super(context, list);
		this.list=list;
		this.context=context;
		this.mScreenWidth=mScreenWidth;
		this.fragment = fragment;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are recycled, so every view, text and listener below is rebound on each call, not
		// only when a row is inflated.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_comments, parent, false);
		}
		TextView username =ActivityUtil.get(convertView, R.id.username);
		TextView createtime =ActivityUtil.get(convertView, R.id.createtime);
		TextView comment =ActivityUtil.get(convertView, R.id.comment);
		ListView replycomment =ActivityUtil.get(convertView, R.id.replycomment);
		CircleImageView iv_head =ActivityUtil.get(convertView,R.id.iv_head);
		LinearLayout ly_replycomment =ActivityUtil.get(convertView,R.id.ly_replucomment);
		final Comment comments =list.get(position);
		username.setText(comments.getUserName());
		createtime.setText(comments.getCreatedTime());
		comment.setText(comments.getComments());
		comment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				open(comments.getId(),comments.getUserId(),comments.getComments(),comments.getId());
			}
		});
		if (!TextUtils.isEmpty(comments.getUserAvatar())){
			Glide.with(context).load(comments.getUserAvatar()).into(iv_head);
		}else {
			iv_head.setImageResource(R.drawable.head);
		}
		// A new reply adapter is built on every bind, because a recycled row may still hold
		// another comment's replies.
		ReplyCommentAdapter replyCommentAdapter = new ReplyCommentAdapter(context,comments.getReplyList());
		replycomment.setAdapter(replyCommentAdapter);
		replycomment.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Here position is the reply's index within this comment's reply list, which
				// shadows the outer row position.
				ReplyComment replyComment = comments.getReplyList().get(position);
				open(comments.getId(),replyComment.getUserId(),replyComment.getComments(),replyComment.getId());

			}
		});
		// Sizes the nested reply list from its children and the screen width, after its adapter
		// has been set.
		ActivityUtil.setListViewHeightBasedOnChildren(replycomment,mScreenWidth);
		// The reply container is hidden when there are no replies; getReplyList() must not be
		// null, since it is read without a check both here and above.
		if (comments.getReplyList().size()>0){
			ly_replycomment.setVisibility(View.VISIBLE);
		}else {
			ly_replycomment.setVisibility(View.GONE);
		}
		iv_head.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (activity != null){
					activity.toUserHome(comments.getUserId());
				}else if (fragment != null){
					fragment.toUserHome(comments.getUserId());
				}

			}
		});
		return convertView;
	}

	/**
	 * commentId and deleteId are passed separately. For a top-level comment both hold the comment
	 * id, while for a reply the first is the parent comment's id and the last is the reply's own
	 * id.
	 */
	private void open(String commentId,String userId,String comment,String deleteId){
		// Does nothing when neither host is set.
		if (activity != null){
			activity.openDelete(commentId,userId,comment,deleteId);
		}else if (fragment != null){
			fragment.openDelete(commentId,userId,comment,deleteId);
		}
	}
}
