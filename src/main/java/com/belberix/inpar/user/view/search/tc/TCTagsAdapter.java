package com.belberix.inpar.user.view.search.tc;

import com.belberix.inpar.user.view.home.TagsAdapter;

import java.util.List;

/**
 * Shows a topic's tags as a horizontal row of chips, as TagsAdapter does for a post.
 */
public class TCTagsAdapter extends TagsAdapter {

    public TCTagsAdapter(List<String> tagList) {
        super(tagList);
    }
}
