/*
 * Turns each Contents item into a feed row: author, time, subject, detail, avatar, follow icon, an
 * image block sized from itemWidth, an audio marker, and two horizontal lists for tags and
 * follower avatars. getView reuses convertView when one is given, so each bind resets visibility,
 * images and listeners rather than keeping a previous row's state. Taps on the follow icon, the
 * more button and the avatar pass only the row position to the owning screen. The adapter never
 * changes a Contents item itself, so the follow icon changes only when the row is bound again.
 */
package com.belberix.inpar.user.view.home;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.belberix.inpar.user.R;
import com.belberix.inpar.user.bean.home.Contents;
import com.belberix.inpar.user.util.ActivityUtil;
import com.belberix.inpar.user.view.AdapterBase;
import com.belberix.inpar.user.view.personal.PersonalInfoActivity;
import com.belberix.inpar.user.view.personal.PublishListActivity;
import com.belberix.inpar.user.view.search.HotFragment;
import com.belberix.inpar.user.view.search.SearchResultFragment;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

/**
 * List adapter for content rows. Each constructor sets the list, the context, itemWidth, and exactly
 * one owner field, leaving the other five null. Every click handler calls whichever owner is
 * non-null, so a new owner type needs its own field, its own constructor and a line in each
 * handler.
 */
public class ContentsAdapter extends AdapterBase<Contents> {
    /**
     * Used for inflating rows, Glide loads and dp-to-pixel conversion.
     */
    private Context context;
    /**
     * Available row width in pixels; only the image sizes are derived from it.
     */
    private int itemWidth;
    /**
     * The same list reference given to super; getView indexes it directly, so changes the owner
     * makes to that list show on the next bind.
     */
    private List<Contents> list;
    /**
     * Owner when the adapter is built from PublishListActivity; it receives follow and more taps.
     */
    private PublishListActivity activity;

    public ContentsAdapter(Context context, List<Contents> list, int itemWidth, PublishListActivity publishlistactivity) {
        super(context, list);
        this.list = list;
        this.context = context;
        activity = publishlistactivity;
        this.itemWidth = itemWidth;

    }
    private PersonalInfoActivity pi;

    public ContentsAdapter(Context context, List<Contents> list, int itemWidth, PersonalInfoActivity personalInfoActivity) {
        super(context, list);
        this.list = list;
        this.context =context;
        pi = personalInfoActivity;
        this.itemWidth = itemWidth;
    }
    private SearchResultFragment pr;

    public ContentsAdapter(Context context, List<Contents> list, int itemWidth, SearchResultFragment searchResultFragment) {
        super(context, list);
        this.list = list;
        this.context =context;
        pr = searchResultFragment;
        this.itemWidth = itemWidth;
    }
    private RecommendFragment rf;

    public ContentsAdapter(Context context, List<Contents> list, int itemWidth, RecommendFragment recommendFragment) {
        super(context, list);
        this.list = list;
        this.context =context;
        rf = recommendFragment;
        this.itemWidth = itemWidth;
    }
    private FollowFragment ff;

    public ContentsAdapter(Context context, List<Contents> list, int itemWidth, FollowFragment followFragment) {
        super(context, list);
        this.list = list;
        this.context =context;
        ff = followFragment;
        this.itemWidth = itemWidth;
    }
    private HotFragment hf;

    public ContentsAdapter(Context context, List<Contents> list, int itemWidth, HotFragment hotFragment) {
        super(context, list);
        this.list = list;
        this.context =context;
        hf = hotFragment;
        this.itemWidth = itemWidth;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Only a missing convertView is inflated; a recycled one still carries another row's
        // content until the code below overwrites it.
        if(convertView==null) {
            // Passing parent with false gives the row layout params from the parent without
            // attaching it, which an adapter view requires.
            convertView = LayoutInflater.from(context)
                    .inflate(R.layout.item_contents, parent, false);

        }

        TextView username = ActivityUtil.get(convertView, R.id.username);
        TextView createtime = ActivityUtil.get(convertView, R.id.createtime);
        TextView subject = ActivityUtil.get(convertView,R.id.subject);
        TextView detail = ActivityUtil.get(convertView, R.id.detail);
        CircleImageView iv_head =ActivityUtil.get(convertView, R.id.iv_head);
        ImageView iv_first = ActivityUtil.get(convertView,R.id.iv_first);
        ImageView iv_second = ActivityUtil.get(convertView,R.id.iv_second);
        ImageView iv_third = ActivityUtil.get(convertView,R.id.iv_third);
        ImageView iv_fourth = ActivityUtil.get(convertView,R.id.iv_fourth);
        ImageView iv_like = ActivityUtil.get(convertView,R.id.iv_like);
        ImageView more = ActivityUtil.get(convertView,R.id.more);
        ImageView iv_sound = ActivityUtil.get(convertView,R.id.iv_sound);

        // contents and position are final, so the listeners created below capture the item and
        // index of this bind.
        final Contents contents = list.get(position);

        username.setText(contents.getUserName());
        createtime.setText(contents.getCreatedTime());
        subject.setText(contents.getSubject());
        detail.setText(contents.getDetail());

        // A null or empty avatar link shows the bundled head drawable, which also replaces any
        // avatar left on a recycled view.
        if(!TextUtils.isEmpty(contents.getUserAvatar()))
           Glide.with(context).load(contents.getUserAvatar()).into(iv_head);
         else iv_head.setImageResource(R.drawable.head);

        // The icon is set on both branches, so a recycled row never keeps the other follow state.
        if(contents.isFollowed()){
            iv_like.setImageResource(R.drawable.like_click);
        }else{
            iv_like.setImageResource(R.drawable.like_normal);
        }

        iv_like.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The choice is made at tap time from contents.isFollowed(), so it follows the
                // flag even if the icon has not been redrawn yet.
                if(contents.isFollowed()) {
                    if(rf!=null) rf.cancelFollow(position);
                    if(ff!=null) ff.cancelFollow(position);
                    if(hf!=null) hf.cancelFollow(position);
                    if(pr!=null) pr.cancelFollow(position);
                    if(pi!=null) pi.cancelFollow(position);
                    if(activity!=null) activity.cancelFollow(position);
                }else{
                    if(rf!=null) rf.addFollow(position);
                    if(ff!=null) ff.addFollow(position);
                    if(hf!=null) hf.addFollow(position);
                    if(pr!=null) pr.addFollow(position);
                    if(pi!=null) pi.addFollow(position);
                    if(activity!=null) activity.addFollow(position);
                }
            }
        });

        // itemWidth is treated as the row width, minus two margins of Dp2Px(context, 12). Example with
        // itemWidth = 1000, 36 px for 12 and 18 px for 6: width = 928, first image 556 high, second 371
        // high, third and fourth each 455 wide by 278 high.
        int width = this.itemWidth - ActivityUtil.Dp2Px(context,12)*2;
        FrameLayout.LayoutParams layoutParamsfirst = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int)(width*0.6));
        // Top margins are 10 dp above the first and second images and 6 dp above the third and
        // fourth, so the pair sits closer to the image above it.
        layoutParamsfirst.topMargin = ActivityUtil.Dp2Px(context,10);
        LinearLayout.LayoutParams layoutParamssecond = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int)(width*0.4));
        layoutParamssecond.topMargin = ActivityUtil.Dp2Px(context,10);
        // Third and fourth each take half of what remains after a 6 dp gap, and the fourth's 6 dp
        // left margin fills that gap, so together they span width.
        LinearLayout.LayoutParams layoutParamsthird = new LinearLayout.LayoutParams((width-ActivityUtil.Dp2Px(context,6))/2,
                (int)(width*0.3));
        layoutParamsthird.topMargin = ActivityUtil.Dp2Px(context,6);
        LinearLayout.LayoutParams layoutParamsfourth = new LinearLayout.LayoutParams((width-ActivityUtil.Dp2Px(context,6))/2,
                (int)(width*0.3));
        layoutParamsfourth.topMargin = ActivityUtil.Dp2Px(context,6);
        layoutParamsfourth.leftMargin = ActivityUtil.Dp2Px(context,6);
        iv_first.setLayoutParams(layoutParamsfirst);
        iv_second.setLayoutParams(layoutParamssecond);
        iv_third.setLayoutParams(layoutParamsthird);
        iv_fourth.setLayoutParams(layoutParamsfourth);

        // The image count picks the layout. No images hides all four views, and one image uses the
        // tall first view. Two images sit side by side in third and fourth. Three or more show
        // second above third and fourth, and links past the third are not loaded.
        // getMainImageLinks() must not return null here.
        if(contents.getMainImageLinks().size() == 0){
            iv_first.setVisibility(View.GONE);
            iv_second.setVisibility(View.GONE);
            iv_third.setVisibility(View.GONE);
            iv_fourth.setVisibility(View.GONE);
        }
        else if(contents.getMainImageLinks().size() == 1) {
            iv_first.setVisibility(View.VISIBLE);
            iv_second.setVisibility(View.GONE);
            iv_third.setVisibility(View.GONE);
            iv_fourth.setVisibility(View.GONE);
            Glide.with(context).load(contents.getMainImageLinks().get(0)).into(iv_first);
        }
        else if(contents.getMainImageLinks().size() == 2){
            iv_first.setVisibility(View.GONE);
            iv_second.setVisibility(View.GONE);
            iv_third.setVisibility(View.VISIBLE);
            iv_fourth.setVisibility(View.VISIBLE);
            Glide.with(context).load(contents.getMainImageLinks().get(0)).into(iv_third);
            Glide.with(context).load(contents.getMainImageLinks().get(1)).into(iv_fourth);
        }
        else{
            iv_first.setVisibility(View.GONE);
            iv_second.setVisibility(View.VISIBLE);
            iv_third.setVisibility(View.VISIBLE);
            iv_fourth.setVisibility(View.VISIBLE);
            Glide.with(context).load(contents.getMainImageLinks().get(0)).into(iv_second);
            Glide.with(context).load(contents.getMainImageLinks().get(1)).into(iv_third);
            Glide.with(context).load(contents.getMainImageLinks().get(2)).into(iv_fourth);
        }

        // The sound icon only marks that an audio link exists; no listener is attached to it here.
        if(TextUtils.isEmpty(contents.getAudioLink())){
            iv_sound.setVisibility(View.GONE);
        }else{
            iv_sound.setVisibility(View.VISIBLE);
        }

        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(rf!=null) rf.more(position);
                if(ff!=null) ff.more(position);
                if(hf!=null) hf.more(position);
                if(pr!=null) pr.more(position);
                if(pi!=null) pi.more(position);
                if(activity!=null) activity.more(position);
            }
        });

        // Avatar taps reach only rf, ff, hf and pr; with pi or activity as the owner the tap does
        // nothing.
        iv_head.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(rf!=null) rf.getUserDetail(position);
                if(ff!=null) ff.getUserDetail(position);
                if(hf!=null) hf.getUserDetail(position);
                if(pr!=null) pr.getUserDetail(position);
            }
        });
        // A new layout manager and TagsAdapter are created on every bind, replacing whatever a
        // recycled row held, so the tag list always matches this item.
        RecyclerView tagRecycleView = ActivityUtil.get(convertView,R.id.tag_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        tagRecycleView.setLayoutManager(layoutManager);
        TagsAdapter tagsAdapter = new TagsAdapter(contents.getTags());
        tagRecycleView.setAdapter(tagsAdapter);

        RecyclerView headRecycleView = ActivityUtil.get(convertView,R.id.head_list);
        LinearLayoutManager layoutManagerhead = new LinearLayoutManager(context);
        layoutManagerhead.setOrientation(LinearLayoutManager.HORIZONTAL);
        headRecycleView.setLayoutManager(layoutManagerhead);
        // Follower avatars get the same per-bind rebuild as the tags.
        HeadsAdapter headsAdapter = new HeadsAdapter(contents.getFollowerAvatars());
        headRecycleView.setAdapter(headsAdapter);

        return convertView;
    }
}
