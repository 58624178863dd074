/*
 * One journal entry, with the same fields as UserJournal: user, source, time, order id and type,
 * unit, journal id, and regular and temporary income.
 */
package com.pelnolix.commonutils.models;

import java.util.Date;

public class SignInHistory {

    public String sourceName;

    public Date time;

    public int incomeInCent;

    public String orderId;

    public int orderType;

    public String userId;

    public int temporaryIncomeInCent;

    public int unit;

    public int userAccountJournalId;

}
