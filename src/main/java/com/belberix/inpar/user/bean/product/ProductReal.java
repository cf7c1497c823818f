/*
 * Holds a single product image URL, read through getImageUrl.
 */
package com.belberix.inpar.user.bean.product;

import com.belberix.inpar.user.bean.BaseModel;

public class ProductReal extends BaseModel {
    String ImageUrl;

    public String getImageUrl() {
        return ImageUrl;
    }
}
