/*
 * Data holder for one user message: sender and receiver ids, sender avatar, message text, type,
 * creation and received times, creator and a reference key. Accessors only read or write fields.
 * TypeId is the only primitive, so an object never given a type reads 0, while every unset string
 * reads null.
 */
package com.belberix.inpar.user.bean.user;

import com.belberix.inpar.user.bean.BaseModel;

public class MessageInfo extends BaseModel{
    String Id;
    /**
     * An int, so a missing value cannot be told apart from a real type 0.
     */
    int TypeId;
    String UserId;
    String FromUserId;
    String CreatedTime;
    /**
     * Kept as a raw string; null means no value was set, not that the message is unread.
     */
    String ReceivedTime;
    String CreatedBy;
    String Message;
    String ReferenceKey1;
    String FromUserAvatar;

    public String getFromUserAvatar() {
        return FromUserAvatar;
    }

    public void setFromUserAvatar(String fromUserAvatar) {
        FromUserAvatar = fromUserAvatar;
    }

    public String getId() {
        return Id;
    }

    public void setId(String id) {
        Id = id;
    }

    public int getTypeId() {
        return TypeId;
    }

    public void setTypeId(int typeId) {
        TypeId = typeId;
    }

    public String getUserId() {
        return UserId;
    }

    public void setUserId(String userId) {
        UserId = userId;
    }

    public String getFromUserId() {
        return FromUserId;
    }

    public void setFromUserId(String fromUserId) {
        FromUserId = fromUserId;
    }

    public String getCreatedTime() {
        return CreatedTime;
    }

    public void setCreatedTime(String createdTime) {
        CreatedTime = createdTime;
    }

    public String getReceivedTime() {
        return ReceivedTime;
    }

    public void setReceivedTime(String receivedTime) {
        ReceivedTime = receivedTime;
    }

    public String getCreatedBy() {
        return CreatedBy;
    }

    public void setCreatedBy(String createdBy) {
        CreatedBy = createdBy;
    }

    public String getMessage() {
        return Message;
    }

    public void setMessage(String message) {
        Message = message;
    }

    public String getReferenceKey1() {
        return ReferenceKey1;
    }

    public void setReferenceKey1(String referenceKey1) {
        ReferenceKey1 = referenceKey1;
    }
}
