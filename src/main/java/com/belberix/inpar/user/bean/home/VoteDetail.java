/*
 * Holds one entry of a vote: id, ContentNumber, title, vote count, image strings and an image
 * list; only the vote count and the image list can be changed after loading.
 */
package com.belberix.inpar.user.bean.home;

import com.belberix.inpar.user.bean.BaseModel;

import java.util.List;

public class VoteDetail extends BaseModel {
    String Id;
    String ContentNumber;
    String Title;
    int NumberOfVotes;
    String Imgs;
    String ImageSizes;
    /**
     * Unlike the other lists in these beans, ImgList has no initial value: it is null until
     * setImgList runs, and setImgList stores the given list itself without copying it.
     */
    List<String> ImgList;
    // Image width and height as sent by the server; "" when absent, which keeps the layout size.
    String X = "";
    String Y = "";

    public String getId() {
        return Id;
    }

    public String getContentNumber() {
        return ContentNumber;
    }

    public String getTitle() {
        return Title;
    }

    public int getNumberOfVotes() {
        return NumberOfVotes;
    }

    public void setNumberOfVotes(int numberOfVotes) {
        NumberOfVotes = numberOfVotes;
    }

    public String getImgs() {
        return Imgs;
    }

    public String getImageSizes() {
        return ImageSizes;
    }

    public List<String> getImgList() {
        return ImgList;
    }

    public void setImgList(List<String> imgList) {
        ImgList = imgList;
    }

    public String getX() {
        return X;
    }

    public String getY() {
        return Y;
    }
}
