/*
 * Serializable base for bean classes, sharing a UTF-8 charset-name constant.
 */
package com.belberix.inpar.user.bean;

import java.io.Serializable;

public abstract class BaseModel implements Serializable {
    public static final String UTF8 = "UTF-8";
}
