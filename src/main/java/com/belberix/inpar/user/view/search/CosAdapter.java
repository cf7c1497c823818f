/*
 * Binds Contents items to cards with a title, user name, time, picture, avatar, a vote button and
 * a sound marker. Binding stores each position as the item view's tag, and the adapter's single
 * onClick reads that tag and passes it to the registered OnItemClickListener. The vote button
 * calls back into the owning CosFragment through addFollow with the bound position. Picture height
 * is derived from the item's X and Y when X is a positive number, and every attached card is made
 * to span the full width of its staggered grid.
 */
package com.belberix.inpar.user.view.search;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.belberix.inpar.user.R;
import com.belberix.inpar.user.bean.home.Contents;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

/**
 * RecyclerView adapter whose _itemWidth is a width in pixels used to scale each picture's height to its
 * stored X by Y ratio.
 */
public class CosAdapter extends RecyclerView.Adapter<CosAdapter.ViewHolder> implements View.OnClickListener {
    /**
     * List owned by the caller; the adapter only reads it and reports its size.
     */
    private List<Contents> _headList;
    /**
     * Set from the parent in onCreateViewHolder and used by Glide in onBindViewHolder; a holder is
     * always created before it is bound.
     */
    private Context _context;
    /**
     * Null until setOnItemClickListener is called; clicks are ignored while it is null.
     */
    private OnItemClickListener mOnItemClickListener = null;
    private int _itemWidth;
    private CosFragment _fragment;

    public CosAdapter(List<Contents> _headList, int _itemWidth, CosFragment _fragment) {
        this._headList = _headList;
        this._itemWidth = _itemWidth;
        this._fragment = _fragment;
    }

    @Override
    public void onClick(View v) {
        if (mOnItemClickListener != null) {
            //注意这里使用getTag方法获取数据
            mOnItemClickListener.onItemClick(v, (Integer) v.getTag());
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    @Override
    public CosAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        _context = parent.getContext();
        View view = LayoutInflater.from(_context).inflate(R.layout.item_cos, parent, false);
        CosAdapter.ViewHolder holder = new CosAdapter.ViewHolder(view);
        // One listener is shared by every item view, and the position comes from the tag set
        // during binding.
        view.setOnClickListener(this);
        return holder;
    }

    @Override
    public void onBindViewHolder(final CosAdapter.ViewHolder holder, final int position) {
        // The tag is rewritten on each bind, so a recycled view reports its current position;
        // onClick casts it back to Integer.
        holder.itemView.setTag(position);
        // Skips binding for a position outside the list, leaving the view's previous content in
        // place.
        if (position > -1 && position < _headList.size()) {
            final Contents vote = _headList.get(position);
            holder.tv_title.setText(vote.getSubject());
            holder.tv_username.setText(vote.getUserName());
            holder.tv_time.setText(vote.getCreatedTime());
            holder.iv_vote.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // position is captured at bind time, so addFollow receives the index this view
                    // was last bound to.
                    _fragment.addFollow(position);
                }

            });
            Log.i(VoteDetailActivtiy.TAG, "onBindViewHolder: "+vote.getX()+" "+vote.getY()+" "+vote.getImageSizes());
            // X and Y are strings. Only a non-empty X greater than zero resizes the picture;
            // otherwise the view keeps the layout params it already had.
            if (!TextUtils.isEmpty(vote.getX())&&Double.parseDouble(vote.getX())>0) {
                Log.i(VoteDetailActivtiy.TAG, "onBindViewHolder: "+_itemWidth);
                Log.i(VoteDetailActivtiy.TAG, "Integer.parseInt(vote.getX()): "+Double.parseDouble(vote.getX()));
                Log.i(VoteDetailActivtiy.TAG, "Integer.parseInt(vote.getY()): "+Double.parseDouble(vote.getY()));
                // Height = _itemWidth / X * Y, preserving aspect ratio. For example, _itemWidth 500, X 1000,
                // Y 1500 gives 750 px.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (_itemWidth / Double.parseDouble(vote.getX()) * Double.parseDouble(vote.getY())));
                holder.iv_pic.setLayoutParams(params);
            }
            // Only the first image link is shown. An item with no links loads none.
            if (vote.getImageLinks().size() != 0 && !"".equals(vote.getImageLinks().get(0))) {
                Glide.with(_context).load(vote.getImageLinks().get(0)).into(holder.iv_pic);
            }

            // Falls back to the bundled head drawable when the avatar is empty, so a recycled view
            // does not keep a previous user's picture.
            if (!TextUtils.isEmpty(_headList.get(position).getUserAvatar())) {
                Glide.with(_context).load(_headList.get(position).getUserAvatar()).into(holder.iv_head);
            } else {
                holder.iv_head.setImageResource(R.drawable.head);
            }
            // The sound icon is shown only for items with an audio link, and it is set both ways
            // because views are reused.
            if(TextUtils.isEmpty(vote.getAudioLink())) {
                holder.iv_sound.setVisibility(View.GONE);
            } else {
                holder.iv_sound.setVisibility(View.VISIBLE);
            }

        }
    }


    @Override
    public int getItemCount() {
        return _headList.size();
    }

    /**
     * Caches the card's child views, looked up once per created holder.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView iv_pic;
        TextView tv_title;
        TextView tv_username;
        TextView tv_time;
        CircleImageView iv_head;
        ImageView iv_vote;
        ImageView iv_sound;

        public ViewHolder(View itemView) {
            super(itemView);
            iv_pic = (ImageView) itemView.findViewById(R.id.iv_pic);
            tv_title = (TextView) itemView.findViewById(R.id.title);
            tv_username = (TextView) itemView.findViewById(R.id.username);
            tv_time = (TextView) itemView.findViewById(R.id.createtime);
            iv_head = (CircleImageView) itemView.findViewById(R.id.iv_head);
            iv_vote = (ImageView) itemView.findViewById(R.id.vote);
            iv_sound = (ImageView) itemView.findViewById(R.id.iv_sound);

        }
    }


    /**
     * Each attached card is set to full span, so it takes a whole row of the staggered grid. The
     * cast requires the RecyclerView to use StaggeredGridLayoutManager.
     */
    @Override
    public void onViewAttachedToWindow(ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        ((StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams()).setFullSpan(true);
    }
}
