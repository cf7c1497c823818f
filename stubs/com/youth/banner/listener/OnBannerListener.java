// Stand-in for the youth banner library (com.youth.banner, not served by any registry): the page click
// listener; position is the 0-based index in the list given to Banner.setImages.
package com.youth.banner.listener;

public interface OnBannerListener {

    void OnBannerClick(int position);
}
