/*
 * Holds the profile in public JSON fields; int fields that the JSON leaves out read as 0, so a
 * missing vip is 0, outside the 1 to 3 range.
 */
package com.pelnolix.commonutils.models;

/**
 * The user's profile, also cached with UserPreferences.saveObject. Amounts are in cents; vip is 1
 * jade, 2 silver, 3 gold.
 */
public class UserInfo {
    public String nickname;
    public String portraitPicture;
    public String realName;
    public String telephone;
    public String description;
    public String dormitory;
    public String entranceTime;
    public String schoolName;
    public String universityName;
    public String alipayAccount;
    public String alipayName;
    public int gender;
    public int universityId;
    /**
     * Balance in cents, so 1050 means 10.50.
     */
    public int userTotalBalanceInCent;
    public int userTotalOrderCount;
    public int vip;
}
