/*
 * Binds each TCReplyInfo in the list it shares with TCDetailActivity to a reply row: author, time,
 * text, vote and reply counts, avatar, and vote icon. Tapping the vote area calls
 * TCDetailActivity.addUpvote with the row's data index, but only for rows not yet voted. After a
 * successful vote, addUpvote changes the shared item and calls notifyDataSetChanged, and the row
 * is then redrawn here.
 */
package com.belberix.inpar.user.view.search.tc;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.belberix.inpar.user.R;
import com.belberix.inpar.user.bean.tc.TCReplyInfo;
import com.belberix.inpar.user.util.ActivityUtil;
import com.belberix.inpar.user.view.AdapterBase;

import java.util.List;

public class TCReplyAdapter extends AdapterBase<TCReplyInfo> {
    private Context context;
    private List<TCReplyInfo> list;
    /**
     * Kept only to call addUpvote when the vote area is tapped.
     */
    private TCDetailActivity activity;

    public TCReplyAdapter(Context context, List<TCReplyInfo> list,TCDetailActivity activity) {
        super(context, list);
        this.list = list;
        this.context = context;
        this.activity=activity;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so every field below is set on each call. Otherwise a reused row
        // would keep the previous reply's text or avatar.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_tcreply, parent, false);
        }
        TextView name = ActivityUtil.get(convertView, R.id.username);
        TextView time = ActivityUtil.get(convertView, R.id.createtime);
        TextView detail = ActivityUtil.get(convertView, R.id.detail);
        TextView votenum = ActivityUtil.get(convertView, R.id.votenum);
        TextView replynum = ActivityUtil.get(convertView, R.id.commentnum);
        ImageView head = ActivityUtil.get(convertView, R.id.iv_head);
        ImageView iv_vote = ActivityUtil.get(convertView, R.id.iv_vote);
        LinearLayout l_vote=ActivityUtil.get(convertView,R.id.vote);
        final TCReplyInfo contents = list.get(position);
        name.setText(contents.getUserName());
        time.setText(contents.getCreatedTime());
        detail.setText(contents.getContent());
        votenum.setText(contents.getUpvoteCount()+"");
        replynum.setText(contents.getReplyCount()+"");
        if(!TextUtils.isEmpty(contents.getUserAvatar())){
            Glide.with(context).load(contents.getUserAvatar()).into(head);
        }else {
            // Resets to the default image so a recycled row does not keep another user's avatar.
            head.setImageResource(R.drawable.head);
        }
        // Both branches set the icon, so a recycled row always shows this reply's vote state.
        if(contents.isUpVote()){
            iv_vote.setImageResource(R.drawable.vote);
        }else {
            iv_vote.setImageResource(R.drawable.unvote);
        }
        // A new listener is set on each bind, so it captures this row's current position and
        // reply.
        l_vote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Already-voted rows do nothing. After addUpvote succeeds it sets isUpVote, so
                // further taps on that row are ignored.
                if(!contents.isUpVote()){
                    // position here has no header offset, so it matches the index into the
                    // activity's _contentsData.
                    activity.addUpvote(position);
                }
            }
        });
       return convertView;
    }
}
