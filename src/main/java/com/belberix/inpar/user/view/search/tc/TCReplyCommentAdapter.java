/*
 * Binds each TCReplyComment to a row that shows the commenter's name, the name of the user being
 * answered, and the comment text.
 */
package com.belberix.inpar.user.view.search.tc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belberix.inpar.user.R;
import com.belberix.inpar.user.bean.tc.TCReplyComment;
import com.belberix.inpar.user.util.ActivityUtil;
import com.belberix.inpar.user.view.AdapterBase;

import java.util.List;

public class TCReplyCommentAdapter extends AdapterBase<TCReplyComment> {
    private Context context;
    private List<TCReplyComment> list;

    public TCReplyCommentAdapter(Context context, List<TCReplyComment> list) {
        super(context, list);
        this.list = list;
        this.context = context;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Rows are reused, so all three text fields are overwritten on every call and no text
        // carries over from an earlier comment.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_replycomment, parent, false);
        }
        TextView user = ActivityUtil.get(convertView, R.id.user);
        TextView touser = ActivityUtil.get(convertView, R.id.touser);
        TextView comment = ActivityUtil.get(convertView, R.id.comment);
        TCReplyComment reply = list.get(position);
        user.setText(reply.getUserName());
        touser.setText(reply.getToUserName());
        comment.setText(reply.getContent());
       return convertView;
    }
}
