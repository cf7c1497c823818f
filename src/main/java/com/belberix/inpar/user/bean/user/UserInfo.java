/*
 * Holds a user's profile as strings, Points included. UserUtil.saveUserInfo copies every field
 * into the user preferences and writes the id only when it is not empty.
 */
package com.belberix.inpar.user.bean.user;

import com.belberix.inpar.user.bean.BaseModel;

public class UserInfo extends BaseModel {
    String Id;
    String UserName;
    String Nickname;
    String HeaderImg;
    String Signature;
    String Gender;
    String Province;
    String City;
    /**
     * Points is kept as text; no number parsing is done here.
     */
    String Points;

    public String getId() {
        return Id;
    }

    public String getUserName() {
        return UserName;
    }

    public String getNickname() {
        return Nickname;
    }

    public String getHeaderImg() {
        return HeaderImg;
    }

    public String getSignature() {
        return Signature;
    }

    public String getGender() {
        return Gender;
    }

    public String getProvince() {
        return Province;
    }

    public String getCity() {
        return City;
    }

    public String getPoints() {
        return Points;
    }
}
