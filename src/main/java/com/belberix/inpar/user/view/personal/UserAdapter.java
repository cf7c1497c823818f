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
import com.belberix.inpar.user.bean.user.FansUser;
import com.belberix.inpar.user.util.ActivityUtil;
import com.belberix.inpar.user.view.AdapterBase;

import java.util.List;

/**
 * User rows (avatar and name) for the fans and followed-users lists. Row taps are handled by the
 * activities.
 */
public class UserAdapter extends AdapterBase<FansUser> {
    private List<FansUser> list;
    private Context context;

    public UserAdapter(Context context, List<FansUser> list) {
        super(context, list);
        this.list = list;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_user, parent, false);
        }
        TextView name = ActivityUtil.get(convertView, R.id.tv_name);//名字
        ImageView iv_head = ActivityUtil.get(convertView, R.id.iv_head);//头像
        FansUser user = list.get(position);
        name.setText(user.getUserName());
        // A missing avatar shows the default head, so a recycled row never keeps another user's
        // picture.
        if (!TextUtils.isEmpty(user.getUserAvatar())) {
            Glide.with(context).load(user.getUserAvatar()).into(iv_head);
        } else {
            iv_head.setImageResource(R.drawable.head);
        }
        return convertView;
    }
}
