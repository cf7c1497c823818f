/*
 * Builds one item_tag chip per string and writes the string into its tv_tag text. The list is kept
 * by reference and read at bind time, so the owner's later changes show once it notifies this
 * adapter.
 */
package com.belberix.inpar.user.view.home;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belberix.inpar.user.R;

import java.util.List;

/**
 * Shows a post's tags as a horizontal row of chips. A null list shows nothing.
 */
public class TagsAdapter extends RecyclerView.Adapter<TagsAdapter.ViewHolder> {

    private Context _context;
    private List<String> _tagList;

    /**
     * The tv_tag view is found once when the holder is created, so binding a recycled chip only
     * sets its text.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        TextView tag;

        public ViewHolder(View itemView) {
            super(itemView);

            tag = (TextView) itemView.findViewById(R.id.tv_tag);
        }
    }

    public TagsAdapter(List<String> tagList) {
        _tagList = tagList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The context comes from the parent because the constructor receives none.
        _context = parent.getContext();
        View view = LayoutInflater.from(_context).inflate(R.layout.item_tag, parent, false);
        ViewHolder holder = new ViewHolder(view);

        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // This line is never reached with a null list, because getItemCount reports 0 in that
        // case.
        holder.tag.setText(_tagList.get(position));
    }

    @Override
    public int getItemCount() {
        return _tagList == null ? 0 : _tagList.size();
    }
}
