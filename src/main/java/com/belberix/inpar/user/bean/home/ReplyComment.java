/*
 * Holds one reply: its id, the replying user's id and name, the name it answers (ToUserName) and
 * the reply text, all read-only through getters.
 */
package com.belberix.inpar.user.bean.home;

import com.belberix.inpar.user.bean.BaseModel;

public class ReplyComment extends BaseModel {
    String Id;
    String UserId;
    String UserName;
    String ToUserName;
    String Comments;

    public String getId() {
        return Id;
    }

    public String getUserId() {
        return UserId;
    }

    public String getUserName() {
        return UserName;
    }

    public String getToUserName() {
        return ToUserName;
    }

    public String getComments() {
        return Comments;
    }
}
