/*
 * Flattened view joining one reward with one reply: the reward's id, title, content, pictures and
 * time, the rewarder's identity and university, and the reply's id, title, content, status, time,
 * replier identity and completed and aborted times.
 */
package com.pelnolix.commonutils.models;

import java.util.Date;
import java.util.List;

public class RewardMe {
    public Date rewardTime;

    public Date replyTime;

    public String rewarderName;

    public String rewardTitle;

    public Date replierAbortedTime;

    public String replierUniversityName;

    public int rewarderId;

    public String replyContent;

    public Date replierCompletedTime;

    public int replierId;

    public String rewarderPortrait;

    public int replyStatus;

    public String replierName;

    public String replyTitle;

    public int replyId;

    public int rewardId;

    public String rewardContent;

    public List<String> rewardPictures;

    public String rewarderUniversityName;

    public String replierPortrait;

}
