/*
 * Holds one item of the home feed as plain fields: who posted it and when, its subject and text,
 * media links, price and company, image lists, tags and follower avatars. The lists start empty,
 * and their getters hand out the stored lists themselves, so a caller that adds or removes entries
 * changes this item. Only the three boolean flags and X and Y have setters; every other field is
 * package-private and has no setter here.
 */
package com.belberix.inpar.user.bean.home;

import com.belberix.inpar.user.bean.BaseModel;

import java.util.ArrayList;
import java.util.List;

public class Contents extends BaseModel {
    String CYJ_Id;
    String UserId;
    String UserName;
    String UserAvatar;
    String CreatedTime;
    int ItemType;
    String Subject;
    String Detail;
    String AudioLink;
    String VideoLink;
    String TickectLink;
    String Company;
    String Price;
    String ImageSizes;
    /**
     * ImageLinks is declared as ArrayList and the others as List. Each starts as an empty list, so
     * reading one needs no null check unless something in the package assigns null.
     */
    ArrayList<String> ImageLinks = new ArrayList<>();
    List<String> MainImageLinks = new ArrayList<>();
    List<String> Tags = new ArrayList<>();
    List<String> FollowerAvatars = new ArrayList<>();
    boolean Favorite;
    boolean Followed;
    boolean UserFollowed;
    String X;
    String Y;

    public String getCYJ_Id() {
        return CYJ_Id;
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

    public int getItemType() {
        return ItemType;
    }

    public String getSubject() {
        return Subject;
    }

    public String getDetail() {
        return Detail;
    }

    public String getAudioLink() {
        return AudioLink;
    }

    public String getVideoLink() {
        return VideoLink;
    }

    public String getTickectLink() {
        return TickectLink;
    }

    public String getCompany() {
        return Company;
    }

    public String getPrice() {
        return Price;
    }

    public String getImageSizes() {
        return ImageSizes;
    }

    public ArrayList<String> getImageLinks() {
        return ImageLinks;
    }

    public List<String> getMainImageLinks() {
        return MainImageLinks;
    }

    public List<String> getTags() {
        return Tags;
    }

    public List<String> getFollowerAvatars() {
        return FollowerAvatars;
    }

    /**
     * Favorite, Followed and UserFollowed are separate flags; changing one leaves the others as
     * they are.
     */
    public boolean isFavorite() {
        return Favorite;
    }

    public void setFavorite(boolean favorite) {
        Favorite = favorite;
    }

    public boolean isFollowed() {
        return Followed;
    }

    public void setFollowed(boolean followed) {
        Followed = followed;
    }

    public boolean isUserFollowed() {
        return UserFollowed;
    }

    public void setUserFollowed(boolean userFollowed) {
        UserFollowed = userFollowed;
    }

    public String getX() {
        return X;
    }

    public void setX(String x) {
        X = x;
    }

    public String getY() {
        return Y;
    }

    public void setY(String y) {
        Y = y;
    }
}
