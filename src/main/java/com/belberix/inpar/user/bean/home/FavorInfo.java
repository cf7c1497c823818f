/*
 * Holds one favorite entry: an id, an int type, a title and subtitle, an image string and an image
 * list that starts empty.
 */
package com.belberix.inpar.user.bean.home;

import com.belberix.inpar.user.bean.BaseModel;

import java.util.ArrayList;
import java.util.List;

public class FavorInfo extends BaseModel {
    String Id;
    int FavoriteType;
    String Title;
    String SubTitle;
    String Images;
    List<String> ImgsList = new ArrayList<>();

    public String getId() {
        return Id;
    }

    public int getFavoriteType() {
        return FavoriteType;
    }

    public String getTitle() {
        return Title;
    }

    public String getSubTitle() {
        return SubTitle;
    }

    public String getImages() {
        return Images;
    }

    public List<String> getImgsList() {
        return ImgsList;
    }

    /**
     * The copy constructor throws NullPointerException on a null list, and later changes to the
     * caller's list do not reach ImgsList.
     */
    public void setImgsList(List<String> imgsList) {
        // Kept as an ArrayList: callers pass Arrays.asList, and PicDetailActivity casts the list to ArrayList.
        ImgsList = new ArrayList<>(imgsList);
    }
}
