/*
 * Holds one post: author, time, title, text, reply count, an image string and a tag string, plus
 * image and tag lists. The two lists start empty. Their setters copy the given list into a new
 * ArrayList, so a null argument throws NullPointerException and later changes to the argument are
 * not seen. The getters return the stored lists themselves.
 */
package com.belberix.inpar.user.bean.tc;

import com.belberix.inpar.user.bean.BaseModel;

import java.util.ArrayList;
import java.util.List;

public class TCInfo extends BaseModel {
    String Id;
    String UserId;
    String UserName;
    String UserAvatar;
    String CreatedTime;
    String Title;
    String Content;
    /**
     * ReplyCount has no setter; it is 0 until a value is assigned.
     */
    int ReplyCount;
    String Imgs;
    String Tags;
    List<String> ImgsList = new ArrayList<>();
    List<String> TagsList = new ArrayList<>();

    public String getId() {
        return Id;
    }

    public String getUserId() {
        return UserId;
    }

    public String getUserName() {
        return UserName;
    }

    public String getUserAvatar() {
        return UserAvatar;
    }

    public String getCreatedTime() {
        return CreatedTime;
    }

    public String getTitle() {
        return Title;
    }

    public String getContent() {
        return Content;
    }

    public int getReplyCount() {
        return ReplyCount;
    }

    public String getImgs() {
        return Imgs;
    }

    public String getTags() {
        return Tags;
    }

    public List<String> getImgsList() {
        return ImgsList;
    }

    public void setImgsList(List<String> imgsList) {
        // Kept as an ArrayList: callers pass Arrays.asList, and PicDetailActivity casts the list to ArrayList.
        ImgsList = new ArrayList<>(imgsList);
    }

    public List<String> getTagsList() {
        return TagsList;
    }

    public void setTagsList(List<String> tagsList) {
        // Kept as an ArrayList: callers pass Arrays.asList, and PicDetailActivity casts the list to ArrayList.
        TagsList = new ArrayList<>(tagsList);
    }
}
