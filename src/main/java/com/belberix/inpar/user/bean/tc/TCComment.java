/*
 * Holds one comment: author id, name and avatar, time, text, whether it is up-voted, and its
 * replies as TCReplyComment items.
 */
package com.belberix.inpar.user.bean.tc;

import com.belberix.inpar.user.bean.BaseModel;

import java.util.ArrayList;
import java.util.List;

public class TCComment extends BaseModel {
    String Id;
    String UserId;
    String UserName;
    String UserAvatar;
    String CreatedTime;
    String Content;
    boolean UpVote;
    /**
     * Starts empty, and getReplyList returns this same list, so adding to the returned list
     * changes the comment's replies.
     */
    List<TCReplyComment> ReplyList = new ArrayList<>();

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

    public String getContent() {
        return Content;
    }

    /**
     * UpVote is the only field with a setter.
     */
    public boolean isUpVote() {
        return UpVote;
    }

    public void setUpVote(boolean upVote) {
        UpVote = upVote;
    }

    public List<TCReplyComment> getReplyList() {
        return ReplyList;
    }
}
