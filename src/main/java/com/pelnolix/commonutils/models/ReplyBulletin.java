/*
 * Plain data holder for one bulletin reply: id, posting time, text, picture list and the replied
 * user's id, name and portrait.
 */
package com.pelnolix.commonutils.models;

import java.util.Date;
import java.util.List;

public class ReplyBulletin {
    public int bulletinReplyId;

    public Date postedTime;

    public String content;

    public List<String> pictures;

    public String repliedUserId;

    public String repliedUserName;

    public String repliedUserPortrait;
}
