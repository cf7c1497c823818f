/*
 * Fills a grid of square image cells from a list of image sources, where an entry equal to "add"
 * stands for a cell that shows an add button instead of a picture. Image cells are loaded with
 * Glide and show a delete button that reports the cell's position back to the host, while the add
 * cell calls the host's add(). The host is one of four screen types, chosen by the constructor
 * overload, and is kept in the matching field while the other three stay null. Both click handlers
 * test the hosts in the same fixed order and fall through to the join-TC host when none of the
 * other three is set.
 */
package com.belberix.inpar.user.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.belberix.inpar.user.R;
import com.belberix.inpar.user.util.ActivityUtil;
import com.belberix.inpar.user.view.search.JoinActivity;
import com.belberix.inpar.user.view.search.tc.JoinTCActivity;

import java.util.List;

public class ImgGVAdapter extends AdapterBase<String> {
    private List<String> list;
    private Context context;
    private PublishActivity publishactivity;
    private PublishTCActivity publishtcactivity;
    private JoinActivity joinactivity;
    private JoinTCActivity jointcactivity;
    /**
     * Side length in pixels of each square cell, used as both width and height of the cell's
     * layout params.
     */
    private int itemWidth;

    public ImgGVAdapter(Context context, List<String> list, int itemWidth, PublishActivity activity) {
        super(context, list);
        this.list=list;
        this.context=context;
        this.publishactivity=activity;
        this.itemWidth=itemWidth;
    }

    public ImgGVAdapter(Context context, List<String> list, int itemWidth, JoinTCActivity activity) {
        super(context, list);
        this.list=list;
        this.context=context;
        this.jointcactivity=activity;
        this.itemWidth=itemWidth;
    }

    public ImgGVAdapter(Context context, List<String> list, int itemWidth, PublishTCActivity activity) {
        super(context, list);
        this.list=list;
        this.context=context;
        this.publishtcactivity=activity;
        this.itemWidth=itemWidth;
    }

    public ImgGVAdapter(Context context, List<String> list, int itemWidth, JoinActivity activity) {
        super(context, list);
        this.list=list;
        this.context=context;
        this.joinactivity=activity;
        this.itemWidth=itemWidth;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.item_pic, parent, false);
            // Size is set only when a view is inflated. Recycled views keep it, which works
            // because itemWidth never changes after construction.
            AbsListView.LayoutParams param = new AbsListView.LayoutParams(itemWidth, itemWidth);
            convertView.setLayoutParams(param);
        }
        ImageView imageView= ActivityUtil.get(convertView,R.id.iv_pic);
        ImageView imageViewAdd=ActivityUtil.get(convertView,R.id.iv_add);
        ImageView imageViewDelete=ActivityUtil.get(convertView,R.id.iv_delete);
        // Only an entry equal to the literal "add" becomes the add cell; any other entry is loaded
        // as an image. Both branches set all three views' visibility, because a recycled cell may
        // have shown the other kind.
        if ("add".equals(list.get(position))){
            imageView.setVisibility(View.GONE);
            imageViewAdd.setVisibility(View.VISIBLE);
            imageViewDelete.setVisibility(View.GONE);
            // Host checks run in this order: publish, publish-TC, join, then join-TC as the
            // fallback.
            imageViewAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (publishactivity !=null){
                        publishactivity.add();
                    }else if (publishtcactivity !=null){
                        publishtcactivity.add();
                        }else if (joinactivity !=null){
                        joinactivity.add();
                    }else {
                        jointcactivity.add();
                    }
                }
            });
        }else {
            imageView.setVisibility(View.VISIBLE);
            imageViewAdd.setVisibility(View.GONE);
            imageViewDelete.setVisibility(View.VISIBLE);
            // Loads the entry string with Glide into the picture view.
            Glide.with(context).load(list.get(position)).into(imageView);
            // The listener captures this call's position and is replaced on each bind, so a
            // recycled cell reports its current index. That index points into the same list the
            // host owns: tapping the delete button on the third cell passes 2.
            imageViewDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (publishactivity!=null){
                        publishactivity.delete(position);
                    }else if (publishtcactivity!=null){
                        publishtcactivity.delete(position);
                    }else if (joinactivity!=null){
                        joinactivity.delete(position);
                    }else {
                        jointcactivity.delete(position);
                    }
                }
            });
        }
        return convertView;
    }
}
