/*
 * Public-field record of a report: reporter id, time, numeric type and status, plus title and
 * description text.
 */
package com.pelnolix.commonutils.models;

import java.util.Date;

public class Report {
    public int reportId;
    public int reporterId;
    public Date reportedTime;
    public int type;
    public String title;
    public String description;
    public int status;
}
