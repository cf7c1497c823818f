/*
 * Holds a mall login name and password, which UserUtil.saveMallInfo stores in the user
 * preferences.
 */
package com.belberix.inpar.user.bean.user;

import com.belberix.inpar.user.bean.BaseModel;

public class UserMallInfo extends BaseModel {
    String UserName;
    String Password;

    public String getUserName() {
        return UserName;
    }

    public String getPassword() {
        return Password;
    }
}
