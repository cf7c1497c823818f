/*
 * Binds TCComment items to rows showing the author, time, text, avatar, an up-vote icon and a
 * nested list of replies. Row actions are not handled here. Taps are passed to the
 * TCReplyDetailActivity given in the constructor, through openDelete, addCommentVote and
 * toUserHome. Each bind builds a new TCReplyCommentAdapter for that comment's replies and has
 * ActivityUtil size the nested list using the screen width.
 */
package com.belberix.inpar.user.view.search.tc;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.belberix.inpar.user.R;
import com.belberix.inpar.user.bean.tc.TCComment;
import com.belberix.inpar.user.bean.tc.TCReplyComment;
import com.belberix.inpar.user.util.ActivityUtil;
import com.belberix.inpar.user.view.AdapterBase;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class TCCommentsAdapter extends AdapterBase<TCComment> {

    private List<TCComment> list;
	private Context context;
    private int mScreenWidth;
    /**
     * The owning screen, which receives every tap from the rows.
     */
    private TCReplyDetailActivity activity;

    public TCCommentsAdapter(Context context, List<TCComment> list, int mScreenWidth, TCReplyDetailActivity activity) {
        super(context, list);
        this.list = list;
        this.context = context;
        this.mScreenWidth = mScreenWidth;
        this.activity = activity;
    }

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (null == convertView) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_tccomments, parent, false);
		}
		TextView username = ActivityUtil.get(convertView, R.id.username);
		TextView createtime = ActivityUtil.get(convertView, R.id.createtime);
		TextView comment = ActivityUtil.get(convertView, R.id.comment);
        ListView replycomment = ActivityUtil.get(convertView, R.id.replycomment);
        CircleImageView iv_head = ActivityUtil.get(convertView, R.id.iv_head);
        LinearLayout ly_replycomment = ActivityUtil.get(convertView, R.id.ly_replucomment);
        ImageView vote = ActivityUtil.get(convertView, R.id.vote);

        final TCComment comments = list.get(position);
		username.setText(comments.getUserName());
		createtime.setText(comments.getCreatedTime());
		comment.setText(comments.getContent());
        comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the comment passes its own id both as the comment id and as the id to
                // delete.
                open(comments.getId(), comments.getUserId(), comments.getContent(), comments.getId());
            }
        });
        // A null or empty avatar URL shows the bundled head drawable. Setting it every time keeps
        // a recycled row from showing a previous user's avatar.
        if(!TextUtils.isEmpty(comments.getUserAvatar())){
            Glide.with(context).load(comments.getUserAvatar()).into(iv_head);
        }else {
            iv_head.setImageResource(R.drawable.head);
        }
        // The icon shows the current up-vote state. A click passes only the row position, and the
        // activity decides what to change.
        if(!comments.isUpVote()){
            vote.setImageResource(R.drawable.unvote);
        } else {
            vote.setImageResource(R.drawable.vote);
        }
        vote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // position is captured at bind time, which is why the parameter is declared final.
                activity.addCommentVote(position);
            }
        });

        TCReplyCommentAdapter replyCommentAdapter = new TCReplyCommentAdapter(context, comments.getReplyList());
        replycomment.setAdapter(replyCommentAdapter);
        replycomment.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // A reply tap keeps the parent comment id but passes the reply's author, text and
                // id.
                TCReplyComment replyComment = comments.getReplyList().get(i);
                open(comments.getId(), replyComment.getUserId(), replyComment.getContent(), replyComment.getId());
            }
        });
        // Called after the adapter is set, so the nested list's rows exist when it is sized.
        ActivityUtil.setListViewHeightBasedOnChildren(replycomment, mScreenWidth);
        // getReplyList() must not be null here; an empty list hides the reply area.
        if(comments.getReplyList().size()>0) {
            ly_replycomment.setVisibility(View.VISIBLE);
        } else {
            ly_replycomment.setVisibility(View.GONE);
        }
        iv_head.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.toUserHome(comments.getUserId());
            }
        });
		return convertView;
	}

    private void open(String commentId, String userId, String comment, String deleteId) {
        activity.openDelete(commentId, userId, comment, deleteId);
    }
}
