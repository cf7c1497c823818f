/*
 * Binds each MessageInfo in the list to a row inflated from item_message. Each row shows the
 * message text and the sender's avatar, or a bundled head image when no avatar URL is given; rows
 * handed back by the list are reused rather than re-inflated.
 */
package com.belberix.inpar.user.view.personal;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.belberix.inpar.user.R;
import com.belberix.inpar.user.bean.user.MessageInfo;
import com.belberix.inpar.user.util.ActivityUtil;
import com.belberix.inpar.user.view.AdapterBase;

import java.util.List;

public class MessageAdapter extends AdapterBase<MessageInfo> {
    /**
     * 展示列表
     */
    private List<MessageInfo> list;
    /**
     * 上下文
     */
    private Context context;


    public MessageAdapter(Context context, List<MessageInfo> list) {
        super(context, list);
        // getView reads rows from this reference, so every position the list asks for must be a
        // valid index into it.
        this.list = list;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflate only when the list has no recycled row to hand back; attachToRoot is false
        // because the list attaches the row itself.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_message, parent, false);
        }
        TextView tv_name = ActivityUtil.get(convertView, R
                .id.tv_name);
        ImageView iv_head = ActivityUtil.get(convertView, R.id
                .iv_head);
        MessageInfo message = list.get(position);
        tv_name.setText(message.getMessage());
        // A null or empty avatar URL falls back to the head drawable; setting it here also
        // replaces whatever image a reused row last showed.
        if (!TextUtils.isEmpty(message.getFromUserAvatar())) {
            Glide.with(context).load(message.getFromUserAvatar()).into(iv_head);
        } else {
            iv_head.setImageResource(R.drawable.head);
        }
        return convertView;
    }
}
