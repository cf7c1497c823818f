/*
 * Draws the user-search rows for SearchUserResultFragment: a name, an avatar with a default
 * drawable, and a follow label based on isUserFollowed. Tapping the label opens the login screen
 * when the user id is empty. Otherwise it asks the fragment to cancel or add a follow for that
 * position, and any change of state is left to the fragment.
 */
package com.belberix.inpar.user.view.search;

import android.content.Context;
import android.content.Intent;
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
import com.belberix.inpar.user.util.UserUtil;
import com.belberix.inpar.user.view.AdapterBase;
import com.belberix.inpar.user.view.login.LoginActivity;

import java.util.List;

//用户搜索适配器
public class UserSearchAdapter extends AdapterBase<FansUser> {
    /**
     * The same list passed to the superclass, so the fragment's changes to these FansUser objects
     * appear on the next getView.
     */
    private List<FansUser> list;
    private Context context;
    private SearchUserResultFragment fragment;

    public UserSearchAdapter(Context context, List<FansUser> objects, SearchUserResultFragment fragment) {
        super(context, objects);
        list = objects;
        this.context = context;
        this.fragment = fragment;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Rows are reused, so each view below is set in both branches and a recycled row never
        // keeps the previous user's avatar or label.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_usersearch, parent, false);
        }
        TextView name = ActivityUtil.get(convertView, R.id.tv_name);//名字
        ImageView iv_head = ActivityUtil.get(convertView, R.id.iv_head);//头像
        TextView userfavor = ActivityUtil.get(convertView, R.id.userfavor);//关注
        final FansUser user = list.get(position);
        name.setText(user.getUserName());
        if (!TextUtils.isEmpty(user.getUserAvatar())) {
            Glide.with(context).load(user.getUserAvatar()).into(iv_head);
        } else {
            iv_head.setImageResource(R.drawable.head);
        }
        if (user.isUserFollowed()) {
            userfavor.setText(context.getString(R.string.hasfavor));
        }else {
            userfavor.setText(context.getString(R.string.addfavor));
        }
        // A new listener is set on each bind, replacing the old one, so the tap acts on this row's
        // position and user.
        userfavor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if ("".equals(UserUtil.getUserId(context))) {
                    Intent intent = new Intent(fragment.getActivity(), LoginActivity.class);
                    fragment.startActivity(intent);
                } else {
                    //是已关注状态
                      if(user.isUserFollowed()){
                          fragment.cancelUserFollow(position);
                    //取消关注
                      }else{
                          fragment.addUserFollow(position);
                    //添加关注
                      }
                }
            }
        });
        return convertView;
    }
}
