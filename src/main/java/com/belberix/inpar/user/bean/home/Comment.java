/*
 * Plain data holder for one comment: its id, the id of the content it belongs to, author id, name
 * and avatar, creation time, text, an item type and a list of replies. Every getter and setter
 * only reads or writes its field, with no checks or copying. Fields are package-private and keep
 * capitalized names.
 */
package com.belberix.inpar.user.bean.home;

import com.belberix.inpar.user.bean.BaseModel;

import java.util.ArrayList;

public class Comment extends BaseModel{
    //评论id
    String Id;

    public String getId() {
        return Id;
    }

    public void setId(String id) {
        Id = id;
    }

    //原创id
    String CYJ_Id;

    public String getCYJ_Id() {
        return CYJ_Id;
    }

    public void setCYJ_Id(String CYJ_Id) {
        this.CYJ_Id = CYJ_Id;
    }

    //用户id
    String  UserId;

    public String getUserId() {
        return UserId;
    }

    public void setUserId(String userId) {
        UserId = userId;
    }

    //时间
    String CreatedTime;

    /**
     * The time is kept as the raw string given, so no parsing or ordering is done here.
     */
    public String getCreatedTime() {
        return CreatedTime;
    }

    public void setCreatedTime(String createdTime) {
        CreatedTime = createdTime;
    }

    //评论内容
    String Comments;

    public String getComments() {
        return Comments;
    }

    public void setComments(String comments) {
        Comments = comments;
    }

    //用户头像
    String UserAvatar;

    public String getUserAvatar() {
        return UserAvatar;
    }

    public void setUserAvatar(String userAvatar) {
        UserAvatar = userAvatar;
    }

    //用户名称
    String UserName;

    public String getUserName() {
        return UserName;
    }

    public void setUserName(String userName) {
        UserName = userName;
    }

    String  ItemType;

    public String getItemType() {
        return ItemType;
    }

    public void setItemType(String itemType) {
        ItemType = itemType;
    }

    /**
     * Stays null until setReplyList is called, so callers must handle a missing list as well as an
     * empty one.
     */
    ArrayList<ReplyComment> ReplyList;

    /**
     * Returns the stored list itself, so adding or removing replies through it changes this
     * comment's list.
     */
    public ArrayList<ReplyComment> getReplyList() {
        return ReplyList;
    }

    public void setReplyList(ArrayList<ReplyComment> replyList) {
        ReplyList = replyList;
    }
}
