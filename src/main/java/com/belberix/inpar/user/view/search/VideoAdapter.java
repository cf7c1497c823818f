/*
 * Draws Contents rows for a video list. Each row has an embedded player, a subject, a user name, a
 * creation time and an avatar, read from the item at the row's position in the same list passed to
 * the base adapter. The player is set up only for items that have a video link, with the first
 * image as its thumbnail.
 */
package com.belberix.inpar.user.view.search;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.belberix.inpar.user.R;
import com.belberix.inpar.user.bean.home.Contents;
import com.belberix.inpar.user.util.ActivityUtil;
import com.belberix.inpar.user.view.AdapterBase;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayerStandard;

import java.util.List;

//视频适配器
public class VideoAdapter extends AdapterBase<Contents> {
    /**
     * Same reference as the list given to the superclass, which getView reads by position.
     */
    private List<Contents> list;
    private Context context;

    public VideoAdapter(Context context, List<Contents> objects) {
        super(context, objects);
        list = objects;
        this.context = context;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_video, parent, false);
        }
        // The player and the other views are looked up inside convertView, which may be a reused
        // row.
        JCVideoPlayerStandard jcVideoPlayerStandard = ActivityUtil.get(convertView, R.id.player_list_video);//视频
        TextView subject = ActivityUtil.get(convertView, R.id.subject);//视频说明
        ImageView iv_head = ActivityUtil.get(convertView, R.id.iv_head);//头像
        TextView username = ActivityUtil.get(convertView, R.id.username);//名字
        TextView createtime = ActivityUtil.get(convertView, R.id.createtime);//发布时间

        Contents con = list.get(position);
        // Released before binding because a reused row may still hold the previous item's video.
        if (jcVideoPlayerStandard != null) {
            jcVideoPlayerStandard.release();
        }
        if(!TextUtils.isEmpty(con.getVideoLink())){
            // Sets up the player in list-screen layout with an empty title.
            jcVideoPlayerStandard.setUp(con.getVideoLink(), JCVideoPlayerStandard.SCREEN_LAYOUT_LIST, "");
            // The thumbnail is the first image, or black when there is none.
            if(list.get(position).getImageLinks().size() > 0)
                Glide.with(context).load(con.getImageLinks().get(0)).into(jcVideoPlayerStandard.thumbImageView);
            else
                jcVideoPlayerStandard.thumbImageView.setImageResource(R.color.black);
        }
        // The text fields are set on every bind, so a reused row shows this item's subject, name
        // and time.
        subject.setText(con.getSubject());
        username.setText(con.getUserName());
        createtime.setText(con.getCreatedTime());

        // An empty avatar link falls back to the default head drawable.
        if (!TextUtils.isEmpty(con.getUserAvatar())) {
            Glide.with(context).load(con.getUserAvatar()).into(iv_head);
        } else {
            iv_head.setImageResource(R.drawable.head);
        }
        return convertView;
    }
}
