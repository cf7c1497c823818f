// Stand-in for the Umeng share SDK (com.umeng.socialize, not served by any registry): a web-link card
// to share; only its link is kept (ShareAction hands it to the platform's app).
package com.umeng.socialize.media;

public class UMWeb {
    private final String url;

    public UMWeb(String url) {
        this.url = url;
    }

    public String toUrl() {
        return url;
    }

    public void setTitle(String title) {
    }

    public void setThumb(UMImage thumb) {
    }

    public void setDescription(String description) {
    }
}
