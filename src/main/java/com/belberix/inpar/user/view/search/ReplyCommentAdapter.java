/*
 * Adapter that turns each ReplyComment into a row showing who replied, to whom, and the reply
 * text. getView reuses a passed-in row when there is one and otherwise inflates item_replycomment,
 * then fills the three text views from the item at the given position.
 */
package com.belberix.inpar.user.view.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belberix.inpar.user.R;
import com.belberix.inpar.user.bean.home.ReplyComment;
import com.belberix.inpar.user.util.ActivityUtil;
import com.belberix.inpar.user.view.AdapterBase;

import java.util.List;

/**
 * 回复留言
 */
public class ReplyCommentAdapter extends AdapterBase<ReplyComment> {
    private Context context;
    /**
     * The same list passed to the superclass; getView reads its rows from it.
     */
    private List<ReplyComment> list;

    public ReplyCommentAdapter(Context ctx, List<ReplyComment> data) {
        super(ctx, data);
        list = data;
        context = ctx;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is refilled below, so every field must be set on each call or it would
        // still show an earlier comment.
        if(convertView == null){
            convertView = LayoutInflater.from(context).inflate(R.layout.item_replycomment,parent,false);
        }
        TextView _user = ActivityUtil.get(convertView,R.id.user);//回复人
        TextView _touser = ActivityUtil.get(convertView,R.id.touser);//被回复人
        TextView _comment = ActivityUtil.get(convertView,R.id.comment);//留言内容

        // Position 0 gives the first reply in the list.
        ReplyComment comment = list.get(position);
        _user.setText(comment.getUserName());
        _touser.setText(comment.getToUserName());
        _comment.setText(comment.getComments());
        return convertView;
    }


}
