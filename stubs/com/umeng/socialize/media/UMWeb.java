// Stand-in for the Umeng share SDK (com.umeng.socialize, not served by any registry): a web-link card
// to share. The share service is not rebuilt, so the card is not sent anywhere.
package com.umeng.socialize.media;

public class UMWeb {

    public UMWeb(String url) {
    }

    public void setTitle(String title) {
    }

    public void setThumb(UMImage thumb) {
    }

    public void setDescription(String description) {
    }
}
