/*
 * Feeds a RecyclerView of vote entries, optionally framed by one header and one footer view; each
 * entry shows an image, a numbered title, a vote count and a vote button. getItemCount and
 * getItemViewType both shift positions by the header and footer, and onBindViewHolder undoes the
 * header shift before reading _headList. Tapping a row reports its adapter position to the
 * registered OnItemClickListener, while the vote button calls back into the owning
 * VoteDetailActivtiy with the list index. In a staggered grid the header and footer span the full
 * width.
 */
package com.belberix.inpar.user.view.search;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.belberix.inpar.user.R;
import com.belberix.inpar.user.bean.home.VoteDetail;

import java.util.List;

public class VoteAdapter extends RecyclerView.Adapter<VoteAdapter.ViewHolder> implements View.OnClickListener {
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_FOOTER = 1;
    public static final int TYPE_NORMAL = 2;
    private View mHeaderView;

    private View mFooterView;
    private Context _context;
    /**
     * Held by reference, not copied. Callers changing it must notify the adapter themselves.
     */
    private List<VoteDetail> _headList;
    /**
     * Column width in pixels, used to scale each image's height to its aspect ratio.
     */
    private int _itemWidth;
    private VoteDetailActivtiy _activtiy;

    /**
     * 获取headerView
     */
    public View getHeaderView() {
        return mHeaderView;
    }

    /**
     * 设置headerview
     */
    public void setHeaderView(View headerView) {
        mHeaderView = headerView;
        // The header always occupies adapter position 0, so every entry shifts down by one.
        notifyItemInserted(0);
    }

    /**
     * 获取footerView
     */
    public View getFooterView() {
        return mFooterView;
    }

    /**
     * 设置footerview
     */
    public void setFooterView(View footerView) {
        mFooterView = footerView;
        // getItemCount already counts the new footer here, so getItemCount() - 1 is the footer's
        // position.
        notifyItemInserted(getItemCount() - 1);
    }

    /**
     * 根据position判断itemView类型
     */
    @Override
    public int getItemViewType(int position) {
        // Checks run in order. With an empty list and only a footer, the count is 1 and position 0
        // falls through to TYPE_FOOTER.
        if (mHeaderView == null && mFooterView == null) {
            return TYPE_NORMAL;
        }
        if (position == 0 && mHeaderView != null) {
            //第一个item应该加载Header
            return TYPE_HEADER;
        }
        if (position == getItemCount() - 1 && mFooterView != null) {
            //最后一个,应该加载Footer
            return TYPE_FOOTER;
        }
        return TYPE_NORMAL;
    }


    /**
     * 内部接口
     */
    private OnItemClickListener mOnItemClickListener = null;

    @Override
    public void onClick(View v) {
        if (mOnItemClickListener != null) {
            // The tag is the adapter position set in onBindViewHolder. With a header, the listener
            // receives list index + 1, not the list index.
            mOnItemClickListener.onItemClick(v, (int) v.getTag());
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    public VoteAdapter(List<VoteDetail> list, int itemWidth, VoteDetailActivtiy activtiy) {
        this._headList = list;
        this._itemWidth = itemWidth;
        this._activtiy = activtiy;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder viewHolder = null;
        if (mHeaderView != null && viewType == TYPE_HEADER) {
            viewHolder = new ViewHolder(mHeaderView);
        } else if (mFooterView != null && viewType == TYPE_FOOTER) {
            viewHolder = new ViewHolder(mFooterView);
        } else {
            // _context is captured only when an entry row is created. Glide in onBindViewHolder
            // relies on it, which holds because only TYPE_NORMAL rows load images.
            _context = parent.getContext();
            View root = LayoutInflater.from(_context).inflate(R.layout.item_vote, parent, false);
            viewHolder = new ViewHolder(root);
            // Only entry rows get the adapter as click listener. Header and footer clicks are not
            // reported.
            root.setOnClickListener(this);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        holder.itemView.setTag(position);
        //HeaderView和FooterView的数据，不需要填充
        if (getItemViewType(position) == TYPE_NORMAL) {
            // With a header the row at position p shows _headList[p - 1], else _headList[p]. The
            // range check skips any position outside the list.
            final int index = mHeaderView == null ? position : position - 1;
            if (index > -1 && index < _headList.size()) {
                final VoteDetail vd = _headList.get(index);
                holder.tv_title.setText(vd.getContentNumber() + " " + (vd.getTitle() == null ? "" : vd.getTitle()));
                holder.tv_number.setText(vd.getNumberOfVotes() + "");
                holder.tv_vote.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passes the list index, not the adapter position, unlike the row click
                        // listener.
                        _activtiy.vote(index);
                    }
                });
                Log.i(VoteDetailActivtiy.TAG, "onBindViewHolder: " + vd.getX() + " " + vd.getY() + " " + vd.getImageSizes());
                // Image height keeps the X:Y ratio at width _itemWidth. For example, _itemWidth 540, X 1080
                // and Y 1920 give 540 / 1080 * 1920 = 960. An empty or non-positive X keeps the
                // layout's own size.
                if (!"".equals(vd.getX()) && Double.parseDouble(vd.getX()) > 0) {
                    Log.i(VoteDetailActivtiy.TAG, "onBindViewHolder: " + _itemWidth);
                    Log.i(VoteDetailActivtiy.TAG, "Integer.parseInt(vote.getX()): " + Double.parseDouble(vd.getX()));
                    Log.i(VoteDetailActivtiy.TAG, "Integer.parseInt(vote.getY()): " + Double.parseDouble(vd.getY()));
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (_itemWidth / Double.parseDouble(vd.getX()) * Double.parseDouble(vd.getY())));
                    holder.iv_pic.setLayoutParams(layoutParams);
                }
                // Requires at least one entry in getImgList. An empty first URL skips loading and
                // leaves the previous image in a recycled view.
                if (!"".equals(vd.getImgList().get(0))) {
                    Glide.with(_context).load(vd.getImgList().get(0)).into(holder.iv_pic);
                }
            }
        } else if (getItemViewType(position) == TYPE_HEADER) {
            return;
        }
    }

    /**
     * 是否为StaggeredGridLayout的header/footer
     */
    @Override
    public void onViewAttachedToWindow(ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        int position = holder.getLayoutPosition();
        //StaggeredGrid瀑布流模式
        if (getItemViewType(position) != TYPE_NORMAL) {
            // Assumes the RecyclerView uses StaggeredGridLayoutManager; with another layout
            // manager this cast throws ClassCastException.
            StaggeredGridLayoutManager.LayoutParams lp = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
            lp.setFullSpan(true);
        }
    }

    @Override
    public int getItemCount() {
        //有3种情况
        //1.仅有headview
        //2.仅有footerview
        //3.既有headview又有footerview
        if (mHeaderView == null && mFooterView == null) {
            // With both views present and 5 entries, the count is 7: header at 0, entries at 1–5,
            // footer at 6.
            return _headList.size();
        } else if (mHeaderView == null && mFooterView != null) {
            return _headList.size() + 1;
        } else if (mHeaderView != null && mFooterView == null) {
            return _headList.size() + 1;
        } else {
            return _headList.size() + 2;
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView iv_pic;
        TextView tv_title;
        TextView tv_number;
        TextView tv_vote;

        public ViewHolder(View itemView) {
            super(itemView);
            // Header and footer holders skip the view lookups, so their widget fields stay null.
            // Only TYPE_NORMAL rows are bound with data.
            if (itemView == mHeaderView) {
                return;
            }
            if (itemView == mFooterView) {
                return;
            }
            iv_pic = (ImageView) itemView.findViewById(R.id.iv_pic);
            tv_title = (TextView) itemView.findViewById(R.id.title);
            tv_number = (TextView) itemView.findViewById(R.id.number);
            tv_vote = (TextView) itemView.findViewById(R.id.vote);
        }
    }
}
