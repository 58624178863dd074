/*
 * One account journal entry, with the same fields as SignInHistory: user, time, source, order id
 * and type, unit, journal id and both incomes.
 */
package com.pelnolix.commonutils.models;

import java.util.Date;

public class UserJournal {
    public String userId;

    public Date time;

    public int incomeInCent;

    public String orderId;

    public int orderType;

    public String sourceName;

    public int temporaryIncomeInCent;

    public int unit;

    public int userAccountJournalId;
}
