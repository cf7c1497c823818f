/*
 * Holds one reply to a comment: its id, the replying user's id and name, the name it answers
 * (ToUserName) and the text, all read-only through getters.
 */
package com.belberix.inpar.user.bean.tc;

import com.belberix.inpar.user.bean.BaseModel;

public class TCReplyComment extends BaseModel {
    String Id;
    String UserId;
    String UserName;
    String ToUserName;
    String Content;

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

    public String getContent() {
        return Content;
    }
}
