/*
 * Holds one user in a fans or follow list: id, name, avatar, and whether the viewer follows them.
 * Only the follow flag can be changed, through setUserFollowed.
 */
package com.belberix.inpar.user.bean.user;

import com.belberix.inpar.user.bean.BaseModel;

public class FansUser extends BaseModel {
    String Id;
    String UserName;
    String UserAvatar;
    boolean UserFollowed;

    public String getId() {
        return Id;
    }

    public String getUserName() {
        return UserName;
    }

    public String getUserAvatar() {
        return UserAvatar;
    }

    public boolean isUserFollowed() {
        return UserFollowed;
    }

    public void setUserFollowed(boolean userFollowed) {
        UserFollowed = userFollowed;
    }
}
