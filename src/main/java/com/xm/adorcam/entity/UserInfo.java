/*
 * Serializable holder for user data: a string userId and userName, a long avatarTime and uuid, and
 * a region string, all set through plain setters.
 */
package com.xm.adorcam.entity;

import java.io.Serializable;

public class UserInfo implements Serializable {
   private String userId;
   private String userName;
   private long avatarTime;
   /**
    * Kept separately from the string userId, and no setter updates one from the other.
    */
   private long uuid;
   private String region;

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public long getUuid() {
        return uuid;
    }

    public void setUuid(long uuid) {
        this.uuid = uuid;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public long getAvatarTime() {
        return avatarTime;
    }

    public void setAvatarTime(long avatarTime) {
        this.avatarTime = avatarTime;
    }

    /**
     * Prints only userId, userName and avatarTime, so uuid and region never appear in the text.
     */
    @Override
    public String toString() {
        return "UserInfo{" +
                "userId='" + userId + '\'' +
                ", userName='" + userName + '\'' +
                ", avatarTime=" + avatarTime +
                '}';
    }
}
