/*
 * Snapshot of a user's account: balance and temporary balance, attendance streak and today flag,
 * free printing pages and exp.
 */
package com.pelnolix.commonutils.models;

public class UserBalance {
    public String userId;

    public int balanceInCent;

    public int consecutiveAttendanceDays;

    public boolean isAttendedToday;

    public int freePrintingPages;

    public int exp;

    public int temporaryBalanceInCent;
}
