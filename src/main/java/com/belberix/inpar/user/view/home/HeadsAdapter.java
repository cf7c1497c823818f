/*
 * Adapter that binds a list of avatar image URLs to a RecyclerView of at most eight cells; the
 * eighth cell shows a count instead of an image. The context is taken from the parent when a
 * holder is created and later used by Glide when binding.
 */
package com.belberix.inpar.user.view.home;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.belberix.inpar.user.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class HeadsAdapter extends RecyclerView.Adapter<HeadsAdapter.ViewHolder> {

    private Context _context;
    /**
     * Stored by reference, so changes made by the caller appear once the adapter is notified.
     */
    private List<String> _headList;

    static class ViewHolder extends RecyclerView.ViewHolder {

        CircleImageView headImageView;
        TextView number;

        public ViewHolder(View itemView) {
            super(itemView);

            headImageView = (CircleImageView) itemView.findViewById(R.id.head);
            number = (TextView) itemView.findViewById(R.id.number);
        }
    }

    public HeadsAdapter(List<String> headList) {
        _headList = headList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Cached here because binding needs a context for Glide and the constructor receives none.
        _context = parent.getContext();
        View view = LayoutInflater.from(_context).inflate(R.layout.item_heads, parent, false);
        ViewHolder holder = new ViewHolder(view);

        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The eighth slot shows the total count instead of an avatar
        if (position == 7) {
            // The count is the full list size, not the remainder. With 12 URLs, cells 0 to 6 show
            // avatars and cell 7 reads "+12".
            holder.number.setText("+" + _headList.size());
            holder.headImageView.setVisibility(View.GONE);
        } else {
            holder.headImageView.setVisibility(View.VISIBLE);
            // An empty URL loads nothing into the cell.
            if (!"".equals(_headList.get(position))) {
                Glide.with(_context).load(_headList.get(position)).into(holder.headImageView);
            }
        }
    }

    @Override
    public int getItemCount() {
        // Caps the list at eight cells. With 5 URLs there are 5 avatar cells and no count cell.
        return Math.min(_headList.size(), 8);
    }
}
