/*
 * Holds balance and income amounts, each in regular and temporary form, plus a consecutive sign-in
 * day count.
 */
package com.pelnolix.commonutils.models;

public class SignInInfo {
    public int temporaryBalanceInCent;

    public int temporaryIncomeInCent;

    public int balanceInCent;

    public int incomeInCent;

    public int consecutiveSignInDays;
}
