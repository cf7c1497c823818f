/*
 * A RecyclerView adapter that shows Contents cards in a staggered grid, with an optional header
 * view at position 0 and an optional footer view in the last slot. getItemCount adds one slot for
 * each of these views that is set, and getItemViewType maps each position to header, footer or
 * normal. onCreateViewHolder wraps the stored header or footer view as it is and inflates item_cos
 * only for cards. onBindViewHolder turns the adapter position into a list index, fills the card
 * and stores that index as the row tag, which the adapter's own onClick passes to the registered
 * OnItemClickListener. The vote icon sends add-follow or cancel-follow requests for that index to
 * the CosFragment.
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

public class CossAdapter extends RecyclerView.Adapter<CossAdapter.ViewHolder> implements View.OnClickListener {

    /**
     * Taken from the parent in onCreateViewHolder when a card is inflated. The Glide loads in
     * onBindViewHolder use it, and only normal rows are bound, so a card holder always exists
     * before binding needs it.
     */
    private Context _context;
    /**
     * The constructor keeps the caller's list by reference, so the caller's edits show up after a
     * notify call.
     */
    private List<Contents> _headList;
    /**
     * Column width in pixels. onBindViewHolder scales each image's height from it.
     */
    private int _itemWidth;
    /**
     * Receives follow and unfollow requests. Each request carries a list index, not an adapter
     * position.
     */
    private CosFragment _fragment;

    public static final int TYPE_HEADER = 0;  //说明是带有Header的
    public static final int TYPE_FOOTER = 1;  //说明是带有Footer的
    public static final int TYPE_NORMAL = 2;  //之前的

    private View mHeaderView;
    private View mFooterView;

    public View getHeaderView() {
        return mHeaderView;
    }

    /**
     * Every card moves down one position once a header is set, so the insert is reported at 0.
     */
    public void setHeaderView(View headerView) {
        mHeaderView = headerView;
        notifyItemInserted(0);
    }

    public View getFooterView() {
        return mFooterView;
    }

    /**
     * getItemCount already counts the new footer here, so getItemCount() - 1 is the footer's own
     * slot.
     */
    public void setFooterView(View footerView) {
        mFooterView = footerView;
        notifyItemInserted(getItemCount() - 1);
    }

    @Override
    public int getItemViewType(int position) {
        // For example, a header, a footer and 3 items give 5 positions: 0 is the header, 4 is the
        // footer and 1 to 3 are normal.
        if (mHeaderView == null && mFooterView == null) {
            return TYPE_NORMAL;
        }
        if (position == 0 && mHeaderView != null) {
            return TYPE_HEADER;
        }

        if (position == getItemCount() - 1 && mFooterView != null) {
            return TYPE_FOOTER;
        }
        return TYPE_NORMAL;
    }

    public CossAdapter(List<Contents> headList, int itemWidth, CosFragment fragment) {
        this._headList = headList;
        _itemWidth = itemWidth;

        _fragment = fragment;
    }

    /**
     * 点击事件
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
    private OnItemClickListener mOnItemClickListener = null;
    @Override
    public void onClick(View v) {
        // Only card views get this listener in onCreateViewHolder, and onBindViewHolder always
        // sets their tag to an Integer before a tap can reach here.
        if(mOnItemClickListener != null) {
            //注意这里使用getTag方法获取数据
            mOnItemClickListener.onItemClick(v, (int) v.getTag());
        }
    }
    public  void setOnItemClickListener(OnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    @Override
    public CossAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Header and footer holders get no click listener and are not inflated, so the caller's
        // view is used directly.
        if (mHeaderView != null && viewType == TYPE_HEADER) {
            return new CossAdapter.ViewHolder(mHeaderView);
        }

        if (mFooterView != null && viewType == TYPE_FOOTER) {
            return new CossAdapter.ViewHolder(mFooterView);
        }
        _context = parent.getContext();
        View view = LayoutInflater.from(_context).inflate(R.layout.item_cos, parent, false);
        CossAdapter.ViewHolder holder = new ViewHolder(view);
        // One listener object serves every card and tells rows apart only by their tag.
        view.setOnClickListener(this);
        return holder;
    }

    @Override
    public void onBindViewHolder(final CossAdapter.ViewHolder holder, final int position) {
        // The tag is set for every view type so that onClick can read the list index back. A
        // header takes position 0, so the row at position p then shows _headList[p - 1].
        final int index = mHeaderView == null ? position : position - 1;
        holder.itemView.setTag(index);
        if (getItemViewType(position) == TYPE_NORMAL) {
            // If the index is outside the list, nothing is bound and the recycled card keeps what
            // it showed before.
            if (index > -1 && index < _headList.size()) {
                final Contents vote = _headList.get(index);
                holder.tv_title.setText(vote.getSubject());
                holder.tv_username.setText(vote.getUserName());
                holder.tv_time.setText(vote.getCreatedTime());
                // The icon shows the follow state at bind time. It changes only when this row is
                // bound again.
                if (vote.isFollowed()) {
                    holder.iv_vote.setImageResource(R.drawable.vote);
                } else {
                    holder.iv_vote.setImageResource(R.drawable.unvote);
                }
                // The follow state is read again at tap time, while the index is the one from this
                // bind.
                holder.iv_vote.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (vote.isFollowed()) {
                            _fragment.cancelFollow(index);
                        } else {
                            _fragment.addFollow(index);
                        }
                    }
                });
                Log.i(VoteDetailActivtiy.TAG, "onBindViewHolder: " + vote.getX() + " " + vote.getY() + " " + vote.getImageSizes());

                // The height keeps the image's Y:X ratio across the width _itemWidth, and X must parse
                // above zero because it is the divisor. For example, _itemWidth 540, X 1080 and Y 1920
                // give 540 / 1080 * 1920 = 960 px. A width of -1 is MATCH_PARENT.
                if (!TextUtils.isEmpty(vote.getX()) && Double.parseDouble(vote.getX()) > 0) {
                    Log.i(VoteDetailActivtiy.TAG, "onBindViewHolder: " + _itemWidth);
                    Log.i(VoteDetailActivtiy.TAG, "Integer.parseInt(vote.getX()): " + Double.parseDouble(vote.getX()));
                    Log.i(VoteDetailActivtiy.TAG, "Integer.parseInt(vote.getY()): " + Double.parseDouble(vote.getY()));
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) (_itemWidth / Double.parseDouble(vote.getX()) * Double.parseDouble(vote.getY())));
                    holder.iv_pic.setLayoutParams(layoutParams);
                }
                // Only the first image link is loaded. An empty list or an empty first link starts
                // no load.
                if (vote.getImageLinks().size() != 0) {
                    if (!"".equals(vote.getImageLinks().get(0))) {
                        Glide.with(_context).load(vote.getImageLinks().get(0)).into(holder.iv_pic);
                    }
                }
                // A blank avatar falls back to the bundled head drawable.
                if (!TextUtils.isEmpty(vote.getUserAvatar()))
                    Glide.with(_context).load(vote.getUserAvatar()).into(holder.iv_head);
                else
                    holder.iv_head.setImageResource(R.drawable.head);
                // The sound icon shows only when the entry has an audio link.
                if (TextUtils.isEmpty(vote.getAudioLink())) {
                    holder.iv_sound.setVisibility(View.GONE);
                } else {
                    holder.iv_sound.setVisibility(View.VISIBLE);
                }
            }

        } else if (getItemViewType(position) == TYPE_HEADER){
        }
    }

    @Override
    public void onViewAttachedToWindow(CossAdapter.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);

        // 当前的item如果是HEADER或FOOTER则设置它的Span Size
        if (getItemViewType(holder.getLayoutPosition()) != TYPE_NORMAL) {
            // The cast needs the RecyclerView to use a StaggeredGridLayoutManager. With full span,
            // the header and footer stretch across every column.
            StaggeredGridLayoutManager.LayoutParams params= (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
            params.setFullSpan(true);
        }
    }

    @Override
    public int getItemCount() {
        // The list size plus one for each of header and footer that is set. For example, 10 items
        // with only a header give 11, and with both give 12.
        return mHeaderView == null && mFooterView == null ?
                _headList.size() :
                mHeaderView == null && mFooterView != null ?
                        _headList.size() + 1 :
                        mHeaderView != null && mFooterView == null ?
                                _headList.size() + 1 : _headList.size() + 2;
    }


    /**
     * An inner class, so its constructor can compare against mHeaderView and mFooterView. Header
     * and footer holders leave every view field null, so onBindViewHolder must touch these fields
     * only for TYPE_NORMAL rows.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        CircleImageView iv_head;
        ImageView iv_vote, iv_sound;
        TextView tv_title, tv_username, tv_time;
        ImageView iv_pic;

        public ViewHolder(View itemView) {
            super(itemView);
            if (itemView == mHeaderView || itemView == mFooterView) {
                return;
            }
            iv_pic = (ImageView) itemView.findViewById(R.id.iv_pic);
            tv_title = (TextView) itemView.findViewById(R.id.title);
            tv_username = (TextView) itemView.findViewById(R.id.username);
            tv_time = (TextView) itemView.findViewById(R.id.createtime);
            iv_head = (CircleImageView) itemView.findViewById(R.id.iv_head);
            iv_vote = (ImageView) itemView.findViewById(R.id.vote);
            iv_sound = (ImageView) itemView.findViewById(R.id.iv_sound);
        }
    }
}
