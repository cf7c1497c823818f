/*
 * Holds one reply to a post together with the viewer's state on it: author, time, title, text,
 * images, up-vote and reply counts, and whether the viewer up-voted it, favorited it and follows
 * its author. The count and the flags have separate setters, so code that toggles UpVote must
 * adjust UpvoteCount itself; nothing here keeps the two in step.
 */
package com.belberix.inpar.user.bean.tc;

import com.belberix.inpar.user.bean.BaseModel;

import java.util.ArrayList;
import java.util.List;

public class TCReplyInfo extends BaseModel {
    String Id;
    String UserId;
    String UserName;
    String UserAvatar;
    String CreatedTime;
    String Title;
    String Content;
    String Imgs;
    int UpvoteCount;
    int ReplyCount;
    boolean UpVote;
    boolean Favorite;
    boolean UserFollowed;
    /**
     * Starts empty; setImgsList copies its argument, so a null list throws NullPointerException.
     */
    List<String> ImgsList = new ArrayList<>();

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

    public String getImgs() {
        return Imgs;
    }

    public int getUpvoteCount() {
        return UpvoteCount;
    }

    /**
     * There is no range check: any int, including a negative one, is stored.
     */
    public void setUpvoteCount(int upvoteCount) {
        UpvoteCount = upvoteCount;
    }

    public int getReplyCount() {
        return ReplyCount;
    }

    public boolean isUpVote() {
        return UpVote;
    }

    public void setUpVote(boolean upVote) {
        UpVote = upVote;
    }

    public boolean isFavorite() {
        return Favorite;
    }

    public void setFavorite(boolean favorite) {
        Favorite = favorite;
    }

    public boolean isUserFollowed() {
        return UserFollowed;
    }

    public void setUserFollowed(boolean userFollowed) {
        UserFollowed = userFollowed;
    }

    public List<String> getImgsList() {
        return ImgsList;
    }

    public void setImgsList(List<String> imgsList) {
        // Kept as an ArrayList: callers pass Arrays.asList, and PicDetailActivity casts the list to ArrayList.
        ImgsList = new ArrayList<>(imgsList);
    }
}
