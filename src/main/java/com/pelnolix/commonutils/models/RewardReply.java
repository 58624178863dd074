/*
 * Record of one reply to a reward: reply and parent ids, replier identity and university, content,
 * status and submitted, completed and aborted times.
 */
package com.pelnolix.commonutils.models;

import java.util.Date;

public class RewardReply {
    public Date abortedTime;

    public String replierPortrait;

    public Date submittedTime;

    public int status;

    public String content;

    public Date completedTime;

    public int replierId;

    public String replierName;

    public int parentId;

    public String replierUniversityName;

    public int rewardReplyId;
}
